/*
 * Runs one GET to the login-URLs endpoint off the UI thread. On success it passes the login type,
 * URLs, form keys and the partial-request URLs to the NewLoginManager singleton. A non-200 status,
 * a network or JSON error, or an unknown type makes doWorkInBackground throw. SafeAsyncTask then
 * routes that to its logging onException, and setLoginUrls is never called.
 */
package hu.obratix.android.vodafone.service;

import android.util.Log;

import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.util.newLogin.LoginType;
import hu.obratix.android.vodafone.util.newLogin.NewLoginManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Fetches the login type, URLs and form keys from the web service and hands them to
 * NewLoginManager. On any failure the manager keeps what it had.
 */
public class GetLoginUrlsTask extends SafeAsyncTask<Void, Void, JSONObject> {

    @Override
    protected JSONObject doWorkInBackground(Void... params) throws Exception {
        URL url = new URL(VodafoneApplication.URL_NEW_WS_BASE + "delegate/occ/mobile/hu/loginUrlsV1");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Both the connect and the read wait can take up to 30 s each, so a stalled server can
        // delay the result by about a minute.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        try {
            int response = conn.getResponseCode();
            Log.d("ucNewLogin", "GetLoginUrlsTask/doWorkInBackground: response: " + response);
            if (response != HttpURLConnection.HTTP_OK) {
                throw new Exception("loginUrlsV1 answered " + response);
            }
            InputStream inputStream = conn.getInputStream();
            JSONObject json = new JSONObject(IOUtils.toString(inputStream, "UTF-8"));
            // An unknown type throws here, so the manager is not filled with it
            LoginType.valueOf(json.getString("type"));
            return json;
        } finally {
            // Runs on every path, including the throws above, so the connection is released
            // whether or not a result is returned.
            conn.disconnect();
        }
    }

    @Override
    protected void onSuccess(JSONObject json) {
        super.onSuccess(json);
        // The type was already checked in the background step, so this valueOf cannot fail here.
        // Missing string keys become null through optString's null fallback rather than the empty
        // string. The error, resource and success URLs are bundled into one PartialRequest.
        NewLoginManager.getInstance().setLoginUrls(
                LoginType.valueOf(json.optString("type")),
                json.optString("urlLogin", null),
                json.optString("urlOAMLogin", null),
                json.optString("userKey", null),
                json.optString("passwordKey", null),
                new NewLoginManager.PartialRequest(json.optString("urlError", null), json.optString("urlResource", null), json.optString("urlSuccess", null)));
    }
}
