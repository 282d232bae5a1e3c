/*
 * For one sub-widget, runs a background loop that first sends a startup report to the EMM server
 * and applies the returned status (erase data, forbid or suspend, update, stored parameters). It
 * then collects analytics on each pass and uploads or stores them according to the server's report
 * method. The constructor registers a receiver for update acknowledgements that can stop the loop.
 * The loop ends when isRun, cleared by replies and dialogs, or isRunning, cleared by stopSelf,
 * becomes false. Blocking prompts are posted to the UI thread while the worker polls for a button
 * tap, and a main-looper handler shows or hides a shared progress overlay.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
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

public class SubWidgetAnalyticsThread extends Thread implements EMMConsts{
	
	private  static final boolean DEBUG=true;
	private WWidgetData mCurWData;
	/**
	 * Loop flag written by the startup response handling and by dialog button handlers on the UI
	 * thread, and read by the worker thread, hence volatile.
	 */
	private volatile boolean isRun = true;
	/**
	 * Set before a blocking prompt; showDialog's polling loop keeps the worker thread parked until
	 * a button handler clears it.
	 */
	private volatile boolean isWait = false;
	/**
	 * Counts the silent retries already used after network failures; reset at the start of run and
	 * by the Retry button.
	 */
	private int curRetryTimes = 0 ;
	private static final int TYPE_FORBIDDEN = 0 ;
	private static final int TYPE_NETWORK_ERROR = 1 ;
	private static final int TYPE_NETWORKDATA_ERROR = 2;
	/**
	 * With 3, the first three network failures silently re-run the startup request and the fourth
	 * shows a dialog.
	 */
	private static final int MaxRetryTimes = 3 ;
	/**
	 * Nulled after unregistering, so onReceive and stopSelf never unregister it twice.
	 */
	private BroadcastReceiver mReceiver;
	/**
	 * Cleared only by stopSelf; the loop continues only while both isRun and isRunning are true.
	 */
	private boolean isRunning = true;
	/**
	 * Makes strategy 0 upload previously stored data just once per thread.
	 */
	private boolean strategyStartReport = false;
	public static final String TAG = "SubWidgetAnalyticsThread";
	/**
	 * Public and static, so a change alters the waits of every instance.
	 */
	public static int INTERVAL_TIME = 5000;
	public Context ctx ;
	private Dialog progressDialog;
	/**
	 * Loop state: -1 performs the startup request, -2 saves data locally, 0 to 3 are server report
	 * methods, and any other value only waits.
	 */
	private int m_strategy;
	private SubWidgetAnalyticsThread(){}
	private String url_start = null;
	private String url_report = null;
	
	 /**
	  * The receiver is registered here, before start is called, so it is live for the whole life
	  * of the thread; stopSelf or the first received intent unregisters it.
	  */
	 public SubWidgetAnalyticsThread(WWidgetData data, Context context){
		super("AppCan-SubWidgetAnalyticsThread");
		mCurWData = data;
		ctx = context;
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					try {
						String appId = intent.getStringExtra("appId");
						String type = intent.getStringExtra("type");
						LogUtils.i("SubWidgetAnalyticsThread", "SubWidgetAnalyticsThread OnReceive: " + appId + " " + type);
						// Only a "doUpdateWithConfirm" for this widget's appId stops the thread;
						// other appIds and types change nothing.
						if (intent != null && data.m_appId.equals(appId)) {
							if ("updateCancelled".equals(type)) {
								// do nothing
							} else if ("doUpdateWithConfirm".equals(type)) {
								stopSelf();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs after the first received intent whether or not it matched, so later
					// acknowledgements are not heard. When stopSelf ran just above, mReceiver is
					// already null and this is skipped.
					if (mReceiver != null) {
						ctx.unregisterReceiver(mReceiver);
						mReceiver = null;
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.sytavik.emm.widgetupdate.event.ack.action");
		// From API 33, dynamically registered receivers need an export flag; RECEIVER_NOT_EXPORTED
		// keeps out broadcasts from other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ctx.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.registerReceiver(mReceiver, filter);
		}
	}
	/**
	 * Synchronized so the receiver thread and the worker do not race on mReceiver. Clearing
	 * isRunning does not interrupt a wait; the loop stops at its next end-of-pass check.
	 */
	public synchronized void stopSelf() {
		if(mReceiver != null) {
			ctx.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		isRunning = false;
	}
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		((Activity) ctx).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				IPLocation.getIPLocation(ctx, mCurWData.m_appId);
			}
		});
		
		 curRetryTimes = 0;
		 // Both URLs share one host resource; the widget's soft token is appended on every
		 // request.
		 url_start = ResoureFinder.getInstance().getString(ctx, "widget_startup_report_host") + "widgetStartup/postData/";
		 url_report = ResoureFinder.getInstance().getString(ctx, "widget_startup_report_host") + "anEvent/byFile/";
		 // Starting at -1 makes the first pass perform the startup request.
		 m_strategy = -1;
		
		while (true) {
			
			switch (m_strategy) {
			case -2:
				AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId,
						AnalyticsUtility.collectReportData(mCurWData));
				break;
			case -1:
				// When a connection is required but there is no network, the prompt is shown and
				// isRun cleared, so the loop ends after its bottom wait.
				if(EMMAgent.isForceConnected && !NetworkUtils.isNetworkAvailable(ctx)) {
					showMAMFail(ctx);
					isRun = false;
					break;
				}
				// Switched to -2 before the request, so every early break below (failed call, bad
				// data, erase, forbidden) leaves the loop in local-save mode. Only the success
				// path at the end replaces it with the server's report method, and a network error
				// that showDialog retries sets it back to -1.
				m_strategy = -2;
				
				try {
					//获取应用需要用到的信息
					String url = url_start + EMMTokenUtils.getWidgetSoftToken(ctx, mCurWData.m_appkey).softToken;
					String reportDataStr = AnalyticsAgent.getStartAuthorizeMsgEx(ctx, mCurWData);
					String result = EMMHttpClient.sendPostData(reportDataStr, url,
							ctx, mCurWData).getResult();
					if (!TextUtils.isEmpty(result)) {
						AnalyticsUtility.saveWidgetReportResult(ctx, mCurWData,
								result);
						EMMWidgetStatus emmStatus = EMMDataParser
								.parseStartReportJsonResult(result);
						// An unparseable reply shows an Exit-only dialog that blocks until it is
						// tapped; isRun is already false, so the loop ends either way.
						if (emmStatus == null) {
							isRun = false;
							if (EMMAgent.isForceConnected) {
								showDialog(ctx,
										EUExUtil.getString("plugin_uexemm_network_error"),
										mCurWData, TYPE_NETWORKDATA_ERROR);
							} else {
								LogUtils.o("Verify Cancelled ===Error Network DataFormat");
							}
							break;
						}
						
						/**
						 * 判断是否要删除应用数据
						 */
						if ("true".equals(emmStatus.eraseData)) {
							//删除数据
							EmmDialog.showEraseDataDialog(ctx, EUExUtil.getString("plugin_uexemm_erase_data_msg"));
							eraseCurAppData();
							SharedPrefUtils.putString(ctx, "app", "erased_data_flg", "true");
							AnalyticsAgent.getInstance().getEUExEMMInstance().cbHandler.sendMessageDelayed(mCurWData.m_appId, 29, 3000);
							break;
						}
						// The erase flag is reset by every parsed reply that does not ask for
						// erasure.
						SharedPrefUtils.putString(ctx, "app", "erased_data_flg", "false");
						
						/**
						 * 保存应用状态
						 */
						AnalyticsUtility.saveWidgetStatus(ctx, emmStatus,
								reportDataStr, url, mCurWData);
						if (EMMAgent.isForceConnected) {
							// The forbidden dialog blocks until Exit, which clears isRun; the
							// break keeps strategy -2 for the final pass.
							if ("error".equalsIgnoreCase(emmStatus.status)) {
								if (TextUtils.isEmpty(emmStatus.info) || emmStatus.info.equalsIgnoreCase("error")) {
									//给出提示
									showDialog(
											ctx,
											ResoureFinder.getInstance().getString(ctx, "exit_message_appid"),
											mCurWData, TYPE_FORBIDDEN);
								}
								else {
									showDialog(ctx, emmStatus.info, mCurWData,
											TYPE_FORBIDDEN);
								}
								break;
							}
						} else {
							Log.w("EMM SubWidgetReport", "Verify Cancelled ===Error Network");
						}

						// When the app store plugin is present, the update decision goes out as a
						// broadcast limited to this package, and the answer comes back to the
						// constructor's receiver.
						if (EMMUtils.isAppStorePluginExist()) {
							Intent intent = new Intent(
									"org.sytavik.emm.widgetupdate.event.action");
							intent.putExtra("updateInfo", result); // 更新信息
							intent.putExtra("updateAppId", mCurWData.m_appId); // 当前应用信息
							intent.putExtra("isCheckAppStatus", EMMAgent.widgetStatus);
							intent.setPackage(ctx.getPackageName());
							ctx.sendBroadcast(intent);
							LogUtils.logDebug(DEBUG, "emm startUp result:" + result);
							// A confirmed forced update returns from run directly, skipping the
							// final stopSelf, so the receiver stays registered to hear the
							// acknowledgement.
							if (!TextUtils.isEmpty(emmStatus.newAppUrl)
									&& "true".equals(emmStatus.needConfirm)
									&& "true".equals(emmStatus.forceUpdate)) {
								LogUtils.i(TAG, "force updating sub widget, analytics thread stop!");
								// 强制更新
								return;
							}
						} else {
							// A widgetStatus of "000" with status checking enabled means the sub
							// app is suspended; the server's closeHints is shown unless it is
							// empty or "error".
							if (EMMAgent.widgetStatus && "000".equalsIgnoreCase(emmStatus.widgetStatus)) {
								if (!TextUtils.isEmpty(emmStatus.closeHints) && !emmStatus.closeHints.equalsIgnoreCase("error")) {
									// 给出提示
									showDialog(ctx, emmStatus.closeHints,
											mCurWData, TYPE_FORBIDDEN);
								} else {
									showDialog(
											ctx,
											EUExUtil.getString("plugin_uexemm_sub_app_suspend_service"),
											mCurWData, TYPE_FORBIDDEN);
								}
							}
						}
						// With parameters disabled, an empty string is stored, so an earlier
						// appParam is overwritten rather than kept.
						if (!EMMAgent.widgetParam) {
							emmStatus.appParam = "";
						}
						SharedPrefUtils.putString(ctx, "saveData"+mCurWData.m_appId, "appParam", emmStatus.appParam);
						// Plugin and window lists are stored only when non-empty, so an empty
						// reply leaves the earlier lists in place.
						if (!TextUtils.isEmpty(emmStatus.widgetPlugins)) {
							SharedPrefUtils.putString(ctx, "saveData"+mCurWData.m_appId, "disablePlugins", emmStatus.widgetPlugins);
						}
						if (!TextUtils.isEmpty(emmStatus.widgetWnds)) {
							SharedPrefUtils.putString(ctx, "saveData"+mCurWData.m_appId, "disableWindows", emmStatus.widgetWnds);
						}
						if (EMMAgent.widgetAnalytics) {
							// reportMethod becomes the next strategy. A null or non-numeric value
							// throws NumberFormatException, which the catch below treats as a
							// network failure while m_strategy stays -2.
							m_strategy = Integer.valueOf(emmStatus.reportMethod);
							isRun = true;
						} else {
							// With analytics disabled, the loop ends after this pass.
							isRun = false;
						}
					} else {
						if (EMMAgent.isForceConnected) {
							// 给出提示：MAM服务器无响应
							showDialog(ctx,
									EUExUtil.getString("plugin_uexemm_mamfail_msg"),
									mCurWData, TYPE_NETWORK_ERROR);
						} else {
							Log.w("EMM SubWidgetReport", "Verify Cancelled : Error Network");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.logDebugO(DEBUG, "EMM SubWidgetReport " + e.getMessage());
					if (EMMAgent.isForceConnected) {
						showDialog(ctx,
								EUExUtil.getString("plugin_uexemm_mamfail_msg"),
								mCurWData, TYPE_NETWORK_ERROR);
					} else {
						Log.w("EMM SubWidgetReport", "Verify Cancelled : Error Network");
					}
				}

				// Together with the bottom wait, this makes startup attempts about 10 s apart, so
				// three silent retries take roughly 30 s before the dialog appears.
				try {
					synchronized (this) {
						wait(INTERVAL_TIME);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			case 0:
				// Only the first pass uploads stored data; every later pass only collects and
				// saves locally.
				if (!strategyStartReport) {
					Log.i("subWidgetReportThread", "REPORT_STRATEGY_START");
					String start_reportData = AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
					if (TextUtils.isEmpty(start_reportData)) {
						try {
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						String start_res = AnalyticsHttpClient.sendPostData(start_reportData, url_report
								+ EMMTokenUtils.getWidgetSoftToken(ctx, mCurWData.m_appkey).softToken, ctx);
						AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId,
								start_reportData, start_res);
					}
					// Set even when nothing was stored, so no upload happens on later passes.
					strategyStartReport = true;
				} else {
					AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId,
							AnalyticsUtility.collectReportData(mCurWData), null);
				}

				try {
					synchronized (this) {
						wait(INTERVAL_TIME);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 1:
				LogUtils.i("subWidgetReportThread", "REPORT_STRATEGY_REALTIME");

				// Fresh and stored data are joined, and every pass uploads them and passes the
				// server response to saveReportData.
				String reportData = AnalyticsUtility
						.collectReportData(mCurWData)
						+ AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);

				if (reportData == null || reportData.length() == 0) {
					try {
						synchronized (this) {
							wait(INTERVAL_TIME);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
					break;
				}

				String res = AnalyticsHttpClient.sendPostData(reportData, url_report
						+ EMMTokenUtils.getWidgetSoftToken(ctx, mCurWData.m_appkey).softToken, ctx);
				AnalyticsUtility.saveReportData(ctx,
						mCurWData.m_appId, reportData, res);

				LogUtils.d("debug", "REPORT_STRATEGY_REALTIME res == " + res);

				try {
					synchronized (this) {
						wait(INTERVAL_TIME);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			case 2:
				Log.i("subWidgetReportThread", "REPORT_STRATEGY_DAILY");

				String reportTime = AnalyticsUtility.getReportTime(ctx,
						mCurWData.m_appId);
				String result = null;
				String daily_reportData = AnalyticsUtility
						.collectReportData(mCurWData)
						+ AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);

				if (daily_reportData == null || daily_reportData.length() == 0) {
					try {
						synchronized (this) {
							wait(INTERVAL_TIME);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
					break;
				}

				// With no recorded report time, the upload happens at once. The time is set only
				// when saveReportData returns "success", so a failed upload is retried on the next
				// pass.
				if (reportTime == null) {
					result = AnalyticsHttpClient.sendPostData(daily_reportData,
							url_report
									+ EMMTokenUtils.getWidgetSoftToken(
											ctx, mCurWData.m_appkey).softToken, ctx);
					String status = AnalyticsUtility
							.saveReportData(ctx, mCurWData.m_appId,
									daily_reportData, result);
					if ("success".equals(status))
						AnalyticsUtility
								.setReportTime(ctx, mCurWData.m_appId);
					// This break skips the in-case wait, so only the bottom wait follows.
					break;
				} else {
					String nowTime = SystemTime.getNowTime();
					// Both times are parsed from strings with the Date(String) constructor; diff
					// is in milliseconds.
					Date dateOld = new Date(reportTime);
					Date dateNow = new Date(nowTime);
					long diff = dateNow.getTime() - dateOld.getTime();
					// 1000*60*60*24 = 86,400,000 ms. A last report 25 h ago gives 90,000,000 and
					// uploads, while 23 h gives 82,800,000 and only saves locally.
					if (diff > 1000 * 60 * 60 * 24) {
						result = AnalyticsHttpClient.sendPostData(daily_reportData,
								url_report
										+ EMMTokenUtils.getWidgetSoftToken(
												ctx, mCurWData.m_appkey).softToken, ctx);
						String status = AnalyticsUtility.saveReportData(ctx,
								mCurWData.m_appId, daily_reportData, result);
						if ("success".equals(status))
							AnalyticsUtility.setReportTime(ctx,
									mCurWData.m_appId);
					} else {
						AnalyticsUtility
								.saveReportData(ctx, mCurWData.m_appId,
										daily_reportData);
					}
				}
				LogUtils.d("debug", "REPORT_STRATEGY_DAILY res == " + result);
				
				try {
					synchronized (this) {
						wait(INTERVAL_TIME);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			case 3:
				Log.i("subWidgetReportThread", "REPORT_STRATEGY_WIFI");
				String appId = mCurWData.m_appId;
				String netName = NetworkUtils.getNetName(ctx);
				String rt = null;
				// Upload happens only when getNetName returns exactly "WIFI". Otherwise fresh data
				// is saved with a null response, so data builds up until a Wi-Fi pass.
				if ("WIFI".equals(netName)) {
					String wifi_reportData = AnalyticsUtility
							.collectReportData(mCurWData)
							+ AnalyticsUtility.getReportData(ctx, appId);

					if (TextUtils.isEmpty(wifi_reportData)) {
						try {
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						break;
					}
					rt = AnalyticsHttpClient.sendPostData(wifi_reportData,
							url_report
									+ EMMTokenUtils.getWidgetSoftToken(
											ctx, mCurWData.m_appkey).softToken, ctx);
					AnalyticsUtility.saveReportData(ctx, appId,
							wifi_reportData, rt);
					LogUtils.d("debug", "REPORT_STRATEGY_WIFI res == " + rt);

				} else {
					String wifi_collect_reportData = AnalyticsUtility
							.collectReportData(mCurWData);
					AnalyticsUtility.saveReportData(ctx, appId,
							wifi_collect_reportData, null);
					try {
						synchronized (this) {
							wait(INTERVAL_TIME);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
				break;
			// Unknown report methods just wait, and the loop continues.
			default:
				try {
					synchronized (this) {
						wait(INTERVAL_TIME);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
			// Runs on every pass, including -2 saves, and then the exit condition is checked.
			try {
				synchronized (this) {
					wait(INTERVAL_TIME);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!(isRun && isRunning))
				break;
		}
		// Reached after a normal loop exit but not after the forced-update return.
		stopSelf();
	}
	
	/**
	 * Bound to the main looper, so dialog work runs on the UI thread whoever sends the message;
	 * only messages 0 and 4 change state.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0 :
				// Message 0 re-enables the overlay and shows it.
				dialogStatus = true;
				isRun = true;
				initProgressDialog();
				LogUtils.i("EMM", "case0");
				break;
			case 1 : 
				LogUtils.i("EMM", "case1");
		
				break;
			case 2 :

				LogUtils.i("EMM", "case2");
				break;
			case 4 : 
				// Message 4 clears dialogStatus, so initProgressDialog shows nothing until message
				// 0 arrives again.
				dialogStatus = false;
					if(progressDialog !=null) {
						progressDialog.dismiss();
					}
					LogUtils.i("EMM", "case4");
				break;
			case 5 :	
				LogUtils.i("EMM", "case5");
			}
		}
		
	};
	/**
	 * Static, so shared by every instance of this thread.
	 */
	public static boolean  dialogStatus = true ;
	public static boolean dialogShow = false;
	/**
	 * Shows the overlay only when both static flags are true. The dialog is built once, reused
	 * afterwards, and shown at 80% opacity.
	 */
	public void initProgressDialog(){
		LogUtils.i("SubWidgetAnalyticsThread", "initProgressDialog");
		if(dialogShow && dialogStatus) {
			String showText = EUExUtil.getString("plugin_emm_progressbar_hint");
	        if(progressDialog == null){
				LayoutInflater inflater = LayoutInflater.from(ctx);
				View view = inflater.inflate(EUExUtil.getResLayoutID("plugin_emm_shieldlayer_layout"), null);
				
				TextView text = (TextView) view.findViewById(EUExUtil.getResIdID("mam_progress_dialog_text"));
				text.setText(showText);
				
				System.out.println("initProgressDialog===============");
				progressDialog = new MyDialog(ctx);
				progressDialog.setContentView(view);
				Window window = progressDialog.getWindow();
				WindowManager.LayoutParams layoutParams = window.getAttributes();
				layoutParams.alpha=0.8f;
				window.setAttributes(layoutParams);
				// Back can dismiss it; message 4 also dismisses it.
				progressDialog.setCancelable(true);
			}
			progressDialog.show();
		} else {
			LogUtils.i("SubWidgetAnalyticsThread", "closeProgressDialog");
		}
	}
	
	/**
	 * Hides the overlay through message 4, then posts a non-cancelable alert. Unlike showDialog,
	 * it does not wait for a tap, and nothing is shown if the context is not an Activity.
	 */
	public void showMAMFail(Context m_activity){
		handler.sendEmptyMessage(4);
		if(m_activity instanceof Activity){
			Activity activity = (Activity) m_activity;
			Runnable showDialog = new Runnable(){	
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							m_activity);
					builder.setMessage(EUExUtil.getString("plugin_uexemm_network_error_msg"))
							.setTitle(EUExUtil.getString("plugin_uexemm_network_error_title"))
							.setCancelable(false)
							.setPositiveButton(
									EUExUtil.getString("plugin_uexemm_exit_sub_app"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Exit finishes the widget, passing the error title as
											// its text.
											AnalyticsAgent
													.getInstance()
													.finishWidget(
															EUExUtil.getString("plugin_uexemm_network_error_title"),
															mCurWData.m_appId);
										}
									})
							.setNegativeButton(
									EUExUtil.getString("plugin_uexemm_continue"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
											if(progressDialog !=null)
											progressDialog.dismiss();
										}
									}).show();
				}
			};
			activity.runOnUiThread(showDialog);
		}
		
	}
	
	/**
	 * Network errors are retried silently up to the limit; other types, or exhausted retries, post
	 * a dialog and block the calling thread until a button is tapped.
	 */
	private void showDialog(Context m_activity, String text, WWidgetData data, int type) {

		LogUtils.i("EMM", "retry times == "+curRetryTimes);
		
		// For example, failures one to three raise the count to 1, 2 and 3 and return at once; the
		// fourth finds 3, which is not below the limit, and shows the dialog.
		if(type == TYPE_NETWORK_ERROR && curRetryTimes < MaxRetryTimes){
			curRetryTimes ++;
			isRun = true ;
			m_strategy = -1;
			return ;
		}
		
		// Set before the Activity check; with a non-Activity context, no polling loop runs and the
		// method returns at once.
		isWait = true;
		if (m_activity instanceof Activity) {
			Activity activity = (Activity) m_activity;
			Runnable showDialog = new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							m_activity);
					builder.setTitle(EUExUtil.getString("plugin_uexemm_prompt_title"))
							.setMessage(text)
							.setCancelable(false)
							.setPositiveButton(
									EUExUtil.getString("plugin_uexemm_exit_sub_app"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
											AnalyticsAgent.getInstance().finishWidget( text, data.m_appId);
											isWait = false;
											isRun = false;
										}
									});
					// Only network errors get a Retry button; forbidden and bad-data prompts offer
					// only Exit.
					if (type == TYPE_NETWORK_ERROR) {
						builder.setNegativeButton(
								EUExUtil.getString("plugin_uexemm_retry"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Retry restores strategy -1 and resets the count, giving
										// three more silent retries.
										m_strategy = -1;
										isWait = false;
										isRun = true;
										curRetryTimes = 0 ;
										dialog.dismiss();
										
									}
								});
					}
					builder.show();
				}
			};
			activity.runOnUiThread(showDialog);
			// Polls every second on the calling thread. This must not be the main thread, because
			// the dialog is posted there and could never appear while it is blocked.
			while (isWait) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 擦除当前应用数据
	 */
	private void eraseCurAppData() {
		// The app directory is built from the SD card root and the appId.
		String path = BUtility.getSdCardRootPath() + "widgetone/apps/" + mCurWData.m_appId;
		Log.i(TAG, "eraseData path: " + path);
		File appFile = new File(path);
		// deleteFile receives the app directory together with its lib and widget subpaths.
		FileUtils.deleteFile(appFile, path, path + "/lib", path + "/widget");

	}
}
