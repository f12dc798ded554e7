/*
 * Stand-in: this class stands in for the app's helper over the Play Store billing service. It
 * answers unpaid: no purchase is ever owned, and a purchase flow ends without a purchase. Only code
 * among the tests may set it to paid (IabHelper's package-private static hooks). Written from the
 * app's calls.
 */
package com.zalsatix.billing.lib;

/**
 * What the store shows for one product: id, type ("inapp" or "subs"), title, description and
 * price, both formatted and as micros with its currency code.
 */
public class SkuDetails {

    private final String sku;
    private final String type;
    private final String title;
    private final String description;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    /**
     * Only the helper and code among the tests build these.
     */
    SkuDetails(String sku, String type, String title, String description, String price,
               long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the price formatted for display, with its currency.
     */
    public String getPrice() {
        return price;
    }

    /**
     * Returns the price in millionths of the currency unit.
     */
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + title + " " + price;
    }
}
