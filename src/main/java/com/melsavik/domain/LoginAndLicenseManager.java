/*
 * Keeps the signed-in user's session, profile and licence state, and runs the server calls that
 * change it. A private preferences file named "User" holds the profile, school, integration,
 * pending-purchase and connectivity-counter keys. AccountManager data on the system account named
 * after the stored "UserEmail" holds the licence plan, end date, validity flag, social token and
 * the account password. initializeWithDefaults must run first, because those bindings stay null
 * until it does. Server responses go through updateUserPrefsWithData into the preferences and
 * through setAccountUserData into the account, and most interactive operations are background
 * tasks that record errors in doInBackground and report in onPostExecute.
 */
package com.melsavik.domain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import com.melsavik.helper.FlavorsHelper;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.synchronization.SocialAccount;
import com.melsavik.synchronization.SubscriptionInfo;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.melsavik.adapter.FloatingHelpListItem;
import com.melsavik.additio.ChoosePlanDlgFragment;
import com.melsavik.additio.CustomFragmentActivity;
import com.melsavik.additio.LoginActivity;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.ResetPasswordDlgFragment;
import com.melsavik.dialog.SubscriptionPaymentDlgFragment;
import com.melsavik.dialog.UserProfileDlgFragment;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.UserStatistics;
import com.melsavik.helper.onboarding.OnboardingData;
import com.melsavik.helper.onboarding.OnboardingDependencies;
import com.melsavik.helper.onboarding.UserExt;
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
import com.melsavik.synchronization.ContactData;
import com.melsavik.synchronization.Contacts;
import com.melsavik.synchronization.LicenseBodyData;
import com.melsavik.synchronization.RequestInfo;
import com.melsavik.synchronization.RestError;
import com.melsavik.synchronization.SchoolIntegration;
import com.melsavik.synchronization.Social;
import com.melsavik.synchronization.SubscriptionCoupon;
import com.melsavik.synchronization.SubscriptionUser;
import com.melsavik.synchronization.Synchronization;
import com.melsavik.synchronization.SynchronizationDevice;
import com.melsavik.synchronization.SynchronizationForgotPassword;
import com.melsavik.synchronization.SynchronizationManager;
import com.melsavik.synchronization.SynchronizationSignupUser;
import com.melsavik.synchronization.SynchronizationUpdateUser;
import com.microsoft.identity.client.AuthenticationResult;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import retrofit.RetrofitError;

/**
 * Serializable is paired with readResolve, so deserializing a copy hands back the process-wide
 * instance instead of a second manager with its own unbound fields.
 */
public class LoginAndLicenseManager implements Serializable {

    /*
    The singleton instance of this class.
     */
    private static volatile LoginAndLicenseManager sSoleInstance;

    private static final int DAYS_DELAY_BANNER = 10;
    private static final int DAYS_DELAY_INFO = 10;
    public static boolean IS_BUSY = false;
    public static final int LICENSE_TYPE_APPS = 2;
    public static final int LICENSE_TYPE_CLOUD = 1;
    public static final int LICENSE_TYPE_CLOUD_TRIAL = 0;
    public static final int LICENSE_TYPE_SCHOOL = 3;
    /**
     * Preference keys of the purchase that still waits for server confirmation. The getters read
     * through these constants, while savePendingUserIsSubscribedData and
     * removePendingUserIsSubscribedData write and delete the same literal strings. If a constant
     * is renamed, those literals must change with it, or pending data would be stored under one
     * key and read from another.
     */
    public static final String NOTIFY_SUBSCRIPTION_AMOUNT = "notifyAmount";
    public static final String NOTIFY_SUBSCRIPTION_DATE = "notifyDate";
    public static final String NOTIFY_SUBSCRIPTION_CURRENCY = "notifyCurrency";
    public static final String NOTIFY_SUBSCRIPTION_ID = "notifyId";
    public static final String NOTIFY_SUBSCRIPTION_PLAN = "notifyPlan";
    public static final String NOTIFY_SUBSCRIPTION_TOKEN = "notifyToken";
    public static final String NOTIFY_SUBSCRIPTION_PLATFORM_PRODUCT_ID = "notifyPlatformProductId";
    /**
     * True while a confirmUserSubscription task is between its onPreExecute and the end of its
     * onPostExecute. retryNotifyToServerUserIsSubscribed and checkLicenseTask test it, so a stored
     * pending purchase is not sent a second time while the first request is still running.
     */
    private boolean mConfirmingUserSubscriptionRightNow = false;

    /**
     * The "User" preferences file, assigned by initializeWithDefaults. Many accessors return a
     * default while it is still null; the others, including getIdentiferForVendor, the setters
     * without guards and the task code, dereference it and depend on initialization having
     * happened.
     */
    private SharedPreferences mPrefs;
    /**
     * Context captured at initialization. Its application context is cast to AppCommons to get the
     * premium flag and the database session, and the context itself supplies package info,
     * resources and system services to the server calls.
     */
    private Context mContext;
    /**
     * Guard shared by showExpiredLicense and showPlansToNewUser. Either method sets it when it
     * shows its dialog, and only setShowingSubscriptionPaymentDlgFragment resets it, so while it
     * stays true neither method shows anything.
     */
    private boolean showingSubscriptionPaymentDlgFragment = false;

    /*
    Prevent direct instantiation.
    */
    private LoginAndLicenseManager() {
        // getInstance constructs only while the field is still null, so this branch fires only
        // when something else, such as reflection, tries to build a second instance after the
        // first exists.
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }


    /**
     * Binds the singleton to the preferences file, AccountManager and context; calling it again
     * replaces all three. Before it has run, getters that check for null return their defaults and
     * the rest fail, so it has to run at application start, before any login or licence call.
     */
    public static void initializeWithDefaults(Context context) {
        LoginAndLicenseManager itHelper = LoginAndLicenseManager.getInstance();
        itHelper.mPrefs = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        itHelper.mAccountManager = AccountManager.get(context);
        itHelper.mContext = context;
    }

    /**
     * Double-checked locking: the read outside the lock keeps the common path free of locking, and
     * the second check inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static LoginAndLicenseManager getInstance() {
        if (sSoleInstance == null) {
            synchronized (LoginAndLicenseManager.class) {
                if (sSoleInstance == null) sSoleInstance = new LoginAndLicenseManager();
            }
        }

        return sSoleInstance;
    }

    /*
    Make singleton from serialize and deserialize operation.
    */
    protected LoginAndLicenseManager readResolve() {
        // Returning the shared instance discards the freshly deserialized object, so the
        // preferences and account bindings set by initializeWithDefaults stay the ones in use.
        return getInstance();
    }

    /**
     * In-memory flag that is never persisted: it starts false in every new process and only
     * changes through setFirstLoad.
     */
    private boolean firstLoad = false;

    /**
     * Exposes the same preferences file this manager writes. updateUserTask and
     * restorePasswordTask use it to store name changes under the keys the name getters read.
     */
    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    /**
     * Bound together with the preferences in initializeWithDefaults. Several getters test it for
     * null as their sign that the manager has not been initialized yet.
     */
    private AccountManager mAccountManager;

    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    public boolean isFirstLoad() {
        return firstLoad;
    }

    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    /**
     * Clears or sets the shared dialog guard. Unless some caller resets it to false,
     * showExpiredLicense and showPlansToNewUser stay silent after their first dialog.
     */
    public void setShowingSubscriptionPaymentDlgFragment(boolean showingSubscriptionPaymentDlgFragment) {
        this.showingSubscriptionPaymentDlgFragment = showingSubscriptionPaymentDlgFragment;
    }

    private Account getAccount() {
        String accountName = mPrefs.getString("UserEmail", "");
        Account myAccount = null;

        if (accountName != null && !accountName.isEmpty()) {
            String packageName = FlavorsHelper.flavorIsAdditio() ? "com.melsavik.additio" : "com.melsavik.additio.catalyst";
            for (Account account : mAccountManager.getAccountsByType(packageName)) {
                if (account.name.replace(" ", "").equalsIgnoreCase(accountName)) {
                    myAccount = account;
                    break;
                }
            }
        }

        return myAccount;
    }

    /****************
     * LICENSE PLAN *
     ****************/

