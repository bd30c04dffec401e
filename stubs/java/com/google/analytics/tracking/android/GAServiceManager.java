// Stand-in for Google Analytics v3 (libGoogleAnalyticsServices): the service is not reachable from these machines; hits are kept and logged.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();
    private int localDispatchPeriod;

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public void setLocalDispatchPeriod(int seconds) {
        // The period is only stored; nothing is ever dispatched.
        localDispatchPeriod = seconds;
    }
}
