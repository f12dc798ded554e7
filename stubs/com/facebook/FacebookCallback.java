/* Stand-in for Facebook's result callback (com.facebook.FacebookCallback), the sign-in service. */
package com.facebook;

/**
 * Told how a Facebook operation, such as login, ended.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
