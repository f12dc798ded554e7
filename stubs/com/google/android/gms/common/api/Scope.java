/* Stand-in for the Play services app's OAuth scope (common.api.Scope). */
package com.google.android.gms.common.api;

/**
 * An OAuth scope, named by its URI.
 */
public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    /** The scope's URI. */
    public String getScopeUri() {
        return scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
