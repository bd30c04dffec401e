/*
 * Lists RecommendationItem objects and leaves row building to each item: getView hands the item
 * the shared inflater and the recycled view. The ListView recycles a view only between rows of the
 * same type, so each item's getViewType must return an index below the two RowType values.
 */
package com.selvania.sherpa.recos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Recommendations adapter: each item draws its own row; headers and list items are recycled apart.
 */
public class RecommendationArrayAdapter extends ArrayAdapter<RecommendationItem> {
	private final LayoutInflater mInflater;

	public enum RowType {
		LIST_ITEM, HEADER_ITEM
	}

	public RecommendationArrayAdapter(Context context, List<RecommendationItem> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// One view type per RowType constant, so two.
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(mInflater, convertView);
	}
}
