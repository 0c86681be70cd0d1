package com.tm.monitoring;

/**
 * One usage event: type (e.g. 3 SMS on cell, 4 SMS error, 14 roaming, 15 Wi-Fi, 16 other network),
 * subtype (the direction, 0 outbound and 1 inbound, or an error code), the time it belongs to and
 * its value.
 */
public final class EventRecord {
	public final int type;
	public final int subtype;
	public long timestamp;
	public long value;

	public EventRecord(int type, int subtype) {
		this.type = type;
		this.subtype = subtype;
	}
}
