/*
 * Robolectric tests of two checks made with a started Monitor: PingTask posts the probe output to
 * a handler only when the app requests READ_LOGS, and CoreServiceChecker refuses monitoring while
 * a service of a listed blocking package runs, unless the tmplus flag is set. setUp clears the
 * cached preferences and starts the Monitor, and tearDown stops it.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SdkTestSupport.forgetPrefs();
		Monitor.start(app);
	}

	@After
	public void tearDown() {
		Monitor.stop();
	}

	/** With the logs permission the probe command's output is reported as message 5. */
	@Test
	public void pingTaskReportsProbeOutputOnlyWithLogsPermission() throws Exception {
		final List<Integer> got = new ArrayList<Integer>();
		// Records the what of each message posted to the main looper, so the test sees which
		// reports arrived and how many.
		final Handler handler = new Handler(Looper.getMainLooper(), msg -> got.add(msg.what));

		requestLogsPermission(false);
		// Waits up to 10 seconds for the background work, then idles the main looper so that a
		// message it posted is delivered before the assertion.
		new PingTask(handler).execute().get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.emptyList(), got);

		requestLogsPermission(true);
		new PingTask(handler).execute().get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(5), got);
	}

	/** Robolectric grants the app all it requests, so a denied permission is one it does not request. */
	private void requestLogsPermission(boolean requested) {
		// Edits the package's requested permissions in place; removing READ_LOGS first keeps it
		// from being listed twice, and the flags array is resized to the new length.
		final PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		final List<String> permissions = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
		permissions.remove(Manifest.permission.READ_LOGS);
		if (requested) {
			permissions.add(Manifest.permission.READ_LOGS);
		}
		info.requestedPermissions = permissions.toArray(new String[0]);
		info.requestedPermissionsFlags = new int[permissions.size()];
	}

	/** A running service of a blocking package stops monitoring, unless the tmplus flag is set. */
	@Test
	public void coreServiceCheckerSaysNoWhileBlockingPackageRuns() {
		// The blocking list is split on commas; the second entry follows a space and must still
		// match the running service.
		Monitor.getConfig().set("core.blocking.packages", "com.example.other, com.example.blocker");
		assertTrue(CoreServiceChecker.isMonitoringAllowed());

		final ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName("com.example.blocker", "com.example.blocker.MeterService");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		assertFalse(CoreServiceChecker.isMonitoringAllowed());

		// The tmplus flag allows monitoring while the blocking service is still running.
		Monitor.getConfig().set("core.flag.tmplus", "true");
		assertTrue(CoreServiceChecker.isMonitoringAllowed());
	}
}
