/*
 * Builds the app's single screen. A MenuDrawer overlay wraps the main layout, a header holds the
 * subscriber bar, and a content frame is swapped between the login and home fragments. Subscriber
 * data lives in the shared GetTariffInfo.TARIFFS list. The header and the drawer-style tariff list
 * both read it, and every change refills that list in place and then calls setTariffInfo.
 * Selecting or renaming a subscriber runs an async task. Success triggers refreshTariffInfo, and a
 * failure shows dialog 4. Other components drive the screen through the public methods: splash,
 * promo, menu visibility, dialogs and downloads.
 */
package hu.obratix.android.vodafone.ui;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.simonvt.menudrawer.MenuDrawer;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.fragment.HomeFragment;
import hu.obratix.android.vodafone.fragment.LoginFragment;
import hu.obratix.android.vodafone.fragment.MainFragment;
import hu.obratix.android.vodafone.fragment.NewMenuFragment;
import hu.obratix.android.vodafone.model.Tariff;
import hu.obratix.android.vodafone.service.GetTariffInfo;
import hu.obratix.android.vodafone.service.SaveTariffNameTask;
import hu.obratix.android.vodafone.service.SetSelectedTariffTask;
import hu.obratix.android.vodafone.widget.PromoScreen;

import java.util.ArrayList;

/**
 * The one screen: the drawer (NewMenuFragment, tag "newMenuFragment") and the content frame, which holds
 * the login fragment first and the home fragment (tag "homeFragment") after login. The login bridge
 * (util.JavaScriptInterface) calls onLoginSuccess() when the page reports a successful login.
 */
public class MainActivity extends FragmentActivity {

	private MenuDrawer mMenuDrawer;
	private PromoScreen mPromoScreen;
	private View mSplash;
	private View mMenuToggle;
	private View mLoginTitleLayout;
	private TextView mLoginTitle;
	private View mLogo;
	private View mTariffLayout;
	private TextView mUserNameText;
	private TextView mTariffText;
	private View mTariffListLayout;
	private View mTariffLoaderWrapper;
	private ArrayAdapter<Tariff> mTariffAdapter;
	/**
	 * Only one dialog is tracked at a time. showMyDialog dismisses the previous one before showing
	 * a new one.
	 */
	private AlertDialog mActualDialog;
	/**
	 * Registered on demand by setDownloadBroadcastReceiver. It is unregistered when replaced and
	 * in onDestroy.
	 */
	private BroadcastReceiver mDownloadReceiver;
	/**
	 * Starts true and flips to false on the first triggerSplash call. It never returns to true for
	 * this activity instance.
	 */
	private boolean mSplashVisible = true;
	private boolean mForceFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ucMain", "MainActivity/onCreate");
		super.onCreate(savedInstanceState);

