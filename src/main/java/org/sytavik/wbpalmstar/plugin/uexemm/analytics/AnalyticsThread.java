/*
 * Runs a background loop that verifies the app with a server at start-up and then collects and
 * uploads usage analytics. Each pass, run() picks a branch from the agent's m_strategy: -1 posts
 * the start-up verification and applies the reply (erase data, exit dialogs, push, upgrade,
 * disabled plugins and windows, report method), -2 only stores data offline, and 0 to 3 upload on
 * start, in real time, daily or on Wi-Fi. Unsent data is kept as one appended string in shared
 * preferences; getReportData reads and clears it, and saveReportData appends it again when an
 * upload does not return success. Between passes the thread waits on its own monitor for
 * INTERVAL_TIME, and the loop ends when mIsRun turns false or an exception escapes. The context
 * must be an Activity, because run() casts it to post work to the UI thread.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.platform.push.PushService;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AnalyticsThread extends Thread implements EMMConsts{

	private static final boolean DEBUG = true;
	public static final String TAG = "EMMAnalyticsThread";
	public static final int committed_audit = 1;
	public static final int uncommitted_audit = 0;
	public static final int bind = 2;
	public static final int notNet = 3;// 没有网络
	public static HashMap<String, HashMap<String, Event>> sEventMap = new HashMap<String, HashMap<String,Event>>();
	public static boolean dialogShow = false;
	/**
	 * Milliseconds each pass waits on this thread's monitor before the next strategy check; it is
	 * static, so one change affects every instance.
	 */
	public static int INTERVAL_TIME = 5000;
	/**
	 * Loop condition of run(). It is volatile because finish(), retryStartReport on the UI thread
	 * and isRunning() read or write it from other threads.
	 */
	private volatile boolean mIsRun;
	public Context m_activity = null;
	private String url_start = null;
	private String url_error = null;
	private String url_report = null;
	/**
	 * Set once the start strategy (0) has made its single upload; later passes under strategy 0
	 * only collect and store.
	 */
	public boolean strategyStartReport = false;
	private AnalyticsAgent analyticsAgent = null;
	/**
	 * Polled by the blocking showMAMFail(); the retry button clears it on the UI thread through
	 * retryStartReport, which is why it is volatile.
	 */
	private volatile boolean isMAMRun = false;
	/**
	 * True while an upgrade flow is in progress; run() waits on this object, with no timeout,
	 * while it stays set.
	 */
	private boolean isWaitingForUpdate = false;
	/**
	 * Counts consecutive empty verification replies; at RETRY_TIMES (3) the failure callback is
	 * sent instead of another retry.
	 */
	private int curRetryTimes = 0;
	private static final int RETRY_TIMES = 3;
	/**
	 * Cleared when the verification reply is empty so the normal start callback is skipped,
	 * because the retry path has its own failure callback.
	 */
	private boolean isCbWidgetStart = true;
	/**
	 * Self reference used by the UI-thread runnable in updateWidget, where a bare this would mean
	 * the runnable.
	 */
	private AnalyticsThread mAnalyticsThread = null;
	private WWidgetData mCurWData;
	private boolean isAutoReport;

	public AnalyticsThread(Context inActivity, AnalyticsAgent inAnalyticsAgent, boolean isMam, WWidgetData wData, boolean isAutoReport) {
		m_activity = inActivity;
		analyticsAgent = inAnalyticsAgent;
		this.isAutoReport = isAutoReport;
		// All three endpoints share one host resource; each request later appends a soft token to
		// the path.
		url_start = ResoureFinder.getInstance().getString(inActivity, "widget_startup_report_host") + "widgetStartup/postData/";
		url_error = ResoureFinder.getInstance().getString(inActivity, "widget_startup_report_host") + "anError/byFile/";
		url_report = ResoureFinder.getInstance().getString(inActivity, "widget_startup_report_host") + "anEvent/byFile/";
		mCurWData = wData;
		setName("AppCan-Analytics");
		mAnalyticsThread = this;
	}

	public boolean isRunning() {
		return mIsRun;
	}

	public void setIsAutoReport(boolean isAutoReport){
		this.isAutoReport = isAutoReport;
	}
	@Override
	public void run() {

		// The context is cast to Activity without a check, so a non-Activity context makes this
		// throw before the loop starts.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		((Activity) m_activity).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IPLocation.getIPLocation(m_activity, mCurWData.m_appId);
			}
		});
		// Unless a verification is already requested (-1), having no network switches to -2, which
		// only collects and stores data locally.
		if (-1 != analyticsAgent.m_strategy && !NetworkUtils.isNetworkAvailable(m_activity)) {
			analyticsAgent.m_strategy = -2;
		}
		mIsRun = true;
		try {
			while (mIsRun) {
				// Read on every pass but used only by the daily strategy (2); null means no upload
				// has succeeded yet.
				String time = getReportTime();
				switch (analyticsAgent.m_strategy) {
				// Offline mode: fresh data is appended to the stored buffer. The wait here is not
				// wrapped in its own try, so an interrupt ends the whole loop through the outer
				// catch.
				case -2:
					saveReportData(AnalyticsUtility.collectReportData(mCurWData));
					synchronized (this) {
						this.wait(INTERVAL_TIME);
					}
					break;
				case -1: {
					if (DEBUG) {
						LogUtils.i("EMM", "starting verify report: " + analyticsAgent.m_strategy);
					}
					String res;
					int code_step;
					isCbWidgetStart = true;
					JSONObject json = new JSONObject();
					json.put("status", "fail");
					// The callback code tells automatic verification (22) apart from a requested
					// one (23); the same code is used for success and failure.
					code_step = isAutoReport ? 22 : 23;
					String baseMsg = AnalyticsAgent.getStartAuthorizeMsgEx(m_activity, mCurWData);
					// The strategy is set to -2 before contacting the server, so any break or
					// failure below leaves the loop in offline collection; only a successful reply
					// sets the real report method.
					analyticsAgent.m_strategy = -2;
					// Verification proceeds when connection is not mandatory or a network exists;
					// otherwise the non-blocking network dialog is shown and the loop stops.
					if(!EMMAgent.isForceConnected || NetworkUtils.isNetworkAvailable(m_activity)){
						String url = url_start
								+ EMMTokenUtils.getSoftToken(m_activity, EMMAgent.s_rootWgt.m_appkey);
						res = EMMHttpClient.sendPostData(baseMsg, url, m_activity, mCurWData).getResult();

						// After the post, a rooted device with root checking on gets an exit
						// dialog, five seconds to read it, and then the process is killed.
						if (EMMAgent.checkRoot && EUtil.deviceBeRoot()) {// 验证root
							EmmDialog.showDialogExitApp(this, m_activity, EUExUtil.getString("plugin_uexemm_not_root_prompt"));
							Thread.sleep(5000);
							android.os.Process.killProcess(android.os.Process.myPid());
						}

						if (!TextUtils.isEmpty(res)) {
							try {
								AnalyticsUtility.saveWidgetReportResult(m_activity, mCurWData, res);
								EMMWidgetStatus emmStatus = EMMDataParser.parseStartReportJsonResult(res);
								// An unparseable reply stops the loop. The break here and below
								// leaves the switch, not the while, so the loop condition decides
								// whether another pass runs.
								if (emmStatus == null) { // 数据格式出错
									mIsRun = false;
									if (EMMAgent.isForceConnected) {
										EmmDialog.showDialogExitApp(this, m_activity, EUExUtil.getString("plugin_uexemm_network_error"));
									} else {
										if (DEBUG) {
											LogUtils.o("Verify Cancelled ===Error Network DataFormat");
										}
									}
									break;
								} else {
									// 用于删除app是,服务器返回要删除数据的标识eraseData,true表示要删除,false表示不删除
									// clearData==true时,表示清除数据,false或者无此字段值时,表示不用清除
									boolean clearData = "true".equals(emmStatus.eraseData);
									// For an erase command, the copyAssetsFinish flag is read
									// before the erase and written back after it, so that value
									// survives the wipe of the app data.
									if (clearData) {
										// 获取copyAssetsFinish的值,并保存起来
										boolean isCopyAssetsFinish = SharedPrefUtils.getBoolean(m_activity, "widgetOneConfig", "copyAssetsFinish", false);
										//退出程序前弹出一个dialog
										EmmDialog.showEraseDataDialog(m_activity,
												EUExUtil.getString("plugin_uexemm_erase_data_msg"));
										// 删除app下所有的数据：data，sandBox，widgetOne（小白盒）
										eraseCurAppData();
										SharedPrefUtils.putBoolean(m_activity, "widgetOneConfig", "copyAssetsFinish", isCopyAssetsFinish);
										SharedPrefUtils.putString(m_activity, "app", "erased_data_flg", "true");
										EUExEMM eUExEMMInstance = AnalyticsAgent.getInstance().getEUExEMMInstance();
										// Message 28 is posted with a 3000 ms delay. mIsRun is
										// left unchanged and the strategy stays at -2, so the loop
										// keeps running in offline collection.
										eUExEMMInstance.cbHandler.sendMessageDelayed(null, 28, 3000);
										break;
									} else {
										SharedPrefUtils.putString(m_activity, "app", "erased_data_flg", "false");
										// 保存服务器返回的相关信息
										AnalyticsUtility.saveWidgetStatus(m_activity, emmStatus, baseMsg, url, mCurWData);
										if (EMMAgent.isForceConnected) {// 必须执行控制流程（MAM验证成功）
											//服务器退出请求
											if ("error".equals(emmStatus.status)) {
												if(!TextUtils.isEmpty(emmStatus.info) && !emmStatus.info.equalsIgnoreCase("error")){
													EmmDialog.showDialogExitApp(this, m_activity, emmStatus.info);
												}else{
													EmmDialog.showDialogExitApp(this, m_activity, ResoureFinder.getInstance().getString(
															m_activity, "exit_message_appid"));
												}
												break;
											}
										} else {
											if (DEBUG){
												Log.w("EMM MainWidgetReport", "Verify Cancelled ===Error Network");
											}
										}
										// With push disabled in the plugin, "0" is stored, so the
										// PushService is started with type 0.
										if(!EMMAgent.widgetPush){//禁止使用push功能
											emmStatus.pushMes = "0";
										}
										// 服务器返回是否推送消息标志
										SharedPrefUtils.putString(m_activity, "saveData", "pushMes", emmStatus.pushMes);
										String localPushMes = SharedPrefUtils.getString(m_activity, "saveData", "pushMes", emmStatus.pushMes);
										// 保存服务器的推送标记
										int pushMesFlg = ("1".equals(emmStatus.pushMes) && "1".equals(localPushMes)) ? 1 : 0;
										Intent myIntent = new Intent(m_activity, PushService.class);
										myIntent.putExtra("type", pushMesFlg);
										m_activity.startService(myIntent);

										// The upgrade flow starts when updates are enabled, a URL
										// is given, and forceUpdate or needConfirm is anything
										// other than the exact string "false". For example, a null
										// forceUpdate with needConfirm "false" still qualifies.
										if(EMMAgent.appUpdate && !TextUtils.isEmpty(emmStatus.newAppUrl)
												&& (!"false".equals(emmStatus.forceUpdate) || !"false".equals(emmStatus.needConfirm))){
											if(EMMUtils.isShowUpgradePrompt(m_activity, isAutoReport)){
												isWaitingForUpdate = true;
												GrayRelease.saveGrayReleaseStrategyId(m_activity, emmStatus, mCurWData.m_appId);
												// Patch packages go through updateWidget only when
												// incremental update is enabled; any other package
												// type always shows the new-app dialog.
												if("patch".equals(emmStatus.pkgType)){
													if(EMMAgent.isIncreUpdate){
														try {
															// A missing config.xml is only logged; updateWidget
															// runs either way.
															if(!checkWidgetUpdateFiles()){
																LogUtils.o("checkWidgetUpdateFiles: Maybe this engineVersion doesn't support patchUpdate.");
															}
														} catch (Exception e) {
															LogUtils.logDebugO(true, "checkWidgetUpdateFiles Exception: " + e.getMessage());
															e.printStackTrace();
														}
														updateWidget(emmStatus, this);
													} else {
														LogUtils.o("emm patch updata, but isIncreUpdate is false!");
														isWaitingForUpdate = false;
													}
												}else{
													EmmDialog.showNewAppDialog(m_activity, emmStatus, this, mCurWData);
												}
												// 等待升级流程结束
												synchronized (this) {
													if (isWaitingForUpdate) {
														LogUtils.logDebugO(true, "waitingForWidgetUpdateFiles");
														wait();
													}
												}
											}
										}

										//服务器返回停用
										if (EMMAgent.widgetStatus && "000".equals(emmStatus.widgetStatus)) {
											if(!TextUtils.isEmpty(emmStatus.closeHints) && !emmStatus.closeHints.equalsIgnoreCase("error")){
												EmmDialog.showDialogExitApp(this, m_activity, emmStatus.closeHints);
											}else{
												EmmDialog.showDialogExitApp(this, m_activity, ResoureFinder.getInstance().getString(m_activity, "plugin_uexemm_suspend_server"));
											}
											break;
										}
										Log.i(TAG, "widgetstartreport finish");
										json.put("status", "success".equals(emmStatus.status) ? "ok" : "fail");
										// 禁用参数更新
										if(!EMMAgent.widgetParam){
											emmStatus.appParam = "";
										}
										SharedPrefUtils.putString(m_activity, "saveData", "appParam", emmStatus.appParam);
										// 禁用插件
										if (!TextUtils.isEmpty(emmStatus.widgetPlugins)) {
											try {
												JSONArray jsonArray = new JSONArray(emmStatus.widgetPlugins); // 服务器返回的插件信息
												if (EMMUtils.hasMemberInWWidgetData("disablePluginsList")) {
													for (int i = 0; i < jsonArray.length(); i++) {
														EMMAgent.s_rootWgt.disablePluginsList.add(
																jsonArray.getJSONObject(i).getString("name"));
													}
												} else {
													EMMAgent.s_rootWgt.disablePlugins = new String[jsonArray.length()];
													for (int i = 0; i < jsonArray.length(); i++) {
														EMMAgent.s_rootWgt.disablePlugins[i] =
																jsonArray.getJSONObject(i).getString("name");
													}
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											SharedPrefUtils.putString(m_activity, "saveData", "disablePlugins", emmStatus.widgetPlugins);
										}
										// 禁用窗口
										if (!TextUtils.isEmpty(emmStatus.widgetWnds)) {
											try {
												String[] windowNames = emmStatus.widgetWnds.split(",");// 服务器返回的窗口信息
												if (EMMUtils.hasMemberInWWidgetData("disableRootWindowsList")) {
													for (String winName : windowNames) {
														if (winName.contains(":")) {
															EMMAgent.s_rootWgt.disableSonWindowsList.add(winName.replaceAll(":", ""));
														} else {
															EMMAgent.s_rootWgt.disableRootWindowsList.add(winName);
														}
													}
												} else {
													StringBuilder rootBuilder = new StringBuilder();
													StringBuilder sonBuilder = new StringBuilder();
													for (String winName : windowNames) {
														if (winName.contains(":")) {
															sonBuilder.append(winName.replaceAll(":", ""));
															sonBuilder.append(",");
														} else {
															rootBuilder.append(winName);
															rootBuilder.append(",");
														}
													}
													// The trailing comma leaves no empty entry, because
													// String.split drops trailing empty strings: "main,"
													// becomes {"main"}. An array is replaced only when
													// that kind of name occurred.
													if (rootBuilder.length() > 0) {
														EMMAgent.s_rootWgt.disableRootWindows = rootBuilder.toString().split(",");
													}
													if (sonBuilder.length() > 0) {
														EMMAgent.s_rootWgt.disableSonWindows = sonBuilder.toString().split(",");
													}
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											SharedPrefUtils.putString(m_activity, "saveData", "disableWindows", emmStatus.widgetWnds);
										}

										// An empty report method defaults to 0, the start
										// strategy. A non-numeric value makes Integer.valueOf
										// throw, which the catch below turns into a stopped loop.
										if(TextUtils.isEmpty(emmStatus.reportMethod)){
											emmStatus.reportMethod = "0";
										}
										LogUtils.i("EMM", "status == " + emmStatus.status);
										analyticsAgent.m_status = 0;
										if (EMMAgent.widgetAnalytics) {
											analyticsAgent.m_strategy = Integer.valueOf(emmStatus.reportMethod);
											mIsRun = true;
										} else {
											mIsRun = false;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (DEBUG) {
									LogUtils.logDebugO(true, e.getMessage());
								}
								mIsRun = false;
								if (EMMAgent.isForceConnected) {
									showMAMFail();
								} else {
									if (DEBUG) {
										LogUtils.oe("Verify Cancelled ===Error Network: ", e);
									}
								}
							}
						} else {// 返回结果无响应
							isCbWidgetStart = false;
							mIsRun = false;
							if (DEBUG) {
								LogUtils.i("EMM", "startReport res == " + res);
								LogUtils.i(TAG, "retry times == " + curRetryTimes);
							}
							curRetryTimes++;
							if (curRetryTimes < RETRY_TIMES) {
								retryStartReport();
							} else {
								analyticsAgent.getEUExEMMInstance().cbHandler.send2Callback(json.toString(), code_step);
								if (EMMAgent.isForceConnected) {// 开启MAM激活（阻塞成功为继续）
									showMAMFail();
								} else {
									if (DEBUG) {
										LogUtils.w(TAG, "Verify Cancelled ===Error Network");
									}
								}
							}
						}

						// Reached only when no break occurred above. A pending error report is
						// posted to the error endpoint, and its reply is only logged.
						String stringError = analyticsAgent.getError();
						if (!TextUtils.isEmpty(stringError)) {
							res = AnalyticsHttpClient.sendPostData(stringError, url_error
									+ EMMTokenUtils.getSoftToken(m_activity, mCurWData.m_appkey), m_activity);
							if (DEBUG) {
								LogUtils.i("EMM", "error res == " + res);
							}
						}

						if(isCbWidgetStart){
							EUExEMM.EMMHandler mEmmHandler = analyticsAgent.getEUExEMMInstance().cbHandler;
							// Before the EMM plugin is initialized, the callback is queued in
							// initCbList instead of being sent.
							if (!EUExEMM.isEMMInit) {
								EUExEMM.initCbList.add(mEmmHandler.new CbHandlerInfo(json.toString(), code_step, mEmmHandler));
							} else {
								mEmmHandler.send2Callback(json.toString(), code_step);
							}
						}
					} else {
						// 强制联网但当前无网络
						showMAMFail(m_activity);
						mIsRun = false;
						break;
					}
					try {
						synchronized (this) {
							this.wait(INTERVAL_TIME);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				}
				case 0:
					// The first pass uploads only the stored data, not freshly collected data, and
					// a failed upload puts it back. With nothing stored, this pass waits twice,
					// once here and once below.
					if (!strategyStartReport) {
						if (DEBUG)
							LogUtils.i("AnalyticsThread", "REPORT_STRATEGY_START");
						String data = getReportData();
						if (TextUtils.isEmpty(data)) {
							try {
								synchronized (this) {
									this.wait(INTERVAL_TIME);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							String res = AnalyticsHttpClient.sendPostData(data, url_report
									+ EMMTokenUtils.getSoftToken(m_activity, EMMAgent.s_rootWgt.m_appkey), m_activity);
							saveReportData(data, res);
							if (DEBUG) {
								LogUtils.d("debug", "REPORT_STRATEGY_START res == " + res);
							}
						}
						strategyStartReport = true;
					} else {
						// After the start upload, fresh data is only appended to storage; passing
						// null as the reply always stores it.
						saveReportData(AnalyticsUtility.collectReportData(mCurWData), null);
					}
					try {
						synchronized (this) {
							this.wait(INTERVAL_TIME);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1: {
					Log.i("AnalyticsThread", "REPORT_STRATEGY_REALTIME");
					// Fresh and stored data are joined and posted on every pass. getReportData has
					// already cleared storage, so saveReportData re-appends the batch unless the
					// server returns success.
					String data = AnalyticsUtility.collectReportData(mCurWData) + getReportData();
					if (data != null && data.length() != 0) {
						String res = AnalyticsHttpClient.sendPostData(data, url_report
								+ EMMTokenUtils.getSoftToken(m_activity, EMMAgent.s_rootWgt.m_appkey), m_activity);
						saveReportData(data, res);
						if (DEBUG) {
							LogUtils.d("debug", "REPORT_STRATEGY_REALTIME res == " + res);
						}
						try {
							synchronized (this) {
								this.wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							synchronized (this) {
								this.wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				case 2: {
					Log.i("AnalyticsThread", "REPORT_STRATEGY_DAILY");
					String res = null;
					String data = AnalyticsUtility.collectReportData(mCurWData) + getReportData();
					if (data != null && data.length() != 0) {
						// With no saved report time, the batch is posted at once. This break skips
						// the wait below, so the next pass starts immediately and takes the time
						// branch if the upload succeeded.
						if (time == null) {
							res = AnalyticsHttpClient.sendPostData(data, url_report
									+ EMMTokenUtils.getSoftToken(m_activity, EMMAgent.s_rootWgt.m_appkey), m_activity);
							String status = saveReportData(data, res);
							if ("success".equals(status)) {// 是否上传成功,成功时保存上传时间
								setReportTime();
							}
							break;
						} else {
							String newTime = SystemTime.getNowTime();
							Date oldDate = new Date(time);
							Date newDate = new Date(newTime);
							// 上次上传时间与此时的时间相差24小时以上时,就上传所有的数据
							if (newDate.getTime() - oldDate.getTime() > 86400000L) {
								res = AnalyticsHttpClient.sendPostData(data, url_report
										+ EMMTokenUtils.getSoftToken(m_activity, EMMAgent.s_rootWgt.m_appkey), m_activity);
								String status = saveReportData(data, res);
								if ("success".equals(status)) {// 是否上传成功,成功时保存上传时间
									setReportTime();
								}
							} else {// 上次上传时间与此时的时间相差不足24小时时,就不上传,保存所有数据
								saveReportData(data);
							}

						}
						if (DEBUG) {
							LogUtils.d("debug", "REPORT_STRATEGY_DAILY res == " + res);
						}
						try {
							synchronized (this) {
								this.wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							synchronized (this) {
								this.wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				case 3: {
					Log.i("AnalyticsThread", "REPORT_STRATEGY_WIFI");
					String netName = NetworkUtils.getNetName(m_activity);
					// Uploads happen only on Wi-Fi, and after an upload on Wi-Fi the loop does not
					// wait. On any other network, fresh data is stored and the loop waits.
					if ("WIFI".equals(netName)) {
						String data = AnalyticsUtility.collectReportData(mCurWData) + getReportData();
						if (TextUtils.isEmpty(data)) {
							try {
								synchronized (this) {
									this.wait(INTERVAL_TIME);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							String res = AnalyticsHttpClient.sendPostData(data, url_report
									+ EMMTokenUtils.getSoftToken(m_activity, EMMAgent.s_rootWgt.m_appkey), m_activity);
							saveReportData(data, res);
							if (DEBUG) {
								LogUtils.d("debug", "REPORT_STRATEGY_WIFI res == " + res);
							}
						}
					} else {
						saveReportData(AnalyticsUtility.collectReportData(mCurWData), null);
						try {
							synchronized (this) {
								this.wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}

				default:
					try {
						synchronized (this) {
							this.wait(INTERVAL_TIME);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.oe("reportThreadException", e);
		}

	}

	/**
	 * Re-arms verification for the next loop pass. Clearing isMAMRun also releases a thread
	 * blocked in showMAMFail().
	 */
	private void retryStartReport() {
		analyticsAgent.m_strategy = -1;
		mIsRun = true;
		isMAMRun = false;
	}

	/**
	 * Stops the loop and saves the last collected data. A pass currently waiting still finishes
	 * its wait before the loop ends. m_activity is null afterwards, so this instance cannot be
	 * reused.
	 */
	public void finish() {
		mIsRun = false;
		saveReportData(AnalyticsUtility.collectReportData(mCurWData), null);
		m_activity = null;
		AnalyticsHttpClient.close();
	}

	public void killMyPid() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Non-blocking dialog for mandatory connection with no network. The parameter shadows the
	 * field; "continue" only dismisses the dialog, and exit kills the process.
	 */
	private void showMAMFail(final Context m_activity) {
		if (m_activity instanceof Activity) {
			Activity activity = (Activity) m_activity;
			Runnable showDialog = new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
					builder.setMessage(EUExUtil.getString("plugin_uexemm_network_error_msg"))
							.setTitle(EUExUtil.getString("plugin_uexemm_network_error_title"))
							.setCancelable(false)
							.setPositiveButton(EUExUtil.getString("plugin_uexemm_exit_app"),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											android.os.Process.killProcess(android.os.Process.myPid());
										}
									}).setNegativeButton(EUExUtil.getString("plugin_uexemm_continue"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).show();
				}
			};
			activity.runOnUiThread(showDialog);
		}
	}

	/**
	 * Shows the verification-failure dialog, then blocks the calling thread, polling once a
	 * second, until retry clears isMAMRun. Exit kills the process, so the caller never resumes in
	 * that case.
	 */
	private void showMAMFail(){
		if (m_activity instanceof Activity) {
			Activity activity = (Activity) m_activity;
			Runnable showDialog = new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
					builder.setMessage(EUExUtil.getString("plugin_uexemm_mamfail_msg"))
							.setTitle(EUExUtil.getString("plugin_uexemm_prompt_title"))
							.setCancelable(false)
							.setPositiveButton(EUExUtil.getString("plugin_uexemm_exit_app"),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											android.os.Process.killProcess(android.os.Process.myPid());
										}
									}).setNegativeButton(EUExUtil.getString("plugin_uexemm_retry"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											curRetryTimes = 0;
											retryStartReport();
										}
									}).show();
				}
			};
			activity.runOnUiThread(showDialog);
			if (!isMAMRun) {
				isMAMRun = true;
			}
			// 阻塞直到用户选择重试
			while (isMAMRun) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * True only when files/widget directly contains config.xml. A missing directory makes
	 * listFiles return null, which gives false.
	 */
	private boolean checkWidgetUpdateFiles(){
		boolean isExistConfigFile = false;
		String widgetDir = m_activity.getFilesDir().getAbsolutePath()
				+ File.separator + "widget";
		File file = new File(widgetDir);
		File[] fileList = file.listFiles();
		if (fileList != null) {
			try {
				for (int i = 0; i < fileList.length; i++) {
					if("config.xml".equals(fileList[i].getName())){
						isExistConfigFile = true;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isExistConfigFile;
	}

	/**
	 * Needs mIsRun and a newAppUrl. Force without confirm downloads the patch directly;
	 * needConfirm shows the dialog instead; with neither, the update flow ends at once.
	 */
	private void updateWidget(final EMMWidgetStatus emmStatus, final AnalyticsThread analyticsThread) {
		if(mIsRun && !TextUtils.isEmpty(emmStatus.newAppUrl)){
			final boolean forceUpdate = "true".equalsIgnoreCase(emmStatus.forceUpdate);
			final boolean needConfirm = "true".equalsIgnoreCase(emmStatus.needConfirm);
			if(forceUpdate && !needConfirm){
				//widget已停用时不再强制升级
				if(EMMAgent.widgetStatus && "000".equals(emmStatus.widgetStatus)){
					isWaitingForUpdate = false;
				} else {
					((Activity)m_activity).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AppUpgradeDialog(m_activity).downloadPatchPkg(m_activity, emmStatus, mCurWData, analyticsThread, null);
						}
					});
				}
			}else if(needConfirm && m_activity instanceof Activity){
				Activity activity = (Activity) m_activity;
				Runnable showDialog = new Runnable() {
					@Override
					public void run() {
						EmmDialog.showNewAppDialog(m_activity, emmStatus, mAnalyticsThread, mCurWData);
					}
				};
				activity.runOnUiThread(showDialog);
			}else{
				isWaitingForUpdate = false;
			}
		}
	}

	/**
	 * Three roots are handed to FileUtils.deleteFile, each with its lib and files/widget subpaths:
	 * the app's internal data directory, its external files parent, and the widget path.
	 */
	@SuppressLint("NewApi")
	private void eraseCurAppData() {
		String boxPath = m_activity.getFilesDir().getParent();
		String sdBoxPath = m_activity.getExternalFilesDir(null).getParent();
		String widgetonePath = mCurWData.m_widgetPath;
		Log.i(TAG, "eraseData path: " + boxPath);
		File sandboxFile = new File(boxPath);
		FileUtils.deleteFile(sandboxFile, boxPath, boxPath + "/lib", boxPath + "/files/widget");
		Log.i(TAG, "eraseData path: " + sdBoxPath);
		File sdBoxFile = new File(sdBoxPath);
		FileUtils.deleteFile(sdBoxFile, sdBoxPath, sdBoxPath + "/lib", sdBoxPath + "/files/widget");
		Log.i(TAG, "eraseData path: " + widgetonePath);
		File widgetoneFile = new File(widgetonePath);
		FileUtils.deleteFile(widgetoneFile, widgetonePath, widgetonePath + "/lib", widgetonePath + "/files/widget");
	}

	private void setReportTime() {
		// Stored as the text from SystemTime.getNowTime; the daily strategy parses it back with
		// new Date(String).
		SharedPrefUtils.putString(m_activity, "app", "reportTime", SystemTime.getNowTime());
	}

	private String getReportTime() {
		return SharedPrefUtils.getString(m_activity, "app", "reportTime", null);
	}

	/**
	 * Appends to the pending buffer: stored "a" plus new "b" gives "ab". Null or empty input is
	 * ignored.
	 */
	private void saveReportData(String data) {
		if (!TextUtils.isEmpty(data)) {
			String oldData = SharedPrefUtils.getString(m_activity, "app", "reportData", "");
			SharedPrefUtils.putString(m_activity, "app", "reportData", oldData+data);
			LogUtils.logDebug(true, "oldData + data == " + oldData + data);
		}
	}

	/**
	 * Returns the server's status, or null when the reply is empty or not JSON. The data is
	 * appended back to storage unless that status is exactly "success"; a reply without a status
	 * field throws JSONException and is stored too.
	 */
	private String  saveReportData(String data, String res) {
		String status = null;
		if (res != null && res.length() > 0) {
			try {
				JSONObject json = new JSONObject(res);
				status = json.getString("status");
				if (!"success".equals(status)) {// 是否上传成功,不成功时保存结果
					saveReportData(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				saveReportData(data);
			}
		} else {
			saveReportData(data);
		}
		return status;
	}

	/**
	 * Read-and-clear: the caller owns the returned batch and must store it again if the upload
	 * fails, which saveReportData(data, res) does.
	 */
	private String getReportData() {
		String data = SharedPrefUtils.getString(m_activity, "app", "reportData", "");
		SharedPrefUtils.putString(m_activity, "app", "reportData", "");
		return data;
	}
}
