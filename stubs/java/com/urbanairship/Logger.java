// Stand-in for the Urban Airship Android SDK: its push service is not reachable from these machines.
package com.urbanairship;

import android.util.Log;

public class Logger {
    public static void info(String message) {
        Log.i("UALib", message);
    }
}
