package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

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
		assertEquals(4, serverUser("alice").getInt("classe"));
		returnTo(nav);
		assertEquals("Les Artistes", classe.getText().toString());
	}

	/** The server's record of that user (its answer is base64 of gzip). */
	private static JSONObject serverUser(String login) throws Exception {
		Scanner answer = new Scanner(new URL("http://localhost:8787/api/user?username=" + login).openStream(), "UTF-8").useDelimiter("\\A");
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(answer.next())));
		return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	}
}
