/*
 * Drives MainActivity under Robolectric against a local StubServer that is started fresh for each
 * test. setUp puts the stub in legacy login mode and resets the NewLoginManager singleton, so
 * every test begins from the same login state; tearDown runs the remaining lifecycle before
 * stopping the server. Tests build the activity through start(), which also drains the main
 * looper, and loginToHome() adds a real HTTP login at the stub followed by a bridge call from a
 * background thread. The stub answers the app's background requests on other threads, so waitUntil
 * polls a condition while idling the main looper, for up to twenty seconds.
 */
package hu.obratix.android.vodafone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.application.Preferences;
import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.fragment.HomeFragment;
import hu.obratix.android.vodafone.fragment.LoginFragment;
import hu.obratix.android.vodafone.fragment.TariffFragment;
import hu.obratix.android.vodafone.service.VodafoneOpenSSO;
import hu.obratix.android.vodafone.util.JavaScriptInterface;
import hu.obratix.android.vodafone.util.newLogin.LoginType;
import hu.obratix.android.vodafone.util.newLogin.NewLoginManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

/** Start, login, session expiry, dialogs, back key, header and tariff screen, through MainActivity against the stub. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Started in setUp; tests read and change its public fields (loginType, userName, password,
	 * subscribers) to steer the app's requests and to check what the app sent.
	 */
	private StubServer server;
	/**
	 * Set by start(); kept so tearDown can pause, stop and destroy the activity, and so tests can
	 * pause and resume the same instance.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		server.loginType = "legacy";
		// The manager is a process-wide singleton, so a hybris setup from an earlier test would
		// otherwise decide how the next test logs in.
		NewLoginManager.getInstance().setLoginUrls(LoginType.legacy, null, null, null, null,
				new NewLoginManager.PartialRequest(null, null, null));
	}

	@After
	public void tearDown() {
		// Stays null when a test fails or ends before start() runs.
		if (controller != null)
			controller.pause().stop().destroy();
		if (server != null)
			server.stop();
	}

	@Test
	public void startShowsSplashThenLoginPage() {
		MainActivity activity = start();
		assertTrue(activity.getActualFragment() instanceof LoginFragment);
		assertSame(activity.getActualFragment(), activity.getSupportFragmentManager().findFragmentByTag("loginFragment"));
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("newMenuFragment"));
		assertEquals(View.GONE, activity.findViewById(R.id.menu_toggle).getVisibility());
		// Right after start the splash still covers the screen, and the login WebView stays
		// INVISIBLE until its first page finishes.
		assertTrue(activity.isSplashScreenVisible());
		assertEquals(Boolean.TRUE, prefs().getBoolean("FIRST_START"));

		WebView login = activity.findViewById(R.id.webViewLogin);
		String url = shadowOf(login).getLastLoadedUrl();
		assertEquals(VodafoneOpenSSO.URL_LOGIN_BASE + "?p_p_id=OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet&p_p_url_type=1", url);
		assertEquals(View.INVISIBLE, login.getVisibility());

		// Robolectric's WebView loads nothing, so the finish callback is fired by hand with the
		// loaded URL; that callback is what hides the splash and shows the page.
		shadowOf(login).getWebViewClient().onPageFinished(login, url);
		assertFalse(activity.isSplashScreenVisible());
		assertEquals(View.GONE, activity.findViewById(R.id.splashBg).getVisibility());
		assertEquals(View.VISIBLE, login.getVisibility());
	}

	@Test
	public void loginThroughBridgeShowsHomeWithSubscriber() throws Exception {
		// Taken before login so the check below proves the auth time was written during this test
		// and was not left over from an earlier one.
		long before = System.currentTimeMillis();
		MainActivity activity = loginToHome();
		assertSame(activity.getActualFragment(), activity.getSupportFragmentManager().findFragmentByTag("homeFragment"));
		assertEquals(server.userName, prefs().getStringValue("user_login"));
		assertEquals(server.password, prefs().getStringValue("user_password"));
		assertTrue(prefs().getLongValue("sso_token_last_auth") >= before);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_toggle).getVisibility());

		// the selected subscriber is in the header; the first entry opens in the shared view
		StubServer.Subscriber selected = server.subscribers.get(0);
		assertEquals(selected.nickname, ((TextView) activity.findViewById(R.id.userNameText)).getText().toString());
		assertEquals(selected.msisdn + " " + selected.pricePlanName, ((TextView) activity.findViewById(R.id.tariffText)).getText().toString());
		// getCachedMenu(0) holds the view of the first menu entry, and its first child is the
		// WebView that is reused for menu pages.
		WebView shared = (WebView) VodafoneApplication.getInstance().getCachedMenu(0).getChildAt(0);
		assertEquals("https://www.operator.example/egyenleg", shadowOf(shared).getLastLoadedUrl());
	}

	@Test
	public void tariffListRenamesAndSwitchesSubscriber() throws Exception {
		MainActivity activity = loginToHome();
		final TextView userName = activity.findViewById(R.id.userNameText);
		activity.findViewById(R.id.tariffLayout).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tariffListLayout).getVisibility());
		ListView list = activity.findViewById(R.id.tariffListView);

		// A long press on the first row opens the rename dialog; the listener needs no real row
		// view, so null and id 0 are enough.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("\u00c9n");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The rename goes to the stub and back on a background thread, so the header is polled;
		// the stub's stored nickname is checked afterwards.
		waitUntil(() -> "\u00c9n".equals(userName.getText().toString()));
		assertEquals("\u00c9n", server.subscribers.get(0).nickname);

		WebView shared = (WebView) VodafoneApplication.getInstance().getCachedMenu(0).getChildAt(0);
		// Another page is loaded first, so the last check can only pass if switching the
		// subscriber reloads the first entry's page.
		shared.loadUrl("https://www.operator.example/szamlak");
		// Position 1 selects the second subscriber, whose nickname at the stub is expected to be
		// "Anya".
		list.performItemClick(null, 1, 1);
		waitUntil(() -> "Anya".equals(userName.getText().toString()));
		assertTrue(server.subscribers.get(1).selected);
		assertEquals(View.GONE, activity.findViewById(R.id.tariffListLayout).getVisibility());
		// the page of the first entry is loaded again for the new subscriber
		waitUntil(() -> "https://www.operator.example/egyenleg".equals(shadowOf(shared).getLastLoadedUrl()));
	}

	@Test
	public void sessionOlderThan30MinutesGoesToLoginOnResume() throws Exception {
		MainActivity activity = loginToHome();
		// The stored stamp is moved back 31 × 60 × 1000 = 1,860,000 ms, one minute past the
		// 30-minute limit, so the age check on resume must treat the session as expired.
		prefs().setLongValue("sso_token_last_auth", System.currentTimeMillis() - 31 * 60 * 1000);
		// Pause then resume runs the activity's resume logic, where the session age is checked.
		controller.pause().resume();
		idle();
		assertTrue(activity.getActualFragment() instanceof LoginFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.menu_toggle).getVisibility());
	}

	@Test
	public void noConnectionShowsDialog1AndAResumeOnlineLoadsTheLoginPage() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network info is kept so it can be put back later; a null active network makes
		// the app see no connection.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = start();
		assertDialog(R.string.alert_dlg_nointernet_title);

		shadowOf(cm).setActiveNetworkInfo(online);
		// With the network restored, a resume alone must load the login page, without a new
		// activity being built.
		controller.pause().resume();
		idle();
		WebView login = activity.findViewById(R.id.webViewLogin);
		String url = shadowOf(login).getLastLoadedUrl();
		assertEquals(VodafoneOpenSSO.URL_LOGIN_BASE + "?p_p_id=OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet&p_p_url_type=1", url);
		shadowOf(login).getWebViewClient().onPageFinished(login, url);
		assertFalse(activity.isSplashScreenVisible());
	}

	@Test
	public void loginRequestThatCannotBeBuiltShowsDialog4() {
		// hybris autologin, but the service gave no redirect URLs (and fails now)
		server.loginType = "unknown";
		// Hybris autologin with null partial request URLs, together with the saved credentials
		// below, makes the app attempt a login request it cannot build.
		NewLoginManager.getInstance().setLoginUrls(LoginType.hybris, StubServer.WS + "/belepes",
				StubServer.WS + "/oam/server/authentication", "username", "password", new NewLoginManager.PartialRequest(null, null, null));
		prefs().setStringValue("user_login", server.userName);
		prefs().setStringValue("user_password", server.password);
		start();
		assertDialog(R.string.unable_to_communicate_title);
	}

	@Test
	public void backWalksWebHistory() {
		MainActivity activity = start();
		WebView login = activity.findViewById(R.id.webViewLogin);
		// The login view reports web history, so back must step back in it and must not finish the
		// activity.
		shadowOf(login).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(login).getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void loginPageIsLoadedAgainOnResumeAfterAnotherPageStarted() {
		MainActivity activity = start();
		WebView login = activity.findViewById(R.id.webViewLogin);
		String url = shadowOf(login).getLastLoadedUrl();
		String other = StubServer.WS + "/regisztracio";
		// A different page starting in the login view is what makes the next resume load the login
		// URL again.
		login.loadUrl(other);
		shadowOf(login).getWebViewClient().onPageStarted(login, other, null);
		controller.pause().resume();
		idle();
		// After the resume the last loaded URL is the original login URL and no longer the other
		// page.
		assertEquals(url, shadowOf(login).getLastLoadedUrl());
	}

	@Test
	public void headerTitleLogoAndPromoAtLeast5Seconds() throws Exception {
		MainActivity activity = start();
		WebView login = activity.findViewById(R.id.webViewLogin);
		WebViewClient client = shadowOf(login).getWebViewClient();
		String base = VodafoneOpenSSO.URL_LOGIN_BASE + "?p_p_id=OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet";
		// The base URL lacks the url_type parameter; finishing it asks the page for its title
		// through evaluateJavascript.
		client.onPageFinished(login, base);
		// The script result arrives JSON-encoded, with quotes, and the header shows it without
		// them.
		shadowOf(login).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Bejelentkez\u00e9s\"");
		assertEquals("Bejelentkez\u00e9s", ((TextView) activity.findViewById(R.id.loginTitleTv)).getText().toString());
		// A "null" result makes the header fall back to its default title.
		shadowOf(login).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
		assertEquals("Bel\u00e9p\u00e9s", ((TextView) activity.findViewById(R.id.loginTitleTv)).getText().toString());

		// the autologin page shows the promo and hides the logo; the answer asks to hide the promo at once
		client.onPageStarted(login, base + "&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_login-action=login", null);
		idle();
		View promo = activity.findViewById(R.id.promoScreen);
		assertEquals(View.VISIBLE, promo.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.vodaLogoReal).getVisibility());
		// Taken as soon as the promo is visible, so the elapsed time at the end measures how long
		// it stayed up.
		long shown = System.currentTimeMillis();
		client.onPageFinished(login, base + "&_OpenSSOLoginPortlet_WAR_OpenSSOLoginPortlet_login-render=login");
		idle();
		assertEquals(View.VISIBLE, promo.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.vodaLogoReal).getVisibility());
		waitUntil(() -> promo.getVisibility() == View.GONE);
		// The finished page asked for the promo to go, yet it stays up until at least 5000 ms
		// after it was shown.
		assertTrue(System.currentTimeMillis() - shown >= 5000);
	}

	@Test
	public void tariffScreenInflates() {
		MainActivity activity = start();
		// The tariff fragment is put in directly, without logging in, to check only that its
		// layout inflates.
		activity.replaceFragment("tariffFragment", new TariffFragment());
		idle();
		assertTrue(activity.getActualFragment() instanceof TariffFragment);
		assertNotNull(activity.getActualFragment().getView());
	}

	private MainActivity start() {
		// setup() runs create, start, resume and makes the activity visible; the idle below runs
		// the tasks those steps posted.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	/** Logs in at the stub as the page does, then the success page calls the bridge on its own thread. */
	private MainActivity loginToHome() throws Exception {
		final MainActivity activity = start();
		// Redirects are not followed, so the stub's 302 and its session cookie are seen by the
		// test itself.
		HttpURLConnection post = post(StubServer.WS + "/oam/server/authentication",
				"username=" + server.userName + "&password=" + server.password);
		assertEquals(302, post.getResponseCode());
		// The session cookie is handed to CookieManager so the app's later requests to the stub
		// carry it, as they would after a real page login.
		CookieManager.getInstance().setCookie(StubServer.WS, post.getHeaderField("Set-Cookie"));

		WebView login = activity.findViewById(R.id.webViewLogin);
		final JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(login).getJavascriptInterface("Android");
		// Pages call the bridge off the main thread, so the call runs on its own thread; join
		// waits only for the call itself, and the UI work it posts is awaited below.
		Thread page = new Thread(() -> bridge.loginSuccess(server.userName, server.password));
		page.start();
		page.join();
		waitUntil(() -> activity.getActualFragment() instanceof HomeFragment);
		// the home screen has loaded once menu and subscribers are in (they come with the page's session cookie)
		final TextView userName = activity.findViewById(R.id.userNameText);
		// A non-empty name in the header means the subscriber list has arrived from the stub.
		waitUntil(() -> userName.getText().length() > 0);
		return activity;
	}

	private static HttpURLConnection post(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Kept off so the caller can read the 302 and its Set-Cookie header directly.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// The body is sent as UTF-8 and the stream is closed by the try block; the caller's
		// getResponseCode() completes the exchange.
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return conn;
	}

	private static void assertDialog(int title) {
		// Checks the most recent dialog Robolectric recorded: it must exist, be showing and carry
		// the given title resource.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(dialog).getTitle().toString());
	}

	private static Preferences prefs() {
		// The application's single Preferences instance, which the app and the tests share.
		return VodafoneApplication.getInstance().getPreferences();
	}

	private static void idle() {
		// Runs every task queued on the main looper, including results posted from background
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 20000 ms from the first call; fail() throws, which ends the loop on
		// timeout.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling before each check delivers results that background threads have posted since
			// the last round.
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// A short sleep gives the stub and the app's worker threads time to post their
			// results.
			Thread.sleep(20);
		}
	}
}
