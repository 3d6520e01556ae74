package com.melsavik.helper.onboarding;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A country the user can pick during onboarding, with the regions to choose from inside it.
 * Countries are equal when their ids are equal.
 */
public class OnboardingCountry implements Serializable {

    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "name")
    private String name;

    @SerializedName(value = "regions")
    private ArrayList<OnboardingRegion> regions;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null: a country sent without regions has an empty list.
     */
    public ArrayList<OnboardingRegion> getRegions() {
        if (regions == null) {
            regions = new ArrayList<>();
        }
        return regions;
    }

    public boolean hasAvailableRegions() {
        return !getRegions().isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OnboardingCountry)) {
            return false;
        }
        String otherId = ((OnboardingCountry) other).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

}
