/*
 * Checks what the analytics path uploads to the server and what it keeps locally. It covers view
 * records from window and popup changes, online time, a new session after a long time in the
 * background, records kept after a stop, the address carried into the next start record, page
 * events and their duration, repeated start reports, and crash logs sent at the next start.
 * Elapsed time is faked with backdate instead of waited for, and passUntil wakes the analytics
 * threads so uploads do not wait out their 5000 ms interval.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.sytavik.emm.example.HostExample;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsUtility;

/** What the page and the engine report, as the EMM server gets it. */
public class PageTrackingTest extends EmmTestBase {
	/** A view record's start and end times. */
	private static final String TIMES = "[^;]+;[^;]+;";

	/**
	 * Moves a time the agent recorded (System.currentTimeMillis) back by ms, as if ms had passed
	 * since: it is read only at the next background or active change, which the test then makes.
	 */
	private static void backdate(String field, long ms) throws Exception {
		// Reads the long field on the singleton by reflection and writes it back minus ms, so the
		// agent's next time difference grows by ms.
		Field f = AnalyticsAgent.class.getDeclaredField(field);
		f.setAccessible(true);
		f.setLong(AnalyticsAgent.getInstance(), f.getLong(AnalyticsAgent.getInstance()) - ms);
	}

	private static boolean uploaded(String regex) {
		// True when any uploaded line matches the whole regex, not just a part of it.
		return server.uploadedLines().stream().anyMatch(line -> line.matches(regex));
	}

	/** The opIds of the onStartReportComplete callbacks the page got, in order. */
	private String startReports() {
		StringBuilder opIds = new StringBuilder();
		synchronized (callbacks) {
			for (String[] cb : callbacks) {
				// Only successful reports count, and their opIds are joined: two starts give "01".
				if (cb[0].equals("uexEMM.onStartReportComplete") && cb[1].equals("{\"status\":\"ok\"}")) {
					opIds.append(cb[2]);
				}
			}
		}
		return opIds.toString();
	}

	@Test
	public void viewsAreUploadedOnlineTimeCountsALongPauseStartsASessionAndAStopKeepsTheRest() throws Exception {
		server.setPolicy(main.m_appId, policy("reportMethod", "1"));
		startMain();
		engine.onAppStart("wgt://index.html");
		engine.onWindowOpen("index.html", "news", new String[0]);
		engine.onPopupOpen("news", "ads");
		engine.onPopupClose("ads");
		// The app has been active 95 s by the time it pauses.
		backdate("m_appBecomeActiveTime", 95000);
		engine.onAppPause("EMM demo", "news", new String[0]);
		// Three view records: the application opening index.html, the ads popup in news, and
		// index.html opening news, each with its own counters.
		passUntil(() -> uploaded("0;application;index\\.html;" + TIMES + "0;1;0") && uploaded("0;news;ads;" + TIMES + "0;0;1")
				&& uploaded("0;index\\.html;news;" + TIMES + "0;2;0"));

		long online = activity.getSharedPreferences("app", 0).getLong("appTotalTime", 0);
		// Online time is counted in seconds: the 95 s moved back plus the few seconds the test
		// itself ran.
		assertTrue(online >= 95 && online < 100);
		// More than 30 minutes in the background makes the next resume start a new session and a
		// second start record.
		backdate("m_appBecomeBackgroundTime", 31 * 60000);
		engine.onAppResume("EMM demo", "news", new String[0]);
		passUntil(() -> server.startRecords().size() == 2);
		// The second start record carries the online total as its field 13.
		assertEquals(String.valueOf(online), server.startRecords().get(1).split(";")[13]);

		AnalyticsThread thread = AnalyticsAgent.analyticsThread;
		engine.onWindowOpen("news", "list", new String[0]);
		// Stopping the app ends the analytics thread and clears the agent's reference to it.
		engine.onAppStop();
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertNull(AnalyticsAgent.analyticsThread);
		String kept = activity.getSharedPreferences("app", 0).getString("reportData", "");
		// The record still held at the stop is kept in reportData, ending in a carriage return.
		assertTrue(kept, kept.matches("0;EMM demo;news;" + TIMES + "0;1;0\r"));
	}

