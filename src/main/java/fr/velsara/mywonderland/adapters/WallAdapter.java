/*
 * Lays out a wall of pictures with one extra leading cell that leads to the add-picture screen,
 * followed by one cell per picture. Position 0 uses the first-cell layout, and every later
 * position p maps to picture p - 1. The caller supplies the list through setPictures and the grid
 * width through setViewWidth, which together with the column count sizes each thumbnail. Taps on a
 * picture are forwarded to the owning WallFragment.
 */
package fr.velsara.mywonderland.adapters;

import android.app.Activity;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.velsara.mywonderland.NavActivity;
import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.fragments.WallFragment;
import fr.velsara.mywonderland.models.data.Picture;
import fr.velsara.mywonderland.params.CustomApplication;

import java.util.ArrayList;

public class WallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View type codes returned by getItemViewType and read back in onCreateViewHolder; only their
	 * being distinct matters.
	 */
	private static final int VIEW_HOLDER_FIRST = 0;
	private static final int VIEW_HOLDER_NORMAL = 10;

	private Activity activity;
	private WallFragment fragment;
	private int viewWidth;

	private ArrayList<Picture> pictures;
	private int numCols;
	

	public WallAdapter(Activity activity, WallFragment fragment, ArrayList<Picture> pictures, int numCols){
		this.activity = activity;
		this.fragment = fragment;
		this.numCols = numCols;
	}
	

	// Setters

	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	public void setPictures(ArrayList<Picture> pictures) {
		this.pictures = pictures;
	}


	// Taking care of the views

	@Override
	public int getItemCount() {
		// Adds one for the leading add-picture cell, so 5 pictures give 6 items; until setPictures
		// supplies a list, the wall shows no cells, not even that one.
		return this.pictures != null ? this.pictures.size() + 1 : 0;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? VIEW_HOLDER_FIRST : VIEW_HOLDER_NORMAL;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layout = viewType == VIEW_HOLDER_FIRST ? R.layout.wall_item_first : R.layout.wall_item;
		View v = LayoutInflater.from(this.activity).inflate(layout, null);
		return viewType == VIEW_HOLDER_FIRST ? new ViewHolderFirst(v) : new ViewHolderNormal(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if(position == 0){
			onBindViewHolderFirst((ViewHolderFirst)holder, position);
		} else {
			onBindViewHolderNormal((ViewHolderNormal)holder, position);
		}
	}

	private void onBindViewHolderFirst(ViewHolderFirst holder, int position) {

	}

	private void onBindViewHolderNormal(ViewHolderNormal holder, int position) {
		// Shifts by one to skip the leading cell: adapter position 3 shows picture 2, and the
		// holder keeps 2 so its click indexes pictures directly.
		holder.position = position - 1;
		Picture p = this.pictures.get(position - 1);

		String url = CustomApplication.buildImageUrl(this.activity, p.getId(), true);

		// Clears the recycled image first so the previous picture doesn't show while the new one
		// loads.
		holder.imgView.setImageDrawable(null);
		// Height equals one column width: a viewWidth of 1080 with 3 columns gives 360 pixels,
		// with fractions dropped by the cast; if setViewWidth was never called the height is 0.
		holder.imgView.getLayoutParams().height = (int) ((float) this.viewWidth / this.numCols);

		ImageLoader.getInstance().displayImage(url, holder.imgView, CustomApplication.imageLoaderOptions);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// A transition name unique per picture id, set only from Lollipop on.
			ViewCompat.setTransitionName(holder.imgView, "image_" + p.getId());
		}

	}



	// Inner classes

	/**
	 * Specific viewholder for the first one
	 * Inflated with a different layout
	 */
	public class ViewHolderFirst extends RecyclerView.ViewHolder implements View.OnClickListener {

		public ViewHolderFirst(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
		}

		/**
		 * Acts only when the adapter's activity is a NavActivity, which holds the add-picture tab.
		 */
		@Override
		public void onClick(View v) { // Take me to the add picture screen
			if (activity instanceof NavActivity)
				((NavActivity) activity).gotoAddPicture();
		}
	}

	public class ViewHolderNormal extends RecyclerView.ViewHolder implements View.OnClickListener {
		public int position;
		public ImageView imgView;

		public ViewHolderNormal(View itemView) {
			super(itemView);

			this.imgView = (ImageView) itemView.findViewById(R.id.img);
			this.imgView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			WallAdapter.this.fragment.onClickPicture(WallAdapter.this.pictures.get(position), this.imgView);
		}
	}
}
