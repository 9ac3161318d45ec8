/*
 * Fetches an image from a URL on a new background thread, decodes it to a Bitmap and posts it to
 * the activity's UI thread to set on the view.
 */
package fr.velsara.commons.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageUtils {

	public static void loadImage(final Activity activity, final View view,
			final String url) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL imageUrl = new URL(url);
					InputStream is = imageUrl.openConnection().getInputStream();
					final Bitmap finalBmp = BitmapFactory.decodeStream(is);
					is.close();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							((ImageView) view).setImageBitmap(finalBmp);
						}
					});
				} catch (Exception ex) {
					// Any failure, such as a bad URL or network error, is only printed, leaving
					// the view as it was.
					ex.printStackTrace();
				}
			}
		}).start();
	}
}
