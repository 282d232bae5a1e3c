/*
 * Holds a widget's upgrade and status settings as public, mutable string fields. A caller either
 * fills every field through the full constructor or sets only the strategy id and new version
 * through the short one. GrayRelease builds the short form to ask for a gray-release strategy to
 * be released. WidgetPatchDownloadTask reads forceUpdate, needConfirm and strategyId from it.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

public class EMMWidgetStatus {

	public String  status;
	public String  info;
	/**
	 * The default "1" survives only the two-argument constructor; the full constructor overwrites
	 * it with whatever is passed, null included.
	 */
	public String  pushMes = "1";
	public String  widgetStatus;
	public String  reportMethod;
	public String  mySpaceStatus;
	public String  mySpaceMoreApp;
	public String  widgetAdStatus;
	public String  appParam;
	public String  eraseData;
	public String  newAppUrl;
	public String  pkgType;
	public String  authType;
	public String  widgetPlugins;
	public String  widgetWnds;
	/**
	 * WidgetPatchDownloadTask parses this with Boolean.valueOf, so only "true" in any letter case
	 * counts as true, and null counts as false.
	 */
	public String  needConfirm;
	/**
	 * Parsed the same way as needConfirm: only "true" in any case is true.
	 */
	public String  forceUpdate;
	public String  auditType;
	public String  updateHints;
	public String  closeHints;
	/**
	 * An empty or null value means no gray-release strategy applies, and GrayRelease then stores
	 * and reports nothing.
	 */
	public String  strategyId;
	public String  newVersion;
	
	/**
	 * Sets only the strategy id and version; every other field stays null except pushMes, which
	 * keeps "1".
	 */
	public EMMWidgetStatus(String strategyId,String newVersion) {
		this.strategyId = strategyId;
		this.newVersion = newVersion;
	}

	public EMMWidgetStatus(String status, String info,String pushMes, String widgetStatus,
						   String reportMethod, String mySpaceStatus, String mySpaceMoreApp,
						   String widgetAdStatus, String appParam, String eraseData, String newAppUrl,
						   String pkgType, String authType, String widgetPlugins, String widgetWnds, String needConfirm, String forceUpdate,String auditType, String updateHints, String closeHints,String strategyId, String newVersion) {
		super();
		this.status = status;
		this.info = info;
		this.pushMes = pushMes;
		this.widgetStatus = widgetStatus;
		this.reportMethod = reportMethod;
		this.mySpaceStatus = mySpaceStatus;
		this.mySpaceMoreApp = mySpaceMoreApp;
		this.widgetAdStatus = widgetAdStatus;
		this.appParam = appParam;
		this.eraseData = eraseData;
		this.newAppUrl = newAppUrl;
		this.pkgType = pkgType;
		this.authType = authType;
		this.widgetPlugins = widgetPlugins;
		this.widgetWnds = widgetWnds;
		this.needConfirm = needConfirm;
		this.forceUpdate = forceUpdate;
		this.auditType = auditType;
		this.updateHints = updateHints;
		this.closeHints = closeHints;
		this.strategyId = strategyId;
		this.newVersion = newVersion;
	}
}
