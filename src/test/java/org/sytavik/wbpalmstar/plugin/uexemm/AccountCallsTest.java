/*
 * Drives a page's account calls through EUExEMM, reads each reply from its callback with await,
 * and checks the server's recorded state. Each test follows one flow: registration, login,
 * password change, logout and token storage; offline login from the cached property and
 * credentials; SSO, binding and verification codes; and CA login, where a dialog fetches a client
 * certificate.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.emm.example.HostExample;
import org.sytavik.emm.server.EmmServer;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.QueryUserCertDialog;

/** The account calls of a page, against the EMM server stand-in. */
public class AccountCallsTest extends EmmTestBase {
	/**
	 * The exact reply the login callback gives when no request reaches the server.
	 */
	private static final String NET_ERROR = "{\"status\":\"fail\",\"info\":\"Network error.\"}";

	private static String[] args(String... a) {
		return a;
	}

	/**
	 * Takes the "status" field of a callback reply, such as "ok" or "fail".
	 */
	private static String status(String reply) throws Exception {
		return new JSONObject(reply).getString("status");
	}

	/**
	 * Reads one field of the reply's "info" object, for example its accessToken.
	 */
	private static String info(String reply, String key) throws Exception {
		return new JSONObject(reply).getJSONObject("info").getString(key);
	}

	/**
	 * Builds the JSON by plain concatenation, so the name and password must not contain quotes or
	 * backslashes.
	 */
	private static String user(String name, String pw) {
		return "{\"loginName\":\"" + name + "\",\"password\":\"" + pw + "\"}";
	}

	/** regist, login, changePassword, logout, getAccessToken / removeAccessToken. */
	@Test
	public void registerLoginChangePasswordAndLogout() throws Exception {
		EUExEMM page = page();
		page.regist(args(user("ann", "pw1")));
		String reg = await("uexEMM.cbRegist");
		assertEquals("ok", status(reg));
		// The server now holds the password that was sent at registration.
		assertEquals("pw1", server.accountFields("ann").get("password"));
		page.getAccessToken(args());
		// Right after regist, the stored token is the one that regist returned.
		assertEquals(info(reg, "accessToken"), await("uexEMM.cbGetAccessToken"));

		page.login(args(user("ann", "pw1")));
		assertEquals("ok", status(await("uexEMM.cbLogin")));
		page.changePassword(args("{\"loginName\":\"ann\",\"oldPassword\":\"pw1\",\"newPassword\":\"pw2\"}"));
		assertEquals("ok", status(await("uexEMM.cbChangePassword")));
		// Once the password has changed, the old one is rejected with the server's exact message.
		page.login(args(user("ann", "pw1")));
		assertEquals("{\"status\":\"fail\",\"info\":\"wrong loginName or password\"}", await("uexEMM.cbLogin"));
		page.login(args(user("ann", "pw2")));
		String login = await("uexEMM.cbLogin");
		page.getAccessToken(args());
		assertEquals(info(login, "accessToken"), await("uexEMM.cbGetAccessToken"));

		// With params the given token is logged out; the stored one stays valid for a logout without.
		page.logout(args("{\"accessToken\":\"" + info(reg, "accessToken") + "\"}"));
		assertEquals("ann", info(await("uexEMM.cbLogout"), "loginName"));
		// A logout without params uses the token stored from the last login. A second one fails
		// because that token has already been logged out.
		page.logout(args());
		assertEquals("ok", status(await("uexEMM.cbLogout")));
		page.logout(args());
		assertEquals("{\"status\":\"fail\",\"info\":\"accessToken is not valid\"}", await("uexEMM.cbLogout"));
		// After removeAccessToken, getAccessToken answers "" rather than null.
		page.removeAccessToken(args());
		page.getAccessToken(args());
		assertEquals("", await("uexEMM.cbGetAccessToken"));

		// No network and offline login off (its default): the network error.
		HostExample.setNetwork(activity, false);
		page.login(args(user("ann", "pw2")));
		assertEquals(NET_ERROR, await("uexEMM.cbLogin"));
	}

	/** getLoginProperty and login, online then offline from the cache; offline match and mismatch. */
	@Test
	public void loginPropertyAndLoginComeFromTheCacheOffline() throws Exception {
		server.setLoginProperty(policy("needValidateCode", "true", "loginType", "ldap"));
		EUExEMM page = startMain(); // the app's appstatus turns offline login on
		page.regist(args(user("ann", "pw1")));
		await("uexEMM.cbRegist");
		page.getLoginProperty(args());
		JSONObject property = new JSONObject(await("uexEMM.cbGetLoginProperty")).getJSONObject("info");
		assertEquals("ldap", property.getString("loginType"));
		// The reply adds the page's appId to the server's login property.
		assertEquals(main.m_appId, property.getString("appId"));
		String login = "{\"loginName\":\"ann\",\"password\":\"pw1\",\"domainName\":\"demo\"}";
		page.login(args(login));
		String online = await("uexEMM.cbLogin");
		assertEquals("ok", status(online));

		HostExample.setNetwork(activity, false);
		page.getLoginProperty(args());
		JSONObject offProperty = new JSONObject(await("uexEMM.cbGetLoginProperty"));
		assertEquals("true", offProperty.getString("isOfflineLogin"));
		// Offline, the property comes from the cache, identical to the online one and flagged
		// isOfflineLogin.
		assertEquals(property.toString(), offProperty.getJSONObject("info").toString());
		page.login(args(login));
		String offline = await("uexEMM.cbLogin");
		assertEquals("true", new JSONObject(offline).getString("isOfflineLogin"));
		// An offline login returns the token cached from the online login.
		assertEquals(info(online, "accessToken"), info(offline, "accessToken"));
		page.login(args(login.replace("pw1", "pw2")));
		assertEquals("{\"status\":\"fail\",\"info\":\"Offline login failed: wrong account or password.\"}",
				await("uexEMM.cbLogin"));
		// Only the first login reached the server; both offline attempts were answered locally.
		assertEquals(1, server.requests().stream().filter(r -> r.contains("/login/")).count());
	}

