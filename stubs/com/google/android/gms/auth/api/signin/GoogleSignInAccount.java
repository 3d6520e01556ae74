// Stand-in for Google sign-in's account: the signed-in user's data (never made here, as nobody is signed in).
package com.google.android.gms.auth.api.signin;

/**
 * A signed-in Google account.
 */
public class GoogleSignInAccount {

    private final String mId;
    private final String mIdToken;
    private final String mEmail;
    private final String mGivenName;
    private final String mFamilyName;

    GoogleSignInAccount(String id, String idToken, String email, String givenName, String familyName) {
        mId = id;
        mIdToken = idToken;
        mEmail = email;
        mGivenName = givenName;
        mFamilyName = familyName;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getGivenName() {
        return mGivenName;
    }

    public String getFamilyName() {
        return mFamilyName;
    }
}
