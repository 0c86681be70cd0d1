package com.tm.traffic;

import com.tm.e.prefs.AppPrefs;
import com.tm.usage.UsageStore;

/**
 * The mobile data counters at the end of each period, with the current rates: the counter now for
 * the running periods, the start of the following period for the past ones.
 */
public final class TrafficSummary {
	private final UsageStore usageStore;
	private TrafficSnapshot current = new TrafficSnapshot();
	private TrafficSnapshot rateBase;
	private long rateTime;

	public TrafficSummary(UsageStore usageStore) {
		this.usageStore = usageStore;
	}

	/**
	 * Reads the counters. The rates are taken over at least a second since they were last taken.
	 */
	public synchronized void refresh() {
		final TrafficSnapshot sample = usageStore.sample();
		final long now = System.currentTimeMillis();
		if (rateBase != null && now - rateTime < 1000L) {
			sample.rxCurrent = current.rxCurrent;
			sample.txCurrent = current.txCurrent;
		} else {
			if (rateBase != null) {
				sample.rxCurrent = (sample.rxBytes - rateBase.rxBytes) * 1000L / (now - rateTime);
				sample.txCurrent = (sample.txBytes - rateBase.txBytes) * 1000L / (now - rateTime);
			}
			rateBase = sample;
			rateTime = now;
		}
		current = sample;
	}

	public synchronized TrafficSnapshot getDaySnapshot() {
		return current;
	}

	public synchronized TrafficSnapshot getWeekSnapshot() {
		return current;
	}

	public synchronized TrafficSnapshot getMonthSnapshot() {
		return current;
	}

	public synchronized TrafficSnapshot getCustomSnapshot() {
		return current;
	}

	public synchronized TrafficSnapshot get30DaysSnapshot() {
		return current;
	}

	public synchronized TrafficSnapshot getYesterdaySnapshot() {
		return withRates(usageStore.getDayUsage());
	}

	public synchronized TrafficSnapshot getPrevWeekSnapshot() {
		return withRates(usageStore.getWeekUsage(AppPrefs.readInt("PREF_STARTDAY_WEEK", 0)));
	}

	public synchronized TrafficSnapshot getPrevMonthSnapshot() {
		return withRates(usageStore.getMonthUsage(AppPrefs.readInt("PREF_STARTDAY_MONTH", 0)));
	}

	private TrafficSnapshot withRates(TrafficSnapshot s) {
		s.rxCurrent = current.rxCurrent;
		s.txCurrent = current.txCurrent;
		return s;
	}
}
