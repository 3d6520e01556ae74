/*
 * Shows the alerts that guard subscription features and decides whether the current user's plan
 * counts as a plus plan. The constructor keeps the context and the LoginAndLicenseManager
 * singleton. Each alert method builds a CustomAlertDialog on the given fragment, with a click
 * listener that either opens a renewal page or shows InviteSubscriptionDlgFragment.
 * isCurrentSubscriptionPlanPlus combines the license plan with the premium-purchase flag held by
 * the application object. A separate pair of methods reads and writes a stored version string in
 * the User preferences file.
 */
package com.melsavik.domain;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.InviteSubscriptionDlgFragment;

import java.util.Calendar;
import java.util.Date;

public class PremiumManager {
    private Context mContext;
    private LoginAndLicenseManager loginManager;


    public PremiumManager(Context context) {
        this.mContext = context;
        this.loginManager = LoginAndLicenseManager.getInstance();
    }

    /**
     * The first line of the message is the expired-license title, formatted with the license end
     * date in the device's short date format; it falls back to today's date when no end date is
     * known. The second line is the subtitle.
     */
    public void showCloudAlert(final Fragment fragment) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The neutral button opens the renewal page
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(fragment.getString(R.string.cloud_url)));
                    fragment.startActivity(intent);
                }
            }
        };
        Calendar expiredSubscriptionCal = Calendar.getInstance();
        Date licenseEndDate = loginManager.getCurrentUserLicenseEndDate();
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(fragment.getActivity());
        String expiredMsg = String.format("%s\n%s",
                fragment.getString(R.string.expiredLicense_title, licenseEndDate != null ? dateFormat.format(licenseEndDate) : dateFormat.format(expiredSubscriptionCal.getTime())),
                fragment.getString(R.string.expiredLicense_subtitle));
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(fragment, onClickListener);
        customAlertDialog.showWarningDialogCustom(fragment.getString(R.string.alert), expiredMsg, fragment.getString(R.string.settings_title_renew));
    }

    public void showResourcesAlert(final Fragment fragment) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the negative button acts here; the listener ignores every other button.
                if (which == DialogInterface.BUTTON_NEGATIVE && fragment != null) {
                        DialogFragment inviteSubscriptionDlgFragment = InviteSubscriptionDlgFragment.newInstance();
                        inviteSubscriptionDlgFragment.setShowsDialog(true);
                        // setRetainInstance(true) keeps this fragment instance across
                        // configuration changes such as rotation.
                        inviteSubscriptionDlgFragment.setRetainInstance(true);
                        inviteSubscriptionDlgFragment.show(fragment.getFragmentManager(), "inviteSubscriptionDlgFragment");
                }
            }

        };

        new CustomAlertDialog(fragment, onClickListener).showConfirmDialogCustom(
                fragment.getString(R.string.alert),
                fragment.getString(R.string.feature_not_available),
                fragment.getString(R.string.OK),
                fragment.getString(R.string.subscription_moreInfo_button));

    }

    /**
     * Shows the same strings and listener behaviour as showResourcesAlert.
     */
    public void showFeatureAvailableForSubscription(final Fragment fragment) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE && fragment != null) {
                        DialogFragment inviteSubscriptionDlgFragment = InviteSubscriptionDlgFragment.newInstance();
                        inviteSubscriptionDlgFragment.setShowsDialog(true);
                        inviteSubscriptionDlgFragment.setRetainInstance(true);
                        inviteSubscriptionDlgFragment.show(fragment.getFragmentManager(), "inviteSubscriptionDlgFragment");
                    }
                }
        };

        new CustomAlertDialog(fragment, onClickListener).showConfirmDialogCustom(
                fragment.getString(R.string.alert),
                fragment.getString(R.string.feature_not_available),
                fragment.getString(R.string.OK),
                fragment.getString(R.string.subscription_moreInfo_button));

    }

    /**
     * Returns 1.0 when no version has ever been stored.
     */
    public String getVersionWhenPremium(Context context) {
        SharedPreferences userSharedPref = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        return userSharedPref.getString(Constants.PREFS_VERSION_WHEN_PREMIUM, "1.0");
    }

    public void setVersionWhenPremium(Context context, String version) {
        SharedPreferences userSharedPref = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        // commit writes synchronously, and its boolean result is ignored.
        userSharedPref.edit().putString(Constants.PREFS_VERSION_WHEN_PREMIUM, version).commit();
    }

    public Boolean isCurrentSubscriptionPlanPlus() {
        Integer licensePlan = loginManager.getLicensePlan();
        // An unknown plan counts as plus, so null returns true before any other check.
        if(licensePlan == null){
            return true;
        }

        // Plans 1, 3, 4, 5, 6 and 8 count as plus; for example, plan 2 gives false here.
        Boolean planPlus = (licensePlan == 1 ||
                licensePlan == 5
                || licensePlan == 3
                || licensePlan == 4
                || licensePlan == 8
                || licensePlan == 6);

        // A premium purchase counts only while no user is logged in. Plan 2 with a purchase
        // returns true when logged out and false when logged in. The application context must be
        // an AppCommons, or the cast throws.
        Boolean isPremium = ((AppCommons)mContext.getApplicationContext()).getIsPremiumPurchased() && !loginManager.userIsLogged();
        return isPremium || planPlus;
    }
}
