package com.tm.monitoring;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tm.config.FeatureFlags;
import com.tm.e.prefs.AppPrefs;
import com.tm.traffic.StatsSink;
import com.tm.traffic.TrafficSummary;
import com.tm.usage.UsageStore;
import com.zalrerix.util.DataHelper;
import com.zalrerix.util.DbSerializationTask;
import com.zalrerix.util.NetworkUtils;
import com.zalrerix.util.RequestSender;
import com.zalrerix.util.TrafficLimits;

/**
 * The monitoring SDK's singleton, created by TMService through start(Context) and cleared by
 * stop(). Most calls are static and return null (or false) while no Monitor runs.
 */
public final class Monitor {
	private static final String TAG = "TMMonitor";
	private static final int STATUS_LOG_MAX = 8192;
	private static volatile Monitor instance = null;

	public static Recorder recorder;

	private final Context context;
	private TMConfig config;
	private FeatureFlags featureFlags;
	private PhoneUsageCounter phoneUsageCounter;
	private DataHelper dataHelper;
	private EventEngine eventEngine;
	private UsageStore usageStore;
	private TrafficSummary trafficSummary;
	private MonitorCollection collection;
	private IncidentMonitor incidentMonitor;
	private DbSerializationTask dbSerializationTask;
	private final PhoneStateMonitor phoneStateMonitor = new PhoneStateMonitor();
	private final LocationTracker locationTracker = new LocationTracker();
	private final StringBuilder statusLog = new StringBuilder();

	private Monitor(Context context) {
		this.context = context;
	}

	/**
	 * Creates the Monitor and its parts once; later calls return the running one.
	 */
	public static synchronized Monitor start(Context context) {
		if (instance == null) {
			final Monitor m = new Monitor(context.getApplicationContext());
			m.config = new TMConfig(m.context);
			m.featureFlags = new FeatureFlags(m.config);
			// AppPrefs reads the config and context through the running instance
			instance = m;
			AppPrefs.initDefaults();
			m.phoneUsageCounter = AppPrefs.getTrafficState();
			m.dataHelper = new DataHelper(m.context);
			m.eventEngine = new EventEngine(m.dataHelper);
			recorder = new Recorder();
			m.usageStore = new UsageStore(m.context);
			m.trafficSummary = new TrafficSummary(m.usageStore);
			m.collection = new MonitorCollection();
			m.incidentMonitor = new IncidentMonitor(m.dataHelper);
			m.dbSerializationTask = new DbSerializationTask(m.dataHelper, new StatsSink());
			m.locationTracker.start(m.context);
		}
		return instance;
	}

	public static synchronized void stop() {
		final Monitor m = instance;
		if (m != null) {
			m.locationTracker.stop(m.context);
			instance = null;
			recorder = null;
		}
	}

	/**
	 * One monitoring pass, run periodically by TMService.
	 */
	public static void tick() {
		final Monitor m = instance;
		if (m == null) {
			return;
		}
		try {
			refreshState();
			m.collection.smsTracker.updateSmsLimits();
			m.trafficSummary.refresh();
			for (int range = 0; range < 4; range++) {
				TrafficLimits.applyTrafficLimits(range, false);
			}
			m.incidentMonitor.resolveIncidents(NetworkUtils.getNetworkType());
			m.dbSerializationTask.enqueue(m.eventEngine);
			m.dbSerializationTask.flush();
			// flush the message store
			RequestSender.send(null);
		} catch (Exception e) {
			handleException(e);
		}
	}

	public static Monitor getInstance() {
		return instance;
	}

	public static Context getContext() {
		final Monitor m = instance;
		return m != null ? m.context : null;
	}

	public static MonitorCollection getCollection() {
		final Monitor m = instance;
		return m != null ? m.collection : null;
	}

	public static TMConfig getConfig() {
		final Monitor m = instance;
		return m != null ? m.config : null;
	}

	public static FeatureFlags getFeatureFlags() {
		final Monitor m = instance;
		return m != null ? m.featureFlags : null;
	}

	public static EventEngine getEventEngine() {
		final Monitor m = instance;
		return m != null ? m.eventEngine : null;
	}

