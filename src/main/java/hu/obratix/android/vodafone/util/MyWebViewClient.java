package hu.obratix.android.vodafone.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.application.Preferences;
import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.fragment.HomeFragment;
import hu.obratix.android.vodafone.fragment.LoginFragment;
import hu.obratix.android.vodafone.fragment.MainFragment;
import hu.obratix.android.vodafone.model.MenuItem;
import hu.obratix.android.vodafone.model.Tariff;
import hu.obratix.android.vodafone.service.GetTariffInfo;
import hu.obratix.android.vodafone.service.TrackingHelper;
import hu.obratix.android.vodafone.service.VodafoneOpenSSO;
import hu.obratix.android.vodafone.ui.MainActivity;
import hu.obratix.android.vodafone.util.newLogin.LoginType;
import hu.obratix.android.vodafone.util.newLogin.NewLoginManager;
import hu.obratix.android.vodafone.widget.GIFView;
import hu.obratix.android.vodafone.widget.MyWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class MyWebViewClient extends WebViewClient {

    /**
     * Id that DownloadManager.enqueue returns for the latest queued download; this class only
     * writes it.
     */
    private long downloadId;
    /**
     * Obtained from the system service on each download and passed with the MIME type to the
     * activity's download receiver.
     */
    private DownloadManager dm;

    /**
     * One-shot flag: the next finished page that is not a logout page clears the WebView back
     * history, then resets it to false.
     */
    private Boolean clearHistory = false;
    private MainFragment fragment;
    /**
     * Always the result of casting fragment.getActivity(), so the host activity must be a
     * MainActivity or a ClassCastException follows.
     */
    private MainActivity mainActivity;
    /**
     * Shown when a page starts, gets a GIF child after a short delay and is hidden and emptied
     * when a page finishes.
     */
    private LinearLayout loaderWrapper;
    /**
     * One-shot flag read by onPageFinished through auto-unboxing, so it must not be null; it is
     * reset to false after the menu update runs once.
     */
    private Boolean updateNeeded;
    /**
     * Passed to updateMenu when updateNeeded is set.
     */
    private int menuId;

    /**
     * The fragment must already be attached to its activity, because getActivity() is read here
     * and cast.
     */
    public MyWebViewClient(MainFragment currFragment, LinearLayout loaderWrapperParam, Boolean updateNeededParam, int menuIdParam){
        fragment = currFragment;
        loaderWrapper = loaderWrapperParam;
        mainActivity = (MainActivity)fragment.getActivity();
        updateNeeded = updateNeededParam;
        menuId = menuIdParam;
    }

    /**
     * Rebinds the client when it is reused by another fragment; both fields change together so
     * mainActivity keeps matching fragment.
     */
    public void refreshFragment(MainFragment newFragment){
        fragment = newFragment;
        mainActivity = (MainActivity)fragment.getActivity();
    }

    /**
     * Makes the next non-logout onPageFinished clear the view's history.
     */
    public void setClearHistory(Boolean clearHistory){
        this.clearHistory = clearHistory;
    }

    /**
     * Returns true on every path, so the WebView never follows a link by itself; ordinary links
     * reach the page only through the explicit view.loadUrl in the final else branch.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("ucWebViewDebug", "MyWebViewClient/shouldOverrideUrlLoading: url: " + url);
        CookieManager cookieManager = CookieManager.getInstance();
        Log.d("ucWebViewDebug", "MyWebViewClient/shouldOverrideUrlLoading: cookies: "  + cookieManager.getCookie(url));
        // Runs before any branching, so every intercepted link, including sms and tel, passes its
        // domain to the application's cookie setup.
        VodafoneApplication.getInstance().setCookieManager(CommonUtils.getDomainFromUrl(url));
        // SMS links are handed to an outside app with ACTION_VIEW and nothing else in this method
        // runs for them except the final return.
        if(url.startsWith("sms:")){
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }else{
            if(url.startsWith("tel:")){
                // The app's own process and user ids, needed for checkPermission to test whether
                // this app holds CALL_PHONE.
                final int pid = android.os.Process.myPid();
                final int uid = android.os.Process.myUid();

                // With CALL_PHONE granted the call is placed directly through ACTION_CALL instead
                // of opening the dialer.
                if (mainActivity.getApplicationContext().checkPermission(android.Manifest.permission.CALL_PHONE, pid, uid) == PackageManager.PERMISSION_GRANTED) {
                    mainActivity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
                    return true;
                }
                // without the call permission the dialer gets the number
                mainActivity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                return true;
            }
            // Needs an exact match, and has an effect only on HomeFragment: back and menu buttons
            // are hidden, the menu is hidden and the activity is told to force finish.
            if(url.equals("version://SHOW_NOTI")) {
                    if(fragment instanceof HomeFragment){
                        ((HomeFragment) fragment).setBackBtnVisibility(View.GONE);
                        ((HomeFragment) fragment).setMenuBtnVisibility(View.GONE);
                        ((HomeFragment) fragment).setBlankVodaLogoEnabled(false);
                        mainActivity.setMenuVisibility(false);
                        mainActivity.setForceFinish(true);
                    }
            }else{
                // Any URL containing this marker opens the app's own store listing through the
                // market: scheme.
                if(url.contains("version://REFRESH")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=hu.obratix.android.vodafone"));
                    mainActivity.startActivity(i);
                }else{
                    if(url.contains("version://HIDE_NOTI/")) {
                        String version = url.replaceAll("version://HIDE_NOTI/","");
                        Preferences mPrefs = VodafoneApplication.getInstance().getPreferences();
                        mPrefs.setStringValue("hidden_noti_version",version);
                        mPrefs.setLongValue("hidden_noti_version_ts",new Date().getTime());
                        Log.i("beallit","voda-noti-check");
                        if(fragment instanceof HomeFragment) {
                            // Page URL captured before the JavaScript calls below, so the
                            // dismissal cookie is set for the page that showed the notification.
                            String pageUrl = view.getUrl();
                            // Closes the notification in every cached menu view as well as the
                            // current one, so no other open page keeps showing it.
                            for(MyWebView myWebView: VodafoneApplication.getInstance().getUserActualCachedMenuList()){
                                myWebView.loadUrl("javascript:appVersion.closeNotification()");
                            }
                            view.loadUrl("javascript:appVersion.closeNotification()");
                            cookieManager.setCookie(pageUrl, "versionWarnNotificationShowed=" + version + ";");

                        }
                        // Returning here skips the trailing .pdf check below.
                        return true;
                    }else {
                        // Document links are downloaded through the DownloadManager
                        if(url.contains("downloadObject") ||
                                url.contains("OnlineSelfcareMobile_WAR_VfhOnlineSelfcare_fileType=jpg") ||
                                url.contains("OnlineSelfcareMobile_WAR_VfhOnlineSelfcare_fileType=ppt") ||
                                url.contains("OnlineSelfcareMobile_WAR_VfhOnlineSelfcare_fileType=png") ||
                                url.contains("OnlineSelfcareMobile_WAR_VfhOnlineSelfcare_fileType=pdf") ||
                                url.contains("OnlineSelfcareMobile_WAR_VfhOnlineCustomerCare_fileType=jpg") ||
                                url.contains("OnlineSelfcareMobile_WAR_VfhOnlineCustomerCare_fileType=ppt") ||
                                url.contains("OnlineSelfcareMobile_WAR_VfhOnlineCustomerCare_fileType=png") ||
                                url.contains("OnlineSelfcareMobile_WAR_VfhOnlineCustomerCare_fileType=pdf")
                                ) {
                            // Reached for downloadObject links and for the eight fileType markers
                            // above; every other link is loaded normally in the final else.
                            Log.d("ucPdfDownload", "MyWebViewClient/shouldOverrideUrlLoading: url contains downloadObject");
                            // WRITE_EXTERNAL_STORAGE must be granted at run time from Android 6 on
                            // before DownloadManager can write to the public Downloads folder.
                            boolean permissionGranted = false;                                  // First check permission to write external storage, Android 6. is needed this...
                            if (ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                    PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = true;
                            }

                            if(!permissionGranted){
                                // This call queues no download; the permission result is delivered
                                // under the request code MainFragment.REQUEST_WRITE_STORAGE.
                                ActivityCompat.requestPermissions(mainActivity,new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainFragment.REQUEST_WRITE_STORAGE);
                                return true;
                            }else{
                                Toast.makeText(mainActivity, "Dokumentum letöltése...", Toast.LENGTH_SHORT).show();
                                // DownloadManager makes its own HTTP request, so the WebView
                                // cookies stored for menu item 17's URL are copied into a Cookie
                                // header to carry the session.
                                MenuItem item = VodafoneApplication.getMenuById(17);
                                String cookie = cookieManager.getCookie(item.getUrl());

                                dm = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Request request;
                                try{
                                    request = new DownloadManager.Request(Uri.parse(url));
                                }catch (Exception e){
                                    request = new DownloadManager.Request(Uri.parse(url));

                                }
                                request.addRequestHeader("Cookie",cookie);

                                //Get hour and min to filename
                                Calendar c = Calendar.getInstance();
                                int hour = c.get(Calendar.HOUR_OF_DAY);
                                int minute = c.get(Calendar.MINUTE);
                                // The local time goes into the file name without zero padding: at
                                // 14:05 the suffix is "_14-5", so two downloads of the same type
                                // within one minute get the same name.
                                String fileNameSuffix = "_" + hour + "-" + minute;
                                String mime = null;

                                // downloadObject links carry no file type in the URL, so the type
                                // and name are read from a separate GET request's response headers
                                // first.
                                if(url.contains("downloadObject")){
                                    // Filename need to parse from server response (Content-disposition header)
                                    StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
                                    // This callback runs on the UI thread, where StrictMode would
                                    // otherwise reject the network call; the old policy is
                                    // restored after the try/catch so it returns on success and on
                                    // failure alike.
                                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                                    try{
                                        URL urlObj = new URL(url);
                                        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                                        conn.setRequestMethod("GET");
                                        conn.connect();
                                        String contentType = conn.getHeaderField("Content-Type");
                                        String contentDisposition = conn.getHeaderField("Content-Disposition");
                                        conn.disconnect();

                                        // Drops parameters, e.g. "application/pdf; charset=UTF-8"
                                        // gives "application/pdf"; a missing Content-Type header
                                        // throws here and ends in the error toast of the catch
                                        // block.
                                        mime = contentType.split(";")[0];
                                        request.setMimeType(mime);
                                        String fileName = null;
                                        if(contentDisposition != null && contentDisposition.contains("filename=")){
                                            // For a header value like attachment;
                                            // filename="bill.pdf" the text after "filename=" is
                                            // "\"bill.pdf\"", which the helper turns into
                                            // bill.pdf.
                                            String parts[] = contentDisposition.split("filename=");
                                            fileName = fileNameFromDisposition(parts[1]);
                                        }
                                        // Without a usable name nothing is queued and only the
                                        // error toast appears.
                                        if(fileName != null){
                                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                                            downloadId = dm.enqueue(request);
                                            // The activity's receiver is registered only after a
                                            // successful enqueue, with the MIME type read from the
                                            // header.
                                            mainActivity.setDownloadBroadcastReceiver(dm, mime);
                                        }else{
                                            Toast.makeText(mainActivity, "Hiba a letöltés közben!", Toast.LENGTH_SHORT).show();
                                        }
                                    }catch (Exception e){
                                        // Any failure in this branch, such as a malformed URL, a
                                        // network error or a missing header, ends here with the
                                        // error toast and nothing queued.
                                        Log.i("e: " + e.getMessage(),"voda-mime");
                                        e.printStackTrace();
                                        Toast.makeText(mainActivity, "Hiba a letöltés közben!", Toast.LENGTH_SHORT).show();
                                    }
                                    StrictMode.setThreadPolicy(oldPolicy);
                                }else{
                                    // Reaching this branch means one of the fileType markers
                                    // matched, so exactly one of the else-if cases sets a
                                    // destination. For a pdf link at 14:05 the name is filePrefix
                                    // + "pdf" + "_14-5" + ".pdf".
                                    String filePrefix = "VodaDoc_";
                                    if( url.contains(
                                            "OnlineSelfcareMobile_WAR_VfhOnlineSelfcare_fileType=pdf") ||
                                            url.contains("OnlineSelfcareMobile_WAR_VfhOnlineCustomerCare_fileType=pdf")
                                            ){
                                        // PDF
                                        mime = "application/pdf";
                                        request.setMimeType(mime);
                                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filePrefix + "pdf" + fileNameSuffix + ".pdf");
                                    }else if(url.contains("OnlineSelfcareMobile_WAR_VfhOnlineSelfcare_fileType=jpg") ||
                                            url.contains("OnlineSelfcareMobile_WAR_VfhOnlineCustomerCare_fileType=jpg")
                                            ){
                                        // JPG kép
                                        mime = "image/jpg";
                                        request.setMimeType(mime);
                                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filePrefix + "pic" + fileNameSuffix + ".jpg");
                                    }else if(url.contains("OnlineSelfcareMobile_WAR_VfhOnlineSelfcare_fileType=png") ||
                                            url.contains("OnlineSelfcareMobile_WAR_VfhOnlineCustomerCare_fileType=png")
                                            ){
                                        // PNG kép
                                        mime = "image/png";
                                        request.setMimeType(mime);
                                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filePrefix + "pic" + fileNameSuffix + ".png");
                                    }else if(url.contains( "OnlineSelfcareMobile_WAR_VfhOnlineSelfcare_fileType=ppt") ||
                                            url.contains( "OnlineSelfcareMobile_WAR_VfhOnlineCustomerCare_fileType=ppt")
                                            ){
                                        // PPT
                                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filePrefix + "ppt" + fileNameSuffix + ".ppt");
                                    }
                                    // For ppt links no MIME type is set, so mime is still null
                                    // when passed to the receiver below.
                                    downloadId = dm.enqueue(request);

                                    // Register and set broadcast receiver (filename, mime type, etc.)
                                    mainActivity.setDownloadBroadcastReceiver(dm, mime);
                                }
                            }
                        } else {
                            // The only place an ordinary link is loaded, because this method
                            // returns true and the WebView does not load it itself.
                            view.loadUrl(url);
                        }
                    }
                }

                // Runs after the SHOW_NOTI, REFRESH, download and ordinary-link branches, so a
                // link ending in .pdf that was just loaded in the view is also handed to an
                // outside viewer.
                if (url.endsWith(".pdf")) {
                    Log.d("MyWebViewclient", "Url ends with pdf: " + url);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    mainActivity.startActivity(i);
                }
            }
        }
        return true;
    }

    /**
     * Keeps the text before the first ';', removes double quotes and keeps only the last path
     * segment through File.getName. For example "\"../docs/bill.pdf\"; size=10" gives bill.pdf. It
     * returns null for an empty name, "." or "..", and the caller then shows the error toast.
     */
    private static String fileNameFromDisposition(String value) {
        String name = new File(value.split(";")[0].replace("\"", "")).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            return null;
        }
        return name;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("ucWebViewDebug", "MyWebViewClient/onPageStarted: url: " + url);
        CookieManager cookieManager = CookieManager.getInstance();
        Log.d("ucWebViewDebug", "MyWebViewClient/onPageStarted: cookies: "  + cookieManager.getCookie(url));
        // Starting to load the login page is treated as a logout: the header and menu are cleared,
        // the back stack is emptied and the stored login and password are set to empty strings.
        if(url.contains("vodafone.hu/belepes")) {
            mainActivity.emptyHeaderText();
            mainActivity.setMenuVisibility(false);
            VodafoneApplication.getInstance().clearBackStack();
            VodafoneApplication.getInstance().logout();
            VodafoneApplication.getInstance().getPreferences().setStringValue("user_login", "");
            VodafoneApplication.getInstance().getPreferences().setStringValue("user_password", "");

        }
        if (url.contains("error_code=OAM")){
            Log.d("ucNewLogin", "MyWebViewClient/onPageStarted: " + url.substring(url.indexOf("error_code=OAM")));
        }
        if (url.contains("vodafone.hu/oam/server/authentication")){
            Log.d("ucNewLogin", "MyWebViewClient/onPageStarted: original url: " + view.getOriginalUrl() );
            // Posted to the main looper so the promo screen change runs after this callback
            // returns rather than during it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Log.i("PromoScreen", "MyWebView/onPageStarted: " + "oam/server/authentication" + " - setPromoScreenVisibility: show");
                    mainActivity.setPromoScreenVisibility("show");
                }
            });
        }
        Log.i("voda-client", "onPageStarted: " + url);
        NetworkLogger.log("onPageStarted: " + url);
        // URLs containing "goto" leave the menu selection unchanged.
        if (mainActivity != null && !url.contains("goto")) {
            mainActivity.updateMenuSelection(url);
        }
        if(url.contains("&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_login-action=login")){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Log.i("PromoScreen", "MyWebView/onPageStarted: sso login portlet: setPromoScreenVisibility: show");
                    mainActivity.setPromoScreenVisibility("show");
                }
            });
        }
        if(fragment instanceof HomeFragment) {
            // Only the home fragment records its last URL; other fragments leave the stored value
            // as it was.
            VodafoneApplication.getInstance().getPreferences().setStringValue("last_loaded_url", url);
        }

        TrackingHelper.trackCustomEvents(fragment.getClass().toString(),"DataLoaderTask", url);

        // Crashlytics breadcrumbs are written only outside debug mode and include the current
        // connection type.
        if (!VodafoneApplication.getInstance().isDebugMode()) {
            Crashlytics.log(0, "loadUrl " + fragment.getClass().toString(), url + " connectionType: " + CommonUtils.getInternetConnectionType(mainActivity));
        }

        // Reload is switched on for every page and switched off below only for the protected
        // flows.
        fragment.setReload(true);

        // Fast payment, lost-password and registration pages. Each pattern is compiled per call
        // and matched with find(), so it can appear anywhere in the URL after at least one
        // character; an unescaped '.' matches any character.
        ArrayList<String> protectedUrls = new ArrayList<String>();
        protectedUrls.add("(.+)Mobil/Services/PostpaidFastPayment.aspx");
        protectedUrls.add("(.+)&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_lostpassword-action=lostpassword");
        protectedUrls.add("(.+)p_p_id=OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet&p_p_lifecycle=0&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_lostpassword-render=lostpasswordsuccess&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_implicitModel=true");
        protectedUrls.add("(.+)&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_registration-action=registration_02");
        protectedUrls.add("(.+)p_p_id=OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet&p_p_lifecycle=0&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_registration-render=registrationotp&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_implicitModel=true");
        for (String urlPattern : protectedUrls) {
            Pattern pattern = Pattern.compile(urlPattern);
            Matcher matcher = pattern.matcher(url);
            boolean matchFound = matcher.find();
            if(matchFound){
                fragment.setReload(false);
                break;
            }
        }

        // The container is shown at once, but the animated GIF is added only after a delay so
        // short loads finish without showing it.
        loaderWrapper.setVisibility(View.VISIBLE);
        if(!mainActivity.isSplashScreenVisible() || fragment instanceof HomeFragment){
            // Sleeping on a separate thread keeps the UI thread free; the view change returns to
            // it through runOnUiThread. The delay is 1500 ms while the splash is visible, for
            // example for the home fragment under the splash, and 500 ms otherwise.
            new Thread() {
                public void run() {
                    try{
                        Thread.sleep(mainActivity.isSplashScreenVisible() ? 1500 : 500);
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // the page may have finished meanwhile and hidden the loader
                                if (loaderWrapper.getVisibility() != View.VISIBLE) {
                                    return;
                                }
                                GIFView gifLoader = new GIFView(mainActivity);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    gifLoader.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                }
                                loaderWrapper.addView(gifLoader);
                            }
                        });
                    }catch (InterruptedException ex){
                        ex.printStackTrace();
                    }
                }
            }.start();
        }

        // The logo is hidden during a login-page load and shown again in onPageFinished under the
        // same condition.
        if(!mainActivity.isSplashScreenVisible() && fragment instanceof LoginFragment){
            mainActivity.setLogoVisibility(View.GONE);
        }
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        Log.d("ucWebViewDebug", "MyWebViewClient/onPageFinished: url: " + url);
        CookieManager cookieManager = CookieManager.getInstance();
        Log.d("ucWebViewDebug", "MyWebViewClient/onPageFinished: cookies: "  + cookieManager.getCookie(url));
        // Which finished pages hide the promo screen depends on the login type: the hybris type
        // hides it on select-customer, OAM error, expired-password and change-password pages, the
        // legacy type on the profile page and the expired-password page, and the redirect type on
        // every page.
        switch (NewLoginManager.getInstance().getLoginType()){
            case hybris:
                if(url.contains("loginSelectCustomer") || url.contains("error_code=OAM") || url.contains("render=loginExpiredPassword") || url.contains("render=loginChangePassword")){
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Log.i("PromoScreen", "MyWebViewClient/onPageFinished: " + "defined hide cases: url: " + url);
                            mainActivity.setPromoScreenVisibility("hide");
                        }
                    });
                }
                break;
            case legacy:
                if(url.contains("szolgaltatas/Profilom") || url.contains("render=loginExpiredPassword")){
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Log.i("PromoScreen", "MyWebViewClient/onPageFinished: " + "legacy login: szolgaltatasProfilom, url: " + url);
                            mainActivity.setPromoScreenVisibility("hide");
                        }
                    });
                }
                break;
            case redirect:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Log.i("PromoScreen", "MyWebViewClient/onPageFinished: " + "legacy login: szolgaltatasProfilom, url: " + url);
                        mainActivity.setPromoScreenVisibility("hide");
                    }
                });
                break;
        }

        // After a nickname change each selected tariff triggers a tariff refresh and a redraw of
        // the header name; nick is read only for logging, and several selected tariffs cause
        // several refreshes.
        if(url.contains("action=ChangeNickName")) {
            Log.d("mDebugNickname", "Becenév changed!!!");
            TextView tvNickname = (TextView)mainActivity.findViewById(R.id.userNameText);
            for(Tariff item : GetTariffInfo.TARIFFS) {
                if(item.selected) {
                    Log.d("mDebugNickname", "nickname: " + item.Nickname + " newnickname: " + item.NewNickname);

                    final String nick = VodafoneApplication.getInstance().getPreferences().getStringValue("header-nickname");
                    Log.d("mDebugNickname", "headernick: " + nick);

                    mainActivity.refreshTariffInfo();
                    tvNickname.invalidate();
                }
            }
        }


        // On a logout page everything in the else branch is skipped: the loader stays visible and
        // the one-shot flags are not used up, while the title step after it still runs.
        if(url.contains("login-action=logout")){
            Log.d("ucNewLogout", "MyWebViewClient/onPageFinished: url: " + url );
        } else {
            // Menu item 1 or a login-portlet render, error, autologin or success page hides the
            // promo screen unless the login type is hybris.
            if (url.equals(VodafoneApplication.getMenuById(1).getUrl()) ||
                    url.contains("OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_login-render=login") ||
                    url.contains("OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_common-render=internalerror") ||
                    url.contains("OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_autologin-action=login") ||
                    url.contains("OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_login-render=loginsuccess")
            ){
                Log.i("PromoScreen", "MyWebView/onPageFinished: menu1 url: " + VodafoneApplication.getMenuById(1).getUrl());
                if(NewLoginManager.getInstance().getLoginType() != LoginType.hybris){
                    Log.i("PromoScreen", "menu1 url || render login || render internal error: setPromoScreenVisibility: show");
                    mainActivity.setPromoScreenVisibility("hide");
                }
            }

            // Runs once per client: the flag is cleared before updateMenu, so later page loads
            // skip it.
            if (updateNeeded) {
                updateNeeded = false;
                VodafoneApplication.getInstance().updateMenu(menuId);
            }

            // Hiding before emptying matters to the delayed loader task in onPageStarted, which
            // checks visibility and adds no GIF once the container is hidden.
            loaderWrapper.setVisibility(View.GONE);
            loaderWrapper.removeAllViews();

            if(!mainActivity.isSplashScreenVisible() && fragment instanceof LoginFragment){
                mainActivity.setLogoVisibility(View.VISIBLE);
            }

            Preferences mPrefs = VodafoneApplication.getInstance().getPreferences();
            if(fragment instanceof LoginFragment){
                // A stored SMS code is used at most once: it is cleared after the first finished
                // login-fragment page, whether or not that page matched one of the patterns below.
                String smsCode = mPrefs.getStringValue("sms_code");
                if((smsCode != null) && (smsCode.length() > 0)){
                    Pattern pattern = Pattern.compile("(.+)&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_lostpassword-action=lostpassword");
                    Matcher matcher = pattern.matcher(url);
                    boolean passwordForget = matcher.find();

                    pattern = Pattern.compile("(.+)p_p_id=OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet&p_p_lifecycle=0&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_lostpassword-render=lostpasswordsuccess&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_implicitModel=true");
                    matcher = pattern.matcher(url);
                    boolean resetPassword = matcher.find();

                    pattern = Pattern.compile("(.+)&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_registration-action=registration_02");
                    matcher = pattern.matcher(url);
                    boolean registration2 = matcher.find();

                    pattern = Pattern.compile("(.+)p_p_id=OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet&p_p_lifecycle=0&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_registration-render=registrationotp&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_implicitModel=true");
                    matcher = pattern.matcher(url);
                    boolean registrationOTP = matcher.find();

                    // Escape the code so it stays inside the JavaScript string literal
                    String jsSmsCode = smsCode.replace("\\", "\\\\").replace("'", "\\'");
                    // Lost-password pages get the code in the password field; registration pages
                    // get it in the OTP field.
                    if(passwordForget || resetPassword){
                        view.loadUrl("javascript:$('#_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_password').val('" + jsSmsCode + "')");
                    }else{
                        if(registration2 || registrationOTP){
                            view.loadUrl("javascript:$('#_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_otp').val('" + jsSmsCode + "')");
                        }
                    }
                    mPrefs.setStringValue("sms_code", "");
                }
            }

            Log.d("mDebugJavaScript", "before if: URL_STAT: " + "https://m.vodafone.hu/adatgyujtes" + "; networkStat: " + mPrefs.getBoolean("networkStat"));
            // Runs only on the data-collection page of either host; Boolean.TRUE.equals treats a
            // null networkStat as false.
            if ((url.equals("https://m.vodafone.hu/adatgyujtes") || url.equals("https://mdev1web.vodafone.hu/adatgyujtes")) && Boolean.TRUE.equals(mPrefs.getBoolean("networkStat"))) {
                view.loadUrl("javascript:setCheckBoxTrue()");
            }

            String autoLoginData = VodafoneOpenSSO.getPostData();
            // The splash is triggered with true only when auto-login post data is present.
            mainActivity.triggerSplash(autoLoginData != null);
            // Clearing after the page has finished leaves the current page as the only history
            // entry, so back navigation cannot return to earlier pages.
            if (clearHistory) {
                clearHistory = false;
                view.clearHistory();
                Log.i("client clearHistory", "voda-back");
            }
        }


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The title is read asynchronously and the callback runs later on the UI thread. The
            // result arrives JSON-encoded, so quotes are stripped, e.g. "\"Bills\"" becomes Bills.
            // A missing heading yields "null", whose four characters select the default title; any
            // other four-character result does the same.
            view.evaluateJavascript("$('h1.pageTitle').html()",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            String title = s.replaceAll("\"", "");

                            if(s.length() == 4){
                                mainActivity.setLoginTitle( "Belépés");
                            }else{
                                mainActivity.setLoginTitle(title);
                            }
                        }
                    });
        }else{
            Log.i("evaluateJavascript", "no");
            // Before KitKat the page title can't be read back, so the default login title is used.
            mainActivity.setLoginTitle( "Belépés");
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d("ucWebViewDebug", "MyWebViewClient/@deprecated onReceivedError: errorCode: " + errorCode + " failingUrl: " + failingUrl + " description: " + description);
        Crashlytics.logException(new RuntimeException(fragment.getClass().toString() + " onReceivedError. desc:" + description + " url:" +failingUrl));
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        Log.d("ucWebViewDebug", "MyWebViewClient/onReceivedSslError: error: " + error.toString());

        // A certificate error always cancels the load; the prompt tells the user why
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {

                // Both buttons write false to user_accepted_insecurity in the app's private
                // preferences and cancel the load, so neither choice lets the page continue; the
                // dialog needs the activity to still be showing.
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                        .setTitle(R.string.ssl_error_title)
                        .setMessage(R.string.ssl_error_message)

                        .setPositiveButton(R.string.ssl_error_positive_button_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                view.getContext().getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("user_accepted_insecurity", false).apply();
                                handler.cancel();
                            }
                        })
                        .setNegativeButton(R.string.ssl_error_negative_button_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                view.getContext().getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("user_accepted_insecurity", false).apply();
                                handler.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.d("ucWebViewDebug", "MyWebViewClient/onReceivedError: error: " + error.getErrorCode() +  " " + error.getDescription() +  " url: " + request.getUrl());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        Log.d("ucWebViewDebug", "MyWebViewClient/onReceivedHttpError: errorResponse: " + errorResponse.getStatusCode() +  " " + errorResponse.getReasonPhrase() +  " request url: " + request.getUrl());
        // Every request header of the failed request is written to the debug log.
        Map<String,String> requestHeaders = request.getRequestHeaders();
        for (Map.Entry<String, String> header : requestHeaders.entrySet()){
            Log.d("ucWebViewDebug", "MyWebViewClient/onReceivedHttpError: header: " + header.getKey() + "=" + header.getValue());
        }
        // A failed response on the logout-success URL replaces the current screen with a new login
        // fragment for the current login URL.
        if(request.getUrl().toString().contains("oam_logout_success")){

            mainActivity.replaceFragment("loginFragment",LoginFragment.newInstance(NewLoginManager.getInstance().getUrlLogin()));

        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {

    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        Log.d("ucWebViewDebug", "MyWebViewClient/onTooManyRedirects");
    }
}
