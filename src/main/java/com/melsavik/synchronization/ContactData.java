package com.melsavik.synchronization;

/**
 * One address the user recommends the app to, with the kind of recommendation.
 */
public class ContactData {

    private String email;
    private int type;

    public ContactData(String email, int type) {
        this.email = email;
        this.type = type;
    }

}
