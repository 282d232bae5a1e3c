/*
 * Downloads a widget patch file in the background, resuming from a byte offset, and writes it to a
 * cache file. It shows percentage progress in the upgrade dialog. The caller passes the URL and,
 * optionally, the bytes already downloaded and the expected total. When the task ends, the offsets
 * are saved for a resume. On success the dialog is closed, the analytics thread is woken, the
 * patch is installed, and a JSON result goes to the plugin callback. On failure the dialog shows
 * an error state and the gray-release strategy is released.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class WidgetPatchDownloadTask extends AsyncTask<Object, Integer, Object> implements EMMConsts{

    private static final boolean DEBUG = true;
    /**
     * Result codes returned from doInBackground. UNKNOWN_ERROR stays in place on an exception or a
     * cancel.
     */
    private static final int SUCCESS = 0;
    private static final int NETWORK_ERROR = 1;
	private static final int UNKNOWN_ERROR = -1;
    
    private Context mContext;
    /**
     * Byte counts for the whole file and for the part written so far, carried between attempts
     * through the task parameters and EMMUtils.updateInfo.
     */
    private int mTotalSize = 0;
    private int mDownloaded = 0;
    private String url = null;
    private AnalyticsThread analyticsThread;
    private AppUpgradeDialog mAppUpgradeDialog;
	private boolean forceUpdate = true;
	private boolean needConfirm = true;
    private EMMWidgetStatus emmStatus;

    
    public WidgetPatchDownloadTask(Context context, EMMWidgetStatus emmStatus, AnalyticsThread analyticsThread,
	    AppUpgradeDialog mAppUpgradeDialog, WWidgetData mWidgetData) {
	mContext = context;
	this.analyticsThread = analyticsThread;
	// Boolean.valueOf yields true only for "true" in any case, so a null field turns these flags
	// false.
	forceUpdate = Boolean.valueOf(emmStatus.forceUpdate);
	needConfirm = Boolean.valueOf(emmStatus.needConfirm);
	this.mAppUpgradeDialog = mAppUpgradeDialog;
	this.emmStatus = emmStatus;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object... params) {
	int resCode = UNKNOWN_ERROR;
	url = (String) params[0];
	// With three parameters, positions 1 and 2 are the Integer byte counts downloaded and total
	// from an earlier attempt.
	if (params.length == 3) {
	    mDownloaded = (Integer) params[1];
	    mTotalSize = (Integer) params[2];
	}
	// Counts of 1000 and 1000 mean the file is already complete, so SUCCESS is returned without a
	// request. Counts of 0 and 0 still download.
	if (mDownloaded==mTotalSize && mDownloaded!=0) {
	    resCode = SUCCESS;
	} else {
	    InputStream is = null;
	    RandomAccessFile raf = null;
	    try {
		HttpGet httpGet = new HttpGet(url);
	        LogUtils.o("updatePatch url: " + url + " mDownloaded: " + mDownloaded + " mTotalSize:" + mTotalSize);
		HttpClient client = null;

		if (url != null && url.startsWith("http://")) {
		    client = new DefaultHttpClient();
		} else {
			client = AnalyticsHttpClient.getAnalyticsHttpClientEx(mContext);
		}

		// Connection timeout in milliseconds.
		client.getParams().setParameter("http.connection.timeout", 5000);
		// Asks the server to send only from the saved offset onward: an offset of 2048 gives
		// "bytes=2048-".
		httpGet.setHeader("RANGE", "bytes=" + mDownloaded + "-");
		HttpResponse response = client.execute(httpGet);
		int responseCode = response.getStatusLine().getStatusCode();
		LogUtils.o("updatePatch responseCode: " + responseCode);
		// 206 is the reply to a range request and 200 a full body; any other status returns
		// NETWORK_ERROR without touching the file.
		if (responseCode != 200 && responseCode != 206) {
		    resCode = NETWORK_ERROR;
		} else {
		    // Without Content-Range, the server sent the whole file, so the offset resets to 0 and
		    // writing restarts at the file's start.
		    Header head = response.getFirstHeader("Content-Range");
		    if (head != null) {
				LogUtils.o(head.getName() + " = " + head.getValue());
		    } else {
			mDownloaded = 0;
			LogUtils.o("Server doesn't support Resuming Broken Transfer!");
		    }
		    String tempPath = EMMUtils.getExternalCacheDir(url);
		    raf = new RandomAccessFile(tempPath, "rw");
		    long contentLength = response.getEntity().getContentLength();
		    // An unknown length is reported as a negative number; progress and mDownloaded are
		    // then not advanced while writing.
		    boolean isSupportBreakPoint = contentLength > 0;

		    // The total is the remaining length plus what was already saved: 3000 new bytes after
		    // 2048 saved gives 5048.
		    mTotalSize = (int) contentLength;
		    mTotalSize += mDownloaded;
		    LogUtils.logDebugO(DEBUG, "updatePatch mTotalSize: " + mTotalSize);

		    is = response.getEntity().getContent();

		    byte[] buffer = new byte[4096];
		    int actualSize;
		    long downloaded = mDownloaded;
		    // Writing starts at the saved offset, so new bytes follow the part already on disk.
		    raf.seek(downloaded);
		    while (!isCancelled() && (actualSize = is.read(buffer)) != -1) {
			if (isCancelled()) {
			    break;
			}
			raf.write(buffer, 0, actualSize);
			if (isSupportBreakPoint) {
			    downloaded += actualSize;
			    mDownloaded = (int) downloaded;
			    // With 2524 of 5048 bytes written, progress is 50.
			    publishProgress((int) (((float) mDownloaded / mTotalSize) * 100));
			}
		    }
		    LogUtils.o("updatePatch downloaded: " + downloaded);
		    // On cancel, the offsets are saved for a later resume and resCode stays UNKNOWN_ERROR.
		    if (isCancelled()) {
			EMMUtils.updateInfo(mContext, url, mTotalSize, mDownloaded);
		    } else {
			resCode = SUCCESS;
		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
		LogUtils.oe("updatePatchPkg", e);
	    } catch (OutOfMemoryError err) {
		err.printStackTrace();
	    } finally {
		if (is != null) {
		    try {
			is.close();
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		}
		if (raf != null) {
		    try {
			raf.close();
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		}
	    }
	}
	return resCode;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
		// Progress appears only when confirmation is needed, which is the only case this class
		// uses the dialog for.
		if (needConfirm) {
		    mAppUpgradeDialog.setProgress(values[0]);
		}
    }

    @Override
    protected void onCancelled(Object result) {
	if (result != null && isCancelled()) {
	    LogUtils.o("on user cancelled download patch");
	}
    }

    @Override
    protected void onPostExecute(Object result) {
	if (result != null) {
	    // The offsets are saved before the branch, so both success and failure record the final
	    // counts.
	    EMMUtils.updateInfo(mContext, url, mTotalSize, mDownloaded);
	    if (isCancelled()) {
		LogUtils.o("user cancelled download patch");
	    } else {
		try {
			int res = (Integer) result;
			if (res == SUCCESS) {
				if (needConfirm) {
					mAppUpgradeDialog.dismiss();
				}
				if (null != analyticsThread) {
					// notify must be called while holding the object's monitor, and it wakes one
					// thread waiting on analyticsThread.
					synchronized (analyticsThread) {
						analyticsThread.notify();
					}
				}
				LogUtils.o("download patch completed");
				WidgetPatchUpgradeMgr wPatchUpgradeMgr = new WidgetPatchUpgradeMgr(mContext);
				wPatchUpgradeMgr.installWidgetPatch(mContext);
				LogUtils.logDebugO(DEBUG, "installWidgetPatch completed");
				String updateResultString = "";
				try {
				// For example: {"status":"ok","msg":"","forceUpdate":true,"needConfirm":false}.
				updateResultString = new JSONStringer().object().key("status")
					.value("ok").key("msg").value("").key("forceUpdate").value(forceUpdate)
							.key("needConfirm").value(needConfirm).endObject().toString();
				} catch (JSONException e) {
				  e.printStackTrace();
				}
				// Sent with code 20. If building the JSON failed, the empty string is sent.
				AnalyticsAgent.getInstance().getEUExEMMInstance().cbHandler.send2Callback(updateResultString, 20);
			} else {
				if (needConfirm) {
					AppUpgradeDialog.UpdateDialogUIConfig config = new AppUpgradeDialog.UpdateDialogUIConfig();
					config.forceUpdate = forceUpdate;
					config.msg = EUExUtil.getString("plugin_uexemm_problems_msg");
					config.pkgType = "patch";
					// Puts the dialog into state 2 with the download-problem message, keeping the
					// force-update flag so the dialog can adjust its choices.
					mAppUpgradeDialog.updateDialogUI(2, config);
				}
				// Asks the server to release the strategy. A reply of "ok" deletes its stored
				// records.
				GrayRelease.freeGrayReleaseVersion(mContext, EMMAgent.s_rootWgt, emmStatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.oe("UpdateWidgetAsyncTask", e);
		}
	}
	}
    }
}
