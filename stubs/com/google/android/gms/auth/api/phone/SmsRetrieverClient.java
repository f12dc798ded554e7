/* Stand-in for the Play services app's SMS Retriever client (auth.api.phone.SmsRetrieverClient). */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Starts listening for one verification SMS addressed to the app.
 */
public class SmsRetrieverClient {
    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context;
    }

    /** Records that the app listens (see SmsRetriever.deliverMessage); the task succeeds. */
    public Task<Void> startSmsRetriever() {
        SmsRetriever.startListening(context);
        return Tasks.forResult(null);
    }
}
