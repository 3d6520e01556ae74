package com.melsavik.domain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.fragment.app.DialogFragment;
import com.melsavik.additio.CustomFragmentActivity;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.UserProfileDlgFragment;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.helper.UserStatistics;
import com.melsavik.helper.onboarding.OnboardingData;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.File;
import com.melsavik.model.Group;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.Note;
import com.melsavik.model.Rubric;
import com.melsavik.model.School;
import com.melsavik.model.Student;
import com.melsavik.model.Tab;
import com.melsavik.model.User;
import com.melsavik.synchronization.LicenseBodyData;
import com.melsavik.synchronization.SchoolIntegration;
import com.melsavik.synchronization.SocialAccount;
import com.melsavik.synchronization.SubscriptionCoupon;
import com.melsavik.synchronization.SubscriptionInfo;
import com.melsavik.synchronization.Synchronization;
import com.melsavik.synchronization.SynchronizationDevice;
import com.melsavik.synchronization.SynchronizationManager;
import com.melsavik.synchronization.SynchronizationUpdateUser;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.microsoft.identity.client.AuthenticationResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;

/**
 * Handles login, signup, license checks and device registration, keeping the results in
 * SharedPreferences (mPrefs) and as AccountManager user data. mContext must be able to reach the
 * application, because several methods cast getApplicationContext() to AppCommons.
 */
public class LoginAndLicenseManager implements Serializable {

    private SharedPreferences mPrefs;
    private AccountManager mAccountManager;

    private Context mContext;

    public interface RestCallback<T> {
        void onTaskCompleted(T data);
    }

    /**
     * Sends local entity counts and the usage counter to the server. The counter is reset and
     * serverCallback runs only if getPremiumPostingData returns without throwing. If the post
     * fails, appUsage keeps its value and is reported on the next attempt.
     */
    public void registerDeviceForPremiumUsers(Synchronization serverAdapter, Callable<Void> serverCallback) throws RetrofitError, Exception {

        String appVersion = "";

        try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (java.lang.Exception ignore) {

        }

        String defaultDeviceName = "";

        if (android.os.Build.MANUFACTURER != null && android.os.Build.MODEL != null) {
            // Capitalises the first letter of the manufacturer and lowercases the rest, so
            // "samsung" with model "SM-G991B" becomes "Samsung SM-G991B". substring(0, 1) assumes
            // the manufacturer is not an empty string.
            defaultDeviceName = String.format("%s %s", android.os.Build.MANUFACTURER.substring(0, 1).toUpperCase(Locale.getDefault()) + android.os.Build.MANUFACTURER.substring(1).toLowerCase(Locale.getDefault()), android.os.Build.MODEL);
        }

        // The same platform code is used in registerDeviceForLoggedUsers and
        // getSynchronizationDevice, so keep the three values matching.
        Integer device_platform = 2;

        String pushToken = mPrefs.getString("pushToken", "");

        // This Boolean is unboxed in setPremium(premium ? 1 : 0), so a null here throws before
        // anything is posted.
        Boolean premium = ((AppCommons)mContext.getApplicationContext()).getIsPremiumPurchased();

        LicenseBodyData licenseBodyData = new LicenseBodyData(getIdentiferForVendor(), mPrefs.getString("pushToken", ""));

        // Get the count of some objects that may change  while the app is closed
        DaoSession daoSession = ((AppCommons)mContext.getApplicationContext()).getDaoSession();

        int countGroups = Group.getGroupCount(daoSession, false, false);
        licenseBodyData.setNumberOfGroups(countGroups);

        int countGroupLessons = GroupLessons.getGroupLessonsCount(daoSession, false, false);
        licenseBodyData.setNumberOfGroupLessons(countGroupLessons);

        int countTabs = Tab.getTabCount(daoSession, false, false);
        licenseBodyData.setNumberOfTabs(countTabs);

        int countStudents = Student.getStudentCount(daoSession, false, false);
        licenseBodyData.setNumberOfStudents(countStudents);

        licenseBodyData.setNumberOfFiles(File.getEntityCount(daoSession, new File()));

        licenseBodyData.setNumberOfRubrics(Rubric.getEntityCount(daoSession, new Rubric()));

        int countEvents = Event.getEventCount(daoSession, false, false);
        licenseBodyData.setNumberOfEvents(countEvents);

        int countCalculatedColumns = ColumnConfig.getCalculatedColumnConfigCount(daoSession, false, false);
        licenseBodyData.setNumberOfCalcColumnConfigs(countCalculatedColumns);

        // The two note counts differ only in the first flag. true gives the diary-note count sent
        // below.
        int countNotes = Note.getNoteCount(daoSession, false, false, false);
        licenseBodyData.setNumberOfNotes(countNotes);

        int countDiaryNotes = Note.getNoteCount(daoSession, true, false, false);
        licenseBodyData.setNumberOfDiaryNotes(countDiaryNotes);

        int countAttendance = Tab.getAttendanceColumnsCount(daoSession);
        licenseBodyData.setNumberOfAttendance(countAttendance);

        licenseBodyData.setDeviceName(defaultDeviceName);
        licenseBodyData.setVersion(appVersion);
        licenseBodyData.setPlatform(device_platform);
        licenseBodyData.setPremium(premium ? 1 : 0);
        licenseBodyData.setAppUsage(mPrefs.getInt("appUsage", 0));

        // Register the device in the server
        serverAdapter.getPremiumPostingData(licenseBodyData);

        // Resets the counter only after the post has succeeded, so usage is counted from zero
        // after each report the server accepts.
        mPrefs.edit().putInt("appUsage", 0).commit();

        if (serverCallback != null) {
            serverCallback.call();
        }
    }

