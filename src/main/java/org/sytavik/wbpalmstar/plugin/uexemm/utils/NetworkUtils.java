/*
 * Answers whether the device is online and on which kind of network. Two methods ask the
 * ConnectivityManager about the active network. isNetWork instead scans the network interfaces
 * directly. No state is kept between calls.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

public class NetworkUtils {

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service counts as no active network, so callers see "not connected" or "".
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/** Without the system's answer: whether any interface but loopback is up with an address. */
	public static boolean isNetWork() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				// An interface counts only if it is up, is not loopback and has at least one
				// address.
				if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) {
					return true;
				}
			}
		} catch (Exception e) {
			LogUtils.w("NetworkUtils", "isNetWork: " + e.getMessage());
		}
		return false;
	}

	/** "WIFI", "MOBILE", ... for the active network; "" without one. */
	public static String getNetName(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null) {
			return "";
		}
		// Locale.US keeps upper-casing stable whatever the device language is, so "mobile" becomes
		// "MOBILE". A null type name becomes "NULL" through String.valueOf.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : String.valueOf(info.getTypeName()).toUpperCase(Locale.US);
	}
}
