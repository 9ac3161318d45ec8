/*
 * Walks through changing the avatar from the profile tab. A camera answer is given to
 * ChangeAvatarActivity, and the upload is checked on the local test server. The tests also cover
 * the failure toast when the server is down, and a photo request that survives the screen being
 * recreated.
 */
package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TabHost;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode makes Robolectric really decode and draw bitmaps, which the photo and the
 * avatar image need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangeAvatarActivityTest extends AppTestBase {

	@Test
	public void photoBecomesMyAvatar() throws Exception {
		installCamera();
		NavActivity nav = login("bob", "wonder2");
		((TabHost) nav.findViewById(R.id.tabhost)).setCurrentTab(2);
		pump();
		ImageView avatar = (ImageView) nav.findViewById(R.id.avatar);
		// The avatar starts empty, so a drawable appearing later can only come from the change.
		assertNull(avatar.getDrawable());
		nav.findViewById(R.id.btnChangeAvatar).performClick();
		ChangeAvatarActivity change = startNext(nav, ChangeAvatarActivity.class);

		answerCamera(change, ORANGE);
		waitFor(change::isFinishing);

		// A 200 from the server for avatar 2 shows the upload arrived. This account's avatar is
		// served under id 2.
		HttpURLConnection served = (HttpURLConnection) new URL("http://localhost:8787/avatars/2.jpg").openConnection();
		assertEquals(200, served.getResponseCode());
		returnTo(nav);
		waitFor(() -> avatar.getDrawable() != null);
	}

	@Test
	public void failedUploadIsToldAndTheAvatarStays() throws Exception {
		installCamera();
		loginScreenAfterLogin("bob", "wonder2");
		ChangeAvatarActivity change = start(ChangeAvatarActivity.class, null);
		// Stopping the server makes the upload fail once the photo is taken.
		server.stop();
		answerCamera(change, ORANGE);
		waitFor(change::isFinishing);
		assertEquals("Désolé, votre photo n'a pas pu être envoyée.", ShadowToast.getTextOfLatestToast());
		assertFalse(ChangeAvatarActivity.avatarWasChanged);
	}

	@Test
	public void photoTakenWhileTheScreenIsCreatedAgainBecomesMyAvatar() throws Exception {
		installCamera();
		// Pending starts are cleared so the next started activity found is the camera request made
		// by ChangeAvatarActivity.
		shadowOf(loginScreenAfterLogin("bob", "wonder2")).clearNextStartedActivities();
		ActivityController<ChangeAvatarActivity> change = Robolectric.buildActivity(ChangeAvatarActivity.class).setup();
		// The camera intent is kept from the first instance so it can be answered after
		// recreate().
		Intent shot = shadowOf(change.get()).getNextStartedActivityForResult().intent;
		change.recreate();
		assertNull("no second photo asked", shadowOf(change.get()).getNextStartedActivityForResult());
		shoot(change.get(), shot, ORANGE);
		// Request code 1 with no result data: the photo must be found through what the first
		// instance asked for.
		shadowOf(change.get()).callOnActivityResult(1, Activity.RESULT_OK, null);
		waitFor(change.get()::isFinishing);
		assertEquals(200, ((HttpURLConnection) new URL("http://localhost:8787/avatars/2.jpg").openConnection()).getResponseCode());
	}
}
