package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemTime {

	/** The local time as "yyyy/MM/dd HH:mm:ss", which new Date(String) reads back. */
	public static String getNowTime() {
		return getSpecialFormatTime("yyyy/MM/dd HH:mm:ss");
	}

	public static String getSpecialFormatTime(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}
}
