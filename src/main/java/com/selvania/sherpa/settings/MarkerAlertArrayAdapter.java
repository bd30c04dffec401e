package com.selvania.sherpa.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selvania.sherpa.activity.SherpaActivityArrayAdapter;

import java.util.List;

/**
 * Marker and alert settings adapter: each item draws its own row. The rows use the activity
 * adapter's RowType for their view type.
 */
public class MarkerAlertArrayAdapter extends ArrayAdapter<MarkerAlertItem> {
	private final LayoutInflater mInflater;

	public MarkerAlertArrayAdapter(Context context, List<MarkerAlertItem> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// The count comes from the activity adapter's two-value RowType, so every MarkerAlertItem
		// view type must be 0 or 1; changing that enum changes this adapter too.
		return SherpaActivityArrayAdapter.RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent is not passed on; the item inflates or reuses its row with the inflater
		// alone.
		return getItem(position).getView(mInflater, convertView);
	}
}
