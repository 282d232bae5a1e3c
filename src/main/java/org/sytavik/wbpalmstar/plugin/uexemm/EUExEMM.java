/*
 * Bridges script calls from a browser view to enterprise-management services and returns every
 * result to the page as a named JavaScript callback. Public methods that take String[] read their
 * arguments, then either hand the work to the EMMAgent singleton, which later posts its answer to
 * cbHandler, or read preferences, tokens or widget data and post the answer themselves. EMMHandler
 * maps each integer message code to one callback name and also keeps offline-login caches up to
 * date. Certificate login can stop partway to fetch a cert file; it keeps pending state in
 * instance fields until message 21 resumes it. initEMM flushes the static initCbList queue and
 * then sets isEMMInit.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.AppEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.FileEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EUExEMM extends EUExBase implements EMMConsts {

	public static final String TAG = "uexEMM";

	/**
	 * Passed as the enable flag to every LogUtils.logDebug call in this class.
	 */
	public static final boolean DEBUG = true;

	/**
	 * Names of the JavaScript functions handed to jsCallback; handleMessage pairs each one with a
	 * message code.
	 */
	private static final String CB_getWidgetInfo = "uexEMM.cbGetWidgetInfo";
	private static final String CB_widgetPatchUpdate = "uexEMM.onWidgetPatchUpdate";
	private static final String CB_initEMM = "uexEMM.cbInitEMM";
	private static final String CB_reportResult = "uexEMM.cbGetWidgetReportResult";
	private static final String ON_StartReportComplete = "uexEMM.onStartReportComplete";
	private static final String CB_getAccessToken = "uexEMM.cbGetAccessToken";
	private static final String CB_getSoftToken = "uexEMM.cbGetSoftToken";
	private static final String CB_getLoginProperty = "uexEMM.cbGetLoginProperty";
	private static final String CB_regist = "uexEMM.cbRegist";
	private static final String CB_login = "uexEMM.cbLogin";
	private static final String CB_ssoLogin = "uexEMM.cbSsoLogin";
	private static final String CB_bindUserRelation = "uexEMM.cbBindUserRelation";
	private static final String CB_validateCode = "uexEMM.cbValidateCode";
	private static final String CB_boundOtherInfo = "uexEMM.cbBoundOtherInfo";
	private static final String CB_validateBindCode = "uexEMM.cbValidateBindCode";
	private static final String CB_getDisablePlugins = "uexEMM.cbGetDisablePlugins";
	private static final String CB_getDisableWindows = "uexEMM.cbGetDisableWindows";
	private static final String CB_updateParams = "uexEMM.cbUpdateParams";
	private static final String CB_logout = "uexEMM.cbLogout";
	private static final String CB_changePassword = "uexEMM.cbChangePassword";
	private static final String CB_getVerificationImage = "uexEMM.cbGetVerificationImage";
	private static final String CB_fileEncrypt = "uexEMM.cbFileEncrypt";
	private static final String CB_fileDecrypt = "uexEMM.cbFileDecrypt";
	private static final String CB_getEMMHost = "uexEMM.cbGetEMMHost";
	private static final String EMM_errorCallback = "uexEMM.onError";

	private EMMAgent mAgent;
	private WWidgetData mCurWData;

	/**
	 * State for a certificate login waiting on a cert-file query; loginEmm fills it and
	 * handleMessage case 21 uses it to resume.
	 */
	private AppCanCertInfo mTempCertInfo = null;
	private String mTempLoginInfo = null;
	private boolean isLoggingIn = false;


	public static boolean startedReport = false;

	/**
	 * Static, so entries are shared by all plugin instances; each entry carries its own handler,
	 * and initEMM delivers the entries in list order and then clears the list.
	 */
	public static LinkedList<EMMHandler.CbHandlerInfo> initCbList = new LinkedList<>();
	public static boolean isEMMInit = false;
	private String mSPName;

	/**
	 * Static copy of the most recent online login argument; handleMessage case 3 derives the
	 * domainName and the offline digest from it, so each loginEmm call overwrites what the next
	 * successful login result will cache.
	 */
	private static String loginInfoStr = "";

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that builds the plugin; background tasks post through it so that jsCallback runs on that
	 * thread.
	 */
	public class EMMHandler extends Handler {

		/**
		 * For codes that depend on a network reply, a null or empty result is replaced before
		 * posting: code 3 with null becomes a fail JSON carrying the localized network-error text,
		 * while code 1 becomes an empty string. Locally produced codes such as 11 pass null
		 * through unchanged.
		 */
		public void send2Callback(String result, int what) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.obj = result;
			if (isNeedNetwork(what) && TextUtils.isEmpty(result)) {
				msg.obj = handleNetError(result, msg);
			}
			sendMessage(msg);
		}

		/**
		 * Unlike send2Callback, this overload posts the result as given, with no network-error
		 * substitution.
		 */
		public void sendMessageDelayed(String obj, int what, int delayMillis) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.obj = obj;
			sendMessageDelayed(msg, delayMillis);
		}

		// Callbacks whose empty result means a failed network request
		private boolean isNeedNetwork(int what) {
			// The excluded codes are answered from local data (report result, preferences, tokens,
			// file operations, widget info, init status), so an empty value there is a real
			// answer, not a failed request.
			return what != 10
					&& what != 11
					&& what != 12
					&& what != 13
					&& what != 0
					&& what != 16
					&& what != 15
					&& what != 17
					&& what != 26
					&& what != 18;
		}

		/**
		 * If building the JSON throws, the error is only printed and the original empty or null
		 * result is returned.
		 */
		private String handleNetError(String result, Message msg) {
			try {
				if (msg.what == 1) {
					result = "";
				} else {
					JSONStringer json = new JSONStringer();
					result = json.object().key("status").value("fail")
							.key("info").value(EUExUtil.getString("plugin_uexemm_msg_network_error"))
							.endObject().toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * One queued callback: the result, its message code and the handler that must deliver it
		 * once initEMM runs.
		 */
		public class CbHandlerInfo {
			public int what;
			public String result;
			public EMMHandler mEMMHandler;

			public CbHandlerInfo(String info, int what, EMMHandler mEMMHandler) {
				this.what = what;
				this.result = info;
				this.mEMMHandler = mEMMHandler;
			}
		}

		/**
		 * Any exception from a case is logged here, so a malformed message does not stop later
		 * messages.
		 */
		@Override
		public void handleMessage(Message msg) {
			LogUtils.logDebug(DEBUG, "EMM Cb Handler what:" + msg.what + " msg:" + msg.obj);
			try {
				switch (msg.what) {
				case 0:
					LogUtils.i("uexEMM", "start report success!");
					jsCallback(CB_reportResult, 0, 1,
							(String) msg.obj);
					break;
				case 1:
					jsCallback(CB_getLoginProperty, 0, 1,
							(String) msg.obj);
					// With offline login enabled, the property result is cached under the tenant
					// account so that getLoginPropertyOffLine can return it without a network
					// connection.
					if (EMMAgent.isOfflineLogin) {
						SharedPrefUtils.putString(mContext, "loginPropertyResult", EMMUtils.getTenantAccount(),
								(String) msg.obj);
					}
					break;
				case 2:
					jsCallback(CB_regist, 0, 1,
							(String) msg.obj);
					break;

				case 3:
					String loginResult = (String) msg.obj;
					jsCallback(CB_login, 0, 1,
							loginResult);
					String loginStatus = StringUtils.getString(loginResult, "status");
					// Caching runs only when the login succeeded and offline login is enabled: the
					// MD5 of the login info is stored as the credential digest, and the result
					// bytes are passed through RC4 and stored as hex, both keyed by domainName.
					if ("ok".equals(loginStatus) && EMMAgent.isOfflineLogin) {
						String domainName = StringUtils.getString(loginInfoStr, "domainName");
						// isFirstLogin is removed before hashing because offLineLogin also strips
						// it before comparing, and the two digests must be computed over the same
						// text.
						String offLineLoginInfo = StringUtils.remove(loginInfoStr, "isFirstLogin");
						SharedPrefUtils.putString(mContext, "loginInfo", domainName, MD5Encryption.getMD5Code(offLineLoginInfo));

						byte[] loginResultBytes = loginResult.getBytes();
						// offLineLogin hex-decodes this value and applies the same os_decrypt call
						// with the same key to get the JSON back.
						String rc4String = HexConverter.BinaryToHexString(
								RC4Encryption.os_decrypt(loginResultBytes, loginResultBytes.length,
										"YOUR_RC4_KEY"));
						SharedPrefUtils.putString(mContext, "loginResult", domainName, rc4String);
					}
					break;

				case 4:
					jsCallback(CB_ssoLogin, 0, 1,
							(String) msg.obj);
					break;
				case 5:
					jsCallback(CB_bindUserRelation, 0, 1,
							(String) msg.obj);
					break;
				case 6:
					jsCallback(CB_validateCode, 0, 1,
							(String) msg.obj);
					break;

				case 7:
					jsCallback(CB_boundOtherInfo, 0, 1,
							(String) msg.obj);
					break;

				case 8:
					jsCallback(CB_validateBindCode, 0, 1,
							(String) msg.obj);
					break;

				case 9:
					jsCallback(CB_logout, 0, 1, (String) msg.obj);
					break;
				case 10:
					jsCallback(CB_updateParams, 0, 1, (String) msg.obj);
					break;
				case 11:
					jsCallback(CB_getAccessToken, 0, 0, (String) msg.obj);
					break;
				case 18:
					jsCallback(CB_getSoftToken, 0, 0, (String) msg.obj);
					break;
				case 12:
					jsCallback(CB_getDisablePlugins, 0, 1, (String) msg.obj);
					break;
				case 13:
					jsCallback(CB_getDisableWindows, 0, 1, (String) msg.obj);
					break;
				case 19:
					jsCallback(CB_changePassword, 0, 1, (String) msg.obj);
					break;
				case 14:
					jsCallback(CB_getVerificationImage, 0, 1, (String) msg.obj);
					break;
				case 15:
					jsCallback(CB_fileEncrypt, 0, 0, (String) msg.obj);
					break;
				case 16:
					jsCallback(CB_fileDecrypt, 0, 0, (String) msg.obj);
					break;
				case 22:
				case 23:
					// Both start-report outcomes share one callback, with the code turned into the
					// second argument: 22 gives 0 and 23 gives 1.
					jsCallback(ON_StartReportComplete, msg.what - 22, 1, (String) msg.obj);
					break;
				case 17:
					jsCallback(CB_getWidgetInfo, 0, 1, (String) msg.obj);
					break;
				case 20:
					jsCallback(CB_widgetPatchUpdate, 0, 1, (String) msg.obj);
					break;
				case 26:
					jsCallback(CB_initEMM, 0, 0, (String) msg.obj);
					break;
				case 21:
					// Resumes a deferred certificate login. isLoggingIn is cleared first, so a
					// repeated 21 message cannot start a second login. Any other case, including a
					// success that arrives with no login pending, is reported through the login
					// callback with the cert-file message. A success whose info object is missing
					// throws, and the outer catch only logs it.
					JSONObject jsonRequeryCert = new JSONObject((String) msg.obj);
					String status = jsonRequeryCert.optString("status", "fail");
					if ("ok".equals(status) && isLoggingIn) {
						isLoggingIn = false;

						mTempCertInfo.setCertPath(jsonRequeryCert.optJSONObject("info").optString("certPath"));
						EMMHttpClient.setAppCanCertificate(mTempCertInfo);

						mAgent.login(mTempLoginInfo, mCurWData, cbHandler, mContext, mTempCertInfo);
					} else {
						jsCallback(CB_login, 0, 0, EUExUtil.getString("plugin_uexemm_get_cert_file"));
					}
					break;
				case 29:
					// Both erase-data outcomes close the dialog first; 29 ends the widget with the
					// message text, and 28 ends the whole process.
					EmmDialog.dismissEraseDataDialog();
					finishWidget(null, (String) msg.obj, false);
					break;
				case 28:
					EmmDialog.dismissEraseDataDialog();
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				case 30:
					jsCallback(EMM_errorCallback, 0, 1, (String) msg.obj);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.oe("EMMHandleMessageCallback", e);
			}
		}

	}

	/**
	 * Public so that the agent and other callers can post results to the same page callbacks.
	 */
	public EMMHandler cbHandler;

	/**
	 * The main widget (type 0) decodes its app key from the appkey resource and uses the
	 * "saveData" preference file. A sub-widget appends its appId to that name, so updateParams,
	 * getDisablePlugins and getDisableWindows read separate stores for each widget.
	 */
	public EUExEMM(Context context, EBrowserView view) {
		super(context, view);
		cbHandler = new EMMHandler();
		mAgent = EMMAgent.getInstance();
		mCurWData = view.getCurrentWidget();
		AnalyticsAgent.getInstance().setEUExEMMInstance(this);
		if (mCurWData.m_wgtType == 0) {
			String appkey = EUExUtil.getString("appkey");
			mCurWData.m_appkey = AppEncryption.decodeStr(appkey);
			mSPName = "saveData";
		} else {
			mSPName = "saveData" + mCurWData.m_appId;
		}
	}

	/**
	 * Returns false and releases nothing.
	 */
	@Override
	protected boolean clean() {
		return false;
	}

	/**
	 * The page gets its own init confirmation on code 26 before any queued results. The queue is
	 * cleared only after every entry has been posted, and isEMMInit is set last.
	 */
	public void initEMM(String[] params) {
		LogUtils.logDebug(DEBUG, "into initEMM");
		JSONObject json = new JSONObject();
		try {
			json.put("status", "ok");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cbHandler.send2Callback(json.toString(), 26);
		for (int i = 0; i < initCbList.size(); i++) {
			EMMHandler.CbHandlerInfo info = initCbList.get(i);
			info.mEMMHandler.send2Callback(info.result, info.what);
		}
		initCbList.clear();
		isEMMInit = true;
	}

	private void getLoginPropertyOnLine(String[] params) {
		mAgent.getLoginProperty(mCurWData, cbHandler, mContext);
	}

	/**
	 * With offline login disabled, null is posted as code 1, and send2Callback turns it into an
	 * empty string rather than an error JSON.
	 */
	private void getLoginPropertyOffLine() {
		if (EMMAgent.isOfflineLogin) {
			String offLineLoginProperty = SharedPrefUtils.getString(mContext, "loginPropertyResult",
					EMMUtils.getTenantAccount());
			cbHandler.send2Callback(StringUtils.putString(offLineLoginProperty, "isOfflineLogin", "true"), 1);
		} else {
			cbHandler.send2Callback(null, 1);
		}
	}

	/**
	 * Chooses the data source by current connectivity: the server when a network is available,
	 * otherwise the cached copy saved by handleMessage case 1.
	 */
	public void getLoginProperty(String[] params) {
		LogUtils.i(TAG, "getLoginProperty");
		if (NetworkUtils.isNetworkAvailable(mContext)) {
			getLoginPropertyOnLine(params);
		} else {
			getLoginPropertyOffLine();
		}
	}

	/**
	 * With no arguments nothing is sent, so the page gets no callback.
	 */
	public void regist(String[] params) {
		if (params.length > 0) {
			String registInfo = params[0];
			LogUtils.i(TAG, "Regist " + registInfo);
			mAgent.regist(registInfo, mCurWData, cbHandler, mContext);
		}
	}

	public void queryUserCertFile(String[] params) {
		LogUtils.i(TAG,"into  queryUserCertFile");
		if (params.length >= 1) {
			String certInfo = params[0];
			LogUtils.i(TAG, "Login " + certInfo);
			AppCanCertInfo mCertInfo = EMMDataParser.parseCertInfoJson(certInfo);
			mAgent.queryUserCertFile(mCurWData, cbHandler, mContext, mCertInfo);
		}
	}

	/**
	 * Cert paths are stored in the cert_infor preferences under the MD5 of the login name; an
	 * empty string means no cached path.
	 */
	private String getCertPathByLoginName(String loginName) {
		return SharedPrefUtils.getString(mContext, "cert_infor", MD5Encryption.getMD5Code(loginName), "");
	}

	/**
	 * params[0] is the login JSON, and isFirstLogin is forced to false. An optional params[1]
	 * holds cert settings. For CA authentication a cached cert path is installed in the HTTP
	 * client right away; with no cached path the login is parked and a cert query starts instead.
	 * With one argument an empty AppCanCertInfo is passed to the agent.
	 */
	private void loginEmm(String[] params) {
		AppCanCertInfo certInfo = new AppCanCertInfo();

		loginInfoStr = params[0];
		String addIsFirstLogin  = StringUtils.putString(loginInfoStr, "isFirstLogin", String.valueOf(false));
		JSONObject json = new JSONObject();
		boolean paramsOk = true;

		if (2 == params.length) {
			String certInfoStr = params[1];
			certInfo = EMMDataParser.parseCertInfoJson(certInfoStr);

			String loginName = StringUtils.getString(addIsFirstLogin, "loginName");

			try {
				if (certInfo.getIsCaAuth()) {
					// 如果是证书加密认证， 先查询cert文件

					if (TextUtils.isEmpty(loginName)) {
						// Thrown only to reach the catch below, which turns a missing login name
						// into a parameter-error reply on code 3.
						throw new Exception("Wrong Cert Params");
					}

					certInfo.setUserName(loginName);

					String path = getCertPathByLoginName(loginName);

					if (TextUtils.isEmpty(path)) {
						isLoggingIn = true;
						mTempCertInfo = certInfo;
						mTempLoginInfo = addIsFirstLogin;
						mAgent.queryUserCertFile(mCurWData, cbHandler, mContext, certInfo);
						// Returns without calling the agent; handleMessage case 21 makes the login
						// call once the cert path arrives.
						return;
					} else {
						certInfo.setCertPath(path);
						EMMHttpClient.setAppCanCertificate(certInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.oe("login", e);
				paramsOk = false;
				try {
					json.put("status", "fail");
					json.put("info", EUExUtil.getString("plugin_uexemm_parm_error"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

		LogUtils.i(TAG, "Login");
		if (paramsOk){
			mAgent.login(addIsFirstLogin, mCurWData, cbHandler, mContext, certInfo);
		}else {
			cbHandler.send2Callback(json.toString(), 3);
		}
	}

	/**
	 * The local loginInfoStr hides the static field, so an offline attempt leaves the last online
	 * login info untouched. The check succeeds only when the MD5 of the stripped input equals the
	 * digest cached for the same domainName. On a match the cached result is restored and marked
	 * with isOfflineLogin; otherwise a fail JSON is returned.
	 */
	private void offLineLogin(String[] params) {
		LogUtils.logDebug(DEBUG, "into offLineLogin");
		String loginResult ;
		if (EMMAgent.isOfflineLogin) {
			String loginInfoStr = StringUtils.remove(params[0], "isFirstLogin");
			String domainName = StringUtils.getString(loginInfoStr, "domainName");
			String offLineLoginInfo = SharedPrefUtils.getString(mContext, "loginInfo", domainName);
			if (MD5Encryption.getMD5Code(loginInfoStr).equals(offLineLoginInfo)) {
				String loginResultRC4 = SharedPrefUtils.getString(mContext, "loginResult", domainName);
				byte[] loginResultBytes = HexConverter.HexStringToBinary(loginResultRC4);
				loginResult = StringUtils.putString(new String(RC4Encryption.os_decrypt(loginResultBytes,
						loginResultBytes.length,
						"YOUR_RC4_KEY")), "isOfflineLogin", "true");
			} else {
				JSONObject json = new JSONObject();
				try {
					json.put("status", "fail");
					json.put("info", EUExUtil.getString("plugin_uexemm_offline_login_error"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loginResult = json.toString();
			}
			cbHandler.send2Callback(loginResult, 3);
		} else {
			// Offline login disabled: the null reaches send2Callback, which sends the
			// network-error JSON on code 3.
			cbHandler.send2Callback(null, 3);
		}
	}

	/**
	 * An empty argument array is only logged, so the login callback never fires.
	 */
	public void login(String[] params) {
		LogUtils.logDebug(DEBUG, "into login");
		if (params.length > 0) {
			if (NetworkUtils.isNetworkAvailable(mContext)) {
				loginEmm(params);
			} else {
				offLineLogin(params);
			}

		} else {
			LogUtils.e(TAG, "login params error, len = " + params.length);
		}
	}

	public void changePassword(String[] params) {
		if (params.length > 0) {
			String changePasswordInfo = params[0];
			LogUtils.i(TAG, "Login");
			mAgent.changePassword(changePasswordInfo, mCurWData, cbHandler, mContext);
		}
	}

	public void ssoLogin(String[] params) {
		if (params.length > 0) {
			String ssoLoginInfo = params[0];
			LogUtils.i(TAG, "ssoLogin " + ssoLoginInfo);
			mAgent.ssoLogin(ssoLoginInfo, mCurWData, cbHandler, mContext);
		}
	}

	public void bindUserRelation(String[] params) {
		if (params.length > 0) {
			String bindInfo = params[0];
			LogUtils.i(TAG, "bindUserRelation " + bindInfo);
			mAgent.bindUserRelation(bindInfo, mCurWData, cbHandler, mContext);
		}
	}

	public void validateCode(String[] params) {
		if (params.length > 0) {
			String validateInfo = params[0];
			LogUtils.i(TAG, "validateCode " + validateInfo);
			mAgent.validateCode(validateInfo, mCurWData, cbHandler, mContext);
		}
	}

	public void validateBindCode(String[] params) {
		if (params.length > 0) {
			String bindValidateInfo = params[0];
			LogUtils.i(TAG, "validateBindCode " + bindValidateInfo);
			mAgent.validateBindCode(bindValidateInfo, mCurWData, cbHandler,
					mContext);
		}
	}

	public void boundOtherInfo(String[] params) {
		if (params.length > 0) {
			String otherInfo = params[0];
			LogUtils.i(TAG, "boundOtherInfo " + otherInfo);
			mAgent.boundOtherInfo(otherInfo, mCurWData, cbHandler, mContext);
		}
	}

	/**
	 * With no arguments the agent gets a null logout info.
	 */
	public void logout(String[] params) {
		LogUtils.i(TAG, "logout");
		try {
			if (params.length > 0) {
				String logoutInfo = params[0];
				LogUtils.i(TAG, "logout " + logoutInfo);
				mAgent.logout(logoutInfo, mCurWData, cbHandler, mContext);
			} else {
				mAgent.logout(null, mCurWData, cbHandler, mContext);
			}
		} catch (Exception e) {
			LogUtils.oe("logout", e);
			e.printStackTrace();
		}
	}

	public void getVerificationImage(String[] params) {
		try {
			mAgent.getVerificationImage(mCurWData, cbHandler, mContext);
		} catch (Exception e) {
			LogUtils.oe("getVerificationImage", e);
			e.printStackTrace();
		}
	}

	/**
	 * Takes an event id and optional attributes as a JSON object whose values are converted to
	 * strings, so ("click", {"page":"home"}) records page=home. If the JSON is malformed, the
	 * event is still sent with whatever entries were read before the error. Any other argument
	 * count, an empty id or a missing browser window records nothing.
	 */
	public void setEvent(String[] parm) {
		Log.i(TAG, "setEvent");
		try {
			String inEventId;
			String inAttri = null;
			if (parm.length == 2) {
				inEventId = parm[0];
				inAttri = parm[1];
			} else if (parm.length == 1) {
				inEventId = parm[0];
			} else {
				return;
			}
			if (!TextUtils.isEmpty(inEventId)) {
				Map<String, String> inMap = new HashMap<String, String>();
				if (!TextUtils.isEmpty(inAttri)) {
					try {
						JSONObject json = new JSONObject(inAttri);
						Iterator<String> iterator = json.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							inMap.put(key, json.getString(key));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (mBrwView.getBrowserWindow() != null) {
					AnalyticsAgent.setEvent(mCurWData.m_appId, inEventId, inMap);
				}

			}
		} catch (Exception e) {
			LogUtils.oe("setEvent", e);
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing as setEvent, with an optional keyword as the second argument: one to three
	 * arguments are accepted, and any other count is ignored.
	 */
	public void beginEvent(String[] parm) {
		Log.i(TAG, "beginEvent");
		try {
			String inEventId;
			String inKeyWord = null;
			String inAttri = null;
			if (parm.length == 3) {
				inEventId = parm[0];
				inKeyWord = parm[1];
				inAttri = parm[2];
			} else if (parm.length == 2) {
				inEventId = parm[0];
				inKeyWord = parm[1];
			} else if (parm.length == 1) {
				inEventId = parm[0];
			} else {
				return;
			}
			if (!TextUtils.isEmpty(inEventId)) {
				Map<String, String> inMap = new HashMap<String, String>();
				if (!TextUtils.isEmpty(inAttri)) {
					try {
						JSONObject json = new JSONObject(inAttri);
						Iterator<String> iterator = json.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							inMap.put(key, json.getString(key));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (mBrwView.getBrowserWindow() != null) {
					AnalyticsAgent.beginEvent(mCurWData.m_appId, inEventId,
							inKeyWord, inMap);
				}
			}
		} catch (Exception e) {
			LogUtils.oe("beginEvent", e);
			e.printStackTrace();
		}
	}

	/**
	 * Takes an event id and an optional keyword; attributes are not accepted here.
	 */
	public void endEvent(String[] parm) {
		Log.i(TAG, "endEvent");
		try {
			String inEventId;
			String inKeyWord = null;
			if (parm.length == 2) {
				inEventId = parm[0];
				inKeyWord = parm[1];
			} else if (parm.length == 1) {
				inEventId = parm[0];
			} else {
				return;
			}
			if (!TextUtils.isEmpty(inEventId)) {
				if (mBrwView.getBrowserWindow() != null) {
					AnalyticsAgent.endEvent(mCurWData.m_appId, inEventId,
							inKeyWord);
				}
			}
		} catch (Exception e) {
			LogUtils.oe("endEvent", e);
			e.printStackTrace();
		}
	}

	/**
	 * Code 10 is excluded from network-error substitution, so a missing appParam reaches the page
	 * as the raw stored value.
	 */
	public void updateParams(String[] parm) {
		cbHandler.send2Callback(SharedPrefUtils.getString(mContext, mSPName, "appParam"), 10);
	}

	/**
	 * With no argument, appId stays null and EMMTokenUtils decides which token that means.
	 */
	public void getAccessToken(String[] parm) {
		String appId = null;
		if (parm.length > 0) {
			appId = parm[0];
		}
		String accessToken = EMMTokenUtils.getAccessTokenByAppId(appId, mCurWData, mContext);
		cbHandler.send2Callback(accessToken, 11);
	}

	public void removeAccessToken(String[] parm) {
		String appId = null;
		if (parm.length > 0) {
			appId = parm[0];
		}
		EMMTokenUtils.removeAccessTokenByAppId(appId, mCurWData, mContext);
	}

	public void getDisablePlugins(String[] parm) {
		cbHandler.send2Callback(SharedPrefUtils.getString(mContext, mSPName, "disablePlugins"), 12);
	}

	public void getDisableWindows(String[] parm) {
		cbHandler.send2Callback(SharedPrefUtils.getString(mContext, mSPName, "disableWindows"), 13);
	}

	/**
	 * Calls jsCallback directly rather than through cbHandler, and sends an empty host if the
	 * resource lookup throws.
	 */
	public void getEMMHost(String[] parm){
		LogUtils.logDebug(DEBUG, "into getEMMHost");
		String emmHost = "";
		try {
			emmHost = EUExUtil.getString("widget_startup_report_host");
		} catch (Exception e) {
			e.printStackTrace();
		}

		jsCallback(CB_getEMMHost, 0, 0, emmHost);
	}

	// 设置是否上传crash日志
	public void setErrorReport(String[] parm) {
		// Needs exactly one argument: "1" enables crash upload and any other value disables it.
		// The setting changes only while a browser window exists.
		if (parm.length != 1) {
			LogUtils.e(TAG, "setErrorReport " + "paramsError");
		} else if (mBrwView.getBrowserWindow() != null) {
			if ("1".equals(parm[0])) {
				AnalyticsAgent.setErrorReport(true);
			} else {
				AnalyticsAgent.setErrorReport(false);
			}
		}
	}

	// 获取应用信息
	public void getWidgetInfo(String[] parm) {
		// Packs the current widget's appId, channel code, version and app key into one JSON object
		// for code 17.
		LogUtils.i(TAG, "getWidgetInfo");
		try {
			String widgetInfo = new JSONStringer().object()
					.key("appId").value(mCurWData.m_appId)
					.key("channelCode").value(mCurWData.m_channelCode)
					.key("version").value(mCurWData.m_ver)
					.key("appKey").value(mCurWData.m_appkey)
					.endObject().toString();
			cbHandler.send2Callback(widgetInfo, 17);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 获取应用上报结果
	public void getWidgetReportResult(String[] parm) {
		LogUtils.i(TAG, "getWidgetReportResult");
		try {
			String widgetReportResult = AnalyticsUtility
					.getWidgetReportResult(mContext, mCurWData);
			cbHandler.send2Callback(widgetReportResult, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the token lookup throws, including on a null holder object, the error is only printed and
	 * no callback is sent.
	 */
	public void getSoftToken(String[] parm) {
		LogUtils.i(TAG, "getSoftToken");
		try {
			String appKey = mCurWData.m_appkey;
			String softToken = EMMTokenUtils.getWidgetSoftToken(mContext, appKey).softToken;
			cbHandler.send2Callback(softToken, 18);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encryption runs on an AsyncTask worker thread, and the result goes back through cbHandler.
	 * The page receives the absolute path on success or an empty string when the path does not
	 * resolve or encryption fails. Code 15 is excluded from network substitution, so the empty
	 * string reaches the page unchanged.
	 */
	public void fileEncrypt(final String[] params) {
		LogUtils.i(TAG, "fileEncrypt");
		if (params.length < 1) {
			LogUtils.e(TAG, "fileEncrypt paramsError");
		} else {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... parm) {
					String path = params[0];
					path = EMMDataParser.parsePath(mCurWData, path);
					if (TextUtils.isEmpty(path)) {
						LogUtils.o("fileEncrypt: " + "path--> " + path + " <--" + "format error");
						cbHandler.send2Callback("", 15);
					} else {
						File file = new File(path);
						boolean isSuccess = FileEncryption.encryptFile(file);
						cbHandler.send2Callback(isSuccess ? file.getAbsolutePath() : "", 15);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
				}
			}.execute();
		}

	}

	/**
	 * Needs a source and a destination path. Both raw values must be non-empty, and both must
	 * still be non-empty after parsePath, or the page receives an empty string. On success the
	 * destination's absolute path is returned on code 16.
	 */
	public void fileDecrypt(final String[] params) {
		LogUtils.i(TAG, "fileDecrypt");
		if (params.length < 2) {
			LogUtils.e(TAG, "fileDecrypt paramsError");
		} else {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... parm) {
					String srcPath = params[0];
					String dstPath = params[1];

					if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)) {
						LogUtils.o("fileDecrypt: " + "srcPath--> " + srcPath + " <--  dstPath--> " + dstPath
								+ " <--path params error");
						cbHandler.send2Callback("", 16);
					} else {
						srcPath = EMMDataParser.parsePath(mCurWData, srcPath);
						dstPath = EMMDataParser.parsePath(mCurWData, dstPath);
						if (!TextUtils.isEmpty(srcPath) && !TextUtils.isEmpty(dstPath)) {
							File srcFile = new File(srcPath);
							File dstFile = new File(dstPath);
							boolean isSuccess;
							// Compares the resolved path strings: equal paths decrypt the file in
							// place, and different paths write the decrypted copy to the
							// destination.
							if (srcPath.equals(dstPath)) {
								isSuccess = FileEncryption.decryptFile(srcFile);
							} else {
								isSuccess = FileEncryption.decryptFileInCoverly(srcFile, dstFile);
							}
							cbHandler.send2Callback(isSuccess ? dstFile.getAbsolutePath() : "", 16);
						} else {
							LogUtils.o("fileDecrypt: " + "srcPath--> " + srcPath + " <--  dstPath--> " + dstPath
									+ " <--format error");
							cbHandler.send2Callback("", 16);
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
				}
			}.execute();
		}
	}

	/**
	 * Only the main widget (type 0) starts reporting; a sub-widget just logs the refusal and gets
	 * no callback.
	 */
	public void widgetStartReport(String[] params) {
		LogUtils.i(TAG, "widgetStartReport");

		if (mCurWData.m_wgtType == 0) {
			LogUtils.i(TAG, "main widget");
			AnalyticsAgent.getInstance().startWithAppKey(mContext, true, false);
		} else {
			LogUtils.o("widgetStartReport error: " + "sub widget or isReported!");
		}
	}

	/**
	 * Writes logcat output through LogUtils and sends no callback.
	 */
	public void outputLogFile(String[] params){
		LogUtils.i(TAG, "outputLogFile");
		LogUtils.outputLogcatInfo(mContext);
	}

}
