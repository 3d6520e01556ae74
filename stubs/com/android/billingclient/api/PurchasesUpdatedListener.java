// Stand-in for the billing client's purchase-flow listener.
package com.android.billingclient.api;

import java.util.List;

/**
 * Told the purchases made by a purchase flow.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
