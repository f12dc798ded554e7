/* Stand-in for Facebook's activity-result router (com.facebook.CallbackManager), the sign-in
   service: the stand-in login answers its callback directly, so no activity result is routed. */
package com.facebook;

import android.content.Intent;

/**
 * Takes the activity results of Facebook screens.
 */
public class CallbackManager {

    /** Would route a Facebook screen's result; the stand-in has none, so this returns false. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Makes CallbackManagers. */
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
