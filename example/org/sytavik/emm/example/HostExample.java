/*
 * The example host: it does the host engine's part and no more (the engine is not in this repo).
 * It sets up what a phone and the engine would, starts the EMM server stand-in where
 * widget_startup_report_host points, starts the main widget as the engine does and runs a script
 * of page calls, engine events, server policies, a person's answers to dialogs and crashes:
 *   mvn test -Dtest=HostExample -Dscript=example/session.txt
 */
package org.sytavik.emm.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.sytavik.emm.server.EmmServer;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.EBrowserWindow;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

	/** A phone on Wi-Fi with a device id and the app signed, and what the engine sets up before the plug-in runs. */
	public static Activity startPhone() throws Exception {
		// The IP-location service is reached through the stand-in, as a proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(EmmServer.HTTP_PORT));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		setNetwork(activity, true);
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		CookieSyncManager.createInstance(activity);
		// The app is signed with the certificate of its clientCertificate.p12.
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = activity.getAssets().open("widget/wgtRes/clientCertificate.p12")) {
			store.load(in, EUtil.getCertificatePsw(activity, null).toCharArray());
		}
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature(store.getCertificate(store.aliases().nextElement()).getEncoded()) };
		EUExUtil.init(activity);
		// The runtime logs a thread's uncaught exception as the app's crash.
		String app = activity.getPackageName();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> Log.e("AndroidRuntime", "FATAL EXCEPTION: "
				+ thread.getName() + "\nProcess: " + app + ", PID: " + android.os.Process.myPid(), e));
		return activity;
	}

	/** A thread of the app dies of a RuntimeException with that text. */
	public static void crash(String text) throws InterruptedException {
		Thread thread = new Thread(() -> {
			throw new RuntimeException(text);
		});
		thread.start();
		thread.join();
	}

	public static void setNetwork(Context context, boolean on) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The main widget as the engine reads it from the app's assets/widget/config.xml. */
	public static WWidgetData mainWidget(Context context) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(context.getAssets().open("widget/config.xml"), "UTF-8");
		WWidgetData data = new WWidgetData();
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if ("widget".equals(parser.getName())) {
				data.m_appId = parser.getAttributeValue(null, "appId");
				data.m_ver = parser.getAttributeValue(null, "version");
				data.m_channelCode = parser.getAttributeValue(null, "channelCode");
			} else if ("name".equals(parser.getName())) {
				data.m_widgetName = parser.nextText();
			}
		}
		data.m_wgtType = 0;
		data.m_widgetPath = widgetPath(data.m_appId);
		return data;
	}

	/** A sub-widget as the engine reads it from its config.xml. */
	public static WWidgetData subWidget(String appId, String appkey) {
		WWidgetData sub = new WWidgetData();
		sub.m_appId = appId;
		sub.m_appkey = appkey;
		sub.m_ver = "00.00.0001";
		sub.m_widgetName = appId;
		sub.m_wgtType = 1;
		sub.m_widgetPath = widgetPath(appId);
		return sub;
	}

	/** The engine keeps each widget's own files (its wgt:// folder) on the SD card. */
	private static String widgetPath(String appId) {
		return BUtility.getSdCardRootPath() + "widgetone/apps/" + appId + "/";
	}

	/** Runs the main looper for ms of real time, with the looper's clock keeping pace. */
	public static void runLooper(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** The button labelled label on the dialog on screen, or null. */
	public static View button(String label) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), label, false);
	}

	/** A person's click on the button labelled label of the dialog on screen. */
	public static void click(String label) {
		View button = button(label);
		if (button == null) {
			throw new IllegalStateException("no button " + label + " on the dialog on screen");
		}
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A person's typing into the dialog's text field. */
	public static void type(String text) {
		((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), null, true)).setText(text);
	}

	private static View find(View view, String label, boolean editText) {
		if (editText ? view instanceof EditText
				: view instanceof TextView && view.isClickable() && label.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label, editText);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static Map<String, String> toMap(JSONObject json) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, json.getString(key));
		}
		return map;
	}

	private EmmServer server;
	private Activity activity;
	private WWidgetData main;
	private EMMEngineEventListener engine;
	private EUExEMM page;
	private final Set<Dialog> dialogsShown = Collections.newSetFromMap(new IdentityHashMap<Dialog, Boolean>());
	private boolean processEnded;

	@Test
	public void run() throws Exception {
		String script = System.getProperty("script", "example/session.txt");
		server = new EmmServer(EmmServer.HTTP_PORT, EmmServer.HTTPS_PORT);
		try {
			activity = startPhone();
			main = mainWidget(activity);
			for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				int space = line.indexOf(' ');
				String command = space < 0 ? line : line.substring(0, space);
				String rest = space < 0 ? "" : line.substring(space + 1).trim();
				if (!"server".equals(command) && engine == null) {
					startApp();
				}
				run(command, rest);
				watch(300);
			}
			watch(1000);
			System.out.println("server received start records: " + server.startRecords());
			System.out.println("server received uploads: " + server.uploadedLines());
			System.out.println("server received error logs: " + server.errorLines());
		} finally {
			AnalyticsAgent.getInstance().clear();
			server.stop();
		}
	}

	/** Runs the main looper for ms, printing each dialog when it first appears and the end of the app's process. */
	private void watch(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			runLooper(100);
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialogsShown.add(dialog)) {
					StringBuilder screen = new StringBuilder("screen: " + dialog.getClass().getSimpleName());
					describe(dialog.getWindow().getDecorView(), screen);
					System.out.println(screen);
				}
			}
			if (!processEnded && ShadowProcess.wasKilled(android.os.Process.myPid())) {
				processEnded = true;
				System.out.println("screen: the app's process was ended");
			}
		} while (System.currentTimeMillis() < end);
	}

	/** The visible texts as the screen shows them: "text", [button], <text field or its hint>. */
	private static void describe(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			EditText field = (EditText) view;
			screen.append(" <").append(field.length() > 0 ? field.getText() : field.getHint()).append('>');
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			CharSequence text = ((TextView) view).getText();
			screen.append(view.isClickable() ? " [" + text + "]" : " \"" + text + "\"");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}

	/** The engine starts the main widget, makes the page's plug-in object and opens the start page. */
	private void startApp() {
		engine = new EMMEngineEventListener();
		page = new EUExEMM(activity, new EBrowserView(main, new EBrowserWindow("root")));
		engine.onWidgetStart(0, main, activity);
		engine.onAppStart("root");
	}

	private void run(String command, String rest) throws Exception {
		if ("server".equals(command)) {
			JSONObject policy = new JSONObject(rest);
			String appId = policy.has("appId") ? (String) policy.remove("appId") : main.m_appId;
			server.setPolicy(appId, toMap(policy));
		} else if ("click".equals(command)) {
			click(rest);
		} else if ("type".equals(command)) {
			type(rest);
		} else if ("crash".equals(command)) {
			crash(rest);
		} else if ("wait".equals(command)) {
			watch(Long.parseLong(rest));
		} else {
			JSONArray args = new JSONArray(rest.isEmpty() ? "[]" : rest);
			try {
				Method pageCall = EUExEMM.class.getMethod(command, String[].class);
				String[] params = new String[args.length()];
				for (int i = 0; i < params.length; i++) {
					params[i] = args.getString(i);
				}
				pageCall.invoke(page, (Object) params);
			} catch (NoSuchMethodException notAPageCall) {
				engineEvent(command, args);
			}
		}
	}

	/** An engine event: strings, string arrays, numbers, a widget as a JSON object; the context is the app's. */
	private void engineEvent(String name, JSONArray args) throws Exception {
		for (Method m : EMMEngineEventListener.class.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(name) || types.length - (types.length > 0 && types[types.length - 1] == Context.class ? 1 : 0) != args.length()) {
				continue;
			}
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				if (types[i] == Context.class) {
					values[i] = activity;
				} else if (types[i] == String[].class) {
					JSONArray array = args.getJSONArray(i);
					String[] strings = new String[array.length()];
					for (int j = 0; j < strings.length; j++) {
						strings[j] = array.getString(j);
					}
					values[i] = strings;
				} else if (types[i] == int.class) {
					values[i] = args.getInt(i);
				} else if (types[i] == WWidgetData.class) {
					JSONObject json = args.getJSONObject(i);
					values[i] = subWidget(json.getString("appId"), json.optString("appkey"));
				} else {
					values[i] = args.isNull(i) ? null : args.getString(i);
				}
			}
			m.invoke(engine, values);
			return;
		}
		System.out.println("unknown call: " + name);
	}
}
