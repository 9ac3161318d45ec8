package fr.velsara.commons.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	@Test
	public void joinPutsGlueOnlyBetweenElements() {
		assertEquals("a, b, c", StringUtils.join(new String[] {"a", "b", "c"}, ", "));
		assertEquals("a", StringUtils.join(new String[] {"a"}, ","));
		assertEquals("", StringUtils.join(new String[0], ","));
		assertTrue(StringUtils.inArray(new String[] {"a", "b"}, "b"));
		assertFalse(StringUtils.inArray(new String[] {"a", "b"}, "c"));
	}

	@Test
	public void formatTimeGivesMinutesAndTwoDigitSecondsUnderAnHourElseMoreThanAnHour() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals("2'05", StringUtils.formatTime(c, 125));
		assertEquals("0'45", StringUtils.formatTime(c, 45));
		assertEquals("2'", StringUtils.formatTime(c, 120));
		assertEquals("59'59", StringUtils.formatTime(c, 3599));
		assertEquals("", StringUtils.formatTime(c, 0));
		assertEquals("Plus de 1h", StringUtils.formatTime(c, 3600));
	}

	@Test
	public void readFileGivesWholeContentOrEmptyWhenMissing() throws Exception {
		File f = File.createTempFile("read", ".txt");
		Files.write(f.toPath(), "line 1\nline 2".getBytes("UTF-8"));
		assertEquals("line 1\nline 2", StringUtils.readFile(f.getPath()));
		Files.write(f.toPath(), new byte[0]);
		assertEquals("", StringUtils.readFile(f.getPath()));
		f.delete();
		assertEquals("", StringUtils.readFile(f.getPath()));
	}

	@Test
	public void textRules() {
		assertEquals("Oui\u00A0? Non\u00A0! a\u00A0; b\u00A0: c", StringUtils.ensureNiceLineBreaks("Oui ? Non ! a ; b : c"));
		assertEquals("a { } b {}", StringUtils.stripComments("a { /* x */} b {/* y\n z */}"));
		assertEquals("29/02/2024", StringUtils.timestampToDate(1709208000000L));
		assertArrayEquals(new String[] {"a", "", "b"}, StringUtils.betterSplit("a;;b;;", ";"));
		assertArrayEquals(new String[] {"a", "b"}, StringUtils.betterSplit("a1b", "\\d"));
		assertEquals(0, StringUtils.betterSplit("", ";").length);
	}
}
