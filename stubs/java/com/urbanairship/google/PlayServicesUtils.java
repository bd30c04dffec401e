// Stand-in for the Urban Airship Android SDK: its push service is not reachable from these machines.
package com.urbanairship.google;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.urbanairship.UAirship;

public class PlayServicesUtils {
    /** Whether the Play Store app is installed; it is not on these machines. */
    public static boolean isGooglePlayStoreAvailable() {
        try {
            UAirship.getApplicationContext().getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Google Play services, whose errors this would repair, is not here either; nothing to handle. */
    public static void handleAnyPlayServicesError(Activity activity) {
    }
}
