/*
 * Turns failed credit-spending requests into a reaction the user sees, after the base handler's
 * own callback has run. onServerFailed maps the error code through AuthErrorCode. The two credit
 * codes open a two-button dialog, but only when the context is an Activity; the buttons lead
 * either to a Runnable or to denyErrorDialog. Every other server error, and every connection
 * failure, becomes a long toast. Subclasses react to the user's choice by overriding the two empty
 * hooks.
 */
package com.zalsatix.network;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;

/**
 * Handler for requests that spend credits. A "not enough credits" error offers the balance screen
 * (declining calls denyErrorDialog); a "no free vote left" error offers a paid vote (accepting
 * calls acceptNoFreeVote, declining calls denyErrorDialog). Other errors are shown as a toast.
 */
public abstract class CreditsNetworkResponseHandler<T> extends NetworkResponseHandler<T> {

    /**
     * Used for dialogs, toasts and starting the balance screen. When it is null, each failure is
     * passed to the base handler and nothing more happens.
     */
    private final Context context;

    public CreditsNetworkResponseHandler(Context context) {
        this.context = context;
    }

    /**
     * Overridden with an empty body; the reactions of this handler live in onServerFailed and
     * onConnectionFailed.
     */
    @Override
    public void handleCommonErrorBehaviour() {
    }

    /**
     * Empty: this handler does nothing when its request id is handed out.
     */
    @Override
    public void onRequestAddedToQueue(int requestId) {
    }

    @Override
    public void onServerFailed(GeneralResponse.Error error) {
        super.onServerFailed(error);
        // Without a context nothing can be shown, so only the super call above has any effect.
        if (context == null) {
            return;
        }
        // A null error passes null to fromCode, which yields UNKNOWN and so reaches the toast
        // branch.
        final AuthErrorCode code = AuthErrorCode.fromCode(error == null ? null : error.getCode());
        // A dialog needs an Activity context. With any other context, for example the application,
        // the same code falls through to the toast.
        if (code == AuthErrorCode.NOT_ENOUGH_CREDITS && context instanceof Activity) {
            showDialog(R.string.core_not_enough_credits, R.string.core_recharge, code, new Runnable() {
                @Override
                public void run() {
                    // The balance screen class is looked up from the application's dispatcher when
                    // the button is pressed, not when the dialog is built.
                    Intent intent = new Intent(context,
                            IliApplication.getInstance().getDispatcher().getBalanceActivityClass());
                    context.startActivity(intent);
                }
            });
        } else if (code == AuthErrorCode.NO_FREE_VOTE && context instanceof Activity) {
            showDialog(R.string.core_no_free_vote, R.string.core_use_paid_vote, code, new Runnable() {
                @Override
                public void run() {
                    acceptNoFreeVote();
                }
            });
        } else {
            // A null error shows the generic error string; otherwise the error builds its own text
            // from the context.
            String message = error == null ? context.getString(R.string.error) : error.getMessage(context);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConnectionFailed(NetworkConnectionResponseError error) {
        super.onConnectionFailed(error);
        if (context != null) {
            Toast.makeText(context, R.string.errorConnectingToServer, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when the user declines the offer made for the given error code.
     */
    public void denyErrorDialog(AuthErrorCode code) {
    }

    /**
     * Called when the user, out of free votes, agrees to a paid vote.
     */
    public void acceptNoFreeVote() {
    }

    /**
     * With setCancelable(false), back and outside taps do not close the dialog, so the user must
     * pick a button: positive runs onAccept, negative hands the code to denyErrorDialog.
     */
    private void showDialog(int message, int positive, final AuthErrorCode code, final Runnable onAccept) {
        new AlertDialog.Builder(context, R.style.AppSpecializedDialogs)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAccept.run();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        denyErrorDialog(code);
                    }
                })
                .show();
    }
}
