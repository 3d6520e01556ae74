package com.melsavik.domain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import com.melsavik.additio.CustomFragmentActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.FlavorsHelper;
import com.melsavik.model.User;
import com.melsavik.synchronization.RestError;
import com.melsavik.synchronization.SocialAccount;
import com.melsavik.synchronization.Synchronization;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.microsoft.identity.client.AuthenticationResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Runs the social login and link flows on an AdditioAsyncTask. Background work only records the
 * result, and all dialogs and callbacks run in onPostExecute.
 */
public class LoginAndLicenseManager implements Serializable {

    /**
     * Logs in with a Google account. On success it creates the local account with license data and
     * the "0"-suffixed social token, then closes the dialog. Every failure shows a warning and
     * runs fail.
     */
    private void loginSocialAccountGoogleTask(final DialogFragment dialogFragment, final GoogleSignInAccount gAccount, final Runnable success, final Runnable fail) {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            // The dialog must be attached to a CustomFragmentActivity when the task is built,
            // because the activity is read and cast at construction, not in onPreExecute.
            private final CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
            private DialogFragment mDialogFragment = dialogFragment;
            private final LoginAndLicenseManager mLoginManager = LoginAndLicenseManager.getInstance();
            SynchronizationManager synchronizationManager = new SynchronizationManager();
            // The Google service is bound to the id token at construction, so the token in
            // gAccount must already be present at that time.
            private Synchronization mSynchronization = synchronizationManager.getServiceGoogle(context, gAccount.getIdToken());
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;
            private Boolean mLastUserSyncError = false;
            private String compositeToken;

            @Override
            public void onPreExecute() {
                context.onTaskStarted();
            }

            @Override
            public void doInBackground() {
                try {
                    // Any RetrofitError or other exception from here on is kept and reported after
                    // the task ends. Nothing after the failing call runs.
                    User userSynchronized = mSynchronization.loginUser(mLoginManager.getSynchronizationDevice(), null);

                    String lastSyncUserGuid = mLoginManager.getLastSyncUserGuid();
                    String currentSyncUserGuid = userSynchronized.getGuid();


                    // Reject the login when this device already synced with a different user. A
                    // null or empty stored guid means no earlier sync, so any user is accepted. On
                    // a mismatch nothing is written to prefs or to the account store.
                    if (lastSyncUserGuid != null && !lastSyncUserGuid.isEmpty() && !lastSyncUserGuid.equals(currentSyncUserGuid )) {
                        mLastUserSyncError = true;
                    } else {

                        // User prefs are updated before the account is created. They are written
                        // even when addAccountExplicitly later returns false.
                        mLoginManager.updateUserPrefsWithData(userSynchronized);

                        String acccountType = FlavorsHelper.flavorIsAdditio() ? "com.melsavik.additio" : "com.melsavik.additio.catalyst";
                        final Account account = new Account(userSynchronized.getEmail(), acccountType);
                        AccountManager accountManager = mLoginManager.getAccountManager();
                        // addAccountExplicitly returns false when the account already exists or
                        // cannot be added. In that case no license data and no social token are
                        // written, but the login still counts as a success in onPostExecute.
                        if (accountManager.addAccountExplicitly(account, gAccount.getIdToken(), null)) {
                            // The stored social token is the Google id token with "0" appended;
                            // the Microsoft path appends "1" instead. For example, "abc" is stored
                            // as "abc0". Keep these suffixes the same wherever this key is
                            // written.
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
                // Always paired with onTaskStarted, and called before any result branch, so the
                // progress state ends even on failure.
                context.onTaskFinished();
                if (mRetrofitError != null) {
                    manageRetrofitErrors(mRetrofitError);
                    // fail runs after the warning in every error branch, and only when one was
                    // given.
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
                    // The analytics event is only sent when a success callback was given.
                    if (success != null) {
                        success.run();
                        CountlyManager.getInstance().trackEvent("signin_google");
                    }
                    // The dialog must have a target fragment set here. It is told RESULT_OK before
                    // the dialog is dismissed, whether or not the dismiss below happens.
                    mDialogFragment.getTargetFragment().onActivityResult(mDialogFragment.getTargetRequestCode(), Activity.RESULT_OK, null);

                    // The dialog is dismissed only while it is added and resumed; otherwise it is
                    // left on screen. Clearing the field keeps a later call from dismissing it a
                    // second time.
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
                    // -1 stays when the body cannot be read as a RestError. That value always
                    // falls to the default case of the inner switch for each status.
                    int errorCode = -1;
                    try {
                        RestError error = (RestError) retrofitError.getBodyAs(RestError.class);
                        errorCode = error.getCode();
                    } catch (Exception notRestError) {
                        //Not Rest Error
                    }

                    // getResponse is only read for HTTP kind errors, where a response status is
                    // available.
                    switch (retrofitError.getResponse().getStatus()) {
                        case 400:
                            switch (errorCode) {
                                case 8:
                                    message = context.getResources().getString(R.string.sync_alredyRegisteredDevice);
                                    break;
                                // Unlisted 400 codes show the error's own localized message.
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
                                    // compositeToken is only set after the account was added,
                                    // which comes after loginUser returns. When loginUser itself
                                    // fails with a 401, it is still null and the key is left out
                                    // of the log parameters.
                                    if (compositeToken != null) {
                                        parameters.put("composite_token", compositeToken);
                                    }

                                    NotifyLogManager.notifyLogSpecialInfoTask(context, "LOGIN_GOOGLE_ERROR", "ADDITIO", "ANDROID", parameters);

                                    // A 401 with code 0 does not show a dialog: message stays
                                    // null. Instead the current user is logged out and a signup is
                                    // started with the same Google account. fail is still run
                                    // afterwards by onPostExecute.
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
                                // Unlisted 403 codes, including -1 from an unreadable body, show
                                // the generic server error.
                                default:
                                    message = context.getResources().getString(R.string.error_server);
                                    break;
                            }
                            break;
                        // Any HTTP status other than 400, 401 or 403 shows the unauthorized login
                        // message.
                        default:
                            message = context.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED);
                            break;
                    }

                    // message is null only in the 401/code 0 branch, where a signup is started
                    // instead of a warning.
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
                // A null or empty exception message falls back to the generic server error text.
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

                // getLastSyncUserEmail must not return null here. With an empty email only the
                // guid is shown, giving "<message>\n\n<label>: <guid>". Otherwise it gives
                // "<message>\n\n<label>: <email> / <guid>".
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
        // The task is started, then shut down unless it already reports being shut down.
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Same flow as the Google login, but it uses the Microsoft id token, the "1" suffix, and the
     * result's unique id as the external id.
     */
    private void loginSocialAccountMicrosoftTask(final DialogFragment dialogFragment, final AuthenticationResult msAccount, final Runnable success, final Runnable fail) {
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

                    // Same guard as the Google login: a different user than the last synced one
                    // blocks the login, and nothing is stored.
                    if (lastSyncUserGuid != null && !lastSyncUserGuid.isEmpty() && !lastSyncUserGuid.equals(currentSyncUserGuid)) {
                        mLastUserSyncError = true;
                    } else {

                        mLoginManager.updateUserPrefsWithData(userSynchronized);

                        // The same id token serves as the account password and as the base of the
                        // composite token.
                        String idToken = msAccount.getIdToken();
                        String acccountType = FlavorsHelper.flavorIsAdditio()
                                ? "com.melsavik.additio"
                                : "com.melsavik.additio.catalyst";

                        final Account account = new Account(userSynchronized.getEmail(), acccountType);

                        AccountManager accountManager = mLoginManager.getAccountManager();

                        // When the account already exists this returns false, and the license data
                        // and social token are left unchanged.
                        if (accountManager.addAccountExplicitly(account, idToken, null)) {
                            // The Microsoft suffix is "1". For example, "abc" is stored as "abc1".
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
                    // The analytics event is only sent when a success callback was given.
                    if (success != null) {
                        success.run();
                        CountlyManager.getInstance().trackEvent("signin_microsoft");
                    }

                    // The target fragment must be set; it gets RESULT_OK before the conditional
                    // dismiss.
                    mDialogFragment.getTargetFragment().onActivityResult(mDialogFragment.getTargetRequestCode(), Activity.RESULT_OK, null);

                    // Dismiss only while added and resumed; clearing the field blocks a second
                    // dismiss.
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
                                    // A 401 with code 0 logs out and starts a Microsoft signup
                                    // without showing a dialog. Unlike the Google path, no log
                                    // notification is sent first. fail still runs afterwards.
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

                // getLastSyncUserEmail must not return null; an empty email shows only the guid.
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

    /**
     * Links a Google account to the user who is already logged in. It writes into the existing
     * account rather than creating one, and never closes the dialog or notifies a target fragment.
     */
    private void linkSocialAccountGoogleTask(final DialogFragment dialogFragment, final GoogleSignInAccount gAccount, final Runnable success, final Runnable fail) {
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
                    // The server links the account first. Only after that succeeds is the returned
                    // entry appended to the locally stored list and saved back.
                    socialAccount = mSynchronization.linkUserSocialAccount(SocialAccount.createWithGoogle(gAccount));
                    // The list returned here must accept add, since the new entry is appended in
                    // place before being saved.
                    List<SocialAccount> socialAccountList = loginManager.getCurrentUserSocialAccount();
                    socialAccountList.add(socialAccount);
                    loginManager.setCurrentUserSocialAccount(socialAccountList);

                    String idToken = gAccount.getIdToken();
                    // Same "0" suffix as the Google login, so a linked Google account is stored
                    // the same way as a Google login.
                    String compositeToken = idToken + "0";

                    // The social token and external id of the current account are overwritten,
                    // replacing values from an earlier login or link.
                    Account account = loginManager.getAccount();
                    AccountManager accountManager = loginManager.getAccountManager();
                    accountManager.setUserData(account, "loginSocialAccountIdToken", compositeToken);
                    // The external id comes from the server's response, not from gAccount as in
                    // the login path.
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
                    // Success only runs the callback; the dialog stays open and no result is sent
                    // to a target fragment.
                    if (success != null) {
                        success.run();
                    }
                }
            }
            private void manageRetrofitErrors(RetrofitError retrofitError) {
                String message = null;
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
                // Network failures show the generic server error, as in the login tasks.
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
                    // Only the HTTP status picks the message here. 400 maps to the link error
                    // text; any other status shows the error's own localized message.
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
        // The task is started, then shut down unless it already reports being shut down.
        loginSocialAccountGoogleTask.execute();
        if (!loginSocialAccountGoogleTask.isShutdown()) {
            loginSocialAccountGoogleTask.shutdown();
        }
    }


}
