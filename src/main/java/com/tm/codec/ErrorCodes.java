package com.tm.codec;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The server's replies come as Base64 (standard alphabet) of UTF-8 JSON.
 */
public final class ErrorCodes {

	private static final ErrorCodes INSTANCE = new ErrorCodes();

	private ErrorCodes() {
	}

	public static ErrorCodes getInstance() {
		return INSTANCE;
	}

	public static String decode(String reply) {
		if (reply == null)
			return null;
		return new String(Base64.decode(reply.trim(), Base64.DEFAULT), Charset.forName("UTF-8"));
	}
}
