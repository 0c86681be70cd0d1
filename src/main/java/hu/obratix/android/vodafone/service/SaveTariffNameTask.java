/*
 * Sends the first Tariff's msisdn and NewNickname as a JSON body in a PUT, then returns the HTTP
 * status code as the result. The code is not checked here, so the receiver of onSuccess decides
 * which statuses count as success.
 */
package hu.obratix.android.vodafone.service;

import android.util.Log;

import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.model.Tariff;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SaveTariffNameTask extends SafeAsyncTask<Tariff, Void, Integer> {
    @Override
    protected Integer doWorkInBackground(Tariff... params) throws Exception {
        URL url = new URL(VodafoneApplication.URL_NEW_WS_BASE + "delegate/occ/mobile/selector/set/nicknameV1");
        HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();

        httpCon.setDoOutput(true);
		httpCon.setFollowRedirects(false);
        httpCon.setConnectTimeout(1000*100);
        httpCon.setReadTimeout(1000*100);
        httpCon.setRequestMethod("PUT");
        httpCon.setRequestProperty("Content-Type", "application/json");
        httpCon.setRequestProperty("Accept", "application/json");
        OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream());
		// Only params[0] is used. JSONObject.quote escapes the text and wraps it in quotes, and
		// String.valueOf turns a null field into the text "null". For example, msisdn 123 and
		// nickname Home give {"msisdn":"123","nickname":"Home"}.
		out.write("{\"msisdn\":" + JSONObject.quote(String.valueOf(params[0].msisdn)) + ",\"nickname\":" + JSONObject.quote(String.valueOf(params[0].NewNickname)) + "}");
        Log.d("mDebugNickname", "Msisdn: " + params[0].msisdn + "; Nickname: " + params[0].NewNickname);
        out.flush();
        out.close();
        // Reading the status completes the exchange, so the request is not finished before this
        // call.
        int code = httpCon.getResponseCode();
        httpCon.disconnect();
        return code;
    }

    @Override
    protected void onSuccess(Integer code) {
        super.onSuccess(code);
    }

    @Override
    protected void onException(Exception ex) {
        super.onException(ex);
    }


    public interface OnAutoLoginListener {
        void goToLogin();
    }
}
