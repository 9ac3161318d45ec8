/*
 * Lets the user pick an image from the device, position and zoom it inside a square frame, then
 * save what the frame shows as a JPEG and pass its path to HandlePictureActivity. The library
 * opens on start and again on back. The picked image is decoded on a worker thread and shown at
 * its pixel size, centred in the frame. A touch listener drags the preview with one finger and
 * scales it with two, keeping the frame covered, and validating renders the frame's current
 * contents to a file.
 */
package fr.velsara.mywonderland;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import fr.velsara.commons.log.L;
import fr.velsara.commons.utils.BitmapUtils;
import fr.velsara.commons.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class LibraryPictureActivity extends BaseActivity {

	private static final int PICK_IMAGE = 1;
	private FrameLayout previewContainer;
	private ImageView preview;
	/**
	 * Unscaled bitmap size, recorded when the image loads and used to compute the smallest allowed
	 * zoom.
	 */
	private int previewOriginalWidth;
	private int previewOriginalHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_library_picture);
		showValiderBtn = true;
		super.onCreate(savedInstanceState);
		previewContainer = (FrameLayout) findViewById(R.id.previewContainer);
		preview = (ImageView) findViewById(R.id.preview);
		ViewUtils.setupViewReadyListener(previewContainer, new ViewUtils.ViewReadyListener() {
			@Override
			public void viewReady(View view, int width, int height) {
				// Makes the frame square by setting its height to its measured width.
				view.getLayoutParams().height = width;
				view.requestLayout();
			}
		});
		previewContainer.setOnTouchListener(onPreviewTouchListener);
		openLibrary();
	}

	private void openLibrary() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Choisissez une image"), PICK_IMAGE);
		// The spinner shows and the validate button hides until an image has been decoded, so
		// nothing can be saved before a picture is on screen.
		findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
		findViewById(R.id.header_btn_valider).setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling the picker closes the screen instead of leaving an empty frame.
		if (resultCode == RESULT_CANCELED) {
			finish();
		} else {
			final Uri uri = data.getData();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Decoding runs off the UI thread with a 2160 by 2160 limit; the result is
						// applied back on the UI thread, because views may only be touched there.
						final Bitmap bmp = BitmapUtils.getCorrectlyOrientedImage(LibraryPictureActivity.this, uri, 2160, 2160);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								L.main("width=" + bmp.getWidth() + ", height=" + bmp.getHeight());
								preview.setImageBitmap(bmp);
								preview.getLayoutParams().width = previewOriginalWidth = bmp.getWidth();
								preview.getLayoutParams().height = previewOriginalHeight = bmp.getHeight();
								// Centres the image: with a 1080 by 1080 frame and a 2160 by 1440
								// bitmap, the translation is (1080-2160)/2 = -540 in x and
								// (1080-1440)/2 = -180 in y.
								preview.animate().translationX((previewContainer.getWidth() - bmp.getWidth()) / 2).translationY((previewContainer.getHeight() - bmp.getHeight()) / 2).setDuration(0).start();
								preview.requestLayout();
								findViewById(R.id.header_progress).setVisibility(View.GONE);
								findViewById(R.id.header_btn_valider).setVisibility(View.VISIBLE);
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((ImageView) findViewById(R.id.preview)).setImageURI(uri);
							}
						});
					}
				}
			}).start();
		}
	}

	@Override
	public void onClickBack(View view) {
		preview.setImageBitmap(null);
		openLibrary();
	}

	public void onClickValider(View view) {
		// Drawing the frame into a bitmap of its own size captures only the visible part of the
		// image, already positioned and scaled, which forms the crop.
		Bitmap crop = Bitmap.createBitmap(previewContainer.getWidth(), previewContainer.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(crop);
		previewContainer.draw(canvas);
		String path = Environment.getExternalStorageDirectory().toString();
		OutputStream os = null;
		Date d = new Date();
		try {
			// The file name carries the current time in milliseconds, and the file sits at the
			// root of external storage.
			File f = new File(path, "mywonder_" + d.getTime());
			os = new FileOutputStream(f);
			crop.compress(Bitmap.CompressFormat.JPEG, 85, os);
			os.flush();
			os.close();
			Intent intent = new Intent(this, HandlePictureActivity.class);
			intent.putExtra("path", f.getAbsolutePath());
			startActivity(intent);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Désolé, il y a eu une erreur lors de l'enregistrement de l'image.", Toast.LENGTH_SHORT).show();
			finish();
		} finally {
			// Closes the stream when an exception came before the close inside the try block.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private View.OnTouchListener onPreviewTouchListener = new View.OnTouchListener() {
		// Offset between the preview's top-left corner and the finger, kept so the image moves
		// with the grab point instead of jumping its corner under the finger.
		float xDelta, yDelta;
		float startScale;
		// Finger-distance ratio at the start of a pinch; updateScale adds only the change from
		// this value to the starting scale.
		float deltaScale;
		float minScale;
		boolean dragging = false;
		boolean scaling = false;

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int x = (int) motionEvent.getX();
			int y = (int) motionEvent.getY();
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dragging = true;
					startDrag(x, y);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_2_DOWN:
					dragging = false;
					scaling = true;
					startScale(motionEvent);
				// With no break above, a second finger goes straight on to the scale update in
				// this branch.
				case MotionEvent.ACTION_MOVE:
					if (motionEvent.getPointerCount() == 1) {
						moveDrag(x, y);
					} else {
						updateScale(motionEvent);
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					dragging = false;
					scaling = false;
					// Re-clamps on release, because a pinch can leave the image outside the bounds
					// that hold at its new scale.
					checkBounds();
					break;
			}
			return true;
		}

		private void startDrag(int x, int y) {
			xDelta = preview.getX() - x;
			yDelta = preview.getY() - y;
		}

		private void moveDrag(int x, int y) {
			if (dragging) {
				float newX = x + xDelta;
				float newY = y + yDelta;
				PointF[] bounds = getBounds();
				if (newX > bounds[1].x) {
					newX = bounds[1].x;
				} else if (newX < bounds[0].x) {
					newX = bounds[0].x;
				}
				if (newY > bounds[1].y) {
					newY = bounds[1].y;
				} else if (newY < bounds[0].y) {
					newY = bounds[0].y;
				}
				preview.animate().x(newX)
						.y(newY)
						.setDuration(0).start();
			}
		}

		private void startScale(MotionEvent evt) {
			if (scaling) {
				startScale = preview.getScaleX();
				// get the coordinates of the first pointer
				float x1 = evt.getX(0);
				float y1 = evt.getY(0);
				// get the coordinates of the second pointer
				float x2 = evt.getX(1);
				float y2 = evt.getY(1);
				float dx = x2 - x1;
				float dy = y2 - y1;
				float dist = (float) Math.sqrt(dx * dx + dy * dy);
				float currentW = preview.getWidth();
				float currentH = preview.getHeight();
				float currentD = (float) Math.sqrt(currentW * currentW + currentH * currentH);
				// Finger distance is measured relative to the preview's diagonal: fingers 400 px
				// apart on a 2160 by 1440 image (diagonal about 2596) give about 0.154.
				deltaScale = dist / currentD;
				float minScaleX = (float) previewContainer.getWidth() / previewOriginalWidth;
				float minScaleY = (float) previewContainer.getHeight() / previewOriginalHeight;
				// The larger ratio is the smallest scale at which the image still covers the frame
				// in both directions: 1080/2160 = 0.5 and 1080/1440 = 0.75 give 0.75.
				minScale = Math.max(minScaleX, minScaleY);
			}
		}

		private void updateScale(MotionEvent evt) {
			// get the coordinates of the first pointer
			float x1 = evt.getX(0);
			float y1 = evt.getY(0);
			// get the coordinates of the second pointer
			float x2 = evt.getX(1);
			float y2 = evt.getY(1);
			float dx = x2 - x1;
			float dy = y2 - y1;
			float dist = (float) Math.sqrt(dx * dx + dy * dy);
			float currentW = preview.getWidth();
			float currentH = preview.getHeight();
			float currentD = (float) Math.sqrt(currentW * currentW + currentH * currentH);
			float scale = dist / currentD;
			// Scale follows the change in the ratio, so spreading the fingers from 0.154 to 0.308
			// takes a scale of 1 to about 1.154; the result never goes below minScale.
			float newScale = startScale + scale - deltaScale;
			if (newScale < minScale) {
				newScale = minScale;
			}
			preview.setScaleX(newScale);
			preview.setScaleY(newScale);
		}

		private void checkBounds() {
			float x = (int) preview.getX();
			float y = (int)preview.getY();
			PointF[] bounds = getBounds();
			if (x > bounds[1].x) {
				x = bounds[1].x;
			} else if (x < bounds[0].x) {
				x = bounds[0].x;
			}
			if (y > bounds[1].y) {
				y = bounds[1].y;
			} else if (y < bounds[0].y) {
				y = bounds[0].y;
			}
			preview.animate().x(x)
					.y(y)
					.setDuration(0).start();
		}

		private PointF[] getBounds() {
			// Scaling pivots on the view's centre by default, so the drawn left edge sits
			// (1-s)*w/2 to the right of getX(); this offset corrects for that.
			float scaleOffsetX = -(1-preview.getScaleX())*preview.getWidth()/2;
			float scaleOffsetY = -(1-preview.getScaleY())*preview.getHeight()/2;
			// Keeps the drawn left edge at or left of 0 and the drawn right edge at or right of
			// the frame width. For w=2160, s=0.75 and a 1080 frame, the offset is -270, so maxX is
			// -270 and minX is -(1620-1080)-270 = -810.
			float minX = -(preview.getWidth()*preview.getScaleX()-previewContainer.getWidth())+scaleOffsetX;
			float minY = -(preview.getHeight()*preview.getScaleY()-previewContainer.getHeight())+scaleOffsetY;
			float maxX = scaleOffsetX;
			float maxY = scaleOffsetY;
			return new PointF[] {
					new PointF(minX, minY),
					new PointF(maxX, maxY)
			};
		}
	};
}
