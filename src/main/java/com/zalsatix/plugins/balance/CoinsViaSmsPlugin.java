/*
 * Lets the user buy coin bundles by SMS. On resume it loads the bundle list and hands the bundles
 * of this plugin's type to the fragment; buyItem then either sends the server-supplied SMS
 * messages from the device or, for reverse SMS, receives updated coin stats from the server.
 * Queued request ids are kept so onStop can cancel them, and results reach the fragment only while
 * it still exists.
 */
package com.zalsatix.plugins.balance;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceMethodBaseFragment;
import com.zalsatix.eventbrowser.balance.SmsBundle;
import com.zalsatix.eventbrowser.balance.SmsContent;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkConnectionResponseError;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.utils.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class CoinsViaSmsPlugin extends BalanceBasePlugin {

    /**
     * Filled by each handler's onRequestAddedToQueue; entries stay after a request completes, so
     * onStop cancels every id queued so far.
     */
    private List<Integer> requestIdsList = new ArrayList<>();
    /**
     * Matched exactly against each bundle's type when listing, but compared ignoring case against
     * "sms" and "reverse_sms" when buying.
     */
    private String type;

    public CoinsViaSmsPlugin(BalanceMethodBaseFragment balanceFragment, String type) {
        super(balanceFragment);
        this.type = type;
    }

    @Override
    public void onResume(IliFragment fragment) {
        getBundleList();
    }

    @Override
    public void onStop(IliFragment fragment) {
        if (requestIdsList != null) {
            for (int id : requestIdsList) {
                IliApplication.getInstance().getIliRequester().cancelRequest(id);
            }
        }
        // After cancelling, the fragment gets onFailure with an empty message, even if no request
        // was pending.
        BalanceMethodBaseFragment b = getBalanceFragment();
        if (b != null) {
            b.onFailure("");
        }
    }

    // ----------------------------------
    // Bundles list

    private void getBundleList() {
        BalanceMethodBaseFragment b = getBalanceFragment();
        if (b != null) {
            // The request is made even when the fragment is gone; its result is then dropped.
            b.onPrepare(b.getString(R.string.loadingData));
        }
        IliApplication.getInstance().getIliRequester().getSmsBundles(new NetworkResponseHandler<ArrayList<SmsBundle>>() {
            @Override
            public void onSuccess(ArrayList<SmsBundle> result) {
                ArrayList<SmsBundle> smsBundles = new ArrayList<>();
                // Exact, case-sensitive match: with type "sms", bundles typed "SMS" or
                // "reverse_sms" are left out, and a list with no match gives the fragment an empty
                // list.
                for (SmsBundle item : result) {
                    if (CoinsViaSmsPlugin.this.type.equals(item.getType())) {
                        smsBundles.add(item);
                    }
                }
                // Looked up again because the fragment may have been collected while the request
                // ran.
                BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();
                if (balanceMethodBaseFragment != null) {
                    balanceMethodBaseFragment.onDataFetched(smsBundles);
                }
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
                requestIdsList.add(requestId);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                // A server error with a null message is dropped by handleFetchingListError, so the
                // fragment is not told.
                handleFetchingListError(error.getMessage());
            }

            @Override
            public void onConnectionFailed(NetworkConnectionResponseError connectionResponseError) {
                super.onConnectionFailed(connectionResponseError);
                // An empty string rather than null, so the fragment is still notified.
                handleFetchingListError("");
            }

            // Left empty; reporting to the fragment happens in the failure callbacks above.
            @Override
            public void handleCommonErrorBehaviour() {
            }
        });
    }

    private void handleFetchingListError(String extraInformation) {
        BalanceMethodBaseFragment b = getBalanceFragment();
        // Null text is ignored, while an empty string still triggers onFailure.
        if (b != null && extraInformation != null) {
            b.onFailure(extraInformation);
        }
    }

    // ----------------------------------
    // Buy

    @Override
    public void buyItem(String itemId, AnalyticsTracker.PurchaseMetadata metadata) {
        BalanceMethodBaseFragment b = getBalanceFragment();
        if (b == null) {
            return;
        }

        // Case is ignored, so "SMS" matches; any type other than the two names makes buyItem do
        // nothing.
        if (type.equalsIgnoreCase("sms")) {
            performBuySmsBundle(itemId, metadata);
        } else if (type.equalsIgnoreCase("reverse_sms")) {
            performBuyReverseSmsBundle(itemId, metadata);
        }
    }

    private void performBuySmsBundle(String bundleId, AnalyticsTracker.PurchaseMetadata metaData) {
        // Captured when the purchase starts and held by the handler below; used for the loading
        // text and for resolving server error messages.
        final BalanceMethodBaseFragment balanceFragment = getBalanceFragment();
        if (balanceFragment != null) {
            balanceFragment.onPrepare(balanceFragment.getString(R.string.performingTransaction));
        }
        IliApplication.getInstance().getIliRequester().buySmsBundle(bundleId, new NetworkResponseHandler<ArrayList<SmsContent>>() {
            @Override
            public void onSuccess(ArrayList<SmsContent> result) {
                BalanceMethodBaseFragment b = getBalanceFragment();
                // A null result or a missing fragment ends the purchase without any callback to
                // the fragment.
                if (result != null && b != null) {
                    // Runtime permission checks apply from API 23 (M); below that SEND_SMS is
                    // granted at install, so sending goes ahead directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(b.getActivity(), Manifest.permission.SEND_SMS)
                                == PackageManager.PERMISSION_GRANTED) {
                            sendSms(result, b, metaData);
                        } else {
                            // Without SEND_SMS nothing is sent and the fragment gets the default
                            // SMS failure text.
                            handleBuySmsError(null);
                        }
                    } else {
                        sendSms(result, b, metaData);
                    }
                }
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
                requestIdsList.add(requestId);
            }

            @Override
            public void onConnectionFailed(NetworkConnectionResponseError connectionResponseError) {
                super.onConnectionFailed(connectionResponseError);
                handleBuySmsError(null);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                // With the captured fragment present, its context is passed to getMessage;
                // otherwise the context-free overload is used.
                if (balanceFragment != null) {
                    handleBuySmsError(error.getMessage(balanceFragment.getContext()));
                } else {
                    handleBuySmsError(error.getMessage());
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
            }
        });
    }

    /**
     * Unlike the SMS path nothing is sent from the device; the server reply carries the updated
     * CoinsStats given to onSuccess.
     */
    private void performBuyReverseSmsBundle(String stepOneId, AnalyticsTracker.PurchaseMetadata metaData) {
        final BalanceMethodBaseFragment balanceFragment = getBalanceFragment();
        if (balanceFragment != null) {
            balanceFragment.onPrepare(balanceFragment.getString(R.string.performingTransaction));
        }
        IliApplication.getInstance().getIliRequester().buyReverseSmsBundle(stepOneId,
                new NetworkResponseHandler<CoinsStats>() {
                    @Override
                    public void onSuccess(CoinsStats result) {
                        BalanceMethodBaseFragment b = getBalanceFragment();
                        if (b != null) {
                            // A null CoinsStats counts as failure with the default SMS failure
                            // text.
                            if (result != null) {
                                b.onSuccess(result, b.getContext().getResources().getString(
                                        R.string.successfullPurchase), metaData);
                            } else {
                                handleBuySmsError(null);
                            }
                        }
                    }

                    @Override
                    public void onRequestAddedToQueue(int requestId) {
                        requestIdsList.add(requestId);
                    }

                    @Override
                    public void onServerFailed(GeneralResponse.Error error) {
                        super.onServerFailed(error);

                        if (balanceFragment != null) {
                            handleBuySmsError(error.getMessage(balanceFragment.getContext()));
                        } else {
                            handleBuySmsError(error.getMessage());
                        }
                    }

                    @Override
                    public void onConnectionFailed(NetworkConnectionResponseError connectionResponseError) {
                        super.onConnectionFailed(connectionResponseError);
                        handleBuySmsError(null);
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {
                    }
                });
    }

    /**
     * Null falls back to the smsTransactionFailed string, while an empty string is passed on as
     * is; nothing happens if the fragment is gone.
     */
    private void handleBuySmsError(@Nullable String error) {
        BalanceMethodBaseFragment b = getBalanceFragment();
        if (b != null) {
            String errorMessage = error;
            if (errorMessage == null)
                errorMessage = b.getContext().getResources().getString(R.string.smsTransactionFailed);
            b.onFailure(errorMessage);
        }
    }

    private void sendSms(ArrayList<SmsContent> smsContents, BalanceMethodBaseFragment balanceFragment, AnalyticsTracker.PurchaseMetadata metaData) {
        boolean successfullSend = true;
        // Each message is sent separately, and a throw is caught so later ones still go out: with
        // three messages where the second throws, the first and third are sent and the fragment
        // gets onFailure.
        for (SmsContent smsContent : smsContents) {
            try {
                // Both PendingIntents are null, so no sent or delivery report comes back; success
                // only means sendTextMessage did not throw, and an empty list still reports
                // success.
                SmsManager.getDefault().sendTextMessage(smsContent.getToPhoneNumber(), null,
                        smsContent.getText(), null, null);
            } catch (Exception e) {
                e.printStackTrace();
                successfullSend = false;
            }
        }
        if (successfullSend) {
            // This path reports success with null stats, unlike reverse SMS, which passes the
            // server's CoinsStats.
            balanceFragment.onSuccess(null, balanceFragment.getContext().getResources().getString(R.string.successfullPurchase), metaData);
        } else {
            balanceFragment.onFailure(balanceFragment.getContext().getResources().getString(R.string.smsTransactionFailed));
        }
    }
}
