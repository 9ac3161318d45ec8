package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TabHost;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangeAvatarActivityTest extends AppTestBase {

	@Test
	public void photoBecomesMyAvatar() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		NavActivity nav = login("bob", "wonder2");
		((TabHost) nav.findViewById(R.id.tabhost)).setCurrentTab(2);
		pump();
		ImageView avatar = (ImageView) nav.findViewById(R.id.avatar);
		assertNull(avatar.getDrawable());
		nav.findViewById(R.id.btnChangeAvatar).performClick();
		ChangeAvatarActivity change = startNext(nav, ChangeAvatarActivity.class);

		// The camera app saves its photo in the media store's file for the address it was given.
		Intent shot = shadowOf(change).getNextStartedActivityForResult().intent;
		Cursor media = change.getContentResolver().query((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
		media.moveToFirst();
		writePhoto(new File(media.getString(media.getColumnIndex(MediaStore.Images.Media.DATA))), 640, 480);
		shadowOf(change).receiveResult(shot, Activity.RESULT_OK, null);
		waitFor(change::isFinishing);

		HttpURLConnection served = (HttpURLConnection) new URL("http://localhost:8787/avatars/2.jpg").openConnection();
		assertEquals(200, served.getResponseCode());
		returnTo(nav);
		waitFor(() -> avatar.getDrawable() != null);
	}
}
