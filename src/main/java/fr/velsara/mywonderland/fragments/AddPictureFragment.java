/*
 * Inflates the add-picture layout and wires its two buttons to the camera and library activities.
 * The fragment keeps no state and gets no result back from either activity, which handle the
 * picture themselves.
 */
package fr.velsara.mywonderland.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.velsara.mywonderland.CameraPictureActivity;
import fr.velsara.mywonderland.LibraryPictureActivity;
import fr.velsara.mywonderland.R;

/**
 * Add-picture tab: take a photo with the camera or pick one from the library.
 */
public class AddPictureFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_add_picture, container, false);
		v.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap starts a fresh CameraPictureActivity, which opens the camera by itself.
				startActivity(new Intent(getActivity(), CameraPictureActivity.class));
			}
		});
		v.findViewById(R.id.btn_library).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// LibraryPictureActivity does the picking; nothing comes back here.
				startActivity(new Intent(getActivity(), LibraryPictureActivity.class));
			}
		});
		return v;
	}
}
