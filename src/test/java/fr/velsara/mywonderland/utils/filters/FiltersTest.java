/*
 * Checks two pixel filters one ARGB value at a time through filterRGB: HalftoneFilter against a
 * small mask tiled over the image, and TritoneFilter's shadow, mid and high colours.
 */
package fr.velsara.mywonderland.utils.filters;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersTest {

	private static int gray(int v) {
		// Puts v in the red, green and blue bytes with full alpha, so gray(100) is 0xFF646464; a v
		// above 255 would spill into the next byte.
		return 0xFF000000 | v << 16 | v << 8 | v;
	}

	@Test
	public void halftoneIsWhiteWhereThePixelIsAtLeastAsBrightAsTheTiledMask() {
		Bitmap src = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Read row by row, the 2x2 mask is 100, 200 on top and 50, 150 below, so when tiled (3, 3)
		// meets 150 and (2, 3) meets 50.
		Bitmap mask = Bitmap.createBitmap(new int[] {gray(100), gray(200), gray(50), gray(150)}, 2, 2, Bitmap.Config.ARGB_8888);
		HalftoneFilter h = new HalftoneFilter(src, mask);
		int white = 0xFFFFFFFF, black = 0xFF000000;
		assertEquals(white, h.filterRGB(0, 0, gray(150)));
		assertEquals(black, h.filterRGB(1, 0, gray(150)));
		assertEquals(white, h.filterRGB(0, 0, gray(100)));
		assertEquals(black, h.filterRGB(0, 0, gray(99)));
		assertEquals(white, h.filterRGB(3, 3, gray(150)));
		assertEquals(black, h.filterRGB(2, 3, gray(49)));
		assertEquals(white, h.filterRGB(4, 2, 0xFF3264C8));
	}

	@Test
	public void tritoneMapsBrightnessOntoShadowMidHighGradient() {
		TritoneFilter t = new TritoneFilter();
		assertEquals(0xFF000000, t.filterRGB(gray(0)));
		assertEquals(0xFFB48413, t.filterRGB(gray(127)));
		assertEquals(0xFFFFFFFF, t.filterRGB(gray(255)));

		t = new TritoneFilter(0xFF0000FF, 0xFF00FF00, 0xFFFF0000);
		assertEquals(0xFF0000FF, t.filterRGB(gray(0)));
		assertEquals(0xFF00FF00, t.filterRGB(0xFFFF7E00));
		assertEquals(0xFFFF0000, t.filterRGB(0xFFFFFFFF));
		int lower = t.filterRGB(gray(64));
		// gray(64) is about a quarter of 255, half way from blue to green, so both channels land
		// near 128; the delta of 1 allows for rounding.
		assertEquals(128, lower >> 8 & 0xFF, 1);
		assertEquals(127, lower & 0xFF, 1);
		int upper = t.filterRGB(gray(191));
		assertEquals(128, upper >> 16 & 0xFF, 1);
		assertEquals(128, upper >> 8 & 0xFF, 1);
	}
}
