// Stand-in for Google Analytics v3 (libGoogleAnalyticsServices): the service is not reachable from these machines; hits are kept and logged.
package com.google.analytics.tracking.android;

public class Logger {
    public enum LogLevel { INFO }

    private LogLevel logLevel;

    public void setLogLevel(LogLevel level) {
        // Only stored; nothing is logged by level.
        logLevel = level;
    }
}
