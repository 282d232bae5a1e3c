/*
 * Collects usage analytics for the EMM plugin. A lazily created singleton records session times,
 * view open and close records, one-shot and timed events, and crash logs into static buffers
 * shared with AnalyticsThread, which startWithAppKey creates or reuses. startWithAppKey should run
 * first because it sets the static context that later calls read. Every recording method returns
 * early when EMMAgent.startReport is false, and most of them also call
 * AlterAnalyTime.fastAnalytics.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.SignatureUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.DeviceInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The static lists and maps are process-wide, so records made through the singleton and through
 * the static methods land in the same buffers.
 */
public class AnalyticsAgent implements EMMConsts{
	
	private static final String TAG = "EMMAnalysis";
	/**
	 * Set by startWithAppKey and cleared by clear(); while it is null, getErrorReportStatus
	 * returns false and setAppBecomeBackground skips persisting the total time.
	 */
	public static Context mContext;
	private static final boolean DEBUG = true;
	private static AnalyticsAgent sAnalyticsAgent;
	private EUExEMM mEMM;
	private long  m_appBecomeActiveTime;
	/**
	 * Zero means the app has not yet gone to the background, so the first setAppBecomeActive skips
	 * the 30-minute restart check.
	 */
	private long  m_appBecomeBackgroundTime = 0;
	public int m_strategy;
	public int m_status = -1;
	private static boolean isErrorReport = true;
	/**
	 * At most one reporting thread is held here; startWithAppKey retargets it while it runs and
	 * otherwise replaces it.
	 */
	public static AnalyticsThread analyticsThread = null;
	/**
	 * Keyed by appId; each entry is a string "2;eventId;time;[attributes]".
	 */
	public static HashMap<String,ArrayList<String>> sShowViewListMap = new HashMap<String, ArrayList<String>>();
	/**
	 * Keyed by appId, then by "eventId;key".
	 */
	public static HashMap<String, HashMap<String, Event>> sEventMap = new HashMap<String, HashMap<String, Event>>();
	/**
	 * Each entry is {opener, name, start time, startType, windowType}; callers synchronize on the
	 * list itself, as does the matching end list of {name, endType, time}.
	 */
	public static List<String[]> startViewList = new ArrayList<String[]>();
	public static List<String[]> endViewList = new ArrayList<String[]>();
	/**
	 * Foreground seconds accumulated across sessions, persisted as "appTotalTime".
	 */
	private long m_currentAppTime;
	private String m_appStartTime;

	public String  certificatePsw = null;

	public static AnalyticsAgent  getInstance() {
		if (sAnalyticsAgent == null) {
			sAnalyticsAgent = new AnalyticsAgent();
		}
		return sAnalyticsAgent;
	}

	/**
	 * Keeps the first instance assigned and ignores later calls once one is held.
	 */
	public void setEUExEMMInstance(EUExEMM emm) {
		if(mEMM == null) {
			mEMM = emm;
		}
	}
	
	public EUExEMM getEUExEMMInstance() {
		return mEMM;
	}
	
	/**
	 * Calls finishWidget by reflection, first the (String, String, boolean) form with false, then
	 * the two-argument form if lookup or invocation of the first throws; if both fail, the
	 * failures are only logged.
	 */
	@SuppressWarnings("unchecked")
	public void finishWidget(String inResultInfo, String appId) {
		try  {
			LogUtils.i("EMM","finishWidget " + appId);
			Class[] finishWgtParamTypes = { String.class, String.class, boolean.class };
			Method finishWgt = mEMM.getClass().getMethod("finishWidget",
					finishWgtParamTypes);
			finishWgt.invoke(mEMM, inResultInfo, appId, false);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logDebugO(DEBUG, "finishWidget Exception: "+e.getClass().getName()+" " + e.getMessage());
			try {
				Class[] finishWgtParamTypes = { String.class, String.class };
				Method finishWgt = mEMM.getClass().getMethod("finishWidget",
						finishWgtParamTypes);
				finishWgt.invoke(mEMM, inResultInfo, appId);
			} catch (Exception ex) {
				ex.printStackTrace();
				LogUtils.logDebugO(DEBUG, "finishWidget Exception: "+e.getClass().getName()+" " + ex.getMessage());
			}
		}
	}

