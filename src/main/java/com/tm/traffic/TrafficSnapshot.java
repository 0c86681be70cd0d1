package com.tm.traffic;

/**
 * Mobile data bytes sent and received, and the current rates in bytes per second.
 */
public final class TrafficSnapshot {
	public long txBytes;
	public long rxBytes;
	public long txCurrent;
	public long rxCurrent;
}
