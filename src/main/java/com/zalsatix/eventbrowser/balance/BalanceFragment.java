/*
 * Shows coin and credit amounts in two sections and exposes each section's methods container,
 * which subclasses can fill. onCreate runs the addPlugins hook before onCreateEnd, and each other
 * lifecycle method calls its base counterpart first and the matching End method last. onCreateView
 * inflates the layout, looks up the section views and requests user stats; updateStates writes the
 * result into the two displays. Failures are only logged and leave the displays as the layout set
 * them. hideCoins and hideCredits let subclasses remove a section.
 */
package com.zalsatix.eventbrowser.balance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

public class BalanceFragment extends IliFragment {

    /**
     * The inflated root, kept for subclasses.
     */
    protected View view;

    private View coinsLayout, creditsLayout;
    private TextView coinsDisplay, creditsDisplay;
    private LinearLayout coinsMethods, creditsMethods;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty here; subclasses override it, and it must run before onCreateEnd.
        addPlugins();

        super.onCreateEnd(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.balance_fragment, container, false);

        coinsLayout = view.findViewById(R.id.coinsLayout);
        creditsLayout = view.findViewById(R.id.creditsLayout);

        coinsDisplay = (TextView) view.findViewById(R.id.coins_display);
        coinsMethods = (LinearLayout) view.findViewById(R.id.coins_methods);
        creditsDisplay = (TextView) view.findViewById(R.id.credits_display);
        creditsMethods = (LinearLayout) view.findViewById(R.id.credits_methods);

        // The lookups above must come first, because the success callback writes into coinsDisplay
        // and creditsDisplay.
        IliApplication.getInstance().getIliRequester().getUserStats(new NetworkResponseHandler<CoinsStats>() {
            @Override
            public void onSuccess(CoinsStats response) {
                updateStates(response);
            }

            @Override
            public void handleCommonErrorBehaviour() {

            }

            @Override
            public void onRequestAddedToQueue(int id) {

            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                // Falls back to a fixed text when the server error has no message.
                Log.e("Stats", error.message != null ? error.message : "error getting user stats");
            }
        });

        super.onCreateViewEnd(inflater, view, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        super.onResumeEnd();
    }

    @Override
    public void onPause() {
        super.onPause();

        super.onPauseEnd();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Gives the credits display initial focus once the view exists.
        creditsDisplay.requestFocus();

        super.onViewCreatedEnd(view, savedInstanceState);
    }

    protected void addPlugins(){}

    /**
     * Both return null until onCreateView has run.
     */
    public LinearLayout getCoinsMethods() { return coinsMethods; }
    public LinearLayout getCreditsMethods() { return creditsMethods; }

    /**
     * Both amounts are written as text whatever the section's visibility.
     */
    public void updateStates(CoinsStats stats){
        coinsDisplay.setText(stats.getCoins() + "");
        creditsDisplay.setText(stats.getCredits() + "");
    }

    /**
     * GONE removes the section from the layout entirely, not just from view; it only works after
     * onCreateView.
     */
    protected void hideCoins() {
        coinsLayout.setVisibility(View.GONE);
    }

    protected void hideCredits() {
        creditsLayout.setVisibility(View.GONE);
    }
}
