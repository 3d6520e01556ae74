package com.melsavik.domain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.fragment.app.DialogFragment;
import com.melsavik.additio.CustomFragmentActivity;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.FlavorsHelper;
import com.melsavik.helper.Helper;
import com.melsavik.model.User;
import com.melsavik.synchronization.RestError;
import com.melsavik.synchronization.Social;
import com.melsavik.synchronization.Synchronization;
import com.melsavik.synchronization.SynchronizationManager;
import com.melsavik.synchronization.SynchronizationSignupUser;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;
import com.microsoft.identity.client.AuthenticationResult;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import retrofit.RetrofitError;

/**
 * Methods here read mContext and mPrefs without null checks, so both must be set before any of
 * them is called.
 */
public class LoginAndLicenseManager implements Serializable {

    private SharedPreferences mPrefs;
    private Context mContext;

    public SynchronizationSignupUser getSynchronizationSignupUserGoogle(GoogleSignInAccount account) {

        // The Google profile gives separate given and family names, so each part is built from its
        // own field.
        String firstName = getFirstName(account.getGivenName()); // generar first name
        String lastName = getLastName(account.getFamilyName(), null); // generar last name
        String email = account.getEmail();
        String externalId = account.getId();

        SynchronizationSignupUser synchronizationSignupUser = getSynchronizationSignupUser(firstName, lastName, email, null, null);

        // The second argument tells the server which provider the external id belongs to: 0 for
        // Google here, 1 for Microsoft below.
        synchronizationSignupUser.setSocial(new Social(externalId, Integer.valueOf(0)));

        return synchronizationSignupUser;

    }

    public SynchronizationSignupUser getSynchronizationSignupUserMicrosoft(AuthenticationResult account) {

        // Microsoft gives only one full name, so the first and last names are both derived from
        // that same string.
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

        // Stays empty if the package lookup fails, so signup still goes ahead without a version.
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
            // Expects a non-empty manufacturer. For example "SAMSUNG" becomes "Samsung", giving a
            // phone type such as "Samsung SM-G991B".
            manufacturerCapitalized = Build.MANUFACTURER.substring(0, 1).toUpperCase(Locale.getDefault())
                    + Build.MANUFACTURER.substring(1).toLowerCase(Locale.getDefault());

            phoneType = String.format("%s %s", manufacturerCapitalized, Build.MODEL);
        }

        Integer typeName = 2; // ANDROID
        // Missing push token or source app is sent as an empty string, never null.
        String pushToken = mPrefs.getString("pushToken", "");
        String sourceApp = mPrefs.getString("sourceApp", "");

        // The application object must be an AppCommons, or this cast throws.
        Boolean isPremiumUser = ((AppCommons) mContext.getApplicationContext()).getIsPremiumPurchased();

        String country = Helper.getCurrentLocale(mContext.getResources());
        SynchronizationSignupUser syncSignupUser = new SynchronizationSignupUser(firstName, lastName,
                email, password, country, idForVendor, phoneType, typeName, isPremiumUser, pushToken,
                version, sourceApp, code);

