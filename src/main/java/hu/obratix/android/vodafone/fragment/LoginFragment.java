/*
 * Shows the login page in a WebView and, when saved login data exists, sends it as a POST body
 * instead of a plain page load. onCreateView chooses mStartUrl from the login type reported by
 * NewLoginManager and from whether VodafoneOpenSSO returns post data, and a "startUrl" argument
 * overrides that choice. onResume then loads the URL through loadData while the inherited reload
 * flag is set. When there is no network, loadData shows a dialog and sets reload again, so the
 * next onResume retries. Each onResume registers an SMS receiver and starts cookie syncing, and
 * the matching onPause flushes cookies and unregisters that receiver.
 */
package hu.obratix.android.vodafone.fragment;

import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.application.Preferences;
import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.receiver.SmsReceiver;
import hu.obratix.android.vodafone.service.GetLoginUrlsTask;
import hu.obratix.android.vodafone.service.VodafoneOpenSSO;
import hu.obratix.android.vodafone.util.CommonUtils;
import hu.obratix.android.vodafone.util.NetworkLogger;
import hu.obratix.android.vodafone.util.newLogin.NewLoginManager;

import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

public class LoginFragment extends MainFragment {

    /**
     * Read once in onCreateView; whether it is null decides both which start URL is picked and, in
     * loadData, whether the page is posted to or simply loaded.
     */
    protected String autoLoginData;
    /**
     * A new receiver is created on every onResume and the same instance is unregistered in
     * onPause, so the two calls must stay paired.
     */
    protected SmsReceiver smsReceiver = null;

    //we cannot use constructor params because the fragments will be dynamically created by the system from there no-parameters constructor
    public static LoginFragment newInstance(String startUrl) {
        Log.d("ucEmailLogin", "LoginFragment/newInstance");
        Log.d("mDebugLogin", "LoginFragment/newInstance: startUrl: "+startUrl);

        LoginFragment me = new LoginFragment();

        // Stored under "startUrl"; onCreateView reads it back, and a non-null value replaces the
        // URL computed from the login type.
        Bundle args = new Bundle();
        args.putString("startUrl", startUrl);
        me.setArguments(args);

        return me;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ucEmailLogin", "LoginFragment/onCreateView");
        // The base call stores mainActivity, which the lines below use, so it has to run first.
        super.onCreateView(inflater, container, savedInstanceState);

        GetLoginUrlsTask loginUrlsTask = new GetLoginUrlsTask();
        loginUrlsTask.execute();

        // mContent and mWebView must both be set before init(), which looks up the loader view
        // inside mContent and configures mWebView.
        mContent = inflater.inflate(R.layout.fragment_login, null);
        mainActivity.setMenuVisibility(false);

        mWebView = (WebView) mContent.findViewById(R.id.webViewLogin);

        init();

        // Null means there is no saved login data; only this null check matters in the branches
        // below.
        autoLoginData = VodafoneOpenSSO.getPostData();
        Bundle argsBundle = getArguments();
        Log.d("ucNewLogin", "LoginFragment/onCreateView: loginType: "+NewLoginManager.getInstance().getLoginType());
        // Only the hybris case takes its URLs from NewLoginManager; redirect, legacy and any other
        // type share the portlet URLs built on URL_LOGIN_BASE, using the login-action variant when
        // saved data exists.
        switch (NewLoginManager.getInstance().getLoginType())
        {
            case hybris:
                if (autoLoginData != null) {
                    NetworkLogger.log("login oldal, van mentett login adat");
                    mStartUrl = NewLoginManager.getInstance().getUrlOAMLogin();
                } else {
                    NetworkLogger.log("login oldal, nincs mentett login adat");
                    mStartUrl = NewLoginManager.getInstance().getUrlLogin();
                }

                // The WebView is made visible only when the splash screen is not shown; otherwise
                // its visibility is left unchanged here.
                if (!mainActivity.isSplashScreenVisible()) {
                    mWebView.setVisibility(View.VISIBLE);
                }

                // For example, newInstance("X") leaves mStartUrl as "X" whatever the login type
                // and saved data were.
                if (argsBundle != null) {
                    String startUrl = argsBundle.getString("startUrl");
                    if (startUrl != null) {
                        mStartUrl = startUrl;
                    }
                }
                break;
            case redirect:
            case legacy:
            default:
                if (autoLoginData != null) {
                    NetworkLogger.log("login oldal, van mentett login adat");
                    mStartUrl = VodafoneOpenSSO.URL_LOGIN_BASE+"?p_p_id=OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet&p_p_lifecycle=1&p_p_state=normal&p_p_mode=view&p_p_col_id=column-1&p_p_col_count=1&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_login-action=login";
                } else {
                    NetworkLogger.log("login oldal, nincs mentett login adat");
                    mStartUrl = VodafoneOpenSSO.URL_LOGIN_BASE+"?p_p_id=OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet&p_p_url_type=1";
                }

                if (!mainActivity.isSplashScreenVisible()) {
                    mWebView.setVisibility(View.VISIBLE);
                }

                if (argsBundle != null) {
                    String startUrl = argsBundle.getString("startUrl");
                    if (startUrl != null) {
                        mStartUrl = startUrl;
                    }
                }
                break;
        }
        // Nothing is loaded here; onResume loads mStartUrl once reload is set.
        Log.d("ucNewLogin", "loginFragment/onCreateView: after switch: mStartUrl: "+mStartUrl);

        return mContent;
    }

