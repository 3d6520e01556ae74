package com.melsavik.helper.onboarding;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The user's onboarding answers kept on the server's user extension: role, stages and subjects.
 */
public class UserExt implements Serializable {

    @SerializedName(value = "role")
    private Integer role;

    @SerializedName(value = "onboardingStages")
    private ArrayList<OnboardingStage> onboardingStages;

    @SerializedName(value = "onboardingSubjects")
    private ArrayList<OnboardingSubject> onboardingSubjects;

    public Integer getRole() {
        return role;
    }

    public void setRole(Integer role) {
        this.role = role;
    }

    /**
     * Never null: answers stored without stages give an empty list.
     */
    public ArrayList<OnboardingStage> getOnboardingStages() {
        if (onboardingStages == null) {
            onboardingStages = new ArrayList<>();
        }
        return onboardingStages;
    }

    public void setOnboardingStages(ArrayList<OnboardingStage> onboardingStages) {
        this.onboardingStages = onboardingStages;
    }

    /**
     * Never null: answers stored without subjects give an empty list.
     */
    public ArrayList<OnboardingSubject> getOnboardingSubjects() {
        if (onboardingSubjects == null) {
            onboardingSubjects = new ArrayList<>();
        }
        return onboardingSubjects;
    }

    public void setOnboardingSubjects(ArrayList<OnboardingSubject> onboardingSubjects) {
        this.onboardingSubjects = onboardingSubjects;
    }

}
