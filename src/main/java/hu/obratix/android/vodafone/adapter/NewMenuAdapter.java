package hu.obratix.android.vodafone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.model.EMenuType;
import hu.obratix.android.vodafone.model.NewMenuItem;

import java.util.ArrayList;

/**
 * Rows of the drawer list. The list instance given is kept, so the caller may change it in place
 * and call notifyDataSetChanged. The row whose url equals the selected url is highlighted
 * (activated).
 */
public class NewMenuAdapter extends BaseAdapter {

	private ArrayList<NewMenuItem> mItems;
	private String mSelectedUrl = "";

	public NewMenuAdapter(ArrayList<NewMenuItem> items) {
		mItems = items;
	}

	/**
	 * "" means no highlight.
	 */
	public void setSelectedUrl(String url) {
		mSelectedUrl = url;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public NewMenuItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mItems.get(position).id;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return mItems.get(position).type != EMenuType.SEPARATOR;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewMenuItem item = mItems.get(position);
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		// Rows differ by type, so each one is inflated anew rather than recycled.
		View row;
		if (item.type == EMenuType.SEPARATOR) {
			return inflater.inflate(R.layout.listitem_newmenu_separator, parent, false);
		} else if (item.type == EMenuType.MENUBACK) {
			row = inflater.inflate(R.layout.listitem_newmenu_back, parent, false);
		} else if (item.type == EMenuType.SUBMENU) {
			row = inflater.inflate(R.layout.listitem_newmenu_submenu, parent, false);
		} else {
			row = inflater.inflate(R.layout.listitem_newmenu_menuitem, parent, false);
		}

		((TextView) row.findViewById(R.id.menuItem_label)).setText(item.label);

		ImageView icon = (ImageView) row.findViewById(R.id.menuItem_icon);
		if (icon != null && item.icon != null && item.icon.length() > 0) {
			icon.setImageResource(context.getResources().getIdentifier(item.icon.replace("-", "_"), "drawable", context.getPackageName()));
		}

		row.findViewById(R.id.menu_parent).setActivated(item.url != null && item.url.equals(mSelectedUrl));
		return row;
	}
}
