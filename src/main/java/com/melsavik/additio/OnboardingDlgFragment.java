/*
 * Builds the onboarding questionnaire and holds the user's picks until they are sent.
 * OnboardingHelper, created with the view and the dependencies from the arguments, fills the
 * selectors and maps picked names back to role, country, region, stage and subject objects. Each
 * pick or chip change calls updateSaveButton, which enables saving only while canSave holds. save
 * repeats the checks, builds a SynchronizationUpdateUser and passes it to
 * LoginAndLicenseManager.updateUser; the answer arrives in onActivityResult, which shows
 * OnboardingConfirmed, dismisses this dialog and reports to the target fragment.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledAutoCompleteTextView;
import com.melsavik.custom.OnboardingChipEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.OnboardingConfirmed;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.melsavik.helper.onboarding.OnboardingCountry;
import com.melsavik.helper.onboarding.OnboardingDependencies;
import com.melsavik.helper.onboarding.OnboardingHelper;
import com.melsavik.helper.onboarding.OnboardingRegion;
import com.melsavik.helper.onboarding.OnboardingRole;
import com.melsavik.helper.onboarding.UserExt;
import com.melsavik.synchronization.SynchronizationUpdateUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The questionnaire a new user answers once: role, stages and subjects taught, country and region.
 * The answers are sent to the server with the user's name; when the server has them, the
 * confirmation is shown and the target fragment gets RESULT_OK.
 */
public class OnboardingDlgFragment extends CustomDialogFragment {

    // Request code under which LoginAndLicenseManager.updateUser reports the saved user
    private static final int REQUEST_USER_UPDATED = 101;

    /**
     * The same object as this; passed to updateUser as the fragment that receives
     * REQUEST_USER_UPDATED.
     */
    private final OnboardingDlgFragment self = this;
    private Context context;
    private LoginAndLicenseManager loginManager;
    /**
     * The option data from the arguments; stays null without them and is handed to
     * OnboardingHelper as it is.
     */
    private OnboardingDependencies onboardingDependencies;
    private OnboardingHelper onboardingHelper;

    private FloatLabeledAutoCompleteTextView roleSelector, countrySelector, regionSelector;
    private OnboardingChipEditText stagesTextView, subjectsTextView;
    private LinearLayout llRegion;
    private Button btnSave;

    /**
     * Null until picked; canSave needs all three, and selectedRegion is set either by a pick or by
     * selectCountry.
     */
    private OnboardingRole selectedRole;
    private OnboardingCountry selectedCountry;
    private OnboardingRegion selectedRegion;

    public static OnboardingDlgFragment newInstance(OnboardingDependencies onboardingDependencies) {
        OnboardingDlgFragment fragment = new OnboardingDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("onboardingDependencies", onboardingDependencies);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoginDefaultDialog);
        // The questionnaire is answered, not dismissed.
        setCancelable(false);
        loginManager = LoginAndLicenseManager.getInstance();

