/*
 * Stand-in for the host engine's utilities (the engine is not in this repo): the client
 * certificate's password and the root check.
 */
package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import java.io.File;

public class EUtil {
	/** Folders where a rooted device keeps its su binary. */
	public static String[] suPaths = { "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
			"/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/" };

	/** The password of the app's clientCertificate.p12; the engine keeps one for the app. */
	public static String getCertificatePsw(Context context, String appId) {
		return "emm-client";
	}

	public static boolean deviceBeRoot() {
		for (String path : suPaths) {
			if (new File(path, "su").exists()) {
				return true;
			}
		}
		return false;
	}
}
