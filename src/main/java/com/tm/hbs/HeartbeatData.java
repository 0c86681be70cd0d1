/*
 * Holds the heartbeat state shared by HeartbeatManager and HeartbeatSender and renders it as the
 * payload string sent with each heartbeat request.
 */
package com.tm.hbs;

import android.util.Base64;

public final class HeartbeatData
{
  long activationTs = 0L;
  long deactivationTs = 0L;
  long lastTransmissionTs = 0L;
  String lastResponse = "";
  HeartbeatManager.HeartbeatState state = HeartbeatManager.HeartbeatState.INACTIVE;

  public final String serialize()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("hb{");
    builder.append("v{1}");
    builder.append("state{" + state.ordinal() + "}");
    builder.append("aTs{" + activationTs + "}");
    builder.append("deATs{" + deactivationTs + "}");
    builder.append("lTransTs{" + lastTransmissionTs + "}");
    // NO_WRAP keeps the Base64 text on one line, and its alphabet has no braces, so the stored
    // response cannot break the brace-delimited format.
    String encodedString = Base64.encodeToString(lastResponse.getBytes(), Base64.NO_WRAP);
    builder.append("lTransResp{" + encodedString + "}");
    builder.append("}");
    return builder.toString();
  }
}
