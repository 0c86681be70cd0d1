/*
 * Builds the slide-out menu. loadData starts an asynchronous menu request and splits the result:
 * MENUBAR_ITEM entries fill the three fixed bar rows, and every other item goes into
 * mOriginalItems. Only after that does a tariff request run, and both of its callbacks call
 * initAdapter, which builds the list and loads the first item into the fragment tagged
 * "homeFragment". Clicks on the list or on a bar pass the chosen item to that fragment's loadMenu,
 * toggle the drawer and close the tariff layout. onCreateView must have run before the menu
 * callback arrives, because the callback writes into the views it finds.
 */
package hu.obratix.android.vodafone.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.adapter.NewMenuAdapter;
import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.model.EMenuType;
import hu.obratix.android.vodafone.model.NewMenuItem;
import hu.obratix.android.vodafone.model.Tariff;
import hu.obratix.android.vodafone.service.GetNewMenuItemsTask;
import hu.obratix.android.vodafone.service.GetTariffInfo;
import hu.obratix.android.vodafone.ui.MainActivity;
import hu.obratix.android.vodafone.util.newLogin.NewLoginManager;

import java.util.ArrayList;

public class NewMenuFragment extends Fragment {

	protected View mContent;

	/**
	 * The rows the list shows; submenu navigation clears and refills this same list and then calls
	 * notifyDataSetChanged, so it is null until initAdapter runs.
	 */
	private ArrayList<NewMenuItem> mItems;
	private NewMenuAdapter mItemsAdapter;
	/**
	 * Top-level non-bar items from the last load; MENUBACK copies these back into mItems.
	 */
	private ArrayList<NewMenuItem> mOriginalItems;
	
	protected ListView menuList;
	
	TextView menu1,menu2,menu3;
	
	LinearLayout menu1Layout,menu2Layout,menu3Layout;
	
	ImageView menu1Image, menu2Image, menu3Image;

	/**
	 * Items behind the three bar rows; they stay null until GetNewMenuItems assigns them.
	 */
	NewMenuItem menu1MenuItem; 
	NewMenuItem menu2MenuItem;
	NewMenuItem menu3MenuItem;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d("ucEmailLogin", "NewMenuFragment/onCreateView");
		
		super.onCreateView(inflater, container, savedInstanceState);

