// Stand-in for Firebase Analytics: logged events go nowhere (nothing observable).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Analytics client that keeps and sends nothing.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
    }
}
