package com.zalrerix.util;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Callbacks for one server request: start of each URL attempt, parsed JSON, raw response, and
 * the reply's "config" control code and "taskdef" value.
 */
public interface ServerHelperResponseListener {
	public void onJsonResult(JSONObject json);
	public void onResponse(HttpResponse response);
	public void onTaskDef(long taskDef);
	public void onRequestStart();
	public void onControlCode(long code);
}
