package com.tm.monitoring;

import android.os.SystemClock;

import com.tm.e.prefs.AppPrefs;

/**
 * The Monitor's collected state: the SMS usage tracker, the SMS limit notices and the send results
 * of operator messages, reported by appendStatus at the head of each message.
 */
public final class MonitorCollection {
	SmsUsageTracker smsTracker;
	private int monthLimitNotices;
	private int weekLimitNotices;
	private int customLimitNotices;
	private int sendSuccessCount;
	private int sendFailureCount;

	MonitorCollection() {
		smsTracker = new SmsUsageTracker();
	}

	public synchronized void onMonthLimitReached() {
		monthLimitNotices++;
	}

	public synchronized void onWeekLimitReached() {
		weekLimitNotices++;
	}

	public synchronized void onCustomLimitReached() {
		customLimitNotices++;
	}

	public synchronized void onSendSuccess() {
		sendSuccessCount++;
	}

	public synchronized void onSendFailure() {
		sendFailureCount++;
	}

	/**
	 * The session counters (PhoneUsageCounter.appendStats, which restarts them; stored), then
	 * sms{outgoing#incoming}sl{month#week#custom notices}snd{sent#failed}.
	 */
	public synchronized void appendStatus(StringBuilder b) {
		final PhoneUsageCounter counter = Monitor.getPhoneUsageCounter();
		if (counter != null) {
			counter.appendStats(b, System.currentTimeMillis(), SystemClock.elapsedRealtime());
			// the restarted counters are stored, so a later start does not report them again
			AppPrefs.saveCounters(null, counter);
		}
		if (smsTracker != null) {
			b.append("sms{").append(smsTracker.outgoingSmsCount).append("#").append(smsTracker.incomingSmsCount).append("}");
		}
		b.append("sl{").append(monthLimitNotices).append("#").append(weekLimitNotices).append("#").append(customLimitNotices).append("}");
		b.append("snd{").append(sendSuccessCount).append("#").append(sendFailureCount).append("}");
	}
}
