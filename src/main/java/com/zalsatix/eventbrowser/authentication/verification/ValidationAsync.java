/*
 * Asks the server which entered fields need verification for the given validation type, then
 * either opens IliVerificationActivity with the returned tokens or, if there are none, passes the
 * input to the optional EmptyTokenListener. After a handled success or a common error it closes a
 * profile progress dialog and calls onRequestFinished so the caller can re-enable itself. The
 * context is held weakly and checked before each use.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.profile.ProfileActivity;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ValidationAsync {
    private final String TAG = ValidationAsync.class.getName();
    private Field[] fields;
    private HashMap<String, Object> fieldsIdValuePair;
    private ValidationType validationType;
    /**
     * Weak so the pending request does not keep the screen alive; every use checks it.
     */
    private WeakReference<Context> contextWeakReference;
    @Nullable
    private ValidationAsync.EmptyTokenListener emptyTokenListener;
    @NonNull
    private OnRequestFinished onRequestFinished;

    /**
     * Takes the decision whether next section is verification or submit to server
     * based on if the stuff has tokens or no
     */
    public ValidationAsync(Field[] fields, HashMap<String, Object> fieldsIdValuePair,
                           ValidationType type, Context context, @Nullable EmptyTokenListener tokenListener,
                           @NonNull OnRequestFinished onRequestFinished) {
        this.fields = fields;
        this.fieldsIdValuePair = fieldsIdValuePair;
        this.validationType = type;
        this.contextWeakReference = new WeakReference<>(context);
        this.emptyTokenListener = tokenListener;
        this.onRequestFinished = onRequestFinished;
    }

    /**
     * Lets the caller submit directly when nothing needs verification.
     */
    public interface EmptyTokenListener {
        void onEmptyToken(HashMap<String, Object> fieldsIdValuePair);
    }


    public void requestVerification() {
        IliApplication.getInstance().getIliRequester()
                .requestVerification(fieldsIdValuePair, validationType,
                        new NetworkResponseHandler<VerificationFields>() {
            @Override
            public void onSuccess(VerificationFields response) {
                handleResult(response);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                handleRequestFinished();
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                // After the default handling, the server's message is shown as a toast if the
                // context is still alive.
                super.onServerFailed(error);
                if(contextWeakReference.get() != null) {
                    Toast.makeText(contextWeakReference.get(), error.getMessage(contextWeakReference.get()),Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });
    }

    /**
     * Catches the result and handles it by either
     * starting a verification activity or sending the data to the server
     * based if the tokens are already present or null
     */
    protected void handleResult(VerificationFields response) {
        // The dialog is closed first; if the context is gone the method returns early and
        // onRequestFinished is not called.
        cancelProgress();
        Context context = contextWeakReference.get();
        if (context == null) {
            return;
        }

        // Null or empty tokens mean nothing to verify: one token opens the verification screen,
        // zero goes to the listener.
        if (response.getTokens() != null && response.getTokens().size() > 0) {
            //we need to verify the portions so start an intent of verification activity
            IliVerificationActivity.StartIntent(
                    context,
                    response,
                    fieldsIdValuePair,
                    fields,
                    this.validationType);
        } else {
            if (emptyTokenListener != null) {
                emptyTokenListener.onEmptyToken(fieldsIdValuePair);
            }
        }
        // Reached on both branches.
        onRequestFinished.onSignupLoginUpdateFinished();
    }

    private void cancelProgress() {
        if (contextWeakReference.get() == null) {
            return;
        }
        // Only a ProfileActivity context has a progress dialog to close.
        if (contextWeakReference.get() instanceof ProfileActivity) {
            ((ProfileActivity) contextWeakReference.get()).cancelProgressDialog();
        }
    }

    private void setButtonEnabled() {
        onRequestFinished.onSignupLoginUpdateFinished();
    }

    /**
     * Error path: closes the dialog and re-enables the caller through onRequestFinished.
     */
    private void handleRequestFinished() {
        cancelProgress();
        setButtonEnabled();
    }

}
