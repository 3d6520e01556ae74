package com.melsavik.domain;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import com.melsavik.additio.CustomFragmentActivity;
import com.melsavik.additio.LoginActivity;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.User;
import com.melsavik.synchronization.RestError;
import com.melsavik.synchronization.SubscriptionUser;
import com.melsavik.synchronization.Synchronization;
import com.melsavik.synchronization.SynchronizationForgotPassword;
import com.melsavik.synchronization.SynchronizationManager;

import java.io.Serializable;
import java.util.Date;

import retrofit.RetrofitError;

public class LoginAndLicenseManager implements Serializable {

    private Context mContext;
    // true while a subscription confirmation is being sent to the server
    private boolean mConfirmingUserSubscriptionRightNow = false;

    private void checkLicenseTask(final Activity activityParam, final DialogFragment dialogFragment, final Runnable success) {

        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity context = (CustomFragmentActivity) activityParam;
            private final LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;

            @Override
            public void onPreExecute() {
                context.onTaskStarted();

                // Resends a subscription confirmation left pending by an earlier failed or
                // interrupted attempt. It is skipped while another confirmation is in flight, so
                // the same purchase is not sent twice at once.
                if (loginManager.getIsPendingNotifySubscriptionToServer() && !loginManager.mConfirmingUserSubscriptionRightNow) {
                    // With no dialog there is no activity to run the confirmation on, so the
                    // pending data stays stored for a later check.
                    if (dialogFragment != null) {
                        final double pendingUserIsSubscribedAmount = loginManager.getPendingUserIsSubscribedAmount();
                        final String pendingUserIsSubscribedCurrency = loginManager.getPendingUserIsSubscribedCurrency();
                        final Date pendingUserIsSubscribedDate = loginManager.getPendingUserIsSubscribedDate();
                        final String pendingUserIsSubscribedTransactionId = loginManager.getPendingUserIsSubscribedTransactionId();
                        final int pendingUserIsSubscribedSubscriptionPlan = loginManager.getPendingUserIsSubscribedSubscriptionPlan();
                        final String pendingUserIsSubscribedSubscriptionToken = loginManager.getPendingUserIsSubscribedSubscriptionToken();
                        final String pendingUserIsSubscribedPlatformProductId = loginManager.getPendingUserIsSubscribedPlatformProductId();
                        // This uses the dialog's own activity, not activityParam. Success and
                        // failure callbacks are null, so the result shows only through the stored
                        // pending state and the dialogs inside confirmUserSubscription.
                        confirmUserSubscription((CustomFragmentActivity) dialogFragment.getActivity(), pendingUserIsSubscribedAmount, pendingUserIsSubscribedCurrency, pendingUserIsSubscribedDate, pendingUserIsSubscribedTransactionId, pendingUserIsSubscribedSubscriptionPlan, pendingUserIsSubscribedSubscriptionToken, pendingUserIsSubscribedPlatformProductId, null, null);
                    }
                }
            }

            @Override
            public void doInBackground() {
                try {
                    // All UI work for this task happens in this runnable, posted to the main
                    // looper, because onPostExecute below is empty. onTaskFinished is reached only
                    // if the license check runs this runnable.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    context.onTaskFinished();
                                    // The error fields are read here on the main thread. The
                                    // exception callback has to record them before the license
                                    // check runs the completion runnable, or the outcome is taken
                                    // as a success.
                                    if (mRetrofitError != null) {
                                        manageRetrofitErrors(mRetrofitError);
                                    } else if (mException != null) {
                                        manageExceptions(mException);
                                    } else {
                                        if (dialogFragment != null) {
                                            if (loginManager.userIsLogged()) {
                                                ((MainActivity) context).loadMenu();
                                                // Request code 103 reports a successful license
                                                // refresh back to the dialog.
                                                dialogFragment.onActivityResult(103, Activity.RESULT_OK, null);
                                            }
                                        }
                                    }
                                    // success runs after any outcome, including after an error
                                    // dialog or a redirect to login.
                                    if (success != null)
                                        success.run();
                                }
                            };
                            new Handler(Looper.getMainLooper()).post(runnable);
                        }
                    };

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
                    // Errors raised inside the check reach the fields through exceptionCallback.
                    // Errors thrown straight out of this call are caught below.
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
                    // This stays -1 when the body can't be parsed as a RestError, so the 403
                    // branch then takes the generic path.
                    int errorCode = -1;
                    try {
                        restError = (RestError) e.getBodyAs(RestError.class);
                        errorCode = restError.getCode();
                    } catch (Exception exc) {
                    }
                    // For an HTTP kind error a response is present, so getStatus() can be read.
                    switch (e.getResponse().getStatus()) {
                        case 400:
                            warningMessage = e.getLocalizedMessage();
                            break;
                        case 401:
                            // On 401 the session is dropped and periodic license checking stops. A
                            // purchased premium keeps the user in the app on the group list.
                            // Otherwise the login screen replaces this activity.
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
                            // Error code 3 forces logout and the login screen, even when premium
                            // was purchased.
                            if (errorCode == 3) {
                                getInstance().logoutCurrentUser();
                                ((AppCommons) context.getApplicationContext()).stopLoginManagerCheckLicense(context);
                                Intent intent = new Intent(context, LoginActivity.class);
                                context.startActivity(intent);
                                context.finish();
                            } else {
                                context.getResources().getString(R.string.error_server);
                                warningMessage = "";
                            }
                            break;
                        default:
                            warningMessage = context.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED);
                            break;
                    }
                    // A null message means the branch already handled the error, for example by
                    // navigating away, so no dialog is shown.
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

                // Falls back to the generic server error when the exception carries no usable
                // text.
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

    /**
     * Sends a purchase to the server and updates the stored user and account data from the reply.
     * The purchase is written to storage before the request. It stays there until the server
     * accepts it or answers 400 with code 9, so checkLicenseTask can retry it.
     */
    private void confirmUserSubscription(final CustomFragmentActivity activityParam, final double amount, final String currency, final Date date, final String transactionId, final int subscriptionPlan, final String token, final String platformProductId, final Runnable success, final Runnable fail) {

        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final CustomFragmentActivity context = activityParam;
            private final LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
            private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;

            @Override
            public void onPreExecute() {
                // The flag and data are stored before the request, so a crash or failure part way
                // through still leaves the purchase recorded for a retry.
                loginManager.setIsPendingNotifySubscriptionToServer(true);
                loginManager.savePendingUserIsSubscribedData(amount, currency, transactionId, date, subscriptionPlan, token, platformProductId);
                // This blocks the retry in checkLicenseTask while this request runs. It is cleared
                // in onPostExecute whatever the outcome.
                loginManager.mConfirmingUserSubscriptionRightNow = true;
                context.onTaskStarted();
            }

            @Override
            public void doInBackground() {

                // Sent as an empty string when the installed version can't be read.
                String appVersion = "";
                try {
                    //check version of installed app
                    try {
                        // This reads through the manager's own mContext, not the activity this
                        // task runs on.
                        PackageManager manager = mContext.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(
                                mContext.getPackageName(), 0);
                        appVersion = info.versionName;
                    } catch (Exception e) {
                        //unknown
                    }

                    User serverResponse = mSynchronization.subscribeUser(new SubscriptionUser(2, amount, currency, date, transactionId, "", subscriptionPlan, token, platformProductId, appVersion));
                    // User prefs are updated before the account data. An exception in between
                    // leaves the prefs updated and the account unchanged.
                    loginManager.updateUserPrefsWithData(serverResponse);

                    Account CurrentAccount = loginManager.getAccount();
                    // Only the number of subscriptions is stored, not the list itself.
                    loginManager.setAccountUserData(CurrentAccount, serverResponse.getLicensePlan(), serverResponse.getLicenseEndDate(), serverResponse.getSubscriptions().size(), serverResponse.getDefaultPremiumPlan(), serverResponse.getDefaultFreePlan(), serverResponse.getCustomer(), serverResponse.getStatistics(), String.valueOf(serverResponse.getMaxS3Space()), serverResponse.getPartnerId());

                } catch (RetrofitError e) {
                    mRetrofitError = e;
                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
                if (mRetrofitError == null && mException == null) {
                    // Only a full success clears the pending purchase. Every other failure keeps
                    // it for a later retry.
                    loginManager.setIsPendingNotifySubscriptionToServer(false);
                    loginManager.removePendingUserIsSubscribedData();

                    if (success != null)
                        success.run();
                } else {
                    if (mRetrofitError != null) {
                        // fail runs before any warning dialog.
                        if (fail != null)
                            fail.run();
                        if (mRetrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                            CustomAlertDialog cvw2 = new CustomAlertDialog(context, null);
                            cvw2.showWarningDialog(context.getResources().getString(R.string.alert), context.getResources().getString(R.string.error_server));
                        } else if (mRetrofitError.getKind() == RetrofitError.Kind.HTTP) {
                            RestError restError = getRestError(mRetrofitError);
                            switch (mRetrofitError.getResponse().getStatus()) {
                                case 400:
                                    // A 400 with code 9 also drops the pending purchase, so it is
                                    // not sent again. Other 400s and statuses keep it.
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
                // Reset on every path, so a later license check can retry a purchase that is still
                // pending.
                loginManager.mConfirmingUserSubscriptionRightNow = false;
                context.onTaskFinished();
                // loadMenu is skipped when the activity is finishing. Any failure, including the
                // cast when the activity is not a MainActivity, is ignored.
                try {
                    if (!context.isFinishing()) {
                        ((MainActivity) context).loadMenu();
                    }
                } catch (Exception ex) {
                }
            }

            // Returns null when the error body can't be parsed as a RestError.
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

    // receives the errors raised while checking the license of the current user
    public interface LoginSocialAccountExceptionCallback {
        /**
         * Receives any non-Retrofit exception raised during the license check.
         */
        void manageException(Exception e);

        /**
         * Receives network, HTTP or conversion failures from the license check.
         */
        void manageRetrofitException(RetrofitError e);
    }

    /**
     * Asks the server to start a password reset for mail. On success the returned name and surname
     * are kept in prefs.
     */
    private void restorePasswordTask(final DialogFragment dialogFragment, final String mail) {

        AdditioAsyncTask task = new AdditioAsyncTask() {

            // The dialog must already be attached to a CustomFragmentActivity when the task is
            // created.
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
                    // Each value is committed on its own, so a failure after the first leaves the
                    // name updated and the surname not.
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
                    // Request code 102 tells the dialog the reset request succeeded.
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
                    switch (e.getResponse().getStatus()) {
                        case 400:
                            if (restError != null) {
                                // Codes 7 and 8 get dedicated messages. Any other code, or an
                                // unparsable body, shows the raw error text.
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
                            // Here 403 is reported as an unknown user.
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

    /**
     * Extends the trial of the current user. complete runs only on success, and only when a dialog
     * is given and the user is still logged in afterwards.
     */
    private void extendsTrialTask(final DialogFragment dialogFragment, final Runnable complete) {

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
                    if (dialogFragment != null) {
                        // If the user is no longer logged in, the dialog gets no result and
                        // complete is not run.
                        if (loginManager.userIsLogged()) {
                            ((MainActivity) context).loadMenu();
                            // Same request code as the license refresh, so the dialog handles both
                            // the same way.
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
                    switch (e.getResponse().getStatus()) {
                        case 400:
                            warningMessage = e.getLocalizedMessage();
                            break;
                        case 401:
                            // Same handling as in checkLicenseTask: 401 logs out and stops license
                            // checking. The user then stays on the group list when premium was
                            // purchased, and goes to login otherwise.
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
                            // Error code 3 sends the user to login whatever was purchased.
                            if (errorCode == 3) {
                                getInstance().logoutCurrentUser();
                                ((AppCommons) context.getApplicationContext()).stopLoginManagerCheckLicense(context);
                                Intent intent = new Intent(context, LoginActivity.class);
                                context.startActivity(intent);
                                context.finish();
                            } else {
                                context.getResources().getString(R.string.error_server);
                                warningMessage = "";
                            }
                            break;
                        default:
                            warningMessage = context.getResources().getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED);
                            break;
                    }
                    // A null message means navigation already happened, so no dialog is shown.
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

                // Falls back to the generic server error when the exception has no message.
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

}
