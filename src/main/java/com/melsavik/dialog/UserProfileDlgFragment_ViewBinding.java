/*
 * Connects the views of an inflated user profile layout to the fields of a UserProfileDlgFragment
 * and later releases them. The constructor looks up each view in source by id and assigns it
 * directly to the target's field, so those fields cannot be private to the fragment. unbind clears
 * the same 37 fields and forgets the target. It must be constructed once the layout exists and
 * unbound at most once, because a second unbind throws.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledAutoCompleteTextView;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;

public class UserProfileDlgFragment_ViewBinding implements Unbinder {
    /**
     * Held only between construction and unbind; null afterwards marks the bindings as cleared.
     */
    private UserProfileDlgFragment target;

    public UserProfileDlgFragment_ViewBinding(UserProfileDlgFragment target, View source) {
        // Stored first so unbind can later reach the same fragment.
        this.target = target;

        // Each lookup is required: if an id is missing from source or the view is of another
        // class, the call fails, and the quoted text names the field in that error. Every id
        // listed here must therefore exist in the inflated layout.
        target.txtActions = Utils.findRequiredViewAsType(source, R.id.txt_actions, "field 'txtActions'", TypefaceTextView.class);
        target.txtCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'txtCancel'", TypefaceTextView.class);
        target.txtSave = Utils.findRequiredViewAsType(source, R.id.txt_save, "field 'txtSave'", TypefaceTextView.class);
        target.editUserEmail = Utils.findRequiredViewAsType(source, R.id.edit_user_email, "field 'editUserEmail'", FloatLabeledEditText.class);
        target.editUserName = Utils.findRequiredViewAsType(source, R.id.edit_user_name, "field 'editUserName'", FloatLabeledEditText.class);
        target.editUserSurname = Utils.findRequiredViewAsType(source, R.id.edit_user_surname, "field 'editUserSurname'", FloatLabeledEditText.class);
        // The role selector comes with its arrow. The stages and subjects selectors each add a
        // hint, a container, a clear icon and an arrow.
        target.roleSelector = Utils.findRequiredViewAsType(source, R.id.actv_role, "field 'roleSelector'", FloatLabeledAutoCompleteTextView.class);
        target.ivRoleSelectorArrow = Utils.findRequiredViewAsType(source, R.id.iv_role_selector_arrow, "field 'ivRoleSelectorArrow'", ImageView.class);
        target.tvStagesHint = Utils.findRequiredViewAsType(source, R.id.tv_stages_hint, "field 'tvStagesHint'", TypefaceTextView.class);
        target.rlStagesSelector = Utils.findRequiredViewAsType(source, R.id.rl_onboarding_selector_stages, "field 'rlStagesSelector'", RelativeLayout.class);
        target.ivClearStages = Utils.findRequiredViewAsType(source, R.id.iv_stages_selector_clean, "field 'ivClearStages'", ImageView.class);
        target.ivStagesSelectorArrow = Utils.findRequiredViewAsType(source, R.id.iv_stages_selector_arrow, "field 'ivStagesSelectorArrow'", ImageView.class);
        target.tvSubjectsHint = Utils.findRequiredViewAsType(source, R.id.tv_subjects_hint, "field 'tvSubjectsHint'", TypefaceTextView.class);
        target.rlSubjectsSelector = Utils.findRequiredViewAsType(source, R.id.rl_onboarding_selector_subjects, "field 'rlSubjectsSelector'", RelativeLayout.class);
        target.ivClearSubjects = Utils.findRequiredViewAsType(source, R.id.iv_subjects_selector_clean, "field 'ivClearSubjects'", ImageView.class);
        target.ivSubjectsSelectorArrow = Utils.findRequiredViewAsType(source, R.id.iv_subjects_selector_arrow, "field 'ivSubjectsSelectorArrow'", ImageView.class);
        // Both the tablet and the mobile region rows are bound here, so the layout has to contain
        // both sets of ids.
        target.countrySelector = Utils.findRequiredViewAsType(source, R.id.actv_country, "field 'countrySelector'", FloatLabeledAutoCompleteTextView.class);
        target.ivCountrySelectorArrow = Utils.findRequiredViewAsType(source, R.id.iv_country_selector_arrow, "field 'ivCountrySelectorArrow'", ImageView.class);
        target.llRegionLayoutTablet = Utils.findRequiredViewAsType(source, R.id.ll_user_profile_region_layout_tablet, "field 'llRegionLayoutTablet'", LinearLayout.class);
        target.regionSelectorTablet = Utils.findRequiredViewAsType(source, R.id.actv_region_tablet, "field 'regionSelectorTablet'", FloatLabeledAutoCompleteTextView.class);
        target.ivRegionSelectorArrowTablet = Utils.findRequiredViewAsType(source, R.id.iv_region_selector_tablet_arrow, "field 'ivRegionSelectorArrowTablet'", ImageView.class);
        target.llRegionLayoutMobile = Utils.findRequiredViewAsType(source, R.id.ll_user_profile_region_layout_mobile, "field 'llRegionLayoutMobile'", LinearLayout.class);
        target.regionSelectorMobile = Utils.findRequiredViewAsType(source, R.id.actv_region_mobile, "field 'regionSelectorMobile'", FloatLabeledAutoCompleteTextView.class);
        target.ivRegionSelectorArrowMobile = Utils.findRequiredViewAsType(source, R.id.iv_region_selector_mobile_arrow, "field 'ivRegionSelectorArrowMobile'", ImageView.class);
        // The social login container, the linked accounts list and the empty-accounts text are
        // bound as plain Android layout and text classes rather than the custom ones.
        target.llSocialLogins = Utils.findRequiredViewAsType(source, R.id.ll_social_logins, "field 'llSocialLogins'", LinearLayout.class);
        target.llSocialAccounts = Utils.findRequiredViewAsType(source, R.id.ll_social_accounts, "field 'llSocialAccounts'", LinearLayout.class);
        target.tvNoSocialAccounts = Utils.findRequiredViewAsType(source, R.id.txt_no_social_accounts, "field 'tvNoSocialAccounts'", TextView.class);
        // The two sign-in buttons are bound as plain View with no class check, so any view type
        // with those ids is accepted.
        target.btnLoginGoogle = Utils.findRequiredView(source, R.id.btn_login_google, "field 'btnLoginGoogle'");
        target.btnLoginMicrosoft = Utils.findRequiredView(source, R.id.btn_login_microsoft, "field 'btnLoginMicrosoft'");
        // License type, end date and payment source use the same FloatLabeledEditText class as the
        // name and email fields.
        target.editLicenseType = Utils.findRequiredViewAsType(source, R.id.edit_license_type, "field 'editLicenseType'", FloatLabeledEditText.class);
        target.editLicenseEndDate = Utils.findRequiredViewAsType(source, R.id.edit_license_end_date, "field 'editLicenseEndDate'", FloatLabeledEditText.class);
        target.editLicensePaymentSource = Utils.findRequiredViewAsType(source, R.id.edit_license_payment_source, "field 'editLicensePaymentSource'", FloatLabeledEditText.class);
        target.btnAdditioForTeachers = Utils.findRequiredViewAsType(source, R.id.btn_additio_for_teachers, "field 'btnAdditioForTeachers'", TypefaceTextView.class);
        // The storage section binds a container, a ProgressBar and two TypefaceTextView labels.
        // Lookups run in this order, so the first missing id stops the fields after it from being
        // assigned, while the fields before it stay set.
        target.llStorage = Utils.findRequiredViewAsType(source, R.id.layout_storage, "field 'llStorage'", LinearLayout.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_transfer, "field 'progressBar'", ProgressBar.class);
        target.tvProgressBarNumberPercent = Utils.findRequiredViewAsType(source, R.id.txt_progress_bar_number_percent, "field 'tvProgressBarNumberPercent'", TypefaceTextView.class);
        target.tvProgressBarPercent = Utils.findRequiredViewAsType(source, R.id.txt_progress_bar_percent, "field 'tvProgressBarPercent'", TypefaceTextView.class);
    }

    @Override
    public void unbind() {
        // The target is copied to a local and the field is cleared before the views are released,
        // so a repeated call hits the guard and throws instead of nulling the fields twice.
        UserProfileDlgFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Setting each view field to null drops the fragment's references to the view hierarchy,
        // so after this the fragment must not use any of these fields until they are bound again.
        target.txtActions = null;
        target.txtCancel = null;
        target.txtSave = null;
        target.editUserEmail = null;
        target.editUserName = null;
        target.editUserSurname = null;
        target.roleSelector = null;
        target.ivRoleSelectorArrow = null;
        target.tvStagesHint = null;
        target.rlStagesSelector = null;
        target.ivClearStages = null;
        target.ivStagesSelectorArrow = null;
        target.tvSubjectsHint = null;
        target.rlSubjectsSelector = null;
        target.ivClearSubjects = null;
        target.ivSubjectsSelectorArrow = null;
        target.countrySelector = null;
        target.ivCountrySelectorArrow = null;
        target.llRegionLayoutTablet = null;
        target.regionSelectorTablet = null;
        target.ivRegionSelectorArrowTablet = null;
        target.llRegionLayoutMobile = null;
        target.regionSelectorMobile = null;
        target.ivRegionSelectorArrowMobile = null;
        target.llSocialLogins = null;
        target.llSocialAccounts = null;
        target.tvNoSocialAccounts = null;
        target.btnLoginGoogle = null;
        target.btnLoginMicrosoft = null;
        target.editLicenseType = null;
        target.editLicenseEndDate = null;
        target.editLicensePaymentSource = null;
        target.btnAdditioForTeachers = null;
        target.llStorage = null;
        target.progressBar = null;
        target.tvProgressBarNumberPercent = null;
        target.tvProgressBarPercent = null;
    }
}
