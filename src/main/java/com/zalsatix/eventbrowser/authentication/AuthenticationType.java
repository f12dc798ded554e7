package com.zalsatix.eventbrowser.authentication;

/**
 * The ways a user can log in or register. AuthTaskAsynch picks the request by it, and the
 * analytics tracker reports its name.
 */
public enum AuthenticationType {
    customLogin,
    signUp,
    socialMediaSignUpFacebook,
    socialMediaSignUpTwitter,
    socialMediaSignUpGooglePlus,
    guest
}
