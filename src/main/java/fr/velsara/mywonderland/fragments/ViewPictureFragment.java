/*
 * Shows one picture with its image, title, description, date and author name. The image is fetched
 * with Picasso from a URL built from the picture's id, and its view is made square once its width
 * is known.
 */
package fr.velsara.mywonderland.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.velsara.commons.log.L;
import fr.velsara.commons.utils.ViewUtils;
import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.models.data.Picture;
import fr.velsara.mywonderland.params.CustomApplication;

public class ViewPictureFragment extends Fragment {
	private Picture picture;

	/**
	 * Must be called before the fragment is added. The picture's id is kept in the arguments, so
	 * that a fragment the system creates again finds its picture in DataHolder.
	 */
	public void setPicture(Picture picture) {
		this.picture = picture;
		Bundle args = new Bundle();
		args.putInt("id", picture.getId());
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_view_picture, container, false);
		if (picture == null) {
			picture = DataHolder.getPicture(getArguments().getInt("id"));
		}

		ImageView img = (ImageView) v.findViewById(R.id.img);
		String url = CustomApplication.buildImageUrl(getActivity(), picture.getId(), true);
		Picasso.with(getActivity()).load(url).into(img);


        // The width is only known after layout, so the height is set in this callback. Setting it
        // to the width makes the image view square, and requestLayout makes the new height take
        // effect.
        ViewUtils.setupViewReadyListener(img, new ViewUtils.ViewReadyListener() {
            @Override
            public void viewReady(View view, int w, int h) {
                view.getLayoutParams().height = view.getWidth();
                view.requestLayout();

                L.main("view ready ! " + view.getWidth() + " x " + view.getHeight());
            }
        });


		TextView txt = (TextView) v.findViewById(R.id.titre);
		txt.setText(picture.getTitle());

		txt = (TextView) v.findViewById(R.id.description);
		txt.setText(picture.getContent());

		txt = (TextView) v.findViewById(R.id.date_lieu);
		// The date is shown as the plain string form of whatever getDate returns, with no
		// formatting.
		txt.setText(String.valueOf(picture.getDate()));


		TextView author = (TextView) v.findViewById(R.id.author);
		author.setText(picture.getAuthorName());

		return v;

	}

	/**
	 * Swaps in an author fragment in place of the whole container that holds this fragment's view.
	 * Adding it to the back stack lets back navigation return to this picture.
	 */
	private void switchToAuthorFragment() {
		AuthorFragment frag = new AuthorFragment();
		frag.setAuthor(picture.getAuthorName());

		getFragmentManager().beginTransaction()
				.replace(((ViewGroup) getView().getParent()).getId(), frag)
				.addToBackStack(null)
				.commit();
	}
}
