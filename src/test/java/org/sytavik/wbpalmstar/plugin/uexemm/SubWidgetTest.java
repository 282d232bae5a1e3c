/*
 * Starts the main widget and sub-widget sub1 with different policies and checks that each keeps
 * its own. Both get their appParam saved, and sub1's start is recorded. Each page's calls return
 * its own widget's params, disabled plug-ins and windows.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.sytavik.emm.example.HostExample;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.EBrowserWindow;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class SubWidgetTest extends EmmTestBase {

	@Test
	public void subWidgetStartKeepsItsOwnPolicy() throws Exception {
		server.setPolicy(main.m_appId, policy("appParam", "{\"theme\":\"dark\"}"));
		server.setPolicy("sub1", policy("appParam", "{\"lang\":\"fr\"}", "widgetPlugins", "[{\"name\":\"uexMap\"}]",
				"widgetWnds", "map,map:pin"));
		EUExEMM mainPage = startMain();
		WWidgetData sub = HostExample.subWidget("sub1", "sub-key");
		// The sub page's plug-in object is made before its start, the same order startMain uses.
		EUExEMM subPage = new EUExEMM(activity, new EBrowserView(sub, new EBrowserWindow("root")));
		engine.onWidgetStart(1, sub, activity);
		// saveDatasub1 and saveData hold each widget's saved policy.
		until(() -> activity.getSharedPreferences("saveDatasub1", 0).contains("appParam")
				&& activity.getSharedPreferences("saveData", 0).contains("appParam"));
		assertTrue(server.startRecords().toString(),
				server.startRecords().stream().anyMatch(r -> r.startsWith("4;sub1;sub1;00.00.0001;")));

		subPage.updateParams(new String[0]);
		assertEquals("{\"lang\":\"fr\"}", await("uexEMM.cbUpdateParams"));
		subPage.getDisablePlugins(new String[0]);
		assertEquals("[{\"name\":\"uexMap\"}]", await("uexEMM.cbGetDisablePlugins"));
		subPage.getDisableWindows(new String[0]);
		assertEquals("map,map:pin", await("uexEMM.cbGetDisableWindows"));
		// After sub1 has started, the main page still gets its own params.
		mainPage.updateParams(new String[0]);
		assertEquals("{\"theme\":\"dark\"}", await("uexEMM.cbUpdateParams"));
	}
}
