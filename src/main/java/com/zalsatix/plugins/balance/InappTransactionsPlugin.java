package com.zalsatix.plugins.balance;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalsatix.billing.IliBillingManager;
import com.zalsatix.billing.lib.SkuDetails;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceMethodBaseFragment;
import com.zalsatix.eventbrowser.balance.StoreProductType;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.utils.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the store products of the fragment's product type and buys them through the billing
 * manager. The product ids come from the R.array.store_sku_ids resource (the store query keeps
 * those of the fragment's type); the store supplies their titles and prices. The server credits a
 * purchase (IliBillingManager.savePurchaseSku). The billing connection is bound when the screen
 * resumes (redeeming owned coin purchases first) and released when it is destroyed.
 */
public class InappTransactionsPlugin extends BalanceBasePlugin {

    private static final String TAG = "InappTransactionsPlugin";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public InappTransactionsPlugin(BalanceMethodBaseFragment balanceFragment) {
        super(balanceFragment);
    }

    /**
     * Binds the billing manager, then fetches the product details off the main thread (a
     * blocking store query) and hands them to the fragment.
     */
    @Override
    public void onResume(IliFragment fragment) {
        final BalanceMethodBaseFragment b = getBalanceFragment();
        if (b == null) {
            return;
        }
        final IliBillingManager manager = IliApplication.getInstance().getBillingManager();
        if (manager == null || !manager.billingEnabled()) {
            // No store billing in this app: nothing to list.
            b.onDataFetched(null);
            return;
        }
        b.onPrepare(b.getString(R.string.loadingData));
        if (b.getProductType() == StoreProductType.IN_APP) {
            // Coins bought earlier but never consumed (e.g. the app stopped before the server
            // saved them) are sent to the server and consumed once it accepts them.
            manager.consumeAll();
        }
        final String itemType = b.getProductType().toString();
        final List<String> skuIds = Arrays.asList(b.getResources().getStringArray(R.array.store_sku_ids));
        manager.bind(new IliBillingManager.BindListener() {
            @Override
            public void onSuccess() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<SkuDetails> details = manager.getSkuDetails(itemType, skuIds);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                BalanceMethodBaseFragment f = getBalanceFragment();
                                if (f == null || !f.isAdded()) {
                                    return;
                                }
                                if (details == null) {
                                    f.onFailure(f.getString(R.string.errorConnectingToServer));
                                } else {
                                    f.onDataFetched(details);
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onFailure() {
                BalanceMethodBaseFragment f = getBalanceFragment();
                if (f != null && f.isAdded()) {
                    f.onFailure(f.getString(R.string.errorConnectingToServer));
                }
            }
        });
    }

    /**
     * Unlocks the list when the fragment stops.
     */
    @Override
    public void onStop(IliFragment fragment) {
        BalanceMethodBaseFragment b = getBalanceFragment();
        if (b != null) {
            b.onFailure("");
        }
    }

    /**
     * Releases the billing connection with the screen.
     */
    @Override
    public void onDestroy(IliFragment fragment) {
        IliBillingManager manager = IliApplication.getInstance().getBillingManager();
        if (manager != null) {
            manager.unbind();
        }
    }

    /**
     * Launches the store purchase of the given product; the result reaches the fragment through
     * onSuccess (after the server has credited it) or onFailure.
     */
    @Override
    public void buyItem(String sku, final AnalyticsTracker.PurchaseMetadata purchaseMetadata) {
        BalanceMethodBaseFragment b = getBalanceFragment();
        if (b == null) {
            return;
        }
        IliBillingManager manager = IliApplication.getInstance().getBillingManager();
        if (manager == null) {
            b.onFailure(b.getString(R.string.errorConnectingToServer));
            return;
        }
        try {
            manager.buySku(b.getProductType().toString(), (IliActivity) b.getActivity(), sku,
                    new IliBillingManager.PurchaseListener() {
                        @Override
                        public void onBadDeveloperPayload() {
                            BalanceMethodBaseFragment f = getBalanceFragment();
                            if (f != null) {
                                f.onFailure(f.getString(R.string.inappPurchaseNotVerified));
                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            BalanceMethodBaseFragment f = getBalanceFragment();
                            if (f != null) {
                                f.onFailure(message);
                            }
                        }

                        @Override
                        public void onSuccess(CoinsStats coinsStats) {
                            BalanceMethodBaseFragment f = getBalanceFragment();
                            if (f != null) {
                                f.onSuccess(coinsStats, f.getString(R.string.successfullPurchase),
                                        purchaseMetadata);
                            }
                        }
                    });
        } catch (IllegalStateException e) {
            Log.e(TAG, "Cannot buy " + sku, e);
            b.onFailure(b.getString(R.string.errorConnectingToServer));
        }
    }
}
