package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class NavActivityTest extends AppTestBase {

	/** Lets a moment pass, as between a user's taps: the fragments' exit animators end. */
	static void later() {
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		pump();
	}

	@Test
	public void tabsShowTheirScreensAndComeBackToTheWall() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		TabHost tabs = nav.findViewById(R.id.tabhost);
		nav.gotoAddPicture();
		later();
		assertTrue(nav.findViewById(R.id.btn_camera).isShown());
		assertNull(nav.findViewById(R.id.grid));
		tabs.setCurrentTab(2);
		later();
		assertEquals("Alice Martin", ((TextView) nav.findViewById(R.id.name)).getText().toString());
		// the wall keeps its view: back on its tab it is shown again
		tabs.setCurrentTab(0);
		later();
		assertNull(nav.findViewById(R.id.name));
		RecyclerView grid = nav.findViewById(R.id.grid);
		assertTrue(grid.isShown());
		assertEquals(7, grid.getChildCount());
		// nothing to pop inside the tab: Back closes the screen
		nav.onBackPressed();
		assertTrue(nav.isFinishing());
	}
}
