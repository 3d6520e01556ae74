package com.melsavik.domain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melsavik.adapter.FloatingHelpListItem;
import com.melsavik.additio.ChoosePlanDlgFragment;
import com.melsavik.additio.CustomFragmentActivity;
import com.melsavik.dialog.ResetPasswordDlgFragment;
import com.melsavik.dialog.SubscriptionPaymentDlgFragment;
import com.melsavik.helper.Helper;
import com.melsavik.helper.UserStatistics;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.File;
import com.melsavik.model.Group;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.Note;
import com.melsavik.model.Rubric;
import com.melsavik.model.Student;
import com.melsavik.model.Tab;
import com.melsavik.model.User;
import com.melsavik.synchronization.LicenseBodyData;
import com.melsavik.synchronization.SocialAccount;
import com.melsavik.synchronization.Synchronization;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;

/**
 * Keeps login state and license data in the system AccountManager and SharedPreferences, and runs
 * license checks against the server.
 */
public class LoginAndLicenseManager implements Serializable {

    /**
     * Callers of the license check get failures here: manageRetrofitException for Retrofit errors,
     * manageException for everything else.
     */
    public interface LoginSocialAccountExceptionCallback {
        void manageException(Exception e);

        void manageRetrofitException(RetrofitError error);
    }

    private Context mContext;   
    private AccountManager mAccountManager;
    private SharedPreferences mPrefs;

    /**
     * Read by retryNotifyToServerUserIsSubscribed so that a second subscription confirmation is
     * not started while one is still in progress.
     */
    private boolean mConfirmingUserSubscriptionRightNow = false;

    /**
     * Once true, neither showExpiredLicense nor showPlansToNewUser opens another plan or payment
     * dialog.
     */
    private boolean showingSubscriptionPaymentDlgFragment = false;

    /**
     * Returns null when there is no AccountManager, nobody is logged in, there is no account, or
     * the stored value is missing or not an integer. Integer.parseInt(null) also throws
     * NumberFormatException, so a missing key gives null.
     */
    public Integer getCurrentUserSubscriptionsCount() {
        if (mAccountManager == null) {
            return null;
        }

        final Account account = getAccount();

        Integer count = null;
        if (userIsLogged() && (account != null)) {
            String defaultMaxSubscription = null;
            try {
                defaultMaxSubscription = mAccountManager.getUserData(account,
                        "defaultSubscriptionCount");

                count = Integer.parseInt(defaultMaxSubscription);
            } catch (final NumberFormatException e) {
                count = null;
            }
        }

        return count;
    }

    /**
     * Same null rules as getCurrentUserSubscriptionsCount, read from "defaultPremiumPlan".
     */
    public Integer getCurrentUserDefaultPremiumPlan() {
        if (mAccountManager == null) {
            return null;
        }

        final Account account = getAccount();

        Integer defaultPremiumPlan = null;
        if (userIsLogged() && (account != null)) {
            String defaultPremiumPlanStr = null;
            try {
                defaultPremiumPlanStr = mAccountManager.getUserData(account,
                        "defaultPremiumPlan");

                defaultPremiumPlan = Integer.parseInt(defaultPremiumPlanStr);
            } catch (final NumberFormatException e) {
                defaultPremiumPlan = null;
            }
        }

        return defaultPremiumPlan;
    }

    /**
     * Same null rules as getCurrentUserDefaultPremiumPlan, read from "defaultFreePlan".
     */
    public Integer getCurrentUserDefaultFreePlan() {
        if (mAccountManager == null) {
            return null;
        }

        final Account account = getAccount();

        Integer defaultFreePlan = null;
        if (userIsLogged() && (account != null)) {
            String defaultFreePlanStr = null;
            try {
                defaultFreePlanStr = mAccountManager.getUserData(account,
                        "defaultFreePlan");

                defaultFreePlan = Integer.parseInt(defaultFreePlanStr);
            } catch (final NumberFormatException e) {
                defaultFreePlan = null;
            }
        }

        return defaultFreePlan;
    }

    /**
     * Only the exact string "1" counts as a customer. Without an account the result is false.
     */
    public Boolean getCurrentUserCustomer() {
        final Account account = getAccount();

        return (account != null) && mAccountManager.getUserData(account, "AdditioCustomer")
                .equals("1");
    }

