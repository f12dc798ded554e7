/* Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash-reporting service: what
   it would report goes to the device log. */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Crash-report logging.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    /** Adds a line to the next crash report. */
    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /** Reports a caught exception. */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
