/*
 * Tests delivery of recorded messages to a stub server, their storage while the server is down,
 * and the switch between the monitoring and heartbeat services that the server's config code
 * drives. Senders run in the background, so each step is followed by awaitSenders before the
 * stub's received bodies, its request log or the transmit counters in AppPrefs are checked. The
 * stub's sdkDown flag makes sends fail, so messages go to the DataHelper store, and
 * RequestSender.send(null) flushes that store.
 */
package com.zalrerix.util;

import static com.tm.monitoring.SdkTestSupport.awaitSenders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tm.e.prefs.AppPrefs;
import com.tm.e.prefs.MessageCounters;
import com.tm.hbs.HBService;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.SdkTestSupport;
import com.tm.monitoring.TMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.StubServer;

/**
 * Store-and-forward messages and heartbeat service switching against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {

	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// Waits for pending sends first, so none is still running when the monitor and the stub
		// stop.
		awaitSenders();
		Monitor.stop();
		server.stop();
	}

	private static SenderConfig record(String text) {
		final SenderConfig config = SenderConfig.create();
		config.payload = text;
		return config;
	}

	/**
	 * Returns the first received body that ends in the suffix, or null when none does.
	 */
	private String received(String suffix) {
		for (String body : server.sdkMessages)
			if (body.endsWith(suffix))
				return body;
		return null;
	}

	private int countReceived(String part) {
		return SdkTestSupport.countReceived(server, part);
	}

	@Test
	public void recordReachesServerWithSequenceAndStoredOnesFollowAtFlush() throws Exception {
		final ServiceController<TMService> tm = Robolectric.buildService(TMService.class).create();
		// Lets the messages sent at service start go out before the counters are read.
		awaitSenders();
		final MessageCounters before = AppPrefs.getTxCounters();

		Monitor.recorder.record("rec", "1");
		awaitSenders();
		final String body = received("rec{1}");
		assertNotNull(body);
		// sender id 0 becomes 0xFF in the top byte, the attempt byte is 1
		final int seq = (0xFF << 24 | (before.sequence & 0xFFFF) << 8) + 1;
		assertTrue(body, body.contains("seq{" + Integer.toHexString(seq) + "}"));
		final MessageCounters after = AppPrefs.getTxCounters();
		assertEquals(before.sequence + 1, after.sequence);
		assertEquals(before.sent + 1, after.sent);

		server.sdkDown = true;
		Monitor.recorder.record("rec", "2");
		awaitSenders();
		// With the stub down the record is stored, not lost.
		assertEquals(1, Monitor.getDataHelper().getMessageCount());

		server.sdkDown = false;
		RequestSender.send(null);
		awaitSenders();
		assertNotNull(received("rec{2}"));
		assertEquals(0, Monitor.getDataHelper().getMessageCount());
		tm.destroy();
	}

	/** Three delivered messages give a success count of 3 in the next message's status. */
	@Test
	public void deliveredMessagesCountUpTheSuccessCount() throws Exception {
		Monitor.start(app);
		awaitSenders();
		final int sent = AppPrefs.getTxCounters().sent;
		for (int i = 1; i <= 4; i++) {
			Monitor.recorder.record("cnt", String.valueOf(i));
			awaitSenders();
		}
		final String body = received("cnt{4}");
		// The fourth body carries the sent count after the first three deliveries; if sent was 10,
		// the body contains ",13,0,0}".
		assertTrue(body, body.contains("," + (sent + 3) + ",0,0}"));
	}

	@Test
	public void storeKeepsThirtyAndDropsAMessageAfterTwoRetries() throws Exception {
		Monitor.start(app);
		final DataHelper db = Monitor.getDataHelper();
		// Despite its name this holds the pending counter, which rises by one when the 31st
		// message pushes one out of the 30-message store.
		final int dropped = AppPrefs.getTxCounters().pending;
		server.sdkDown = true;
		for (int i = 0; i < 31; i++)
			RequestSender.send(record("r" + i));
		awaitSenders();
		assertEquals(30, db.getMessageCount());
		assertEquals(dropped + 1, AppPrefs.getTxCounters().pending);
		// a failed send is tried on both servers
		int primary = 0, secondary = 0;
		for (StubServer.Request r : server.requests) {
			if ("primary.tm.example".equals(r.host))
				primary++;
			else if ("secondary.tm.example".equals(r.host))
				secondary++;
		}
		assertEquals(31, primary);
		assertEquals(31, secondary);

		// The first flush retries the stored messages and leaves all 30, with one of them marked
		// pending; the second flush drops that one and leaves 29.
		RequestSender.send(null);
		awaitSenders();
		assertEquals(30, db.getMessageCount());
		assertEquals(1, db.getPendingCount());
		RequestSender.send(null);
		awaitSenders();
		assertEquals(29, db.getMessageCount());

		// back online, a flush sends five messages off Wi-Fi
		server.sdkDown = false;
		RequestSender.send(null);
		awaitSenders();
		assertEquals(24, db.getMessageCount());
		assertEquals(5, server.sdkMessages.size());
	}

	@Test
	public void controlCodesSwitchBetweenHeartbeatAndMonitoring() throws Exception {
		final ServiceController<TMService> tm = Robolectric.buildService(TMService.class).create();
		awaitSenders();
		// The stub's replies now carry this config code, which puts the SDK into heartbeat state.
		server.sdkConfigCode = 1963081301L;
		RequestSender.send(record("rec{hb}"));
		awaitSenders();
		assertTrue(AppPrefs.isHeartBeatState());
		// The shadow application records the stop and the start; the services themselves are only
		// created by hand below.
		assertEquals(TMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(HBService.class.getName(), started.getComponent().getClassName());

		// the system stops the one and starts the other
		tm.destroy();
		final ServiceController<HBService> hb = Robolectric.buildService(HBService.class, started).create()
				.startCommand(0, 1);
		awaitSenders();
		assertEquals(1, countReceived("hb{v{1}state{2}"));
		final SharedPreferences prefs = app.getSharedPreferences("tm_heartbeat_prefs", 0);
		assertEquals(2, prefs.getInt("KEY_HEARTBEAT_STATE", 0));
		// Flag 2 is Base64.NO_WRAP; the stored last response contains the config code.
		assertTrue(new String(Base64.decode(prefs.getString("KEY_LAST_TRANSMISSION_RESPONSE", ""), 2))
				.contains("1963081301"));

		// three days later the update's reply sends it back to monitoring
		server.sdkConfigCode = 1989110901L;
		// Zeroing the last transmission time makes the next start command send a heartbeat again.
		prefs.edit().putLong("KEY_LAST_TRANSMISSION_TS", 0L).commit();
		hb.startCommand(0, 2);
		awaitSenders();
		assertEquals(2, countReceived("hb{v{1}state{2}"));
		assertFalse(AppPrefs.isHeartBeatState());
		assertEquals(HBService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(TMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		hb.destroy();
		awaitSenders();
		// Destroying the heartbeat service sends exactly one state 0 message and removes the
		// stored state.
		assertEquals(1, countReceived("hb{v{1}state{0}"));
		assertFalse(prefs.contains("KEY_HEARTBEAT_STATE"));
	}
}
