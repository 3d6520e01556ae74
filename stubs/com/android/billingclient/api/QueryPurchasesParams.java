// Stand-in for the billing client's QueryPurchasesParams: which product type's purchases to list.
package com.android.billingclient.api;

/**
 * Parameters of a query for owned purchases.
 */
public final class QueryPurchasesParams {

    private final String mProductType;

    private QueryPurchasesParams(String productType) {
        mProductType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builds the parameters.
     */
    public static final class Builder {

        private String mProductType;

        private Builder() {
        }

        /** A {@link BillingClient.ProductType}. */
        public Builder setProductType(String productType) {
            mProductType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(mProductType);
        }
    }
}
