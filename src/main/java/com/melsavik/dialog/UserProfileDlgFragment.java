/*
 * Shows and edits the signed-in user's profile in a dialog: name and surname, role, stages and
 * subjects, country and region, license details, cloud storage use and linked Google or Microsoft
 * accounts. onCreateView reads a snapshot of the user's data from the LoginAndLicenseManager
 * singleton, binds the views and wires the listeners. When onboarding is already completed, the
 * stored answers are replayed through the same select methods the user taps, so the selected*
 * fields hold the current choice. Cancel compares those fields with the snapshot to decide whether
 * to ask first, and Save validates them and sends a SynchronizationUpdateUser. Storage use arrives
 * through the S3 load callback, and social sign-in results arrive through onActivityResult or an
 * MSAL callback, after which the linked-account list is rebuilt.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledAutoCompleteTextView;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.LoadFilesFromS3CallbackInterface;
import com.melsavik.custom.OnboardingChipEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.SocialAccountManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.FlavorsHelper;
import com.melsavik.helper.Helper;
import com.melsavik.helper.PopUpMenuHelper;
import com.melsavik.helper.onboarding.OnboardingCountry;
import com.melsavik.helper.onboarding.OnboardingData;
import com.melsavik.helper.onboarding.OnboardingDependencies;
import com.melsavik.helper.onboarding.OnboardingHelper;
import com.melsavik.helper.onboarding.OnboardingRegion;
import com.melsavik.helper.onboarding.OnboardingRole;
import com.melsavik.helper.onboarding.OnboardingStage;
import com.melsavik.helper.onboarding.OnboardingSubject;
import com.melsavik.helper.onboarding.UserExt;
import com.melsavik.model.File;
import com.melsavik.synchronization.SocialAccount;
import com.melsavik.synchronization.SyncFilesToS3Manager;
import com.melsavik.synchronization.SynchronizationUpdateUser;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.MsalClientException;
import com.microsoft.identity.client.MsalException;
import com.microsoft.identity.client.MsalUtils;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.User;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements the S3 load callback so the storage bar can be filled once the bucket listing
 * finishes; the fragment passes itself to SyncFilesToS3Manager as that listener.
 */
public class UserProfileDlgFragment extends CustomDialogFragment implements LoadFilesFromS3CallbackInterface {

    /**
     * Permission scope requested when loginWithMicrosoft acquires a token interactively.
     */
    private final static String[] SCOPES = {"User.Read"};

    /**
     * Fragment reference used inside the many anonymous listeners, where a bare this would mean
     * the listener object.
     */
    private final UserProfileDlgFragment self = this;
    /**
     * Hosting activity, captured in onCreateView; listeners, helpers and resource lookups in this
     * class depend on it, so nothing may use it before the view is created.
     */
    private Context context;
    private View rootView;
    /**
     * Kept from onCreateView so initializeSocialAccountsView can inflate one row per linked
     * account long after view creation.
     */
    private LayoutInflater inflater;
    /**
     * Chooses which of the two region selector layouts, tablet or mobile, is filled, shown and
     * read.
     */
    private boolean isTablet;

    private static final String TAG_LOGIN_GOOGLE = "TAG_LOGIN_GOOGLE";

    private LoginAndLicenseManager loginManager;
    private OnboardingDependencies onboardingDependencies;

    private SyncFilesToS3Manager syncFilesS3Manager;

    /**
     * Last folder size reported by the S3 listing; set to 0 when loading starts and reused when a
     * license check result redraws the storage bar.
     */
    private long s3FolderSize;

    /**
     * Set just before a social sign-in starts to whether the current session came from that
     * provider; if the new sign-in then fails or is cancelled, a true flag makes the handlers log
     * the user out and close the dialog.
     */
    private boolean userWasLoggedByGoogle = false;
    private boolean userWasLoggedByMicrosoft = false;

    /**
     * Read once in onCreateView; decides whether the license end date is shown and whether the
     * upgrade button appears.
     */
    private boolean userIsStarter;
    private OnboardingHelper onboardingHelper;

    private OnboardingChipEditText stagesTextView;
    private OnboardingChipEditText subjectsTextView;

    /**
     * Current picks, null while nothing is chosen. selectCountry sets selectedRegion to AllRegions
     * for countries without regions and back to null for countries with them, which canSave and
     * canCancel both rely on.
     */
    private OnboardingRole selectedRole = null;
    private OnboardingCountry selectedCountry = null;
    private OnboardingRegion selectedRegion = null;

    /**
     * Stored onboarding answers read in onCreateView; canCancel compares the selections against
     * them and loadOnboardingData prefills the form from them.
     */
    private OnboardingData userOnboardingData;

    /**
     * The region selector exists twice in the layout; only the one matching isTablet is filled and
     * made visible.
     */
    @BindView(R.id.ll_user_profile_region_layout_tablet)
    LinearLayout llRegionLayoutTablet;
    @BindView(R.id.ll_user_profile_region_layout_mobile)
    LinearLayout llRegionLayoutMobile;

    @BindView(R.id.txt_progress_bar_number_percent)
    TypefaceTextView tvProgressBarNumberPercent;
    @BindView(R.id.txt_progress_bar_percent)
    TypefaceTextView tvProgressBarPercent;
    @BindView(R.id.progress_bar_transfer)
    ProgressBar progressBar;
    @BindView(R.id.layout_storage)
    LinearLayout llStorage;
    @BindView(R.id.edit_license_payment_source)
    FloatLabeledEditText editLicensePaymentSource;
    @BindView(R.id.edit_license_end_date)
    FloatLabeledEditText editLicenseEndDate;
    @BindView(R.id.edit_license_type)
    FloatLabeledEditText editLicenseType;
    @BindView(R.id.edit_user_email)
    FloatLabeledEditText editUserEmail;
    @BindView(R.id.edit_user_name)
    FloatLabeledEditText editUserName;
    @BindView(R.id.edit_user_surname)
    FloatLabeledEditText editUserSurname;
    @BindView(R.id.txt_cancel)
    TypefaceTextView txtCancel;
    @BindView(R.id.txt_save)
    TypefaceTextView txtSave;
    @BindView(R.id.txt_no_social_accounts)
    TextView tvNoSocialAccounts;
    @BindView(R.id.ll_social_accounts)
    LinearLayout llSocialAccounts;
    @BindView(R.id.btn_login_google)
    View btnLoginGoogle;
    @BindView(R.id.btn_login_microsoft)
    View btnLoginMicrosoft;
    @BindView(R.id.btn_additio_for_teachers)
    TypefaceTextView btnAdditioForTeachers;
    @BindView(R.id.txt_actions)
    TypefaceTextView txtActions;
    @BindView(R.id.ll_social_logins)
    LinearLayout llSocialLogins;
    @BindView(R.id.actv_role)
    FloatLabeledAutoCompleteTextView roleSelector;
    @BindView(R.id.rl_onboarding_selector_stages)
    RelativeLayout rlStagesSelector;
    @BindView(R.id.rl_onboarding_selector_subjects)
    RelativeLayout rlSubjectsSelector;
    @BindView(R.id.iv_stages_selector_clean)
    ImageView ivClearStages;
    @BindView(R.id.iv_subjects_selector_clean)
    ImageView ivClearSubjects;
    @BindView(R.id.iv_stages_selector_arrow)
    ImageView ivStagesSelectorArrow;
    @BindView(R.id.iv_subjects_selector_arrow)
    ImageView ivSubjectsSelectorArrow;
    @BindView(R.id.iv_role_selector_arrow)
    ImageView ivRoleSelectorArrow;
    @BindView(R.id.tv_stages_hint)
    TypefaceTextView tvStagesHint;
    @BindView(R.id.tv_subjects_hint)
    TypefaceTextView tvSubjectsHint;
    @BindView(R.id.actv_country)
    FloatLabeledAutoCompleteTextView countrySelector;
    @BindView(R.id.actv_region_mobile)
    FloatLabeledAutoCompleteTextView regionSelectorMobile;
    @BindView(R.id.actv_region_tablet)
    FloatLabeledAutoCompleteTextView regionSelectorTablet;
    @BindView(R.id.iv_country_selector_arrow)
    ImageView ivCountrySelectorArrow;
    @BindView(R.id.iv_region_selector_mobile_arrow)
    ImageView ivRegionSelectorArrowMobile;
    @BindView(R.id.iv_region_selector_tablet_arrow)
    ImageView ivRegionSelectorArrowTablet;

