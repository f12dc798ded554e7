/*
 * Reports app activation to the Facebook SDK as IliActivity screens resume and pause.
 * JarasApplication registers it in its constructor, so it sees every activity. Activities that are
 * not IliActivity are ignored, and any SDK exception is logged so the lifecycle goes on. The other
 * callbacks do nothing.
 */
package com.zalsatix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.zalsatix.eventbrowser.IliActivity;

public class JarasFacebookLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = JarasFacebookLifecycleListener.class.getSimpleName();

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // no-op
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // no-op
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // Only framework activities count, so a screen from a library or other activity never
            // activates the app on its own.
            if (activity instanceof IliActivity) {
                AppEventsLogger.activateApp(activity);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while activating app for Facebook SDK", e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            // Pairs with onActivityResumed, so a pause deactivates only what a resume of the same
            // kind of activity activated.
            if (activity instanceof IliActivity) {
                AppEventsLogger.deactivateApp(activity);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while activating app for Facebook SDK", e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // no-op
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // no-op
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // no-op
    }
}
