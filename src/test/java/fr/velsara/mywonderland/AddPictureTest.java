package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import fr.velsara.mywonderland.map.BetterGPSTracker;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AddPictureTest.GpsStatusShadow.class)
public class AddPictureTest extends AppTestBase {

	/** Robolectric refuses GpsStatus listeners above API 30, as Android does only for apps that target 31+ (this one targets 25). */
	@Implements(LocationManager.class)
	public static class GpsStatusShadow extends ShadowLocationManager {
		@Implementation
		@Override
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		@Implementation
		@Override
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	/** Robolectric binds a service to the binder a test gives: the app's tracker, as the system would create it. */
	static BetterGPSTracker bindTracker() {
		BetterGPSTracker tracker = Robolectric.setupService(BetterGPSTracker.class);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BetterGPSTracker.class), tracker.onBind(null));
		return tracker;
	}

	/** From the add-picture tab, takes a w x h photo with the camera app and gives the screen that follows. */
	static HandlePictureActivity takePhoto(NavActivity nav, int w, int h) throws Exception {
		((TabHost) nav.findViewById(R.id.tabhost)).setCurrentTab(1);
		pump();
		nav.findViewById(R.id.btn_camera).performClick();
		bindTracker();
		// FileProvider keeps its roots in a static cache, which outlives the previous test's folders.
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		CameraPictureActivity camera = startNext(nav, CameraPictureActivity.class);
		Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The camera app writes to the file behind the FileProvider address it was given.
		Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePhoto(new File(camera.getCacheDir(), output.getLastPathSegment()), w, h, ORANGE);
		shadowOf(camera).clearNextStartedActivities();
		shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, null);
		return startNext(camera, HandlePictureActivity.class);
	}

	private static Bitmap shown(HandlePictureActivity handle) {
		return ((BitmapDrawable) ((ImageView) handle.findViewById(R.id.picture_preview)).getDrawable()).getBitmap();
	}

	@Test
	public void cameraPhotoIsShownToDecorate() throws Exception {
		Bitmap shown = shown(takePhoto(login("alice", "wonder1"), 640, 480));
		assertEquals(640, shown.getWidth());
		assertEquals(480, shown.getHeight());
	}

	@Test
	public void libraryPictureIsCroppedSquareAndShown() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		((TabHost) nav.findViewById(R.id.tabhost)).setCurrentTab(1);
		pump();
		nav.findViewById(R.id.btn_library).performClick();
		LibraryPictureActivity library = startNext(nav, LibraryPictureActivity.class);
		Intent chooser = shadowOf(library).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// a blue 1200x800 photo whose middle 720x720 square, the crop of an untouched pick, is orange
		Bitmap photo = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		Paint orange = new Paint();
		orange.setColor(ORANGE);
		new Canvas(photo).drawRect(240, 40, 960, 760, orange);
		File picture = writePhoto(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg"), photo);
		shadowOf(library).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		View valider = library.findViewById(R.id.header_btn_valider);
		waitFor(valider::isShown);
		bindTracker();
		valider.performClick();
		Bitmap shown = shown(startNext(library, HandlePictureActivity.class));
		assertEquals(shown.getWidth(), shown.getHeight());
		assertEquals(720, shown.getWidth());
		for (int[] corner : new int[][] { { 8, 8 }, { 711, 8 }, { 8, 711 }, { 711, 711 } })
			assertTrue(Color.red(shown.getPixel(corner[0], corner[1])) > 150); // orange, not the blue frame nor black
	}
}