    public Integer getLicensePlan() {
        // Reads the plan number stored as text on the account. The result is null when the manager
        // is not initialized, nobody is logged in, the account is missing, or the text is not a
        // number. setAccountUserData writes a null plan as the text "null", which parseInt
        // rejects, so that case also comes back as null.
        if (mAccountManager == null) return null;
        if (userIsLogged()) {
            Account myAccount = getAccount();
            if (myAccount != null) {
                try {
                    if (mAccountManager.getUserData(myAccount, "LicensePlan") != null)
                        return Integer.parseInt(mAccountManager.getUserData(myAccount, "LicensePlan"));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Plans 1, 3, 4, 5, 6 and 8 grant access. Null (logged out or unreadable), 0, 2, 7 and any
     * other value do not. checkIfUserCanSynchronize combines this check with userIsLogged.
     */
    public boolean hasPlusAccess() {
        Integer plan = getLicensePlan();
        if (plan == null) {
            return false;
        } else {
            switch (plan) {
                case 1:
                case 8:
                case 3:
                case 4:
                case 5:
                case 6:
                    return true;
                default:
                    return false;
            }
        }
    }

    /*******************
     * FIRST SYNCHRONIZED*
     ********************/

    public Boolean isFirstSynchroDone() {
        // Answers false instead of failing when called before initialization. The setter below has
        // no such guard and needs the preferences to be bound.
        return mPrefs != null ? mPrefs.getBoolean(Constants.PREFS_FIRST_SYNC_DONE, false) : false;
    }

    public void setFirstSynchroDone(Boolean value) {
        // commit writes synchronously, so the flag is on disk before the caller goes on. Every
        // preference write in this class uses commit in the same way.
        mPrefs.edit().putBoolean(Constants.PREFS_FIRST_SYNC_DONE, value).commit();
    }

    /*************************
     * LOGGED USER GUID      *
     *************************/

    public String getCurrentUserGuid() {
        // Only a logged-in user has a guid here: the result is null when logged out, and an empty
        // string when logged in but updateUserPrefsWithData has not stored one.
        if (mPrefs == null) return null;
        if (userIsLogged()) {
            return mPrefs.getString("userLoggedId", "");
        } else {
            return null;
        }
    }


    /*************************
     * LOGGED USER NAME      *
     *************************/

    public String getCurrentUserName() {
        // Same pattern as the guid: null when logged out, empty when the key is missing.
        // updateUserTask and restorePasswordTask also overwrite this key from their server
        // replies.
        if (mPrefs == null) return null;
        if (userIsLogged()) {
            return mPrefs.getString("userLoggedName", "");
        } else {
            return null;
        }
    }

    /*************************
     * LOGGED USER SURNAME   *
     *************************/

    public String getCurrentUserSurname() {
        // Surname counterpart of getCurrentUserName, written by updateUserPrefsWithData,
        // updateUserTask and restorePasswordTask.
        if (mPrefs == null) return null;
        if (userIsLogged()) {
            return mPrefs.getString("userLoggedSurname", "");
        } else {
            return null;
        }
    }

    public String getCurrentUserFeaturedImage() {
        // Returns the image value exactly as updateUserPrefsWithData stored it: null when logged
        // out, empty when it was never stored.
        if (mPrefs == null) return null;
        if (userIsLogged()) {
            return mPrefs.getString("userFeaturedImage", "");
        } else {
            return null;
        }
    }

    public Date getCurrentUserFeaturedImageEndDate() {
        // A missing key gives new Date(0), the epoch, rather than null, so a caller comparing it
        // with now sees an end date long past. logoutCurrentUser removes the key, but
        // updateUserPrefsWithData writes it only when the server sends a date, so an older value
        // survives a refresh that leaves it out.
        if (mPrefs == null) return null;
        if (userIsLogged()) {
            return new Date(mPrefs.getLong("userFeaturedImageEndDate", 0));
        } else {
            return null;
        }
    }

    public String getInAppPurchaseProductIdentifier() {
        // Chooses the store product from the account's default premium plan. Plan 5 selects the
        // no-trial auto-renewable product; any other value, including null when the plan is
        // unknown or nobody is logged in, selects the default product.
        Integer plan = getCurrentUserDefaultPremiumPlan();
        if (plan == null)
            return Constants.PRODUCT_SUBSCRIPTION_PLAN_ADDITIO_FOR_TEACHERS;
        switch (plan) {
            case 5:
                return Constants.PRODUCT_SUBSCRIPTION_PLAN_PLUS_AUTORENEWABLE_NO_TRIAL;
            default:
                return Constants.PRODUCT_SUBSCRIPTION_PLAN_ADDITIO_FOR_TEACHERS;
        }
    }


    /*************************
     * LAST ACCOUNT SYNCED*
     *************************/

    public String getLastSyncUserGuid() {
        // Not gated on login and not removed by logoutCurrentUser, so it remembers the last user
        // that synchronized, across logouts. The login and signup tasks compare it with the guid
        // the server returns and refuse a different user; an empty value (never set) lets any user
        // in.
        if (mPrefs == null) return null;
        return mPrefs.getString("lastSyncUser", "");
    }

    public String getLastSyncUserEmail() {
        if (mPrefs == null) return null;
        return mPrefs.getString("lastSyncUserEmail", "");
    }

    public void setLastSyncUserGuid(String value) {
        // Null and empty values are ignored, so this setter can never clear the remembered user.
        // Once a guid is set, the login and signup tasks accept only that same guid.
        if (value == null || value.isEmpty()) return;

        mPrefs.edit().putString("lastSyncUser", value).commit();
    }

    /**
     * Email shown next to the guid in the different-user alert. Like the guid setter, it ignores
     * null or empty input.
     */
    public void setLastSyncUserEmail(String value) {
        if (value == null || value.isEmpty()) return;

        mPrefs.edit().putString("lastSyncUserEmail", value).commit();
    }


    /*************************
     * LOGGED USER EMAIL     *
     *************************/

    public String getCurrentUserEmail() {
        // Reads the same key getAccount uses to find the system account, so this is the email the
        // current session is bound to.
        if (mPrefs == null) return null;
        if (userIsLogged()) {
            return mPrefs.getString("UserEmail", "");
        } else {
            return null;
        }
    }

    /**********************************
     * LOGGED USER PENDING SUBSCRIPTION NOTIFICATION *
     **********************************/

    public void setIsPendingNotifySubscriptionToServer(Boolean isPending) {
        // Set to true before a purchase confirmation is sent, and to false once it succeeds or the
        // server answers 400 with code 9. A true value found later makes
        // retryNotifyToServerUserIsSubscribed and checkLicenseTask resend the stored purchase.
        if (mPrefs == null) return;
        mPrefs.edit().putBoolean("pendingNotifySubscription", isPending).commit();
    }

    public Boolean getIsPendingNotifySubscriptionToServer() {
        // Defaults to false both before initialization and when the flag was never written.
        if (mPrefs == null) return false;
        return mPrefs.getBoolean("pendingNotifySubscription", false);
    }

    /***************************
     * LOGGED USER SCHOOL AREA *
     ***************************/
    public Integer getCurrentUserSchoolId() {
        // -1 stands for no school. It is returned before initialization, when logged out, and when
        // updateUserPrefsWithData removed the key because the server sent no school id.
        if (mPrefs == null) return -1;
        if (userIsLogged()) {
            return mPrefs.getInt("schoolId", -1);
        } else {
            return -1;
        }
    }

    public Integer getCurrentUserSchoolLocationId() {
        if (mPrefs == null) return -1;
        if (userIsLogged()) {
            return mPrefs.getInt("schoolLocationId", -1);
        } else {
            return -1;
        }
    }

    public Integer getCurrentUserSchoolType() {
        if (mPrefs == null) return -1;
        if (userIsLogged()) {
            return mPrefs.getInt("schoolType", -1);
        } else {
            return -1;
        }
    }

    /**
     * Partner id of the user's school. updateUserPrefsWithData removes it when the school has
     * none, so -1 means "no partner" as well as "not logged in".
     */
    public Integer getCurrentUserSchoolPartner() {
        if (mPrefs == null) return -1;
        if (userIsLogged()) {
            return mPrefs.getInt("partnerId", -1);
        } else {
            return -1;
        }
    }

    public Boolean currentUserSchoolPartnerIsCometa() {
        // Compares with partner id 21. The getter never returns null, so the Integer always
        // unboxes to a number, and -1 gives false.
        return getCurrentUserSchoolPartner() == 21;
    }

    public Integer getCurrentUserSchoolProductType() {
        // Reads the "schoolType" key. updateUserPrefsWithData writes the school's product type to
        // that key after writing its type, so the product type is what is found here.
        if (mPrefs == null) return -1;
        if (userIsLogged()) {
            return mPrefs.getInt("schoolType", -1);
        } else {
            return -1;
        }
    }

    public Boolean currentUserSchoolIsEdvoiceOnly() {
        // True when the stored product type is 2. Being logged out or having no school gives -1,
        // which is false.
        return getCurrentUserSchoolProductType() == 2;
    }

    public Boolean isEducamosIntegrationEnabled() {
        // Set by updateUserPrefsWithData when the school has an integration of type 1. Reads false
        // once logged out, so integration rules stop applying as soon as the session ends.
        if (mPrefs == null) return false;
        if (userIsLogged()) {
            return mPrefs.getBoolean("educamosIntegrationEnabled", false);
        } else {
            return false;
        }
    }

    public Boolean isPolpIntegrationEnabled() {
        // Same as the previous flag, for integrations of type 2.
        if (mPrefs == null) return false;
        if (userIsLogged()) {
            return mPrefs.getBoolean("polpIntegrationEnabled", false);
        } else {
            return false;
        }
    }

    public Boolean checkIfSchoolIntegrationDisablesAttendanceTab() {
        // Type 1 takes precedence: when both integrations are enabled, only the type 1
        // configuration is read. The configuration is JSON, and a functionalities.attendance value
        // of 0 switches the feature off, so {"functionalities":{"attendance":0}} returns true and
        // a value of 1 returns false. Malformed JSON, a missing object or key, or a non-numeric
        // value throws inside the try and returns false. Having no integration or no stored
        // configuration also returns false, so the feature stays available by default.
        String integrationJson = null;
        if (isEducamosIntegrationEnabled()) {
            if (mPrefs == null) return false;
            integrationJson = mPrefs.getString("educamosIntegrationConfig", null);
        } else if (isPolpIntegrationEnabled()) {
            if (mPrefs == null) return false;
            integrationJson = mPrefs.getString("polpIntegrationConfig", null);
        }

        if (integrationJson != null) {
            try {
                JsonObject integrationObject = new Gson().fromJson(integrationJson, JsonObject.class);
                return integrationObject.getAsJsonObject().get("functionalities").getAsJsonObject().get("attendance").getAsInt() == 0;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public Boolean checkIfSchoolIntegrationDisablesTimetable() {
        // Same lookup as the attendance check, reading functionalities.schedule. A value of 0
        // disables the timetable; any parsing failure or missing configuration answers false.
        String integrationJson = null;
        if (isEducamosIntegrationEnabled()) {
            if (mPrefs == null) return false;
            integrationJson = mPrefs.getString("educamosIntegrationConfig", null);
        } else if (isPolpIntegrationEnabled()) {
            if (mPrefs == null) return false;
            integrationJson = mPrefs.getString("polpIntegrationConfig", null);
        }

        if (integrationJson != null) {
            try {
                JsonObject integrationObject = new Gson().fromJson(integrationJson, JsonObject.class);
                return integrationObject.getAsJsonObject().get("functionalities").getAsJsonObject().get("schedule").getAsInt() == 0;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public Boolean checkIfSchoolIntegrationDisablesCalendar() {
        // Same lookup, reading functionalities.calendar. Only an explicit 0 disables the calendar.
        String integrationJson = null;
        if (isEducamosIntegrationEnabled()) {
            if (mPrefs == null) return false;
            integrationJson = mPrefs.getString("educamosIntegrationConfig", null);
        } else if (isPolpIntegrationEnabled()) {
            if (mPrefs == null) return false;
            integrationJson = mPrefs.getString("polpIntegrationConfig", null);
        }

        if (integrationJson != null) {
            try {
                JsonObject integrationObject = new Gson().fromJson(integrationJson, JsonObject.class);
                return integrationObject.getAsJsonObject().get("functionalities").getAsJsonObject().get("calendar").getAsInt() == 0;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public Boolean checkIfSchoolIntegrationDisablesStudentEditor() {
        // Same lookup, reading functionalities.studentEdit. Only an explicit 0 blocks student
        // editing; anything else leaves the editor enabled.
        String integrationJson = null;
        if (isEducamosIntegrationEnabled()) {
            if (mPrefs == null) return false;
            integrationJson = mPrefs.getString("educamosIntegrationConfig", null);
        } else if (isPolpIntegrationEnabled()) {
            if (mPrefs == null) return false;
            integrationJson = mPrefs.getString("polpIntegrationConfig", null);
        }

        if (integrationJson != null) {
            try {
                JsonObject integrationObject = new Gson().fromJson(integrationJson, JsonObject.class);
                return integrationObject.getAsJsonObject().get("functionalities").getAsJsonObject().get("studentEdit").getAsInt() == 0;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }


    /***************************************
     * CURRENT USER FORCE CHANGE PASSWORD *
     ***************************************/
    public Boolean getCurrentForceChangePassword() {
        // Server-driven flag copied by updateUserPrefsWithData. False when logged out, when
        // missing, or when removed because the server sent no value.
        if (mPrefs == null) return false;
        if (userIsLogged()) {
            return mPrefs.getBoolean("forceChangePassword", false);
        } else {
            return false;
        }
    }

    /***************************************
     * CURRENT USER CREATED AT *
     ***************************************/
    public Date getCurrentUserCreatedAt() {
        // contains() tells a missing key apart from a stored epoch. Null means there is no
        // creation date, and canShowBannerModal then keeps the banner hidden.
        if (mPrefs == null) return null;
        return userIsLogged() && mPrefs.contains("userLoggedCreatedAt") ? new Date(mPrefs.getLong("userLoggedCreatedAt", 0)) : null;
    }

    /***************************************
     * CURRENT USER GDPR ACCEPTED DATE *
     ***************************************/
    public Date getCurrentUserGDPRAcceptedDate() {
        // Null until the server reported an acceptance date or setCurrentUserGDPRAcceptedDate
        // stored one. logoutCurrentUser does not remove the key, but reading it requires a
        // logged-in user.
        if (mPrefs == null) return null;
        return userIsLogged() && mPrefs.contains("userLoggedGPDRAccepted") ? new Date(mPrefs.getLong("userLoggedGPDRAccepted", 0)) : null;
    }

    public void setCurrentUserGDPRAcceptedDate(Date date) {
        // Unlike the other setters, this one is not gated on login. It dereferences the date, so a
        // null date throws. notifyUserAcceptedGPDRTask calls it with the current time.
        if (mPrefs == null) return;
        mPrefs.edit().putLong("userLoggedGPDRAccepted", date.getTime()).commit();
    }

    public void setCurrentUserForceChangePassword(Boolean value) {
        // The school and creation-date setters that follow use the same pattern: nothing happens
        // when logged out, a value is committed, and null removes the key so the getter falls back
        // to its default.
        if (mPrefs == null) return;
        if (userIsLogged()) {
            if (value != null)
                mPrefs.edit().putBoolean("forceChangePassword", value).commit();
            else
                mPrefs.edit().remove("forceChangePassword").commit();
        }
    }

    public void setCurrentUserSchoolId(Integer value) {
        if (mPrefs == null) return;
        if (userIsLogged()) {
            if (value != null)
                mPrefs.edit().putInt("schoolId", value).commit();
            else
                mPrefs.edit().remove("schoolId").commit();
        }
    }

    public void setCurrentUserSchoolType(Integer value) {
        if (mPrefs == null) return;
        if (userIsLogged()) {
            if (value != null)
                mPrefs.edit().putInt("schoolType", value).commit();
            else
                mPrefs.edit().remove("schoolType").commit();
        }
    }

    public void setCurrentUserSchoolProductType(Integer value) {
        if (mPrefs == null) return;
        if (userIsLogged()) {
            if (value != null)
                mPrefs.edit().putInt("schoolType", value).commit();
            else
                mPrefs.edit().remove("schoolType").commit();
        }
    }

    public void setCurrentUserSchoolLocationId(Integer value) {
        if (mPrefs == null) return;
        if (userIsLogged()) {
            if (value != null)
                mPrefs.edit().putInt("schoolLocationId", value).commit();
            else
                mPrefs.edit().remove("schoolLocationId").commit();
        }
    }

    public void setCurrentUserCreatedAt(Date value) {
        // Stored as epoch milliseconds, the form getCurrentUserCreatedAt turns back into a Date.
        if (mPrefs == null) return;
        if (userIsLogged()) {
            if (value != null)
                mPrefs.edit().putLong("userLoggedCreatedAt", value.getTime()).commit();
            else
                mPrefs.edit().remove("userLoggedCreatedAt").commit();
        }
    }

    public List<SocialAccount> getCurrentUserSocialAccount() {
        // Always returns a new mutable list, empty when logged out or when nothing is stored, so
        // the link and unlink tasks can add or remove entries and write the list back. The stored
        // JSON is parsed as a raw list whose elements come back as maps. Each element is turned
        // back into JSON, parsed as a SocialAccount and copied into a fresh instance with
        // updateFieldsFromEntity. The empty default makes Gson return null, and the loop is
        // skipped.
        List<SocialAccount> socialAccountList = new ArrayList<>();
        if (mPrefs == null || !userIsLogged()) return socialAccountList;

        new TypeToken<Map<String, Object>>() {
        }.getType();
        List<Object> response = ShareStructureHelper.gson.fromJson(mPrefs.getString("socialAccounts", ""), List.class);

        if (response != null) {
            for (Object jsonElement : response) {
                String jsonInString = ShareStructureHelper.gson.toJson(jsonElement);
                SocialAccount socialAccountJson = ShareStructureHelper.gson.fromJson(jsonInString, SocialAccount.class);
                SocialAccount socialAccount = new SocialAccount();
                socialAccount.updateFieldsFromEntity(socialAccountJson);
                socialAccountList.add(socialAccount);
            }
        }
        return socialAccountList;
    }

    public SubscriptionInfo getCurrentSubscriptionInfo() {
        // Returns the one subscription that updateUserPrefsWithData picked as active, copied into
        // a new SubscriptionInfo with updateFieldsFromEntity. Null when logged out or when nothing
        // is stored, because parsing the empty default gives null.
        if (mPrefs == null || !userIsLogged()) return null;

        new TypeToken<Map<String, Object>>() {
        }.getType();
        String subscriptionString = mPrefs.getString("userSubscription", "");
        if (subscriptionString != null) {
            SubscriptionInfo subscriptionInfoJson = ShareStructureHelper.gson.fromJson(subscriptionString, SubscriptionInfo.class);
            if (subscriptionInfoJson != null) {
                SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
                subscriptionInfo.updateFieldsFromEntity(subscriptionInfoJson);
                return subscriptionInfo;
            }
        }
        return null;
    }

    public void setCurrentUserSocialAccount(List<SocialAccount> accounts) {
        // Serializes the whole list as one JSON array. A null or empty list removes the key, which
        // getCurrentUserSocialAccount then reads as an empty list.
        if (mPrefs == null) return;
        if (userIsLogged()) {
            if (accounts != null && accounts.size() > 0) {
                new TypeToken<Map<String, Object>>() {
                }.getType();
                String socialAccountsJsonString = ShareStructureHelper.gson.toJson(accounts);
                mPrefs.edit().putString("socialAccounts", socialAccountsJsonString).commit();
            } else
                mPrefs.edit().remove("socialAccounts").commit();
        }
    }

    public double getPendingUserIsSubscribedAmount() {
        // The amount is stored as a float, so the double handed to savePendingUserIsSubscribedData
        // comes back with float precision; 9.99, for example, reads back as about 9.9899997. 0
        // when no purchase is pending.
        if (mPrefs == null) return 0;
        return mPrefs.getFloat(NOTIFY_SUBSCRIPTION_AMOUNT, 0);
    }

    public Date getPendingUserIsSubscribedDate() {
        // Returns the epoch, not null, when no pending purchase date is stored.
        if (mPrefs == null) return null;
        return new Date(mPrefs.getLong(NOTIFY_SUBSCRIPTION_DATE, 0));
    }

    public String getPendingUserIsSubscribedCurrency() {
        if (mPrefs == null) return null;
        return mPrefs.getString(NOTIFY_SUBSCRIPTION_CURRENCY, "");
    }

    public String getPendingUserIsSubscribedTransactionId() {
        if (mPrefs == null) return null;
        return mPrefs.getString(NOTIFY_SUBSCRIPTION_ID, "");
    }

    public int getPendingUserIsSubscribedSubscriptionPlan() {
        // 0 when nothing is pending. On retry the plan number is passed unchanged to the
        // subscription request.
        if (mPrefs == null) return 0;
        return mPrefs.getInt(NOTIFY_SUBSCRIPTION_PLAN, 0);
    }

    public String getPendingUserIsSubscribedSubscriptionToken() {
        // Empty rather than null, both before initialization and when the key is absent, so a
        // retry passes a non-null token.
        if (mPrefs == null) return "";
        return mPrefs.getString(NOTIFY_SUBSCRIPTION_TOKEN, "");
    }

    public String getPendingUserIsSubscribedPlatformProductId() {
        if (mPrefs == null) return "";
        return mPrefs.getString(NOTIFY_SUBSCRIPTION_PLATFORM_PRODUCT_ID, "");
    }

    /**************************
     * LOGGED USER SOCIAL LOGIN DATA *
     **************************/

    public String getCurrentUserIdToken() {
        // The stored token is the identity token followed by one provider digit: 0 after a Google
        // login, signup or link, 1 after a Microsoft one. Email login and signup store null here,
        // which is how isLoggedWithSocialAccount tells the two kinds of session apart.
        if (mAccountManager == null) return null;
        if (userIsLogged()) {
            Account myAccount = getAccount();
            return myAccount != null ? mAccountManager.getUserData(myAccount, "loginSocialAccountIdToken") : null;
        } else {
            return null;
        }
    }

    public String getCurrentUserExternalId() {
        // External id of the social account the session came from.
        // logoutCurrentUserForSocialAccount compares it with the account being signed out.
        if (mAccountManager == null) return null;
        if (userIsLogged()) {
            Account myAccount = getAccount();
            return myAccount != null ? mAccountManager.getUserData(myAccount, "loginSocialAccountExternalId") : null;
        } else {
            return null;
        }
    }


    /**************************
     * LOGGED USER PASSWORD *
     **************************/

    public String getCurrentUserPassword() {
        // Returns the system account's password, whose content depends on how the account was
        // created. It holds the typed password after email login or signup, the identity token
        // after Google or Microsoft login and after Microsoft signup, and the Google email after
        // Google signup. resetPasswordTask sends it as the current password.
        if (mAccountManager == null) return null;
        if (userIsLogged()) {
            Account myAccount = getAccount();
            return myAccount != null ? mAccountManager.getPassword(myAccount) : null;
        } else {
            return null;
        }
    }

    /***************************
     * LICENSE END DATE *
     ***************************/
    public Date getCurrentUserLicenseEndDate() {
        // Parses the epoch milliseconds written by setAccountUserData. A null end date was written
        // as the text "null", which Long.parseLong rejects, so it reads back as null.
        if (mAccountManager == null) return null;
        Account myAccount = getAccount();

        if (userIsLogged() && myAccount != null) {
            try {
                if (mAccountManager.getUserData(myAccount, "LicenseEndDate") != null)
                    return new Date(Long.parseLong(mAccountManager.getUserData(myAccount, "LicenseEndDate")));
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    /**
     * Lets a caller take over error handling for the background licence check. manageCheckLicense
     * calls manageRetrofitException for server errors and manageException for anything else. When
     * a callback is given, it replaces the default handling of 401 and 403.
     */
    public interface LoginSocialAccountExceptionCallback {
        void manageException(Exception e);

        void manageRetrofitException(RetrofitError error);
    }

    public Integer getCurrentUserSubscriptionsCount() {
        // Number of subscriptions the server returned, stored by setAccountUserData as the size of
        // the list. Integer.parseInt(null) also throws NumberFormatException, so a missing value
        // lands in the catch and returns null, just like the text "null".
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

    public Integer getCurrentUserDefaultPremiumPlan() {
        // Same storage and parsing as the subscription count. getInAppPurchaseProductIdentifier
        // uses this value to choose the product.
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

    public Integer getCurrentUserDefaultFreePlan() {
        // Same storage and parsing as the premium plan, for the default free plan.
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

    public Boolean getCurrentUserCustomer() {
        // True only when the stored customer flag is exactly "1". setAccountUserData writes the
        // server value with %d, so only a server value of 1 matches. The check depends on the
        // account being found, not on userIsLogged.
        final Account account = getAccount();

        return (account != null) && mAccountManager.getUserData(account, "AdditioCustomer")
                .equals("1");
    }

    public UserStatistics getCurrentUserStatistics() {
        // Deserializes the statistics that setAccountUserData stored as JSON. Null when logged
        // out, when the account is missing, or when the stored JSON is the text "null".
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

    public Boolean isLoggedWithSocialAccount() {
        // True whenever the token attribute is non-null. Only the Google and Microsoft login,
        // signup and link paths set it.
        return getCurrentUserIdToken() != null;
    }

    public int getLoggedSocialAccountType() {
        // Reads the provider digit appended to the token: a token ending in 0 gives 0, one ending
        // in 1 gives 1. It needs a stored token, so it belongs after isLoggedWithSocialAccount has
        // returned true.
        String idToken = getCurrentUserIdToken();

        return Integer.parseInt(idToken.substring(idToken.length() - 1));
    }

    public int getCurrentUserLicenseDaysLeft() {
        // Whole days from now until the licence end date, truncated toward zero by daysBetween. An
        // end 36 hours ahead gives 1, and one 36 hours past gives -1. 0 when no end date is
        // stored.
        Date endDate = getCurrentUserLicenseEndDate();
        int daysLocal = 0;
        if (endDate != null) {
            Date todayDate = new Date();

            daysLocal = daysBetween(todayDate, endDate);
        }

        return daysLocal;
    }

    public Date getLastCheckLicenseRemindDate() {
        // Time of the latest "remind me later" press. Null when logged out, or after
        // setAccountUserData cleared it following a successful check.
        if (!userIsLogged() || (mPrefs == null)) {
            return null;
        }

        long timeStamp = mPrefs.getLong("checkLicenseRemindDate", 0);

        if (timeStamp > 0) {
            return new Date(timeStamp);
        }

        return null;
    }

    public Date getLastCheckLicenseRemindFirstTimeDate() {
        // Time of the first "remind me later" press. It is written once, and nothing in this class
        // removes it, so later snoozes are measured from it.
        if (!userIsLogged() || (mPrefs == null)) {
            return null;
        }

        long timeStamp = mPrefs.getLong("checkLicenseRemindDateFirstTime", 0);

        if (timeStamp > 0) {
            return new Date(timeStamp);
        }

        return null;
    }

    public Date getLastCheckLicenseDate() {
        // Time of the last successful licence refresh, stamped by setAccountUserData.
        // showAlertIfCanNotCheckLicenseInMonth counts its 30 days from this time.
        if (!userIsLogged() || (mPrefs == null)) {
            return null;
        }

        long timeStamp = mPrefs.getLong("lastCheckLicenseDate", 0);

        if (timeStamp > 0) {
            return new Date(timeStamp);
        }

        return null;
    }

    public double getCurrentUserMaxS3Space() {
        // Maximum storage space in bytes. The account holds the server value as text; an empty or
        // missing value leaves 0.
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
                maxS3SpaceStr = "";
            }

            if ((maxS3SpaceStr != null) && (maxS3SpaceStr.length() > 0)) {

                // parseDouble of "500" gives 500.0, which the next step turns into 524288000.0
                // bytes (500 × 1048576, i.e. 1024 × 1024).
                maxSpace = Double.parseDouble(maxS3SpaceStr);

                // Convert to bytes
                maxSpace *= 1048576.0;

            }
        }

        return maxSpace;
    }

    public Integer getCurrentUserCenterAdministrator() {
        // Returns 0 when logged in without a stored value and null when logged out, so callers can
        // tell the two cases apart.
        if (userIsLogged() && (mPrefs != null)) {

            return mPrefs.getInt("userCenterAdministrator", 0);
        }

        return null;
    }

    public String getIdentiferForVendor() {
        // Stable device identifier, sent with device registrations, licence checks, login device
        // data and signups. A stored value wins. Otherwise ANDROID_ID is used when it is longer
        // than 10 characters, and a random UUID when it is shorter, missing or unreadable. The
        // choice is committed at once, so later calls and later app starts report the same id
        // until the app data is cleared.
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

            mPrefs.edit().putString("IdentifierForVendor", deviceUuid).commit();
        }

        return deviceUuid;
    }

    public String getFirstName(String fullName) {
        // Returns everything except the last space-separated word: "Alpha Beta Gamma" gives "Alpha
        // Beta", a single word comes back unchanged, and "" gives "". Splitting on one space keeps
        // empty pieces, so "Alpha  Gamma" gives "Alpha " with a trailing space. Null is rejected
        // with IllegalArgumentException.
        if (fullName == null) {
            throw new IllegalArgumentException("Parameter name must be valid");
        }

        String[] fullNamereplaced = fullName.split(" ");

        int nameSize = fullNamereplaced.length;

        String firstName = nameSize == 1 ? fullNamereplaced[0]
                : TextUtils.join(" ", Arrays.copyOfRange(fullNamereplaced, 0, nameSize - 1));

        return firstName;
    }

    public String getLastName(String fullName, String secondLastName) {
        // Returns the last space-separated word, so "Alpha Beta Gamma" gives "Gamma". A single
        // word has no surname part: secondLastName is used instead, or "-" when that is null too,
        // and a null full name also gives "-". getSynchronizationSignupUserMicrosoft passes null,
        // so one-word names sign up with the surname "-".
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

    public void setCurrentUserIdToken(String token) {
        // Writes the token attribute of the current account, but only while logged in and with an
        // account found. Null clears it, which makes isLoggedWithSocialAccount false.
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

    public boolean userHasCollaborateLicense() {
        // Needs a logged-in user, a validity flag of "1", and plan 3 or 4. A null plan becomes 0
        // and fails the check.
        int plan = 0;
        if (getLicensePlan() != null) {
            plan = getLicensePlan();
        }

        return userIsLogged() && checkIfCurrentLicenseIsValid() && (plan == 3 || plan == 4);
    }

    public Boolean checkIfUserCanNotRemindMore() {
        // True once snoozing has gone on for at least three days: the latest reminder time minus
        // the first must reach 259,200,000 ms. With the first snooze at day 0 and the latest at
        // day 3 this is true, and showAlertCanNotCheckLicense then offers only the check. Without
        // a latest reminder the result is false. A successful check removes the latest time but
        // keeps the first, so after a later snooze the gap is again measured from the very first
        // one.
        Date lastCheckLicenseRemindDate = getLastCheckLicenseRemindDate();

        if (lastCheckLicenseRemindDate == null) {
            return false;
        }

        Date lastCheckLicenseRemindFirstTimeDate = getLastCheckLicenseRemindFirstTimeDate();

        // Three days in milliseconds
        return (lastCheckLicenseRemindDate.getTime() - lastCheckLicenseRemindFirstTimeDate
                .getTime()) >= 259200000L;
    }

    public Boolean checkIfUserCanSynchronize() {
        // Synchronization needs both a session and a plan accepted by hasPlusAccess. The licence
        // end date is not consulted here.
        return userIsLogged() && hasPlusAccess();
    }

    public Boolean userIsLogged() {
        // A session exists when the account for "UserEmail" is found and it either carries a
        // non-empty social token, or both the stored email and the account password are non-empty.
        // Every call queries AccountManager, and most getters in this class call it first.
        // Removing "UserEmail" or the account ends the session.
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

    public Boolean userIsStarter() {
        // Plan 7. licenseIsValid treats this plan as valid whatever its end date.
        return userIsLogged() && (getLicensePlan() != null) && (getLicensePlan()
                .intValue() == 7);
    }

    public Boolean checkIfCurrentLicenseIsValid() {
        // Reads the flag that setAccountUserData computed with licenseIsValid at the last refresh.
        // A licence that expires after that refresh still reads as valid until the next successful
        // check. Not gated on userIsLogged.
        final Account account = getAccount();

        return (account != null) && mAccountManager
                .getUserData(account, "LicenseIsValid").equals("1");
    }

    public void showExpiredLicense(FragmentManager fm, Boolean openFromDrawer) {
        // Shows the payment dialog unless the user asked to hide it ("expiredLicenseHideAlert"),
        // the fragment manager is destroyed, or a payment or plan dialog is already marked as
        // showing. The flag is set before show, so a second call made before the dialog appears is
        // ignored as well.
        if (mPrefs != null && !mPrefs.getBoolean("expiredLicenseHideAlert", false)
                && !fm.isDestroyed() && !showingSubscriptionPaymentDlgFragment) {

            showingSubscriptionPaymentDlgFragment = true;

            DialogFragment newFragment = SubscriptionPaymentDlgFragment
                    .newInstance(openFromDrawer, 0, null);
            newFragment.setShowsDialog(true);
            newFragment.show(fm, "SubscriptionPaymentDlgFragment");
        }
    }

    public void showPlansToNewUser(FragmentManager fm, Boolean fromAccount) {
        // Shares the showing flag with showExpiredLicense, so only one of the two dialogs opens
        // until the flag is reset through its setter.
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
        // The dialog reports back to fragment through onActivityResult with request code 128.
        // setCancelable(false) stops it from being dismissed with back or by tapping outside.
        DialogFragment newFragment = ResetPasswordDlgFragment.newInstance();
        newFragment.setTargetFragment(fragment, 128);
        newFragment.setShowsDialog(true);
        newFragment.setCancelable(false);
        newFragment.show(fm, "ResetPasswordDlgFragment");
    }

    public void savePendingUserIsSubscribedData(double amount, String currency, String transactionId,
            Date date, int subscriptionPlan, String token, String platformProductId) {
        // Each value is committed in its own edit. confirmUserSubscription calls this in
        // onPreExecute, before the request, so the purchase details survive a failed or
        // interrupted request. The amount is narrowed to float, and a null date throws.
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

    public Boolean removePendingUserIsSubscribedData() {
        // Deletes every pending-purchase key. Returns false only when the preferences are not
        // bound yet.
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
        // Starts the asynchronous check with no callbacks, so failures are only printed.
        checkUserLicenseForCurrentUserWithCallback(null, null, null);
    }

    public void checkUserLicenseForCurrentUser(final Runnable successCallback, final Runnable unauthorizedCallback) {
        // Same check with a success callback and an unauthorized callback, using the default error
        // handling. Both callbacks run on the worker thread created for the check.
        checkUserLicenseForCurrentUserWithCallback(successCallback, unauthorizedCallback, null);
    }

    public void checkUserLicenseForCurrentUserWithCallback(final Runnable successCallback, final Runnable unauthorizedCallback,
                                                           final LoginSocialAccountExceptionCallback loginSocialAccountExceptionCallback) {
        // Does nothing, and calls none of the callbacks, when the device is offline or nobody is
        // logged in. Otherwise it asks SocialAccountManager for a silent re-login, passing the
        // error callback along, and the callable it supplies starts a new thread for the server
        // call. The callbacks therefore run on that thread, not the caller's.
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
                                                                                 // A new cross-platform service is built on the
                                                                                 // worker thread for each check, after the silent
                                                                                 // login step.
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

    private void manageCheckLicense(Synchronization synchronization, LoginSocialAccountExceptionCallback loginSocialAccountExceptionCallback,
                                    Runnable successCallback, Runnable unauthorizedCallback) {
        // Order of outcomes: a RetrofitError goes to the caller's callback when one was given;
        // otherwise only an HTTP 401 or 403 runs unauthorizedCallback. Other exceptions go to the
        // callback or are only printed. successCallback sits in finally, so it runs after failures
        // too; checkLicenseTask relies on this and reads the error its callback stored when the
        // success runnable fires.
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

    public void extendsTrialForCurrentUser() throws RetrofitError, Exception {
        // When offline it returns without contacting the server and without throwing, so
        // extendsTrialTask sees no error and takes its success path.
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

    public void checkUserLicenseForCurrentUser(Synchronization synchronization)
            throws RetrofitError, Exception {

        // Builds the licence request. It carries the device id and push token, the app version
        // (empty if the lookup fails), a device name, platform 2, the premium purchase flag, the
        // usage counter, and local counts of groups, lessons, tabs, students, files, rubrics,
        // events, calculated columns, notes, diary notes and attendance columns. The reply updates
        // the preferences and the account, and the usage counter returns to 0 only after both
        // steps, so a failed call keeps the count for the next attempt.
        LicenseBodyData body = new LicenseBodyData(getIdentiferForVendor(),
                mPrefs.getString("pushToken", ""));

        String version = "";
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception ex) {
        }

        String deviceName = "";
        // The device name is the manufacturer with only its first letter in upper case, followed
        // by the model: "MAKER" and "M1" give "Maker M1". Both values must be non-null, otherwise
        // the name stays empty.
        if ((Build.MANUFACTURER != null) && (Build.MODEL != null)) {
            deviceName = String.format("%s %s", Build.MANUFACTURER.substring(0, 1)
                    .toUpperCase(Locale.getDefault())
                    + Build.MANUFACTURER.substring(1).toLowerCase(Locale.getDefault()), Build.MODEL);
        }

        Integer osType = 2;
        String push_token = mPrefs.getString("pushToken", "");

        Boolean isUserPremium = false;
        // The premium purchase state and the database session come from the application object, so
        // the context bound at initialization must belong to an AppCommons application.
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

        // Posts the body as a statistics request. The returned User carries both the profile and
        // the licence fields.
        User userLicense = synchronization.getUserPostingData(body, "statistics");

        updateUserPrefsWithData(userLicense);

        // getAccount runs after updateUserPrefsWithData has rewritten "UserEmail" from the reply,
        // so the account updated is the one named after the server's email.
        setAccountUserData(getAccount(), userLicense.getLicensePlan(),
                userLicense.getLicenseEndDate(),
                userLicense.getSubscriptions().size(), userLicense.getDefaultPremiumPlan(),
                userLicense.getDefaultFreePlan(), userLicense.getCustomer(),
                userLicense.getStatistics(), String.valueOf(userLicense.getMaxS3Space()),
                userLicense.getPartnerId());

        mPrefs.edit().putInt("appUsage", 0).commit();
    }

    public void extendsTrialForCurrentUser(Synchronization synchronization)
            throws RetrofitError, Exception {
        // Asks the server to extend the trial, then stores the returned user exactly as a licence
        // check does, including the new end date and a recomputed validity flag.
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

    public void retryNotifyToServerUserIsSubscribed(CustomFragmentActivity activity) {
        // Resends the purchase saved by savePendingUserIsSubscribedData, if it is still marked
        // pending and no confirmation is running. With null callbacks, the outcome shows only
        // through confirmUserSubscription's own alerts and the pending keys it clears.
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

    public boolean logoutCurrentUserForSocialAccount(SocialAccount socialAccount) {
        // Signs out only a session that came from the same social account. A token ending in 0,
        // checked against an account of type 0 with the same external id, logs out and returns
        // true. An empty or missing token (an email session), a digit other than 0 or 1, a
        // different type or a different external id returns false and leaves the session alone.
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

    public void logoutCurrentUser() {
        // Ends the session. Account removal is started without waiting and its errors are ignored,
        // but removing "UserEmail" just below already makes getAccount return null, so
        // userIsLogged is false at once. The last-synced guid and email, school type, partner,
        // integration, social-account and password-change keys remain in the file; their getters
        // read them only while logged in, and the next updateUserPrefsWithData overwrites them.
        // Connectivity counters are reset as well.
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

    public ArrayList<FloatingHelpListItem> getHelpInformation(int section)
            throws RetrofitError, Exception {
        // Fetches the help entries of a section in the device language, synchronously on the
        // calling thread. When offline or on any error it returns an empty list and only prints
        // the error, so no error reaches the caller.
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
        // Starts the task that fetches the recommendation email preview. The result reaches
        // fragment's onActivityResult with request code 107, with the preview under the
        // "emailPreview" extra.
        String email = getCurrentUserEmail();
        String password = getCurrentUserPassword();

        recommendCentersEmailPreview(fragment, email, password);
    }

    public void sendRecommendEmails(DialogFragment fragment, String[] emails, int kind) {
        // Sends every address in emails, all with the same kind, to the server in one request, and
        // reports request code 107 to fragment when it succeeds.
        String email = getCurrentUserEmail();
        String password = getCurrentUserPassword();

        recommendEmails(fragment, email, password, emails, kind);
    }

    public void sendRecommendAdditioForSchools(DialogFragment fragment, String schoolName,
            String email) {
        // Sends the school name and the address the user typed as a request for school
        // information. Success reports request code 107 to fragment.
        recommendAdditioForSchool(fragment, schoolName, email);
    }

    public void registerDeviceForPremiumUsers() throws Exception {
        // Registers the device without a follow-up callback. When offline it returns without doing
        // anything.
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

    public interface RestCallback<T> {
        /**
         * Single-method callback. validateCoupon passes the coupon to it from the task's
         * onPostExecute, or null when validation failed.
         */
        void onTaskCompleted(T data);
    }

    public void registerDeviceForPremiumUsers(Synchronization serverAdapter, Callable<Void> serverCallback) throws RetrofitError, Exception {

        // Builds the same body as a licence check, including the local counts, but posts it
        // through getPremiumPostingData and ignores any returned user, so neither the preferences
        // nor the account data change here. The usage counter is reset after the post succeeds,
        // and serverCallback runs last; if the post throws, neither step happens.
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

        mPrefs.edit().putInt("appUsage", 0).commit();

        if (serverCallback != null) {
            serverCallback.call();
        }
    }

    public void registerDeviceForLoggedUsers() throws RetrofitError, Exception {

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Helper.verifyInternetConnection(connectivityManager)) {

            SynchronizationManager synchronizationManager = new SynchronizationManager();

            registerDeviceForLoggedUsers(synchronizationManager.getServiceCrossplatform(mContext));
        }
    }

    public void registerDeviceForLoggedUsers(Synchronization serverAdapter) throws RetrofitError, Exception {

        // Unlike the premium registration, this body carries only device details and the premium
        // flag, with no local counts and no usage figure. The returned user is mirrored into the
        // preferences, but the account's licence data is left as it was; the usage counter is
        // still reset afterwards.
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

        updateUserPrefsWithData(user);
        mPrefs.edit().putInt("appUsage", 0).commit();
    }

    private void updateUserPrefsWithData(User user) {

        // Mirrors a server User into the preferences, one commit per key. Guid, names, email,
        // image and creation date are written every time, and a missing creation date throws. The
        // image end date, GDPR date and administrator flag are written only when sent, so an
        // absent value keeps the old one. School, location, password-change flag, social accounts
        // and subscription are removed when absent. Callers create or look up the account after
        // this call, so the account and the new "UserEmail" agree.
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
        // A school id alone does not refresh the school details. When the reply has an id but no
        // school object, the type, partner and integration keys keep their previous values.
        if (schoolId != null) {

            mPrefs.edit().putInt("schoolId", schoolId).commit();

            School school = user.getSchool();
            if(school != null){
                Integer schoolType = school.getType();
                // "schoolType" is written here from the school's type and again below from its
                // product type, so the product type is what stays under this key.
                mPrefs.edit().putInt("schoolType", schoolType).commit();
                Integer partnerId = school.getPartnerId();
                // A school without a partner has the key removed, so getCurrentUserSchoolPartner
                // answers -1.
                if(partnerId != null){
                    mPrefs.edit().putInt("partnerId", partnerId).commit();
                }
                else{
                    mPrefs.edit().remove("partnerId").commit();
                }
                schoolType = school.getProductType();
                mPrefs.edit().putInt("schoolType", schoolType).commit();

                // Keep the first integration config of each type (1: Educamos, 2: POLP)
                if (school.getSchoolIntegrations() != null && school.getSchoolIntegrations().size() > 0) {
                    boolean pgPostEnable = false;
                    boolean polpPostEnable = false;
                    String pgPostToken = null;
                    String polpPostToken = null;
                    // Scans the list in order and stops as soon as both types are found. For the
                    // types [2, 1, 1], the type 2 config comes from index 0 and the type 1 config
                    // from index 1, and index 2 is never read; entries of any other type are
                    // skipped.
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
                    // The enabled flag depends on whether an entry of that type exists, while the
                    // config key depends on whether that entry had a config. A type 1 entry with a
                    // null config therefore leaves the flag on but no JSON stored, and the
                    // checkIfSchoolIntegrationDisables methods then answer false.
                    if (pgPostEnable) {
                        mPrefs.edit().putBoolean("educamosIntegrationEnabled", true).commit();
                    }
                    else {
                        mPrefs.edit().remove("educamosIntegrationEnabled").commit();
                    }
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
                    // A school without integrations clears both flags and both configs, which
                    // switches every integration rule off.
                    mPrefs.edit().remove("educamosIntegrationEnabled").commit();
                    mPrefs.edit().remove("educamosIntegrationConfig").commit();
                    mPrefs.edit().remove("polpIntegrationEnabled").commit();
                    mPrefs.edit().remove("polpIntegrationConfig").commit();
                }
            }
        }
        else {
            // Without a school id every school-related key is removed, so the school getters
            // return -1 and the integration checks return false.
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
        // The location id follows the same write-if-present, remove-if-absent rule.
        if (schoolLocationId != null) {
            mPrefs.edit().putInt("schoolLocationId", schoolLocationId).commit();
        }
        else {
            mPrefs.edit().remove("schoolLocationId").commit();
        }

        Boolean forceChangePassword = user.getForceChangePassword();
        // Null means the server did not send the flag. The key is then removed, so
        // getCurrentForceChangePassword falls back to false.
        if (forceChangePassword != null) {
            mPrefs.edit().putBoolean("forceChangePassword", forceChangePassword).commit();
        }
        else {
            mPrefs.edit().remove("forceChangePassword").commit();
        }

        List<SocialAccount> socialAccounts = user.getSocialAccounts();
        // Stored as one JSON array that getCurrentUserSocialAccount parses back. With no accounts
        // the key is removed.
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
        // Chooses one active subscription. The list is serialized and parsed back as raw objects
        // so that each element can be read again as an independent SubscriptionInfo. Only entries
        // whose product is 0 are kept, they are sorted by priority, and the first one is stored as
        // "userSubscription". If no entry has product 0, or the list is empty or absent, the key
        // is removed and getCurrentSubscriptionInfo returns null.
        if (subscriptions != null && subscriptions.size() > 0) {

            Gson gson = ShareStructureHelper.gson;

            String jsonValue = gson.toJson(subscriptions);

            List<Object> tmp = gson.fromJson(jsonValue, List.class);

            SubscriptionInfo activeSubscription = null;
            List<SubscriptionInfo> subscriptionsTmp = new ArrayList<>();
            if (tmp != null) {
                for (Object subscriptionObject : tmp) {
                    SubscriptionInfo subscriptionInfo = gson.fromJson(gson.toJson(subscriptionObject), SubscriptionInfo.class);

                    // Entries for other products are dropped before sorting, so they can never
                    // become the stored subscription.
                    if (subscriptionInfo.getProduct() == 0) {
                        subscriptionsTmp.add(subscriptionInfo);
                    }
                }

                // Highest plan priority first, then highest status priority
                Collections.sort(subscriptionsTmp, new Comparator<SubscriptionInfo>() {

                    @Override
                    public int compare(SubscriptionInfo o1, SubscriptionInfo o2)
                    {
                        // Subtracting o1 from o2 puts the larger priority first: with o1 at plan
                        // priority 1 and o2 at 3 the result is 2, so o2 sorts ahead. Status
                        // priority decides only when the plan priorities are equal.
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

    private int daysBetween(Date date1, Date date2) {
        // Divides the milliseconds by 86,400,000 and casts to int, and Java truncates toward zero:
        // 47 hours gives 1 and minus 47 hours gives -1, so partial days never count.
        return (int) (((date2.getTime() - date1.getTime()) / (1000 * 60 * 60 * 24)));
    }

    private void showAlertCanNotCheckLicense(final Activity activity) {

        // Two forms of the same warning. After three days of snoozing (see
        // checkIfUserCanNotRemindMore), only the neutral button is handled, and it starts a
        // licence check. Otherwise the negative button starts a check and the positive one
        // snoozes. Every snooze stores the latest date, which keeps
        // showAlertIfCanNotCheckLicenseInMonth quiet for 12 hours, and the first snooze also shows
        // an explanation. The check runs without a dialog, so on success it only refreshes stored
        // data.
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

                            // Only the first snooze records a first-time date, so the three-day
                            // limit counts from it and not from the latest press.
                            Date checkDateFirstTime = getLastCheckLicenseRemindFirstTimeDate();

                            boolean showMsg = false;
                            if (checkDateFirstTime == null) {

                                showMsg = true;

                                mPrefs.edit().putLong("checkLicenseRemindDateFirstTime", now.getTime()).commit();
                            }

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

    private void setAccountUserData(Account account, Integer licensePlan, Date licenseEndDate,
                                    Integer defaultSubscriptionCount, Integer defaultPremiumPlan,
                                    Integer defaultFreePlan, Integer additioCustomer,
                                    UserStatistics userStatistics,
                                    String licenseS3MaxSpace, Integer partnerId) {

        // Writes each licence attribute as text with %d, where a null Integer becomes the literal
        // text "null"; the getters' parsers reject it and turn it back into null. The end date is
        // stored as epoch milliseconds. The validity flag is computed now by licenseIsValid and
        // then stays fixed until the next call. Finally the successful-check time is stamped and
        // the latest snooze time cleared, which restarts the monthly reminder.
        mAccountManager.setUserData(account, "LicensePlan", String.format("%d", licensePlan));
        mAccountManager.setUserData(account, "LicenseEndDate", String.format("%d", (licenseEndDate != null) ? licenseEndDate.getTime() : null));
        mAccountManager.setUserData(account, "LicenseIsValid", String.format("%d", licenseIsValid(licensePlan, licenseEndDate) ? 1 : 0));
        mAccountManager.setUserData(account, "defaultSubscriptionCount", String.format("%d", defaultSubscriptionCount));
        mAccountManager.setUserData(account, "defaultPremiumPlan", String.format("%d", defaultPremiumPlan));
        mAccountManager.setUserData(account, "defaultFreePlan", String.format("%d", defaultFreePlan));
        mAccountManager.setUserData(account, "AdditioCustomer", String.format("%d", additioCustomer));

        Gson gson = new Gson();

        // Statistics are stored as JSON. A null object is written as the text "null", which
        // getCurrentUserStatistics parses back to null.
        mAccountManager.setUserData(account, "userStatistics", gson.toJson(userStatistics));

        mAccountManager.setUserData(account, "LicenseS3MaxSpace", licenseS3MaxSpace);

        // This copy of partnerId on the account is what getPartnerId reads. The preferences copy
        // of the same name comes from updateUserPrefsWithData and serves
        // getCurrentUserSchoolPartner.
        mAccountManager.setUserData(account, "partnerId", String.format("%d", partnerId));

        mPrefs.edit().putLong("lastCheckLicenseDate", new Date().getTime()).commit();

        mPrefs.edit().remove("checkLicenseRemindDate").commit();
    }

    private boolean licenseIsValid(Integer licensePlan, Date licenseEndDate) {

        // Plan 7 is valid with any end date. Any other plan needs a plan and a future end date:
        // plan 1 ending an hour from now is valid, plan 1 that ended a day ago is not, and no plan
        // is never valid.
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

        // Onboarding data is kept as JSON on the account, so it goes away when logout removes the
        // system account.
        Gson gson = new Gson();

        mAccountManager.setUserData(account, "onboardingData", gson.toJson(onboardingData));
    }

    public void validateCoupon(DialogFragment dialogFragment, String couponKey, RestCallback<SubscriptionCoupon> caller) {
        // Thin wrapper: the coupon, or null on any failure, reaches caller after the task
        // finishes.
        validateCouponTask(dialogFragment, couponKey, caller);
    }

    public void resetPasswordUserWithEmail(DialogFragment dialogFragment, String password, String confirmPassword) {
        // Changes the password using the stored current password; the work happens in
        // resetPasswordTask.
        resetPasswordTask(dialogFragment, password, confirmPassword);
    }

    public void loginUserWithEmail(DialogFragment dialogFragment, String email, String password) {
        // Skips the login when the dialog's activity is finishing, so no task starts against a
        // closing screen.
        if (!dialogFragment.getActivity().isFinishing()) {
            loginTask(dialogFragment, email, password);
        }
    }

    public void loginUserWithGoogle(DialogFragment dialogFragment, GoogleSignInAccount account, Runnable passwordRequiredCallback, Runnable callback) {
        // Same finishing check before the Google login task.
        if (!dialogFragment.getActivity().isFinishing()) {
            loginSocialAccountGoogleTask(dialogFragment, account, passwordRequiredCallback, callback);
        }
    }

    public void loginUserWithMicrosoft(DialogFragment dialogFragment, AuthenticationResult account, Runnable passwordRequiredCallback, Runnable callback) {
        // Same finishing check before the Microsoft login task.
        if (!dialogFragment.getActivity().isFinishing()) {
            loginSocialAccountMicrosoftTask(dialogFragment, account, passwordRequiredCallback, callback);
        }
    }

    public void signupUser(DialogFragment dialogFragment, String name, String surname, String email, String password, String couponKey) {
        // Same finishing check before the email signup task; the social signup wrappers below do
        // the same.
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
        // Runs the licence check with progress. dialogFragment may be null; then a success only
        // refreshes stored data and nothing is reported back.
        checkLicenseTask(activity, dialogFragment, caller);
    }

    public void updateUser(DialogFragment dialogFragment, SynchronizationUpdateUser synchronizationUpdateUser) {
        // Sends profile and onboarding changes. On success the onboarding data is stored and
        // request code 101 is reported to dialogFragment.
        updateUserTask(dialogFragment, synchronizationUpdateUser);
    }

    public void forgotPassword(DialogFragment dialogFragment, String email) {
        // Requests a password reminder for email. On success request code 102 is reported to
        // dialogFragment.
        restorePasswordTask(dialogFragment, email);
    }

    public void notifyUserAcceptedGPDR(Context context) {
        // Tells the server the user accepted the data-protection terms and records the current
        // time locally as the acceptance date.
        notifyUserAcceptedGPDRTask(context);
    }

    public void extendsTrialForCurrentUser(final DialogFragment dialogFragment, Runnable caller) {
        // Extends the trial with progress. caller runs only when the user is still logged in after
        // a success.
        extendsTrialTask(dialogFragment, caller);
    }

    public void notifyToServerUserIsSubscribed(CustomFragmentActivity activity,
                                               final double transactionAmount, final String transactionCurrency,
                                               final String transactionId, final Date subscriptionStartDate,
                                               final int subscriptionPlan, final String subscriptionToken,
                                               final String applicationPackageName,
                                               final Runnable updateUserLicenseCallback, final Runnable caller){
        // Reorders the arguments for confirmUserSubscription, which takes the start date before
        // the transaction id, and passes applicationPackageName through as its platform product
        // id.
        confirmUserSubscription( activity, transactionAmount, transactionCurrency,
                subscriptionStartDate, transactionId, subscriptionPlan,
                subscriptionToken, applicationPackageName, updateUserLicenseCallback, caller);
    }

    public void linkUserWithSoccialAccountGoogle(final UserProfileDlgFragment userProfileDlgFragment, GoogleSignInAccount account, Runnable passwordRequiredCallback, Runnable caller) {
        // Links a Google account to the logged-in user. After a success the session's social token
        // and external id belong to the Google account.
        linkSocialAccountGoogleTask(userProfileDlgFragment, account, passwordRequiredCallback, caller);
    }

    public void linkUserWithSocialAccountMicrosoft(final UserProfileDlgFragment userProfileDlgFragment, AuthenticationResult account, Runnable passwordRequiredCallback, Runnable caller) {
        // Microsoft counterpart of the Google link: after a success the session's token ends in 1.
        linkSocialAccountMicrosoftTask(userProfileDlgFragment, account, passwordRequiredCallback, caller);
    }

    public void unlinkUserWithSocialAccount(UserProfileDlgFragment userProfileDlgFragment, final SocialAccount socialAccount, Runnable caller) {
        // Unlinks socialAccount on the server and drops it from the stored list. caller runs only
        // on success.
        unlinkSocialAccountTask(userProfileDlgFragment, socialAccount, caller);
    }

    public void notifyUserFailSubscription(DialogFragment dialogFragment,
                                                       final double transactionAmount, final String transactionCurrency,
                                                       final String transactionId, final Date transactionDate,
                                                       final String subscriptionError, final int subscriptionPlan,
                                                       final String subscriptionToken, final String applicationPackageName,
                                                       final Runnable caller){
        // Dialog variant: the task takes its context from the dialog's activity.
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
        // Activity variant of the same failure report: the task uses mainActivity as its context.
        notifyUserFailSubscriptionTask(mainActivity, null, transactionAmount, transactionCurrency, transactionId,
                transactionDate, subscriptionError, subscriptionPlan, subscriptionToken,
                applicationPackageName, caller);
    }

    public SynchronizationDevice getSynchronizationDevice() {

        // Describes this device for login calls: app version (empty if unknown), persistent
        // identifier, device name, platform 2, premium purchase flag and push token, built the
        // same way as the licence body.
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

    public SynchronizationSignupUser getSynchronizationSignupUserGoogle(GoogleSignInAccount account) {

        // Signup data from a Google account: the given name as first name, "-" when the family
        // name is empty, no password and no coupon code. The social entry has type 0 and carries
        // the Google id, the same 0 that the stored token ends with.
        String firstName = account.getGivenName(); // generar first name
        String lastName = TextUtils.isEmpty(account.getFamilyName()) ? "-" : account.getFamilyName(); // generar last name
        String email = account.getEmail();
        String externalId = account.getId();

        SynchronizationSignupUser synchronizationSignupUser = getSynchronizationSignupUser(firstName, lastName, email, null, null);

        synchronizationSignupUser.setSocial(new Social(externalId, Integer.valueOf(0)));

        return synchronizationSignupUser;

    }

    public SynchronizationSignupUser getSynchronizationSignupUserMicrosoft(AuthenticationResult account) {

        // Signup data from a Microsoft result. The display name is split with getFirstName and
        // getLastName, so "Alpha Beta Gamma" becomes "Alpha Beta" and "Gamma"; the displayable id
        // serves as the email, and the social entry has type 1 with the unique id.
        String firstName = getFirstName(account.getUser().getName());
        String lastName = getLastName(account.getUser().getName(), null);
        String email = account.getUser().getDisplayableId();
        String externalId = account.getUniqueId();

        SynchronizationSignupUser synchronizationSignupUser = getSynchronizationSignupUser(firstName, lastName, email, null, null);

        synchronizationSignupUser.setSocial(new Social(externalId, Integer.valueOf(1)));

        return synchronizationSignupUser;

    }

    public SynchronizationSignupUser getSynchronizationSignupUser(
            String firstName,
            String lastName,
            String email,
            String password,
            String code) {

        // Common signup payload; password and code are null for social signups. The country comes
        // from the current locale, and sourceApp from the preferences, empty when never stored.
        String version = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception ex) {
        }

        String idForVendor = getIdentiferForVendor();
        String phoneType = "";
        if (Build.MANUFACTURER != null && Build.MODEL != null) {
            String manufacturerCapitalized = "";
            manufacturerCapitalized = Build.MANUFACTURER.substring(0, 1).toUpperCase(Locale.getDefault())
                    + Build.MANUFACTURER.substring(1).toLowerCase(Locale.getDefault());

            phoneType = String.format("%s %s", manufacturerCapitalized, Build.MODEL);
        }

        Integer typeName = 2; // ANDROID
        String pushToken = mPrefs.getString("pushToken", "");
        String sourceApp = mPrefs.getString("sourceApp", "");

        Boolean isPremiumUser = ((AppCommons) mContext.getApplicationContext()).getIsPremiumPurchased();

        String country = Helper.getCurrentLocale(mContext.getResources());
        SynchronizationSignupUser syncSignupUser = new SynchronizationSignupUser(firstName, lastName,
                email, password, country, idForVendor, phoneType, typeName, isPremiumUser, pushToken,
                version, sourceApp, code);

        return syncSignupUser;
    }

    public Boolean showAlertIfCanNotCheckLicenseInMonth(Activity activity) {
        // Shows the can-not-check alert when the last successful check is at least 30 days old
        // (2,592,000,000 ms) and no snooze happened in the last 12 hours (43,200,000 ms). A check
        // 31 days ago with a snooze 5 hours ago returns false. With no snooze, or one 13 hours
        // ago, the alert is shown and true returned. With no recorded check at all, the result is
        // false.
        Date currentDate = getLastCheckLicenseDate();
        Boolean show = false;
        if (currentDate != null) {
            Date lastCheckDate = new Date();
            long timeDiff = lastCheckDate.getTime() - currentDate.getTime();
            /*If the days since last check exceed the limit declared, display the alert, no more than once every 12 hours*/
            if (timeDiff >= 30.0 * (24.0 * 3600.0 * 1000.0)) {
                currentDate = getLastCheckLicenseRemindDate();
                if (currentDate == null) {
                    show = true;
                } else {
                    lastCheckDate = new Date();
                    timeDiff = lastCheckDate.getTime() - currentDate.getTime();
                    if (timeDiff >= 12.0 * 3600.0 * 1000.0) {
                        show = true;
                    }
                }
                if (show) {
                    show = true;
                    showAlertCanNotCheckLicense(activity);
                }
            }
        }
        return show;
    }

    public boolean canShowBannerModal() {
        // True once more than 10 calendar days have passed since the account was created: created
        // at noon on day 0, it turns true just after noon on day 10. Without a stored creation
        // date, including when logged out, it stays false.
        Calendar cal = Calendar.getInstance();
        Date createdAt = getCurrentUserCreatedAt();
        boolean banner = false;
        if (createdAt != null) {
            Date currDate = cal.getTime();
            cal.setTime(createdAt);
            cal.add(Calendar.DATE, 10);
            createdAt = cal.getTime();
            if (currDate.after(createdAt)) {
                banner = true;
            }
        }
        return banner;
    }

    public boolean canShowInfoModal() {
        Calendar cal = Calendar.getInstance();
        boolean info = false;
        return info;
    }

    private void resetPasswordTask(final DialogFragment dialogFragment, final String newPassword, final String newPasswordConfirm) {
        // Server first, then local: the account password is replaced only after resetPasswordUser
        // returns, so a failed request leaves the old stored password in place.
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
            private SynchronizationManager synchronizationManager = new SynchronizationManager();
            private Synchronization mSynchronization = synchronizationManager.getServiceCrossplatform(context);
            private LoginAndLicenseManager mLoginManager = LoginAndLicenseManager.getInstance();

            private RetrofitError mRetrofitError = null;
            private Exception mException = null;

            @Override
            public void onPreExecute() {
                context.onTaskStarted();
            }

            @Override
            public void onPostExecute() {
                // On success the target fragment receives RESULT_OK with the dialog's target
                // request code before the dialog is dismissed; on errors the dialog stays open.
                // The main menu is reloaded in every outcome when the host is MainActivity.
                context.onTaskFinished();
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                } else if (mException != null) {
                    manageExceptions(mException);
                } else {
                    dialogFragment.getTargetFragment().onActivityResult(dialogFragment.getTargetRequestCode(),
                            Activity.RESULT_OK, null);
                    dialogFragment.dismiss();
                }

                if (context.getClass().equals(MainActivity.class)) {
                    ((MainActivity) context).loadMenu();
                }
            }

            @Override
            public void doInBackground() {
                try {
                    // The current password sent as current_password is the account password, which
                    // is the typed password only for accounts created by email login or signup.
                    String accountEmail = mLoginManager.getCurrentUserEmail();
                    String accountPassword = mLoginManager.getCurrentUserPassword();

                    JsonObject user = new JsonObject();
                    user.addProperty("current_password", accountPassword);
                    user.addProperty("password", newPassword);
                    user.addProperty("repeat_password", newPasswordConfirm);

                    mSynchronization.resetPasswordUser(user);

                    String accountType = (FlavorsHelper.flavorIsAdditio() ?
                            "com.melsavik.additio" :
                            "com.melsavik.additio.catalyst");
                    // A new Account with the same name and type designates the existing system
                    // account, because AccountManager compares accounts by name and type. It
                    // matches when the stored email equals the account name exactly.
                    Account account = new Account(accountEmail, accountType);

                    // Set the password to the new one.
                    AccountManager accountManager = mLoginManager.getAccountManager();
                    accountManager.setPassword(account, newPassword);
                } catch (RetrofitError retrofitError) {
                    mRetrofitError = retrofitError;
                } catch (Exception e) {
                    mException = e;
                }
            }

            /**
             * Shows an alert with an error message in the activity.
             */
            private void manageRetrofitErrors(RetrofitError error) {
                // Network failures get the generic server message. HTTP failures show the error's
                // own localized message, and conversion and other failures embed it in the
                // sync-failure text.
                CustomAlertDialog dialog = new CustomAlertDialog(context, null);

                String title = context.getResources().getString(R.string.alert);
                String errorMessage;
                if (error.getKind() == RetrofitError.Kind.NETWORK) { // Network error
                    errorMessage = context.getResources().getString(R.string.error_server);
                    dialog.showWarningDialog(title, errorMessage);
                } else if (error.getKind() == RetrofitError.Kind.HTTP) { // HTTP error
                    title = context.getResources().getString(R.string.alert);

                    try {
                        RestError restError = (RestError) error.getBodyAs(RestError.class);
                    } catch (Exception ex) {
                    }

                    error.getResponse().getStatus();

                    dialog.showWarningDialog(title, error.getLocalizedMessage());
                } else if (error.getKind() == RetrofitError.Kind.CONVERSION) { // Conversion error
                    errorMessage = String.format(context.getResources().getString(R.string.sync_finish_fail), error.getLocalizedMessage());
                    dialog.showWarningDialog(context.getResources().getString(R.string.alert), errorMessage);
                } else { // Unexpected error
                    errorMessage = String.format(context.getResources().getString(R.string.sync_finish_fail), error.getLocalizedMessage());
                    dialog.showWarningDialog(context.getResources().getString(R.string.alert), errorMessage);
                }
            }

            /**
             * If the task finished with an exception, show a generic alert.
             */
            private void manageExceptions(Exception e) {
                // Uses the exception's message, falling back to the generic server message when it
                // is null or empty.
                String message = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage() : context.getString(R.string.error_server);
                CustomAlertDialog dialog = new CustomAlertDialog(context, null);

                dialog.showWarningDialog(context.getResources().getString(R.string.alert), message);
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }


    private void loginTask(final DialogFragment dialogFragment, final String email, final String password) {
        // Email login. The service is built with the typed email and password, the server returns
        // the user with statistics, and the result is accepted only for the same user that last
        // synchronized on this device.
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
            private final LoginAndLicenseManager mLoginManager = LoginAndLicenseManager.getInstance();
            private SynchronizationManager synchronizationManager = new SynchronizationManager();
            private Synchronization mSynchronization = synchronizationManager.getService(context, email, password);

            private RetrofitError mRetrofitError = null;
            private Exception mException = null;
            // Set when the server's guid differs from the last synchronized guid; in that case
            // nothing is written, neither preferences nor account.
            private Boolean mLastUserSyncError = false;

            @Override
            public void onPreExecute() {
                context.onTaskStarted();
            }

            @Override
            public void onPostExecute() {
                // Outcome precedence: server error, then other exception, then different-user
                // error, then success. Only success reports RESULT_OK to the target fragment,
                // dismisses the dialog even after its state was saved, and records the email
                // sign-in analytics event.
                context.onTaskFinished();
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                } else if (mException != null) {
                    manageExceptions(mException);
                } else if (mLastUserSyncError) {
                    manageLastUserSyncError();
                } else {
                    dialogFragment.getTargetFragment().onActivityResult(dialogFragment.getTargetRequestCode(),
                            Activity.RESULT_OK, null);
                    dialogFragment.dismissAllowingStateLoss();

                    CountlyManager.getInstance().trackEvent("signin_email_password");
                }

                if (context.getClass().equals(MainActivity.class)) {
                    ((MainActivity) context).loadMenu();
                }
            }

            @Override
            public void doInBackground() {
                try {
                    // One call both registers this device and returns the full user, including the
                    // licence fields that are stored below.
                    User responseUser = mSynchronization.loginUser(mLoginManager.getSynchronizationDevice(), "statistics");
                    String lastSyncUserGuid = mLoginManager.getLastSyncUserGuid();
                    String loginUserGuid = responseUser.getGuid();

                    // A non-empty last-synced guid that differs from the returned one blocks the
                    // login; an empty or missing one accepts any user.
                    if (lastSyncUserGuid != null && !lastSyncUserGuid.isEmpty() && !lastSyncUserGuid.equals(loginUserGuid)) {
                        mLastUserSyncError = true;
                    } else {
                        mLoginManager.updateUserPrefsWithData(responseUser);

                        String accountType = (FlavorsHelper.flavorIsAdditio() ?
                                "com.melsavik.additio" :
                                "com.melsavik.additio.catalyst");
                        // The account is named with the email as typed, while getAccount searches
                        // for the server's email just stored in the preferences. For the session
                        // to be found, the two must be equal ignoring case, with any spaces in the
                        // account name ignored too.
                        Account account = new Account(email, accountType);

                        AccountManager accountManager = mLoginManager.getAccountManager();

                        // addAccountExplicitly returns false when the account already exists.
                        // Licence data is then written only for a new account, and an existing
                        // account keeps its licence attributes from the previous refresh until the
                        // next licence check.
                        if (accountManager.addAccountExplicitly(account, password, null)) {
                            mLoginManager.setAccountUserData(account,
                                    responseUser.getLicensePlan(),
                                    responseUser.getLicenseEndDate(),
                                    responseUser.getSubscriptions().size(),
                                    responseUser.getDefaultPremiumPlan(),
                                    responseUser.getDefaultFreePlan(),
                                    responseUser.getCustomer(),
                                    responseUser.getStatistics(),
                                    String.valueOf(responseUser.getMaxS3Space()),
                                    responseUser.getPartnerId());
                        }

                        // Clearing the social attributes marks the session as an email login:
                        // isLoggedWithSocialAccount becomes false, and userIsLogged relies on
                        // email and password.
                        accountManager.setUserData(account, "loginSocialAccountIdToken", null);
                        accountManager.setUserData(account, "loginSocialAccountExternalId", null);

                    }
                } catch (RetrofitError retrofitError) {
                    mRetrofitError = retrofitError;
                } catch (Exception e) {
                    mException = e;
                }
            }

            /**
             * Shows an alert with an error message in the activity.
             */
            private void manageRetrofitErrors(RetrofitError error) {
                CustomAlertDialog dialog = new CustomAlertDialog(context, null);

                String title = context.getResources().getString(R.string.alert);
                String errorMessage;
                if (error.getKind() == RetrofitError.Kind.NETWORK) { // Network error
                    errorMessage = context.getResources().getString(R.string.error_server);
                    dialog.showWarningDialog(title, errorMessage);
                } else if (error.getKind() == RetrofitError.Kind.HTTP) { // HTTP error
                    title = context.getResources().getString(R.string.alert);
                    // Starts from the unauthorized message, which remains for HTTP statuses other
                    // than 403 and 400. For 403 the server's error code selects the message, and
                    // unknown codes, including -1 when the body could not be read, give the
                    // generic server message. For 400, code 8 has its own text and other codes
                    // show the localized error.
                    errorMessage = context.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED);

                    int errorCode = -1;
                    try {
                        RestError restError = (RestError) error.getBodyAs(RestError.class);
                        errorCode = restError.getCode();
                    } catch (Exception ex) {
                    }

                    int status = error.getResponse().getStatus();

                    switch (status) {
                        case 403: // 403 Forbidden
                            switch (errorCode) {
                                case 2: // EXCEEDED_MAXIMUM_DEVICES_ERROR
                                    errorMessage = context.getResources().getString(R.string.login_exceededMaximumDevices);
                                    break;
                                case 14:
                                    errorMessage = context.getResources().getString(R.string.login_ERROR_USER_BELONGS_TO_AN_EDVOICE_ONLY_CENTER_apps);
                                    break;
                                case 16:
                                    errorMessage = context.getResources().getString(R.string.sync_error_centerSandbox);
                                    break;
                                case 17:
                                    errorMessage = context.getResources().getString(R.string.starter_exceeded_maximum_devices);
                                    break;
                                case 201:
                                    errorMessage = context.getResources().getString(R.string.starter_exceeded_maximum_devices);
                                    break;
                                default:
                                    errorMessage = context.getResources().getString(R.string.error_server);
                                    break;
                            }
                            break;
                        case 400: // 400 Bad Request
                            if (errorCode == 8) { // THE DEVICE IS ALREADY REGISTERED
                                errorMessage = context.getResources().getString(R.string.sync_alredyRegisteredDevice);
                            } else {
                                errorMessage = error.getLocalizedMessage();
                            }
                            break;
                    }

                    dialog.showWarningDialog(title, errorMessage);
                } else if (error.getKind() == RetrofitError.Kind.CONVERSION) { // Conversion error
                    errorMessage = String.format(context.getResources().getString(R.string.sync_finish_fail), error.getLocalizedMessage());
                    dialog.showWarningDialog(context.getResources().getString(R.string.alert), errorMessage);
                } else { // Unexpected error
                    errorMessage = String.format(context.getResources().getString(R.string.sync_finish_fail), error.getLocalizedMessage());
                    dialog.showWarningDialog(context.getResources().getString(R.string.alert), errorMessage);
                }
            }

            /**
             * If the task finished with an exception, show a generic alert.
             */
            private void manageExceptions(Exception e) {
                String message = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage() : context.getString(R.string.error_server);
                CustomAlertDialog dialog = new CustomAlertDialog(context, null);

                dialog.showWarningDialog(context.getResources().getString(R.string.alert), message);
            }

            private void manageLastUserSyncError() {
                CustomAlertDialog dialog = new CustomAlertDialog(context, null);

                // Names the user that already synchronized: only the guid when no email was
                // remembered, otherwise "email / guid" after the more-info label.
                String lastSyncUserGuid = LoginAndLicenseManager.getInstance().getLastSyncUserGuid();
                String lastSyncUserEmail = LoginAndLicenseManager.getInstance().getLastSyncUserEmail();

                String loginNotSameUser = context.getString(R.string.login_ERROR_LOGIN_NOT_SAME_USER);
                String moreInfo = context.getString(R.string.subscription_moreInfo_button) + ": ";

                String message = (lastSyncUserEmail.isEmpty()) ?
                        loginNotSameUser + "\n\n" + moreInfo + lastSyncUserGuid :
                        loginNotSameUser + "\n\n" + moreInfo + lastSyncUserEmail + " / " + lastSyncUserGuid;

                dialog.showWarningDialog(context.getResources().getString(R.string.alert), message);
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void loginSocialAccountGoogleTask(final DialogFragment dialogFragment, final GoogleSignInAccount gAccount, final Runnable success, final Runnable fail) {
        // Google login. The service authenticates with the Google identity token, and the login
        // request passes no field list. A new account gets the identity token as its password, the
        // token plus "0" as its social token and the Google id as its external id; an existing
        // account keeps the social attributes it already had.
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private final CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
            private DialogFragment mDialogFragment = dialogFragment;
            private final LoginAndLicenseManager mLoginManager = LoginAndLicenseManager.getInstance();
            SynchronizationManager synchronizationManager = new SynchronizationManager();
            private Synchronization mSynchronization = synchronizationManager.getServiceGoogle(context, gAccount.getIdToken());
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;
            private Boolean mLastUserSyncError = false;
            // Set only when a new account was created. The 401 handler adds it to the diagnostic
            // log when present.
            private String compositeToken;

            @Override
            public void onPreExecute() {
                context.onTaskStarted();
            }

            @Override
            public void doInBackground() {
                try {
                    User userSynchronized = mSynchronization.loginUser(mLoginManager.getSynchronizationDevice(), null);

                    String lastSyncUserGuid = mLoginManager.getLastSyncUserGuid();
                    String currentSyncUserGuid = userSynchronized.getGuid();


                    if (lastSyncUserGuid != null && !lastSyncUserGuid.isEmpty() && !lastSyncUserGuid.equals(currentSyncUserGuid )) {
                        mLastUserSyncError = true;
                    } else {

                        mLoginManager.updateUserPrefsWithData(userSynchronized);

                        String acccountType = FlavorsHelper.flavorIsAdditio() ? "com.melsavik.additio" : "com.melsavik.additio.catalyst";
                        final Account account = new Account(userSynchronized.getEmail(), acccountType);
                        AccountManager accountManager = mLoginManager.getAccountManager();
                        // Unlike the email login, the token attributes are written only together
                        // with the licence data, inside the new-account branch.
                        if (accountManager.addAccountExplicitly(account, gAccount.getIdToken(), null)) {
                            compositeToken = gAccount.getIdToken() + "0";
                            mLoginManager.setAccountUserData(account, userSynchronized.getLicensePlan(), userSynchronized.getLicenseEndDate(),
                                    userSynchronized.getSubscriptions().size(), userSynchronized.getDefaultPremiumPlan(),userSynchronized.getDefaultFreePlan(), userSynchronized.getCustomer(), userSynchronized.getStatistics(),
                                    String.valueOf(userSynchronized.getMaxS3Space()), userSynchronized.getPartnerId());
                            accountManager.setUserData(account, "loginSocialAccountIdToken", compositeToken);
                            accountManager.setUserData(account, "loginSocialAccountExternalId", gAccount.getId());
                        }
                    }

                } catch (RetrofitError retrofitError) {
                    mRetrofitError = retrofitError;

                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
                // Each failure path runs fail after showing its alert. On success, success runs
                // and the Google sign-in event is recorded only when success is given. The target
                // fragment always receives RESULT_OK, and the dialog is dismissed only while it is
                // still added and resumed, so a fragment no longer on screen is not dismissed.
                context.onTaskFinished();
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                    if (fail != null) {
                        fail.run();
                    }
                } else if (mException != null) {
                    manageExceptions(mException);
                    if (fail != null) {
                        fail.run();
                    }
                } else if (mLastUserSyncError) {
                    manageLastUserSyncError();
                    if (fail != null) {
                        fail.run();
                    }
                } else {
                    if (success != null) {
                        success.run();
                        CountlyManager.getInstance().trackEvent("signin_google");
                    }
                    mDialogFragment.getTargetFragment().onActivityResult(mDialogFragment.getTargetRequestCode(), Activity.RESULT_OK, null);

                    if (mDialogFragment != null && mDialogFragment.isAdded() && mDialogFragment.isResumed()) {
                        mDialogFragment.dismiss();
                        mDialogFragment = null;
                    }
                }

            }

            private void manageRetrofitErrors(RetrofitError retrofitError) {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
                if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                    customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert), context.getResources().getString(R.string.error_server));

                } else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
                    String title = context.getResources().getString(R.string.alert);
                    String message = null;
                    int errorCode = -1;
                    try {
                        RestError error = (RestError) retrofitError.getBodyAs(RestError.class);
                        errorCode = error.getCode();
                    } catch (Exception notRestError) {
                        //Not Rest Error
                    }

                    // Status and server code choose the message. For 401 with code 0, a diagnostic
                    // log with the sign-in details is sent, the user is logged out, and the Google
                    // signup task starts with the same dialog and account; message stays null, so
                    // no alert appears, and onPostExecute still runs fail afterwards. Statuses
                    // other than 400, 401 and 403 show the unauthorized message.
                    switch (retrofitError.getResponse().getStatus()) {
                        case 400:
                            switch (errorCode) {
                                case 8:
                                    message = context.getResources().getString(R.string.sync_alredyRegisteredDevice);
                                    break;
                                default:
                                    message = retrofitError.getLocalizedMessage();
                                    break;
                            }
                            break;


                        case 401:
                            switch (errorCode) {
                                case 2:
                                    message = context.getResources().getString(R.string.signup_ERROR_BIND_USER);
                                    break;
                                case 0:
                                    Map<String, String> parameters = new HashMap<>();
                                    parameters.put("token_id", gAccount.getIdToken());
                                    parameters.put("email", gAccount.getEmail());
                                    parameters.put("given_name", gAccount.getGivenName());
                                    parameters.put("family_name", gAccount.getFamilyName());
                                    if (compositeToken != null) {
                                        parameters.put("composite_token", compositeToken);
                                    }

                                    NotifyLogManager.notifyLogSpecialInfoTask(context, "LOGIN_GOOGLE_ERROR", "ADDITIO", "ANDROID", parameters);

                                    mLoginManager.logoutCurrentUser();
                                    signupGoogleTask(mDialogFragment, gAccount);
                                    break;
                                default:
                                    message = retrofitError.getLocalizedMessage();
                                    break;
                            }
                            break;

                        case 403:
                            switch (errorCode) {
                                case 2:
                                    message = context.getResources().getString(R.string.login_exceededMaximumDevices);
                                    break;

                                case 13:
                                    message = context.getResources().getString(R.string.sync_userWithAutoArchivedGroups);
                                    break;

                                case 14:
                                    message = context.getResources().getString(R.string.login_ERROR_USER_BELONGS_TO_AN_EDVOICE_ONLY_CENTER_apps);
                                    break;

                                case 16:
                                    message = context.getResources().getString(R.string.sync_error_centerSandbox);
                                    break;
                                default:
                                    message = context.getResources().getString(R.string.error_server);
                                    break;
                            }
                            break;
                        default:
                            message = context.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED);
                            break;
                    }

                    if (message != null) {
                        customAlertDialog.showWarningDialog(title, message);
                    }

                } else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
                    customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
                            String.format(context.getResources().getString(R.string.sync_finish_fail),
                                    retrofitError.getLocalizedMessage()));
                } else {
                    customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
                            String.format(context.getResources().getString(R.string.sync_finish_fail),
                                    retrofitError.getLocalizedMessage()));
                }
            }


            private void manageExceptions(Exception exception) {
                String message = exception.getMessage() != null && !exception.getMessage().isEmpty() ? exception.getMessage() : context.getString(R.string.error_server);
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
                customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert), message);
            }


            private void manageLastUserSyncError() {
                //Error intento logeo con un usuario distinto al que ya hizo sincronización
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);

                LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();

                String lastSyncUserGuid = loginAndLicenseManager.getLastSyncUserGuid();
                String previousEmail = loginAndLicenseManager.getLastSyncUserEmail();


                String message = context.getString(R.string.login_ERROR_LOGIN_NOT_SAME_USER);

                if(previousEmail.isEmpty()) {
                    message = message + "\n\n" + context.getString(R.string.subscription_moreInfo_button) + ": " + lastSyncUserGuid;
                } else {
                    message = message + "\n\n" + context.getString(R.string.subscription_moreInfo_button) + ": " + previousEmail + " / "+ lastSyncUserGuid;
                }

                customAlertDialog.showWarningDialog(
                        context.getResources().getString(R.string.alert),
                        message);
            }

        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void loginSocialAccountMicrosoftTask(final DialogFragment dialogFragment, final AuthenticationResult msAccount, final Runnable success, final Runnable fail) {
        // Microsoft login, the same flow as the Google one but with the Microsoft identity token,
        // the digit 1 on the social token and the result's unique id as external id.
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private final CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
            private final LoginAndLicenseManager mLoginManager = LoginAndLicenseManager.getInstance();
            private DialogFragment mDialogFragment = dialogFragment;
            SynchronizationManager synchronizationManager = new SynchronizationManager();
            String idToken = msAccount.getIdToken();
            private Synchronization mSynchronization = synchronizationManager.getServiceMicrosoft(context, idToken);
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;
            private Boolean mLastUserSyncError = false;

            @Override
            public void onPreExecute() {
                context.onTaskStarted();
            }

            @Override
            public void doInBackground() {
                try {
                    User userSynchronized = mSynchronization.loginUser(mLoginManager.getSynchronizationDevice(), null);

                    String lastSyncUserGuid = mLoginManager.getLastSyncUserGuid();
                    String currentSyncUserGuid = userSynchronized.getGuid();

                    if (lastSyncUserGuid != null && !lastSyncUserGuid.isEmpty() && !lastSyncUserGuid.equals(currentSyncUserGuid)) {
                        mLastUserSyncError = true;
                    } else {

                        mLoginManager.updateUserPrefsWithData(userSynchronized);

                        String idToken = msAccount.getIdToken();
                        String acccountType = FlavorsHelper.flavorIsAdditio()
                                ? "com.melsavik.additio"
                                : "com.melsavik.additio.catalyst";

                        final Account account = new Account(userSynchronized.getEmail(), acccountType);

                        AccountManager accountManager = mLoginManager.getAccountManager();

                        // The account password is the identity token here, as in the Google login;
                        // userIsLogged accepts it through the token attribute or through the email
                        // and password pair.
                        if (accountManager.addAccountExplicitly(account, idToken, null)) {
                            String compositeToken = idToken + "1";
                            mLoginManager.setAccountUserData(account, userSynchronized.getLicensePlan(),
                                    userSynchronized.getLicenseEndDate(), userSynchronized.getSubscriptions().size(),
                                    userSynchronized.getDefaultPremiumPlan(), userSynchronized.getDefaultFreePlan(), userSynchronized.getCustomer(),
                                    userSynchronized.getStatistics(), String.valueOf(userSynchronized.getMaxS3Space()), userSynchronized.getPartnerId());
                            accountManager.setUserData(account, "loginSocialAccountIdToken", compositeToken);
                            accountManager.setUserData(account, "loginSocialAccountExternalId", msAccount.getUniqueId());
                        }

                    }

                } catch (RetrofitError retrofitError) {
                    mRetrofitError = retrofitError;

                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
                context.onTaskFinished();
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                    if (fail != null) {
                        fail.run();
                    }
                } else if (mException != null) {
                    manageExceptions(mException);
                    if (fail != null) {
                        fail.run();
                    }
                } else if (mLastUserSyncError) {
                    manageLastUserSyncError();
                    if (fail != null) {
                        fail.run();
                    }
                } else {
                    if (success != null) {
                        success.run();
                        CountlyManager.getInstance().trackEvent("signin_microsoft");
                    }

                    mDialogFragment.getTargetFragment().onActivityResult(mDialogFragment.getTargetRequestCode(), Activity.RESULT_OK, null);

                    if (mDialogFragment != null && mDialogFragment.isAdded() && mDialogFragment.isResumed()) {
                        mDialogFragment.dismiss();
                        mDialogFragment = null;
                    }
                }
            }

            private void manageRetrofitErrors(RetrofitError retrofitError) {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
                if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                    customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert), context.getResources().getString(R.string.error_server));

                } else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
                    String title = context.getResources().getString(R.string.alert);
                    String message = null;
                    int errorCode = -1;
                    try {
                        RestError error = (RestError) retrofitError.getBodyAs(RestError.class);
                        errorCode = error.getCode();
                    } catch (Exception notRestError) {
                        //Not Rest Error
                    }

                    // Same mapping as the Google handler, except that 401 with code 0 logs out and
                    // starts the Microsoft signup without sending a diagnostic log.
                    switch (retrofitError.getResponse().getStatus()) {
                        case 400:
                            switch (errorCode) {
                                case 8:
                                    message = context.getResources().getString(R.string.sync_alredyRegisteredDevice);
                                    break;
                                default:
                                    message = retrofitError.getLocalizedMessage();
                                    break;
                            }
                            break;


                        case 401:
                            switch (errorCode) {
                                case 2:
                                    message = context.getResources().getString(R.string.signup_ERROR_BIND_USER);
                                    break;
                                case 0:
                                    mLoginManager.logoutCurrentUser();
                                    signupMicrosoftTask(mDialogFragment, msAccount);
                                    break;
                                default:
                                    message = retrofitError.getLocalizedMessage();
                                    break;
                            }
                            break;

                        case 403:
                            switch (errorCode) {
                                case 2:
                                    message = context.getResources().getString(R.string.login_exceededMaximumDevices);
                                    break;

                                case 13:
                                    message = context.getResources().getString(R.string.sync_userWithAutoArchivedGroups);
                                    break;

                                case 14:
                                    message = context.getResources().getString(R.string.login_ERROR_USER_BELONGS_TO_AN_EDVOICE_ONLY_CENTER_apps);
                                    break;

                                case 16:
                                    message = context.getResources().getString(R.string.sync_error_centerSandbox);
                                    break;
                                default:
                                    message = context.getResources().getString(R.string.error_server);
                                    break;
                            }
                            break;
                        default:
                            message = context.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED);
                            break;
                    }

                    if (message != null) {
                        customAlertDialog.showWarningDialog(title, message);
                    }

                } else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
                    customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
                            String.format(context.getResources().getString(R.string.sync_finish_fail),
                                    retrofitError.getLocalizedMessage()));
                } else {
                    customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
                            String.format(context.getResources().getString(R.string.sync_finish_fail),
                                    retrofitError.getLocalizedMessage()));
                }
            }

            private void manageExceptions(Exception exception) {
                String message = exception.getMessage() != null && !exception.getMessage().isEmpty() ? exception.getMessage() : context.getString(R.string.error_server);
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
                customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert), message);
            }

            private void manageLastUserSyncError() {
                //Error intento logeo con un usuario distinto al que ya hizo sincronización
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);

                LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();

                String lastSyncUserGuid = loginAndLicenseManager.getLastSyncUserGuid();
                String previousEmail = loginAndLicenseManager.getLastSyncUserEmail();


                String message = context.getString(R.string.login_ERROR_LOGIN_NOT_SAME_USER);

                if(previousEmail.isEmpty()) {
                    message = message + "\n\n" + context.getString(R.string.subscription_moreInfo_button) + ": " + lastSyncUserGuid;
                } else {
                    message = message + "\n\n" + context.getString(R.string.subscription_moreInfo_button) + ": " + previousEmail + " / "+ lastSyncUserGuid;
                }

                customAlertDialog.showWarningDialog(
                        context.getResources().getString(R.string.alert),
                        message);
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void linkSocialAccountGoogleTask(final DialogFragment dialogFragment, final GoogleSignInAccount gAccount, final Runnable success, final Runnable fail) {
        // Links a Google account to the logged-in user. Once the server accepts it, the returned
        // account is appended to the stored list and the session's social token and external id
        // are replaced by the Google ones, so later calls treat the session as a Google session.
        AdditioAsyncTask loginSocialAccountGoogleTask = new AdditioAsyncTask() {
            private final CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
            SynchronizationManager synchronizationManager = new SynchronizationManager();
            private Synchronization mSynchronization = synchronizationManager.getServiceCrossplatform(context);
            private LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;


            @Override
            public void onPreExecute() {
                context.onTaskStarted();
            }

            @Override
            public void doInBackground() {
                try {
                    SocialAccount socialAccount = null;
                    socialAccount = mSynchronization.linkUserSocialAccount(SocialAccount.createWithGoogle(gAccount));
                    // getCurrentUserSocialAccount returns a new list, so it can be extended and
                    // written back in one step.
                    List<SocialAccount> socialAccountList = loginManager.getCurrentUserSocialAccount();
                    socialAccountList.add(socialAccount);
                    loginManager.setCurrentUserSocialAccount(socialAccountList);

                    String idToken = gAccount.getIdToken();
                    String compositeToken = idToken + "0";

                    Account account = loginManager.getAccount();
                    AccountManager accountManager = loginManager.getAccountManager();
                    accountManager.setUserData(account, "loginSocialAccountIdToken", compositeToken);
                    accountManager.setUserData(account, "loginSocialAccountExternalId", socialAccount.getExternal_id());

                } catch (RetrofitError retrofitError) {
                    mRetrofitError = retrofitError;

                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
                context.onTaskFinished();
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                    if (fail != null) {
                        fail.run();
                    }
                } else if (mException != null) {
                    manageExceptions(mException);
                    if (fail != null) {
                        fail.run();
                    }
                } else {
                    if (success != null) {
                        success.run();
                    }
                }
            }
            private void manageRetrofitErrors(RetrofitError retrofitError) {
                String message = null;
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
                if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                    customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert), context.getResources().getString(R.string.error_server));
                } else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
                    String title = context.getResources().getString(R.string.alert);
                    try {
                        RestError error = (RestError) retrofitError.getBodyAs(RestError.class);
                        error.getCode();
                    } catch (Exception notRestError) {
                        //Not Rest Error
                    }
                    // Any 400 shows the link-refused message, and other HTTP statuses show the
                    // localized error; the parsed body plays no part in the choice.
                    switch (retrofitError.getResponse().getStatus()) {
                        case 400:
                            message = context.getResources().getString(R.string.user_socialAccounts_linkAccount_error);
                            break;

                        default:
                            message = retrofitError.getLocalizedMessage();
                            break;
                    }
                    if (message != null) {
                        customAlertDialog.showWarningDialog(title, message);
                    }
                } else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
                    customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
                            String.format(context.getResources().getString(R.string.sync_finish_fail),
                                    retrofitError.getLocalizedMessage()));
                } else {
                    customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
                            String.format(context.getResources().getString(R.string.sync_finish_fail),
                                    retrofitError.getLocalizedMessage()));
                }
            }

            private void manageExceptions(Exception exception) {
                String message = exception.getMessage() != null && !exception.getMessage().isEmpty() ? exception.getMessage() : context.getString(R.string.error_server);
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
                customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert), message);
            }
        };
        loginSocialAccountGoogleTask.execute();
        if (!loginSocialAccountGoogleTask.isShutdown()) {
            loginSocialAccountGoogleTask.shutdown();
        }
    }

    private void linkSocialAccountMicrosoftTask(DialogFragment dialogFragment, AuthenticationResult account, Runnable success, Runnable fail) {
        // Microsoft counterpart of the Google link task: the token digit is 1, and the external id
        // is taken from the account the server returns.
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
            private Synchronization mSynchronization = new SynchronizationManager()
                    .getServiceCrossplatform(context);
            private AuthenticationResult msAccount = account;
            private LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();

            private RetrofitError mRetrofitError = null;
            private Exception     mException     = null;

            @Override
            public void onPreExecute () {
                context.onTaskStarted();
            }

            @Override
            public void doInBackground () {
                try {
                    SocialAccount microsoftAccount = SocialAccount.createWithMicrosoft(msAccount);

                    SocialAccount linkedAccount = mSynchronization.linkUserSocialAccount(microsoftAccount);

                    List<SocialAccount> socialAccountList = loginManager.getCurrentUserSocialAccount();
                    socialAccountList.add(linkedAccount);
                    loginManager.setCurrentUserSocialAccount(socialAccountList);

                    // Only the token gets the provider digit; the external id is stored exactly as
                    // the server returned it.
                    String token = msAccount.getIdToken() + "1";

                    Account additioAccount = loginManager.getAccount();
                    AccountManager accountManager = loginManager.getAccountManager();
                    accountManager.setUserData(additioAccount, "loginSocialAccountIdToken", token);
                    accountManager.setUserData(additioAccount, "loginSocialAccountExternalId", linkedAccount.getExternal_id());

                }
                catch ( RetrofitError e ) {
                    mRetrofitError = e;
                }
                catch ( Exception e ) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute () {
                context.onTaskFinished();
                // -------------------------------------------------------------------
                // If an exception was catched during the task--> manage
                // -------------------------------------------------------------------
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                    if (fail != null) {
                        fail.run();
                    }
                } else if (mException != null) {
                    manageExceptions(mException);
                    if (fail != null) {
                        fail.run();
                    }
                } else {
                    if (success != null) {
                        success.run();
                    }
                }
            }

            /**
             * Manage the RetrofitError exceptions
             * @param retrofitError A RetrofitError
             */
            private void manageRetrofitErrors (RetrofitError retrofitError) {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);

                // region ...Manage de retrofit error as NetworkException...
                if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                    String errorTitle = context.getResources().getString(R.string.alert);
                    String errorMessage = context.getResources()
                            .getString(R.string.error_server);
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
                // region ...Manage de retrofit error as HttpException...
                else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
                    String errorTitle = context.getResources().getString(R.string.alert);
                    String errorMessage = null;
                    int errorCode = -1;
                    try {
                        RestError restErrorMessage = (RestError) retrofitError
                                .getBodyAs(RestError.class);
                        errorCode = restErrorMessage.getCode();
                    } catch (Exception e) {

                    }
                    // Any 400 shows the link-refused message; every other status shows the
                    // localized error.
                    switch (retrofitError.getResponse().getStatus()) {
                        case 400: {
                            errorMessage = context.getResources().getString(R.string.user_socialAccounts_linkAccount_error);
                            break;
                        }
                        default: {
                            errorMessage = retrofitError.getLocalizedMessage();
                            break;
                        }
                    }
                    if (errorMessage != null) {
                        customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                    }
                }
                // endregion
                // region ...Manage de retrofit error as ConversionException...
                else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
                    String errorMessage = String.format(context.getResources()
                            .getString(R.string.sync_finish_fail), retrofitError
                            .getLocalizedMessage());
                    String errorTitle = context.getResources().getString(R.string.alert);
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
                // region ...Manage any other retrofit error...
                else {
                    String errorMessage = String.format(context.getResources()
                            .getString(R.string.sync_finish_fail), retrofitError
                            .getLocalizedMessage());
                    String errorTitle = context.getResources().getString(R.string.alert);
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
            }

            /**
             * Manage all the exceptions
             * @param exception
             */
            private void manageExceptions (Exception exception) {
                String errorMessage;
                if (exception.getMessage() != null && !exception.getMessage().isEmpty()) {
                    errorMessage = exception.getMessage();
                } else {
                    errorMessage = context.getString(R.string.error_server);
                }

                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
                String errorTitle = context.getResources().getString(R.string.alert);
                customAlertDialog.showWarningDialog(errorTitle, errorMessage);

            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void unlinkSocialAccountTask(DialogFragment dialogFragment, SocialAccount socialAccount, Runnable callback) {
        // Unlinks on the server first, and only then removes the account with the same id from the
        // stored list, so a failed request leaves the local list as it was.
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
            private Synchronization mSynchronization = new SynchronizationManager()
                    .getServiceCrossplatform(context);
            private LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();

            private RetrofitError mRetrofitError = null;
            private Exception     mException     = null;

            @Override
            public void onPreExecute () {
                context.onTaskStarted();
            }

            @Override
            public void doInBackground () {
                try {
                    mSynchronization.unlinkUserSocialAccount(socialAccount.getId());

                    List<SocialAccount> socialAccountList = loginManager.getCurrentUserSocialAccount();
                    // tryFind returns the first entry whose id equals the removed account's. When
                    // none matches, the stored list is not rewritten.
                    Optional<SocialAccount> optional = Iterables.tryFind(socialAccountList, new Predicate<SocialAccount>() {
                        public boolean apply(SocialAccount input) {
                            return input.getId() == socialAccount.getId();
                        }
                    });

                    if (optional.isPresent()) {
                        socialAccountList.remove(optional.get());
                        loginManager.setCurrentUserSocialAccount(socialAccountList);
                    }
                }
                catch ( RetrofitError e ) {
                    mRetrofitError = e;
                }
                catch ( Exception e ) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute () {
                context.onTaskFinished();
                // -------------------------------------------------------------------
                // If an exception was catched during the task--> manage
                // -------------------------------------------------------------------
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                } else if (mException != null) {
                    manageExceptions(mException);
                } else {
                    if (callback != null) {
                        callback.run();
                    }
                }
            }

            /**
             * Manage the RetrofitError exceptions
             * @param e A RetrofitError
             */
            private void manageRetrofitErrors (RetrofitError e) {

                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);

                // region ...Manage de retrofit error as NetworkException...
                if (e.getKind() == RetrofitError.Kind.NETWORK) {
                    String errorTitle = context.getResources().getString(R.string.alert);
                    String errorMessage = context.getResources()
                            .getString(R.string.error_server);
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
                // region ...Manage de retrofit error as HttpException...
                else if (e.getKind() == RetrofitError.Kind.HTTP) {
                    String errorTitle = context.getResources().getString(R.string.alert);
                    String errorMessage = null;
                    int errorCode = -1;
                    try {
                        RestError restErrorMessage = (RestError) e
                                .getBodyAs(RestError.class);
                        errorCode = restErrorMessage.getCode();
                    } catch (Exception exception) {

                    }
                    // 400 code 8, 401 code 2 and the 403 codes 13, 16, 2 and 14 have their own
                    // messages. Other codes show the localized error for 400 and 401 and the
                    // server message for 403, and any other status shows the unauthorized message.
                    switch (e.getResponse().getStatus()) {
                        case 400: {
                            switch (errorCode) {
                                case 8: {
                                    errorMessage = context.getResources().getString(R.string.sync_alredyRegisteredDevice);
                                    break;
                                }
                                default: {
                                    errorMessage = e.getLocalizedMessage();
                                    break;
                                }
                            }
                            break;
                        }
                        case 401: {
                            switch (errorCode) {
                                case 2: {
                                    errorMessage = context.getResources().getString(R.string.signup_ERROR_BIND_USER);
                                    break;
                                }
                                default: {
                                    errorMessage = e.getLocalizedMessage();
                                    break;
                                }
                            }
                            break;
                        }
                        case 403: {
                            switch (errorCode) {
                                case 13: {
                                    errorMessage = context.getResources().getString(R.string.sync_userWithAutoArchivedGroups);
                                    break;
                                }
                                case 16: {
                                    errorMessage = context.getResources().getString(R.string.sync_error_centerSandbox);
                                    break;
                                }
                                case 2: {
                                    errorMessage = context.getResources().getString(R.string.login_exceededMaximumDevices);
                                    break;
                                }
                                case 14: {
                                    errorMessage = context.getResources().getString(R.string.login_ERROR_USER_BELONGS_TO_AN_EDVOICE_ONLY_CENTER_apps);
                                    break;
                                }
                                default: {
                                    errorMessage = context.getResources().getString(R.string.error_server);
                                    break;
                                }
                            }
                            break;

                        }
                        default: {
                            errorMessage = context.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED);
                            break;
                        }
                    }
                    if (errorMessage != null) {
                        customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                    }
                }
                // endregion
                // region ...Manage de retrofit error as ConversionException...
                else if (e.getKind() == RetrofitError.Kind.CONVERSION) {
                    String errorMessage = String.format(context.getResources()
                            .getString(R.string.sync_finish_fail), e
                            .getLocalizedMessage());
                    String errorTitle = context.getResources().getString(R.string.alert);
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
                // region ...Manage any other retrofit error...
                else {
                    String errorMessage = String.format(context.getResources()
                            .getString(R.string.sync_finish_fail), e
                            .getLocalizedMessage());
                    String errorTitle = context.getResources().getString(R.string.alert);
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
            }

            /**
             * Manage all the exceptions
             * @param exception
             */
            private void manageExceptions (Exception exception) {
                String errorMessage;
                if (exception.getMessage() != null && !exception.getMessage().isEmpty()) {
                    errorMessage = exception.getMessage();
                } else {
                    errorMessage = context.getString(R.string.error_server);
                }

                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
                String errorTitle = context.getResources().getString(R.string.alert);
                customAlertDialog.showWarningDialog(errorTitle, errorMessage);

            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void validateCouponTask(DialogFragment dialogFragment, String couponKey, RestCallback caller) {
        // Validates couponKey on the server and hands the outcome to caller. The task starts the
        // activity's progress in onPreExecute and ends it in onPostExecute.
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
            private Synchronization mSynchronization = new SynchronizationManager()
                    .getServiceCrossplatform(context);

            private RetrofitError mRetrofitError = null;
            private Exception     mException     = null;

            SubscriptionCoupon coupon;

            @Override
            public void onPreExecute () {
                context.onTaskStarted();
            }

            @Override
            public void doInBackground () {
                try {
                    coupon = mSynchronization.validateCoupon(couponKey);
                }
                catch ( RetrofitError e ) {
                    mRetrofitError = e;
                }
                catch ( Exception e ) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute () {
                context.onTaskFinished();
                // Errors are not shown here: the caller gets a null coupon instead
                if (caller != null) {
                    caller.onTaskCompleted(coupon);
                }
            }

            /**
             * Manage the RetrofitError exceptions
             * @param retrofitError A RetrofitError
             */
            private void manageRetrofitErrors (RetrofitError retrofitError) {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);

                // region ...Manage de retrofit error as NetworkException...
                if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                    String errorTitle = context.getResources().getString(R.string.alert);
                    String errorMessage = context.getResources()
                            .getString(R.string.error_server);
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
                // region ...Manage de retrofit error as HttpException...
                else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
                    String errorTitle = context.getResources().getString(R.string.alert);
                    String errorMessage;
                    try {
                        RestError restErrorMessage = (RestError) retrofitError
                                .getBodyAs(RestError.class);
                    } catch (Exception e) {

                    }
                    retrofitError.getResponse().getStatus();
                    errorMessage = retrofitError.getLocalizedMessage();
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
                // region ...Manage de retrofit error as ConversionException...
                else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
                    String errorMessage = String.format(context.getResources()
                            .getString(R.string.sync_finish_fail), retrofitError
                            .getLocalizedMessage());
                    String errorTitle = context.getResources().getString(R.string.alert);
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
                // region ...Manage any other retrofit error...
                else {
                    String errorMessage = String.format(context.getResources()
                            .getString(R.string.sync_finish_fail), retrofitError
                            .getLocalizedMessage());
                    String errorTitle = context.getResources().getString(R.string.alert);
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
            }

            /**
             * Manage all the exceptions
             * @param exception
             */
            private void manageExceptions (Exception exception) {
                String errorMessage;
                if (exception.getMessage() != null && !exception.getMessage().isEmpty()) {
                    errorMessage = exception.getMessage();
                } else {
                    errorMessage = context.getString(R.string.error_server);
                }

                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
                String errorTitle = context.getResources().getString(R.string.alert);
                customAlertDialog.showWarningDialog(errorTitle, errorMessage);
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void signupTask(DialogFragment parentFragment, String name, String surName, String email, String password, String couponCode) {
        // Email signup with an optional coupon code. The same-user rule as for login applies: when
        // a last synchronized guid exists, the returned guid must match it. A new account is
        // created under the typed email and password and receives the licence data, and the social
        // attributes are cleared.
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity    context            = (CustomFragmentActivity) parentFragment.getActivity();
            private final LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();

            private Synchronization    mSynchronization = new SynchronizationManager()
                    .getServiceCrossplatform(context);

            private RetrofitError      mRetrofitError   = null;
            private Exception          mException       = null;
            private Boolean mLastUserSyncError = false;

            @Override
            public void onPreExecute () {
                context.onTaskStarted();
            }

            @Override
            public void onPostExecute () {
                // isActivityFinishing guards the UI work: while the activity is going away,
                // progress is not ended and the dialog is neither reported to nor dismissed, but
                // the signup event is still recorded after a successful signup.
                boolean isFinishing = context.isActivityFinishing(parentFragment, context);
                if(!isFinishing){
                    context.onTaskFinished();
                }
                // -------------------------------------------------------------------
                // If an exception was catched during the task--> manage
                // -------------------------------------------------------------------
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                } else if (mException != null) {
                    manageExceptions(mException);
                } else {
                    // region ...User sync error...
                    if(mLastUserSyncError){
                        manageLastUserSyncError();
                    } else {
                        if(!isFinishing) {
                            parentFragment.getTargetFragment().onActivityResult(parentFragment.getTargetRequestCode(), Activity.RESULT_OK, null);
                            parentFragment.dismissAllowingStateLoss();
                        }
                        //region ...add event...
                        CountlyManager countly = CountlyManager.getInstance();
                        countly.trackEvent("signup_email_password");
                        //endregion
                    }
                    // endregion
                }
                if (context.getClass().equals(MainActivity.class)) {
                    // region ...update menu...
                    MainActivity activity = (MainActivity) context;
                    activity.loadMenu();
                    // endregion
                }

            }

            @Override
            public void doInBackground () {
                // -------------------------------------------------------------------
                // Sign up the user with the server
                // -------------------------------------------------------------------
                try {
                    User responseUser;

                    // The payload carries the typed names, email, password and coupon code
                    // together with the device details from getSynchronizationSignupUser.
                    responseUser = mSynchronization.signupUser(loginManager.getSynchronizationSignupUser(name, surName, email, password, couponCode));

                    // region ...check last user sinchronized...
                    String lastUserGuidLogged = loginManager.getLastSyncUserGuid();
                    String newUserGuidLogged = responseUser.getGuid();
                    // The test is the inverse of the one in the login tasks: no remembered user,
                    // or the same guid, lets the signup go on.
                    if (lastUserGuidLogged == null || lastUserGuidLogged.isEmpty() || lastUserGuidLogged.equals(newUserGuidLogged)) {
                        loginManager.updateUserPrefsWithData(responseUser);
                        String packageProduct = FlavorsHelper.flavorIsAdditio() ? "com.melsavik.additio" : "com.melsavik.additio.catalyst";
                        Account account = new Account(email, packageProduct);
                        AccountManager accountManager = loginManager.getAccountManager();
                        // If the account is added to the system, add the other user data
                        if (accountManager.addAccountExplicitly(account, password, null)) {
                            loginManager.setAccountUserData(account, responseUser.getLicensePlan(), responseUser.getLicenseEndDate(), responseUser.getSubscriptions().size(), responseUser.getDefaultPremiumPlan(), responseUser.getDefaultFreePlan(), responseUser.getCustomer(), responseUser.getStatistics(),String.valueOf(responseUser.getMaxS3Space()), responseUser.getPartnerId());
                        }

                        accountManager.setUserData(account,"loginSocialAccountIdToken",null);
                        accountManager.setUserData(account,"loginSocialAccountExternalId",null);
                    } else {
                        // User try to start sync with other user !!!!
                        mLastUserSyncError = true;
                    }
                    // endregion
                } catch (RetrofitError e) {
                    mRetrofitError = e;
                } catch (Exception ex) {
                    mException = ex;
                }
            }


            /**
             * Manage the RetrofitError exceptions
             * @param retrofitError A RetrofitError
             */
            private void manageRetrofitErrors (RetrofitError retrofitError) {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);

                // region ...Manage de retrofit error as NetworkException...
                if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                    String errorTitle = context.getResources().getString(R.string.alert);
                    String errorMessage = context.getResources()
                            .getString(R.string.error_server);
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
                // region ...Manage de retrofit error as HttpException...
                else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
                    String errorTitle = context.getResources().getString(R.string.alert);
                    String errorMessage;
                    RestError restErrorMessage = null;

                    try {
                        restErrorMessage = (RestError) retrofitError
                                .getBodyAs(RestError.class);
                    } catch (Exception e) {

                    }
                    // For 400, codes 4, 7 and 8 have their own messages when the body could be
                    // read; other 400 cases and every other status show the localized message.
                    switch (retrofitError.getResponse().getStatus()) {
                        case 400: {
                            if(restErrorMessage != null) {
                                if (restErrorMessage.getCode() == 4) {
                                    errorMessage = context.getResources().getString(R.string.registerErrorUsingUrl);
                                } else if (restErrorMessage.getCode() == 7) {
                                    errorMessage = context.getResources().getString(R.string.sync_alredyRegisteredEmail);
                                } else if (restErrorMessage.getCode() == 8) {
                                    errorMessage = context.getResources().getString(R.string.sync_alredyRegisteredDevice);
                                } else {
                                    errorMessage = retrofitError.getLocalizedMessage();
                                }
                            } else{
                                errorMessage = retrofitError.getLocalizedMessage();
                            }
                            customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                            break;
                        }
                        default: {
                            errorMessage = retrofitError.getLocalizedMessage();
                            customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                            break;
                        }
                    }
                }
                // endregion
                // region ...Manage de retrofit error as ConversionException...
                else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
                    String errorMessage = String.format(context.getResources()
                            .getString(R.string.sync_finish_fail), retrofitError
                            .getLocalizedMessage());
                    String errorTitle = context.getResources().getString(R.string.alert);
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
                // region ...Manage any other retrofit error...
                else {
                    String errorMessage = String.format(context.getResources()
                            .getString(R.string.sync_finish_fail), retrofitError
                            .getLocalizedMessage());
                    String errorTitle = context.getResources().getString(R.string.alert);
                    customAlertDialog.showWarningDialog(errorTitle, errorMessage);
                }
                // endregion
            }

            /**
             * Manage all the exceptions
             * @param exception
             */
            private void manageExceptions (Exception exception) {
                String errorMessage;
                if (exception.getMessage() != null && !exception.getMessage().isEmpty()) {
                    errorMessage = exception.getMessage();
                } else {
                    errorMessage = context.getString(R.string.error_server);
                }

                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
                String errorTitle = context.getResources().getString(R.string.alert);
                customAlertDialog.showWarningDialog(errorTitle, errorMessage);

            }

            private void manageLastUserSyncError(){
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);

                String guidLastSyncUser = LoginAndLicenseManager.getInstance().getLastSyncUserGuid();
                String emailLastSyncUser = LoginAndLicenseManager.getInstance().getLastSyncUserEmail();

                String errorMessage = context.getString(R.string.login_ERROR_LOGIN_NOT_SAME_USER);

                if (emailLastSyncUser.isEmpty()) {
                    errorMessage += "\n\n" + (context.getString(R.string.subscription_moreInfo_button) + ": " + guidLastSyncUser);
                } else {
                    errorMessage += "\n\n" + (context.getString(R.string.subscription_moreInfo_button) + ": " + emailLastSyncUser + " / " + guidLastSyncUser);
                }
                String errorTitle = context.getResources().getString(R.string.alert);
                customAlertDialog.showWarningDialog(errorTitle, errorMessage);
            }

        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

	private void signupGoogleTask(final DialogFragment dialogFragment, final GoogleSignInAccount account)
    {
		// task to signup in background
		AdditioAsyncTask task = new AdditioAsyncTask()
		{
			// Google signup: the server call uses the Google identity token and the payload from
			// getSynchronizationSignupUserGoogle. On success with a new account, the account is
			// named with the server email, its password is the Google email, and the social token
			// is the identity token plus "0".
			private final CustomFragmentActivity activity = (CustomFragmentActivity) dialogFragment.getActivity();
			private final LoginAndLicenseManager manager = LoginAndLicenseManager.getInstance();
			private GoogleSignInAccount gAccount = account;

			SynchronizationManager synchronizationManager = new SynchronizationManager();
			private Synchronization servicesMirar = synchronizationManager.getServiceGoogle(activity, gAccount.getIdToken());
			private RetrofitError mRetrofitError = null;
			private Exception exception = null;
			private Boolean lastUserSyncError = false;

			@Override
			public void onPreExecute()
			{
				// set the thread running
				activity.onTaskStarted();
			}

			@Override
			public void doInBackground()
			{
				// call server to sign up the user
				try
				{
					// The composite token is built before the call, but it is stored only when a
					// new account is created.
					String tokenModified = gAccount.getIdToken() + "0";
					User user = servicesMirar.signupUser(manager.getSynchronizationSignupUserGoogle(gAccount));

					final String lastUserGuid = manager.getLastSyncUserGuid();
					final String remoteUserGuid = user.getGuid();
					if(lastUserGuid != null && !lastUserGuid.isEmpty() && !lastUserGuid.equals(remoteUserGuid))
					{
						lastUserSyncError = true;
					}
					else {
						manager.updateUserPrefsWithData(user);

						// create the account
						String accountType = FlavorsHelper.flavorIsAdditio() ? "com.melsavik.additio" : "com.melsavik.additio.catalyst";
						Account account = new Account(user.getEmail(), accountType);
						AccountManager accountManager = manager.getAccountManager();

						// Here the account password is the Google email, while the Google login
						// stores the identity token, so what getCurrentUserPassword returns
						// depends on which path created the account.
						if (accountManager.addAccountExplicitly(account, gAccount.getEmail(), null)) {
							manager.setAccountUserData(
									account,
									user.getLicensePlan(),
									user.getLicenseEndDate(),
									user.getSubscriptions().size(),
									user.getDefaultPremiumPlan(),
									user.getDefaultFreePlan(),
									user.getCustomer(),
									user.getStatistics(),
									String.valueOf(user.getMaxS3Space()),
									user.getPartnerId()
							);
							accountManager.setUserData(account, "loginSocialAccountIdToken", tokenModified);
							accountManager.setUserData(account, "loginSocialAccountExternalId", gAccount.getId());
						}
					}

				}
				catch(RetrofitError error)
				{
					mRetrofitError = error;
				}
				catch (Exception e)
				{
					exception = e;
				}
			}

			@Override
			public void onPostExecute()
			{
				// set thread as finished
				final boolean isActivityFinishing = activity.isActivityFinishing(dialogFragment, activity);

				if (!isActivityFinishing)
				{
					activity.onTaskFinished();
				}

				// The Google signup event is recorded before the outcome is checked, so failed
				// signups are counted too.
				CountlyManager.getInstance().trackEvent("signup_google");

				// manage result
				if (mRetrofitError != null)
				{
					manageRetrofitErrors(mRetrofitError);
				}
				else if (exception != null)
				{
					manageExceptions(exception);
				}
				else if (lastUserSyncError)
				{
					manageLastUserSyncError();
				}
				else
				{
					if (!isActivityFinishing)
					{
						dialogFragment.getTargetFragment().onActivityResult(dialogFragment.getTargetRequestCode(), Activity.RESULT_OK, null);
						dialogFragment.dismissAllowingStateLoss();
					}
				}
			}

			private void manageRetrofitErrors(RetrofitError e)
			{
				// manage retrofit errors
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);

				if (e.getKind() == RetrofitError.Kind.NETWORK)
				{

					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), activity.getResources().getString(R.string.error_server));
				}
				else if (e.getKind() == RetrofitError.Kind.HTTP)
				{
					String messageTitle = activity.getResources().getString(R.string.alert);

					RestError restError = null;

					try
					{
						restError = (RestError) e.getBodyAs(RestError.class);
					}
					catch (Exception ex)
					{

					}

					String message = null;

					// For 400, codes 7 and 8 have their own messages. For 401, code 2 shows the
					// bind error, code 0 shows nothing, and other codes or an unreadable body show
					// the localized message. All other statuses show the localized message.
					switch(e.getResponse().getStatus())
					{
						case 400:
							if(restError != null)
							{
								if(restError.getCode() == 7)
								{
									message = activity.getResources().getString(R.string.sync_alredyRegisteredEmail);
								}
								else if(restError.getCode() == 8)
								{
									message = activity.getResources().getString(R.string.sync_alredyRegisteredDevice);
								}
								else
								{
									message = e.getLocalizedMessage();
								}
							}
							else
							{
								message = e.getLocalizedMessage();
							}
							break;

						case 401:
							if (restError != null)
							{
								int codeError = restError.getCode();

								switch (codeError)
								{
									case 2:
										message = activity.getResources().getString(R.string.signup_ERROR_BIND_USER);
										break;
									// code 0 shows no message
									case 0:
										break;
									default:
										message = e.getLocalizedMessage();
										break;
								}
							}
							else
							{
								message = e.getLocalizedMessage();
							}
							break;
						default:
							message = e.getLocalizedMessage();
							break;
					}

					if(message != null)
					{
						customAlertDialog.showWarningDialog(messageTitle, message);
					}

				}
				else if (e.getKind() == RetrofitError.Kind.CONVERSION)
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), String.format(activity.getResources().getString(R.string.sync_finish_fail),
							e.getLocalizedMessage()));
				}
				else
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), String.format(activity.getResources().getString(R.string.sync_finish_fail),
							e.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception e)
			{
				// manage exceptions
				String textToDisplay = "";

				if ((e.getMessage() != null) && !e.getMessage().isEmpty())
				{
					textToDisplay = e.getMessage();
				}
				else
				{
					textToDisplay = activity.getString(R.string.error_server);
				}

				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);
				customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), textToDisplay);
			}

			private void manageLastUserSyncError()
			{
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);

				String lastUserSyncGuid = LoginAndLicenseManager.getInstance().getLastSyncUserGuid();
				String lastUserSyncEmail = LoginAndLicenseManager.getInstance().getLastSyncUserEmail();

				String errorSynchUserMessage = activity.getString(R.string.login_ERROR_LOGIN_NOT_SAME_USER);
				String fullErrorSynchUserMessage;
				if(lastUserSyncEmail.isEmpty())
				{
					fullErrorSynchUserMessage = errorSynchUserMessage + "\n\n" + activity.getString(R.string.subscription_moreInfo_button)+": "+lastUserSyncGuid;
				}
				else
				{
					fullErrorSynchUserMessage = errorSynchUserMessage + "\n\n" + activity.getString(R.string.subscription_moreInfo_button)+": "+lastUserSyncEmail+" / "+lastUserSyncGuid;
				}

				customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), fullErrorSynchUserMessage);
			}

		};
		task.execute();

		if (!task.isShutdown())
		{
			task.shutdown();
		}
    }

	private void signupMicrosoftTask(final DialogFragment dialogFragment, final AuthenticationResult account)
	{
		// task to signup in background
		AdditioAsyncTask task = new AdditioAsyncTask()
		{
			// Microsoft signup: the same flow as the Google one, with the Microsoft identity token
			// as the account password, the digit 1 on the social token and the unique id as
			// external id.
			private final CustomFragmentActivity activity = (CustomFragmentActivity) dialogFragment.getActivity();
			private final LoginAndLicenseManager manager = LoginAndLicenseManager.getInstance();
			private AuthenticationResult msAccount = account;

			SynchronizationManager synchronizationManager = new SynchronizationManager();
			private Synchronization servicesMirar = synchronizationManager.getServiceMicrosoft(activity, msAccount.getIdToken());
			private RetrofitError mRetrofitError = null;
			private Exception exception = null;
			private Boolean lastUserSyncError = false;

			@Override
			public void onPreExecute()
			{
				// set the thread running
				activity.onTaskStarted();
			}

			@Override
			public void doInBackground()
			{
				// call server to sign up the user
				try
				{
					// As in the Google signup, the composite token is prepared first and stored
					// only for a newly created account.
					String tokenModified = msAccount.getIdToken() + "1";
					User user = servicesMirar.signupUser(manager.getSynchronizationSignupUserMicrosoft(
							msAccount));

					final String lastUserGuid = manager.getLastSyncUserGuid();
					final String remoteUserGuid = user.getGuid();
					if(lastUserGuid != null && !lastUserGuid.isEmpty() && !lastUserGuid.equals(remoteUserGuid))
					{
						lastUserSyncError = true;
					}
					else {
						manager.updateUserPrefsWithData(user);

						// create the account
						String accountType = FlavorsHelper.flavorIsAdditio() ? "com.melsavik.additio" : "com.melsavik.additio.catalyst";
						Account account = new Account(user.getEmail(), accountType);
						AccountManager accountManager = manager.getAccountManager();

						if (accountManager.addAccountExplicitly(account, msAccount.getIdToken(), null)) {
							manager.setAccountUserData(
									account,
									user.getLicensePlan(),
									user.getLicenseEndDate(),
									user.getSubscriptions().size(),
									user.getDefaultPremiumPlan(),
									user.getDefaultFreePlan(),
									user.getCustomer(),
									user.getStatistics(),
									String.valueOf(user.getMaxS3Space()),
									user.getPartnerId()
							);

							accountManager.setUserData(account, "loginSocialAccountIdToken", tokenModified);
							accountManager.setUserData(account, "loginSocialAccountExternalId", msAccount.getUniqueId());
						}
					}
				}
				catch(RetrofitError error)
				{
					mRetrofitError = error;
				}
				catch (Exception e)
				{
					exception = e;
				}
			}

			@Override
			public void onPostExecute()
			{
				// set thread as finished
				final boolean isActivityFinishing = activity.isActivityFinishing(dialogFragment, activity);

				if (!isActivityFinishing)
				{
					activity.onTaskFinished();
				}

				// The Microsoft signup event is recorded before the outcome is checked, so
				// failures are counted too.
				CountlyManager.getInstance().trackEvent("signup_microsoft");

				// manage result
				if (mRetrofitError != null)
				{
					manageRetrofitErrors(mRetrofitError);
				}
				else if (exception != null)
				{
					manageExceptions(exception);
				}
				else if (lastUserSyncError)
				{
					manageLastUserSyncError();
				}
				else
				{
					if (!isActivityFinishing)
					{
						dialogFragment.getTargetFragment().onActivityResult(dialogFragment.getTargetRequestCode(), Activity.RESULT_OK, null);
						dialogFragment.dismissAllowingStateLoss();
					}
				}
			}

			private void manageRetrofitErrors(RetrofitError e)
			{
				// manage retrofit errors
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);

				if (e.getKind() == RetrofitError.Kind.NETWORK)
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), activity.getResources().getString(R.string.error_server));
				}
				else if (e.getKind() == RetrofitError.Kind.HTTP)
				{
					RestError restError = null;

					try
					{
						restError = (RestError) e.getBodyAs(RestError.class);
					}
					catch (Exception ex)
					{

					}
					String messageTitle = activity.getResources().getString(R.string.alert);
					String message = null;
					// -1 when the body could not be read. For 401 only code 2 has its own message;
					// code 0 falls through to the localized error like any other code.
					int codeError = restError != null ? restError.getCode() : -1;

					switch(e.getResponse().getStatus())
					{
						case 400:
							if(restError != null)
							{
								if(restError.getCode() == 7)
								{
									message = activity.getResources().getString(R.string.sync_alredyRegisteredEmail);
								}
								else if(restError.getCode() == 8)
								{
									message = activity.getResources().getString(R.string.sync_alredyRegisteredDevice);
								}
								else
								{
									message = e.getLocalizedMessage();
								}
							}
							else
							{
								message = e.getLocalizedMessage();
							}
							break;
						case 401:
							switch (codeError)
							{
								case 2:
									message = activity.getResources().getString(R.string.signup_ERROR_BIND_USER);
									break;
								case 0:
								default:
									message = e.getLocalizedMessage();
									break;
							}
							break;
						default:
							message = e.getLocalizedMessage();
							break;
					}

					if(message != null)
					{
						customAlertDialog.showWarningDialog(messageTitle, message);
					}

				}
				else if (e.getKind() == RetrofitError.Kind.CONVERSION)
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), String.format(activity.getResources().getString(R.string.sync_finish_fail),
							e.getLocalizedMessage()));
				}
				else
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), String.format(activity.getResources().getString(R.string.sync_finish_fail),
							e.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception e)
			{
				// manage exceptions
				String textToDisplay = "";

				if ((e.getMessage() != null) && !e.getMessage().isEmpty())
				{
					textToDisplay = e.getMessage();
				}
				else
				{
					textToDisplay = activity.getString(R.string.error_server);
				}

				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);
				customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), textToDisplay);
			}

			private void manageLastUserSyncError()
			{
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);

				String lastUserSyncGuid = LoginAndLicenseManager.getInstance().getLastSyncUserGuid();
				String lastUserSyncEmail = LoginAndLicenseManager.getInstance().getLastSyncUserEmail();

				String errorSynchUserMessage = activity.getString(R.string.login_ERROR_LOGIN_NOT_SAME_USER);
				String fullErrorSynchUserMessage;
				if(lastUserSyncEmail.isEmpty())
				{
					fullErrorSynchUserMessage = errorSynchUserMessage + "\n\n" + activity.getString(R.string.subscription_moreInfo_button)+": "+lastUserSyncGuid;
				}
				else
				{
					fullErrorSynchUserMessage = errorSynchUserMessage + "\n\n" + activity.getString(R.string.subscription_moreInfo_button)+": "+lastUserSyncEmail+" / "+lastUserSyncGuid;
				}

				customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), fullErrorSynchUserMessage);
			}

		};
		task.execute();

		if (!task.isShutdown())
		{
			task.shutdown();
		}
	}

	private void updateUserTask(final DialogFragment dialogFragment, final SynchronizationUpdateUser user)
	{
		// task to update the user in background
		AdditioAsyncTask task = new AdditioAsyncTask()
		{
			// Sends profile and onboarding changes. The service is created in onPreExecute, before
			// doInBackground uses it.
			private final CustomFragmentActivity activity = (CustomFragmentActivity) dialogFragment.getActivity();
			private final LoginAndLicenseManager manager = LoginAndLicenseManager.getInstance();
			private RetrofitError mRetrofitError = null;
			private Exception exception = null;
			private Synchronization servicesMirar;

			@Override
			public void onPreExecute()
			{
				// set the thread running
				activity.onTaskStarted();

				SynchronizationManager synchronizationManager = new SynchronizationManager();
				servicesMirar = synchronizationManager.getServiceCrossplatform(activity);
			}

			@Override
			public void doInBackground()
			{
				// call server to update the user
				try
				{
					// Asks the server to return the user extension, its onboarding stages and
					// subjects, the country and the region with the update; only the name and
					// surname from the reply are stored.
					String fields = "userExt,userExt.onboardingStages,userExt.onboardingSubjects,country,region";
					User user1 = servicesMirar.updateUser(fields, user);
					SharedPreferences prefs = manager.getPrefs();
					prefs.edit().putString("userLoggedName", user1.getName()).commit();
					prefs.edit().putString("userLoggedSurname", user1.getSurname()).commit();
				}
				catch(RetrofitError error)
				{
					mRetrofitError = error;
				}
				catch (Exception e)
				{
					exception = e;
				}
			}

			@Override
			public void onPostExecute()
			{
				activity.onTaskFinished();
				// manage result
				if (mRetrofitError != null)
				{
					manageRetrofitErrors(mRetrofitError);
				}
				else if (exception != null)
				{
					manageExceptions(exception);
				}
				else
				{
					// On success the onboarding data is rebuilt from the request object, not from
					// the reply. It takes the country, the region only when one was sent, and the
					// role, stages and subjects, is stored on the account, and is reported to the
					// dialog with request code 101.
					OnboardingData onboardingData = new OnboardingData();

					onboardingData.setCountryId(user.getCountryId());
					onboardingData.setCountry(user.getCountry());
					if(user.getRegion() !=null)
					{
						onboardingData.setRegionId(user.getRegionId());
						onboardingData.setRegion(user.getRegion());
					}

					UserExt userext = new UserExt();

					userext.setRole(user.getUserExt().getRole());
					userext.setOnboardingStages(user.getUserExt().getOnboardingStages());
					userext.setOnboardingSubjects(user.getUserExt().getOnboardingSubjects());

					onboardingData.setUserExt(userext);

					manager.setCurrentUserOnboardingData(onboardingData);
					dialogFragment.onActivityResult(101, Activity.RESULT_OK, null);
				}
			}

			private void manageRetrofitErrors(RetrofitError e)
			{
				// manage retrofit errors
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);

				if (e.getKind() == RetrofitError.Kind.NETWORK)
				{

					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), activity.getResources().getString(R.string.error_server));
				}
				else if (e.getKind() == RetrofitError.Kind.HTTP)
				{
					String messageTitle = activity.getResources().getString(R.string.alert);

					RestError restError = null;

					try
					{
						restError = (RestError) e.getBodyAs(RestError.class);
					}
					catch (Exception ex)
					{

					}

					String message = null;
					if(restError != null)
					{
						message = e.getLocalizedMessage();
					}
					else
					{
						message = e.getLocalizedMessage();
					}

					switch(e.getResponse().getStatus())
					{
						case 401:
						break;
					}

					// Every HTTP failure shows the error's localized message.
					customAlertDialog.showWarningDialog(messageTitle, message);
				}
				else if (e.getKind() == RetrofitError.Kind.CONVERSION)
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), String.format(activity.getResources().getString(R.string.sync_finish_fail),
							e.getLocalizedMessage()));
				}
				else
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), String.format(activity.getResources().getString(R.string.sync_finish_fail),
							e.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception e)
			{
				// manage exceptions
				String textToDisplay = "";

				if ((e.getMessage() != null) && !e.getMessage().isEmpty())
				{
					textToDisplay = e.getMessage();
				}
				else
				{
					textToDisplay = activity.getString(R.string.error_server);
				}

				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);
				customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), textToDisplay);
			}
		};
		task.execute();

		if (!task.isShutdown())
		{
			task.shutdown();
		}
	}

    private void checkLicenseTask(final Activity activityParam, final DialogFragment dialogFragment, final Runnable success) {

        // Licence check with progress and alerts, which does not wait for the check itself.
        // doInBackground only starts checkUserLicenseForCurrentUserWithCallback, which runs on its
        // own thread, and onPostExecute is empty. Progress ends and errors are shown by the
        // runnable posted to the main looper when the check finishes, whether it succeeded or not.
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity context = (CustomFragmentActivity) activityParam;
            private final LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;

            @Override
            public void onPreExecute() {
                context.onTaskStarted();

                // Before the check, a purchase still waiting for confirmation is resent, but only
                // when a dialog supplies the activity for it and no confirmation is already
                // running.
                if (loginManager.getIsPendingNotifySubscriptionToServer() && !loginManager.mConfirmingUserSubscriptionRightNow) {
                    if (dialogFragment != null) {
                        final double pendingUserIsSubscribedAmount = loginManager.getPendingUserIsSubscribedAmount();
                        final String pendingUserIsSubscribedCurrency = loginManager.getPendingUserIsSubscribedCurrency();
                        final Date pendingUserIsSubscribedDate = loginManager.getPendingUserIsSubscribedDate();
                        final String pendingUserIsSubscribedTransactionId = loginManager.getPendingUserIsSubscribedTransactionId();
                        final int pendingUserIsSubscribedSubscriptionPlan = loginManager.getPendingUserIsSubscribedSubscriptionPlan();
                        final String pendingUserIsSubscribedSubscriptionToken = loginManager.getPendingUserIsSubscribedSubscriptionToken();
                        final String pendingUserIsSubscribedPlatformProductId = loginManager.getPendingUserIsSubscribedPlatformProductId();
                        confirmUserSubscription((CustomFragmentActivity) dialogFragment.getActivity(), pendingUserIsSubscribedAmount, pendingUserIsSubscribedCurrency, pendingUserIsSubscribedDate, pendingUserIsSubscribedTransactionId, pendingUserIsSubscribedSubscriptionPlan, pendingUserIsSubscribedSubscriptionToken, pendingUserIsSubscribedPlatformProductId, null, null);
                    }
                }
            }

            @Override
            public void doInBackground() {
                try {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the main thread. Errors captured by
                                    // exceptionCallback are shown first. Without errors and with a
                                    // dialog, a user who is still logged in gets the menu reloaded
                                    // and request code 103 reported. success runs in every case.
                                    context.onTaskFinished();
                                    if (mRetrofitError != null) {
                                        manageRetrofitErrors(mRetrofitError);
                                    } else if (mException != null) {
                                        manageExceptions(mException);
                                    } else {
                                        if (dialogFragment != null) {
                                            if (loginManager.userIsLogged()) {
                                                ((MainActivity) context).loadMenu();
                                                dialogFragment.onActivityResult(103, Activity.RESULT_OK, null);
                                            }
                                        }
                                    }
                                    if (success != null)
                                        success.run();
                                }
                            };
                            // The check's callbacks run on a worker thread; posting to the main
                            // looper moves the UI work onto the main thread.
                            new Handler(Looper.getMainLooper()).post(runnable);
                        }
                    };

                    // Captures the check's errors into this task's fields instead of the default
                    // handling, so the posted runnable can show them.
                    LoginSocialAccountExceptionCallback exceptionCallback = new LoginSocialAccountExceptionCallback() {
                        @Override
                        public void manageException(Exception e) {
                            mException = e;
                        }

                        @Override
                        public void manageRetrofitException(RetrofitError e) {
                            mRetrofitError = e;
                        }
                    };
                    // When offline or logged out, this call returns without running runnable, so
                    // neither the posted block nor success runs.
                    loginManager.checkUserLicenseForCurrentUserWithCallback(runnable, null, exceptionCallback);
                } catch (RetrofitError e) {
                    mRetrofitError = e;
                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
            }

            private void manageRetrofitErrors(RetrofitError e) {
                String warningMessage = null;
                RestError restError;
                CustomAlertDialog cvw = new CustomAlertDialog(context, null);
                if (e.getKind() == RetrofitError.Kind.NETWORK) {
                    cvw.showWarningDialog(context.getResources().getString(R.string.alert), context.getResources().getString(R.string.error_server));
                } else if (e.getKind() == RetrofitError.Kind.HTTP) {
                    String warningTitle = context.getResources().getString(R.string.alert);
                    int errorCode = -1;
                    try {
                        restError = (RestError) e.getBodyAs(RestError.class);
                        errorCode = restError.getCode();
                    } catch (Exception exc) {
                    }
                    // 400 shows the localized error. 401 logs out and stops the periodic licence
                    // check; a user with a premium purchase stays in the app with the menu
                    // reloaded and the group list opened, and anyone else is sent to the login
                    // screen while this activity finishes. 403 with code 3 logs out and goes to
                    // the login screen; other 403 codes show the server message, and any other
                    // status shows the unauthorized one.
                    switch (e.getResponse().getStatus()) {
                        case 400:
                            warningMessage = e.getLocalizedMessage();
                            break;
                        case 401:
                            getInstance().logoutCurrentUser();
                            ((AppCommons) context.getApplicationContext()).stopLoginManagerCheckLicense(context);
                            if (((AppCommons) context.getApplicationContext()).getIsPremiumPurchased()) {
                                ((MainActivity) context).loadMenu();
                                ((MainActivity) context).openGroupListFragment();
                            } else {
                                // Lanzar login
                                Intent intent = new Intent(context, LoginActivity.class);
                                context.startActivity(intent);
                                context.finish();
                            }
                            break;
                        case 403:
                            if (errorCode == 3) {
                                getInstance().logoutCurrentUser();
                                ((AppCommons) context.getApplicationContext()).stopLoginManagerCheckLicense(context);
                                Intent intent = new Intent(context, LoginActivity.class);
                                context.startActivity(intent);
                                context.finish();
                            } else {
                                warningMessage = context.getResources().getString(R.string.error_server);
                            }
                            break;
                        default:
                            warningMessage = context.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED);
                            break;
                    }
                    if (warningMessage != null) {
                        cvw.showWarningDialog(warningTitle, warningMessage);
                    }
                } else if (e.getKind() == RetrofitError.Kind.CONVERSION) {
                    cvw.showWarningDialog(context.getResources().getString(R.string.alert), String.format(context.getResources().getString(R.string.sync_finish_fail), e.getLocalizedMessage()));
                } else {
                    cvw.showWarningDialog(context.getResources().getString(R.string.alert), String.format(context.getResources().getString(R.string.sync_finish_fail), e.getLocalizedMessage()));
                }
            }

            private void manageExceptions(Exception e) {
                String warningMessage;

                if ((e.getMessage() == null) || (e.getMessage().isEmpty())) {
                    warningMessage = context.getString(R.string.error_server);
                } else {
                    warningMessage = e.getMessage();
                }

                CustomAlertDialog cvw = new CustomAlertDialog(context, null);
                cvw.showWarningDialog(context.getResources().getString(R.string.alert), warningMessage);
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void confirmUserSubscription(final CustomFragmentActivity activityParam, final double amount, final String currency, final Date date, final String transactionId, final int subscriptionPlan, final String token, final String platformProductId, final Runnable success, final Runnable fail) {

        // Confirms a store purchase with the server. The purchase is saved as pending before the
        // request, so a crash or failure leaves it for retryNotifyToServerUserIsSubscribed or
        // checkLicenseTask to send again.
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity context = activityParam;
            private final LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
            private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;

            @Override
            public void onPreExecute() {
                // Pending data is written and the in-progress flag set before the request, so a
                // retry attempted in the meantime is skipped.
                loginManager.setIsPendingNotifySubscriptionToServer(true);
                loginManager.savePendingUserIsSubscribedData(amount, currency, transactionId, date, subscriptionPlan, token, platformProductId);
                loginManager.mConfirmingUserSubscriptionRightNow = true;
                context.onTaskStarted();
            }

            @Override
            public void doInBackground() {

                String appVersion = "";
                try {
                    //check version of installed app
                    try {
                        PackageManager manager = mContext.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(
                                mContext.getPackageName(), 0);
                        appVersion = info.versionName;
                    } catch (Exception e) {
                        //unknown
                    }

                    // The request uses platform 2 and an empty error text. The returned user
                    // refreshes both the preferences and the account licence data, so the new plan
                    // is visible as soon as this call succeeds.
                    User serverResponse = mSynchronization.subscribeUser(new SubscriptionUser(2, amount, currency, date, transactionId, "", subscriptionPlan, token, platformProductId, appVersion));
                    loginManager.updateUserPrefsWithData(serverResponse);

                    Account CurrentAccount = loginManager.getAccount();
                    loginManager.setAccountUserData(CurrentAccount, serverResponse.getLicensePlan(), serverResponse.getLicenseEndDate(), serverResponse.getSubscriptions().size(), serverResponse.getDefaultPremiumPlan(), serverResponse.getDefaultFreePlan(), serverResponse.getCustomer(), serverResponse.getStatistics(), String.valueOf(serverResponse.getMaxS3Space()), serverResponse.getPartnerId());

                } catch (RetrofitError e) {
                    mRetrofitError = e;
                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
                // Success clears the pending purchase and runs success. A server error runs fail;
                // a network error also shows an alert, and HTTP 400 with code 9 discards the
                // pending purchase so it is not sent again. Any other failure keeps the purchase
                // pending for a retry. In every case the in-progress flag is cleared and progress
                // ended, and the menu is reloaded when the host is a MainActivity that is not
                // finishing.
                if (mRetrofitError == null && mException == null) {
                    loginManager.setIsPendingNotifySubscriptionToServer(false);
                    loginManager.removePendingUserIsSubscribedData();

                    if (success != null)
                        success.run();
                } else {
                    if (mRetrofitError != null) {
                        if (fail != null)
                            fail.run();
                        if (mRetrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                            CustomAlertDialog cvw2 = new CustomAlertDialog(context, null);
                            cvw2.showWarningDialog(context.getResources().getString(R.string.alert), context.getResources().getString(R.string.error_server));
                        } else if (mRetrofitError.getKind() == RetrofitError.Kind.HTTP) {
                            RestError restError = getRestError(mRetrofitError);
                            switch (mRetrofitError.getResponse().getStatus()) {
                                case 400:
                                    if (restError != null && restError.getCode() == 9) {
                                        loginManager.setIsPendingNotifySubscriptionToServer(false);
                                        loginManager.removePendingUserIsSubscribedData();
                                    }
                                    break;
                            }
                        }
                    } else {
                        if (fail != null)
                            fail.run();
                    }
                }
                loginManager.mConfirmingUserSubscriptionRightNow = false;
                context.onTaskFinished();
                try {
                    if (!context.isFinishing()) {
                        ((MainActivity) context).loadMenu();
                    }
                } catch (Exception ex) {
                }
            }

            // Reads the server's error body; null when it is missing or not in the error format.
            private RestError getRestError(RetrofitError e) {
                RestError restError = null;
                try {
                    restError = (RestError) e.getBodyAs(RestError.class);
                } catch (Exception exception) {
                }
                return restError;
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void restorePasswordTask(final DialogFragment dialogFragment, final String mail) {

        // Requests a password reminder for mail. The reply's name and surname are written to the
        // preferences, and success reports request code 102 to the dialog.
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
            private final LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
            private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;

            @Override
            public void onPreExecute() {
                context.onTaskStarted();
            }

            @Override
            public void doInBackground() {
                try {
                    User serverResponse = mSynchronization.forgotPassword(new SynchronizationForgotPassword(mail));
                    loginManager.getPrefs().edit().putString("userLoggedName", serverResponse.getName()).commit();
                    loginManager.getPrefs().edit().putString("userLoggedSurname", serverResponse.getSurname()).commit();
                } catch (RetrofitError e) {
                    mRetrofitError = e;
                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
                context.onTaskFinished();
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                } else if (mException != null) {
                    manageExceptions(mException);
                } else {
                    dialogFragment.onActivityResult(102, Activity.RESULT_OK, null);
                }
            }

            private void manageRetrofitErrors(RetrofitError e) {
                String warningMessage = null;
                RestError restError = null;
                CustomAlertDialog cvw = new CustomAlertDialog(context, null);
                if (e.getKind() == RetrofitError.Kind.NETWORK) {
                    cvw.showWarningDialog(context.getResources().getString(R.string.alert), context.getResources().getString(R.string.error_server));
                } else if (e.getKind() == RetrofitError.Kind.HTTP) {
                    String warningTitle = context.getResources().getString(R.string.alert);
                    try {
                        restError = (RestError) e.getBodyAs(RestError.class);
                    } catch (Exception exc) {
                    }
                    // For 400, codes 7 and 8 have their own messages and other cases show the
                    // localized error. 403 shows the user-not-found message, and any other status
                    // shows the unauthorized message.
                    switch (e.getResponse().getStatus()) {
                        case 400:
                            if (restError != null) {
                                if (restError.getCode() == 7) {
                                    warningMessage = context.getResources().getString(R.string.sync_alredyRegisteredEmail);
                                } else if (restError.getCode() == 8) {
                                    warningMessage = context.getResources().getString(R.string.sync_alredyRegisteredDevice);
                                } else {
                                    warningMessage = e.getLocalizedMessage();
                                }
                            } else {
                                warningMessage = e.getLocalizedMessage();
                            }
                            break;
                        case 403:
                            warningMessage = context.getResources().getString(R.string.restorePassword_userNotFound);
                            break;
                        default:
                            warningMessage = context.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED);
                            break;
                    }
                    if (warningMessage != null) {
                        cvw.showWarningDialog(warningTitle, warningMessage);
                    }
                } else if (e.getKind() == RetrofitError.Kind.CONVERSION) {
                    cvw.showWarningDialog(context.getResources().getString(R.string.alert), String.format(context.getResources().getString(R.string.sync_finish_fail), e.getLocalizedMessage()));
                } else {
                    cvw.showWarningDialog(context.getResources().getString(R.string.alert), String.format(context.getResources().getString(R.string.sync_finish_fail), e.getLocalizedMessage()));
                }
            }

            private void manageExceptions(Exception e) {

                String warningMessage;

                if ((e.getMessage() == null) || (e.getMessage().isEmpty())) {
                    warningMessage = context.getString(R.string.error_server);
                } else {
                    warningMessage = e.getMessage();
                }

                CustomAlertDialog cvw = new CustomAlertDialog(context, null);
                cvw.showWarningDialog(context.getResources().getString(R.string.alert), warningMessage);

            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void extendsTrialTask(final DialogFragment dialogFragment, final Runnable complete) {

        // Runs the trial extension in the background. Errors are handled as in the licence check,
        // including logout on 401 and on 403 with code 3.
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
            private final LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;

            @Override
            public void onPreExecute() {
                context.onTaskStarted();
            }

            @Override
            public void doInBackground() {
                try {
                    loginManager.extendsTrialForCurrentUser();
                } catch (RetrofitError e) {
                    mRetrofitError = e;
                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
                context.onTaskFinished();
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                } else if (mException != null) {
                    manageExceptions(mException);
                } else {
                    // Success needs a dialog and a user who is still logged in. Only then is the
                    // menu reloaded, request code 103 reported and complete run.
                    if (dialogFragment != null) {
                        if (loginManager.userIsLogged()) {
                            ((MainActivity) context).loadMenu();
                            dialogFragment.onActivityResult(103, Activity.RESULT_OK, null);
                            if (complete != null)
                                complete.run();
                        }
                    }
                }
            }

            private void manageRetrofitErrors(RetrofitError e) {
                String warningMessage = null;
                RestError restError;
                CustomAlertDialog cvw = new CustomAlertDialog(context, null);
                if (e.getKind() == RetrofitError.Kind.NETWORK) {
                    cvw.showWarningDialog(context.getResources().getString(R.string.alert), context.getResources().getString(R.string.error_server));
                } else if (e.getKind() == RetrofitError.Kind.HTTP) {
                    String warningTitle = context.getResources().getString(R.string.alert);
                    int errorCode = -1;
                    try {
                        restError = (RestError) e.getBodyAs(RestError.class);
                        errorCode = restError.getCode();
                    } catch (Exception exc) {
                    }
                    // Same status mapping as checkLicenseTask: 401 and 403 code 3 end the session;
                    // other statuses show a warning.
                    switch (e.getResponse().getStatus()) {
                        case 400:
                            warningMessage = e.getLocalizedMessage();
                            break;
                        case 401:
                            getInstance().logoutCurrentUser();
                            ((AppCommons) context.getApplicationContext()).stopLoginManagerCheckLicense(context);
                            if (((AppCommons) context.getApplicationContext()).getIsPremiumPurchased()) {
                                ((MainActivity) context).loadMenu();
                                ((MainActivity) context).openGroupListFragment();
                            } else {
                                // Lanzar login
                                Intent intent = new Intent(context, LoginActivity.class);
                                context.startActivity(intent);
                                context.finish();
                            }
                            break;
                        case 403:
                            if (errorCode == 3) {
                                getInstance().logoutCurrentUser();
                                ((AppCommons) context.getApplicationContext()).stopLoginManagerCheckLicense(context);
                                Intent intent = new Intent(context, LoginActivity.class);
                                context.startActivity(intent);
                                context.finish();
                            } else {
                                warningMessage = context.getResources().getString(R.string.error_server);
                            }
                            break;
                        default:
                            warningMessage = context.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED);
                            break;
                    }
                    if (warningMessage != null) {
                        cvw.showWarningDialog(warningTitle, warningMessage);
                    }
                } else if (e.getKind() == RetrofitError.Kind.CONVERSION) {
                    cvw.showWarningDialog(context.getResources().getString(R.string.alert), String.format(context.getResources().getString(R.string.sync_finish_fail), e.getLocalizedMessage()));
                } else {
                    cvw.showWarningDialog(context.getResources().getString(R.string.alert), String.format(context.getResources().getString(R.string.sync_finish_fail), e.getLocalizedMessage()));
                }
            }

            private void manageExceptions(Exception e) {

                String warningMessage;

                if ((e.getMessage() == null) || (e.getMessage().isEmpty())) {
                    warningMessage = context.getString(R.string.error_server);
                } else {
                    warningMessage = e.getMessage();
                }

                CustomAlertDialog cvw = new CustomAlertDialog(context, null);
                cvw.showWarningDialog(context.getResources().getString(R.string.alert), warningMessage);

            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

	private void recommendCentersEmailPreview(final DialogFragment dialogFragment, final String emailTitle, final String emailBody){

		// Fetches the recommendation email preview in the device language. On success an intent
		// holding the preview is sent to dialogFragment with request code 107 and result -1, the
		// value of Activity.RESULT_OK.
		final AdditioAsyncTask recommendCentersEmailPreviewTask = new AdditioAsyncTask() {

			private CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
			private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
			private RetrofitError mRetrofitError = null;
			private Exception mException = null;
			private String language;
			private String emailPreview;

			@Override
			public void onPreExecute() {
				context.onTaskStarted();

				// The locale is read in onPreExecute and sent as the language of the preview.
				language = Helper.getCurrentLocale(context.getResources());
			}

			@Override
			public void doInBackground() {
				try {
					emailPreview = mSynchronization.getRecommendCentersEmailPreview(language);

				} catch (RetrofitError cause) {
					mRetrofitError = cause;
				} catch (Exception cause) {
					mException = cause;
				}
			}

			@Override
			public void onPostExecute() {
				context.onTaskFinished();
				if (mRetrofitError != null) {
					manageRetrofitErrors(mRetrofitError);
				} else if (mException != null) {
					manageExceptions(mException);
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("emailPreview", emailPreview);
					intent.putExtras(bundle);
					// Result code -1 equals Activity.RESULT_OK, so the dialog treats this as a
					// success.
					dialogFragment.onActivityResult(107, -1, intent);
				}
			}

			private void manageRetrofitErrors(RetrofitError retrofitError) {
				CustomAlertDialog personalAlertDialog = new CustomAlertDialog(context, null);
				if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
					personalAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
							context.getResources().getString(R.string.error_server));
				} else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
					String alertTitle = context.getResources().getString(R.string.alert);
					RestError error = null;

					try {
						error = (RestError) retrofitError.getBodyAs(RestError.class);
					} catch (Exception cause) {
					}

					String errorMessage;
					// Every HTTP status shows the localized error.
					switch (retrofitError.getResponse().getStatus()) {
						default:
							errorMessage = retrofitError.getLocalizedMessage();
					}
					personalAlertDialog.showWarningDialog(
							alertTitle, errorMessage);
				} else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				} else {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception cause){
				CustomAlertDialog personalAlertDialog;
				String errorMessage = cause.getMessage() != null && !cause.getMessage().isEmpty() ? cause.getMessage() : context.getString(R.string.error_server);
				personalAlertDialog = new CustomAlertDialog(context,
						null);
				personalAlertDialog.showWarningDialog(
						context.getResources().getString(
								R.string.alert), errorMessage);
			}
		};
		recommendCentersEmailPreviewTask.execute();
		if (!recommendCentersEmailPreviewTask.isShutdown()) {
			recommendCentersEmailPreviewTask.shutdown();
		}
	}

	private void recommendEmails(final DialogFragment dialogFragment, final String emailTitle, final String emailBody,
								 final String[] contactsEmailArray, final int type){

		// Builds one ContactData per address, all with the same type, and sends them in one
		// request with the current language.
		final AdditioAsyncTask recommendEmailsTask = new AdditioAsyncTask() {

			private CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
			private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
			private RetrofitError mRetrofitError = null;
			private Exception mException = null;
			private String language;

			@Override
			public void onPreExecute() {
				context.onTaskStarted();

				language = Helper.getCurrentLocale(context.getResources());
			}

			@Override
			public void onPostExecute() {
				context.onTaskFinished();
				if (mRetrofitError != null) {
					manageRetrofitErrors(mRetrofitError);
				} else if (mException != null) {
					manageExceptions(mException);
				} else {
					dialogFragment.onActivityResult(107, -1, null);
				}
			}

			@Override
			public void doInBackground() {
				try {
					List<ContactData> recommendContactList = new ArrayList<>();
					for (int i = 0; i < contactsEmailArray.length; i++) {
						recommendContactList.add(new ContactData(contactsEmailArray[i], type));
					}
					// An empty address array sends nothing, but onPostExecute still reports
					// success with request code 107.
					if(recommendContactList.size() > 0) {
						Contacts recommendContactListData = new Contacts();
						recommendContactListData.setContacts(recommendContactList);
						mSynchronization.setContactsList(recommendContactListData, language);
					}
				} catch (RetrofitError cause) {
					mRetrofitError = cause;
				}  catch (Exception cause) {
					mException = cause;
				}
			}

			private void manageRetrofitErrors(RetrofitError retrofitError) {
				CustomAlertDialog personalAlertDialog = new CustomAlertDialog(context, null);
				if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
					personalAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
							context.getResources().getString(R.string.error_server));
				} else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
					String alertTitle = context.getResources().getString(R.string.alert);
					RestError error = null;

					try {
						error = (RestError) retrofitError.getBodyAs(RestError.class);
					} catch (Exception cause) {
					}

					String errorMessage;
					switch (retrofitError.getResponse().getStatus()) {
						default:
							errorMessage = retrofitError.getLocalizedMessage();
					}
					personalAlertDialog.showWarningDialog(
							alertTitle, errorMessage);
				} else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				} else {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception cause){
				CustomAlertDialog personalAlertDialog;
				String errorMessage = cause.getMessage() != null && !cause.getMessage().isEmpty() ? cause.getMessage() : context.getString(R.string.error_server);
				personalAlertDialog = new CustomAlertDialog(context,
						null);
				personalAlertDialog.showWarningDialog(
						context.getResources().getString(
								R.string.alert), errorMessage);
			}
		};
		recommendEmailsTask.execute();
		if (!recommendEmailsTask.isShutdown()) {
			recommendEmailsTask.shutdown();
		}
	}

	private void recommendAdditioForSchool(final DialogFragment dialogFragment, final String emailTitle, final String emailBody){

		// emailTitle is sent as the school name and emailBody as the school emails, as the public
		// wrapper passes them. Success reports request code 107.
		final AdditioAsyncTask recommendEmailsTask = new AdditioAsyncTask() {

			private CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
			private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
			private RetrofitError mRetrofitError = null;
			private Exception mException = null;
			private String language;

			@Override
			public void onPreExecute() {
				context.onTaskStarted();

				language = Helper.getCurrentLocale(context.getResources());
			}

			@Override
			public void onPostExecute() {
				context.onTaskFinished();
				if (mRetrofitError != null) {
					manageRetrofitErrors(mRetrofitError);
				} else if (mException != null) {
					manageExceptions(mException);
				} else {
					dialogFragment.onActivityResult(107, -1, null);
				}
			}

			@Override
			public void doInBackground() {
				try {
					// RequestInfo carries only the school name and the emails.
					RequestInfo requestInfo = new RequestInfo();
					requestInfo.setSchool_name(emailTitle);
					requestInfo.setSchool_emails(emailBody);
					mSynchronization.requestAdditioForSchoolsInfo(requestInfo);
				} catch (RetrofitError cause) {
					mRetrofitError = cause;
				}  catch (Exception cause) {
					mException = cause;
				}
			}

			private void manageRetrofitErrors(RetrofitError retrofitError) {
				CustomAlertDialog personalAlertDialog = new CustomAlertDialog(context, null);
				if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
					personalAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
							context.getResources().getString(R.string.error_server));
				} else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
					String alertTitle = context.getResources().getString(R.string.alert);
					RestError error = null;

					try {
						error = (RestError) retrofitError.getBodyAs(RestError.class);
					} catch (Exception cause) {
					}

					String errorMessage;
					switch (retrofitError.getResponse().getStatus()) {
						default:
							errorMessage = retrofitError.getLocalizedMessage();
					}
					personalAlertDialog.showWarningDialog(
							alertTitle, errorMessage);
				} else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				} else {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception cause){
				CustomAlertDialog personalAlertDialog;
				String errorMessage = cause.getMessage() != null && !cause.getMessage().isEmpty() ? cause.getMessage() : context.getString(R.string.error_server);
				personalAlertDialog = new CustomAlertDialog(context,
						null);
				personalAlertDialog.showWarningDialog(
						context.getResources().getString(
								R.string.alert), errorMessage);
			}
		};
		recommendEmailsTask.execute();
		if (!recommendEmailsTask.isShutdown()) {
			recommendEmailsTask.shutdown();
		}
	}

	private void notifyUserFailSubscriptionTask(final MainActivity mainActivity,
                                                final DialogFragment dialogFragment,
                                                final double amount,
                                                final String currency,
                                                final String googleOrderId,
                                                final Date purchaseDate,
                                                final String error,
                                                final int transactionType,
                                                final String signature,
                                                final String purchase,
                                                final Runnable callback) {

		// Reports a failed purchase to the server with the error text and the store details. Its
		// outcome is never shown: callback always runs, and the purchase-duration analytics event
		// is cancelled.
		final AdditioAsyncTask notifyErrorSubscriptionUserTask = new AdditioAsyncTask() {

			private CustomFragmentActivity context;
			private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
			private RetrofitError mRetrofitError = null;
			private Exception mException = null;

			@Override
			public void onPreExecute() {
				// The dialog's activity is used when a dialog is given; otherwise mainActivity.
				if (dialogFragment != null) {
					context = (CustomFragmentActivity) dialogFragment.getActivity();
				} else if (mainActivity != null) {
					context = mainActivity;
				}
			}

			@Override
			public void doInBackground() {
				try {
					String versionName = "";
					try {
						PackageInfo packageInfo = mContext.getPackageManager()
								.getPackageInfo(mContext.getPackageName(), 0);
						versionName = packageInfo.versionName;
					} catch (Exception e) {

					}
					// The request uses platform 2, the amount, currency, purchase date, order id,
					// error text, transaction type, signature, purchase data and app version.
					mSynchronization.notifyErrorSubscriptionUser(
							new SubscriptionUser(2,
                                    amount,
                                    currency,
                                    purchaseDate,
                                    googleOrderId,
                                    error,
                                    transactionType,
                                    signature,
                                    purchase,
                                    versionName //Versió de l'aplicació
							));
				} catch (RetrofitError cause) {
					mRetrofitError = cause;
				} catch (Exception cause) {
					mException = cause;
				}
			}

			@Override
			public void onPostExecute() {
				if (callback != null) {
					callback.run();
				}
				CountlyManager.getInstance().cancelEvent("additio_for_teachers_purchase_duration");
			}
		};
		notifyErrorSubscriptionUserTask.execute();
		if (!notifyErrorSubscriptionUserTask.isShutdown()) {
			notifyErrorSubscriptionUserTask.shutdown();
		}
	}

	private void notifyUserAcceptedGPDRTask(final Context context){

		// Sends the data-protection acceptance in the background; onPreExecute does nothing.
		final AdditioAsyncTask notifyUserAcceptedGPDRTask = new AdditioAsyncTask() {

			private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
			private RetrofitError mRetrofitError = null;
			private Exception mException = null;
			private LoginAndLicenseManager mLoginManager = LoginAndLicenseManager.getInstance();

			@Override
			public void onPreExecute() {

			}

			@Override
			public void doInBackground() {
				try {
					mSynchronization.acceptGPDR();

					String uniqueID = FlavorsHelper.flavorIsAdditio() ? "com.melsavik.additio" : "com.melsavik.additio.catalyst";

					new Account(mLoginManager.getCurrentUserEmail(), uniqueID);

				} catch (RetrofitError cause) {
					mRetrofitError = cause;
				} catch (Exception cause) {
					mException = cause;
				}
			}

			@Override
			public void onPostExecute() {
				// Runs whatever the request's outcome and stores the current time as the
				// acceptance date.
				LoginAndLicenseManager.getInstance().setCurrentUserGDPRAcceptedDate(new Date());
			}

			private void manageRetrofitErrors(RetrofitError retrofitError) {
				CustomAlertDialog personalAlertDialog = new CustomAlertDialog(context, null);
				if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
					personalAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
							context.getResources().getString(R.string.error_server));
				} else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
					String alertTitle = context.getResources().getString(R.string.alert);
					RestError error = null;

					try {
						error = (RestError) retrofitError.getBodyAs(RestError.class);
					} catch (Exception cause) {
					}

					String errorMessage;
					switch (retrofitError.getResponse().getStatus()) {
						default:
							errorMessage = retrofitError.getLocalizedMessage();
					}
					personalAlertDialog.showWarningDialog(
							alertTitle, errorMessage);
				} else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				} else {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception cause){
				CustomAlertDialog personalAlertDialog;
				String errorMessage = cause.getMessage() != null && !cause.getMessage().isEmpty() ? cause.getMessage() : context.getString(R.string.error_server);
				personalAlertDialog = new CustomAlertDialog(context,
						null);
				personalAlertDialog.showWarningDialog(
						context.getResources().getString(
								R.string.alert), errorMessage);
			}
		};
		notifyUserAcceptedGPDRTask.execute();
		if (!notifyUserAcceptedGPDRTask.isShutdown()) {
			notifyUserAcceptedGPDRTask.shutdown();
		}
	}

	/**
	 * Compta el nombre de comprovacions de connexio i quantes han tingut connexio disponible, i ho guarda
	 * a SharedPreferences. Si ja hi ha un event per registrar, el registra a Analytics i reinicia els comptadors.
	 */
    public void saveCheckInternetAnalytics(MainActivity mainActivity, Boolean networkOK){
		// Example: after 44 checks with 37 connected, a connected check makes the stored counts 45
		// and 38. The first call after a reset, when the total was 0, also stamps the start time.
		// Once 30 days have passed since that start, getCheckInternetAnalytics gives an event
		// name, which is logged before all three keys are removed, so the next call starts a new
		// window.
		String pref_total_count_event = "CHECK_INTERNET_ANALYTICS_COUNT";
		String pref_total_resolved_count_event = "CHECK_INTERNET_ANALYTICS_CONNECTION_AVAILABLE";
		String pref_first_count_event_date = "CHECK_INTERNET_ANALYTICS_FIRST_CHECK_DATE";

		float total_event = mPrefs.getFloat(pref_total_count_event, 0);
		float total_resolved_event = mPrefs.getFloat(pref_total_resolved_count_event, 0);

		// The counters are floats, so a zero total means the counting window has not started or
		// was just reset.
		Boolean firstCount = total_event == 0;
		total_event++;
		if (networkOK) {
			total_resolved_event++;
		}
		mPrefs.edit().putFloat(pref_total_count_event, total_event).commit();
		mPrefs.edit().putFloat(pref_total_resolved_count_event, total_resolved_event).commit();
		if(firstCount) mPrefs.edit().putLong(pref_first_count_event_date, new Date().getTime()).commit();

		String analyticsEvent = getCheckInternetAnalytics();
		if(analyticsEvent != null) {
			mainActivity.logAnalyticsEvent(analyticsEvent, null);
			removeCheckInternetAnalytics();
		}
    }

	/**
	 * Si fa 30 dies o mes que es va iniciar a comptar, calcula el percentatge de comprovacions amb connexio
	 * disponible, arrodonit a multiple de 10, i retorna la key per registrar l'event a Analytics.
	 *
	 * @return key "check_internet_" + percentatge, o null si encara no cal registrar-lo
	 */
	public String getCheckInternetAnalytics(){
		// Example: 38 connected checks out of 45 are 84.4 percent; 84.4 / 10 + 0.5 = 8.94, which
		// floors to 8, and times 10 gives 80, so the key is "check_internet_80". 85 percent gives
		// 9.0 and "check_internet_90". A missing start time reads as 0 and returns null.
		String pref_total_count_event = "CHECK_INTERNET_ANALYTICS_COUNT";
		String pref_total_resolved_count_event = "CHECK_INTERNET_ANALYTICS_CONNECTION_AVAILABLE";
		String pref_first_count_event_date = "CHECK_INTERNET_ANALYTICS_FIRST_CHECK_DATE";

		float total_event = mPrefs.getFloat(pref_total_count_event, 0);
		float total_resolved_event = mPrefs.getFloat(pref_total_resolved_count_event, 0);

		Date e_date = new Date();
		e_date.setTime(mPrefs.getLong(pref_first_count_event_date, 0));
		String analyticsEvent = null;
		if(e_date.getTime() != 0 && daysBetween(e_date, new Date()) >= 30){
			// Adding 0.5 before flooring rounds to the nearest ten, with halves rounded up. The
			// result is then formatted with the default locale and no decimals.
			double percentage = Math.floor(total_resolved_event / total_event * 100 / 10 + 0.5) * 10;
			NumberFormat formatter = NumberFormat.getInstance();
			formatter.setMaximumFractionDigits(0);
			analyticsEvent = "check_internet_" + formatter.format(percentage);
		}
		return analyticsEvent;
	}

	public void removeCheckInternetAnalytics(){
		// Removes the counters and the start time. logoutCurrentUser calls this too, so a new
		// session starts a fresh 30-day window.
		String pref_total_count_event = "CHECK_INTERNET_ANALYTICS_COUNT";
		String pref_total_resolved_count_event = "CHECK_INTERNET_ANALYTICS_CONNECTION_AVAILABLE";
		String pref_first_count_event_date = "CHECK_INTERNET_ANALYTICS_FIRST_CHECK_DATE";
		mPrefs.edit().remove(pref_total_count_event).commit();
		mPrefs.edit().remove(pref_total_resolved_count_event).commit();
		mPrefs.edit().remove(pref_first_count_event_date).commit();
	}

	public OnboardingDependencies getOnboardingDependencies(String userExtId) {
		// Synchronous request on the calling thread; nothing is stored.
		Synchronization synchronization = new SynchronizationManager().getServiceCrossplatform(mContext);
		return synchronization.getOnboardingDependencies(userExtId);
	}

	public void getOnboardingAttributes() {
		// Fetches the onboarding data with the user extension, stages, subjects, country and
		// region, and stores it on the current account, replacing what updateUserTask saved.
		Synchronization synchronization = new SynchronizationManager().getServiceCrossplatform(mContext);
		OnboardingData onboardingData = synchronization.getOnboardingData("userExt,userExt.onboardingStages,userExt.onboardingSubjects,country,region");
		setCurrentUserOnboardingData(onboardingData);
	}

	public void setCurrentUserOnboardingData(OnboardingData onboardingData){
		// Stores on the account found for the current email; AccountManager needs an account here,
		// so a session has to exist.
		Account account = getAccount();
		setAccountUserOnboardingData(account, onboardingData);
	}

	public OnboardingData getCurrentUserOnboardingData(){
		// Null when not initialized, when logged out, when nothing is stored, or when the stored
		// JSON cannot be parsed.
		if(mAccountManager == null) return null;
		OnboardingData onboardingData = null;
		Account account = getAccount();
		if(userIsLogged() && account != null) {
			try {
				String userData = mAccountManager.getUserData(account, "onboardingData");
				onboardingData = new Gson().fromJson(userData, OnboardingData.class);
			}
			catch (Exception ex) {

			}
		}
		return onboardingData;
	}

	public Integer getPartnerId() {
		// Partner id from the account, written by setAccountUserData. The text "null" fails to
		// parse, the error is printed, and the result is null.
		Integer partnerId = null;

		if (mAccountManager == null) return partnerId;

		if (userIsLogged()) {
			Account account = getAccount();
			if (account != null) {
				try {
					if (mAccountManager.getUserData(account, "partnerId") != null) {
						partnerId = Integer.parseInt(mAccountManager.getUserData(account, "partnerId"));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return partnerId;
	}

	public boolean onboardingIsCompleted(){
		// Completed when stored onboarding data exists and the user either has a partner id or has
		// chosen a role. Without stored data the answer is false, even for a user with a partner.
		OnboardingData onboardingData = getCurrentUserOnboardingData();
		if (onboardingData == null) return false;
		UserExt userExt = getCurrentUserOnboardingData().getUserExt();
		return getPartnerId() != null || (userExt != null && userExt.getRole() != null);
	}

    public Boolean userIsVolumePurchase() {
        // Plan 6 while logged in.
        return userIsLogged() && getLicensePlan() != null && getLicensePlan() == 6;
    }

}
