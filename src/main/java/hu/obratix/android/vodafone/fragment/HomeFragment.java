/*
 * Shows web content for the selected menu entry inside a wrapper frame, and sends the user to the
 * login fragment when the stored SSO auth time is older than the renewal window. onCreateView
 * inflates the layout, takes the back and menu bars from the activity, asks the fragment tagged
 * "newMenuFragment" to load its data, and runs the survey start logic once per fragment instance.
 * onStart and onStop pair the menu update receiver, while onResume and onPause drive cookie
 * syncing. loadMenu checks token age and connectivity, then attaches the shared cached web view
 * with id 0 and loads the item's URL. changeWebViewAfterUpdate swaps in a newly cached view after
 * a delay.
 */
package hu.obratix.android.vodafone.fragment;

import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.application.Preferences;
import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.model.EMenuType;
import hu.obratix.android.vodafone.model.NewMenuItem;
import hu.obratix.android.vodafone.receiver.MenuUpdateReceiver;
import hu.obratix.android.vodafone.service.TNPSSurvey;
import hu.obratix.android.vodafone.util.CommonUtils;
import hu.obratix.android.vodafone.widget.MyWebView;

import java.util.Date;

public class HomeFragment extends MainFragment{
	private ImageView blankVodaLogo;
	private Boolean blankVodaLogoEnabled = true;
	
