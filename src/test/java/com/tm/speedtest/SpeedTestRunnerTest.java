/*
 * Exercises the speed-test runner's upload, UPnP query, video-URL parsing and video playback under
 * Robolectric, with a stub server for the network parts. The runner's callback stores each result
 * in a field of the test, and the runner works off the test thread. Each network test therefore
 * starts an operation and then polls with await, which keeps running the main looper until the
 * field it checks is filled. The video tests instead drive a shadowed media player and move the
 * looper clock forward to reach the end of the clip or the cap.
 */
package com.tm.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunnerTest {
	/**
	 * Stays null until onUploadFinished runs, which is what the upload tests wait for; a plain int
	 * would give no such signal.
	 */
	private Integer code;
	private String message;
	private long rate;
	/**
	 * Stays null until onUpnpReply runs; an empty string is a real reply for a closed port, so it
	 * is reset to null before a second query.
	 */
	private String reply;
	private STVideoTestResult video;
	private ShadowMediaPlayer player;

	/**
	 * JUnit builds a new test instance for each test, so each test gets its own runner writing
	 * into its own fields.
	 */
	private final SpeedTestRunner runner = new SpeedTestRunner(new SpeedTestRunner.Callback() {
		@Override
		public void onUploadFinished(int c, String m, long r) {
			code = c;
			message = m;
			rate = r;
		}

		@Override
		public void onUpnpReply(String r) {
			reply = r;
		}

		@Override
		public void onVideoFinished(STVideoTestResult result) {
			video = result;
		}
	});

	/** Runs the main looper until the runner's thread has handed its result over. */
	private static void await(Callable<Boolean> done) throws Exception {
		// Twenty seconds of wall time; the condition is checked before the timeout assert, so a
		// result that arrives during the last step still passes.
		final long deadline = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			// Posted callbacks only run when the paused main looper is idled, so without this the
			// fields would never fill.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The upload sends 1 KiB slices of random data to the stub until the runner's 64 KiB are sent. */
	@Test
	public void uploadToStubEndsWithCodeZeroAndRate() throws Exception {
		final StubServer server = StubServer.start();
		try {
			// The last argument is the byte total; the stub counts the bytes it receives, and that
			// count must equal this total exactly.
			runner.startUpload("https://www.operator.example/upload", 60000, 64 * 1024);
			await(() -> code != null);
			assertEquals(0, (int) code);
			assertEquals("", message);
			assertTrue(rate > 0);
			assertEquals(64 * 1024, server.uploadBytes);
		} finally {
			server.stop();
		}
	}

	@Test
	public void uploadToBadOrUnreachableUrlEndsWithItsCode() throws Exception {
		// A string that is no URL at all yields code 501 and a rate of 0.
		runner.startUpload("no url at all", 60000, 1024);
		await(() -> code != null);
		assertEquals(501, (int) code);
		assertEquals(0, rate);

		// Cleared so the second await waits for the new result instead of seeing the first one.
		code = null;
		// Nothing listens on port 1 of localhost, so the connection fails and gives 502 with a
		// message.
		runner.startUpload("https://localhost:1/upload", 60000, 1024);
		await(() -> code != null);
		assertEquals(502, (int) code);
		assertNotNull(message);
	}

	/** The router's reply comes back Base64 in message 99; a closed port gives "". */
	@Test
	public void upnpQueryPostsReplyOrEmptyString() throws Exception {
		final StubServer server = StubServer.start();
		try {
			runner.startUpnpQuery("localhost");
			await(() -> reply != null);
		} finally {
			server.stop();
		}
		// The decoded reply is the router's raw HTTP response, status line included.
		final String xml = new String(Base64.decode(reply, Base64.DEFAULT), "UTF-8");
		assertTrue(xml, xml.startsWith("HTTP/1.1 200"));
		assertTrue(xml, xml.contains("<NewLayer1DownstreamMaxBitRate>50000000</NewLayer1DownstreamMaxBitRate>"));
		assertEquals("POST", server.requests.get(0).method);
		assertEquals("/upnp/control/WANCommonIFC1", server.requests.get(0).path);

		// The stub is stopped by now, so the second query finds the port closed.
		reply = null;
		runner.startUpnpQuery("localhost");
		await(() -> reply != null);
		assertEquals("", reply);
	}

	/** The stream map's entries are parsed and the itag group picks its entry. */
	@Test
	public void urlParserPicksEntryOfItagGroup() {
		// The doubled backslashes put a literal escaped-ampersand sequence into the string, as in
		// JSON text, so the parser must split fields on that sequence; the percent-encoded url
		// values come out decoded.
		final String map = "url=https%3A%2F%2Fmedia.example%2Fvideoplayback%3Fitag%3D18%26id%3D7\\u0026quality=medium"
				+ "\\u0026itag=18\\u0026sig=S18,url=https%3A%2F%2Fmedia.example%2Fvideoplayback%3Fitag%3D22%26id%3D7"
				+ "\\u0026quality=hd720\\u0026sig=S22\\u0026itag=22\\u0026fallback_host=tc.media.example";
		final List<VideoUrlParser> entries = new ArrayList<VideoUrlParser>();
		for (String entry : map.split(",")) {
			entries.add(VideoUrlParser.parse(entry));
		}
		final VideoUrlParser hd = VideoUrlParser.findByItagGroup(entries, 2);
		assertEquals("https://media.example/videoplayback?itag=22&id=7", hd.url);
		assertEquals("hd720", hd.quality);
		assertEquals("22", hd.itag);
		assertEquals("S22", hd.signature);
		assertEquals("tc.media.example", hd.fallbackHost);
		// Group 3 matches the itag 18 entry, so the very object from the list comes back; group 1
		// matches no entry and gives null.
		assertSame(entries.get(0), VideoUrlParser.findByItagGroup(entries, 3));
		assertNull(VideoUrlParser.findByItagGroup(entries, 1));
		// a value may end at an escaped quote with no comma after it
		assertEquals("22", VideoUrlParser.parse("itag=22\\\"}").itag);
	}

	private STVideoTestResult play(int durationMs) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Uri uri = Uri.parse("https://media.example/clip.mp4");
		// The media info pairs the URI with its duration and a preparation delay of zero, so the
		// shadow reports the player prepared as soon as the looper runs.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		// the media takes 30 ms to open
		ShadowMediaPlayer.setCreateListener((created, shadow) -> {
			player = shadow;
			sleep(30);
		});
		final STVideoTestResult result = runner.startVideo(uri.toString(), app);
		// startVideo returns its result object at once and fills it in later; the same object
		// reaches onVideoFinished.
		assertNull(result.getErrorMessage());
		// the player tells of its preparation through the looper; then it plays for 50 ms of real time
		shadowOf(Looper.getMainLooper()).idle();
		sleep(50);
		return result;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Turns the checked exception into an error, so callers such as the create listener
			// need no throws clause.
			throw new AssertionError(e);
		}
	}

	/** A video played to its end reports startup and watched time. */
	@Test
	public void videoPlayedToEndReportsStartupAndWatchedTime() throws Exception {
		final STVideoTestResult result = play(5000);
		// Six seconds of looper time passes the 5000 ms duration, so completion fires and the
		// result is posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertSame(result, video);
		// At least the 30 ms spent in the create listener; the watched time covers at least the 50
		// ms slept in play.
		assertTrue(String.valueOf(result.getStartupTime()), result.getStartupTime() >= 30);
		assertTrue(String.valueOf(result.getWatchedTime()), result.getWatchedTime() >= 50);
		assertEquals(5000, result.getDuration());
		assertEquals(5000, result.getPosition());
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	/** A long video is stopped at the 60 s cap with its position and watched time. */
	@Test
	public void longVideoStopsAtCapWithPosition() throws Exception {
		final STVideoTestResult result = play(120000);
		// At 59 s of looper time nothing has been reported; the next second reaches the cap, where
		// playback stops at position 60000 of 120000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNull(video);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertSame(result, video);
		assertEquals(120000, result.getDuration());
		assertEquals(60000, result.getPosition());
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertTrue(String.valueOf(result.getWatchedTime()), result.getWatchedTime() >= 50);
	}
}
