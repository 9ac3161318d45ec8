/*
 * Opens the camera as soon as it is created and turns the photo into a filtered 480x480 avatar. It
 * uploads the avatar as Base64 PNG for the current user, then closes. The reserved image URI
 * survives recreation through onSaveInstanceState. onActivityResult resolves the file path and
 * starts a worker thread that filters, encodes and sends the image. onRequestResult reports the
 * outcome, sets the static avatarWasChanged flag on success and finishes. applyAvatarFilters is
 * static so that AddUserActivity can reuse the same filtering.
 */
package fr.velsara.mywonderland;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import fr.velsara.commons.network.HttpSimpleRequest;
import fr.velsara.commons.network.NewHttpRequester;
import fr.velsara.commons.utils.BitmapUtils;
import fr.velsara.mywonderland.params.CustomApplication;
import fr.velsara.mywonderland.utils.Loader;
import fr.velsara.mywonderland.utils.filters.HalftoneFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeAvatarActivity extends Activity implements HttpSimpleRequest.HttpSimpleRequestListener {
	
	private static int CREATE_AVATAR_REQUEST = 1, REQUEST_IMAGE_CAPTURE = 1;
	private Uri imageUri;
	/**
	 * Static and never reset here, so once an upload succeeds it stays true for the rest of the
	 * process.
	 */
	public static boolean avatarWasChanged = false;
	private String avatarPath, encodedAvatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_avatar);
		
		Loader.configureLoader(this,findViewById(R.id.loader));
		
		// Created again while the camera app is open: its photo goes to the address given before.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
			// On recreation the camera is not launched again. Only the URI is restored so the
			// pending result can still be read.
			return;
		}
		
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "mw_" + timeStamp + ".jpg";
		
		ContentValues values = new ContentValues();
		   values.put(MediaStore.Images.Media.TITLE, imageFileName);
		   imageUri = getContentResolver().insert(
		      MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		   
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
		    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this, a recreated activity would have a null imageUri when the camera result
		// arrives.
		outState.putParcelable("imageUri", imageUri);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User cancelled the image capture
	    if (resultCode==RESULT_CANCELED) {
	    	finish();
	    }
	    else {
		    if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
		    	// Get path to file
				String[] projection = {MediaStore.Images.Media.DATA};
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(imageUri, projection, null, null, null);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "Désolé, la prise de vue a échoué pour une raison inconnue.", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				avatarPath = cursor.getString(column_index_data);
				cursor.close();
		
				// Apply filters
				new Thread(new Runnable() {
					public void run() {
						
						try {
							// An interruption during this short pause is only printed, and
							// processing continues.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						Bitmap bmp = applyAvatarFilters(ChangeAvatarActivity.this, avatarPath);
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
						byte[] byteArray = baos.toByteArray();
						encodedAvatar = Base64.encodeToString(byteArray, Base64.DEFAULT);
						// Runs on the worker thread right after encoding, so the upload starts
						// only once encodedAvatar is set.
						sendNewAvatar();
					}
				}).start();
		    }
		    else {
		    	Toast.makeText(this, "Désolé, la prise de vue a échoué pour une raison inconnue.", Toast.LENGTH_LONG).show();
		    	finish();
		    }
	    }
	}
	
	public static Bitmap applyAvatarFilters(Context c, String avatarPath) {
		
		int scaleWidth = 480, scaleHeight = 480;
		
		// READ
		Bitmap bmp = null;
		try {
			// Decodes with orientation correction within 480x480 bounds. On IOException it falls
			// back to a plain file decode: the first pass with inJustDecodeBounds only fills the
			// size fields that calculateInSampleSize needs, and the second pass decodes the
			// subsampled pixels.
			bmp = BitmapUtils.getCorrectlyOrientedImage(c, Uri.parse("file:///"+avatarPath), scaleWidth,scaleHeight);
		} catch (IOException e2) {
			e2.printStackTrace();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(avatarPath, opt);
			opt.inJustDecodeBounds = false;
			opt.inMutable = true;
			opt.inSampleSize = BitmapUtils.calculateInSampleSize(opt, scaleWidth, scaleHeight);
			bmp = BitmapFactory.decodeFile(avatarPath, opt);
		}
		
		// SCALE
		bmp = ThumbnailUtils.extractThumbnail(bmp, scaleWidth, scaleHeight);
		
		// setPixels below requires a mutable bitmap.
		if(!bmp.isMutable())
			bmp = BitmapUtils.convertToMutable(bmp);
		
		// APPLY FILTERS
		Bitmap mask = BitmapUtils.decodeMutableBitmapFromResourceId(c, R.drawable.mask7);
		// The mask is scaled to 1.5 times the avatar size, giving 720x720 for 480.
		mask = BitmapUtils.scaleBitmap(mask, (int) (1.5 * scaleWidth), (int) (1.5 * scaleHeight));
		
		HalftoneFilter h = new HalftoneFilter(bmp, mask);

		int w = bmp.getWidth();
		int ht = bmp.getHeight();
		int[] pxls = new int[w * ht];

		bmp.getPixels(pxls, 0, w, 0, 0, w, ht);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < ht; y++) {
				// Pixels are stored row by row with stride w, as getPixels wrote them. With w =
				// 480, pixel x = 3, y = 2 is at 3 + 480 * 2 = 963.
				int index = x + w * y;
				int pxl = pxls[index];
				pxls[index] = h.filterRGB(x, y, pxl);
			}
		}
		bmp.setPixels(pxls, 0, w, 0, 0, w, ht);
		// The mask is needed only for this pass, so it is recycled. The filtered avatar bitmap is
		// returned to the caller.
		mask.recycle();
		
		// RETURN RESULT
		return bmp;
	}
	
	private void sendNewAvatar() {
		String url = getString(R.string.server_api_url)+"create_avatar";
		// Requires CustomApplication.currentUser to be set. The string response type routes the
		// result to onRequestResult.
		NewHttpRequester req = new NewHttpRequester(CREATE_AVATAR_REQUEST, url, "POST", this)
			.addParam("user_id", CustomApplication.currentUser.getId())
			.addParam("file", encodedAvatar)
			.addParam("encoded", "yes")
			.setResponseType(HttpSimpleRequest.TYPE_STRING);
		req.execute();
	}

	@Override
	public void onRequestResult(int requestKey, int resultCode,	String stringResponse) {
		// Only HTTP 200 counts as success. The activity finishes in both cases.
		if (resultCode == HttpURLConnection.HTTP_OK) {
			avatarWasChanged = true;
			Toast.makeText(this, "Votre photo a bien été changée", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "Désolé, votre photo n'a pas pu être envoyée.", Toast.LENGTH_SHORT).show();
		}
		finish();
	}
	@Override
	public void onRequestJSONArrayResult(int requestKey, int resultCode, JSONArray jsonResponse) {}
	@Override
	public void onRequestJSONObjectResult(int requestKey, int resultCode, JSONObject jsonResponse) {}

}
