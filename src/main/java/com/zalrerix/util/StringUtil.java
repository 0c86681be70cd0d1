package com.zalrerix.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class StringUtil {

	private StringUtil() {
	}

	/** The date as a message prefix, dt{yyyyMMddHHmmss}, in UTC or in local time. */
	public static String formatDatePrefix(boolean utc, Date date) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		if (utc)
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "dt{" + format.format(date) + "}";
	}

	/** The date as a message prefix in local time. */
	public static String formatDate(Date date) {
		return formatDatePrefix(false, date);
	}
}
