/*
 * Wraps an in-app billing helper. bind() lazily creates the helper and starts its asynchronous
 * setup, queuing BindListeners that are told of success or failure once setup ends. SKU queries,
 * purchases and result forwarding require the bound state. Purchases carry a JSON developer
 * payload of app id and login id, which is checked on completion. The purchase is then saved to
 * the server, and only consumed after the server accepts it. consumeAll runs the same
 * save-and-consume path for every owned purchase. The helper, bound flag and in-progress flag are
 * guarded by the manager's monitor.
 */
package com.zalsatix.billing;

import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.zalsatix.billing.lib.IabException;
import com.zalsatix.billing.lib.IabHelper;
import com.zalsatix.billing.lib.IabResult;
import com.zalsatix.billing.lib.Inventory;
import com.zalsatix.billing.lib.Purchase;
import com.zalsatix.billing.lib.SkuDetails;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.balance.StoreProductType;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkConnectionResponseError;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IliBillingManager {

    private static final String TAG = IliBillingManager.class.getSimpleName();
    /**
     * Payload keys written by buySku and read back by verifyDeveloperPayload; both sides must use
     * the same names.
     */
    private static final String DEVELOPER_PAYLOAD_APPID_KEY = "appId";
    private static final String DEVELOPER_PAYLOAD_USERID_KEY = "userId";
    /**
     * Request code with which both purchase flows start the store activity.
     */
    public static final int BILLING_ACTIVITY_RESULT_CODE = 5;
    public static final boolean ENABLE_DEBUGGING = true;
    private IliApplication context;
    /**
     * Null until getHelper runs; unbind and a failed setup set it back to null.
     */
    private IabHelper mHelper;

    /**
     * True from startSetup until onIabSetupFinished, so concurrent bind calls queue their listener
     * instead of starting a second setup.
     */
    private boolean isBindInProgress;
    private InternalOnIabSetupFinishedListener mInternalSetupListener;
    private String publicKey;
    private boolean isBound;

    private Handler mHandler;

    public IliBillingManager(IliApplication context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
        this.mHelper = null;
        // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
        // that has one; already-bound callbacks are posted there.
        this.mHandler = new Handler();
        this.mInternalSetupListener = new InternalOnIabSetupFinishedListener();
    }

    private IabHelper getHelper() {
        // Creates a helper whenever none exists, so a call after unbind or a failed setup gets a
        // new helper that has not been set up.
        if (mHelper == null) {
            mHelper = new IabHelper(context, publicKey);
            mHelper.enableDebugLogging(IliBillingManager.ENABLE_DEBUGGING);
        }
        return mHelper;
    }

    public boolean billingEnabled() {
        // A null key disables billing: bind and consumeAll return silently, while getSkuDetails
        // and buySku throw.
        return publicKey != null;
    }

    public boolean isBound() {
        synchronized (this) {
            // Needs both a helper and the flag, because a failed setup nulls the helper.
            return mHelper != null && isBound;
        }
    }

    /**
     * With billing disabled, the listener is never called. When already bound, onSuccess is posted
     * rather than called directly, so it always arrives asynchronously, as it does after setup.
     */
    public void bind(@Nullable final BindListener listener) {
        Log.e(TAG, "BIND");

        if (!billingEnabled()) {
            return;
        }
        synchronized (this) {
            if (isBound()) {
                Log.d(TAG, "Already bound");
                if (listener != null)
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
            } else {
                // Clears a flag that may still be true while the helper is null, before a fresh
                // setup decides it again.
                isBound = false;
                if (listener != null) {
                    mInternalSetupListener.addListener(listener);
                }
                if (!isBindInProgress) {
                    Log.d(TAG, "Requesting a bind...");
                    isBindInProgress = true;
                    getHelper().startSetup(mInternalSetupListener);
                } else {
                    Log.d(TAG, "Bind already in progress");
                }
            }
        }
    }

    /**
     * Returns false only if dispose throws IabAsyncInProgressException; isBound is already false
     * by then, but queued listeners are kept. Otherwise pending bind listeners are dropped and
     * never called.
     */
    public boolean unbind() {
        Log.e(TAG, "UNBIND");
        IliApplication.getInstance().getIliLogger().log("Unbinding billing manager");
        try {
            synchronized (this) {
                if (billingEnabled() && isBound) {
                    isBound = false;
                    if (mHelper != null) {
                        IliApplication.getInstance().getIliLogger().log("Setting helper to null becz of unbinding");
                        mHelper.dispose();
                        mHelper = null;
                    }
                }
                mInternalSetupListener.clearListeners();
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when not bound or on any exception, and an empty list when the response code is
     * nonzero. SKUs missing from the inventory are skipped, keeping skuList order: for [a, b, c]
     * with b unknown, the result is [a, c].
     */
    public ArrayList<SkuDetails> getSkuDetails(String itemType, List<String> skuList) {
        if (!billingEnabled())
            throw new IllegalStateException("Billing is not supported for this app");

        synchronized (this) {
            if (!isBound()) {
                boolean isNull = mHelper == null;
                IliApplication.getInstance().getIliLogger().log("Billing Manager did not bind to the activity, nonfatal crash on the way" +
                        "mHelper is null? " + isNull);
                IliApplication.getInstance().getIliLogger().log(new IllegalStateException("Billing Manager did not bind to the activity"));
                return null;
            }
            ArrayList<SkuDetails> result = new ArrayList<>();
            try {
                Inventory inv = new Inventory();
                int r = getHelper().querySkuDetails(itemType, inv, skuList);
                // 0 is the billing OK response code
                if (r == 0) {
                    for (String sku : skuList) {
                        SkuDetails d = inv.getSkuDetails(sku);
                        if (d == null) {
                            Log.w(TAG, "Skipping skuId=" + sku + "; not found");
                        } else {
                            result.add(d);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Weird JSON Error", e);
                return null;
            } catch (RemoteException e) {
                Log.e(TAG, "Remote Exception", e);
                return null;
            } catch (Exception e) {
                Log.e(TAG, "Unknown Exception", e);
                return null;
            }
            return result;
        }
    }

    /**
     * Throws IllegalStateException when billing is disabled or not bound; other launch errors are
     * reported through the toast and listener.onFailure.
     */
    public void buySku(String storeProductType, IliActivity activity, String sku,
                       final PurchaseListener listener) {
        if (!billingEnabled())
            throw new IllegalStateException("Billing is not supported for this app");

        synchronized (this) {
            if (!isBound())
                throw new IllegalStateException("Billing Manager did not bind to the activity");

            try {
                // Clears the helper's async-operation marker so the launch is not rejected as
                // already in progress.
                getHelper().flagEndAsync();
                JSONObject developerPayloadJSON = new JSONObject();
                developerPayloadJSON.put(DEVELOPER_PAYLOAD_APPID_KEY, context.getPreferencesManager().getAppId());
                developerPayloadJSON.put(DEVELOPER_PAYLOAD_USERID_KEY, context.getPreferencesManager().getLoginId());
                // storeProductType is compared with the enum names; a value matching neither
                // launches nothing, and the listener is never called.
                if (StoreProductType.IN_APP.toString().equals(storeProductType)) {
                    getHelper().launchPurchaseFlow(activity, sku, BILLING_ACTIVITY_RESULT_CODE,
                            new InternalOnIabPurchaseFinishedListener(listener), developerPayloadJSON.toString());
                } else if (StoreProductType.SUBSCRIBE.toString().equals(storeProductType)) {
                    getHelper().launchSubscriptionPurchaseFlow(activity, sku, BILLING_ACTIVITY_RESULT_CODE,
                            new InternalOnIabPurchaseFinishedListener(listener), developerPayloadJSON.toString());
                }
            } catch (JSONException | IabHelper.IabAsyncInProgressException | IllegalStateException e) {
                Log.e(TAG, "Purchase exception", e);
                // Launch errors show a toast.
                Toast.makeText(activity, "Cannot connect to google play, please try again later", Toast.LENGTH_LONG).show();
                // Tells the listener too, so the caller can unlock its list.
                if (listener != null) listener.onFailure("");
            }
        }
    }

    public boolean billingOnActivityResult(int requestCode, int resultCode, Intent data) {
        // True only when the helper handled the result; false when billing is disabled, not bound,
        // or the request was not the helper's.
        if (billingEnabled() && isBound() && mHelper != null) {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data))
                return false;
            return true;
        }
        return false;
    }

    /**
     * Binds, then queries the inventory inside the bind callback. Each owned purchase is sent to
     * savePurchaseSku with a no-op listener, without payload verification, and is consumed only
     * once the server accepts it.
     */
    public void consumeAll() {
        if (!billingEnabled())
            return;

        bind(new BindListener() {
            @Override
            public void onSuccess() {
                PurchaseListener listener = new PurchaseListener() {
                    @Override
                    public void onBadDeveloperPayload() {
                    }

                    @Override
                    public void onFailure(String message) {
                    }

                    @Override
                    public void onSuccess(CoinsStats coinsStats) {
                    }
                };
                try {
                    Inventory inv = getHelper().queryInventory();
                    if (inv != null) {
                        List<Purchase> purchases = inv.getAllPurchases();
                        for (Purchase purchase : purchases) {
                            savePurchaseSku(purchase, listener);
                        }
                    }
                    Log.e(TAG, "Consumed all");
                } catch (IabException | IllegalStateException e) {
                    Log.e(TAG, "Consume all exception", e);
                }
            }

            @Override
            public void onFailure() {
                Log.e(TAG, "CONSUME ALL FAIL BIND");
            }
        });

    }


    public interface PurchaseListener {
        void onBadDeveloperPayload();

        void onFailure(String message);

        void onSuccess(CoinsStats coinsStats);
    }

    public interface BindListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * True only when the payload parses and both ids equal the current preferences. Any exception,
     * such as a missing key or a null stored id, yields false.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        Log.e(TAG, "DEVELOPER PAYLOAD: " + p.getDeveloperPayload());
        try {
            JSONObject developerPayloadJSON = new JSONObject(p.getDeveloperPayload());
            String appId = developerPayloadJSON.getString(DEVELOPER_PAYLOAD_APPID_KEY);
            String userId = developerPayloadJSON.getString(DEVELOPER_PAYLOAD_USERID_KEY);
            IliPreferencesManager shared = context.getPreferencesManager();
            return shared.getAppId().equals(appId) && shared.getLoginId().equals(userId);
        } catch (Exception e) {
            Log.e(TAG, "DEVELOPER PAYLOAD Exception", e);
            return false;
        }
    }

    /**
     * Substitutes a no-op listener for null, so the callbacks below need no null checks.
     */
    private class InternalOnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
        private PurchaseListener listener;

        public InternalOnIabPurchaseFinishedListener(@Nullable PurchaseListener listener) {
            this.listener = listener;
            if (listener == null) {
                this.listener = new PurchaseListener() {
                    @Override
                    public void onBadDeveloperPayload() {
                    }

                    @Override
                    public void onFailure(String message) {
                    }

                    @Override
                    public void onSuccess(CoinsStats coinsStats) {
                    }
                };
            }
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // Checks run in order: a failed result reports its message; a payload mismatch reports
            // onBadDeveloperPayload and the purchase is neither saved nor consumed; otherwise it
            // goes to the server.
            if (result.isFailure()) {
                Log.e(TAG, "PURCHASE FAIL: " + result.getMessage());
                listener.onFailure(result.getMessage());
                return;
            }

            if (!verifyDeveloperPayload(info)) {
                Log.e(TAG, "PURCHASE DEVELOPER PAYLOAD: " + info.getDeveloperPayload());
                listener.onBadDeveloperPayload();
                return;
            }

            savePurchaseSku(info, listener);
        }
    }

    /**
     * Saves to the server before consuming, so a failed save leaves the purchase owned and a later
     * consumeAll can send it again.
     */
    private void savePurchaseSku(final Purchase purchase, @NonNull final PurchaseListener listener) {
            IliApplication.getInstance().getIliRequester().savePurchaseSku(purchase, new NetworkResponseHandler<CoinsStats>() {
            @Override
            public void onRequestAddedToQueue(int request) {

            }

            @Override
            public void onSuccess(CoinsStats coinsStats) {
                try {
                    listener.onSuccess(coinsStats);
                    try {
                        // A consume error is only logged; the listener has already received
                        // onSuccess.
                        getHelper().consumeAsync(purchase, new InternalOnConsumeFinishedListener());
                    } catch (IabHelper.IabAsyncInProgressException | IllegalStateException exception) {
                        Log.e(TAG, "SAVE PURCHASE CONSUME Exception", exception);
                    }
                } finally {
                    if (listener == null) {
                        unbind();
                    }
                }
            }

            @Override
            public void onConnectionFailed(NetworkConnectionResponseError error) {
                super.onConnectionFailed(error);
                // On either failure path the purchase stays unconsumed.
                listener.onFailure("Failed to connect.");
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                listener.onFailure(error.getMessage(context));
            }

            @Override
            public void handleCommonErrorBehaviour() {
            }
        });
    }

    /**
     * Holds the bind callers waiting on the one setup in flight.
     */
    private class InternalOnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
        private final List<BindListener> listeners = new ArrayList<>();

        void addListener(BindListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        void clearListeners() {
            synchronized (listeners) {
                listeners.clear();
            }
        }

        @Override
        public void onIabSetupFinished(IabResult result) {
            // Takes the manager lock before the list lock, the same order bind and unbind use, so
            // these paths cannot deadlock on each other.
            synchronized (IliBillingManager.this) {
                if (result.isSuccess()) {
                    boolean isNull = mHelper == null;
                    IliApplication.getInstance().getIliLogger().log("onIabSetupFinished: mHelper is null? " + isNull);
                    isBound = true;
                } else {
                    IliApplication.getInstance().getIliLogger().log("onIabSetupFinished: failed, setting helper to null");
                    isBound = false;
                    // Dropping the helper makes the next bind create a new one.
                    mHelper = null;
                }
                // Cleared so the next bind can start setup again.
                isBindInProgress = false;

                synchronized (listeners) {
                    if (isBound) {
                        for (BindListener listener : listeners) {
                            listener.onSuccess();
                        }
                    } else {
                        for (BindListener listener : listeners) {
                            listener.onFailure();
                        }
                    }
                    // Clearing after notifying means each listener is called at most once.
                    listeners.clear();
                }
            }
        }
    }

    private class InternalOnConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (!result.isSuccess()) {
                Log.e(TAG, "CONSUMED FAIL: " + result.getMessage());
            } else {
                Log.e(TAG, "CONSUMED");
            }
        }
    }
}
