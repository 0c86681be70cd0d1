package hu.obratix.android.vodafone.service;

import android.util.Log;

/**
 * Custom analytics events. No analytics service is built in: the event is logged.
 */
public class TrackingHelper {

    public static void trackCustomEvents(String category, String action, String label) {
        Log.d("ucTracking", "TrackingHelper/trackCustomEvents: category: " + category + ", action: " + action + ", label: " + label);
    }
}
