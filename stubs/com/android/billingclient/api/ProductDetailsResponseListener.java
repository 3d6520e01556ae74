// Stand-in for the billing client's product-details listener.
package com.android.billingclient.api;

import java.util.List;

/**
 * Told the details of the products asked for.
 */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
