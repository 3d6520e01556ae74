// Stand-in for Play services' Scope: a named OAuth scope a sign-in asks for.
package com.google.android.gms.common.api;

/**
 * An OAuth scope.
 */
public final class Scope {

    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

}
