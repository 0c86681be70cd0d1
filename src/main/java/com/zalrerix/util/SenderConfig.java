package com.zalrerix.util;

/**
 * What RequestSender hands to MessageSender for one message. A config without payload only flushes the
 * message store.
 */
public final class SenderConfig {
	/** The message type, e.g. 9, 10, 11 for heartbeat activation, update, deactivation. */
	public int action;
	public String payload;
	/** Keep the message in the store for a later retry when it cannot be sent now. */
	public boolean retryable = true;
	/** Put in front of the payload when no timestamp is added. */
	public String tag;
	public ServerHelperResponseListener listener;
	public boolean disableStore;
	public int operatorCode;
	public int source;
	public boolean addTimestamp;

	public SenderConfig() {
	}

	public static SenderConfig create() {
		return new SenderConfig();
	}
}
