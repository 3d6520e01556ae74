// Stand-in for MSAL's MsalClientException: a sign-in call that failed on the device.
package com.microsoft.identity.client;

/**
 * A sign-in call that failed on the device side.
 */
public class MsalClientException extends MsalException {

    public MsalClientException(String errorCode, String message) {
        super(errorCode, message);
    }
}
