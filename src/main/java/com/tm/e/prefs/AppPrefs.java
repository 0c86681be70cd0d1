/*
 * Gives the rest of the app typed static access to one private SharedPreferences file, which is
 * opened on first use and then cached. Reads go straight to that file with a default for each key.
 * Each single-value setter builds its own PrefsEditor and calls save(), while the grouped methods
 * put several keys and save them together. Some readers also write: the random-id getters create
 * and store an id when none exists, resolveSimInfo stores a changed SIM identity, and
 * getTrafficState bumps and saves its counters on every call. initDefaults fills in missing limit
 * settings and converts or drops older keys.
 */
package com.tm.e.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.PhoneUsageCounter;
import com.zalrerix.util.ByteTransformer;

import java.security.SecureRandom;

/**
 * Via this class we should access all locale needed data from our preferences file
 *
 */
public final class AppPrefs {

	/**
	 * Null until getPrefs() first runs and never reset here, so the file name taken from the
	 * config at that moment is the one used from then on.
	 */
	private static SharedPreferences cachedPrefs = null;

	/**
	 * Integer codes for the one-letter type ids handled by toSourceKind(). The codes run from 1 to
	 * 6, and KIND_UNKNOWN = 1 is the fallback.
	 */
	public static final class SourceKind {
		public static final int KIND_UNKNOWN = 1;
		public static final int KIND_S = 2;
		public static final int KIND_I = 3;
		public static final int KIND_L = 4;
		public static final int KIND_F = 5;
		public static final int KIND_B = 6;

		private final static int[] KINDS = { KIND_UNKNOWN, KIND_S, KIND_I, KIND_L, KIND_F, KIND_B };

		public static int[] values() {
			// Returns a copy, so a caller that changes the array cannot alter KINDS for everyone
			// else.
			return KINDS.clone();
		}

		protected SourceKind() {
		}
	}

	static SharedPreferences getPrefs() {
		if (cachedPrefs == null) {
			// The file name comes from the config key core.localprefs.name and falls back to
			// ro_core_prefs. Monitor must already supply its config and context when the first
			// read or write happens.
			String fileName = Monitor.getConfig().getString("core.localprefs.name", "ro_core_prefs");
			cachedPrefs = Monitor.getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
		}
		return cachedPrefs;
	}

	/**
	 * Readers return the default when the key is absent. Reading a key as a different type from
	 * the one stored makes SharedPreferences throw ClassCastException, which initDefaults relies
	 * on.
	 */
	public static int readInt(final String key, final int defValue) {
		return getPrefs().getInt(key, defValue);
	}

	/**
	 * The write helpers are private, so other classes go through the named setters. Each call uses
	 * a fresh PrefsEditor and calls save() before returning, so several setters called in a row
	 * are saved one by one.
	 */
	private static void writeInt(final String key, final int value) {
		PrefsEditor editor = new PrefsEditor();
		editor.putInt(key, value);
		editor.save();
	}

	public static long readLong(final String key, final long defValue) {
		return getPrefs().getLong(key, defValue);
	}

	private static void writeLong(final String key, final long value) {
		PrefsEditor editor = new PrefsEditor();
		editor.putLong(key, value);
		editor.save();
	}

	public static String readString(final String key, final String defValue) {
		return getPrefs().getString(key, defValue);
	}

	private static void writeString(final String key, final String value) {
		PrefsEditor editor = new PrefsEditor();
		editor.putString(key, value);
		editor.save();
	}

	public static boolean readBoolean(final String key, final boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	private static void writeBoolean(final String key, final boolean value) {
		PrefsEditor editor = new PrefsEditor();
		editor.putBoolean(key, value);
		editor.save();
	}

	/**
	 * Registration goes to the cached instance. SharedPreferences keeps listeners only weakly, so
	 * the caller must hold its own reference or the listener can stop firing.
	 */
	public static void registerListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		getPrefs().registerOnSharedPreferenceChangeListener(listener);
	}

