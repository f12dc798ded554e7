/*
 * Stand-in: this class stands in for the app's helper over the Play Store billing service. It
 * answers unpaid: no purchase is ever owned, and a purchase flow ends without a purchase. Only code
 * among the tests may set it to paid (IabHelper's package-private static hooks). Written from the
 * app's calls.
 */
package com.zalsatix.billing.lib;

/**
 * One purchase made through the store: product, order id, purchase token, the developer payload
 * the app attached when it launched the flow, and the store's JSON and signature for it.
 */
public class Purchase {

    private final String itemType;
    private final String sku;
    private final String orderId;
    private final String token;
    private final String developerPayload;
    private final long purchaseTime;
    private final String originalJson;
    private final String signature;

    /**
     * Only the helper and code among the tests build these.
     */
    Purchase(String itemType, String sku, String orderId, String token, String developerPayload,
             long purchaseTime, String originalJson, String signature) {
        this.itemType = itemType;
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.developerPayload = developerPayload;
        this.purchaseTime = purchaseTime;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Returns the purchase token that identifies this purchase to the store.
     */
    public String getToken() {
        return token;
    }

    /**
     * Returns the string the app passed as extra data when it launched the purchase flow.
     */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Returns the store's JSON for this purchase, the text that the signature covers.
     */
    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase: " + itemType + " " + sku + " " + orderId;
    }
}
