/*
 * Renders a date header row in the activity list: the constructor stores the timestamp in a Time,
 * getView fills an inflated or recycled row with that date, and getViewType lets the adapter keep
 * header rows apart from list rows.
 */
package com.selvania.sherpa.activity;

import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvania.sherpa.R;

public class Header implements SherpaActivityItem {
    private final Time eventDate = new Time();

	public Header(long timestamp) {
		super();
        eventDate.set(timestamp);
	}

    @Override
    public int getViewType() {
        return SherpaActivityArrayAdapter.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.sherpa_activity_header, null);
        } else {
            view = convertView;
        }

        TextView text = (TextView) view.findViewById(R.id.date);
        // Produces an abbreviated month name, a two-digit day and a four-digit year.
        text.setText(eventDate.format("%b %d, %Y"));
        return view;
    }
}
