/*
 * Stand-in: this class stands in for the app's helper over the Play Store billing service. It
 * answers unpaid: no purchase is ever owned, and a purchase flow ends without a purchase. Only code
 * among the tests may set it to paid (IabHelper's package-private static hooks). Written from the
 * app's calls.
 */
package com.zalsatix.billing.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the store's billing service: setup, product queries, purchase flows, owned-purchase
 * queries and consumption. One asynchronous operation (a purchase flow or a consume) runs at a
 * time. Results are delivered on the main thread.
 *
 * This stand-in has no store behind it: setup succeeds, product queries return only the products
 * that code among the tests put in, nothing is owned, and a purchase flow ends without a purchase
 * (a cancelled result) unless code among the tests has called setPaid(true). Like the store, it
 * signs each purchase's JSON (SHA1withRSA) with its own key; storePublicKey gives the public half that
 * the app's server verifies purchases with.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    /** Response code of a successful operation. */
    static final int RESPONSE_OK = 0;
    /** Response code of a purchase flow the user left without buying. */
    static final int RESPONSE_USER_CANCELED = 1;
    /** Response code of a consume for a purchase that is not owned. */
    static final int RESPONSE_ITEM_NOT_OWNED = 8;

    // ---------------------------------------------------------------------------------------
    // Store state shared by every helper. Main code never changes it; only code among the tests
    // (same package) does, through the package-private hooks below.

    private static boolean paid = false;
    private static final Map<String, SkuDetails> storeProducts = new LinkedHashMap<>();
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();
    private static int orderCount = 0;
    private static KeyPair storeKeys;

    /**
     * Test hook: when true, a purchase flow ends with a purchase of the requested product.
     */
    static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * Test hook: puts a product in the store, so product queries can return it.
     */
    static synchronized void addStoreProduct(SkuDetails details) {
        storeProducts.put(details.getSku(), details);
    }

    /**
     * Test hook: back to unpaid, with no products and nothing owned.
     */
    static synchronized void reset() {
        paid = false;
        storeProducts.clear();
        ownedPurchases.clear();
        orderCount = 0;
    }

    /**
     * Test hook: makes the purchase owned, as if bought earlier and not consumed.
     */
    static synchronized void addOwnedPurchase(Purchase purchase) {
        ownedPurchases.put(purchase.getSku(), purchase);
    }

    /**
     * Test hook: the owned, unconsumed purchase of the product, or null.
     */
    static synchronized Purchase ownedPurchase(String sku) {
        return ownedPurchases.get(sku);
    }

    /**
     * The store's public key (base64 X.509) that verifies the signatures of its purchases.
     */
    static synchronized String storePublicKey() {
        return Base64.encodeToString(storeKeys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Signs data with the store's key (base64 SHA1withRSA signature).
     */
    static synchronized String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(storeKeys().getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair storeKeys() {
        if (storeKeys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                storeKeys = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return storeKeys;
    }

    // ---------------------------------------------------------------------------------------

    private final Context context;
    private final String publicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean setupDone;
    private boolean disposed;
    private boolean asyncInProgress;
    private String asyncOperation = "";

    public IabHelper(Context ctx, String base64PublicKey) {
        this.context = ctx;
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        this.debugLogging = enable;
    }

    /**
     * Connects to the billing service and reports the result to the listener on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of");
        }
        if (setupDone) {
            throw new IllegalStateException("IabHelper is already set up");
        }
        logDebug("Starting setup");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful"));
                }
            }
        });
    }

    /**
     * Releases the connection. Throws while a purchase flow or a consume is still running.
     */
    public void dispose() throws IabAsyncInProgressException {
        synchronized (this) {
            if (asyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation ("
                        + asyncOperation + ") is in progress.");
            }
        }
        logDebug("Disposing");
        setupDone = false;
        disposed = true;
    }

    /**
     * Fills inv with the details of those of skus that the store sells as itemType. Blocking.
     * Returns the response code, 0 for OK.
     */
    public int querySkuDetails(String itemType, Inventory inv, List<String> skus)
            throws RemoteException, JSONException {
        checkSetupDone("querySkuDetails");
        synchronized (IabHelper.class) {
            for (String sku : skus) {
                SkuDetails details = storeProducts.get(sku);
                if (details != null && details.getType().equals(itemType)) {
                    inv.addSkuDetails(details);
                }
            }
        }
        return RESPONSE_OK;
    }

    /**
     * Marks the running asynchronous operation as finished, so a new one may start.
     */
    public void flagEndAsync() {
        synchronized (this) {
            asyncInProgress = false;
            asyncOperation = "";
        }
    }

    /**
     * Starts buying a one-time product; extraData travels with the purchase as its developer
     * payload. The listener hears the result on the main thread.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchFlow("inapp", sku, listener, extraData);
    }

    /**
     * Starts buying a subscription; otherwise as launchPurchaseFlow.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchFlow("subs", sku, listener, extraData);
    }

    private void launchFlow(final String itemType, final String sku,
                            final OnIabPurchaseFinishedListener listener, final String extraData)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        logDebug("Purchase flow for " + sku + " (" + itemType + ")");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = null;
                IabResult result;
                synchronized (IabHelper.class) {
                    if (paid) {
                        purchase = newPurchase(itemType, sku, extraData);
                        ownedPurchases.put(sku, purchase);
                    }
                }
                if (purchase != null) {
                    result = new IabResult(RESPONSE_OK, "Success");
                } else {
                    result = new IabResult(RESPONSE_USER_CANCELED, "Purchase not completed");
                }
                flagEndAsync();
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, purchase);
                }
            }
        });
    }

    /**
     * Hands the store's activity result to a running purchase flow. Returns true if it was a
     * billing result. The stand-in opens no store activity, so there is never one to handle.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Returns the owned purchases. Blocking.
     */
    public Inventory queryInventory() throws IabException {
        checkSetupDone("queryInventory");
        Inventory inv = new Inventory();
        synchronized (IabHelper.class) {
            for (Purchase purchase : ownedPurchases.values()) {
                inv.addPurchase(purchase);
            }
        }
        return inv;
    }

    /**
     * Uses up an owned purchase so it can be bought again; the listener hears the result on the
     * main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean owned;
                synchronized (IabHelper.class) {
                    owned = ownedPurchases.get(purchase.getSku()) != null
                            && ownedPurchases.get(purchase.getSku()).getToken().equals(purchase.getToken());
                    if (owned) {
                        ownedPurchases.remove(purchase.getSku());
                    }
                }
                IabResult result = owned
                        ? new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(RESPONSE_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
                flagEndAsync();
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    private static Purchase newPurchase(String itemType, String sku, String extraData) {
        orderCount++;
        String orderId = "stand-in-order-" + orderCount;
        String token = "stand-in-token-" + orderCount;
        long time = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("productId", sku);
            json.put("purchaseTime", time);
            json.put("purchaseToken", token);
            json.put("developerPayload", extraData);
        } catch (JSONException e) {
            Log.e(TAG, "Purchase JSON", e);
        }
        return new Purchase(itemType, sku, orderId, token, extraData, time, json.toString(), sign(json.toString()));
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IabHelper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (this) {
            if (asyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + asyncOperation + ") is in progress.");
            }
            asyncInProgress = true;
            asyncOperation = operation;
        }
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Thrown when an asynchronous operation is asked for while another one is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** Hears the result of startSetup. */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** Hears the result of a purchase flow; purchase is null when nothing was bought. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Hears the result of consumeAsync. */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
