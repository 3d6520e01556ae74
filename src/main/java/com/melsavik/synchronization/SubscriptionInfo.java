/*
 * Carries one subscription record (renewal flag, end date, plan, platform, product, status and
 * token) as a serializable bean, with helpers that rank it and name its payment platform.
 * getStatusPriority and getPlanPriority turn status and plan codes into small integers that
 * callers can compare. getCurrentSubscriptionPlatformName maps the platform code to a localized
 * string, and updateFieldsFromEntity copies every field, id included, from another instance.
 */
package com.melsavik.synchronization;

import android.content.Context;

import com.melsavik.additio.R;
import com.melsavik.domain.Constants;

import java.io.Serializable;
import java.util.Date;

public class SubscriptionInfo implements Serializable {

    private Long id;
    private Boolean auto_renew;

    private Date end_date;

    private int plan;

    private int platform;

    private int product;

    private int status;

    private String token;

    /**
     * The id is not taken here and stays null until setId or updateFieldsFromEntity sets it.
     */
    public SubscriptionInfo(Boolean auto_renew, Date end_date, int plan, int platform, int product,
            int status, String token) {
        this.auto_renew = auto_renew;
        this.end_date = end_date;
        this.plan = plan;
        this.platform = platform;
        this.product = product;
        this.status = status;
        this.token = token;
    }

    public SubscriptionInfo() {

    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Boolean getAuto_renew() {
        return auto_renew;
    }

    public void setAuto_renew(Boolean auto_renew) {
        this.auto_renew = auto_renew;
    }

    public Date getEnd_date() {
        return end_date;
    }

    public void setEnd_date(Date end_date) {
        this.end_date = end_date;
    }

    public int getPlan() {
        return plan;
    }

    public void setPlan(int plan) {
        this.plan = plan;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getProduct() {
        return product;
    }

    public void setProduct(int product) {
        this.product = product;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void updateFieldsFromEntity(final SubscriptionInfo fromEntity) {
        id = fromEntity.id;
        auto_renew = fromEntity.auto_renew;
        end_date = fromEntity.end_date;
        plan = fromEntity.plan;
        platform = fromEntity.platform;
        product = fromEntity.product;
        status = fromEntity.status;
        token = fromEntity.token;
    }

    /**
     * Platform 1 maps to the Apple label, 2 to the Android label, and 3 and 4 both to the web
     * label; any other code, such as 0, falls through the switch and yields an empty string.
     */
    public String getCurrentSubscriptionPlatformName(Context context) {
        String subscriptionPlatformName = "";

        switch (platform) {
            case 1:
                subscriptionPlatformName = context.getString(R.string.user_licensePaymentSource_apple);
                break;
            case 2:
                subscriptionPlatformName = context.getString(R.string.user_licensePaymentSource_android);
                break;
            case 3:
            case 4:
                subscriptionPlatformName = context.getString(R.string.user_licensePaymentSource_web);
                break;
        }

        return subscriptionPlatformName;
    }

    /**
     * Active gives 2, trialing 1, cancelled -1 and any other status 0, so cancelled ranks below
     * even an unknown status.
     */
    public int getStatusPriority() {
        return getStatus() == Constants.SUBSCRIPTION_STATUS_ACTIVE ? 2 :
                getStatus() == Constants.SUBSCRIPTION_STATUS_TRIALING ? 1 :
                        getStatus() == Constants.SUBSCRIPTION_STATUS_CANCELLLED ? -1 : 0;
    }

    /**
     * Plans 5 and 8 both rank 2, plan 7 ranks 1 and every other plan ranks 0.
     */
    public int getPlanPriority() {
        return (getPlan() == 5 || getPlan() == 8) ? 2 :
                (getPlan() == 7) ? 1 : 0;
    }
}
