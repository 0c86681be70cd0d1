/*
 * Tests the home screen through login, the drawer menu, logout, subscriber switching and the
 * survey invite. Each test builds MainActivity through login, which waits for the login type,
 * posts the form, stores the cookie, calls the bridge and then polls until the home fragment has
 * loaded a page and filled the header. Checks read the drawer list through its adapter, the header
 * TextViews, the WebView shadow's last URL and the stub's request log. waitFor polls in real time
 * while idling the main looper, whereas idleFor moves the looper clock for delays posted there.
 * tearDown destroys the activity before it stops the stub.
 */
package hu.obratix.android.vodafone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hu.obratix.android.vodafone.adapter.NewMenuAdapter;
import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.fragment.HomeFragment;
import hu.obratix.android.vodafone.fragment.LoginFragment;
import hu.obratix.android.vodafone.model.TNPSSurveyStats;
import hu.obratix.android.vodafone.service.TNPSSurveyStatStorage;
import hu.obratix.android.vodafone.ui.MainActivity;
import hu.obratix.android.vodafone.ui.SurveyActivity;
import hu.obratix.android.vodafone.ui.TNPSSurveyInviteActivity;
import hu.obratix.android.vodafone.util.JavaScriptInterface;
import hu.obratix.android.vodafone.util.newLogin.NewLoginManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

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

