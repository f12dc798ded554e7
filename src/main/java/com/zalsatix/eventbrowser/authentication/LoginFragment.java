/*
 * Builds a login screen from a serialized LoginPage and runs its login paths: a dynamic form whose
 * values go through ValidationAsync, plus Facebook, Twitter and Google sign-in icons. onCreate
 * sets up the Google sign-in options, the API client and one shared AuthTaskAsynch. onCreateView
 * shows only the icons and fields the page enables, and counts the login kinds so the "or"
 * separator appears only when both a form and social icons are present. Each social icon disables
 * itself on click: onResume re-enables the Facebook and Google icons, and ResponseListener
 * re-enables Twitter on back or cancel. A Google result comes back through the activity into
 * handleSignInResult, which loads the profile and passes it to the shared auth task.
 */
package com.zalsatix.eventbrowser.authentication;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.utils.UserFormSubmitHelper;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.authentication.verification.ValidationAsync;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.inflaters.FieldInflater;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.dynamicauthentication.LoginPage;
import com.zalsatix.model.jsonobjects.SocialAuthParams;

import java.util.Arrays;
import java.util.HashMap;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

/**
 * Acts as the Google API client's connection listener, as the finish callback handed to
 * ValidationAsync (which re-enables the login button), and as the EmptyTokenListener whose
 * onEmptyToken starts a custom login with the form data.
 */
