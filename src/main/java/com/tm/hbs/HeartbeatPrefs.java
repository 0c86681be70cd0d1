package com.tm.hbs;

import android.content.Context;
import android.content.SharedPreferences;

public final class HeartbeatPrefs
{
  static SharedPreferences getPrefs()
  {
    // The name must match the files deleted in reset().
    return HeartbeatManager.getContext().getSharedPreferences("tm_heartbeat_prefs", Context.MODE_PRIVATE);
  }
}
