package com.zalsatix.eventbrowser.authentication;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.authentication.verification.ValidationAsync;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.model.dynamicauthentication.Field;

import java.util.HashMap;

/**
 * Asks the user to confirm the account cancellation. The confirmation goes through the CANCEL
 * verification; when the server asks for no verification the cancellation is sent at once.
 */
public class CancelAccountActivity extends IliActivity
        implements OnRequestFinished, ValidationAsync.EmptyTokenListener {
    private static final String TAG = "CancelAccountActivity";
    private Button confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancel_account_activity);
        confirm = (Button) findViewById(R.id.cancel_account_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm.setEnabled(false);
                new ValidationAsync(new Field[0], new HashMap<String, Object>(), ValidationType.CANCEL,
                        CancelAccountActivity.this, CancelAccountActivity.this, CancelAccountActivity.this)
                        .requestVerification();
            }
        });
    }

    @Override
    public void onEmptyToken(HashMap<String, Object> fieldsIdValuePair) {
        new CancelAsyncTask(this).cancelAccount(new HashMap<String, String>());
    }

    @Override
    public void onSignupLoginUpdateFinished() {
        confirm.setEnabled(true);
    }
}
