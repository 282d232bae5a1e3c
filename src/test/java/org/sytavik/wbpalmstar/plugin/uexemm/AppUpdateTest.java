/*
 * Checks the update flow started by the start report: patch zips resumed after a cut and unpacked
 * into files/widget, progress and retry dialogs, whole packages opened by URL, and when a gray
 * strategy is freed. Each test sets a policy on the server, starts the main widget and waits on
 * callbacks or on server records. The last test checks the needConfirm defaults of the parser
 * directly.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.emm.server.EmmServer;
import org.sytavik.emm.example.HostExample;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;

public class AppUpdateTest extends EmmTestBase {

	/**
	 * A small patch zip with a config.xml and an html/index.html whose text is given, so the
	 * installed file shows which patch was unpacked.
	 */
	private static byte[] patch(String indexHtml) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("config.xml"));
		zip.write("<widget/>".getBytes(StandardCharsets.UTF_8));
		zip.putNextEntry(new ZipEntry("html/index.html"));
		zip.write(indexHtml.getBytes(StandardCharsets.UTF_8));
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * The path where WidgetPatchUpgradeMgr's unzip into files/widget puts html/index.html.
	 */
	private File installed() {
		return new File(activity.getFilesDir(), "widget/html/index.html");
	}

	@Test
	public void forcedPatchResumesAfterACutAndIsInstalled() throws Exception {
		String url = server.addPatch("p1.zip", patch("<p>version 2</p>"));
		// The first download stops after 100 bytes, leaving a partial file and a kept progress of
		// 100.
		server.cutNextPatchDownloadAfter(100);
		server.setPolicy(main.m_appId, policy("newAppUrl", url, "pkgType", "patch", "forceUpdate", "true",
				"needConfirm", "false"));
		startMain().initEMM(new String[0]);
		// Progress is kept under the URL in SharedPreferences, which is how a later start knows
		// where to resume.
		until(() -> EMMUtils.getDownloadInfo(activity, url)[0] == 100);
		assertTrue(!installed().exists());

		// The next start of the app downloads the rest.
		engine.onAppStop();
		engine.onWidgetStart(0, main, activity);
		assertEquals("{\"status\":\"ok\",\"msg\":\"\",\"forceUpdate\":true,\"needConfirm\":false}",
				await("uexEMM.onWidgetPatchUpdate"));
		// The second download asked only for the bytes from offset 100 on.
		assertEquals("bytes=100-", server.lastHeader("/emmbase/patch/", "Range"));
		assertEquals("<p>version 2</p>", new String(Files.readAllBytes(installed().toPath()), StandardCharsets.UTF_8));
		// Once installed, the kept progress is removed, so getDownloadInfo falls back to {0, 0}
		// and the total reads 0.
		assertEquals(0, EMMUtils.getDownloadInfo(activity, url)[1]);
		// The downloaded zip in the external cache is deleted after unpacking.
		assertTrue(!new File(EMMUtils.getExternalCacheDir(url)).exists());
	}

	@Test
	public void confirmedPatchShowsProgressAndAFailedOneOffersRetry() throws Exception {
		// The URL is not served yet, so the first attempt fails.
		String url = "http://127.0.0.1:" + EmmServer.HTTP_PORT + "/emmbase/patch/p2.zip";
		server.setPolicy(main.m_appId, policy("newAppUrl", url, "pkgType", "patch", "forceUpdate", "false",
				"needConfirm", "true", "updateHints", "Bug fixes"));
		startMain();
		click("Update");
		// Nothing is served at the URL yet: the download fails and offers a retry.
		until(() -> HostExample.button("Retry") != null);
		server.addPatch("p2.zip", patch("<p>version 3</p>"));
		click("Retry");
		await("uexEMM.onWidgetPatchUpdate");
		AppUpgradeDialog progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AppUpgradeDialog) {
				progress = (AppUpgradeDialog) d;
			}
		}
		// The progress dialog reached 100 and was dismissed once the install was done.
		assertEquals(100, progress.getProgress());
		assertTrue(!progress.isShowing());
		assertEquals("<p>version 3</p>", new String(Files.readAllBytes(installed().toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void wholePackageOpensItsUrlAndGrayStrategiesAreKeptThenFreed() throws Exception {
		String url = "http://127.0.0.1:18089/emmbase/patch/app-2.apk";
		server.setPolicy(main.m_appId, policy("newAppUrl", url, "pkgType", "apk", "forceUpdate", "false",
				"strategyId", "s7", "version", "00.00.0002"));
		EUExEMM page = startMain();
		click("Update");
		// A non-patch package is not downloaded; its URL is opened with ACTION_VIEW.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
		page.initEMM(new String[0]);
		assertEquals("{\"status\":\"ok\"}", await("uexEMM.onStartReportComplete"));
		// The strategy is not freed during the start in which it was offered.
		assertTrue(server.freedStrategies().isEmpty());

		// Started again on the same version: the gray strategy was not taken and is freed.
		server.clearPolicies();
		engine.onAppStop();
		engine.onWidgetStart(0, main, activity);
		until(() -> server.freedStrategies().contains("s7"));
	}

	@Test
	public void grayStrategyOfTheInstalledVersionIsNotFreed() throws Exception {
		server.setPolicy(main.m_appId, policy("newAppUrl", "http://127.0.0.1:18089/emmbase/patch/app-2.apk",
				"forceUpdate", "false", "strategyId", "s8", "version", "00.00.0002"));
		startMain();
		click("Later");
		// The first start's pass ends with its callback, after it has set the next strategy.
		until(() -> EUExEMM.initCbList.size() == 1);
		server.clearPolicies();
		engine.onAppStop();
		// The widget now reports the strategy's version, so the strategy counts as taken.
		main.m_ver = "00.00.0002";
		engine.onWidgetStart(0, main, activity);
		until(() -> server.startRecords().size() == 2);
		// Gives the looper time to run any release, so an empty list means that none happened.
		HostExample.runLooper(500);
		assertTrue(server.freedStrategies().isEmpty());
	}

	@Test
	public void patchWithoutForceUpdateOrNeedConfirmEndsTheUpdateFlow() throws Exception {
		// Neither forceUpdate nor needConfirm is set, so no download or prompt begins and the
		// start report completes.
		server.setPolicy(main.m_appId, policy("newAppUrl", "http://127.0.0.1:18089/emmbase/patch/p3.zip", "pkgType", "patch"));
		startMain().initEMM(new String[0]);
		assertEquals("{\"status\":\"ok\"}", await("uexEMM.onStartReportComplete"));
	}

	@Test
	public void needConfirmDefaultsToTheInverseOfForceUpdate() {
		// An explicit needConfirm wins. Without one, "false" forceUpdate gives "true" and "true"
		// gives "false", and {} gives "false". Text that is not JSON parses to null.
		assertEquals("true", EMMDataParser.parseStartReportJsonResult("{\"forceUpdate\":\"false\"}").needConfirm);
		assertEquals("false", EMMDataParser.parseStartReportJsonResult("{\"forceUpdate\":\"true\"}").needConfirm);
		assertEquals("false", EMMDataParser.parseStartReportJsonResult("{}").needConfirm);
		assertEquals("true", EMMDataParser.parseStartReportJsonResult(
				"{\"forceUpdate\":\"true\",\"needConfirm\":\"true\"}").needConfirm);
		assertNull(EMMDataParser.parseStartReportJsonResult("not json"));
	}
}
