package com.tm.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.tm.monitoring.Monitor;
import com.tm.traffic.TrafficSnapshot;
import com.zalrerix.util.NetworkUtils;
import com.zalrerix.util.TrafficLimits;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The mobile data counters (TrafficStats, kept growing across reboots) and, for every day of the
 * last 100, their value at the day's first sample, keyed by day of year and kept in the
 * preferences file "tm_usage". A period's baseline is the earliest value stored within it; the
 * usage of the period is the counter at its end minus that baseline.
 */
public final class UsageStore {
	private static final int KEEP_DAYS = 100;
	private final SharedPreferences prefs;
	private final TreeMap<Integer, TrafficSnapshot> days = new TreeMap<Integer, TrafficSnapshot>();
	private long rawRx;
	private long rawTx;
	private long offsetRx;
	private long offsetTx;
	private TrafficSnapshot counter;

	public UsageStore(Context context) {
		prefs = context.getSharedPreferences("tm_usage", Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			if (e.getKey().startsWith("d")) {
				final String[] v = String.valueOf(e.getValue()).split(";");
				days.put(Integer.valueOf(e.getKey().substring(1)), snapshot(Long.parseLong(v[0]), Long.parseLong(v[1])));
			}
		}
		rawRx = prefs.getLong("rawRx", 0L);
		rawTx = prefs.getLong("rawTx", 0L);
		offsetRx = prefs.getLong("offsetRx", 0L);
		offsetTx = prefs.getLong("offsetTx", 0L);
		counter = snapshot(offsetRx + rawRx, offsetTx + rawTx);
	}

	/**
	 * 1 roaming, 2 Wi-Fi, 3 no network, 0 cell.
	 */
	public int getNetworkType() {
		if (Monitor.isRoaming()) {
			return 1;
		}
		if (NetworkUtils.isWifiConnected()) {
			return 2;
		}
		return NetworkUtils.isNetworkConnected() ? 0 : 3;
	}

	/**
	 * Reads the counters and stores today's first value. A counter below the last one read means
	 * the device restarted, so the total before is added from then on.
	 */
	public synchronized TrafficSnapshot sample() {
		final long rx = Math.max(0L, TrafficStats.getMobileRxBytes());
		final long tx = Math.max(0L, TrafficStats.getMobileTxBytes());
		if (rx < rawRx || tx < rawTx) {
			offsetRx += rawRx;
			offsetTx += rawTx;
		}
		rawRx = rx;
		rawTx = tx;
		counter = snapshot(offsetRx + rx, offsetTx + tx);
		final SharedPreferences.Editor editor = prefs.edit().putLong("rawRx", rawRx).putLong("rawTx", rawTx)
				.putLong("offsetRx", offsetRx).putLong("offsetTx", offsetTx);
		final int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		if (prefs.getInt("today", 0) != today) {
			// a new day: its key may still hold a value of last year, and days out of range go
			for (Integer key : days.keySet().toArray(new Integer[0])) {
				if (key == today || (today - key + 366) % 366 > KEEP_DAYS) {
					days.remove(key);
					editor.remove("d" + key);
				}
			}
			days.put(today, copy(counter));
			editor.putInt("today", today).putString("d" + today, counter.rxBytes + ";" + counter.txBytes);
		}
		editor.apply();
		return copy(counter);
	}

	public synchronized TrafficSnapshot getDayUsage() {
		return baseline(Collections.singleton(today()), counter);
	}

	public synchronized TrafficSnapshot getYesterdayUsage() {
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		return baseline(Collections.singleton(cal.get(Calendar.DAY_OF_YEAR)), getDayUsage());
	}

	public synchronized TrafficSnapshot getWeekUsage(int startDay) {
		return baseline(TrafficLimits.getKeysForWeekStart(days, startDay, Calendar.getInstance()), counter);
	}

	/** The previous week's span, its first day to the first day of this week. */
	public synchronized TrafficSnapshot getPrevWeekUsage(int startDay) {
		return baseline(TrafficLimits.getKeysForPreviousWeek(days, startDay, Calendar.getInstance()), getWeekUsage(startDay));
	}

	public synchronized TrafficSnapshot getMonthUsage(int startDay) {
		return baseline(TrafficLimits.getKeysForMonth(days, startDay, Calendar.getInstance()), counter);
	}

	/** The previous month's span from its start day. */
	public synchronized TrafficSnapshot getPrevMonthUsage(int startDay) {
		return baseline(TrafficLimits.getKeysForPreviousMonth(days, startDay, Calendar.getInstance()), getMonthUsage(startDay));
	}

	public synchronized TrafficSnapshot getCustomUsage(int startDay, int dayCount) {
		return baseline(TrafficLimits.getKeysForDayRange(days, startDay, dayCount, Calendar.getInstance()), counter);
	}

	/** Today and the 29 days before. */
	public synchronized TrafficSnapshot get30DaysUsage() {
		final Calendar cal = Calendar.getInstance();
		return baseline(TrafficLimits.getKeysForLast30Days(days, cal.getTimeInMillis(), cal), counter);
	}

	private static int today() {
		return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * The lowest value stored under the keys, which is the earliest as the counters only grow; the
	 * fallback when none is stored (no usage recorded in the period).
	 */
	private TrafficSnapshot baseline(Set<Integer> keys, TrafficSnapshot fallback) {
		TrafficSnapshot min = null;
		for (Integer key : keys) {
			final TrafficSnapshot s = days.get(key);
			if (s != null && (min == null || s.rxBytes + s.txBytes < min.rxBytes + min.txBytes)) {
				min = s;
			}
		}
		return copy(min != null ? min : fallback);
	}

	private static TrafficSnapshot snapshot(long rx, long tx) {
		final TrafficSnapshot s = new TrafficSnapshot();
		s.rxBytes = rx;
		s.txBytes = tx;
		return s;
	}

	private static TrafficSnapshot copy(TrafficSnapshot s) {
		return snapshot(s.rxBytes, s.txBytes);
	}
}
