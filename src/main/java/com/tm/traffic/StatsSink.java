package com.tm.traffic;

/**
 * Timing statistics of the database flushes: count, failures, total and longest time.
 */
public final class StatsSink {
	private int accessCount;
	private int failureCount;
	private long totalMillis;
	private int maxMillis;

	public synchronized void recordDbAccess(int millis, boolean ok) {
		accessCount++;
		if (!ok) {
			failureCount++;
		}
		totalMillis += millis;
		maxMillis = Math.max(maxMillis, millis);
	}

}
