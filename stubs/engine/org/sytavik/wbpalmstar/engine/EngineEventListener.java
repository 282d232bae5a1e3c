/*
 * Stand-in for the host engine's listener interface (the engine is not in this repo): the engine
 * calls it when a widget starts and when windows, pop-overs and the app open, close, pause and
 * resume.
 */
package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import java.util.List;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public interface EngineEventListener {
	void onWidgetStart(int wgtType, WWidgetData wData, Context mCon);

	void setPushInfo(Context mCon, List obj);

	void setPushState(Context mCon, int pushState);

	void getPushInfo(Context mCon, String pushInfo, String occuredAt);

	void delPushInfo(Context mCon, List obj);

	void onWindowOpen(String curWindowName, String curNameWindow, String[] curNamePopover);

	void onWindowClose(String curWindowName, String curNameWindow, String[] curNamePopover, String[] curPopover);

	void onWindowBack(String curWindowName, String curNameWindow, String[] curNamePopover, String[] curPopover);

	void onWindowForward(String curWindowName, String curNameWindow, String[] curNamePopover, String[] curPopover);

	void onPopupOpen(String curNameWindow, String curPopover);

	void onPopupClose(String curPopover);

	void onAppResume(String widgetName, String widgetUrl, String[] curOpenningPopover);

	void onAppPause(String widgetName, String widgetUrl, String[] curOpenningPopover);

	void onAppStart(String startStr);

	void onAppStop();

	void onOther(int what, Object obj);
}
