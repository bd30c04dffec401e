// Stand-in for Google Analytics v3 (libGoogleAnalyticsServices): the service is not reachable from these machines; hits are kept and logged.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the fields set on it and every hit sent (with those fields), and logs each hit. */
public class Tracker {
    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        // Hits are kept in memory and logged, never sent to Google Analytics.
        sent.add(hit);
        Log.d("GAV3", "hit " + hit);
    }
}
