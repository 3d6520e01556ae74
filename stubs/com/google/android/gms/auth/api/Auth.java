// Stand-in for Play services' Auth entry: the sign-in API, whose silent sign-in finds no account.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

/**
 * Entry to the sign-in API. Silent sign-in is done at once, with no account.
 */
public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            // Silent sign-in never reaches Play services in this stub: it is done at once with a
            // result that holds no account.
            final GoogleSignInResult result = new GoogleSignInResult(null);
            return new OptionalPendingResult<GoogleSignInResult>() {
                @Override
                public boolean isDone() {
                    return true;
                }

                @Override
                public GoogleSignInResult get() {
                    return result;
                }

                @Override
                public void setResultCallback(ResultCallback<? super GoogleSignInResult> callback) {
                    callback.onResult(result);
                }
            };
        }
    };

    private Auth() {
    }
}
