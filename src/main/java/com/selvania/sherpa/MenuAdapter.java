/*
 * Backs the navigation drawer list with a mixed list of Category headers and DrawerMenuItem
 * entries. Two view types keep recycled rows within the same layout, and only DrawerMenuItem rows
 * can be clicked. getView also hands the parent list to the application and sizes each row by item
 * type. It shows a new-alert badge on the first row, and tells the listener when the active
 * position's row is bound.
 */
package com.selvania.sherpa;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
	private Context mContext;
	private List<Object> mItems;
	
	private MenuListener mListener;
	/**
	 * -1 matches no row, so the listener is not called until setActivePosition is given a real
	 * position.
	 */
	private int mActivePosition = -1;
	
	/**
	 * Called from getView with the bound view for the active position; that view is null when the
	 * row is a Category.
	 */
	public interface MenuListener {
		void onActiveViewChanged(View v);
	}
	
	public MenuAdapter(Context context, List<Object> items) {
		mContext = context;
		mItems = items;
	}
	
	public void setListener(MenuListener listener) {
		mListener = listener;
	}
	
	public void setActivePosition(int activePosition) {
		mActivePosition = activePosition;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// DrawerMenuItem rows are type 0 and all others type 1, which keeps both values below
		// getViewTypeCount.
		return (getItem(position) instanceof DrawerMenuItem) ? 0 : 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return (getItem(position) instanceof DrawerMenuItem);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes ListView ask isEnabled for each row, so the Category headers
		// cannot be selected.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		Object item = getItem(position);
		RelativeLayout menuItem = null;
		
		// The parent is cast to ListView and registered again on every bind.
		SherpaApplication.getApp().setDrawerListView((ListView) parent);

		// The cast relies on the menu_row_category layout having a TextView as its root.
		if (item instanceof Category) {
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(mContext);
				v = vi.inflate(R.layout.menu_row_category, parent, false);
			}
			((TextView) v).setText(((Category) item).mTitle);
		} else {
			// Any item that is not a Category must be a DrawerMenuItem, or the casts below throw
			// ClassCastException.
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(mContext);
				v = vi.inflate(R.layout.menu_row_item, parent, false);
			}

			menuItem = (RelativeLayout) v;

			ImageView icon = (ImageView) menuItem.findViewById(R.id.ic_menu_item);
			icon.setImageResource(((DrawerMenuItem) item).mIconRes);

			TextView label = (TextView) menuItem.findViewById(R.id.menu_item_name);
			// Color.parseColor throws IllegalArgumentException if fontColorHex is not a recognised
			// color string.
			label.setTextColor(Color.parseColor(((DrawerMenuItem) item).fontColorHex));
			label.setText(((DrawerMenuItem) item).label);
			
			// The first row gets its own margins: icon at 12dp, label pulled back by 2dp. Other
			// rows set the layout's 16dp and 12dp back, since a recycled first row keeps its own.
			if (position == 0) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
				float pixels;
				DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
				// Values are converted from dp to pixels. At a density of 2.0, 12dp gives 24px for
				// the icon and -2dp gives -4px for the label.
				pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
				layoutParams.leftMargin = (int) pixels;
				
				layoutParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
				pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -2, displayMetrics);
				layoutParams.leftMargin = (int) pixels;
			} else {
				DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
				((RelativeLayout.LayoutParams) icon.getLayoutParams()).leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
				((RelativeLayout.LayoutParams) label.getLayoutParams()).leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
			}
			
			// Secondary rows use smaller text, hide the icon and are 46.67dp high; at a density of
			// 1.5 that is 70.005px, truncated to 70.
			if (((DrawerMenuItem) item).type == DrawerMenuItem.SECONDARY_TYPE) {
				label.setTextSize(13.45f);
				
				icon.setVisibility(View.GONE);
				
				// The cast works because the row was inflated with the list as parent, which gives
				// it AbsListView layout params.
				AbsListView.LayoutParams lParams = (AbsListView.LayoutParams) menuItem.getLayoutParams();
				float pixels;
				pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46.67f, mContext.getResources().getDisplayMetrics());
				pixels = (int) pixels;
				lParams.height = (int) pixels;
				menuItem.setLayoutParams(lParams);
			} else {
				label.setTextSize(18.5f);
				
				icon.setVisibility(View.VISIBLE);
				AbsListView.LayoutParams lParams = (AbsListView.LayoutParams) menuItem.getLayoutParams();
				float pixels;
				// Primary rows are 56dp high, 112px at a density of 2.0; the icon is made visible
				// again because a recycled secondary row had hidden it.
				pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, mContext.getResources().getDisplayMetrics());
				pixels = (int) pixels;
				lParams.height = (int) pixels;
				menuItem.setLayoutParams(lParams);
			}
			
			RelativeLayout alertPanel = (RelativeLayout) menuItem.findViewById(R.id.menu_alert_icon_panel);
			
			// The badge shows only on the first row and only when the count is above zero; every
			// other case hides it, so a recycled first row does not carry it into another
			// position.
			if (position == 0 && SherpaApplication.getApp().getNewAlertCount() > 0) {
				alertPanel.setVisibility(View.VISIBLE);
				
				TextView tv = (TextView) menuItem.findViewById(R.id.menu_alert_count);
				tv.setText("" + SherpaApplication.getApp().getNewAlertCount());
			} else {
				alertPanel.setVisibility(View.GONE);
			}
		}
		
		if (position == mActivePosition) {
			// mListener must be set before an active position is, since it is called without a
			// null check.
			mListener.onActiveViewChanged(menuItem);
		}
		
		return v;
	}
}
