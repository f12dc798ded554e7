package com.zalsatix.network;

/**
 * A transport failure: no connection, a timeout, or an HTTP status the request could not use.
 */
public class NetworkConnectionResponseError {

    /**
     * Status code used when no HTTP status was received.
     */
    public static final int NO_STATUS = -1;

    private final int statusCode;
    private final String message;
    private final Throwable cause;

    public NetworkConnectionResponseError(int statusCode, String message, Throwable cause) {
        this.statusCode = statusCode;
        this.message = message;
        this.cause = cause;
    }

    /**
     * The HTTP status, or NO_STATUS when the server was not reached.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "NetworkConnectionResponseError " + statusCode + ": " + message;
    }
}