/**
 * The home screen after a login against the in-process stub (stubs/stub/StubServer).
 * Stub state used: loginType ("hybris"/"legacy"), userName/password, menuFile = stubs/menu.json, emptyMenu, subscribersDown,
 * the two subscribers (36701234567 "Saját" selected, 36709876543 "Anya"), refuseSwitch, surveyUrl; the
 * requests it records. The login is done as the page would: the form post to the stub, its session cookie
 * put into CookieManager, then the "Android" bridge's loginSuccess.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

	private static final String WS = StubServer.WS;
	/**
	 * Static so that the static helper requested can read the request log; setup replaces it in
	 * each test.
	 */
	private static StubServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void startStub() throws Exception {
		server = StubServer.start();
		// the last survey long ago and enough starts: an invite is allowed unless a test says otherwise
		stats(40, 20, 0);
	}

	@After
	public void tearDown() {
		// The activity is destroyed first, while the stub is still up.
		closeActivity();
		controller = null;
		server.stop();
	}

	private void closeActivity() {
		// Null when no activity was built or a test closed it and cleared the field, so it is not
		// destroyed twice.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void menuFetchedDrawerAndBarFillFirstEntryLoaded() throws Exception {
		HomeFragment home = login();

		assertTrue(requested("GET", "www.operator.example", "/delegate/occ/mobile/hu/menuV1"));
		assertEquals("Be\u00e1ll\u00edt\u00e1sok", text(R.id.menuTextSettings));
		assertEquals("S\u00fag\u00f3", text(R.id.menuTextHelp));
		assertEquals("Kil\u00e9p\u00e9s", text(R.id.menuTextLogout));
		assertNotNull(((ImageView) activity.findViewById(R.id.menu1_image)).getDrawable());

		NewMenuAdapter adapter = adapter();
		assertEquals(4, adapter.getCount());
		assertEquals("Egyenleg", rowLabel(0));
		assertEquals("Sz\u00e1ml\u00e1k", rowLabel(1));
		assertEquals("Tarif\u00e1k", rowLabel(3));
		// Row 2 is not enabled, unlike rows 0, 1 and 3.
		assertFalse(adapter.isEnabled(2));
		assertTrue(highlighted(0));

		// The home's view is the very object the application cached for menu entry 0.
		assertSame(VodafoneApplication.getInstance().getCachedMenu(0), home.getMyWebView());
		assertEquals(WS + "/egyenleg", lastUrl(home));
	}

	@Test
	public void pickSubmenuBackAndHighlightFollowsThePage() throws Exception {
		HomeFragment home = login();
		ListView list = (ListView) activity.findViewById(R.id.menu_list);

		// false opens the drawer without animation, so it is open at once.
		activity.getMenuDrawer().openMenu(false);
		// performItemClick takes a view, a position and an id; here that is row 1 with id 2.
		list.performItemClick(null, 1, 2);
		idle();
		assertEquals(WS + "/szamlak", lastUrl(home));
		assertTrue(highlighted(1));
		assertFalse(highlighted(0));
		// One second of looper time lets the drawer close after the pick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(activity.getMenuDrawer().isMenuVisible());

		// Row 3 opens a submenu, whose list starts with a back row, then a disabled row, then its
		// entries.
		list.performItemClick(null, 3, 7);
		idle();
		assertEquals(4, adapter().getCount());
		assertEquals("Vissza", rowLabel(0));
		assertFalse(adapter().isEnabled(1));
		assertEquals("Mobil tarif\u00e1k", rowLabel(2));

		// the page navigates: the client reports the start, the highlight moves to the matching row
		WebView webView = webView(home);
		shadowOf(webView).getWebViewClient().onPageStarted(webView, WS + "/tarifak/mobil", null);
		idle();
		assertTrue(highlighted(2));
		assertFalse(highlighted(3));

		// The back row returns the list to the top level of four rows.
		list.performItemClick(null, 0, 1001);
		idle();
		assertEquals(4, adapter().getCount());
		assertEquals("Egyenleg", rowLabel(0));
	}

	@Test
	public void barEntryThreeLogsOutLegacyAndHybris() throws Exception {
		for (String type : new String[] { "legacy", "hybris" }) {
			// Chooses which login flow the stub offers; login waits until the app reports that
			// type.
			server.loginType = type;
			HomeFragment home = login();
			assertEquals(type, NewLoginManager.getInstance().getLoginType().name());
			assertEquals("Saj\u00e1t", text(R.id.userNameText));

			activity.findViewById(R.id.menu3_layout).performClick();
			idle();

			assertEquals(WS + "/kilepes", lastUrl(home));
			assertEquals("", text(R.id.userNameText));
			assertEquals(View.GONE, activity.findViewById(R.id.menu_toggle).getVisibility());
			assertEquals("", VodafoneApplication.getInstance().getPreferences().getStringValue("user_login"));
			assertEquals("", VodafoneApplication.getInstance().getPreferences().getStringValue("user_password"));
			assertFalse(VodafoneApplication.getInstance().isUserLoggedIn());
			// The session cookie set at login is gone for the stub's host.
			assertNull(CookieManager.getInstance().getCookie(WS));

			// the next resume of the home screen brings the login page back
			controller.pause().resume();
			idle();
			assertTrue(activity.getActualFragment() instanceof LoginFragment);
			// Closes the activity and clears the controller, so the next round builds a fresh
			// activity and tearDown does not destroy this one again.
			closeActivity();
			controller = null;
		}
	}

	@Test
	public void updateMenuBroadcastSwapsTheViewInAfterThreeSeconds() throws Exception {
		HomeFragment home = login();
		ViewGroup wrapper = (ViewGroup) home.getView().findViewById(R.id.myWebViewWrapper);
		// Empties the wrapper so that the view being added back can be seen.
		home.clearWebViewWrapper();

		VodafoneApplication.getInstance().updateMenu(0);
		idle();
		// These are real sleeps: at 2 s the wrapper is still empty, and by about 3.6 s the cached
		// view is back in it.
		Thread.sleep(2000);
		idle();
		assertEquals(0, wrapper.getChildCount());

		Thread.sleep(1600);
		idle();
		assertEquals(1, wrapper.getChildCount());
		assertSame(VodafoneApplication.getInstance().getCachedMenu(0), wrapper.getChildAt(0));
	}

	@Test
	public void emptyMenuBringsTheLoginFragmentBack() throws Exception {
		server.emptyMenu = true;
		login();
		// With an empty menu, login returns early and the app falls back to the login fragment.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getActualFragment() instanceof LoginFragment;
			}
		});
		assertFalse(requested("GET", "www.operator.example", "/delegate/occ/mobile/selector/subscribersV1"));
	}

	@Test
	public void tariffFailureStillFillsTheMenuAndLoadsTheFirstEntry() throws Exception {
		// The subscriber list fails, which login tolerates by not waiting for a header name.
		server.subscribersDown = true;
		HomeFragment home = login();
		assertEquals(4, adapter().getCount());
		assertEquals(WS + "/egyenleg", lastUrl(home));
	}

	@Test
	public void headerShowsSubscriberPickRenameRefuseAndChangeNickName() throws Exception {
		final HomeFragment home = login();
		assertEquals("Saj\u00e1t", text(R.id.userNameText));
		assertEquals("36701234567 Plusz M", text(R.id.tariffText));

		// another page first, so the reload after the switch shows
		((ListView) activity.findViewById(R.id.menu_list)).performItemClick(null, 1, 2);
		idle();
		ListView tariffs = (ListView) activity.findViewById(R.id.tariffListView);
		assertEquals(2, tariffs.getAdapter().getCount());
		// Position 1 is the second subscriber; the switch sends a PUT to both hosts, and the
		// header follows it.
		tariffs.performItemClick(null, 1, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Anya".equals(text(R.id.userNameText));
			}
		});
		assertTrue(requested("PUT", "m.operator.example", "/delegate/occ/mobile/selector/set/selectedV1"));
		assertTrue(requested("PUT", "www.operator.example", "/delegate/occ/mobile/selector/set/selectedV1"));
		assertEquals("36709876543 Alap S", text(R.id.tariffText));
		assertEquals(WS + "/egyenleg", lastUrl(home));

		// rename the selected one
		tariffs.getOnItemLongClickListener().onItemLongClick(tariffs, null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Apa");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Apa".equals(text(R.id.userNameText));
			}
		});
		assertEquals("Apa", server.subscribers.get(1).nickname);

		// the stub refuses the switch back: the header stays
		server.refuseSwitch = true;
		// Cleared so that the checks below see only the requests made after the refused switch.
		server.requests.clear();
		tariffs.performItemClick(null, 0, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return requested("PUT", "m.operator.example", "/delegate/occ/mobile/selector/set/selectedV1");
			}
		});
		// Gives any follow-up to the refused PUT 300 ms to arrive and be handled before the header
		// and the request log are checked.
		Thread.sleep(300);
		idle();
		assertEquals("Apa", text(R.id.userNameText));
		assertFalse(requested("GET", "www.operator.example", "/delegate/occ/mobile/selector/subscribersV1"));

		// the web page renamed it: its action=ChangeNickName page refreshes the header
		server.subscribers.get(1).nickname = "Papa";
		WebView webView = webView(home);
		// The page-finished event for a ChangeNickName URL makes the app fetch the header data
		// again, so the nickname changed only on the stub appears.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, WS + "/beallitasok?action=ChangeNickName");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Papa".equals(text(R.id.userNameText));
			}
		});
	}

	@Test
	public void surveyInviteAfterFiveSecondsAcceptOpensSurvey() throws Exception {
		login();
		waitForSurveyUrlFetch();
		assertNull(shadowOf(activity).peekNextStartedActivity());
		// The invite is posted with a delay on the main looper that lies between 4.9 and 5.1 s of
		// looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(shadowOf(activity).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		Intent invite = shadowOf(activity).getNextStartedActivity();
		assertEquals(TNPSSurveyInviteActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals(WS + "/survey", invite.getStringExtra("surveyURL"));
		// Showing the invite counts it in the stored stats.
		assertEquals(1, storage().getSurveyStats().getNumberOfDisplayedSurveyInvites());

		TNPSSurveyInviteActivity inviteActivity = Robolectric.buildActivity(TNPSSurveyInviteActivity.class, invite).setup().get();
		inviteActivity.findViewById(R.id.btnTNPSSurveyInviteAccept).performClick();
		// Accepting finishes the invite activity, starts the survey activity, counts one displayed
		// survey and stamps its time.
		assertTrue(inviteActivity.isFinishing());
		Intent survey = shadowOf(inviteActivity).getNextStartedActivity();
		assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
		TNPSSurveyStats stats = storage().getSurveyStats();
		assertEquals(1, stats.getNumberOfDisplayedSurveys());
		assertTrue(System.currentTimeMillis() - stats.getSurveyLastDisplayed().getTime() < 60000);

		SurveyActivity surveyActivity = Robolectric.buildActivity(SurveyActivity.class, survey).setup().get();
		assertEquals(WS + "/survey", shadowOf((WebView) surveyActivity.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void noInviteAfterARecentSurveyOrWithoutSurveyUrl() throws Exception {
		// A survey one day ago blocks the invite before the survey URL is even fetched.
		stats(1, 20, 0);
		login();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertFalse(requested("GET", "www.operator.example", "/tnps-survey.txt"));
		closeActivity();

		stats(40, 20, 0);
		// An empty survey URL from the stub also blocks the invite, and nothing is counted.
		server.surveyUrl = "";
		login();
		waitForSurveyUrlFetch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertEquals(0, storage().getSurveyStats().getNumberOfDisplayedSurveyInvites());
	}

	// --- helpers ---

	/** Starts MainActivity, logs in as the page would, and waits for the first menu page. */
	private HomeFragment login() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the app has taken the stub's login type, so the flow under test is
				// the one set in server.loginType.
				return NewLoginManager.getInstance().getLoginType().name().equals(server.loginType);
			}
		});

		HttpURLConnection conn = (HttpURLConnection) new URL(WS + "/oam/server/authentication").openConnection();
		// Redirects are off so that the 302 itself, with its Set-Cookie, is read.
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(("username=" + server.userName + "&password=" + server.password).getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(302, conn.getResponseCode());
		// The stub's session cookie goes into the WebView cookie store, where the page would have
		// left it.
		CookieManager.getInstance().setCookie(WS, conn.getHeaderField("Set-Cookie"));

		// The bridge is built directly here instead of being fetched from the WebView.
		new JavaScriptInterface(activity, null).loginSuccess(server.userName, server.password);
		// An empty menu never reaches the home page, so only one idle is run and null is returned.
		if (server.emptyMenu) {
			idle();
			return null;
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				HomeFragment home = home();
				// Ready when the home fragment has its web view, that view has loaded a URL and
				// the header shows a name; the name check is skipped while the subscriber list is
				// down.
				return home != null && home.getMyWebView() != null && lastUrl(home) != null
						&& (server.subscribersDown || text(R.id.userNameText).length() > 0);
			}
		});
		return home();
	}

	private HomeFragment home() {
		// Null until the home fragment has been added under this tag.
		return (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("homeFragment");
	}

	private void waitForSurveyUrlFetch() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return requested("GET", "www.operator.example", "/tnps-survey.txt");
			}
		});
		// After the request is seen, 300 ms and an idle let the app handle the reply.
		Thread.sleep(300);
		idle();
	}

	private static void stats(int daysSinceSurvey, int starts, int invites) {
		TNPSSurveyStats stats = new TNPSSurveyStats();
		stats.setNumberOfApplicationStarts(starts);
		stats.setNumberOfDisplayedSurveyInvites(invites);
		// The long literal keeps the product from overflowing: 40 days in int arithmetic would be
		// 3,456,000,000, which is above the int maximum.
		stats.setSurveyLastDisplayed(new Date(System.currentTimeMillis() - daysSinceSurvey * 86400000L));
		storage().persistSurveyStats(stats);
	}

	private static TNPSSurveyStatStorage storage() {
		// A new storage object each call, reading and writing the stats persisted for the
		// application.
		return new TNPSSurveyStatStorage(RuntimeEnvironment.getApplication());
	}

	private NewMenuAdapter adapter() {
		return (NewMenuAdapter) ((ListView) activity.findViewById(R.id.menu_list)).getAdapter();
	}

	private String rowLabel(int position) {
		return ((TextView) row(position).findViewById(R.id.menuItem_label)).getText().toString();
	}

	private boolean highlighted(int position) {
		return row(position).findViewById(R.id.menu_parent).isActivated();
	}

	private View row(int position) {
		ListView list = (ListView) activity.findViewById(R.id.menu_list);
		// A null convertView makes the adapter build a fresh row, so its label and activated state
		// come from the adapter's current data rather than from what is on screen.
		return adapter().getView(position, null, list);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static WebView webView(HomeFragment home) {
		// The home's view is a container whose first child is the WebView.
		return (WebView) home.getMyWebView().getChildAt(0);
	}

	private static String lastUrl(HomeFragment home) {
		return shadowOf(webView(home)).getLastLoadedUrl();
	}

	private static boolean requested(String method, String host, String path) {
		for (StubServer.Request r : server.requests) {
			// The path is matched as a prefix, so query strings do not matter.
			if (r.method.equals(method) && r.host.equals(host) && r.path.startsWith(path)) {
				return true;
			}
		}
		return false;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Idles before each check so posted work runs first, and gives up after 20 s of wall time.
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}
}
