/*
 * Stand-in for the host engine's resource finder (the engine is not in this repo): app resources by
 * name.
 */
package org.sytavik.wbpalmstar.base;

import android.content.Context;

public class ResoureFinder {
	private static ResoureFinder sInstance;

	public static synchronized ResoureFinder getInstance() {
		if (sInstance == null) {
			sInstance = new ResoureFinder();
		}
		return sInstance;
	}

	/** The string resource of that name, or null when the app has none. */
	public String getString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}
}
