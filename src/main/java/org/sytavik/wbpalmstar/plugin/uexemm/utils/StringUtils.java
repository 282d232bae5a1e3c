package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import org.json.JSONObject;

/**
 * Edits JSON object text. Keys keep their order, so equal input gives equal output. Text that is
 * not a JSON object comes back unchanged (getString gives "").
 */
public class StringUtils {

	public static String getString(String json, String key) {
		try {
			return new JSONObject(json).optString(key);
		} catch (Exception e) {
			return "";
		}
	}

	public static String putString(String json, String key, String value) {
		try {
			return new JSONObject(json).put(key, value).toString();
		} catch (Exception e) {
			return json;
		}
	}

	public static String remove(String json, String key) {
		try {
			JSONObject object = new JSONObject(json);
			object.remove(key);
			return object.toString();
		} catch (Exception e) {
			return json;
		}
	}
}
