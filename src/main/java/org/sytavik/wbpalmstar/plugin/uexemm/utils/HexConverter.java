/*
 * Converts bytes to upper-case hex text, two digits per byte, and parses such text back into
 * bytes.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

public class HexConverter {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String BinaryToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask drops the sign bits that the shift copies in, so byte -1 (0xFF) gives "FF"
			// and not an index below zero.
			hex.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
		}
		return hex.toString();
	}

	/** Upper or lower case digits, two per byte. */
	public static byte[] HexStringToBinary(String hex) {
		// The length is floored, so a trailing odd digit is ignored: "abc" gives one byte. A
		// non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
