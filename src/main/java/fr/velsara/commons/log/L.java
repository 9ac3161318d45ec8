/*
 * Writes any value to the Android info log under the tag "main", or a string under the tag "gps".
 */
package fr.velsara.commons.log;

import android.util.Log;

public class L {

	public static void main(Object o) {
		Log.i("main", String.valueOf(o));
	}

	public static void gps(String s) {
		Log.i("gps", String.valueOf(s));
	}
}
