/*
 * Chooses where to go at launch and finishes at once, so it never stays in the back stack.
 */
package fr.velsara.mywonderland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fr.velsara.commons.utils.SpeedTester;

/**
 * Launcher: opens the login screen and, on the first launch (no login remembered yet), the
 * tutorial over it.
 */
public class MainActivity extends Activity {

	public static SpeedTester speedTester = new SpeedTester("app start");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent login = new Intent(this, LoginActivity.class);
		if (getSharedPreferences("app", MODE_PRIVATE).getString("last_user_login", null) == null) {
			// The tutorial is started last and lands on top; going back from it shows the login
			// screen.
			startActivities(new Intent[] { login, new Intent(this, TutoActivity.class) });
		} else {
			startActivity(login);
		}
		finish();
	}
}
