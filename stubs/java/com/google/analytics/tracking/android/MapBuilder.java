// Stand-in for Google Analytics v3 (libGoogleAnalyticsServices): the service is not reachable from these machines; hits are kept and logged.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> params = new HashMap<String, String>();

    private MapBuilder set(String key, Object value) {
        if (value != null) params.put(key, value.toString());
        return this;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        // Only app-view and event hits can be built, unlike the library's other create methods.
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label).set("&ev", value);
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(params);
    }
}
