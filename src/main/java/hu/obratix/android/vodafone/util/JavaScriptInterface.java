package hu.obratix.android.vodafone.util;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import hu.obratix.android.vodafone.application.Preferences;
import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.ui.MainActivity;

import java.util.Date;

/**
 * The "Android" object the pages call. The calls arrive on the WebView's bridge thread.
 */
public class JavaScriptInterface {

    private MainActivity mActivity;

    /**
     * The WebView is the page's own; the calls need only the activity.
     */
    public JavaScriptInterface(MainActivity activity, WebView webView) {
        mActivity = activity;
    }

    /**
     * The login success page reports the credentials the user logged in with: they are kept for
     * autologin, the session is stamped, and the home screen replaces the login page.
     */
    @JavascriptInterface
    public void loginSuccess(String login, String password) {
        Log.d("ucNewLogin", "JavaScriptInterface/loginSuccess");
        Preferences prefs = VodafoneApplication.getInstance().getPreferences();
        prefs.setStringValue("user_login", login);
        prefs.setStringValue("user_password", password);
        prefs.setLongValue("sso_token_last_auth", new Date().getTime());
        mActivity.onLoginSuccess();
    }

    /**
     * The data-collection page reports its checkbox: same effect as the first-start answer.
     */
    @JavascriptInterface
    public void setNetworkStat(boolean enabled) {
        Log.d("ucNetworkStat", "JavaScriptInterface/setNetworkStat: " + enabled);
        NetworkSettingChecker.setNetworkStat(mActivity, enabled);
    }
}
