/*
 * Stand-in: this class stands in for the app's helper over the Play Store billing service. It
 * answers unpaid: no purchase is ever owned, and a purchase flow ends without a purchase. Only code
 * among the tests may set it to paid (IabHelper's package-private static hooks). Written from the
 * app's calls.
 */
package com.zalsatix.billing.lib;

/**
 * The outcome of one billing operation: a response code (0 means OK) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * Returns the response code; 0 means OK.
     */
    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (" + response + ")";
    }
}
