/* Stand-in for the Play services app's analytics (analytics.GoogleAnalytics): it hands out trackers
   that keep the hits they were sent. */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The analytics instance of the app (one per process).
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A new tracker; configResId names the tracker's XML configuration (not read here). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
