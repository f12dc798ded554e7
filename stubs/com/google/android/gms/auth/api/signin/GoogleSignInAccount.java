/* Stand-in for the Play services app's signed-in Google account (auth.api.signin.GoogleSignInAccount). */
package com.google.android.gms.auth.api.signin;

/**
 * The profile of a signed-in Google account.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String givenName;
    private final String familyName;

    public GoogleSignInAccount(String id, String email, String givenName, String familyName) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    /**
     * Joins the name parts, so a missing part shows as "null"; Google's may return null.
     */
    public String getDisplayName() {
        return givenName + " " + familyName;
    }
}
