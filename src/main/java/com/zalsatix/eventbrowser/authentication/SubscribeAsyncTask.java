/*
 * Sends a phone subscription request with the tokens and field values through the application's
 * requester, and on success restarts the app at its splash activity. The context is held weakly,
 * so a pending request doesn't keep it alive, and each step checks it before use. The
 * OnRequestFinished callback is told on success and after a common error, so the caller can
 * re-enable its controls.
 */
package com.zalsatix.eventbrowser.authentication;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationActivity;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

import java.lang.ref.WeakReference;
import java.util.Map;

public class SubscribeAsyncTask
{
    private WeakReference<Context> context;
    private Map<String,String> tokens;
    private Map<String,Object> fields;
    private OnRequestFinished onRequestFinished;


    /**
     * The maps are stored as given. onRequestFinished must not be null, since both outcome paths
     * call it.
     */
    public  SubscribeAsyncTask(Context context, Map<String, String> tokens, Map<String, Object> fields,
                               @NonNull OnRequestFinished onRequestFinished)
    {
        this.context = new WeakReference<>(context);
        this.tokens = tokens;
        this.fields = fields;
        this.onRequestFinished = onRequestFinished;
    }

    public  void phoneSubscribe()
    {
        // When the context is already gone, no request is sent and no callback ever fires.
        if (context.get() != null)
        {
            IliApplication.getInstance().getIliRequester().phoneSubscribe(tokens, fields, new NetworkResponseHandler<JsonObject>()
            {
                @Override
                public void onSuccess(JsonObject o)
                {
                    handleResult();
                }

                @Override
                public void onServerFailed(GeneralResponse.Error error)
                {
                    super.onServerFailed(error);
                    // The activity may have been collected while the request ran.
                    Context c = context.get();
                    if (c != null)
                    {
                        Toast.makeText(c, error.getMessage(c), Toast.LENGTH_LONG).show();
                    }

                }
                // Queue position is ignored; a common error ends the request, as a success does.
                @Override
                public void onRequestAddedToQueue(int position)
                {

                }
                @Override
                public void handleCommonErrorBehaviour() {
                    // Reports completion to the caller so it can re-enable its submit control.
                    onRequestFinished.onSignupLoginUpdateFinished();
                }
            });
        }
    }

    /**
     * Starts the splash activity with CLEAR_TOP, which closes any activities above an existing
     * splash instance, and with NEW_TASK, which lets a context that is not an activity start it.
     * The callback runs afterwards even when the context has been collected.
     */
    private void handleResult()
    {
        Context c = context.get();
        if (c != null)
        {
            Intent intent = new Intent(c, IliApplication.getInstance().getDispatcher().getSplashActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        }
        // A collected context is null here, and instanceof is then false, so nothing is finished.
        if (c instanceof IliVerificationActivity)
        {
            ((IliVerificationActivity) c).finish();
        }

        onRequestFinished.onSignupLoginUpdateFinished();
    }


}
