// Stand-in for MSAL's AuthenticationCallback: told how a sign-in ended.
package com.microsoft.identity.client;

/**
 * Told how a token request ended.
 */
public interface AuthenticationCallback {
    void onSuccess(AuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
