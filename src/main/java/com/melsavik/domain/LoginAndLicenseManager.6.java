package com.melsavik.domain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import com.melsavik.additio.CustomFragmentActivity;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.FlavorsHelper;
import com.melsavik.model.User;
import com.melsavik.synchronization.RestError;
import com.melsavik.synchronization.SocialAccount;
import com.melsavik.synchronization.SubscriptionCoupon;
import com.melsavik.synchronization.Synchronization;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.microsoft.identity.client.AuthenticationResult;

import java.io.Serializable;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Groups the background tasks for linking and unlinking social accounts, validating coupons and
 * signing up. Each task makes its server call in doInBackground and shows dialogs or runs
 * callbacks in onPostExecute.
 */
public class LoginAndLicenseManager implements Serializable
{

    /**
     * Links a Microsoft account to the current user. Runs success only when no error was caught,
     * and fail after the error dialog has been shown.
     */
    private void linkSocialAccountMicrosoftTask(DialogFragment dialogFragment, AuthenticationResult account, Runnable success, Runnable fail) {
        AdditioAsyncTask task = new AdditioAsyncTask() {

            // The dialog must be attached to a CustomFragmentActivity when the task is built. The
            // cast runs at construction, and every later step uses this context.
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

                    // The server link comes first. If a later local step throws, the link already
                    // exists on the server, yet the fail path still runs.
                    SocialAccount linkedAccount = mSynchronization.linkUserSocialAccount(microsoftAccount);

                    // The returned list is extended and written back through the setter, so the
                    // stored list includes the new link.
                    List<SocialAccount> socialAccountList = loginManager.getCurrentUserSocialAccount();
                    socialAccountList.add(linkedAccount);
                    loginManager.setCurrentUserSocialAccount(socialAccountList);

                    // The stored value is the ID token with the character "1" appended, not the
                    // raw token.
                    String token = msAccount.getIdToken() + "1";

                    // Both social keys are written on the current login account, so that account
                    // must exist at this point.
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
                // Progress is closed before any dialog is shown or callback run.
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
                // Network failures get a fixed server error text. HTTP failures get a text chosen
                // by status. Other kinds show sync_finish_fail filled with the error's message.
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
                    // The error body may not parse as RestError. The empty catch keeps the flow
                    // going, and errorCode then stays -1.
                    try {
                        RestError restErrorMessage = (RestError) retrofitError
                                .getBodyAs(RestError.class);
                        errorCode = restErrorMessage.getCode();
                    } catch (Exception e) {

                    }
                    // Only status 400 gets the link-specific text. Any other status shows the
                    // error's localized message.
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
                    // sync_finish_fail is used as a format string, and the localized error message
                    // fills its placeholder.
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
                // A null or empty exception message falls back to the generic server error text.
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

        // Each call builds a fresh task. It is shut down right after execute, and the check keeps
        // shutdown from being requested twice.
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Unlinks a social account on the server and then drops it from the locally stored list. The
     * callback runs only on success. Failures only show a dialog.
     */
    private void unlinkSocialAccountTask(DialogFragment dialogFragment, SocialAccount socialAccount, Runnable callback) {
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
                    // The server unlink comes first. The local list is touched only after it
                    // returns without throwing.
                    mSynchronization.unlinkUserSocialAccount(socialAccount.getId());

                    List<SocialAccount> socialAccountList = loginManager.getCurrentUserSocialAccount();
                    Optional<SocialAccount> optional = Iterables.tryFind(socialAccountList, new Predicate<SocialAccount>() {
                        public boolean apply(SocialAccount input) {
                            return input.getId() == socialAccount.getId();
                        }
                    });

                    // If the account is not in the local list, nothing is written back. The task
                    // still counts as a success, and the callback runs.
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
                    // Stays -1 when the body cannot be read as RestError. Every inner switch then
                    // takes its default branch, for example a 403 with an unreadable body shows
                    // error_server.
                    int errorCode = -1;
                    try {
                        RestError restErrorMessage = (RestError) e
                                .getBodyAs(RestError.class);
                        errorCode = restErrorMessage.getCode();
                    } catch (Exception exception) {

                    }
                    // Status and server code together pick the text. For example, 400 with code 8
                    // shows sync_alredyRegisteredDevice, and 401 with code 2 shows
                    // signup_ERROR_BIND_USER.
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
                                // In the 403 branch, an unknown code falls back to error_server
                                // rather than to the error's own message.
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
                        // Every status other than 400, 401 and 403 (for example 500) shows
                        // login_ERROR_LOGIN_UNAUTHORIZED.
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

    /**
     * Checks a coupon key on the server and hands the result to caller. caller receives null when
     * the call failed, and it may itself be null.
     */
    private void validateCouponTask(DialogFragment dialogFragment, String couponKey, RestCallback caller) {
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
                    // Raw RestCallback: the result passed is a SubscriptionCoupon or null.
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

    /**
     * Registers a new user by email and password. On success it creates the Android account,
     * stores license data, reports to the target fragment and dismisses the dialog.
     */
    private void signupTask(DialogFragment parentFragment, String name, String surName, String email, String password, String couponCode) {
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity    context            = (CustomFragmentActivity) parentFragment.getActivity();
            private final LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();

            private Synchronization    mSynchronization = new SynchronizationManager()
                    .getServiceCrossplatform(context);

            private RetrofitError      mRetrofitError   = null;
            private Exception          mException       = null;
            // Set when the server accepted the signup but a different user was synced before on
            // this device. In that case nothing local is stored.
            private Boolean mLastUserSyncError = false;

            @Override
            public void onPreExecute () {
                context.onTaskStarted();
            }

            @Override
            public void onPostExecute () {
                // When the activity is finishing, progress is not closed and the target fragment
                // is not notified. Error dialogs and the analytics event still go through.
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
                            // The target fragment gets RESULT_OK with no data. The dialog is then
                            // dismissed allowing state loss, because this can run after state was
                            // saved.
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
                // Exact class match: a subclass of MainActivity does not get its menu reloaded.
                // The reload runs after every outcome, errors included.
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

                    // The server call happens before the same-user check. So with a mismatch, the
                    // server account exists, but no local account or prefs are written.
                    responseUser = mSynchronization.signupUser(loginManager.getSynchronizationSignupUser(name, surName, email, password, couponCode));

                    // region ...check last user sinchronized...
                    String lastUserGuidLogged = loginManager.getLastSyncUserGuid();
                    String newUserGuidLogged = responseUser.getGuid();
                    // Proceeds only when no user was synced before or the GUID matches. For
                    // example, last GUID "A" and new GUID "B" sets the error flag and stores
                    // nothing.
                    if (lastUserGuidLogged == null || lastUserGuidLogged.isEmpty() || lastUserGuidLogged.equals(newUserGuidLogged)) {
                        loginManager.updateUserPrefsWithData(responseUser);
                        // The account type depends on the build flavor, so each flavor keeps its
                        // own accounts in AccountManager.
                        String packageProduct = FlavorsHelper.flavorIsAdditio() ? "com.melsavik.additio" : "com.melsavik.additio.catalyst";
                        Account account = new Account(email, packageProduct);
                        AccountManager accountManager = loginManager.getAccountManager();
                        // If the account is added to the system, add the other user data
                        if (accountManager.addAccountExplicitly(account, password, null)) {
                            // Only the number of subscriptions is stored, not the list. The S3
                            // space limit is stored as a string.
                            loginManager.setAccountUserData(account, responseUser.getLicensePlan(), responseUser.getLicenseEndDate(), responseUser.getSubscriptions().size(), responseUser.getDefaultPremiumPlan(), responseUser.getDefaultFreePlan(), responseUser.getCustomer(), responseUser.getStatistics(),String.valueOf(responseUser.getMaxS3Space()), responseUser.getPartnerId());
                        }

                        // A sign-up by email and password clears any social login token and
                        // external id on the account.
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
                    switch (retrofitError.getResponse().getStatus()) {
                        case 400: {
                            // restErrorMessage is null when the body could not be parsed. The
                            // error's localized message is used then.
                            if(restErrorMessage != null) {
                                // Server codes under status 400: 4 shows registerErrorUsingUrl, 7
                                // shows sync_alredyRegisteredEmail, 8 shows
                                // sync_alredyRegisteredDevice, anything else shows the error's
                                // message.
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

            // Tells the user that a different account was synced before on this device, and shows
            // which one.
            private void manageLastUserSyncError(){
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);

                String guidLastSyncUser = LoginAndLicenseManager.getInstance().getLastSyncUserGuid();
                String emailLastSyncUser = LoginAndLicenseManager.getInstance().getLastSyncUserEmail();

                String errorMessage = context.getString(R.string.login_ERROR_LOGIN_NOT_SAME_USER);

                // With an email the extra line reads "<label>: email / guid", and without one
                // "<label>: guid".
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


    /**
     * Receives the result of a task on the UI side, after progress has been closed.
     */
    public interface RestCallback<T> {
        void onTaskCompleted(T result);
    }


}
