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

/**
 * Process-wide holder of the "User" SharedPreferences and the AccountManager. Until
 * initializeWithDefaults has run, the getters fall back to null, false, 0, "" or -1. Setters that
 * dereference mPrefs without a null check throw instead.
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
    public static final String NOTIFY_SUBSCRIPTION_AMOUNT = "notifyAmount";
    public static final String NOTIFY_SUBSCRIPTION_DATE = "notifyDate";
    public static final String NOTIFY_SUBSCRIPTION_CURRENCY = "notifyCurrency";
    public static final String NOTIFY_SUBSCRIPTION_ID = "notifyId";
    public static final String NOTIFY_SUBSCRIPTION_PLAN = "notifyPlan";
    public static final String NOTIFY_SUBSCRIPTION_TOKEN = "notifyToken";
    public static final String NOTIFY_SUBSCRIPTION_PLATFORM_PRODUCT_ID = "notifyPlatformProductId";
    private boolean mConfirmingUserSubscriptionRightNow = false;

    private SharedPreferences mPrefs;
    private Context mContext;
    private boolean showingSubscriptionPaymentDlgFragment = false;

    /*
    Prevent direct instantiation.
    */
    private LoginAndLicenseManager() {
        // Rejects a second construction, for example through reflection, once the singleton
        // exists.
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }


    /**
     * Safe to call more than once. Every call replaces the prefs, the account manager and the
     * context with those from the given context. This must run before any setter that writes
     * mPrefs unguarded.
     */
    public static void initializeWithDefaults(Context context) {
        LoginAndLicenseManager itHelper = LoginAndLicenseManager.getInstance();
        itHelper.mPrefs = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        itHelper.mAccountManager = AccountManager.get(context);
        itHelper.mContext = context;
    }

    /**
     * Double-checked locking. sSoleInstance must stay volatile so other threads never see a partly
     * constructed instance.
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
        return getInstance();
    }

    private boolean firstLoad = false;

    public SharedPreferences getPrefs() {
        return mPrefs;
    }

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

    public void setShowingSubscriptionPaymentDlgFragment(boolean showingSubscriptionPaymentDlgFragment) {
        this.showingSubscriptionPaymentDlgFragment = showingSubscriptionPaymentDlgFragment;
    }

    /**
     * Finds the stored account by removing spaces from each account name and comparing it to the
     * stored email, ignoring case. An account named "A B" matches a stored "ab". The account type
     * depends on the build flavor. The first match wins. Returns null when the email is empty or
     * nothing matches.
     */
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
        // Returns null when not initialized, not logged in, the account is not found, the value is
        // missing, or the value is not an integer.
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

    public boolean hasPlusAccess() {
        Integer plan = getLicensePlan();
        if (plan == null) {
            return false;
        } else {
            // Plans 1, 3, 4, 5, 6 and 8 grant plus access. Every other value, including 0, 2 and
            // 7, does not.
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
        // Returns false when not initialized.
        return mPrefs != null ? mPrefs.getBoolean(Constants.PREFS_FIRST_SYNC_DONE, false) : false;
    }

    public void setFirstSynchroDone(Boolean value) {
        // Requires initializeWithDefaults to have run first, because mPrefs is not checked for
        // null here.
        mPrefs.edit().putBoolean(Constants.PREFS_FIRST_SYNC_DONE, value).commit();
    }

    /*************************
     * LOGGED USER GUID      *
     *************************/

    public String getCurrentUserGuid() {
        if (mPrefs == null) return null;
        if (userIsLogged()) {
            // A logged-in user with no stored id gets "", not null.
            return mPrefs.getString("userLoggedId", "");
        } else {
            return null;
        }
    }


    /*************************
     * LOGGED USER NAME      *
     *************************/

    public String getCurrentUserName() {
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
        if (mPrefs == null) return null;
        if (userIsLogged()) {
            return mPrefs.getString("userLoggedSurname", "");
        } else {
            return null;
        }
    }

    public String getCurrentUserFeaturedImage() {
        if (mPrefs == null) return null;
        if (userIsLogged()) {
            return mPrefs.getString("userFeaturedImage", "");
        } else {
            return null;
        }
    }

    public Date getCurrentUserFeaturedImageEndDate() {
        if (mPrefs == null) return null;
        if (userIsLogged()) {
            // A missing key reads as 0, so this returns a Date at the epoch, not null.
            return new Date(mPrefs.getLong("userFeaturedImageEndDate", 0));
        } else {
            return null;
        }
    }

    public String getInAppPurchaseProductIdentifier() {
        // Plan 5 selects the no-trial product. A null plan or any other value selects the default
        // teacher product.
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
        if (mPrefs == null) return null;
        return mPrefs.getString("lastSyncUser", "");
    }

    public String getLastSyncUserEmail() {
        if (mPrefs == null) return null;
        return mPrefs.getString("lastSyncUserEmail", "");
    }

    public void setLastSyncUserGuid(String value) {
        // Null or empty input is ignored and the previous value is kept, so this setter cannot
        // clear the key.
        if (value == null || value.isEmpty()) return;

        mPrefs.edit().putString("lastSyncUser", value).commit();
    }

    public void setLastSyncUserEmail(String value) {
        // Null or empty input is ignored and the previous value is kept, so this setter cannot
        // clear the key.
        if (value == null || value.isEmpty()) return;

        mPrefs.edit().putString("lastSyncUserEmail", value).commit();
    }


    /*************************
     * LOGGED USER EMAIL     *
     *************************/

    public String getCurrentUserEmail() {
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
        if (mPrefs == null) return;
        mPrefs.edit().putBoolean("pendingNotifySubscription", isPending).commit();
    }

    public Boolean getIsPendingNotifySubscriptionToServer() {
        if (mPrefs == null) return false;
        return mPrefs.getBoolean("pendingNotifySubscription", false);
    }

    /***************************
     * LOGGED USER SCHOOL AREA *
     ***************************/
    public Integer getCurrentUserSchoolId() {
        // -1 is the value returned when not initialized, not logged in, or never stored. The other
        // school getters use the same convention.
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

    public Integer getCurrentUserSchoolPartner() {
        if (mPrefs == null) return -1;
        if (userIsLogged()) {
            return mPrefs.getInt("partnerId", -1);
        } else {
            return -1;
        }
    }

    public Boolean currentUserSchoolPartnerIsCometa() {
        return getCurrentUserSchoolPartner() == 21;
    }

    /**
     * Reads the same "schoolType" key as getCurrentUserSchoolType, so the two getters always
     * return the same value.
     */
    public Integer getCurrentUserSchoolProductType() {
        if (mPrefs == null) return -1;
        if (userIsLogged()) {
            return mPrefs.getInt("schoolType", -1);
        } else {
            return -1;
        }
    }

    public Boolean currentUserSchoolIsEdvoiceOnly() {
        return getCurrentUserSchoolProductType() == 2;
    }

    public Boolean isEducamosIntegrationEnabled() {
        if (mPrefs == null) return false;
        if (userIsLogged()) {
            return mPrefs.getBoolean("educamosIntegrationEnabled", false);
        } else {
            return false;
        }
    }

    public Boolean isPolpIntegrationEnabled() {
        if (mPrefs == null) return false;
        if (userIsLogged()) {
            return mPrefs.getBoolean("polpIntegrationEnabled", false);
        } else {
            return false;
        }
    }

    /**
     * Educamos config takes precedence over Polp when both are enabled. A value of 0 at
     * functionalities.attendance means disabled: {"functionalities":{"attendance":0}} gives true,
     * and 1 gives false. Missing keys, non-numeric values or malformed JSON all give false.
     */
    public Boolean checkIfSchoolIntegrationDisablesAttendanceTab() {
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

    /**
     * Same lookup as the attendance check, reading functionalities.schedule. Any parse failure
     * counts as not disabled.
     */
    public Boolean checkIfSchoolIntegrationDisablesTimetable() {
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

    /**
     * Same lookup as the attendance check, reading functionalities.calendar. Any parse failure
     * counts as not disabled.
     */
    public Boolean checkIfSchoolIntegrationDisablesCalendar() {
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

    /**
     * Same lookup as the attendance check, reading functionalities.studentEdit. Any parse failure
     * counts as not disabled.
     */
    public Boolean checkIfSchoolIntegrationDisablesStudentEditor() {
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
        if (mPrefs == null) return null;
        // The contains check makes an absent key return null instead of an epoch Date.
        return userIsLogged() && mPrefs.contains("userLoggedCreatedAt") ? new Date(mPrefs.getLong("userLoggedCreatedAt", 0)) : null;
    }

    /***************************************
     * CURRENT USER GDPR ACCEPTED DATE *
     ***************************************/
    public Date getCurrentUserGDPRAcceptedDate() {
        if (mPrefs == null) return null;
        // The getter and setter share this key literal, so both must be changed together.
        return userIsLogged() && mPrefs.contains("userLoggedGPDRAccepted") ? new Date(mPrefs.getLong("userLoggedGPDRAccepted", 0)) : null;
    }

    /**
     * date must be non-null. Unlike the other user setters, this writes even when no user is
     * logged in.
     */
    public void setCurrentUserGDPRAcceptedDate(Date date) {
        if (mPrefs == null) return;
        mPrefs.edit().putLong("userLoggedGPDRAccepted", date.getTime()).commit();
    }

    /**
     * Writes only while a user is logged in. Passing null removes the key, so the getter falls
     * back to false.
     */
    public void setCurrentUserForceChangePassword(Boolean value) {
        if (mPrefs == null) return;
        if (userIsLogged()) {
            if (value != null)
                mPrefs.edit().putBoolean("forceChangePassword", value).commit();
            else
                mPrefs.edit().remove("forceChangePassword").commit();
        }
    }

    /**
     * Writes only while a user is logged in. Passing null removes the key, so the getter falls
     * back to -1.
     */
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

    /**
     * Writes the same "schoolType" key as setCurrentUserSchoolType, so calling either setter
     * overwrites the value set by the other.
     */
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

    /**
     * Writes only while a user is logged in. Passing null removes the key, so the getter returns
     * null rather than an epoch Date.
     */
    public void setCurrentUserCreatedAt(Date value) {
        if (mPrefs == null) return;
        if (userIsLogged()) {
            if (value != null)
                mPrefs.edit().putLong("userLoggedCreatedAt", value.getTime()).commit();
            else
                mPrefs.edit().remove("userLoggedCreatedAt").commit();
        }
    }

    /**
     * The stored value is a JSON array. Each element is serialized back to JSON, parsed as a
     * SocialAccount, then copied into a fresh instance through updateFieldsFromEntity. A missing
     * or empty value makes Gson return null, so the result is an empty list rather than null.
     */
    public List<SocialAccount> getCurrentUserSocialAccount() {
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
        if (mPrefs == null || !userIsLogged()) return null;

        new TypeToken<Map<String, Object>>() {
        }.getType();
        // The "" default makes subscriptionString non-null. An empty stored value parses to null,
        // so the method returns null.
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
        if (mPrefs == null) return;
        if (userIsLogged()) {
            // A null or empty list removes the key, so the getter then returns an empty list.
            if (accounts != null && accounts.size() > 0) {
                new TypeToken<Map<String, Object>>() {
                }.getType();
                String socialAccountsJsonString = ShareStructureHelper.gson.toJson(accounts);
                mPrefs.edit().putString("socialAccounts", socialAccountsJsonString).commit();
            } else
                mPrefs.edit().remove("socialAccounts").commit();
        }
    }

    /**
     * The amount is stored as a float and widened to double, so precision is float-limited. For
     * example, 0.1f becomes 0.10000000149011612.
     */
    public double getPendingUserIsSubscribedAmount() {
        if (mPrefs == null) return 0;
        return mPrefs.getFloat(NOTIFY_SUBSCRIPTION_AMOUNT, 0);
    }

    public Date getPendingUserIsSubscribedDate() {
        if (mPrefs == null) return null;
        // A missing key reads as 0, so this returns a Date at the epoch, not null.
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
        if (mPrefs == null) return 0;
        return mPrefs.getInt(NOTIFY_SUBSCRIPTION_PLAN, 0);
    }

    public String getPendingUserIsSubscribedSubscriptionToken() {
        // Returns "" when not initialized, unlike the currency and transaction id getters, which
        // return null.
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
        if (mAccountManager == null) return null;
        if (userIsLogged()) {
            Account myAccount = getAccount();
            return myAccount != null ? mAccountManager.getUserData(myAccount, "loginSocialAccountIdToken") : null;
        } else {
            return null;
        }
    }

    public String getCurrentUserExternalId() {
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
        // The value is stored as a millisecond string. A missing or non-numeric value yields null.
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

}
