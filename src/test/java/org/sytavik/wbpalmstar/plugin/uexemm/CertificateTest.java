/*
 * Checks that EMM requests sent over HTTPS to the local EmmServer present the app's client
 * certificate, and that the server's own certificate is checked only after
 * Http.setCheckTrustCert(true). EMMHttpClient and Http hold these settings in static state, so
 * both tests depend on EmmTestBase setting them back before each test. The server records each
 * client certificate it sees and each error line it receives, and the assertions read both lists.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.sytavik.emm.server.EmmServer;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.http.Http;

public class CertificateTest extends EmmTestBase {
	/**
	 * The base of every HTTPS URL in these tests: the same local host, on the second port that
	 * setUpHost gives EmmServer.
	 */
	private static final String HTTPS = "https://127.0.0.1:" + EmmServer.HTTPS_PORT;

	@Test
	public void everyEmmRequestCarriesTheAppsClientCertificate() throws Exception {
		// With incremental update on, the engine keeps the widget's files, the certificate among
		// them, in files/widget.
		File cert = new File(activity.getFilesDir(), "widget/wgtRes/clientCertificate.p12");
		// Files.copy does not create missing folders, so the folders must exist before the copy.
		cert.getParentFile().mkdirs();
		try (InputStream in = activity.getAssets().open("widget/wgtRes/clientCertificate.p12")) {
			// REPLACE_EXISTING makes the copy overwrite a certificate already at this path instead
			// of failing.
			Files.copy(in, cert.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Set before startMain, so the widget start runs with certificates turned on.
		EMMAgent.isCertificate = true;
		startMain();
		// Waits for the start record, so the start pass is over before the test sends its own
		// requests.
		until(() -> server.startRecords().size() == 1);

		String res = EMMHttpClient.sendPostData("1;x", HTTPS + "/emmbase/appIn/anEvent/byFile/t", activity, main)
				.getResult();
		assertEquals("{\"status\":\"success\"}", res);
		// addPatch returns an http URL; it is rewritten to the HTTPS base so the download goes
		// through the port that asks for a client certificate.
		String patchUrl = server.addPatch("p.zip", new byte[] { 1, 2, 3 }).replace("http://127.0.0.1:"
				+ EmmServer.HTTP_PORT, HTTPS);
		HttpResponse download = AnalyticsHttpClient.getAnalyticsHttpClientEx(activity).execute(new HttpGet(patchUrl));
		assertEquals(200, download.getStatusLine().getStatusCode());
		// Exactly two certificates were seen, one for the POST and one for the patch download, and
		// both carry the same subject.
		assertEquals("[CN=emm-app-client, CN=emm-app-client]", server.clientCertificates().toString());

		// Without the certificate the server refuses the request.
		EMMHttpClient.setCertificate(false, null, null, null);
		// With the certificate turned off, the server refuses the TLS handshake, and sendPostData
		// gives an empty result instead of the reply.
		assertEquals("", EMMHttpClient.sendPostData("1;x", HTTPS + "/emmbase/appIn/anEvent/byFile/t", activity, main)
				.getResult());
	}

	@Test
	public void serverCertificateIsCheckedOnlyWhenTheAppAsksForIt() throws Exception {
		EMMHttpClient.setCertificate(true, "emm-client", "file:///android_asset/widget/wgtRes/clientCertificate.p12",
				activity);
		String url = HTTPS + "/emmbase/appIn/anError/byFile/t";
		assertEquals("{\"status\":\"success\"}", EMMHttpClient.sendPostData("5;x", url, activity, main).getResult());
		// The stand-in's certificate is its own, signed by no authority the device trusts.
		Http.setCheckTrustCert(true);
		// The same request now fails, because the server's certificate does not pass the trust
		// check.
		assertEquals("", EMMHttpClient.sendPostData("5;y", url, activity, main).getResult());
		// 5;y is missing from the server's error lines, so the refused request never reached the
		// server's handler.
		assertTrue(server.errorLines().contains("5;x") && !server.errorLines().contains("5;y"));
	}
}
