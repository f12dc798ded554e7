/*
 * Saves the login id through the base manager and then passes it on to AppsFlyer. JarasApplication
 * creates it in its constructor and reads the stored id at startup.
 */
package com.zalsatix;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;

/**
 * Preferences manager that also passes the login id to AppsFlyer.
 */
public class JarasPreferencesManager extends IliPreferencesManager {

    /*
     * Constants
     */
    private static final String TAG = JarasPreferencesManager.class.getSimpleName();

    /**
     * Public constructor accepting the application.
     */
    public JarasPreferencesManager(IliApplication iliApplication) {
        super(iliApplication);
    }

    @Override
    public void setLoginId(String loginId) {
        // The id is saved first, so it is kept even if the AppsFlyer call then throws. That error
        // is only logged.
        super.setLoginId(loginId);

        try {
            AppsFlyerLib.getInstance().setCustomerUserId(loginId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set customer user id for appsflyer. Ignoring.", e);

        }
    }
}
