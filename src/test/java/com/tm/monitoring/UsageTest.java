/*
 * Robolectric tests of the usage side of the monitoring SDK, each starting the Monitor and calling
 * its tick the way TMService does. Input comes from shadowed system services and an in-memory SMS
 * provider; results are read from the messages the stub collection server received, the widget
 * update broadcasts, and the limit marks in ro_core_prefs. Messages go out on RequestSender
 * threads, so both tick and tearDown wait for those threads before anything is asserted or
 * stopped.
 */
package com.tm.monitoring;

import static com.tm.monitoring.SdkTestSupport.awaitSenders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.tm.e.prefs.AppPrefs;
import com.tm.traffic.StatsSink;
import com.tm.traffic.TrafficSnapshot;
import com.zalrerix.util.DataHelper;
import com.zalrerix.util.DbSerializationTask;
import com.zalrerix.util.IDBSerialization;
import com.zalrerix.util.TrafficLimits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import stub.StubServer;

/**
 * SMS usage and limits, data usage per period, data limits, incident tickets and
 * the database flush, run through Monitor.tick as TMService runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {
	private Application app;
	/**
	 * A local collection server, started for each test and stopped in tearDown.
	 */
	private StubServer server;

	/** The device's SMS provider as a table of type, date, body and error_code. */
	public static class SmsProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each provider starts with an empty
			// table.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, type INTEGER, date INTEGER, body TEXT, error_code INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("sms");
			// The caller's projection, selection and sort pass straight through, so the SDK's own
			// filters apply to this table.
			return qb.query(db, projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// delete and update change nothing; the tests only insert and query.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SdkTestSupport.forgetPrefs();
		server = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		// Senders are awaited first, so no message of this test is still on its way when the
		// Monitor and the server stop.
		awaitSenders();
		Monitor.stop();
		server.stop();
	}

	private void tick() throws Exception {
		// The 5 ms sleep makes the tick's current time later than anything the test stamped just
		// before it.
		Thread.sleep(5);
		Monitor.tick();
		awaitSenders();
	}

	private SharedPreferences localPrefs() {
		return app.getSharedPreferences("ro_core_prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Counts the com.tm.widget.SrvUpdate broadcasts so far; the tests take it as the number of
	 * limit notices.
	 */
	private int widgetUpdates() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.tm.widget.SrvUpdate".equals(i.getAction()))
				n++;
		return n;
	}

	private int received(String part) {
		return SdkTestSupport.countReceived(server, part);
	}

	private void sentSms(int length) {
		sentSms(length, System.currentTimeMillis());
	}

	private void sentSms(int length, long date) {
		final ContentValues v = new ContentValues();
		// Type 2 is the sent-message type of the platform's SMS provider.
		v.put("type", 2);
		v.put("date", date);
		// new char[length] is all NUL characters, and replace turns each into x, giving a body of
		// the given length.
		v.put("body", new String(new char[length]).replace('\0', 'x'));
		app.getContentResolver().insert(Uri.parse("content://sms"), v);
	}

	/** Sent SMS count in 160-character segments; a day limit of 2 warns at 50 % once, then is marked reached. */
	@Test
	public void smsSegmentsAreRecordedAndTheDayLimitWarnsOnceThenIsReached() throws Exception {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		localPrefs().edit().putLong("PREF_SMSLIMIT_DAY", 2).putBoolean("PREF_SMSLIMIT_DAY_ENABLED", true)
				.putInt("KEY_PRIOR_WARNING_LIMIT_SMS", 50).commit();
		Monitor.start(app);

		// 100 characters are one segment, half of the day limit of 2, so the 50 % warning fires:
		// one widget update, the warning switched off, and no reached mark.
		sentSms(100);
		tick();
		assertEquals(1, received("sms{e{"));
		assertEquals(1, received("#3#0#1#"));
		assertEquals(1, widgetUpdates());
		assertFalse(AppPrefs.isPriorWarningLimitSmsEnabled());
		assertEquals(-1, AppPrefs.readInt("PREF_SMSLIMIT_DAY_REACHED", -1));

		// 350 characters take three segments (160, 160, 30), four in the day against a limit of 2,
		// so a second update comes and the mark is set to today's day of month.
		sentSms(350);
		tick();
		assertEquals(1, received("#3#0#3#"));
		assertEquals(2, widgetUpdates());
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), AppPrefs.readInt("PREF_SMSLIMIT_DAY_REACHED", -1));

		// A further tick adds no widget update, because the reached mark stops a repeat notice.
		tick();
		assertEquals(2, widgetUpdates());
		assertEquals(2, received("sms{e{"));
	}

	/** A month and a week SMS limit reached give one notice each, none after a restart, and a mark of another period is cleared. */
	@Test
	public void smsLimitMarksSurviveARestartAndClearInANewPeriod() throws Exception {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		localPrefs().edit().putLong("PREF_SMSLIMIT_MONTH", 3).putBoolean("PREF_SMSLIMIT_MONTH_ENABLED", true)
				.putLong("PREF_SMSLIMIT_WEEK", 3).putBoolean("PREF_SMSLIMIT_WEEK_ENABLED", true).commit();
		Monitor.start(app);
		// Four SMS of 10 characters are four segments, over both limits of 3, so one tick gives
		// two updates, one for the month and one for the week.
		for (int i = 0; i < 4; i++)
			sentSms(10);
		tick();
		assertEquals(2, widgetUpdates());
		final Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.MONTH), AppPrefs.readInt("PREF_SMSLIMIT_MONTH_REACHED", -1));
		assertEquals(now.get(Calendar.WEEK_OF_YEAR), AppPrefs.readInt("PREF_SMSLIMIT_WEEK_REACHED", -1));

		// The stored marks still match this month and week after the restart, so no new notice
		// follows.
		Monitor.stop();
		Monitor.start(app);
		tick();
		assertEquals(2, widgetUpdates());

		// Stores the next month as the mark; % 12 wraps month 11 to 0. The first tick after the
		// restart clears that mark to -1, and the next reports the month limit again and marks the
		// current month.
		AppPrefs.setSmsLimitMonthReached((now.get(Calendar.MONTH) + 1) % 12);
		Monitor.stop();
		Monitor.start(app);
		tick();
		assertEquals(-1, AppPrefs.readInt("PREF_SMSLIMIT_MONTH_REACHED", 0));
		tick();
		assertEquals(3, widgetUpdates());
		assertEquals(now.get(Calendar.MONTH), AppPrefs.readInt("PREF_SMSLIMIT_MONTH_REACHED", -1));
	}

	/** The SMS week starts on its set day, so an SMS of the day before does not count. */
	@Test
	public void smsWeekStartsOnTheSetDay() throws Exception {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		// The start day stored is the current DAY_OF_WEEK minus one and the SMS is dated 24 hours
		// back; with a limit of 1 the test expects neither a notice nor a mark, so that SMS lies
		// outside the week.
		localPrefs().edit().putLong("PREF_SMSLIMIT_WEEK", 1).putBoolean("PREF_SMSLIMIT_WEEK_ENABLED", true)
				.putInt("PREF_STARTDAY_WEEK_SMS", Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1).commit();
		Monitor.start(app);
		sentSms(10, System.currentTimeMillis() - 86400000L);
		tick();
		assertEquals(0, widgetUpdates());
		assertEquals(-1, AppPrefs.readInt("PREF_SMSLIMIT_WEEK_REACHED", -1));
	}

	/** This month's data is the counter now minus its first value this month, also across a device restart. */
	@Test
	public void monthDataUsageIsTotalMinusBaseline() throws Exception {
		// The first tick stores 5000 received and 1000 sent as the month's baseline, so later
		// totals of 9000 and 1500 give 4000 and 500.
		ShadowTrafficStats.setMobileRxBytes(5000);
		ShadowTrafficStats.setMobileTxBytes(1000);
		Monitor.start(app);
		tick();
		ShadowTrafficStats.setMobileRxBytes(9000);
		ShadowTrafficStats.setMobileTxBytes(1500);
		TrafficSnapshot month = UidTraffic.getTrafficForPeriod(0, false);
		assertEquals(4000, month.rxBytes);
		assertEquals(500, month.txBytes);

		// the counters start again from 0 after a restart of the device
		Monitor.stop();
		// After the restart the totals of 100 and 50 lie below the stored ones, and are added to
		// the 4000 and 500 already used, giving 4100 and 550.
		ShadowTrafficStats.setMobileRxBytes(100);
		ShadowTrafficStats.setMobileTxBytes(50);
		Monitor.start(app);
		month = UidTraffic.getTrafficForPeriod(0, false);
		assertEquals(4100, month.rxBytes);
		assertEquals(550, month.txBytes);
	}

	/** Crossing the month data limit calls the monitor back for the warning and the limit, once each per period. */
	@Test
	public void monthDataLimitCallsBackOncePerPeriod() throws Exception {
		ShadowTrafficStats.setMobileRxBytes(0);
		ShadowTrafficStats.setMobileTxBytes(0);
		// Limit 1000 bytes: 0 used gives no update; 900 (800 + 100) crosses the warning level, one
		// update and no mark; 1900 passes the limit, a second update and this month as the mark;
		// 5100 adds nothing.
		localPrefs().edit().putLong("PREF_TRAFFICLIMIT_MONTH", 1000).commit();
		Monitor.start(app);
		tick();
		assertEquals(0, widgetUpdates());
		ShadowTrafficStats.setMobileRxBytes(800);
		ShadowTrafficStats.setMobileTxBytes(100);
		tick();
		assertEquals(1, widgetUpdates());
		assertEquals(-1, AppPrefs.readInt("PREF_TRAFFICLIMIT_MONTH_REACHED", -1));
		ShadowTrafficStats.setMobileRxBytes(1800);
		tick();
		assertEquals(2, widgetUpdates());
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), AppPrefs.readInt("PREF_TRAFFICLIMIT_MONTH_REACHED", -1));
		ShadowTrafficStats.setMobileRxBytes(5000);
		tick();
		assertEquals(2, widgetUpdates());
	}

	/** The day keys of a period: 30 days on from a start across the year end, and this week from its start day. */
	@Test
	public void periodKeySets() {
		// Day-of-year keys 1 to 366, each with an empty snapshot.
		final TreeMap<Integer, TrafficSnapshot> days = new TreeMap<Integer, TrafficSnapshot>();
		for (int d = 1; d <= 366; d++)
			days.put(d, new TrafficSnapshot());
		final Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(2026, Calendar.JANUARY, 10);
		final Set<Integer> expected = new HashSet<Integer>();
		for (int d = 346; d <= 366; d++)
			expected.add(d);
		for (int d = 1; d <= 10; d++)
			expected.add(d);
		// From 10 January the expected keys wrap over the year end: 1 to 10 and 346 to 366, 31
		// keys in all.
		assertEquals(expected, new HashSet<Integer>(TrafficLimits.getKeysForLast30Days(days, cal.getTimeInMillis(), cal)));

		final Calendar now = Calendar.getInstance();
		final int today = now.get(Calendar.DAY_OF_YEAR);
		final int weekDay = now.get(Calendar.DAY_OF_WEEK);
		// With today's weekday as the start day, the week holds only today.
		assertEquals(new HashSet<Integer>(Arrays.asList(today)),
				new HashSet<Integer>(TrafficLimits.getKeysForWeekStart(days, weekDay, Calendar.getInstance())));
		// a start day later in the week began six days ago
		now.add(Calendar.DATE, -6);
		// weekDay % 7 + 1 is the next weekday (7 wraps to 1), so that week began six days ago and
		// covers today and the six days before it, not the seventh.
		final Set<Integer> week = new HashSet<Integer>(TrafficLimits.getKeysForWeekStart(days, weekDay % 7 + 1, Calendar.getInstance()));
		assertTrue(week.contains(today));
		assertTrue(week.contains(now.get(Calendar.DAY_OF_YEAR)));
		now.add(Calendar.DATE, -1);
		assertFalse(week.contains(now.get(Calendar.DAY_OF_YEAR)));
	}

	/** An open incident within 1 km of the current location and on the current cell type is marked and its ticket sent. */
	@Test
	public void nearbyIncidentIsResolvedAndItsTicketSent() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		final long now = System.currentTimeMillis();
		final DataHelper store = new DataHelper(app);
		// Three open incidents an hour old: T-near about 0.4 km from the location below and on
		// LTE, T-far about 3.4 km away, T-umts at the same spot as T-near but on UMTS.
		store.saveIncidents(Arrays.asList(
				new MeasurementSample(now - 3600000L, 47.4979, 19.0402, TelephonyManager.NETWORK_TYPE_LTE, 0, "T-near"),
				new MeasurementSample(now - 3600000L, 47.5300, 19.0402, TelephonyManager.NETWORK_TYPE_LTE, 0, "T-far"),
				new MeasurementSample(now - 3600000L, 47.4979, 19.0402, TelephonyManager.NETWORK_TYPE_UMTS, 0, "T-umts")));
		store.close();
		final Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(47.5000);
		here.setLongitude(19.0450);
		here.setTime(now);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		Monitor.start(app);
		tick();
		assertEquals(1, received("IncidentTicket{ticket_id{T-near}resolved{"));
		assertEquals(0, received("T-far"));
		assertEquals(0, received("T-umts"));
		final List<MeasurementSample> stored = new ArrayList<MeasurementSample>();
		Monitor.getDataHelper().loadIncidents(stored);
		// Incidents load in the order saved: T-near has status 1, T-far stays 0.
		assertEquals(1, stored.get(0).getStatus());
		assertEquals(0, stored.get(1).getStatus());

		// A second tick sends no second ticket for the incident already resolved.
		tick();
		assertEquals(1, received("T-near"));
	}

	/** The tick flushes the changed event list to the SDK database, so a restart keeps it. */
	@Test
	public void changedEventsAreSerializedOnFlush() throws Exception {
		Monitor.start(app);
		// An event of type 3 with value 7, which leaves the engine with unsaved changes.
		final EventRecord sms = new EventRecord(3, 0);
		sms.timestamp = System.currentTimeMillis();
		sms.value = 7;
		Monitor.getEventEngine().sendEvent(sms);
		// eventCount before the tick, so awaitWorker can tell when the flush worker has ended.
		final int before = Monitor.getPhoneUsageCounter().eventCount;
		tick();
		awaitWorker(before);
		assertFalse(Monitor.getEventEngine().hasChanges());
		Monitor.stop();
		Monitor.start(app);
		// Counting type 3 over all time gives 7 only if the event was read back from the database
		// after the restart.
		assertEquals(7, Monitor.getEventEngine().countEvents(0, Long.MAX_VALUE, new int[]{3}, 0));
	}

	/** A change queued while the worker writes waits for it, and the next flush writes it once. */
	@Test
	public void changeQueuedDuringAFlushIsWrittenByTheNextFlush() throws Exception {
		Monitor.start(app);
		final List<String> written = new CopyOnWriteArrayList<String>();
		final CountDownLatch writing = new CountDownLatch(1);
		// A separate task on the Monitor's database, so the test controls exactly what is queued.
		final DbSerializationTask task = new DbSerializationTask(Monitor.getDataHelper(), new StatsSink());
		task.enqueue(change("first", written, writing));
		int before = Monitor.getPhoneUsageCounter().eventCount;
		assertTrue(task.flush());
		// Waits until the first change is being written; it then sleeps 200 ms, so the second
		// change is queued while the worker is busy.
		writing.await();
		task.enqueue(change("second", written, writing));
		awaitWorker(before);
		before = Monitor.getPhoneUsageCounter().eventCount;
		// The second flush writes the queued change; the list then shows each name once and in
		// order.
		assertTrue(task.flush());
		awaitWorker(before);
		assertEquals(Arrays.asList("first", "second"), written);
	}

	/**
	 * A change that always reports pending work, records its name, counts down the latch and holds
	 * the worker for 200 ms.
	 */
	private static IDBSerialization change(final String name, final List<String> written, final CountDownLatch writing) {
		return new IDBSerialization() {
			public boolean hasChanges() {
				return true;
			}

			public void discardChanges() {
			}

			public void serialize(DataHelper dataHelper) throws Exception {
				written.add(name);
				writing.countDown();
				Thread.sleep(200);
			}
		};
	}

	/** The worker counts an event as it ends. */
	private static void awaitWorker(int before) throws InterruptedException {
		// Polls eventCount for up to 10 seconds, then waits another 50 ms before returning.
		final long deadline = System.currentTimeMillis() + 10000;
		while (Monitor.getPhoneUsageCounter().eventCount == before && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		Thread.sleep(50);
	}
}
