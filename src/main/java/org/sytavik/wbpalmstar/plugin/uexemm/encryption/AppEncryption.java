/*
 * decodeStr exists only to unhide the app key from where the app stores it. This project decodes
 * nothing: the value is handed on as it is.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

public class AppEncryption {

	public static String decodeStr(String value) {
		return value;
	}
}
