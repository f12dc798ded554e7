/* Stand-in for the Play services app's SMS Retriever (auth.api.phone.SmsRetriever): it keeps the
   app that started listening, so that a run can deliver a message to the app's own receiver
   (deliverMessage) as the service broadcasts it. */
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Entry point of the SMS Retriever and the keys of its broadcast.
 */
public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";

    /** The application context of the app that is listening, or null. */
    private static Context listening;

    private SmsRetriever() {
    }

    /** A client for the context's app. */
    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context);
    }

    static synchronized void startListening(Context context) {
        listening = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** True while an app waits for a message. */
    public static synchronized boolean isListening() {
        return listening != null;
    }

    /**
     * Broadcasts the message to the listening app (SMS_RETRIEVED_ACTION with status SUCCESS and
     * EXTRA_SMS_MESSAGE); one message per start, as the service does. Returns false when no app is
     * listening.
     */
    public static boolean deliverMessage(String message) {
        Context context;
        synchronized (SmsRetriever.class) {
            context = listening;
            listening = null;
        }
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(SMS_RETRIEVED_ACTION);
        intent.putExtra(EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        intent.putExtra(EXTRA_SMS_MESSAGE, message);
        context.sendBroadcast(intent);
        return true;
    }
}
