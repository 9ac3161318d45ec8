/*
 * Checks that a first launch of MainActivity starts LoginActivity and then TutoActivity on top,
 * exactly those two, and that the tutorial's header back button finishes it.
 */
package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void firstLaunchShowsTutorialOverLoginAndBackClosesIt() {
		MainActivity main = start(MainActivity.class, null);
		// the last one started (on top) comes first
		assertEquals(TutoActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
		TutoActivity tuto = startNext(main, TutoActivity.class);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Tutoriel", ((TextView) tuto.findViewById(R.id.header_title)).getText().toString());
		tuto.findViewById(R.id.header_btn_back).performClick();
		assertTrue(tuto.isFinishing());
	}
}