		// The drawer must be attached before content is set. The findViewById calls below work
		// only after both layouts are inflated into it.
		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY);
		mMenuDrawer.setContentView(R.layout.main);
		mMenuDrawer.setMenuView(R.layout.menu_new);

		mSplash = findViewById(R.id.splashBg);
		mPromoScreen = (PromoScreen) findViewById(R.id.promoScreen);
		mPromoScreen.setActivity(this);
		mMenuToggle = findViewById(R.id.menu_toggle);
		mLoginTitleLayout = findViewById(R.id.loginTitleLayout);
		mLoginTitle = (TextView) findViewById(R.id.loginTitleTv);
		mLogo = findViewById(R.id.vodaLogoReal);
		mTariffLayout = findViewById(R.id.tariffLayout);
		mUserNameText = (TextView) findViewById(R.id.userNameText);
		mTariffText = (TextView) findViewById(R.id.tariffText);
		mTariffListLayout = findViewById(R.id.tariffListLayout);
		mTariffLoaderWrapper = findViewById(R.id.tariffLoaderWrapper);

		mMenuToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the tariff list without animation, so the list and the drawer are never
				// open at once.
				closeTariffLayout(false);
				mMenuDrawer.toggleMenu();
			}
		});
		mTariffLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTariffListLayout.getVisibility() == View.VISIBLE) {
					closeTariffLayout(true);
				} else {
					// Opening the tariff list closes the drawer for the same reason.
					mMenuDrawer.closeMenu();
					mTariffListLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// The adapter is backed by the TARIFFS list object itself. That list must be cleared and
		// refilled in place, never reassigned, or the adapter keeps showing the old list.
		mTariffAdapter = new ArrayAdapter<Tariff>(this, R.layout.tariff_listitem, GetTariffInfo.TARIFFS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when one is given and inflates a new one only otherwise.
				View row = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.tariff_listitem, parent, false);
				Tariff tariff = getItem(position);
				((TextView) row.findViewById(R.id.nameText)).setText(tariff.Nickname);
				((TextView) row.findViewById(R.id.numberText)).setText(tariff.msisdn);
				return row;
			}
		};
		ListView tariffListView = (ListView) findViewById(R.id.tariffListView);
		tariffListView.setAdapter(mTariffAdapter);
		tariffListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectTariff(mTariffAdapter.getItem(position));
			}
		});
		tariffListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				renameTariff(mTariffAdapter.getItem(position));
				// Returning true consumes the long press, so the plain click handler does not also
				// select the subscriber.
				return true;
			}
		});

		// After recreation the fragment manager restores the tagged fragments itself. Adding them
		// again here would stack duplicates.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.menu, new NewMenuFragment(), "newMenuFragment")
					.replace(R.id.framgent_frame, new LoginFragment(), "loginFragment")
					.commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses any open dialog so it is not left attached to the destroyed window.
		clearActualDialog();
		if (mDownloadReceiver != null) {
			unregisterReceiver(mDownloadReceiver);
			mDownloadReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Called by the login bridge after a successful login; the bridge runs off the UI thread.
	 */
	public void onLoginSuccess() {
		// The bridge calls in on a background thread, and fragment transactions need the UI
		// thread. The instanceof check makes repeated success reports a no-op once home is
		// showing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("ucMain", "MainActivity/onLoginSuccess");
				if (!isFinishing() && !(getActualFragment() instanceof HomeFragment))
					replaceFragment("homeFragment", new HomeFragment());
			}
		});
	}

	public void replaceFragment(String tag, Fragment fragment) {
		Log.d("ucMain", "MainActivity/replaceFragment: " + tag);
		// commitAllowingStateLoss lets the swap happen even after the state has been saved, for
		// example when a login report arrives while the app is in the background. The swap can
		// then be lost on restore.
		getSupportFragmentManager().beginTransaction().replace(R.id.framgent_frame, fragment, tag)
				.commitAllowingStateLoss();
	}

	public Fragment getActualFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.framgent_frame);
	}

	public MenuDrawer getMenuDrawer() {
		return mMenuDrawer;
	}

	/**
	 * 1: no internet connection, 4: the server could not be reached.
	 */
	public void showMyDialog(int id) {
		Log.d("ucMain", "MainActivity/showMyDialog: " + id);
		int title;
		int message;
		switch (id) {
			case 1:
				title = R.string.alert_dlg_nointernet_title;
				message = R.string.alert_dlg_nointernet_message;
				break;
			case 4:
				title = R.string.unable_to_communicate_title;
				message = R.string.unable_to_communicate_message;
				break;
			default:
				// Any id other than 1 or 4 shows nothing and leaves the current dialog open.
				return;
		}
		clearActualDialog();
		mActualDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	public void clearActualDialog() {
		if (mActualDialog != null && mActualDialog.isShowing())
			mActualDialog.dismiss();
		mActualDialog = null;
	}

	public boolean isSplashScreenVisible() {
		return mSplashVisible;
	}

	/**
	 * Runs after each page load: the splash ends, and without autologin the page is shown.
	 */
	public void triggerSplash(boolean autoLogin) {
		// The splash is hidden only once. The WebView step below runs on every call.
		if (mSplashVisible) {
			Log.d("ucMain", "MainActivity/triggerSplash: autoLogin: " + autoLogin);
			mSplashVisible = false;
			mSplash.setVisibility(View.GONE);
		}
		Fragment fragment = getActualFragment();
		// With autoLogin the WebView stays as it is, so the page is not shown.
		if (!autoLogin && fragment instanceof MainFragment && ((MainFragment) fragment).getWebView() != null)
			((MainFragment) fragment).getWebView().setVisibility(View.VISIBLE);
	}

	public void setPromoScreenVisibility(String visibility) {
		Log.d("ucMain", "MainActivity/setPromoScreenVisibility: " + visibility);
		if ("show".equals(visibility))
			mPromoScreen.showIt();
		else if ("hide".equals(visibility))
			mPromoScreen.hideIt();
	}

	/**
	 * Shows the drawer toggle and the subscriber bar (logged in), or the page title (login).
	 */
	public void setMenuVisibility(boolean visible) {
		mMenuToggle.setVisibility(visible ? View.VISIBLE : View.GONE);
		mTariffLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		mLoginTitleLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
		// Bezel mode allows the drawer to be swiped open from the edge only when logged in. NONE
		// blocks the swipe on the login screen.
		mMenuDrawer.setTouchMode(visible ? MenuDrawer.TOUCH_MODE_BEZEL : MenuDrawer.TOUCH_MODE_NONE);
		if (!visible) {
			mMenuDrawer.closeMenu(false);
			closeTariffLayout(false);
		}
	}

	public void setLogoVisibility(int visibility) {
		mLogo.setVisibility(visibility);
	}

	public void setLoginTitle(String title) {
		mLoginTitle.setText(title);
	}

	public void emptyHeaderText() {
		mUserNameText.setText("");
		mTariffText.setText("");
	}

	public void setForceFinish(boolean forceFinish) {
		mForceFinish = forceFinish;
	}

	public void closeTariffLayout(boolean animate) {
		// This is a no-op when the list is already hidden, so no fade is played on an invisible
		// view.
		if (mTariffListLayout.getVisibility() != View.VISIBLE)
			return;
		if (animate)
			mTariffListLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		mTariffListLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the selected subscriber of GetTariffInfo.TARIFFS in the header and lists them all.
	 */
	public void setTariffInfo() {
		// If several entries are selected, the last one wins. If none is, the header keeps its
		// previous text. For example, Nickname "", msisdn "X" and PricePlanName null give the name
		// line "X" and the tariff line "X".
		for (Tariff tariff : GetTariffInfo.TARIFFS) {
			if (tariff.selected) {
				mUserNameText.setText(tariff.Nickname != null && tariff.Nickname.length() > 0 ? tariff.Nickname : tariff.msisdn);
				mTariffText.setText(tariff.msisdn + (tariff.PricePlanName != null ? " " + tariff.PricePlanName : ""));
			}
		}
		mTariffAdapter.notifyDataSetChanged();
	}

	public void refreshTariffInfo() {
		// The loader stays visible until one of the two callbacks hides it.
		mTariffLoaderWrapper.setVisibility(View.VISIBLE);
		new GetTariffInfo() {
			@Override
			protected void onSuccess(ArrayList<Tariff> items) {
				mTariffLoaderWrapper.setVisibility(View.GONE);
				// The list is refilled in place so the adapter and setTariffInfo see the new
				// entries.
				TARIFFS.clear();
				TARIFFS.addAll(items);
				setTariffInfo();
			}

			@Override
			protected void onException(Exception e) {
				Log.d("ucMain", "MainActivity/refreshTariffInfo: " + e);
				mTariffLoaderWrapper.setVisibility(View.GONE);
			}
		}.execute();
	}

	private void selectTariff(final Tariff tariff) {
		// Closes the list with a fade before the request starts.
		closeTariffLayout(true);
		new SetSelectedTariffTask() {
			@Override
			protected void onSuccess(Boolean isSuccess) {
				Log.d("ucMain", "MainActivity/selectTariff: " + tariff.msisdn + ": " + isSuccess);
				if (isSuccess) {
					// Refreshes the header and, if a home fragment exists, reloads its page so it
					// reflects the newly selected subscriber. A false result changes nothing.
					refreshTariffInfo();
					HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("homeFragment");
					if (homeFragment != null)
						homeFragment.reloadWebView();
				}
			}

			@Override
			protected void onException(Exception e) {
				Log.d("ucMain", "MainActivity/selectTariff: " + e);
				showMyDialog(4);
			}
		}.execute(tariff.msisdn);
	}

	private void renameTariff(final Tariff tariff) {
		final EditText input = new EditText(this);
		// The field is prefilled with the current nickname, which may be null.
		input.setText(tariff.Nickname);
		new AlertDialog.Builder(this).setTitle("Becenév").setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The typed name goes into NewNickname for the save task. Nickname itself
						// changes only when the refresh brings back the server's list.
						tariff.NewNickname = input.getText().toString();
						new SaveTariffNameTask() {
							@Override
							protected void onSuccess(Integer code) {
								Log.d("ucMain", "MainActivity/renameTariff: " + code);
								// Only 2xx codes refresh. For example, 204 refreshes the list,
								// while 400 leaves the list and header unchanged without any
								// message.
								if (code >= 200 && code < 300)
									refreshTariffInfo();
							}

							@Override
							protected void onException(Exception e) {
								showMyDialog(4);
							}
						}.execute(tariff);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public void updateMenuSelection(String url) {
		HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("homeFragment");
		if (homeFragment != null)
			homeFragment.updateSelection(url);
	}

	/**
	 * Opens the downloaded document when the DownloadManager reports it done.
	 */
	public void setDownloadBroadcastReceiver(final DownloadManager dm, final String mime) {
		// Only one receiver is kept. A new call replaces the earlier one, so the latest dm and
		// mime are used.
		if (mDownloadReceiver != null)
			unregisterReceiver(mDownloadReceiver);
		mDownloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				Uri uri = dm.getUriForDownloadedFile(downloadId);
				Log.d("ucPdfDownload", "MainActivity/onReceive: " + downloadId + " " + uri);
				// An id the DownloadManager cannot resolve gives a null URI, and then nothing is
				// opened.
				if (uri != null) {
					Intent view = new Intent(Intent.ACTION_VIEW);
					view.setDataAndType(uri, mime);
					// The read grant lets the viewer app open the content URI. NEW_TASK is set
					// because the start happens from a receiver callback.
					view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(view);
				}
			}
		};
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// From API 33 (TIRAMISU), the registration overload with an export flag is used. Older
		// releases use the plain form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mDownloadReceiver, filter, Context.RECEIVER_EXPORTED);
		else
			registerReceiver(mDownloadReceiver, filter);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the permission result to the fragment in the content frame, if there is one.
		Fragment fragment = getActualFragment();
		if (fragment != null)
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Back closes the drawer or walks the page history; a forced update (version://SHOW_NOTI) ends the app.
	 */
	@Override
	public void onBackPressed() {
		// Once a forced update is flagged, back ends the activity before the drawer or page
		// history is considered.
		if (mForceFinish) {
			finish();
			return;
		}
		if (mMenuDrawer.isMenuVisible()) {
			mMenuDrawer.closeMenu();
			return;
		}
		Fragment fragment = getActualFragment();
		if (fragment instanceof MainFragment && ((MainFragment) fragment).canGoBack()) {
			((MainFragment) fragment).goBack();
			return;
		}
		super.onBackPressed();
	}
}
