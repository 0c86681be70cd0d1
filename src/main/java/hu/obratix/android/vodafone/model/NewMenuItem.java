package hu.obratix.android.vodafone.model;

import java.util.ArrayList;

/**
 * One entry of the drawer menu. Only SUBMENU entries carry subMenus.
 */
public class NewMenuItem {
	public int id;
	public String label;
	public EMenuType type;
	public String url;
	public String icon;
	public ArrayList<NewMenuItem> subMenus;
}
