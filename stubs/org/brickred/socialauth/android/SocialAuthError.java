/* Stand-in for socialauth's error (org.brickred.socialauth.android.SocialAuthError), the Twitter sign-in service. */
package org.brickred.socialauth.android;

/**
 * A failed provider sign-in.
 */
public class SocialAuthError extends Exception {
    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
