/*
 * Stores per-widget EMM state and analytics report data in shared preferences, and builds the text
 * report body from in-memory analytics buffers. Each accessor builds a preference file name from
 * the widget type or app id, so a value is read back only by methods that build the same name.
 * Unsent report data piles up through saveReportData and is drained by getReportData.
 * collectReportData empties the show-view, view-timing and event buffers that AnalyticsAgent and
 * AnalyticsThread hold.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AnalyticsUtility implements EMMConsts {
	/**
	 * Scratch buffer for saveReportData; it is emptied before and after each use so no text
	 * carries over between calls.
	 */
	private static StringBuilder reportDataBuilder = new StringBuilder();

	/**
	 * Stores the report message and URL, then applies the status's plugin and window lists both to
	 * the live widget data and to preferences; an empty list leaves the earlier field and stored
	 * value as they were.
	 */
	public static void saveWidgetStatus(Context context,
			EMMWidgetStatus emmStatus, String baseMsg, String url,
			WWidgetData data) {
		// Type 0 widgets share the plain "saveData" file; any other type gets its app id appended,
		// e.g. id "1001" gives "saveData1001".
		String spName = "saveData";
		if (data.m_wgtType != 0) {
			spName += data.m_appId;
		}
		String[] keyArray = { "reportMsg", "reportUrl" };
		String[] valueArray = { baseMsg, url };
		SharedPrefUtils.putStringArray(context, spName, keyArray, valueArray);

		if (!TextUtils.isEmpty(emmStatus.widgetPlugins)) {
			try {
				// widgetPlugins is a JSON array of objects, and only each object's "name" goes
				// into disablePlugins. If reading fails partway, the array keeps the names read so
				// far and null for the rest, and the raw string is still saved.
				JSONArray jsonArray = new JSONArray(emmStatus.widgetPlugins);
				data.disablePlugins = new String[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					data.disablePlugins[i] = jsonArray.getJSONObject(i)
							.getString("name");
				}
			} catch (Exception e) {

			}
			SharedPrefUtils.putString(context, spName, "disablePlugins",
					emmStatus.widgetPlugins);
		}
		if (!TextUtils.isEmpty(emmStatus.widgetWnds)) {

			// Example: "main,main:tab1" gives root window "main" and child window "maintab1",
			// because every colon is stripped rather than used as a separator.
			String[] wnds = emmStatus.widgetWnds.split(",");
			StringBuilder disableRootWindowsString = new StringBuilder();
			StringBuilder disableSonWindowsString = new StringBuilder();
			// entries containing ":" denote child windows, the others root windows
			for (String wnd : wnds) {
				if (wnd.contains(":")) {
					disableSonWindowsString.append(wnd.replaceAll(":", ""));
					disableSonWindowsString.append(",");
				} else {
					disableRootWindowsString.append(wnd);
					disableRootWindowsString.append(",");
				}
			}
			// Each builder ends with a comma, which split drops as a trailing empty string, so
			// "a,b," yields two names.
			if (disableRootWindowsString.length() > 0) {
				data.disableRootWindows = disableRootWindowsString.toString()
						.split(",");
			}
			if (disableSonWindowsString.length() > 0) {
				data.disableSonWindows = disableSonWindowsString.toString()
						.split(",");
			}

			SharedPrefUtils.putString(context, spName, "disableWindows",
					emmStatus.widgetWnds);
		}

	}

	/**
	 * Here only type 1 appends the app id to the file name; getWidgetReportResult uses the same
	 * rule, so the two read and write the same file.
	 */
	public static void saveWidgetReportResult(Context context,
			WWidgetData data, String result) {
		String spName = "saveData";
		if (data.m_wgtType == 1) {
			spName += data.m_appId;
		}
		SharedPrefUtils.putString(context, spName, "reportResult", result);
	}

	public static String getWidgetReportResult(Context context, WWidgetData data) {
		String spName = "saveData";
		if (data.m_wgtType == 1) {
			spName += data.m_appId;
		}
		// Returns an empty string when no result was stored.
		return SharedPrefUtils.getString(context, spName, "reportResult", "");
	}

	/**
	 * Joins the map's entries as "key:value" pairs separated by commas, in the map's iteration
	 * order; e.g. {a=1, b=2} gives "a:1,b:2", and a null or empty map gives "".
	 */
	public static String getMapToString(Map inAttriDict) {
		String attriDict = "";
		Iterator iterator;
		Object object;
		if (inAttriDict != null) {
			iterator = inAttriDict.keySet().iterator();
			while (iterator.hasNext()) {
				object = iterator.next();
				if ("".equals(attriDict)) {
					attriDict = object + ":" + inAttriDict.get(object);
				} else {
					attriDict = attriDict + "," + object + ":"
							+ inAttriDict.get(object);
				}
			}
		}
		return attriDict;
	}

	/**
	 * Read-and-clear: returns the pending report data and empties it, so a second call returns ""
	 * until saveReportData appends more. An empty app id maps to the "app" file, as in the other
	 * report accessors.
	 */
	public static String getReportData(Context context, String appId) {
		String spName = TextUtils.isEmpty(appId) ? "app"
				: ("saveData" + appId);
		String data = SharedPrefUtils
				.getString(context, spName, "reportData", "");
		SharedPrefUtils.putString(context, spName, "reportData", "");
		return data;
	}

	public static void setReportTime(Context context, String appId) {
		String nowTime = SystemTime.getNowTime();
		String spName = TextUtils.isEmpty(appId) ? "app"
				: ("saveData" + appId);
		SharedPrefUtils.putString(context, spName, "reportTime", nowTime);
	}

	public static String getReportTime(Context context, String appId) {
		String spName = TextUtils.isEmpty(appId) ? "app"
				: ("saveData" + appId);
		// Defaults to null rather than "", so a time that was never set can be told apart from a
		// stored one.
		return SharedPrefUtils.getString(context, spName, "reportTime", null);
	}

	public static void setReportAddress(Context context, String appId,
			String address) {
		String spName = TextUtils.isEmpty(appId) ? "app"
				: ("saveData" + appId);
		SharedPrefUtils.putString(context, spName, "addressAnalytics",
				address);
	}

	public static String getReportAddress(Context context, String appId) {
		String spName = TextUtils.isEmpty(appId) ? "app"
				: ("saveData" + appId);
		return SharedPrefUtils.getString(context, spName,
				"addressAnalytics", "");
	}

	/**
	 * Appends data to any pending report text instead of replacing it; null or empty data writes
	 * nothing.
	 */
	public static void saveReportData(Context context, String appId,
			String data) {
		if (!TextUtils.isEmpty(data)) {
			String spName = TextUtils.isEmpty(appId) ? "app"
					: ("saveData" + appId);
			String oldData = SharedPrefUtils.getString(context, spName,
					"reportData", "");

			reportDataBuilder.delete(0, reportDataBuilder.length());
			reportDataBuilder.append(oldData);
			reportDataBuilder.append(data);

			LogUtils.d("debug",
					"oldData + data == " + reportDataBuilder.toString());
			SharedPrefUtils.putString(context, spName, "reportData",
					reportDataBuilder.toString());

			reportDataBuilder.delete(0, reportDataBuilder.length());
		}
	}

	/**
	 * Keeps data for a later retry unless result parses as JSON with status "success". An empty or
	 * null result, bad JSON, a missing status or any other status all append it. Returns the
	 * parsed status, or null when none could be read.
	 */
	public static String saveReportData(Context context, String appId,
			String data, String result) {
		String status = null;
		if (result != null && result.length() > 0) {
			try {
				status = new JSONObject(result).getString("status");
				if (!"success".equals(status)) {
					saveReportData(context, appId, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				saveReportData(context, appId, data);
			}
		} else {
			saveReportData(context, appId, data);
		}
		return status;
	}

	/**
	 * Builds one report body from three in-memory sources and empties what it reports; records end
	 * with "\r" and fields are separated by ";".
	 */
	public static String collectReportData(WWidgetData mCurWData) {
		StringBuilder stringBuilder = new StringBuilder();
		int wgtType = mCurWData.m_wgtType;
		ArrayList<String> m_showViewList = AnalyticsAgent.sShowViewListMap
				.get(mCurWData.m_appId);
		HashMap<String, Event> m_eventMap = AnalyticsThread.sEventMap
				.get(mCurWData.m_appId);

		if (m_showViewList != null) {
			// Locks the list itself while copying and clearing it, so writers that lock the same
			// object cannot add an entry that clear would then lose.
			synchronized (m_showViewList) {
				if (m_showViewList.size() != 0) {
					for (String val : m_showViewList) {
						stringBuilder.append(val);
						stringBuilder.append("\r");
					}
					m_showViewList.clear();
				}
			}
		}

		// View timing is paired only for type 0 widgets. An end entry matches the start entry
		// whose element 1 equals its element 0. Both are removed and one line is written as
		// 0;start[0];start[1];start[2];end[2];start[3];end[1];start[4]. Unmatched entries stay for
		// a later call.
		if (wgtType == 0) {
			try {
				for (int i = 0; i < AnalyticsAgent.endViewList.size(); i++) {
					String[] endString = AnalyticsAgent.endViewList.get(i);
					try {
						for (int j = 0; j < AnalyticsAgent.startViewList.size(); j++) {
							String[] startString = AnalyticsAgent.startViewList
									.get(j);
							if (endString[0].equals(startString[1])) {
								AnalyticsAgent.startViewList.remove(j);
								AnalyticsAgent.endViewList.remove(i);
								// Removing index i shifts the next end entry into slot i, so i
								// steps back to avoid skipping it.
								i--;
								stringBuilder.append(0);
								stringBuilder.append(";");
								stringBuilder.append(startString[0]);
								stringBuilder.append(";");
								stringBuilder.append(startString[1]);
								stringBuilder.append(";");
								stringBuilder.append(startString[2]);
								stringBuilder.append(";");
								stringBuilder.append(endString[2]);
								stringBuilder.append(";");
								stringBuilder.append(startString[3]);
								stringBuilder.append(";");
								stringBuilder.append(endString[1]);
								stringBuilder.append(";");
								stringBuilder.append(startString[4]);
								stringBuilder.append("\r");
								// Only the first matching start entry is used for each end entry.
								break;
							}
						}
					} catch (Exception e) {
						LogUtils.oe(
								LogUtils.getLineInfo() + "cyclic startViewList ：",
								e);
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				LogUtils.oe(LogUtils.getLineInfo() + "cyclic endViewList ：", e);
				e.printStackTrace();
			}
		}
		if (m_eventMap != null) {
			synchronized (m_eventMap) {
				String name;
				// Each event becomes type;name;clickNum;totalTime, plus ;[dict] when a dict is
				// present. Only the part of the key before its first ";" is written as the name,
				// e.g. key "login;2" is written as "login".
				Iterator<String> iterator = m_eventMap.keySet().iterator();
				Event event;
				try {
					while (iterator.hasNext()) {
						name = iterator.next();
						event = m_eventMap.get(name);
						stringBuilder.append(event.m_type);
						stringBuilder.append(";");
						stringBuilder.append(name.split(";")[0]);
						stringBuilder.append(";");
						stringBuilder.append(event.m_clickNum);
						stringBuilder.append(";");
						stringBuilder.append(event.m_totalTime);
						if (event.m_dict != null && event.m_dict.length() > 0) {
							stringBuilder.append(";[");
							stringBuilder.append(event.m_dict);
							stringBuilder.append("]");
						}
						stringBuilder.append("\r");
					}
				} catch (Exception e) {
					LogUtils.oe(LogUtils.getLineInfo() + "cyclic iterator ：", e);
					e.printStackTrace();
				}
				// Runs after the loop whether or not it threw, so the whole map is emptied on each
				// call.
				m_eventMap.clear();
			}
		}

		return stringBuilder.toString();
	}

}
