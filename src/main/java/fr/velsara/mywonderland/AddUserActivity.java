/*
 * Runs a two-step sign-up screen. Step 1 is a pager with one page per class from
 * DataHolder.classes and a row of thumbnails, and the shown page sets the profile's class. Step 2
 * takes credentials and an optional camera photo, which is filtered on a worker thread through
 * ChangeAvatarActivity.applyAvatarFilters. Submitting validates the fields, fills the shared
 * profile and POSTs it, with the PNG avatar encoded as Base64 when one exists. A success response
 * stores the login and restarts on LoginActivity. An error response returns to step 2.
 */
package fr.velsara.mywonderland;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import fr.velsara.commons.log.L;
import fr.velsara.commons.network.HttpSimpleRequest;
import fr.velsara.commons.network.NewHttpRequester;
import fr.velsara.commons.utils.FormUtils;
import fr.velsara.mywonderland.fragments.ClasseFragment;
import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.models.data.Classe;
import fr.velsara.mywonderland.models.data.Profile;
import fr.velsara.mywonderland.params.CustomApplication;
import fr.velsara.mywonderland.utils.Loader;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddUserActivity extends BaseFragmentActivity implements HttpSimpleRequest.HttpSimpleRequestListener {
	
	private ArrayList<Classe> classes;
	private LinearLayout illustrationThumbs;
	private ViewPager viewPager;
	private static int GET_CLASSES_REQUEST = 0, CREATE_USER_REQUEST = 1, REQUEST_IMAGE_CAPTURE = 1;
	private Uri imageUri;
	/**
	 * Either 1 or 2; onBackPressed reads it to decide between going back a step and closing.
	 */
	private int currentEtape = 1;
	/**
	 * Written by the filter thread in onActivityResult and read by the submit thread; only
	 * meaningful once avatarPath is non-null and isProcessingAvatar is false.
	 */
	private Bitmap bmpWithFilters;
	/**
	 * Stays null until a photo is taken, and submitAddUser uses null to mean "no avatar".
	 */
	private String avatarPath;
	/**
	 * Collects the class during step 1 and the login, password and mail at submit time, then
	 * supplies the login to finalizeSignin.
	 */
	private Profile profile = new Profile();
	/**
	 * isProcessingAvatar blocks submission while filtering runs, and alreadyAskedForAvatar makes
	 * the missing-photo reminder appear only once.
	 */
	private boolean isProcessingAvatar = false, alreadyAskedForAvatar = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and showBackBtn must be set before super.onCreate, because the base class
		// looks up the header views and hides the back button if the flag is false.
		setContentView(R.layout.activity_add_user);
		showBackBtn=true;
		super.onCreate(savedInstanceState);
		
		initEtape1();
		gotoEtape1();
	}
	
	
	private void initEtape1() {
		classes = DataHolder.classes;
		
		// With no classes there is nothing to page through or select, so the app is restarted
		// instead of building the pager.
		if(classes.size()==0) {
			Toast.makeText(this, "Les données de l'application n'ont pas été chargées correctement, veuillez vérifier votre connexion. L'application va maintenant redémarrer.", Toast.LENGTH_LONG).show();
			((CustomApplication) getApplication()).restartApplication();
		}
		else {
		
			// Set default class 
			profile.setClasse(classes.get(0).id);
			
			illustrationThumbs = (LinearLayout) findViewById(R.id.illustrations_thumbs);
			// Each thumbnail gets weight 1, so a weight sum equal to the class count gives them
			// equal widths.
			illustrationThumbs.setWeightSum(classes.size());
			
			viewPager = (ViewPager) findViewById(R.id.viewPager);
			viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

				@Override
				public Fragment getItem(int position) {
					ClasseFragment cf = new ClasseFragment();
					cf.setClasse(classes.get(position));
					return cf;
				}

				@Override
				public int getCount() {
					return classes.size();
				}

			});
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

				@Override
				public void onPageSelected(int position) {
					// The thumbnail children were added in the same order as classes, so child i
					// matches page i. With three classes, selecting page 2 sets classes[2].id and
					// shows the focus marker only on child 2.
					profile.setClasse(classes.get(position).id);
					
					for (int i = 0; i < classes.size(); i++) {
						illustrationThumbs.getChildAt(i).findViewById(R.id.focus).setVisibility(i==position ? View.VISIBLE : View.INVISIBLE);
					}
				}
			});
			int i = 0;
			for (Classe c : classes) {
				LinearLayout thumb = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.classe_thumb_item, null);
				// The view id carries the page index that the click listener passes to
				// setCurrentItem. Tapping the third thumbnail (id 2) selects page 2, which in turn
				// updates the profile class.
				thumb.setId(i);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				thumb.setLayoutParams(lp);
				Picasso.with(this).load(Uri.parse(c.thumb)).into((ImageView)thumb.findViewById(R.id.img));
				// Only the first thumbnail starts focused, matching the pager's initial page 0 and
				// the default class set above.
				if(i>0)
					thumb.findViewById(R.id.focus).setVisibility(View.INVISIBLE);
				thumb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						viewPager.setCurrentItem(view.getId());
					}
				});
				illustrationThumbs.addView(thumb);
				i++;
			}
		}
	}

	
	
	public void onClickValiderEtape1(View v) {
		
		// No validation is needed here because the profile already holds the class of the current
		// page.
		gotoEtape2();
	}
	
	public void onClickValiderEtape2(View v) {
		// Clicks are ignored while the filter thread runs, since bmpWithFilters is not ready yet.
		if(!isProcessingAvatar)
			submitAddUser();
	}

	private void gotoEtape1()
	{
		findViewById(R.id.etape1).setVisibility(View.VISIBLE);
		findViewById(R.id.etape2).setVisibility(View.GONE);
		currentEtape = 1;
		((TextView) findViewById(R.id.header_title)).setText(this.getTitle());
	}
	
	private void gotoEtape2()
	{
		findViewById(R.id.etape1).setVisibility(View.GONE);
		findViewById(R.id.etape2).setVisibility(View.VISIBLE);
		currentEtape = 2;
		((TextView) findViewById(R.id.header_title)).setText("Rejoignez la communauté !");
	}
	
	@Override
	public void onBackPressed() {
		if(currentEtape == 2)
			gotoEtape1();
		else
			finish();
	}
	
	@Override
	public void onClickBack(View v) {
		onBackPressed();
	}


	public void onClickAvatar(View v) {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "mw_" + timeStamp + ".jpg";
		
		ContentValues values = new ContentValues();
		   values.put(MediaStore.Images.Media.TITLE, imageFileName);
		   // Inserting a MediaStore row reserves a URI, and EXTRA_OUTPUT makes the camera write
		   // the full-size image there. onActivityResult then reads the file path back from that
		   // row.
		   imageUri = getContentResolver().insert(
		      MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		   
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// If no camera app can handle the intent, the tap does nothing.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
		    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignore a cancelled image capture
	    if (resultCode != RESULT_CANCELED) {
		    if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
		    	// Get path to file
				String[] projection = {MediaStore.Images.Media.DATA};
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(imageUri, projection, null, null, null);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "Désolé, la prise de vue a échoué pour une raison inconnue.", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				// The DATA column holds the file-system path that applyAvatarFilters decodes.
				avatarPath = cursor.getString(column_index_data);
				cursor.close();
		
				// Apply filters
				findViewById(R.id.avatar_progress).setVisibility(View.VISIBLE);
				findViewById(R.id.avatar).setVisibility(View.GONE);
				((TextView) findViewById(R.id.btn_valide_etape2)).setTextColor(Color.GRAY);
				// The flag is set before the thread starts and cleared only on the UI thread after
				// the bitmap is shown. Until then onClickValiderEtape2 ignores clicks, and the
				// validate button is greyed out.
				isProcessingAvatar = true;
				new Thread(new Runnable() {
					public void run() {
						bmpWithFilters = ChangeAvatarActivity.applyAvatarFilters(AddUserActivity.this, avatarPath);
						runOnUiThread(new Runnable() {
							public void run() {
								((ImageView) findViewById(R.id.avatar)).setImageBitmap(bmpWithFilters);
								findViewById(R.id.avatar_progress).setVisibility(View.GONE);
								findViewById(R.id.avatar).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.btn_valide_etape2)).setTextColor(Color.BLACK);
								isProcessingAvatar = false;
							}
						});
					}
				}).start();
		    }
		    else {
		    	Toast.makeText(this, "Désolé, la prise de vue a échoué pour une raison inconnue.", Toast.LENGTH_LONG).show();
		    	finish();
		    }
	    }
	}

	private void submitAddUser() {
		EditText editLogin = (EditText) findViewById(R.id.username);
		EditText editPass = (EditText) findViewById(R.id.pass);
		EditText editPass2 = (EditText) findViewById(R.id.pass2);
		EditText editMail = (EditText) findViewById(R.id.mail);
		
		String login = editLogin.getText().toString();
		String pass = editPass.getText().toString();
		String pass2 = editPass2.getText().toString();
		String mail = editMail.getText().toString();
		
		// Checks run in order and stop at the first failure, which is marked on its field and
		// sends nothing.
		if(mail.equals("")) {
			editMail.setError("Vous devez entrer une adresse e-mail");	
		}
		else if(!FormUtils.isValidEmail(mail)) {
			editMail.setError("L'adresse e-mail saisie n'est pas valide");	
		}
		else if(pass.equals("")) {
			editPass.setError("Vous devez entrer un mot de passe.");	
		}
		else if(!pass.equals(pass2)) {
			editPass2.setError("Les mots de passe ne correspondent pas.");	
		}
		else if(login.equals("")) {
			editLogin.setError("Vous devez entrer un nom d'utilisateur.");	
		}
		else if(avatarPath==null && !alreadyAskedForAvatar) {
			Toast.makeText(this, "Avez-vous oublié de vous prendre en photo ? Si vous ne voulez pas mettre de photo, cliquez à nouveau sur Valider...", Toast.LENGTH_SHORT).show();
			alreadyAskedForAvatar = true;
		}
		else {
			// Show loader
			findViewById(R.id.etape1).setVisibility(View.GONE);
			findViewById(R.id.etape2).setVisibility(View.GONE);
			findViewById(R.id.loader).setVisibility(View.VISIBLE);
			Loader.configureLoader(this,findViewById(R.id.loader));
			// The header is hidden during the request and restored by the error branch of
			// onRequestJSONObjectResult.
			findViewById(R.id.header).setVisibility(View.GONE);

			new Thread(new Runnable() {
				public void run() {
					profile.setLogin(((TextView) findViewById(R.id.username)).getText().toString());
					profile.setPass(((TextView) findViewById(R.id.pass)).getText().toString());
					profile.setMail(((TextView) findViewById(R.id.mail)).getText().toString());
							
					String encodedAvatar = null;
					if(avatarPath!=null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value 100 is ignored by compress.
						bmpWithFilters.compress(Bitmap.CompressFormat.PNG, 100, baos);
						byte[] byteArray = baos.toByteArray();
						encodedAvatar = Base64.encodeToString(byteArray, Base64.DEFAULT);
					}

					createUser(profile,encodedAvatar);

				}
			}).start();
		}
	}

	/**
	 * Sends a fixed profile with class 1 and the bundled sample drawable as its avatar, through
	 * the same createUser path as a real sign-up.
	 */
	private void testCreateUser() {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sample);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		String encoded = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
		
		Profile p = new Profile();
		p.setLogin("Explorateur GOOD 5");
		p.setPass("pass");
		p.setMail("test11@example.com");
		p.setClasse(1);
		
		createUser(p, encoded);
	}
	
	private void createUser(Profile p, String encodedAvatar ) {
		// The response is requested as a JSON object, so the result comes back through
		// onRequestJSONObjectResult.
		String url = getString(R.string.server_api_url)+"create_user";
		NewHttpRequester req = new NewHttpRequester(CREATE_USER_REQUEST, url, "POST", this)
			.addParam("username", p.getLogin())
			.addParam("password", p.getPass())
			.addParam("email", p.getMail())
			.addParam("classe", p.getClasse())
			.setResponseType(HttpSimpleRequest.TYPE_JSON_OBJECT);
		L.main("paramClass = "+p.getClasse());
		// The file and encoded parameters are sent only when a photo was taken. Otherwise the user
		// is created without an avatar.
		if(encodedAvatar!=null) {
			req
				.addParam("file", encodedAvatar)
				.addParam("encoded", "yes");
		}
		req.execute();
	}

	
	@Override
	public void onRequestResult(int requestKey, int resultCode,	String stringResponse) {}
	@Override
	public void onRequestJSONArrayResult(int requestKey, int resultCode, JSONArray jsonResponse) {}

	@Override
	public void onRequestJSONObjectResult(int requestKey, int resultCode, JSONObject jsonResponse) {
		L.main("response");
		L.main(jsonResponse);
		try {
			// Any "error" key is reported as a duplicate login or e-mail. The screen returns to
			// step 2 with both fields flagged, and the entered values are kept.
			if (jsonResponse.has("error")) {
				L.main("Erreur : "+jsonResponse.getString("error"));
				Toast.makeText(this, "Cette adresse e-mail ou ce nom d'explorateur existe déjà", Toast.LENGTH_LONG).show();
				findViewById(R.id.loader).setVisibility(View.GONE);
				findViewById(R.id.header).setVisibility(View.VISIBLE);
				gotoEtape2();
				((TextView)findViewById(R.id.username)).setError("Ce nom d'explorateur ou cette adresse e-mail existe déjà");
				((TextView)findViewById(R.id.mail)).setError("Ce nom d'explorateur ou cette adresse e-mail existe déjà");
			}
			else {
				// A missing data object or ID throws JSONException, which is only printed, so the
				// loader stays shown.
				JSONObject data = jsonResponse.getJSONObject("data");
				int id = data.getInt("ID");
				finalizeSignin();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	private void finalizeSignin() {
		SharedPreferences mPrefs = this.getSharedPreferences("app", MODE_PRIVATE);
	    SharedPreferences.Editor editor = mPrefs.edit();
	    editor.putString("last_user_login", profile.getLogin());
	    // Only the login is kept, so the login screen can prefill it. Any stored password is
	    // removed, and commit writes the change synchronously before the activity switch.
	    editor.remove("last_user_pass");
	    editor.commit();
		
		Intent intent = new Intent(AddUserActivity.this, LoginActivity.class);
		// Clearing the task means the back key cannot return to this sign-up screen.
		intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    startActivity(intent);
	}

}
