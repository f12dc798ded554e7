/*
 * Cancels the account after confirming its phone number. onCreate fetches the server's sign-up
 * page, and showPhoneFields keeps only its phone-number fields, inflates them and prefills them
 * with the cached profile's cell phone before enabling confirm. onConfirm collects the entries and
 * starts a CANCEL verification. If the server returns no token, onEmptyToken sends the
 * cancellation directly. onSignupLoginUpdateFinished re-enables confirm whenever a request ends.
 * The fields array is shared state between showPhoneFields and onConfirm.
 */
package com.zalsatix.eventbrowser.authentication;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.utils.UserFormSubmitHelper;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.authentication.verification.ValidationAsync;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.eventbrowser.utils.CountriesInfoUtil;
import com.zalsatix.inflaters.FieldInflater;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.dynamicauthentication.SignupPage;
import com.zalsatix.model.jsonobjects.CountryInfo;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.view.CompoundPhoneNumberLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the user to confirm the account cancellation. It shows the phone-number fields of the
 * server's sign-up page, filled with the account's number; the confirmation goes through the
 * CANCEL verification of that number, and when the server asks for no verification the
 * cancellation is sent at once.
 */
public class CancelAccountActivity extends IliActivity
        implements OnRequestFinished, ValidationAsync.EmptyTokenListener {
    private static final String TAG = "CancelAccountActivity";
    private Button confirm;
    private LinearLayout fieldsLayout;
    /**
     * Starts empty, so a confirm tap before the page arrives builds its map from no fields at all.
     */
    private Field[] fields = new Field[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancel_account_activity);
        fieldsLayout = (LinearLayout) findViewById(R.id.cancel_account_fields);
        confirm = (Button) findViewById(R.id.cancel_account_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        IliApplication.getInstance().getIliRequester().getSignupPage(new NetworkResponseHandler<SignupPage>() {
            @Override
            public void onSuccess(SignupPage page) {
                showPhoneFields(page);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                Toast.makeText(CancelAccountActivity.this, error.getMessage(CancelAccountActivity.this),
                        Toast.LENGTH_LONG).show();
                super.onServerFailed(error);
            }

            @Override
            public void handleCommonErrorBehaviour() {
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });
    }

    private void showPhoneFields(SignupPage page) {
        List<Field> phones = new ArrayList<>();
        // A null page or a null field list yields zero phone fields. The layout then stays empty,
        // but confirm is still enabled.
        if (page != null && page.getFields() != null) {
            for (Field field : page.getFields()) {
                if (Field.TYPE_PHONE_NUMBER.equals(field.getType())) {
                    phones.add(field);
                }
            }
        }
        fields = phones.toArray(new Field[phones.size()]);
        View[] views = new FieldInflater(this, getSupportFragmentManager(), false, false).inflateAll(fields, fieldsLayout);
        Profile profile = IliApplication.getInstance().getCacheTree() != null
                ? IliApplication.getInstance().getCacheTree().getProfile() : null;
        final String number = profile != null ? profile.getCellPhone() : null;
        // addView at index i places the inflated views first, in field order, ahead of any
        // children the layout already had.
        for (int i = 0; i < views.length; i++) {
            fieldsLayout.addView(views[i], i);
            if (number != null && views[i] instanceof CompoundPhoneNumberLayout) {
                final CompoundPhoneNumberLayout phone = (CompoundPhoneNumberLayout) views[i];
                // The number is set only after the view's country data has returned through this
                // callback, not right at inflation.
                phone.attachOnInfoReturnedCallback(new CountriesInfoUtil.OnCountryInfoReturned() {
                    @Override
                    public void onResultReady(Map<String, CountryInfo> countries) {
                        phone.setText(number);
                    }
                });
            }
        }
        confirm.setEnabled(true);
    }

    private void onConfirm() {
        HashMap<String, Field> byId = new HashMap<>();
        for (Field field : fields) {
            // Keys are the field ids as strings, e.g. id 7 becomes "7", which is the key form
            // createSendMap looks fields up by.
            byId.put(field.getId() + "", field);
        }
        HashMap<String, Object> data = UserFormSubmitHelper.createSendMap(fieldsLayout, this, byId);
        // A null map stops here with the button still enabled, so the user can correct the entries
        // and tap again.
        if (data == null) {
            return;
        }
        // Disabled to block a second request; onSignupLoginUpdateFinished turns it back on when
        // the request ends.
        confirm.setEnabled(false);
        new ValidationAsync(fields, data, ValidationType.CANCEL, this, this, this).requestVerification();
    }

    @Override
    public void onEmptyToken(HashMap<String, Object> fieldsIdValuePair) {
        // Reached when verification returns no token. The cancellation is sent with an empty
        // token-to-secret map, and this activity is the context.
        new CancelAsyncTask(this).cancelAccount(new HashMap<String, String>());
    }

    @Override
    public void onSignupLoginUpdateFinished() {
        // Runs at the end of any cancel or verification request that reports through
        // OnRequestFinished, success or failure alike.
        confirm.setEnabled(true);
    }
}
