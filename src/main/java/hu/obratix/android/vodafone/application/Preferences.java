package hu.obratix.android.vodafone.application;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in the shared preferences file "VodafoneSharedPrefs".
 */
public class Preferences {

	public static final String PREFS_NAME = "VodafoneSharedPrefs";

	private SharedPreferences mPrefs;

	public Preferences(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Null when the key was never set.
	 */
	public Boolean getBoolean(String key) {
		if (!mPrefs.contains(key))
			return null;
		return mPrefs.getBoolean(key, false);
	}

	public void setBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).apply();
	}

	/**
	 * 0 when the key was never set.
	 */
	public Long getLongValue(String key) {
		return mPrefs.getLong(key, 0);
	}

	public void setLongValue(String key, long value) {
		mPrefs.edit().putLong(key, value).apply();
	}

	public String getStringValue(String key) {
		return mPrefs.getString(key, null);
	}

	public void setStringValue(String key, String value) {
		mPrefs.edit().putString(key, value).apply();
	}
}
