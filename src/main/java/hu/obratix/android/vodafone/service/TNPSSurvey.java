package hu.obratix.android.vodafone.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import hu.obratix.android.vodafone.model.TNPSSurveyStats;
import hu.obratix.android.vodafone.ui.SurveyActivity;
import hu.obratix.android.vodafone.ui.TNPSSurveyInviteActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Manages the TNPS surveys.
 */
public class TNPSSurvey {
    /**
     * Number of days that must pass after the last displayed survey before a new survey can be shown.
     */
    private static final int SURVEY_DISPLAY_COOLDOWN_DAYS = 30;

    /**
     * Percentage threshold of starts that can have a displayed survey invite in.
     */
    private static final int SURVEY_INVITE_DISPLAY_PERCENTAGE_THRESHOLD = 10;

    /**
     * Holds the start, invite and survey counters and the last survey date. Each update reads the
     * stats, changes one value and persists the whole object again.
     */
    private TNPSSurveyStatStorage surveyStatStorage;

    /**
     * URL of the current survey.
     */
    private String surveyURL;

    /**
     * Indicates if a survey URL query is running.
     * <p>This prevents simultaneous survey URL queries.
     */
    private boolean surveyURLQueryRunning;

    private Context context;

    public TNPSSurvey(Context context) {
        surveyURLQueryRunning = false;
        surveyURL = null;
        this.context = context;
        surveyStatStorage = new TNPSSurveyStatStorage(context);
    }

    /**
     * Register a displayed survey.
     * 1 is added to the total count of the displayed surveys and the
     * date of the last displayed survey is set.
     */
    public void surveyDisplayed() {
        TNPSSurveyStats stats = surveyStatStorage.getSurveyStats();
        stats.setNumberOfDisplayedSurveys(stats.getNumberOfDisplayedSurveys() + 1);
        stats.setSurveyLastDisplayed(new Date());
        surveyStatStorage.persistSurveyStats(stats);
    }

    /**
     * Register a displayed survey invite.
     * 1 is added to the total count of the displayed survey invites.
     */
    private void surveyInviteDisplayed() {
        TNPSSurveyStats stats = surveyStatStorage.getSurveyStats();
        stats.setNumberOfDisplayedSurveyInvites(stats.getNumberOfDisplayedSurveyInvites() + 1);
        surveyStatStorage.persistSurveyStats(stats);
    }

    /**
     * Start counts are the denominator of the invite ratio. Until at least one start is recorded,
     * canDisplaySurveyInvite returns false.
     */
    public void applicationStarted() {
        TNPSSurveyStats stats = surveyStatStorage.getSurveyStats();
        stats.setNumberOfApplicationStarts(stats.getNumberOfApplicationStarts() + 1);
        surveyStatStorage.persistSurveyStats(stats);
    }

    /**
     * Try to display the survey invite with a given delay from the current moment.
     *
     * @param delay  Delay in ms.
     */
    public void displaySurveyInviteWithDelay(long delay) {
        // Do not do anything if a request is already running.
        if (!surveyURLQueryRunning) {

            // The Handler binds to the calling thread's Looper, so this must run on a thread that
            // has one. This method does not check canDisplaySurveyInvite; the caller decides
            // eligibility.
            Handler handler = new Handler();

            // Once a URL has been fetched, it is never fetched again by this instance. Later calls
            // show the same URL.
            if (surveyURL == null) {
                // If the current survey url is null, we assume that we do not have it yet.
                surveyURLQueryRunning = true;
                // The flag is cleared only in onPostExecute. Until then, further calls are
                // ignored, along with their delays.
                new SurveyURLRequestTask(handler, delay).execute();
            } else {
                // Otherwise (if the survey URL is not equals to null), we try to display it.
                displaySurveyInviteWithDelay(handler, delay);
            }
        }
    }

