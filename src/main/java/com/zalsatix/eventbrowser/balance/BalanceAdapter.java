/*
 * Supplies one pager page per BalanceType in the list it was given. Recharge and subscription
 * pages come from the dispatcher, while the history page is built here and remembered so
 * updateHistory can refresh it. Page titles come from each type's title string resource.
 */
package com.zalsatix.eventbrowser.balance;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.utils.IliDispatcher;

import java.util.ArrayList;

/**
 * Adapter for viewpager displaying fragments for different Balance views
 */
public class BalanceAdapter extends FragmentPagerAdapter{

    /**
     * Holds the list passed in by the activity, so its order, including any right-to-left reversal
     * done before construction, is the page order.
     */
    private ArrayList<BalanceType> typesList;
    private Context context;
    private HistoryFragment history;

    public BalanceAdapter(FragmentManager fm,ArrayList<BalanceType> typesList,Context context){
        super(fm);
        this.typesList=typesList;
        this.context=context;
    }

    @Override
    public Fragment getItem(int position) {
        IliDispatcher iliDispatcher = IliApplication.getInstance().getDispatcher();
        BalanceType type = typesList.get(position);
        if (type.equals(BalanceType.RECHARGE)) {
            return iliDispatcher.getRechargeFragmentInstance();
        } else if (type.equals(BalanceType.HISTORY)) {
            // Replaced each time the pager asks for the history page, so updateHistory refreshes
            // only the most recently created one.
            history = new HistoryFragment();
            return history;
        } else if (type.equals(BalanceType.SUBSCRIBE_INAPP)) {
            return iliDispatcher.getSubscriptionFragmentInstance();
        } else if (type.equals(BalanceType.SUBSCRIBE_PHONE)) {
            return iliDispatcher.getPhoneSubscriptionFragment();
        }
        // A type without a branch here yields a null page.
        return null;
    }

    @Override
    public int getCount(){
        return typesList.size();
    }

    @Override
    public CharSequence getPageTitle(int position){
        return context.getResources().getString(typesList.get(position).getTitleResource());
    }

    public void updateHistory() {
        if( history != null )
            history.updateList();
    }
}
