/*
 * Row contract for the recommendations list: a view-type index and a view built or recycled from
 * convertView.
 */
package com.selvania.sherpa.recos;

import android.view.LayoutInflater;
import android.view.View;

public interface RecommendationItem {
	public int getViewType();
	
	public View getView(LayoutInflater inflater, View convertView);
}