    public void displaySurvey(String url) {
        Intent intent = new Intent(context, SurveyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("survey_url", url);
        intent.putExtras(bundle);
        context.startActivity(intent);

        // The survey counts as displayed as soon as the Activity start is requested, whatever the
        // user does next.
        surveyDisplayed();
    }

    /**
     * Decides if displaying a survey invite is allowed.
     * A survey invite can be displayed when specific conditions apply:
     * - A survey was not displayed in the last SURVEY_DISPLAY_COOLDOWN_DAYS days.
     * - The number of displayed survey invites are below (or equals to) a given threshold.
     *
     * @return TRUE: Survey invite can be displayed
     *          FALSE: Survey invite cannot be displayed
     */
    public boolean canDisplaySurveyInvite() {
        TNPSSurveyStats surveyStats = surveyStatStorage.getSurveyStats();

        Date now = new Date();

        // Check if a survey was displayed in the last SURVEY_DISPLAY_COOLDOWN_DAYS days.
        boolean surveyDisplayedRecently = (surveyStats.getSurveyLastDisplayed() != null) && (TimeUnit.MILLISECONDS.toDays(now.getTime() - surveyStats.getSurveyLastDisplayed().getTime()) <= SURVEY_DISPLAY_COOLDOWN_DAYS);

        // Check if an invite was displayed too frequently.
        // This depends on the threshold value of SURVEY_INVITE_DISPLAY_PERCENTAGE_THRESHOLD.

        boolean inviteDisplayedTooFrequently = (surveyStats.getNumberOfApplicationStarts() == 0) || ((((double) surveyStats.getNumberOfDisplayedSurveyInvites() / (double) surveyStats.getNumberOfApplicationStarts()) * 100.0) > SURVEY_INVITE_DISPLAY_PERCENTAGE_THRESHOLD);

        return !(surveyDisplayedRecently || inviteDisplayedTooFrequently);
    }

    /**
     * Dispatch an Intent for displaying the TNPS survey invite Activity.
     */
    private void displaySurveyInvite() {
        // The survey URL is read when the delayed runnable fires, not when it was scheduled.
        context.startActivity(new Intent( context, TNPSSurveyInviteActivity.class).putExtra("surveyURL", surveyURL));

        surveyInviteDisplayed();
    }

    /**
     * Display a survey invite with a given delay.
     *
     * @param handler    Handler of a thread that should have a message loop.
     * @param delay     Delay in ms.
     */
    private void displaySurveyInviteWithDelay(Handler handler, Long delay) {
        // No eligibility check happens when the delay ends. The invite is counted when it is
        // shown, not when it is scheduled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                displaySurveyInvite();
            }
        }, delay);
    }

    public TNPSSurveyStats getTnpsSurveyStats() {
        return surveyStatStorage.getSurveyStats();
    }

    /**
     * Task that initiates the survey URL downloading.
     */
    private class SurveyURLRequestTask extends AsyncTask<Void, Void, String> {
        private Handler handler;
        private Long delay;

        /**
         * Creates a SurveyURLRequestTask instance.
         *
         * @param handler    Handler with an associated thread that has a message loop.
         * @param delay     Delay in ms.
         */
        public SurveyURLRequestTask(Handler handler, Long delay) {
            this.handler = handler;
            this.delay = delay;
        }

        /**
         * Get the URL of the new survey.
         *
         * @param voids Empty variable
         * @return      URL of the survey
         */
        @Override
        protected String doInBackground(Void... voids) {
            String url = null;
            try {
                // We want a new copy from the survey url file without using the cache.
                int randomNum = new Random().nextInt(999999) + 1;
                URL u = new URL("https://www.operator.example/tnps-survey.txt?" + randomNum);
                HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
                urlConnection.setUseCaches(false);

                try {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    // Any failure leaves url null. No invite is shown, and the next call tries the
                    // fetch again.
                    url = readStream(in);
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
            /* In every case, we do not want to stop the application if an exception occurs */
            }

            return url;
        }

        private String readStream(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // Every line gets a trailing "\n", so even a one-line file ends in a newline, which
            // trim removes later. A read error keeps the text read so far.
            String data = "";
            try {
                String line;
                while((line = reader.readLine()) != null){
                    data = data + line + "\n";
                }
            } catch(IOException e){
            } finally {
                try{
                    is.close();
                } catch(IOException e){
                }
            }
            return data;
        }

        /**
         * Stores the fetched survey URL; an empty result counts as no URL.
         *
         * If a URL is available, the survey invite is displayed after the
         *  previously defined delay.
         *
         * @param url    The given URL.
         */
        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            // The flag is cleared before the result is checked, so a failed or empty fetch does
            // not block later attempts.
            surveyURLQueryRunning = false;

            if (url != null) {
                url = url.trim();
                // A blank or whitespace-only file is treated as no survey. surveyURL stays null,
                // and the next call queries again.
                if (url.isEmpty()) {
                    url = null;
                }
            }
            surveyURL = url;

            if (surveyURL != null) {
                displaySurveyInviteWithDelay(handler, delay);
            }
        }

    }
}
