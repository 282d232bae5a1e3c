/*
 * Each test starts the main widget with a reportMethod policy, browses to close views, and checks
 * the server's uploaded lines and the "reportData" preference in "app". Every closed view must be
 * sent exactly once or kept until its strategy lets it go. The last test checks both analytics
 * threads' pass intervals: they go from 5000 to 30000 ms after 61 s without use, and back on a
 * pop-over or event.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.sytavik.emm.example.HostExample;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;

/** How view records are paired, and when each report strategy sends them or keeps them. */
public class ReportStrategyTest extends EmmTestBase {
	/**
	 * Record patterns, each matched against the whole line. TIMES is two fields of any text, each
	 * ended by a semicolon. HOME is index.html opened from application, and ADS is the ads
	 * pop-over over news.
	 */
	private static final String TIMES = "[^;]+;[^;]+;";
	private static final String HOME = "0;application;index\\.html;" + TIMES + "0;1;0";
	private static final String ADS = "0;news;ads;" + TIMES + "0;0;1";
	private static final String NEWS = "0;index\\.html;news;" + TIMES + "0;1;0";

	/** The start page, a window over it, and a pop-over opened and closed: two views closed. */
	private void browse() {
		// Opening news closes the index.html view (HOME), and closing ads closes ADS. News stays
		// open, so there is no third record yet.
		engine.onAppStart("index.html");
		engine.onWindowOpen("index.html", "news", new String[0]);
		engine.onPopupOpen("news", "ads");
		engine.onPopupClose("ads");
	}

	/** What the plug-in keeps for a later upload. */
	private String kept() {
		return activity.getSharedPreferences("app", 0).getString("reportData", "");
	}

	/**
	 * Counts uploaded lines that match the whole regex, so a record sent twice gives 2.
	 */
	private static long sent(String regex) {
		return server.uploadedLines().stream().filter(line -> line.matches(regex)).count();
	}

	/**
	 * Counts upload requests, whether or not the server accepted them.
	 */
	private static long uploads() {
		return server.requests().stream().filter(r -> r.contains("/anEvent/")).count();
	}

	@Test
	public void withoutNetworkViewsAreKeptPairedAndTheNextStartSendsThemOnce() throws Exception {
		HostExample.setNetwork(activity, false);
		startMain();
		until(() -> ShadowDialog.getLatestDialog() != null && !AnalyticsAgent.analyticsThread.isAlive());
		HostExample.click("Continue");
		browse();
		// Closing a pop-over that never opened adds nothing: the kept text below holds just the
		// two records, each ended by \r.
		engine.onPopupClose("ghost");
		engine.onAppStop();
		assertTrue(kept(), kept().matches(HOME + "\r" + ADS + "\r"));
		assertEquals(0, uploads());

		HostExample.setNetwork(activity, true);
		server.setPolicy(main.m_appId, policy("reportMethod", "0"));
		startMain();
		// With network back and policy 0, the new start sends the kept records. The checks after
		// it require each to be sent once, with no other line.
		passUntil(() -> sent(ADS) == 1);
		engine.onPopupOpen("list", "ghost");
		passUntil(() -> kept().matches("0;list;ghost;" + TIMES + "0;0;1\r"));
		assertEquals(1, sent(HOME));
		assertEquals(2, server.uploadedLines().size());
	}

	@Test
	public void realtimeSendsAndAFailedUploadIsKeptAndSentOnceLater() throws Exception {
		server.setPolicy(main.m_appId, policy("reportMethod", "1"));
		// Uploads are answered as failed, so requests are made but the records stay kept.
		server.setUploadStatus("fail");
		startMain();
		browse();
		until(() -> uploads() > 0 && kept().matches(HOME + "\r" + ADS + "\r"));
		assertTrue(server.uploadedLines().isEmpty());

		server.setUploadStatus(null);
		passUntil(() -> sent(ADS) == 1);
		engine.onWindowOpen("news", "list", new String[0]);
		passUntil(() -> sent(NEWS) == 1);
		assertEquals(1, sent(HOME));
		assertEquals(1, sent(ADS));
		assertEquals("", kept());
	}

	@Test
	public void dailySendsWhenNeverSentThenKeepsWithinTheDay() throws Exception {
		server.setPolicy(main.m_appId, policy("reportMethod", "2"));
		startMain();
		browse();
		// reportTime is stored once the first daily send happens. The NEWS view closed afterwards,
		// within the same day, is kept and not sent.
		passUntil(() -> sent(ADS) == 1 && activity.getSharedPreferences("app", 0).getString("reportTime", null) != null);
		engine.onWindowOpen("news", "list", new String[0]);
		passUntil(() -> kept().matches(NEWS + "\r"));
		assertEquals(2, server.uploadedLines().size());
	}

	@Test
	public void wifiOnlyKeepsOnAMobileNetworkAndSendsOnWifi() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		server.setPolicy(main.m_appId, policy("reportMethod", "3"));
		startMain();
		browse();
		passUntil(() -> kept().matches(HOME + "\r" + ADS + "\r"));
		assertEquals(0, uploads());

		// Switching to Wi-Fi lets the kept records go out.
		HostExample.setNetwork(activity, true);
		passUntil(() -> sent(ADS) == 1);
		assertEquals(1, sent(HOME));
		assertEquals("", kept());
	}

	private static void assertInterval(int ms) {
		assertEquals(ms, AnalyticsThread.INTERVAL_TIME);
		assertEquals(ms, SubWidgetAnalyticsThread.INTERVAL_TIME);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void untilSlow() throws Exception {
		until(() -> AnalyticsThread.INTERVAL_TIME == 30000 && SubWidgetAnalyticsThread.INTERVAL_TIME == 30000);
	}

	@Test
	public void passesSlowDownAfterAMinuteWithoutUseAndSpeedUpOnUse() throws Exception {
		EUExEMM page = startMain();
		// Advances the looper clock past a minute without use, after which both intervals reach
		// 30000.
		idle(61);
		untilSlow();
		engine.onPopupOpen("index.html", "ads");
		assertInterval(5000);
		idle(50);
		Thread.sleep(1500); // the interval is checked once a second: 50 s after use it stays
		assertInterval(5000);
		idle(11);
		untilSlow();
		page.setEvent(new String[] { "share" });
		assertInterval(5000);
	}
}
