/* Stand-in for Facebook's access token (com.facebook.AccessToken), the sign-in service. */
package com.facebook;

import java.util.Set;

/**
 * The token of a Facebook login: the user id and granted permissions.
 */
public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /** The token of the logged-in user, or null. */
    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
