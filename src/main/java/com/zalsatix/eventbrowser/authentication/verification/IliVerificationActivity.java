/*
 * Runs the step where each field that came back with a token is confirmed by a code the user
 * enters, with one ViewPager page per field. A page's send-code callback starts a
 * VerifyTokenSecret task for that field, tracked in verificationAsyncTasks so at most one runs per
 * field; a confirmed secret is stored in fieldIdTokenSecret and the pager moves on. Once every
 * field in fieldIdsTokens has a secret, submitToServer starts the request chosen by the validation
 * type. The four submission task fields act as a busy marker until onSignupLoginUpdateFinished
 * clears them. Pending per-field tasks are cancelled in onPause, and the inputs and confirmed
 * secrets go through the saved-state bundle.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.AuthTaskAsynch;
import com.zalsatix.eventbrowser.authentication.AuthenticationType;
import com.zalsatix.eventbrowser.authentication.CancelAsyncTask;
import com.zalsatix.eventbrowser.authentication.SubscribeAsyncTask;
import com.zalsatix.eventbrowser.profile.ProfileAsyncTask;
import com.zalsatix.model.dynamicauthentication.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.relex.circleindicator.CircleIndicator;

//TArget of doing this activity:
//take a hashmap of fields tokens and display them
//accept input for each field then send asynch task to check token
//if token verified -> move to next token
//if all verified app sends fields_userinput pair to authenticate
public class IliVerificationActivity extends IliActivity implements ClickListener, OnRequestFinished {
    private static final String TAG = IliVerificationActivity.class.getCanonicalName();

    /**
     * Keys shared by StartIntent, onCreate and onSaveInstanceState, so extras and saved state use
     * the same names; fieldId_token_secret_key appears only in saved state, since secrets are
     * never passed in the intent.
     */
    private static final String fields_key = "Fields";
    private static final String fieldId_user_input_key = "fieldIdUserInput";
    private static final String fields_Tokens_Ids_Pair = "fields_Tokens_Ids_Pair";
    private static final String fieldId_token_secret_key = "fieldIdTokenSecret";
    private static final String sms_verification_code_length = "verificationCodeLength";
    private static final String validationType_key = "validationType";

    /**
     * The fields shown, handed to the pager adapter and, for UPDATE, to ProfileAsyncTask.
     */
    private Field[] mFields;
    /**
     * Hash map of fieldid@---token
     */
    private HashMap<String, String> fieldIdsTokens;

    /**
     * user input needed to sign in
     * //fieldid@--- value
     */
    private HashMap<String, Object> fieldIdUserInput;
    /**
     * Hash map of fieldid@---token secret
     */
    private HashMap<String, String> fieldIdTokenSecret;
    /**
     * Chooses which request submitToServer starts once all fields are confirmed.
     */
    private ValidationType mValidationType;

    /**
     * Maps field ids to page positions and page fragments; every per-field callback finds its page
     * through it.
     */
    private FragmentVerificationAdapter mFragmentVerificationAdapter;

    /**
     * Verification in flight per field id; an entry blocks a second request for that field and is
     * removed on result, exception or onPause.
     */
    private HashMap<String, VerifyTokenSecret> verificationAsyncTasks;
    /**
     * Resend requests in flight per field id, with the same add-then-remove lifetime as
     * verificationAsyncTasks.
     */
    private HashMap<String, RequestResendOfToken> requestResendOfTokensTasks;
    /**
     * Submission tasks; whichever one submitToServer set stays non-null until
     * onSignupLoginUpdateFinished, and noTaskRunning checks all four.
     */
    private AuthTaskAsynch authTaskAsynch;
    private ProfileAsyncTask profileAsyncTask;
    private CancelAsyncTask cancelAsyncTask;
    private SubscribeAsyncTask subscribeAsyncTask;

    /**
     * view pager that holds all the different fragments
     */
    private ViewPager mViewPager;

    private Integer smsVerificationCodeLength;


    /**
     * Packs everything onCreate reads back on a fresh launch under the shared keys;
     * getVerificationCodeLength already turns a missing or non-positive length into 4, so that
     * extra is never null.
     */
    public static void StartIntent(Context context, VerificationFields verificationFields,
                                   HashMap<String, Object> fieldIdUserInput, Field[] fields,
                                   ValidationType verfiction_type) {
        Intent intent = new Intent(context, IliVerificationActivity.class);
        intent.putExtra(fieldId_user_input_key, fieldIdUserInput);
        intent.putExtra(fields_Tokens_Ids_Pair, verificationFields.getTokens());
        intent.putExtra(sms_verification_code_length, verificationFields.getVerificationCodeLength());
        intent.putExtra(fields_key, fields);
        Log.e(TAG, "sending in itent fields" + (fields == null));
        intent.putExtra(validationType_key, verfiction_type);
        context.startActivity(intent);
    }

    /**
     * @return true if no tasks are being executed
     * false otherwise
     */
    private boolean noTaskRunning() {
        return authTaskAsynch == null && profileAsyncTask == null && cancelAsyncTask == null && subscribeAsyncTask == null;
    }

    /**
     * Called when a submission finishes, so a later tap on a confirmed field can submit again.
     */
    private void setTasksNotRunning() {
        authTaskAsynch = null;
        profileAsyncTask = null;
        cancelAsyncTask = null;
        subscribeAsyncTask = null;
    }

    /**
     * Both helpers find the page by field id and forward the loading or error state to it.
     */
    private void handlePreExecuteHelper(String fieldId) {
        mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onPreExecute();
    }

    private void handleExceptionHelper(String exception, String fieldId) {
        mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onError(exception);
    }


    public ValidationType getValidationType() {
        return mValidationType;
    }

    //the starting point everything starts with this event
    @Override
    public void onSendCodeListener(String fieldId, String tokenSecret) {
        // A tap on an already confirmed field does not verify again; it repaints the success state
        // and resubmits only if every field is confirmed and no submission is pending, for example
        // after an earlier submission finished while this screen stayed open.
        if (fieldIdTokenSecret.containsKey(fieldId)) {
            //if token is already verified
            mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onSuccess();
            if (fieldIdsTokens.size() == fieldIdTokenSecret.size() && noTaskRunning()) {
                //because all tokens are verified
                submitToServer();
            }
        } else {
            // Taps are ignored while this field's verification is still pending.
            if (verificationAsyncTasks.containsKey(fieldId)) {
                Log.e(TAG, "pending request just wait dude stop clicking");
                return;
            }
            /**
             * verify token secret
             */
            VerifyTokenSecret tokenSecretTask = new VerifyTokenSecret(this, fieldId, tokenSecret, fieldIdsTokens) {
                @Override
                void preExecute(String fieldId) {
                    handlePreExecuteHelper(fieldId);
                }

                @Override
                void postExecute(String fieldId) {
                    handleVerifyTokenResultResponse(fieldId, getTokenSecret(), true);
                }

                @Override
                void handleException(String msg, String fieldId) {
                    handleVerifyTokenException(msg, fieldId);
                }
            };

            // Registered before verify() so a tap during the request is already blocked and each
            // callback finds the entry it removes.
            verificationAsyncTasks.put(fieldId, tokenSecretTask);
            tokenSecretTask.verify();
        }
    }

    /**
     * The only caller here passes success as true; with false the page shows the generic error
     * string instead of storing a secret.
     */
    private void handleVerifyTokenResultResponse(String fieldId, String fieldTokenSecret, boolean success) {
        IliVerificationFragment iliVerificationFragment = mFragmentVerificationAdapter.getIliVerificationFragment(fieldId);
        if (success) {
            successfulTokenConfirmed(fieldId, fieldTokenSecret);
        } else {
            iliVerificationFragment.onError(getString(R.string.error));
        }
        // Removed on both outcomes so the field can be tried again.
        verificationAsyncTasks.remove(fieldId);
    }

    private void handleVerifyTokenException(String msg, String fieldId) {
        handleExceptionHelper(msg, fieldId);
        verificationAsyncTasks.remove(fieldId);
    }

    //on request of resending the secret token again
    @Override
    public void onResendTokenSecretListener(String fieldId) {
        // A second resend for a field is ignored until the first one ends.
        if (!requestResendOfTokensTasks.containsKey(fieldId)) {
            // The server is asked to resend by token, not by field id.
            String token = fieldIdsTokens.get(fieldId);
            RequestResendOfToken async = new RequestResendOfToken(this, fieldId, token) {
                @Override
                void preExecute(String fieldId) {
                    handlePreExecuteHelper(fieldId);
                }

                @Override
                void postExecute(String fieldId) {
                    handleRequestResendResultResponse(fieldId);
                }

                @Override
                void handleException(String msg, String fieldId) {
                    handleResendRequestTokenException(msg, fieldId);
                }
            };

            requestResendOfTokensTasks.put(fieldId, async);

            async.requestResend();
        }
    }

    /**
     * A finished resend only takes the page out of its loading state; onCancel hides the wheel and
     * unlocks input.
     */
    private void handleRequestResendResultResponse(String fieldId) {
        mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onCancel();
        requestResendOfTokensTasks.remove(fieldId);
    }

    /**
     * Shows the error on the page, then returns it to the idle state and frees the field for
     * another resend.
     */
    private void handleResendRequestTokenException(String msg, String fieldId) {
        handleExceptionHelper(msg, fieldId);
        mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onCancel();
        requestResendOfTokensTasks.remove(fieldId);
    }

    private void successfulTokenConfirmed(String fieldId, String fieldTokenSecret) {
        fieldIdTokenSecret.put(fieldId, fieldTokenSecret);
        mFragmentVerificationAdapter.getIliVerificationFragment(fieldId).onSuccess();

        //move to the first field that is not verified yet
        for (String i : fieldIdsTokens.keySet()) {
            if (!fieldIdTokenSecret.containsKey(i)) {//checking if fieldid@--tokensecret doesn't contain fieldid
                final Integer indexOfNextFrag = mFragmentVerificationAdapter.getPositionFromFieldId(i);
                // The switch waits 1500 ms after the success state is shown; a null position
                // leaves the pager where it is.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (indexOfNextFrag != null) {
                            mViewPager.setCurrentItem(indexOfNextFrag, true);
                        }
                    }
                }, 1500);
                break;

            }
        }


        // With two token fields, the first confirmation leaves sizes 1 and 2 and nothing is sent;
        // the second makes both 2 and submits.
        if (fieldIdTokenSecret.size() == fieldIdsTokens.size()) {
            submitToServer();
        }
    }

    /**
     * Each branch keeps its task in a field, so noTaskRunning stays false until
     * onSignupLoginUpdateFinished; CANCEL sends only the token secrets, while the other types also
     * send the user input.
     */
    private void submitToServer() {
        switch (mValidationType) {
            case LOGIN:
                authTaskAsynch = new AuthTaskAsynch(this);
                authTaskAsynch.authTask(AuthenticationType.customLogin, fieldIdUserInput,
                        getFieldTokenSecret(fieldIdTokenSecret));
                break;

            case SIGNUP:
                authTaskAsynch = new AuthTaskAsynch(this);
                authTaskAsynch.authTask(AuthenticationType.signUp, fieldIdUserInput,
                        getFieldTokenSecret(fieldIdTokenSecret));
                break;

            case UPDATE:
                profileAsyncTask = new ProfileAsyncTask(this, fieldIdUserInput, getFieldTokenSecret(fieldIdTokenSecret), mFields);
                profileAsyncTask.tempUpdateProfile();
                break;

            case CANCEL:
                cancelAsyncTask = new CancelAsyncTask(this);
                cancelAsyncTask.cancelAccount(getFieldTokenSecret(fieldIdTokenSecret));
                break;

            case SUBSCRIBE:
                subscribeAsyncTask = new SubscribeAsyncTask(this, getFieldTokenSecret(fieldIdTokenSecret),
                        fieldIdUserInput, this);
                subscribeAsyncTask.phoneSubscribe();
                break;

            default:
                throw new RuntimeException("Unhandled verification type: " + mValidationType);
        }

    }

    /**
     * Re-keys secrets from field id to that field's token: with fieldIdsTokens {"7"→"abc"} and src
     * {"7"→"1234"} the result is {"abc"→"1234"}; a field id absent from fieldIdsTokens maps under
     * a null key.
     */
    private HashMap<String, String> getFieldTokenSecret(HashMap<String, String> src) {
        HashMap<String, String> map = new HashMap<>();
        for (String i : src.keySet()) {
            //put the appropriate token for that fieldid@-- token secret
            map.put(fieldIdsTokens.get(i), src.get(i));
        }
        return map;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A saved bundle (recreation) wins, since it is the only source of fieldIdTokenSecret;
        // otherwise the intent extras are read.
        if (savedInstanceState == null && intent.getExtras() != null) {
            mValidationType = (ValidationType) intent.getSerializableExtra(validationType_key);
            // The extra is read as Object[] and copied into a new Field[], so mFields has that
            // exact array type whatever array class the extra comes back as.
            mFields = Arrays.copyOf((Object[]) intent.getSerializableExtra(fields_key),
                    ((Object[]) intent.getSerializableExtra(fields_key)).length, Field[].class);
            fieldIdsTokens = (HashMap<String, String>) intent.getSerializableExtra(fields_Tokens_Ids_Pair);
            fieldIdUserInput = (HashMap<String, Object>) intent.getSerializableExtra(fieldId_user_input_key);
            smsVerificationCodeLength = (Integer) intent.getSerializableExtra(sms_verification_code_length);
        } else if (savedInstanceState != null) {
            mValidationType = (ValidationType) savedInstanceState.getSerializable(validationType_key);
            mFields = (Field[]) savedInstanceState.getSerializable(fields_key);
            fieldIdsTokens = (HashMap<String, String>) savedInstanceState.getSerializable(fields_Tokens_Ids_Pair);
            fieldIdUserInput = (HashMap<String, Object>) savedInstanceState.getSerializable(fieldId_user_input_key);
            fieldIdTokenSecret = (HashMap<String, String>) savedInstanceState.getSerializable(fieldId_token_secret_key);
            smsVerificationCodeLength = (Integer) savedInstanceState.getSerializable(sms_verification_code_length);
        }

        // Views are built only after the state is read, because the adapter takes mFields and
        // fieldIdsTokens.
        setContentView(R.layout.verification_activity);
        mViewPager = (ViewPager) findViewById(R.id.verification_view_pager);
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.verification_indicator);
        mFragmentVerificationAdapter = new FragmentVerificationAdapter(getSupportFragmentManager(),
                mFields, fieldIdsTokens);

        mViewPager.setAdapter(mFragmentVerificationAdapter);


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each newly selected page gets onPageChanged, which focuses its input and raises
                // or hides the keyboard.
                String fieldid = mFragmentVerificationAdapter.getFieldIdFromPosition(position);
                IliVerificationFragment fragment = mFragmentVerificationAdapter.getIliVerificationFragment(fieldid);
                fragment.onPageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        indicator.setViewPager(mViewPager);

        // Null on a fresh launch, or when neither a bundle nor extras were present.
        if (fieldIdTokenSecret == null) {
            fieldIdTokenSecret = new HashMap<>();
        }

        // Task maps always start empty, so in-flight requests are never carried across recreation.
        verificationAsyncTasks = new HashMap<>();

        requestResendOfTokensTasks = new HashMap<>();

    }

    public Integer getSmsVerificationCodeLength() {
        return smsVerificationCodeLength;
    }

    /**
     * Each pending verification and resend is cancelled, dropped and its page reset, so after
     * returning the user must tap again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        //iterate over copies of the keys since entries are removed inside the loops
        for (String key : new ArrayList<>(verificationAsyncTasks.keySet())) {
            verificationAsyncTasks.get(key).cancel();
            verificationAsyncTasks.remove(key);
            mFragmentVerificationAdapter.getIliVerificationFragment(key).onCancel();
        }

        for (String key : new ArrayList<>(requestResendOfTokensTasks.keySet())) {
            requestResendOfTokensTasks.get(key).cancel();
            requestResendOfTokensTasks.remove(key);
            mFragmentVerificationAdapter.getIliVerificationFragment(key).onCancel();
        }
    }

    /**
     * Saving the confirmed secrets keeps confirmed fields confirmed after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(validationType_key, mValidationType);
        outState.putSerializable(fields_key, mFields);
        outState.putSerializable(fields_Tokens_Ids_Pair, fieldIdsTokens);
        outState.putSerializable(fieldId_user_input_key, fieldIdUserInput);
        outState.putSerializable(fieldId_token_secret_key, fieldIdTokenSecret);
        outState.putSerializable(sms_verification_code_length, smsVerificationCodeLength);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * @param fieldId id of field to check if it is fully verified or no..
     * @return true for the case that gets the token secret for this field
     */
    public boolean isVerified(String fieldId) {
        // Read by IliVerificationFragment.isVerified to choose the page's status icon.
        return fieldIdTokenSecret.containsKey(fieldId);
    }

    @Override
    public void onSignupLoginUpdateFinished() {
        setTasksNotRunning();
    }

}
