package hu.obratix.android.vodafone.application;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import hu.obratix.android.vodafone.fragment.HomeFragment;
import hu.obratix.android.vodafone.model.MenuItem;
import hu.obratix.android.vodafone.widget.MyWebView;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application singleton: preferences, the cached menu web views (id 0 is the shared one that shows
 * every menu entry), the back stack of shown views, and the session cookies shared with the app's own
 * HTTP requests.
 */
public class VodafoneApplication extends Application {

	public static String URL_NEW_WS_BASE = "https://www.operator.example/";
	public static String URL_NEW_WS_BASE_M = "https://m.operator.example/";

	public static final String ACTION_UPDATE_MENU = "hu.obratix.adnroid.vodafone.UPDATE_MENU";
	public static final String EXTRA_MENU_ID = "menuId";

	private static VodafoneApplication instance;

	private Preferences mPreferences;
	private SparseArray<MyWebView> mCachedMenus = new SparseArray<MyWebView>();
	private ArrayList<String> mBackStack = new ArrayList<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mPreferences = new Preferences(this);
		if (mPreferences.getBoolean("FIRST_START") == null) {
			Log.d("ucApplication", "VodafoneApplication/onCreate: first start");
			mPreferences.setBoolean("FIRST_START", true);
		}
		CookieSyncManager.createInstance(this);
	}

	public static VodafoneApplication getInstance() {
		return instance;
	}

	public Preferences getPreferences() {
		return mPreferences;
	}

	public boolean isDebugMode() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * True from a login until the next logout.
	 */
	public boolean isUserLoggedIn() {
		return mPreferences.getLongValue("sso_token_last_auth") > 0;
	}

	/**
	 * Ends the session: the web cookies, the user's cached views and the login stamp go.
	 */
	public void logout() {
		Log.d("ucApplication", "VodafoneApplication/logout");
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().flush();
		mCachedMenus.clear();
		mPreferences.setLongValue("sso_token_last_auth", 0);
	}

	public void clearBackStack() {
		mBackStack.clear();
	}

	public void addToBackStack(String tag) {
		mBackStack.add(tag);
	}

	public MyWebView getCachedMenu(int menuId) {
		return mCachedMenus.get(menuId);
	}

	/**
	 * Creates the shared menu view (id 0) for the fragment, or hands the existing one to it.
	 */
	public void loadCachedMenu(HomeFragment fragment) {
		MyWebView myWebView = mCachedMenus.get(0);
		if (myWebView == null) {
			Log.d("ucApplication", "VodafoneApplication/loadCachedMenu: new view");
			myWebView = new MyWebView(fragment.getActivity());
			myWebView.initWebView(fragment, true, 0);
			myWebView.setMenuId(0);
			mCachedMenus.put(0, myWebView);
		} else {
			myWebView.refreshWebViewClientFragment(fragment);
		}
	}

	public Iterable<MyWebView> getUserActualCachedMenuList() {
		ArrayList<MyWebView> list = new ArrayList<MyWebView>();
		for (int i = 0; i < mCachedMenus.size(); i++)
			list.add(mCachedMenus.valueAt(i));
		return list;
	}

	/**
	 * Lets the app's own HttpURLConnection requests carry the cookies the web pages got, and keeps
	 * the cookies their answers set.
	 */
	public void setCookieManager(String domain) {
		Log.d("ucApplication", "VodafoneApplication/setCookieManager: domain: " + domain);
		CookieManager.getInstance().setAcceptCookie(true);
		if (!(CookieHandler.getDefault() instanceof WebViewCookieHandler))
			CookieHandler.setDefault(new WebViewCookieHandler());
	}

	/**
	 * Tells the home screen that the cached view of the menu entry has loaded.
	 */
	public void updateMenu(int menuId) {
		Log.d("ucApplication", "VodafoneApplication/updateMenu: " + menuId);
		Intent intent = new Intent(ACTION_UPDATE_MENU);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_MENU_ID, menuId);
		sendBroadcast(intent);
	}

	/**
	 * The old fixed menu: 1 is the profile page shown after login, 17 the bills page that documents are
	 * downloaded from.
	 */
	public static MenuItem getMenuById(int id) {
		switch (id) {
			case 1:
				return new MenuItem(1, URL_NEW_WS_BASE + "szolgaltatas/Profilom");
			case 17:
				return new MenuItem(17, URL_NEW_WS_BASE + "szolgaltatas/Szamlaim");
			default:
				return null;
		}
	}

	private static class WebViewCookieHandler extends CookieHandler {

		@Override
		public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			String cookie = CookieManager.getInstance().getCookie(uri.toString());
			if (cookie != null && cookie.length() > 0)
				headers.put("Cookie", Collections.singletonList(cookie));
			return headers;
		}

		@Override
		public void put(URI uri, Map<String, List<String>> responseHeaders) {
			for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					for (String cookie : header.getValue())
						CookieManager.getInstance().setCookie(uri.toString(), cookie);
				}
			}
		}
	}
}