        return syncSignupUser;
    }

    /**
     * Returns true only when the alert was shown. With no recorded check date it never shows
     * anything.
     */
    public Boolean showAlertIfCanNotCheckLicenseInMonth(Activity activity) {
        Date currentDate = getLastCheckLicenseDate();
        Boolean show = false;
        if (currentDate != null) {
            Date lastCheckDate = new Date();
            long timeDiff = lastCheckDate.getTime() - currentDate.getTime();
            /*If the days since last check exceed the limit declared, display the alert, no more than once every 12 hours*/
            if (timeDiff >= 30.0 * (24.0 * 3600.0 * 1000.0)) {
                currentDate = getLastCheckLicenseRemindDate();
                // No earlier reminder recorded, so the first reminder is shown immediately.
                if (currentDate == null) {
                    show = true;
                } else {
                    lastCheckDate = new Date();
                    timeDiff = lastCheckDate.getTime() - currentDate.getTime();
                    // 12 hours is 43,200,000 ms since the last reminder.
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

    /**
     * True only once more than 10 days have passed since the user was created. For example,
     * created on the 1st at 09:00 gives true only after the 11th at 09:00. An unknown creation
     * date gives false.
     */
    public boolean canShowBannerModal() {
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
        AdditioAsyncTask task = new AdditioAsyncTask() {

            // These initializers run when the task is built, before execute, so the dialog must
            // already be attached to a CustomFragmentActivity.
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
                context.onTaskFinished();
                // Errors are checked in this order, so an HTTP or network error hides any other
                // exception.
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                } else if (mException != null) {
                    manageExceptions(mException);
                } else {
                    // Success is reported to the target fragment before the dialog closes, so the
                    // caller must have set a target fragment.
                    dialogFragment.getTargetFragment().onActivityResult(dialogFragment.getTargetRequestCode(),
                            Activity.RESULT_OK, null);
                    dialogFragment.dismiss();
                }

                // Exact class match, so subclasses of MainActivity do not reload the menu.
                if (context.getClass().equals(MainActivity.class)) {
                    ((MainActivity) context).loadMenu();
                }
            }

            @Override
            public void doInBackground() {
                try {
                    String accountEmail = mLoginManager.getCurrentUserEmail();
                    String accountPassword = mLoginManager.getCurrentUserPassword();

                    JsonObject user = new JsonObject();
                    // The server checks the stored current password, so it must be read before the
                    // local account is changed below.
                    user.addProperty("current_password", accountPassword);
                    user.addProperty("password", newPassword);
                    user.addProperty("repeat_password", newPasswordConfirm);

                    // The local account password is updated only after the server accepts the
                    // change. If this call throws, the stored password stays the old one.
                    mSynchronization.resetPasswordUser(user);

                    // The account type must match the one used when the account was added at
                    // login, or setPassword targets a different account.
                    String accountType = (FlavorsHelper.flavorIsAdditio() ?
                            "com.melsavik.additio" :
                            "com.melsavik.additio.catalyst");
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
                CustomAlertDialog dialog = new CustomAlertDialog(context, null);

                String title = context.getResources().getString(R.string.alert);
                String errorMessage;
                // A network failure shows the generic server error rather than the exception text.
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
                // Falls back to the generic server error when the exception has no message or an
                // empty one.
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
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
            private final LoginAndLicenseManager mLoginManager = LoginAndLicenseManager.getInstance();
            private SynchronizationManager synchronizationManager = new SynchronizationManager();
            // The service is built with the typed credentials, so the login call authenticates as
            // this email and password.
            private Synchronization mSynchronization = synchronizationManager.getService(context, email, password);

            private RetrofitError mRetrofitError = null;
            private Exception mException = null;
            private Boolean mLastUserSyncError = false;

            @Override
            public void onPreExecute() {
                context.onTaskStarted();
            }

            @Override
            public void onPostExecute() {
                context.onTaskFinished();
                // Checked in order: request error, other exception, different-user guard, then
                // success.
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                } else if (mException != null) {
                    manageExceptions(mException);
                } else if (mLastUserSyncError) {
                    manageLastUserSyncError();
                } else {
                    dialogFragment.getTargetFragment().onActivityResult(dialogFragment.getTargetRequestCode(),
                            Activity.RESULT_OK, null);
                    // Allows state loss because the result can arrive after the activity has saved
                    // its state.
                    dialogFragment.dismissAllowingStateLoss();

                    // Tracked only on a fully successful login.
                    CountlyManager.getInstance().trackEvent("signin_email_password");
                }

                if (context.getClass().equals(MainActivity.class)) {
                    ((MainActivity) context).loadMenu();
                }
            }

            @Override
            public void doInBackground() {
                try {
                    User responseUser = mSynchronization.loginUser(mLoginManager.getSynchronizationDevice(), "statistics");
                    String lastSyncUserGuid = mLoginManager.getLastSyncUserGuid();
                    String loginUserGuid = responseUser.getGuid();

                    // A device last synced by another user refuses this login before any prefs or
                    // account data are written. A null or empty stored guid accepts any user.
                    if (lastSyncUserGuid != null && !lastSyncUserGuid.isEmpty() && !lastSyncUserGuid.equals(loginUserGuid)) {
                        mLastUserSyncError = true;
                    } else {
                        mLoginManager.updateUserPrefsWithData(responseUser);

                        String accountType = (FlavorsHelper.flavorIsAdditio() ?
                                "com.melsavik.additio" :
                                "com.melsavik.additio.catalyst");
                        Account account = new Account(email, accountType);

                        AccountManager accountManager = mLoginManager.getAccountManager();

                        // addAccountExplicitly returns false when the account already exists. In
                        // that case the license data below is not rewritten.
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

                        // Runs for new and existing accounts alike, clearing any social sign-in
                        // data because this login used email and password.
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
                    // The default for HTTP statuses other than 403 and 400 below.
                    errorMessage = context.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED);

                    // Stays -1 when the error body cannot be read as a RestError, which sends 403
                    // to the generic server message.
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
                                // Codes 17 and 201 both map to the same message.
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
                                // Any other 400 shows the server's own message text.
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

}
