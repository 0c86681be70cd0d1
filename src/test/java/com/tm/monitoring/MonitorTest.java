/*
 * Robolectric tests of the monitoring SDK's start-up and state helpers: the consent path from
 * NetworkSettingChecker into TMService and Monitor, start and reboot counters in the local
 * preferences, session counters in the status text, default preferences, period starts, cell and
 * network descriptions from shadowed system services, provider filtering of locations, and
 * CellState equality. Each test gets a fresh application. setUp drops AppPrefs' cached preferences
 * so that they are read again from that application, and tearDown stops the Monitor so its static
 * state does not reach the next test.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.tm.e.prefs.AppPrefs;
import com.zalrerix.util.CalendarUtils;
import com.zalrerix.util.CellState;
import com.zalrerix.util.IClock;
import com.zalrerix.util.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;

import hu.obratix.android.vodafone.util.NetworkSettingChecker;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// AppPrefs keeps its preferences object for the whole process while each test gets a new
		// application, so without this reset AppPrefs would go on using the previous test's file.
		SdkTestSupport.forgetPrefs();
	}

	@After
	public void tearDown() {
		// Runs after every test, including one that failed midway, so a started Monitor never
		// carries over.
		Monitor.stop();
	}

	/**
	 * The local preferences file used when tm_config names none; the consent test names sdk_local
	 * instead.
	 */
	private SharedPreferences localPrefs() {
		return app.getSharedPreferences("ro_core_prefs", Context.MODE_PRIVATE);
	}

	/** Consent starts TMService, which creates the Monitor on the app's context and config and ticks it. */
	@Test
	public void consentStartsServiceThatCreatesMonitorAndTicks() throws Exception {
		// Names sdk_local before the service starts, so the assertions on sdk_local below show
		// that the config is read at start.
		app.getSharedPreferences("tm_config", Context.MODE_PRIVATE).edit()
				.putString("core.localprefs.name", "sdk_local").commit();

		// Under Robolectric this only records the start intent, so the service is built and driven
		// by hand below.
		NetworkSettingChecker.setNetworkStat(app, true);
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TMService.class.getName(), started.getComponent().getClassName());

		final ServiceController<TMService> controller = Robolectric.buildService(TMService.class, started);
		// One create and one start command with start id 1, the calls the system would make; flags
		// 0 means no redelivery.
		controller.create().startCommand(0, 1);
		assertTrue(TMService.isRunning());
		assertSame(app, Monitor.getContext());
		// the app's config names the local preferences file that the start filled
		assertEquals(1, app.getSharedPreferences("sdk_local", Context.MODE_PRIVATE).getInt("prf.rsa", 0));
		assertTrue(app.getSharedPreferences("sdk_local", Context.MODE_PRIVATE).contains("PREF_STARTDAY_MONTH"));

		// the first tick runs at once on the service thread; its DB flush stamps the usage counter
		final PhoneUsageCounter counter = Monitor.getPhoneUsageCounter();
		// The tick runs on another thread, so the test polls for up to 10 seconds; a slow run then
		// fails with "no tick" instead of hanging.
		final long deadline = System.currentTimeMillis() + 10000;
		while (counter.eventCount == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertTrue("no tick", counter.eventCount > 0);

		// Destroying the service must clear both the running flag and the Monitor singleton.
		controller.destroy();
		assertFalse(TMService.isRunning());
		assertNull(Monitor.getInstance());
	}

	/** Every start counts one reconnect; an elapsed time below the stored one counts a data stop (reboot). */
	@Test
	public void startsCountReconnectsAndReboots() {
		// Two starts with a stop between give reconnectCount 2 and prf.rsa 2, while prf.rsd stays
		// 0 because the stored elapsed time is not above the current one.
		Monitor.start(app);
		Monitor.stop();
		Monitor.start(app);
		assertEquals(2, Monitor.getPhoneUsageCounter().reconnectCount);
		assertEquals(2, localPrefs().getInt("prf.rsa", 0));
		assertEquals(0, localPrefs().getInt("prf.rsd", 0));

		Monitor.stop();
		// An elapsed realtime stored an hour ahead makes the next start see the clock go
		// backwards, as after a reboot, so prf.rsd becomes 1 while prf.rsa goes on to 3.
		localPrefs().edit().putLong("prf.ldrt", SystemClock.elapsedRealtime() + 3600000L).commit();
		Monitor.start(app);
		// Read through AppPrefs, which shows that AppPrefs uses the same ro_core_prefs file
		// written above.
		assertEquals(3, AppPrefs.readInt("prf.rsa", 0));
		assertEquals(1, AppPrefs.readInt("prf.rsd", 0));
	}

	/** The status that leads each message reports the session counters, which restart after each report, also across a restart. */
	@Test
	public void statusReportsAndRestartsSessionCounters() {
		// The first report after a start leads with paut and holds pars{1} for its one reconnect;
		// the second, with nothing new, leads with ptt and shows pars{0}.
		Monitor.start(app);
		final StringBuilder first = new StringBuilder();
		Monitor.getCollection().appendStatus(first);
		assertTrue(first.toString(), first.toString().startsWith("paut{"));
		assertTrue(first.toString(), first.toString().contains("pars{1}"));
		final StringBuilder second = new StringBuilder();
		Monitor.getCollection().appendStatus(second);
		assertTrue(second.toString(), second.toString().startsWith("ptt{"));
		assertTrue(second.toString(), second.toString().contains("pars{0}"));
		// a restart after the report counts only the new reconnect
		Monitor.stop();
		Monitor.start(app);
		final StringBuilder third = new StringBuilder();
		Monitor.getCollection().appendStatus(third);
		// pars{1}, not 2: the reconnect already reported before the restart is not counted again.
		assertTrue(third.toString(), third.toString().contains("pars{1}"));
	}

	/** InitDefaults fills only missing keys and converts an old int reference page to a string. */
	@Test
	public void initDefaultsFillsMissingKeysOnly() {
		// A stored start day of 15 and an int reference page of 3 set up an older install; the
		// start must keep 15, add the missing keys with defaults 30 and true, and rewrite 3 as the
		// string "3".
		localPrefs().edit().putInt("PREF_STARTDAY_MONTH", 15).putInt("KEY_SPEEDTEST_REFERENCEPAGE", 3).commit();
		Monitor.start(app);
		assertEquals(15, AppPrefs.readInt("PREF_STARTDAY_MONTH", 0));
		assertEquals(30, AppPrefs.readInt("PREF_NUMBERDAY_CUSTOM", 0));
		assertTrue(AppPrefs.readBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false));
		assertEquals("3", AppPrefs.readString("KEY_SPEEDTEST_REFERENCEPAGE", null));
	}

	/** This and the previous period's start for start day 15, before and after the start day and across a year. */
	@Test
	public void monthStartsForStartDay15() {
		// With start day 15, 10 March lies before the start day, so the period began 15 February
		// and the one before it 15 January; on 20 March they are 15 March and 15 February; on 10
		// January both fall back into the previous year, to 15 December and 15 November.
		assertEquals(at(2026, Calendar.FEBRUARY, 15), CalendarUtils.getMonthStartMillis(clockAt(2026, Calendar.MARCH, 10), 15));
		assertEquals(at(2026, Calendar.JANUARY, 15), CalendarUtils.getPreviousMonthStartMillis(clockAt(2026, Calendar.MARCH, 10), 15));
		assertEquals(at(2026, Calendar.MARCH, 15), CalendarUtils.getMonthStartMillis(clockAt(2026, Calendar.MARCH, 20), 15));
		assertEquals(at(2026, Calendar.FEBRUARY, 15), CalendarUtils.getPreviousMonthStartMillis(clockAt(2026, Calendar.MARCH, 20), 15));
		assertEquals(at(2025, Calendar.DECEMBER, 15), CalendarUtils.getMonthStartMillis(clockAt(2026, Calendar.JANUARY, 10), 15));
		assertEquals(at(2025, Calendar.NOVEMBER, 15), CalendarUtils.getPreviousMonthStartMillis(clockAt(2026, Calendar.JANUARY, 10), 15));
	}

	/** The cell description and network helpers report what the telephony and connectivity services say. */
	@Test
	public void cellAndNetworkStateFollowTheServices() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		Monitor.start(app);
		final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		final GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4660, 5678);
		shadowOf(tm).setCellLocation(cell);
		shadowOf(tm).setNetworkOperator("21670");
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// The description joins operator, LAC, cell id and network type with semicolons; 13 is the
		// value of NETWORK_TYPE_LTE.
		assertEquals("21670;4660;5678;13", CellState.describeCell());
		shadowOf(tm).setIsNetworkRoaming(true);
		Monitor.refreshState();
		// The roaming change shows, as an r before the type, in the description read after
		// refreshState.
		assertEquals("21670;4660;5678;r13", CellState.describeCell());
		assertEquals("LTE", NetworkUtils.getNetworkTypeName(NetworkUtils.getNetworkType()));

		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(NetworkUtils.isWifiConnected());
		assertFalse(NetworkUtils.isMobileConnected());
		assertTrue(NetworkUtils.isDataConnectionUsable());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertFalse(NetworkUtils.isWifiConnected());
		assertTrue(NetworkUtils.isMobileConnected());
		// With no active network the helpers asserted here report no connection and getDataState
		// gives -1.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NetworkUtils.isNetworkConnected());
		assertFalse(NetworkUtils.isDataConnectionUsable());
		assertEquals(-1, NetworkUtils.getDataState());
	}

	/** The best location skips fixes of a provider the config disallows. */
	@Test
	public void bestLocationSkipsDisallowedProvider() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Setting core.flag.location.gps to false disallows GPS, so the network fix wins although
		// the GPS fix is a minute newer.
		app.getSharedPreferences("tm_config", Context.MODE_PRIVATE).edit()
				.putString("core.flag.location.gps", "false").commit();
		Monitor.start(app);
		final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		final Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setTime(System.currentTimeMillis());
		final Location net = new Location(LocationManager.NETWORK_PROVIDER);
		net.setTime(System.currentTimeMillis() - 60000L);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, net);
		assertEquals(LocationManager.NETWORK_PROVIDER, NetworkUtils.getBestLocation().getProvider());
	}

	/** Cell snapshots are equal, with equal hashes, when only the scrambling code differs; another cell differs. */
	@Test
	public void cellStatesCompareByCell() {
		final CellState a = new CellState();
		final CellState b = new CellState();
		final CellState c = new CellState();
		// a and b differ only in psc, 7 against 9, and must still be equal with equal hashes; c
		// has cell id 201 and must differ.
		a.update(gsm(100, 200, 7), 100, 2, false);
		b.update(gsm(100, 200, 9), 100, 2, false);
		c.update(gsm(100, 201, 7), 100, 2, false);
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertFalse(a.equals(c));
		// The text is the update's second argument, then lac#cid#psc, then its third argument,
		// then the roaming flag as 0; the psc is printed even though equality ignores it.
		assertEquals("100|100#200#7|2|0", a.toString());
	}

	/**
	 * Built from a Bundle so that the psc can be set, which setLacAndCid does not offer.
	 */
	private static GsmCellLocation gsm(int lac, int cid, int psc) {
		final android.os.Bundle bundle = new android.os.Bundle();
		bundle.putInt("lac", lac);
		bundle.putInt("cid", cid);
		bundle.putInt("psc", psc);
		return new GsmCellLocation(bundle);
	}

	/**
	 * Midnight at the start of the given day in the default time zone; clear drops the current
	 * time of day first.
	 */
	private static long at(int year, int month, int day) {
		final Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day);
		return c.getTimeInMillis();
	}

	/**
	 * A fixed clock at noon of that day, so the period calculation never sees a time on a day
	 * boundary.
	 */
	private static IClock clockAt(int year, int month, int day) {
		final long time = at(year, month, day) + 12 * 3600000L;
		return new IClock() {
			@Override
			public long now() {
				return time;
			}
		};
	}
}
