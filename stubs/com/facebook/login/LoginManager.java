/* Stand-in for Facebook Login (com.facebook.login.LoginManager), the sign-in service: every login
   succeeds with the stand-in user, whose token and profile become current, and the registered
   callback gets onSuccess on the main thread. */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Logs the user in to Facebook (one per process).
 */
public class LoginManager {
    /** The user that every login returns. */
    public static final Profile STAND_IN_PROFILE = new Profile("10000000000001", "Stand", "In");

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Sets the callback that gets the result of later logins. */
    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Logs in with the permissions; see the class comment. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Set<String> granted = new LinkedHashSet<>(permissions);
        AccessToken token = new AccessToken("standin-token-" + STAND_IN_PROFILE.getId(), STAND_IN_PROFILE.getId(), granted);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(STAND_IN_PROFILE);
        final LoginResult result = new LoginResult(token, granted, Collections.<String>emptySet());
        final FacebookCallback<LoginResult> target;
        synchronized (this) {
            target = callback;
        }
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onSuccess(result);
                }
            });
        }
    }

    /** Forgets the logged-in user. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
