/*
 * Stand-in for the host engine's browser window (the engine is not in this repo). The plug-in only
 * checks that its page has one.
 */
package org.sytavik.wbpalmstar.engine;

public class EBrowserWindow {
	private final String mName;

	public EBrowserWindow(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
