package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;
import org.sytavik.emm.example.HostExample;
import org.sytavik.emm.server.EmmServer;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.EBrowserWindow;

/** The page's information, file and log calls. */
public class PageCallsTest extends EmmTestBase {
	/**
	 * An empty argument array for calls that take no arguments.
	 */
	private static final String[] NONE = new String[0];

	/** getEMMHost, getWidgetInfo, getWidgetReportResult (the start reply kept), getSoftToken. */
	@Test
	public void hostWidgetInfoReportResultAndSoftToken() throws Exception {
		// The appParam policy gives getWidgetReportResult a known value to return.
		server.setPolicy(main.m_appId, policy("appParam", "{\"theme\":\"dark\"}"));
		EUExEMM page = startMain();
		// Waits for the start pass, so the start reply has been kept before getWidgetReportResult
		// asks for it.
		until(() -> EUExEMM.initCbList.size() == 1);
		page.getEMMHost(NONE);
		assertEquals("http://127.0.0.1:" + EmmServer.HTTP_PORT + "/emmbase/appIn/", await("uexEMM.cbGetEMMHost"));
		page.getWidgetInfo(NONE);
		JSONObject info = new JSONObject(await("uexEMM.cbGetWidgetInfo"));
		assertEquals("emm-demo-app", info.getString("appId"));
		assertEquals(main.m_ver, info.getString("version"));
		assertEquals(main.m_channelCode, info.getString("channelCode"));
		assertEquals("emm-demo-app-key-0001", info.getString("appKey"));
		page.getWidgetReportResult(NONE);
		JSONObject report = new JSONObject(await("uexEMM.cbGetWidgetReportResult"));
		assertEquals("success", report.getString("status"));
		assertEquals("{\"theme\":\"dark\"}", report.getString("appParam"));
		page.getSoftToken(NONE);
		String soft = await("uexEMM.cbGetSoftToken");
		// The start request's path ends with the soft token, so the token the page gets is the one
		// the start sent.
		assertTrue(server.requests().contains("POST /emmbase/appIn/widgetStartup/postData/" + soft));
	}

	/** The phone's Wi-Fi gives no MAC. */
	private void noMac() {
		// Robolectric's WifiInfo with its MAC set to null becomes the Wi-Fi manager's connection
		// info.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress(null);
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(wifi);
	}

	/** The soft token's failure: no Wi-Fi MAC and no device id give onError code 0, and nothing is kept. */
	@Test
	public void softTokenWithoutMacAndDeviceIdReportsAnError() throws Exception {
		noMac();
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		// A page without a start: getSoftToken does not need the start pass.
		EUExEMM page = page();
		page.getSoftToken(NONE);
		JSONObject error = new JSONObject(await("uexEMM.onError"));
		assertEquals(0, error.getInt("errorCode"));
		assertEquals("Could not read the device identity.", error.getString("errorInfo"));
		// A request's soft token fails the same way and is not kept for the next one.
		page.getLoginProperty(NONE);
		// getLoginProperty still answers, and its soft token raises the same onError with code 0.
		await("uexEMM.cbGetLoginProperty");
		assertEquals(0, new JSONObject(await("uexEMM.onError")).getInt("errorCode"));
		// After a failed token, isEMMSaveSoftToken stays false.
		assertFalse(activity.getSharedPreferences("app", 0).getBoolean("isEMMSaveSoftToken", false));
	}

	/** Without a MAC and the phone-state permission: the start is reported, no device token is kept, soft tokens stay per app. */
	@Test
	public void withoutMacAndPhoneStatePermissionTheStartIsReportedAndSoftTokensStayPerApp() throws Exception {
		noMac();
		// Without the phone-state permission the device id cannot be read either.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		EUExEMM page = startMain();
		until(() -> server.startRecords().size() == 1);
		// The start is sent, but no deviceToken is stored in the app preferences.
		assertFalse(activity.getSharedPreferences("app", 0).contains("deviceToken"));
		page.getSoftToken(NONE);
		String own = await("uexEMM.cbGetSoftToken");
		// A page of a sub-widget with its own key gets a different soft token from the main
		// widget's.
		new EUExEMM(activity, new EBrowserView(HostExample.subWidget("sub1", "sub-key"), new EBrowserWindow("root")))
				.getSoftToken(NONE);
		assertNotEquals(own, await("uexEMM.cbGetSoftToken"));
	}

	/** fileEncrypt in place, fileDecrypt to another file and in place (wgt:// and absolute paths); a missing file. */
	@Test
	public void fileEncryptionRoundTripAndMissingFile() throws Exception {
		File doc = new File(main.m_widgetPath, "doc.txt");
		doc.getParentFile().mkdirs();
		byte[] plain = "quarterly figures".getBytes(StandardCharsets.UTF_8);
		Files.write(doc.toPath(), plain);
		EUExEMM page = page();
		page.fileEncrypt(new String[] { "wgt://doc.txt" });
		// The callback gives the absolute path of the file it encrypted in place.
		assertEquals(doc.getAbsolutePath(), await("uexEMM.cbFileEncrypt"));
		byte[] cipher = Files.readAllBytes(doc.toPath());
		assertFalse(Arrays.equals(plain, cipher));

		File copy = new File(activity.getFilesDir(), "copy.txt");
		// Decrypting to another file leaves the source encrypted, which the next two checks
		// confirm.
		page.fileDecrypt(new String[] { doc.getAbsolutePath(), copy.getAbsolutePath() });
		assertEquals(copy.getAbsolutePath(), await("uexEMM.cbFileDecrypt"));
		assertArrayEquals(plain, Files.readAllBytes(copy.toPath()));
		assertArrayEquals(cipher, Files.readAllBytes(doc.toPath()));
		page.fileDecrypt(new String[] { "wgt://doc.txt", "wgt://doc.txt" });
		assertEquals(doc.getAbsolutePath(), await("uexEMM.cbFileDecrypt"));
		assertArrayEquals(plain, Files.readAllBytes(doc.toPath()));

		page.fileEncrypt(new String[] { "wgt://missing.txt" });
		// A file that does not exist gives an empty path in the callback.
		assertEquals("", await("uexEMM.cbFileEncrypt"));
	}

	/** outputLogFile writes the app's log, as the device's logcat prints it, to emm_log_<time>.txt. */
	@Test
	public void outputLogFileWritesTheAppsLog() throws Exception {
		Log.i("PageCallsTest", "a line for the log file");
		page().outputLogFile(NONE);
		// Exactly one file in the external files folder, so the call wrote a single log file.
		File[] files = activity.getExternalFilesDir(null).listFiles();
		assertEquals(1, files.length);
		// Fourteen digits of time in the name, for example emm_log_ followed by the date and time.
		assertTrue(files[0].getName(), files[0].getName().matches("emm_log_\\d{14}\\.txt"));
		String log = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		// The tag( pid): message form of logcat's brief output; (?s) lets .* span the other log
		// lines.
		assertTrue(log, log.matches("(?s).*I/PageCallsTest\\( \\d+\\): a line for the log file\n.*"));
	}
}
