// Stand-in for the billing client's ProductDetails: a product's offers and prices (never made here, as billing answers with no products).
package com.android.billingclient.api;

import java.util.List;

/**
 * A product with its subscription offers.
 */
public class ProductDetails {

    private final String mProductId;
    private final List<SubscriptionOfferDetails> mSubscriptionOfferDetails;

    ProductDetails(String productId, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        mProductId = productId;
        mSubscriptionOfferDetails = subscriptionOfferDetails;
    }

    public String getProductId() {
        return mProductId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOfferDetails;
    }

    /**
     * One subscription offer.
     */
    public static class SubscriptionOfferDetails {

        private final String mOfferToken;
        private final PricingPhases mPricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            mOfferToken = offerToken;
            mPricingPhases = pricingPhases;
        }

        /** Identifies this offer in a purchase flow. */
        public String getOfferToken() {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    /**
     * The price phases of an offer, in order.
     */
    public static class PricingPhases {

        private final List<PricingPhase> mPricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            mPricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    /**
     * A price for a period of the offer.
     */
    public static class PricingPhase {

        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;

        PricingPhase(long priceAmountMicros, String priceCurrencyCode) {
            mPriceAmountMicros = priceAmountMicros;
            mPriceCurrencyCode = priceCurrencyCode;
        }

        /** The price in millionths of the currency unit. */
        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        /** ISO 4217 code of the currency. */
        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }
    }
}
