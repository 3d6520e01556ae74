/*
 * Holds one school integration record as a serializable bean: an integer type, a client id, an
 * integrated URL, a subscription key and a free-form config string. Callers fill it through the
 * four-argument constructor or the setters. updateFieldsFromEntity overwrites every field from
 * another instance.
 */
package com.melsavik.synchronization;

import java.io.Serializable;

public class SchoolIntegration implements Serializable {

    private int type;
    private String client_id;
    private String integrated_url;
    private String subscription_key;
    private String config;

    public SchoolIntegration() {
    }

    /**
     * The four-argument constructor leaves config null; set it afterwards with setConfig or copy
     * it in with updateFieldsFromEntity.
     */
    public SchoolIntegration(final int type, final String client_id, final String integrated_url,
            final String subscription_key) {
        this.type = type;
        this.client_id = client_id;
        this.integrated_url = integrated_url;
        this.subscription_key = subscription_key;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getIntegrated_url() {
        return integrated_url;
    }

    public void setIntegrated_url(String integrated_url) {
        this.integrated_url = integrated_url;
    }

    public String getSubscription_key() {
        return subscription_key;
    }

    public void setSubscription_key(String subscription_key) {
        this.subscription_key = subscription_key;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * Copies all five fields by reference from fromEntity, including config, which the constructor
     * never sets; a null argument throws NullPointerException.
     */
    public void updateFieldsFromEntity(final SchoolIntegration fromEntity) {
        type = fromEntity.type;
        client_id = fromEntity.client_id;
        integrated_url = fromEntity.integrated_url;
        subscription_key = fromEntity.subscription_key;
        config = fromEntity.config;
    }
}
