/*
 * Wraps the Play billing client for the app's purchases. initialize must run first: it builds the
 * client with this object as its purchase listener and sets setupDone from the connection answer,
 * and every query or purchase flow checks that flag and answers IABHELPER_NOT_SET_UP when it is
 * false. An inventory query chains asynchronous steps that fill one shared Inventory: one-time
 * purchases, then subscriptions, then, if asked, subscription product details. A purchase flow
 * first fetches the product's details, then launches the store screen and parks its listener and
 * product id in fields until onPurchasesUpdated takes and clears them. Each purchase passes
 * through verifyPurchase before any listener sees it.
 */
package com.melsavik.helper.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing over the Play billing client: connects, lists what the user owns and the details
 * of products, and runs the subscription purchase flow. Every purchase is checked against the
 * app's public licence key (RSA signature over the purchase data); one that does not verify
 * counts as not owned. Listeners are called on the main thread.
 */
public class IabHelper implements PurchasesUpdatedListener {

    /**
     * Used only by logDebug, which writes nothing unless debug logging is enabled.
     */
    private static final String TAG = "IabHelper";

    /**
     * Results from the library and from this helper are compared against this alias of the
     * library's OK code.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = BillingClient.BillingResponseCode.OK;

    // Codes of this helper, below those of the billing library
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    /**
     * Replaces the library's USER_CANCELED code in onPurchasesUpdated.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * Given when the product has no subscription offer, or when a successful flow returns no
     * purchase for the product being bought.
     */
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    /**
     * Given by any query or flow started before a successful setup or after the service
     * disconnects.
     */
    public static final int IABHELPER_NOT_SET_UP = -1011;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * On failure the inventory holds whatever the steps before the failing one added, possibly
     * nothing.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * The purchase is non-null only together with a success result.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * The application context when there is one; the billing client is built from it.
     */
    private final Context context;
    private final String signatureBase64;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;
    /**
     * True only between a successful setup and a disconnect; it gates every query and purchase
     * flow.
     */
    private boolean setupDone = false;
    /**
     * Null until initialize runs; each call to initialize builds a new client.
     */
    private BillingClient billingClient;

    /** The purchase flow waiting for its result, with the product it buys. */
    private OnIabPurchaseFinishedListener purchaseListener;
    /**
     * Both pending fields are set just before the launch and cleared when the launch fails or when
     * its result arrives.
     */
    private String purchasingProductId;

