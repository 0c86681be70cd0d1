package hu.obratix.android.vodafone.util;

import android.util.Log;

/**
 * Log of the network steps of the login and page loads.
 */
public class NetworkLogger {

    public static void log(String message) {
        Log.d("ucNetwork", "NetworkLogger/log: " + message);
    }
}
