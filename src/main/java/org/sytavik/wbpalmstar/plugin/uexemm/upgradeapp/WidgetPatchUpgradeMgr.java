package org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

/**
 * Installs downloaded widget patches (zip files) over the widget's files in files/widget, where
 * EMMAgent looks for them when incremental update is on.
 */
public class WidgetPatchUpgradeMgr implements EMMConsts {

	public WidgetPatchUpgradeMgr(Context context) {
	}

	/**
	 * Unpacks each finished download (its kept progress is complete), then drops the download and
	 * its kept progress. A download still in progress is left for later.
	 */
	public void installWidgetPatch(Context context) {
		File widgetDir = new File(context.getFilesDir(), "widget");
		for (String url : SharedPrefUtils.getAll(context, SP_PATCH_DOWNLOAD).keySet()) {
			int[] kept = EMMUtils.getDownloadInfo(context, url);
			if (kept[1] <= 0 || kept[0] != kept[1]) {
				continue;
			}
			File patch = new File(EMMUtils.getExternalCacheDir(url));
			try {
				unzip(patch, widgetDir);
				LogUtils.o("installWidgetPatch: " + url + " -> " + widgetDir);
			} catch (IOException e) {
				LogUtils.oe("installWidgetPatch " + url, e);
			}
			patch.delete();
			SharedPrefUtils.remove(context, SP_PATCH_DOWNLOAD, url);
		}
	}

	private static void unzip(File zip, File dir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
