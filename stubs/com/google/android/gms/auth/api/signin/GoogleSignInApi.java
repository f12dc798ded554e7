/* Stand-in for the Play services app's Google sign-in (auth.api.signin.GoogleSignInApi): every
   sign-in succeeds with the stand-in account. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Makes the sign-in screen's intent and reads its result.
 */
public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** The account that every sign-in returns. */
    public static final GoogleSignInAccount STAND_IN_ACCOUNT = new GoogleSignInAccount(
            "100000000000000000001", "standin.user@example.com", "Stand", "In");

    /** The intent of the sign-in screen, to start for a result. */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** The result of the sign-in screen: success with the stand-in account. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(STAND_IN_ACCOUNT, new Status(CommonStatusCodes.SUCCESS));
    }
}
