package com.selvania.sherpa;

/**
 * A section header row of the drawer menu; MenuAdapter shows it disabled.
 */
public class Category {
	/**
	 * The header's text, stored as given, null included.
	 */
	public String mTitle;

	public Category(String title) {
		mTitle = title;
	}
}
