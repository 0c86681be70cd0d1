/*
 * Gathers device and network state for a monitoring component: connectivity, radio type and signal
 * level, location and country, APN settings, system settings, running processes, alarms, storage
 * and memory. Many methods get system services through Monitor, catch exceptions themselves (many
 * pass them to Monitor.handleException) and return a sentinel such as -1, 99, an empty string or
 * null instead of throwing. Some calls chain: getCountryCode asks getBestLocation, which compares
 * the tracker's saved location with the newest last-known location that filterLocationByProvider
 * lets through. getRunningProcesses either lists app processes or merges running services with
 * parsed "ps" output. The only state that changes is the wifiApApiAvailable flag, which switches
 * off a reflective lookup after it fails once.
 */
package com.zalrerix.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.tm.config.FeatureFlags;
import com.tm.monitoring.Monitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    private static HashMap<String, String> cache = null;

    /**
     * Set to false the first time the reflective isWifiApEnabled call throws, and never set back,
     * so later calls in the same process skip the reflection and report false.
     */
    private static boolean wifiApApiAvailable = true;

    /**
     * Method for use of non-supporting UID's
     */
    public static int[] getSystemUids() {

        int[] uids = {
                // system.android.media uid is hard coded
                1013,    // system.android.media uid = Android Media Server
                // system.android.drm uid is hard coded
                1019,    // system.android.drm uid

        };
        return uids;
    }

    /**
     * Method for use of non-supporting UID's
     */
    public static boolean isSystemUid(int uid) {

        // Only uids 1013 and 1019 give true; any uid above 10000 or any other low uid gives false.
        boolean bRet = false;
        if (uid <= 10000) {
            if (uid == 1013) { // mediaUid
                bRet = true;
            } else if (uid == 1019) { // drmProcess
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Method for use of non-supporting UID's
     */
    public static String getPackageNameForUid(PackageManager pm, int uid) {
        String pckName = "";
        if (uid > 10000) {
            pckName = pm.getNameForUid(uid);
        } else {
            switch (uid) {
                case 1013:
                    pckName = "system.android.media";
                    break;
                case 1019:
                    pckName = "system.android.drm";
                    break;
                default:
                    //not found, try regular method
                    pckName = pm.getNameForUid(uid);
                    break;
            }
        }
        return pckName;
    }

    /**
     * Method for use of non-supporting UID's
     */
    public static String getSystemUidDescription(int uid) {
        // Stays null for any uid other than 1013 and 1019, so callers must handle null.
        String pckName = null;
        if (uid <= 10000) {
            switch (uid) {
                case 1013:
                    pckName = "Android Media Server";
                    break;
                case 1019:
                    pckName = "DRM server";
                    break;
            }
        }
        return pckName;
    }

    /**
     * Maps the location's provider to a one-byte code: 1 for no provider, then 2 to 5 for network,
     * GPS, passive and fused; any other provider name leaves it 0.
     */
    public static byte getLocationProviderType(Location location) {
        byte providerType = 0;
        if (location.getProvider() == null) {
            providerType = 1;
        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            providerType = 2;
        } else if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            providerType = 3;
        } else if (location.getProvider().equals(LocationManager.PASSIVE_PROVIDER)) {
            providerType = 4;
        } else if (location.getProvider().equals(LocationManager.FUSED_PROVIDER)) {
            providerType = 5;
        }
        return providerType;
    }

    /**
     * Calls the hidden getMobileDataEnabled through reflection, giving 1 for enabled, 0 for
     * disabled and -1 when the lookup or call throws (the exception is passed to
     * Monitor.handleException).
     */
    public static int getMobileDataStatus() {
        int mobileDataStatus = -1;
        try {
            ConnectivityManager cm = Monitor.getConnectivityManager();

            mobileDataStatus = ((Boolean) ConnectivityManager.class.getMethod("getMobileDataEnabled")
                    .invoke(cm)).booleanValue() ? 1 : 0;
        } catch (Exception e) {
            Monitor.handleException(e);
        }
        return mobileDataStatus;
    }

    /**
     * @return the current Gateway Address
     */
    public static String getGatewayAddress() {
        // Left empty when there is no WifiManager or no DHCP info, so the result is then an empty
        // string.
        StringBuilder sb = new StringBuilder();
        WifiManager wifiMgr = Monitor.getWifiManager();
        if (wifiMgr != null) {
            DhcpInfo dhcp = wifiMgr.getDhcpInfo();
            int gwAddr;
            if (dhcp != null) {
                gwAddr = dhcp.gateway;
                sb.append(gwAddr & 0xFF).append(".");
                sb.append((gwAddr >> 8) & 0xFF).append(".");
                sb.append((gwAddr >> 16) & 0xFF).append(".");
                sb.append((gwAddr >> 24) & 0xFF);
            }
        }
        return sb.toString();
    }

    /**
     * @return the current SDK version number
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void initialize() {
    }

    /**
     * Is there a data connection which can be used to send data.
     *
     * @return available status of data connection
     */
    public static boolean isDataConnectionUsable() {
        try {
            ConnectivityManager cm = Monitor.getConnectivityManager();
            NetworkInfo activeNet = (cm != null) ? cm.getActiveNetworkInfo() : null;

            if ((activeNet != null) && (activeNet.isConnected())) {
                if (activeNet.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                } else {
                    TelephonyManager tel = Monitor.getTelephonyManager();
                    if (tel != null) {
                        return !(Monitor.isMobileDataBlocked());
                    } else {
                        return false;
                    }
                }
            }

        } catch (Exception e) {
            Monitor.handleException(e);
        }
        return false;
    }

    /**
     * Is there a connected Wi-Fi connection.
     *
     * @return connection status of Wi-Fi
     */
    public static boolean isWifiConnected() {
        try {
            ConnectivityManager cm = Monitor.getConnectivityManager();
            NetworkInfo activeNet = (cm != null) ? cm.getActiveNetworkInfo() : null;

            if (activeNet == null) {
                return false;
            }

            if ((activeNet.getType() == ConnectivityManager.TYPE_WIFI) && (activeNet.isConnected() == true)) {
                return true;
            }

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Check if a mobile data connection is available
     *
     * @return available status of a mobile data connection
     */
    public static boolean isMobileConnected() {
        // If there is no active network, getActiveNetworkInfo returns null and the type lookup
        // throws; the exception is ignored and the result stays false. Each mobile network type,
        // including DUN, HIPRI, MMS and SUPL, counts as connected.
        boolean connected = false;
        try {
            ConnectivityManager cm = Monitor.getConnectivityManager();
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                switch (info.getType()) {
                    // mobile!
                    case ConnectivityManager.TYPE_MOBILE:
                        connected = true;
                        break;
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        connected = true;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        return connected;
    }

    /**
     * Status of the data connection, -1 if there is no connection
     */
    public static int getDataState() {
        // Returns the TelephonyManager data state only while isNetworkConnected is true and a
        // TelephonyManager exists; otherwise -1.
        if (isNetworkConnected()) {
            TelephonyManager tel = Monitor.getTelephonyManager();
            if (tel != null) {
                return tel.getDataState();
            }
        }
        return -1;
    }

    /**
     * Get wireless info
     * {@link android.net.wifi.WifiInfo WifiInfo}
     */
    public static WifiInfo getWifiConnectionInfo() {
        // Null when there is no WifiManager or the call throws.
        WifiInfo wifiInfo = null;
        try {
            WifiManager wm = Monitor.getWifiManager();
            wifiInfo = (wm != null) ? wm.getConnectionInfo() : null;
        } catch (Exception e) {
            Monitor.handleException(e);
        }
        return wifiInfo;
    }

    /**
     * Is there an active data connection.
     *
     * @return available status of the active data connection
     */
    public static boolean isNetworkConnected() {
        // True only when an active network exists and reports itself connected; errors are
        // reported and give false.
        boolean res = false;
        try {
            ConnectivityManager cm = Monitor.getConnectivityManager();
            NetworkInfo activeNet = (cm != null) ? cm.getActiveNetworkInfo() : null;

            if ((activeNet != null) && (activeNet.isConnected())) {
                res = activeNet.isConnected();
            }
        } catch (Exception e) {
            Monitor.handleException(e);
        }
        return res;
    }

    /**
     * Translate network type integer constant into human readable string
     */
    public static String getNetworkTypeName(int type) {
        // Any type not listed, including NETWORK_TYPE_UNKNOWN itself, yields "UNKNOWN".
        String rs = "UNKNOWN";
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                rs = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                rs = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                rs = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                rs = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                rs = "CDMA - EvDo rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                rs = "CDMA - EvDo rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                rs = "CDMA - 1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                rs = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                rs = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                rs = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                rs = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                rs = "CDMA - EvDo rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                rs = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                rs = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                rs = "HSPA+";
                break;
        }
        return rs;
    }

    /**
     * Retrieve a constant which indicates the radio technology (network type)
     * currently in use on the device for data transmission.
     */
    public static int getNetworkType() {
        // A missing TelephonyManager gives NETWORK_TYPE_UNKNOWN, which is 0, the same as the
        // starting value kept when the call throws.
        int networkType = 0;
        try {
            TelephonyManager tel = Monitor.getTelephonyManager();
            networkType = (tel != null) ? tel.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        } catch (Exception e) {
            Monitor.handleException(e);
        }
        return networkType;
    }

    /**
     * Same as getNetworkType, but reads the TelephonyManager from the given context instead of
     * from Monitor.
     */
    public static int getNetworkTypeFromContext(Context ctx) {
        int networkType = 0;
        try {
            TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            networkType = (tel != null) ? tel.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        } catch (Exception e) {
            Monitor.handleException(e);
        }
        return networkType;
    }

    /**
     * Picks the reading that fits the radio type and returns it in dBm, or 99 when it is unknown.
     * GSM-family types (GPRS through HSPA+) convert the GSM signal through convertGsmSignal; CDMA
     * and 1xRTT use getCdmaDbm; the EVDO revisions use getEvdoDbm; IDEN, EHRPD and UNKNOWN keep
     * 99; any other type converts the GSM reading only when isGsm is true.
     */
    public static int getSignalStrengthDbm(SignalStrength signalStrength, int netType) {
        /*
		 * Converting GSM signal values (RSSI):
		 * ---
		 * GSM signal strength (in RSSI from 0..31, 99) to dBm is defined as follows
		 * (dBm = -113 + 2* RSSI):
		 * ---
		 * 0: -113dBm or less
		 * 1: -111dBm
		 * 2...30: from -109dBm to  -53 dBm
		 * 31: -51 dBm or greater
		 * 99: not known or not detectable
		 *
		 */
        int dbm = 99; // undefined Signal strength
        // A null signalStrength skips every branch and gives 99.
        if (signalStrength != null) {
            try {
                switch (netType) {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return dbm;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        // use getGsmSignalStrength
                        dbm = convertGsmSignal(signalStrength.getGsmSignalStrength());
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        // use getCdmaDbm()
                        dbm = signalStrength.getCdmaDbm();
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        // use getEvdoDbm()
                        dbm = signalStrength.getEvdoDbm();
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        // the LTE value is taken from the text form of the signal strength
                        String signalText = signalStrength.toString();
                        String[] fields = signalText.split(" ");
                        if (fields != null && fields.length > 13) {
                            dbm = Integer.parseInt(fields[9]);
                        }
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return dbm;
                    default:
                        try {
                            dbm = signalStrength.isGsm() ? convertGsmSignal(signalStrength.getGsmSignalStrength()) : 99;

                        } catch (Exception e) {
                            Monitor.handleException(e);
                        }
                        break;
                }
            } catch (Exception e) {
                Monitor.handleException(e);
            }
        }
        return dbm;
    }

    /**
     * Converts a GSM signal value with dBm = -113 + 2 * asu, so asu 20 gives -113 + 40 = -73 and
     * asu 31 gives -51. Both 99 and -1 mean no reading and pass through as 99, which cannot
     * collide with a converted value in the 0 to 31 range.
     */
    private static int convertGsmSignal(int asu) {
        // GSM 0-31, 99 (dBm = -113 + 2*asu)
        return (asu == 99 || asu == -1) ? 99 : (-113 + (2 * asu));
    }

    /**
     * Builds a tagged text of the raw readings: the whole toString inside "LTEsig2{...}" for LTE,
     * the raw GSM value inside "sg{...}" for other GSM radios, and otherwise "s1{cdma#evdo}" with
     * both dBm values. Null input or an exception gives null.
     */
    public static CharSequence getSignalStrengthText(SignalStrength signalStrength, int netType) {
        if (signalStrength == null) {
            return null;
        }
        try {
            if (netType == TelephonyManager.NETWORK_TYPE_LTE) {
                return "LTEsig2{" + signalStrength.toString() + "}";

            } else if (signalStrength.isGsm()) {
                return "sg{" + String.valueOf(signalStrength.getGsmSignalStrength()) + "}";

            } else {
                return "s1{" + String.valueOf(signalStrength.getCdmaDbm()) + "#" + String.valueOf(signalStrength.getEvdoDbm()) + "}";
            }

        } catch (Exception e) {
            Monitor.handleException(e);
        }
        return null;
    }

    public static boolean isLteNetworkType(int networkType) {
        return (networkType == TelephonyManager.NETWORK_TYPE_LTE);
    }

    /**
     * Get Country code
     */
    public static String getCountryCode() {
        // Tries reverse geocoding the best location first, asking for at most one address, and
        // takes its country code. Geocoder failures are ignored without being reported, and the
        // code falls through.
        String ret = null;
        Location loc = NetworkUtils.getBestLocation();
        if (loc != null) {
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            try {
                Geocoder geocoder = new Geocoder(Monitor.getContext());
                List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
                if (list != null && list.size() > 0) {
                    Address address = list.get(0);
                    ret = (address != null) ? address.getCountryCode() : null;
                }
            } catch (Exception e) {
            }
        }
        // Reached when there is no location, no address or no code; the network country ISO from
        // the TelephonyManager is used instead, and it stays null only if that lookup also fails
        // or there is no manager.
        if (ret == null) {
            //try older Cellular information method
            try {
                TelephonyManager tel = Monitor.getTelephonyManager();
                if (tel != null) {
                    ret = tel.getNetworkCountryIso();
                }
            } catch (Exception e) {
                Monitor.handleException(e);
            }

        }
        return ret;
    }

    /**
     * Is there a valid Country code
     */
    public static boolean hasValidCountryCode() {
        // Accepts only a two-letter result, so null and an empty string, such as the telephony
        // fallback can give, both count as invalid.
        String cc = getCountryCode();
        return (cc != null && cc.length() == 2);
    }

    /**
     * Retrieve the best current {@link Location location}
     *
     * @return current location
     */
    public static Location getBestLocation() {
        // Returns null unless at least one of GPS or network location is allowed by the feature
        // flags. Otherwise the result starts as the newest last-known location and is replaced by
        // the tracker's saved location only when both exist and the checks below keep useGps true;
        // if the last-known location is null, null is returned even when a saved location exists.
        Location ret = null;
        if (FeatureFlags.isGpsLocationAllowed() || FeatureFlags.isNetworkLocationAllowed()) {
            // retrieve current saved gps location
            Location gpsLoc = Monitor.getInstance().getLocationTracker().getCurrentLocation();
            // retrieve last provided location (network or gps)
            Location newLoc = NetworkUtils.getLastKnownLocation();
            ret = newLoc;
            // compare saved gps location with last provided location
            if (gpsLoc != null && newLoc != null) {
                boolean useGps = true;
                // Positive timeDelta means the saved location is newer. Beyond two minutes (120000
                // ms) in either direction, age alone decides: more than two minutes older drops
                // the saved location, more than two minutes newer keeps it.
                long timeDelta = gpsLoc.getTime() - newLoc.getTime();
                if (timeDelta < -120000) {
                    // the gps location is more than two minutes older
                    useGps = false;
                } else if (timeDelta <= 120000) {
                    float gpsAccuracy = gpsLoc.getAccuracy();
                    float newAccuracy = newLoc.getAccuracy();
                    // An accuracy counts only when hasAccuracy is true and the value is above
                    // zero. With neither usable, the newer fix wins; if only the saved one lacks
                    // it, the last-known location wins; if only the last-known one lacks it,
                    // useGps stays true.
                    boolean gpsHasAccuracy = gpsLoc.hasAccuracy() && gpsAccuracy > 0.0f;
                    boolean newHasAccuracy = newLoc.hasAccuracy() && newAccuracy > 0.0f;
                    if (!gpsHasAccuracy && !newHasAccuracy) {
                        useGps = timeDelta > 0;
                    } else if (!gpsHasAccuracy) {
                        useGps = false;
                    } else if (newHasAccuracy) {
                        // Division binds first, so this is gpsAccuracy minus a quarter of
                        // newAccuracy, truncated toward zero. For example gps 8 m and new 40 m
                        // gives 8 - 10 = -2, so the saved location is kept; gps 20 m gives 10, so
                        // it is dropped; gps 10.5 m gives 0.5, truncated to 0, so it is dropped
                        // only when timeDelta <= 0.
                        int accuracyDelta = (int) (gpsAccuracy - newAccuracy / 4.0f); // tolerance 1/4
                        if (accuracyDelta >= 0 && (accuracyDelta != 0 || timeDelta <= 0)) {
                            useGps = false;
                        }
                    }
                }
                if (useGps) {
                    ret = gpsLoc;
                }
            }
        }
        return ret;
    }

    /**
     * Get status text
     *
     * @return StringBuilder
     */
    public static StringBuilder getStatusBuilder() {
        // Returns Monitor's status log builder itself, so appends by the caller go straight into
        // that log.
        return Monitor.getInstance().getStatusLog();
    }

    /**
     * Asks every provider for its last-known location, drops those the feature flags disallow, and
     * keeps the newest by getTime. On equal times the earlier provider in the list wins because
     * the comparison is strict; a provider that throws is reported and skipped.
     */
    private static Location getLastKnownLocation() {
        Location bestLoc = null;

        LocationManager locManager = (LocationManager) Monitor.getContext().getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = locManager.getAllProviders();

        for (String provider : providers) {
            try {
                Location loc = locManager.getLastKnownLocation(provider);
                loc = filterLocationByProvider(provider, loc);
                if (loc != null) {
                    if (bestLoc == null || loc.getTime() > bestLoc.getTime()) {
                        bestLoc = loc;
                    }
                }
            } catch (Exception e) {
                Monitor.handleException(e);
            }
        }
        return bestLoc;
    }

    /**
     * Check a provider's location against the allowed location providers
     */
    public static Location filterLocationByProvider(String provider, Location loc) {
        boolean useGPS = FeatureFlags.isGpsLocationAllowed();
        boolean useNet = FeatureFlags.isNetworkLocationAllowed();

        if (provider == LocationManager.GPS_PROVIDER && useGPS == false) {
            loc = null;

        } else if (provider == LocationManager.NETWORK_PROVIDER && useNet == false) {
            loc = null;

        } else if (provider == LocationManager.PASSIVE_PROVIDER) {
            if (loc.getProvider() == LocationManager.GPS_PROVIDER && useGPS == false) {
                loc = null;
            }
            if (loc.getProvider() == LocationManager.NETWORK_PROVIDER && useNet == false) {
                loc = null;
            }
        }
        return loc;
    }

    /**
     * Formats as width#height, for example "1080#1920", from the default display.
     */
    public static String getScreenResolution() {
        WindowManager wm = (WindowManager) Monitor.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return "" + (display.getWidth()) + "#" + display.getHeight();
    }

    /**
     * Collect the APNs of the current carrier and mark the preferred one
     *
     * @param ctx application context
     * @return APNs as a set, null on newer devices
     */
    public static HashSet<ApnEntry> getApnList(Context ctx) {
        // Stays null on API 17 and above, so callers must treat null as "not read" rather than "no
        // APNs".
        HashSet<ApnEntry> listApn = null;

        Cursor c;
        int level;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            listApn = new HashSet<ApnEntry>();

            //apn of the current carrier
            c = ctx.getContentResolver().query(Uri.parse("content://telephony/carriers/current"),
                    null,
                    null,
                    null,
                    null);
            // Every APN row of the current carrier gets level 2 and keeps only its "apn" and
            // "name" columns; other columns are ignored.
            while (c != null && c.moveToNext()) {
                ApnEntry apnEntry = new ApnEntry();
                level = 2;
                apnEntry.setLevel(level);
                for (int j = 0; j < c.getColumnCount(); j++) {
                    String column = c.getColumnName(j);
                    if (column != null && column.equals("apn")) {
                        apnEntry.setApn(c.getString(j));

                    } else if (column != null && column.equals("name")) {
                        apnEntry.setName(c.getString(j));
                    }
                }
                listApn.add(apnEntry);
            }
            if (c != null)
                c.close();

            //active apn only
            c = ctx.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"),
                    null,
                    null,
                    null,
                    null
            );
            // Each preferred-APN row is built from the same two columns and removed from the set
            // before its level is set, so the lookup depends on ApnEntry's equality. It is then
            // added back with level 1, which marks the preferred entry.
            while (c != null && c.moveToNext()) {
                ApnEntry apnEntry = new ApnEntry();

                for (int j = 0; j < c.getColumnCount(); j++) {
                    String column = c.getColumnName(j);
                    if (column != null && column.equals("apn")) {
                        apnEntry.setApn(c.getString(j));

                    } else if (column != null && column.equals("name")) {
                        apnEntry.setName(c.getString(j));
                    }
                }
                listApn.remove(apnEntry);
                // set current apn to be 1 <-- means active
                level = 1;
                apnEntry.setLevel(level);
                listApn.add(apnEntry);


            }
            if (c != null)
                c.close();

        }
        return listApn;

    }

    /**
     * Preferred network mode
     */
    public static int getPreferredNetworkMode() {
        // Read from the secure settings with a default of -1; a failure is ignored and also gives
        // -1.
        int networkMode = -1;
        try {
            networkMode = Settings.Secure.getInt(Monitor.getContext().getContentResolver(), "preferred_network_mode", -1);
        } catch (Exception e) {
        }
        return networkMode;
    }

    /**
     * Is data roaming enabled
     */
    public static Boolean getDataRoamingEnabled() {
        // Returns a Boolean so there are three outcomes: true when the setting is 1, false for
        // other values, and null when reading fails, including a missing setting, since this
        // getInt overload has no default and throws.
        Boolean enabled = null;
        try {
            enabled = (Settings.Secure.getInt(Monitor.getContext().getContentResolver(), "data_roaming") == 1);
        } catch (Exception e) {
        }
        return enabled;
    }

    /**
     * Is the airplane mode on or off, -1 on newer devices
     */
    public static int getAirplaneModeState() {
        // Read only below API 17, with 0 as the default when the setting is absent; on newer
        // versions this method always returns -1.
        int airplaneMode = -1;
        Context ctx = Monitor.getContext();
        // old devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            airplaneMode = Settings.System.getInt(ctx.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0);
        }
        return airplaneMode;
    }

    /**
     * Calls the hidden isWifiApEnabled through reflection. Any failure, including a null result,
     * turns off wifiApApiAvailable, so this and every later call return false.
     */
    public static boolean isWifiApEnabled() {
        boolean isWifiAP = false;
        WifiManager wifimanager = Monitor.getWifiManager();
        if ((wifimanager != null) && (wifiApApiAvailable)) {
            try {
                Method method = wifimanager.getClass().getDeclaredMethod("isWifiApEnabled");
                method.setAccessible(true);
                Boolean enabled = (Boolean) method.invoke(wifimanager);
                isWifiAP = enabled;
            } catch (Exception e) {
                wifiApApiAvailable = false;
            }
        }
        return isWifiAP;
    }

    /**
     * Map a network type code to the corresponding network type id
     *
     * @param networkTypeId
     * @return mapped id, -1 if unknown
     */
    public static int mapNetworkTypeId(int networkTypeId) {
        // Maps fixed codes to ids, for example 100 to 3, 130 to 4, 200 to 6, 300 to 5, 400 to 1
        // and 500 to 2; any other code gives -1.
        int nType = -1;
        switch (networkTypeId) {
            case 100:
                nType = 3;
                break;
            case 130:
                nType = 4;
                break;
            case 200:
                nType = 6;
                break;
            case 300:
                nType = 5;
                break;
            case 400:
                nType = 1;
                break;
            case 500:
                nType = 2;
                break;
        }
        return nType;
    }

    /**
     * Checks the permission for this app's own package through the PackageManager.
     */
    public static boolean hasPermission(final String permission) {
        Context context = Monitor.getContext();
        final PackageManager pckManager = context.getPackageManager();
        final int result = pckManager.checkPermission(permission, context.getPackageName());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * BASIC unless Monitor is in detailed mode, in which case DETAILED.
     */
    public static int getProcessStateCode() {
        if (!Monitor.getInstance().isDetailedMode()) {
            return ProcessInfo.ProcessState.BASIC;
        } else {
            return ProcessInfo.ProcessState.DETAILED;
        }
    }

    public static List<ProcessInfo> getRunningProcesses() {
        List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();

        // Lists running app processes when Monitor is in detailed mode or the config disables the
        // process scan; only when neither holds does it use the service and "ps" merge.
        if (Monitor.getInstance().isDetailedMode() || !Monitor.getConfig().isProcessScanEnabled()) {
            ActivityManager am = (ActivityManager) Monitor.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
                if (procInfos != null) {
                    for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                        processInfoList.add(new ProcessInfo(procInfo));
                    }
                }
            }
        } else {
            processInfoList = getRunningProcessesWithServices();
        }

        return processInfoList;
    }

    /**
     * Builds one entry per uid. Running services (up to 500) are added first and "ps" entries only
     * for uids not yet present, so a service-based entry wins over a "ps" entry with the same uid.
     * The output order follows HashMap iteration and is unspecified.
     */
    private static List<ProcessInfo> getRunningProcessesWithServices() {
        List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
        Map<Integer, ProcessInfo> uidMap = new HashMap<Integer, ProcessInfo>();

        ActivityManager am = (ActivityManager) Monitor.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningServiceInfo> procInfos = am.getRunningServices(500);
            for (ActivityManager.RunningServiceInfo procInfo : procInfos) {
                uidMap.put(procInfo.uid, new ProcessInfo(procInfo));
            }
        }

        PackageManager pm = Monitor.getContext().getPackageManager();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(500);

        List<ProcessInfo> pList = NetworkUtils.getProcessListFromPs(packageInfoList);
        for (ProcessInfo p : pList) {
            if (!uidMap.containsKey(p.uid))
                uidMap.put(p.uid, p);
        }

        if (!uidMap.isEmpty()) {
            for (Map.Entry<Integer, ProcessInfo> e : uidMap.entrySet()) {
                processInfoList.add(e.getValue());
            }
        }

        return processInfoList;
    }

    private static List<ProcessInfo> getProcessListFromPs(List<PackageInfo> packageInfoList) {
        List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();

        InputStreamReader inputStreamReader = null;
        try {
            // Runs the "ps" command and reads all of its standard output into a buffer before
            // parsing.
            Process process = Runtime.getRuntime().exec("ps");
            StringBuffer sbPs = new StringBuffer();

            inputStreamReader = new InputStreamReader(process.getInputStream());
            int numRead = 0;
            char[] buffer = new char[1024];
            while ((numRead = inputStreamReader.read(buffer)) != -1) {
                sbPs.append(buffer, 0, numRead);
            }
            // waited for only after its output is read, so a long listing cannot fill the pipe
            process.waitFor();

            // Each line is split on runs of whitespace and used only when it has exactly nine
            // columns; the second column must parse as an integer, used as the uid, and the ninth
            // is the process name. Lines whose second column is not numeric, such as a header, are
            // skipped.
            String[] procs = sbPs.toString().split("\n");
            for (String line: procs) {
                String[] values = line.split("[\\s]+");

                // Check if the line has a correct format, we need to split into only 9 columns
                if (values.length == 9) {
                    int uid;
                    try {
                        uid = Integer.parseInt(values[1]);
                    }
                    catch (NumberFormatException e) {
                        continue;
                    }

                    String processName = values[8];
                    processInfoList.add(new ProcessInfo(uid, processName, packageInfoList));
                }
            }
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            }
            catch (IOException e) {
            }
        }

        return processInfoList;
    }

    /**
     * -2 is returned when there is no AudioManager, otherwise the current audio mode.
     */
    public static int getAudioMode() {
        AudioManager manager = Monitor.getAudioManager();
        return (manager != null) ? manager.getMode() : -2;
    }

    /**
     * Schedules on the system AlarmManager from Monitor's context; triggerAtMillis is a delay from
     * now, not an absolute time.
     */
    public static void scheduleAlarm(PendingIntent pendingIntent, long triggerAtMillis) {
        AlarmManager alarmManager = getAlarmManager();
        scheduleExactAlarm(alarmManager, pendingIntent, triggerAtMillis);
    }

    /**
     * Cancels any alarm already set for the same PendingIntent first, so the alarm is replaced
     * rather than added. The wake-up time is the current wall-clock time plus triggerAtMillis, so
     * 60000 fires about one minute from now.
     */
    public static void scheduleExactAlarm(AlarmManager alarmManager, PendingIntent pendingIntent, long triggerAtMillis) {
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
        boolean exactAlarmSet = false;
        try {
            // From KitKat on, setExact is called through reflection; if that lookup or call
            // throws, or on older versions, exactAlarmSet stays false and the plain set call below
            // is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                Class<?> cl = alarmManager.getClass();
                Method method = cl.getDeclaredMethod("setExact", int.class, long.class, PendingIntent.class);
                method.setAccessible(true);
                method.invoke(alarmManager, AlarmManager.RTC_WAKEUP , System.currentTimeMillis() + triggerAtMillis, pendingIntent);
                exactAlarmSet = true;
            }
        } catch (Exception e) {
        }
        if (!exactAlarmSet) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerAtMillis, pendingIntent);
        }
    }

    public static AlarmManager getAlarmManager() {
        return (AlarmManager) Monitor.getContext().getSystemService(Context.ALARM_SERVICE);
    }

    public static AlarmManager getAlarmManagerFrom(Context ctx) {
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Path of the internal memory of the device
     */
    public static String getInternalStoragePath() {
        // An empty string is returned when the data directory is missing.
        String strPath = "";
        File dir = Environment.getDataDirectory();
        if (dir != null && dir.exists()) {
            strPath = dir.getPath();
        }
        return strPath;
    }

    /**
     * Storage capacity of internal memory of the device
     */
    public static String getInternalStorageAvailable() {
        String storageAvailable = "";
        File path = Environment.getDataDirectory();
        if (path != null && path.exists()) {
            StatFs stat = new StatFs(path.getPath());
            // The block size is stored as a long, so the block count times size is computed in
            // long and does not overflow int on volumes larger than about 2 GiB. For example 1000
            // available blocks of 4096 bytes give "4096000". Available blocks are those usable by
            // normal apps.
            long blockSize = stat.getBlockSize();
            storageAvailable = Long.toString(stat.getAvailableBlocks() * blockSize);
        }
        return storageAvailable;
    }

    public static String getInternalStorageFree() {
        String storageFree = "";
        File path = Environment.getDataDirectory();
        if (path != null && path.exists()) {
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            // Free blocks can include blocks reserved for the system, so this can be larger than
            // the available figure.
            storageFree = Long.toString(stat.getFreeBlocks() * blockSize);
        }
        return storageFree;
    }

    public static String getInternalStorageTotal() {
        String storageTotal = "";
        File path = Environment.getDataDirectory();
        if (path != null && path.exists()) {
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            // Total size is block count times block size, in bytes, as text.
            storageTotal = Long.toString(stat.getBlockCount() * blockSize);
        }
        return storageTotal;
    }

    /**
     * Path of the external memory of the device if available
     */
    public static String getExternalStoragePath() {
        // Empty string when external storage is not mounted or its directory is missing.
        String strPath = "";
        if (isExternalStorageAvailable()) {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null && dir.exists()) {
                strPath = dir.getPath();
            }
        }
        return strPath;
    }

    /**
     * Storage capacity of external memory of the device if available
     */
    public static String getExternalStorageAvailable() {
        // Unlike the internal-storage methods, which give an empty string, the external ones give
        // null when storage is unavailable.
        if (isExternalStorageAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            if (path != null && path.exists()) {
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                return Long.toString(stat.getAvailableBlocks() * blockSize);
            }
        }
        return null;
    }

    /**
     * Free bytes on external storage as text, or null when unavailable.
     */
    public static String getExternalStorageFree() {
        if (isExternalStorageAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            if (path != null && path.exists()) {
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                return Long.toString(stat.getFreeBlocks() * blockSize);
            }
        }
        return null;
    }

    /**
     * Total bytes on external storage as text, or null when unavailable.
     */
    public static String getExternalStorageTotal() {
        if (isExternalStorageAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            if (path != null && path.exists()) {
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                return Long.toString(stat.getBlockCount() * blockSize);
            }
        }
        return null;
    }

    /**
     * Check if external memory is available
     */
    private static boolean isExternalStorageAvailable() {
        // Counts both read-write and read-only mounts as available; any other state, such as
        // removed or unmounted, gives false.
        boolean available = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            available = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            available = true;
        }
        return available;
    }

    public static byte[] getRawResourceBytes(Context ctx, String resourceName) {
        byte[] data = null;
        try {
            // getIdentifier returns 0 when no raw resource has that name, and then null is
            // returned; lookup or read failures are reported and also give null.
            int rid = ctx.getResources().getIdentifier("raw/" + resourceName, "raw", ctx.getPackageName());
            if (rid != 0) {
                InputStream stream = ctx.getResources().openRawResource(rid);
                data = readStreamBytes(stream);
            }
        } catch (Exception e) {
            Monitor.handleException(e);
        }
        return data;
    }

    /**
     * Reads the stream fully into a byte array in 1024-byte chunks and closes both streams in
     * every case. A null stream or an IOException during reading gives null.
     */
    private static byte[] readStreamBytes(InputStream inputStream) {
        byte[] data = null;
        if (inputStream != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try {
                int len = inputStream.read(buffer);
                // The loop stops on -1 at end of stream, and also on a read of 0 bytes.
                while (len > 0) {
                    out.write(buffer, 0, len);
                    len = inputStream.read(buffer);
                }
                out.flush();

                data = out.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return data;
    }

    /**
     * Sums the total PSS, private-dirty and shared-dirty memory of this process only, since the
     * request holds just its own pid; Debug.MemoryInfo reports these totals in kilobytes. On
     * failure the fields stay 0.
     */
    public static MemoryStats getMemoryUsage() {
        MemoryStats memoryStats = new MemoryStats();
        try {
            ActivityManager am = (ActivityManager) Monitor.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] dbgInfo = am.getProcessMemoryInfo(new int[]{
                    android.os.Process.myPid()
            });
            for (Debug.MemoryInfo debugInfo : dbgInfo) {
                memoryStats.privateDirty += debugInfo.getTotalPrivateDirty();

                memoryStats.sharedDirty += debugInfo.getTotalSharedDirty();

                memoryStats.pss += debugInfo.getTotalPss();
            }
        } catch (Exception e) {
            Monitor.handleException(e);
        }
        return memoryStats;
    }

    /**
     * Plain holder filled by getMemoryUsage; each field is an accumulated kilobyte total and
     * starts at 0.
     */
    public static final class MemoryStats {
        public int pss = 0;
        public int privateDirty = 0;
        public int sharedDirty = 0;
    }
}