	public static void unregisterListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
	}

	public static Long getLastRilLogAppend() {
		// -1 comes back while no append time has been stored yet.
		return readLong("PREFKEY_LAST_RIL_LOG_APPEND", -1L);
	}

	public static void setLastRilLogAppend(final Long value) {
		writeLong("PREFKEY_LAST_RIL_LOG_APPEND", value);
	}

	public static Long getLastCallLogAppend() {
		return readLong("PREFKEY_LAST_CALL_LOG_APPEND", -1L);
	}

	public static void setLastCallLogAppend(final Long value) {
		writeLong("PREFKEY_LAST_CALL_LOG_APPEND", value);
	}

	public static String getLastNrHash() {
		// Returns null rather than an empty string when nothing is stored, so an unset hash can be
		// told apart from a stored one.
		return readString("PREFKEY_LAST_NR_HASH", null);
	}

	public static void setLastNrHash(final String value) {
		writeString("PREFKEY_LAST_NR_HASH", value);
	}

	public static Long getLastNrHashTimestamp() {
		return readLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", -1L);
	}

	public static void setLastNrHashTimestamp(final Long value) {
		writeLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", value);
	}

	public static String getUnknownTetheringInterface() {
		return readString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", null);
	}

	public static void setUnknownTetheringInterface(final String value) {
		writeString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", value);
	}

	public static int getDurationLastCall() {
		return readInt("PREFKEY_DURATION_LAST_CALL", 0);
	}

	public static void setDurationLastCall(final int value) {
		writeInt("PREFKEY_DURATION_LAST_CALL", value);
	}

	/**
	 * Returns null when the key was never written, which is detected by the -4242 default coming
	 * back; a stored -4242 would also read as null. Otherwise any positive value gives true and
	 * zero or below gives false, e.g. 1 -> true, 0 or -1 -> false.
	 */
	public static Boolean getOptInOut() {
		int value = readInt("KEY_OPT_INOUT", -4242);
		if (value == -4242) {
			return null;
		} else {
			return value > 0;
		}
	}

	/**
	 * Takes the raw int rather than a Boolean; getOptInOut() turns it back into true only for
	 * values above 0.
	 */
	public static void setOptInOut(final int value) {
		writeInt("KEY_OPT_INOUT", value);
	}

	public static void setSpeedtestNumMobile(final int value) {
		writeInt("KEY_SPEEDTEST_NUM_MOBILE", value);
	}

	public static int getSpeedtestNumMobile() {
		return readInt("KEY_SPEEDTEST_NUM_MOBILE", 0);
	}

	public static void setSpeedtestNumWifi(final int value) {
		writeInt("KEY_SPEEDTEST_NUM_WIFI", value);
	}

	public static int getSpeedtestNumWifi() {
		return readInt("KEY_SPEEDTEST_NUM_WIFI", 0);
	}

	public static void setSpeedtestTs(long value) {
		writeLong("KEY_SPEEDTEST_TS", value);
	}

	public static long getSpeedtestTs() {
		return readLong("KEY_SPEEDTEST_TS", 0L);
	}

	public static void setNumMessagesTs(long value) {
		writeLong("KEY_NUM_MESSAGES_TS", value);
	}

	public static long getNumMessagesTs() {
		return readLong("KEY_NUM_MESSAGES_TS", 0L);
	}

	public static void setNumMessages(int value) {
		writeInt("KEY_NUM_MESSAGES", value);
	}

	public static int getNumMessages() {
		return readInt("KEY_NUM_MESSAGES", 0);
	}

	public static void setSeverityTs(long value) {
		writeLong("KEY_SEVERITY_TS", value);
	}

	public static long getSeverityTs() {
		return readLong("KEY_SEVERITY_TS", 0L);
	}

	public static void setSeverity(int value) {
		writeInt("KEY_SEVERITY", value);
	}

	public static int getSeverity() {
		return readInt("KEY_SEVERITY", 0);
	}

	/**
	 * There is no setter in this class for these two keys; each reads 1 until the key is stored.
	 */
	public static int getTaktFirst() {
		return readInt("KEY_TAKT_FIRST", 1);
	}

	public static int getTaktNext() {
		return readInt("KEY_TAKT_NEXT", 1);
	}

	public static int getSpeedtestCountMobile() {
		return readInt("KEY_SPEEDTEST_COUNT_MOBILE", 0);
	}

	public static void setSpeedtestCountMobile(int value) {
		writeInt("KEY_SPEEDTEST_COUNT_MOBILE", value);
	}

	public static int getSpeedtestCountWifi() {
		return readInt("KEY_SPEEDTEST_COUNT_WIFI", 0);
	}

	public static void setSpeedtestCountWifi(int value) {
		writeInt("KEY_SPEEDTEST_COUNT_WIFI", value);
	}

	public static int getSpeedtestDay() {
		return readInt("KEY_SPEEDTEST_DAY", 0);
	}

	public static void setSpeedtestDay(int value) {
		writeInt("KEY_SPEEDTEST_DAY", value);
	}

	/**
	 * The value is stored as an int and widened to long on return; it is 0 when unset.
	 */
	public static long getEngineeringMode() {
		return readInt("KEY_ENABLE_ENGINEERING_MODE", 0);
	}

	public static long getFriendlyUserMode() {
		return readInt("KEY_ENABLE_FRIENDLYUSER_MODE", 0);
	}

	/**
	 * Returns an empty string, not null, when unset.
	 */
	public static String getCustomerDomain() {
		return readString("PREFKEY_CUSTOMER_SET_DOMAIN", "");
	}

	public static boolean isDisplayOn() {
		return readBoolean("PREFKEY_DISPLAY_ON", true);
	}

	public static void setDisplayOn(boolean value) {
		writeBoolean("PREFKEY_DISPLAY_ON", value);
	}

	/**
	 * The dotted key tx.l.aggmp differs in style from the KEY_ names around it, and a rename would
	 * stop existing data from being read.
	 */
	public static long getAggregationMp() {
		return readLong("tx.l.aggmp", 0);
	}

	public static void setAggregationMp(long value) {
		writeLong("tx.l.aggmp", value);
	}

	public static String getDeviceId() {
		return readString("KEY_DEVICE_ID", "");
	}

	public static void setDeviceId(final String value) {
		writeString("KEY_DEVICE_ID", value);
	}

	/**
	 * Creates the id lazily. On the first call, or after clearRandomIds() blanks it, 8 bytes from
	 * SecureRandom are hex-encoded and stored, and later calls return that stored string
	 * unchanged.
	 */
	public static String getRandomId2() {
		String randomid = readString("KEY_RANDOM_ID_2", "");
		if (TextUtils.isEmpty(randomid)) {
			SecureRandom r = new SecureRandom();
			byte[] b = new byte[8];
			r.nextBytes(b);
			randomid = ByteTransformer.toHexString(b);
			writeString("KEY_RANDOM_ID_2", randomid);
		}
		return randomid;
	}
	
	/**
	 * Turns the hex id from getRandomId2() into a long and may create and store the id as a side
	 * effect. A string that is not hex makes parseLong throw NumberFormatException; an id of up to
	 * 8 characters is parsed in one go.
	 */
	public static Long getRandomId2AsLong() {
		Long res = null;
		String randomId = getRandomId2();
		if (randomId == null) {
			res = null;
		} else {
			// hex id longer than 8 digits: parse upper and lower 32 bits separately
			if (randomId.length() > 8) {
				// Splitting is needed because Long.parseLong rejects a 16-digit hex value whose
				// top bit is set, such as ffffffffffffffff, while each 8-digit half fits. Example:
				// 0123456789abcdef gives high 0x01234567 and low 0x89abcdef, and since the shift
				// binds before the |, the result is 0x0123456789abcdef.
				String highPart = randomId.substring(0, 8);
				String lowPart = randomId.substring(8);
				long ahex = Long.parseLong(highPart, 16);
				long bhex = Long.parseLong(lowPart, 16);
				res = bhex | ahex << 32;
			} else {
				res = Long.parseLong(randomId, 16);
			}
		}
		return res;
	}

	/**
	 * Uses the same lazy create-and-store scheme as getRandomId2() under its own key, so the ids
	 * are independent of each other.
	 */
	public static String getRandomId3() {
		String randomid = readString("KEY_RANDOM_ID_3", "");
		if (TextUtils.isEmpty(randomid)) {
			SecureRandom r = new SecureRandom();
			byte[] b = new byte[8];
			r.nextBytes(b);
			randomid = ByteTransformer.toHexString(b);
			writeString("KEY_RANDOM_ID_3", randomid);
		}
		return randomid;
	}

	public static String getRandomId1() {
		String randomid = readString("KEY_RANDOM_ID_1", "");
		if (TextUtils.isEmpty(randomid)) {
			SecureRandom r = new SecureRandom();
			byte[] b = new byte[8];
			r.nextBytes(b);
			randomid = ByteTransformer.toHexString(b);
			writeString("KEY_RANDOM_ID_1", randomid);
		}
		return randomid;
	}

	/**
	 * Blanks all three ids in a single save. Because the getters treat an empty string as missing,
	 * the next call to each getter generates and stores a fresh id.
	 */
	public static void clearRandomIds() {
		PrefsEditor editor = new PrefsEditor();
		editor.putString("KEY_RANDOM_ID_1", "");
		editor.putString("KEY_RANDOM_ID_2", "");
		editor.putString("KEY_RANDOM_ID_3", "");
		editor.save();
	}

	/**
	 * The flag selects one of two key sets. Both branches return three entries in the order
	 * packages, mobile, WiFi, each empty when unset.
	 */
	public static String[] getAppFeedbackPackages(boolean anaFlag) {
		SharedPreferences prefs = getPrefs();
		if (anaFlag) {
			return new String[] { prefs.getString("KEY_APP_FEEDBACK_PKGS", ""),
					prefs.getString("KEY_APP_FEEDBACK_MOBILE", ""),
					prefs.getString("KEY_APP_FEEDBACK_WIFI", "") };
		} else {
			return new String[] { prefs.getString("KEY_APP_FEEDBACK_PKGS_TOP", ""),
					prefs.getString("KEY_APP_FEEDBACK_MOBILE_TOP", ""),
					prefs.getString("KEY_APP_FEEDBACK_WIFI_TOP", "") };
		}
	}

	/**
	 * Expects at least three entries in the order getAppFeedbackPackages() returns. A shorter
	 * array throws ArrayIndexOutOfBoundsException before save() is reached, and otherwise all
	 * three keys go out in one save.
	 */
	public static void setAppFeedbackPackages(String[] lastAppFeedbackPackages, boolean anaFlag) {
		PrefsEditor editor = new PrefsEditor();
		if (anaFlag) {
			editor.putString("KEY_APP_FEEDBACK_PKGS", lastAppFeedbackPackages[0]);
			editor.putString("KEY_APP_FEEDBACK_MOBILE", lastAppFeedbackPackages[1]);
			editor.putString("KEY_APP_FEEDBACK_WIFI", lastAppFeedbackPackages[2]);
		} else {
			editor.putString("KEY_APP_FEEDBACK_PKGS_TOP", lastAppFeedbackPackages[0]);
			editor.putString("KEY_APP_FEEDBACK_MOBILE_TOP", lastAppFeedbackPackages[1]);
			editor.putString("KEY_APP_FEEDBACK_WIFI_TOP", lastAppFeedbackPackages[2]);
		}
		editor.save();
	}

	public static long getAppFeedbackTs() {
		return readLong("KEY_APP_FEEDBACK_TS", 0);
	}

	public static void setAppFeedbackTs(long lastAppFeedbackTs) {
		writeLong("KEY_APP_FEEDBACK_TS", lastAppFeedbackTs);
	}

	/**
	 * The default of 1 matches the value initDefaults() stores when this key is missing.
	 */
	public static int getStartDayMonth() {
		return readInt("PREF_STARTDAY_MONTH", 1);
	}

	public static boolean isConnectTest() {
		return readBoolean("KEY_CONNECT_TEST", true);
	}

	/**
	 * Both reset methods write 0 to the same keys that setVoiceLimitMonthReached() and
	 * setSmsLimitMonthReached() use.
	 */
	public static void resetVoiceLimitMonthReached() {
		writeInt("PREF_VOICELIMIT_MONTH_REACHED", 0);
	}

	public static void resetSmsLimitMonthReached() {
		writeInt("PREF_SMSLIMIT_MONTH_REACHED", 0);
	}

	/**
	 * For SMS, voice and traffic, each period (month, week, day, custom) has a reached value and a
	 * timestamp. These are written by separate calls, so each ends up in its own save.
	 */
	public static void setSmsLimitMonthReached(int value) {
		writeInt("PREF_SMSLIMIT_MONTH_REACHED", value);
	}

	public static void setSmsLimitMonthTimestamp(long value) {
		writeLong("PREF_SMSLIMIT_MONTH_TIMESTAMP", value);
	}

	public static void setSmsLimitWeekReached(int value) {
		writeInt("PREF_SMSLIMIT_WEEK_REACHED", value);
	}

	public static void setSmsLimitWeekTimestamp(long value) {
		writeLong("PREF_SMSLIMIT_WEEK_TIMESTAMP", value);
	}

	public static void setSmsLimitDayReached(int value) {
		writeInt("PREF_SMSLIMIT_DAY_REACHED", value);
	}

	public static void setSmsLimitDayTimestamp(long value) {
		writeLong("PREF_SMSLIMIT_DAY_TIMESTAMP", value);
	}

	public static void setSmsLimitCustomReached(int value) {
		writeInt("PREF_SMSLIMIT_CUSTOM_REACHED", value);
	}

	public static void setSmsLimitCustomTimestamp(long value) {
		writeLong("PREF_SMSLIMIT_CUSTOM_TIMESTAMP", value);
	}

	public static void setVoiceLimitMonthReached(int value) {
		writeInt("PREF_VOICELIMIT_MONTH_REACHED", value);
	}

	public static void setVoiceLimitMonthTimestamp(long value) {
		writeLong("PREF_VOICELIMIT_MONTH_TIMESTAMP", value);
	}

	public static void setVoiceLimitWeekReached(int value) {
		writeInt("PREF_VOICELIMIT_WEEK_REACHED", value);
	}

	public static void setVoiceLimitWeekTimestamp(long value) {
		writeLong("PREF_VOICELIMIT_WEEK_TIMESTAMP", value);
	}

	public static void setVoiceLimitDayReached(int value) {
		writeInt("PREF_VOICELIMIT_DAY_REACHED", value);
	}

	public static void setVoiceLimitDayTimestamp(long value) {
		writeLong("PREF_VOICELIMIT_DAY_TIMESTAMP", value);
	}

	public static void setVoiceLimitCustomReached(int value) {
		writeInt("PREF_VOICELIMIT_CUSTOM_REACHED", value);
	}

	public static void setVoiceLimitCustomTimestamp(long value) {
		writeLong("PREF_VOICELIMIT_CUSTOM_TIMESTAMP", value);
	}

	public static void setTrafficLimitMonthReached(int value) {
		writeInt("PREF_TRAFFICLIMIT_MONTH_REACHED", value);
	}

	public static void setTrafficLimitMonthTimestamp(long value) {
		writeLong("PREF_TRAFFICLIMIT_MONTH_TIMESTAMP", value);
	}

	public static void setTrafficLimitWeekReached(int value) {
		writeInt("PREF_TRAFFICLIMIT_WEEK_REACHED", value);
	}

	public static void setTrafficLimitWeekTimestamp(long value) {
		writeLong("PREF_TRAFFICLIMIT_WEEK_TIMESTAMP", value);
	}

	public static void setTrafficLimitDayReached(int value) {
		writeInt("PREF_TRAFFICLIMIT_DAY_REACHED", value);
	}

	public static void setTrafficLimitDayTimestamp(long value) {
		writeLong("PREF_TRAFFICLIMIT_DAY_TIMESTAMP", value);
	}

	public static void setTrafficLimitCustomReached(int value) {
		writeInt("PREF_TRAFFICLIMIT_CUSTOM_REACHED", value);
	}

	public static void setTrafficLimitCustomTimestamp(long value) {
		writeLong("PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP", value);
	}

	public static void setDeviceRootState(boolean value) {
		writeBoolean("KEY_DEVICE_ROOT_STATE", value);
	}

	public static boolean isDeviceRootState() {
		return readBoolean("KEY_DEVICE_ROOT_STATE", false);
	}

	public static int getLastVersionCode() {
		return readInt("KEY_LAST_VERSION_CODE", 0);
	}

	public static void setLastVersionCode(int value) {
		writeInt("KEY_LAST_VERSION_CODE", value);
	}

	/**
	 * Returns the stored SIM identity unless the TelephonyManager reports a non-empty operator
	 * whose operator, name or country ISO differs. In that case the live values are stored and
	 * returned. With a null tm it only reads what is stored.
	 */
	public static SimInfo resolveSimInfo(TelephonyManager tm) {
		SimInfo lastSiminfo = new SimInfo();
		SharedPreferences simprefs = getPrefs();

		// empty_pref is the default for a key that was never saved, so on a first run any
		// non-empty live operator, e.g. 12345, counts as different and gets stored.
		lastSiminfo.simOperator = simprefs.getString("simop", "empty_pref");
		lastSiminfo.simOperatorName = simprefs.getString("simopname", "empty_pref");
		lastSiminfo.simCountryIso = simprefs.getString("simcountryiso", "empty_pref");

		SimInfo res = null;
		if (tm != null) {
			SimInfo thisSiminfo = new SimInfo();
			thisSiminfo.simOperator = tm.getSimOperator();
			thisSiminfo.simOperatorName = tm.getSimOperatorName();
			thisSiminfo.simCountryIso = tm.getSimCountryIso();

			// only a non-empty SIM operator that differs from the stored one replaces it
			boolean updateSimInfo = false;
			if ( (thisSiminfo.simOperator != null)
					&& (thisSiminfo.simOperator.length() > 0)
					&& (!(thisSiminfo.simOperator.compareTo(lastSiminfo.simOperator) == 0
							&& thisSiminfo.simOperatorName.compareTo(lastSiminfo.simOperatorName) == 0
							&& thisSiminfo.simCountryIso.compareTo(lastSiminfo.simCountryIso) == 0))) {
				updateSimInfo = true;
			}
			// An empty live operator or an exact match on all three fields returns the stored
			// values and writes nothing.
			if (!updateSimInfo) {
				res = lastSiminfo;
			} else {
				res = thisSiminfo;
				// All three fields go out in one save, so the stored set does not mix old and new
				// values.
				PrefsEditor editor = new PrefsEditor();
				editor.putString("simop", res.simOperator);
				editor.putString("simopname", res.simOperatorName);
				editor.putString("simcountryiso", res.simCountryIso);
				editor.save();
			}
		} else {
			res = lastSiminfo;
		}

		return res;
	}

	/**
	 * This is not a pure read. Each call counts one more reconnect, may count a data stop, moves
	 * the stored timestamp to the current elapsed time and saves those three keys. The other
	 * fields are only loaded; saveCounters() writes them back.
	 */
	public static PhoneUsageCounter getTrafficState() {
		PhoneUsageCounter res = new PhoneUsageCounter();

		SharedPreferences prefs = getPrefs();
		res.lastActiveTime = prefs.getLong("prf.lt", 0);
		res.activeSeconds = prefs.getInt("prf.ut", 0);
		res.reconnectCount = prefs.getInt("prf.rsa", 0);
		res.dataStopCount = prefs.getInt("prf.rsd", 0);
		res.multipartCount = prefs.getInt("prf.mp", 0);

		res.lastTimestamp = prefs.getLong("prf.ldrt", 0);
		// elapsedRealtime counts from boot and restarts near zero after a reboot. Example: stored
		// 900000 and now 5000 gives now < stored, so dataStopCount rises by one. Stored 5000 and
		// now 900000 leaves it unchanged.
		long now = SystemClock.elapsedRealtime();

		// elapsed time smaller than the stored one: the device has rebooted in between
		if (now < res.lastTimestamp) {
			++res.dataStopCount;
		}

		// The timestamp is replaced only after the check, so the next call compares against this
		// moment.
		res.lastTimestamp = now;
		++res.reconnectCount;

		PrefsEditor editor = new PrefsEditor();
		editor.putInt("prf.rsa", res.reconnectCount);
		editor.putInt("prf.rsd", res.dataStopCount);
		editor.putLong("prf.ldrt", res.lastTimestamp);

		editor.save();

		return res;
	}

	/**
	 * Reads the four tx.* keys without writing, each 0 when unset; saveCounters() writes them back
	 * under the same names.
	 */
	public static MessageCounters getTxCounters() {
		MessageCounters res = new MessageCounters();

		SharedPreferences prefs = getPrefs();
		res.sequence = prefs.getInt("tx.number", 0);
		res.sent = prefs.getInt("tx.success", 0);
		res.failures = prefs.getInt("tx.failed", 0);
		res.pending = prefs.getInt("tx.dropped", 0);

		return res;
	}

	/**
	 * Either argument may be null, and its keys are then left as stored; with both null nothing is
	 * saved. Passing in the object from getTrafficState() writes back its timestamp and counts,
	 * including any changes the caller made.
	 */
	public static void saveCounters(MessageCounters currentTxCounters, PhoneUsageCounter phoneUsageCounters) {
		if (currentTxCounters != null || phoneUsageCounters != null) {
			PrefsEditor editor = new PrefsEditor();
			if (currentTxCounters != null) {
				editor.putInt("tx.number", currentTxCounters.sequence);
				editor.putInt("tx.success", currentTxCounters.sent);
				editor.putInt("tx.failed", currentTxCounters.failures);
				editor.putInt("tx.dropped", currentTxCounters.pending);
			}
			if (phoneUsageCounters != null) {
				editor.putLong("prf.lt", phoneUsageCounters.lastActiveTime);
				editor.putLong("prf.ldrt", phoneUsageCounters.lastTimestamp);
				editor.putInt("prf.ut", phoneUsageCounters.activeSeconds);

				editor.putInt("prf.rsa", phoneUsageCounters.reconnectCount);
				editor.putInt("prf.rsd", phoneUsageCounters.dataStopCount);
				editor.putInt("prf.mp", phoneUsageCounters.multipartCount);
			}
			editor.save();
		}
	}

	public static int getRebootNumber() {
		return readInt("reboot.number", 0);
	}

	public static void setRebootNumber(int n) {
		writeInt("reboot.number", n);
	}

	/**
	 * Only missing keys get a value, so settings already stored are kept and a repeated call adds
	 * nothing new. It also moves an int KEY_SPEEDTEST_REFERENCEPAGE to its string form and drops
	 * three listener keys when present.
	 */
	public static void initDefaults() {
		SharedPreferences prefs = getPrefs();

		PrefsEditor editor = new PrefsEditor();
		// Limit amounts default to 0, and only the monthly limits start enabled, the same for
		// traffic, voice and SMS.
		if (!prefs.contains("PREF_TRAFFICLIMIT_MONTH"))
			editor.putLong("PREF_TRAFFICLIMIT_MONTH", 0L);
		if (!prefs.contains("PREF_STARTDAY_MONTH"))
			editor.putInt("PREF_STARTDAY_MONTH", 1);

		if (!prefs.contains("PREF_TRAFFICLIMIT_MONTH_ENABLED"))
			editor.putBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", true);

		if (!prefs.contains("PREF_TRAFFICLIMIT_DAY"))
			editor.putLong("PREF_TRAFFICLIMIT_DAY", 0L);
		if (!prefs.contains("PREF_TRAFFICLIMIT_DAY_ENABLED"))
			editor.putBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false);

		// Week start days default to 0, month and custom start days default to 1, and custom
		// periods default to 30 days.
		if (!prefs.contains("PREF_STARTDAY_WEEK"))
			editor.putInt("PREF_STARTDAY_WEEK", 0);
		if (!prefs.contains("PREF_TRAFFICLIMIT_WEEK"))
			editor.putLong("PREF_TRAFFICLIMIT_WEEK", 0L);
		if (!prefs.contains("PREF_TRAFFICLIMIT_WEEK_ENABLED"))
			editor.putBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false);

		if (!prefs.contains("PREF_TRAFFICLIMIT_CUSTOM"))
			editor.putLong("PREF_TRAFFICLIMIT_CUSTOM", 0L);
		if (!prefs.contains("PREF_STARTDAY_CUSTOM"))
			editor.putInt("PREF_STARTDAY_CUSTOM", 1);
		if (!prefs.contains("PREF_NUMBERDAY_CUSTOM"))
			editor.putInt("PREF_NUMBERDAY_CUSTOM", 30);
		if (!prefs.contains("PREF_TRAFFICLIMIT_CUSTOM_ENABLED"))
			editor.putBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false);

		// The sort order is stored as the string "1", so it must be read with getString; getInt
		// would throw ClassCastException.
		if (!prefs.contains("PREF_TRAFFIC_SORT"))
			editor.putString("PREF_TRAFFIC_SORT", "1");

		if (!prefs.contains("PREFKEY_TRAFFIC_AGGREGATION_NEW"))
			editor.putInt("PREFKEY_TRAFFIC_AGGREGATION_NEW", 0);

		if (!prefs.contains("PREF_VOICELIMIT_MONTH"))
			editor.putLong("PREF_VOICELIMIT_MONTH", 0L);
		if (!prefs.contains("PREF_STARTDAY_MONTH_VOICE"))
			editor.putInt("PREF_STARTDAY_MONTH_VOICE", 1);
		if (!prefs.contains("PREF_VOICELIMIT_MONTH_ENABLED"))
			editor.putBoolean("PREF_VOICELIMIT_MONTH_ENABLED", true);

		if (!prefs.contains("PREF_VOICELIMIT_DAY"))
			editor.putLong("PREF_VOICELIMIT_DAY", 0L);
		if (!prefs.contains("PREF_VOICELIMIT_DAY_ENABLED"))
			editor.putBoolean("PREF_VOICELIMIT_DAY_ENABLED", false);

		if (!prefs.contains("PREF_STARTDAY_WEEK_VOICE"))
			editor.putInt("PREF_STARTDAY_WEEK_VOICE", 0);
		if (!prefs.contains("PREF_VOICELIMIT_WEEK"))
			editor.putLong("PREF_VOICELIMIT_WEEK", 0L);
		if (!prefs.contains("PREF_VOICELIMIT_WEEK_ENABLED"))
			editor.putBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false);

		if (!prefs.contains("PREF_VOICELIMIT_CUSTOM"))
			editor.putLong("PREF_VOICELIMIT_CUSTOM", 0L);
		if (!prefs.contains("PREF_STARTDAY_CUSTOM_VOICE"))
			editor.putInt("PREF_STARTDAY_CUSTOM_VOICE", 1);
		if (!prefs.contains("PREF_NUMBERDAY_CUSTOM_VOICE"))
			editor.putInt("PREF_NUMBERDAY_CUSTOM_VOICE", 30);
		if (!prefs.contains("PREF_VOICELIMIT_CUSTOM_ENABLED"))
			editor.putBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false);

		if (!prefs.contains("PREFKEY_VOICE_AGGREGATION_NEW"))
			editor.putInt("PREFKEY_VOICE_AGGREGATION_NEW", 0);

		if (!prefs.contains("PREF_SMSLIMIT_MONTH"))
			editor.putLong("PREF_SMSLIMIT_MONTH", 0L);
		if (!prefs.contains("PREF_STARTDAY_MONTH_SMS"))
			editor.putInt("PREF_STARTDAY_MONTH_SMS", 1);
		if (!prefs.contains("PREF_SMSLIMIT_MONTH_ENABLED"))
			editor.putBoolean("PREF_SMSLIMIT_MONTH_ENABLED", true);

		if (!prefs.contains("PREF_SMSLIMIT_DAY"))
			editor.putLong("PREF_SMSLIMIT_DAY", 0L);
		if (!prefs.contains("PREF_SMSLIMIT_DAY_ENABLED"))
			editor.putBoolean("PREF_SMSLIMIT_DAY_ENABLED", false);

		if (!prefs.contains("PREF_STARTDAY_WEEK_SMS"))
			editor.putInt("PREF_STARTDAY_WEEK_SMS", 0);
		if (!prefs.contains("PREF_SMSLIMIT_WEEK"))
			editor.putLong("PREF_SMSLIMIT_WEEK", 0L);
		if (!prefs.contains("PREF_SMSLIMIT_WEEK_ENABLED"))
			editor.putBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false);

		if (!prefs.contains("PREF_SMSLIMIT_CUSTOM"))
			editor.putLong("PREF_SMSLIMIT_CUSTOM", 0L);
		if (!prefs.contains("PREF_STARTDAY_CUSTOM_SMS"))
			editor.putInt("PREF_STARTDAY_CUSTOM_SMS", 1);
		if (!prefs.contains("PREF_NUMBERDAY_CUSTOM_SMS"))
			editor.putInt("PREF_NUMBERDAY_CUSTOM_SMS", 30);
		if (!prefs.contains("PREF_SMSLIMIT_CUSTOM_ENABLED"))
			editor.putBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false);

		if (!prefs.contains("PREFKEY_SMS_AGGREGATION_NEW"))
			editor.putInt("PREFKEY_SMS_AGGREGATION_NEW", 0);

		if (!prefs.contains("PREF_WARN_CELLULAR"))
			editor.putBoolean("PREF_WARN_CELLULAR", true);

		// This matches the true fallback that isConnectTest() uses, so the stored value and the
		// fallback agree.
		if (!prefs.contains("KEY_CONNECT_TEST"))
			editor.putBoolean("KEY_CONNECT_TEST", true);

		// update records whether the second batch holds anything, so save() runs a second time
		// only when needed.
		boolean update = false;
		String referencePageText = null;
		// A present key is first read as an int. If the stored value is already a string, getInt
		// throws ClassCastException, the catch leaves the entry untouched and referencePageText stays
		// null.
		if (!prefs.contains("KEY_SPEEDTEST_REFERENCEPAGE"))
			editor.putString("KEY_SPEEDTEST_REFERENCEPAGE", "0");
		else {
			// an older int value is removed here and stored again as string below
			try {
				int referencePage = prefs.getInt("KEY_SPEEDTEST_REFERENCEPAGE", 0);
				editor.remove("KEY_SPEEDTEST_REFERENCEPAGE");
				// Example: a stored int 2 becomes the text "2", which is put back as a string
				// after the first save.
				referencePageText = "" + referencePage;
			} catch (Exception e) {
			}
		}

		if (!prefs.contains("KEY_SPEEDTEST_CUSTOMPAGE"))
			editor.putString("KEY_SPEEDTEST_CUSTOMPAGE", "http://www.google.de");

		// Saves the defaults and any queued removal of the int reference page first. The string
		// form is put only after this save, as a separate step.
		editor.save();

		// The same editor is reused for a second batch. Listener keys that are present are
		// removed, and the converted reference page is put back as a string.
		if (prefs.contains("KEY_TRACE_LISTENERS")) {
			editor.remove("KEY_TRACE_LISTENERS");
			update = true;
		}
		if (prefs.contains("KEY_CALL_LISTENERS")) {
			editor.remove("KEY_CALL_LISTENERS");
			update = true;
		}
		if (prefs.contains("KEY_SMS_LISTENERS")) {
			editor.remove("KEY_SMS_LISTENERS");
			update = true;
		}
		if (referencePageText != null) {
			editor.putString("KEY_SPEEDTEST_REFERENCEPAGE", referencePageText);
			update = true;
		}

		if (update)
			editor.save();
	}

	/**
	 * The speed-notification and widget flags default to false and their install timestamps to 0;
	 * this class has no setters for them.
	 */
	public static boolean isSpeedNotification() {
		return readBoolean("KEY_SPEED_NOTIFICATION", false);
	}

	public static long getSpeedNotificationInstalledTs() {
		return readLong("KEY_SPEED_NOTIFICATION_INSTALLED_TS", 0);
	}

	public static void setTmUpdate(boolean update) {
		writeBoolean("KEY_TM_UPDATE", update);
	}

	public static void setTmNew(boolean value) {
		writeBoolean("KEY_TM_NEW", value);
	}

	/**
	 * Each activity-usage counter here has only a getter with default 0 and a reset that writes 0.
	 */
	public static int getSpeedtestActivityUsage() {
		return readInt("KEY_SPEEDTEST_ACTIVITY_USAGE", 0);
	}

	public static void resetSpeedtestActivityUsage() {
		writeInt("KEY_SPEEDTEST_ACTIVITY_USAGE", 0);
	}

	public static int getUsageActivityUsage() {
		return readInt("KEY_USAGE_ACTIVITY_USAGE", 0);
	}

	public static void resetUsageActivityUsage() {
		writeInt("KEY_USAGE_ACTIVITY_USAGE", 0);
	}

	public static int getQualityActivityUsage() {
		return readInt("KEY_QUALITY_ACTIVITY_USAGE", 0);
	}

	public static void resetQualityActivityUsage() {
		writeInt("KEY_QUALITY_ACTIVITY_USAGE", 0);
	}

	public static int getDeviceActivityUsage() {
		return readInt("KEY_DEVICE_ACTIVITY_USAGE", 0);
	}

	public static void resetDeviceActivityUsage() {
		writeInt("KEY_DEVICE_ACTIVITY_USAGE", 0);
	}

	public static int getTaskActivityUsage() {
		return readInt("KEY_TASK_ACTIVITY_USAGE", 0);
	}

	public static void resetTaskActivityUsage() {
		writeInt("KEY_TASK_ACTIVITY_USAGE", 0);
	}

	public static boolean isWidget4x1Enabled() {
		return readBoolean("KEY_WIDGET_ENABLED_4x1", false);
	}

	public static boolean isWidgetData1x1Enabled() {
		return readBoolean("KEY_WIDGET_ENABLED_DATA_1x1", false);
	}

	public static boolean isWidgetVoice1x1Enabled() {
		return readBoolean("KEY_WIDGET_ENABLED_VOICE_1x1", false);
	}

	public static boolean isWidgetSms1x1Enabled() {
		return readBoolean("KEY_WIDGET_ENABLED_SMS_1x1", false);
	}

	public static long getWidget4x1InstallTs() {
		return readLong("KEY_WIDGET_4x1_INSTALL_TS", 0);
	}

	public static long getWidgetData1x1InstallTs() {
		return readLong("KEY_WIDGET_DATA_1x1_INSTALL_TS", 0);
	}

	public static long getWidgetVoice1x1InstallTs() {
		return readLong("KEY_WIDGET_VOICE_1x1_INSTALL_TS", 0);
	}

	public static long getWidgetSms1x1InstallTs() {
		return readLong("KEY_WIDGET_SMS_1x1_INSTALL_TS", 0);
	}

	/**
	 * Prior warnings start enabled, and each threshold reads 85 when unset, the same for data,
	 * voice and SMS.
	 */
	public static void setPriorWarningLimitDataEnabled(boolean checked) {
		writeBoolean("KEY_PRIOR_WARNING_LIMIT_DATA_ENABLED", checked);
	}

	public static boolean isPriorWarningLimitDataEnabled() {
		return readBoolean("KEY_PRIOR_WARNING_LIMIT_DATA_ENABLED", true);
	}

	public static int getPriorWarningLimitData() {
		return readInt("KEY_PRIOR_WARNING_LIMIT_DATA", 85);
	}

	public static void setPriorWarningLimitVoiceEnabled(boolean checked) {
		writeBoolean("KEY_PRIOR_WARNING_LIMIT_VOICE_ENABLED", checked);
	}

	public static boolean isPriorWarningLimitVoiceEnabled() {
		return readBoolean("KEY_PRIOR_WARNING_LIMIT_VOICE_ENABLED", true);
	}

	public static int getPriorWarningLimitVoice() {
		return readInt("KEY_PRIOR_WARNING_LIMIT_VOICE", 85);
	}

	public static void setPriorWarningLimitSmsEnabled(boolean checked) {
		writeBoolean("KEY_PRIOR_WARNING_LIMIT_SMS_ENABLED", checked);
	}

	public static boolean isPriorWarningLimitSmsEnabled() {
		return readBoolean("KEY_PRIOR_WARNING_LIMIT_SMS_ENABLED", true);
	}

	public static int getPriorWarningLimitSms() {
		return readInt("KEY_PRIOR_WARNING_LIMIT_SMS", 85);
	}

	/**
	 * The default of 0 matches what initDefaults() stores for the three aggregation keys.
	 */
	public static int getTrafficAggregationNew() {
		return readInt("PREFKEY_TRAFFIC_AGGREGATION_NEW", 0);
	}

	public static int getVoiceAggregationNew() {
		return readInt("PREFKEY_VOICE_AGGREGATION_NEW", 0);
	}

	public static int getSmsAggregationNew() {
		return readInt("PREFKEY_SMS_AGGREGATION_NEW", 0);
	}

	/**
	 * Returns -1 when no time has been stored.
	 */
	public static long getTimestampTmServiceOff() {
		return readLong("KEY_TIMESTAMP_TM_SERVICE_OFF", -1);
	}

	public static void setTimestampTmServiceOff(long timeInMillis) {
		writeLong("KEY_TIMESTAMP_TM_SERVICE_OFF", timeInMillis);
	}

	public static void setInstallReferrer(String installReferrer) {
		writeString("KEY_INSTALL_REFERRER", installReferrer);
	}

	/**
	 * Maps s, i, l, f and b to their kinds and anything else, including an empty string, to
	 * KIND_UNKNOWN; a null id throws NullPointerException from equals. Example: "l" -> KIND_L = 4,
	 * "x" -> KIND_UNKNOWN = 1.
	 */
	public static int toSourceKind(String id) {
		return id.equals("s") ? SourceKind.KIND_S : id.equals("i") ? SourceKind.KIND_I : id.equals("l") ? SourceKind.KIND_L : id.equals("f") ? SourceKind.KIND_F : id.equals("b") ? SourceKind.KIND_B
				: SourceKind.KIND_UNKNOWN;
	}

	public static void setTaskDefId(long defId) {
		writeLong("KEY_TASK_DEF_ID", defId);
	}

	public static long getTaskDefId() {
		return readLong("KEY_TASK_DEF_ID", 0L);
	}

	public static String getInstallReferrer() {
		return readString("KEY_INSTALL_REFERRER", "");
	}

	/**
	 * The autotest config and anon modes are stored exactly as given and read back with an
	 * empty-string default.
	 */
	public static void setAutotestCfg(String autoTestCfg) {
		writeString("KEY_AUTOTEST_CFG", autoTestCfg);
	}

	public static String getAutotestCfg() {
		return readString("KEY_AUTOTEST_CFG", "");
	}

	public static boolean isHeartBeatState() {
		return readBoolean("KEY_HEART_BEAT_STATE", false);
	}

	public static void setHeartBeatState(boolean heartBeatState) {
		writeBoolean("KEY_HEART_BEAT_STATE", heartBeatState);
	}

	public static void setAnonModes(String anonModes) {
		writeString("KEY_ANON_MODES",anonModes);
	}
	
	public static String getAnonModes() {
		return readString("KEY_ANON_MODES","");
	}
}
