/*
 * Checks choosing a class from ChangeClasseActivity. Swiping and leaving without Valider must
 * change nothing. Validating sends the shown class to the server, and the profile tab shows the
 * new name. A second test rebuilds the screen directly and checks the class names are still shown
 * after a recreate.
 */
package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import fr.velsara.mywonderland.models.DataHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChangeClasseActivityTest extends AppTestBase {

	@Test
	public void classShownAtValiderIsSavedAndShownOnMyProfile() throws Exception {
		NavActivity nav = login("bob", "wonder2");
		((TabHost) nav.findViewById(R.id.tabhost)).setCurrentTab(2);
		pump();
		TextView classe = (TextView) nav.findViewById(R.id.classe_name);
		assertEquals("Les Artistes", classe.getText().toString());
		// leaving after a swipe, without Valider, changes nothing
		nav.findViewById(R.id.btnChangeClasse).performClick();
		ChangeClasseActivity change = startNext(nav, ChangeClasseActivity.class);
		((ViewPager) change.findViewById(R.id.viewPager)).setCurrentItem(2);
		pump();
		change.onBackPressed();
		returnTo(nav);
		assertEquals("Les Artistes", classe.getText().toString());
		// the first class, shown from the start, is the one sent
		nav.findViewById(R.id.btnChangeClasse).performClick();
		ChangeClasseActivity again = startNext(nav, ChangeClasseActivity.class);
		((LinearLayout) again.findViewById(R.id.illustrations_thumbs)).getChildAt(0).performClick();
		pump();
		clickText(again, "Valider");
		waitFor(again::isFinishing);
		// The server record is read back and must hold 3, the id the first thumbnail stands for in
		// this test data.
		assertEquals(3, new JSONObject(ask("/api/user?username=bob", null, true)).getInt("classe"));
		returnTo(nav);
		assertEquals("Les Explorateurs", classe.getText().toString());
	}

	@Test
	public void classesAreShownAgainWhenTheScreenIsCreatedAgain() throws Exception {
		// Reaching the login screen and waiting for DataHolder.loaded makes the class list exist
		// before ChangeClasseActivity is built on its own.
		startNext(start(MainActivity.class, null), LoginActivity.class);
		waitFor(() -> DataHolder.loaded);
		ActivityController<ChangeClasseActivity> change = Robolectric.buildActivity(ChangeClasseActivity.class).setup();
		change.recreate(); // as when the device turns
		// The name view shows the class name in upper case.
		assertEquals("LES EXPLORATEURS", ((TextView) change.get().findViewById(R.id.name)).getText().toString());
	}
}
