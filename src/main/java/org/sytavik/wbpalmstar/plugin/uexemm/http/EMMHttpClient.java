/*
 * Sends HTTP and HTTPS requests through HttpURLConnection, attaching app-verification headers and
 * cookies read from the WebView CookieManager, then storing any cookies the response carries back
 * into that same store. Each request gets its connection from getHttpURLConnection, which picks
 * plain HTTP, HTTPS, or HTTPS with a client certificate from the URL prefix, the isCaAuth flag and
 * static certificate settings given earlier through setCertificate or setAppCanCertificate.
 * Request methods return an HttpRequrstResult with the body and status code; getGetFileData
 * instead streams a GET response into a file and reports success. All configuration is static and
 * shared by every caller.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.HttpRequrstResult;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMHttpClient implements EMMConsts{
	
	private static final boolean DEBUG = true;
	
	/**
	 * These three fields are replaced together by setCertificate and are read on each non-http URL
	 * opened without CA auth.
	 */
	public static boolean mIsCertificate = false;
	public static String mPassWord =null;
	public static String mPath=null;
	
	private static List<HttpClient> httpClients = new ArrayList<HttpClient>();

	/**
	 * Used only when isCaAuth is true; while null, such requests get no connection and return an
	 * empty result with code -1.
	 */
	private static AppCanCertInfo mCertInfo = null;
	private static String TAG = "EMMHttpClient";
	
    /**
	 * 给connection添加自定义的头
	 */
	private static void addHttpURLConnectionHeader(HttpURLConnection connection, WWidgetData wData) {
		// Without widget data no custom headers are sent. Each verify header is built from the
		// widget data and the current time in milliseconds as a decimal string.
		if (wData != null) {
			connection.addRequestProperty("Accept", "*/*");
			connection.setRequestProperty("varifyApp", EMMUtils.getAppVerifyCode(wData, System.currentTimeMillis() + ""));
			connection.setRequestProperty("appverify", EMMUtils.getAppVerifyCode(wData, System.currentTimeMillis() + ""));
			connection.setRequestProperty("x-mas-app-id", wData.m_appId);
		}
	}
	
	/**
	 * Form-encoded POST; isCaAuth routes non-http URLs through the CA certificate held in
	 * mCertInfo.
	 */
	public static HttpRequrstResult sendPostDataByNameValuePair(String url, List<NameValuePair> param,
			Context mCtx, WWidgetData wData, boolean isCaAuth) {
		return sendHttpRequest(param, url, mCtx, wData, isCaAuth, "application/x-www-form-urlencoded", "POST");
	}
	
	public static HttpRequrstResult sendPostData(String param, String url,
			Context mCtx, WWidgetData wData) {
		// Sends the string body as-is, tagged as octet-stream, never with CA auth.
		return sendHttpRequest(param, url, mCtx, wData, false, "application/octet-stream", "POST");
	}
	
	public static HttpRequrstResult getGetData(String url,
			Context mCtx, WWidgetData wData){
		// The empty param makes the string overload write no body, and the null content type
		// leaves Content-Type unset.
		return sendHttpRequest("", url, mCtx, wData, false, null, "GET");
	}
	
	private static HttpRequrstResult sendHttpRequest(List<NameValuePair> param, String url,
			Context mCtx, WWidgetData wData, boolean isCaAuth, String contentType, String requestMethod) {
		LogUtils.logDebugO(DEBUG, "sendHttpRequest url:" + url);
		HttpURLConnection connection = getHttpURLConnection(mCtx, url, isCaAuth);
		HttpRequrstResult requestResult = new HttpRequrstResult();
		if (connection != null) {
			addHttpURLConnectionHeader(connection, wData);
			String cookie = getCookie(url);
			if(!TextUtils.isEmpty(cookie)){
				connection.setRequestProperty("Cookie", cookie);
			}
			if(!TextUtils.isEmpty(contentType)){
				connection.setRequestProperty("Content-Type", contentType);
			}
			LogUtils.logDebugO(DEBUG, "httpRequest header:" + connection.getRequestProperties().toString());
			int responesCode = -1;
			String responesRes = "";
			try { 
				connection.setRequestMethod(requestMethod);
				// Form content is encoded as UTF-8 by UrlEncodedFormEntity and copied in 8192-byte
				// chunks. Any other content type sends the list serialized by EMMDataParser, in
				// the platform default charset, and only when that text is non-empty.
				if ("application/x-www-form-urlencoded".equals(contentType)) {
					HttpEntity httpEntity = new UrlEncodedFormEntity(param, "UTF-8");
					InputStream i = httpEntity.getContent();
					connection.setDoOutput(true);
					byte[] buffer = new byte[8192];
					int count;
					OutputStream os = connection.getOutputStream();
					while( (count = i.read(buffer)) >= 0){
						os.write(buffer, 0, count);
						os.flush();
					}
				} else {
					String nameValuePairListString = EMMDataParser.NameValuePairList2String(param);
					if(!TextUtils.isEmpty(nameValuePairListString)){
						byte[] paramBytes = nameValuePairListString.getBytes();
						connection.setDoOutput(true);
						OutputStream os = connection.getOutputStream();
						os.write(paramBytes, 0, paramBytes.length);
						os.flush();
					}
				}
				// Reading the status code is what sends the request. For error statuses
				// getInputStream throws, so for a 404 the result holds code 404 and an empty body.
				responesCode = connection.getResponseCode();
				LogUtils.logDebugO(DEBUG, "responesCode = " + responesCode + " url:" + url);
				InputStream inputStream = connection.getInputStream();
				responesRes = InputStreamUtils.InputStreamTOString(inputStream);
				LogUtils.logDebugO(DEBUG, "res:" + responesRes + " url:" + url);
				// Cookies are stored only after the body was read without error.
				handleCookie(url, connection.getHeaderFields());
			} catch (Exception e) {
				LogUtils.oe("sendHttpRequest Exception", e);
				e.printStackTrace();
			} finally {
				// Set in finally so callers always get a result. A code of -1 means no status was
				// received.
				requestResult.setResult(responesRes);
				requestResult.setResponseCode(responesCode);
				try {
					if (connection != null) {
						connection.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			LogUtils.logError("sendHttpRequest get HttpRequrstResult error!");
		}
		return requestResult;
	}
	
	private static HttpRequrstResult sendHttpRequest(String param, String url,
			Context mCtx, WWidgetData wData, boolean isCaAuth, String contentType, String requestMethod) {
		LogUtils.logDebugO(DEBUG, "sendHttpRequest url:" + url);
		HttpURLConnection connection = getHttpURLConnection(mCtx, url, isCaAuth);
		HttpRequrstResult requestResult = new HttpRequrstResult();
		if (connection != null) {
			addHttpURLConnectionHeader(connection, wData);
			String cookie = getCookie(url);
			if(!TextUtils.isEmpty(cookie)){
				connection.setRequestProperty("Cookie", cookie);
			}
			if(!TextUtils.isEmpty(contentType)){
				connection.setRequestProperty("Content-Type", contentType);
			}
			LogUtils.logDebugO(DEBUG, "httpRequest header:" + connection.getRequestProperties().toString());
			LogUtils.logDebugO(DEBUG, "httpRequest data:" + param);
			int responesCode = -1;
			String responesRes = "";
			try { 
				connection.setRequestMethod(requestMethod);
				// A null or empty body leaves doOutput unset, so a GET goes out with no body.
				if (!TextUtils.isEmpty(param)) {
					byte[] paramBytes = param.getBytes();
					connection.setDoOutput(true);
					OutputStream os = connection.getOutputStream();
					os.write(paramBytes, 0, paramBytes.length);
					os.flush();
				}
				responesCode = connection.getResponseCode();
				LogUtils.logDebugO(DEBUG, "responesCode = " + responesCode + " url:" + url);
				InputStream inputStream = connection.getInputStream();
				responesRes = InputStreamUtils.InputStreamTOString(inputStream);
				LogUtils.logDebugO(DEBUG, "res:" + responesRes + " url:" + url);
				handleCookie(url, connection.getHeaderFields());
			} catch (Exception e) {
				LogUtils.oe("sendHttpRequest Exception", e);
				e.printStackTrace();
			} finally {
				requestResult.setResult(responesRes);
				requestResult.setResponseCode(responesCode);
				try {
					if (connection != null) {
						connection.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			LogUtils.logError("sendHttpRequest get HttpRequrstResult error!");
		}
		return requestResult;
	}
	
	public static boolean getGetFileData(String url, Context mCtx, WWidgetData wData, File file){
		boolean isSuccess = false;
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		FileOutputStream fos = null;
		LogUtils.logDebugO(DEBUG, "getGetFileData url:" + url);
		// Downloads never use CA authentication.
		connection = getHttpURLConnection(mCtx, url, false);
		if (connection == null) {
			LogUtils.logError("getGetFileData get HttpURLConnection error!");
			return isSuccess;
		}
		addHttpURLConnectionHeader(connection, wData);
		String cookie = getCookie(url);
		if(!TextUtils.isEmpty(cookie)){
			connection.setRequestProperty("Cookie", cookie);
		}
		LogUtils.logDebugO(DEBUG, "getGetFileData header：" + connection.getRequestProperties().toString());
		try { 
			connection.setRequestMethod("GET");
			int responesCode = connection.getResponseCode();
			// Only status 200 writes the file; any other code returns false without opening it.
			if (HttpURLConnection.HTTP_OK == responesCode) {
				inputStream = connection.getInputStream();
                fos = new FileOutputStream(file);
                long fileSize= 0;
                byte[] buffer=new byte[4096];
                int len=-1;
                while((len=inputStream.read(buffer,0, buffer.length))!=-1){
                	fileSize += len;
                	fos.write(buffer, 0, len);
                }
                fos.flush();
                // A 200 reply with an empty body still creates an empty file but reports false.
                if(fileSize>0){
                	isSuccess = true;
                }else{
                	LogUtils.logDebugO(DEBUG, "getGetFileData fileSize=" + fileSize);
                }
			}else{
				LogUtils.logError("getGetFileData error code = " + responesCode);
			}
			// Response cookies are kept for every status that was received, not just 200.
			handleCookie(url, connection.getHeaderFields());
			LogUtils.logDebugO(DEBUG, "responesCode = " + responesCode);
		} catch (Exception e) {
			LogUtils.logDebugO(DEBUG, "sendPostJsonData Exception：" + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both streams are closed here, so they are released even if copying failed midway.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isSuccess;
	}
	
	/**
	 * 从header中抠出Cookie
	 */
	private static void handleCookie(String inUrl, Map<String, List<String>> headers) {
		// Values from all four header names are stored against the request URL itself, in the same
		// order they appear.
		if (headers != null) {
			List<String> values = headers.get("Set-Cookie");
			if (values != null) {
				for (String value : values){
					setCookie(inUrl, value);
				}
			}
			values = headers.get("Set-Cookie2");
			if (values != null) {
				for (String value : values){
					setCookie(inUrl, value);
				}
			}
			values = headers.get("Cookie");
			if (values != null) {
				for (String value : values){
					setCookie(inUrl, value);
				}
			}
			values = headers.get("Cookie2");
			if (values != null) {
				for (String value : values){
					setCookie(inUrl, value);
				}
			}
		}
	}
	
	/**
	 * 为指定url设置cookie
	 */
	private static final void setCookie(String inUrl, String value) {
		if (value != null) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(inUrl, value);
			// Each stored cookie is pushed straight to persistent storage, one sync per value.
			CookieSyncManager.getInstance().sync();
		}
	}
	
	/**
	 * 读取指定url的cookie
	 */
	private static final String getCookie(String inUrl) {
		// This can be null when no cookie matches; callers test for empty before setting the
		// header.
		CookieManager cookieManager = CookieManager.getInstance();
		return cookieManager.getCookie(inUrl);
	}
	
	/**
	 * Takes effect on the next connection opened; connections already open keep their old
	 * settings.
	 */
	public static void setCertificate(boolean isCertificate, String cPassWord, String cPath, Context ctx) {
		mIsCertificate = isCertificate;
		mPassWord = cPassWord;
		mPath = cPath;
	}
	
	public static void setAppCanCertificate(AppCanCertInfo certInfo) {
		mCertInfo = certInfo;
	}
	
	/**
	 * Shuts down the connection manager of each listed client, then empties the list.
	 */
	public static void close() {
		for (HttpClient httpClient : httpClients) {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		httpClients.clear();
	}
	
	private static HttpURLConnection getHttpURLConnection(Context mCtx, String urlStr, boolean isCaAuth) {
		HttpURLConnection connection = null;
		try {
			if (!TextUtils.isEmpty(urlStr)) {
				URL url = new URL(urlStr);
				if (urlStr.startsWith("http://")) {
					connection = (HttpURLConnection) url.openConnection();
				} else {
					if (!isCaAuth) { //企业版证书方式双向认证
						if (mIsCertificate) {
							connection = Http.getHttpsURLConnectionWithCert(url, mPassWord, mPath, mCtx);
						} else {
							connection = Http.getHttpsURLConnection(url);
						}
					} else {	//CA安全认证
						if (mCertInfo != null) {
							connection = Http.getHttpsURLConnectionWithCert(url, mCertInfo.getCertPwd(), mCertInfo.getCertPath(), mCtx);
						} else {
							LogUtils.e(TAG, LogUtils.getLineInfo() + "mCertInfo is null");
						}
					}
				}
			} else {
				LogUtils.logError("getHttpConnection url is null!");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both timeouts are 40000 ms, that is 40 seconds, and are set only when a connection was
		// created.
		if (connection != null) {
			connection.setReadTimeout(40000);
			connection.setConnectTimeout(40000);
		}
		return connection;
	}
	
	/**
	 * Builds the report URL from the widget_startup_report_host resource plus "/updateStrategy/"
	 * and the strategy id, then posts the app id and soft token as a form. An empty strategyId
	 * skips the request and returns "", but mWData is still read in the log line, so it must not
	 * be null.
	 */
	public static String freeGrayReleaseVersion(Context context,WWidgetData mWData,String strategyId){
		String result = "";
		if(!TextUtils.isEmpty(strategyId)){
			String updateStrategyReportUrl = ResoureFinder.getInstance().getString(context,"widget_startup_report_host")+"/updateStrategy/{strategyId}";
			updateStrategyReportUrl = updateStrategyReportUrl.replace("{strategyId}", strategyId);
			LogUtils.logDebugO(DEBUG, "updateStrategyReport url:" + updateStrategyReportUrl);
			List<NameValuePair> nameValuePairsReport = new ArrayList<NameValuePair>();
	        nameValuePairsReport.add(new BasicNameValuePair("appId", mWData.m_appId));
			// The soft token is taken from EMMTokenUtils using the widget's app key.
			nameValuePairsReport.add(new BasicNameValuePair("softToken", EMMTokenUtils.getSoftToken(context, mWData.m_appkey)));
			result = sendPostDataByNameValuePair(updateStrategyReportUrl, nameValuePairsReport, context, mWData, false).getResult();
		}
		LogUtils.logDebugO(DEBUG, "updateStrategyReport appId:"+mWData.m_appId+" strategyId:"+strategyId+" result:" + result);
		return result;
	}
}
