package com.zalsatix.eventbrowser.authentication.verification;

/**
 * What a verification is for. It decides the request that follows once every field is verified.
 */
public enum ValidationType {
    LOGIN,
    SIGNUP,
    UPDATE,
    CANCEL,
    SUBSCRIBE
}
