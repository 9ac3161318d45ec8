package fr.velsara.commons.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ColorUtils {

	/**
	 * Permet d'appliquer une couleur à un drawable
	 * 
	 * @param draw
	 *            Le drawable en question
	 * @param ctx
	 *            Le contexte
	 * @param color
	 *            La couleur en question
	 */
	public static void tint(Drawable draw, Context ctx, int color) {
		// color is a resource id resolved through the context. MULTIPLY scales each pixel by that
		// color, so white areas take the color exactly.
		draw.setColorFilter(ctx.getResources().getColor(color),
				PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Permet d'appliquer une couleur à une image.
	 * 
	 * @param image
	 *            L'image en question
	 * @param ctx
	 *            Le contexte
	 * @param color
	 *            La couleur en question
	 */
	public static void tint(ImageView image, Context ctx, int color) {
		ColorFilter filter = new LightingColorFilter(ctx.getResources()
				.getColor(color), 1);
		image.setColorFilter(filter);
	}

	/**
	 * Permet de désaturer une image
	 * 
	 * @param image
	 *            L'image en question
	 */
	public static void desaturate(ImageView image) {
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns the image grayscale while keeping alpha.
		matrix.setSaturation(0);
		ColorFilter filter = new ColorMatrixColorFilter(matrix);
		image.setColorFilter(filter);
	}

	public static int getColorWithAlpha(int color, int ratio) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return Color.argb(0xaa, r, g, b);
	}

	/**
	 * Transforme un degré en teinte <i>hue</i>
	 * 
	 * @param deg
	 *            Ledegré
	 * @return La <i>hue</i>
	 */
	public static int degreeToHue(int deg) {
		// Index 1 holds red, 0 green and 2 blue. Blue starts at 255 for deg in 180..359.
		int colors[] = { 0, 255, (int) (deg / 180f) % 2 * 255 };
		// This scales deg % 60 from 0..59 to 0..255, since 59 * 4.322 is about 255.
		float t = 255 / 59f;
		int a = (int) (deg / 60f) % 3;
		int b = (int) (deg / 60f) % 6;

		if (b >= 1 && b <= 3) {
			colors[0] = 255;
		}
		if (b >= 2 && b <= 4) {
			colors[1] = 0;
		}
		if ((int) (deg / 60f) % 2 == 0) {
			colors[a] = (int) (((deg % 60) * t));
		} else {
			colors[a] = 255 - (int) ((deg % 60) * t);
		}

		// Example: 90 degrees gives green 255, red 255 - 129 = 126 and blue 0, so 0x7EFF00. The
		// result has no alpha byte.
		return (colors[1] << 16) | (colors[0] << 8) | colors[2];
	}

}