	/**
	 * Maximum age of the SSO authentication, in milliseconds: 1800 * 1000 = 1,800,000 ms, which is
	 * 30 minutes.
	 */
	protected final static int SSOTOKEN_RENEW_INTERVAL = 1800 * 1000;
	private MyWebView myWebView;
	private Preferences mPrefs;
	private Boolean firstResume = true;
	private NewMenuFragment mNewMenuFragment;
	private LinearLayout btnBackLayer;
	private LinearLayout btnMenuLayer;
	private TNPSSurvey tnpsSurvey;
	private FrameLayout myWebViewWrapper;
	private MenuUpdateReceiver menuUpdateReceiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("ucEmailLogin","HomeFragment/onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Resize mode makes the window shrink when the soft keyboard opens, so the web view's
		// input fields stay visible above it.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		mContent = inflater.inflate(R.layout.fragment_home,null,false);
		
		mainActivity.setMenuVisibility(true);
		btnBackLayer = (LinearLayout) mainActivity.findViewById(R.id.btnBackLayer);
		btnMenuLayer = (LinearLayout) mainActivity.findViewById(R.id.btnMenuLayer);
		
		mPrefs = VodafoneApplication.getInstance().getPreferences();
		
		Log.d("ucEmailLogin","HomeFragment/onCreateView/loadData");
		// Precondition: the activity must already hold a fragment with this tag, because
		// findFragmentByTag returns null otherwise and the loadData call would throw.
		mNewMenuFragment = (NewMenuFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("newMenuFragment");
		mNewMenuFragment.loadData();
		
		myWebViewWrapper = (FrameLayout) mContent.findViewById(R.id.myWebViewWrapper);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		
		// The field survives view recreation, so the application start is counted and the invite
		// considered only once per fragment instance, not on every onCreateView.
		if (tnpsSurvey == null) {
			tnpsSurvey = new TNPSSurvey(getActivity());
			// register application start
			tnpsSurvey.applicationStarted();
			
			Log.d("mDebugTNPS", "Starts: "+tnpsSurvey.getTnpsSurveyStats().getNumberOfApplicationStarts());
			Log.d("mDebugTNPS", "Invites: "+tnpsSurvey.getTnpsSurveyStats().getNumberOfDisplayedSurveyInvites());
			Log.d("mDebugTNPS", "Surveys: "+tnpsSurvey.getTnpsSurveyStats().getNumberOfDisplayedSurveys());
			Log.d("mDebugTNPS", "Last survey: "+tnpsSurvey.getTnpsSurveyStats().getSurveyLastDisplayed());
	
			// When no survey has ever been shown, a display is recorded now, so the stats hold a
			// last-displayed value before the invite check below runs.
			if (tnpsSurvey.getTnpsSurveyStats().getSurveyLastDisplayed() == null)
				tnpsSurvey.surveyDisplayed();
	
			if (tnpsSurvey.canDisplaySurveyInvite()) {
				Log.d("mDebugTNPS", "Starts: "+tnpsSurvey.getTnpsSurveyStats().getNumberOfApplicationStarts());
				Log.d("mDebugTNPS", "Invites: "+tnpsSurvey.getTnpsSurveyStats().getNumberOfDisplayedSurveyInvites());
				Log.d("mDebugTNPS", "Surveys: "+tnpsSurvey.getTnpsSurveyStats().getNumberOfDisplayedSurveys());
				Log.d("mDebugTNPS", "Last survey: "+tnpsSurvey.getTnpsSurveyStats().getSurveyLastDisplayed());
	
				// The invite is scheduled 5000 ms (5 seconds) later rather than shown at once.
				tnpsSurvey.displaySurveyInviteWithDelay(5000);
			}
		}
		
		
		return mContent;
	}
	
	public void setBlankVodaLogoEnabled(Boolean status)
	{
		blankVodaLogoEnabled = status;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("ucEmailLogin","HomeFragment/onStart");
		// A new receiver is created on each start and must be the same instance that onStop
		// unregisters, since Android throws IllegalArgumentException when unregistering a receiver
		// that was never registered.
		menuUpdateReceiver = new MenuUpdateReceiver(this);
		mainActivity.registerReceiver(menuUpdateReceiver, new IntentFilter(VodafoneApplication.ACTION_UPDATE_MENU));
	}
	
	@Override
	public void onStop()
	{
		Log.d("ucEmailLogin","HomeFragment/onStop");
		mainActivity.unregisterReceiver(menuUpdateReceiver);
		super.onStop();
	}


	@Override
	public boolean canGoBack() {
		// Returns false until loadMenu or the update thread has attached a web view.
		return (myWebView != null && myWebView.canGoBack());
	}
	
	public MyWebView getMyWebView()
	{
		Log.d("ucEmailLogin","HomeFragment/getMyWebView");
		return myWebView;
	}
	
	public void setBackBtnVisibility(int visibility)
	{
		// The bar comes from the activity layout in onCreateView, so calling this before that
		// point dereferences null.
		btnBackLayer.setVisibility(visibility);
	}
	
	public void setMenuBtnVisibility(int visibility)
	{
		btnMenuLayer.setVisibility(visibility);
	}
	
	
	@Override
	public void goBack()
	{
		if (myWebView != null)
			myWebView.goBack();
	}

	@Override
	public void onResume() {
		Log.d("ucEmailLogin","HomeFragment/onResume");
		super.onResume();
		// Paired with onPause, which calls sync before stopSync so cookies gathered while visible
		// are written out before the fragment goes to the background.
		CookieSyncManager.getInstance().startSync();
		// When offline, nothing below runs: neither the token check nor the cached menu load.
		if(CommonUtils.isNetworkConnected(mainActivity)){
			Log.d("mDebugNetwork","Error from HomeFragment's onResume()");
		Long ssotoken_last_auth = mPrefs.getLongValue("sso_token_last_auth");
		// Example: with now = 10,000,000 and last auth = 8,000,000, the threshold is 8,200,000,
		// and 8,000,000 < 8,200,000, so the login fragment replaces this one.
		if (ssotoken_last_auth < new Date().getTime() - SSOTOKEN_RENEW_INTERVAL) {
			// The wrapper is emptied before the switch so the cached web view is detached from
			// this fragment's layout.
			clearWebViewWrapper();
			mainActivity.replaceFragment("loginFragment", new LoginFragment());
		} else {
			
			VodafoneApplication.getInstance().loadCachedMenu(this);
			
			if (firstResume)
			{
				firstResume = false;
			}
		}
		}
		
	}

	@Override
	public void onPause() {
		Log.d("ucEmailLogin","HomeFragment/onPause");
		CookieSyncManager.getInstance().sync();
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
	}
	
	public void clearWebViewWrapper()
	{
		myWebViewWrapper.removeAllViews();
	}
	

	public void loadMenu(NewMenuItem selectedMenuItem)
	{
		loadMenu(selectedMenuItem,false);
	}
	
	public void reloadWebView()
	{
		Log.d("ucEmailLogin","HomeFragment/reloadWebView");
		if (mNewMenuFragment != null)
			{
			mNewMenuFragment.reload();
			}
			
		}
	
	public void updateSelection(String url)
	{
		if(mNewMenuFragment!= null)
			mNewMenuFragment.updateSelection(url);
	}
	
	
	/**
	 * Builds a stand-alone menu item with id 0 whose URL is read from default shared preferences
	 * under the key headerName. A missing key yields "" rather than null, so the URL null checks
	 * in loadMenu still pass.
	 */
	public void loadMenu(String headerName)
	{
		Log.d("ucEmailLogin","HomeFragment/loadMenu");
		NewMenuItem menu = new NewMenuItem();
		menu.id = 0;
		menu.label = "";
		menu.type = EMenuType.MENU_ITEM;
		menu.url = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(headerName,"");
		menu.icon = "";
		
		loadMenu(menu, false);
		
	}
	
	public void changeWebViewAfterUpdate(Integer menuId)
	{
		Log.d("ucEmailLogin","HomeFragment/changeWebViewAfterUpdate");
		// The swap runs on a background thread so that its 3-second wait does not block the UI
		// thread.
		new MyUpdateThread(menuId).start();
	}
	
	public class MyUpdateThread extends Thread {
		protected Integer menuId;

		public MyUpdateThread(Integer menuId) {
			super();
			this.menuId = menuId;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(3000);

				// View changes must happen on the UI thread, so the swap is posted to the activity
				// after the sleep.
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MyWebView newMyWebView = VodafoneApplication.getInstance().getCachedMenu(menuId);
						// Replaces the view only when a cached view exists for the id and either
						// no view is shown yet or the shown view belongs to the same menu id.
						if (newMyWebView != null && (myWebView == null || myWebView.getMenuId() == menuId)) {

							try {
								// Skips the swap if the activity is closing or another fragment
								// has replaced this one during the delay.
								if (!mainActivity.isFinishing() && mainActivity.getActualFragment() instanceof HomeFragment) {
									
									myWebViewWrapper.removeAllViews();
									myWebViewWrapper.addView(newMyWebView);
									myWebView = newMyWebView;
									myWebView.setMenuId(menuId);
									// Rebinds the web view's client to this fragment, so callbacks
									// from the swapped-in view reach the current instance.
									myWebView.refreshWebViewClientFragment(HomeFragment.this);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	}
	
	
	public void loadMenu(NewMenuItem selectedMenuItem, Boolean reload)
	{
		Log.d("ucEmailLogin","HomeFragment/loadMenu");
		// Same 30-minute SSO age check as in onResume: an expired token leads to the login
		// fragment instead of loading the item.
		Long ssotoken_last_auth = mPrefs.getLongValue("sso_token_last_auth");
		Log.d("mDebugPortlet","ssotokenlastauth_homefragment: "+ssotoken_last_auth);
		if (ssotoken_last_auth < new Date().getTime() - SSOTOKEN_RENEW_INTERVAL) {
			clearWebViewWrapper();
			mainActivity.replaceFragment("loginFragment", new LoginFragment());
		} else {
			
			
			boolean connectionState = CommonUtils.isNetworkConnected(mainActivity);
			if (!connectionState)
			{
				Log.d("mDebugNetwork","Error from HomeFragment's loadMenu");
				// Dialog code 1 is shown when there is no connection; a connected call clears any
				// dialog still showing.
				mainActivity.showMyDialog(1);
			} 
			else
			{
				mainActivity.clearActualDialog();
				
		
				try {
					// The wrapper is emptied before a view is attached, so it holds at most one
					// web view.
					myWebViewWrapper.removeAllViews();
					MyWebView menuWebView = VodafoneApplication.getInstance().getCachedMenu(selectedMenuItem.id);
					Log.d("mDebugNetworkCachedMenu","cachedMenu: " + menuWebView);
					// the per-menu cached web view is not reused; always go through the default one
					menuWebView = null;
					
					if (menuWebView != null) {
						myWebViewWrapper.addView(menuWebView);
						myWebView = menuWebView;
						myWebView.setMenuId(selectedMenuItem.id);
					
						VodafoneApplication.getInstance().addToBackStack("webView_" + selectedMenuItem.id);
		
						String lastLoadedInHistory = myWebView.getLastLoadedUrl();
						if (selectedMenuItem.url != null && lastLoadedInHistory != null && !lastLoadedInHistory.equals(selectedMenuItem.url)) {
							Log.i("reloadMenu", "voda-back");
							myWebView.loadUrl(selectedMenuItem.url,true);
						}
					} else {
						// The cached view for id 0 is shared by every menu item; the back stack
						// records it as "webView_0".
						menuWebView = VodafoneApplication.getInstance().getCachedMenu(0);
						Log.d("mDebugNetworkCachedMenu","menuWebView: " + menuWebView);
		
						VodafoneApplication.getInstance().addToBackStack("webView_" + 0);
		
						if (selectedMenuItem.url != null) {
							// Called with the domain of the item's URL before the URL is loaded.
							VodafoneApplication.getInstance().setCookieManager(
									CommonUtils.getDomainFromUrl(selectedMenuItem.url));
							menuWebView.loadUrl(selectedMenuItem.url);
						}
						
						if (menuWebView != null)
						{
							// A View can have only one parent, and addView throws
							// IllegalStateException otherwise, so the shared view is detached from
							// any earlier container first.
							ViewGroup parent = (ViewGroup)menuWebView.getParent();
							if (parent != null)
								parent.removeView(menuWebView);
						}
						Log.d("mDebugParent","parent: " + menuWebView.getParent());
						myWebViewWrapper.addView(menuWebView);
						myWebView = menuWebView;
						myWebView.setMenuId(0);
						
						myWebView.loadUrl(selectedMenuItem.url);
						
						myWebView.refreshWebViewClientFragment(this);
						
						
					}
					
					myWebView.refreshWebViewClientFragment(this);
				} catch (Exception e) {
					Log.d("mDebugNetworkCommon","Error from HomeFragment loadMenu()"+e.getLocalizedMessage());
					mainActivity.showMyDialog(4);
					e.printStackTrace();
				}
		    }
		}
	}
	
	
}
