/*
 * Static helpers for timestamps, day boundaries and hex text. Each call builds its own formatter
 * or calendar, so calls share no state. formatTime is fixed to UTC, while startOfDay uses the
 * device's default time zone.
 */
package com.zalrerix.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ByteTransformer {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ByteTransformer() {
	}

	/**
	 * UTC time as yyyyMMddHHmmss, e.g. 0 gives 19700101000000.
	 */
	public static String formatTime(long millis) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/**
	 * Local midnight of the day holding millis.
	 */
	public static long startOfDay(long millis) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static String toHexString(byte[] bytes) {
		final StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte yields two lowercase digits, high nibble first. The mask drops the sign
			// bits that the shift carries into a negative byte, so -1 gives "ff" and not an
			// out-of-range index.
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
