/* Stand-in for the Play services app's pending result (common.api.PendingResult): the stand-in APIs
   know their result at once; the callback gets it on the main thread, as from the real service. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result that a callback receives on the main thread.
 */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Posts the result to the callback on the main thread. */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    /** Returns the result at once. */
    public R await() {
        return result;
    }
}