    /**
     * Returns null when logged out or without an account. Otherwise the stored JSON is turned into
     * a UserStatistics object with Gson.
     */
    public UserStatistics getCurrentUserStatistics() {
        if (mAccountManager == null) {
            return null;
        }

        final Account account = getAccount();

        UserStatistics userStatistics = null;
        if (userIsLogged() && (account != null)) {
            try {
                String userStatisticsSerialized = mAccountManager.getUserData(account,
                        "userStatistics");

                userStatistics = new Gson()
                        .fromJson(userStatisticsSerialized, UserStatistics.class);
            } catch (final NumberFormatException e) {
                userStatistics = null;
            }
        }

        return userStatistics;
    }

    /**
     * A social login is recognised only by a stored id token being present.
     */
    public Boolean isLoggedWithSocialAccount() {
        return getCurrentUserIdToken() != null;
    }

    /**
     * The last character of the id token is the social account type digit. For example, "abc1"
     * gives 1. The token must be non-empty and end in a digit, or parsing throws.
     */
    public int getLoggedSocialAccountType() {
        String idToken = getCurrentUserIdToken();

        return Integer.parseInt(idToken.substring(idToken.length() - 1));
    }

    /**
     * Returns 0 when no license end date is stored.
     */
    public int getCurrentUserLicenseDaysLeft() {
        Date endDate = getCurrentUserLicenseEndDate();
        int daysLocal = 0;
        if (endDate != null) {
            Date todayDate = new Date();

            daysLocal = daysBetween(todayDate, endDate);
        }

        return daysLocal;
    }

    /**
     * Stored as epoch milliseconds. A missing key reads as 0 and gives null, and so does being
     * logged out.
     */
    public Date getLastCheckLicenseRemindDate() {
        if (!userIsLogged() || (mPrefs == null)) {
            return null;
        }

        long timeStamp = mPrefs.getLong("checkLicenseRemindDate", 0);

        if (timeStamp > 0) {
            return new Date(timeStamp);
        }

        return null;
    }

    /**
     * Same rules as getLastCheckLicenseRemindDate, read from "checkLicenseRemindDateFirstTime".
     */
    public Date getLastCheckLicenseRemindFirstTimeDate() {
        if (!userIsLogged() || (mPrefs == null)) {
            return null;
        }

        long timeStamp = mPrefs.getLong("checkLicenseRemindDateFirstTime", 0);

        if (timeStamp > 0) {
            return new Date(timeStamp);
        }

        return null;
    }

    /**
     * Same rules as getLastCheckLicenseRemindDate, read from "lastCheckLicenseDate".
     */
    public Date getLastCheckLicenseDate() {
        if (!userIsLogged() || (mPrefs == null)) {
            return null;
        }

        long timeStamp = mPrefs.getLong("lastCheckLicenseDate", 0);

        if (timeStamp > 0) {
            return new Date(timeStamp);
        }

        return null;
    }

    /**
     * The server value is in megabytes and is returned in bytes. For example, "2" becomes 2 ×
     * 1048576 = 2097152. Returns 0 when logged out or when the value is null or empty.
     */
    public double getCurrentUserMaxS3Space() {
        if (mAccountManager == null) {
            return 0.0;
        }

        double maxSpace = 0.0;

        if (userIsLogged()) {
            final Account account = getAccount();

            String maxS3SpaceStr = null;
            if (account != null) {
                maxS3SpaceStr = mAccountManager
                        .getUserData(account, "LicenseS3MaxSpace");
            } else {
                // An empty string skips parsing below, so the result stays 0.
                maxS3SpaceStr = "";
            }

            if ((maxS3SpaceStr != null) && (maxS3SpaceStr.length() > 0)) {

                maxSpace = Double.parseDouble(maxS3SpaceStr);

                // Convert to bytes
                maxSpace *= 1048576.0;

            }
        }

        return maxSpace;
    }

    /**
     * Returns 0 when the preference is missing and null when logged out.
     */
    public Integer getCurrentUserCenterAdministrator() {
        if (userIsLogged() && (mPrefs != null)) {

            return mPrefs.getInt("userCenterAdministrator", 0);
        }

        return null;
    }

