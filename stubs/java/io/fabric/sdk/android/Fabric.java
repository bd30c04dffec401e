// Stand-in for Fabric: its crash-reporting service is not reachable from these machines.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/** Keeps the kits the app starts it with. */
public class Fabric {
    private static Fabric singleton;
    private final List<Kit> kits;

    /**
     * Unlike Fabric, kits never start.
     */
    private Fabric(Kit[] kits) {
        this.kits = Arrays.asList(kits);
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) singleton = new Fabric(kits);
        return singleton;
    }
}
