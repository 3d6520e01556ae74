// Stand-in for Play services' ConnectionResult: status codes of the services check.
package com.google.android.gms.common;

/**
 * Status codes of {@link GoogleApiAvailability#isGooglePlayServicesAvailable}.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    /** Play services are not on this device. */
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
