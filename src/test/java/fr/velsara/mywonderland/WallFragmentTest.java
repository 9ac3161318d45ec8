/*
 * Checks the wall tab of NavActivity. The grid's first tile switches to the add-picture tab, a
 * pull-down on the swipe layout reloads a picture posted meanwhile by another account without
 * doubling the stored list, and the logo's width halves as the app bar collapses.
 */
package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Base64;

import javax.imageio.ImageIO;

import fr.velsara.mywonderland.models.DataHolder;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class WallFragmentTest extends AppTestBase {

	@Test
	public void wallShowsAllPicturesAndItsFirstTileLeadsToAddPicture() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		RecyclerView grid = nav.findViewById(R.id.grid);
		assertEquals(7, grid.getAdapter().getItemCount());
		waitFor(() -> ((ImageView) grid.getChildAt(6).findViewById(R.id.img)).getDrawable() != null);
		grid.getChildAt(0).performClick();
		pump();
		assertEquals(NavActivity.TAG_ADDPICTURE, ((TabHost) nav.findViewById(R.id.tabhost)).getCurrentTabTag());
		assertTrue(nav.findViewById(R.id.btn_camera).isShown());
	}

	@Test
	public void pullToRefreshShowsAPictureAddedMeanwhile() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		// Splitting the JSON reply on double quotes gives {, key, :, value, so piece 3 is the
		// first key's value; this expects the token to be the reply's first field.
		String token = ask("/oauth/token", "grant_type=password&username=bob&password=wonder2", false).split("\"")[3];
		BufferedImage im = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", jpg);
		// The Base64 text is URL-encoded because a form body would read its + as a space; the
		// upload goes with bob's token, not the logged-in user's.
		ask("/api/add_media", "access_token=" + token + "&author=2&lat=48.85&lng=2.35&title=Neuf&content=Nouvelle&classe=4&file="
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(jpg.toByteArray()), "UTF-8"), false);

		// the user pulls the grid down while the app bar is expanded
		View swipe = nav.findViewById(R.id.swipeRefreshLayout);
		long t = SystemClock.uptimeMillis();
		// Down at y 100, then sixteen moves every 50 px from 150 to 900 with event times offset
		// alike, then up at 900: an 800 px pull.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		for (int y = 150; y <= 900; y += 50)
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 300, y, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 300, 900, 0));
		// the spinner's animation ends when the screen draws, which the host does not: end it as the frame would
		ReflectionHelpers.callInstanceMethod(View.class, ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
		RecyclerView grid = nav.findViewById(R.id.grid);
		waitFor(() -> grid.getAdapter().getItemCount() == 8);
		assertFalse(((SwipeRefreshLayout) swipe).isRefreshing());
		assertEquals("illustrations loaded again, not added twice", 8, DataHolder.illustrations.size());
	}

	@Test
	public void logoShrinksAsTheAppBarCollapses() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		View logo = nav.findViewById(R.id.logo);
		assertEquals(720, logo.getWidth());
		((AppBarLayout) nav.findViewById(R.id.app_bar_layout)).setExpanded(false, false);
		// setExpanded(false, false) collapsed the bar without animation, so no animator has to run
		// before the width is read.
		pump();
		assertEquals(360, logo.getWidth());
	}
}
