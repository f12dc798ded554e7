/* Stand-in for the Play services app's task factory (tasks.Tasks). */
package com.google.android.gms.tasks;

/**
 * Makes finished Tasks.
 */
public final class Tasks {
    private Tasks() {
    }

    /** A task that succeeded with the result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    /** A task that failed with the exception. */
    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }
}
