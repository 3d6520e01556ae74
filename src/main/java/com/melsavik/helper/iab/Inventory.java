package com.melsavik.helper.iab;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: the details of the products asked for and the purchases the user owns, each
 * by product id. Only purchases whose signature checked out are listed.
 */
public class Inventory {

    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    /**
     * Null when the product was not asked for or the store does not know it.
     */
    public ProductDetails getProductDetails(String productId) {
        return productDetailsMap.get(productId);
    }

    /**
     * Null when the user does not own the product.
     */
    public Purchase getPurchase(String productId) {
        return purchaseMap.get(productId);
    }

    void addProductDetails(ProductDetails productDetails) {
        productDetailsMap.put(productDetails.getProductId(), productDetails);
    }

    void addPurchase(Purchase purchase) {
        for (String productId : purchase.getSkus()) {
            purchaseMap.put(productId, purchase);
        }
    }

}
