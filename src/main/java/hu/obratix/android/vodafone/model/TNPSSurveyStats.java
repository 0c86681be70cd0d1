/*
 * A plain mutable holder for the TNPS survey counters and the date the last survey was shown.
 * TNPSSurveyStatStorage fills one from shared preferences and writes one back. Changing a value
 * here alters nothing stored until persistSurveyStats is called with this object. The setters
 * accept any int, including zero and negatives.
 */
package hu.obratix.android.vodafone.model;

import java.util.Date;

/**
 * Counters of the TNPS survey and the date of the last displayed survey (null if none).
 */
public class TNPSSurveyStats {
	private int mNumberOfApplicationStarts;
	private int mNumberOfDisplayedSurveyInvites;
	private int mNumberOfDisplayedSurveys;
	/**
	 * Null means no survey has been shown yet. The storage then removes its key, so a later read
	 * gives null again.
	 */
	private Date mSurveyLastDisplayed;

	public int getNumberOfApplicationStarts() {
		return mNumberOfApplicationStarts;
	}

	public void setNumberOfApplicationStarts(int numberOfApplicationStarts) {
		mNumberOfApplicationStarts = numberOfApplicationStarts;
	}

	public int getNumberOfDisplayedSurveyInvites() {
		return mNumberOfDisplayedSurveyInvites;
	}

	public void setNumberOfDisplayedSurveyInvites(int numberOfDisplayedSurveyInvites) {
		mNumberOfDisplayedSurveyInvites = numberOfDisplayedSurveyInvites;
	}

	public int getNumberOfDisplayedSurveys() {
		return mNumberOfDisplayedSurveys;
	}

	public void setNumberOfDisplayedSurveys(int numberOfDisplayedSurveys) {
		mNumberOfDisplayedSurveys = numberOfDisplayedSurveys;
	}

	public Date getSurveyLastDisplayed() {
		return mSurveyLastDisplayed;
	}

	public void setSurveyLastDisplayed(Date surveyLastDisplayed) {
		mSurveyLastDisplayed = surveyLastDisplayed;
	}
}
