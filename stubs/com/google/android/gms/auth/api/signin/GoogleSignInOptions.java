/* Stand-in for the Play services app's Google sign-in options (auth.api.signin.GoogleSignInOptions). */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a Google sign-in asks for: email, profile and extra scopes.
 */
public class GoogleSignInOptions {
    /**
     * Profile is off here; Google's default already asks for ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false, new LinkedHashSet<Scope>());

    private final boolean email;
    private final boolean profile;
    private final Set<Scope> scopes;

    private GoogleSignInOptions(boolean email, boolean profile, Set<Scope> scopes) {
        this.email = email;
        this.profile = profile;
        this.scopes = scopes;
    }

    /**
     * Only requestScopes scopes; Google's also includes those requestEmail and requestProfile add.
     */
    public Set<Scope> getScopes() {
        return scopes;
    }

    /**
     * Builds GoogleSignInOptions from a starting set.
     */
    public static final class Builder {
        private boolean email;
        private boolean profile;
        private final Set<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
            profile = options.profile;
            scopes = new LinkedHashSet<>(options.scopes);
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, profile, scopes);
        }
    }
}
