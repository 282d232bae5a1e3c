package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp.WidgetPatchDownloadTask;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The patch download and the progress it shows when the server asks for confirmation.
 */
public class AppUpgradeDialog extends ProgressDialog {

	public static class UpdateDialogUIConfig {
		public boolean forceUpdate;
		public String msg;
		public String pkgType;
	}

	private final Context mContext;
	private EMMWidgetStatus mEmmStatus;
	private WWidgetData mWData;
	private AnalyticsThread mAnalyticsThread;

	public AppUpgradeDialog(Context context) {
		super(context);
		mContext = context;
		setProgressStyle(STYLE_HORIZONTAL);
		setMax(100);
		setCancelable(false);
		setMessage(EUExUtil.getString("plugin_uexemm_downloading"));
	}

	/**
	 * Downloads the patch at newAppUrl from where the kept progress of that URL stops. config, when
	 * given, holds the message shown while it downloads.
	 */
	public void downloadPatchPkg(Context context, EMMWidgetStatus emmStatus, WWidgetData wData,
			AnalyticsThread analyticsThread, UpdateDialogUIConfig config) {
		mEmmStatus = emmStatus;
		mWData = wData;
		mAnalyticsThread = analyticsThread;
		if (config != null && !TextUtils.isEmpty(config.msg)) {
			setMessage(config.msg);
		}
		if (Boolean.valueOf(emmStatus.needConfirm)) {
			show();
		}
		int[] kept = EMMUtils.getDownloadInfo(context, emmStatus.newAppUrl);
		new WidgetPatchDownloadTask(context, emmStatus, analyticsThread, this, wData)
				.execute(emmStatus.newAppUrl, kept[0], kept[1]);
	}

	/**
	 * what 2, a failed download: config.msg with a retry and, unless the update is forced, a close
	 * that ends the update flow.
	 */
	public void updateDialogUI(int what, UpdateDialogUIConfig config) {
		if (what != 2) {
			return;
		}
		dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setTitle(EUExUtil.getString("plugin_uexemm_prompt_title"))
				.setMessage(config.msg)
				.setCancelable(false)
				.setPositiveButton(EUExUtil.getString("plugin_uexemm_retry"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new AppUpgradeDialog(mContext).downloadPatchPkg(mContext, mEmmStatus, mWData, mAnalyticsThread, null);
					}
				});
		if (!config.forceUpdate) {
			builder.setNegativeButton(EUExUtil.getString("plugin_uexemm_close"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EMMUtils.wakeUp(mAnalyticsThread);
				}
			});
		}
		builder.show();
	}
}
