// Stand-in for MSAL's PublicClientApplication: no account is cached and every sign-in ends cancelled.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Microsoft sign-in client. No accounts are cached, and token requests end with
 * {@link AuthenticationCallback#onCancel()}, posted to the main thread.
 */
public class PublicClientApplication {

    private final String mClientId;

    public PublicClientApplication(Context context, String clientId) {
        mClientId = clientId;
    }

    /** Interactive sign-in: ends cancelled. */
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        postCancel(callback);
    }

    /** Silent sign-in for a cached user: ends cancelled. */
    public void acquireTokenSilentAsync(String[] scopes, User user, AuthenticationCallback callback) {
        postCancel(callback);
    }

    private static void postCancel(final AuthenticationCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCancel();
            }
        });
    }

    /** The cached users: always none. */
    public List<User> getUsers() throws MsalClientException {
        return new ArrayList<>();
    }

    /** Forgets a cached user; none are cached. */
    public void remove(User user) {
    }

    /** Hands an activity result to the sign-in in progress; there is none. */
    public void handleInteractiveRequestRedirect(int requestCode, int resultCode, Intent data) {
    }
}
