/*
 * Hosts the login and sign-up fragments in one container. onCreate wires the two tab buttons,
 * registers the Facebook callback and restores both page definitions from saved state; if either
 * page is missing, both are fetched again. Tabs show only for loaded pages. The login fragment
 * appears when its page arrives, unless the sign-up fragment is already showing. onActivityResult
 * routes Google sign-in results to the fragment tagged LOGIN_TAG, and passes everything else to
 * the Facebook CallbackManager. A successful Facebook login is then sent on as a social sign-up
 * through AuthTaskAsynch.
 */
package com.zalsatix.eventbrowser.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.dynamicauthentication.LoginPage;
import com.zalsatix.model.dynamicauthentication.SignupPage;
import com.zalsatix.model.jsonobjects.SocialAuthParams;
import com.zalsatix.network.NetworkResponseHandler;

/**
 * Hosts the login and sign-up screens. It loads the server's page definitions, shows the login
 * fragment first and switches between the two with the buttons on top. It also receives the
 * results of the Google and Facebook sign-in flows that the login fragment starts.
 */
public class AuthenticationActivity extends IliActivity {
    private static final String TAG = "AuthenticationActivity";
    private static final String LOGIN_TAG = "login";
    private static final String SIGNUP_TAG = "signup";

    private LoginPage loginPage;
    private SignupPage signupPage;
    private Button loginTab;
    private Button signUpTab;
    private ProgressBar loading;
    /**
     * Created in registerFacebookCallback during onCreate. onActivityResult hands it every result
     * that is not a Google request code.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authentication_activity);
        loginTab = (Button) findViewById(R.id.auth_login_tab);
        signUpTab = (Button) findViewById(R.id.auth_signup_tab);
        loading = (ProgressBar) findViewById(R.id.auth_loading);

        loginTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogin();
            }
        });
        signUpTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignUp();
            }
        });

        // The callback is registered before any activity result can be delivered, so a Facebook
        // login that returns here is never left unhandled.
        registerFacebookCallback();

        // Restoring the Serializable pages after a configuration change avoids a new network round
        // trip. The fragment manager restores the visible fragment on its own.
        if (savedInstanceState != null) {
            loginPage = (LoginPage) savedInstanceState.getSerializable(LoginFragment.LOGIN_KEY);
            signupPage = (SignupPage) savedInstanceState.getSerializable(SignUpFragment.SIGNUP_KEY);
        }
        // Called before loading so that a tab whose page is still null starts hidden.
        updateTabs();
        // Both requests are sent even when only one page is missing, and each onSuccess overwrites
        // its page.
        if (loginPage == null || signupPage == null) {
            loadPages();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(LoginFragment.LOGIN_KEY, loginPage);
        outState.putSerializable(SignUpFragment.SIGNUP_KEY, signupPage);
    }

    /**
     * Fetches the login and sign-up page definitions. The login screen is shown as soon as its page
     * arrives.
     */
    private void loadPages() {
        loading.setVisibility(View.VISIBLE);
        IliApplication.getInstance().getIliRequester().getLoginPage(new NetworkResponseHandler<LoginPage>() {
            @Override
            public void onSuccess(LoginPage result) {
                loading.setVisibility(View.GONE);
                loginPage = result;
                updateTabs();
                // The sign-up page can arrive first and the user may already have switched to it.
                // In that case the slower login response must not replace the sign-up fragment.
                if (getSupportFragmentManager().findFragmentByTag(SIGNUP_TAG) == null) {
                    showLogin();
                }
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                // A server refusal is shown as a toast. Either failure kind then reaches
                // handleCommonErrorBehaviour, which only hides the spinner.
                Toast.makeText(AuthenticationActivity.this, error.getMessage(AuthenticationActivity.this),
                        Toast.LENGTH_LONG).show();
                super.onServerFailed(error);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });
        // This request has no failure toast and leaves the spinner alone. On failure signupPage
        // stays null, so the sign-up tab stays hidden.
        IliApplication.getInstance().getIliRequester().getSignupPage(new NetworkResponseHandler<SignupPage>() {
            @Override
            public void onSuccess(SignupPage result) {
                signupPage = result;
                updateTabs();
            }

            @Override
            public void handleCommonErrorBehaviour() {
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });
    }

    /**
     * A tab is offered only when its page is loaded; a sign-up page without a submit button cannot
     * be shown.
     */
    private void updateTabs() {
        loginTab.setVisibility(loginPage != null ? View.VISIBLE : View.GONE);
        // A sign-up page whose getSubmit() is null counts as not loaded.
        signUpTab.setVisibility(signupPage != null && signupPage.getSubmit() != null ? View.VISIBLE : View.GONE);
    }

    private void showLogin() {
        // Guards the tab click and the onSuccess call alike, so a null page is never put in the
        // arguments.
        if (loginPage == null) {
            return;
        }
        // Each call builds a new fragment from the dispatcher. replace then discards whatever
        // fragment was in the container.
        LoginFragment fragment = IliApplication.getInstance().getDispatcher().getLoginFragmentInstance();
        Bundle args = new Bundle();
        args.putSerializable(LoginFragment.LOGIN_KEY, loginPage);
        args.putBoolean(LoginFragment.PRE_APPROVED, false);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.auth_fragment_container, fragment, LOGIN_TAG)
                .commit();
    }

    private void showSignUp() {
        if (signupPage == null) {
            return;
        }
        SignUpFragment fragment = IliApplication.getInstance().getDispatcher().getSignUpFragmentInstance();
        Bundle args = new Bundle();
        args.putSerializable(SignUpFragment.SIGNUP_KEY, signupPage);
        fragment.setArguments(args);
        // The tag lets loadPages and onActivityResult find which fragment is showing.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.auth_fragment_container, fragment, SIGNUP_TAG)
                .commit();
    }

    /**
     * A Facebook login that succeeds is sent to the backend as a Facebook social sign-up.
     */
    private void registerFacebookCallback() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String userId = loginResult.getAccessToken().getUserId();
                // The current Facebook profile can still be null right after login. The names then
                // stay null, while the user id from the access token is always sent.
                com.facebook.Profile profile = com.facebook.Profile.getCurrentProfile();
                String firstName = profile != null ? profile.getFirstName() : null;
                String lastName = profile != null ? profile.getLastName() : null;
                SocialAuthParams params = new SocialAuthParams(userId, "facebook", null, firstName,
                        lastName, null, null);
                // AuthTaskAsynch holds this activity weakly. On success it stores the login and
                // restarts the app at the splash.
                new AuthTaskAsynch(AuthenticationActivity.this)
                        .authTask(AuthenticationType.socialMediaSignUpFacebook, params);
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Facebook login failed", error);
            }
        });
    }

    /**
     * The Google sign-in result and that of a Google connection resolution go to the login
     * fragment; every other result is offered to the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LoginFragment.GP_SIGN_IN) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(LOGIN_TAG);
            // A Google result with no intent data is dropped, because the sign-in result is read
            // from that intent.
            if (fragment instanceof LoginFragment && data != null) {
                ((LoginFragment) fragment).handleSignInResult(
                        Auth.GoogleSignInApi.getSignInResultFromIntent(data), this);
            }
        } else if (requestCode == LoginFragment.REQUEST_CODE_RESOLVE_ERR) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(LOGIN_TAG);
            // Only the result code is forwarded here; the data intent is not used for this
            // request.
            if (fragment instanceof LoginFragment) {
                ((LoginFragment) fragment).onResolutionResult(resultCode);
            }
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
