package com.zalrerix.util;

/**
 * Source of the current wall-clock time in milliseconds, so calendar maths can run on a given time.
 */
public interface IClock {
	long now();
}
