package fr.velsara.commons.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormUtilsTest {

	@Test
	public void onlyWholeAddressesAreValidEmails() {
		assertTrue(FormUtils.isValidEmail("alice@example.com"));
		assertTrue(FormUtils.isValidEmail("jean.dupont+wl@mail.example.fr"));
		for (String bad : new String[] {null, "", "alice", "alice@", "@example.com", "alice @example.com", "alice@example.com x"}) {
			assertFalse(bad, FormUtils.isValidEmail(bad));
		}
	}
}
