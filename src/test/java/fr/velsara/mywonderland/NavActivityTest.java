package fr.velsara.mywonderland;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

public class NavActivityTest extends AppTestBase {

	static void dump(View v, String ind) {
		if (v.getVisibility() != View.VISIBLE) return;
		String s = ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " " + v.getWidth() + "x" + v.getHeight();
		if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
		System.out.println(s);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	static void later() { org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100)); pump(); }

	@Test
	public void explore() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		pump();
		TabHost th = nav.findViewById(R.id.tabhost);
		RecyclerView grid = nav.findViewById(R.id.grid);
		waitFor(() -> grid.getChildCount() > 0);
		System.out.println("=== WALL"); dump(nav.getWindow().getDecorView(), "");
		View rv0 = nav.getWallFragment().rootView;
		nav.gotoAddPicture();
		for (int k = 0; k < 5; k++) { Object a = org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Fragment.class, nav.getWallFragment(), "getAnimatingAway"); System.out.println("K " + k + " parent " + rv0.getParent() + " anim " + a + (a == null ? "" : " running " + ((android.animation.Animator) a).isRunning() + " started " + ((android.animation.Animator) a).isStarted()) + " idle " + shadowOf(android.os.Looper.getMainLooper()).isIdle() + " t " + android.os.SystemClock.uptimeMillis() + " scale " + android.animation.ValueAnimator.getDurationScale()); later(); }
		System.out.println("=== ADD"); dump(nav.getWindow().getDecorView(), "");
		th.setCurrentTab(2); later();
		Thread.sleep(1000); pump();
		System.out.println("=== PROFILE"); dump(nav.getWindow().getDecorView(), "");
		View rv = nav.getWallFragment().rootView;
		System.out.println("PARENT " + rv.getParent() + " gp " + (rv.getParent()==null?null:rv.getParent().getParent()) + " childcount " + (rv.getParent()==null?-1:((ViewGroup)rv.getParent()).getChildCount()) + " frag view " + nav.getWallFragment().getView() + " added " + nav.getWallFragment().isAdded() + " detached " + nav.getWallFragment().isDetached());
		th.setCurrentTab(0); later();
		System.out.println("=== WALL2"); dump(nav.getWindow().getDecorView(), "");
		nav.findViewById(R.id.btn_map).performClick(); later();
		View mv = nav.findViewById(R.id.mapView);
		waitFor(() -> ((ViewGroup) mv).getChildCount() > 5);
		later();
		System.out.println("=== MAP"); dump(nav.getWindow().getDecorView(), "");
		((ViewGroup) mv).getChildAt(0).performClick(); later();
		System.out.println("=== MAPINFO"); dump(mv, "");
		nav.onBackPressed(); pump();
		System.out.println("finishing " + nav.isFinishing());
	}
}
