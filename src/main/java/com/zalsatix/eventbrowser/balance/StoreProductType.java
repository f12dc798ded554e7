package com.zalsatix.eventbrowser.balance;

/**
 * Kind of store product: a one-time purchase or a subscription. toString gives the store's item
 * type string, which is what the billing manager compares and queries with.
 */
public enum StoreProductType {
    IN_APP("inapp"),
    SUBSCRIBE("subs");

    private final String itemType;

    StoreProductType(String itemType) {
        this.itemType = itemType;
    }

    @Override
    public String toString() {
        return itemType;
    }
}
