package com.zalrerix.util;

/**
 * Runs each message on its own background thread; MessageSender serializes the runs. A null config or
 * a config without payload sends the stored messages only.
 */
public final class RequestSender {

	private RequestSender() {
	}

	public static void send(SenderConfig config) {
		final MessageSender sender = new MessageSender(config != null ? config : new SenderConfig());
		new Thread(sender, "RequestSender").start();
	}
}
