/*
 * Shows the illustrations of the current user's classe as a grid of thumbnails and hands the
 * tapped one to the hosting activity. The list is read once from DataHolder in the constructor.
 * Binding loads each thumbnail through the shared ImageLoader and records the position on the
 * holder, so its click listener can find the matching illustration.
 */
package fr.velsara.mywonderland.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.velsara.mywonderland.HandlePictureActivity;
import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.models.data.Illustration;
import fr.velsara.mywonderland.params.CustomApplication;

import java.util.ArrayList;

public class IllustrationsAdapter extends RecyclerView.Adapter<IllustrationsAdapter.ViewHolder> {

	private Activity activity;
	private ArrayList<Illustration> illustrations = new ArrayList<Illustration>();

	/**
	 * Constructor
	 *
	 * @param activity The activity on which this grid will be displayed
	 */
	public IllustrationsAdapter(Activity activity) {
		this.activity = activity;

		// Read once here; getItemCount, binding and clicks all index into this list.
		illustrations = DataHolder.getIllustrations(CustomApplication.currentUser.getClasse());
	}

	// Taking care of the views

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(this.activity).inflate(R.layout.illustration_item, null);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Kept so the holder's click handler fetches the illustration shown in this cell; binding
		// a recycled holder overwrites it.
		holder.position = position;
		ImageLoader.getInstance().displayImage(illustrations.get(position).thumb,
				holder.imgView, CustomApplication.imageLoaderOptions);
	}

	@Override
	public int getItemCount() {
		return illustrations.size();
	}



	// Inner classes

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public int position;
		public ImageView imgView;

		public ViewHolder(View itemView) {
			super(itemView);

			this.imgView = (ImageView) itemView.findViewById(R.id.img);
			this.imgView.setOnClickListener(this);
		}

		/**
		 * The hosting activity is cast to HandlePictureActivity, so this adapter only works inside
		 * that activity.
		 */
		@Override
		public void onClick(View view) {
			((HandlePictureActivity)activity).addIllustration(illustrations.get(position));
		}
	}

}
