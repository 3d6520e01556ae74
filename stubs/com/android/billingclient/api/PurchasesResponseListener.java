// Stand-in for the billing client's owned-purchases listener.
package com.android.billingclient.api;

import java.util.List;

/**
 * Told the purchases the user owns.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
