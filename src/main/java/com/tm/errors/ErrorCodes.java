package com.tm.errors;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMConfig;

/**
 * Maps the per-direction counts of other-network SMS events to the counts reported. The SDK config
 * gives a factor per direction ("core.sms.rx.factor", "core.sms.tx.factor", default 1); load()
 * reads them again. Negative counts report as 0.
 */
public final class ErrorCodes {
	private static int rxFactor = 1;
	private static int txFactor = 1;

	private ErrorCodes() {
	}

	public static synchronized void load() {
		final TMConfig config = Monitor.getConfig();
		rxFactor = config != null ? config.readInt("core.sms.rx.factor", 1) : 1;
		txFactor = config != null ? config.readInt("core.sms.tx.factor", 1) : 1;
	}

	public static synchronized int mapRxErrors(int count) {
		return Math.max(0, count) * rxFactor;
	}

	public static synchronized int mapTxErrors(int count) {
		return Math.max(0, count) * txFactor;
	}
}
