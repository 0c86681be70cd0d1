/*
 * A process-wide singleton that is also a broadcast receiver runs the heartbeat. runHeartbeat
 * loads the stored HeartbeatData, sends an activation on first run or an update after three days
 * without transmission, and arms a one-day alarm that repeats the check through onReceive.
 * handleControl and handleCode switch between this heartbeat service and the monitoring service,
 * keeping the stored heartbeat flag in step, and reset sends a deactivation, cancels the alarm,
 * erases stored state and drops the instance.
 */
package com.tm.hbs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tm.e.prefs.AppPrefs;
import com.tm.monitoring.TMService;
import com.zalrerix.util.DateUtil;
import com.zalrerix.util.NetworkUtils;

import java.io.File;

public final class HeartbeatManager extends BroadcastReceiver
{
  private Context context;
  private static HeartbeatManager instance = null;
  private HeartbeatData data;
  /**
   * Three days; with the one-day alarm, an update goes out on the first check past this threshold.
   */
  private final long heartbeatTimeoutMs = 3L * DateUtil.MILLIS_PER_DAY;
  private final long checkIntervalMs = 1L * DateUtil.MILLIS_PER_DAY;

  enum ControlCode
  {
    IDLE, PENDING, FAILED, ACTIVE;

    private ControlCode() {
    }
  }

  enum HeartbeatState
  {
    INACTIVE, PENDING, ACTIVE;

    private HeartbeatState() {
    }
  }

  private HeartbeatManager(Context context)
  {
    this.context = context;
    this.data = new HeartbeatData();
  }

  /**
   * Reads the singleton without a null check, so getOrCreate must have run first; HeartbeatPrefs
   * relies on this for its context.
   */
  static Context getContext() {
    return instance.context;
  }

  /**
   * The first context wins; later calls return the existing instance and ignore their argument
   * until reset clears it.
   */
  public static HeartbeatManager getOrCreate(Context context)
  {
    if (instance == null) {
      instance = new HeartbeatManager(context);
    }
    return instance;
  }

  public static HeartbeatManager getInstance() {
    return instance;
  }

  public final void reset()
  {
    this.data.state = HeartbeatState.INACTIVE;
    this.data.deactivationTs = System.currentTimeMillis();
    // The deactivation is sent before the prefs are cleared and carries the timestamp just set.
    new HeartbeatSender(this.data).sendDeactivation();
    AlarmManager manager = NetworkUtils.getAlarmManagerFrom(this.context);
    manager.cancel(createAlarmIntent());
    SharedPreferences.Editor prefEditor = HeartbeatPrefs.getPrefs().edit();
    prefEditor.clear();
    prefEditor.commit();
    // Beyond clearing through the editor, the backing XML file and its .bak copy under
    // shared_prefs are deleted so nothing stays on disk.
    String prefFilePath = instance.context.getFilesDir().getParent() + "/shared_prefs/" + "tm_heartbeat_prefs" + ".xml";
    File preferenceFile = new File(prefFilePath);
    preferenceFile.delete();
    prefFilePath = instance.context.getFilesDir().getParent() + "/shared_prefs/" + "tm_heartbeat_prefs" + ".bak";
    preferenceFile = new File(prefFilePath);
    preferenceFile.delete();
    instance = null;
  }

  public final void startHeartbeatService()
  {
    if (!AppPrefs.isHeartBeatState()) {
      AppPrefs.setHeartBeatState(true);
    }
    if (TMService.isRunning()) {
      Intent stopIntent = new Intent(this.context, TMService.class);
      this.context.stopService(stopIntent);
    }
    // HBService is started only if not already running, avoiding a second start command.
    if (!HBService.isRunning()) {
      Intent startIntent = new Intent(this.context, HBService.class);
      this.context.startService(startIntent);
    }
  }

  public final void handleCode(long code)
  {
    // 1989110901 switches to monitoring in any state; 0 does so only while ACTIVE, which is how a
    // reply without config ends the heartbeat; any other code does nothing.
    if (code == 1989110901L)
    {
      switchToMonitoring();
    } else if ((this.data.state == HeartbeatState.ACTIVE) && 
      (code == 0L)) {
      switchToMonitoring();
    }
  }

