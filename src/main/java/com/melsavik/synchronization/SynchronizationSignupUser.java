package com.melsavik.synchronization;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a signup: the new user's data, the device it signs up from and, for a signup with an
 * outside account, that account's external id and type instead of a password.
 */
public class SynchronizationSignupUser {

    private String name;
    private String surname;
    private String email;
    private String password;
    private String country;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("device_name")
    private String deviceName;

    private Integer platform;
    private Boolean premium;
    private String token;
    private String version;

    @SerializedName("source_app")
    private String sourceApp;

    private String coupon;
    private Social social;

    public SynchronizationSignupUser(String name, String surname, String email, String password, String country,
                                     String deviceId, String deviceName, Integer platform, Boolean premium,
                                     String token, String version, String sourceApp, String coupon) {
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.password = password;
        this.country = country;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.platform = platform;
        this.premium = premium;
        this.token = token;
        this.version = version;
        this.sourceApp = sourceApp;
        this.coupon = coupon;
    }

    public void setSocial(Social social) {
        this.social = social;
    }

}
