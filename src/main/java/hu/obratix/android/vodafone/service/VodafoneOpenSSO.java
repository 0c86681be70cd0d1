package hu.obratix.android.vodafone.service;

import android.util.Log;

import hu.obratix.android.vodafone.application.Preferences;
import hu.obratix.android.vodafone.application.VodafoneApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The legacy OpenSSO portal login: its page and the autologin form body built from the saved
 * credentials.
 */
public class VodafoneOpenSSO {

    public static String URL_LOGIN_BASE = "https://www.operator.example/belepes";

    /**
     * The form body of the login page's login action (its username and password fields), or null
     * when no login and password are saved (logout saves "").
     */
    public static String getPostData() {
        Preferences preferences = VodafoneApplication.getInstance().getPreferences();
        String login = preferences.getStringValue("user_login");
        String password = preferences.getStringValue("user_password");
        if (login == null || login.length() == 0 || password == null || password.length() == 0) {
            return null;
        }
        try {
            return "username=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("ucNewLogin", "VodafoneOpenSSO/getPostData: " + e.getMessage());
            return null;
        }
    }
}
