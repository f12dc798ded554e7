/*
 * Hosts the balance screen: a toolbar, a tab strip and a view pager whose pages are described by
 * typesList, plus a loading dialog. onCreate requires login, builds the layout and opens the
 * dialog. Subclasses fill typesList through addBalanceTypes and addOneBalanceType, and they apply
 * new coin stats in updateStats. The page listener reads typesList by page position, so the list
 * must hold one entry per pager page, in page order.
 */
package com.zalsatix.eventbrowser.balance;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.coins.CoinsStats;

import java.util.ArrayList;

public abstract class BaseBalanceActivity extends IliActivity {
    private static final String TAG = BaseBalanceActivity.class.getCanonicalName();
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public BalanceAdapter adapter;
    public Toolbar my_toolbar;
    public LinearLayout currencyView;
    public LinearLayout topBar;
    /**
     * Balance types in pager order. The page at position i is looked up as typesList.get(i).
     */
    public ArrayList <BalanceType> typesList;
    public LinearLayout linearLayout_balanceView;
    public ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedinstanceState) {
        super.onCreate(savedinstanceState);

        super.activateSearchFeature(false);

        super.initNode((Node) null);


        IliApplication.getInstance().getDispatcher().getProrofileDataRequired().loginRequired(this, true);

        setContentView(R.layout.balance_activity);
        // The dialog opens before the views are looked up and stays open until toggleDialog(false)
        // is called.
        toggleDialog(true);
        my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        topBar = (LinearLayout) findViewById(R.id.balance_activity_top_bar);
        viewPager = (ViewPager) findViewById(R.id.balance_view_pager);
        tabLayout = (TabLayout) findViewById(R.id.balance_tab_layout);
        currencyView = (LinearLayout) findViewById(R.id.currencies_view);
        linearLayout_balanceView = (LinearLayout) findViewById(R.id.linearLayout_balanceView);

        typesList = new ArrayList<>();

        setSupportActionBar(my_toolbar);
        setToolbar(my_toolbar);

        super.styleActionBar();

        tabLayout.setupWithViewPager(viewPager);
        // Only page selection is handled. Scroll events are ignored.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // adapter must be set by the time a page is selected, because it is dereferenced
                // here when the page is HISTORY.
                if(typesList.get(position).equals(BalanceType.HISTORY)) {
                    adapter.updateHistory();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    protected void addOneBalanceType(BalanceType type) {
        typesList.add(type);
    }

    public abstract void addBalanceTypes();

    public abstract void updateStats(CoinsStats stats);

    /**
     * Showing while a dialog already exists, or hiding when none exists, does nothing. So at most
     * one dialog is open, and the field is null whenever none is shown.
     */
    public void toggleDialog(boolean show) {
        if (show && dialog == null) {
            dialog = new ProgressDialog(this, R.style.AppSpecializedDialogs);
            dialog.setMessage(getResources().getString(R.string.loadingData));
            dialog.show();
        } else if (!show && dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
