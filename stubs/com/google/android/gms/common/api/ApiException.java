// Stand-in for Play services' ApiException: a failed call with its status code.
package com.google.android.gms.common.api;

/**
 * A Play services call that failed, with its status code.
 */
public class ApiException extends Exception {

    private final int mStatusCode;

    public ApiException(int statusCode) {
        super("Play services call failed: " + statusCode);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
