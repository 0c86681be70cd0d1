package com.zalrerix.util;

/**
 * The system wall clock.
 */
public final class DefaultClock implements IClock {
	@Override
	public long now() {
		return System.currentTimeMillis();
	}
}
