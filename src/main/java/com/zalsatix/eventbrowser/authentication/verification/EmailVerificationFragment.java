/*
 * Email step of the verification flow. It adds an email layout into the base fragment's container
 * and shows the address taken from the field's user input. Its resend and continue buttons call
 * the host activity, which must implement ClickListener. Each time the fragment resumes, it
 * schedules one automatic continue call a second later. While simulateClick is set, an error is
 * not shown, and onSuccess and onError both clear the flag, so later errors appear as usual.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatix.eventbrowser.R;

public class EmailVerificationFragment extends IliVerificationFragment {
    private static final String TAG = EmailVerificationFragment.class.getCanonicalName();
    private TextView mEmailTextView;

    private TextView mEmailHint;

    private TextView mReportMessage;

    private TextView mResendEmail;

    private TextView mContinueButton;

    // Setting for making automated click so that listeners in the submit function will be prompted
    private boolean simulateClick = false;

    @Override
    public void lockUi(boolean b) {
        // While locked, resend is disabled and the hint is hidden but keeps its layout space,
        // since INVISIBLE is used rather than GONE.
        mResendEmail.setEnabled(!b);
        mEmailHint.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);

        RelativeLayout specificViewContainer = (RelativeLayout) viewGroup.findViewById(R.id.verification_specific_container);

        // With a parent given, inflate attaches the layout to that container and returns it, so
        // the lookups below search the specific container.
        View root = inflater.inflate(R.layout.email_verification_fragment, specificViewContainer);

        mEmailTextView = (TextView)root.findViewById(R.id.email_to_verify);

        mEmailHint = (TextView)root.findViewById(R.id.email_verification_hint);

        mEmailTextView.setText(getField().getUserInput());

        mReportMessage = (TextView)root.findViewById(R.id.email_report_message);

        mResendEmail = (TextView)root.findViewById(R.id.resend_email);

        // The field id is sent as a decimal string, and the host activity is cast to
        // ClickListener, so a host without that interface throws ClassCastException.
        mResendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClickListener) getActivity()).onResendTokenSecretListener(getField().getId() + "");
                mReportMessage.setText(R.string.emailResent);
            }
        });

        mContinueButton = (TextView)root.findViewById(R.id.email_verified_button);

        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClickListener) getActivity()).onSendCodeListener(getField().getId() + "", null);
                Log.i(TAG, "Email Button Pressed");
            }
        });

        return viewGroup;
    }

    @Override
    public void onError(String error) {
        super.onError(error);
        // The error is hidden only while the flag is set, and clearing it afterwards means only
        // the first error after a resume can be hidden.
        if (!simulateClick) {
            mReportMessage.setText(error);
        }
        simulateClick = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handler() uses the looper of the thread running onResume, and the getActivity check
        // skips the call if the fragment has been detached within the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ((ClickListener) getActivity()).onSendCodeListener(getField().getId() + "", null);
                }
                Log.i(TAG, "Email Button Auto Pressed");
            }
        }, 1000);
        // Set right after scheduling, so the flag is already on before the delayed call fires.
        simulateClick = true;
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        // Clears the flag as well, so an error after a success is always shown.
        mReportMessage.setText(R.string.successfullEmailMessage);
        simulateClick = false;
    }
}
