// Stand-in for the billing client's Purchase: a bought product (never made here, as billing answers unpaid).
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * A purchase of one or more products.
 */
public class Purchase {

    private final String mOrderId;
    private final long mPurchaseTime;
    private final String mPurchaseToken;
    private final ArrayList<String> mSkus;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String orderId, long purchaseTime, String purchaseToken, ArrayList<String> skus,
             String originalJson, String signature) {
        mOrderId = orderId;
        mPurchaseTime = purchaseTime;
        mPurchaseToken = purchaseToken;
        mSkus = skus;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    /** The product ids bought. */
    public ArrayList<String> getSkus() {
        return mSkus;
    }

    /** The purchase data as the store signed it. */
    public String getOriginalJson() {
        return mOriginalJson;
    }

    /** The store's signature of {@link #getOriginalJson()}, Base64. */
    public String getSignature() {
        return mSignature;
    }
}
