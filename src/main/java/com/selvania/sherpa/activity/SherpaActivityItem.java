/*
 * Describes an activity entry by its view type and a view built from an inflater.
 */
package com.selvania.sherpa.activity;

import android.view.LayoutInflater;
import android.view.View;

public interface SherpaActivityItem {
	abstract int getViewType();

	abstract View getView(LayoutInflater inflater, View convertView);

}
