/*
 * Stand-in: this class stands in for the app's helper over the Play Store billing service. It
 * answers unpaid: no purchase is ever owned, and a purchase flow ends without a purchase. Only code
 * among the tests may set it to paid (IabHelper's package-private static hooks). Written from the
 * app's calls.
 */
package com.zalsatix.billing.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of billing queries: product details by SKU and owned purchases by SKU.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<>();

    public Inventory() {
    }

    /**
     * Returns the details of the given SKU, or null when the query did not return it.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /**
     * Returns every owned purchase found by the query, in the order found.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
