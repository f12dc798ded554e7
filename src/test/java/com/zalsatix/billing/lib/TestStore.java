package com.zalsatix.billing.lib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test-side access to the billing stand-in's store: what it sells, whether a purchase flow ends
 * paid, and the purchases a user owns.
 */
public final class TestStore {

    private TestStore() {
    }

    /**
     * Back to unpaid, with nothing sold or owned.
     */
    public static void reset() {
        IabHelper.reset();
    }

    /**
     * When true, a purchase flow ends with a purchase of the product.
     */
    public static void setPaid(boolean paid) {
        IabHelper.setPaid(paid);
    }

    /**
     * Puts a product of the type ("inapp" or "subs") on sale.
     */
    public static void sell(String sku, String type, String title, String price) {
        IabHelper.addStoreProduct(new SkuDetails(sku, type, title, title + " pack", price, 990000, "USD"));
    }

    /**
     * The public key that verifies the store's signatures (base64 X.509).
     */
    public static String publicKey() {
        return IabHelper.storePublicKey();
    }

    /**
     * Makes an owned, unconsumed purchase of the product by the user, signed by the store or, when
     * forged, with a signature of other data.
     */
    public static void own(String sku, String appId, String userId, String token, boolean forged)
            throws JSONException {
        String payload = new JSONObject().put("appId", appId).put("userId", userId).toString();
        String json = new JSONObject().put("orderId", "order-" + token).put("productId", sku)
                .put("purchaseTime", 1L).put("purchaseToken", token).put("developerPayload", payload).toString();
        String signature = IabHelper.sign(forged ? json + " " : json);
        IabHelper.addOwnedPurchase(new Purchase("inapp", sku, "order-" + token, token, payload, 1L, json, signature));
    }

    /**
     * Whether the product is owned and not consumed.
     */
    public static boolean owned(String sku) {
        return IabHelper.ownedPurchase(sku) != null;
    }
}
