/*
 * Adapts an SmsBundle to the purchase metadata that analytics reads, taking each value straight
 * from the bundle.
 */
package com.zalsatix.eventbrowser.balance;

import com.zalsatix.utils.AnalyticsTracker;

/**
 * Analytics description of an SMS bundle purchase.
 */
public class SmsPurchaseMetadata implements AnalyticsTracker.PurchaseMetadata {

    private final SmsBundle bundle;

    public SmsPurchaseMetadata(SmsBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public String getId() {
        return bundle.getBundleId();
    }

    @Override
    public String getCurrencyCode() {
        return bundle.getCurrency();
    }

    @Override
    public double getPrice() {
        // The numeric price_value, in the bundle's currency, not the display text that getPrice
        // returns.
        return bundle.getPriceValue();
    }

    @Override
    public String getType() {
        return bundle.getType();
    }
}
