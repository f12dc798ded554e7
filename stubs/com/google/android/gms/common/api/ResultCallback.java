/* Stand-in for the Play services app's result callback (common.api.ResultCallback). */
package com.google.android.gms.common.api;

/**
 * Receives the result of a PendingResult on the main thread.
 */
public interface ResultCallback<R extends Result> {
    /** Called with the finished result. */
    void onResult(R result);
}
