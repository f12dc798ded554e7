/* Stand-in for the Play services app's API handles (common.api.Api), such as LocationServices.API. */
package com.google.android.gms.common.api;

/**
 * Names an API that a GoogleApiClient is built with; O is its options type.
 */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    /** The API's name. */
    public String getName() {
        return name;
    }
}
