/*
 * Reads and writes the TNPS survey counters in a private shared preferences file named
 * "TNPSSurveyStats". The three counters are stored as ints, and the last-displayed date as epoch
 * milliseconds. getSurveyStats builds a fresh TNPSSurveyStats on each call. Callers change that
 * copy and must pass it to persistSurveyStats for the change to be saved.
 */
package hu.obratix.android.vodafone.service;

import android.content.Context;
import android.content.SharedPreferences;

import hu.obratix.android.vodafone.model.TNPSSurveyStats;

import java.util.Date;

/**
 * Keeps the TNPS survey stats in their own shared preferences file, so they survive restarts.
 */
public class TNPSSurveyStatStorage {
	private static final String PREFS_NAME = "TNPSSurveyStats";
	private static final String KEY_STARTS = "applicationStarts";
	private static final String KEY_INVITES = "displayedSurveyInvites";
	private static final String KEY_SURVEYS = "displayedSurveys";
	/**
	 * Renaming any key orphans the values already stored under it, so the counts would read as
	 * zero again.
	 */
	private static final String KEY_LAST_DISPLAYED = "surveyLastDisplayed";

	private SharedPreferences mPrefs;

	public TNPSSurveyStatStorage(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Never null: nothing stored gives zero counts and a null date.
	 */
	public TNPSSurveyStats getSurveyStats() {
		TNPSSurveyStats stats = new TNPSSurveyStats();
		stats.setNumberOfApplicationStarts(mPrefs.getInt(KEY_STARTS, 0));
		stats.setNumberOfDisplayedSurveyInvites(mPrefs.getInt(KEY_INVITES, 0));
		stats.setNumberOfDisplayedSurveys(mPrefs.getInt(KEY_SURVEYS, 0));
		// Without this check, an absent key would read as 0 ms and yield a Date instead of null.
		if (mPrefs.contains(KEY_LAST_DISPLAYED)) {
			stats.setSurveyLastDisplayed(new Date(mPrefs.getLong(KEY_LAST_DISPLAYED, 0)));
		}
		return stats;
	}

	public void persistSurveyStats(TNPSSurveyStats stats) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(KEY_STARTS, stats.getNumberOfApplicationStarts());
		editor.putInt(KEY_INVITES, stats.getNumberOfDisplayedSurveyInvites());
		editor.putInt(KEY_SURVEYS, stats.getNumberOfDisplayedSurveys());
		if (stats.getSurveyLastDisplayed() != null) {
			editor.putLong(KEY_LAST_DISPLAYED, stats.getSurveyLastDisplayed().getTime());
		} else {
			// Removing the key, rather than storing a value, is what lets getSurveyStats return a
			// null date again.
			editor.remove(KEY_LAST_DISPLAYED);
		}
		// commit writes synchronously on the calling thread, so the values are on disk when this
		// returns.
		editor.commit();
	}
}
