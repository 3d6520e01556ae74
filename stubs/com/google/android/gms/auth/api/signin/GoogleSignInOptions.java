// Stand-in for Google sign-in's options: what a sign-in asks for (email, scopes, ID token).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a Google sign-in asks for.
 */
public class GoogleSignInOptions implements Api.ApiOptions.HasOptions {

    /** Asks for the basic profile only. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, Collections.<Scope>emptySet(), null);

    private final boolean mRequestEmail;
    private final Set<Scope> mScopes;
    private final String mServerClientId;

    private GoogleSignInOptions(boolean requestEmail, Set<Scope> scopes, String serverClientId) {
        mRequestEmail = requestEmail;
        mScopes = Collections.unmodifiableSet(new LinkedHashSet<>(scopes));
        mServerClientId = serverClientId;
    }

    /**
     * Builds options starting from given ones.
     */
    public static final class Builder {

        private boolean mRequestEmail;
        private final Set<Scope> mScopes = new LinkedHashSet<>();
        private String mServerClientId;

        public Builder(GoogleSignInOptions options) {
            mRequestEmail = options.mRequestEmail;
            mScopes.addAll(options.mScopes);
            mServerClientId = options.mServerClientId;
        }

        public Builder requestEmail() {
            mRequestEmail = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            mScopes.addAll(Arrays.asList(scopes));
            return this;
        }

        /** Asks for an ID token for the given server client id. */
        public Builder requestIdToken(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mRequestEmail, mScopes, mServerClientId);
        }
    }
}
