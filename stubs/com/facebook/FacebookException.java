/* Stand-in for Facebook's error (com.facebook.FacebookException), the sign-in service. */
package com.facebook;

/**
 * A failed Facebook operation.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
