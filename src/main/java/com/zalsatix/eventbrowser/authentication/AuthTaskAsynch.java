package com.zalsatix.eventbrowser.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.jsonobjects.SocialAuthParams;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.NetworkResponseHandler;

import org.brickred.socialauth.android.SocialAuthAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Sends a login, sign-up, social or guest authentication request. On success the login is stored
 * in the preferences, reported to the analytics tracker and the app restarts at the splash. The
 * context is held weakly; when it implements OnRequestFinished it is told when the request ends,
 * on failure too.
 */
public class AuthTaskAsynch {
    private static final String TAG = "AuthTaskAsynch";
    private WeakReference<Context> context;

    public AuthTaskAsynch(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Starts the request for the given type. The parameters by type:
     * customLogin and signUp take the field-id-to-input map and, after verification, the
     * token-to-secret map; the social types take a SocialAuthParams, or for Twitter the
     * SocialAuthAdapter holding the signed-in profile; guest takes none.
     */
    @SuppressWarnings("unchecked")
    public void authTask(AuthenticationType type, Object... params) {
        NetworkResponseHandler<Profile> handler = createHandler(type);
        switch (type) {
            case customLogin:
            case signUp:
                HashMap<String, Object> fields = params.length > 0 ? (HashMap<String, Object>) params[0] : null;
                HashMap<String, String> tokenToSecret = params.length > 1 ? (HashMap<String, String>) params[1] : null;
                IliApplication.getInstance().getIliRequester().authenticate(type, fields, tokenToSecret, handler);
                break;
            case socialMediaSignUpFacebook:
            case socialMediaSignUpTwitter:
            case socialMediaSignUpGooglePlus:
                SocialAuthParams socialAuthParams = toSocialAuthParams(type, params.length > 0 ? params[0] : null);
                if (socialAuthParams == null) {
                    Log.e(TAG, "No social profile to authenticate with");
                    notifyFinished();
                    return;
                }
                IliApplication.getInstance().getIliRequester().socialAuthenticate(socialAuthParams, handler);
                break;
            case guest:
            default:
                IliApplication.getInstance().getIliRequester().authenticate(type, null, null, handler);
                break;
        }
    }

    /**
     * A SocialAuthParams is used as it is; a SocialAuthAdapter gives the profile it signed in.
     */
    private static SocialAuthParams toSocialAuthParams(AuthenticationType type, Object param) {
        if (param instanceof SocialAuthParams) {
            return (SocialAuthParams) param;
        }
        if (param instanceof SocialAuthAdapter) {
            org.brickred.socialauth.Profile profile = ((SocialAuthAdapter) param).getUserProfile();
            if (profile == null) {
                return null;
            }
            return new SocialAuthParams(profile.getValidatedId(), "twitter", profile.getEmail(),
                    profile.getFirstName(), profile.getLastName(), null, profile.getGender());
        }
        return null;
    }

    private NetworkResponseHandler<Profile> createHandler(final AuthenticationType type) {
        return new AccountRequestHandler<Profile>(context) {
            @Override
            public void onSuccess(Profile profile) {
                handleResult(type, profile);
            }
        };
    }

    /**
     * Stores the login and the returned profile (in the cached tree), reports it, and restarts the
     * app at the splash in a fresh task.
     */
    private void handleResult(AuthenticationType type, Profile profile) {
        IliApplication application = IliApplication.getInstance();
        IliPreferencesManager preferencesManager = application.getPreferencesManager();
        preferencesManager.setLoggedIn(true);
        preferencesManager.setLoginId(profile != null ? profile.getId() : null);
        Tree tree = application.getCacheTree();
        if (tree != null && profile != null) {
            tree.setProfile(profile);
            tree.saveTree();
        }

        Context c = context.get();
        if (c != null) {
            application.getDispatcher().getAnalyticsTrackerInstance().trackLoginOrRegistration(c, type);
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
