/* Stand-in for the Play services app's task success listener (tasks.OnSuccessListener). */
package com.google.android.gms.tasks;

/**
 * Told when a Task succeeds.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
