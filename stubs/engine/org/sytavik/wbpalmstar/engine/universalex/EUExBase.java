/*
 * Stand-in for the host engine's plug-in base class (the engine is not in this repo). jsCallback
 * prints the call as the page would receive it and hands it to the listener (the example, the
 * tests); finishWidget is what the engine does when a plug-in closes a sub-widget.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

import org.sytavik.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

	/** Who reads what reaches the page. */
	public interface Listener {
		void onJsCallback(String name, int opId, int dataType, String data);

		void onFinishWidget(String resultInfo, String appId);
	}

	public static volatile Listener listener;

	protected Context mContext;
	protected EBrowserView mBrwView;

	public EUExBase(Context context, EBrowserView view) {
		mContext = context;
		mBrwView = view;
	}

	protected abstract boolean clean();

	public void jsCallback(String name, int opId, int dataType, String data) {
		String arg = data == null ? "null" : "'" + data.replace("\\", "\\\\").replace("'", "\\'") + "'";
		System.out.println("page <- " + name + "(" + opId + "," + dataType + "," + arg + ")");
		Listener l = listener;
		if (l != null) {
			l.onJsCallback(name, opId, dataType, data);
		}
	}

	public void finishWidget(String resultInfo, String appId, boolean animation) {
		System.out.println("engine <- finishWidget(" + appId + ", " + resultInfo + ")");
		Listener l = listener;
		if (l != null) {
			l.onFinishWidget(resultInfo, appId);
		}
	}
}
