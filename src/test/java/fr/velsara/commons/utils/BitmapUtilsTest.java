package fr.velsara.commons.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

	private static int sample(int w, int h, int reqW, int reqH) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = w;
		o.outHeight = h;
		return BitmapUtils.calculateInSampleSize(o, reqW, reqH);
	}

	@Test
	public void sampleSizeIsLargestPowerOfTwoKeepingBothSidesAtLeastRequested() {
		assertEquals(1, sample(800, 600, 1000, 1000));
		assertEquals(2, sample(4000, 3000, 1000, 1000));
		assertEquals(4, sample(4000, 4000, 1000, 1000));
		assertEquals(2, sample(4000, 1000, 500, 500));
	}
}
