/*
 * Thin wrappers over android.util.Log, either with a caller's tag or with the fixed "uexEMM" tag.
 * Two of them log only when their debug flag is true. The class also gives the caller's file and
 * line as text, and dumps logcat into a timestamped file in external storage. It holds no state
 * apart from the tag constant.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LogUtils {
	private static final String TAG = "uexEMM";

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void o(String msg) {
		Log.i(TAG, msg);
	}

	public static void oe(String msg, Exception e) {
		Log.e(TAG, msg, e);
	}

	/**
	 * Nothing is logged when debug is false, so callers can pass their own debug switch.
	 */
	public static void logDebug(boolean debug, String msg) {
		if (debug) {
			Log.d(TAG, msg);
		}
	}

	public static void logDebugO(boolean debug, String msg) {
		if (debug) {
			Log.i(TAG, msg);
		}
	}

	public static void logError(String msg) {
		Log.e(TAG, msg);
	}

	/** "File.java:123 " of the caller. */
	public static String getLineInfo() {
		// Index 0 is getLineInfo itself, so index 1 is the method that called it.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		return caller.getFileName() + ":" + caller.getLineNumber() + " ";
	}

	/**
	 * Writes the app's log dump (logcat -d) to emm_log_<time>.txt in the app's external files
	 * folder. Where logcat can't run, the failure is logged and no file is written.
	 */
	public static void outputLogcatInfo(Context context) {
		try {
			// "-d" makes logcat dump the current buffer and exit, so reading its output ends
			// instead of blocking.
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
			String log = InputStreamUtils.InputStreamTOString(process.getInputStream());
			File file = new File(context.getExternalFilesDir(null),
					"emm_log_" + SystemTime.getSpecialFormatTime("yyyyMMddHHmmss") + ".txt");
			Files.write(file.toPath(), log.getBytes(StandardCharsets.UTF_8));
			Log.i(TAG, "log written to " + file.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "outputLogcatInfo failed", e);
		}
	}
}
