package com.zalsatix.eventbrowser.balance;

import android.support.annotation.Nullable;

import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.utils.AnalyticsTracker;

import java.util.ArrayList;

/**
 * How a purchase-method plugin and its list report back to the section that shows them.
 */
public interface BalanceCallbacks<T> {

    /**
     * A request is about to start; the message says what is being done.
     */
    void onPrepare(String message);

    /**
     * The request failed; error may be empty.
     */
    void onFailure(String error);

    /**
     * The purchasable items have been fetched.
     */
    void onDataFetched(ArrayList<T> dataList);

    /**
     * The user picked an item from the list.
     */
    void onItemClicked(String productId, String value, AnalyticsTracker.PurchaseMetadata metaData);

    /**
     * The purchase succeeded; stats are the new balances, or null when the server sent none.
     */
    void onSuccess(@Nullable CoinsStats stats, String message, AnalyticsTracker.PurchaseMetadata metaData);
}
