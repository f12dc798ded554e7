/* Stand-in for the Play services app's API results (common.api.Result): anything that carries a Status. */
package com.google.android.gms.common.api;

/**
 * The outcome of a Play services call.
 */
public interface Result {
    /** The status of the call. */
    Status getStatus();
}
