package com.selvania.sherpa;

/**
 * A row of the drawer menu (AppMenu), built from the settings' navigation items.
 */
public class DrawerMenuItem {
	/**
	 * Values for type; the constructor takes any int and does not check it.
	 */
	public static final int PRIMARY_TYPE = 1;
	public static final int SECONDARY_TYPE = 2;

	public String className;
	public int type;
	public String code;
	public String label;
	public String fontColorHex;
	public String url;
	public int mIconRes;

	/**
	 * Every field is stored exactly as passed; nothing is checked.
	 */
	public DrawerMenuItem(String className, int type, String code, String label, String fontColorHex, String url, int iconRes) {
		this.className = className;
		this.type = type;
		this.code = code;
		this.label = label;
		this.fontColorHex = fontColorHex;
		this.url = url;
		mIconRes = iconRes;
	}
}
