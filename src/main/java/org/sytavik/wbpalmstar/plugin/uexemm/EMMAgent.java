/*
 * Holds the process-wide switches that turn each management feature on or off, and starts the
 * background request threads for login-related operations. initialWithAppKey must run first: it
 * stores the root widget data in a shared static and reads an encrypted status resource through
 * checkAppStatus to set the static flags. It then saves the app id in shared preferences and, when
 * the master switch is on, configures the HTTP client's certificate. Each request method turns a
 * JSON string into name-value pairs, builds an EMMThread with a numeric request code and starts
 * it, storing it in the single static sEmmThread that clear later stops.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.http.Http;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.DomainInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMAgent implements EMMConsts{

	private static final boolean DEBUG = true;
	
	/**
	 * Created lazily by getInstance and then reused.
	 */
	private static EMMAgent sAgent = null;
	/**
	 * Most recently started request thread; every request method overwrites it, so clear only
	 * reaches the latest one.
	 */
	static EMMThread sEmmThread = null;
	/**
	 * Assigned by initialWithAppKey; stays null until that has run.
	 */
	public static WWidgetData s_rootWgt;
	
	//总开关
	public static boolean startReport = true;
	//子应用状态
	public static boolean widgetStatus = true;
	//消息推送
	public static boolean widgetPush = true;
	//登陆管理
	public static boolean widgetParam = true;
	//应用更新
	public static boolean appUpdate = true; 
	//统计分析
	public static boolean widgetAnalytics = true;
	//APP安全管理
	public static boolean mam = false;
	//越狱检测
	public static boolean checkRoot = false;
	
	//数字证书
	public static boolean isCertificate = false;
	
	//动态开启增量更新
	public static boolean isIncreUpdate = false;
	
	//是否加载配置文件中的mdminfo
	public static boolean mdmStatus = false;
	//是否加载配置文件中的mcminfo
	public static boolean mcmStatus = false;
	
	//是否是强制登录，当为false的时候，会判断缓存的用户信息，来判断登录状态
	public static boolean isForceConnected = true;

	//自动检测本地文件的签名是否改变
	public static boolean isCheckAppSign = false;

	//自动检测指定的服务器证书的合法性
	public static boolean isCheckService = false;
	
	//开启注销后的离线登录
	public static boolean isOfflineLogin = false;
	
	//是否需要每次启动都将数据保存入hoxbase
	public static boolean saveDataToBox = false;

	/**
	 * Creates the shared instance on the first call and returns the same object on every later
	 * call.
	 */
	public static EMMAgent getInstance(){
		if(sAgent == null){
			sAgent = new EMMAgent();
		}
		return sAgent;
	}
	
	/*
	 * 初始化根应用数据
	 * in appkey 应用的唯一标识
	 */
	public void initialWithAppKey(String inAppKey, WWidgetData wData, Context inActivity){
		// The caller's widget data object itself becomes the shared root, and its appkey field is
		// overwritten, so the caller sees the new key on its own object too.
		s_rootWgt = wData;
		s_rootWgt.m_appkey = inAppKey;
		
		//根据配置文件中的参数来开/关 功能
		checkAppStatus(inActivity, wData.m_appId);
		
		LogUtils.o(String.valueOf(wData.m_appId));
		
		// Persists the app id under the preference file "app" and the key "appid".
		SharedPrefUtils.putString(inActivity, "app", "appid", s_rootWgt.m_appId);
		
		// checkAppStatus has already run at this point, so a status with the master switch off
		// returns here before any certificate setup.
		if(!startReport){
			//总开关关闭时不再设置证书
			LogUtils.i("EMM", "EMM off");
			return;
		}
		
		// With incremental update on, the certificate is read from the app's internal files
		// directory; otherwise it is read from the packaged asset URL.
		if (isCertificate) {
			String cPath = null;
			if (isIncreUpdate) {
				cPath = inActivity.getFilesDir().getPath() + "/"
						+ "widget/wgtRes/clientCertificate.p12";
			} else {
				cPath = "file:///android_asset/widget/wgtRes/clientCertificate.p12";
			}

			EMMHttpClient.setCertificate(isCertificate,
					EUtil.getCertificatePsw(inActivity, s_rootWgt.m_appId),
					cPath, inActivity);
		} else {
			// Turns certificate use off by passing false with a null password, path and context.
			EMMHttpClient.setCertificate(isCertificate, null, null, null);
		}
	}
	
	/**
	 * Reads the string resource "appstatus", converts it from hex to bytes, RC4-decrypts it with
	 * the app id as key and splits the text on commas. Field 0 is the master switch: "0" turns off
	 * only startReport and the remaining fields are ignored. Otherwise fields 1–5 and 12 can only
	 * turn their default-true flags off with "0", and fields 6–11 and 13–16 can only turn flags on
	 * with "1". Any other value leaves a flag unchanged.
	 */
	private static void checkAppStatus(Context inActivity, String appId){
		try {
			String appstatus = ResoureFinder.getInstance().getString(inActivity, "appstatus");
			LogUtils.logDebug(true, "appstatusStr: " + appstatus);
			byte[] appstatusToByte = HexConverter.HexStringToBinary(appstatus);
			String appstatusDecrypt = new String(RC4Encryption.os_decrypt(appstatusToByte, appstatusToByte.length, appId));
			LogUtils.o("appstatusDecrypt: " + appstatusDecrypt);
			String[] appstatuss = appstatusDecrypt.split(",");
			if(appstatuss != null && appstatuss.length != 0){
				
				if("0".equals(appstatuss[0])){
					startReport = false;
				} else {
					// Fields are indexed without a length check. For example, the status "1,1"
					// throws at index 2; the catch logs the exception and every flag from index 2
					// on keeps its earlier value.
					if("0".equals(appstatuss[1])){
						widgetStatus = false;
					}
					if("0".equals(appstatuss[2])){
						appUpdate = false;
					}
					if("0".equals(appstatuss[3])){
						widgetParam = false;
					}
					if("0".equals(appstatuss[4])){
						widgetPush = false;
					}
					if("0".equals(appstatuss[5])){
						widgetAnalytics = false;
					}
					
					if("1".equals(appstatuss[6])){
						mam = true;
					}
					if("1".equals(appstatuss[7])){
						checkRoot = true;
					}
					if("1".equals(appstatuss[8])){
						LogUtils.i("EMMCertificate", "isCertificate: true");
						isCertificate = true;
					}
					if("1".equals(appstatuss[9])){
						isIncreUpdate = true;
					}
					if("1".equals(appstatuss[10])){
						mdmStatus = true;
					}
					if("1".equals(appstatuss[11])){
						mcmStatus = true;
					}
					if("0".equals(appstatuss[12])){
						LogUtils.i("EMMForce","isForceConnected: false");
						isForceConnected = false;
					}
					if("1".equals(appstatuss[13])){
						isCheckAppSign = true;
					}
					if("1".equals(appstatuss[14])){
						isCheckService = true;
						// This is the only flag here that is also forwarded to another class right
						// away.
						Http.setCheckTrustCert(isCheckService);
					}
					if("1".equals(appstatuss[15])){
						isOfflineLogin = true;
					}
					if("1".equals(appstatuss[16])){
						saveDataToBox = true;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing resource or a short field list, is only logged, and
			// the flags keep whatever values they had reached.
			Log.w("EMMStatus", e.getMessage(), e);
		}
	}
	
	/**
	 * Request code 1, with no parameters; like every request method here, it replaces sEmmThread
	 * before starting the new thread.
	 */
	public void getLoginProperty(WWidgetData wData, EUExEMM.EMMHandler handler, Context context){
		sEmmThread = EMMThread.getGetDataThread(context, handler, wData, 1);
		sEmmThread.start();
	}
	
	/**
	 * Request code 2: the registration JSON is turned into name-value pairs and handed to a
	 * posting thread.
	 */
	public void regist(String registInfo, WWidgetData wData, EUExEMM.EMMHandler handler, Context context){
		List<NameValuePair> nameValuePairs = EMMDataParser.parseJson2NameValuePairs(registInfo);
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler, wData, 2, nameValuePairs);
		sEmmThread.start();
	}
	
	public void queryUserCertFile(WWidgetData wData, EUExEMM.EMMHandler handler, Context context, AppCanCertInfo mCertInfo) {
		
		// Request code 12; the certificate info is passed to the thread along with the widget
		// data.
		sEmmThread = EMMThread.getGetCertDataThread(context, handler, wData, 12, mCertInfo);
		sEmmThread.start();
		
	}
	
	public void login(String loginInfo, WWidgetData wData, EUExEMM.EMMHandler handler, Context context, AppCanCertInfo mCertInfo){
		List<NameValuePair> nameValuePairs = EMMDataParser.parseJson2NameValuePairs(loginInfo);
		// Request code 3; login is the only posting request that also carries certificate info.
		sEmmThread = EMMThread.getPostNameValuePairsWithCertThread(context, handler, wData, 3, nameValuePairs, mCertInfo);
		sEmmThread.start();
	}
	
	public void changePassword(String changePasswordInfo, WWidgetData wData, EUExEMM.EMMHandler handler, Context context){
		List<NameValuePair> nameValuePairs = EMMDataParser.parseJson2NameValuePairs(changePasswordInfo);
		// Request code 11, built the same way as registration.
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler, wData, 11, nameValuePairs);
		sEmmThread.start();
	}
	
	public void ssoLogin(String ssoLoginInfo, WWidgetData wData, EUExEMM.EMMHandler handler, Context context){
		List<NameValuePair> nameValuePairs = EMMDataParser.parseJson2NameValuePairs(ssoLoginInfo);
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler, wData, 4, nameValuePairs);
		sEmmThread.start();

	}
	
	public void bindUserRelation(String bindInfo, WWidgetData wData, EUExEMM.EMMHandler handler, Context context){
		List<NameValuePair> nameValuePairs = EMMDataParser.parseJson2NameValuePairs(bindInfo);
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler, wData, 5, nameValuePairs);
		sEmmThread.start();
	}
	
	public void validateCode(String validateInfo, WWidgetData wData, EUExEMM.EMMHandler handler, Context context){
		List<NameValuePair> nameValuePairs = EMMDataParser.parseJson2NameValuePairs(validateInfo);
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler, wData, 6, nameValuePairs);
		sEmmThread.start();
	}
	
	public void validateBindCode(String bindValidateInfo, WWidgetData wData, EUExEMM.EMMHandler handler, Context context){
		List<NameValuePair> nameValuePairs = EMMDataParser.parseJson2NameValuePairs(bindValidateInfo);
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler, wData, 8, nameValuePairs);
		sEmmThread.start();
	}
	
	public void boundOtherInfo(String otherInfo, WWidgetData wData, EUExEMM.EMMHandler handler, Context context){
		List<NameValuePair> nameValuePairs = EMMDataParser.parseJson2NameValuePairs(otherInfo);
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler, wData, 7, nameValuePairs);
		sEmmThread.start();
	}
	
	public void logout(String logoutInfo, WWidgetData wData, EUExEMM.EMMHandler handler, Context context){
		List<NameValuePair> nameValuePairs;
		// Without a JSON body, logout sends a single accessToken pair looked up for this widget;
		// either way the request uses code 9.
		if(logoutInfo != null){
			nameValuePairs = EMMDataParser.parseJson2NameValuePairs(logoutInfo);
		} else {
			nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("accessToken", EMMTokenUtils.getAccessTokenByAppId(null, wData, context)));
		}
		 
		sEmmThread = EMMThread.getPostNameValuePairsThread(context, handler, wData, 9, nameValuePairs);
		sEmmThread.start();
	}

	public void getVerificationImage(WWidgetData wData, EUExEMM.EMMHandler handler, Context context){
		// Request code 10, with no parameters.
		sEmmThread = EMMThread.getGetDataThread(context, handler, wData, 10);
		sEmmThread.start();
	}
	
	/**
	 * Returns the id of the first entry whose name equals domainName. It returns null when the
	 * list is null, when domainName is null or empty, or when no entry matches.
	 */
	public String getDomainIdFromDomainName(String domainName, List<DomainInfo> domainInfoList){
		String domainId = null;
		if(domainInfoList != null){
			for(int i=0; i<domainInfoList.size(); i++){
				DomainInfo domainInfo = domainInfoList.get(i);
				if(!TextUtils.isEmpty(domainName) && domainName.equals(domainInfo.getDomainName())){
					domainId = domainInfo.getDomainId();
					break;
				}
			}
		}
		return domainId;
	}

	/**
	 * Asks the current request thread to finish, interrupts it and drops the reference. If either
	 * call throws, the trace is printed and sEmmThread stays set.
	 */
	public void clear(){
		if(sEmmThread != null){
			try {
				sEmmThread.finish();
				sEmmThread.interrupt();
				sEmmThread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static class LoginInfo {
		private String userName;
		
		public void setUserName(String userName) {
			this.userName = userName;
		}
		
		public String getUserName() {
			return this.userName;
		}
	}

	
	/**
	 * 判断联网方式是否可用
	 */
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager mConnMan = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// When there is no active network, the method falls back to a second check through
		// NetworkUtils.isNetWork. Otherwise it returns whether the active network is connected.
		NetworkInfo info = mConnMan.getActiveNetworkInfo();
		if(info == null){
			//为了能更准确获取有用的网络信息，则需对网络状态进行二次查找放以防万一
			return NetworkUtils.isNetWork();
		}else{
			return info.isConnected();
		}
	}
}
