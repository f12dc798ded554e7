/*
 * Shows one purchase method's list of buyable items and runs its purchase flow through a plugin
 * that the subclass sets. onCreateView inflates the section, takes the adapter from the subclass's
 * getAdapter and attaches it to the list, and the plugin reports back through the BalanceCallbacks
 * methods. onPrepare locks the adapter and shows the progress wheel, and onFailure, onDataFetched
 * and onSuccess each unlock it again. A successful purchase passes any new stats to the hosting
 * BaseBalanceActivity and records the purchase with the analytics tracker.
 */
package com.zalsatix.eventbrowser.balance;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.plugins.balance.BalanceBasePlugin;
import com.zalsatix.utils.AnalyticsTracker;

import java.util.ArrayList;

public abstract class BalanceMethodBaseFragment<T> extends IliFragment implements BalanceCallbacks<T> {

    private ProgressBar progress;
    private LinearLayout root;
    private ListView inappList;
    private PurchaseItemsAdapter<T> adapter;
    private TextView sectionTitle;
    private BalanceBasePlugin plugin;
    /**
     * Product type given by initializeTag. It stays null until a subclass calls that method.
     */
    private StoreProductType STORE_PRODUCT_TAG;

    public void initializeTag(StoreProductType productType) {
        this.STORE_PRODUCT_TAG = productType;
    }

    public StoreProductType getProductType() {
        return this.STORE_PRODUCT_TAG;
    }

    /**
     * Each lifecycle override runs the framework callback first and then the matching IliFragment
     * end hook.
     */
    @Override
    public void onResume() {
        super.onResume();

        super.onResumeEnd();
    }

    @Override
    public void onStop() {
        super.onStop();
        super.onStopEnd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        super.onDestroyEnd();
    }

    /**
     * Locks the UI before the message is shown. Subclasses that override this must still call
     * super.
     */
    @CallSuper
    @Override
    public void onPrepare(String sendingMessage) {
        lockUI(true);
        showSnackBarMessage(sendingMessage);
    }

    @CallSuper
    @Override
    public void onFailure(String error) {
        showSnackBarMessage(error);
        lockUI(false);
    }

    /**
     * A null list leaves the adapter's old data in place, but like an empty list it hides the list
     * and shows the no-bundles message. INVISIBLE keeps the list's space in the layout. The UI is
     * unlocked in every case.
     */
    @Override
    public void onDataFetched(ArrayList<T> dataList) {
        if(dataList != null) {
            adapter.updateData(dataList);
        }
        if(dataList != null && dataList.size() != 0) {
            inappList.setVisibility(View.VISIBLE);
        } else {
            inappList.setVisibility(View.INVISIBLE);
            showSnackBarMessage(getString(R.string.noBundlesAvailable));
        }
        lockUI(false);
    }

    /**
     * setPlugin must have been called before any click, since plugin is used here without a check.
     * The UI is locked with the transaction message before the buy request goes out.
     */
    @Override
    public void onItemClicked(String productId, String coins, AnalyticsTracker.PurchaseMetadata metaData) {
        onPrepare(getResources().getString(R.string.performingTransaction));
        plugin.buyItem(productId, metaData);
    }

    /**
     * The cast requires the hosting activity to be a BaseBalanceActivity. Null stats skip the
     * balance update, but the purchase is still tracked.
     */
    @CallSuper
    @Override
    public void onSuccess(CoinsStats stats, String message, AnalyticsTracker.PurchaseMetadata metaData) {
        lockUI(false);
        showSnackBarMessage(message);
        if(stats != null) {
            ((BaseBalanceActivity)getActivity()).updateStats(stats);
        }
        IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().
                trackInAppPurchase(getContext(), metaData);
    }

    /**
     * The adapter and views are assigned only here, so lockUI, setTitle and onDataFetched need the
     * view to exist first. For that reason subclasses call setTitle from onViewCreated.
     */
    @CallSuper
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        root = (LinearLayout) inflater.inflate(R.layout.balance_section_title, container, false);

        sectionTitle = (TextView) root.findViewById(R.id.billing_section_title);
        inappList = (ListView) root.findViewById(R.id.balance_list_view);
        progress = (ProgressBar) root.findViewById(R.id.balance_coins_loading_wheel);
        adapter = getAdapter();
        inappList.setAdapter(adapter);
        return root;
    }

    public abstract PurchaseItemsAdapter getAdapter();

    public void setTitle(String title) {
        sectionTitle.setText(title);
    }

    /**
     * When unlocked, the wheel is set to GONE, which removes it from the layout.
     */
    public void lockUI(boolean lock) {
        adapter.setLock(lock);
        progress.setVisibility(lock ? View.VISIBLE : View.GONE);
    }

    public BalanceBasePlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(BalanceBasePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Null or empty messages are dropped, so callers can pass a message that may be absent.
     */
    private void showSnackBarMessage(String message) {
        if(message != null && !message.isEmpty()) {
            Snackbar.make(root, message, Snackbar.LENGTH_SHORT).show();
        }
    }
}