  private void switchToMonitoring()
  {
    if (AppPrefs.isHeartBeatState()) {
      AppPrefs.setHeartBeatState(false);
    }
    if (HBService.isRunning()) {
      Intent stopIntent = new Intent(this.context, HBService.class);
      this.context.stopService(stopIntent);
    }
    if (!TMService.isRunning()) {
      Intent startIntent = new Intent(this.context, TMService.class);
      this.context.startService(startIntent);
    }
  }

  public static boolean isControlCode(long code) {
    return (code == 1963081302L) || (code == 1963081301L) || (code == 1989110901L);
  }

  public static void handleControl(Context context, long command)
  {
    instance = getOrCreate(context);

    if ((command == 1963081302L) || (command == 1963081301L))  {
      HeartbeatManager manager = instance;
      ControlCode code = ControlCode.PENDING;
      if ((command == 1963081301L) || (command == 1963081302L)) {
        // Heartbeat mode starts only if HBService is declared in this package; otherwise a running
        // monitoring service is stopped and nothing replaces it.
        if (ServiceChecker.isServiceRegistered(manager.context)) {
          manager.startHeartbeatService();
          code = ControlCode.ACTIVE;
        } else {
          if (TMService.isRunning()) {
            Intent intent = new Intent(manager.context, TMService.class);
            manager.context.stopService(intent);
          }
          code = ControlCode.FAILED;
        }
      }
    } else {
      instance.handleCode(command);
    }
  }

  final void runHeartbeat() {
    if (this.data != null)
    {
      SharedPreferences prefs = HeartbeatPrefs.getPrefs();
      this.data.activationTs = prefs.getLong("KEY_ACTICATION_TS", 0L);
      this.data.deactivationTs = prefs.getLong("KEY_DEACTIVATION_TS", 0L);
      this.data.lastTransmissionTs = prefs.getLong("KEY_LAST_TRANSMISSION_TS", 0L);

      String encodedString = prefs.getString("KEY_LAST_TRANSMISSION_RESPONSE", "");
      this.data.lastResponse = new String(Base64.decode(encodedString, Base64.NO_WRAP));

      int ordinal = prefs.getInt("KEY_HEARTBEAT_STATE", 0);
      // A missing key gives ordinal 0, INACTIVE; the ordinals come from what HeartbeatSender
      // persists.
      this.data.state = HeartbeatState.values()[ordinal];
      if (this.data.state == HeartbeatState.INACTIVE)
      {
        // First run or after reset: the state becomes ACTIVE and an activation is sent; the state
        // is stored only when a reply arrives.
        this.data.state = HeartbeatState.ACTIVE;
        this.data.activationTs = System.currentTimeMillis();
        new HeartbeatSender(this.data).sendActivation();
      }
      else if (this.data.state == HeartbeatState.ACTIVE || 
        this.data.state == HeartbeatState.PENDING)
      {
        long currentTs = System.currentTimeMillis();
        long timeDiff = currentTs - this.data.lastTransmissionTs;
        // Example: a last transmission 4 days ago gives timeDiff of about 345600000 ms, above
        // 259200000, so an update is sent; 2 days ago sends nothing.
        if (timeDiff > this.heartbeatTimeoutMs) {
          new HeartbeatSender(this.data).sendUpdate();
        }
      }
      scheduleAlarm();
    }
  }

  private void scheduleAlarm() {
    AlarmManager manager = NetworkUtils.getAlarmManagerFrom(context);
    NetworkUtils.scheduleExactAlarm(manager, createAlarmIntent(), checkIntervalMs);
  }

  private PendingIntent createAlarmIntent() {
    Intent intent = new Intent("com.radioopt.tm.heartbeat");
    // The same action and request code 1 identify the PendingIntent, so the one built in reset
    // matches the scheduled alarm and cancel removes it.
    return PendingIntent.getBroadcast(this.context, 1, intent, 0);
  }

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    if ("com.radioopt.tm.heartbeat".equals(intent.getAction()))
    {
      long lastTransmissionTs = this.data != null ? this.data.lastTransmissionTs : 0L;
      long currentTs = System.currentTimeMillis();
      long timeDiff = currentTs - lastTransmissionTs;
      if (timeDiff > this.heartbeatTimeoutMs) {
        new HeartbeatSender(this.data).sendUpdate();
      }
      scheduleAlarm();
    }
  }
}
