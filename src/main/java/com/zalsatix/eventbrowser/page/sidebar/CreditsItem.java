/*
 * Provides the sidebar row that leads to the balance screen. getView builds the row from the
 * shared drawer layout and chooses its label: the balance_sidebar string when it is not empty, or
 * otherwise a name taken from the balance configuration that the application loads asynchronously.
 * onClick opens the balance activity when the user was logged in at construction time, and the
 * authentication activity otherwise. Both activity classes come from the application's dispatcher.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.BalanceConfigUser;
import com.zalsatix.eventbrowser.page.PageActivity;

public class CreditsItem extends SideBarItem {

    /**
     * Read once in the constructor, so a login or logout after this item is built does not change
     * onClick until a new item is created.
     */
    private boolean loggedIn;
    /**
     * Root of the row from the latest getView call; each call inflates a new one.
     */
    private View creditsConvert;

    public CreditsItem(PageActivity pageActivity, int backgroundColor, int fontColor){
        super(pageActivity, backgroundColor, fontColor);
        loggedIn = IliApplication.getInstance().getPreferencesManager().getLoggedIn();
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        creditsConvert = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView icon = (ImageView) creditsConvert.findViewById(R.id.icon);
        applyColorFilter(icon);

        final TextView text = (TextView) creditsConvert.findViewById(R.id.title);
        icon.setImageResource(R.drawable.side_item_balance);

        creditsConvert.setBackgroundColor(backgroundColor);
        text.setTextColor(fontColor);

        // An empty balance_sidebar string means there is no fixed label. The text view is final so
        // the callback can set the label whenever the configuration is ready, which may be after
        // this row has been returned and shown.
        if (pageActivity.getString(R.string.balance_sidebar).isEmpty()) {
            IliApplication.getInstance().loadBalanceConfiguration(new BalanceConfigUser() {
                @Override
                public void onConfigReady(@Nullable BalanceConfig config) {
                    // A null configuration falls back to the generic balance string; otherwise the
                    // label is the main purchasable currency's name.
                    if (config == null){
                        text.setText(R.string.balance);
                    } else {
                        text.setText(config.getMainPurchasableCurrency().getName());
                    }
                }
            });
        } else {
            text.setText(R.string.balance_sidebar);
        }

        if (typeface != null)
            text.setTypeface(typeface);

        return creditsConvert;
    }

    @Override
    public void onClick(View v) {
        if (loggedIn){
            Intent intent = new Intent(pageActivity, IliApplication.getInstance().getDispatcher().getBalanceActivityClass());
            pageActivity.startActivity(intent);
        } else {
            sendToAuthenticationActivity();
        }
    }

    /**
     * Starts the authentication activity class supplied by the dispatcher on top of the current
     * page activity.
     */
    public void sendToAuthenticationActivity() {
        Intent intent = new Intent(pageActivity, IliApplication.getInstance().getDispatcher().getAuthenticaitonActivityClass());
        pageActivity.startActivity(intent);
    }
}
