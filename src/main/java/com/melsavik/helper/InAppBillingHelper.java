/*
 * Looks up the display prices of two subscription products through IabHelper. iabSetup builds the
 * helper with the licence key and initialises it, and only on a successful setup does it query
 * each product separately with its own listener. Each listener reads the first pricing phase of
 * that product's first offer and stores a two-decimal price string and a currency symbol in the
 * fields. The getters return those fields, which stay null until iabSetup has run and the matching
 * listener has stored a price.
 */
package com.melsavik.helper;

import android.content.Context;

import com.melsavik.domain.Constants;
import com.melsavik.domain.ConstantsEnvironment;
import com.melsavik.helper.iab.IabHelper;
import com.melsavik.helper.iab.IabResult;
import com.melsavik.helper.iab.Inventory;
import com.android.billingclient.api.ProductDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Currency;

/**
 *
 * In App Billing Helper
 */
public class InAppBillingHelper {

    private final Context context;
    private IabHelper myBilling;
    /**
     * Only the inventory listeners fill these. Each stays null until its product's pricing is
     * read, and keeps its earlier value when a later read fails.
     */
    String newPrice, oldCurrency, oldPrice, newCurrency;

    public InAppBillingHelper(Context context) {

        this.context = context;

    }

    /**
     * Get Products Setup
     */
    public void iabSetup() {

        // A new helper is created on every call and replaces any earlier one.
        myBilling = new com.melsavik.helper.iab.IabHelper(context, Constants.GOOGLE_PLAY_LICENSE_KEY);

        // enable debug logging
        myBilling.enableDebugLogging(ConstantsEnvironment.BILLING_DEVELOPER_MODE);

        myBilling.initialize(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                // A failed setup stops here, so no query is made and the getters keep returning
                // null.
                if (!result.isSuccess()) {
                    return;
                }

                if (myBilling == null) return;

                // Each product gets its own query and listener, so the old and new prices are
                // stored independently of each other.
                ArrayList<String> oldList = new ArrayList<>();
                oldList.add(Constants.PRODUCT_SUBSCRIPTION_PLAN_PLUS_AUTORENEWABLE_NO_TRIAL);
                myBilling.queryInventoryAsync(true, oldList, mGotInventoryListenerOld);

                ArrayList<String> newList = new ArrayList<>();
                newList.add(Constants.PRODUCT_SUBSCRIPTION_PLAN_ADDITIO_FOR_TEACHERS);
                myBilling.queryInventoryAsync(true, newList, mGotInventoryListenerNew);

            }
        });

    }

    /**
     * Query products informations
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListenerOld
            = new com.melsavik.helper.iab.IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (myBilling == null) return;


            // A failure is only logged; the inventory is still read below.
            if (result.isFailure()) {
                FirebaseCrashlytics.getInstance().log("InAppBillingHelper: queryInventoryFinished with failure");
            }

            if (inventory.getProductDetails(Constants.PRODUCT_SUBSCRIPTION_PLAN_PLUS_AUTORENEWABLE_NO_TRIAL) != null) {
                try {
                    ProductDetails productDetails = inventory.getProductDetails(Constants.PRODUCT_SUBSCRIPTION_PLAN_PLUS_AUTORENEWABLE_NO_TRIAL);
                    // Only the first offer's first pricing phase is used. A missing offer or phase
                    // throws inside the try, which leaves the fields unchanged.
                    ProductDetails.PricingPhase pricingPhase = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                    long priceMicros = pricingPhase.getPriceAmountMicros();
                    // The symbol comes from Currency.getSymbol for the default locale, for example
                    // "$" for USD in a US locale.
                    Currency price = Currency.getInstance(pricingPhase.getPriceCurrencyCode());
                    oldCurrency = price.getSymbol();
                    BigDecimal priceDecimal = new BigDecimal(priceMicros);
                    BigDecimal priceDivision = new BigDecimal(1000000);
                    // Micros are divided by one million to two decimals, rounding half up: 4990000
                    // gives "4.99" and 1234567 gives "1.23".
                    priceDecimal = priceDecimal.divide(priceDivision, 2, RoundingMode.HALF_UP);
                    oldPrice = priceDecimal.toString();

                } catch (Exception e) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mGotInventoryListenerNew
            = new com.melsavik.helper.iab.IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (myBilling == null) return;


            if (result.isFailure()) {
                FirebaseCrashlytics.getInstance().log("InAppBillingHelper: queryInventoryFinished with failure");
            }

            // Follows the same steps as the old-product listener but writes the new-product
            // fields.
            if (inventory.getProductDetails(Constants.PRODUCT_SUBSCRIPTION_PLAN_ADDITIO_FOR_TEACHERS) != null) {
                try {
                    ProductDetails productDetails = inventory.getProductDetails(Constants.PRODUCT_SUBSCRIPTION_PLAN_ADDITIO_FOR_TEACHERS);
                    ProductDetails.PricingPhase pricingPhase = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                    long priceMicros = pricingPhase.getPriceAmountMicros();
                    Currency price = Currency.getInstance(pricingPhase.getPriceCurrencyCode());
                    newCurrency = price.getSymbol();
                    BigDecimal priceDecimal = new BigDecimal(priceMicros);
                    BigDecimal priceDivision = new BigDecimal(1000000);
                    priceDecimal = priceDecimal.divide(priceDivision, 2, RoundingMode.HALF_UP);
                    newPrice = priceDecimal.toString();

                } catch (Exception e) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }
            }
        }
    };

     /**
     * Getters
     */
    public String getOldCurrency() {
        // Each getter returns null until the matching listener has stored a value.
        return oldCurrency;
    }

    public String getOldPrice() {
        return oldPrice;
    }

    public String getNewCurrency() {
        return newCurrency;
    }

    public String getNewPrice(){
        return newPrice;
    }

}
