// Stand-in for GCM push registration: there is no push service here, so registration fails and nothing is stored.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Push client without a push service: {@link #register} always fails.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /** Throws: no push service is available to hand out a registration id. */
    public String register(String... senderIds) throws IOException {
        throw new IOException("No push service available");
    }
}
