/*
 * Static get and put helpers for the basic value types, plus remove, a copy of the whole file, and
 * a batch write of strings. Every helper opens the named file again through sp, so no handle or
 * cache is shared between calls.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Each call works on the app's private SharedPreferences file named by its second argument.
 * Writes are committed at once, so they survive a process that ends right after.
 */
public class SharedPrefUtils {

	private static SharedPreferences sp(Context context, String file) {
		// MODE_PRIVATE keeps the file readable only by this app.
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String file, String key, String value) {
		sp(context, file).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String file, String key) {
		// Returns null when the key is absent.
		return getString(context, file, key, null);
	}

	public static String getString(Context context, String file, String key, String defValue) {
		return sp(context, file).getString(key, defValue);
	}

	public static void putBoolean(Context context, String file, String key, boolean value) {
		sp(context, file).edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(Context context, String file, String key, boolean defValue) {
		return sp(context, file).getBoolean(key, defValue);
	}

	public static void putLong(Context context, String file, String key, long value) {
		sp(context, file).edit().putLong(key, value).commit();
	}

	public static long getLong(Context context, String file, String key, long defValue) {
		return sp(context, file).getLong(key, defValue);
	}

	public static void remove(Context context, String file, String key) {
		// Removing a key that is absent still commits and leaves the file unchanged.
		sp(context, file).edit().remove(key).commit();
	}

	public static Map<String, String> getAll(Context context, String file) {
		Map<String, String> all = new HashMap<String, String>();
		// Every value becomes text through String.valueOf, so a stored boolean reads "true" and a
		// long reads "123". The map is a new HashMap, which is why WidgetPatchUpgradeMgr can
		// remove keys from the file while it loops over this map.
		for (Map.Entry<String, ?> entry : sp(context, file).getAll().entrySet()) {
			all.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return all;
	}

	/** keys[i] gets values[i], in order, in one commit. */
	public static void putStringArray(Context context, String file, String[] keys, String[] values) {
		SharedPreferences.Editor editor = sp(context, file).edit();
		// values must be at least as long as keys. If it is shorter, an
		// ArrayIndexOutOfBoundsException is thrown before commit and nothing is written. Extra
		// values are ignored.
		for (int i = 0; i < keys.length; i++) {
			editor.putString(keys[i], values[i]);
		}
		editor.commit();
	}
}
