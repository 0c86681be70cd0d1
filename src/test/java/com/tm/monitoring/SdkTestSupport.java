package com.tm.monitoring;

import com.tm.e.prefs.AppPrefs;

import java.lang.reflect.Field;

import stub.StubServer;

/** Setup and waits shared by the SDK tests. */
public final class SdkTestSupport {
	private SdkTestSupport() {
	}

	/** AppPrefs keeps its preferences for the process; each test has a fresh application. */
	public static void forgetPrefs() throws Exception {
		final Field cached = AppPrefs.class.getDeclaredField("cachedPrefs");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	/** Waits until every message thread has finished. */
	public static void awaitSenders() throws InterruptedException {
		boolean found = true;
		while (found) {
			found = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if ("RequestSender".equals(t.getName()) && t.isAlive()) {
					found = true;
					t.join(30000);
				}
			}
		}
	}

	/** The number of messages the collection server received that contain part. */
	public static int countReceived(StubServer server, String part) {
		int n = 0;
		for (String body : server.sdkMessages)
			if (body.contains(part))
				n++;
		return n;
	}
}
