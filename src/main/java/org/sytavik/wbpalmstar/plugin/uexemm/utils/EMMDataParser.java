/*
 * Turns JSON text from the server into plugin objects and name/value pairs, and builds file paths
 * and form-style strings. Each parser catches its own errors, so callers get a default object or
 * null instead of an exception. parseJson2NameValuePairs and NameValuePairList2String work as a
 * pair: the first flattens a JSON object into pairs, and the second joins such pairs into a
 * name=value&... string. The methods share no state.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * @description 解析json数据 
 *
 */
public class EMMDataParser implements EMMConsts{

	/**
	 * TAG is used only by parseAccessToken's warning, and DEBUG is the flag passed to
	 * LogUtils.logDebug for each parsed pair.
	 */
	private static final String TAG = "EMMJsonParser";
	private static final boolean DEBUG = true;
	
	/**
	 * Never returns null: if the JSON is malformed, the catch returns the new object with no
	 * setter called, and missing keys fall back to false or "".
	 */
	public static AppCanCertInfo parseCertInfoJson(String jsonStr){
		AppCanCertInfo mCertInfo = new AppCanCertInfo();
		try {
			JSONObject json = new JSONObject(jsonStr);
			mCertInfo.setIsCaAuth(json.optBoolean("isCertificate", false));
			mCertInfo.setCertPwd(json.optString("certPwd"));
			mCertInfo.setCaUrl(json.optString("caurl"));
			mCertInfo.setCheckCode(json.optString("cerCheckCode"));
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.oe("parseCertInfoJson", e);
		}
		return mCertInfo;
	}
	
	/**
	 * Returns null when the text is not valid JSON, so callers must check for it. optString turns
	 * an absent key into "" and a number or boolean into its text.
	 */
	public static EMMWidgetStatus parseStartReportJsonResult(String jsonStr){
		EMMWidgetStatus emmStatus = null;
		try {
			JSONObject json = new JSONObject(jsonStr);
			String status = json.optString("status");
			String info = json.optString("info");
			String reportMethod = json.optString("reportMethod");
			String pushMes = json.optString("pushMes");
			String mySpaceStatus = json.optString("mySpaceStatus");
			String mySpaceMoreApp = json.optString("mySpaceMoreApp");
			String widgetStatus = json.optString("widgetStatus");
			String widgetAdStatus = json.optString("widgetAdStatus");
			String appParam = json.optString("appParam");
			String eraseData = json.optString("eraseData");
			//以下字段为自升级下发内容
			String  newAppUrl = json.optString("newAppUrl");
			String  strategyId = "";
			String  version = "";
			String  pkgType = json.optString("pkgType");
			String  authType = json.optString("authType");
			String  widgetPlugins = json.optString("widgetPlugins");
			String  widgetWnds = json.optString("widgetWnds");
			String  forceUpdate = json.optString("forceUpdate");
			String  needConfirm =json.optString("needConfirm");
			// When needConfirm is absent it is derived from forceUpdate: "false" in any case gives
			// "true", and anything else gives "false", including an absent forceUpdate read as "".
			if(TextUtils.isEmpty(needConfirm)) { //如果未返回此字段
				needConfirm = String.valueOf("false".equalsIgnoreCase(forceUpdate));
			}
			String  auditType = json.optString("auditType");
			String  updateHints = json.optString("updateHints");
			String  closeHints = json.optString("closeHints");
			if(json.has("strategyId")) {
				strategyId = json.optString("strategyId");
			}
			if(json.has("version")) {
				version = json.optString("version");
			}
			// The arguments follow the constructor's parameter order, not the order the fields
			// were read in (for example, widgetStatus comes before reportMethod), so keep them
			// aligned when adding a field.
			emmStatus = new EMMWidgetStatus(status, info, pushMes,	widgetStatus, reportMethod,
					mySpaceStatus, mySpaceMoreApp, widgetAdStatus, appParam,
					eraseData, newAppUrl, pkgType, authType, widgetPlugins, widgetWnds,
					needConfirm, forceUpdate, auditType,
					updateHints, closeHints,  strategyId,  version);
		} catch (JSONException e) {
			LogUtils.oe("parseStartReportJsonResult", e);
			LogUtils.o("error jsonStr: "+jsonStr);
			e.printStackTrace();
		}

		return emmStatus;
	}

	/**
	 * Returns null for malformed JSON and an empty list for "{}". Nested values are added as their
	 * JSON text, and empty values become "default", so {"a":"","b":"1"} gives a=default and b=1.
	 */
	public static List<NameValuePair> parseJson2NameValuePairs(String jsonStr) {
		List<NameValuePair> nameValuePairs = null;
		try {
			JSONObject json = new JSONObject(jsonStr);
			nameValuePairs = new ArrayList<NameValuePair>();
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				String value = json.optString(key);
				if(TextUtils.isEmpty(value))
					value = "default";
				nameValuePairs.add(new BasicNameValuePair(key, value));
				LogUtils.logDebug(DEBUG, key+" "+value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nameValuePairs;
	}

	
	/**	 
	 * {"info":{"accessToken": "sdsfs"}}
	 */
	public static String parseAccessToken(String result) {
		// Needs the nested form shown above; a missing "info" object or "accessToken" key makes a
		// get call throw, and the method then returns null.
		String accessToken = null;
		try {
			accessToken = new JSONObject(result).getJSONObject("info").getString("accessToken");
		} catch (Exception e) {
			LogUtils.w(TAG, "parseAccessToken Exception: " + e.getMessage());
		}
		return accessToken;
	}
	
	public static String parsePath(WWidgetData mCurWData, String srcPath){
		String path = null;
		if (srcPath.startsWith("wgt://") ){
			path = BUtility.makeRealPath(srcPath, mCurWData.m_widgetPath,
                    mCurWData.m_wgtType);
		}else if(srcPath.startsWith("/")){
			path = srcPath;
		}
		return path;
	}

	/**
	 * Values are appended without encoding, so [a=1, b=2] gives "a=1&b=2", and an empty list gives
	 * "" because the length check skips the trim.
	 */
	public static String NameValuePairList2String(List<NameValuePair> nameValuePairs) {
		StringBuilder mPostData = new StringBuilder();
		for(NameValuePair nameValue : nameValuePairs){
			mPostData.append(nameValue.getName()).append("=");
			mPostData.append(nameValue.getValue()).append("&");
		}
		// 去掉末尾的"&"
		if (mPostData.length() > 0) {
			mPostData.deleteCharAt(mPostData.length() -1);
		}
		return mPostData.toString();
	}

}
