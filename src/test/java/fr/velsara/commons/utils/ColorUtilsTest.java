package fr.velsara.commons.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorUtilsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private static final int RED = android.R.color.holo_red_dark; // 0xffcc0000

	private static int drawn(int color, ColorFilter filter) {
		Bitmap out = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setColorFilter(filter);
		Bitmap src = Bitmap.createBitmap(new int[] {color}, 1, 1, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(src, 0, 0, p);
		return out.getPixel(0, 0);
	}

	@Test
	public void hueGoesAroundTheColorWheel() {
		int[][] cases = {{0, 0xFF0000}, {60, 0xFFFF00}, {90, 0x7EFF00}, {120, 0x00FF00}, {180, 0x00FFFF},
				{210, 0x007EFF}, {240, 0x0000FF}, {300, 0xFF00FF}, {359, 0xFF0000}, {360, 0xFF0000}};
		for (int[] c : cases) {
			assertEquals("deg " + c[0], Integer.toHexString(c[1]), Integer.toHexString(ColorUtils.degreeToHue(c[0])));
		}
		assertEquals(0xAA123456, ColorUtils.getColorWithAlpha(0xFF123456, 50));
	}

	@Test
	public void tintColorsWhiteAndDesaturateMakesGray() {
		BitmapDrawable d = new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		ColorUtils.tint(d, ctx, RED);
		assertEquals(0xFFCC0000, drawn(Color.WHITE, d.getColorFilter()));
		assertEquals(0xFF660000, drawn(0xFF808080, d.getColorFilter()));

		ImageView image = new ImageView(ctx);
		ColorUtils.tint(image, ctx, RED);
		int tinted = drawn(Color.WHITE, image.getColorFilter());
		assertEquals(0xFFCC0000, tinted & 0xFFFFFF00);
		assertEquals(1, Color.blue(tinted), 1);

		ColorUtils.desaturate(image);
		int gray = drawn(0xFFFF0000, image.getColorFilter());
		assertEquals(Color.red(gray), Color.green(gray));
		assertEquals(Color.red(gray), Color.blue(gray));
		assertEquals(54, Color.red(gray), 2);
	}
}
