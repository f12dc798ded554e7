/*
 * Lists the same kind of SMS bundles, but its plugin is created with "reverse_sms" and a purchase
 * needs only the user's confirmation. onItemClicked shows a confirmation dialog with the value,
 * wrapped for right-to-left text when needed. OK passes the click unchanged to the base class's
 * purchase flow, and Cancel does nothing. No SEND_SMS permission is checked, and the clicked item
 * is not stored.
 */
package com.zalsatix.eventbrowser.balance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.text.BidiFormatter;
import android.support.v4.text.TextDirectionHeuristicsCompat;
import android.view.View;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.plugins.balance.CoinsViaSmsPlugin;
import com.zalsatix.utils.AnalyticsTracker;

public class ReverseCoinsViaSmsFragment extends BalanceMethodBaseFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The plugin must be set here, before any click, because the base onItemClicked calls it
        // directly.
        setPlugin(new CoinsViaSmsPlugin(this, "reverse_sms"));

        addPlugin(getPlugin());

        super.onCreateEnd(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getResources().getString(R.string.smsPurchasesTitle));
    }

    @Override
    public PurchaseItemsAdapter getAdapter() {

        return new PurchaseItemsAdapter<SmsBundle>(this) {
            @Override
            public String getValue(SmsBundle itemValue) {
                return itemValue.getValue()+"";
            }

            @Override
            public String getDescription(SmsBundle itemValue) {
                return itemValue.getDescription();
            }

            @Override
            public String getPrice(SmsBundle itemValue) {
                return itemValue.getPrice();
            }

            @Override
            public String getId(SmsBundle itemValue) {
                return itemValue.getBundleId();
            }

            @Override
            public AnalyticsTracker.PurchaseMetadata getPurchaseMetadata(SmsBundle itemValue) {
                return new SmsPurchaseMetadata(itemValue);
            }

        };
    }

    @Override
    public void onItemClicked(final String productId, final String value, final AnalyticsTracker.PurchaseMetadata metaData) {
        String confirmedCoins = value;
        // In a right-to-left context, the value is wrapped so it keeps its own direction inside
        // the message.
        if(BidiFormatter.getInstance().isRtlContext()){
            confirmedCoins =  BidiFormatter.getInstance().unicodeWrap(value, TextDirectionHeuristicsCompat.FIRSTSTRONG_RTL);
        }
        AlertDialog.Builder alertDialog= new AlertDialog.Builder(getContext(), R.style.AppSpecializedDialogs)
                .setTitle(R.string.actionRequired)
                .setMessage(getResources().getString(R.string.buySmsConfirmation, confirmedCoins));

        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The qualified super call skips this override, so confirming does not reopen the
                // dialog.
                ReverseCoinsViaSmsFragment.super.onItemClicked(productId, value, metaData);
            }
        });

        alertDialog.setNegativeButton(R.string.cancel, null);

        alertDialog.show();
    }
}
