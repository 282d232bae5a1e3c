/*
 * Derives device-bound tokens and keeps them, along with per-app access tokens, through
 * SharedPrefUtils. The soft token is MD5Encryption.getMD5Code over the MAC address, device ID, CPU
 * serial and app key, and the device token uses only the first three. getSoftToken reads a cached
 * flag first, computes the token only when nothing is cached, and caches it only when
 * getWidgetSoftToken reports success.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMTokenUtils implements EMMConsts {

	/**
	 * Passed as the flag to each LogUtils.logDebug call.
	 */
	private static final boolean DEBUG = true;
	
	
	/**
	 * accessToken存到SharedPreferences
	 */
	public static void saveAccessToken(Context context, String appId, final String accessToken) {
		// An empty token is still stored and only logged. Unlike the getters, a null appId is not
		// replaced here, so it gives the key "accessToken_null".
		if (TextUtils.isEmpty(accessToken)) {
			LogUtils.logDebug(DEBUG, "accessToken为空");
		}
		SharedPrefUtils.putString(context, "accessToken", "accessToken_"+appId, accessToken);
	}
	/**
     * 根据应用的appId从SharedPreferences中获取accessToken
	 *
	 * @param appId 应用的appId，参数值为null表示本应用的appId
	 */
	public static String getAccessTokenByAppId(String appId, WWidgetData wData, Context context) {
		// Returns "" when nothing is stored or when any step throws, for example when appId and
		// wData are both null.
		String accessToken = "";
		try {
            if(null == appId){
                appId = wData.m_appId;
            }
			accessToken = SharedPrefUtils.getString(context, "accessToken", "accessToken_" + appId, "");
			LogUtils.logDebugO(DEBUG, "getAccessTokenByAppId success");
		} catch (Exception e) {
			LogUtils.oe("getAccessTokenByAppId", e);
		}
		return accessToken;
	}
    /**
     * 根据应用的appId删除SharedPreferences中的accessToken
	 *
	 * @param appId 应用的appId，参数值为null表示本应用的appId
     */
    public static void removeAccessTokenByAppId(String appId, WWidgetData wData, Context context) {
        // Uses the same "accessToken_"+appId key as the getter, and any failure is logged and
        // swallowed.
        try {
            if(null == appId){
                appId = wData.m_appId;
            }
            SharedPrefUtils.remove(context, "accessToken", "accessToken_" + appId);
            LogUtils.logDebugO(DEBUG, "removeAccessTokenByAppId success");
        } catch (Exception e) {
            LogUtils.oe("removeAccessTokenByAppId", e);
        }
    }
	
	/**
	 * 第1-3项作为机器码，
	 */
	public static String getSoftToken(Context activity, String appKey) {
		// Once isEMMSaveSoftToken is true, the stored token is returned without being recomputed.
		// A failed computation is still returned but not cached, so the next call tries again.
		String softToken = null;
		if(SharedPrefUtils.getBoolean(activity, "app", "isEMMSaveSoftToken", false)) {
			softToken = SharedPrefUtils.getString(activity, "app", "softToken", "");
		} else {
			GetWidgetSoftTokenResult result = getWidgetSoftToken(activity, appKey);
			softToken = result.softToken;
			if (1 == result.ret) {
				saveSoftToken(activity, softToken);
			}
		}
		return softToken;
	}
	/**
	 * Called only when ret is 1; the flag it sets is what makes getSoftToken skip recomputing.
	 */
	private static void saveSoftToken(Context context, String softToken) {
		SharedPrefUtils.putString(context, "app", "softToken", softToken);
		SharedPrefUtils.putBoolean(context, "app", "isEMMSaveSoftToken", true);
	}
	public static GetWidgetSoftTokenResult getWidgetSoftToken(Context activity, String appKey) {
		GetWidgetSoftTokenResult result = new GetWidgetSoftTokenResult();
		int ret = 1;
		String val[] = new String[4];
		// If a getter throws, the later slots stay null: a failing getDeviceId leaves val[1],
		// val[2] and even appKey in val[3] null, and the hash is still taken.
		try {
			val[0] = DeviceInfo.getMacAddress(activity);
			val[1] = DeviceInfo.getDeviceId(activity);
			//cpu serial number
			val[2] = DeviceInfo.getCPUSerial();
			val[3] = appKey;
		} catch (Exception e) {
			LogUtils.o(LogUtils.getLineInfo()+e.getMessage());
		}
		LogUtils.o(LogUtils.getLineInfo()+"MAC add:"+val[0]+"; telephoney deviceId:"+val[1]+"; CPU serial:"+val[2]);
		if(TextUtils.isEmpty(val[0]) && TextUtils.isEmpty(val[1])){
			ret = 0;
			// The failure goes out through the instance's callback handler with code 30, and a
			// token is still hashed and returned.
			AnalyticsAgent.getInstance().getEUExEMMInstance().cbHandler.send2Callback(EMMUtils.getErrorCallbakMsg(0, EUExUtil.getString("plugin_uexemm_get_soft_token_error_info")), 30);
		}
		result.ret = ret;
		result.softToken = MD5Encryption.getMD5Code(val);
		return result;
	}
	/**
	 * The token is cached in a preferences file named by eMM_accessToken. Like the soft token, it
	 * is not kept when neither MAC nor device ID could be read.
	 */
	public static String getDeviceToken(Context activity, String eMM_accessToken) {
		// A null read means no token is cached yet. The app key is not hashed here, so the token
		// depends only on device values.
		String deviceToken = SharedPrefUtils.getString(activity, eMM_accessToken, "deviceToken", null);
		if (deviceToken == null) {
			String val[] = new String[3];
			try {
				val[0] = DeviceInfo.getMacAddress(activity);
				val[1] = DeviceInfo.getDeviceId(activity);
				//cpu serial number
				val[2] = DeviceInfo.getCPUSerial();
			} catch (Exception e) {
				LogUtils.o(LogUtils.getLineInfo()+e.getMessage());
			}
			deviceToken = MD5Encryption.getMD5Code(val);
			if (!TextUtils.isEmpty(val[0]) || !TextUtils.isEmpty(val[1])) {
				SharedPrefUtils.putString(activity, eMM_accessToken, "deviceToken", deviceToken);
			}
		}
		return deviceToken;
	}
	
	public static String getAppIdAppKeyMD5(String appId, String appKey) {
		LogUtils.i("report", appId);
		String val[] = new String[1];
		// Both values are joined into one element, so appId "a1" and appKey "k9" hash "a1:k9".
		val[0] = appId +":"+appKey;
		return MD5Encryption.getMD5Code(val);
	}
	
	/**
	 * ret is 1 on success and 0 when neither MAC nor device ID could be read; softToken is set in
	 * both cases.
	 */
	public static class GetWidgetSoftTokenResult {
		public int ret;
		public String softToken;
	}
	
}
