package fr.velsara.mywonderland;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.models.PicturesLoader;
import fr.velsara.mywonderland.models.data.Profile;
import fr.velsara.mywonderland.params.CustomApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * What the app's screen tests share: a fresh server stand-in on the port the app's strings name, the
 * app's static data emptied, and ways to wait for the app as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(8787, new File("stubs/server/seed"));
		DataHolder.loaded = false;
		PicturesLoader.allPictures = null;
		CustomApplication.currentUser = new Profile();
		CustomApplication.currentUserToken = null;
		ChangeAvatarActivity.avatarWasChanged = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper's tasks, a bounded number: the wall's app bar lays itself out again and again. */
	protected static void pump() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 500 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}

	/** Lets the main looper and the background work (requests, image loads) run until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			pump();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// ActivityController.visible() would idle the main looper to the end, which the wall never reaches.
		T activity = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
		ReflectionHelpers.setField(Activity.class, activity, "mDecor", activity.getWindow().getDecorView());
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "makeVisible");
		pump();
		return activity;
	}

	/** Starts the activity of that class that the given one asked for, with the intent it gave. */
	protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent next;
		while ((next = shadowOf(from).getNextStartedActivity()) != null) {
			if (expected.getName().equals(next.getComponent().getClassName())) {
				return start(expected, next);
			}
		}
		throw new AssertionError(expected.getSimpleName() + " not started");
	}

	/** Taps the shown view whose text holds the given text, as a user would. */
	static void clickText(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) if (v.isShown()) { v.performClick(); return; }
		throw new AssertionError("no " + text);
	}

	/** Pauses the activity and resumes it, as when the screen it started closes. */
	protected static void returnTo(Activity a) {
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "performPause");
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "performResume",
				ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
		pump();
	}

	protected static final int ORANGE = 0xFFC87828;

	/** Writes a w x h JPEG photo of one colour to f, as a camera would (a real image under @GraphicsMode(NATIVE)). */
	protected static File writePhoto(File f, int w, int h, int color) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return writePhoto(f, bmp);
	}

	/** Writes the photo to f as a JPEG, as a camera would. */
	protected static File writePhoto(File f, Bitmap bmp) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** Puts a camera app on the device, for the app's ACTION_IMAGE_CAPTURE requests. */
	protected static void installCamera() {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Shoot";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/** Answers the activity's camera request as the camera app does: a photo in the media store's file of the address given, then OK. */
	protected static void answerCamera(Activity a, int color) throws IOException {
		Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
		shoot(a, shot, color);
		shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
	}

	/** Writes the photo of a camera request in the media store's file of the address it gave, as the camera app does. */
	protected static void shoot(Activity a, Intent shot, int color) throws IOException {
		Cursor media = a.getContentResolver().query((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
		media.moveToFirst();
		writePhoto(new File(media.getString(media.getColumnIndex(MediaStore.Images.Media.DATA))), 640, 480, color);
	}

	/** The server's answer to a GET, or to a POST of the form when there is one; compressed answers unpacked. */
	protected static String ask(String path, String form, boolean compressed) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8787" + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		InputStream in = c.getInputStream();
		if (compressed) {
			in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(new Scanner(in).useDelimiter("\\A").next())));
		}
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	/** Logs in from the app's start, as a user would, and gives the screen that follows. */
	protected NavActivity login(String login, String pass) throws Exception {
		return startNext(loginScreenAfterLogin(login, pass), NavActivity.class);
	}

	/** Logs in from the app's start up to the login screen asking for the next one, which is not shown. */
	protected LoginActivity loginScreenAfterLogin(String login, String pass) throws Exception {
		LoginActivity activity = startNext(start(MainActivity.class, null), LoginActivity.class);
		shadowOf(activity).clearNextStartedActivities();
		((EditText) activity.findViewById(R.id.login)).setText(login);
		((EditText) activity.findViewById(R.id.pass)).setText(pass);
		activity.findViewById(R.id.btn_login).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return activity;
	}
}
