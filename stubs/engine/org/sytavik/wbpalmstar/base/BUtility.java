/*
 * Stand-in for the host engine's path helpers (the engine is not in this repo).
 */
package org.sytavik.wbpalmstar.base;

import android.os.Environment;

public class BUtility {
	/** "wgt://a/b.txt" is a path inside the widget's folder. */
	public static String makeRealPath(String path, String widgetPath, int wgtType) {
		String rest = path.substring("wgt://".length());
		return widgetPath.endsWith("/") ? widgetPath + rest : widgetPath + "/" + rest;
	}

	public static String getSdCardRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}
}
