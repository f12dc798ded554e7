package com.zalsatix.eventbrowser.authentication.verification;

/**
 * Callbacks of a per-field token request (verify or resend), each given the field id.
 */
abstract class OnHandleToken {
    /**
     * Called before the request is sent.
     */
    abstract void preExecute(String fieldId);

    /**
     * Called when the request succeeded.
     */
    abstract void postExecute(String fieldId);

    /**
     * Called with the message to show when the request failed.
     */
    abstract void handleException(String msg, String fieldId);
}
