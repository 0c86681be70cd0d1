package com.tm.android;

import com.zalrerix.util.DefaultClock;
import com.zalrerix.util.IClock;

/**
 * The clock the SDK reads the device time from.
 */
public final class AndroidClock {
	private static final IClock CLOCK = new DefaultClock();

	private AndroidClock() {
	}

	public static IClock getInstance() {
		return CLOCK;
	}
}