		mContent = inflater.inflate(R.layout.fragment_newmenu, null);
		
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"vodafone-regular.ttf");

		menu1 = (TextView)mContent.findViewById(R.id.menuTextSettings);
		menu1.setTypeface(font);
		
		menu2 = (TextView)mContent.findViewById(R.id.menuTextHelp);
		menu2.setTypeface(font);
		
		menu3 = (TextView)mContent.findViewById(R.id.menuTextLogout);
		menu3.setTypeface(font);
		
		menu1Layout =(LinearLayout)mContent.findViewById(R.id.menu1_layout);
		menu1Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MainActivity activity = (MainActivity) getActivity();
				// The home fragment is looked up by tag on every click rather than held as a
				// field.
				HomeFragment pageContentFragment = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("homeFragment");
				pageContentFragment.loadMenu(menu1MenuItem);
				activity.getMenuDrawer().toggleMenu();
				activity.closeTariffLayout(false);
			}
		});
		
		menu2Layout =(LinearLayout)mContent.findViewById(R.id.menu2_layout);
		menu2Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MainActivity activity = (MainActivity) getActivity();
				HomeFragment pageContentFragment = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("homeFragment");
				pageContentFragment.loadMenu(menu2MenuItem);
				activity.getMenuDrawer().toggleMenu();
				activity.closeTariffLayout(false);
			}
		});
		
		menu3Layout =(LinearLayout)mContent.findViewById(R.id.menu3_layout);
		menu3Layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MainActivity activity = (MainActivity) getActivity();
				HomeFragment pageContentFragment = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("homeFragment");
				pageContentFragment.loadMenu(menu3MenuItem);
				activity.getMenuDrawer().toggleMenu();
				activity.closeTariffLayout(false);
			
				// The third bar row acts as logout: after loading its item, both legacy and hybris
				// run the same steps (clear header, hide menu, clear back stack, log out, blank
				// the saved login and password). Any other login type only loads the item.
				switch (NewLoginManager.getInstance().getLoginType()) {
				
					case legacy:
				
						Log.d("ucNewLogout",
								"MyWebViewClient/onPageFinished: before logout");

						// empty header bar first
						activity.emptyHeaderText();
						
						// hide menu items
						activity.setMenuVisibility(false);

						VodafoneApplication.getInstance().clearBackStack();

						VodafoneApplication.getInstance().logout();

						// clear the stored credentials after logout
						VodafoneApplication.getInstance().getPreferences()
								.setStringValue("user_login", "");
						VodafoneApplication.getInstance().getPreferences()
								.setStringValue("user_password", "");

						Log.d("ucNewLogout",
								"MyWebViewClient/onPageFinished: after logout");
					break;

				
					case hybris:
					
						Log.d("ucNewLogout",
								"MyWebViewClient/onPageFinished: before logout");

						// empty header bar first
						activity.emptyHeaderText();
						
						// hide menu items
						activity.setMenuVisibility(false);

						VodafoneApplication.getInstance().clearBackStack();

						VodafoneApplication.getInstance().logout();

						// clear the stored credentials after logout
						VodafoneApplication.getInstance().getPreferences()
								.setStringValue("user_login", "");
						VodafoneApplication.getInstance().getPreferences()
								.setStringValue("user_password", "");

						Log.d("ucNewLogout",
								"MyWebViewClient/onPageFinished: after logout");
					
					break;

					default:
					break;
				}
			}
		});
		
		menu1Image = (ImageView)mContent.findViewById(R.id.menu1_image);
		menu2Image = (ImageView)mContent.findViewById(R.id.menu2_image);
		menu3Image = (ImageView)mContent.findViewById(R.id.menu3_image);
		

		menuList = (ListView) mContent.findViewById(R.id.menu_list);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView adapter, View v, int position,
					long id) {

				// The item comes from the adapter, so position indexes whatever mItems holds now,
				// either the top level or a submenu.
				NewMenuItem selectedMenuItem = (NewMenuItem) adapter
						.getAdapter().getItem(position);

				// Only these three types are handled; a row of any other type does nothing on
				// click.
				if (selectedMenuItem.type == EMenuType.MENU_ITEM) {
					MainActivity activity = (MainActivity) getActivity();
					HomeFragment pageContentFragment = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("homeFragment");
					pageContentFragment.loadMenu(selectedMenuItem);
					activity.getMenuDrawer().toggleMenu();
					activity.closeTariffLayout(false);
					
					Log.d("ucNewLogout", "NewMenuFragment/onCreateView/menuList/onItemClick: selectedMenuItem.url: " + selectedMenuItem.url);
					
					// The highlight follows the URL, so the adapter marks rows by URL rather than
					// by position.
					mItemsAdapter.setSelectedUrl(selectedMenuItem.url);

				} else if (selectedMenuItem.type == EMenuType.SUBMENU) {

					// Clearing the URL leaves no row highlighted inside the new list.
					mItemsAdapter.setSelectedUrl("");

					mItems.clear();
					// The submenu's children replace the rows; for example, a top list of 5 whose
					// clicked item has 3 subMenus becomes a list of 3.
					mItems.addAll(selectedMenuItem.subMenus);
					mItemsAdapter.notifyDataSetChanged();

				} else if (selectedMenuItem.type == EMenuType.MENUBACK) {

					mItemsAdapter.setSelectedUrl("");

					mItems.clear();
					mItems.addAll(mOriginalItems);
					mItemsAdapter.notifyDataSetChanged();
				}
			}
		});

		return mContent;
	}

	/**
	 * Copies mOriginalItems into a fresh mItems and sets a new adapter on the list. If there is at
	 * least one item, it loads the first into the home fragment and highlights it. With an empty
	 * list, the home fragment is left as it was.
	 */
	private void initAdapter() {

		mItems = new ArrayList<NewMenuItem>();
		mItems.addAll(mOriginalItems);

		mItemsAdapter = new NewMenuAdapter(mItems);
		mItemsAdapter.notifyDataSetChanged();
		menuList.setAdapter(mItemsAdapter);
		MainActivity activity = (MainActivity) getActivity();
		HomeFragment pageContentFragment = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("homeFragment");
		if (!mItems.isEmpty()) {
			pageContentFragment.loadMenu(mItems.get(0));
			menuList.setSelection(0);
			mItemsAdapter.setSelectedUrl(mItems.get(0).url);
		}
	}

	/**
	 * Re-selects the first row of the current mItems, which may be a submenu's contents if the
	 * user navigated down. It needs initAdapter to have run first, since it reads mItems.
	 */
	public void reload() {
		MainActivity activity = (MainActivity) getActivity();
		HomeFragment pageContentFragment = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("homeFragment");
		if (!mItems.isEmpty()) {
			pageContentFragment.loadMenu(mItems.get(0));
			menuList.setSelection(0);
			mItemsAdapter.setSelectedUrl(mItems.get(0).url);
		}

	}

	/**
	 * The null check allows calls before the menu has loaded; such calls are ignored.
	 */
	public void updateSelection(String url) {
		if (mItemsAdapter != null) {
			mItemsAdapter.setSelectedUrl(url);
		}
	}

	public void loadData() {
		// A new list replaces the old one before the request starts, so a repeated load does not
		// add to earlier items.
		mOriginalItems = new ArrayList<NewMenuItem>();
		GetNewMenuItems getItems = new GetNewMenuItems();
		getItems.execute();
	}

	private class GetTariffs extends GetTariffInfo {

		@Override
		public void onSuccess(ArrayList<Tariff> items) {
			// TARIFFS is cleared and refilled in place rather than reassigned.
			TARIFFS.clear();
			TARIFFS.addAll(items);

			initAdapter();
			
			MainActivity activity = (MainActivity) getActivity();
			activity.setTariffInfo();

		}

		@Override
		public void onException(Exception e) {
			// The menu is shown without the tariffs. The error dialog appears only in debug mode.
			initAdapter();
			if (VodafoneApplication.getInstance().isDebugMode()) {

				new AlertDialog.Builder(getActivity()).setTitle("Hiba")
						.setMessage(e.toString())
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}

						}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		}

	}

	private class GetNewMenuItems extends GetNewMenuItemsTask {

		@Override
		public void onSuccess(ArrayList<NewMenuItem> items) {

			Log.d("ucNewMenu", "NewMenuFragment/GetNewMenuItems/onSuccess: items: " + (items != null ? items.size() : 0));
			
			// Numbers the MENUBAR_ITEM entries in arrival order: the first fills row 1 and the
			// second fills row 2. The third and any later ones all go to row 3, so with four bar
			// items row 3 ends up showing the fourth.
			int count = 0;
			
			if (items != null && items.size() > 0) {
				
				// Posting to the main looper runs the promo-screen hide on the UI thread,
				// whichever thread calls onSuccess.
				Handler mHandler = new Handler(Looper.getMainLooper());
			    mHandler.post(new Runnable() {
			        @Override
			        public void run() {
			        	
						Log.i("PromoScreen", "NewMenuFragment/GetNewMenuItems/onSuccess: setPromoScreenVisibility: hide");
						((MainActivity) getActivity()).setPromoScreenVisibility("hide");
			        }
			    });
			    
				for (NewMenuItem menu : items) {
					
					if(menu.type != EMenuType.MENUBAR_ITEM) {
			    		mOriginalItems.add(menu);
			    	}else{
			    		count++;
			    		if (count == 1){
			    			menu1.setText(menu.label);
			    			menu1MenuItem = menu;
			    			// The drawable name is the icon string with hyphens turned into
			    			// underscores, as in "menu-help" to "menu_help"; getIdentifier returns
			    			// 0 when no such drawable exists.
			    			menu1Image.setImageResource(getResources().getIdentifier(menu.icon.replace("-","_"), "drawable", getActivity().getPackageName()));
			    		}else if (count == 2){
			    			menu2.setText(menu.label);
			    			menu2MenuItem = menu;
			    			menu2Image.setImageResource(getResources().getIdentifier(menu.icon.replace("-","_"), "drawable", getActivity().getPackageName()));
			    		}else{
			    			menu3.setText(menu.label);
			    			menu3MenuItem = menu;
			    			menu3Image.setImageResource(getResources().getIdentifier(menu.icon.replace("-","_"), "drawable", getActivity().getPackageName()));
			    		}
			    	}
				}

				// start getting tariff data AFTER getting menu items
				GetTariffs getTariffs = new GetTariffs();
				// The list adapter is built when the tariff request ends, because GetTariffs
				// calls initAdapter on success and on failure.
				getTariffs.execute();
				
			}else{
				Log.i("PromoScreen", "NewMenuFragment/GetNewMenuItems/onSuccess: items:" + (items != null ? items.size() : 0));
				// A null or empty menu replaces the frame with LoginFragment on the back stack,
				// and no tariff request or adapter is started.
				getFragmentManager().beginTransaction().replace(R.id.framgent_frame, new LoginFragment()).addToBackStack(null).commit();
			}
		}

		@Override
		public void onException(Exception e) {
			
			// On failure no list adapter is built and no tariff request runs; only the promo
			// screen is hidden, and a dialog appears in debug mode.
			Log.d("ucNewMenu", "NewMenuFragment/onException: " + e.getMessage());
			e.printStackTrace();
			
			((MainActivity) getActivity()).setPromoScreenVisibility("hide");
			
			if (VodafoneApplication.getInstance().isDebugMode()) {
				new AlertDialog.Builder(getActivity()).setTitle("Hiba")
						.setMessage(e.toString())
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}

						}).setIcon(android.R.drawable.ic_dialog_alert).show();

			}
		}
	}
}
