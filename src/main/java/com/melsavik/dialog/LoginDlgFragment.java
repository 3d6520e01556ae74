/*
 * Runs the login dialog: email and password sign-in, plus Google and Microsoft sign-in when
 * FlavorsHelper.flavorIsAdditio() holds, while flavorIsCatalyst hides the social row. Before a
 * login starts, connectivity is checked and the keyboard is hidden. Credentials then go to
 * LoginAndLicenseManager together with this fragment, so the manager can report back. Google
 * sign-in starts an activity under code 138 and finishes in onActivityResult. Microsoft sign-in
 * acquires a token through the shared PublicClientApplication and reports through an
 * AuthenticationCallback. Each social button is disabled while its flow runs, and
 * LoginAndLicenseManager.IS_BUSY is raised around the manager's social login and lowered in its
 * callbacks.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.SocialAccountManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.FlavorsHelper;
import com.melsavik.helper.Helper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.MsalClientException;
import com.microsoft.identity.client.MsalException;
import com.microsoft.identity.client.MsalUtils;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.User;

import java.util.List;

public class LoginDlgFragment extends CustomDialogFragment {
    /**
     * Log tag for failed Google sign-in results.
     */
    private static final String TAG_LOGIN_GOOGLE = "TAG_LOGIN_GOOGLE";
    /**
     * Scope requested when acquiring the Microsoft token interactively.
     */
    private static final String[] SCOPES = {"User.Read"};

    public static LoginDlgFragment newInstance() {
        return new LoginDlgFragment();
    }

    /**
     * Passed to CustomAlertDialog and to the manager's login calls as the fragment that owns the
     * result.
     */
    private DialogFragment self = this;

    // ATTRIBUTES
    private Activity context;
    private LoginAndLicenseManager loginManager;
    /**
     * Kept so initializeViews can look up views and onResume can request focus; null until
     * onCreateView.
     */
    private View rootView;

    // VIEWS
    private EditText editEmail;
    private EditText editPassword;

    /**
     * Filled in by ButterKnife.bind in onCreateView through LoginDlgFragment_ViewBinding; null
     * before that and after unbind.
     */
    @BindView(R.id.btn_login_google)
    View btnLoginGoogle;

    @BindView(R.id.btn_login_microsoft)
    View btnLoginMicrosoft;

    @BindView(R.id.ll_social_logins)
    LinearLayout llSocialLogins;

    // EVENT METHODS

    //Activity Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title through the style as well as through requestFeature in onCreateDialog, with the
        // LoginDefaultDialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoginDefaultDialog);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("LoginDlgFragment");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 138 is the Google sign-in request code from loginWithGoogle. The button is
            // re-enabled first, so it works again whatever the outcome. Results with any other
            // code, such as 31 from password recovery, take no action here.
            case 138:

                // The Task returned from this call is always completed, no need to attach a listener.
                btnLoginGoogle.setEnabled(true);
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInGoogleResult(task);

                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The keyboard starts hidden, and the window resizes when it appears, keeping the form on
        // screen.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing these two flags lets the EditTexts take focus and bring up the soft keyboard
        // inside the dialog.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dlgfragment_login, container, false);
        context = getActivity();

        loginManager = LoginAndLicenseManager.getInstance();

        // Binding must follow inflation and come before initializeViews, which attaches listeners
        // to the bound social buttons; reversing them leaves those fields null.
        ButterKnife.bind(this, rootView);

        initializeViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setLoginDialogDimensions();
        if (rootView != null) {
            // Focus goes to the root view rather than a field, matching SOFT_INPUT_STATE_HIDDEN.
            rootView.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLoginDialogDimensions();
    }

    // PRIVATE METHODS
    private void initializeViews() {
        // The two fields are plain EditTexts, so the font is loaded from assets and applied by
        // hand.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/inter_regular.ttf");

        editEmail = (EditText) rootView.findViewById(R.id.et_email);
        editEmail.setTypeface(tf, Typeface.NORMAL);

        editPassword = (EditText) rootView.findViewById(R.id.et_password);
        editPassword.setTypeface(tf, Typeface.NORMAL);

        TypefaceTextView txtClose = (TypefaceTextView) rootView.findViewById(R.id.txt_close);
        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(context, getDialog());
                dismiss();
            }
        });

        Button btnLogin = (Button) rootView.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // If either field is empty a warning is shown; otherwise connectivity is checked
                // before login() is called.
                if (editEmail.getText().toString().isEmpty() || editPassword.getText().toString().isEmpty())
                {
                    new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.login_requiredFields));
                }
                else
                {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (Helper.verifyInternetConnection(connectivityManager))
                        login();
                    else
                        new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.noInternetConnection));
                }
            }
        });

        TypefaceTextView txtSignup = (TypefaceTextView) rootView.findViewById(R.id.txt_signup);
        // Underlines the sign-up link by adding the flag to the existing paint flags, so the other
        // flags are kept.
        txtSignup.setPaintFlags(txtSignup.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtSignup.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogFragment registerCloudDlgFragment = RegisterCloudDlgFragment.newInstance();
                // The registration dialog takes this dialog's own target with code 99. Its result
                // therefore reaches the fragment that opened this login, such as
                // InviteSubscriptionDlgFragment, and this dialog is dismissed right after.
                registerCloudDlgFragment.setTargetFragment(self.getTargetFragment(), 99);
                registerCloudDlgFragment.setShowsDialog(true);
                registerCloudDlgFragment.show(getFragmentManager(), "cloudRegisterDlgFragment");
                dismiss();
            }
        });

        TypefaceTextView txtRecoverPassword = (TypefaceTextView) rootView.findViewById(R.id.txt_recover_password);
        txtRecoverPassword.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogFragment recoverPasswordDlgFragment = RecoverPasswordDlgFragment.newInstance();
                // Password recovery opens on top with this fragment as target under code 31, and
                // this dialog stays open beneath it.
                recoverPasswordDlgFragment.setTargetFragment(self, 31);
                recoverPasswordDlgFragment.setShowsDialog(true);
                recoverPasswordDlgFragment.show(getFragmentManager(), "RecoverPasswordDlgFragment");
            }
        });
        txtRecoverPassword.setPaintFlags(txtRecoverPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Social-button listeners are attached only in this branch; the flavorIsCatalyst branch
        // hides the whole social row.
        if (FlavorsHelper.flavorIsAdditio()) {
            btnLoginGoogle.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (Helper.verifyInternetConnection(connectivityManager)) {
                        // Disabled to block a second tap while sign-in runs; onActivityResult
                        // re-enables it for code 138.
                        btnLoginGoogle.setEnabled(false);
                        loginWithGoogle();
                    } else
                        new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.noInternetConnection));
                }
            });

            btnLoginMicrosoft.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (Helper.verifyInternetConnection(connectivityManager)) {
                        // Re-enabled by every AuthenticationCallback method, or straight away when
                        // no browser package is found.
                        btnLoginMicrosoft.setEnabled(false);
                        loginWithMicrosoft();
                    } else
                        new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.noInternetConnection));
                }
            });

        } else if (FlavorsHelper.flavorIsCatalyst()) {
            llSocialLogins.setVisibility(View.GONE);
        }
    }

    private void login() {
        DialogHelper.hideDialogKeyboard(context, getDialog());
        // The email is trimmed and written back to the field before use; the password is sent
        // exactly as typed.
        editEmail.setText(editEmail.getText().toString().trim());
        loginManager.loginUserWithEmail(self, editEmail.getText().toString(), editPassword.getText().toString());
    }

    private void loginWithGoogle() {
        DialogHelper.hideDialogKeyboard(context, getDialog());

        if (checkPlayServices()) {
            GoogleSignInClient client = SocialAccountManager.getInstance().getGoogleSignInClient();

            // Signing out any cached Google account first makes the sign-in intent offer the
            // account choice again instead of reusing the last account.
            client.signOut();

            startActivityForResult(
                    client.getSignInIntent(),
                    138);
        } else {
            new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, such as missing, outdated or disabled services, counts as
        // unavailable.
        return result == ConnectionResult.SUCCESS;
    }

    private void loginWithMicrosoft() {
        DialogHelper.hideDialogKeyboard(context, getDialog());

        // Clears cached Microsoft users, but only when this dialog is not showing.
        doSignOutMicrosoft();

        // Prefers a browser package with custom-tab support and falls back to any browser package.
        // If both lookups return null, the button is re-enabled, an error is shown and no token is
        // requested.
        String chromePackage = MsalUtils.getChromePackageWithCustomTabSupport(context.getApplicationContext());

        if (chromePackage == null) {
            chromePackage = MsalUtils.getChromePackage(context.getApplicationContext());
        }

        if (chromePackage == null) {
            btnLoginMicrosoft.setEnabled(true);
            new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
        } else {
            /**
             * Acquire token interactively.
             */
            AuthenticationCallback authInteractiveCallback = getAuthInteractiveCallback();

            // Interactive token request for SCOPES from the host activity; the outcome arrives in
            // the callback from getAuthInteractiveCallback.
            SocialAccountManager.getInstance().getPublicClientApplication().acquireToken(getActivity(), SCOPES, authInteractiveCallback);
        }
    }

    private void handleSignInGoogleResult(final Task<GoogleSignInAccount> completedTask) {
        try {

            // getResult throws ApiException when sign-in failed. The catch below only logs the
            // status code and leaves IS_BUSY untouched.
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (account != null) {
                // IS_BUSY is raised before the manager call and lowered by whichever of the two
                // callbacks the manager runs.
                LoginAndLicenseManager.IS_BUSY = true;
                loginManager.loginUserWithGoogle(self, account, new Runnable() {
                    @Override
                    public void run() {
                        LoginAndLicenseManager.IS_BUSY = false;
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        LoginAndLicenseManager.IS_BUSY = false;
                    }
                });
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG_LOGIN_GOOGLE, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    private void handleSignInMicrosoftResult(final AuthenticationResult authResult) {

        // A null result starts no login and just lowers IS_BUSY.
        if (authResult != null) {
            LoginAndLicenseManager.IS_BUSY = true;
            loginManager.loginUserWithMicrosoft(self, authResult, new Runnable() {
                @Override
                public void run() {
                    LoginAndLicenseManager.IS_BUSY = false;
                }
            }, new Runnable() {
                @Override
                public void run() {
                    LoginAndLicenseManager.IS_BUSY = false;
                }
            });
        } else {
            LoginAndLicenseManager.IS_BUSY = false;
        }
    }


    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {

                /* Successfully got a token */
                btnLoginMicrosoft.setEnabled(true);
                handleSignInMicrosoftResult(authenticationResult);
            }

            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                btnLoginMicrosoft.setEnabled(true);

                CustomAlertDialog alertDialog = new CustomAlertDialog(self, null);

                // The error codes chrome_not_installed and io_error get the browser-specific
                // message; any other code gets the generic social-login error.
                if (exception.getErrorCode().equals("chrome_not_installed") || exception.getErrorCode().equals("io_error")) {
                    alertDialog.showMessageDialog(context.getResources().getString(R.string.socialLogin_disabledChromeError));
                } else {
                    alertDialog.showMessageDialog(context.getResources().getString(R.string.socialLogin_error));
                }

                LoginAndLicenseManager.IS_BUSY = false;
            }

            @Override
            public void onCancel() {
                /* User canceled the authentication */
                btnLoginMicrosoft.setEnabled(true);
                // Cancel, like error, re-enables the button and lowers IS_BUSY, so another attempt
                // can start.
                LoginAndLicenseManager.IS_BUSY = false;
            }
        };
    }

    private void doSignOutMicrosoft() {
        // Clears accounts only when there is no dialog, or it is not visible; called from a
        // showing dialog's Microsoft button, it does nothing.
        if(self == null || self.getDialog() == null || !self.getDialog().isShowing()) {
            PublicClientApplication publicClientApplication = SocialAccountManager.getInstance().getPublicClientApplication();

            try {
                List<User> userList = publicClientApplication.getUsers();

                if (userList != null) {
                    // Whether there is one user or several, each cached user is removed. A
                    // MsalClientException or IndexOutOfBoundsException is printed and stops any
                    // further removals.
                    if (userList.size() == 1) {
                        publicClientApplication.remove(userList.get(0));
                    } else {
                        for (int i = 0; i < userList.size(); i++)
                            publicClientApplication.remove(userList.get(i));
                    }
                }
            } catch (MsalClientException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
