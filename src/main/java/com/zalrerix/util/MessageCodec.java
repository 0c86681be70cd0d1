package com.zalrerix.util;

import android.util.Base64;

import com.tm.e.prefs.MessageCounters;

import java.nio.charset.Charset;

/**
 * Stored messages are kept as Base64 (UTF-8) text; posts are plain text.
 */
public final class MessageCodec {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private MessageCodec() {
	}

	public static String encode(String text) {
		if (text == null)
			return null;
		return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
	}

	public static String decode(String text) {
		if (text == null)
			return null;
		return new String(Base64.decode(text, Base64.NO_WRAP), UTF8);
	}

	/**
	 * Builds tm{v{1}seq{hex}src{n}[ts{millis}][tx{sequence,sent,failures,pending}]} followed by the
	 * content. seq carries sender id, sequence and attempt packed as MessageSender makes them.
	 */
	public static String buildPostContent(String content, boolean addTs, boolean online,
										  MessageCounters counters, int seq, int source) {
		final StringBuilder sb = new StringBuilder();
		sb.append("tm{v{1}");
		sb.append("seq{").append(Integer.toHexString(seq)).append("}");
		sb.append("src{").append(source).append("}");
		if (addTs)
			sb.append("ts{").append(System.currentTimeMillis()).append("}");
		if (online && counters != null)
			sb.append("tx{").append(counters.sequence).append(',').append(counters.sent).append(',')
					.append(counters.failures).append(',').append(counters.pending).append("}");
		sb.append("}");
		sb.append(content);
		return sb.toString();
	}
}
