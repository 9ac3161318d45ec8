/*
 * Covers the screen shown after a photo is taken. Illustrations are added from a list and moved
 * with raw multi-touch events. The black and white filter is chosen, and the result is published
 * or only saved. locate() pushes a GPS fix through the shadow LocationManager. The publishing test
 * first uses a refused token, then the real one, and checks the pixels of the image the server
 * receives. alertMessage() reads and dismisses the latest dialog, so each later alert can be
 * checked in turn.
 */
package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.params.CustomApplication;
import fr.velsara.mywonderland.utils.sdf.Token;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics lets the test read real pixels from the published image.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AddPictureTest.GpsStatusShadow.class)
public class HandlePictureActivityTest extends AppTestBase {

	private static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static void locate(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the registered listeners; a current time and 10 m
		// accuracy keep it from looking stale or rough.
		shadowOf(locations()).simulateLocation(fix);
	}

	/** Taps the first illustration of the list under the picture. */
	private static ImageView addIllustration(HandlePictureActivity handle) throws Exception {
		RecyclerView list = (RecyclerView) handle.findViewById(R.id.liste_illustrations);
		list.getChildAt(0).findViewById(R.id.img).performClick();
		ViewGroup container = (ViewGroup) handle.findViewById(R.id.illustrations_container);
		// A new illustration is appended, so the last child of the container is the one just
		// added.
		ImageView added = (ImageView) container.getChildAt(container.getChildCount() - 1);
		waitFor(() -> added.getDrawable() != null);
		return added;
	}

