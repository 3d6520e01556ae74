package com.melsavik.synchronization;

/**
 * Body of a password recovery request: the e-mail of the account.
 */
public class SynchronizationForgotPassword {

    private String email;

    public SynchronizationForgotPassword(String email) {
        this.email = email;
    }

}
