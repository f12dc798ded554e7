/*
 * Lets the user subscribe by phone number. When the view is created, it fetches the sign-up page
 * and keeps that page's first phone-number field. Once that field is found, the field's title
 * becomes the hint and the button is enabled. A tap stores the trimmed number in that field and
 * starts a SUBSCRIBE verification through ValidationAsync. When the verification hands back fields
 * through onEmptyToken, SubscribeAsyncTask sends the subscription. The fragment is the
 * OnRequestFinished for both steps, and it turns the button back on when either of them ends. The
 * subscribe field doubles as the "view still alive" flag, since onDestroyView nulls it.
 */
package com.zalsatix.eventbrowser.balance.subscription;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.SubscribeAsyncTask;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.authentication.verification.ValidationAsync;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.dynamicauthentication.SignupPage;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.HashMap;

/**
 * Balance page for subscribing through the phone carrier: the user enters the phone number (the
 * sign-up page's phone field), which is verified (ValidationType.SUBSCRIBE, through
 * IliVerificationActivity) before the subscription is sent (SubscribeAsyncTask).
 */
public class PhoneSubscriptionFragment extends Fragment implements OnRequestFinished {

    private static final String TAG = "PhoneSubscriptionFragment";

    private EditText number;
    private Button subscribe;
    private Field phoneField;

    /**
     * Public no-arg constructor, used by the dispatcher.
     */
    public PhoneSubscriptionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.phone_subscription_fragment, container, false);
        number = (EditText) root.findViewById(R.id.phone_subscription_number);
        subscribe = (Button) root.findViewById(R.id.phone_subscription_button);
        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSubscription();
            }
        });
        // The phone field (its id and title) is the one the sign-up page describes.
        IliApplication.getInstance().getIliRequester().getSignupPage(new NetworkResponseHandler<SignupPage>() {
            @Override
            public void onSuccess(SignupPage page) {
                for (Field field : page.getFields()) {
                    // The null check keeps the first phone-number field when the page lists
                    // several; later matches are ignored.
                    if (Field.TYPE_PHONE_NUMBER.equals(field.getType()) && phoneField == null) {
                        phoneField = field;
                    }
                }
                // The page may arrive after onDestroyView, when subscribe is null; then nothing is
                // touched.
                if (phoneField != null && subscribe != null) {
                    number.setHint(phoneField.getTitle());
                    subscribe.setEnabled(true);
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Late callbacks (the sign-up page, the end of a request) check this to avoid touching a
        // destroyed view.
        subscribe = null;
    }

    private void requestSubscription() {
        String phone = number.getText().toString().trim();
        if (phone.isEmpty()) {
            // An empty number shows the field's own title as the error and sends nothing.
            number.setError(phoneField.getTitle());
            return;
        }
        // Stays disabled until onSignupLoginUpdateFinished, so repeated taps can't start several
        // verifications at once.
        subscribe.setEnabled(false);
        // The verification page reads the number from its field (e.g. for the carrier).
        phoneField.setUserInput(phone);
        HashMap<String, Object> data = new HashMap<>();
        // The request data is keyed by the field id as text, for example id 7 gives the key "7"
        // with the typed number as its value.
        data.put(String.valueOf(phoneField.getId()), phone);
        new ValidationAsync(new Field[]{phoneField}, data, ValidationType.SUBSCRIBE, getActivity(),
                new ValidationAsync.EmptyTokenListener() {
                    @Override
                    public void onEmptyToken(HashMap<String, Object> fields) {
                        // The subscription goes out with no token-to-secret pairs and with the
                        // field values that ValidationAsync hands back; this fragment again gets
                        // the finished callback.
                        new SubscribeAsyncTask(getActivity(), new HashMap<String, String>(), fields,
                                PhoneSubscriptionFragment.this).phoneSubscribe();
                    }
                }, this).requestVerification();
    }

    /**
     * The verification request (or the subscription) ended: the form can be sent again.
     */
    @Override
    public void onSignupLoginUpdateFinished() {
        // Null once the view is destroyed, so a request that ends later changes nothing.
        if (subscribe != null) {
            subscribe.setEnabled(true);
        }
    }
}
