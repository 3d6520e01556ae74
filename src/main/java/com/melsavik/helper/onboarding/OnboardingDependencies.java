package com.melsavik.helper.onboarding;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The choices the onboarding questionnaire offers, in the user's language: roles, stages,
 * subjects and countries with their regions. It travels in fragment arguments, so it is
 * Serializable.
 */
public class OnboardingDependencies implements Serializable {

    @SerializedName(value = "roles")
    private ArrayList<OnboardingRole> roles;

    @SerializedName(value = "stages")
    private ArrayList<OnboardingStage> stages;

    @SerializedName(value = "subjects")
    private ArrayList<OnboardingSubject> subjects;

    @SerializedName(value = "countries")
    private ArrayList<OnboardingCountry> countries;

    /**
     * Each list getter gives an empty list, never null, when the server sent none.
     */
    public List<OnboardingRole> getRoles() {
        if (roles == null) {
            roles = new ArrayList<>();
        }
        return roles;
    }

    public List<OnboardingStage> getStages() {
        if (stages == null) {
            stages = new ArrayList<>();
        }
        return stages;
    }

    public List<OnboardingSubject> getSubjects() {
        if (subjects == null) {
            subjects = new ArrayList<>();
        }
        return subjects;
    }

    public List<OnboardingCountry> getCountries() {
        if (countries == null) {
            countries = new ArrayList<>();
        }
        return countries;
    }

}