	/****
	 * Checks the RC4-encrypted app_sign resource against the current app identifier.
	 * @param context
	 * @return true -- app legal; false -- app illegal
	 */
	private boolean checkAppSign(Context context) {
		boolean isAppSignvalidity = false;
		// If the resource is missing, validity stays false and the error dialog is shown.
		String appSign = EUExUtil.getString("app_sign");
		LogUtils.o("sign: "+appSign);
		if(appSign != null){
			// The hex string is turned into bytes, RC4-decrypted with the package name as key, and
			// compared with the identifier from SignatureUtils.
			byte[] appSignBytes = HexConverter.HexStringToBinary(appSign);
			String appSignDecrypted = new String(RC4Encryption.os_decrypt(appSignBytes,
					appSignBytes.length, context.getPackageName()));
			LogUtils.o("de sign: "+appSignDecrypted);
			String curAppSign = SignatureUtils.getCurrentAppIdentifier(context);
			LogUtils.o("cur sign: "+curAppSign);
			if(curAppSign != null && appSignDecrypted != null && curAppSign.equals(appSignDecrypted)){
				isAppSignvalidity = true;
			}
		}

		if(!isAppSignvalidity){
			signatureError(context);
		}
		return isAppSignvalidity;
	}

	public void	startWithAppKey(Context context, boolean isStartReport, boolean isAutoReport) {
		LogUtils.i("EMM", "startWithAppKey isStartReport "+isStartReport);
		mContext = context;
		// Checks run in order: global switch, optional signature check, then the config flag; the
		// thread is started only when all pass.
		if(!EMMAgent.startReport){
			LogUtils.i("EMM", "EMM off");
			return;
		}

		if(EMMAgent.isCheckAppSign){
			if(!checkAppSign(context)){
				return ;
			}
		}

		if (!isStartReport) {
			LogUtils.logDebugO(DEBUG, "config.xml set widget AutoStartReport for false!");
			return;
		}

		// Keeps the first start time across later restarts.
		if(m_appStartTime == null){
			m_appStartTime = SystemTime.getNowTime();
		}
		m_strategy = -1;
		// A running thread is only pointed at the new context and flags, not restarted.
		if(analyticsThread != null && analyticsThread.isRunning()){
			analyticsThread.m_activity = context;
			analyticsThread.strategyStartReport = false;
			analyticsThread.setIsAutoReport(isAutoReport);
		}else{
			// A stopped thread is finished and replaced; AlterAnalyTime is started only when no
			// thread existed, that is on the first start or after clear().
			if (analyticsThread != null) {
				analyticsThread.finish();
				analyticsThread = null;
			}else{
				AlterAnalyTime.getInstance().start();
			}
			analyticsThread = new AnalyticsThread(context, this, EMMAgent.mam,EMMAgent.s_rootWgt,isAutoReport);
			analyticsThread.start();
		}

		// Runs on every start that passes the checks, whether the thread was reused or new.
		GrayRelease.checkGrayReleaseNewVersion(context,EMMAgent.s_rootWgt);
	}

