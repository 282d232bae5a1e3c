package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Encryption {

	/** 32 lowercase hex digits of the MD5 of the UTF-8 text; null for null. */
	public static String getMD5Code(String value) {
		if (value == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The MD5 of the values joined in order; a null value counts as "null". */
	public static String getMD5Code(String[] values) {
		StringBuilder joined = new StringBuilder();
		for (String value : values) {
			joined.append(value);
		}
		return getMD5Code(joined.toString());
	}
}
