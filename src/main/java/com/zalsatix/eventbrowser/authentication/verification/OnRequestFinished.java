package com.zalsatix.eventbrowser.authentication.verification;

/**
 * Told when a login, sign-up, update or verification request has ended, whatever its outcome, so
 * the caller can re-enable its UI or clear its busy state.
 */
public interface OnRequestFinished {
    void onSignupLoginUpdateFinished();
}
