/*
 * Turns a scanned SSID into the form allowed for reporting, using the monitor's whitelist and mask
 * settings.
 */
package com.tm.wifi;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMConfig;

public final class SsidHelper {

    // SSIDs that are not whitelisted become empty; whitelisted ones are replaced by the configured mask, if any.
    public static String normalizeSsid(String ssid) {
        String returnSsid = "";
        String foundSsidInWhitelist = "";
        if (ssid != null && ssid.length() > 0) {
            boolean foundSsidInList = false;
            // Surrounding double quotes are stripped first, so a quoted name compares as the bare
            // name; each end is checked separately.
            if (ssid.startsWith("\"")) {
                ssid = ssid.substring(1, ssid.length());
            }
            if (ssid.endsWith("\"")) {
                ssid = ssid.substring(0, ssid.length() - 1);
            }
            TMConfig config = Monitor.getConfig();
            String[] ssidWhitelist = config.getSsidWhitelist();
            if (ssidWhitelist != null && ssidWhitelist.length > 0) {
                int count = ssidWhitelist.length;

                String whitelistedSsid;
                for (int i = 0; i < count; ++i) {
                    whitelistedSsid = ssidWhitelist[i];
                    // Matching is exact and case-sensitive; a null or empty input skips all of
                    // this and returns an empty string.
                    if (whitelistedSsid.equals(ssid)) {
                        foundSsidInList = true;
                        break;
                    }
                }

                if (foundSsidInList) {
                    foundSsidInWhitelist = ssid;
                }
            }

            String ssidMask = config.getString("core.wifi.ssid.mask", "");
            // Example: whitelist {home} and mask "wlan": home gives wlan, cafe gives an empty
            // string; with no mask, home stays home.
            if (ssidMask != null && ssidMask.length() > 0 && foundSsidInWhitelist.length() > 0) {
                returnSsid = ssidMask;
            } else {
                returnSsid = foundSsidInWhitelist;
            }
        }

        return returnSsid;
    }
}
