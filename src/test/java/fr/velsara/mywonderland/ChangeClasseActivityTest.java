package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class ChangeClasseActivityTest extends AppTestBase {

	@Test
	public void newClassIsSavedAndShownOnMyProfile() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		((TabHost) nav.findViewById(R.id.tabhost)).setCurrentTab(2);
		pump();
		TextView classe = (TextView) nav.findViewById(R.id.classe_name);
		assertEquals("Les Explorateurs", classe.getText().toString());
		nav.findViewById(R.id.btnChangeClasse).performClick();
		ChangeClasseActivity change = startNext(nav, ChangeClasseActivity.class);
		((LinearLayout) change.findViewById(R.id.illustrations_thumbs)).getChildAt(1).performClick();
		pump();
		clickText(change, "Valider");
		waitFor(change::isFinishing);
		assertEquals(4, new JSONObject(ask("/api/user?username=alice", null, true)).getInt("classe"));
		returnTo(nav);
		assertEquals("Les Artistes", classe.getText().toString());
	}

}
