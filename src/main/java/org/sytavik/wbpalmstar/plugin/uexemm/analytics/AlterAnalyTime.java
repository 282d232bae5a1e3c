package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.os.SystemClock;

import org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;

/**
 * Alters how often the analytics threads pass. While the app is in use (each tracked view, event
 * and app transition calls fastAnalytics) they pass every FAST_INTERVAL; after IDLE_TIME without
 * use, every SLOW_INTERVAL. Going fast again ends the threads' current pause.
 */
public class AlterAnalyTime extends Thread {
	public static final int FAST_INTERVAL = 5000;
	public static final int SLOW_INTERVAL = 30000;
	public static final long IDLE_TIME = 60000;
	private static final long CHECK_TIME = 1000;

	private static AlterAnalyTime sInstance;
	private volatile boolean mRun = true;
	private volatile long mLastUse = SystemClock.uptimeMillis();

	private AlterAnalyTime() {
		super("AppCan-AlterAnalyTime");
		setDaemon(true);
	}

	public static synchronized AlterAnalyTime getInstance() {
		if (sInstance == null) {
			sInstance = new AlterAnalyTime();
		}
		return sInstance;
	}

	/** Ends this instance; getInstance() then gives a fresh one. */
	public static synchronized void finish() {
		if (sInstance != null) {
			sInstance.mRun = false;
			sInstance.interrupt();
			sInstance = null;
		}
	}

	public void fastAnalytics() {
		mLastUse = SystemClock.uptimeMillis();
		if (AnalyticsThread.INTERVAL_TIME != FAST_INTERVAL
				|| SubWidgetAnalyticsThread.INTERVAL_TIME != FAST_INTERVAL) {
			setInterval(FAST_INTERVAL);
			EMMUtils.wakeUp(AnalyticsAgent.analyticsThread);
			EMMUtils.wakeUp(EMMEngineEventListener.subWidgetReportThread);
		}
	}

	@Override
	public void run() {
		while (mRun) {
			if (SystemClock.uptimeMillis() - mLastUse > IDLE_TIME && AnalyticsThread.INTERVAL_TIME != SLOW_INTERVAL) {
				setInterval(SLOW_INTERVAL);
			}
			try {
				Thread.sleep(CHECK_TIME);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void setInterval(int interval) {
		AnalyticsThread.INTERVAL_TIME = interval;
		SubWidgetAnalyticsThread.INTERVAL_TIME = interval;
	}
}