    /**
     * @param base64PublicKey the app's licence key from the store console, Base64 X.509
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Connects to the billing service. The listener gets the service's answer; anything but
     * success leaves the helper unusable.
     */
    public void initialize(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Registering this object as listener makes purchase results arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only the OK code sets the flag; any other answer leaves later queries and flows
                // refused with IABHELPER_NOT_SET_UP.
                setupDone = billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK;
                logDebug("Setup finished with response " + billingResult.getResponseCode());
                deliver(listener, new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage()));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnection happens here; calls after a disconnect are refused until
                // initialize runs again.
                setupDone = false;
                logDebug("Billing service disconnected.");
            }
        });
    }

    /**
     * Lists the purchases the user owns, one-time products and subscriptions.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // No product details are requested, so the inventory holds only verified purchases.
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Lists the purchases the user owns and, with querySkuDetails, also the details of the given
     * subscription products.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final ArrayList<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) {
        // One inventory is filled by every step of the chain, so purchases of both types and the
        // details end up together in the object the listener receives.
        final Inventory inventory = new Inventory();
        if (!setupDone) {
            deliver(listener, new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up"), inventory);
            return;
        }

        // One-time products come first; a failure here ends the chain and the subscription query
        // never runs.
        queryPurchases(BillingClient.ProductType.INAPP, inventory, new QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    deliver(listener, result, inventory);
                    return;
                }
                queryPurchases(BillingClient.ProductType.SUBS, inventory, new QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        // The chain also ends here with the purchases when details were not asked
                        // for or no ids were given, for example querySkuDetails true with an empty
                        // list.
                        if (result.isFailure() || !querySkuDetails || moreSubsSkus == null || moreSubsSkus.isEmpty()) {
                            deliver(listener, result, inventory);
                            return;
                        }
                        // queryProductDetails delivers to the caller's listener itself, and its
                        // details result becomes the final result.
                        queryProductDetails(moreSubsSkus, inventory, listener);
                    }
                });
            }
        });
    }

    /**
     * Opens the store's purchase screen for a subscription. The listener gets the purchase once it
     * is made and verified, or the reason it was not. The billing library carries no developer
     * payload, so extraData is not sent.
     */
    public void launchSubscriptionPurchaseFlow(final Activity activity, final String productId, int requestCode,
                                               final OnIabPurchaseFinishedListener listener, String extraData) {
        if (!setupDone) {
            deliver(listener, new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up"), null);
            return;
        }

        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(productId);
        // A fresh inventory used only to carry this product's details; it holds no purchases.
        final Inventory inventory = new Inventory();
        queryProductDetails(productIds, inventory, new QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // Null when the store returned no details for this id.
                ProductDetails productDetails = inventory.getProductDetails(productId);
                if (result.isFailure() || productDetails == null
                        || productDetails.getSubscriptionOfferDetails() == null
                        || productDetails.getSubscriptionOfferDetails().isEmpty()) {
                    // A failed details query passes its own result on; a successful query without
                    // usable offers becomes IABHELPER_UNKNOWN_ERROR.
                    deliver(listener, result.isFailure() ? result
                            : new IabResult(IABHELPER_UNKNOWN_ERROR, "Product not available: " + productId), null);
                    return;
                }

                // Only the first subscription offer in the library's list is bought.
                BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                        .build();
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                        .build();

                // Set before the launch because onPurchasesUpdated reads them; a second flow
                // started before the first ends replaces them, and the first listener is then
                // never called.
                purchaseListener = listener;
                purchasingProductId = productId;
                BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);
                if (launchResult.getResponseCode() != BILLING_RESPONSE_RESULT_OK) {
                    // A failed launch is reported at once, and clearing the pending flow makes a
                    // later update with no flow pending return without effect.
                    purchaseListener = null;
                    purchasingProductId = null;
                    deliver(listener, new IabResult(launchResult.getResponseCode(), launchResult.getDebugMessage()), null);
                }
            }
        });
    }

    /**
     * The billing client reports purchases through its listener, not through activity results, so
     * there is nothing to handle here.
     *
     * @return always false
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Result of the purchase flow.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The pending flow is read and cleared before anything else, so each flow's listener is
        // called at most once and updates with no flow pending are dropped.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        String productId = purchasingProductId;
        purchaseListener = null;
        purchasingProductId = null;
        if (listener == null) {
            return;
        }

        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            deliver(listener, new IabResult(IABHELPER_USER_CANCELLED, "User cancelled"), null);
            return;
        }
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            deliver(listener, new IabResult(responseCode, billingResult.getDebugMessage()), null);
            return;
        }

        // Only purchases naming the product being bought count, and the first such purchase
        // decides the result.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains(productId)) {
                    if (verifyPurchase(purchase)) {
                        deliver(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                    } else {
                        // A purchase that fails verification is reported without the purchase
                        // object.
                        deliver(listener, new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
                    }
                    return;
                }
            }
        }
        // Reached with a null list or when no returned purchase names the product.
        deliver(listener, new IabResult(IABHELPER_UNKNOWN_ERROR, "No purchase returned for " + productId), null);
    }

    // QUERIES

    private void queryPurchases(String productType, final Inventory inventory, final QueryInventoryFinishedListener next) {
        // The step's result goes to next straight from the library's callback, not through the
        // main handler; only the final deliver posts it.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // A failed response adds nothing but still hands its result on, so the
                        // caller's chain decides whether to stop.
                        if (billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                if (verifyPurchase(purchase)) {
                                    inventory.addPurchase(purchase);
                                } else {
                                    logDebug("Purchase signature verification failed; the purchase is ignored.");
                                }
                            }
                        }
                        next.onQueryInventoryFinished(new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage()), inventory);
                    }
                });
    }

    /**
     * Every id is asked for with the subscription product type.
     */
    private void queryProductDetails(List<String> productIds, final Inventory inventory, final QueryInventoryFinishedListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }

        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK && productDetailsList != null) {
                            for (ProductDetails productDetails : productDetailsList) {
                                inventory.addProductDetails(productDetails);
                            }
                        }
                        // Ids the store returns no details for are absent from the inventory,
                        // while the result can still be OK.
                        deliver(listener, new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage()), inventory);
                    }
                });
    }

    // VERIFICATION

    /**
     * True only when the purchase data carries a valid SHA1withRSA signature made with the key
     * whose public half is the app's licence key. No key, no signature or a bad key means false.
     */
    private boolean verifyPurchase(Purchase purchase) {
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        // An empty value counts as missing, so a helper built without a key rejects every purchase
        // and its inventories contain none.
        if (TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }

        try {
            // The key is decoded anew on each call; a malformed key or signature throws into the
            // catch below and gives false.
            byte[] keyBytes = Base64.decode(signatureBase64, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the exact bytes of the original JSON string, which is checked
            // unchanged as the library returned it.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Purchase verification error: " + e);
            return false;
        }
    }

    // MAIN THREAD DELIVERY

    private void deliver(final OnIabSetupFinishedListener listener, final IabResult result) {
        // Posted even when already on the main thread, so the listener runs after the current call
        // has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    private void deliver(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inventory) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private void deliver(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

}
