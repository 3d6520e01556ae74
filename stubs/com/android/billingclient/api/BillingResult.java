// Stand-in for the billing client's BillingResult: response code and message of a billing call.
package com.android.billingclient.api;

/**
 * Outcome of a billing call: a {@link BillingClient.BillingResponseCode} and a debug message.
 */
public final class BillingResult {

    private final int mResponseCode;
    private final String mDebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDebugMessage() {
        return mDebugMessage;
    }
}
