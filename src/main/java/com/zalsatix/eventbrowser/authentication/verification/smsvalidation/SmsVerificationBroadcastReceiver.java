package com.zalsatix.eventbrowser.authentication.verification.smsvalidation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever broadcast. On success it pulls the verification code out of the
 * message and hands it on; on timeout it reports the timeout.
 */
public class SmsVerificationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsVerificationBroadcastReceiver";

    /**
     * A verification code is the first run of at least four digits in the message.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("\\d{4,}");

    private OnOtpSmsReceived onOtpSmsReceived;

    public SmsVerificationBroadcastReceiver(OnOtpSmsReceived onOtpSmsReceived) {
        this.onOtpSmsReceived = onOtpSmsReceived;
    }

    /**
     * Told the code read from an SMS, or that the retriever timed out.
     */
    public interface OnOtpSmsReceived {
        void onSmsReceived(String code);

        void onTimeout();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (onOtpSmsReceived == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null) {
            return;
        }
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
                String code = extractCode(message);
                if (code != null) {
                    onOtpSmsReceived.onSmsReceived(code);
                } else {
                    Log.e(TAG, "No verification code found in the SMS");
                }
                break;
            case CommonStatusCodes.TIMEOUT:
                onOtpSmsReceived.onTimeout();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first run of four or more digits in the message, or null when there is none.
     */
    static String extractCode(String message) {
        if (message == null) {
            return null;
        }
        Matcher matcher = CODE_PATTERN.matcher(message);
        return matcher.find() ? matcher.group() : null;
    }
}
