/*
 * Stand-in for the host engine's browser view (the engine is not in this repo): the page a plug-in
 * object belongs to, with the widget it shows and its window.
 */
package org.sytavik.wbpalmstar.engine;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EBrowserView {
	private final WWidgetData mWidget;
	private final EBrowserWindow mWindow;

	public EBrowserView(WWidgetData widget, EBrowserWindow window) {
		mWidget = widget;
		mWindow = window;
	}

	public WWidgetData getCurrentWidget() {
		return mWidget;
	}

	public EBrowserWindow getBrowserWindow() {
		return mWindow;
	}
}
