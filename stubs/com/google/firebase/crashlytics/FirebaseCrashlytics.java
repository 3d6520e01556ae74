// Stand-in for Firebase Crashlytics: nothing is reported; log lines and recorded exceptions go to the Android log only.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Crash reporting that reports nothing: {@link #log} and {@link #recordException} write to the
 * Android log, keys and user id are dropped.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded exception", throwable);
    }

    public void setCustomKey(String key, String value) {
    }

    public void setCustomKey(String key, boolean value) {
    }

    public void setUserId(String identifier) {
    }
}
