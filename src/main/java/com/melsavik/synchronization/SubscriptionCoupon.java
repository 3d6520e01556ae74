package com.melsavik.synchronization;

/**
 * A coupon the server accepted at signup: the key the user typed, and the name and description to
 * show.
 */
public class SubscriptionCoupon {

    private String key;
    private String name;
    private String description;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

}
