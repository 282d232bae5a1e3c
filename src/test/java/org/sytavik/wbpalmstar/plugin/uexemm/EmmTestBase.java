package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.emm.example.HostExample;
import org.sytavik.emm.server.EmmServer;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.EBrowserWindow;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AlterAnalyTime;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.http.Http;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The host as the example sets it up (a phone on Wi-Fi, the engine, the EMM server stand-in), with
 * the plug-in's process-wide state back at its start for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EmmTestBase {
	protected static EmmServer server;
	private static final String[] SU_PATHS = EUtil.suPaths;

	protected Activity activity;
	protected WWidgetData main;
	protected EMMEngineEventListener engine;
	/** {name, data, opId} of each callback the page got, in order. */
	protected final List<String[]> callbacks = Collections.synchronizedList(new ArrayList<String[]>());
	protected final List<String> finishedWidgets = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUpHost() throws Exception {
		if (server == null) {
			server = new EmmServer(EmmServer.HTTP_PORT, EmmServer.HTTPS_PORT);
		}
		server.reset();
		resetPlugin();
		activity = HostExample.startPhone();
		main = HostExample.mainWidget(activity);
		EUExBase.listener = new EUExBase.Listener() {
			public void onJsCallback(String name, int opId, int dataType, String data) {
				callbacks.add(new String[] { name, data, String.valueOf(opId) });
			}

			public void onFinishWidget(String resultInfo, String appId) {
				finishedWidgets.add(appId);
			}
		};
		engine = new EMMEngineEventListener();
	}

	@After
	public void tearDownHost() throws InterruptedException {
		// A thread stopped mid-pass may still queue a callback; it ends before the next test starts.
		AnalyticsThread thread = AnalyticsAgent.analyticsThread;
		AnalyticsAgent.getInstance().clear();
		SubWidgetAnalyticsThread sub = EMMEngineEventListener.subWidgetReportThread;
		if (sub != null) {
			sub.stopSelf();
			sub.interrupt();
			EMMEngineEventListener.subWidgetReportThread = null;
		}
		for (Thread t : new Thread[] { thread, sub }) {
			if (t != null) {
				t.join(10000);
			}
		}
		EUExBase.listener = null;
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The flags, singletons and queues a new process starts with. */
	private static void resetPlugin() throws Exception {
		setStatic(AnalyticsAgent.class, "sAnalyticsAgent", null);
		setStatic(AnalyticsAgent.class, "isErrorReport", true);
		setStatic(EMMAgent.class, "sAgent", null);
		setStatic(EUExEMM.class, "loginInfoStr", "");
		setStatic(EmmDialog.class, "sEraseDataDialog", null);
		AnalyticsAgent.mContext = null;
		AnalyticsAgent.analyticsThread = null;
		AnalyticsAgent.sShowViewListMap.clear();
		AnalyticsAgent.sEventMap.clear();
		AnalyticsAgent.startViewList.clear();
		AnalyticsAgent.endViewList.clear();
		AnalyticsThread.sEventMap.clear();
		AnalyticsThread.dialogShow = false;
		AnalyticsThread.INTERVAL_TIME = 5000;
		SubWidgetAnalyticsThread.INTERVAL_TIME = 5000;
		AlterAnalyTime.finish();
		EMMAgent.sEmmThread = null;
		EMMAgent.s_rootWgt = null;
		EMMAgent.startReport = true;
		EMMAgent.widgetStatus = true;
		EMMAgent.widgetPush = true;
		EMMAgent.widgetParam = true;
		EMMAgent.appUpdate = true;
		EMMAgent.widgetAnalytics = true;
		EMMAgent.mam = false;
		EMMAgent.checkRoot = false;
		EMMAgent.isCertificate = false;
		EMMAgent.isIncreUpdate = false;
		EMMAgent.mdmStatus = false;
		EMMAgent.mcmStatus = false;
		EMMAgent.isForceConnected = true;
		EMMAgent.isCheckAppSign = false;
		EMMAgent.isCheckService = false;
		EMMAgent.isOfflineLogin = false;
		EMMAgent.saveDataToBox = false;
		EUExEMM.isEMMInit = false;
		EUExEMM.initCbList.clear();
		EMMHttpClient.setCertificate(false, null, null, null);
		EMMHttpClient.setAppCanCertificate(null);
		Http.setCheckTrustCert(false);
		EUtil.suPaths = SU_PATHS;
	}

	/** The main widget's page, as the engine makes its plug-in object. */
	protected EUExEMM page() {
		return new EUExEMM(activity, new EBrowserView(main, new EBrowserWindow("root")));
	}

	/** The engine starts the main widget (its page's plug-in object made first). */
	protected EUExEMM startMain() {
		EUExEMM page = page();
		engine.onWidgetStart(0, main, activity);
		return page;
	}

	protected static Map<String, String> policy(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** Ends the analytics threads' current pause, so they pass again now. */
	protected static void pass() {
		EMMUtils.wakeUp(AnalyticsAgent.analyticsThread);
		EMMUtils.wakeUp(EMMEngineEventListener.subWidgetReportThread);
	}

	/** until, waking the analytics threads before each look at the condition. */
	protected static void passUntil(Callable<Boolean> condition) throws Exception {
		until(() -> {
			pass();
			return condition.call();
		});
	}

	/** Runs the main looper (its clock keeping pace) until the condition holds; fails after 20 s. */
	protected static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A person's click on the button labelled label, once the dialog shows it. */
	protected static void click(String label) throws Exception {
		until(() -> HostExample.button(label) != null);
		HostExample.click(label);
	}

	private String[] find(String name) {
		synchronized (callbacks) {
			for (String[] cb : callbacks) {
				if (cb[0].equals(name)) {
					return cb;
				}
			}
		}
		return null;
	}

	/** The data of the next callback of that name the page gets (taken from the list). */
	protected String await(final String name) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return find(name) != null;
			}
		});
		String[] cb = find(name);
		callbacks.remove(cb);
		return cb[1];
	}
}
