/*
 * SMS verification screen. The submit button either sends the code directly, when the validation
 * type is CANCEL, or first shows a carrier dialog. The dialog reads phone prefixes from the
 * prefixes.txt asset on a background thread, then matches the user's input to an operator code on
 * the UI thread. Codes 1 and 2 show a carrier icon and text with an OK button that sends the code.
 * Any other result shows an error and hides OK, so only cancel is left. After a CANCEL flow
 * succeeds, the message box shows the unsubscription text.
 */
package com.zalsatix;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.AlJarasTV.R;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationActivity;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.eventbrowser.authentication.verification.smsvalidation.SMSVerificationFragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class JarasSMSVerificationFragment extends SMSVerificationFragment {

    private static final String TAG = JarasSMSVerificationFragment.class.getCanonicalName();

    /**
     * Null until readPrefixes runs, which getCarrierOperator checks for.
     */
    private Map<String, Integer> prefixToOperator;
    /**
     * Set on each submit click and read later in onSuccess, so it stays null, and is guarded, if
     * success comes before any click.
     */
    private ValidationType validationType;

    @Override
    protected void initializeClickListeners() {

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appending "" makes the field id a string for onSendCodeListener.
                final String id = getField().getId() + "";
                final String tokenSecret = getSecretCode();
                validationType = ((IliVerificationActivity) getActivity()).getValidationType();
                // Cancelling skips the carrier dialog and prefix lookup and sends the code at
                // once.
                if (validationType.equals(ValidationType.CANCEL)) {
                    ((IliVerificationActivity) getActivity()).onSendCodeListener(id, tokenSecret);
                } else
                    new ShowSubscriptionDialog(id, tokenSecret).execute();
            }
        });
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        if (validationType != null && validationType.equals(ValidationType.CANCEL)) {
            messageBox.setText(R.string.unSubscriptionVerifiedSuccessfully);
        }
    }

    private void readPrefixes() {
        // The map is replaced on each call. It is built before the try, so a failed read leaves it
        // empty, the lookup gives -1 and the error dialog appears.
        prefixToOperator = new HashMap<>();
        try {
            Scanner s = new Scanner(getActivity().getAssets().open("prefixes.txt"));
            while (s.hasNext()) {
                // Entries are read as alternating token and integer pairs; a prefix seen twice
                // keeps its last operator.
                prefixToOperator.put(s.next(), s.nextInt());
            }
            s.close();
        } catch (IOException e) {
            Log.e(TAG, "Error while reading phone prefixes from file", e);
        }
    }

    /**
     * Returns the operator code, or -1 when prefixes are not loaded or nothing matches. Index 3
     * sets the key length: for "12335678" ('3') the key is "23356", and for "12345678" it is
     * "234567". Index 0 is skipped, and a phone of fewer than 7 characters matches nothing.
     */
    private int getCarrierOperator(String phone) {
        if (prefixToOperator != null && phone.length() >= 7) {
            if (phone.charAt(3) == '3') {
                String prefix = phone.substring(1, 6);
                if (isContain(prefix))
                    return prefixToOperator.get(prefix);
            } else {
                String prefix = phone.substring(1, 7);
                if (isContain(prefix))
                    return prefixToOperator.get(prefix);
            }
        }
        return -1;
    }

    private boolean isContain(String prefix) {
        return prefixToOperator.containsKey(prefix);
    }

    private class ShowSubscriptionDialog extends AsyncTask<Void, Void, Void> {

        private String id;
        private String tokenSecret;

        ShowSubscriptionDialog(String id, String tokenSecret) {
            this.id = id;
            this.tokenSecret = tokenSecret;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread, so the asset is read again on every non-cancel submit
            // without blocking the screen.
            readPrefixes();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the UI thread after readPrefixes, so the map is loaded when
            // the phone is matched.
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.custom_dialog_layout);

            ImageView carrierIcon = (ImageView) dialog.findViewById(R.id.dialog_carrier_icon);
            TextView subscriptionText = (TextView) dialog.findViewById(R.id.dialog_subscription_text);
            Button okButton = (Button) dialog.findViewById(R.id.dialog_ok_button);

            int carrierOperator = getCarrierOperator(getField().getUserInput());
            if (carrierOperator == 1) {
                carrierIcon.setImageResource(R.drawable.alfa);
                subscriptionText.setText(R.string.subscriptionAlfa);
            } else if (carrierOperator == 2) {
                carrierIcon.setImageResource(R.drawable.touch);
                subscriptionText.setText(R.string.subscriptionTouch);
            } else {
                // Every code other than 1 and 2, including -1, lands here and hides the OK button,
                // so the code cannot be sent from this dialog.
                carrierIcon.setVisibility(View.GONE);
                subscriptionText.setText(R.string.carrierError);
                okButton.setVisibility(View.GONE);
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the dialog before passing the id and secret captured at click time to
                    // the activity.
                    dialog.dismiss();
                    ((IliVerificationActivity) getActivity()).onSendCodeListener(id, tokenSecret);
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.dialog_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }
}
