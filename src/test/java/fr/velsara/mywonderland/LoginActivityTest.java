/*
 * Covers the login screen. A known account logs in and its details are read back. The login name
 * is filled in again on the next start, while the password is neither shown nor kept in
 * preferences. Empty fields and a wrong password show field errors and start nothing. A later
 * correct password reaches NavActivity. The forgotten-password link opens the server page in a
 * browser.
 */
package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import fr.velsara.mywonderland.params.CustomApplication;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

	private static String text(LoginActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void knownUserReachesHisWallAndHisLoginIsFilledInAtNextStart() throws Exception {
		login("alice", "wonder1");
		// The display name and class come from the server's record for this account.
		assertEquals("Alice Martin", CustomApplication.currentUser.getDisplayName());
		assertEquals(3, CustomApplication.currentUser.getClasse());
		MainActivity main = start(MainActivity.class, null);
		Intent next = shadowOf(main).getNextStartedActivity();
		// With a login remembered, MainActivity starts exactly one activity, whose intent is then
		// handed to LoginActivity.
		assertNull(shadowOf(main).getNextStartedActivity());
		LoginActivity again = start(LoginActivity.class, next);
		assertEquals("alice", text(again, R.id.login));
		// the password is not kept on the device
		assertEquals("", text(again, R.id.pass));
		assertFalse(again.getSharedPreferences("app", Context.MODE_PRIVATE).contains("last_user_pass"));
	}

	@Test
	public void emptyFieldsAndWrongPasswordShowErrors() throws Exception {
		LoginActivity activity = startNext(start(MainActivity.class, null), LoginActivity.class);
		// Clearing earlier starts makes the null check below see only what the login attempts
		// started.
		shadowOf(activity).clearNextStartedActivities();
		EditText login = (EditText) activity.findViewById(R.id.login), pass = (EditText) activity.findViewById(R.id.pass);
		activity.findViewById(R.id.btn_login).performClick();
		// Fields are checked one at a time: with both empty, only the login gets an error.
		assertEquals("Veuillez entrer votre adresse email", String.valueOf(login.getError()));
		login.setText("alice");
		activity.findViewById(R.id.btn_login).performClick();
		assertEquals("Veuillez entrer votre mot de passe", String.valueOf(pass.getError()));
		pass.setText("wonder2");
		activity.findViewById(R.id.btn_login).performClick();
		// The wrong password is refused by the server, so the test polls for the error rather than
		// reading it at once.
		waitFor(() -> pass.getError() != null);
		assertEquals("l'identifiant et/ou le mot de passe sont incorrects", String.valueOf(login.getError()));
		assertEquals("l'identifiant et/ou le mot de passe sont incorrects", String.valueOf(pass.getError()));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// refused, the user may try again
		pass.setText("wonder1");
		activity.findViewById(R.id.btn_login).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The same screen accepts a second attempt after a refusal.
		assertEquals(NavActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forgotPasswordOpensTheServerPageInABrowser() throws Exception {
		LoginActivity activity = startNext(start(MainActivity.class, null), LoginActivity.class);
		clickText(activity, "Mot de passe oublié");
		Intent browse = shadowOf(activity).getNextStartedActivity();
		// An ACTION_VIEW intent with the page address is what hands it to a browser.
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://localhost:8787/wp-login.php?action=lostpassword", browse.getDataString());
		assertEquals(200, ((HttpURLConnection) new URL(browse.getDataString()).openConnection()).getResponseCode());
	}
}
