// Stand-in for the billing client's BillingFlowParams: the products and offers a purchase flow would buy.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a purchase flow: the products (with offers) to buy.
 */
public final class BillingFlowParams {

    private final List<ProductDetailsParams> mProductDetailsParams;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParams) {
        mProductDetailsParams = productDetailsParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builds the parameters.
     */
    public static final class Builder {

        private final List<ProductDetailsParams> mProductDetailsParams = new ArrayList<>();

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParams) {
            mProductDetailsParams.clear();
            mProductDetailsParams.addAll(productDetailsParams);
            return this;
        }

        /**
         * This build accepts an empty product list, whereas the billing library's builder throws
         * when no product details were given.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(new ArrayList<>(mProductDetailsParams));
        }
    }

    /**
     * One product to buy, with the token of the chosen offer.
     */
    public static final class ProductDetailsParams {

        private final ProductDetails mProductDetails;
        private final String mOfferToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            mProductDetails = productDetails;
            mOfferToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builds the product parameters.
         */
        public static final class Builder {

            private ProductDetails mProductDetails;
            private String mOfferToken;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                mOfferToken = offerToken;
                return this;
            }

            /**
             * Null product details pass here; the billing library's build throws without them.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(mProductDetails, mOfferToken);
            }
        }
    }
}
