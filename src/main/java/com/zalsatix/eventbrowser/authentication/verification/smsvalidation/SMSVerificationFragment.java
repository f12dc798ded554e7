/*
 * Builds a screen for entering an SMS verification code inside the base verification fragment's
 * container, with one single-character box for each digit of the code. onAttach reads the code
 * length from the host activity, and onCreateView then inflates that many boxes, starts the SMS
 * Retriever and wires the submit button. A code reaches the host's onSendCodeListener in one of
 * two ways: the user taps submit, or the broadcast receiver delivers the text through
 * onSmsReceived. The receiver is registered in onResume and unregistered in onPause or onTimeout.
 * onError clears the boxes and re-enables submit so the user can retry.
 */
package com.zalsatix.eventbrowser.authentication.verification.smsvalidation;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationActivity;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationFragment;

import java.util.ArrayList;
import java.util.List;

public class SMSVerificationFragment extends IliVerificationFragment implements SmsVerificationBroadcastReceiver.OnOtpSmsReceived {

    private static final String TAG = SMSVerificationFragment.class.getSimpleName();
    protected TextView messageBox;
    protected TextView submit;
    /**
     * Number of code boxes, set in onAttach before onCreateView reads it; setSecretCode also uses
     * it as the required code length.
     */
    int token_length;
    private List<EditText> code_editTexts;
    private SmsVerificationBroadcastReceiver smsVerificationBroadcastReceiver;
    /**
     * True only between a successful registerReceiver and the matching unregister, so onPause and
     * onTimeout can both call unregisterReceiver without unregistering twice.
     */
    private boolean receiverRegistered;
    private TextWatcher textWatcher;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        code_editTexts = new ArrayList<>();
        // One watcher is shared by every box. When the focused box gains text, focus moves right;
        // when it is emptied, focus moves left. This gives auto-advance while typing and step-back
        // on delete.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,int start,int count,int after){
            }

            @Override
            public void onTextChanged(CharSequence s,int start,int before,int count){
                // The focused view is used instead of s because the shared watcher cannot tell
                // which box changed; the cast assumes the focused view is a TextView.
                TextView view=(TextView)getActivity().getCurrentFocus();
                if(view!=null) {
                    View viewFocus=null;
                    if(view.length()>0){
                        // For example, typing a digit into box 2 of 4 moves focus to box 3, and
                        // clearing box 3 moves it back to box 2; a null result leaves focus where
                        // it is.
                        viewFocus=view.focusSearch(View.FOCUS_RIGHT);
                    }
                    else if(view.length()==0){
                        viewFocus=view.focusSearch(View.FOCUS_LEFT);
                    }
                    if(viewFocus!=null) {
                        viewFocus.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        // The base fragment supplies the outer layout; the SMS layout is attached inside its
        // verification_specific_container, so views are looked up through the returned view.
        ViewGroup parent = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout verification_specific_container = (RelativeLayout) parent.findViewById(R.id.verification_specific_container);
        View view = inflater.inflate(R.layout.sms_validation_fragment, verification_specific_container);

        messageBox = (TextView) view.findViewById(R.id.message_box);
        submit = (TextView) view.findViewById(R.id.submit_sms_validation);
        LinearLayout code_editTexts_linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout_codeEditTexts);
        for (int i = 0; i < token_length; i++){
            // attachToRoot is false so the box is returned alone, gets the watcher and joins the
            // tracked list before it is added to the row.
            EditText ed = (EditText)inflater.inflate(R.layout.custom_code_edittext, code_editTexts_linearLayout, false);
            ed.addTextChangedListener(textWatcher);
            code_editTexts.add(ed);
            code_editTexts_linearLayout.addView(ed);
        }
        // The receiver is only built here; onResume registers it once the retriever has been
        // started.
        smsVerificationBroadcastReceiver = new SmsVerificationBroadcastReceiver(this);
        initiateSmsListener();
        initializeClickListeners();
        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both tapping submit and an incoming SMS disable the button, so returning to the screen
        // makes it usable again.
        submit.setEnabled(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        if(getContext()!=null && smsVerificationBroadcastReceiver!=null) {
            getContext().registerReceiver(smsVerificationBroadcastReceiver, intentFilter);
            receiverRegistered = true;
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an IliVerificationActivity; any other host makes this cast throw.
        token_length = ((IliVerificationActivity) context).getSmsVerificationCodeLength();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    /**
     * Success and failure of startSmsRetriever are only logged; if it fails, manual entry through
     * the boxes still works.
     */
    private void initiateSmsListener() {
        if(getContext()==null) return;
        SmsRetrieverClient client=SmsRetriever.getClient(getContext());
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // API successfully started
                Log.d(TAG, "onSuccess: started listening to sms");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failed to start API
                Log.e(TAG, "onFailure: Failed to start task for listening to sms");
            }
        });
    }

    protected void initializeClickListeners(){
        submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((IliVerificationActivity) getActivity()).onSendCodeListener(getField().getId() + "", getSecretCode());
                    submit.setEnabled(false);
                }
            }
        );
    }

    //retrieves the code entered in the edittexts
    protected String getSecretCode(){
        // Joins the boxes left to right; empty boxes add nothing, so the result can be shorter
        // than token_length.
        StringBuilder code = new StringBuilder();
        for (EditText ed : code_editTexts) {
            code.append(ed.getText().toString());
        }
        return code.toString();
    }

    //sets the code input, make sure that when setting empty, you pass an empty string not null
    protected void setSecretCode(String code) {
        // code must not be null, because length() is called on it. Only a code of exactly
        // token_length characters or "" is applied: with 4 boxes, "1234" fills them with
        // "1","2","3","4", "" clears all four, and "123" changes nothing.
        boolean passedEmpty = "".equals(code);
        if (code.length() != token_length && !passedEmpty) return;
        for (int i = 0; i < token_length; i++) {
            if (!passedEmpty) {
                code_editTexts.get(i).setText(String.valueOf(code.charAt(i)));
            } else
                code_editTexts.get(i).setText("");
        }
    }

    @Override
    public void onError(String error) {
        // Shows the error, empties every box and re-enables submit for another attempt.
        super.onError(error);
        messageBox.setText(error);
        setSecretCode("");
        submit.setEnabled(true);
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        messageBox.setText(R.string.smsVerifiedSuccessfully);
    }

    @Override
    public void onSmsReceived(String messageRead) {
        // Submit is disabled first. The boxes are filled only if the text has the expected length,
        // but messageRead is sent to the activity as it is either way.
        submit.setEnabled(false);
        setSecretCode(messageRead);
        if(getActivity()!=null) {
            ((IliVerificationActivity) getActivity()).onSendCodeListener(getField().getId() + "", messageRead);
        }
    }

    @Override
    public void onTimeout() {
        // Only stops listening; submit and the boxes stay usable for manual entry.
        Toast.makeText(getContext(), R.string.smsTimedOut, Toast.LENGTH_SHORT).show();
        unregisterReceiver();
    }

    private void unregisterReceiver() {
        if(receiverRegistered && smsVerificationBroadcastReceiver!=null && getContext()!=null) {
            Log.d(TAG, "unregisterReceiver: Unregistering sms BR");
            getContext().unregisterReceiver(smsVerificationBroadcastReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Intentionally does nothing: the UI is locked only through the submit button's enabled state.
     */
    @Override
    public void lockUi(boolean lock) {
    }
}
