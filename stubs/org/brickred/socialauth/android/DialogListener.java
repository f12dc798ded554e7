/* Stand-in for socialauth's sign-in dialog listener (org.brickred.socialauth.android.DialogListener),
   the Twitter sign-in service. */
package org.brickred.socialauth.android;

import android.os.Bundle;

/**
 * Told how the provider's sign-in dialog ended.
 */
public interface DialogListener {
    /** Signed in; values holds "provider", the provider's name. */
    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
