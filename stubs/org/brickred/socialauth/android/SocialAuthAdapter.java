/* Stand-in for socialauth's adapter (org.brickred.socialauth.android.SocialAuthAdapter), the
   Twitter sign-in service: every authorize succeeds with the stand-in user, and the listener gets
   onComplete on the main thread. */
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.brickred.socialauth.Profile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Signs the user in with a provider and gives the provider's profile.
 */
public class SocialAuthAdapter {

    /** The sign-in providers. */
    public enum Provider {
        TWITTER("twitter");

        private final String name;

        Provider(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final DialogListener listener;
    private final Map<Provider, Integer> providers = new LinkedHashMap<>();
    private Profile userProfile;

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    /** Adds a provider with the icon of its button. */
    public void addProvider(Provider provider, int iconResId) {
        providers.put(provider, iconResId);
    }

    /** Signs in with the provider; see the class comment. */
    public void authorize(Context context, final Provider provider) {
        Profile profile = new Profile();
        profile.setValidatedId("20000000000001");
        profile.setFirstName("Stand");
        profile.setLastName("In");
        profile.setFullName("Stand In");
        profile.setDisplayName("standin");
        profile.setProviderId(provider.toString());
        userProfile = profile;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("provider", provider.toString());
                listener.onComplete(values);
            }
        });
    }

    /** The profile of the signed-in user, or null before authorize. */
    public Profile getUserProfile() {
        return userProfile;
    }
}