	public static DataHelper getDataHelper() {
		final Monitor m = instance;
		return m != null ? m.dataHelper : null;
	}

	public static PhoneUsageCounter getPhoneUsageCounter() {
		final Monitor m = instance;
		return m != null ? m.phoneUsageCounter : null;
	}

	public static PhoneStateMonitor getPhoneStateMonitor() {
		final Monitor m = instance;
		return m != null ? m.phoneStateMonitor : null;
	}

	/**
	 * Logs the exception and keeps its text in the status log.
	 */
	public static void handleException(Exception e) {
		Log.w(TAG, "Monitor/handleException: " + e, e);
		final Monitor m = instance;
		if (m != null) {
			synchronized (m.statusLog) {
				if (m.statusLog.length() > STATUS_LOG_MAX) {
					m.statusLog.setLength(0);
				}
				m.statusLog.append("ex{").append(System.currentTimeMillis()).append("#").append(e).append("}");
			}
		}
	}

	private static Object service(String name) {
		final Context ctx = getContext();
		return ctx != null ? ctx.getSystemService(name) : null;
	}

	public static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) service(Context.TELEPHONY_SERVICE);
	}

	public static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) service(Context.CONNECTIVITY_SERVICE);
	}

	public static WifiManager getWifiManager() {
		return (WifiManager) service(Context.WIFI_SERVICE);
	}

	public static AudioManager getAudioManager() {
		return (AudioManager) service(Context.AUDIO_SERVICE);
	}

	/**
	 * Null without a manager or without the location permission.
	 */
	public static CellLocation getCellLocation(TelephonyManager tm) {
		if (tm == null) {
			return null;
		}
		try {
			return tm.getCellLocation();
		} catch (SecurityException e) {
			handleException(e);
			return null;
		}
	}

	/**
	 * Reads the phone state (roaming) again.
	 */
	public static void refreshState() {
		final Monitor m = instance;
		if (m != null) {
			m.phoneStateMonitor.refresh(getTelephonyManager());
		}
	}

	public static boolean isRoaming() {
		final Monitor m = instance;
		return m != null && m.phoneStateMonitor.isRoaming();
	}

	/**
	 * Mobile data switched off by the user.
	 */
	public static boolean isMobileDataBlocked() {
		return NetworkUtils.getMobileDataStatus() == 0;
	}

	/**
	 * The id put in the top byte of message sequence numbers (config "core.sender.id").
	 */
	public static int getSenderId() {
		final TMConfig config = getConfig();
		return config != null ? config.readInt("core.sender.id", 0) : 0;
	}

	/**
	 * Marks an update as available when the server's latest version code is above the app's.
	 */
	public static void updateVersionCode(int latest) {
		final Context ctx = getContext();
		if (ctx == null) {
			return;
		}
		try {
			final int own = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
			AppPrefs.setTmUpdate(latest > own);
		} catch (PackageManager.NameNotFoundException e) {
			handleException(e);
		}
	}

	public static Location getLastLocation() {
		return NetworkUtils.getBestLocation();
	}

	/**
	 * Tells the widgets (action com.tm.widget.SrvUpdate) that the SMS usage changed.
	 */
	public void refreshSmsState() {
		context.sendBroadcast(new Intent("com.tm.widget.SrvUpdate").setPackage(context.getPackageName()));
	}

	/**
	 * Tells the widgets that a data traffic limit or its warning was reached.
	 */
	public void onTrafficLimitReached() {
		context.sendBroadcast(new Intent("com.tm.widget.SrvUpdate").setPackage(context.getPackageName()));
	}

	public UsageStore getUsageStore() {
		return usageStore;
	}

	public TrafficSummary getTrafficSummary() {
		return trafficSummary;
	}

	public LocationTracker getLocationTracker() {
		return locationTracker;
	}

	public StringBuilder getStatusLog() {
		return statusLog;
	}

	/**
	 * Detailed process reporting, on in engineering mode.
	 */
	public boolean isDetailedMode() {
		return AppPrefs.getEngineeringMode() > 0;
	}
}