	@Test
	public void decoratedBlackAndWhitePictureIsPublished() throws Exception {
		HandlePictureActivity handle = AddPictureTest.takePhoto(login("alice", "wonder1"), 640, 480);
		addIllustration(handle);
		// The first Valider leads to the filter choice, the second to the publishing form.
		handle.findViewById(R.id.header_btn_valider).performClick();
		clickText(handle, "Noir et blanc");
		handle.findViewById(R.id.header_btn_valider).performClick();
		((EditText) handle.findViewById(R.id.imageTitle)).setText("Mon dragon");
		locate(48.85, 2.35);
		// a refused token: the picture is not published, and the form comes back
		Token token = CustomApplication.currentUserToken;
		// The real token is kept so it can be put back after the refused attempt.
		CustomApplication.currentUserToken = new Token("{\"access_token\":\"expired\"}");
		clickText(handle, "Publier");
		// form_sending showing again means the form came back after the failure.
		waitFor(() -> handle.findViewById(R.id.form_sending).isShown());
		assertEquals("Désolé, il y a eu une erreur lors de la publication de l'image.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(handle).peekNextStartedActivity());
		CustomApplication.currentUserToken = token;
		clickText(handle, "Publier");
		waitFor(() -> shadowOf(handle).peekNextStartedActivity() != null);
		assertEquals(NavActivity.class.getName(), shadowOf(handle).getNextStartedActivity().getComponent().getClassName());

		// 107 is the id the server gives the new picture.
		BufferedImage published = ImageIO.read(new URL("http://localhost:8787/media/107.jpg"));
		int corner = published.getRGB(5, 5), middle = published.getRGB(published.getWidth() / 2, published.getHeight() / 2);
		// (c >> 16 & 255) is red and (c & 255) is blue. In a grey pixel they are within 8, in the
		// coloured illustration more than 40 apart. The corner at (5, 5) lies in the photo, the
		// centre in the illustration.
		assertTrue("photo in black and white", Math.abs((corner >> 16 & 255) - (corner & 255)) < 8);
		assertTrue("illustration in colour", Math.abs((middle >> 16 & 255) - (middle & 255)) > 40);
		assertEquals(107, DataHolder.pictures.get(0).getId());
	}

	/** Sends a touch to the view: action, then x, y of each finger. */
	private static void touch(View v, int action, float... xy) {
		// Each finger gets pointer id i and coordinates from consecutive pairs, so four floats
		// make two fingers.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// pump() lets the overlay finish handling the event before the caller checks the view.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		pump();
	}

	@Test
	public void illustrationsAreDraggedScaledRotatedAndThrownAway() throws Exception {
		HandlePictureActivity handle = AddPictureTest.takePhoto(login("alice", "wonder1"), 640, 480);
		View overlay = handle.findViewById(R.id.scale_rotate_overlay);
		ViewGroup container = (ViewGroup) handle.findViewById(R.id.illustrations_container);
		ImageView img = addIllustration(handle);
		// The illustration is 280 px wide and placed at x 220, so its centre is at x 360. The
		// height is also 280, which gives getY() + 140.
		assertEquals(220, img.getX(), 0.5);
		float x = 360, y = img.getY() + 140; // its centre
		// a tap beside it lets it go: the trash then keeps it
		touch(overlay, MotionEvent.ACTION_DOWN, 100, 10);
		touch(overlay, MotionEvent.ACTION_UP, 100, 10);
		handle.findViewById(R.id.btn_trash).performClick();
		// The tap beside it released the selection, so the trash left the one child in place.
		assertEquals(1, container.getChildCount());
		// one finger drags it
		touch(overlay, MotionEvent.ACTION_DOWN, x, y);
		touch(overlay, MotionEvent.ACTION_MOVE, x + 40, y - 60);
		touch(overlay, MotionEvent.ACTION_UP, x + 40, y - 60);
		assertEquals(260, img.getX(), 0.5);
		// The drag moves it by (40, -60). getY() was y - 140, so it becomes y - 200.
		assertEquals(y - 200, img.getY(), 0.5);
		x += 40;
		y -= 60;
		// two fingers turn it a quarter and spread it by 120 px of its 396 px diagonal
		touch(overlay, MotionEvent.ACTION_DOWN, x - 60, y);
		touch(overlay, MotionEvent.ACTION_POINTER_2_DOWN, x - 60, y, x + 60, y);
		// The second finger moves from (x + 60, y) to (x - 60, y + 240). The line between fingers
		// turns from horizontal to vertical, 90°, and grows from 120 to 240 px.
		touch(overlay, MotionEvent.ACTION_MOVE, x - 60, y, x - 60, y + 240);
		touch(overlay, MotionEvent.ACTION_UP, x - 60, y + 240);
		assertEquals(90, img.getRotation(), 0.5);
		// The 120 px of growth is added to the 396 px diagonal rather than doubling the size:
		// scale about 1.30.
		assertEquals(1 + 120 / (280 * Math.sqrt(2)), img.getScaleX(), 0.01);
		// a tap on its grown part picks it again, and the trash takes it
		touch(overlay, MotionEvent.ACTION_DOWN, x + 170, y);
		touch(overlay, MotionEvent.ACTION_UP, x + 170, y);
		handle.findViewById(R.id.btn_trash).performClick();
		assertEquals(0, container.getChildCount());
	}

	private static String alertMessage() {
		Dialog alert = ShadowDialog.getLatestDialog();
		// The dialog is dismissed after reading, so the next alert in the test is the one found as
		// the latest.
		assertTrue(alert.isShowing());
		String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
		alert.dismiss();
		return message;
	}

	@Test
	public void withoutLocationOrNetworkThePictureIsOnlySaved() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off, the geolocation alert shows when the screen opens and again at
		// Publier.
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		HandlePictureActivity handle = AddPictureTest.takePhoto(nav, 640, 480);
		assertEquals(handle.getString(R.string.gps_deactivated_alert_geoloc), alertMessage());
		handle.findViewById(R.id.header_btn_valider).performClick();
		handle.findViewById(R.id.header_btn_valider).performClick();
		clickText(handle, "Publier");
		assertEquals(handle.getString(R.string.gps_deactivated_alert_geoloc), alertMessage());
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf((ConnectivityManager) handle.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		clickText(handle, "Publier");
		// The network provider is back but there is no active network, so Publier now gives the
		// no-internet alert.
		assertEquals(handle.getString(R.string.no_internet), alertMessage());
		clickText(handle, "Enregistrer");
		File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("mywonder_"));
		assertEquals(1, saved.length);
		// The saved file is 720 px wide.
		assertEquals(720, ImageIO.read(saved[0]).getWidth());
		assertEquals(NavActivity.class.getName(), shadowOf(handle).getNextStartedActivity().getComponent().getClassName());
		// A 404 for 107 shows nothing was published.
		assertEquals(404, ((HttpURLConnection) new URL("http://localhost:8787/media/107.jpg").openConnection()).getResponseCode());
	}
}
