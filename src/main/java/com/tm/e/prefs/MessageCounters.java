package com.tm.e.prefs;

/**
 * Message transmission counters, kept by MessageSender and saved by AppPrefs.
 */
public final class MessageCounters {
	public int sequence;
	public int sent;
	public int failures;
	public int pending;
}
