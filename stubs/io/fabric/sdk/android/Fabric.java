/* Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-reporting service's entry point:
   it only records that it was started. */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts the crash-reporting kits.
 */
public class Fabric {
    private static volatile Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    /** Starts Fabric with the kits (once per process). */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }

    /** True once with() has run. */
    public static boolean isInitialized() {
        return singleton != null;
    }
}
