/* Stand-in for the Play services app's asynchronous task (tasks.Task): the stand-in APIs finish
   their tasks at once; listeners are called on the main thread, as with the real tasks. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A finished operation: either a result or an exception. Made through Tasks.
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    /** Posts the result to the listener on the main thread if the task succeeded. */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    /** Posts the exception to the listener on the main thread if the task failed. */
    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
