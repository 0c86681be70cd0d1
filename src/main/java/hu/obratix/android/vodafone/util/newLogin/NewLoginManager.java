/*
 * Process-wide holder for the login configuration the web service hands out: a login type, login
 * URLs, the form keys for user name and password, and a PartialRequest of redirect URLs. One
 * lazily created instance is shared, setLoginUrls replaces all of it in one call, and the getters
 * read it back. Until setLoginUrls runs, the type is legacy, the strings are null and the
 * PartialRequest holds three nulls.
 */
package hu.obratix.android.vodafone.util.newLogin;

import android.util.Log;

/**
 * Holds the login URLs and form keys the web service hands out (GetLoginUrlsTask). Until they
 * arrive the login type is legacy.
 */
public class NewLoginManager {

    private static NewLoginManager instance;

    private LoginType mLoginType = LoginType.legacy;
    private String mUrlLogin;
    private String mUrlOAMLogin;
    private String mUserKey;
    private String mPasswordKey;
    /**
     * Starts as a PartialRequest of three nulls rather than null, so getPartialRequest can be
     * dereferenced before setLoginUrls runs; setLoginUrls can still store null here.
     */
    private PartialRequest mPartialRequest = new PartialRequest(null, null, null);

    /**
     * synchronized so that two threads calling this for the first time cannot create two
     * instances.
     */
    public static synchronized NewLoginManager getInstance() {
        if (instance == null) {
            instance = new NewLoginManager();
        }
        return instance;
    }

    /**
     * Overwrites all six values; nothing from an earlier call is kept, and a null argument
     * replaces the stored value.
     */
    public void setLoginUrls(LoginType loginType, String urlLogin, String urlOAMLogin, String userKey, String passwordKey, PartialRequest partialRequest) {
        Log.d("ucNewLogin", "NewLoginManager/setLoginUrls: loginType: " + loginType + ", urlLogin: " + urlLogin);
        mLoginType = loginType;
        mUrlLogin = urlLogin;
        mUrlOAMLogin = urlOAMLogin;
        mUserKey = userKey;
        mPasswordKey = passwordKey;
        mPartialRequest = partialRequest;
    }

    public LoginType getLoginType() {
        return mLoginType;
    }

    public String getUrlLogin() {
        return mUrlLogin;
    }

    public String getUrlOAMLogin() {
        return mUrlOAMLogin;
    }

    public String getUserKey() {
        return mUserKey;
    }

    public String getPasswordKey() {
        return mPasswordKey;
    }

    public PartialRequest getPartialRequest() {
        return mPartialRequest;
    }

    /**
     * The URLs the login action redirects to, sent along with the credentials.
     */
    public static class PartialRequest {
        /**
         * The three URLs are final and set only in the constructor.
         */
        private final String mUrlError;
        private final String mUrlResource;
        private final String mUrlSuccess;

        public PartialRequest(String urlError, String urlResource, String urlSuccess) {
            mUrlError = urlError;
            mUrlResource = urlResource;
            mUrlSuccess = urlSuccess;
        }

        public String getUrlError() {
            return mUrlError;
        }

        public String getUrlResource() {
            return mUrlResource;
        }

        public String getUrlSuccess() {
            return mUrlSuccess;
        }
    }
}
