/*
 * Shows the user's balance as a row of currency amounts above a tab pager. onCreate requires
 * login, applies the banner colour and asks for the balance configuration. When the configuration
 * arrives, onConfigReady either reports failure or builds the currency list, the tabs and the
 * amount views. It then fetches user stats and fills those views in updateStats. The id of the
 * queued stats request is kept so onDestroy can cancel it. The activity also routes the SMS
 * permission result to the CoinsViaSmsFragment found by its tag.
 */
package com.zalsatix.eventbrowser.balance;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.ArrayList;
import java.util.Collections;

public class BalanceActivity extends BaseBalanceActivity implements BalanceConfigUser {

    private static final String TAG = BalanceActivity.class.getName();
    /**
     * Null until the stats request is queued; the boxed Integer lets onDestroy tell that case
     * apart.
     */
    private Integer currentRequestId;
    /**
     * Filled once by updateConfig; its order is the display order, and inflateCurrenciesView and
     * updateStats both walk it.
     */
    private ArrayList<CurrencyType> currencies;

    @Override
    public void addBalanceTypes() {
        // Recharge and history tabs come first in every case; subscription tabs are appended in
        // the order inapp, phone.
        addOneBalanceType(BalanceType.RECHARGE);
        addOneBalanceType(BalanceType.HISTORY);
        // The subscription tabs are shown when the balance configuration offers them.
        BalanceConfig config = IliApplication.getInstance().getBalanceConfig();
        // With a null configuration, only the recharge and history tabs are added.
        if (config != null && config.hasSubscription("inapp"))
            addOneBalanceType(BalanceType.SUBSCRIBE_INAPP);
        if (config != null && config.hasSubscription("phone"))
            addOneBalanceType(BalanceType.SUBSCRIBE_PHONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IliApplication.getInstance().getDispatcher().getProrofileDataRequired().loginRequired(this, true);
        currencies = new ArrayList<>();

        String banner_color = IliApplication.getInstance().getPreferencesManager().getBannerColor();
        // Only null and empty values are skipped; a non-empty string that Color.parseColor cannot
        // read would throw here.
        if (banner_color != null && !banner_color.isEmpty()) {
            linearLayout_balanceView.setBackgroundColor(Color.parseColor(banner_color));
        }

        // The activity implements BalanceConfigUser, and its onConfigReady treats a null
        // configuration as a failure.
        IliApplication.getInstance().loadBalanceConfiguration(BalanceActivity.this);
    }

    @Override
    public void onConfigReady(@Nullable BalanceConfig config) {
        // A null configuration sets the default title, dismisses the dialog and shows the
        // connection error; no tabs or currency views are built.
        if( config == null ){
            setTitle(R.string.balance);
            onRequestFailed();
            return;
        }
        updateConfig(config);
        // Stats are requested only after updateConfig, because updateStats writes into the amount
        // views that inflateCurrenciesView creates there.
        IliApplication.getInstance().getIliRequester().getUserStats(new NetworkResponseHandler<CoinsStats>() {
            @Override
            public void onSuccess(CoinsStats response) {
                updateStats(response);
                toggleDialog(false);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                onRequestFailed();
            }

            @Override
            public void onRequestAddedToQueue(int id) {
                currentRequestId = id;
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                Log.e("Stats", error.getMessage(BalanceActivity.this) + " / server error getting coin stats");
            }
        });
    }

    private void onRequestFailed(){
        toggleDialog(false);
        // topBar may not be available, in which case the error is not shown.
        if (topBar != null) {
            Snackbar.make(topBar, getResources().getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
        }
    }

    private void updateConfig( BalanceConfig config ){
        String mainCurrency = config.getMainPurchasableCurrency().getName();

        setSupportActionBar(my_toolbar);

        setToolbar(my_toolbar, mainCurrency);

        // Currencies are listed separately unless the balance is combined and both kinds are
        // enabled. Examples: not separate with coins and credits both on gives COMBINED only;
        // coins on and credits off gives COINS only; separate with both on gives COINS then
        // CREDITS; both off gives an empty list.
        if( config.isSeparate() || ! config.hasCoins() || ! config.hasCredits() ) {
            if (config.hasCoins())
                currencies.add(CurrencyType.COINS);
            if( config.hasCredits() )
                currencies.add(CurrencyType.CREDITS);
        }else{
            currencies.add(CurrencyType.COMBINED);
        }

        addBalanceTypes();
        boolean isRtl = IliApplication.getInstance().getPreferencesManager().isRightToLeft();
        // In right-to-left mode the tab list is reversed and the pager starts on the last index,
        // which still selects the recharge tab.
        if( isRtl ) Collections.reverse(typesList);

        // The adapter is built after the reversal so that page order matches the reversed list.
        adapter = new BalanceAdapter(getSupportFragmentManager(), typesList, BalanceActivity.this);
        viewPager.setAdapter(adapter);

        viewPager.setCurrentItem(isRtl ? typesList.size() - 1 : 0);

        inflateCurrenciesView(config);
    }

    public void inflateCurrenciesView( BalanceConfig config ){
        LayoutInflater inflater = LayoutInflater.from(this);

        // One view per currency. Its amount TextView is stored on the CurrencyType value so
        // updateStats can write to it later.
        for( CurrencyType currencyType : currencies ){
            View view = inflater.inflate(R.layout.currency, currencyView, false);

            currencyView.addView(view);
            currencyType.setAmountView( (TextView) view.findViewById(R.id.currency_amount) );

            TextView name = (TextView) view.findViewById(R.id.currency_name);
            if( currencyType.equals(CurrencyType.COINS) ){
                name.setText( config.getCoins().getName() );
            }else if( currencyType.equals(CurrencyType.CREDITS) ){
                name.setText( config.getCredits().getName() );
            }else if( currencyType.equals(CurrencyType.COMBINED) ){
                name.setText( config.getCombined().getName() );
            }

            ImageView image = (ImageView) view.findViewById(R.id.currency_icon);
            // The icon is optional; without a resource the layout's default image stays.
            if( currencyType.getIconRes() != null )
                image.setImageResource( currencyType.getIconRes() );
        }
    }

    @Override
    public void updateStats( CoinsStats stats ) {
        // Writes each amount as text into the view that inflateCurrenciesView attached; it relies
        // on that method having run first.
        for( CurrencyType currencyType : currencies ){
            if( currencyType.equals(CurrencyType.COINS) ){
                currencyType.getAmountView().setText( stats.getCoins() + "" );
            }else if( currencyType.equals(CurrencyType.CREDITS) ){
                currencyType.getAmountView().setText( stats.getCredits() + "" );
            }else if( currencyType.equals(CurrencyType.COMBINED) ){
                currencyType.getAmountView().setText( stats.getCombined() + "" );
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only when a request was actually queued.
        if (currentRequestId != null)
            IliApplication.getInstance().getIliRequester().cancelRequest(currentRequestId);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // request code used when asking for the SMS permission
        if (requestCode == CoinsViaSmsFragment.MY_SEND_SMS_REQUEST_CODE) {
            // An empty grantResults, as from a cancelled permission dialog, counts as a denial.
            if (
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                // permission granted: continue the SMS purchase
                FragmentManager fm = getSupportFragmentManager();
                // The fragment is found by the tag equal to its simple class name; if it is not
                // present, nothing is forwarded.
                Fragment frag = fm.findFragmentByTag(CoinsViaSmsFragment.class.getSimpleName());
                if ((frag != null) && (frag instanceof CoinsViaSmsFragment)) {
                    ((CoinsViaSmsFragment) frag).onItemClickWithSuccessPermission();
                }
                Log.d(TAG, "onRequestPerm. accepted permission");
            } else {
                // permission denied: report failure and explain why the permission is needed
                FragmentManager fm = getSupportFragmentManager();
                Fragment frag = fm.findFragmentByTag(CoinsViaSmsFragment.class.getSimpleName());
                if ((frag != null) && (frag instanceof CoinsViaSmsFragment)) {
                    CoinsViaSmsFragment myFragment = (CoinsViaSmsFragment) frag;
                    BalanceActivity.this
                            .getResources().getString(R.string.smsTransactionFailed);
                    // The fragment is told the purchase failed with an empty message, and the
                    // dialog below explains why the permission is needed.
                    myFragment.onFailure("");
                    String errorMessage = BalanceActivity.this
                            .getResources().getString(R.string.buySmsPermissionRequired);
                    new AlertDialog.Builder(
                            BalanceActivity.this, R.style.AppSpecializedDialogs
                    ).setTitle(R.string.actionRequired)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.ok, null)
                            .show();

                }
                Log.d(TAG, "onRequestPerm. rejected permission");
            }
        }
    }

    /**
     * Walks every adapter position and keeps the items that are RechargeFragment instances; null
     * items from unknown tab types are skipped.
     */
    private ArrayList<RechargeFragment> getRechargeFragments(){
        ArrayList<RechargeFragment> rechargeFragments = new ArrayList<RechargeFragment>();

        for (int i = 0; i < adapter.getCount(); i++){
            Fragment fragment = adapter.getItem(i);
            if ((fragment != null) && (fragment instanceof RechargeFragment)){
                rechargeFragments.add((RechargeFragment) fragment);
            }
        }
        return rechargeFragments;
    }
}
