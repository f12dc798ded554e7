/* Stand-in for AppsFlyer (com.appsflyer.AppsFlyerLib), the attribution service: it keeps the
   customer user id that the app sets. */
package com.appsflyer;

/**
 * The attribution client (one per process).
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private volatile String customerUserId;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** Sets the app's own id for the user. */
    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    /** The id last set, or null. */
    public String getCustomerUserId() {
        return customerUserId;
    }
}
