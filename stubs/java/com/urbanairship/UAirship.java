// Stand-in for the Urban Airship Android SDK: its push service is not reachable from these machines.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.actions.ActionRegistry;

import java.util.HashSet;
import java.util.Set;

public class UAirship {
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship shared;
    private final Application application;
    private final PushManager pushManager = new PushManager();
    private final LocationManager locationManager = new LocationManager();
    private final ActionRegistry actionRegistry = new ActionRegistry();

    private UAirship(Application application) {
        this.application = application;
    }

    public static void takeOff(Application application, OnReadyCallback readyCallback) {
        shared = new UAirship(application);
        if (readyCallback != null) readyCallback.onAirshipReady(shared);
    }

    /**
     * Before takeOff this stub returns null, unlike Urban Airship, whose shared() throws
     * IllegalStateException when takeOff has never been called.
     */
    public static UAirship shared() {
        return shared;
    }

    public static Context getApplicationContext() {
        return shared.application;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public ActionRegistry getActionRegistry() {
        return actionRegistry;
    }

    /** Push settings as the app sets them. No channel is ever registered here, so the channel id stays null. */
    public static class PushManager {
        private boolean pushEnabled;
        private boolean userNotificationsEnabled;
        private Set<String> tags = new HashSet<String>();

        public void setPushEnabled(boolean enabled) {
            pushEnabled = enabled;
        }

        public void setUserNotificationsEnabled(boolean enabled) {
            userNotificationsEnabled = enabled;
        }

        public void setTags(Set<String> tags) {
            this.tags = new HashSet<String>(tags);
        }

        public String getChannelId() {
            return null;
        }
    }

    public static class LocationManager {
        private boolean locationUpdatesEnabled;

        public void setLocationUpdatesEnabled(boolean enabled) {
            locationUpdatesEnabled = enabled;
        }
    }
}
