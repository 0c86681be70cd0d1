package com.tm.monitoring;

import com.zalrerix.util.DataHelper;
import com.zalrerix.util.IDBSerialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the usage events of this run. An event sent again with the same type, subtype and time
 * replaces the earlier value, so records that carry a running total count once. The events are
 * loaded from the SDK database at start and written back by the DbSerializationTask.
 */
public final class EventEngine implements IDBSerialization {
	private final List<EventRecord> events = new ArrayList<EventRecord>();
	private boolean changed;

	public EventEngine(DataHelper dataHelper) {
		if (dataHelper != null && dataHelper.isReady()) {
			dataHelper.loadEvents(events);
		}
	}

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
		changed = true;
	}

	public synchronized boolean hasChanges() {
		return changed;
	}

	public synchronized void discardChanges() {
		changed = false;
	}

	public synchronized void serialize(DataHelper dataHelper) {
		dataHelper.saveEvents(events);
		changed = false;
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
