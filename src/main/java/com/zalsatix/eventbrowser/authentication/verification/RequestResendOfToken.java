/*
 * Asks the server to send a new verification code for one field's token and reports the outcome
 * through the preExecute, postExecute and handleException hooks that the activity's anonymous
 * subclass supplies. The request id reported by the queue is kept so cancel can withdraw the
 * request.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.content.Context;

import com.google.gson.JsonNull;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

abstract class RequestResendOfToken extends OnHandleToken {
    private static final String TAG = RequestResendOfToken.class.getCanonicalName();
    private WeakReference<Context> context;

    private String token;
    private String fieldId;

    //used to cancel the json request on canceling the task on on activty on paused
    private int resendVerificationRequestId;


    RequestResendOfToken(Context context, String fieldId, String token) {
        this.context = new WeakReference<>(context);
        this.token = token;
        this.fieldId = fieldId;
    }

    void requestResend() {
        // Nothing happens, not even preExecute, once the context has been collected.
        if (context.get() == null) {
            return;
        }
        preExecute(fieldId);

        // The requester takes a list; here it holds the single token.
        ArrayList<String> tokens = new ArrayList<>();
        tokens.add(token);
        IliApplication.getInstance().getIliRequester().resendVerification(tokens,
                new NetworkResponseHandler<JsonNull>() {
            @Override
            public void onSuccess(JsonNull response) {
                postExecute(fieldId);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                // Every common error reaches the hook with the same "error" message.
                handleException("error", fieldId);
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
                resendVerificationRequestId = requestId;
            }
        });
    }

    public void cancel() {
        // Uses the id recorded in onRequestAddedToQueue.
        IliApplication.getInstance().getIliRequester().cancelRequest(resendVerificationRequestId);
    }

}