	private final void signatureError(Context context){
		final Context c = context;
		// The dialog must be built on the main thread; it cannot be cancelled, and its only button
		// kills the process.
		Handler handler =  new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder dia = new AlertDialog.Builder(c);
				dia.setTitle(EUExUtil.getString("plugin_uexemm_warning_title"));
				dia.setMessage(EUExUtil.getString("plugin_uexemm_app_sign_error_msg"));
				dia.setCancelable(false);
				dia.setPositiveButton(EUExUtil.getString("plugin_uexemm_exit_app"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							android.os.Process.killProcess(android.os.Process
									.myPid());
						}
					});
				dia.create();
				dia.show();
			}
		});
	}

	public void clear(){
		if(analyticsThread != null){
			try{
				analyticsThread.finish();
				analyticsThread.interrupt();
				analyticsThread = null;
				mContext = null;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Runs even when no thread was held.
		AlterAnalyTime.finish();
	}

	public void initAppOnlineTime(){
		if(!EMMAgent.startReport){
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
		// Records activation only once; setAppBecomeActive overwrites it each time.
		if(m_appBecomeActiveTime == 0){
			m_appBecomeActiveTime = System.currentTimeMillis();
		}
		Log.d(TAG, "initAppOnlineTime=="+m_appBecomeActiveTime);
	}

	public void	setAppBecomeActive() {
		if(!EMMAgent.startReport){
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
		m_appBecomeActiveTime = System.currentTimeMillis();
		// Example: backgrounded at 1,000,000 ms and active again at 2,900,000 ms gives 1,900,000 >
		// 1,800,000, so reporting restarts through startWithAppKey with the stored context.
		if(m_appBecomeBackgroundTime != 0 && (m_appBecomeActiveTime-m_appBecomeBackgroundTime) > 30*60*1000){
			startWithAppKey(mContext, true, true);
		}
		Log.i(TAG, "setAppBecomeActive=="+m_appBecomeActiveTime);
	}

	public void	setAppBecomeBackground() {
		if(!EMMAgent.startReport){
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
		m_appBecomeBackgroundTime = System.currentTimeMillis();
		// Example: active at 1,000,000 ms and backgrounded at 1,125,500 ms adds 125 seconds;
		// integer division drops the half second.
		m_currentAppTime += ((m_appBecomeBackgroundTime-m_appBecomeActiveTime)/1000);

		if(mContext != null){
			SharedPrefUtils.putLong(mContext, "app", "appTotalTime",m_currentAppTime);
			Log.i(TAG, "setAppBecomeBackground m_currentAppTime  =="+m_currentAppTime);
		}
	}
	
	public void setStartView(String opener, String name, int startType, int windowType){
		if(!EMMAgent.startReport){
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
		String[] view = new String[5];
		// An empty opener becomes "application", and an empty name falls back to the opener value.
		view[0] = TextUtils.isEmpty(opener)?"application":opener;
		view[1] = TextUtils.isEmpty(name)?view[0]:name;
		view[2] = SystemTime.getNowTime();
		view[3] = String.valueOf(startType);
		view[4] = String.valueOf(windowType);
		LogUtils.d(TAG, "setStartView == "+opener+"=="+name);
		synchronized (startViewList) {
			startViewList.add(view);
		}
	}
	
	public void setEndView(String name, int endType){
		// An end record without a name is ignored.
		if(!EMMAgent.startReport || TextUtils.isEmpty(name)){
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
		String[] view = new String[3];
		view[0] = name;
		view[1] = String.valueOf(endType);
		view[2] = SystemTime.getNowTime();
		LogUtils.d(TAG, "setEndView == "+name);
		synchronized (endViewList) {
			endViewList.add(view);
		}
	}
	
	public static void setEvent(String appId, String inEventID, Map inAttriDict){
		if(!EMMAgent.startReport){
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
		ArrayList<String> m_showViewList = sShowViewListMap.get(appId);
		if (m_showViewList == null) {
			m_showViewList = new ArrayList<String>();
			sShowViewListMap.put(appId, m_showViewList);
		}
		synchronized (m_showViewList) {
			// Type code 2 marks a one-shot event; attributes are flattened by AnalyticsUtility.
			m_showViewList.add("2;" + inEventID +";" + SystemTime.getNowTime() + ";["+ AnalyticsUtility.getMapToString(inAttriDict)+"]");
		}
	}
	
	public static void beginEvent(String appId, String inEventID, String inKey,
			Map inAttriDict){
		if(!EMMAgent.startReport){
			return;
		}
		HashMap<String, Event> m_eventMap = sEventMap.get(appId);
		if (m_eventMap == null) {
			m_eventMap = new HashMap<String, Event>();
			sEventMap.put(appId, m_eventMap);
		}
		// The event id and key together form the map key, so the same event with different keys is
		// timed separately.
		Event event = m_eventMap.get(inEventID+";"+inKey);
		if (event == null) {
			event = new Event();
			m_eventMap.put(inEventID+";"+inKey, event);
		}
		// Type 3 marks a timed event; each begin restarts the timer, counts one more click and
		// replaces the attributes.
		event.m_type = 3;
		event.m_beginTime_int = System.currentTimeMillis();
		event.m_clickNum++;
		event.m_dict = AnalyticsUtility.getMapToString(inAttriDict);
	}
	
	public static void endEvent(String appId, String inEventID, String inKey) {
		if(!EMMAgent.startReport){
			return;
		}
		AlterAnalyTime.getInstance().fastAnalytics();
		HashMap<String, Event> m_eventMap = sEventMap.get(appId);

		if (m_eventMap != null) {
			// endEvent without a matching beginEvent does nothing.
			Event event = m_eventMap.get(inEventID+";"+inKey);
			if (event != null) {
				synchronized (m_eventMap) {
					// Example: begun at 5,000 ms and ended at 17,400 ms gives 12 seconds; the map
					// is then published to AnalyticsThread.sEventMap under the appId.
					event.m_totalTime = (System.currentTimeMillis()- event.m_beginTime_int) / 1000;
					m_eventMap.put(inEventID+";"+inKey, event);
					AnalyticsThread.sEventMap.put(appId, m_eventMap);
				}
			}
		}
	}
	
	public static void setErrorReport(boolean isTrue) {
		if(!EMMAgent.startReport){
			return;
		}
		// Kept in memory and persisted; getErrorReportStatus reads the persisted value and uses
		// the in-memory one only as the default.
		isErrorReport = isTrue;
		SharedPrefUtils.putBoolean(mContext, "app", "errorReport", isTrue);
	}
	
	/**
	 * Returns null when error reporting is off, and an empty string when no crash qualifies or any
	 * step throws.
	 */
	public String getError(){
		if(!getErrorReportStatus())return null; 
		String error = "";
		try {
			String packageName = mContext.getPackageName();
			String logContent = "";
			boolean hasPackageLine = false;
			boolean hasException = false;
			String errorTime = null;
		    ArrayList<String> commandLine = new ArrayList<String>();
		    commandLine.add("logcat");
		    commandLine.add("-d");
		    commandLine.add("-v");
		    commandLine.add("time");
		    commandLine.add("-s");
		    commandLine.add("AndroidRuntime:E");
		    commandLine.add("-p");
		    commandLine.add(packageName);
			// Dumps the current log once (-d) in time format, filtered to error lines of the
			// AndroidRuntime tag.
			Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
			BufferedReader bufferedReader = new BufferedReader(
			new InputStreamReader(process.getInputStream()),1024);
			String line = null;
			Time t = new Time();
			t.setToNow();
			line = bufferedReader.readLine();
			while (line != null) {  
				// Buffer separator lines are skipped.
				if(line.indexOf("------- beginning") > 0){
					line = bufferedReader.readLine();
			    	continue;
			    }
				// Prefixed lines have everything up to "):" removed; the first such line sets the
				// error time, e.g. a prefix "MM-DD hh:mm:ss.mmm" becomes "<year>-MM-DD hh:mm:ss"
				// using the current year.
				if(line.indexOf("):") > 0){
			    	int indx = line.indexOf(")");
			    	if(errorTime==null){
			    		int s = line.substring(0, indx).indexOf(".");
			    		errorTime = t.year + "-" + line.substring(0,s);
			    	}
			    	line = line.substring(indx+2);
			    }
				if(line.indexOf("thread attach failed")<0){
					logContent = logContent + line + '\n';
				}
				if(!hasException && line.toLowerCase().indexOf("exception") >= 0){
					hasException = true;
				}
				if(!hasPackageLine && line.indexOf(packageName) >= 0){
					hasPackageLine = true;
				}
				
    			line = bufferedReader.readLine();  
			}
			process.destroy();
			// A report is built only if some line mentions an exception and some line contains the
			// package name; the format is "5;time;versionName;model;Android release;{log}".
			if(logContent.length() > 0 && hasException && hasPackageLine){
				PackageManager pm = mContext.getPackageManager();
				try {
					PackageInfo pinfo = pm.getPackageInfo( mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
					
					error = "5" + ";" + errorTime + ";" + pinfo.versionName + ";" + android.os.Build.MODEL+";"+"Android "+android.os.Build.VERSION.RELEASE+";{"+logContent+"}";
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		
			// Clears the log buffer afterwards so the next call does not report the same crash
			// again.
			process = Runtime.getRuntime().exec("logcat -c");
			process.waitFor();
			process.destroy();
		} catch (Exception e) {
			
		}
		return error;
	}
	
	public boolean getErrorReportStatus(){
		if (mContext == null) {
			return false;
		}
		// The default isErrorReport starts as true, so reporting is on until turned off.
		return SharedPrefUtils.getBoolean(mContext, "app", "errorReport", isErrorReport);
	}
	
	
	
	/**
	 * Builds a semicolon-separated authorization record, type 4, followed by app, device, network,
	 * token and state fields in a fixed order that defines the record format. The total time and
	 * the app identifier are read through the static mContext, so they depend on startWithAppKey
	 * having set it.
	 */
	public static String getStartAuthorizeMsgEx(Context ctx, WWidgetData data) {
		StringBuilder statisticsBuilder = new StringBuilder();
		statisticsBuilder.append(4).append(";")// 用户授权
			.append(data.m_appId).append(";")
			.append(data.m_widgetName).append(";")
			.append(data.m_ver).append(";")
			.append(data.m_channelCode).append(";")// 渠道码
			.append(android.os.Build.MODEL).append(";")
			.append("Android ").append(android.os.Build.VERSION.RELEASE).append(";")
			.append(DeviceInfo.getDeviceId(ctx)).append(";")
			.append(DeviceInfo.getDeviceResolution(ctx)).append(";")
			.append(DeviceInfo.getMobileOperatorName(ctx)).append(";")
			.append(NetworkUtils.getNetName(ctx)).append(";")
			.append(SystemTime.getNowTime()).append(";")
			.append(EMMTokenUtils.getAppIdAppKeyMD5(data.m_appId, data.m_appkey)).append(";")
			.append(SharedPrefUtils.getLong(mContext, "app", "appTotalTime", 0L)).append(";")
			.append(DeviceInfo.getMacAddress(ctx)).append(";")
			.append(DeviceInfo.getSerialNumber()).append(";")
			.append(EMMTokenUtils.getDeviceToken(ctx,"app")).append(";")
			.append(EMMUtils.getManufacturerName()).append(";")
			.append(AnalyticsUtility.getReportAddress(ctx, data.m_appId)).append(";")
			.append(SignatureUtils.getCurrentAppIdentifier(mContext)).append(";")
			.append(SharedPrefUtils.getString(ctx, "app", "erased_data_flg", "false")).append(";")
			.append(EUtil.deviceBeRoot()?1:0);
		return statisticsBuilder.toString();
	}

}
