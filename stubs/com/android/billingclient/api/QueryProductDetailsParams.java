// Stand-in for the billing client's QueryProductDetailsParams: which products' details to fetch.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a product details query: the products asked for.
 */
public final class QueryProductDetailsParams {

    private final List<Product> mProducts;

    private QueryProductDetailsParams(List<Product> products) {
        mProducts = products;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builds the parameters.
     */
    public static final class Builder {

        private final List<Product> mProducts = new ArrayList<>();

        private Builder() {
        }

        /**
         * Any list passes here, even empty or of mixed product types, which the billing library
         * rejects by throwing.
         */
        public Builder setProductList(List<Product> products) {
            mProducts.clear();
            mProducts.addAll(products);
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(new ArrayList<>(mProducts));
        }
    }

    /**
     * A product asked for: its id and {@link BillingClient.ProductType}.
     */
    public static final class Product {

        private final String mProductId;
        private final String mProductType;

        private Product(String productId, String productType) {
            mProductId = productId;
            mProductType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builds a product.
         */
        public static final class Builder {

            private String mProductId;
            private String mProductType;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                mProductId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                mProductType = productType;
                return this;
            }

            /**
             * A missing id or type stays null here, while the billing library's build throws.
             */
            public Product build() {
                return new Product(mProductId, mProductType);
            }
        }
    }
}
