/*
 * Reports the chosen msisdn by sending the same PUT body to the selection endpoint on two service
 * bases, first the one from URL_NEW_WS_BASE_M and then the one from URL_NEW_WS_BASE. Only
 * params[0] is used. The result is true only when both servers answer 204, and any exception goes
 * to onException.
 */
package hu.obratix.android.vodafone.service;

import android.util.Log;

import hu.obratix.android.vodafone.application.VodafoneApplication;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SetSelectedTariffTask extends SafeAsyncTask<String, Void, Boolean> {
    @Override
    protected Boolean doWorkInBackground(String... params) throws Exception {
        URL url = new URL(VodafoneApplication.URL_NEW_WS_BASE_M + "delegate/occ/mobile/selector/set/selectedV1");
        HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
		// setFollowRedirects is static, so it switches off redirects by default for every
		// HttpURLConnection created later in the process, not just this one.
		httpCon.setFollowRedirects(false);
        httpCon.setConnectTimeout(1000*100);
        httpCon.setReadTimeout(1000*100);
        httpCon.setDoOutput(true);
        httpCon.setRequestMethod("PUT");
        httpCon.setRequestProperty("Content-Type", "application/json");
        httpCon.setRequestProperty("Accept", "application/json");
        OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream());
        // The msisdn is escaped and quoted, so "36301234567" becomes
        // {"selectedMsisdn":"36301234567"}.
        out.write("{\"selectedMsisdn\":" + JSONObject.quote(String.valueOf(params[0])) + "}");
        out.flush();
        out.close();

        // the selection is sent to both service bases
        URL urlWww = new URL(VodafoneApplication.URL_NEW_WS_BASE + "delegate/occ/mobile/selector/set/selectedV1");
        HttpURLConnection httpConWww = (HttpURLConnection) urlWww.openConnection();
		httpConWww.setFollowRedirects(false);
        httpConWww.setConnectTimeout(1000*100);
        httpConWww.setReadTimeout(1000*100);
        httpConWww.setDoOutput(true);
        httpConWww.setRequestMethod("PUT");
        httpConWww.setRequestProperty("Content-Type", "application/json");
        httpConWww.setRequestProperty("Accept", "application/json");
        Log.d("ucTariff", "SetSelectedTariff/doWorkInBackground: " + "msisdn: " + params[0]);
        OutputStreamWriter outWww = new OutputStreamWriter(httpConWww.getOutputStream());
        outWww.write("{\"selectedMsisdn\":" + JSONObject.quote(String.valueOf(params[0])) + "}");
        outWww.flush();
        outWww.close();

        // Both statuses are read, so both requests are sent. An exception from either request goes
        // to onException.
        int code = httpCon.getResponseCode();
        int codeWww = httpConWww.getResponseCode();
        httpCon.disconnect();
        httpConWww.disconnect();
        // Only 204 counts as success; if one server answers 204 and the other 200, the result is
        // false.
        return (code == 204) && (codeWww == 204);
    }

    @Override
    protected void onSuccess(Boolean isSuccess) {
        super.onSuccess(isSuccess);
    }

    @Override
    protected void onException(Exception ex) {
        super.onException(ex);
    }
}
