// Stand-in for Google sign-in's result: the account of a sign-in attempt, or none.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;

/**
 * The outcome of a sign-in: the account, or null when nobody is signed in.
 */
public class GoogleSignInResult implements Result {

    private final GoogleSignInAccount mAccount;

    public GoogleSignInResult(GoogleSignInAccount account) {
        mAccount = account;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }
}
