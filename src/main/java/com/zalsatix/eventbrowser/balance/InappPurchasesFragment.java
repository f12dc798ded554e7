/*
 * Lists the store's in-app products, given as SkuDetails, and buys them through an
 * InappTransactionsPlugin using the base fragment's flow. onCreate tags the fragment as IN_APP and
 * registers the plugin before the view exists. onViewCreated sets the section title once the base
 * class has built the views. The adapter maps each SkuDetails to its row text, uses the SKU as the
 * product id and supplies InAppBillingMetaData for analytics.
 */
package com.zalsatix.eventbrowser.balance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zalsatix.billing.lib.SkuDetails;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.plugins.balance.InappTransactionsPlugin;
import com.zalsatix.utils.AnalyticsTracker;

public class InappPurchasesFragment extends BalanceMethodBaseFragment<SkuDetails> {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initializeTag(StoreProductType.IN_APP);

        setPlugin(new InappTransactionsPlugin(this));

        addPlugin(getPlugin());

        super.onCreateEnd(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getResources().getString(R.string.inappPurchasesTitle));
    }

    @Override
    public PurchaseItemsAdapter getAdapter() {

        return new PurchaseItemsAdapter<SkuDetails>(this) {
            @Override
            public String getValue(SkuDetails itemValue) {
                // The product's title is used as the row's value text.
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
