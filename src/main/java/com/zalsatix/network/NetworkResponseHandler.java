package com.zalsatix.network;

import android.util.Log;

import com.zalsatix.model.dynamicauthentication.GeneralResponse;

/**
 * Receives the outcome of one backend request, on the main thread: first the request id once it
 * is queued, then either the parsed result or one of the two failures. Both failures end in
 * handleCommonErrorBehaviour unless a subclass overrides them without calling super.
 */
public abstract class NetworkResponseHandler<T> {

    private static final String TAG = "NetworkResponseHandler";

    /**
     * Called with the parsed result of a successful request.
     */
    public abstract void onSuccess(T result);

    /**
     * Called after any failure, for the UI reset the caller needs either way.
     */
    public abstract void handleCommonErrorBehaviour();

    /**
     * Called once the request is queued, with the id that cancelRequest takes.
     */
    public abstract void onRequestAddedToQueue(int requestId);

    /**
     * Called when the server answered with status false; the error may carry a code and message.
     */
    public void onServerFailed(GeneralResponse.Error error) {
        Log.w(TAG, "Server failed: " + (error == null ? null : error.getCode() + " " + error.getMessage()));
        handleCommonErrorBehaviour();
    }

    /**
     * Called when the server could not be reached or gave an unusable HTTP answer.
     */
    public void onConnectionFailed(NetworkConnectionResponseError error) {
        Log.w(TAG, "Connection failed: " + error);
        handleCommonErrorBehaviour();
    }
}
