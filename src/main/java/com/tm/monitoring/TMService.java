/*
 * Keeps the Monitor alive for the life of the service. Each pass runs, then schedules the next one
 * on a dedicated thread.
 */
package com.tm.monitoring;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.tm.e.prefs.AppPrefs;

/**
 * The monitoring service: creates the Monitor and runs Monitor.tick() on a background thread, at
 * once and then every AppPrefs.getTaktNext() minutes.
 */
public class TMService extends Service {
	private static TMService instance = null;
	private HandlerThread thread;
	private Handler handler;

	private final Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			Monitor.tick();
			// The pass is scheduled again only after the current one ends, so passes never
			// overlap. A takt of 0 or less is raised to one minute (60000 ms).
			handler.postDelayed(this, Math.max(1, AppPrefs.getTaktNext()) * 60000L);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// isRunning() reads this field.
		instance = this;
		Monitor.start(this);
		thread = new HandlerThread("TMService");
		thread.start();
		handler = new Handler(thread.getLooper());
		handler.post(tickTask);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it kills it, which runs
		// onCreate again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The pending pass is removed before the thread quits and the Monitor stops.
		handler.removeCallbacks(tickTask);
		thread.quit();
		Monitor.stop();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static boolean isRunning() {
		return instance != null;
	}
}
