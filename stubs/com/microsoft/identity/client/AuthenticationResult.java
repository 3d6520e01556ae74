// Stand-in for MSAL's AuthenticationResult: a successful sign-in's tokens and user (never made here, as sign-in is cancelled).
package com.microsoft.identity.client;

/**
 * The outcome of a successful sign-in.
 */
public class AuthenticationResult {

    private final String mIdToken;
    private final String mUniqueId;
    private final User mUser;

    AuthenticationResult(String idToken, String uniqueId, User user) {
        mIdToken = idToken;
        mUniqueId = uniqueId;
        mUser = user;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public User getUser() {
        return mUser;
    }
}
