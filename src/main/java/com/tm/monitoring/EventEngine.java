package com.tm.monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the usage events of this run. An event sent again with the same type, subtype and time
 * replaces the earlier value, so records that carry a running total count once.
 */
public final class EventEngine {
	private final List<EventRecord> events = new ArrayList<EventRecord>();

	public synchronized void sendEvent(EventRecord record) {
		for (int i = 0; i < events.size(); i++) {
			final EventRecord e = events.get(i);
			if (e.type == record.type && e.subtype == record.subtype && e.timestamp == record.timestamp) {
				events.remove(i);
				break;
			}
		}
		final EventRecord copy = new EventRecord(record.type, record.subtype);
		copy.timestamp = record.timestamp;
		copy.value = record.value;
		events.add(copy);
	}

	/**
	 * Sums the values of the events with start <= time < end, one of the given types and subtype
	 * dir.
	 */
	public synchronized int countEvents(long start, long end, int[] codes, int dir) {
		long sum = 0;
		for (EventRecord e : events) {
			if (e.timestamp >= start && e.timestamp < end && e.subtype == dir) {
				for (int code : codes) {
					if (e.type == code) {
						sum += e.value;
					}
				}
			}
		}
		return (int) sum;
	}
}
