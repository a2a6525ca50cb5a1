package com.quanetix.android.drawer;

public class NavDrawerItem {
	public enum DrawerType {
		HEADER, UPDATE_CONTENT, MANAGE_CONTENT, GET_SUPPORT, GIVE_FEEDBACK, RATE_THIS_APP, ABOUT_US, UNBOUND_APPS
	}

	private String title;
	private int icon;
	private DrawerType drawerType;

	/** icon is a string resource holding the icon glyph */
	public NavDrawerItem(String title, int icon, DrawerType drawerType) {
		this.title = title;
		this.icon = icon;
		this.drawerType = drawerType;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public DrawerType getDrawerType() {
		return drawerType;
	}
}
