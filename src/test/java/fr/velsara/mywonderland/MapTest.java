/*
 * Checks the map view of NavActivity. Six markers, titled with picture ids, appear for the six
 * pictures. Tapping a marker adds an info view whose image opens ViewPictureActivity for that
 * picture. The wall button brings the grid back.
 */
package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;

import java.util.TreeSet;

import org.junit.Test;

public class MapTest extends AppTestBase {

	@Test
	public void mapShowsAMarkerPerPictureAndItsInfoOpensThePicture() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		nav.findViewById(R.id.btn_map).performClick();
		pump();
		assertTrue(nav.findViewById(R.id.mapContainer).isShown());
		assertTrue(!nav.findViewById(R.id.grid).isShown());
		ViewGroup map = nav.findViewById(R.id.mapView);
		// Each marker is a child view carrying its Marker as tag, so six children means six
		// markers.
		waitFor(() -> map.getChildCount() == 6);
		// A TreeSet sorts the ids, so the check does not depend on the order markers were added.
		TreeSet<String> ids = new TreeSet<>();
		View marker = null;
		for (int i = 0; i < map.getChildCount(); i++) {
			String id = ((Marker) map.getChildAt(i).getTag()).getTitle();
			ids.add(id);
			if (id.equals("103")) marker = map.getChildAt(i);
		}
		assertEquals("[101, 102, 103, 104, 105, 106]", ids.toString());

		marker.performClick();
		pump();
		// The info view is added after the markers, so it is the last child.
		View info = map.getChildAt(map.getChildCount() - 1);
		assertEquals("Les gargouilles prennent le thé", ((TextView) info.findViewById(R.id.title)).getText().toString());
		View img = info.findViewById(R.id.img);
		// The image gets a raw down at 0 ms and up at 50 ms on the same point, a short tap.
		img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		img.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent open = shadowOf(nav).getNextStartedActivity();
		assertEquals(ViewPictureActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(103, open.getIntExtra("id", -1));

		nav.findViewById(R.id.btn_wall).performClick();
		pump();
		assertTrue(nav.findViewById(R.id.grid).isShown());
		assertTrue(!map.isShown());
	}
}
