package com.melsavik.helper.onboarding;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A region of an onboarding country. Regions are equal when their ids are equal.
 */
public class OnboardingRegion implements Serializable {

    /**
     * Stands for the whole country when the country has no regions to pick from. It has no id, so
     * a stored region without an id equals it.
     */
    public static final OnboardingRegion AllRegions = new OnboardingRegion(null, null);

    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "name")
    private String name;

    public OnboardingRegion(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OnboardingRegion)) {
            return false;
        }
        String otherId = ((OnboardingRegion) other).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

}
