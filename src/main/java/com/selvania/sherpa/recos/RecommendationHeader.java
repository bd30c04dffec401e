package com.selvania.sherpa.recos;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvania.sherpa.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Section header row in the recommendations list showing the date of the given time in
 * milliseconds, formatted for the default locale in GMT (the ride's clock time is stored as GMT).
 */
public class RecommendationHeader implements RecommendationItem {
    private final Calendar calendar = Calendar.getInstance();

    public RecommendationHeader(long time) {
        Date eventDate = new Date(time);
        calendar.setTime(eventDate);
    }

    @Override
    public int getViewType() {
        return RecommendationArrayAdapter.RowType.HEADER_ITEM.ordinal();
    }

    /**
     * Reuses convertView when given, so the date text is always set again.
     */
    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.recommendation_header, null);
        } else {
            view = convertView;
        }

        TextView text = (TextView) view.findViewById(R.id.date);
        DateFormat dateFormat = DateFormat.getDateInstance();
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        text.setText(dateFormat.format(calendar.getTime()));
        return view;
    }
}
