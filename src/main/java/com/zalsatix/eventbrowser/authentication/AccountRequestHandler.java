package com.zalsatix.eventbrowser.authentication;

import android.content.Context;
import android.widget.Toast;

import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;

/**
 * Handler of an account request (login, sign-up, profile update, cancel): a server refusal is shown
 * as a toast, and a failure of either kind tells the calling screen, when it waits for one, that the
 * request has ended.
 */
public abstract class AccountRequestHandler<T> extends NetworkResponseHandler<T> {

    private final WeakReference<Context> context;

    public AccountRequestHandler(WeakReference<Context> context) {
        this.context = context;
    }

    @Override
    public void onServerFailed(GeneralResponse.Error error) {
        Context c = context.get();
        if (c != null) {
            Toast.makeText(c, error.getMessage(c), Toast.LENGTH_LONG).show();
        }
        super.onServerFailed(error);
    }

    @Override
    public void handleCommonErrorBehaviour() {
        notifyFinished(context.get());
    }

    @Override
    public void onRequestAddedToQueue(int requestId) {
    }

    /**
     * Tells the screen, when it waits for the request, that the request has ended.
     */
    public static void notifyFinished(Context c) {
        if (c instanceof OnRequestFinished) {
            ((OnRequestFinished) c).onSignupLoginUpdateFinished();
        }
    }
}
