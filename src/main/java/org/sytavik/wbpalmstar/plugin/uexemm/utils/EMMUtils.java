package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMUtils implements EMMConsts {

	/** The app's tenant account setting (emm_tenant_account); "" when the app sets none. */
	public static String getTenantAccount() {
		String tenant = EUExUtil.getString("emm_tenant_account");
		return tenant == null ? "" : tenant;
	}

	/** The widget's auto start-report setting (emm_auto_start_report); on unless it is "false". */
	public static boolean isAutoStartReport(Context context) {
		return !"false".equals(ResoureFinder.getInstance().getString(context, "emm_auto_start_report"));
	}

	/** The app-verify header: "md5=<MD5 of appId:appKey:time>;ts=<time>". */
	public static String getAppVerifyCode(WWidgetData wData, String time) {
		return "md5=" + MD5Encryption.getMD5Code(wData.m_appId + ":" + wData.m_appkey + ":" + time) + ";ts=" + time;
	}

	/** The app's key for the Baidu IP location (baidu_location_ak); "" when it sets none. */
	public static String getBaiduLocationAK(Context context) {
		String ak = ResoureFinder.getInstance().getString(context, "baidu_location_ak");
		return ak == null ? "" : ak;
	}

	/** {"errorCode":code,"errorInfo":info} for the page's error callback. */
	public static String getErrorCallbakMsg(int code, String info) {
		JSONObject json = new JSONObject();
		try {
			json.put("errorCode", code);
			json.put("errorInfo", info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/** The download file for a URL, in the app's external cache folder. */
	public static String getExternalCacheDir(String url) {
		return new File(AnalyticsAgent.mContext.getExternalCacheDir(), MD5Encryption.getMD5Code(url)).getAbsolutePath();
	}

	/** Keeps a download's progress, so the next try resumes where this one stopped. */
	public static void updateInfo(Context context, String url, int totalSize, int downloaded) {
		SharedPrefUtils.putString(context, SP_PATCH_DOWNLOAD, url, downloaded + "," + totalSize);
	}

	/** {downloaded, total} kept by updateInfo; {0, 0} when none. */
	public static int[] getDownloadInfo(Context context, String url) {
		String info = SharedPrefUtils.getString(context, SP_PATCH_DOWNLOAD, url, "0,0");
		String[] parts = info.split(",");
		return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
	}

	/**
	 * An automatic report prompts for an update; a report the page asked for prompts only where
	 * the widget does not report by itself, so one start shows one prompt.
	 */
	public static boolean isShowUpgradePrompt(Context context, boolean isAutoReport) {
		return isAutoReport || !isAutoStartReport(context);
	}

	/**
	 * Ends the wait of a thread that waits on itself: an analytics thread's pause between passes,
	 * or the AnalyticsThread's wait for the update flow. Null is ignored.
	 */
	public static void wakeUp(Thread thread) {
		if (thread != null) {
			synchronized (thread) {
				thread.notify();
			}
		}
	}

	public static boolean hasMemberInWWidgetData(String name) {
		try {
			WWidgetData.class.getField(name);
			return true;
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

	/** Whether the app store plug-in, which handles sub-widget updates, is in the app. */
	public static boolean isAppStorePluginExist() {
		try {
			Class.forName("org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static String getManufacturerName() {
		return Build.MANUFACTURER;
	}
}