public class LoginFragment extends IliFragment
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnRequestFinished,
        ValidationAsync.EmptyTokenListener
{
    private static final String TAG = "LoginFragment";
    /**
     * Key for the serialized LoginPage, both in the arguments and in saved state; setArguments,
     * onCreate and onCreateView all read it.
     */
    public static final String LOGIN_KEY = "login";
    /**
     * Key for the pre-approved flag, read next to LOGIN_KEY; it defaults to false when absent.
     */
    public static final String PRE_APPROVED = "PRE_APPROVED_BUNDLE";
    private LoginPage loginPage;
    private static final String FORM_DATA_KEY = "form_data";
    private Button login_button;
    private TextView forgotPassword;
    /**
     * Created once in onCreate and shared by the Google and Twitter paths; onEmptyToken builds its
     * own instance instead.
     */
    private AuthTaskAsynch authTaskAsynch;
    private boolean preApproved;

    private ImageView fb;
    private ImageView twitter;
    private ImageView googlePlus;

    private GoogleApiClient mGoogleApiClient;
    private GoogleSignInOptions mGoogleSignInOptions;

    private SocialAuthAdapter socialAuthAdapter;

    private LinearLayout socialLgoin;
    private LinearLayout login_separationLayout;
    private TextView textView_orSeparation;
    private View separationView_left;
    private View separationView_right;
    /**
     * One is added for any shown social icon and one for a non-empty field list, so the count runs
     * from 0 to 2, and the separator shows only at 2.
     */
    private int numberOfLoginsAvailable = 0;
    /**
     * Request code for the resolution that onConnectionFailed starts on the activity.
     */
    static final int REQUEST_CODE_RESOLVE_ERR = 1;
    /**
     * Request code for the Google sign-in intent. The intent is started on the activity, not on
     * the fragment, so its result arrives in the activity's onActivityResult.
     */
    public static final int GP_SIGN_IN = 0;
    /**
     * Hint font colour of the email login-identifier field, set as a side effect of
     * hasEmailLoginIdentifier. That call happens only when the page has a forget-password element,
     * so otherwise this stays null and the separator is drawn in grey.
     */
    private Integer separationLayoutColor = null;


    /**
     * Reads the page and the flag as soon as arguments arrive, so both exist before onCreate; if
     * the bundle lacks LOGIN_KEY, getSerializable gives null.
     */
    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        loginPage = (LoginPage) args.getSerializable(LOGIN_KEY);
        preApproved = args.getBoolean(PRE_APPROVED, false);
    }


    /**
     * Re-enables the Facebook and Google icons that their click handlers disabled, once the
     * external sign-in screen hands control back. The null checks cover the case where
     * onCreateView reused an existing view and never looked the icons up.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (googlePlus != null)
        {
            googlePlus.setEnabled(true);
        }
        if (fb != null)
        {
            fb.setEnabled(true);
        }
    }

    /**
     * When saved state is given, its page and flag replace what setArguments read. The sign-in
     * options request email, profile and the two Plus scopes, and the client registers this
     * fragment for its connection callbacks; connect is called later, in handleSignInResult and
     * onResolutionResult.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            loginPage = (LoginPage) savedInstanceState.getSerializable(LOGIN_KEY);
            preApproved = savedInstanceState.getBoolean(PRE_APPROVED, false);
        }

        mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestScopes(Plus.SCOPE_PLUS_LOGIN,Plus.SCOPE_PLUS_PROFILE)
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, mGoogleSignInOptions)
                .addApi(Plus.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        authTaskAsynch = new AuthTaskAsynch(getContext());


        super.onCreateEnd(savedInstanceState);
    }
    /**
     * A view is built only when the container does not already hold one with login_fragment_id;
     * otherwise the container itself is returned and none of this fragment's view fields is set.
     * Order matters inside the branch: the social icons and the custom fields must run before the
     * separator check, since both raise numberOfLoginsAvailable, and the forget-password check
     * must run too, since it sets separationLayoutColor.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View parentView = container;
        if (container.findViewById(R.id.login_fragment_id) == null)
        {

            parentView = inflater.inflate(R.layout.login_fragment, container, false);
            // Counted afresh for each view; a view is made again on return from the back stack.
            numberOfLoginsAvailable = 0;

            // Reading from the arguments here means the built screen always follows the arguments,
            // even when onCreate restored a different page from saved state.
            loginPage = (LoginPage) getArguments().getSerializable(LOGIN_KEY);
            preApproved = getArguments().getBoolean(PRE_APPROVED, false);

            //Initialize SocialMedia Icons
            initUISocialMedia(parentView);


            loginPage = (LoginPage) getArguments().getSerializable(LOGIN_KEY);
            preApproved = getArguments().getBoolean(PRE_APPROVED, false);

            //Initialize UI forget password  (for email login case)
            if (loginPage.getForgetPassword() != null)
            {
                // The forgot-password link appears only when the page defines one and has an email
                // login-identifier field.
                if (hasEmailLoginIdentifier())
                {
                    initUIForgetPassword(parentView);
                }
            }



            //custom Fields
            if (loginPage.getFields() != null)
            {
                // An empty field array counts as no form, so neither the count nor the layout
                // changes.
                if (loginPage.getFields().length != 0)
                {
                    numberOfLoginsAvailable++;


                    initUICustomFields(parentView);
                }
            }

            //set up Login button
            login_button = (Button) parentView.findViewById(R.id.login_button);
            // Without a submit description the button is hidden, and the form then has no way to
            // be sent.
            if (loginPage.getSubmit() != null)
            {
                initUILoginBTN();
            }
            else
            {
                login_button.setVisibility(View.GONE);
            }




            //initialize Separation layout
            textView_orSeparation = (TextView) parentView.findViewById(R.id.textView_orSeparation);
            login_separationLayout = (LinearLayout) parentView.findViewById(R.id.login_separationLayout);
            separationView_left = parentView.findViewById(R.id.separationView_left);
            separationView_right = parentView.findViewById(R.id.separationView_right);
            // For example, a page with fields and only the Google icon counts 2 and shows the
            // separator, while a page with just fields counts 1 and hides it.
            if (numberOfLoginsAvailable > 1)
            {
                login_separationLayout.setVisibility(View.VISIBLE);
                if (separationLayoutColor != null)
                {
                    textView_orSeparation.setTextColor(separationLayoutColor);
                    separationView_right.setBackgroundColor(separationLayoutColor);
                    separationView_left.setBackgroundColor(separationLayoutColor);
                }
                else
                {
                    textView_orSeparation.setTextColor(Color.GRAY);
                    separationView_right.setBackgroundColor(Color.GRAY);
                    separationView_left.setBackgroundColor(Color.GRAY);

                }
            }
            else
            {
                login_separationLayout.setVisibility(View.GONE);
            }


            //twitter
            socialAuthAdapter = new SocialAuthAdapter(new ResponseListener());
            // Twitter is registered with its icon; the adapter is built again for each new view,
            // and ResponseListener receives its authorize result.
            socialAuthAdapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);



        }
        super.onCreateViewEnd(inflater, parentView, savedInstanceState);
        return parentView;
    }


    /**
     * Returns true at the first field whose role is "login identifier" and whose type is "email",
     * and false for a null field list or no match. On a match it also stores that field's hint
     * font colour, so calling it changes how the separator looks.
     */
    public boolean hasEmailLoginIdentifier()
    {
        if (loginPage.getFields() == null)
        {
            return false;
        }
        for(Field field : loginPage.getFields())
        {
            if(field.getRole().equals("login identifier") && field.getType().equals("email"))
            {
                separationLayoutColor = field.getHintFontColor();
                return true;
            }
        }
        return false;
    }

    /**
     * Hides each icon the page does not enable, and the whole social row when none is enabled.
     * Otherwise it adds exactly one login kind, however many icons show. Listeners are attached to
     * all three icons, hidden or not.
     */
    private void initUISocialMedia(View parentView)
    {
        socialLgoin = (LinearLayout) parentView.findViewById(R.id.social_login_layout);
        fb = (ImageView) parentView.findViewById(R.id.login_facebook);
        twitter = (ImageView) parentView.findViewById(R.id.twitter);
        googlePlus = (ImageView) parentView.findViewById(R.id.google_plus);


        if (loginPage == null || !loginPage.hasFacebook())
        {
            fb.setVisibility(View.GONE);
        }
        if (loginPage == null || !loginPage.hasTwitter())
        {
            twitter.setVisibility(View.GONE);
        }
        if (loginPage == null || !loginPage.hasGooglePlus())
        {
            googlePlus.setVisibility(View.GONE);
        }


        if (!loginPage.hasFacebook() && !loginPage.hasTwitter() && !loginPage.hasGooglePlus())
        {
            socialLgoin.setVisibility(View.GONE);
        }
        else
        {
            numberOfLoginsAvailable++;
        }


        initializeSocialMediaListeners();
    }

    /**
     * FieldInflater returns one view per page field. Each is inserted at index i, so the fields
     * keep their order and sit ahead of any children the layout already has.
     */
    private void initUICustomFields(View parentView)
    {
        FieldInflater inflater = new FieldInflater(getContext(), getFragmentManager(), false, false);
        LinearLayout fieldsLayout = (LinearLayout) parentView.findViewById(R.id.loginPageFieldsLayout);
        View[] fieldViews = inflater.inflateAll(loginPage.getFields(), fieldsLayout);

        for (int i = 0; i < fieldViews.length; i++)
        {
            fieldsLayout.addView(fieldViews[i], i);
        }
    }

    /**
     * Styles the button from the page's submit description and sends clicks to onSubmit.
     */
    private void initUILoginBTN()
    {
        loginPage.getSubmit().copyStyleIntoView(login_button);
        login_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSubmit();
            }
        });

    }


    /**
     * Styles the link from the page's forget-password element and makes it visible. A click shows
     * ForgotPasswordDialogFragment through the activity's framework FragmentManager, not the
     * support one.
     */
    private void initUIForgetPassword(View parentView)
    {
        forgotPassword = (TextView) parentView.findViewById(R.id.forgot_password_login);
        loginPage.getForgetPassword().copyStyleIntoView(forgotPassword);
        forgotPassword.setVisibility(View.VISIBLE);
        String s = forgotPassword.getText().toString();
        forgotPassword.setText(s);

        forgotPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentManager fm = getActivity().getFragmentManager();
                ForgotPasswordDialogFragment dialog = new ForgotPasswordDialogFragment();
                dialog.show(fm, "forgotpassword");
            }
        });
    }


    /**
     * Keys each field by its id as a string (a field with id 7 gets "7"); if two fields share an
     * id, the later one replaces the earlier. UserFormSubmitHelper reads the values from the field
     * layout, and a null result ends the submit with the button still enabled.
     */
    private void onSubmit()
    {
        HashMap<String, Field> fields = new HashMap<>();
        for (Field field : loginPage.getFields())
        {
            fields.put(field.getId() + "", field);
        }
        HashMap<String, Object> data = UserFormSubmitHelper.createSendMap(
                (LinearLayout) getView().findViewById(R.id.loginPageFieldsLayout),
                getContext(), fields);
        if (data == null) {
            return;
        }

        // The button stays disabled until ValidationAsync calls onSignupLoginUpdateFinished. The
        // request is a LOGIN validation, with this fragment as both the finish callback and the
        // empty-token listener.
        login_button.setEnabled(false);
        (new ValidationAsync(loginPage.getFields(), data, ValidationType.LOGIN,
                getContext(), this, this)).requestVerification();



    }

    /**
     * Requires fb, twitter and googlePlus to be looked up first. Each handler starts its
     * provider's sign-in and then disables the tapped icon, so a second tap can't start another
     * one.
     */
    public void initializeSocialMediaListeners()
    {

        // login using the fb sdk
        fb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Asks the Facebook login manager for the public_profile and email read
                // permissions, using the hosting activity.
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
                view.setEnabled(false);
            }
        });

        // login using Socialauth
        twitter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                socialAuthAdapter.authorize(getContext(), SocialAuthAdapter.Provider.TWITTER);
                v.setEnabled(false);
            }
        });



        googlePlus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The sign-in intent comes from the client built in onCreate, so it carries the
                // email, profile and Plus scopes requested there.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                getActivity().startActivityForResult(signInIntent, GP_SIGN_IN);
                v.setEnabled(false);

            }
        });
    }


    /**
     * On success, connects the client and loads the Plus profile of the signed-in account. The
     * callback builds SocialAuthParams from the first person in the buffer plus the account email
     * and passes them on to resultFromGoogleAuthRequester. A network error shows a dialog, other
     * statuses are only logged, and a failed sign-in is only logged.
     */
    public void handleSignInResult(GoogleSignInResult result, final Context context) {
        if (result.isSuccess())
        {
            // Signed in successfully
            final GoogleSignInAccount acct = result.getSignInAccount();
            //Make sure your client has been properly connected
            //so that scopes can be requested properly
            mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);



            // Get the Google accounts information using the google+ API
            Plus.PeopleApi.load(mGoogleApiClient, acct.getId()).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
                @Override
                public void onResult(@NonNull People.LoadPeopleResult loadPeopleResult) {
                    if (loadPeopleResult.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS)
                    {
                        Person currentPerson = loadPeopleResult.getPersonBuffer().get(0);
                        String firstName = currentPerson.getName().getGivenName();
                        String lastName = currentPerson.getName().getFamilyName();
                        String id = currentPerson.getId();
                        String email = acct.getEmail();
                        String birthday= currentPerson.getBirthday();
                        String gender="";

                        // MALE maps to "male", FEMALE maps to "female", and any other value maps
                        // to an empty string.
                        if(currentPerson.getGender()==Person.Gender.MALE)
                        {
                            gender="male";
                        }
                        else if(currentPerson.getGender()==Person.Gender.FEMALE)
                        {
                            gender="female";
                        }
                        else
                        {
                            gender="";
                        }
                        // The person's data has been read; the buffer holds native data until released.
                        loadPeopleResult.getPersonBuffer().release();
                        // The provider name is sent as "googleplus", the lower-cased literal.
                        SocialAuthParams socialAuthParams = new SocialAuthParams(id, "googlePlus".toLowerCase(), email, firstName, lastName, birthday, gender);
                        resultFromGoogleAuthRequester(socialAuthParams, context);
                    }
                    else if(loadPeopleResult.getStatus().getStatusCode()== ConnectionResult.NETWORK_ERROR)
                    {
                        Log.e("Connection to google", loadPeopleResult.getStatus().toString());
                        Thread.dumpStack();
                        AlertDialog dialog = new AlertDialog
                                .Builder(getContext(),R.style.AppSpecializedDialogs)
                                .setMessage("A problem occured while getting your profile info from google. Possible causes: \n\n -Network Error \n -You revoked this app's permission to get your profile info")
                                .setTitle("Connection Error")
                                .setNeutralButton(R.string.ok, null)
                                .setCancelable(true)
                                .create();
                        dialog.show();


                    }
                    else
                    {
                        Log.e("Google Login","loadPeopleResult status: "+ loadPeopleResult.getStatus().toString());
                    }
                    // Runs for every status, so the client stays connected only for the length of
                    // one profile load.
                    mGoogleApiClient.disconnect();
                }
            });
        }
        else
        {
            Log.e("GOOGLE SIGNIN", "Sign in unsuccessful - " + result.getStatus());
        }
    }



    @Override
    public void onConnected(Bundle bundle) {
        Log.e("Google Login", "Successfully connected to google");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("Google Login","onConnectionSuspended has been called");
    }

    /**
     * Shows a toast and logs the result. When the failure has a resolution, it starts that
     * resolution on the activity with REQUEST_CODE_RESOLVE_ERR; when it has none, nothing more
     * happens.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        Log.e("Google Login","onConnectionFailed has been called");

        Toast.makeText(getContext(), "Connection Problem with Google", Toast.LENGTH_LONG).show();
        Log.e("onConnectionFailed",connectionResult.toString());
        if(connectionResult.hasResolution())
        {
            try
            {
                // The client connects again once the resolution has finished (onResolutionResult).
                connectionResult.startResolutionForResult(getActivity(),REQUEST_CODE_RESOLVE_ERR);
            }
            catch (IntentSender.SendIntentException e1)
            {
                Log.e("Unhandled Exception",e1.getMessage(),e1);
            }
        }
    }

    /**
     * Told by the activity how the resolution started in onConnectionFailed ended; the client
     * connects again once it succeeded.
     */
    void onResolutionResult(int resultCode)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }
    }

    /**
     * Starts the Google Plus social sign-up on the shared AuthTaskAsynch built in onCreate.
     */
    public void resultFromGoogleAuthRequester(SocialAuthParams socialAuthParams,Context context)
    {
        authTaskAsynch.authTask(AuthenticationType.socialMediaSignUpGooglePlus, socialAuthParams);
    }


    /**        TWITTER                                                                           */

    private class ResponseListener implements DialogListener
    {
        /**
         * Toasts the provider name, then starts the Twitter sign-up on the shared auth task,
         * passing the adapter itself. This happens only when the adapter's profile has a validated
         * id; otherwise nothing more happens.
         */
        @Override
        public void onComplete(Bundle values)
        {
            Log.e("bundle", values.toString());
            String providerName = values.getString("provider");
            Log.d("Share-Bar", "Provider Name = " + providerName);
            Toast.makeText(getActivity(), providerName + " connected", Toast.LENGTH_SHORT).show();
            if (socialAuthAdapter.getUserProfile().getValidatedId() != null)
            {
                authTaskAsynch.authTask(AuthenticationType.socialMediaSignUpTwitter, socialAuthAdapter);
            }

        }

        @Override
        public void onBack()
        {
            // Back and cancel re-enable the Twitter icon that its click handler disabled; onResume
            // does not touch this icon.
            twitter.setEnabled(true);
        }

        @Override
        public void onCancel()
        {
            twitter.setEnabled(true);

        }

        @Override
        public void onError(SocialAuthError socialAuthError)
        {
            // Errors are only logged.
            Log.e("ERROR", socialAuthError.toString(), socialAuthError);
        }
    }
    /**        END TWITTER                                                                       */


    @Override
    public void onSignupLoginUpdateFinished()
    {
        // Finish callback given to ValidationAsync in onSubmit; it re-enables the button that
        // onSubmit disabled.
        login_button.setEnabled(true);
    }


    @Override
    public void onEmptyToken(HashMap<String, Object> formData)
    {
        // Uses a new AuthTaskAsynch bound to the activity, not the shared one from onCreate, to
        // start a customLogin with the validated form data.
        AuthTaskAsynch authTaskAsynch = new AuthTaskAsynch(getActivity());
        authTaskAsynch.authTask(AuthenticationType.customLogin, formData);
    }


}
