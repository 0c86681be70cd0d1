/*
 * Base fragment for screens built around one WebView. onCreateView only stores the MainActivity
 * and switches the window to resize mode for the soft keyboard, returning null so that subclasses
 * inflate their own layout. Subclasses must set mContent and mWebView before calling init, which
 * configures the WebView and runs a network check on first start. The reload flag is shared with
 * subclasses so a page load can be deferred. Storage permission results are answered with a toast.
 */
package hu.obratix.android.vodafone.fragment;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.application.Preferences;
import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.ui.MainActivity;
import hu.obratix.android.vodafone.util.JavaScriptInterface;
import hu.obratix.android.vodafone.util.MyWebViewClient;
import hu.obratix.android.vodafone.util.NetworkSettingChecker;

public class MainFragment extends Fragment {

    protected View mContent;
    /**
     * Set by subclasses before the first load.
     */
    protected String mStartUrl;
    protected LinearLayout loaderWrapper;
    protected WebView mWebView;
    protected MainActivity mainActivity;

    /**
     * Starts true so a subclass loads its page on the first resume; setReload lets other code ask
     * for another load.
     */
    protected Boolean reload = true;

    /**
     * Matched in onRequestPermissionsResult; any other request code is ignored there.
     */
    public static final int REQUEST_WRITE_STORAGE = 666;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ucEmailLogin", "MainFragment/onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mainActivity = (MainActivity)getActivity();

        // Returns no view; subclasses inflate their layout after calling this.
        return null;
    }

    /**
     * Requires mContent and mWebView to be set already. Enables JavaScript, turns off zoom
     * controls and wide viewport, and attaches the client and JavaScript bridge.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    protected void init() {
        Log.d("ucEmailLogin", "MainFragment/init");

        loaderWrapper = (LinearLayout) mContent.findViewById(R.id.loaderWrapper);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setLoadWithOverviewMode(false);
        mWebView.getSettings().setUseWideViewPort(false);
        // The client receives this fragment and the loader view found just above.
        mWebView.setWebViewClient(new MyWebViewClient(this, loaderWrapper, false, 0));
        // Page scripts reach the JavaScriptInterface under the name "Android".
        mWebView.addJavascriptInterface(new JavaScriptInterface(mainActivity, mWebView), "Android");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from Honeycomb on, hence the version check.
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mWebView.requestFocus(View.FOCUS_DOWN);
        // Returning false lets the WebView still handle the touch; the listener only gives focus
        // back to the view on press and release.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        Preferences mPrefs = VodafoneApplication.getInstance().getPreferences();
        Log.d("mDebugFirstStart", "MainFragment/init: Preferences.FIRST_START: "+mPrefs.getBoolean("FIRST_START"));
        // getBoolean returns a Boolean that may be null, and unboxing null would throw, so it is
        // checked first.
        if (mPrefs.getBoolean("FIRST_START") != null && mPrefs.getBoolean("FIRST_START")) {
            // Reset before the check runs on first start.
            mPrefs.setBoolean("networkStatSet", false);
            NetworkSettingChecker.check(mainActivity);
        }
    }

    public void setReload(Boolean reload) {
        this.reload = reload;
    }

    public boolean canGoBack() {
        return false;
    }

    /**
     * Does nothing while no WebView has been created.
     */
    public void goBack() {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    public WebView getWebView() {
        Log.d("ucEmailLogin", "MainFragment/getWebView");

        return mWebView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // A grant shows one toast; a denial, or a cancelled request with empty result arrays,
            // shows the other.
            case REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(getContext(), "Hozzáférés engedélyezve, próbáld újra a letöltést!", Toast.LENGTH_LONG).show();

                }
                else {

                    Toast.makeText(getContext(), "Hozzáférés megtagadva, az alkalmazás nem fog megfelelően működni!", Toast.LENGTH_LONG).show();

                }
                return;
            }
        }
    }
}
