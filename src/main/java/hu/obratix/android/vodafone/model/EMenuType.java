package hu.obratix.android.vodafone.model;

/**
 * Row kinds of the drawer menu, as the menu service names them (MENUITEM, MENUBARITEM, SUBMENU,
 * SEPARATOR, MENUBACK).
 */
public enum EMenuType {
	MENU_ITEM, MENUBAR_ITEM, SUBMENU, SEPARATOR, MENUBACK
}
