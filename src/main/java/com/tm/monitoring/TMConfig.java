/*
 * Stores the SDK settings as strings in a private SharedPreferences file and converts them when
 * read. Absent keys give the caller's default, and lists split on commas.
 */
package com.tm.monitoring;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK configuration: server URLs, flags and lists, kept as strings in the "tm_config"
 * preferences of the app. Lists are comma separated.
 */
public final class TMConfig {
	private final SharedPreferences prefs;

	public TMConfig(Context context) {
		this.prefs = context.getSharedPreferences("tm_config", Context.MODE_PRIVATE);
	}

	public void set(String key, String value) {
		// commit() writes the file before it returns, so the calling thread waits for the disk.
		prefs.edit().putString(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public boolean readBoolean(String key, boolean defValue) {
		final String value = prefs.getString(key, null);
		// Only "true" in any letter case gives true, so a stored "1" or "yes" reads as false
		// rather than as the default.
		return value == null ? defValue : Boolean.parseBoolean(value.trim());
	}

	public int readInt(String key, int defValue) {
		final String value = prefs.getString(key, null);
		try {
			// The value is trimmed first, so " 42 " reads as 42, while "4x" throws and falls back
			// to defValue below.
			return value == null ? defValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	private String[] readList(String key) {
		// A missing or blank key gives an empty array. The pattern also removes spaces around each
		// comma, so " a , b,c " yields a, b and c. An inner ",," still gives an empty entry.
		final String value = prefs.getString(key, "").trim();
		return value.length() == 0 ? new String[0] : value.split("\\s*,\\s*");
	}

	public String getPrimaryServerUrl() {
		return getString("core.url.primary", "https://primary.tm.example");
	}

	public String getSecondaryServerUrl() {
		return getString("core.url.secondary", "https://secondary.tm.example");
	}

	public String getOperatorServerUrl() {
		return getString("core.url.operator", "https://operator.tm.example");
	}

	public String getPartnerServerUrl() {
		return getString("core.url.partner", "https://partner.tm.example");
	}

	/**
	 * Packages whose running services block monitoring (CoreServiceChecker).
	 */
	public String[] getBlockingPackages() {
		return readList("core.blocking.packages");
	}

	/**
	 * SSIDs that may be reported; the mask is the string "core.wifi.ssid.mask".
	 */
	public String[] getSsidWhitelist() {
		return readList("core.wifi.ssid.whitelist");
	}

	public int getLatestVersionCode() {
		return readInt("core.version.latest", 0);
	}

	public boolean isProcessScanEnabled() {
		return readBoolean("core.flag.processscan", false);
	}
}
