package com.zalsatix.eventbrowser.authentication.verification;

/**
 * Implemented by the verification host: the pages call it to send a code or ask for a new one.
 */
public interface ClickListener {
    /**
     * Sends the secret typed (or read) for the field's token. The secret is null for email pages,
     * which only ask whether the link was followed.
     */
    void onSendCodeListener(String fieldId, String tokenSecret);

    /**
     * Asks the server to send the field's code again.
     */
    void onResendTokenSecretListener(String fieldId);
}
