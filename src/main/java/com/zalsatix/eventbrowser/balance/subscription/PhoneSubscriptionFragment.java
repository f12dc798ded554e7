package com.zalsatix.eventbrowser.balance.subscription;

import android.support.v4.app.Fragment;

/**
 * Balance page for subscribing through the phone carrier. The subscription form itself is not
 * built yet; the page is empty.
 */
public class PhoneSubscriptionFragment extends Fragment {

    /**
     * Public no-arg constructor, used by the dispatcher.
     */
    public PhoneSubscriptionFragment() {
    }
}
