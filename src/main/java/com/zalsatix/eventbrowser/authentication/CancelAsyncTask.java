package com.zalsatix.eventbrowser.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Sends the account cancellation. On success the user is logged out, the cached tree dropped and
 * the app restarts at the splash. The context is held weakly; when it implements
 * OnRequestFinished it is told when the request ends, on failure too.
 */
public class CancelAsyncTask {
    private static final String TAG = "CancelAsyncTask";
    private WeakReference<Context> context;

    public CancelAsyncTask(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Sends the cancellation with the verified token-to-secret pairs (may be empty).
     */
    public void cancelAccount(HashMap<String, String> tokenToSecret) {
        IliApplication.getInstance().getIliRequester().cancelAccount(tokenToSecret, new AccountRequestHandler<JsonObject>(context) {
            @Override
            public void onSuccess(JsonObject result) {
                handleResult();
            }
        });
    }

    private void handleResult() {
        IliApplication application = IliApplication.getInstance();
        application.getPreferencesManager().setLoggedIn(false);
        application.getPreferencesManager().setLoginId(null);
        application.deleteCacheTree();

        Context c = context.get();
        if (c != null) {
            Intent intent = new Intent(c, application.getDispatcher().getSplashActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
            if (c instanceof Activity) {
                ((Activity) c).finish();
            }
        }
        notifyFinished();
    }

    private void notifyFinished() {
        AccountRequestHandler.notifyFinished(context.get());
    }
}
