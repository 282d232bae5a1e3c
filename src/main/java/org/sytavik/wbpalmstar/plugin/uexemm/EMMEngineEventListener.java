/*
 * Engine event listener that passes widget lifecycle, window and popover navigation events to the
 * analytics agent and starts EMM setup. When the main widget starts (type 0), it decodes the app
 * key resource, initializes EMMAgent and then starts analytics. When a sub-widget with a non-empty
 * key starts (type 1), it restarts the single static sub-widget report thread. Navigation
 * callbacks turn each transition into paired end-view and start-view calls, and onAppStop moves
 * analytics to the background before clearing both agents.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.sytavik.wbpalmstar.engine.EngineEventListener;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.AppEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMEngineEventListener implements EngineEventListener {

	private EMMAgent emmAgent = null;
	private AnalyticsAgent analyticsAgent = null;
	/**
	 * Static, so it is shared across listener instances; a later sub-widget start can therefore
	 * stop the thread begun by an earlier one.
	 */
	public static SubWidgetAnalyticsThread subWidgetReportThread = null;
	
	/**
	 * Both agents come from their getInstance methods, so every listener shares the same two
	 * objects.
	 */
	public EMMEngineEventListener(){
	  android.util.Log.d("zyp", "EMMEngineEventListener Be Created!!");
		emmAgent = EMMAgent.getInstance();
		analyticsAgent = AnalyticsAgent.getInstance();
	}
	
	@Override
	public void onWidgetStart(int wgtType, WWidgetData wData, Context mCon) {
	  android.util.Log.d("zyp", "EMMEngineEventListener onWidgetStart");
		switch (wgtType) {
		// EMMAgent is initialized before analytics starts, so the status flags and the root widget
		// are already set when startWithAppKey runs.
		case 0:
			String inAppKey = EUExUtil.getString("appkey");
			inAppKey = AppEncryption.decodeStr(inAppKey);
			emmAgent.initialWithAppKey(inAppKey, wData, mCon);
			LogUtils.o("MainWidgetReport appId: "+wData.m_appId);
			
			analyticsAgent.startWithAppKey(mCon, EMMUtils.isAutoStartReport(mCon), true);
			break;
		case 1:
			// A sub-widget with no app key is only logged and gets no report thread.
			if(!TextUtils.isEmpty(wData.m_appkey)){
				subWidgetReport(wData, mCon);
			} else {
				LogUtils.logDebug(true, "subWidget appkey is null.");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Push callbacks do nothing in this listener.
	 */
	@Override
	public void setPushInfo(Context mCon, List obj) {
		
	}

	@Override
	public void setPushState(Context mCon, int pushState) {
		
	}

	@Override
	public void getPushInfo(Context mCon, String pushInfo, String occuredAt) {
		
	}

  @Override
  public void delPushInfo(Context mCon, List obj) {
    
  }

	@Override
	public void onWindowOpen(String curWindowName, String curNameWindow, String[] curNamePopover) {
	  android.util.Log.d("zyp", "EMMEngineEventListener onWindowOpen");
		// Starts a view for curNameWindow under curWindowName, then ends curWindowName's view and
		// each popover in curNamePopover.
		analyticsAgent.setStartView(curWindowName, curNameWindow, 0, 0);
		analyticsAgent.setEndView(curWindowName, 1);
		for (String curName : curNamePopover) {
			analyticsAgent.setEndView(curName, 0);
		}
	}

	@Override
	public void onWindowClose(String curWindowName, String curNameWindow, String[] curNamePopover, String[] curPopover) {
		android.util.Log.d("zyp", "EMMEngineEventListener onWindowClose");
		// Unlike onWindowOpen, this ends curWindowName first and then starts curNameWindow. It
		// ends the popovers in curNamePopover and starts each one in curPopover under
		// curNameWindow.
		analyticsAgent.setEndView(curWindowName, 0);
		analyticsAgent.setStartView(curWindowName, curNameWindow, 1, 0);
		for (String curName : curNamePopover) {
			analyticsAgent.setEndView(curName, 0);	
		}
		for (String curName : curPopover) {
			analyticsAgent.setStartView(curNameWindow, curName, 1, 1);
		}
	}

	@Override
	public void onWindowBack(String curWindowName, String curNameWindow, String[] curNamePopover, String[] curPopover) {
	  android.util.Log.d("zyp", "EMMEngineEventListener onWindowBack");
		// Makes the same calls as onWindowClose, except that the first setEndView passes 1 instead
		// of 0; onWindowForward does the same.
		analyticsAgent.setEndView(curWindowName, 1);
		analyticsAgent.setStartView(curWindowName, curNameWindow, 1, 0);
		for (String curName : curNamePopover) {
			analyticsAgent.setEndView(curName, 0);	
		}
		for (String curName : curPopover) {
			analyticsAgent.setStartView(curNameWindow, curName, 1, 1);
		}
	}

	@Override
	public void onWindowForward(String curWindowName, String curNameWindow, String[] curNamePopover, String[] curPopover) {
	  android.util.Log.d("zyp", "EMMEngineEventListener onWindowForward");
		analyticsAgent.setEndView(curWindowName, 1);
		analyticsAgent.setStartView(curWindowName, curNameWindow, 1, 0);
		for (String curName : curNamePopover) {
			analyticsAgent.setEndView(curName, 0);	
		}
		for (String curName : curPopover) {
			analyticsAgent.setStartView(curNameWindow, curName, 1, 1);
		}
	}

	@Override
	public void onPopupOpen(String curNameWindow, String curPopover) {
	  android.util.Log.d("zyp", "EMMEngineEventListener onPopupOpen");
		analyticsAgent.setStartView(curNameWindow, curPopover, 0, 1);
	}

	@Override
	public void onPopupClose(String curPopover) {
	  android.util.Log.d("zyp", "EMMEngineEventListener onPopupClose");
		analyticsAgent.setEndView(curPopover, 0);
	}

	@Override
	public void onAppResume(String widgetName, String widgetUrl, String[] curOpenningPopover) {
	  android.util.Log.d("zyp", "EMMEngineEventListener onAppResume");
		// The window view is started before its open popovers, and only then is the app marked
		// active.
		analyticsAgent.setStartView(widgetName, widgetUrl, 0, 0);
		for (String curName : curOpenningPopover) {
			analyticsAgent.setStartView(widgetUrl, curName, 0, 1);
		}
		analyticsAgent.setAppBecomeActive();
	}

	@Override
	public void onAppPause(String widgetName, String widgetUrl, String[] curOpenningPopover) {
	  android.util.Log.d("zyp", "EMMEngineEventListener onAppPause");
		// Ends the view by widgetUrl rather than widgetName, matching the name that onAppResume
		// uses as the popovers' parent.
		analyticsAgent.setEndView(widgetUrl, 2);
		for (String curName : curOpenningPopover) {
			analyticsAgent.setEndView(curName, 0);
		}
		analyticsAgent.setAppBecomeBackground();
	}

	@Override
	public void onAppStart(String startStr) {
	  android.util.Log.d("zyp", "EMMEngineEventListener onAppStart");
	  // Keeps only the text after the last slash, so "a/b/index.html" becomes "index.html". With
	  // no slash, or only a leading one, the string stays whole; for example, "/index.html" is
	  // unchanged.
	  int lastIndex = startStr.lastIndexOf('/');
	  String curNameWindow = startStr;
	  if (lastIndex > 0) {
      curNameWindow = startStr.substring(lastIndex + 1);
    }
		// The first view has no parent window, so null is passed.
		analyticsAgent.setStartView(null, curNameWindow, 0, 0);
		analyticsAgent.initAppOnlineTime();
	}

	@Override
	public void onAppStop() {
	  android.util.Log.d("zyp", "EMMEngineEventListener onAppStop");
		// Analytics is moved to the background before either agent is cleared.
		analyticsAgent.setAppBecomeBackground();
		emmAgent.clear();
		analyticsAgent.clear();
	}

	@Override
	public void onOther(int what, Object obj) {
	  android.util.Log.d("zyp", "EMMEngineEventListener onOther");
	}

	private void subWidgetReport(WWidgetData wData, Context mCon){
	  android.util.Log.d("zyp", "EMMEngineEventListener widgetReport");
		LogUtils.o("subWidgetReport appId: "+wData.m_appId);
		
		// The previous report thread is asked to stop and is replaced, so a restarted sub-widget
		// gets a fresh thread.
		if (subWidgetReportThread != null) {
		  subWidgetReportThread.stopSelf();
		  subWidgetReportThread = null;
		}
		
		subWidgetReportThread = new SubWidgetAnalyticsThread(wData, mCon);
		subWidgetReportThread.start();
	}
}
