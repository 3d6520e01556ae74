/*
 * Shows a title-less dialog with a transparent background that offers Close, Register and Login.
 * Register and Login open RegisterCloudDlgFragment or LoginDlgFragment with this fragment as
 * target, so their results come back through onActivityResult. A successful registration (code 99)
 * refreshes the main menu and any settings screen, then dismisses. A successful login (code 74)
 * restarts the license check and runs validateUserLicense. That method stops the check again, asks
 * the manager to verify the current user's license off the UI thread, and posts the outcome to the
 * main looper. context is set in onCreateView and must exist before the result handlers use it.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.melsavik.additio.CustomFragmentActivity;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.additio.SettingsFragment;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import retrofit.RetrofitError;

public class InviteSubscriptionDlgFragment extends CustomDialogFragment {
    /**
     * Lets the anonymous classes below reach this fragment, for example self.getActivity(),
     * without qualifying the outer class.
     */
    private InviteSubscriptionDlgFragment self = this;

    public static InviteSubscriptionDlgFragment newInstance()
    {
        return new InviteSubscriptionDlgFragment();
    }

    //ATTRIBUTES
    private Context context;
    /**
     * Taken from the manager's shared instance in onCreateView; validateUserLicense returns early
     * while it is still null.
     */
    private LoginAndLicenseManager loginAndLicenseManager;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme for STYLE_NORMAL; the title bar is removed on the window
        // in onCreateView instead.
        setStyle(DialogFragment.STYLE_NORMAL, 0);


        if(!Constants.DEVELOPMENT_MODE){
            // The crash-log breadcrumb is written only when DEVELOPMENT_MODE is false.
            FirebaseCrashlytics.getInstance().log("InviteSubscriptionDlgFragment");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // requestFeature has to run before the dialog's content view is set, which is why it comes
        // first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Touches outside the dialog do not close it; the buttons or a finished register or login
        // flow do.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final View rootView = inflater.inflate(R.layout.dlgfragment_invite_subscription, container, false);
        // Keeps the application context, not the activity; it is later cast to AppCommons to start
        // and stop the license check.
        context = getActivity().getApplicationContext();

        loginAndLicenseManager = LoginAndLicenseManager.getInstance();

        TypefaceTextView txtClose = (TypefaceTextView) rootView.findViewById(R.id.txt_close);
        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS)
        {
            @Override
            public void onDebouncedClick(View v)
            {
                dismiss();
            }
        });

        TypefaceTextView txtRegister = (TypefaceTextView) rootView.findViewById(R.id.txt_register);
        txtRegister.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS)
        {
            @Override
            public void onDebouncedClick(View v)
            {
                DialogFragment registerCloudDlgFragment = RegisterCloudDlgFragment.newInstance();
                // Request code 99 is the one onActivityResult matches for registration.
                // LoginDlgFragment's sign-up link reuses this target and code, so its registration
                // result also lands here.
                registerCloudDlgFragment.setTargetFragment(InviteSubscriptionDlgFragment.this, 99);
                registerCloudDlgFragment.setShowsDialog(true);
                registerCloudDlgFragment.show(getFragmentManager(), "cloudRegisterDlgFragment");
            }
        });

        TypefaceTextView txtLogin = (TypefaceTextView) rootView.findViewById(R.id.txt_login);
        txtLogin.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS)
        {
            @Override
            public void onDebouncedClick(View v)
            {
                DialogFragment loginDlgFragment = LoginDlgFragment.newInstance();
                // Request code 74 sends the login result to the license-validation branch of
                // onActivityResult.
                loginDlgFragment.setTargetFragment(InviteSubscriptionDlgFragment.this, 74);
                loginDlgFragment.setShowsDialog(true);
                loginDlgFragment.show(getFragmentManager(), "LoginDlgFragment");
            }
        });

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume and again on configuration change, so the dialog is re-sized after
        // rotation.
        setSubscriptionDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setSubscriptionDialogDimensions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // After an OK login the check is started and then validateUserLicense stops it again
            // for its own request; its result runnable restarts it.
            case 74:

                if (resultCode == Activity.RESULT_OK)
                {
                    ((AppCommons)context.getApplicationContext()).startLoginManagerCheckLicense();
                    // The fragment manager is captured now, so the result runnable can later show
                    // the expired-license dialog through it.
                    validateUserLicense(self.getFragmentManager());
                }

                break;

            case 99:

                if (resultCode == Activity.RESULT_OK)
                {
                    refreshMenuAndSettings();
                    dismiss();
                }

                break;

            // Unlike 99, a 128 result refreshes the menu and settings whatever its result code,
            // but dismisses only on RESULT_OK.
            case 128:

                refreshMenuAndSettings();
                if (resultCode == Activity.RESULT_OK)
                {
                    dismiss();
                }
        }
    }

    /**
     * Casts the host activity to MainActivity, so this dialog must be shown from it. Settings are
     * reloaded only if a fragment tagged TAG_SETTINGS is attached.
     */
    private void refreshMenuAndSettings()
    {
        ((MainActivity) getActivity()).loadMenu();

        SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag(Constants.TAG_SETTINGS);

        if (settingsFragment != null)
            settingsFragment.reload();
    }

    private void validateUserLicense(final FragmentManager fragmentManager)
    {
        // Does nothing when there is no manager or no logged-in user.
        if (loginAndLicenseManager == null || !loginAndLicenseManager.userIsLogged())
            return;


        ((AppCommons)context.getApplicationContext()).stopLoginManagerCheckLicense(getActivity());
        // onPreExecute retries the subscription notification, and doInBackground starts the
        // license check with a callback that moves to the main thread before touching any UI.
        AdditioAsyncTask loginAsyncTask = new AdditioAsyncTask() {

            @Override
            public void onPreExecute() {
                // The cast requires the host activity to be a CustomFragmentActivity.
                loginAndLicenseManager.retryNotifyToServerUserIsSubscribed((CustomFragmentActivity) self.getActivity());
            }

            @Override
            public void doInBackground() {
                Runnable userLicenseCheckCallback;
                Runnable retryNetworkErrorCallback;

                try{

                    userLicenseCheckCallback = new Runnable() {
                        @Override
                        public void run() {

                            // Every outcome first restarts the periodic license check that was
                            // stopped before the request.
                            Runnable resultRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    ((AppCommons)context.getApplicationContext()).startLoginManagerCheckLicense();

                                    // Outcomes are checked in order: an invalid license shows the
                                    // expired dialog, but only while the app is in the foreground.
                                    // Otherwise a forced password change shows the reset dialog,
                                    // and only then does the dialog refresh and close. For
                                    // example, a valid license with force-change set leaves this
                                    // dialog open under the reset dialog.
                                    if (!loginAndLicenseManager.checkIfCurrentLicenseIsValid())
                                    {
                                        if (AppCommons.isInForeground())
                                            loginAndLicenseManager.showExpiredLicense(fragmentManager, false);
                                    }
                                    else if(loginAndLicenseManager.getCurrentForceChangePassword())
                                        loginAndLicenseManager.showResetPassword(self, getFragmentManager());
                                    else {
                                        refreshMenuAndSettings();
                                        dismiss();
                                    }
                                }
                            };
                            // Posted to the main looper because the runnable shows dialogs and
                            // dismisses this fragment, which must happen on the UI thread.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(resultRunnable);
                        }
                    };

                    // No retry callback is given for network errors.
                    retryNetworkErrorCallback = null;

                    loginAndLicenseManager.checkUserLicenseForCurrentUser(userLicenseCheckCallback, retryNetworkErrorCallback);

                } catch (RetrofitError retrofitError) {
                    // Errors are only printed and no result runnable is posted, so the dialog
                    // stays as it is.
                    retrofitError.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onPostExecute() {

            }
        };

        loginAsyncTask.execute();
        if(!loginAsyncTask.isShutdown())
            loginAsyncTask.shutdown();
    }
}
