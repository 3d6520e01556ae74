// Stand-in for MSAL's MsalException: a failed Microsoft sign-in call with its error code.
package com.microsoft.identity.client;

/**
 * A failed sign-in call.
 */
public class MsalException extends Exception {

    private final String mErrorCode;

    public MsalException(String errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