    @Override
    public void onResume() {
        Log.d("ucEmailLogin", "LoginFragment/onResume");

        super.onResume();

        setMenuVisibility(false);
        // Syncing started here is flushed and stopped in onPause.
        CookieSyncManager.getInstance().startSync();

        //in case of login fragment we need  to watch the sms receive
        smsReceiver = new SmsReceiver(mWebView);
        // Registered on the activity rather than the fragment, so onPause must unregister it on
        // the same activity.
        mainActivity.registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));

        // reload starts true in MainFragment, so the first resume loads the page. It is cleared
        // before loadData so that an offline loadData can set it back to true.
        if (reload)
        {
            Log.d("ucNewLogin", "loginFragment/onResume: reload: "+reload+", url: "+mStartUrl);
            reload = false;
            loadData(mStartUrl);
        }
    }

    @Override
    public void onPause() {
        Log.d("ucEmailLogin", "LoginFragment/onPause");

        // Cookies are flushed before syncing stops, so cookies set during the session are synced
        // before the fragment pauses.
        CookieSyncManager.getInstance().sync();
        CookieSyncManager.getInstance().stopSync();

        mainActivity.unregisterReceiver(smsReceiver);

        super.onPause();
    }

    /**
     * Loads url into the WebView, posting login data when autoLoginData is present; when offline
     * it shows dialog 1 and defers the load to the next onResume.
     */
    @SuppressWarnings("deprecation")
    public void loadData(String url) {
        Log.d("ucEmailLogin", "LoginFragment/loadData");
        Log.d("ucNewLogin", "LoginFragment/loadData: loginType: "+NewLoginManager.getInstance().getLoginType()+", url: "+url);

        if (!CommonUtils.isNetworkConnected(mainActivity))
        {
            Log.d("mDebugNetwork", "Error from LoginFragment's loadData");
            mainActivity.showMyDialog(1);
            // the page is loaded on the next resume with a connection
            reload = true;
            return;
        }
        else
        {
            // Removes a dialog left over from an earlier offline attempt.
            mainActivity.clearActualDialog();
        }

        try {
            // Sets up the application's cookie handling for the URL's domain before any request is
            // sent.
            VodafoneApplication.getInstance().setCookieManager(CommonUtils.getDomainFromUrl(url));

            switch (NewLoginManager.getInstance().getLoginType())
            {
                case hybris:

                    // Builds a form body of key=value pairs joined by "&". The user and password
                    // field names come from NewLoginManager, their values from the "user_login"
                    // and "user_password" preferences, and the error, resource and success URLs
                    // from the partial request. Each value is URL-encoded as UTF-8, so a password
                    // "a&b" becomes "a%26b" and cannot split into two fields.
                    if (autoLoginData != null) {
                        Preferences preferences = VodafoneApplication.getInstance().getPreferences();
                        String encodedUrl = URLEncoder.encode(url, "UTF-8");
                        String data = NewLoginManager.getInstance().getPasswordKey()+"="+URLEncoder.encode(preferences.getStringValue("user_password"), "UTF-8");
                        data = data+"&operation=authentication";
                        data = data+"&errorurl="+URLEncoder.encode(NewLoginManager.getInstance().getPartialRequest().getUrlError(), "UTF-8");
                        data = data+"&resourceurl="+URLEncoder.encode(NewLoginManager.getInstance().getPartialRequest().getUrlResource(), "UTF-8");
                        data = data+"&successurl="+URLEncoder.encode(NewLoginManager.getInstance().getPartialRequest().getUrlSuccess(), "UTF-8");
                        data = data+"&"+NewLoginManager.getInstance().getUserKey()+"="+URLEncoder.encode(preferences.getStringValue("user_login"), "UTF-8");
                        data = data+"&type=legacy";

                        byte[] postData = data.getBytes();

                        Log.d("ucNewLogin", "LoginFragment/hybris/loadData: autoLoginData: set, url: "+url);
                        Log.d("ucNewLogin", "LoginFragment/hybris/loadData: encoded url: "+encodedUrl);
                        Log.d("ucNewLogin", "LoginFragment/hybris/loadData: postData length: "+ postData.length);


                        // Cookies are enabled and synced before the POST is sent.
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptCookie(true);
                        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(mWebView.getContext());
                        cookieSyncManager.sync();

                        Log.d("ucNewLogin", "LoginFragment/loadData: cookies before post: "+ CookieManager.getInstance().getCookie("www.operator.example"));

                        mWebView.postUrl(url, postData);
                    } else {
                        Log.d("ucNewLogin", "LoginFragment/hybris/loadData: autoLoginData: null, url: "+url);
                        mWebView.loadUrl(url);
                    }
                    break;
                // The redirect, legacy and default cases behave the same way: they post the
                // autoLoginData bytes when present and otherwise do a plain load.
                case redirect:
                    if (autoLoginData != null) {
                        Log.d("ucNewLogin", "LoginFragment/redirect/loadData: autoLoginData: set, url: "+url);
                        mWebView.postUrl(url, EncodingUtils.getBytes(autoLoginData, "BASE64"));
                    } else {
                        Log.d("ucNewLogin", "LoginFragment/redirect/loadData: autoLoginData: null, url: "+url);
                        mWebView.loadUrl(url);
                    }
                    break;
                case legacy:
                    if (autoLoginData != null) {
                        Log.d("ucNewLogin", "LoginFragment/legacy/loadData: autoLoginData: set, url: "+url);
                        mWebView.postUrl(url, EncodingUtils.getBytes(autoLoginData, "BASE64"));
                    } else {
                        Log.d("ucNewLogin", "LoginFragment/legacy/loadData: autoLoginData: null, url: "+url);
                        mWebView.loadUrl(url);
                    }
                    break;
                default:
                    if (autoLoginData != null) {
                        Log.d("ucNewLogin", "LoginFragment/default/loadData: autoLoginData: set, url: "+url);
                        mWebView.postUrl(url, EncodingUtils.getBytes(autoLoginData, "BASE64"));
                    } else {
                        Log.d("ucNewLogin", "LoginFragment/default/loadData: autoLoginData: null, url: "+url);
                        mWebView.loadUrl(url);
                    }
                    break;
            }

        } catch (Exception e) {
            // Any exception thrown while building or sending the request, for example from
            // URLEncoder or NewLoginManager, ends here; it is logged and dialog 4 is shown instead
            // of loading.
            if (null != e) {
                Log.d("ucNewLogin", "LoginFragment/loadData: "+e.getMessage());
                e.printStackTrace();

                mainActivity.showMyDialog(4);
            }
        }
    }

    /**
     * Overrides the base class, which always returns false; this returns true only when the
     * WebView exists and has history to go back to.
     */
    @Override
    public boolean canGoBack() {
        Log.d("ucEmailLogin", "LoginFragment/canGoBack");

        return (mWebView != null && mWebView.canGoBack());
    }
}
