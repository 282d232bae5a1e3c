/*
 * Stand-in for the host engine's widget data (the engine is not in this repo): only the fields
 * the plug-in reads and writes. The engine fills them from the widget's config.xml.
 */
package org.sytavik.wbpalmstar.widgetone.dataservice;

import java.util.ArrayList;

public class WWidgetData {
	public String m_appId;
	public String m_appkey;
	/** 0 for the main widget, 1 for a sub-widget. */
	public int m_wgtType;
	public String m_ver;
	public String m_channelCode;
	public String m_widgetName;
	public String m_widgetPath;
	public String[] disablePlugins;
	public String[] disableRootWindows;
	public String[] disableSonWindows;
	public ArrayList<String> disablePluginsList = new ArrayList<String>();
	public ArrayList<String> disableRootWindowsList = new ArrayList<String>();
	public ArrayList<String> disableSonWindowsList = new ArrayList<String>();
}
