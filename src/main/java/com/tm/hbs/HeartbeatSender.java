/*
 * Sends heartbeat requests built from a HeartbeatData shared with HeartbeatManager and handles the
 * replies: a JSON reply stamps the transmission time, persists every field to the heartbeat
 * preferences and may end heartbeat mode, and a control code is forwarded to the manager.
 */
package com.tm.hbs;

import android.content.SharedPreferences;
import android.util.Base64;

import com.zalrerix.util.RequestSender;
import com.zalrerix.util.SenderConfig;
import com.zalrerix.util.ServerHelperResponseListener;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public final class HeartbeatSender implements ServerHelperResponseListener
{
  private HeartbeatData data;
  private SenderConfig request;

  /**
   * Defaults are action 5, no retry, an empty tag and this object as listener; each send method
   * overwrites the action.
   */
  HeartbeatSender(HeartbeatData data)
  {
    this.data = data;
    this.request = new SenderConfig();
    this.request.action = 5;
    this.request.retryable = false;
    this.request.tag = "";
    this.request.listener = this;
  }

  final void sendUpdate() {
    this.request.action = 10;
    // The payload is serialized at this call, so it reflects the data as it stands when the
    // request is handed over.
    this.request.payload = this.data.serialize();
    RequestSender.send(this.request);
  }

  public final void sendActivation() {
    this.request.action = 9;
    this.request.payload = this.data.serialize();
    RequestSender.send(this.request);
  }

  public final void sendDeactivation() {
    this.request.action = 11;
    this.request.payload = this.data.serialize();
    RequestSender.send(this.request);
  }

  @Override
  public final void onResponse(HttpResponse response)
  {
  }

  @Override
  public final void onJsonResult(JSONObject json) {
    // a reply that arrives after reset() finds no manager and nothing left to keep
    if (HeartbeatManager.getInstance() == null)
      return;
    // Because data is the manager's own object, these updates change the state that the next
    // timeout check reads.
    this.data.lastTransmissionTs = System.currentTimeMillis();
    this.data.lastResponse = json.toString();

    SharedPreferences prefs = HeartbeatPrefs.getPrefs();
    SharedPreferences.Editor prefEditor = prefs.edit();
    prefEditor.putLong("KEY_ACTICATION_TS", data.activationTs);
    prefEditor.putLong("KEY_DEACTIVATION_TS", data.deactivationTs);
    prefEditor.putLong("KEY_LAST_TRANSMISSION_TS", data.lastTransmissionTs);
    String encodedString = Base64.encodeToString(data.lastResponse.getBytes(), Base64.NO_WRAP);
    prefEditor.putString("KEY_LAST_TRANSMISSION_RESPONSE", encodedString);
    prefEditor.putInt("KEY_HEARTBEAT_STATE", data.state.ordinal());
    // commit writes synchronously, so the stored values are in place before handleCode can stop
    // this service.
    prefEditor.commit();
    // A reply without a config object while ACTIVE is treated like control code 0 and switches to
    // monitoring.
    if ((!json.has("config")) && (this.data.state == HeartbeatManager.HeartbeatState.ACTIVE)) {
      HeartbeatManager hbManager = HeartbeatManager.getInstance();
      if (hbManager != null) {
        hbManager.handleCode(0L);
      }
    }
  }

  @Override
  public final void onControlCode(long code)
  {
    HeartbeatManager hbManager = HeartbeatManager.getInstance();
    // The code acts only if it equals the switch constant, or is 0 while ACTIVE.
    if (hbManager != null)
      hbManager.handleCode(code);
  }

  @Override
  public final void onRequestStart()
  {
  }

  @Override
  public final void onTaskDef(long taskDef)
  {
  }
}
