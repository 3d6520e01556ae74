package com.melsavik.helper.onboarding;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An educational stage the user teaches in, as listed by the server.
 */
public class OnboardingStage implements Serializable {

    @SerializedName(value = "id")
    private Integer id;

    @SerializedName(value = "name")
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
