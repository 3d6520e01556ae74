package com.melsavik.helper.onboarding;

import com.google.gson.annotations.SerializedName;

/**
 * The user's onboarding answers as the server returns them and as they are stored in the
 * account: country and region (by id and in full), the user extension, and when the user last
 * skipped the questionnaire.
 */
public class OnboardingData {

    @SerializedName(value = "country_id")
    private String countryId;

    @SerializedName(value = "region_id")
    private String regionId;

    @SerializedName(value = "country")
    private OnboardingCountry country;

    @SerializedName(value = "region")
    private OnboardingRegion region;

    @SerializedName(value = "userExt")
    private UserExt userExt;

    /**
     * "yyyy-MM-dd hh:mm:ss", or null when the questionnaire was never skipped.
     */
    @SerializedName(value = "last_onboarding_skip")
    private String lastOnboardingSkip;

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public OnboardingCountry getCountry() {
        return country;
    }

    public void setCountry(OnboardingCountry country) {
        this.country = country;
    }

    public OnboardingRegion getRegion() {
        return region;
    }

    public void setRegion(OnboardingRegion region) {
        this.region = region;
    }

    public UserExt getUserExt() {
        return userExt;
    }

    public void setUserExt(UserExt userExt) {
        this.userExt = userExt;
    }

    public String getLastOnboardingSkip() {
        return lastOnboardingSkip;
    }

}
