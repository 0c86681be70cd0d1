/*
 * Hosts the heartbeat: on creation it starts the monitor, obtains the shared HeartbeatManager and
 * registers it for two broadcast actions; each start command runs one heartbeat check, and
 * destruction unregisters the manager and resets it, which reports deactivation and wipes the
 * stored heartbeat state.
 */
package com.tm.hbs;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.tm.monitoring.Monitor;

public class HBService extends Service
{
  /**
   * Set in onCreate and cleared in onDestroy, so isRunning reports whether a live instance exists
   * in this process.
   */
  private static HBService instance = null;
  HeartbeatManager heartbeatReceiver;

  @Override
  public void onCreate()
  {
    super.onCreate();
    instance = this;
    // heartbeats go out through the monitor's sender, store and config
    Monitor.start(this);
    this.heartbeatReceiver = HeartbeatManager.getOrCreate(this);

    IntentFilter alarmFilter = new IntentFilter("com.tm.widget.SrvUpdate");
    alarmFilter.addAction("com.radioopt.tm.heartbeat");
    registerReceiver(this.heartbeatReceiver, alarmFilter);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    this.heartbeatReceiver.runHeartbeat();
    return START_STICKY;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    instance = null;
    if (this.heartbeatReceiver != null)
    {
      unregisterReceiver(this.heartbeatReceiver);
      this.heartbeatReceiver.reset();
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  static boolean isRunning() {
    return instance != null;
  }

}
