/* Stand-in for the Play services app's analytics ecommerce action (analytics.ecommerce.ProductAction). */
package com.google.android.gms.analytics.ecommerce;

/**
 * The ecommerce action of a hit, e.g. a purchase.
 */
public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final String action;

    public ProductAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
