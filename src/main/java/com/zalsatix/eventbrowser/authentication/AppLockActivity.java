/*
 * Lets the user either choose the app-lock PIN or enter it to unlock. onCreate reads the mode from
 * the intent, sets the matching prompt and sends each submit tap to onSubmit. In choose mode, a
 * PIN of at least MIN_PIN_LENGTH characters is saved under PIN_KEY in a private preferences file,
 * and the lock flag is set in the app's preferences manager. In unlock mode, the entry is compared
 * with that saved PIN, and a match relaunches the splash. Both modes reach the file only through
 * getLockPreferences.
 */
package com.zalsatix.eventbrowser.authentication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;

/**
 * PIN screen of the app lock. With extra "shouldAddNewPassword" true it sets a new PIN and turns
 * the lock on; otherwise it asks for the PIN and, when it matches, restarts the app at the splash
 * with extra "unlockSuccess" true.
 */
public class AppLockActivity extends IliActivity {
    private static final String TAG = "AppLockActivity";
    public static final String SHOULD_ADD_NEW_PASSWORD = "shouldAddNewPassword";
    public static final String UNLOCK_SUCCESS = "unlockSuccess";
    private static final String PREFERENCES_NAME = "app_lock";
    private static final String PIN_KEY = "pin";
    /**
     * Checked only when choosing a PIN: "123" (3 characters) is refused, while "1234" (4
     * characters) is saved. Entries in unlock mode are not length-checked.
     */
    private static final int MIN_PIN_LENGTH = 4;

    private boolean shouldAddNewPassword;
    private EditText pinInput;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock_activity);
        // A missing extra reads as false, so a plain launch opens the unlock mode.
        shouldAddNewPassword = getIntent().getBooleanExtra(SHOULD_ADD_NEW_PASSWORD, false);
        pinInput = (EditText) findViewById(R.id.app_lock_pin);
        message = (TextView) findViewById(R.id.app_lock_message);
        Button submit = (Button) findViewById(R.id.app_lock_submit);
        message.setText(shouldAddNewPassword ? R.string.appLockChoosePin : R.string.appLockEnterPin);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(pinInput.getText().toString());
            }
        });
    }

    private void onSubmit(String pin) {
        if (shouldAddNewPassword) {
            if (pin.length() < MIN_PIN_LENGTH) {
                message.setText(R.string.appLockPinTooShort);
                return;
            }
            // The PIN is written before the lock flag is raised. apply() updates the in-memory
            // preferences at once and writes to disk in the background.
            getLockPreferences().edit().putString(PIN_KEY, pin).apply();
            IliApplication.getInstance().getPreferencesManager().setIsAppLocked(true);
            finish();
        } else if (pin.equals(getLockPreferences().getString(PIN_KEY, null))) {
            Intent intent = new Intent(this, IliApplication.getInstance().getDispatcher().getSplashActivityClass());
            // CLEAR_TOP removes any activities above an existing splash instance, so the splash
            // ends up on top and carries the UNLOCK_SUCCESS extra.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(UNLOCK_SUCCESS, true);
            startActivity(intent);
            // Finishing removes the PIN screen from the back stack in both successful modes.
            finish();
        } else {
            pinInput.setText("");
            message.setText(R.string.appLockWrongPin);
        }
    }

    private SharedPreferences getLockPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
