/*
 * Asks for an email address in an alert dialog and, on OK, sends a forgot-password request for the
 * trimmed text. The request is made from a static method that is given only the application
 * context, so its callbacks keep no reference to the fragment or its activity. A success shows the
 * "sent" toast and a server failure shows the error's own message. The common error behaviour is
 * overridden to do nothing.
 */
package com.zalsatix.eventbrowser.authentication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

/**
 * Asks for the account's email address and sends a forgot-password request for it.
 */
public class ForgotPasswordDialogFragment extends DialogFragment {
    private static final String TAG = "ForgotPasswordDialogFragment";

    public ForgotPasswordDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText email = new EditText(getActivity());
        email.setHint(R.string.forgotPasswordHint);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        return new AlertDialog.Builder(getActivity(), R.style.AppSpecializedDialogs)
                .setTitle(R.string.forgotPasswordTitle)
                .setView(email)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The application context is read at click time, while the fragment is
                        // still attached, and the toasts later use it even if the dialog and
                        // activity are gone.
                        sendRequest(getActivity().getApplicationContext(), email.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Sends the request; the outcome is shown as a toast.
     */
    private static void sendRequest(final Context context, String email) {
        // The text was trimmed at click time, so an empty or blank entry sends nothing and shows
        // no message.
        if (email.isEmpty()) {
            return;
        }
        IliApplication.getInstance().getIliRequester().forgotPassword(email, new NetworkResponseHandler<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                Toast.makeText(context, R.string.forgotPasswordSent, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                // The error turns its message into text with the given context; this toast is the
                // only feedback a failed request gets here.
                Toast.makeText(context, error.getMessage(context), Toast.LENGTH_LONG).show();
            }

            // Left empty, so this request does nothing beyond the two toasts above.
            @Override
            public void handleCommonErrorBehaviour() {
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });
    }
}
