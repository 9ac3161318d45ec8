/*
 * Checks the profile screen twice. As the third tab of NavActivity for the logged-in user, the
 * change-avatar and change-class buttons are shown; as a ProfileActivity reached by tapping a
 * picture's author, both are hidden. Names, class names and the grid's item count of 4 come from
 * the server's data for the accounts used.
 */
package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

public class ProfileTest extends AppTestBase {

	/**
	 * Casts before reading, so an id that is not a TextView throws ClassCastException, and an id
	 * not on the screen gives a NullPointerException from getText.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void myProfileTabShowsMyWallWithChangeButtons() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		((TabHost) nav.findViewById(R.id.tabhost)).setCurrentTab(2);
		pump();
		assertEquals("Alice Martin", text(nav, R.id.name));
		assertEquals("Les Explorateurs", text(nav, R.id.classe_name));
		assertTrue(nav.findViewById(R.id.btnChangeAvatar).isShown());
		assertTrue(nav.findViewById(R.id.btnChangeClasse).isShown());
		assertEquals(4, ((RecyclerView) nav.findViewById(R.id.grid)).getAdapter().getItemCount());
		waitFor(() -> ((ImageView) nav.findViewById(R.id.avatar)).getDrawable() != null);
	}

	@Test
	public void authorOfAPictureOpensHisWallWithoutChangeButtons() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		ViewPictureActivity view = ViewPictureActivityTest.openFromWall(nav, 102);
		view.findViewById(R.id.author).performClick();
		ProfileActivity profile = startNext(view, ProfileActivity.class);
		waitFor(() -> profile.findViewById(R.id.name) != null);
		assertEquals("Bob Durand", text(profile, R.id.name));
		assertEquals("Les Artistes", text(profile, R.id.classe_name));
		assertFalse(profile.findViewById(R.id.btnChangeAvatar).isShown());
		assertFalse(profile.findViewById(R.id.btnChangeClasse).isShown());
		RecyclerView grid = profile.findViewById(R.id.grid);
		assertEquals(4, grid.getAdapter().getItemCount());
		grid.getChildAt(0).performClick(); // the "add a picture" tile does nothing here, and does not crash
	}
}
