/*
 * Bitmap helpers: render a view off screen, decode an image from a content Uri downsampled and
 * turned upright, and copy, decode or scale bitmaps. getCorrectlyOrientedImage opens the Uri three
 * times: first for the EXIF orientation, then for the bounds only, then for the pixels.
 * calculateInSampleSize runs between the last two opens.
 */
package fr.velsara.commons.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/** Draws the view at its wanted size, measuring and laying it out first. */
	public static Bitmap getBitmapFromView(View view) {
		// UNSPECIFIED with size 0 lets the view take whatever size its content asks for; a view
		// that measures 0 on either side makes createBitmap throw.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Decodes the image sampled down towards maxWidth x maxHeight, turned upright after its EXIF orientation. */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		InputStream in = resolver.openInputStream(uri);
		// A file without an orientation tag counts as normal.
		int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		in.close();
		// Flipped and transposed orientations fall to 0, so they are neither mirrored nor turned.
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
		// sample size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		in = resolver.openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		// Once turned by 90 or 270 degrees, the image's width is its stored height.
		options.inSampleSize = degrees % 180 == 0 ? calculateInSampleSize(options, maxWidth, maxHeight) : calculateInSampleSize(options, maxHeight, maxWidth);
		options.inJustDecodeBounds = false;
		in = resolver.openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();

		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// filter true smooths the pixels while they are turned.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Largest power of two that keeps both sides at least reqWidth x reqHeight. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int halfWidth = options.outWidth / 2;
		int halfHeight = options.outHeight / 2;
		int inSampleSize = 1;
		// Example: a 4000x3000 image with 1000x1000 asked has halves of 2000x1500. Size 1 passes,
		// giving 2. At 2, 1000 >= 1000 but 750 < 1000, so the loop stops at 2 and the decode is
		// 2000x1500. Images less than twice the request keep 1.
		while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap convertToMutable(Bitmap bitmap) {
		// A new ARGB_8888 copy that can be drawn on; the bitmap passed in is left as it was.
		return bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	public static Bitmap decodeMutableBitmapFromResourceId(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inMutable makes the returned bitmap one that a Canvas can draw on.
		options.inMutable = true;
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
