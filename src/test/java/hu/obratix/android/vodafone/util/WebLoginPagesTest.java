/*
 * Drives MainActivity's login WebView, its menu WebView and the "Android" bridge by calling the
 * WebViewClient and bridge methods directly, because Robolectric's WebView fetches nothing. A
 * custom WebView shadow records postUrl calls, so the autologin tests can check the exact URL and
 * form body the app posts. setUp starts the stub in legacy mode and resets the NewLoginManager
 * singleton; start() builds the activity, logIn() replays a form post at the stub and then reports
 * success through the bridge, and home() waits until the first menu entry is cached. Work that
 * answers from the stub on other threads is awaited with waitFor, which idles the main looper
 * between checks.
 */
package hu.obratix.android.vodafone.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tm.monitoring.TMService;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.application.Preferences;
import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.fragment.HomeFragment;
import hu.obratix.android.vodafone.service.GetLoginUrlsTask;
import hu.obratix.android.vodafone.service.VodafoneOpenSSO;
import hu.obratix.android.vodafone.ui.MainActivity;
import hu.obratix.android.vodafone.util.newLogin.LoginType;
import hu.obratix.android.vodafone.util.newLogin.NewLoginManager;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stub.StubServer;

/**
 * Login, page links, certificate prompt, SMS code and statistics consent
 * on a started MainActivity against the stub server. Robolectric's WebView loads nothing, so the
 * tests call the client and the "Android" bridge as the pages would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLoginPagesTest.PostRecordingWebView.class)
public class WebLoginPagesTest {

    /** Keeps the last postUrl, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Package-private so tests can read them after Shadow.extract; both stay null until the
         * app posts, which the wiped-credentials test relies on.
         */
        String postUrl;
        byte[] postData;

        /**
         * The override only records its arguments and does not call the superclass, so a post
         * loads nothing.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            postUrl = url;
            postData = data;
        }
    }

    private static final String WS = StubServer.WS;
    /**
     * Finishing this page makes the app run its checkbox script, depending on the consent answer.
     */
    private static final String DATA_COLLECTION = "https://m.vodafone.hu/adatgyujtes";
    private StubServer server;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.loginType = "legacy";
        // Resets the shared singleton so each test starts in legacy mode with no login addresses.
        NewLoginManager.getInstance().setLoginUrls(LoginType.legacy, null, null, null, null, new NewLoginManager.PartialRequest(null, null, null));
        prefs = VodafoneApplication.getInstance().getPreferences();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void autologinPostsSavedCredentialsAndBridgeLoginShowsHome() throws Exception {
        // The password contains & and +, so the body shows whether the app URL-encodes it: &
        // becomes %26 and + becomes %2B, otherwise & would split the field and + would read as a
        // space.
        server.password = "Jel&szo+1";
        prefs.setStringValue("user_login", server.userName);
        prefs.setStringValue("user_password", server.password);
        MainActivity activity = start();
        PostRecordingWebView page = Shadow.extract(loginWebView(activity));
        // Expected body for the stub's user 701234567 and the password above, encoded as
        // described.
        assertEquals("username=701234567&password=Jel%26szo%2B1", new String(page.postData, "UTF-8"));
        assertTrue(page.postUrl.startsWith(VodafoneOpenSSO.URL_LOGIN_BASE + "?"));

        // Replays the recorded post at the stub, which is what the page would have sent.
        logIn(activity, page.postUrl, page.postData);

        assertTrue(activity.getActualFragment() instanceof HomeFragment);
        assertEquals("homeFragment", activity.getActualFragment().getTag());
        // The saved password is kept in its plain, unencoded form.
        assertEquals("Jel&szo+1", prefs.getStringValue("user_password"));
        // The auth stamp must have been written within the last minute, that is, by this login.
        assertTrue(System.currentTimeMillis() - prefs.getLongValue("sso_token_last_auth") < 60000);
    }

    @Test
    public void hybrisAutologinEncodesTheSavedCredentialsAndShowsHome() throws Exception {
        server.loginType = "hybris";
        server.password = "Nap&Hold+7";
        // With hybris and a full partial request, the app posts straight to the OAM authentication
        // address and not to the login base.
        NewLoginManager.getInstance().setLoginUrls(LoginType.hybris, WS + "/belepes", WS + "/oam/server/authentication", "username", "password",
                new NewLoginManager.PartialRequest(StubServer.ERROR_URL, WS + "/belepes", StubServer.SUCCESS_URL));
        prefs.setStringValue("user_login", server.userName);
        prefs.setStringValue("user_password", server.password);
        MainActivity activity = start();
        PostRecordingWebView page = Shadow.extract(loginWebView(activity));
        assertEquals(WS + "/oam/server/authentication", page.postUrl);

        logIn(activity, page.postUrl, page.postData);
        assertTrue(activity.getActualFragment() instanceof HomeFragment);
    }

    @Test
    public void wipedCredentialsLoadTheLoginPageWithoutPost() throws Exception {
        // With empty saved credentials the app loads the login page instead of posting; the
        // shadow's postData stays null.
        prefs.setStringValue("user_login", "");
        prefs.setStringValue("user_password", "");
        MainActivity activity = start();
        PostRecordingWebView page = Shadow.extract(loginWebView(activity));
        assertNull(page.postData);
        assertEquals(VodafoneOpenSSO.URL_LOGIN_BASE + "?p_p_id=OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet&p_p_url_type=1", page.getLastLoadedUrl());

        // the redirect login type starts on the same page
        server.loginType = "redirect";
        // A second activity built in redirect mode must load exactly the same starting URL.
        NewLoginManager.getInstance().setLoginUrls(LoginType.redirect, null, null, null, null, new NewLoginManager.PartialRequest(null, null, null));
        PostRecordingWebView redirectPage = Shadow.extract(loginWebView(start()));
        assertEquals(page.getLastLoadedUrl(), redirectPage.getLastLoadedUrl());
    }

    @Test
    public void loginUrlsFromTheServiceSetTheLoginTypeAndABadAnswerKeepsIt() throws Exception {
        server.loginType = "hybris";
        start();
        // Starting the activity queries the stub for the login URLs; the poll waits until the
        // answer has switched the manager to hybris.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return NewLoginManager.getInstance().getLoginType() == LoginType.hybris;
            }
        });
        NewLoginManager manager = NewLoginManager.getInstance();
        assertEquals(WS + "/oam/server/authentication", manager.getUrlOAMLogin());
        assertEquals("username", manager.getUserKey());
        assertEquals(StubServer.SUCCESS_URL, manager.getPartialRequest().getUrlSuccess());

        server.loginType = "sso";
        // Run directly after the stub switches to "sso", the task returns null and leaves the
        // manager in hybris mode.
        GetLoginUrlsTask task = new GetLoginUrlsTask();
        task.execute();
        assertNull(task.get());
        idle();
        assertEquals(LoginType.hybris, manager.getLoginType());
    }

    @Test
    public void pageLinksDoWhatTheyName() throws Exception {
        MainActivity activity = home();
        ShadowActivity shadow = shadowOf(activity);
        WebView view = menuWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A true result means the app handles the link itself; sms links are opened with
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(view, "sms:1270"));
        assertStarted(shadow.getNextStartedActivity(), Intent.ACTION_VIEW, "sms:1270");
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:1270"));
        // Without the CALL_PHONE permission a tel link only opens the dialer; after the grant it
        // places the call with ACTION_CALL.
        assertStarted(shadow.getNextStartedActivity(), Intent.ACTION_DIAL, "tel:1270");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        client.shouldOverrideUrlLoading(view, "tel:1270");
        assertStarted(shadow.getNextStartedActivity(), Intent.ACTION_CALL, "tel:1270");
        client.shouldOverrideUrlLoading(view, "version://REFRESH");
        // The refresh link opens the store page for the app's own package.
        assertStarted(shadow.getNextStartedActivity(), Intent.ACTION_VIEW, "market://details?id=hu.obratix.android.vodafone");
        client.shouldOverrideUrlLoading(view, WS + "/docs/aszf.pdf");
        // A PDF link is handed to an outside viewer through ACTION_VIEW.
        assertStarted(shadow.getNextStartedActivity(), Intent.ACTION_VIEW, WS + "/docs/aszf.pdf");

        client.shouldOverrideUrlLoading(view, "version://HIDE_NOTI/2.1");
        // The version after the slash is stored and the page's close function is run through a
        // javascript: URL.
        assertEquals("2.1", prefs.getStringValue("hidden_noti_version"));
        assertEquals("javascript:appVersion.closeNotification()", shadowOf(view).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(view, "version://SHOW_NOTI");
        // Showing the notice hides the back layer and the menu toggle, after which back finishes
        // the activity.
        assertEquals(View.GONE, activity.findViewById(R.id.btnBackLayer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_toggle).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void documentDownloadIsEnqueuedUnderTheServersFileName() throws Exception {
        MainActivity activity = home();
        // With storage permission granted the download goes straight to DownloadManager.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView view = menuWebView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, WS + "/downloadObject?id=42");

        assertEquals("Dokumentum letöltése...", ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The destination name comes from the stub's response, not from the downloadObject link.
        assertEquals("szamla.pdf", request.getDestination().getLastPathSegment());
        assertEquals("application/pdf", request.getMimeType());
        // The session cookie from the login travels in the request headers.
        assertTrue(request.getRequestHeaders().toString().contains("session="));

        // without a session cookie a typed document link is still enqueued
        CookieManager.getInstance().removeAllCookies(null);
        // The fileType parameter alone is enough to give the request a PDF MIME type.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, WS + "/doc?OnlineSelfcareMobile_WAR_VfhOnlineSelfcare_fileType=pdf");
        assertEquals(2, downloads.getRequestCount());
        assertEquals("application/pdf", shadowOf(downloads.getRequest(1)).getMimeType());
    }

    @Test
    public void documentDownloadWithoutPermissionAsksAndReportsTheDenial() throws Exception {
        MainActivity activity = home();
        WebView view = menuWebView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, WS + "/downloadObject?id=42");

        // Without storage permission nothing is enqueued; the app asks for the permission with
        // request code 666.
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(666, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Delivering a denial for that code makes the app show the access-denied toast.
        activity.onRequestPermissionsResult(666, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Hozzáférés megtagadva, az alkalmazás nem fog megfelelően működni!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void certificateErrorPromptAnswersTheHandler() throws Exception {
        MainActivity activity = start();
        WebView view = loginWebView(activity);
        final List<String> answers = new ArrayList<String>();
        // Records each answer, so the order and count of handler calls can be checked.
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() {
                answers.add("proceed");
            }

            public void cancel() {
                answers.add("cancel");
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("CN=stub", "CN=stub", new Date(), new Date()), WS);
        // The prompt is raised twice, once per button; the expected list shows each of the two
        // buttons ending in cancel.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, error);
            idle();
            AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.ssl_error_title), shadowOf(prompt).getTitle().toString());
            prompt.getButton(button).performClick();
            idle();
        }
        assertEquals("[cancel, cancel]", answers.toString());
    }

    @Test
    public void smsCodeIsFilledIntoTheOtpField() throws Exception {
        MainActivity activity = start();
        WebView view = loginWebView(activity);
        // A broadcast carrying one GSM PDU in the 3gpp format; the app's receiver pulls the
        // six-digit code out of the text and stores it.
        activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsDeliverPdu("Az ellenorzo kod: 482913")}).putExtra("format", "3gpp"));
        idle();
        assertEquals("482913", prefs.getStringValue("sms_code"));

        // Finishing the OTP registration page fills the stored code into the OTP field through a
        // javascript: URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, VodafoneOpenSSO.URL_LOGIN_BASE
                + "?p_p_id=OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet&p_p_lifecycle=0&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_registration-render=registrationotp&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_implicitModel=true");
        assertEquals("javascript:$('#_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_otp').val('482913')", shadowOf(view).getLastLoadedUrl());
        // The stored code is cleared once filled in, so it is used only once.
        assertEquals("", prefs.getStringValue("sms_code"));
    }

    @Test
    public void firstStartConsentYesStartsMonitoringAndTheDataCollectionPageReportsAChange() throws Exception {
        MainActivity activity = start();
        WebView view = loginWebView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, DATA_COLLECTION); // not answered yet: the box stays unticked
        assertNotEquals("javascript:setCheckBoxTrue()", shadowOf(view).getLastLoadedUrl());

        // Answering yes starts TMService and records both the statistics flag and the end of first
        // start.
        answerConsent(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(TMService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(Boolean.TRUE, prefs.getBoolean("networkStatSet"));
        assertEquals(Boolean.FALSE, prefs.getBoolean("FIRST_START"));
        client.onPageFinished(view, DATA_COLLECTION);
        // After consent, finishing the data collection page ticks its checkbox.
        assertEquals("javascript:setCheckBoxTrue()", shadowOf(view).getLastLoadedUrl());

        ((JavaScriptInterface) shadowOf(view).getJavascriptInterface("Android")).setNetworkStat(false);
        assertEquals(TMService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(Boolean.FALSE, prefs.getBoolean("networkStat"));
    }

    @Test
    public void firstStartConsentNoStopsMonitoring() throws Exception {
        MainActivity activity = start();
        // Answering no stops TMService, starts nothing and ends first start with statistics off.
        answerConsent(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(TMService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals(Boolean.FALSE, prefs.getBoolean("networkStat"));
        assertEquals(Boolean.FALSE, prefs.getBoolean("FIRST_START"));
    }

    private MainActivity start() {
        // setup() runs the activity to its resumed, visible state; idle runs what that posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Logs in on the stub's login page and reports it through the bridge, as the success page does. */
    private MainActivity home() throws Exception {
        MainActivity activity = start();
        logIn(activity, WS + "/oam/server/authentication", ("username=" + server.userName + "&password=" + server.password).getBytes("UTF-8"));
        // The first menu entry is cached once the home screen has loaded its menu from the stub.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return VodafoneApplication.getInstance().getCachedMenu(0) != null;
            }
        });
        return activity;
    }

    private void logIn(MainActivity activity, String action, byte[] form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(action).openConnection();
        // Redirects stay unfollowed so the 302 and its Location header can be checked.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.getOutputStream().write(form);
        assertEquals(302, conn.getResponseCode());
        // The stub must redirect to its success address, which shows the form was accepted.
        assertEquals(StubServer.SUCCESS_URL, conn.getHeaderField("Location"));
        // The session cookie goes to CookieManager so the app's later stub requests carry it.
        CookieManager.getInstance().setCookie(WS, conn.getHeaderField("Set-Cookie"));
        WebView page = loginWebView(activity);
        ((JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android")).loginSuccess(server.userName, server.password);
        idle();
    }

    private void answerConsent(MainActivity activity, int button) {
        // The latest dialog must be the statistics consent prompt before a button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.stat_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    private static WebView loginWebView(MainActivity activity) {
        return (WebView) activity.findViewById(R.id.webViewLogin);
    }

    private static WebView menuWebView() {
        // The first child of the first cached menu view is the WebView that menu pages load in.
        return (WebView) VodafoneApplication.getInstance().getCachedMenu(0).getChildAt(0);
    }

    private static void assertStarted(Intent intent, String action, String data) {
        // Both the action and the data URI must match, so ACTION_VIEW for a tel link would fail
        // the check.
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background tasks answer from the stub on their own threads; their results come through the main looper. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms, about ten seconds; each round idles after sleeping so
        // posted results get delivered.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more after the loop, so a condition that never held fails here.
        assertTrue(condition.call());
    }

    /** A GSM SMS-DELIVER PDU from +36701234567 with a 7-bit text body. */
    private static byte[] smsDeliverPdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The header is written as given; its last byte is the text length, which in 7-bit coding
        // is the number of characters.
        int[] head = {0x00, 0x04, 0x0B, 0x91, 0x63, 0x07, 0x21, 0x43, 0x65, 0xF7, 0x00, 0x00, 0x52, 0x21, 0x71, 0x40, 0x00, 0x00, 0x00, text.length()};
        for (int b : head) pdu.write(b);
        // Packs 7-bit characters: each character's low 7 bits go above the pending bits, and each
        // full byte is written. For "ab", 0x61 leaves 7 bits, then 0x62 << 7 gives 0x3161 with 14
        // bits, so 0x61 is written and 0x31 remains with 6 bits.
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // Leftover bits are written as a final partly filled byte, so "ab" ends as 0x61 0x31.
        if (bits > 0) pdu.write(acc & 0xFF);
        return pdu.toByteArray();
    }
}
