package org.sytavik.wbpalmstar.plugin.uexemm.utils;

/**
 * Names shared by the plug-in's classes.
 */
public interface EMMConsts {
	/** SharedPreferences file keeping each patch download's progress, keyed by its URL. */
	String SP_PATCH_DOWNLOAD = "patchDownloadInfo";
}
