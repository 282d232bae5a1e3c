/*
 * Static lookups of device identity and state: the Wi-Fi MAC, the telephony device id, the CPU
 * serial from /proc/cpuinfo, the screen size in pixels, the operator name and Build.SERIAL. Each
 * call reads the system afresh and keeps no state. Several of them return null, an empty string or
 * a fallback value instead of throwing.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;

public class DeviceInfo {

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A missing Wi-Fi service or connection info gives null rather than an exception.
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

	/** The phone's device id; null where the app may not read it. */
	public static String getDeviceId(Context context) {
		try {
			// Only a SecurityException is caught here; the missing-permission case then yields
			// null.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			LogUtils.w("DeviceInfo", "getDeviceId: " + e.getMessage());
			return null;
		}
	}

	/** The "Serial" line of /proc/cpuinfo; zeros where the CPU has none. */
	public static String getCPUSerial() {
		// Returned unchanged when no Serial line is found or the file can't be read.
		String serial = "0000000000000000";
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// The colon must sit past index 0, so a line such as "Serial: 00ab" gives
					// "00ab" after trim, while a line with no colon is skipped and the search goes
					// on.
					if (line.startsWith("Serial") && line.indexOf(':') > 0) {
						serial = line.substring(line.indexOf(':') + 1).trim();
						break;
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			LogUtils.w("DeviceInfo", "getCPUSerial: " + e.getMessage());
		}
		return serial;
	}

	/** "width*height" in pixels. */
	public static String getDeviceResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getMobileOperatorName(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service the result is "" rather than null.
		return tm == null ? "" : tm.getNetworkOperatorName();
	}

	public static String getSerialNumber() {
		return Build.SERIAL;
	}
}