    /**
     * Creates the device identifier once and persists it. A stored empty string counts as absent.
     * ANDROID_ID is used only when it is longer than 10 characters, otherwise a random UUID. After
     * the first store, later calls return the same value.
     */
    public String getIdentiferForVendor() {
        String deviceUuid = null;
        if (mPrefs.contains("IdentifierForVendor")) {
            deviceUuid = mPrefs.getString("IdentifierForVendor", "");
        }

        if ((deviceUuid == null) || (deviceUuid.length() == 0)) {
            String android_id = null;
            try {
                android_id = Settings.Secure
                        .getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (final Exception ex) {
                android_id = null;
            }

            if ((android_id != null) && (android_id.length() > 10)) {
                deviceUuid = android_id;
            } else {
                deviceUuid = UUID.randomUUID().toString();
            }

            // commit() writes synchronously, so the identifier is persisted before it is returned.
            mPrefs.edit().putString("IdentifierForVendor", deviceUuid).commit();
        }

        return deviceUuid;
    }

    /**
     * Returns every space-separated word except the last. For example, "Ana Maria Lopez" gives
     * "Ana Maria". A single word is returned whole. Null throws IllegalArgumentException.
     */
    public String getFirstName(String fullName) {
        if (fullName == null) {
            throw new IllegalArgumentException("Parameter name must be valid");
        }

        String[] fullNamereplaced = fullName.split(" ");

        int nameSize = fullNamereplaced.length;

        String firstName = nameSize == 1 ? fullNamereplaced[0]
                : TextUtils.join(" ", Arrays.copyOfRange(fullNamereplaced, 0, nameSize - 1));

        return firstName;
    }

    /**
     * Returns the last space-separated word, so "Ana Maria Lopez" gives "Lopez". For a single word
     * it returns secondLastName, or "-" when that is null. A null fullName gives "-".
     */
    public String getLastName(String fullName, String secondLastName) {
        String lastName = "-";

        if (fullName != null) {
            String[] fullNamereplaced = fullName.split(" ");

            int nameSize = fullNamereplaced.length;

            if (nameSize == 1) {
                if (secondLastName == null) {
                    secondLastName = lastName;
                }
                lastName = secondLastName;
            } else {
                lastName = TextUtils
                        .join(" ", Arrays.copyOfRange(fullNamereplaced, nameSize - 1, nameSize));
            }
        }

        return lastName;
    }

    /**
     * The token is stored only when someone is logged in and an account exists. Otherwise the call
     * does nothing.
     */
    public void setCurrentUserIdToken(String token) {
        if (mAccountManager == null) {
            return;
        }

        if (userIsLogged()) {
            final Account account = getAccount();

            if (account != null) {
                mAccountManager.setUserData(account, "loginSocialAccountIdToken",
                        token);
            }
        }
    }

    /**
     * Plans 3 and 4 count as collaborate plans. A null plan is treated as 0, which never matches.
     */
    public boolean userHasCollaborateLicense() {
        int plan = 0;
        if (getLicensePlan() != null) {
            plan = getLicensePlan();
        }

        return userIsLogged() && checkIfCurrentLicenseIsValid() && (plan == 3 || plan == 4);
    }

    /**
     * True once the latest reminder is at least three days after the first one. False when no
     * reminder date is stored.
     */
    public Boolean checkIfUserCanNotRemindMore() {
        Date lastCheckLicenseRemindDate = getLastCheckLicenseRemindDate();

        if (lastCheckLicenseRemindDate == null) {
            return false;
        }

        Date lastCheckLicenseRemindFirstTimeDate = getLastCheckLicenseRemindFirstTimeDate();

        // Three days in milliseconds
        return (lastCheckLicenseRemindDate.getTime() - lastCheckLicenseRemindFirstTimeDate
                .getTime()) >= 259200000L;
    }

    /**
     * Synchronisation requires both a login and Plus access.
     */
    public Boolean checkIfUserCanSynchronize() {
        return userIsLogged() && hasPlusAccess();
    }

    /**
     * Logged in means an account exists and either the social id token is non-empty, or both the
     * stored email and the account password are non-empty.
     */
    public Boolean userIsLogged() {
        Boolean logged = false;
        if (mAccountManager != null) {
            String userMail = mPrefs.getString("UserEmail", "");
            final Account account = getAccount();
            if (account != null) {
                String userPassword = mAccountManager.getPassword(account);
                String userIdToken = mAccountManager.getUserData(account,
                        "loginSocialAccountIdToken");

                logged = (((userIdToken != null) && (userIdToken.length() > 0)) || (
                        (userMail != null) && (userMail.length() > 0)
                                && (userPassword != null) && (userPassword.length() > 0)));
            }
        }
        return logged;
    }

    /**
     * Only plan 7 counts as starter.
     */
    public Boolean userIsStarter() {
        return userIsLogged() && (getLicensePlan() != null) && (getLicensePlan()
                .intValue() == 7);
    }

    /**
     * Only the exact string "1" counts as valid. Without an account the result is false.
     */
    public Boolean checkIfCurrentLicenseIsValid() {
        final Account account = getAccount();

        return (account != null) && mAccountManager
                .getUserData(account, "LicenseIsValid").equals("1");
    }

    /**
     * Shows nothing when the user chose to hide the alert, when the FragmentManager is destroyed,
     * or when another plan or payment dialog is already showing. The flag is set before showing so
     * repeated calls cannot stack dialogs.
     */
    public void showExpiredLicense(FragmentManager fm, Boolean openFromDrawer) {
        if (mPrefs != null && !mPrefs.getBoolean("expiredLicenseHideAlert", false)
                && !fm.isDestroyed() && !showingSubscriptionPaymentDlgFragment) {

            showingSubscriptionPaymentDlgFragment = true;

            DialogFragment newFragment = SubscriptionPaymentDlgFragment
                    .newInstance(openFromDrawer, 0, null);
            newFragment.setShowsDialog(true);
            newFragment.show(fm, "SubscriptionPaymentDlgFragment");
        }
    }

    /**
     * Same guard as showExpiredLicense, except there is no hide-alert preference.
     */
    public void showPlansToNewUser(FragmentManager fm, Boolean fromAccount) {
        if (!fm.isDestroyed() && !showingSubscriptionPaymentDlgFragment) {
            showingSubscriptionPaymentDlgFragment = true;
            ChoosePlanDlgFragment newFragment = ChoosePlanDlgFragment.newInstance(fromAccount,
                    false);
            newFragment.show(fm, "ChoosePlanDlgFragment");
        }
    }

    /**
     * Display dialog to reset password
     */
    public void showResetPassword(Fragment fragment, FragmentManager fm) {
        DialogFragment newFragment = ResetPasswordDlgFragment.newInstance();
        // Request code 128 identifies this dialog's result to the target fragment.
        newFragment.setTargetFragment(fragment, 128);
        newFragment.setShowsDialog(true);
        // Not cancelable, so the dialog closes only through its own actions.
        newFragment.setCancelable(false);
        newFragment.show(fm, "ResetPasswordDlgFragment");
    }

    /**
     * Stores a purchase so retryNotifyToServerUserIsSubscribed can resend it later. date must be
     * non-null. The amount is stored as a float, which narrows the double.
     */
    public void savePendingUserIsSubscribedData(double amount, String currency, String transactionId,
            Date date, int subscriptionPlan, String token, String platformProductId) {
        if (mPrefs == null) {
            return;
        }

        long time = date.getTime();

        mPrefs.edit().putFloat("notifyAmount", (float) amount).commit();
        mPrefs.edit().putLong("notifyDate", time).commit();
        mPrefs.edit().putString("notifyCurrency", currency).commit();
        mPrefs.edit().putString("notifyId", transactionId).commit();
        mPrefs.edit().putInt("notifyPlan", subscriptionPlan).commit();
        mPrefs.edit().putString("notifyToken", token).commit();
        mPrefs.edit().putString("notifyPlatformProductId", platformProductId)
                .commit();
    }

    /**
     * Returns false only when there are no preferences. Otherwise all pending keys are cleared and
     * it returns true.
     */
    public Boolean removePendingUserIsSubscribedData() {
        if (mPrefs == null) {
            return false;
        }

        mPrefs.edit().remove("notifyAmount").commit();
        mPrefs.edit().remove("notifyDate").commit();
        mPrefs.edit().remove("notifyCurrency").commit();
        mPrefs.edit().remove("notifyId").commit();
        mPrefs.edit().remove("notifyPlan").commit();
        mPrefs.edit().remove("notifyToken").commit();
        mPrefs.edit().remove("notifyPlatformProductId").commit();

        return true;
    }

    public void checkUserLicenseForCurrentUser() throws RetrofitError, Exception {
        checkUserLicenseForCurrentUserWithCallback(null, null, null);
    }

    /**
     * successCallback runs after every check attempt, including failed ones (see
     * manageCheckLicense).
     */
    public void checkUserLicenseForCurrentUser(final Runnable successCallback, final Runnable unauthorizedCallback) {
        checkUserLicenseForCurrentUserWithCallback(successCallback, unauthorizedCallback, null);
    }

    /**
     * Does nothing when offline or logged out. The check starts only after the silent social login
     * calls back, and it runs on a new thread so the blocking request stays off the caller's
     * thread.
     */
    public void checkUserLicenseForCurrentUserWithCallback(final Runnable successCallback, final Runnable unauthorizedCallback,
                                                           final LoginSocialAccountExceptionCallback loginSocialAccountExceptionCallback) {
        ConnectivityManager conMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean networkAvailable = Helper.verifyInternetConnection(conMgr);

        if (networkAvailable) {
            if (getInstance().userIsLogged()) {
                SocialAccountManager.getInstance().doSilentLogin(new Callable<Void>() {
                                                                     @Override
                                                                     public Void call() {
                                                                         new Thread(new Runnable() {
                                                                             @Override
                                                                             public void run() {
                                                                                 SynchronizationManager synchronizationManager = new SynchronizationManager();
                                                                                 Synchronization synchronization = synchronizationManager
                                                                                         .getServiceCrossplatform(mContext);

                                                                                 manageCheckLicense(synchronization, loginSocialAccountExceptionCallback,
                                                                                         successCallback, unauthorizedCallback);
                                                                             }
                                                                         }).start();

                                                                         return null;
                                                                     }
                                                                 },
                        loginSocialAccountExceptionCallback);
            }
        }
    }

    /**
     * successCallback is in finally, so it runs even when the check fails. A 401 or 403 reaches
     * unauthorizedCallback only when no exception callback was given. Other errors without a
     * callback are only logged.
     */
    private void manageCheckLicense(Synchronization synchronization, LoginSocialAccountExceptionCallback loginSocialAccountExceptionCallback,
                                    Runnable successCallback, Runnable unauthorizedCallback) {
        try {
            checkUserLicenseForCurrentUser(synchronization);
        } catch (RetrofitError ex) {
            ex.printStackTrace();
            if (loginSocialAccountExceptionCallback != null) {
                loginSocialAccountExceptionCallback.manageRetrofitException(ex);
            } else if (ex.getKind() == RetrofitError.Kind.HTTP &&
                    (ex.getResponse().getStatus() == 401 || ex.getResponse().getStatus() == 403)) {
                if (unauthorizedCallback != null) {
                    unauthorizedCallback.run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (loginSocialAccountExceptionCallback != null) {
                loginSocialAccountExceptionCallback.manageException(ex);
            }
        } finally {
            if (successCallback != null) {
                successCallback.run();
            }
        }
    }

    /**
     * Does nothing when offline. Otherwise server errors propagate to the caller.
     */
    public void extendsTrialForCurrentUser() throws RetrofitError, Exception {
        ConnectivityManager conMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean networkAvailable = Helper.verifyInternetConnection(conMgr);

        if (networkAvailable) {
            SynchronizationManager synchronizationManager = new SynchronizationManager();
            Synchronization synchronization = synchronizationManager
                    .getServiceCrossplatform(mContext);

            extendsTrialForCurrentUser(synchronization);
        }
    }

    /**
     * Sends device info and local usage counts, then stores the returned license in preferences
     * and account user data. Any exception leaves the stored data and the appUsage counter
     * unchanged.
     */
    public void checkUserLicenseForCurrentUser(Synchronization synchronization)
            throws RetrofitError, Exception {

        LicenseBodyData body = new LicenseBodyData(getIdentiferForVendor(),
                mPrefs.getString("pushToken", ""));

        // version stays empty when the package info cannot be read.
        String version = "";
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception ex) {
        }

        String deviceName = "";
        if ((Build.MANUFACTURER != null) && (Build.MODEL != null)) {
            // The manufacturer is capitalised and joined with the model. For example, "acme" with
            // "X1" gives "Acme X1".
            deviceName = String.format("%s %s", Build.MANUFACTURER.substring(0, 1)
                    .toUpperCase(Locale.getDefault())
                    + Build.MANUFACTURER.substring(1).toLowerCase(Locale.getDefault()), Build.MODEL);
        }

        Integer osType = 2;
        String push_token = mPrefs.getString("pushToken", "");

        Boolean isUserPremium = false;
        isUserPremium = ((AppCommons) mContext.getApplicationContext()).getIsPremiumPurchased();

        final DaoSession daoSession = ((AppCommons) mContext.getApplicationContext())
                .getDaoSession();

        body.setAppUsage(mPrefs.getInt("appUsage", 0));
        body.setNumberOfGroups(Group.getGroupCount(daoSession, false, false));
        body.setNumberOfGroupLessons(GroupLessons.getGroupLessonsCount(daoSession,
                false, false));
        body.setNumberOfTabs(Tab.getTabCount(daoSession, false, false));
        body.setNumberOfStudents(Student.getStudentCount(daoSession, false, false));
        body.setNumberOfFiles(File.getEntityCount(daoSession, new File()));
        body.setNumberOfRubrics(Rubric.getEntityCount(daoSession, new Rubric()));
        body.setNumberOfEvents(Event.getEventCount(daoSession, false, false));
        body.setNumberOfCalcColumnConfigs(
                ColumnConfig.getCalculatedColumnConfigCount(daoSession, false, false));
        body.setNumberOfNotes(Note.getNoteCount(daoSession, false, false, false));
        body.setNumberOfDiaryNotes(Note.getNoteCount(daoSession, true, false, false));
        body.setNumberOfAttendance(Tab.getAttendanceColumnsCount(daoSession));

        body.setDeviceName(deviceName);
        body.setVersion(version);
        body.setPlatform(osType);

        body.setPremium(isUserPremium ? 1 : 0);

        body.setAppUsage(mPrefs.getInt("appUsage", 0));

        User userLicense = synchronization.getUserPostingData(body, "statistics");

        updateUserPrefsWithData(userLicense);

        setAccountUserData(getAccount(), userLicense.getLicensePlan(),
                userLicense.getLicenseEndDate(),
                userLicense.getSubscriptions().size(), userLicense.getDefaultPremiumPlan(),
                userLicense.getDefaultFreePlan(), userLicense.getCustomer(),
                userLicense.getStatistics(), String.valueOf(userLicense.getMaxS3Space()),
                userLicense.getPartnerId());

        // appUsage is reset only after the server reply has been stored, so a failed check keeps
        // the count for the next attempt.
        mPrefs.edit().putInt("appUsage", 0).commit();
    }

    public void extendsTrialForCurrentUser(Synchronization synchronization)
            throws RetrofitError, Exception {
        User userLicense = synchronization.extendsTrialToUser();

        updateUserPrefsWithData(userLicense);

        setAccountUserData(getAccount(), userLicense.getLicensePlan(),
                userLicense.getLicenseEndDate(),
                userLicense.getSubscriptions().size(), userLicense.getDefaultPremiumPlan(),
                userLicense.getDefaultFreePlan(), userLicense.getCustomer(),
                userLicense.getStatistics(), String.valueOf(userLicense.getMaxS3Space()),
                userLicense.getPartnerId());

        mPrefs.edit().putInt("appUsage", 0).commit();
    }

    /**
     * Resends the stored pending purchase only when one is pending and no confirmation is already
     * running.
     */
    public void retryNotifyToServerUserIsSubscribed(CustomFragmentActivity activity) {
        boolean pending = getIsPendingNotifySubscriptionToServer();
        if (pending && !mConfirmingUserSubscriptionRightNow) {
            confirmUserSubscription(activity, getPendingUserIsSubscribedAmount(),
                    getPendingUserIsSubscribedCurrency(), getPendingUserIsSubscribedDate(),
                    getPendingUserIsSubscribedTransactionId(),
                    getPendingUserIsSubscribedSubscriptionPlan(),
                    getPendingUserIsSubscribedSubscriptionToken(),
                    getPendingUserIsSubscribedPlatformProductId(), null, null);
        }
    }

    /**
     * Logs out only when the given social account matches the current user in both type and
     * external id. The type comes from the token's last character and must be 0 or 1. Returns
     * false with no token, so a password login is never logged out here.
     */
    public boolean logoutCurrentUserForSocialAccount(SocialAccount socialAccount) {
        String idToken = getCurrentUserIdToken();
        String userExternalId = getCurrentUserExternalId();
        boolean loggedSocialAccountTypeIsTheSame = true;
        boolean loggedSocialAccountExternalIdIsTheSame = true;

        if (TextUtils.isEmpty(idToken)) {
            return false;
        }

        // The last character of the token holds the social account type
        int loggedSocialAccountType = Integer
                .parseInt(idToken.substring(idToken.length() - 1));
        String loggedSocialAccountIdToken = idToken.substring(0, idToken.length() - 1);

        loggedSocialAccountTypeIsTheSame = (loggedSocialAccountType == 0
                || loggedSocialAccountType == 1)
                && socialAccount.getType() == loggedSocialAccountType;

        loggedSocialAccountExternalIdIsTheSame = socialAccount.getExternal_id()
                .equals(userExternalId);

        if (loggedSocialAccountTypeIsTheSame && loggedSocialAccountExternalIdIsTheSame) {

            logoutCurrentUser();

            return true;
        }

        return false;
    }

    /**
     * Errors from removing the account are swallowed so the local preferences below are always
     * cleared.
     */
    public void logoutCurrentUser() {
        try {
            final Account account = getAccount();

            if (account != null) {
                mAccountManager.removeAccount(account, null, null);
            }
        } catch (final Exception ex) {

        }

        mPrefs.edit().remove("userLoggedId").commit();
        mPrefs.edit().remove("userLoggedName").commit();
        mPrefs.edit().remove("userLoggedSurname").commit();
        mPrefs.edit().remove("UserEmail").commit();
        mPrefs.edit().remove("schoolId").commit();
        mPrefs.edit().remove("schoolLocationId").commit();
        mPrefs.edit().remove("schoolLocationId").commit();
        mPrefs.edit().remove("userFeaturedImage").commit();
        mPrefs.edit().remove("userFeaturedImageEndDate").commit();
        mPrefs.edit().remove("userSubscription").commit();

        removeCheckInternetAnalytics();
    }

    /**
     * Any failure, or having no network, returns an empty list instead of throwing.
     */
    public ArrayList<FloatingHelpListItem> getHelpInformation(int section)
            throws RetrofitError, Exception {
        ArrayList<FloatingHelpListItem> floatingHelpListItems = new ArrayList<>();

        try {
            ConnectivityManager conMgr = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean networkAvailable = Helper.verifyInternetConnection(conMgr);

            if (networkAvailable) {

                SynchronizationManager synchronizationManager = new SynchronizationManager();
                Synchronization synchronization = synchronizationManager
                        .getServiceCrossplatform(mContext);

                String language = Helper.getCurrentLanguage(mContext.getResources());
                floatingHelpListItems.addAll(synchronization.getHelpInformation(section, language));
            }
        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return floatingHelpListItems;
    }

    public void getRecommendCentersEmailPreview(DialogFragment fragment) {
        String email = getCurrentUserEmail();
        String password = getCurrentUserPassword();

        recommendCentersEmailPreview(fragment, email, password);
    }

    public void sendRecommendEmails(DialogFragment fragment, String[] emails, int kind) {
        String email = getCurrentUserEmail();
        String password = getCurrentUserPassword();

        recommendEmails(fragment, email, password, emails, kind);
    }

    public void sendRecommendAdditioForSchools(DialogFragment fragment, String schoolName,
            String email) {
        recommendAdditioForSchool(fragment, schoolName, email);
    }

    /**
     * Does nothing when offline.
     */
    public void registerDeviceForPremiumUsers() throws Exception {
        ConnectivityManager conMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean networkAvailable = Helper.verifyInternetConnection(conMgr);

        if (networkAvailable) {
            SynchronizationManager synchronizationManager = new SynchronizationManager();
            Synchronization synchronization = synchronizationManager
                    .getServiceCrossplatform(mContext);

            registerDeviceForPremiumUsers(synchronization, null);
        }
    }

}
