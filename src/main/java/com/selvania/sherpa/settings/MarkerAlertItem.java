/*
 * Contract for settings list rows: a view type and a view.
 */
package com.selvania.sherpa.settings;

import android.view.LayoutInflater;
import android.view.View;

public interface MarkerAlertItem {
    public int getViewType();
    public View getView(LayoutInflater inflater, View convertView);
}
