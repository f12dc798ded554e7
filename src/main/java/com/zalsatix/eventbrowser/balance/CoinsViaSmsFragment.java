/*
 * Lists SMS bundles and buys one after the user confirms in a dialog, through a CoinsViaSmsPlugin
 * created with "sms". On Android M and later, the SEND_SMS runtime permission is checked when the
 * user confirms. If it is missing, the fragment requests it from the activity and stops, with the
 * clicked item kept in its fields. onItemClickWithSuccessPermission replays that stored click
 * through the base purchase flow. The permission request carries MY_SEND_SMS_REQUEST_CODE so its
 * result can be matched.
 */
package com.zalsatix.eventbrowser.balance;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.BidiFormatter;
import android.support.v4.text.TextDirectionHeuristicsCompat;
import android.view.View;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.plugins.balance.CoinsViaSmsPlugin;
import com.zalsatix.utils.AnalyticsTracker;

public class CoinsViaSmsFragment extends BalanceMethodBaseFragment {
    /**
     * Last clicked item, saved before the dialog opens so the click can be replayed after the
     * permission request.
     */
    private String itemIdNew;
    private String itemTitleNew;
    private AnalyticsTracker.PurchaseMetadata purchaseMetadataAmount;
    public static final int MY_SEND_SMS_REQUEST_CODE = 93;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The plugin is set and registered before the view exists, so it is ready when the base
        // onItemClicked uses it.
        setPlugin(new CoinsViaSmsPlugin(this, "sms"));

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

        // getValue turns the bundle's value into text by concatenating it with an empty string.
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

    /**
     * The item is stored before the dialog is shown, even if the user then cancels, so a replay
     * always uses the most recent click.
     */
    @Override
    public void onItemClicked(final String productId, final String value, final AnalyticsTracker.PurchaseMetadata metaData) {
        itemIdNew = productId;
        itemTitleNew = value;
        purchaseMetadataAmount = metaData;

        String confirmedCoins = value;
        // In a right-to-left context, the value is wrapped with bidi marks so it keeps its own
        // direction inside the message.
        if(BidiFormatter.getInstance().isRtlContext()){
            confirmedCoins =  BidiFormatter.getInstance().unicodeWrap(value, TextDirectionHeuristicsCompat.FIRSTSTRONG_RTL);
        }
        AlertDialog.Builder alertDialog= new AlertDialog.Builder(getContext(), R.style.AppSpecializedDialogs)
                .setTitle(R.string.actionRequired)
                .setMessage(getResources().getString(R.string.buySmsConfirmation, confirmedCoins));

        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Before M, SEND_SMS is granted at install time, so the purchase goes ahead
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(CoinsViaSmsFragment.this.getContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(CoinsViaSmsFragment.this.getActivity(),
                                new String[]{Manifest.permission.SEND_SMS},
                                MY_SEND_SMS_REQUEST_CODE);
                    } else {
                        // CoinsViaSmsFragment.super reaches the base class's onItemClicked rather
                        // than this override, so the dialog is not shown again.
                        CoinsViaSmsFragment.super.onItemClicked(productId, value, metaData);
                    }
                } else {
                    CoinsViaSmsFragment.super.onItemClicked(productId, value, metaData);
                }
            }
        });

        // Cancel only closes the dialog. The stored item stays.
        alertDialog.setNegativeButton(R.string.cancel, null);

        alertDialog.show();
    }

    /**
     * Does nothing unless a click has been stored. After a replay the fields keep their values.
     */
    public void onItemClickWithSuccessPermission() {

        if (itemIdNew != null && itemTitleNew != null && purchaseMetadataAmount != null) {
            super.onItemClicked(itemIdNew, itemTitleNew, purchaseMetadataAmount);
        }
    }
}
