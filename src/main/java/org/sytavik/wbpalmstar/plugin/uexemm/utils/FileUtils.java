package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class FileUtils {

	/**
	 * Deletes everything under root except the paths in keep (each kept whole). The root itself
	 * stays.
	 */
	public static void deleteFile(File root, String... keep) {
		Set<String> kept = new HashSet<String>();
		for (String path : keep) {
			kept.add(new File(path).getAbsolutePath());
		}
		deleteChildren(root, kept);
	}

	private static void deleteChildren(File dir, Set<String> kept) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (kept.contains(child.getAbsolutePath())) {
				continue;
			}
			if (child.isDirectory()) {
				deleteChildren(child, kept);
			}
			// A folder that still holds a kept path is not empty, so it stays.
			child.delete();
		}
	}
}
