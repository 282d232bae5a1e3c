package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The dialogs the server's answer leads to. Each may be asked for from any thread and is shown on
 * the UI thread.
 */
public class EmmDialog {
	private static Dialog sEraseDataDialog;

	static void runOnUiThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * A dialog that can't be cancelled, with the text and one button that ends the app. While one
	 * is up, further ones are not shown.
	 */
	public static void showDialogExitApp(final AnalyticsThread thread, final Context context, final String msg) {
		synchronized (EmmDialog.class) {
			if (AnalyticsThread.dialogShow) {
				return;
			}
			AnalyticsThread.dialogShow = true;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(EUExUtil.getString("plugin_uexemm_prompt_title"))
						.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton(EUExUtil.getString("plugin_uexemm_exit_app"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										AnalyticsThread.dialogShow = false;
										thread.killMyPid();
									}
								}).show();
			}
		});
	}

	/** The message shown while the app's data is erased, until dismissEraseDataDialog. */
	public static void showEraseDataDialog(final Context context, final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sEraseDataDialog = new AlertDialog.Builder(context)
						.setTitle(EUExUtil.getString("plugin_uexemm_prompt_title"))
						.setMessage(msg)
						.setCancelable(false)
						.show();
			}
		});
	}

	public static void dismissEraseDataDialog() {
		if (sEraseDataDialog != null) {
			sEraseDataDialog.dismiss();
			sEraseDataDialog = null;
		}
	}

	/**
	 * The new version and its hints. Update downloads a patch, or hands a whole package's URL to the
	 * system to fetch and install; cancel, offered unless the update is forced, keeps this version.
	 */
	public static void showNewAppDialog(final Context context, final EMMWidgetStatus emmStatus,
			final AnalyticsThread thread, final WWidgetData wData) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String msg = emmStatus.updateHints;
				if (!TextUtils.isEmpty(emmStatus.newVersion)) {
					msg = emmStatus.newVersion + "\n" + (msg == null ? "" : msg);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle(EUExUtil.getString("plugin_uexemm_new_version_title"))
						.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton(EUExUtil.getString("plugin_uexemm_update"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if ("patch".equals(emmStatus.pkgType)) {
											new AppUpgradeDialog(context).downloadPatchPkg(context, emmStatus, wData,
													thread, null);
										} else {
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(emmStatus.newAppUrl));
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											context.startActivity(intent);
											EMMUtils.wakeUp(thread);
										}
									}
								});
				if (!"true".equalsIgnoreCase(emmStatus.forceUpdate)) {
					builder.setNegativeButton(EUExUtil.getString("plugin_uexemm_cancel"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									EMMUtils.wakeUp(thread);
								}
							});
				}
				builder.show();
			}
		});
	}
}
