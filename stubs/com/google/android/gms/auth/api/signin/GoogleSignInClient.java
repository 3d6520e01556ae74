// Stand-in for Google sign-in's client: nobody is signed in, so signing out just completes.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Sign-in client for given options. Its sign-in intent is answered by no activity here.
 */
public class GoogleSignInClient {

    /** Action of the sign-in intent; no activity on this host answers it. */
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Completes at once: there is no signed-in account to forget. */
    public Task<Void> signOut() {
        return new Task<Void>() {
            @Override
            public <X extends Throwable> Void getResult(Class<X> exceptionType) {
                return null;
            }
        };
    }
}
