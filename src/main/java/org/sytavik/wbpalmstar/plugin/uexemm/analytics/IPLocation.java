/*
 * Finds the device's approximate location from its public IP and stores it as a
 * "country,region,city" string for analytics through AnalyticsUtility.setReportAddress.
 * getIPLocation picks one of two HTTP lookup services depending on whether a location access key
 * is configured. Each lookup runs once on a background AsyncTask, so the address is saved some
 * time after the call returns. Failures are only printed, and the stored address then keeps its
 * earlier value.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

public class IPLocation {
	private static final String TAOBAO_IP_LOCATION_URL = "http://ip.taobao.com/service/getIpInfo2.php?ip=myip";
	/**
	 * The {ak} placeholder is replaced with the configured key before each request.
	 */
	private static String BAIDU_IP_LOCATION_URL = "http://api.map.baidu.com/location/ip?ak={ak}";

	public static void getIPLocation(Context context, String appId) {
		String baiduLocationAK = EMMUtils.getBaiduLocationAK(context);
		if (TextUtils.isEmpty(baiduLocationAK)) {
			getIPLocationFromTaobao(context, appId);
		} else {
			getIPLocationFromBaidu(context, appId, baiduLocationAK);
		}
	}

	public static void getIPLocationFromTaobao(final Context context,
			final String appId) {

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String result = EMMHttpClient.getGetData(
							TAOBAO_IP_LOCATION_URL, context, null).getResult();
					LogUtils.o("IPLocation result: " + result);
					// Expects a "data" object in the response; optString gives "" for a missing
					// field, so e.g. a missing city still yields "country,region,".
					JSONObject contentJson = new JSONObject(result)
							.getJSONObject("data");
					String country = contentJson.optString("country");
					String region = contentJson.optString("region");
					String city = contentJson.optString("city");
					StringBuilder strb = new StringBuilder();
					strb.append(country).append(",").append(region).append(",")
							.append(city);
					String address = strb.toString();
					LogUtils.o("taobao IPLocation address: " + address);
					AnalyticsUtility.setReportAddress(context, appId, address);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

		}.execute();

	}

	private static void getIPLocationFromBaidu(final Context context,
			final String appId, final String baiduLocationAK) {

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					final String url = BAIDU_IP_LOCATION_URL.replace("{ak}",
							baiduLocationAK);
					String result = EMMHttpClient.getGetData(
							url, context, null).getResult();
					LogUtils.o("IPLocation result: " + result);
					// Expects content.address_detail in the response; if it is missing,
					// getJSONObject throws and nothing is saved.
					JSONObject addressDetail = new JSONObject(result)
							.getJSONObject("content").getJSONObject(
									"address_detail");
					// This service's address detail supplies only province and city, so the
					// country part is a fixed constant.
					String country = "中国";
					String province = addressDetail.optString("province");
					String city = addressDetail.optString("city");
					StringBuilder strb = new StringBuilder();
					strb.append(country).append(",").append(province)
							.append(",").append(city);
					String address = strb.toString();
					LogUtils.o("baidu IPLocation address: " + address);
					AnalyticsUtility.setReportAddress(context, appId, address);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

		}.execute();

	}
}
