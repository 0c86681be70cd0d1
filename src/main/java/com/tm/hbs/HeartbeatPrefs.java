package com.tm.hbs;

import android.content.SharedPreferences;

public final class HeartbeatPrefs
{
  static SharedPreferences getPrefs()
  {
    // Mode 0 is MODE_PRIVATE. The name must match the files deleted in reset().
    return HeartbeatManager.getContext().getSharedPreferences("tm_heartbeat_prefs", 0);
  }
}
