/*
 * Shows a non-cancellable yes/no dialog asking whether network statistics may be collected, and
 * turns the answer into stored preferences plus a start or stop of the TMService monitoring
 * service. check only builds and shows the dialog, and both buttons go through setNetworkStat,
 * which the tests also call directly with an application context. setNetworkStat writes its three
 * preference flags before it touches the service.
 */
package hu.obratix.android.vodafone.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.tm.monitoring.TMService;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.application.Preferences;
import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.ui.MainActivity;

/**
 * Asks on first start whether the network statistics may be collected, and applies the answer.
 */
public class NetworkSettingChecker {

    public static void check(final MainActivity activity) {
        Log.d("ucNetworkStat", "NetworkSettingChecker/check");
        // setCancelable(false) stops back presses and outside touches from dismissing the dialog
        // without an answer.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.stat_dialog_title)
                .setMessage(R.string.stat_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setNetworkStat(activity, true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setNetworkStat(activity, false);
                    }
                })
                .show();
    }

    /**
     * Saves the answer and starts or stops the monitoring service to match it.
     */
    public static void setNetworkStat(Context context, boolean enabled) {
        Log.d("ucNetworkStat", "NetworkSettingChecker/setNetworkStat: " + enabled);
        Preferences prefs = VodafoneApplication.getInstance().getPreferences();
        // networkStatSet records that the question was answered, apart from the answer itself, and
        // FIRST_START is cleared, so a yes and a no both end first start.
        prefs.setBoolean("networkStat", enabled);
        prefs.setBoolean("networkStatSet", true);
        prefs.setBoolean("FIRST_START", false);
        // The same explicit intent serves for starting and for stopping the service.
        Intent intent = new Intent(context, TMService.class);
        if (enabled) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }
}
