package com.melsavik.helper.onboarding;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A role the user can pick during onboarding (teacher, head of studies...), as listed by the
 * server. The role value is what the user extension stores.
 */
public class OnboardingRole implements Serializable {

    @SerializedName(value = "role")
    private Integer role;

    @SerializedName(value = "name")
    private String name;

    public Integer getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

}
