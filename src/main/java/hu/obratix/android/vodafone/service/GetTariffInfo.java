/*
 * Downloads the subscriber list as a JSON array and builds one Tariff per entry from its msisdn,
 * nickname and selected flag. For each entry marked selected, it makes a second request for the
 * current tariff info and copies its pricePlanName into that Tariff. The resulting list goes to
 * onSuccess; network or JSON errors go to onException.
 */
package hu.obratix.android.vodafone.service;

import android.util.Log;

import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.model.Tariff;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetTariffInfo extends SafeAsyncTask<Void, Void, ArrayList<Tariff>> {

	public static ArrayList<Tariff> TARIFFS = new ArrayList<Tariff>();
    @Override
    protected ArrayList<Tariff> doWorkInBackground(Void... params) throws Exception {
        ArrayList<Tariff> items = new ArrayList<Tariff>();
        URL url = new URL(VodafoneApplication.URL_NEW_WS_BASE + "delegate/occ/mobile/selector/subscribersV1");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
		// setFollowRedirects is static even though it is called through the instance; it sets the
		// default for every later HttpURLConnection in the process. GetNewMenuItemsTask sets the
		// same default to true, so whichever runs last decides it for connections created
		// afterwards.
		conn.setFollowRedirects(false);

		conn.setConnectTimeout(1000*100);
		conn.setReadTimeout(1000*100);
        conn.setInstanceFollowRedirects(false);
        conn.setDoInput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        VodafoneApplication.getInstance().getPreferences();

        // getInputStream throws IOException for a status of 400 or above, which ends the task
        // through onException.
        InputStream in = new BufferedInputStream(conn.getInputStream());
        String response = IOUtils.toString(in,"UTF-8");
        in.close();
        conn.disconnect();

        // The top level of the response must be a JSON array; an object or other text throws
        // JSONException.
        JSONArray tariffJSONArray = new JSONArray(response);

        for (int i = 0; i < tariffJSONArray.length(); i++) {
            final JSONObject tariffJSONObject = tariffJSONArray.optJSONObject(i);
            Tariff tariff = new Tariff();
            tariff.msisdn = tariffJSONObject.optString("msisdn");
            tariff.Nickname = tariffJSONObject.optString("nickname");
			// getBoolean throws when "selected" is missing or is not a boolean, so one such entry
			// fails the whole list.
			tariff.selected = tariffJSONObject.getBoolean("selected");
			// PricePlanName is logged before it is assigned below.
			Log.d("ucTariff", "GetTariffInfo/doWorkInBackground: " + "tariff: " + tariff.msisdn + " " + tariff.Nickname + " " + tariff.selected + " " + tariff.PricePlanName);

			if(tariff.selected) {

				// The request carries no msisdn, so its answer refers to whatever the server
				// treats as the current subscription. Only entries with selected true get a
				// PricePlanName.
				URL urlPlan = new URL(VodafoneApplication.URL_NEW_WS_BASE + "delegate/occ/mobile/selector/current/tariffinfoV1");
				HttpURLConnection connPlan = (HttpURLConnection) urlPlan.openConnection();
				connPlan.setRequestMethod("GET");
				connPlan.setFollowRedirects(false);

				connPlan.setConnectTimeout(1000*100);
				connPlan.setReadTimeout(1000*100);
				connPlan.setInstanceFollowRedirects(false);
				connPlan.setDoInput(true);
				connPlan.setRequestProperty("Content-Type", "application/json");
				InputStream inPlan = new BufferedInputStream(connPlan.getInputStream());
				String responsePlan = IOUtils.toString(inPlan,"UTF-8");
				inPlan.close();
				connPlan.disconnect();
				JSONObject json = new JSONObject(responsePlan);
				tariff.PricePlanName = json.optString("pricePlanName");
			}
			items.add(tariff);
        }
        return items;
    }

    @Override
    protected void onSuccess(ArrayList<Tariff> items) {
        super.onSuccess(items);
    }

    @Override
    protected void onException(Exception ex) {
        super.onException(ex);
    }
}
