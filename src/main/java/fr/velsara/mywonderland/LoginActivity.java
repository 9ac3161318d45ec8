/*
 * Runs the login screen: it prefills the last login, starts loading the app's shared data at once,
 * and on submit gets an OAuth token, stores the credentials and then fetches the user's profile.
 * Two flags track the data load and the login, and whichever finishes second opens NavActivity, so
 * neither wait blocks the other. If the login finishes while the data is still loading, a loader
 * replaces the form.
 */
package fr.velsara.mywonderland;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fr.velsara.commons.log.L;
import fr.velsara.commons.network.HttpSimpleRequest;
import fr.velsara.commons.network.NewHttpRequester;
import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.params.CustomApplication;
import fr.velsara.mywonderland.utils.Loader;
import fr.velsara.mywonderland.utils.OAuthConnector;
import fr.velsara.mywonderland.utils.sdf.Token;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OAuthConnector.OAuthListener, DataHolder.DataLoadedListener, HttpSimpleRequest.HttpSimpleRequestListener {
	private boolean dataReady = false;
	private boolean loginReady = false;
	/**
	 * Set while a token or profile request is in flight, so repeated taps on the login button send
	 * nothing.
	 */
	private boolean pendingLoginRequest = false;
	/**
	 * Key for the profile request; the JSON callback does not check it.
	 */
	private int REQUEST_LOAD_USER_INFO = 123;
	private EditText loginT;
	private EditText passT;
	private String login;
	private String pass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		loginT = (EditText) findViewById(R.id.login);
		passT = (EditText) findViewById(R.id.pass);
		SharedPreferences mPrefs = getSharedPreferences("app", MODE_PRIVATE);
		String lastUserLogin = mPrefs.getString("last_user_login", null);
		String lastUserPass = mPrefs.getString("last_user_pass", null);
		// Only the login is kept now; a password that an older version kept is shown until the
		// next login removes it.
		if (lastUserLogin!=null) {
			loginT.setText(lastUserLogin);
			passT.setText(lastUserPass);
		}
		loadData();
	}

	private void loadData() {
		DataHolder.loadData(this, this);
	}

	@Override
	public void onDataLoaded(boolean success) {
		// Data counts as ready even when success is false.
		dataReady = true;
		if (loginReady) {
			gotoNavActivity();
		}
	}

	private void setLoginReady() {
		loginReady = true;
		if (dataReady) {
			gotoNavActivity();
		} else {
			// The login finished first, so the form is hidden and the loader shows until
			// onDataLoaded navigates.
			findViewById(R.id.form).setVisibility(View.GONE);
			findViewById(R.id.logo_login).setVisibility(View.GONE);
			findViewById(R.id.loader).setVisibility(View.VISIBLE);
			Loader.configureLoader(this, findViewById(R.id.loader));
		}
	}

	private void gotoNavActivity() {
		Intent intent = new Intent(LoginActivity.this, NavActivity.class);
		// Clearing the task removes this screen from the back stack, and the zero transitions open
		// NavActivity without animation.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	public void onClickLogin(View view) {
		if (!pendingLoginRequest) {
			login = loginT.getText().toString();
			pass = passT.getText().toString();
			if (login.isEmpty()) {
				loginT.setError("Veuillez entrer votre adresse email");
			} else if (pass.isEmpty()) {
				passT.setError("Veuillez entrer votre mot de passe");
			} else {
				pendingLoginRequest = true;
				((TextView) findViewById(R.id.btn_login)).setTextColor(0xFF999999);
				new OAuthConnector(this).getAccessToken(login, pass);
			}
		}
	}

	public void onClickSignin(View view) {
		Intent intent = new Intent(LoginActivity.this, AddUserActivity.class);
		startActivity(intent);
	}

	@Override
	public void onOAuthSuccess(final Token token) {
		// The work moves onto the UI thread before shared state changes and the profile request
		// starts.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CustomApplication.setCurrentUserCredentials(login, pass, token);
				SharedPreferences mPrefs = getSharedPreferences("app", MODE_PRIVATE);
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("last_user_login", login);
				// Only the login is stored; any saved password is removed.
				editor.remove("last_user_pass");
				editor.commit();
				loadUserInfo(login);
			}
		});
	}

	@Override
	public void onOAuthError(final int responseCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pendingLoginRequest = false;
				((TextView) findViewById(R.id.btn_login)).setTextColor(Color.BLACK);
				String errorMessage = null;
				// Reads the decimal digits of the code: 401 starts with '4' and has '1' as its
				// third digit, so both fields show the credentials message. Codes that fail this
				// test, such as 500, fall through to the toast with the raw code.
				if (String.valueOf(responseCode).charAt(0) == '4') {
					switch (String.valueOf(responseCode).charAt(2)) {
						case '1':
							errorMessage = "l'identifiant et/ou le mot de passe sont incorrects";
							loginT.setError(errorMessage);
							passT.setError(errorMessage);
							break;
					}
				}
				if (errorMessage == null) {
					errorMessage = "erreur inconnue, code "+responseCode;
					Toast.makeText(LoginActivity.this, "Erreur lors de l'authentification (" + errorMessage + ")", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void loadUserInfo(String login) {
		new NewHttpRequester(REQUEST_LOAD_USER_INFO, getString(R.string.server_api_url)+"user", "GET", this)
				.addParam("username", login)
				.setResponseType(HttpSimpleRequest.TYPE_JSON_OBJECT)
				.setResponseIsCompressed(true)
				.execute();
	}

	@Override
	public void onRequestResult(int requestKey, int resultCode, String stringResponse) {

	}

	@Override
	public void onRequestJSONObjectResult(int requestKey, int resultCode, JSONObject jsonResponse) {
		L.main("response !");
		L.main(jsonResponse);
		try {
			// Fields are read in order; if a key is missing or has the wrong type, the exception
			// skips the remaining fields, which keep their previous values, and the login still
			// goes on.
			CustomApplication.currentUser.setDisplayName(jsonResponse.getString("display_name"));
			CustomApplication.currentUser.setClasse(jsonResponse.getInt("classe"));
			CustomApplication.currentUser.setId(jsonResponse.getInt("ID"));
			CustomApplication.currentUser.setMail(jsonResponse.getString("user_email"));
			CustomApplication.currentUser.setHasAvatar(jsonResponse.getInt("has_avatar") == 1);
			L.main(CustomApplication.currentUser.getClasse());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Clearing the flag and marking the login ready happen whether or not parsing succeeded.
		pendingLoginRequest = false;
		setLoginReady();
	}

	@Override
	public void onRequestJSONArrayResult(int requestKey, int resultCode, JSONArray jsonResponse) {

	}

	public void onClickForgotPassword(View view) {
		// Opens the server's lost-password page in an external browser.
		String url = getString(R.string.server_base_url) + "/wp-login.php?action=lostpassword";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
}
