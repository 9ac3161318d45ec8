/*
 * Converts dp to pixels with the screen density, rounding to nearest: 10 dp at 1.5 gives 15.
 */
package fr.velsara.commons.utils;

import android.content.Context;

public class DeviceUtils {

	public static int convertDpsToPixels(Context context, int dps) {
		return (int) (dps * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
