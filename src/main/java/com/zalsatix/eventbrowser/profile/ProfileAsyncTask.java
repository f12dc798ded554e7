package com.zalsatix.eventbrowser.profile;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.zalsatix.eventbrowser.authentication.AccountRequestHandler;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationActivity;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.jsonobjects.getProfile.Profile;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Sends a profile update (field id to new value, plus the verified token-to-secret pairs) and,
 * on success, fetches the profile again so the cached one is current. The context is held weakly;
 * when it implements OnRequestFinished it is told when the request ends, on failure too.
 */
public class ProfileAsyncTask {
    private static final String TAG = "ProfileAsyncTask";
    private WeakReference<Context> context;
    private HashMap<String, Object> fieldIdUserInput;
    private HashMap<String, String> tokenToSecret;
    private Field[] fields;

    public ProfileAsyncTask(Context context, HashMap<String, Object> fieldIdUserInput,
                            HashMap<String, String> tokenToSecret, Field[] fields) {
        this.context = new WeakReference<>(context);
        this.fieldIdUserInput = fieldIdUserInput;
        this.tokenToSecret = tokenToSecret;
        this.fields = fields;
    }

    /**
     * Sends the update. On success the profile is fetched again and a verification screen that
     * started the update is closed.
     */
    public void tempUpdateProfile() {
        IliApplication.getInstance().getIliRequester().updateProfile(fieldIdUserInput, tokenToSecret,
                new AccountRequestHandler<JsonObject>(context) {
            @Override
            public void onSuccess(JsonObject result) {
                handleResult();
            }
        });
    }

    private void handleResult() {
        Context c = context.get();
        if (c != null) {
            Toast.makeText(c, R.string.profileSaved, Toast.LENGTH_SHORT).show();
            Profile.fetchProfile(c);
            if (c instanceof IliVerificationActivity) {
                ((IliVerificationActivity) c).finish();
            }
        }
        notifyFinished();
    }

    private void notifyFinished() {
        AccountRequestHandler.notifyFinished(context.get());
    }
}
