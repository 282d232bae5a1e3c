package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/**
 * Files are ciphered whole with RC4 under the plug-in's file key, so decrypting gives back the
 * original bytes. Each call returns whether it worked.
 */
public class FileEncryption {
	private static final String FILE_KEY = "uexEMM-file-key";

	public static boolean encryptFile(File file) {
		return cipher(file, file);
	}

	public static boolean decryptFile(File file) {
		return cipher(file, file);
	}

	/** Decrypts src into dst and leaves src as it is. */
	public static boolean decryptFileInCoverly(File src, File dst) {
		return cipher(src, dst);
	}

	private static boolean cipher(File src, File dst) {
		if (!src.isFile()) {
			LogUtils.o("FileEncryption: no file " + src);
			return false;
		}
		try {
			byte[] data = Files.readAllBytes(src.toPath());
			Files.write(dst.toPath(), RC4Encryption.os_decrypt(data, data.length, FILE_KEY));
			return true;
		} catch (IOException e) {
			LogUtils.oe("FileEncryption", e);
			return false;
		}
	}
}
