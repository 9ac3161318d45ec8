package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ImageView;
import android.widget.TabHost;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangeAvatarActivityTest extends AppTestBase {

	@Test
	public void photoBecomesMyAvatar() throws Exception {
		installCamera();
		NavActivity nav = login("bob", "wonder2");
		((TabHost) nav.findViewById(R.id.tabhost)).setCurrentTab(2);
		pump();
		ImageView avatar = (ImageView) nav.findViewById(R.id.avatar);
		assertNull(avatar.getDrawable());
		nav.findViewById(R.id.btnChangeAvatar).performClick();
		ChangeAvatarActivity change = startNext(nav, ChangeAvatarActivity.class);

		answerCamera(change, ORANGE);
		waitFor(change::isFinishing);

		HttpURLConnection served = (HttpURLConnection) new URL("http://localhost:8787/avatars/2.jpg").openConnection();
		assertEquals(200, served.getResponseCode());
		returnTo(nav);
		waitFor(() -> avatar.getDrawable() != null);
	}
}
