/*
 * Drives the main widget's start through the engine listener and checks what follows from it. It
 * covers the start record sent to the server and kept in preferences, the policy as the page's
 * calls report it, and the exit dialogs for an error status, a stopped widget, a rooted device and
 * a bad signature. It also checks how each field of the appstatus resource switches one of
 * EMMAgent's static flags. shown and killed read Robolectric's latest dialog and its record of
 * killed processes, and the tests poll them through until; MamFailureTest reuses shown.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Process;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.sytavik.emm.example.HostExample;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.platform.push.PushService;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.Http;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;

public class MainWidgetStartTest extends EmmTestBase {

	/** The message of the dialog on screen, or null. */
	static String shown() {
		// Returns null when the latest dialog is not an AlertDialog or has been dismissed, so a
		// closed dialog counts as nothing on screen.
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
	}

	static boolean killed() {
		// Robolectric does not end the process; it records the pid passed to killProcess, and this
		// checks for the test's own pid.
		return ShadowProcess.wasKilled(Process.myPid());
	}

	@Test
	public void startReportAppliesThePolicyAndIsQueuedUntilInitEMM() throws Exception {
		// The policy sets an app parameter, push, one disabled plug-in and two disabled windows,
		// and each setting is checked through a page call below.
		server.setPolicy(main.m_appId, policy("appParam", "{\"theme\":\"dark\"}", "pushMes", "1",
				"widgetPlugins", "[{\"name\":\"uexCamera\"}]", "widgetWnds", "news,list:item"));
		EUExEMM page = startMain();
		// Both conditions are needed: the start record shows the request was sent, and the entry
		// in initCbList shows the result is held for the page until initEMM.
		until(() -> server.startRecords().size() == 1 && EUExEMM.initCbList.size() == 1);
		// The start record begins with 4, then the app id, name, version and channel of the main
		// widget.
		assertTrue(server.startRecords().get(0).startsWith("4;emm-demo-app;EMM demo;00.00.0001;demo;"));
		// The exact record sent is also kept in the saveData preferences under reportMsg.
		assertEquals(server.startRecords().get(0), activity.getSharedPreferences("saveData", 0).getString("reportMsg", null));
		// With pushMes set to 1, the start launches PushService with a type extra of 1.
		Intent push = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
		assertEquals(1, push.getIntExtra("type", -1));

		// initEMM delivers the held result: first cbInitEMM, then onStartReportComplete.
		page.initEMM(new String[0]);
		assertEquals("{\"status\":\"ok\"}", await("uexEMM.cbInitEMM"));
		assertEquals("{\"status\":\"ok\"}", await("uexEMM.onStartReportComplete"));
		assertTrue(EMMAgent.s_rootWgt.disablePluginsList.contains("uexCamera"));
		// The window entry list:item is stored as listitem in disableSonWindowsList, while
		// getDisableWindows below returns the policy string news,list:item unchanged.
		assertTrue(EMMAgent.s_rootWgt.disableSonWindowsList.contains("listitem"));
		page.updateParams(new String[0]);
		assertEquals("{\"theme\":\"dark\"}", await("uexEMM.cbUpdateParams"));
		page.getDisablePlugins(new String[0]);
		assertEquals("[{\"name\":\"uexCamera\"}]", await("uexEMM.cbGetDisablePlugins"));
		page.getDisableWindows(new String[0]);
		assertEquals("news,list:item", await("uexEMM.cbGetDisableWindows"));
	}

	@Test
	public void errorStatusAndStoppedWidgetShowTheExitDialog() throws Exception {
		// Three replies: an error with its own text, an error with empty text that falls back to
		// the default message, and widgetStatus 000 with its closeHints text.
		String[][] cases = { { "status", "error", "info", "Licence ended" },
				{ "status", "error", "info", "" },
				{ "widgetStatus", "000", "closeHints", "Closed for today" } };
		String[] texts = { "Licence ended", "This app has been stopped by your administrator.", "Closed for today" };
		// The page's plug-in object is made once, before any start, as the engine does.
		page();
		for (int i = 0; i < cases.length; i++) {
			server.setPolicy(main.m_appId, policy(cases[i]));
			engine.onWidgetStart(0, main, activity);
			String text = texts[i];
			until(() -> text.equals(shown()));
			HostExample.click("Exit");
			until(MainWidgetStartTest::killed);
			// Clears the killed record so that killed() in the next case does not see this case's
			// exit.
			ShadowProcess.clearKilledProcesses();
			// Stops the app so the next onWidgetStart begins a new start pass.
			engine.onAppStop();
		}
	}

	@Test
	public void rootedDeviceEndsTheApp() throws Exception {
		File bin = new File(activity.getCacheDir(), "xbin");
		bin.mkdirs();
		new File(bin, "su").createNewFile();
		// Points the root check at a folder that holds an su file; resetPlugin puts the original
		// paths back for the next test.
		EUtil.suPaths = new String[] { bin.getPath() };
		startMain();
		until(MainWidgetStartTest::killed);
		assertEquals("This app does not run on a rooted device.", shown());
		// The start is still reported, and its record ends in 1 for the rooted device.
		assertTrue(server.startRecords().get(0).endsWith(";1"));
	}

	@Test
	public void signatureCheckRefusesWithoutAppSign() throws Exception {
		EMMAgent.isCheckAppSign = true;
		startMain();
		until(() -> shown() != null);
		assertEquals("This app's signature is not valid.", shown());
		// The signature check ends the start before the analytics thread is made and before any
		// start record is sent.
		assertNull(AnalyticsAgent.analyticsThread);
		assertTrue(server.startRecords().isEmpty());
		HostExample.click("Exit");
		until(MainWidgetStartTest::killed);
	}

	/**
	 * The order matches the comma-separated appstatus fields: appStatusFieldsTurnTheFlags flips
	 * field i and expects FLAGS[i] to change.
	 */
	private static final String[] FLAGS = { "startReport", "widgetStatus", "appUpdate", "widgetParam", "widgetPush",
			"widgetAnalytics", "mam", "checkRoot", "isCertificate", "isIncreUpdate", "mdmStatus", "mcmStatus",
			"isForceConnected", "isCheckAppSign", "isCheckService", "isOfflineLogin", "saveDataToBox" };

	/** The flags (and Http's trust check) a start with these appstatus fields changes; all are set back. */
	private String changedBy(String fields) throws Exception {
		// RC4 encryption and decryption are the same operation, so passing the plain fields
		// through os_decrypt with the app id gives the bytes that decrypt back to them; these are
		// hex-encoded as the resource string.
		byte[] plain = fields.getBytes(StandardCharsets.UTF_8);
		String hex = HexConverter.BinaryToHexString(RC4Encryption.os_decrypt(plain, plain.length, main.m_appId));
		Resources real = activity.getResources();
		// Answers a lookup of appstatus with id 1 and returns the hex string for that id; every
		// other lookup goes to the real resources.
		Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			public int getIdentifier(String name, String type, String pkg) {
				return "appstatus".equals(name) ? 1 : super.getIdentifier(name, type, pkg);
			}

			public String getString(int id) {
				return id == 1 ? hex : super.getString(id);
			}
		};
		// initialWithAppKey gets its resources from this context, so it reads the appstatus string
		// built above.
		Context context = new ContextWrapper(activity) {
			public Resources getResources() {
				return res;
			}
		};
		// Snapshots every flag, so the method can report only what this one call changed.
		boolean[] before = new boolean[FLAGS.length];
		for (int i = 0; i < FLAGS.length; i++) {
			before[i] = EMMAgent.class.getField(FLAGS[i]).getBoolean(null);
		}
		boolean trust = Http.isCheckTrustCert();
		EMMAgent.getInstance().initialWithAppKey("k", main, context);
		StringBuilder changed = new StringBuilder();
		for (int i = 0; i < FLAGS.length; i++) {
			if (EMMAgent.class.getField(FLAGS[i]).getBoolean(null) != before[i]) {
				changed.append(' ').append(FLAGS[i]);
				// Each changed flag is set back, so every call starts from the same flags.
				EMMAgent.class.getField(FLAGS[i]).setBoolean(null, before[i]);
			}
		}
		// The trust check is held in Http, not in EMMAgent, so it is compared and restored on its
		// own.
		if (Http.isCheckTrustCert() != trust) {
			changed.append(" trust");
			Http.setCheckTrustCert(trust);
		}
		// For example, flipping field 14 gives "isCheckService trust".
		return changed.toString().trim();
	}

	@Test
	public void appStatusFieldsTurnTheFlags() throws Exception {
		EMMAgent.mam = false;
		// These values repeat the flags resetPlugin sets, so passing them unchanged changes
		// nothing.
		String neutral = "1,1,1,1,1,1,0,0,0,0,0,0,1,0,0,0,0";
		// Field 0 is skipped here because flipping startReport alone is covered by the next
		// assertion.
		for (int i = 1; i < FLAGS.length; i++) {
			String[] f = neutral.split(",");
			f[i] = "1".equals(f[i]) ? "0" : "1";
			// Field 14, isCheckService, also turns on Http's trust check, so its expected change
			// lists trust too.
			assertEquals("field " + i, FLAGS[i] + (i == 14 ? " trust" : ""), changedBy(String.join(",", f)));
		}
		// Every field is flipped, but with startReport at 0 only startReport itself changes, and
		// the other fields are not applied.
		assertEquals("startReport", changedBy("0,0,0,0,0,0,1,1,1,1,1,1,0,1,1,1,1"));
		// A short list of 8 fields is read as far as it goes: startReport stays 1, fields 1 to 5
		// turn off, mam and checkRoot turn on, and flags with no field keep their values.
		assertEquals("widgetStatus appUpdate widgetParam widgetPush widgetAnalytics mam checkRoot",
				changedBy("1,0,0,0,0,0,1,1"));
		// With every flag inverted, including startReport, the neutral fields change none of them;
		// resetPlugin puts the flags back before the next test.
		for (String flag : FLAGS) {
			EMMAgent.class.getField(flag).setBoolean(null, !EMMAgent.class.getField(flag).getBoolean(null));
		}
		assertEquals("", changedBy(neutral));
	}
}
