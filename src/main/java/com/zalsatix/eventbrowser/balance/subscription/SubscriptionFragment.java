package com.zalsatix.eventbrowser.balance.subscription;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.InappPurchasesFragment;
import com.zalsatix.eventbrowser.balance.StoreProductType;

/**
 * Store subscriptions: the same list and purchase flow as InappPurchasesFragment, for products of
 * the subscription type.
 */
public class SubscriptionFragment extends InappPurchasesFragment {

    /**
     * Tags this list with the subscription product type, whatever type the in-app list asks for.
     */
    @Override
    public void initializeTag(StoreProductType productType) {
        super.initializeTag(StoreProductType.SUBSCRIBE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getResources().getString(R.string.subscriptionPurchasesTitle));
    }
}
