/*
 * Records gray-release strategy ids per app in shared preferences and asks a server to release
 * them. Saving writes the pair twice: one store for the app, keyed by version and holding the
 * strategy id, and one keyed by strategy id and holding the version. A release request runs on a
 * background task. Only a reply whose status is "ok" deletes both records, so a failed request
 * leaves them for a later check. The check first drops the record that matches the installed
 * version, then requests release of every strategy still stored.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class GrayRelease implements EMMConsts {
	/**
	 * When true, the logDebugO calls in this class write their messages.
	 */
	private static final boolean DEBUG = true;

	public static void saveGrayReleaseStrategyId(Context context,EMMWidgetStatus emmStatus,String curAppId){
		// With no strategy id, nothing is written, so the later check finds nothing to release for
		// this upgrade.
		if(!TextUtils.isEmpty(emmStatus.strategyId)){
			SharedPrefUtils.putString(context, "isInstallGrayReleaseApp" + curAppId, emmStatus.newVersion, emmStatus.strategyId);
			SharedPrefUtils.putString(context, "upgradeStrategyId" + curAppId, emmStatus.strategyId, emmStatus.newVersion);
		}
	}

	/**
	 * 删除策略ID
	 * 
	 * @param context
	 * @param emmStatus
	 * @param curAppId
	 */
	private static void delGrayReleaseStrategyId(Context context,EMMWidgetStatus emmStatus,String curAppId){
		// Removes both directions of the pair, matching the two writes made in
		// saveGrayReleaseStrategyId.
		SharedPrefUtils.remove(context, "isInstallGrayReleaseApp" + curAppId, emmStatus.newVersion);
		SharedPrefUtils.remove(context, "upgradeStrategyId" + curAppId, emmStatus.strategyId);
	}
	
	/**
	 * 释放灰度版本
	 * 
	 * @param context
	 * @param mWidgetData
	 * @param emmStatus
	 */
	public static void freeGrayReleaseVersion(Context context,final WWidgetData mWidgetData,EMMWidgetStatus emmStatus){
		if(!TextUtils.isEmpty(emmStatus.strategyId)){
			// The network request runs in doInBackground, and the reply is examined in
			// onPostExecute on the main thread.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					return freeGrayReleaseVersionReport(context, mWidgetData, emmStatus.strategyId);
				}
				@Override
				protected void onPostExecute(String result) {
					// An empty result means no request was sent or it returned no body, and the
					// records are then kept.
					if(!TextUtils.isEmpty(result)){
						String status = StringUtils.getString(result, "status");
						if("ok".equals(status)){
							delGrayReleaseStrategyId(context, emmStatus, mWidgetData.m_appId);
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * 释放灰度版本请求接口
	 * 
	 * @param mWData
	 * @param strategyId
	 * @return
	 */
	private static String freeGrayReleaseVersionReport(Context context, WWidgetData mWData, String strategyId){
		// Stays empty when strategyId is empty, which onPostExecute treats as a failed release.
		String result = "";
		if(!TextUtils.isEmpty(strategyId)){
	        String wgtStartupReportUrl = ResoureFinder.getInstance().getString(context, "widget_startup_report_host");
	        // For strategy id "42", the URL becomes the configured host followed by
	        // "/updateStrategy/42".
	        String url = wgtStartupReportUrl + "/updateStrategy/{strategyId}";
	        url = url.replace("{strategyId}", strategyId);
			LogUtils.logDebugO(DEBUG, "updateStrategyReport url:" + url);
			List<NameValuePair> nameValuePairsReport = new ArrayList<NameValuePair>();
			nameValuePairsReport.add(new BasicNameValuePair("appId", mWData.m_appId));
			nameValuePairsReport.add(new BasicNameValuePair("softToken", EMMTokenUtils.getSoftToken(context, mWData.m_appkey)));
			result = EMMHttpClient.sendPostDataByNameValuePair(url, nameValuePairsReport, context, mWData, false).getResult();
		}
		LogUtils.logDebugO(DEBUG, "updateStrategyReport appId:" + mWData.m_appId + " strategyId:" + strategyId + " result:" + result);
		return result;
	}
	
	/**
	 * 检测微件是否是灰度微件 
	 * 
	 * @param context
	 * @param rootWidgetData
	 */
	public static void checkGrayReleaseNewVersion(Context context,WWidgetData rootWidgetData){
		// The default "" means the running version was never recorded as a gray-release install.
		String strategyId = SharedPrefUtils.getString(context, "isInstallGrayReleaseApp" + rootWidgetData.m_appId, rootWidgetData.m_ver, "");
		// The running version is one that a strategy installed, so its pair is deleted and that
		// strategy is not reported for release.
		if(!TextUtils.isEmpty(strategyId)){
			SharedPrefUtils.remove(context, "isInstallGrayReleaseApp" + rootWidgetData.m_appId, rootWidgetData.m_ver);
			SharedPrefUtils.remove(context, "upgradeStrategyId" + rootWidgetData.m_appId, strategyId);
		}
		// Each key in this store is a strategy id that is still recorded. A non-empty key is
		// turned into a short status with the current version and passed to
		// freeGrayReleaseVersion.
		Map<String, String> strategyIdMaps = SharedPrefUtils.getAll(context, "upgradeStrategyId" + rootWidgetData.m_appId);
		if(strategyIdMaps != null){
			for(int i=0; i<strategyIdMaps.size(); i++){
				Set<Map.Entry<String, String>> set = strategyIdMaps.entrySet();
			    Iterator<Map.Entry<String, String>> it = set.iterator();
			    while(it.hasNext()){
			    	Map.Entry<String, String> entry = it.next();
				    String key = entry.getKey();
					if(!TextUtils.isEmpty(key)){
						freeGrayReleaseVersion(context, rootWidgetData, new EMMWidgetStatus(key, rootWidgetData.m_ver));
					}
				}
			}
		}
	}
}
