package com.zalsatix.eventbrowser.balance.subscription;

import android.os.Bundle;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.R;

/**
 * Screen shown in place of the app to a user without a subscription. It only says that a
 * subscription is required.
 */
public class SubscriptionLockActivity extends IliActivity {
    private static final String TAG = "SubscriptionLockActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_lock_activity);
    }
}