	@Test
	public void theAddressFoundAtOneStartIsSentInTheNextStartRecord() throws Exception {
		server.setLocation("127.0.0.1", "China", "Zhejiang", "Hangzhou");
		startMain();
		// Also waits until the address from this start has been stored for the app id.
		until(() -> server.startRecords().size() == 1 && EUExEMM.initCbList.size() == 1
				&& "China,Zhejiang,Hangzhou".equals(AnalyticsUtility.getReportAddress(activity, main.m_appId)));
		engine.onAppStop();
		startMain();
		until(() -> server.startRecords().size() == 2);
		// The stored address appears as field 18 of the next start record.
		assertEquals("China,Zhejiang,Hangzhou", server.startRecords().get(1).split(";")[18]);
	}

	@Test
	public void pageEventsReachTheServer() throws Exception {
		server.setPolicy(main.m_appId, policy("reportMethod", "1"));
		EUExEMM page = startMain();
		page.setEvent(new String[] { "share", "{\"channel\":\"mail\"}" });
		// The four times bracket the event's duration: it must be at least end minus begun and at
		// most ended minus begin, in whole seconds; with 1.5 s between begun and end, it is at
		// least 1.
		long begin = System.currentTimeMillis();
		page.beginEvent(new String[] { "pay", "order", "{\"sum\":\"9\"}" });
		long begun = System.currentTimeMillis();
		HostExample.runLooper(1500);
		long end = System.currentTimeMillis();
		page.endEvent(new String[] { "pay", "order" });
		long ended = System.currentTimeMillis();
		passUntil(() -> uploaded("2;share;[^;]+;\\[channel:mail\\]") && uploaded("3;pay;1;\\d+;\\[sum:9\\]"));
		String line = server.uploadedLines().stream().filter(l -> l.startsWith("3;")).findFirst().get();
		long seconds = Long.parseLong(line.split(";")[3]);
		assertTrue(line, seconds >= (end - begun) / 1000 && seconds <= (ended - begin) / 1000);
	}

	@Test
	public void widgetStartReportAfterAStopMakesANewStartRecord() throws Exception {
		EUExEMM page = startMain();
		page.initEMM(new String[0]);
		// "0" means the first successful onStartReportComplete, with opId 0.
		until(() -> startReports().equals("0"));
		engine.onAppStop();
		// A start report asked for after a stop gives a second callback and a second start record.
		page.widgetStartReport(new String[0]);
		until(() -> startReports().equals("01"));
		assertEquals(2, server.startRecords().size());
	}

	/** Waits for the nth start pass, which has cleared the log by the time it calls back. */
	private static void startPasses(int n) throws Exception {
		// initCbList gains one entry for each start pass.
		until(() -> EUExEMM.initCbList.size() == n);
	}

	/** The engine stops the app and starts it again: a new start pass, which sends the crash log. */
	private EUExEMM restart(int passes) throws Exception {
		engine.onAppStop();
		EUExEMM page = startMain();
		startPasses(passes);
		return page;
	}

	@Test
	public void onlyTheAppsCrashIsSentAtTheNextStartAndNotWhileSetErrorReportIsOff() throws Exception {
		EUExEMM page = startMain();
		startPasses(1);
		// A crash logged for another process, with an empty stack trace, is not sent at the next
		// start.
		RuntimeException other = new RuntimeException("Out of memory");
		other.setStackTrace(new StackTraceElement[0]);
		Log.e("AndroidRuntime", "FATAL EXCEPTION: main\nProcess: com.example.other, PID: 4242", other);
		page = restart(2);
		assertEquals(0, server.errorLines().size());

		// With error reporting off, the app's own crash is not sent.
		page.setErrorReport(new String[] { "0" });
		HostExample.crash("Disk full");
		page = restart(3);
		assertEquals(0, server.errorLines().size());

		page.setErrorReport(new String[] { "1" });
		// With reporting back on, the next start sends the crash as a line starting with 5, a
		// time, 1.0 and the Android version, and sends each stack line as its own line.
		restart(4);
		List<String> lines = server.errorLines();
		assertTrue(lines.toString(), lines.get(0).matches(
				"5;\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;1\\.0;[^;]+;Android [^;]+;\\{ FATAL EXCEPTION: .+"));
		assertTrue(lines.toString(), lines.contains(" java.lang.RuntimeException: Disk full"));
	}
}
