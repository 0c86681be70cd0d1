/*
 * Fetches the menu definition from the web service and turns the JSON "items" array into a flat
 * list of NewMenuItem objects, with SUBMENU entries carrying their own child list. The request
 * carries the cookies that the shared WebView CookieManager holds for one fixed host. The parsed
 * list goes to onSuccess, and any thrown exception goes to onException; both hand off to the base
 * class unchanged. The class also holds a helper that sets the process-wide default HTTPS socket
 * factory and logs the body fetched from a given URL, and an OkHttp interceptor that logs requests
 * and responses.
 */
package hu.obratix.android.vodafone.service;

import android.util.Log;
import android.webkit.CookieManager;

import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.model.EMenuType;
import hu.obratix.android.vodafone.model.NewMenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetNewMenuItemsTask extends SafeAsyncTask<Void, Void, ArrayList<NewMenuItem>> {
    @Override
    protected ArrayList<NewMenuItem> doWorkInBackground(Void... params) throws Exception {
        ArrayList<NewMenuItem> items = new ArrayList<NewMenuItem>();

        URL url = new URL(VodafoneApplication.URL_NEW_WS_BASE + "delegate/occ/mobile/hu/menuV1");

        // getCookie returns all cookies for the host as one header-style string, or null if there
        // are none; the log records only whether it is present, not its value.
        String allCookiesW3 = CookieManager.getInstance().getCookie("www.operator.example");
        Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground: " + "allCookiesW3: " + (allCookiesW3 != null ? "present" : "null"));

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        HttpsURLConnection.setFollowRedirects(true);
        conn.setInstanceFollowRedirects(true);
        conn.setDoInput(true);
        // 1000 * 100 ms gives a 100-second limit for connecting and another 100 seconds for each
        // read.
        conn.setConnectTimeout(1000 * 100);
        conn.setReadTimeout(1000 * 100);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.addRequestProperty("Cookie", allCookiesW3);
        conn.connect();

        // Logs every value of every response header; HttpURLConnection lists the status line under
        // a null key, so one entry prints "key: null".
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        for (String key : headerFields.keySet()) {
            List<String> field = headerFields.get(key);
            for (String f : field) {
                Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground: " + "responseHeader: " + "key: " + key + "field: " + f);
            }
        }

        int response = conn.getResponseCode();
        Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground: " + "response: " + response + " " + conn.getResponseMessage());
        InputStream inputStream;
        // Only 4xx statuses are handled here: the error body becomes the exception message, so
        // onException receives the server's text. A 5xx falls through to getInputStream, which
        // throws IOException for any status of 400 or above, so it also leaves this method as an
        // exception.
        if(response >= 400 && response <= 499) {
            inputStream = conn.getErrorStream();
            String errresponse = IOUtils.toString(inputStream, "UTF-8");
            Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground: " + "error response: " + errresponse);
            inputStream.close();
            conn.disconnect();
            throw new Exception(errresponse);
        }
        inputStream = conn.getInputStream();
        String res = IOUtils.toString(inputStream,"UTF-8");
        inputStream.close();
        conn.disconnect();
        Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground: " + "response: " + res);
        // The body must be a JSON object; a non-object body or a missing "items" key throws
        // JSONException and the whole task fails.
        JSONObject json = new JSONObject(res);
        Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground: " + "response: " + "json: " + json);
        // "items" is read as a string and parsed again, so the menu entries come from its text
        // form.
        JSONArray menuJSONArray = new JSONArray(json.getString("items"));
        for (int i = 0; i < menuJSONArray.length(); i++) {
            final JSONObject menuJSONObject = menuJSONArray.optJSONObject(i);

            NewMenuItem menu = new NewMenuItem();
            // Top-level ids follow array position from 1, so the third entry gets id 3 whatever
            // its type.
            menu.id = i + 1;
            menu.label = menuJSONObject.optString("label");

            // MENUBARITEM and MENUITEM are filled the same way: optString returns "" for a missing
            // key, so an absent or empty "url" falls back to "urlAndroid". Only the resulting type
            // differs.
            if (menuJSONObject.optString("type").equals("MENUBARITEM")) {
                menu.type = EMenuType.MENUBAR_ITEM;
                menu.url = menuJSONObject.optString("url");
                if (menuJSONObject.optString("url").isEmpty()) {
                    menu.url = menuJSONObject.optString("urlAndroid");
                }
                menu.icon = menuJSONObject.optString("icon");
            } else {
                if (menuJSONObject.optString("type").equals("MENUITEM")) {
                    menu.type = EMenuType.MENU_ITEM;
                    menu.url = menuJSONObject.optString("url");
                    if (menuJSONObject.optString("url").isEmpty()) {
                        menu.url = menuJSONObject.optString("urlAndroid");
                    }
                    menu.icon = menuJSONObject.optString("icon");
                } else {
                    if (menuJSONObject.optString("type").equals("SUBMENU")) {
                        menu.type = EMenuType.SUBMENU;
                        menu.subMenus = new ArrayList<>();
                        menu.icon = menuJSONObject.optString("icon");
                        // The child entries are read the same way as the top-level "items": the
                        // string value of the entry's own "items" key is parsed as an array.
                        JSONArray submenuJSONArray = new JSONArray(menuJSONObject.optString("items"));
                        for (int j = 0; j < submenuJSONArray.length(); j++) {
                            JSONObject submenuJSONObject = submenuJSONArray.optJSONObject(j);
                            NewMenuItem submenu = new NewMenuItem();
                            // submenu ids start at 1001
                            submenu.id = j + 1001;
                            submenu.label = submenuJSONObject.optString("label");
                            // Children may only be MENUITEM, SEPARATOR or MENUBACK; any other
                            // child type leaves the type unset, but the child is still added.
                            if (submenuJSONObject.optString("type").equals("MENUITEM")) {
                                submenu.type = EMenuType.MENU_ITEM;
                                submenu.url = submenuJSONObject.optString("url");
                                if (submenuJSONObject.optString("url").isEmpty()) {
                                    submenu.url = submenuJSONObject.optString("urlAndroid");
                                }
                                submenu.icon = submenuJSONObject.optString("icon");
                            } else if (submenuJSONObject.optString("type").equals("SEPARATOR")) {
                                submenu.type = EMenuType.SEPARATOR;
                            } else if (submenuJSONObject.optString("type").equals("MENUBACK")) {
                                submenu.type = EMenuType.MENUBACK;
                            }
                            menu.subMenus.add(submenu);
                        }
                    } else if (menuJSONObject.optString("type").equals("SEPARATOR")) {
                        menu.type = EMenuType.SEPARATOR;
                    } else if (menuJSONObject.optString("type").equals("MENUBACK")) {
                        menu.type = EMenuType.MENUBACK;
                    }
                }
            }
            // Every entry is added, including those whose type matched no branch and so have only
            // id and label set.
            items.add(menu);
        }

        return items;
    }

    @Override
    protected void onSuccess(ArrayList<NewMenuItem> items) {
        super.onSuccess(items);
    }

    @Override
    protected void onException(Exception ex) {
        super.onException(ex);
    }

    /**
     * Works in two steps. First it replaces the process-wide default SSLSocketFactory with one
     * backed by the platform trust managers; if that fails, the error is only logged. Then it GETs
     * the given URL and logs the body: the input stream for 200, the error stream for any other
     * status. Nothing is returned, and IOExceptions are only logged.
     */
    private void redirectToCustomerSelection(String url) {
        Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground/redirectToCustomerSelection: " + "url: " + url);

        try {
            // use the platform's default certificate validation
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            // This setter is static, so every HttpsURLConnection opened afterwards in the process
            // uses this factory unless it sets its own.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground: " + "exception: class: " + e.getClass() + " message: " + e.getMessage());
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground: " + "stackTraceElement: " + stackTraceElement.toString());
            }
        }

        try {
            URL u = new URL(url);
            HttpsURLConnection connection =  (HttpsURLConnection) u.openConnection();

            connection.setRequestMethod("GET");
            HttpsURLConnection.setFollowRedirects(true);
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(100000);
            connection.setReadTimeout(100000);

            Log.d("ucNewMenu", "");

            // getResponseCode sends the request and waits for the reply, so no explicit connect
            // call is needed here.
            int http_status_code = connection.getResponseCode();
            String response = null;
            if (http_status_code == HttpsURLConnection.HTTP_OK) {
                response = IOUtils.toString(connection.getInputStream(), "UTF-8");
            }
            else {
                response = IOUtils.toString(connection.getErrorStream(), "UTF-8");
            }
            Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground: " + response);

        } catch (IOException e) {
            Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Logs the URL, the connection and the headers before and after proceed, and returns the
     * response unchanged. chain.connection() is null when OkHttp runs this as an application
     * interceptor.
     */
    private class NewMenuV1Interceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground/NewMenuV1Interceptor: " + "request: url: " + request.url() + " connection: " + chain.connection() + " headers: " + request.headers());
            Response response = chain.proceed(request);
            Log.d("ucNewMenu", "GetNewMenuItemsTask/doWorkInBackground/NewMenuV1Interceptor: " + "response: url: " + request.url() + " connection: " + chain.connection() + " headers: " + response.headers());
            return (response);
        }
    }
}
