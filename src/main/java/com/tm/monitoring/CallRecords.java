package com.tm.monitoring;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

/**
 * Call and SMS counts from the device's call log and SMS providers. There is an instance while the
 * Monitor runs.
 */
public final class CallRecords {
	private static CallRecords instance;

	private CallRecords() {
	}

	public static synchronized CallRecords getInstance() {
		if (Monitor.getContext() == null) {
			return null;
		}
		if (instance == null) {
			instance = new CallRecords();
		}
		return instance;
	}

	/**
	 * SMS segments in start <= date < end: [0] outgoing, [1] incoming.
	 */
	public static int[] countInRange(long start, long end) {
		return new int[]{SmsStats.getSentSmsCount(start, end), SmsStats.getReceivedSmsCount(start, end)};
	}

	public static int[] getSmsCounts(long start, long end) {
		return countInRange(start, end);
	}

	/**
	 * Call seconds in start <= date < end: [0] outgoing, [1] incoming.
	 */
	public static int[] getCallUsage(long start, long end) {
		final int[] calls = queryCalls(start, end);
		return new int[]{calls[3], calls[4]};
	}

	/**
	 * Number of calls in start <= date < end by call log type: [0] outgoing, [1] incoming, [2] missed.
	 */
	public static int[] getCallUsageByType(long start, long end) {
		final int[] calls = queryCalls(start, end);
		return new int[]{calls[0], calls[1], calls[2]};
	}

	/** Outgoing, incoming and missed counts, then outgoing and incoming seconds. */
	private static int[] queryCalls(long start, long end) {
		final int[] result = new int[5];
		final Context context = Monitor.getContext();
		if (context == null) {
			return result;
		}
		try {
			final Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[]{CallLog.Calls.TYPE, CallLog.Calls.DURATION},
					CallLog.Calls.DATE + " >= ? AND " + CallLog.Calls.DATE + " < ?",
					new String[]{String.valueOf(start), String.valueOf(end)}, null);
			if (c == null) {
				return result;
			}
			try {
				while (c.moveToNext()) {
					final int type = c.getInt(0);
					if (type == CallLog.Calls.OUTGOING_TYPE) {
						result[0]++;
						result[3] += c.getInt(1);
					} else if (type == CallLog.Calls.INCOMING_TYPE) {
						result[1]++;
						result[4] += c.getInt(1);
					} else if (type == CallLog.Calls.MISSED_TYPE) {
						result[2]++;
					}
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			// no call log permission
			Monitor.handleException(e);
		}
		return result;
	}
}
