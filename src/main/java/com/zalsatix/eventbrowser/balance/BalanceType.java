package com.zalsatix.eventbrowser.balance;

import android.support.annotation.StringRes;

import com.zalsatix.eventbrowser.R;

/**
 * The pages the balance screen can show, each with its tab title.
 */
public enum BalanceType {
    RECHARGE(R.string.balance_tab_recharge),
    HISTORY(R.string.balance_tab_history),
    SUBSCRIBE_INAPP(R.string.balance_tab_subscribe_inapp),
    SUBSCRIBE_PHONE(R.string.balance_tab_subscribe_phone);

    @StringRes
    private final int titleResource;

    BalanceType(@StringRes int titleResource) {
        this.titleResource = titleResource;
    }

    /**
     * Returns the string resource of this page's tab title.
     */
    @StringRes
    public int getTitleResource() {
        return titleResource;
    }
}
