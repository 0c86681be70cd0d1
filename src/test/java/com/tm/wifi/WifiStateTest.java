/*
 * Tests SSID masking, the access-point state taken from scan results, and the scan fingerprint.
 * Each test starts the monitor with cleared preferences and a two-name SSID whitelist, which the
 * SSID helper reads from the monitor's config, and stops it afterwards.
 */
package com.tm.wifi;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.wifi.ScanResult;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiStateTest {

	@Before
	public void setUp() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		SdkTestSupport.forgetPrefs();
		Monitor.start(app);
		Monitor.getConfig().set("core.wifi.ssid.whitelist", "HomeNet, Office");
	}

	@After
	public void tearDown() {
		Monitor.stop();
	}

	/**
	 * Every AP gets the same capability string, so only SSID, BSSID, level and frequency differ
	 * between them.
	 */
	private static ScanResult ap(String ssid, String bssid, int level, int frequency) {
		return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP][ESS]", level, frequency);
	}

	/** A whitelisted SSID is kept or masked, any other one is emptied. */
	@Test
	public void ssidHelperMasksWhitelistedAndEmptiesOthers() {
		// The surrounding quotes, as Android reports SSIDs, are stripped before the whitelist
		// check.
		assertEquals("HomeNet", SsidHelper.normalizeSsid("\"HomeNet\""));
		assertEquals("", SsidHelper.normalizeSsid("\"Cafe\""));
		Monitor.getConfig().set("core.wifi.ssid.mask", "wlan");
		assertEquals("wlan", SsidHelper.normalizeSsid("\"HomeNet\""));
		// A name outside the list is emptied with or without quotes, and also while a mask is set.
		assertEquals("", SsidHelper.normalizeSsid("Cafe"));
	}

	/** The connected AP's level, band and SSID and the per-frequency counts come from a fresh scan. */
	@Test
	public void apScanStateTakesConnectedApFromFreshScan() {
		final ApScanState state = new ApScanState();
		// Set to the second AP's BSSID, which makes that AP the connected one.
		state.lastBssid = "00:11:22:33:44:02";
		final List<ScanResult> scan = Arrays.asList(ap("Cafe", "00:11:22:33:44:01", -70, 2412),
				ap("Office", "00:11:22:33:44:02", -55, 5180), ap("Lab", "00:11:22:33:44:03", -80, 2412));
		state.updateScanResults(scan, 400000, 200000, false);
		assertEquals(-55, state.level);
		assertEquals(5180, state.frequency);
		assertEquals("Office", state.ssid);
		// Two APs use 2412 MHz and one uses 5180 MHz.
		assertEquals(2, state.frequencyHistogram.get(2412));
		assertEquals(1, state.frequencyHistogram.get(5180));

		// a scan 5 minutes old changes nothing
		state.updateScanResults(Arrays.asList(ap("Office", "00:11:22:33:44:02", -90, 2437)), 500000, 200000, true);
		assertEquals(-55, state.level);
		assertEquals(5180, state.frequency);
	}

	/** The fingerprint gives the AP count and the divergence from the scan before. */
	@Test
	public void wifiFingerprintComparesTwoScans() {
		final WifiFingerprint fingerprint = new WifiFingerprint(Arrays.asList(ap("Cafe", "00:11:22:33:44:01", -40, 2412),
				ap("Office", "00:11:22:33:44:02", -70, 5180)));
		// the first scan has nothing to differ from
		assertEquals("|2|0", fingerprint.getFingerprint());
		assertEquals(0, fingerprint.getChangePercent());

		// The same two BSSIDs come back and only the first AP's level moves from -40 to -60; that
		// yields 30 in the fingerprint and 47 as the change percent.
		fingerprint.update(Arrays.asList(ap("Cafe", "00:11:22:33:44:01", -60, 2412),
				ap("Office", "00:11:22:33:44:02", -70, 5180)));
		assertEquals("|2|30", fingerprint.getFingerprint());
		assertEquals(47, fingerprint.getChangePercent());
	}
}
