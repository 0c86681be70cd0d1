package hu.obratix.android.vodafone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.fragment.HomeFragment;

/**
 * Receives the UPDATE_MENU broadcast of VodafoneApplication.updateMenu and lets the home fragment
 * swap in the updated view of that menu id.
 */
public class MenuUpdateReceiver extends BroadcastReceiver {

	private HomeFragment mHomeFragment;

	public MenuUpdateReceiver(HomeFragment homeFragment) {
		mHomeFragment = homeFragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int menuId = intent.getIntExtra(VodafoneApplication.EXTRA_MENU_ID, -1);
		Log.d("ucNewMenu", "MenuUpdateReceiver/onReceive: menuId: " + menuId);
		mHomeFragment.changeWebViewAfterUpdate(menuId);
	}
}
