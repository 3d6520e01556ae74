// Stand-in for Firebase's FirebaseApp: initialising it does nothing observable (no app config or build id here).
package com.google.firebase;

import android.content.Context;

/**
 * The app's Firebase handle. Nothing is set up and nothing is sent.
 */
public class FirebaseApp {

    private static FirebaseApp sInstance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseApp();
        }
        return sInstance;
    }
}
