/*
 * Checks that the Infos button opens InfosActivity with four pages loaded from the server. The
 * pages are moved through with next, previous, back and the header button. page() finds the
 * WebView for the current item by its loaded URL. It checks that the content and buttons stay
 * hidden until loading ends, then calls onPageFinished as a real WebView would. pager must be set
 * before page() or pageAt() are called.
 */
package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class InfosActivityTest extends AppTestBase {

	private ViewPager pager;

	/** The page now shown: its web view gets the page finished, as a real one would once loaded. */
	private View page() throws Exception {
		// Polls until a child for the current item exists, since pages are created by the adapter
		// after the item changes.
		waitFor(() -> pager.getChildCount() > 0 && pageAt(pager.getCurrentItem()) != null);
		View page = pageAt(pager.getCurrentItem());
		WebView web = page.findViewById(R.id.webview);
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertTrue(page.findViewById(R.id.btn_next).getVisibility() != View.VISIBLE);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		return page;
	}

	/**
	 * Pages are matched by URL rather than child index because ViewPager child order does not
	 * follow item order. Item 0 loads "page=infos_1". Returns null until that page exists.
	 */
	private View pageAt(int item) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			WebView web = pager.getChildAt(i).findViewById(R.id.webview);
			if (shadowOf(web).getLastLoadedUrl().endsWith("page=infos_" + (item + 1))) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void infosButtonShowsFourServerPagesWithNextPreviousAndBack() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		ArrayList<View> found = new ArrayList<>();
		nav.getWindow().getDecorView().findViewsWithText(found, "Infos", View.FIND_VIEWS_WITH_TEXT);
		// Two quick clicks must start only one InfosActivity, which the null check after startNext
		// proves.
		found.get(0).performClick();
		found.get(0).performClick();
		InfosActivity infos = startNext(nav, InfosActivity.class);
		assertEquals(null, shadowOf(nav).getNextStartedActivity());
		ShadowSystemClock.advanceBy(Duration.ofMillis(150));
		pump();
		pager = infos.findViewById(R.id.viewPager);

		View page = page();
		WebView web = page.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The loaded URL is fetched directly to check the server's first page text.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Bienvenue dans My Wonderland"));
		}
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_next).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.logo).getVisibility());
		for (int i = 1; i < 4; i++) {
			page.findViewById(R.id.btn_next).performClick();
			assertEquals(i, pager.getCurrentItem());
			page = page();
			// The logo shows only on the first page.
			assertEquals(View.GONE, page.findViewById(R.id.logo).getVisibility());
		}
		assertEquals(View.GONE, page.findViewById(R.id.btn_next).getVisibility());
		page.findViewById(R.id.btn_prev).performClick();
		assertEquals(2, pager.getCurrentItem());
		infos.onBackPressed();
		// Back and the header button step back one page at a time; only on page 0 does back finish
		// the activity.
		assertEquals(1, pager.getCurrentItem());
		infos.findViewById(R.id.header_btn_back).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(!infos.isFinishing());
		infos.onBackPressed();
		assertTrue(infos.isFinishing());
	}
}
