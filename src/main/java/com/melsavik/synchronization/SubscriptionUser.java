/*
 * Describes one purchase transaction for JSON with Gson. The SerializedName annotations fix the
 * keys for transaction id, error description, plan, token, subscription id, product id and
 * version. Platform, amount, currency and date carry no annotation and are written under their
 * Java field names with Gson's default naming. The constructor takes the platform as an int and
 * stores it as text, and seeds subscriptionId from the transaction id; everything else is a plain
 * getter and setter pair.
 */
package com.melsavik.synchronization;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class SubscriptionUser {

    /**
     * Written as transaction_id; the constructor also copies this value into subscriptionId.
     */
    @SerializedName("transaction_id")
    private String transactionId;

    /**
     * Held as text although the constructor receives an int code, so JSON carries it as a string
     * such as "2".
     */
    private String subscriptionPlatform;

    private double transactionAmount;

    private String transactionCurrency;

    private Date transactionDate;

    @SerializedName("error_description")
    private String errorDescription;

    @SerializedName("subscription_plan")
    private int subscriptionPlan;

    /**
     * The field subcriptionToken is written as the JSON key subscription_token and is reached
     * through getSubscriptionToken and setSubscriptionToken.
     */
    @SerializedName("subscription_token")
    private String subcriptionToken;


    @SerializedName("subscription_id")
    private String subscriptionId;

    @SerializedName("subscription_platform_product_id")
    private String platformProductId;

    @SerializedName("version")
    private String version;

    public SubscriptionUser(int subscriptionPlatform, double transactionAmount,
            String transactionCurrency, Date transactionDate, String transactionId,
            String errorDescription, int subscriptionPlan, String subscriptionToken,
            String platformProductId, String version) {

        // String.valueOf turns the platform code into text, for example 3 becomes "3".
        this.subscriptionPlatform = String.valueOf(subscriptionPlatform);
        this.subscriptionPlatform = String.valueOf(subscriptionPlatform);
        this.transactionAmount = transactionAmount;
        this.transactionCurrency = transactionCurrency;
        this.transactionDate = transactionDate;
        this.transactionId = transactionId;
        this.errorDescription = errorDescription;
        this.subscriptionPlan = subscriptionPlan;
        this.subcriptionToken = subscriptionToken;
        // subscriptionId starts equal to transactionId; setSubscriptionId can change it later
        // without touching transactionId.
        this.subscriptionId = transactionId;
        this.platformProductId = platformProductId;
        this.version = version;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    //-- GETTERS & SETTERS ----------------------------------------------------------------------||
    public String getSubscriptionPlatform() {
        return subscriptionPlatform;
    }

    public void setSubscriptionPlatform(String subscriptionPlatform) {
        this.subscriptionPlatform = subscriptionPlatform;
    }

    public double getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(double transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getTransactionCurrency() {
        return transactionCurrency;
    }

    public void setTransactionCurrency(String transactionCurrency) {
        this.transactionCurrency = transactionCurrency;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public int getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public void setSubscriptionPlan(int subscriptionPlan) {
        this.subscriptionPlan = subscriptionPlan;
    }

    public String getSubscriptionToken() {
        return subcriptionToken;
    }

    public void setSubscriptionToken(String subcriptionToken) {
        this.subcriptionToken = subcriptionToken;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getPlatformProductId() {
        return platformProductId;
    }

    public void setPlatformProductId(final String platformProductId) {
        this.platformProductId = platformProductId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }
}
