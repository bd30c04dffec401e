// Stand-in for the Urban Airship Android SDK: its push service is not reachable from these machines.
package com.urbanairship.util;

import android.net.Uri;

public class UriUtils {
    public static Uri parse(String value) {
        return value == null ? null : Uri.parse(value);
    }
}
