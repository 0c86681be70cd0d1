package com.tm.monitoring;

import android.telephony.TelephonyManager;

/**
 * The phone state last read by Monitor.refreshState().
 */
public final class PhoneStateMonitor {
	private volatile boolean roaming;

	void refresh(TelephonyManager tm) {
		roaming = tm != null && tm.isNetworkRoaming();
	}

	public boolean isRoaming() {
		return roaming;
	}
}
