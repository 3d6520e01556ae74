package com.melsavik.helper.onboarding;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.melsavik.custom.FloatLabeledAutoCompleteTextView;
import com.melsavik.custom.OnboardingChipEditText;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;
import java.util.List;

import de.pecheur.chips.SimpleChipCreator;

/**
 * Builds the onboarding selectors of a form from the server's choices and converts between the
 * names they show and the choice objects. Selector types: 0 role, 1 stages, 2 subjects,
 * 3 country, 4 region. Regions are those of the country last given to setSelectedCountry. Each
 * selector lists the names in the order the server sent them, so a position in an unfiltered
 * list is also the position in the choices; -1 means "not found".
 */
public class OnboardingHelper {

    private final Context context;
    private final OnboardingDependencies dependencies;
    private OnboardingCountry selectedCountry;

    /**
     * Without dependencies every selector is empty.
     *
     * @param rootView the form holding the selectors; the selectors are passed in directly, so it
     *                 is not kept
     */
    public OnboardingHelper(Context context, View rootView, OnboardingDependencies dependencies) {
        this.context = context;
        this.dependencies = dependencies != null ? dependencies : new OnboardingDependencies();
    }

    /**
     * Fills a single-choice selector with the names of the given type.
     *
     * @param divider line under the selector whose colour follows focus, or null
     * @param enable  whether the selector accepts a pick now
     */
    public void defineAutoCompleteSelector(FloatLabeledAutoCompleteTextView selector, View divider, int type, boolean enable) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, getNames(type));
        selector.setOnboardingBehaviour(adapter, divider);
        selector.setEnable(enable);
    }

    /**
     * Creates a chip field offering the names of the given type (1 stages, 2 subjects). The clear
     * button empties it. The caller adds the field to its layout.
     *
     * @param hint    the label shown above the field; the caller keeps its text up to date
     * @param divider line under the field, or null; the field draws no divider of its own
     */
    public OnboardingChipEditText createMultiChipSelector(TypefaceTextView hint, View divider, final ImageView clearButton, final int type) {
        final OnboardingChipEditText chipEditText = new OnboardingChipEditText(context);
        chipEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        chipEditText.setCreator(new SimpleChipCreator(false));
        chipEditText.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, getNames(type)));

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chipEditText.setText("");
                updateChipSelectorView(chipEditText, clearButton, type);
            }
        });
        updateChipSelectorView(chipEditText, clearButton, type);

        return chipEditText;
    }

    /**
     * The clear button shows only while the field holds chips.
     */
    public void updateChipSelectorView(OnboardingChipEditText chipEditText, ImageView clearButton, int type) {
        clearButton.setVisibility(chipEditText.getLabels().size() > 0 ? View.VISIBLE : View.GONE);
    }

    public void setSelectedCountry(OnboardingCountry country) {
        selectedCountry = country;
    }

    // NAME -> CHOICE

    public OnboardingRole getRoleFromName(String name) {
        for (OnboardingRole role : dependencies.getRoles()) {
            if (role.getName() != null && role.getName().equals(name)) {
                return role;
            }
        }
        return null;
    }

    public OnboardingCountry getCountryFromName(String name) {
        for (OnboardingCountry country : dependencies.getCountries()) {
            if (country.getName() != null && country.getName().equals(name)) {
                return country;
            }
        }
        return null;
    }

    public OnboardingRegion getRegionFromName(String name) {
        for (OnboardingRegion region : getSelectedCountryRegions()) {
            if (region.getName() != null && region.getName().equals(name)) {
                return region;
            }
        }
        return null;
    }

    /**
     * Names without a matching stage are skipped; the order of the names is kept.
     */
    public ArrayList<OnboardingStage> getStagesFromNameList(List<String> names) {
        ArrayList<OnboardingStage> result = new ArrayList<>();
        for (String name : names) {
            for (OnboardingStage stage : dependencies.getStages()) {
                if (stage.getName() != null && stage.getName().equals(name)) {
                    result.add(stage);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Names without a matching subject are skipped; the order of the names is kept.
     */
    public ArrayList<OnboardingSubject> getSubjectsFromNameList(List<String> names) {
        ArrayList<OnboardingSubject> result = new ArrayList<>();
        for (String name : names) {
            for (OnboardingSubject subject : dependencies.getSubjects()) {
                if (subject.getName() != null && subject.getName().equals(name)) {
                    result.add(subject);
                    break;
                }
            }
        }
        return result;
    }

    // CHOICE -> NAME / POSITION

    /**
     * An unknown role gives "", so the selector shows nothing.
     */
    public CharSequence getNameFromRole(Integer role) {
        int index = getIndexFromRole(role);
        if (index < 0) {
            return "";
        }
        String name = dependencies.getRoles().get(index).getName();
        return name != null ? name : "";
    }

    public int getIndexFromRole(Integer role) {
        List<OnboardingRole> roles = dependencies.getRoles();
        for (int i = 0; i < roles.size(); i++) {
            if (role != null && role.equals(roles.get(i).getRole())) {
                return i;
            }
        }
        return -1;
    }

    public int getIndexFromStage(OnboardingStage stage) {
        List<OnboardingStage> stages = dependencies.getStages();
        for (int i = 0; i < stages.size(); i++) {
            if (stage != null && stage.getId() != null && stage.getId().equals(stages.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    public int getIndexFromSubject(OnboardingSubject subject) {
        List<OnboardingSubject> subjects = dependencies.getSubjects();
        for (int i = 0; i < subjects.size(); i++) {
            if (subject != null && subject.getId() != null && subject.getId().equals(subjects.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    public int getIndexFromCountry(OnboardingCountry country) {
        return country != null ? dependencies.getCountries().indexOf(country) : -1;
    }

    public int getIndexFromRegion(OnboardingRegion region) {
        return region != null ? getSelectedCountryRegions().indexOf(region) : -1;
    }

    private List<OnboardingRegion> getSelectedCountryRegions() {
        return selectedCountry != null ? selectedCountry.getRegions() : new ArrayList<OnboardingRegion>();
    }

    /**
     * The names a selector type offers, in the server's order.
     */
    private List<String> getNames(int type) {
        List<String> names = new ArrayList<>();
        switch (type) {
            case 0:
                for (OnboardingRole role : dependencies.getRoles()) {
                    names.add(role.getName());
                }
                break;
            case 1:
                for (OnboardingStage stage : dependencies.getStages()) {
                    names.add(stage.getName());
                }
                break;
            case 2:
                for (OnboardingSubject subject : dependencies.getSubjects()) {
                    names.add(subject.getName());
                }
                break;
            case 3:
                for (OnboardingCountry country : dependencies.getCountries()) {
                    names.add(country.getName());
                }
                break;
            case 4:
                for (OnboardingRegion region : getSelectedCountryRegions()) {
                    names.add(region.getName());
                }
                break;
            default:
                break;
        }
        return names;
    }

}
