package com.tm.corelib;

import android.content.Context;

import com.tm.monitoring.Monitor;

/**
 * The application context the SDK runs in.
 */
public final class ROContext {
	private ROContext() {
	}

	public static Context getApplicationContext() {
		return Monitor.getContext();
	}
}
