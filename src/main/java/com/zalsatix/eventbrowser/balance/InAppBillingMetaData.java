package com.zalsatix.eventbrowser.balance;

import com.zalsatix.billing.lib.SkuDetails;
import com.zalsatix.utils.AnalyticsTracker;

/**
 * Analytics description of a store (in-app billing) purchase.
 */
public class InAppBillingMetaData implements AnalyticsTracker.PurchaseMetadata {

    private final SkuDetails skuDetails;

    public InAppBillingMetaData(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    @Override
    public String getId() {
        return skuDetails.getSku();
    }

    @Override
    public String getCurrencyCode() {
        return skuDetails.getPriceCurrencyCode();
    }

    /**
     * Returns the price in currency units (the store gives it in millionths).
     */
    @Override
    public double getPrice() {
        return skuDetails.getPriceAmountMicros() / 1000000.0;
    }

    @Override
    public String getType() {
        return skuDetails.getType();
    }
}
