/*
 * Has no screen of its own: onCreate starts the camera, and onActivityResult finishes whether or
 * not a photo came back. The photo file always has the same name, so each capture overwrites the
 * one before it.
 */
package fr.velsara.mywonderland;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;

import fr.velsara.commons.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;

/**
 * Takes a photo with the camera app (into the cache dir, shared through the manifest's FileProvider),
 * then hands its path to HandlePictureActivity.
 */
public class CameraPictureActivity extends Activity {

	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private File photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt on every creation, so after a recreation the path still points at the file the
		// camera writes.
		photo = new File(getCacheDir(), "camera.jpg");
		// Recreated while the camera app is shown: the camera is already started.
		if (savedInstanceState == null) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The authority must match the FileProvider declared in the manifest, or getUriForFile
			// throws.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo));
			startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed capture only closes this activity.
		if (resultCode == RESULT_OK) {
			Intent intent = new Intent(this, HandlePictureActivity.class);
			intent.putExtra("path", photo.getAbsolutePath());
			startActivity(intent);
		}
		// Closed in every case, so going back from HandlePictureActivity does not return to this
		// empty screen.
		finish();
	}

	/**
	 * The picture at uri, upright and decoded no bigger than the screen.
	 */
	public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri uri) throws IOException {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Screen pixels bound the sampling; getCorrectlyOrientedImage swaps them for photos turned
		// by 90 or 270 degrees.
		return BitmapUtils.getCorrectlyOrientedImage(context, uri, dm.widthPixels, dm.heightPixels);
	}
}
