// Stand-in for Google Analytics v3 (libGoogleAnalyticsServices): the service is not reachable from these machines; hits are kept and logged.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
    private final Logger logger = new Logger();
    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * This stub only keeps the flag, while the library's dry run stops hits from being dispatched.
     */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) trackers.put(trackingId, tracker = new Tracker(trackingId));
        return tracker;
    }

    public Logger getLogger() {
        return logger;
    }
}
