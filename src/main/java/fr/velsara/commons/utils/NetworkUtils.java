/*
 * Reports whether the device has a connected active network and, if so, whether it is Wi-Fi or
 * something else.
 */
package fr.velsara.commons.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	public static final int TYPE_NOT_CONNECTED = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	public static boolean networkIsAvailable(Context context) {
		return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
	}

	public static int getConnectivityStatus(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return TYPE_NOT_CONNECTED;
		}
		// Any connected type other than Wi-Fi, such as Ethernet, is reported as TYPE_MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
	}
}
