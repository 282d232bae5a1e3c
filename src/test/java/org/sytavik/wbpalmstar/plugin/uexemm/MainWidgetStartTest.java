package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainWidgetStartTest extends EmmTestBase {

	@Test
	public void startReportAppliesThePolicyAndIsQueuedUntilInitEMM() throws Exception {
		server.setPolicy(main.m_appId, policy("appParam", "{\"theme\":\"dark\"}",
				"widgetPlugins", "[{\"name\":\"uexCamera\"}]", "widgetWnds", "news,list:item"));
		EUExEMM page = startMain();
		until(() -> server.startRecords().size() == 1 && EUExEMM.initCbList.size() == 1);
		assertTrue(server.startRecords().get(0).startsWith("4;emm-demo-app;EMM demo;00.00.0001;demo;"));

		page.initEMM(new String[0]);
		assertEquals("{\"status\":\"ok\"}", await("uexEMM.cbInitEMM"));
		assertEquals("{\"status\":\"ok\"}", await("uexEMM.onStartReportComplete"));
		assertTrue(EMMAgent.s_rootWgt.disablePluginsList.contains("uexCamera"));
		assertTrue(EMMAgent.s_rootWgt.disableSonWindowsList.contains("listitem"));
		page.updateParams(new String[0]);
		assertEquals("{\"theme\":\"dark\"}", await("uexEMM.cbUpdateParams"));
	}
}
