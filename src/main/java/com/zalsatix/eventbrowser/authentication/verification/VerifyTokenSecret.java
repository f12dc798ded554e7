package com.zalsatix.eventbrowser.authentication.verification;

import android.content.Context;

import com.google.gson.JsonNull;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkConnectionResponseError;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Handle submitting verification to the server
 */
abstract class VerifyTokenSecret extends OnHandleToken
{
    private static final String TAG =  VerifyTokenSecret.class.getName();
    private WeakReference<Context> context;
    private String tokenSecret;
    private String fieldId;
    private int submitVerificationRequestId;
    private String token;

    /**
     * The server key is looked up in verificationMap by fieldId, and fieldId itself is the id
     * handed to preExecute, postExecute and handleException. tokenSecret is the value sent under
     * that key.
     */
    VerifyTokenSecret(Context context,String fieldId,String tokenSecret,HashMap<String,String> verificationMap) {
        this.context=new WeakReference<>(context);
        this.token=verificationMap.get(fieldId);
        this.fieldId=fieldId;
        this.tokenSecret=tokenSecret;
    }

    /**
     * pass a map to the server containing the input prompts and their respective user provided values
     */
    void verify() {
        // The context is held weakly. Once it has been collected nothing is sent and no callback
        // fires.
        if (context.get() == null) return;
        preExecute(fieldId);
        HashMap<String ,String> map=new HashMap<>();
        map.put(token,tokenSecret);
        IliApplication.getInstance().getIliRequester().submitVerification(map, new NetworkResponseHandler<JsonNull>() {
            @Override
            public void onSuccess(JsonNull response) {
                postExecute(fieldId);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                Context context = VerifyTokenSecret.this.context.get();
                if(context==null) return;
                handleException(error.getMessage(context), fieldId);
            }

            @Override
            public void onConnectionFailed(NetworkConnectionResponseError error) {
                super.onConnectionFailed(error);
                Context context = VerifyTokenSecret.this.context.get();
                if(context==null) return;
                handleException(context.getString(R.string.error),fieldId);
            }

            @Override
            public void onRequestAddedToQueue(int id) {
                // Kept so cancel() can drop the request. Before the request is queued this is
                // still 0.
                submitVerificationRequestId = id;
            }

            // Overridden empty so that failures reach the user only through handleException above.
            @Override
            public void handleCommonErrorBehaviour() {
            }
        });
    }

    /**
     * cancel pending verification request
     */
    public void cancel() {
        IliApplication.getInstance().getIliRequester().cancelRequest(submitVerificationRequestId);
    }

    String getTokenSecret(){
        return tokenSecret;
    }

}