    /**
     * Does nothing, and throws nothing, when there is no connection. Only the overload that takes
     * an adapter actually contacts the server.
     */
    public void registerDeviceForLoggedUsers() throws RetrofitError, Exception {

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Helper.verifyInternetConnection(connectivityManager)) {

            SynchronizationManager synchronizationManager = new SynchronizationManager();

            registerDeviceForLoggedUsers(synchronizationManager.getServiceCrossplatform(mContext));
        }
    }

    /**
     * Unlike the premium registration, this sends no entity counts or usage value, but it still
     * resets appUsage once the server returns a user.
     */
    public void registerDeviceForLoggedUsers(Synchronization serverAdapter) throws RetrofitError, Exception {

        String appVersion = "";

        try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (java.lang.Exception ignore) {

        }

        String defaultDeviceName = "";

        if (android.os.Build.MANUFACTURER != null && android.os.Build.MODEL != null) {
            defaultDeviceName = String.format("%s %s", android.os.Build.MANUFACTURER.substring(0, 1).toUpperCase(Locale.getDefault()) + android.os.Build.MANUFACTURER.substring(1).toLowerCase(Locale.getDefault()), android.os.Build.MODEL);
        }

        Integer device_platform = 2;

        String pushToken = mPrefs.getString("pushToken", "");

        Boolean premium = ((AppCommons)mContext.getApplicationContext()).getIsPremiumPurchased();

        LicenseBodyData licenseBodyData = new LicenseBodyData(getIdentiferForVendor(), mPrefs.getString("pushToken", ""));

        DaoSession daoSession = ((AppCommons)mContext.getApplicationContext()).getDaoSession();

        licenseBodyData.setDeviceName(defaultDeviceName);
        licenseBodyData.setVersion(appVersion);
        licenseBodyData.setPlatform(device_platform);
        licenseBodyData.setPremium(premium ? 1 : 0);

        // Register the device in the server
        User user = serverAdapter.registerDeviceForLoggedUsers(licenseBodyData);

        // Copies the user into prefs before resetting appUsage. A null user throws at this point
        // and leaves the counter unchanged.
        updateUserPrefsWithData(user);
        mPrefs.edit().putInt("appUsage", 0).commit();
    }

    /**
     * Mirrors the server user into prefs, committing each key separately and synchronously.
     * Optional school, location, password, social and subscription keys are removed when absent,
     * so values from an earlier account do not survive. Featured-image end date, GDPR date and
     * administrator are only written when present and are never removed here. getCreatedAt() must
     * be non-null.
     */
    private void updateUserPrefsWithData(User user) {

        mPrefs.edit().putString("userLoggedId", user.getGuid()).commit();

        mPrefs.edit().putString("userLoggedName", user.getName()).commit();

        mPrefs.edit().putString("userLoggedSurname", user.getSurname()).commit();

        mPrefs.edit().putString("UserEmail", user.getEmail()).commit();

        mPrefs.edit().putString("userFeaturedImage", user.getFeaturedImage()).commit();

        mPrefs.edit().putLong("userLoggedCreatedAt", user.getCreatedAt().getTime()).commit();

        if (user.getFeaturedImageEndDate() != null) {
            mPrefs.edit().putLong("userFeaturedImageEndDate", user.getFeaturedImageEndDate().getTime()).commit();
        }

        if (user.getGdprAcceptedDate() != null) {
            mPrefs.edit().putLong("userLoggedGPDRAccepted", user.getGdprAcceptedDate().getTime()).commit();
        }

        if (user.getAdministrator() != null) {
            mPrefs.edit().putInt("userCenterAdministrator", user.getAdministrator()).commit();
        }

        Integer schoolId = user.getSchoolId();
        if (schoolId != null) {

            mPrefs.edit().putInt("schoolId", schoolId).commit();

            School school = user.getSchool();
            // When schoolId is present but the school object is null, schoolType, partnerId and
            // the integration keys keep whatever was stored before.
            if(school != null){
                Integer schoolType = school.getType();
                mPrefs.edit().putInt("schoolType", schoolType).commit();
                Integer partnerId = school.getPartnerId();
                if(partnerId != null){
                    mPrefs.edit().putInt("partnerId", partnerId).commit();
                }
                else{
                    mPrefs.edit().remove("partnerId").commit();
                }
                // Because of this second write, the value left under "schoolType" is always the
                // product type. The write from getType() above is overwritten. Both are unboxed,
                // so a null throws.
                schoolType = school.getProductType();
                mPrefs.edit().putInt("schoolType", schoolType).commit();

                // Keep the first integration config of each type (1: Educamos, 2: POLP)
                if (school.getSchoolIntegrations() != null && school.getSchoolIntegrations().size() > 0) {
                    boolean pgPostEnable = false;
                    boolean polpPostEnable = false;
                    String pgPostToken = null;
                    String polpPostToken = null;
                    // The loop stops once both types are found, and only the first entry of each
                    // type is used. For types [2, 1, 2], POLP takes index 0, Educamos takes index
                    // 1, and index 2 is never read.
                    for (int i=0; i<school.getSchoolIntegrations().size() && (!pgPostEnable || !polpPostEnable); i++) {
                        SchoolIntegration schoolIntegration = (SchoolIntegration) school.getSchoolIntegrations().get(i);
                        if (!pgPostEnable && schoolIntegration.getType() == 1) {
                            pgPostToken = schoolIntegration.getConfig();
                            pgPostEnable = true;
                        }
                        else if (!polpPostEnable && schoolIntegration.getType() == 2) {
                            polpPostToken = schoolIntegration.getConfig();
                            polpPostEnable = true;
                        }
                    }
                    if (pgPostEnable) {
                        mPrefs.edit().putBoolean("educamosIntegrationEnabled", true).commit();
                    }
                    else {
                        mPrefs.edit().remove("educamosIntegrationEnabled").commit();
                    }
                    // An integration can be enabled while its config is removed, if the first
                    // matching entry has a null config.
                    if (pgPostToken != null) {
                        mPrefs.edit().putString("educamosIntegrationConfig", pgPostToken).commit();
                    }
                    else {
                        mPrefs.edit().remove("educamosIntegrationConfig").commit();
                    }
                    if (polpPostEnable) {
                        mPrefs.edit().putBoolean("polpIntegrationEnabled", true).commit();
                    }
                    else {
                        mPrefs.edit().remove("polpIntegrationEnabled").commit();
                    }
                    if (polpPostToken != null) {
                        mPrefs.edit().putString("polpIntegrationConfig", polpPostToken).commit();
                    }
                    else {
                        mPrefs.edit().remove("polpIntegrationConfig").commit();
                    }
                }
                else {
                    mPrefs.edit().remove("educamosIntegrationEnabled").commit();
                    mPrefs.edit().remove("educamosIntegrationConfig").commit();
                    mPrefs.edit().remove("polpIntegrationEnabled").commit();
                    mPrefs.edit().remove("polpIntegrationConfig").commit();
                }
            }
        }
        else {
            mPrefs.edit().remove("schoolId").commit();
            mPrefs.edit().remove("schoolType").commit();
            mPrefs.edit().remove("partnerId").commit();
            mPrefs.edit().remove("schoolType").commit();
            mPrefs.edit().remove("educamosIntegrationEnabled").commit();
            mPrefs.edit().remove("educamosIntegrationConfig").commit();
            mPrefs.edit().remove("polpIntegrationEnabled").commit();
            mPrefs.edit().remove("polpIntegrationConfig").commit();
        }

        Integer schoolLocationId = user.getSchoolLocationId();
        if (schoolLocationId != null) {
            mPrefs.edit().putInt("schoolLocationId", schoolLocationId).commit();
        }
        else {
            mPrefs.edit().remove("schoolLocationId").commit();
        }

        Boolean forceChangePassword = user.getForceChangePassword();
        if (forceChangePassword != null) {
            mPrefs.edit().putBoolean("forceChangePassword", forceChangePassword).commit();
        }
        else {
            mPrefs.edit().remove("forceChangePassword").commit();
        }

        List<SocialAccount> socialAccounts = user.getSocialAccounts();
        if (socialAccounts != null && socialAccounts.size() > 0) {
            Gson gson = ShareStructureHelper.gson;

            new TypeToken<Map<String, Object>>() {}.getType();
            String socialAccountString = gson.toJson(socialAccounts);

            mPrefs.edit().putString("socialAccounts", socialAccountString).commit();
        }
        else {
            mPrefs.edit().remove("socialAccounts").commit();
        }

        List<SubscriptionInfo> subscriptions = user.getSubscriptions();
        if (subscriptions != null && subscriptions.size() > 0) {

            Gson gson = ShareStructureHelper.gson;

            String jsonValue = gson.toJson(subscriptions);

            // Round-trips the list through JSON so each element is rebuilt as a new
            // SubscriptionInfo. Only entries with product 0 are kept as candidates.
            List<Object> tmp = gson.fromJson(jsonValue, List.class);

            SubscriptionInfo activeSubscription = null;
            List<SubscriptionInfo> subscriptionsTmp = new ArrayList<>();
            if (tmp != null) {
                for (Object subscriptionObject : tmp) {
                    SubscriptionInfo subscriptionInfo = gson.fromJson(gson.toJson(subscriptionObject), SubscriptionInfo.class);

                    if (subscriptionInfo.getProduct() == 0) {
                        subscriptionsTmp.add(subscriptionInfo);
                    }
                }

                // Highest plan priority first, then highest status priority
                Collections.sort(subscriptionsTmp, new Comparator<SubscriptionInfo>() {

                    @Override
                    public int compare(SubscriptionInfo o1, SubscriptionInfo o2)
                    {
                        int plan = o2.getPlanPriority() - o1.getPlanPriority();
                        int status = o2.getStatusPriority() - o1.getStatusPriority();
                        if (plan != 0) {
                            return plan;
                        }
                        else if (status != 0) {
                            return status;
                        }
                        else {
                            if (o2.getEnd_date() == null) {
                                return -1;
                            }
                            else {
                                return 1;
                            }
                        }
                    }
                });

                // The first element after sorting becomes the stored subscription. If no product-0
                // entry exists, "userSubscription" is removed below.
                if (subscriptionsTmp.size() > 0) {
                    activeSubscription = subscriptionsTmp.get(0);
                }
            }

            if (activeSubscription != null) {
                String subscriptionJson = gson.toJson(activeSubscription);
                mPrefs.edit().putString("userSubscription", subscriptionJson).commit();
            }
            else {
                mPrefs.edit().remove("userSubscription").commit();
            }
        }
        else {
            mPrefs.edit().remove("userSubscription").commit();
        }
    }

    /**
     * Counts whole days, truncated toward zero, using 86,400,000 ms per day (this fits in an int).
     * 36 hours gives 1, and -36 hours gives -1. The result is negative when date2 is before date1.
     */
    private int daysBetween(Date date1, Date date2) {
        return (int) (((date2.getTime() - date1.getTime()) / (1000 * 60 * 60 * 24)));
    }

    /**
     * When checkIfUserCanNotRemindMore() is true, only "check now" is offered, on the neutral
     * button. Otherwise the negative button checks now and the positive button postpones.
     */
    private void showAlertCanNotCheckLicense(final Activity activity) {

        if (checkIfUserCanNotRemindMore()) {

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_NEUTRAL:

                            // Check now button
                            checkUserLicenseForCurrentUserWithProgress(activity, null, null);

                            break;
                        default:
                            break;
                    }
                }
            };

            CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, onClickListener);

            customAlertDialog.showWarningDialogCustom(
                    activity.getString(R.string.canNotCheckLicense_title),
                    activity.getString(R.string.canNotCheckLicense_subtitle), activity.getString(R.string.canNotCheckLicense_checkNow), false);
        }
        else {

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:

                            // Check now button
                            checkUserLicenseForCurrentUserWithProgress(activity, null, null);

                            break;
                        case DialogInterface.BUTTON_POSITIVE:

                            Date now = new Date();

                            // The first-time stamp is written only once. setAccountUserData clears
                            // "checkLicenseRemindDate" but not this key, so the remind-later
                            // message appears a single time.
                            Date checkDateFirstTime = getLastCheckLicenseRemindFirstTimeDate();

                            boolean showMsg = false;
                            if (checkDateFirstTime == null) {

                                showMsg = true;

                                mPrefs.edit().putLong("checkLicenseRemindDateFirstTime", now.getTime()).commit();
                            }

                            // Refreshed on every postpone, so it always holds the most recent
                            // reminder date.
                            mPrefs.edit().putLong("checkLicenseRemindDate", now.getTime()).commit();

                            if (showMsg) {
                                CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);
                                customAlertDialog.showMessageDialog(activity.getString(R.string.canNotCheckLicense_remindMeLater_message));
                            }
                            break;
                    }
                }
            };

            CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, onClickListener);

            customAlertDialog.showConfirmDialogCustom(
                    activity.getString(R.string.canNotCheckLicense_title),
                    activity.getString(R.string.canNotCheckLicense_subtitle),
                    activity.getString(R.string.canNotCheckLicense_remindMeLater),
                    activity.getString(R.string.canNotCheckLicense_checkNow), false);
        }
    }

    /**
     * Stores every value as a string in AccountManager. String.format("%d", null) gives the text
     * "null", so null numbers are stored as "null", not as a missing key.
     */
    private void setAccountUserData(Account account, Integer licensePlan, Date licenseEndDate,
                                    Integer defaultSubscriptionCount, Integer defaultPremiumPlan,
                                    Integer defaultFreePlan, Integer additioCustomer,
                                    UserStatistics userStatistics,
                                    String licenseS3MaxSpace, Integer partnerId) {

        mAccountManager.setUserData(account, "LicensePlan", String.format("%d", licensePlan));
        // Stored as epoch milliseconds, or as "null" when there is no end date.
        mAccountManager.setUserData(account, "LicenseEndDate", String.format("%d", (licenseEndDate != null) ? licenseEndDate.getTime() : null));
        // Computed from the same plan and date, so it is "1" or "0" at the moment of writing and
        // does not change later on its own.
        mAccountManager.setUserData(account, "LicenseIsValid", String.format("%d", licenseIsValid(licensePlan, licenseEndDate) ? 1 : 0));
        mAccountManager.setUserData(account, "defaultSubscriptionCount", String.format("%d", defaultSubscriptionCount));
        mAccountManager.setUserData(account, "defaultPremiumPlan", String.format("%d", defaultPremiumPlan));
        mAccountManager.setUserData(account, "defaultFreePlan", String.format("%d", defaultFreePlan));
        mAccountManager.setUserData(account, "AdditioCustomer", String.format("%d", additioCustomer));

        Gson gson = new Gson();

        mAccountManager.setUserData(account, "userStatistics", gson.toJson(userStatistics));

        mAccountManager.setUserData(account, "LicenseS3MaxSpace", licenseS3MaxSpace);

        mAccountManager.setUserData(account, "partnerId", String.format("%d", partnerId));

        // A successful license write marks the check time and clears the pending reminder, so the
        // can-not-check reminder cycle starts over.
        mPrefs.edit().putLong("lastCheckLicenseDate", new Date().getTime()).commit();

        mPrefs.edit().remove("checkLicenseRemindDate").commit();
    }

    /**
     * Plan 7 is valid whatever its end date. Any other plan needs both a plan and an end date
     * strictly later than now. An end date equal to now is invalid, and a null plan is always
     * invalid.
     */
    private boolean licenseIsValid(Integer licensePlan, Date licenseEndDate) {

        if (licensePlan != null && licensePlan == 7) {
            return true;
        }

        Date now = new Date();

        if (licensePlan != null && licenseEndDate != null && now.getTime() < licenseEndDate.getTime()) {
            return true;
        }

        return false;
    }

    private void setAccountUserOnboardingData(Account account, OnboardingData onboardingData) {

        Gson gson = new Gson();

        mAccountManager.setUserData(account, "onboardingData", gson.toJson(onboardingData));
    }

    public void validateCoupon(DialogFragment dialogFragment, String couponKey, RestCallback<SubscriptionCoupon> caller) {
        validateCouponTask(dialogFragment, couponKey, caller);
    }

    public void resetPasswordUserWithEmail(DialogFragment dialogFragment, String password, String confirmPassword) {
        resetPasswordTask(dialogFragment, password, confirmPassword);
    }

    /**
     * Each login and signup entry point skips the request when the hosting activity is finishing.
     * The fragment must be attached, because getActivity() is dereferenced.
     */
    public void loginUserWithEmail(DialogFragment dialogFragment, String email, String password) {
        if (!dialogFragment.getActivity().isFinishing()) {
            loginTask(dialogFragment, email, password);
        }
    }

    public void loginUserWithGoogle(DialogFragment dialogFragment, GoogleSignInAccount account, Runnable passwordRequiredCallback, Runnable callback) {
        if (!dialogFragment.getActivity().isFinishing()) {
            loginSocialAccountGoogleTask(dialogFragment, account, passwordRequiredCallback, callback);
        }
    }

    public void loginUserWithMicrosoft(DialogFragment dialogFragment, AuthenticationResult account, Runnable passwordRequiredCallback, Runnable callback) {
        if (!dialogFragment.getActivity().isFinishing()) {
            loginSocialAccountMicrosoftTask(dialogFragment, account, passwordRequiredCallback, callback);
        }
    }

    public void signupUser(DialogFragment dialogFragment, String name, String surname, String email, String password, String couponKey) {
        if (!dialogFragment.getActivity().isFinishing()) {
            signupTask(dialogFragment, name, surname, email, password, couponKey);
        }
    }

    public void signupUserGoogle(DialogFragment dialogFragment, GoogleSignInAccount account) {
        if (!dialogFragment.getActivity().isFinishing()) {
            signupGoogleTask(dialogFragment, account);
        }
    }

    public void signupUserMicrosoft(DialogFragment dialogFragment, AuthenticationResult account) {
        if (!dialogFragment.getActivity().isFinishing()) {
            signupMicrosoftTask(dialogFragment, account);
        }
    }

    public void checkUserLicenseForCurrentUserWithProgress(final Activity activity, DialogFragment dialogFragment, Runnable caller) {
        checkLicenseTask(activity, dialogFragment, caller);
    }

    public void updateUser(DialogFragment dialogFragment, SynchronizationUpdateUser synchronizationUpdateUser) {
        updateUserTask(dialogFragment, synchronizationUpdateUser);
    }

    public void forgotPassword(DialogFragment dialogFragment, String email) {
        restorePasswordTask(dialogFragment, email);
    }

    public void notifyUserAcceptedGPDR(Context context) {
        notifyUserAcceptedGPDRTask(context);
    }

    public void extendsTrialForCurrentUser(final DialogFragment dialogFragment, Runnable caller) {
        extendsTrialTask(dialogFragment, caller);
    }

    public void notifyToServerUserIsSubscribed(CustomFragmentActivity activity,
                                               final double transactionAmount, final String transactionCurrency,
                                               final String transactionId, final Date subscriptionStartDate,
                                               final int subscriptionPlan, final String subscriptionToken,
                                               final String applicationPackageName,
                                               final Runnable updateUserLicenseCallback, final Runnable caller){
        // confirmUserSubscription takes the start date before the transaction id, the reverse of
        // this method's parameter order.
        confirmUserSubscription( activity, transactionAmount, transactionCurrency,
                subscriptionStartDate, transactionId, subscriptionPlan,
                subscriptionToken, applicationPackageName, updateUserLicenseCallback, caller);
    }

    public void linkUserWithSoccialAccountGoogle(final UserProfileDlgFragment userProfileDlgFragment, GoogleSignInAccount account, Runnable passwordRequiredCallback, Runnable caller) {
        linkSocialAccountGoogleTask(userProfileDlgFragment, account, passwordRequiredCallback, caller);
    }

    public void linkUserWithSocialAccountMicrosoft(final UserProfileDlgFragment userProfileDlgFragment, AuthenticationResult account, Runnable passwordRequiredCallback, Runnable caller) {
        linkSocialAccountMicrosoftTask(userProfileDlgFragment, account, passwordRequiredCallback, caller);
    }

    public void unlinkUserWithSocialAccount(UserProfileDlgFragment userProfileDlgFragment, final SocialAccount socialAccount, Runnable caller) {
        unlinkSocialAccountTask(userProfileDlgFragment, socialAccount, caller);
    }

    public void notifyUserFailSubscription(DialogFragment dialogFragment,
                                                       final double transactionAmount, final String transactionCurrency,
                                                       final String transactionId, final Date transactionDate,
                                                       final String subscriptionError, final int subscriptionPlan,
                                                       final String subscriptionToken, final String applicationPackageName,
                                                       final Runnable caller){
        // Exactly one host is passed: the dialog fragment here, and the MainActivity in the
        // overload below. The other is null.
        notifyUserFailSubscriptionTask(null, dialogFragment, transactionAmount, transactionCurrency,
                transactionId, transactionDate, subscriptionError, subscriptionPlan,
                subscriptionToken, applicationPackageName, caller);
    }

    public void notifyUserFailSubscription(MainActivity mainActivity,
                                           final double transactionAmount, final String transactionCurrency,
                                           final String transactionId, final Date transactionDate,
                                           final String subscriptionError, final int subscriptionPlan,
                                           final String subscriptionToken, final String applicationPackageName,
                                           final Runnable caller){
        notifyUserFailSubscriptionTask(mainActivity, null, transactionAmount, transactionCurrency, transactionId,
                transactionDate, subscriptionError, subscriptionPlan, subscriptionToken,
                applicationPackageName, caller);
    }

    /**
     * Builds the same device identity as the registration methods: version, vendor identifier,
     * formatted name, platform 2, premium flag and push token. A failed version lookup leaves the
     * version as an empty string.
     */
    public SynchronizationDevice getSynchronizationDevice() {

        String appVersion = "";

        try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (java.lang.Exception ignore) {

        }

        String identifierForVendor = getIdentiferForVendor();

        String defaultDeviceName = "";

        if (android.os.Build.MANUFACTURER != null && android.os.Build.MODEL != null) {
            defaultDeviceName = String.format("%s %s", android.os.Build.MANUFACTURER.substring(0, 1).toUpperCase(Locale.getDefault()) + android.os.Build.MANUFACTURER.substring(1).toLowerCase(Locale.getDefault()), android.os.Build.MODEL);
        }

        Integer device_platform = 2;

        String pushToken = mPrefs.getString("pushToken", "");

        Boolean premium = ((AppCommons)mContext.getApplicationContext()).getIsPremiumPurchased();

        return new SynchronizationDevice(identifierForVendor, defaultDeviceName, device_platform,
                premium, pushToken, appVersion);
    }
}
