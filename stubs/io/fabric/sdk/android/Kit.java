/* Stand-in for Fabric's kit base class (io.fabric.sdk.android.Kit), the crash-reporting service's plug-ins. */
package io.fabric.sdk.android;

/**
 * A Fabric plug-in, such as Crashlytics.
 */
public abstract class Kit {
}
