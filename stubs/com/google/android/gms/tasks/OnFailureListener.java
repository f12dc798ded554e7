/* Stand-in for the Play services app's task failure listener (tasks.OnFailureListener). */
package com.google.android.gms.tasks;

/**
 * Told when a Task fails.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
