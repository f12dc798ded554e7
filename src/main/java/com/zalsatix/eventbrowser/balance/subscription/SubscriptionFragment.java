package com.zalsatix.eventbrowser.balance.subscription;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zalsatix.billing.lib.SkuDetails;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceMethodBaseFragment;
import com.zalsatix.eventbrowser.balance.InAppBillingMetaData;
import com.zalsatix.eventbrowser.balance.PurchaseItemsAdapter;
import com.zalsatix.eventbrowser.balance.StoreProductType;
import com.zalsatix.plugins.balance.InappTransactionsPlugin;
import com.zalsatix.utils.AnalyticsTracker;

/**
 * Store subscriptions: the same list and purchase flow as InappPurchasesFragment, for products of
 * the subscription type.
 */
public class SubscriptionFragment extends BalanceMethodBaseFragment<SkuDetails> {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initializeTag(StoreProductType.SUBSCRIBE);

        setPlugin(new InappTransactionsPlugin(this));

        addPlugin(getPlugin());

        super.onCreateEnd(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getResources().getString(R.string.subscriptionPurchasesTitle));
    }

    @Override
    public PurchaseItemsAdapter getAdapter() {

        return new PurchaseItemsAdapter<SkuDetails>(this) {
            @Override
            public String getValue(SkuDetails itemValue) {
                return itemValue.getTitle();
            }

            @Override
            public String getDescription(SkuDetails itemValue) {
                return itemValue.getDescription();
            }

            @Override
            public String getPrice(SkuDetails itemValue) {
                return itemValue.getPrice();
            }

            @Override
            public String getId(SkuDetails itemValue) {
                return itemValue.getSku();
            }

            @Override
            public AnalyticsTracker.PurchaseMetadata getPurchaseMetadata(SkuDetails itemValue) {
                return new InAppBillingMetaData(itemValue);
            }
        };
    }
}
