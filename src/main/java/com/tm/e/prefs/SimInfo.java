package com.tm.e.prefs;

/**
 * SIM operator, operator name and country ISO, as stored by AppPrefs.resolveSimInfo.
 */
public final class SimInfo {
	public String simOperator;
	public String simOperatorName;
	public String simCountryIso;
}
