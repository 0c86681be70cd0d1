package com.tm.e.prefs;

import android.content.SharedPreferences;

/**
 * Collects changes to the SDK's local preferences; save() writes them. The same editor can be used
 * again after a save.
 */
public final class PrefsEditor {
	private final SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();

	public PrefsEditor putInt(String key, int value) {
		editor.putInt(key, value);
		return this;
	}

	public PrefsEditor putLong(String key, long value) {
		editor.putLong(key, value);
		return this;
	}

	public PrefsEditor putString(String key, String value) {
		editor.putString(key, value);
		return this;
	}

	public PrefsEditor putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		return this;
	}

	public PrefsEditor remove(String key) {
		editor.remove(key);
		return this;
	}

	public boolean save() {
		return editor.commit();
	}
}
