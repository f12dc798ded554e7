/*
 * Common base for balance plugins attached to a BalanceMethodBaseFragment; it holds that fragment
 * weakly, leaves onCreateView empty, and requires each subclass to implement buyItem.
 */
package com.zalsatix.plugins.balance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.balance.BalanceMethodBaseFragment;
import com.zalsatix.plugins.BaseFragmentPlugin;
import com.zalsatix.utils.AnalyticsTracker;

import java.lang.ref.WeakReference;

public abstract class BalanceBasePlugin extends BaseFragmentPlugin {

    /**
     * Weak so the plugin does not keep the fragment alive; once it is collected getBalanceFragment
     * returns null, and every caller must check.
     */
    private WeakReference<BalanceMethodBaseFragment> balanceFragmentWeakReference;

    BalanceBasePlugin(BalanceMethodBaseFragment balanceFragment) {
        balanceFragmentWeakReference = new WeakReference<>(balanceFragment);
    }

    @Override
    public void onCreateView(IliFragment fragment, LayoutInflater inflater, View rootView,
                             Bundle savedInstanceState) {

    }

    @Nullable
    public BalanceMethodBaseFragment getBalanceFragment() {
        return balanceFragmentWeakReference.get();
    }

    public abstract void buyItem(String stepOneId, AnalyticsTracker.PurchaseMetadata purchaseMetadata);
}
