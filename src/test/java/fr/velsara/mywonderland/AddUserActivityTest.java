package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.params.CustomApplication;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddUserActivityTest extends AppTestBase {

	private AddUserActivity openSignUp() throws Exception {
		LoginActivity login = startNext(start(MainActivity.class, null), LoginActivity.class);
		waitFor(() -> DataHolder.loaded);
		shadowOf(login).clearNextStartedActivities();
		clickText(login, "Créer un compte");
		return startNext(login, AddUserActivity.class);
	}

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	@Test
	public void newUserWithClassAndAvatarIsCreatedAndCanLogIn() throws Exception {
		AddUserActivity add = openSignUp();
		LinearLayout thumbs = (LinearLayout) add.findViewById(R.id.illustrations_thumbs);
		assertEquals(3, thumbs.getChildCount());
		thumbs.getChildAt(2).performClick();
		pump();
		assertEquals(View.VISIBLE, thumbs.getChildAt(2).findViewById(R.id.focus).getVisibility());
		assertEquals(View.INVISIBLE, thumbs.getChildAt(0).findViewById(R.id.focus).getVisibility());
		clickText(add, "Choisir cette classe");
		installCamera();
		clickText(add, "Prendre ma photo");
		answerCamera(add, Color.GRAY);
		shadowOf(add).clearNextStartedActivities();
		ImageView avatar = (ImageView) add.findViewById(R.id.avatar);
		waitFor(() -> avatar.getVisibility() == View.VISIBLE);
		Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		assertEquals(480, shown.getWidth());
		// the grey photo comes out in halftone: black and white dots
		assertEquals(Color.BLACK, shown.getPixel(0, 0));
		assertEquals(Color.WHITE, shown.getPixel(222, 222));
		field(add, R.id.username).setText("carol");
		field(add, R.id.mail).setText("carol@example.com");
		field(add, R.id.pass).setText("wonder3");
		field(add, R.id.pass2).setText("wonder3");
		clickText(add, "Valider");
		waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
		LoginActivity back = startNext(add, LoginActivity.class);
		assertEquals("carol", field(back, R.id.login).getText().toString());
		assertEquals("", field(back, R.id.pass).getText().toString()); // not kept on the device
		field(back, R.id.pass).setText("wonder3");
		shadowOf(back).clearNextStartedActivities();
		back.findViewById(R.id.btn_login).performClick();
		waitFor(() -> shadowOf(back).peekNextStartedActivity() != null);
		assertEquals(NavActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
		assertEquals(5, CustomApplication.currentUser.getClasse());
		assertTrue(CustomApplication.currentUser.getHasAvatar()); // the server keeps the photo
	}

	@Test
	public void formErrorsThenExistingLoginIsRefused() throws Exception {
		AddUserActivity add = openSignUp();
		clickText(add, "Choisir cette classe");
		Object[][] steps = { // field to fill, its text, then the field and error the next tap shows
				{ null, null, R.id.mail, "Vous devez entrer une adresse e-mail" },
				{ R.id.mail, "carol", R.id.mail, "L'adresse e-mail saisie n'est pas valide" },
				{ R.id.mail, "carol@example.com", R.id.pass, "Vous devez entrer un mot de passe." },
				{ R.id.pass, "wonder3", R.id.pass2, "Les mots de passe ne correspondent pas." },
				{ R.id.pass2, "wonder3", R.id.username, "Vous devez entrer un nom d'utilisateur." } };
		for (Object[] step : steps) {
			if (step[0] != null)
				field(add, (Integer) step[0]).setText((String) step[1]);
			clickText(add, "Valider");
			assertEquals(step[3], String.valueOf(field(add, (Integer) step[2]).getError()));
		}
		field(add, R.id.username).setText("Alice");
		clickText(add, "Valider");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Avez-vous oublié de vous prendre en photo"));
		clickText(add, "Valider");
		assertTrue(add.findViewById(R.id.loader).isShown());
		waitFor(() -> field(add, R.id.mail).isShown()); // the form comes back with the server's answer
		assertEquals("Cette adresse e-mail ou ce nom d'explorateur existe déjà", ShadowToast.getTextOfLatestToast());
		assertEquals("Ce nom d'explorateur ou cette adresse e-mail existe déjà", String.valueOf(field(add, R.id.mail).getError()));
		assertTrue(add.findViewById(R.id.header).isShown());
		assertFalse(add.findViewById(R.id.loader).isShown());
	}
}
