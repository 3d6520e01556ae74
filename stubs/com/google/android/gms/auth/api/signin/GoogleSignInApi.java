// Stand-in for Google sign-in's API entry: silent sign-in.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

/**
 * Sign-in calls made through a {@link GoogleApiClient}.
 */
public interface GoogleSignInApi {

    /** Signs in again with the cached account, if any. */
    OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client);
}
