/*
 * Runs one EMM server request off the main thread, chosen by an integer thread type, and for most
 * types passes the response text to the EUExEMM handler with a callback code. Static factories
 * build the thread and fill in what the chosen type reads: a post body, name-value pairs or
 * certificate info. run() picks a soft token by widget type, appends a path to the configured
 * host, calls EMMHttpClient and, for login-like types, stores the parsed access token before the
 * callback. Type 12 instead shows a certificate query dialog on the main looper; its button starts
 * a second thread that downloads the certificate, records its path in shared preferences and calls
 * back with code 21.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.QueryUserCertDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMThread extends Thread implements EMMConsts{
	private Context mContext;
	private int mThreadType;
	private String mPostData;
	private List<NameValuePair> mNameValuePairs;
	private EUExEMM.EMMHandler mHandler;
	private String mAppId;
	private WWidgetData mCurWData;
	private AppCanCertInfo mCertInfo;
	
	/**
	 * Read from a string resource when the thread is built; run() appends paths straight onto it,
	 * and queryUserCert expects it to contain "/appIn".
	 */
	private String url_base = EUExUtil.getString("widget_startup_report_host");
	
	private static boolean DEBUG = true;
	private static String TAG = "EmmThread";
	
	/**
	 * Private, so threads come only from the factories below; wData must be non-null because its
	 * app id is copied here.
	 */
	private EMMThread(Context inActivity,EUExEMM.EMMHandler handler, WWidgetData wData,int threadType) {
		super();
		LogUtils.i(TAG, url_base);
		mThreadType = threadType;
		mContext = inActivity;
		mHandler = handler;
		mAppId = wData.m_appId;
		mCurWData = wData;
	}
	
	/**
	 * Leaves the post body, pairs and cert info null, so it suits types that read none of them,
	 * such as 1 and 10.
	 */
	public static EMMThread getGetDataThread(Context inActivity,EUExEMM.EMMHandler handler, WWidgetData wData,int threadType){
		LogUtils.i(TAG, "getGetDataThread");
		return new EMMThread(inActivity,handler,wData, threadType);
	}
	
	public static EMMThread getPostDataThread(Context inActivity,EUExEMM.EMMHandler handler, WWidgetData wData,int threadType,String data){
		LogUtils.i(TAG, "getPostDataThread");
		EMMThread thread = new EMMThread(inActivity,handler, wData,threadType);
		thread.mPostData = data;
		return thread;
	}
	
	public static EMMThread getPostNameValuePairsThread(Context inActivity,EUExEMM.EMMHandler handler,WWidgetData wData,int threadType,List<NameValuePair> nameValuePairs){
		LogUtils.i(TAG, "getPostNameValuePairsThread");
		EMMThread thread = new EMMThread(inActivity,handler, wData,threadType);
		thread.mNameValuePairs = nameValuePairs;
		return thread;
	}
	
	/**
	 * Used for login (type 3), where cert info can switch the request to the CA host.
	 */
	public static EMMThread getPostNameValuePairsWithCertThread(Context inActivity,EUExEMM.EMMHandler handler,WWidgetData wData,int threadType,List<NameValuePair> nameValuePairs,AppCanCertInfo mCertInfo){
		LogUtils.i(TAG, "getPostNameValuePairsWithCertThread");
		EMMThread thread = new EMMThread(inActivity,handler, wData,threadType);
		thread.mNameValuePairs = nameValuePairs;
		thread.mCertInfo = mCertInfo;
		return thread;
	}
	
	/**
	 * Cert info is needed by type 12, which does nothing when it is null.
	 */
	public static EMMThread getGetCertDataThread(Context inActivity,EUExEMM.EMMHandler handler,WWidgetData wData,int threadType,AppCanCertInfo mCertInfo){
		LogUtils.i(TAG, "getGetCertDataThread");
		EMMThread thread = new EMMThread(inActivity,handler, wData,threadType);
		thread.mCertInfo = mCertInfo;
		return thread;
	}

	@Override
	public void run() {
		LogUtils.i(TAG, "Thread "+mThreadType);
		// Lowers the priority so network work does not compete with the UI thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		String result = "";
		String softToken;
		// widget type 0 uses the app soft token, others the widget soft token
		if(mCurWData.m_wgtType == 0){
			softToken = EMMTokenUtils.getSoftToken(mContext, mCurWData.m_appkey);
		}else{
			// The widget variant returns an object, and only its softToken field is used.
			softToken = EMMTokenUtils.getWidgetSoftToken(mContext, mCurWData.m_appkey).softToken;
		}
		// Callback codes equal the thread type except for type 10, which reports 14, and type 11,
		// which reports 19.
		switch(mThreadType){
		case 0: // post data
			// The response is read but not sent to the handler for this type.
			String checkFormUrl = url_base + "widgetStartup/postData/" + softToken;
			result = EMMHttpClient.sendPostData(mPostData, checkFormUrl,
					mContext,mCurWData).getResult();
			break;
		case 1: // get form data
		    // URL format: {host}/{WidgetAppId}/form
			String changeProfileUrl = url_base + mAppId + "/form";
			result = EMMHttpClient.getGetData(changeProfileUrl,
					mContext,mCurWData).getResult();
			mHandler.send2Callback(result,1);
			break;
		case 2: // register
			String registeUrl = url_base + "registe";
			result = EMMHttpClient.sendPostDataByNameValuePair(registeUrl, mNameValuePairs, 
					mContext,mCurWData,false).getResult();
			// The parsed token overwrites whatever was saved for mAppId, so the most recent
			// register, login, bind or password change wins.
			String accessToken = EMMDataParser.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result,2);
			break;
		case 3: // login
			String loginUrl;
			String baseUrl;
			// CA auth applies only when cert info exists and reports it; then the CA URL replaces
			// the host and true is passed to the HTTP client, e.g. caUrl + "login/" + softToken.
			boolean isCaAuth = false;
			if (mCertInfo != null) {
				isCaAuth = mCertInfo.getIsCaAuth();
			}
			if (isCaAuth) {
				baseUrl = mCertInfo.getCaUrl();
			} else {
				baseUrl = url_base;
			}
			loginUrl = baseUrl + "login/" + softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(loginUrl, mNameValuePairs, 
					mContext,mCurWData,isCaAuth).getResult();
			accessToken = EMMDataParser.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result,3);
			break;
		case 4: // SSO login
			loginUrl = url_base + "ssoLogin/" + softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(loginUrl, mNameValuePairs, 
					mContext,mCurWData,false).getResult();
			accessToken = EMMDataParser.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result,4);
			break;
		case 5: // bind user to device
			loginUrl = url_base + "bindUserRelation/" + softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(loginUrl, mNameValuePairs, 
					mContext,mCurWData,false).getResult();
			accessToken = EMMDataParser.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result,5);
			break;
		case 6: // check code
			String checkCodeUrl = url_base + "validateCode/" + softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(checkCodeUrl, mNameValuePairs, 
					mContext,mCurWData,false).getResult();
			mHandler.send2Callback(result,6);
			break;
		case 7: // bound
			String boundUrl = url_base + "bound/" + softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(boundUrl, mNameValuePairs, 
					mContext,mCurWData,false).getResult();
			mHandler.send2Callback(result,7);
			break;
		case 8: // check bind code
			String checkBindCodeUrl = url_base + "validateBindCode/" + softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(checkBindCodeUrl, mNameValuePairs, 
					mContext,mCurWData,false).getResult();
			mHandler.send2Callback(result,8);
			break;
		case 9: // logout
			String checkLogoutUrl = url_base + "logout/" + softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(checkLogoutUrl, mNameValuePairs, 
					mContext,mCurWData,false).getResult();
			mHandler.send2Callback(result,9);
			break;
		case 10: // download validate code image
			String getValidateCodeUrl = url_base +"validateCode/getValidateCode?softToken="+ softToken;
			File path = mContext.getExternalCacheDir();
			
			LogUtils.logDebugO(DEBUG, getValidateCodeUrl);
			// The millisecond timestamp gives each download its own file name, so a new image
			// never overwrites one still being shown.
			String fileName = "verify"+System.currentTimeMillis()+".jpg";
			File imageFile = new File(path, fileName);
			boolean isSuccess = EMMHttpClient.getGetFileData(getValidateCodeUrl, mContext, mCurWData,imageFile);
			JSONObject json = new JSONObject();
			try {
				json.put("status", isSuccess ? "ok":"fail");
				JSONObject imageInfo = new JSONObject();
				imageInfo.put("imagePath", imageFile.getAbsolutePath());
				// On failure info is an empty string rather than an object, although the path was
				// computed either way.
				json.put("info",isSuccess ? imageInfo:"");
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = json.toString();
			System.out.println(result);
			// Removes every backslash from the serialized JSON, so escape sequences the serializer
			// wrote, for instance before slashes in the path, do not reach the callback.
			result = result.replaceAll("\\\\", "");
			System.out.println(result);
			mHandler.send2Callback(result,14);
			break;
		case 11: // change password
			String changePasswordUrl = url_base + "changePassword/" + softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(changePasswordUrl, mNameValuePairs, 
					mContext,mCurWData,false).getResult();
			accessToken = EMMDataParser.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result,19);
			break;
		case 12: // query user certificate
			// Without cert info the dialog is not shown and no callback is sent.
			if(null != mCertInfo){
				showQueryUserCertDialog(mContext);
			}
			break;
		default:
			Log.i(TAG, "unknown threadType");
			break;
		}
	}
	
	/**
	 * Dialog work is posted to the main looper because run() is on a background thread; the
	 * context must be an Activity, as setParams casts it.
	 */
	private void showQueryUserCertDialog(final Context context){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				EUExUtil.init(context);
				final QueryUserCertDialog dialog = new QueryUserCertDialog(context, EUExUtil.getResStyleID("plugin_emm_query_user_cert_style"));
				WindowManager.LayoutParams lp =  dialog.getWindow().getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				// Replaces the MATCH_PARENT values just set with pixel sizes from the display.
				setParams(context, lp);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setOnDialogButtonClickListener(new QueryUserCertDialog.OnDialogButtonClickListener() {
					
					@Override
					public void onDialogButtonClick(View v, final String checkCode) {
						// Only the query button starts the download, on a thread of its own since
						// this runs on the main looper. Other clicks leave the dialog open.
						if(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn") == v.getId()){
							new Thread() {
								public void run() {
									queryUserCert(checkCode);
								}
							}.start();
							// Dismissed right after the download thread starts; the result arrives
							// later through the handler with code 21.
							dialog.dismiss();
						}
					}
				});
				dialog.show();
			}
		});
		
	}
	
	/**
	 * Height becomes screen height minus the decor view's top and width the full screen width;
	 * with a 1080x1920 display and a decor top of 0 that gives 1080x1920.
	 */
	private static void setParams(Context context,ViewGroup.LayoutParams lay) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);

        Rect rect = new Rect();
        View view = ((Activity) context).getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);

        int decorTop = view.getTop();

        lay.height = dm.heightPixels - decorTop;
        lay.width = dm.widthPixels;
    }
	
	private void queryUserCert(String checkCode){
		// Keeps everything before "/appIn" as the service root, e.g. "host/x/appIn/" becomes
		// "host/x", then adds the certificate download path.
		int index = url_base.indexOf("/appIn");
		String emmServiceUrl = url_base.substring(0, index);
		String url = emmServiceUrl + "/emm/certManage/downLoadCert?checkCode="+checkCode;
		boolean certSaved = true;
		JSONObject jsonRes = new JSONObject();
		try {
			// The file name is the MD5 of the user name plus a timestamp, so each request uses a
			// fresh file under the app's private files directory.
			String certPath = mContext.getFilesDir() + "/"+MD5Encryption.
					getMD5Code(mCertInfo.getUserName()+SystemTime.getSpecialFormatTime("yyyyMMddhhmmss"));
			File file = new File(certPath);
			// Deleting first ensures the download does not append to or mix with an older file of
			// the same name.
			if (file.exists()) {
				file.delete();
			}
			// Only a successful download records the path; otherwise the callback carries a
			// failure message from a string resource.
			boolean downloaded = EMMHttpClient.getGetFileData(url, mContext, mCurWData, file);
			if (downloaded) {
				saveCaCert(mCertInfo.getUserName(), certPath);
				certSaved = true;
			}else {
				certSaved = false;
			}
			if (certSaved ) {
				JSONObject json = new JSONObject();
				json.put("certPath", certPath);
				jsonRes.put("status", "ok");
				jsonRes.put("info", json);
			} else {
				jsonRes.put("status", "fail");
				jsonRes.put("info",  EUExUtil.getString("plugin_uexemm_get_cert_file"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mHandler.send2Callback(jsonRes.toString(),21);
	}
	
	/**
	 * Only sets the interrupt flag; run() itself never checks it, so a request already underway is
	 * not cut short here.
	 */
	public void finish(){
		interrupt();
	}

	/**
	 * Stores the path under the MD5 of the login name in the "cert_infor" preferences, so a user's
	 * newest certificate replaces the earlier entry; an empty path is only logged.
	 */
	private void saveCaCert(String loginName,String certPath) {
		if( TextUtils.isEmpty(certPath) ){
			LogUtils.i(TAG, "CA证书路径为空");
		}else{
			SharedPrefUtils.putString(mContext, "cert_infor", MD5Encryption.getMD5Code(loginName), certPath);
		}
	}
	
	
}
