// Stand-in for Crashlytics: its crash-reporting service is not reachable from these machines.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * An empty kit: nothing is reported, unlike Crashlytics.
 */
public class Crashlytics extends Kit {
}
