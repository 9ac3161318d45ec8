package fr.velsara.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpeedTesterTest {

	@Test
	public void stepsLogTimeFromBeginAndFromPreviousStep() throws Exception {
		SpeedTester t = new SpeedTester("bench");
		t.begin();
		Thread.sleep(60);
		t.step("one");
		Thread.sleep(60);
		t.step("two");
		t.end();
		assertEquals(1, ShadowLog.getLogsForTag("Benchmark").size());
		String log = ShadowLog.getLogsForTag("Benchmark").get(0).msg;
		assertTrue(log.contains("SpeedTester : bench"));
		Matcher m = Pattern.compile("> (\\d+) \\(\\+ (\\d+)\\) \\| (\\w+)\\n").matcher(log);
		assertTrue(m.find() && m.group(3).equals("one"));
		long total1 = Long.parseLong(m.group(1));
		assertTrue(total1 >= 60 && Long.parseLong(m.group(2)) >= 59);
		assertTrue(m.find() && m.group(3).equals("two"));
		long total2 = Long.parseLong(m.group(1)), step2 = Long.parseLong(m.group(2));
		assertTrue(total2 >= total1 + 60 && step2 >= 59 && step2 <= total2 - total1);
		m = Pattern.compile(">> Total time : (\\d+)\\n").matcher(log);
		assertTrue(m.find() && Long.parseLong(m.group(1)) >= total2);

		SpeedTester.instance = null;
		assertSame(SpeedTester.getInstance(), SpeedTester.getInstance());
	}
}
