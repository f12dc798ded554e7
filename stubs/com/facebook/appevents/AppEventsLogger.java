/* Stand-in for Facebook's app events (com.facebook.appevents.AppEventsLogger), the sign-in
   service's activation tracking: it counts the app's activations. */
package com.facebook.appevents;

import android.content.Context;

/**
 * Reports when the app comes to and leaves the foreground.
 */
public class AppEventsLogger {
    private static int activeCount;

    /** The app came to the foreground. */
    public static synchronized void activateApp(Context context) {
        activeCount++;
    }

    /** The app left the foreground. */
    public static synchronized void deactivateApp(Context context) {
        activeCount--;
    }

    /** Activations not yet matched by a deactivation. */
    public static synchronized int getActiveCount() {
        return activeCount;
    }
}