        if (getArguments() != null && getArguments().containsKey("onboardingDependencies")) {
            onboardingDependencies = (OnboardingDependencies) getArguments().getSerializable("onboardingDependencies");
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("OnboardingDlgFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside touches are ignored too, on top of setCancelable(false) in onCreate.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View rootView = inflater.inflate(R.layout.dlgfragment_onboarding, container, false);
        // A new helper per view, bound to this root view; every selector set up below goes through
        // it, so it must exist first.
        onboardingHelper = new OnboardingHelper(context, rootView, onboardingDependencies);

        roleSelector = rootView.findViewById(R.id.actv_role);
        countrySelector = rootView.findViewById(R.id.actv_country);
        regionSelector = rootView.findViewById(R.id.actv_region);
        llRegion = rootView.findViewById(R.id.ll_onboarding_region);
        btnSave = rootView.findViewById(R.id.btn_onboarding_save);

        roleSelector.setHint(getString(R.string.onboarding_role));
        countrySelector.setHint(getString(R.string.onboarding_country));
        regionSelector.setHint(getString(R.string.onboarding_region));

        // Selector types: 0 role, 1 stages, 2 subjects, 3 country, 4 region
        onboardingHelper.defineAutoCompleteSelector(roleSelector, null, 0, true);
        // Role and country get their option lists here; the region selector gets only its click
        // behaviour, and its options are defined in selectCountry once a country with regions is
        // picked.
        setSingleOptionSelectorBehaviour(roleSelector, 0);
        onboardingHelper.defineAutoCompleteSelector(countrySelector, null, 3, true);
        setSingleOptionSelectorBehaviour(countrySelector, 3);
        setSingleOptionSelectorBehaviour(regionSelector, 4);
        // Stays hidden until a picked country has regions.
        llRegion.setVisibility(View.GONE);

        // Types 1 and 2 become multi-choice chip fields added into their layouts; their label
        // lists feed canSave and save.
        stagesTextView = createChipSelector(rootView, R.id.rl_onboarding_selector_stages, R.id.tv_stages_hint,
                R.id.iv_stages_selector_clean, 1);
        subjectsTextView = createChipSelector(rootView, R.id.rl_onboarding_selector_subjects, R.id.tv_subjects_hint,
                R.id.iv_subjects_selector_clean, 2);

        btnSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                save();
            }
        });
        // With nothing picked yet canSave is false, so the button starts disabled.
        updateSaveButton();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUserProfileDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setUserProfileDialogDimensions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a result other than RESULT_OK leaves the dialog open, so the
        // user can press save again.
        if (requestCode == REQUEST_USER_UPDATED && resultCode == Activity.RESULT_OK) {
            // Target and request code are read before dismiss() and used after it.
            Fragment target = getTargetFragment();
            int targetRequestCode = getTargetRequestCode();

            // Only a MainActivity host is told that onboarding is no longer showing.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setOnboardingIsShowing(false);
            }
            DialogFragment confirmed = OnboardingConfirmed.newInstance();
            confirmed.setShowsDialog(true);
            confirmed.show(getFragmentManager(), "OnboardingConfirmed");
            dismiss();

            if (target != null) {
                // The order is: confirmation shown, this dialog dismissed, then the target told
                // with an empty Intent rather than null.
                target.onActivityResult(targetRequestCode, Activity.RESULT_OK, new Intent());
            }
        }
    }

    private OnboardingChipEditText createChipSelector(View rootView, int layoutId, int hintId, int clearId, final int type) {
        RelativeLayout layout = rootView.findViewById(layoutId);
        TypefaceTextView hint = rootView.findViewById(hintId);
        ImageView clearButton = rootView.findViewById(clearId);
        // Type 1 gets the stage hint; any other type gets the subjects hint.
        hint.setText(type == 1 ? R.string.onboarding_select_stage : R.string.onboarding_select_subjects);

        final OnboardingChipEditText chipEditText = onboardingHelper.createMultiChipSelector(hint, null, clearButton, type);
        chipEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the chips, added or removed, re-evaluates the button, so removing
                // the last stage disables saving again.
                updateSaveButton();
            }
        });
        layout.addView(chipEditText);
        return chipEditText;
    }

    /**
     * A pick writes the chosen name into the selector and locks it until cleared.
     */
    private void setSingleOptionSelectorBehaviour(final FloatLabeledAutoCompleteTextView selector, final int type) {
        selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter items must be Strings; the picked name is turned back into an object
                // by the helper below.
                String name = (String) parent.getItemAtPosition(position);
                selector.setSelection(name, position);

                // Types with no case here only get the lock, the hidden keyboard and the button
                // update.
                switch (type) {
                    case 0:
                        selectedRole = onboardingHelper.getRoleFromName(name);
                        break;
                    case 3:
                        selectCountry(onboardingHelper.getCountryFromName(name));
                        break;
                    case 4:
                        selectedRegion = onboardingHelper.getRegionFromName(name);
                        break;
                    default:
                        break;
                }
                selector.setEnable(false);
                DialogHelper.hideDialogKeyboard(context, getDialog());
                updateSaveButton();
            }
        });
    }

    /**
     * A country with regions asks for one; a country without regions counts for all of them.
     */
    private void selectCountry(OnboardingCountry country) {
        // The helper is given the country before the region selector is defined from it.
        selectedCountry = country;
        onboardingHelper.setSelectedCountry(country);
        // Picking a country with regions after one without resets selectedRegion from AllRegions
        // to null, so saving stays off until a region is picked; picking one without regions sets
        // AllRegions, clears any region text and hides the row. A null country takes the else
        // branch, but canSave still fails on selectedCountry.
        if (country != null && country.hasAvailableRegions()) {
            selectedRegion = null;
            onboardingHelper.defineAutoCompleteSelector(regionSelector, null, 4, true);
            llRegion.setVisibility(View.VISIBLE);
        } else {
            selectedRegion = OnboardingRegion.AllRegions;
            regionSelector.setText("");
            llRegion.setVisibility(View.GONE);
        }
    }

    private boolean canSave() {
        // Needs role, country and region, a real region for a country that has regions, and at
        // least one stage label and one subject label; one empty chip list keeps it false. The
        // null checks let it run before both chip fields exist.
        return selectedRole != null
                && selectedCountry != null
                && selectedRegion != null
                && !(selectedCountry.hasAvailableRegions() && selectedRegion == OnboardingRegion.AllRegions)
                && stagesTextView != null && stagesTextView.getLabels().size() > 0
                && subjectsTextView != null && subjectsTextView.getLabels().size() > 0;
    }

    private void updateSaveButton() {
        // Null until onCreateView has found the button.
        if (btnSave != null) {
            btnSave.setEnabled(canSave());
        }
    }

    private void save() {
        // Repeats the button's check and shows the compulsory-fields warning if save is reached
        // while canSave is false.
        if (!canSave()) {
            new CustomAlertDialog(this, null).showWarningDialog(getString(R.string.alert), getString(R.string.all_fields_are_compulsory));
            return;
        }
        // Checked before the keyboard is hidden or anything is built, so an offline tap changes
        // nothing.
        if (!Helper.verifyInternetConnection((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.noInternetConnection));
            return;
        }
        DialogHelper.hideDialogKeyboard(context, getDialog());

        UserExt userExt = new UserExt();
        userExt.setRole(selectedRole.getRole());
        userExt.setOnboardingStages(onboardingHelper.getStagesFromNameList(stagesTextView.getLabels()));
        userExt.setOnboardingSubjects(onboardingHelper.getSubjectsFromNameList(subjectsTextView.getLabels()));

        // A country without regions is sent with its first listed region, as in the profile.
        OnboardingRegion region = selectedRegion;
        // A country whose hasAvailableRegions is false but whose getRegions holds one or more
        // regions is sent with the first of them; with a null or empty list, AllRegions itself is
        // sent with its own id.
        if (region == OnboardingRegion.AllRegions && selectedCountry.getRegions() != null
                && selectedCountry.getRegions().size() > 0) {
            region = selectedCountry.getRegions().get(0);
        }
        // Name and surname are the current ones from the manager, so only the questionnaire
        // answers change; country and region go both as ids and as objects.
        SynchronizationUpdateUser updatedUser = new SynchronizationUpdateUser(loginManager.getCurrentUserName(),
                loginManager.getCurrentUserSurname(), selectedCountry.getId(), region.getId(), selectedCountry, region, userExt);
        // The server's answer comes back to onActivityResult with request code 101.
        loginManager.updateUser(self, updatedUser);
    }
}