    /**
     * Puts the onboarding dependencies into the arguments bundle so they survive fragment
     * recreation; the key must match the one read in onCreate.
     */
    public static UserProfileDlgFragment newInstance(OnboardingDependencies onboardingDependencies) {
        UserProfileDlgFragment fragment = new UserProfileDlgFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("onboardingDependencies", onboardingDependencies);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Applies the no-title dialog style before the dialog is built and restores the dependencies;
     * if the key is missing, onboardingDependencies stays null and is handed to OnboardingHelper
     * as null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoginDefaultDialog);

        if (getArguments() != null && getArguments().containsKey("onboardingDependencies")) {
            onboardingDependencies = (OnboardingDependencies) getArguments().getSerializable("onboardingDependencies");
        }

        // Leaves a Crashlytics log entry naming this screen, except in development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("UserProfileDlgFragment");
        }
    }

    /**
     * Dialog dimensions are applied again on every resume and on configuration changes such as
     * rotation, so the window follows the current screen.
     */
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

    /**
     * Only RESULT_OK and RESULT_CANCELED are handled. Request 138 is the Google sign-in started by
     * loginWithGoogle, 103 redraws storage and license info after a license check, and 101 just
     * closes the dialog; any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            final String licenseEndDateString;
            CustomAlertDialog dialog;

            switch (requestCode) {
                case 101:
                    dismiss();
                    break;
                case 138:
                    // Google sign-in
                    btnLoginGoogle.setEnabled(true);
                    // Extracts the signed-in account from the returned intent; a failure surfaces
                    // as an ApiException inside handleSignInGoogleResult.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    handleSignInGoogleResult(task);
                    break;
                case 103:
                    // License check
                    bindUserS3SpaceWithFolderSize(s3FolderSize);

                    // With a valid license the fields are refreshed in place and a summary is
                    // shown: starters get the starter text, everyone else gets the text carrying
                    // the formatted end date. An invalid license closes this dialog and, if the
                    // app is in the foreground, shows the expired-license screen to customers with
                    // past subscriptions or the plans screen to anyone else.
                    if (loginManager.checkIfCurrentLicenseIsValid()) {
                        updateLicenseInfo();
                        licenseEndDateString = getLicenseEndDateString();
                        dialog = new CustomAlertDialog(this, null);
                        if (loginManager.userIsStarter()) {
                            dialog.showWarningDialog(getString(R.string.title_subscription), getString(R.string.starter_license_info));
                        } else {
                            dialog.showWarningDialog(getString(R.string.title_subscription), getString(R.string.settings_license_info, licenseEndDateString));
                        }
                    } else {
                        dismiss();

                        // show dialog here if application is not in background
                        if (AppCommons.isInForeground() == true) {
                            if (loginManager.getCurrentUserSubscriptionsCount() > 0 && loginManager.getCurrentUserCustomer()) {
                                loginManager.showExpiredLicense(getFragmentManager(), false);
                            } else {
                                loginManager.showPlansToNewUser(getFragmentManager(), false);
                            }
                        }
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled Google sign-in re-enables the button and, when the session itself came
            // from Google, logs the user out.
            if (requestCode == 138) {
                btnLoginGoogle.setEnabled(true);
                handleLogoutByGoogleSignInError();
            }
        }
    }

    /**
     * The window is set up before inflation: no title, no closing on outside touches, a
     * transparent background, and the not-focusable flags cleared so the edit fields can take
     * focus and raise the soft keyboard.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        rootView = inflater.inflate(R.layout.dlgfragment_user_profile, container, false);
        context = getActivity();
        this.inflater = inflater;

        isTablet = ((AppCommons) context.getApplicationContext()).getIsTablet();

        loginManager = LoginAndLicenseManager.getInstance();
        userOnboardingData = loginManager.getCurrentUserOnboardingData();
        // userIsStarter is read once here, while the license fields are re-read each time
        // updateLicenseInfo runs.
        userIsStarter = loginManager.userIsStarter();

        // Built with rootView and the dependencies from the arguments; the selector setup and
        // loadOnboardingData use it to build dropdowns and to map between names, indexes and
        // onboarding objects.
        onboardingHelper = new OnboardingHelper(context, rootView, onboardingDependencies);

        // Binding must come before initializeViews, which touches every @BindView field.
        ButterKnife.bind(this, rootView);

        initializeViews();
        return rootView;
    }

    /**
     * Fills the form from the login manager and wires every listener. Near the end, the chip
     * selectors are created by initializeOnboardingChipsView before loadOnboardingData writes
     * stored stages and subjects into them, so that order must be kept.
     */
    private void initializeViews() {
        // Starts the bucket listing; the result comes back through
        // didFinishLoadAllFilesFromBucket, which draws and then reveals the storage row.
        syncFilesS3Manager = new SyncFilesToS3Manager(context, null, this);
        // Recovery file size and show progress bar
        syncFilesS3Manager.loadAllFilesFromBucket();
        s3FolderSize = 0;

        final String userName = loginManager.getCurrentUserName();
        final String userSurname = loginManager.getCurrentUserSurname();
        final String userEmail = loginManager.getCurrentUserEmail();
        final Integer licensePlan = loginManager.getLicensePlan();
        final String licenseTypeString = getLicensePlanStringForLicenseType(licensePlan);
        Calendar now = Calendar.getInstance();
        final Date licenseEndDate = loginManager.getCurrentUserLicenseEndDate();
        final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        // Falls back to today's date when the license has no end date; getLicenseEndDateString
        // applies the same rule.
        String licenseEndDateString = (licenseEndDate != null) ? dateFormat.format(licenseEndDate) : dateFormat.format(now.getTime());

        // user email
        editUserEmail.setText(userEmail);
        // Email, license type and payment source are shown read-only in grey.
        editUserEmail.getEditText().setEnabled(false);
        editUserEmail.getEditText().setTextColor(getResources().getColor(R.color.textcolor_medium_gray));

        // user name and surname
        editUserName.setText(userName);
        editUserName.getEditText().clearFocus();
        editUserSurname.setText(userSurname);
        editUserSurname.clearFocus();

        editLicenseType.setText(licenseTypeString);
        editLicenseType.getEditText().setEnabled(false);
        editLicenseType.getEditText().setTextColor(getResources().getColor(R.color.textcolor_medium_gray));

        editLicensePaymentSource.getEditText().setEnabled(false);
        editLicensePaymentSource.getEditText().setTextColor(getResources().getColor(R.color.textcolor_medium_gray));

        // The end date starts hidden and is made visible only for non-starter users; for starters
        // it stays GONE.
        int visibilityGone = (userIsStarter) ? View.GONE : View.VISIBLE;
        editLicenseEndDate.setVisibility(View.GONE);
        if (!userIsStarter) {
            editLicenseEndDate.setText(licenseEndDateString);
            editLicenseEndDate.getEditText().setEnabled(false);
            editLicenseEndDate.getEditText().setTextColor(getResources().getColor(R.color.textcolor_medium_gray));
            editLicenseEndDate.setVisibility(visibilityGone);
        }

        // Replaces the license type and end date text set above with the current values and
        // decides whether the payment source row is visible.
        updateLicenseInfo();

        // Disabled until the file size is loaded.
        llStorage.setVisibility(View.INVISIBLE);

        // Cancel closes at once when canCancel finds nothing changed; otherwise it asks for
        // confirmation and dismisses only on the positive button.
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(context, getDialog());
                if (canCancel()) {
                    UserProfileDlgFragment.this.dismiss();
                } else {
                    DialogInterface.OnClickListener onDismissButtonClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                UserProfileDlgFragment.this.dismiss();
                            }
                        }
                    };
                    CustomAlertDialog alertDialog = new CustomAlertDialog(UserProfileDlgFragment.this, onDismissButtonClickListener);
                    alertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
                }
            }
        });

        // Save requires a connection and a complete form; each failing case shows its own warning
        // and leaves the dialog open.
        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                ConnectivityManager cm = (ConnectivityManager) self.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                Boolean ok = Helper.verifyInternetConnection(cm);

                if (ok) {
                    if (canSave()) {
                        save();
                    } else {
                        new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.all_fields_are_compulsory));
                    }
                } else {
                    new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.noInternetConnection));
                }
            }
        });

        // Initialize onboarding data
        initializeOnboardingChipsView();

        // The upgrade button appears only for starter users outside the flavorIsCatalyst flavor;
        // it opens the subscription payment dialog with tab switching on, event type 1 and no
        // subscription id.
        if (userIsStarter && !FlavorsHelper.flavorIsCatalyst()) {
            btnAdditioForTeachers.setVisibility(View.VISIBLE);
            btnAdditioForTeachers.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {
                    final boolean switchTab = true;
                    final Integer typeEvent = 1;
                    final Integer subscriptionId = null;
                    final DialogFragment subscriptionPaymentDlgFragment = SubscriptionPaymentDlgFragment.newInstance(switchTab, typeEvent, subscriptionId);

                    subscriptionPaymentDlgFragment.setShowsDialog(true);
                    subscriptionPaymentDlgFragment.show(getFragmentManager(), "SubscriptionPaymentDlgFragment");
                }
            });
        }

        // Social logins are wired only in the flavorIsAdditio flavor; each button disables itself
        // until its sign-in flow reports back, so repeated taps cannot start a second flow. The
        // flavorIsCatalyst flavor hides the section, and any other flavor leaves it as laid out
        // with no listeners.
        if (FlavorsHelper.flavorIsAdditio()) {
            btnLoginGoogle.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (Helper.verifyInternetConnection(cm)) {
                        btnLoginGoogle.setEnabled(false);
                        loginWithGoogle();
                    } else {
                        new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.noInternetConnection));
                    }
                }
            });

            btnLoginMicrosoft.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (Helper.verifyInternetConnection(cm)) {
                        btnLoginMicrosoft.setEnabled(false);
                        loginWithMicrosoft();
                    } else {
                        new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.noInternetConnection));
                    }
                }
            });

            initializeSocialAccountsView();
        } else if (FlavorsHelper.flavorIsCatalyst()) {
            llSocialLogins.setVisibility(View.GONE);
        }

        // The actions menu offers a license check and logout, with the logout item painted red by
        // PopUpMenuHelper. Every item id returns true, unknown ones included, so every click
        // counts as handled.
        txtActions.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(context, getDialog());

                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_user_profile_check_license:
                                validateLicense();
                                return true;
                            case R.id.action_user_profile_log_out:
                                logout();
                                return true;
                            default:
                                return true;
                        }
                    }
                });
                popup.inflate(R.menu.user_profile_actions);

                PopUpMenuHelper.showActionAsRed(popup.getMenu().findItem(R.id.action_user_profile_log_out), context);

                popup.show();
            }
        });

        // Prefilling happens only once onboarding is completed; otherwise every selection starts
        // empty or null.
        if (loginManager.onboardingIsCompleted()) {
            loadOnboardingData();
        }
    }

    /**
     * Returns true when nothing differs from the stored data, so closing needs no confirmation.
     * Names are compared as text with the manager's values. Before onboarding is completed, any
     * chosen role, country, region, stage or subject counts as a change; after it, the role is
     * compared only when one is selected, stages and subjects as ordered id lists, then country
     * and region.
     */
    private boolean canCancel() {
        if (editUserName.getText().toString().equals(loginManager.getCurrentUserName()) == false) {
            return false;
        }

        if (editUserSurname.getText().toString().equals(loginManager.getCurrentUserSurname()) == false) {
            return false;
        }

        if (loginManager.onboardingIsCompleted() == false) {
            if (selectedRole != null || selectedRegion != null || selectedCountry != null) {
                return false;
            }

            // A change here means at least one chip label resolves to a stage through the helper;
            // the subjects check below works the same way.
            if (onboardingHelper.getStagesFromNameList(stagesTextView.getLabels()).size() > 0) {
                return false;
            }

            if (onboardingHelper.getSubjectsFromNameList(subjectsTextView.getLabels()).size() > 0) {
                return false;
            }
        } else {
            if (userOnboardingData.getUserExt() != null) {
                // Role
                if (selectedRole != null) {
                    if (userOnboardingData.getUserExt().getRole().equals(selectedRole.getRole()) == false) {
                        return false;
                    }
                }

                // Stages. Need to compare lists to know if something has changed
                if (stagesListAreDifferent(userOnboardingData.getUserExt().getOnboardingStages(), onboardingHelper.getStagesFromNameList(stagesTextView.getLabels())) == true) {
                    return false;
                }

                // Subjects. Need to compare lists to know if something has changed
                if (subjectsListAreDifferent(userOnboardingData.getUserExt().getOnboardingSubjects(), onboardingHelper.getSubjectsFromNameList(subjectsTextView.getLabels())) == true) {
                    return false;
                }
            }

            // Country
            if (userOnboardingData.getCountry().equals(selectedCountry) == false) {
                return false;
            }
            // Region
            if (userOnboardingData.getRegion() == null && (selectedRegion != null && selectedRegion.equals(OnboardingRegion.AllRegions))) {
                return true;
            }

            // A stored region that differs from the selection is a change: stored R1 with R2
            // selected returns false here.
            if (userOnboardingData.getRegion() != null) {
                if (userOnboardingData.getRegion().equals(selectedRegion) == false) {
                    return false;
                }
            }

            // The next three checks handle the AllRegions sentinel explicitly: stored AllRegions
            // with another selection is a change, a stored specific region with AllRegions
            // selected is a change, and AllRegions on both sides is unchanged.
            if (userOnboardingData.getRegion() != null) {
                if (userOnboardingData.getRegion().equals(OnboardingRegion.AllRegions) == true) {
                    if (selectedRegion.equals(OnboardingRegion.AllRegions) == false) {
                        return false;
                    }
                }
            }

            if (userOnboardingData.getRegion() != null) {
                if (userOnboardingData.getRegion().equals(OnboardingRegion.AllRegions) == false) {
                    if (selectedRegion.equals(OnboardingRegion.AllRegions) == true) {
                        return false;
                    }
                }
            }

            if (userOnboardingData.getRegion() != null) {
                if (userOnboardingData.getRegion().equals(OnboardingRegion.AllRegions) == true) {
                    if (selectedRegion.equals(OnboardingRegion.AllRegions) == true) {
                        return true;
                    }
                }
            }

            if (userOnboardingData.getRegion() != null && userOnboardingData.getRegion().equals(selectedRegion) == false) {
                return false;
            }
        }


        // Reached when the names match and, for completed onboarding, every compared field
        // matched, or when the stored region is null and anything but AllRegions is selected.
        return true;
    }

    /**
     * Order-sensitive comparison by id: stored [A, B] against selected [B, A] is different, as is
     * any length mismatch; two empty lists are equal.
     */
    private boolean stagesListAreDifferent(ArrayList<OnboardingStage> storedStages, ArrayList<OnboardingStage> selectedStages) {
        if (storedStages.size() != selectedStages.size()) {
            return true;
        }
        for (int i = 0; i < storedStages.size(); i++) {
            if (storedStages.get(i).getId().equals(selectedStages.get(i).getId()) == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same ordered id comparison as stagesListAreDifferent, applied to subjects.
     */
    private boolean subjectsListAreDifferent(ArrayList<OnboardingSubject> storedSubjects, ArrayList<OnboardingSubject> selectedSubjects) {
        if (storedSubjects.size() != selectedSubjects.size()) {
            return true;
        }
        for (int i = 0; i < storedSubjects.size(); i++) {
            if (storedSubjects.get(i).getId().equals(selectedSubjects.get(i).getId()) == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every field is required: non-empty name and surname, a role, a country, a region, and at
     * least one stage chip and one subject chip. For a country with regions a real region must be
     * picked, because selectCountry stores AllRegions only for countries without regions.
     */
    private boolean canSave() {
        if (editUserName.getText().toString().isEmpty()) {
            return false;
        }
        if (editUserSurname.getText().toString().isEmpty()) {
            return false;
        }

        if (selectedRole == null) {
            return false;
        }

        if (selectedCountry == null) {
            return false;
        }

        if (selectedRegion == null) {
            return false;
        }

        if (selectedCountry.hasAvailableRegions() == true) {
            if (selectedRegion == OnboardingRegion.AllRegions) {
                return false;
            }
        }

        if (stagesTextView.getLabels().size() == 0) {
            return false;
        }

        if (subjectsTextView.getLabels().size() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Builds the extended user data from the current selections and hands the update, together
     * with this fragment, to the login manager. The branch without a selected region uses the
     * country's first region.
     */
    private void save() {
        DialogHelper.hideDialogKeyboard(context, getDialog());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Helper.verifyInternetConnection(cm)) {
            // User extended
            final UserExt ext = new UserExt();
            ext.setRole(selectedRole.getRole());
            ext.setOnboardingStages(onboardingHelper.getStagesFromNameList(stagesTextView.getLabels()));
            ext.setOnboardingSubjects(onboardingHelper.getSubjectsFromNameList(subjectsTextView.getLabels()));

            SynchronizationUpdateUser updatedUser;
            if (selectedRegion != null){
                updatedUser = new SynchronizationUpdateUser(editUserName.getText().toString(), editUserSurname.getText().toString(), selectedCountry.getId(), selectedRegion.getId(), selectedCountry, selectedRegion, ext);
            }else{
                OnboardingRegion region = selectedCountry.getRegions().get(0);
                updatedUser = new SynchronizationUpdateUser(editUserName.getText().toString(), editUserSurname.getText().toString(), selectedCountry.getId(), region.getId(), selectedCountry, region, ext);
            }

            loginManager.updateUser(self, updatedUser);
        } else {
            new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.noInternetConnection));
        }
    }

    /**
     * After confirmation, reports RESULT_OK with an empty Intent to the target fragment under its
     * request code and closes; the dialog must have been shown with a target fragment set, since
     * the result is delivered by calling it directly.
     */
    private void logout() {
        DialogInterface.OnClickListener onDismissButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                UserProfileDlgFragment.this.dismiss();
            }
        };
        CustomAlertDialog alertDialog = new CustomAlertDialog(this, onDismissButtonClickListener);
        alertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.settings_logout_confirm));
    }

    /**
     * Re-reads plan and subscription from the login manager so the fields can be refreshed after a
     * license check. With an auto-renewing subscription the payment source row shows the platform
     * name and the date is titled as a renewal date; otherwise the row is hidden and the date is
     * titled as an end date.
     */
    private void updateLicenseInfo() {
        final Integer licensePlan = loginManager.getLicensePlan();
        final String licenseTypeString = getLicensePlanStringForLicenseType(licensePlan);
        editLicenseType.setText(licenseTypeString);


        String paymentSourceString = "";
        String licenseEndDateTitleString = "";

        if (loginManager.getCurrentSubscriptionInfo() != null && loginManager.getCurrentSubscriptionInfo().getAuto_renew() == true) {
            paymentSourceString = loginManager.getCurrentSubscriptionInfo().getCurrentSubscriptionPlatformName(context);
            licenseEndDateTitleString = context.getString(R.string.user_licensePaymentRenewDate);
            editLicensePaymentSource.setVisibility(View.VISIBLE);
        } else {
            licenseEndDateTitleString = context.getString(R.string.user_licenseEndDate);
            editLicensePaymentSource.setVisibility(View.GONE);
        }

        editLicenseEndDate.setHint(licenseEndDateTitleString);
        editLicenseEndDate.setText(getLicenseEndDateString());

        editLicensePaymentSource.setText(paymentSourceString);
    }

    /**
     * Formats the license end date in the device's date format, or today's date when there is
     * none.
     */
    private String getLicenseEndDateString() {
        final Date licenseEndDate = loginManager.getCurrentUserLicenseEndDate();
        final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        Calendar now = Calendar.getInstance();

        if (licenseEndDate != null) {
            return dateFormat.format(licenseEndDate);
        } else {
            return dateFormat.format(now.getTime());
        }
    }

    /**
     * Runs the manager's license check with a progress indicator, giving it this fragment; once it
     * finishes, the linked-account list is rebuilt.
     */
    private void validateLicense() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Boolean ok = Helper.verifyInternetConnection(cm);

        if (ok) {
            loginManager.checkUserLicenseForCurrentUserWithProgress(getActivity(), this, new Runnable() {
                @Override
                public void run() {
                    initializeSocialAccountsView();
                }
            });
        } else {
            new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.noInternetConnection));
        }
    }

    /**
     * Maps a plan id to its label: 7 gives the starter string, 1, 5, 6 and 8 the for-teachers
     * string, 3 the collaborate string and 4 the for-schools string. Null and any other id give an
     * empty string.
     */
    private String getLicensePlanStringForLicenseType(Integer licensePlanId) {
        String licensePlanString = "";
        if (licensePlanId == null) {
            return licensePlanString;
        }
        switch (licensePlanId) {
            case 7:
                licensePlanString = getString(R.string.additio_starter);
                break;
            case 1:
            case 5:
            case 6:
            case 8:
                licensePlanString = getString(R.string.additio_for_teachers);
                break;
            case 3:
                licensePlanString = getString(R.string.user_license_collaborate);
                break;
            case 4:
                licensePlanString = getString(R.string.user_license_additioForSchools);
                break;
        }

        return licensePlanString;
    }

    /**
     * Rebuilds the linked-account list from the manager: clears the old rows, then inflates one
     * row per account with its provider icon, name, email and a delete button. An empty list hides
     * the container and shows the placeholder text. It runs again after each link, unlink and
     * license check so the rows follow the manager's state.
     */
    private void initializeSocialAccountsView() {
        List<SocialAccount> userSocialAccounts = loginManager.getCurrentUserSocialAccount();
        llSocialAccounts.removeAllViewsInLayout();

        if (userSocialAccounts.size() > 0) {
            tvNoSocialAccounts.setVisibility(View.GONE);
            llSocialAccounts.setVisibility(View.VISIBLE);

            for (int i = 0; i < userSocialAccounts.size(); i++) {
                SocialAccount socialAccount = userSocialAccounts.get(i);
                // Inflated without a parent; the row is attached by addView at the end of the
                // loop.
                View socialAccountView = inflater.inflate(R.layout.social_account_item, null);

                ImageView iconMicrosoft = (ImageView) socialAccountView.findViewById(R.id.iv_social_account_icon_microsoft);
                ImageView iconGoogle = (ImageView) socialAccountView.findViewById(R.id.iv_social_account_icon_google);
                ImageView iconPOLP = (ImageView) socialAccountView.findViewById(R.id.iv_social_account_icon_polp);
                iconMicrosoft.setVisibility(View.GONE);
                iconGoogle.setVisibility(View.GONE);
                iconPOLP.setVisibility(View.GONE);

                // Account types: 0 Google, 1 Microsoft, 5 POLP
                if (socialAccount.getType() == 1) {
                    iconMicrosoft.setVisibility(View.VISIBLE);
                } else if (socialAccount.getType() == 0) {
                    iconGoogle.setVisibility(View.VISIBLE);
                } else if (socialAccount.getType() == 5) {
                    iconPOLP.setVisibility(View.VISIBLE);
                }

                TextView socialAccountNameTextView = (TextView) socialAccountView.findViewById(R.id.txt_social_account_name);
                TextView socialAccountEmailTextView = (TextView) socialAccountView.findViewById(R.id.txt_social_account_email);
                ViewGroup btnSocialAccountDelete = (ViewGroup) socialAccountView.findViewById(R.id.btn_social_account_delete);
                // The account rides on the button's tag, so the click handler acts on its own
                // row's account.
                btnSocialAccountDelete.setTag(socialAccount);
                btnSocialAccountDelete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final SocialAccount socialAccount = (SocialAccount) v.getTag();
                        DialogInterface.OnClickListener onDismissButtonClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // After unlinking, the list is redrawn; when
                                    // logoutCurrentUserForSocialAccount returns true for the
                                    // removed account, the target fragment gets RESULT_OK with no
                                    // data and the dialog closes.
                                    deleteSocialAccount(socialAccount, new Runnable() {
                                        @Override
                                        public void run() {
                                            initializeSocialAccountsView();

                                            if (loginManager.logoutCurrentUserForSocialAccount(socialAccount)) {
                                                Intent data = null;
                                                self.getTargetFragment().onActivityResult(self.getTargetRequestCode(), Activity.RESULT_OK, data);
                                                self.dismiss();
                                            }
                                        }
                                    });

                                }
                            }
                        };

                        CustomAlertDialog alertDialog = new CustomAlertDialog(self, onDismissButtonClickListener);
                        alertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.login_social_unbind_alert));
                    }
                });

                socialAccountNameTextView.setText(socialAccount.getName());
                // An email e is shown as <e>.
                socialAccountEmailTextView.setText(String.format("<%s>", socialAccount.getEmail()));

                llSocialAccounts.addView(socialAccountView);
            }
        } else {
            tvNoSocialAccounts.setVisibility(View.VISIBLE);
            llSocialAccounts.setVisibility(View.GONE);
        }
    }

    /**
     * Unlinking is delegated to the manager, which is given this fragment and the finishing
     * action.
     */
    private void deleteSocialAccount(SocialAccount socialAccount, final Runnable onFinishAction) {
        loginManager.unlinkUserWithSocialAccount(self, socialAccount, onFinishAction);
    }

    /**
     * Stores the reported size so a later license check can redraw the bar without listing again,
     * then draws it; the object list and filter type are not used here.
     */
    @Override
    public void didFinishLoadAllFilesFromBucket(List<S3ObjectSummary> objects, long folderSize, String filterAttachmentType) {
        s3FolderSize = folderSize;
        bindUserS3SpaceWithFolderSize(s3FolderSize);
    }

    /**
     * Percentage is size over limit times 100, truncated: 850 MB of a 1000 MB limit gives 85 and
     * an orange bar, while 799.9 MB gives 79.99, truncated to 79, so the bar stays green.
     */
    private void bindUserS3SpaceWithFolderSize(long folderSize) {
        double userSpaceLimit = loginManager.getCurrentUserMaxS3Space();
        double actualPercentage = (folderSize / userSpaceLimit) * 100;
        int progress = (int) actualPercentage;

        String s1 = File.humanReadableByteCount(folderSize, false);
        String s2 = File.humanReadableByteCount((long) userSpaceLimit, false);

        tvProgressBarNumberPercent.setText(s1 + "/" + s2);
        tvProgressBarPercent.setText(progress + "%");

        // Each colour gets a three-layer drawable whose ids are the ones ProgressBar looks up; the
        // progress layer is a ScaleDrawable that scales only horizontally from the left, so the
        // bar's level sets the filled width.
        ColorDrawable backgroundColor = new ColorDrawable(context.getResources().getColor(R.color.progress_background));

        ColorDrawable progressColorGreen = new ColorDrawable(context.getResources().getColor(R.color.rubric_green));
        Drawable dProgressGreen = new ScaleDrawable(progressColorGreen, Gravity.LEFT, (float) 1.0, -1);

        ColorDrawable progressColorOrange = new ColorDrawable(context.getResources().getColor(R.color.progress_orange));
        Drawable dProgressOrange = new ScaleDrawable(progressColorOrange, Gravity.LEFT, (float) 1.0, -1);

        ColorDrawable progressColorRed = new ColorDrawable(context.getResources().getColor(R.color.rubric_red));
        Drawable dProgressRed = new ScaleDrawable(progressColorRed, Gravity.LEFT, (float) 1.0, -1);

        LayerDrawable progressLayerGreen = new LayerDrawable(new Drawable[]{backgroundColor, backgroundColor, dProgressGreen});
        progressLayerGreen.setId(0, android.R.id.background);
        progressLayerGreen.setId(1, android.R.id.secondaryProgress);
        progressLayerGreen.setId(2, android.R.id.progress);

        LayerDrawable progressLayerOrange = new LayerDrawable(new Drawable[]{backgroundColor, backgroundColor, dProgressOrange});
        progressLayerOrange.setId(0, android.R.id.background);
        progressLayerOrange.setId(1, android.R.id.secondaryProgress);
        progressLayerOrange.setId(2, android.R.id.progress);

        LayerDrawable progressLayerRed = new LayerDrawable(new Drawable[]{backgroundColor, backgroundColor, dProgressRed});
        progressLayerRed.setId(0, android.R.id.background);
        progressLayerRed.setId(1, android.R.id.secondaryProgress);
        progressLayerRed.setId(2, android.R.id.progress);

        //If the user has occupied 80% or more of his maximum available space, it will be reported in orange,
        // if he reaches 90% it will be reported in red, below 80% in green.

        if (progress < 80) {
            progressBar.setProgressDrawable(progressLayerGreen);
        } else if (progress >= 80 && progress < 90) {
            progressBar.setProgressDrawable(progressLayerOrange);
        } else {
            progressBar.setProgressDrawable(progressLayerRed);
        }

        // The bar always spans 0 to 100; the storage row becomes visible only here, once a size is
        // known.
        progressBar.setMax(100);
        progressBar.setProgress(progress);

        llStorage.setVisibility(View.VISIBLE);
    }

    /**
     * Records whether the current session came from Google (social type 0), signs out the shared
     * Google client and launches its sign-in activity; the result arrives in onActivityResult as
     * request 138. Without Play Services a generic error is shown.
     */
    private void loginWithGoogle() {
        DialogHelper.hideDialogKeyboard(context, getDialog());

        userWasLoggedByGoogle = false;

        if (checkPlayServices()) {
            GoogleSignInClient client = SocialAccountManager.getInstance().getGoogleSignInClient();
            userWasLoggedByGoogle = (loginManager.isLoggedWithSocialAccount() == true && loginManager.getLoggedSocialAccountType() == 0);

            // Signing out first clears the client's cached account before the sign-in intent is
            // built.
            client.signOut();
            Intent signFromGoogleIntent = client.getSignInIntent();
            startActivityForResult(signFromGoogleIntent, 138);

        } else {
            new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
        }
    }

    /**
     * Any status other than SUCCESS, such as services that are missing, disabled or need an
     * update, counts as unavailable.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * For a non-null account the static IS_BUSY flag is raised while the manager links it; both
     * callbacks lower it, success also redrawing the list and failure ending a Google-based
     * session. An ApiException is only logged with its status code.
     */
    private void handleSignInGoogleResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount googleAccount = completedTask.getResult(ApiException.class);

            if (googleAccount != null) {
                LoginAndLicenseManager.IS_BUSY = true;

                loginManager.linkUserWithSoccialAccountGoogle(self, googleAccount, new Runnable() {
                    @Override
                    public void run() {
                        initializeSocialAccountsView();
                        LoginAndLicenseManager.IS_BUSY = false;
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        handleLogoutByGoogleSignInError();
                        LoginAndLicenseManager.IS_BUSY = false;
                    }
                });
            } else {
                handleLogoutByGoogleSignInError();
            }
        } catch (ApiException e) {
            Log.w(TAG_LOGIN_GOOGLE, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Acts only when the session came from Google: logs out, sends RESULT_OK with no data to the
     * target fragment and dismisses.
     */
    private void handleLogoutByGoogleSignInError() {
        if (userWasLoggedByGoogle) {
            loginManager.logoutCurrentUser();

            Intent data = null;
            self.getTargetFragment().onActivityResult(self.getTargetRequestCode(), Activity.RESULT_OK, data);
            self.dismiss();
        }
    }

    /**
     * Sign-in needs a browser package that MsalUtils can find, with or without custom tab support.
     * It records whether the session came from Microsoft (social type 1), removes cached accounts
     * through doSignOutMicrosoft and requests a token interactively with SCOPES; the outcome
     * arrives in the callback built by getAuthInteractiveCallback. Without such a package the
     * button is re-enabled and a generic error shown.
     */
    private void loginWithMicrosoft() {
        DialogHelper.hideDialogKeyboard(context, getDialog());

        userWasLoggedByMicrosoft = false;
        // A Chrome package must be installed to sign in with Microsoft.
        if (MsalUtils.getChromePackageWithCustomTabSupport(context.getApplicationContext()) != null
                || MsalUtils.getChromePackage(context.getApplicationContext()) != null) {
            userWasLoggedByMicrosoft = (loginManager.isLoggedWithSocialAccount() == true && loginManager.getLoggedSocialAccountType() == 1);

            doSignOutMicrosoft();

            AuthenticationCallback callback = getAuthInteractiveCallback();

            SocialAccountManager.getInstance().getPublicClientApplication().acquireToken(getActivity(), SCOPES, callback);
        } else {
            btnLoginMicrosoft.setEnabled(true);
            new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
        }
    }

    /**
     * All three outcomes re-enable the Microsoft button. Errors show a browser-specific message
     * for the chrome_not_installed and io_error codes and a generic one otherwise; errors and
     * cancellation both end a Microsoft-based session and clear IS_BUSY.
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                btnLoginMicrosoft.setEnabled(true);
                handleSignInMicrosoftResult(authenticationResult);
            }

            @Override
            public void onError(MsalException exception) {
                btnLoginMicrosoft.setEnabled(true);
                CustomAlertDialog alertDialog = new CustomAlertDialog(self, null);

                /* Failed to acquireToken */
                if (exception.getErrorCode().equals("chrome_not_installed") || exception.getErrorCode().equals("io_error")) {
                    alertDialog.showMessageDialog(context.getResources().getString(R.string.socialLogin_disabledChromeError));
                } else {
                    alertDialog.showMessageDialog(context.getResources().getString(R.string.socialLogin_error));
                }

                handleLogoutByMicrosoftSignInError();
                LoginAndLicenseManager.IS_BUSY = false;
            }

            @Override
            public void onCancel() {
                /* User canceled the authentication */
                btnLoginMicrosoft.setEnabled(true);
                handleLogoutByMicrosoftSignInError();
                LoginAndLicenseManager.IS_BUSY = false;
            }
        };
    }

    /**
     * Mirrors the Google flow: IS_BUSY stays raised while the manager links the account and each
     * outcome clears it, with only success redrawing the list. A null result just clears the flag.
     */
    private void handleSignInMicrosoftResult(AuthenticationResult authenticationResult) {
        if (authenticationResult != null) {
            LoginAndLicenseManager.IS_BUSY = true;

            loginManager.linkUserWithSocialAccountMicrosoft(self, authenticationResult, new Runnable() {
                @Override
                public void run() {
                    initializeSocialAccountsView();
                    LoginAndLicenseManager.IS_BUSY = false;
                }
            }, new Runnable() {
                @Override
                public void run() {
                    LoginAndLicenseManager.IS_BUSY = false;
                }
            });
        } else {
            LoginAndLicenseManager.IS_BUSY = false;
        }
    }

    /**
     * Same as the Google counterpart, gated on userWasLoggedByMicrosoft.
     */
    private void handleLogoutByMicrosoftSignInError() {
        if (userWasLoggedByMicrosoft) {
            loginManager.logoutCurrentUser();

            Intent data = null;
            self.getTargetFragment().onActivityResult(self.getTargetRequestCode(), Activity.RESULT_OK, data);
            self.dismiss();
        }
    }

    /**
     * Returns without removing anything while this dialog is showing; otherwise removes every
     * cached user from the shared PublicClientApplication. Client and index exceptions are printed
     * and swallowed, so the sign-in that follows still starts.
     */
    private void doSignOutMicrosoft() {
        // Skip signing out while the dialog is showing
        if (self != null && self.getDialog() != null) {

            if (self.getDialog().isShowing() == true) {
                return;

            }
        }

        PublicClientApplication application = SocialAccountManager.getInstance().getPublicClientApplication();

        try {
            List<User> users = application.getUsers();

            // A null user list leaves nothing to remove.
            if (users != null) {
                if (users.size() == 1) {
                    application.remove(users.get(0));
                } else {
                    for (int i = 0; i < users.size(); i++) {
                        application.remove(users.get(i));
                    }
                }
            }
        } catch (MsalClientException exception) {
            exception.printStackTrace();
        } catch (IndexOutOfBoundsException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sets up the role and country dropdowns, creates the two multi-chip selectors and adds them
     * to their containers, and wires the region dropdown for the device type; the region adapter
     * itself is filled later by selectCountry. The chip views must exist before loadOnboardingData
     * or canCancel read their labels.
     */
    private void initializeOnboardingChipsView() {
        // Selector types: 0 role, 1 stages, 2 subjects, 3 country, 4 region
        onboardingHelper.defineAutoCompleteSelector(roleSelector, null, 0, true);
        setSingleOptionSelectorBehaviour(roleSelector, 0);

        stagesTextView = onboardingHelper.createMultiChipSelector(tvStagesHint, null, ivClearStages, 1);
        stagesTextView.setTextColor(context.getResources().getColor(R.color.textcolor_medium_gray));
        stagesTextView.addTextChangedListener(onStagesTextChanged);
        rlStagesSelector.addView(stagesTextView);

        subjectsTextView = onboardingHelper.createMultiChipSelector(tvSubjectsHint, null, ivClearSubjects, 2);
        subjectsTextView.setTextColor(context.getResources().getColor(R.color.textcolor_medium_gray));
        subjectsTextView.addTextChangedListener(onSubjectsTextChanged);
        rlSubjectsSelector.addView(subjectsTextView);

        onboardingHelper.defineAutoCompleteSelector(countrySelector, null, 3, true);
        setSingleOptionSelectorBehaviour(countrySelector, 3);

        if (isTablet) {
            setSingleOptionSelectorBehaviour(regionSelectorTablet, 4);
        } else {
            setSingleOptionSelectorBehaviour(regionSelectorMobile, 4);
        }

        setArrowsBehaviour();
    }

    /**
     * Keeps the stage hint in step with the chips: with any text the clear icon shows and the hint
     * turns into the red label, and with none the icon hides and the black prompt returns.
     * afterTextChanged passes true to setShowHint when the text is non-empty.
     */
    private final TextWatcher onStagesTextChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                ivClearStages.setVisibility(View.VISIBLE);
                tvStagesHint.setText(context.getResources().getString(R.string.onboarding_stages));
                tvStagesHint.setTextColor(context.getResources().getColor(R.color.textcolor_red));
            } else {
                ivClearStages.setVisibility(View.GONE);
                tvStagesHint.setText(context.getResources().getString(R.string.onboarding_select_stage));
                tvStagesHint.setTextColor(context.getResources().getColor(R.color.additio_new_black));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean showHint = (s.length() == 0) ? true : false;
            setShowHint(!showHint, tvStagesHint);
        }
    };

    /**
     * Same behaviour for the subjects selector and its hint and clear icon.
     */
    private final TextWatcher onSubjectsTextChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                ivClearSubjects.setVisibility(View.VISIBLE);
                tvSubjectsHint.setText(context.getResources().getString(R.string.onboarding_subjects));
                tvSubjectsHint.setTextColor(context.getResources().getColor(R.color.textcolor_red));
            } else {
                ivClearSubjects.setVisibility(View.GONE);
                tvSubjectsHint.setText(context.getResources().getString(R.string.onboarding_select_subjects));
                tvSubjectsHint.setTextColor(context.getResources().getColor(R.color.additio_new_black));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean showHint = (s.length() == 0) ? true : false;
            setShowHint(!showHint, tvSubjectsHint);
        }
    };

    /**
     * Animates only a real visibility change: hiding slides the hint down by an eighth of its
     * height while fading it out, showing does the reverse, and other calls do nothing. The view
     * is VISIBLE while animating and ends VISIBLE or INVISIBLE, keeping its layout space. The
     * offset uses integer division, so a 40 px hint moves 5 px and a 7 px hint does not move.
     */
    private void setShowHint(final boolean show, final TypefaceTextView hintTextView) {
        final AnimatorSet animatorSet;
        if (hintTextView.getVisibility() == View.VISIBLE && !show) {
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(ObjectAnimator.ofFloat(hintTextView, "translationY", 0.0f, hintTextView.getHeight() / 8),
                    ObjectAnimator.ofFloat(hintTextView, "alpha", 1.0f, 0.0f));
        } else {
            if (hintTextView.getVisibility() != View.VISIBLE && show) {
                animatorSet = new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(hintTextView, "translationY", hintTextView.getHeight() / 8, 0.0f),
                        ObjectAnimator.ofFloat(hintTextView, "alpha", 0.0f, 1.0f));
            } else {
                animatorSet = null;
            }
        }
        if (animatorSet != null) {
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    hintTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    hintTextView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            });
            animatorSet.start();
        }
    }

    /**
     * Each arrow icon opens its selector's dropdown; both region arrows are wired whatever the
     * device type.
     */
    private void setArrowsBehaviour() {
        ivRoleSelectorArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roleSelector.showDropDown();
            }
        });

        ivStagesSelectorArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stagesTextView.showDropDown();
            }
        });

        ivSubjectsSelectorArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subjectsTextView.showDropDown();
            }
        });

        ivCountrySelectorArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countrySelector.showDropDown();
            }
        });

        ivRegionSelectorArrowTablet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regionSelectorTablet.showDropDown();
            }
        });

        ivRegionSelectorArrowMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regionSelectorMobile.showDropDown();
            }
        });

    }

    /**
     * Handles a pick in a single-choice dropdown: stores the chosen text and position in the
     * selector, updates the matching selected* field by type (0 role, 3 country, 4 region), then
     * locks the selector and hides the keyboard. The switch has no case for the chip types 1 and
     * 2.
     */
    private void setSingleOptionSelectorBehaviour(final FloatLabeledAutoCompleteTextView selector, final int type) {
        selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An out-of-range position is printed and ignored, and the rest of the handler
                // still runs.
                try {
                    selector.setSelection((String) selector.getAdapter().getItem(position), position);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                switch (type) {
                    case 0:
                        selectRole(position);
                        break;
                    case 3:
                        selectCountry(position);
                        break;
                    case 4:
                        selectRegion(position);
                        break;
                }

                selector.setEnable(false);
                hideKeyboard();
            }
        });
    }

    /**
     * Resolves the role from the adapter's text at position, so position must index the selector's
     * current adapter; then locks the selector.
     */
    private void selectRole(int position) {
        selectedRole = onboardingHelper.getRoleFromName((String) roleSelector.getAdapter().getItem(position));
        roleSelector.setEnable(false);
    }

    /**
     * Choosing a country resets the region. For a country with regions, selectedRegion becomes
     * null and the device's region selector is rebuilt and shown, so a region must be picked again
     * before canSave passes; otherwise the AllRegions sentinel is stored and the region row is
     * hidden and cleared.
     */
    private void selectCountry(int position) {
        selectedCountry = onboardingHelper.getCountryFromName((String) countrySelector.getAdapter().getItem(position));
        onboardingHelper.setSelectedCountry(selectedCountry);

        if (selectedCountry.hasAvailableRegions()) {

            selectedRegion = null;

            if (isTablet) {
                onboardingHelper.defineAutoCompleteSelector(regionSelectorTablet, null, 4, true);
                llRegionLayoutTablet.setVisibility(View.VISIBLE);
            } else {
                onboardingHelper.defineAutoCompleteSelector(regionSelectorMobile, null, 4, true);
                llRegionLayoutMobile.setVisibility(View.VISIBLE);
            }
        } else {
            selectedRegion = OnboardingRegion.AllRegions;

            if (isTablet) {
                llRegionLayoutTablet.setVisibility(View.GONE);
                regionSelectorTablet.setText("");
            } else {
                llRegionLayoutMobile.setVisibility(View.GONE);
                regionSelectorMobile.setText("");
            }
        }

        countrySelector.setEnable(false);
    }

    /**
     * Reads from the region selector matching isTablet, the same one selectCountry filled.
     */
    private void selectRegion(int position) {
        if (isTablet) {
            selectedRegion = onboardingHelper.getRegionFromName((String) regionSelectorTablet.getAdapter().getItem(position));
            regionSelectorTablet.setEnable(false);
        } else {
            selectedRegion = onboardingHelper.getRegionFromName((String) regionSelectorMobile.getAdapter().getItem(position));
            regionSelectorMobile.setEnable(false);
        }
    }

    /**
     * Replays stored answers through the paths a user would take, setting each text and running
     * the select method with the stored item's index. Country must come before region, because
     * selectCountry resets selectedRegion and builds the region adapter that selectRegion reads.
     * Expects the stored data to hold a UserExt and, when the country has regions, a region.
     */
    private void loadOnboardingData() {
        // Role
        roleSelector.setText(onboardingHelper.getNameFromRole(userOnboardingData.getUserExt().getRole()), false);
        selectRole(onboardingHelper.getIndexFromRole(userOnboardingData.getUserExt().getRole()));

        // Stages
        for (OnboardingStage stage : userOnboardingData.getUserExt().getOnboardingStages()) {
            stagesTextView.itemSelected(onboardingHelper.getIndexFromStage(stage));
        }
        // After the chips are marked selected, the helper redraws the selector and its clear icon.
        onboardingHelper.updateChipSelectorView(stagesTextView, ivClearStages, 1);

        // Subjects
        for (OnboardingSubject subject : userOnboardingData.getUserExt().getOnboardingSubjects()) {
            subjectsTextView.itemSelected(onboardingHelper.getIndexFromSubject(subject));
        }
        onboardingHelper.updateChipSelectorView(subjectsTextView, ivClearSubjects, 2);

        // Country
        countrySelector.setText(userOnboardingData.getCountry().getName(), false);
        selectCountry(onboardingHelper.getIndexFromCountry(userOnboardingData.getCountry()));

        // Region
        if (selectedCountry.hasAvailableRegions()) {
            if (isTablet) {
                regionSelectorTablet.setText(userOnboardingData.getRegion().getName(), false);
            } else {
                regionSelectorMobile.setText(userOnboardingData.getRegion().getName(), false);
            }

            selectRegion(onboardingHelper.getIndexFromRegion(userOnboardingData.getRegion()));
        }

    }

    /**
     * Hides the soft keyboard through the root view's window token; HIDE_NOT_ALWAYS leaves a
     * keyboard the user opened explicitly.
     */
    private void hideKeyboard() {
        final InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
