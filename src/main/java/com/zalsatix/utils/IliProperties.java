package com.zalsatix.utils;

import android.content.Context;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;

/**
 * Build-time feature flags of the app, read from the resources (values/dimens.xml) of the running
 * application.
 */
public class IliProperties {

    private static IliProperties instance;

    private Boolean hasLockAbility;

    private IliProperties() {
    }

    /**
     * Returns the one instance.
     */
    public static synchronized IliProperties getInstance() {
        if (instance == null) {
            instance = new IliProperties();
        }
        return instance;
    }

    /**
     * Whether this build offers locking the app with a PIN (R.bool.hasLockAbility). False when no
     * application is running yet.
     */
    public boolean getHasLockAbility() {
        if (hasLockAbility == null) {
            Context context = IliApplication.getInstance();
            if (context == null) {
                return false;
            }
            hasLockAbility = context.getResources().getBoolean(R.bool.hasLockAbility);
        }
        return hasLockAbility;
    }
}
