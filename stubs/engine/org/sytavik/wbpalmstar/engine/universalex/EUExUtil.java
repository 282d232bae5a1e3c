/*
 * Stand-in for the host engine's resource helper (the engine is not in this repo): the engine calls
 * init with the app's context at start, plug-ins then look resources up by name.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

import org.sytavik.wbpalmstar.base.ResoureFinder;

public class EUExUtil {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static String getString(String name) {
		return ResoureFinder.getInstance().getString(sContext, name);
	}

	public static int getResIdID(String name) {
		return getId(name, "id");
	}

	public static int getResStyleID(String name) {
		return getId(name, "style");
	}

	public static int getResLayoutID(String name) {
		return getId(name, "layout");
	}

	private static int getId(String name, String type) {
		return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
	}
}