	/** ssoLogin, bindUserRelation, getVerificationImage, validateCode, boundOtherInfo, validateBindCode. */
	@Test
	public void ssoBindingAndCodes() throws Exception {
		EUExEMM page = page();
		page.regist(args(user("ann", "pw1")));
		String token = info(await("uexEMM.cbRegist"), "accessToken");
		page.getSoftToken(args());
		String soft = await("uexEMM.cbGetSoftToken");

		// The token from regist is traded for a new session token, which becomes the stored one.
		page.ssoLogin(args("{\"accessToken\":\"" + token + "\"}"));
		String sso = await("uexEMM.cbSsoLogin");
		assertEquals("ann", info(sso, "loginName"));
		page.getAccessToken(args());
		assertEquals(info(sso, "accessToken"), await("uexEMM.cbGetAccessToken"));

		page.bindUserRelation(args(user("ann", "pw1")));
		assertEquals("ok", status(await("uexEMM.cbBindUserRelation")));
		// The server binds the account to this device's soft token.
		assertEquals("ann", server.boundUser(soft));

		page.getVerificationImage(args());
		String image = await("uexEMM.cbGetVerificationImage");
		// The captcha image is written to a local file, whose path comes back in the reply.
		assertTrue(new File(info(image, "imagePath")).length() > 0);
		page.validateCode(args("{\"validateCode\":\"" + server.validateCodeFor(soft) + "\"}"));
		assertEquals(soft, info(await("uexEMM.cbValidateCode"), "softToken"));

		page.boundOtherInfo(args("{\"accessToken\":\"" + token + "\",\"phone\":\"5550100\"}"));
		assertEquals("ok", status(await("uexEMM.cbBoundOtherInfo")));
		// The phone number is held back until the bind code is validated.
		assertNull(server.accountFields("ann").get("phone"));
		page.validateBindCode(args("{\"bindCode\":\"" + server.lastBindCode() + "\"}"));
		assertEquals("ok", status(await("uexEMM.cbValidateBindCode")));
		assertEquals("5550100", server.accountFields("ann").get("phone"));
	}

	/** CA login: the check-code dialog, the certificate download, the login over https with it; then an unanswered URL. */
	@Test
	public void caLoginGetsTheUserCertificateThroughTheDialog() throws Exception {
		EUExEMM page = page();
		page.regist(args(user("emm-user", "pw")));
		await("uexEMM.cbRegist");
		// certPwd equals the user name, which the certificate request here relies on.
		String ca = "{\"isCertificate\":true,\"caurl\":\"https://127.0.0.1:" + EmmServer.HTTPS_PORT
				+ "/emmbase/appIn/\",\"certPwd\":\"emm-user\"}";
		page.login(args(user("emm-user", "pw"), ca));
		// Waits until the check-code dialog is on screen before typing into it.
		until(() -> ShadowDialog.getLatestDialog() instanceof QueryUserCertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		HostExample.type(server.issueCheckCode("emm-user"));
		// What the main thread connects to, which a device refuses.
		List<URI> onMainThread = new ArrayList<URI>();
		ProxySelector jdk = ProxySelector.getDefault();
		// Wraps the default selector so that every URI opened on the main looper is recorded,
		// while each lookup still goes to the default selector.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) {
					onMainThread.add(uri);
				}
				return jdk.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			HostExample.click("Get certificate");
		} finally {
			// Restored in finally so that later connections in the test JVM use the default
			// selector again.
			ProxySelector.setDefault(jdk);
		}
		// The certificate download and the login both ran off the main thread.
		assertEquals(List.of(), onMainThread);
		assertEquals("ok", status(await("uexEMM.cbLogin")));
		// The https login presented the issued client certificate, whose subject is the user name.
		assertEquals(List.of("CN=emm-user"), server.clientCertificates());

		// The certificate is kept: no dialog now; a URL the server answers with 404 gives the network error.
		page.login(args(user("emm-user", "pw"), ca.replace("/appIn/", "/nowhere/")));
		assertEquals(NET_ERROR, await("uexEMM.cbLogin"));
	}
}
