package com.zalrerix.util;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Callbacks for one server request: parsed JSON, raw response, timeout, error or retry delay.
 */
public interface ServerHelperResponseListener {
	public void onJsonResult(JSONObject json);
	public void onResponse(HttpResponse response);
	public void onTimeout(long timeout);
	public void onError();
	public void onRetryDelay(long delay);
}
