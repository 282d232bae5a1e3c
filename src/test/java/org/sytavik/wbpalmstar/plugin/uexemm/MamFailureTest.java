/*
 * Checks the dialogs shown when the start report fails: an empty 200 reply for the main widget and
 * for a sub-widget, no network, and a reply that is not JSON. Each test sets how the server
 * answers start requests, drives a start, and polls shown() until a dialog is up. The retry tests
 * use passUntil so the analytics threads do not sit out their pauses between tries. buttons()
 * reads the labels of the latest dialog.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.sytavik.wbpalmstar.plugin.uexemm.MainWidgetStartTest.shown;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.emm.example.HostExample;

public class MamFailureTest extends EmmTestBase {

	/**
	 * Positive label first, then negative, as in Exit/Retry; it expects the latest dialog to be an
	 * AlertDialog.
	 */
	private static String buttons() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "/" + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText();
	}

	@Test
	public void noAnswerIsRetriedTwiceThenTheFailDialogOffersRetry() throws Exception {
		server.setStartReply(200, "");
		startMain();
		passUntil(() -> shown() != null);
		// Three start records: the first try and two retries.
		assertEquals(3, server.startRecords().size());
		assertEquals("{\"status\":\"fail\"}", await("uexEMM.onStartReportComplete"));
		assertEquals("The management server did not answer.", shown());
		assertEquals("Exit/Retry", buttons());
		server.setStartReply(0, null);
		// After the server's reply is changed, Retry sends a fourth start request.
		HostExample.click("Retry");
		passUntil(() -> server.startRecords().size() == 4);
	}

	@Test
	public void subWidgetWithNoAnswerIsRetriedThenTheFailDialogOffersRetry() throws Exception {
		startMain();
		until(() -> EUExEMM.initCbList.size() == 1);
		server.setStartReply(200, "");
		engine.onWidgetStart(1, HostExample.subWidget("sub1", "sub-key"), activity);
		passUntil(() -> shown() != null);
		// Five start records in all, including the main widget's one.
		assertEquals(5, server.startRecords().size());
		assertEquals("The management server did not answer.", shown());
		// A sub-widget's fail dialog offers Close app instead of Exit.
		assertEquals("Close app/Retry", buttons());
		server.setStartReply(0, null);
		HostExample.click("Retry");
		passUntil(() -> server.startRecords().size() == 6);
	}

	@Test
	public void noNetworkAndBadDataShowTheirDialogs() throws Exception {
		HostExample.setNetwork(activity, false);
		startMain();
		until(() -> shown() != null);
		assertEquals("No network is available. Please connect and try again.", shown());
		assertEquals("Exit/Continue", buttons());
		// Without a network, the start sends nothing to the server.
		assertTrue(server.startRecords().isEmpty());
		HostExample.click("Continue");

		HostExample.setNetwork(activity, true);
		server.setStartReply(200, "not json");
		engine.onWidgetStart(0, main, activity);
		until(() -> "The management server sent data that could not be read.".equals(shown()));
		// A reply that cannot be read is not retried: exactly one start record.
		assertEquals(1, server.startRecords().size());
	}
}
