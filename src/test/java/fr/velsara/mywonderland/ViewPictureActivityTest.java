/*
 * Checks the picture screen opened from a wall tile: its title, author, like count and three
 * images; one like per user, which the server counts; the close control; and a like count that
 * keeps the wall's value when the server is stopped. serverLikes reads the count from the server
 * and openFromWall opens a picture by id, and other tests reuse both.
 */
package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ViewPictureActivityTest extends AppTestBase {

	static int serverLikes(int id) throws Exception {
		// The reply is trimmed before parsing, so a trailing newline passes, while any non-numeric
		// reply throws NumberFormatException.
		return Integer.parseInt(ask("/api/get_like?id_media=" + id, null, true).trim());
	}

	/** Taps the wall's tile of a picture (the wall lists the newest first, after the add-picture tile). */
	static ViewPictureActivity openFromWall(NavActivity nav, int id) {
		RecyclerView grid = nav.findViewById(R.id.grid);
		// 1 + 106 - id: child 0 is the add-picture tile and ids fall from 106, so 106 sits at 1
		// and 103 at 4; this needs the newest id to be 106, ids without gaps, and the tile already
		// laid out as a child.
		grid.getChildAt(1 + 106 - id).findViewById(R.id.img).performClick();
		return startNext(nav, ViewPictureActivity.class);
	}

	@Test
	public void pictureShowsItsDetailsAndTakesOneLike() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		ask("/api/add_like?id_media=103", null, false); // someone liked it since the wall was loaded: 9 likes
		ViewPictureActivity view = openFromWall(nav, 103);
		assertEquals("Les gargouilles prennent le thé", ((TextView) view.findViewById(R.id.titre)).getText().toString());
		assertEquals("Alice Martin", ((TextView) view.findViewById(R.id.author)).getText().toString());
		TextView likes = view.findViewById(R.id.num_likes);
		waitFor(() -> likes.getText().toString().equals("9"));
		waitFor(() -> ((ImageView) view.findViewById(R.id.img)).getDrawable() != null
				&& ((ImageView) view.findViewById(R.id.avatar)).getDrawable() != null
				&& ((ImageView) view.findViewById(R.id.classe)).getDrawable() != null);

		view.findViewById(R.id.btn_like).performClick();
		assertEquals("10", likes.getText().toString());
		waitFor(() -> serverLikes(103) == 10);
		view.findViewById(R.id.btn_like).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("qu'une seule fois"));
		Thread.sleep(300);
		pump();
		assertEquals(10, serverLikes(103));
		assertEquals("10", likes.getText().toString());

		((ViewGroup) view.findViewById(R.id.titre).getParent()).getChildAt(0).performClick(); // Fermer
		assertTrue(view.isFinishing());
	}

	@Test
	public void likesLoadedWithTheWallStayWhenTheServerCannotBeReached() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		server.stop();
		ViewPictureActivity view = openFromWall(nav, 103);
		Thread.sleep(300);
		pump();
		assertEquals("8", ((TextView) view.findViewById(R.id.num_likes)).getText().toString());
	}
}
