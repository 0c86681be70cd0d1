/*
 * Reads three location switches from the SDK config, each true when its key is absent, into static
 * fields that the static getters read. Building an instance overwrites them for every caller, and
 * until the first one is built each getter returns false.
 */
package com.tm.config;

import com.tm.monitoring.TMConfig;

/**
 * Location switches of the SDK config, loaded when the Monitor starts (Monitor.getFeatureFlags()).
 */
public final class FeatureFlags {
	private static boolean gpsLocationAllowed;
	private static boolean networkLocationAllowed;
	private static boolean locationCellEnabled;

	public FeatureFlags(TMConfig config) {
		gpsLocationAllowed = config.readBoolean("core.flag.location.gps", true);
		networkLocationAllowed = config.readBoolean("core.flag.location.network", true);
		locationCellEnabled = config.readBoolean("core.flag.location.cell", true);
	}

	public static boolean isGpsLocationAllowed() {
		return gpsLocationAllowed;
	}

	public static boolean isNetworkLocationAllowed() {
		return networkLocationAllowed;
	}

	public static boolean isLocationCellEnabled() {
		return locationCellEnabled;
	}
}
