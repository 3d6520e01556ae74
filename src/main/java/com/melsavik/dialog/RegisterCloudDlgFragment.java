/*
 * Shows a registration dialog where a user creates a cloud account from name, surname, email and
 * password, optionally with a validated subscription coupon, or signs up with a Google or
 * Microsoft account instead. onCreateView binds the views, and initializeViews then wires every
 * button. Each network action first checks connectivity through Helper.verifyInternetConnection
 * and shows an alert instead when offline. The form path runs register, which walks a fixed chain
 * of checks and hands the data and any coupon key to LoginAndLicenseManager.signupUser. Google
 * sign-in leaves through startActivityForResult and returns in onActivityResult, Microsoft sign-in
 * returns through an MSAL AuthenticationCallback, and both set and clear the static
 * LoginAndLicenseManager.IS_BUSY flag around their login calls.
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
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.melsavik.synchronization.SubscriptionCoupon;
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

public class RegisterCloudDlgFragment extends CustomDialogFragment {

    /**
     * Log tag used only when the Google sign-in result carries an ApiException.
     */
    private final static String TAG_LOGIN_GOOGLE = "TAG_LOGIN_GOOGLE";

    /**
     * Permission scopes passed to the MSAL acquireToken call when signing up with Microsoft.
     */
    private final static String[] SCOPES = {"User.Read"};

    private CheckBox checkBox;
    private EditText editEmail, editPassword, editRepeatPassword, editName, editSurname;
    private TypefaceTextView txtLogin;

    /**
     * These three ButterKnife-bound views are filled by ButterKnife.bind in onCreateView and must
     * be bound before initializeViews attaches listeners to them or hides them.
     */
    @BindView(R.id.btn_login_google)
    View btnLoginGoogle;
    @BindView(R.id.btn_login_microsoft)
    View btnLoginMicrosoft;
    @BindView(R.id.ll_social_registers)
    LinearLayout llSocialRegisters;

    /**
     * Host activity, assigned in onCreateView; later lifecycle callbacks and listeners use it for
     * assets, system services and resources.
     */
    private Activity context;
    private LoginAndLicenseManager loginManager;
    private View rootView;

    /**
     * Coupon accepted by the server; it stays null until validateCouponWithKey succeeds, and
     * register sends its key, or null, with the signup.
     */
    private SubscriptionCoupon coupon = null;

    private TypefaceTextView tvCouponName, tvCouponDesc;
    private TextView tvCouponTitle;
    private EditText etCoupon;
    private Button btnValidateCoupon;
    private LinearLayout llCouponView, llCoupon;

    /**
     * Lets anonymous listeners and callbacks pass this fragment where their own this would be the
     * listener object.
     */
    private final RegisterCloudDlgFragment self = this;

    public static RegisterCloudDlgFragment newInstance() {
        return new RegisterCloudDlgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the RegisterDialog theme with no title bar; setStyle only takes effect when it
        // is called before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.RegisterDialog);
        // The breadcrumb is recorded in Crashlytics only outside development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("RegisterCloudDlgFragment");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleSignIn.getLastSignedInAccount(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The keyboard stays closed when the dialog opens, and the window resizes when the
        // keyboard appears so the form fields are not hidden under it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A transparent window background lets the layout's own background define the visible
        // shape of the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(DialogFragment.STYLE_NO_TITLE);
        // Clearing these two flags lets the EditText fields take focus and bring up the soft
        // keyboard inside the dialog window.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A tap outside the form does not close it, so half-typed input is not lost by accident.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must exist before initializeViews runs, because every findViewById call there
        // goes through it.
        rootView = inflater.inflate(R.layout.dlgfragment_register, container, false);
        this.context = this.getActivity();
        loginManager = LoginAndLicenseManager.getInstance();
        // Binding has to come before initializeViews; otherwise the social buttons and their
        // container would still be null when listeners are attached.
        ButterKnife.bind(self, rootView);
        initializeViews();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 138 is the request code signUpWithGoogle passes to startActivityForResult, so only the
        // Google sign-in result is handled here. The button it disabled is enabled again whatever
        // the outcome.
        if (requestCode == 138) {
            btnLoginGoogle.setEnabled(true);
            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInGoogleResult(task);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Size is applied again on every resume and again in onConfigurationChanged, so it follows
        // rotation and other configuration changes.
        setRegisterDialogDimensions();
        // rootView is set only in onCreateView, so the null check covers a resume without a
        // created view.
        if (rootView != null) {
            rootView.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRegisterDialogDimensions();
    }

    private void initializeViews() {
        // One typeface is loaded from assets and applied to all five text inputs.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/inter_regular.ttf");
        editName = (EditText) rootView.findViewById(R.id.et_name);
        editName.setTypeface(font, Typeface.NORMAL);
        editSurname = (EditText) rootView.findViewById(R.id.et_surname);
        editSurname.setTypeface(font, Typeface.NORMAL);
        editEmail = (EditText) rootView.findViewById(R.id.et_email);
        editEmail.setTypeface(font, Typeface.NORMAL);
        editPassword = (EditText) rootView.findViewById(R.id.et_password);
        editPassword.setTypeface(font, Typeface.NORMAL);
        editRepeatPassword = (EditText) rootView.findViewById(R.id.et_repeat_password);
        editRepeatPassword.setTypeface(font, Typeface.NORMAL);
        checkBox = (CheckBox) rootView.findViewById(R.id.chck_agree);
        txtLogin = (TypefaceTextView) rootView.findViewById(R.id.txt_login);
        TypefaceTextView txtAgree = (TypefaceTextView) rootView.findViewById(R.id.txt_agree);
        setAgreeText(txtAgree);
        TypefaceTextView txtClose = (TypefaceTextView) rootView.findViewById(R.id.txt_close);
        // Debouncing with the shared interval ignores repeated taps that arrive inside that
        // window; the keyboard is hidden before dismissing so it does not stay on screen after the
        // dialog closes.
        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                DialogHelper.hideDialogKeyboard(context, getDialog());
                dismiss();
            }
        });

        Button btnRegister = (Button) rootView.findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // register is not run while offline; a warning dialog is shown instead.
                if (Helper.verifyInternetConnection(cm)) {
                    register();
                }else {
                    new CustomAlertDialog(self, null)
                            .showWarningDialog(
                                    RegisterCloudDlgFragment.this.getString(R.string.alert),
                                    RegisterCloudDlgFragment.this.getString(R.string.noInternetConnection)
                            );
                }
            }
        });

        tvCouponTitle = rootView.findViewById(R.id.txt_register_coupon);
        llCoupon = rootView.findViewById(R.id.ll_register_coupon);
        etCoupon = rootView.findViewById(R.id.et_register_coupon);

        // The first tap swaps the title for the coupon description, reveals the coupon input row
        // and focuses its field.
        tvCouponTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String descCouponTitle = getString(R.string.coupon_description);
                tvCouponTitle.setText(descCouponTitle);
                llCoupon.setVisibility(View.VISIBLE);
                etCoupon.requestFocus();
            }
        });

        llCouponView = rootView.findViewById(R.id.ll_register_coupon_view);
        tvCouponName = rootView.findViewById(R.id.txt_register_coupon_name);
        tvCouponDesc = rootView.findViewById(R.id.txt_register_coupon_description);
        btnValidateCoupon = rootView.findViewById(R.id.btn_register_validate_coupon);
        btnValidateCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = etCoupon.getText().toString().trim();

                // A key that is empty, or only whitespace before trimming, is ignored without any
                // message.
                if (!TextUtils.isEmpty(key)) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (Helper.verifyInternetConnection(cm)) {
                        validateCouponWithKey(key);
                    } else {
                        new CustomAlertDialog(RegisterCloudDlgFragment.this, null)
                                .showMessageDialog(RegisterCloudDlgFragment.this.getString(R.string.noInternetConnection));
                    }
                }
            }
        });

        // The Google and Microsoft buttons get listeners only in the first flavor. The second
        // flavor hides the whole social row, and in any other flavor neither branch runs.
        if (FlavorsHelper.flavorIsAdditio()) {
            btnLoginGoogle.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View view) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (Helper.verifyInternetConnection(cm)) {
                        // The button is disabled before the sign-in starts so a second tap cannot
                        // launch another flow; onActivityResult enables it again.
                        btnLoginGoogle.setEnabled(false);
                        signUpWithGoogle();
                    } else {
                        new CustomAlertDialog(self, null)
                                .showWarningDialog(
                                        RegisterCloudDlgFragment.this.getString(R.string.alert),
                                        RegisterCloudDlgFragment.this.getString(R.string.noInternetConnection)
                                );
                    }
                }
            });

            btnLoginMicrosoft.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View view) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (Helper.verifyInternetConnection(cm)) {
                        // The Microsoft button is enabled again in the else branch of
                        // signUpWithMicrosoft or in one of the MSAL callbacks.
                        btnLoginMicrosoft.setEnabled(false);
                        signUpWithMicrosoft();
                    } else {
                        new CustomAlertDialog(self, null)
                                .showWarningDialog(
                                        RegisterCloudDlgFragment.this.getString(R.string.alert),
                                        RegisterCloudDlgFragment.this.getString(R.string.noInternetConnection)
                                );
                    }
                }
            });

        }else if (FlavorsHelper.flavorIsCatalyst()) {
            llSocialRegisters.setVisibility(View.GONE);
        }

        // ORing in UNDERLINE_TEXT_FLAG keeps the paint flags the view already has and adds an
        // underline, so the text reads as a link.
        txtLogin.setPaintFlags(txtLogin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        txtLogin.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {

                DialogFragment loginDlgFragment = LoginDlgFragment.newInstance();
                // This fragment's own target fragment is forwarded, with request code 99, so
                // results from the login dialog reach the same target. This dialog is then
                // dismissed, so only the login dialog stays open.
                loginDlgFragment.setTargetFragment(self.getTargetFragment(), 99);
                loginDlgFragment.setShowsDialog(true);
                loginDlgFragment.show(getFragmentManager(), "loginDlgFragment");
                dismiss();
            }
        });
    }

    /**
     * Hides the keyboard and asks LoginAndLicenseManager to validate the key. A null result shows
     * the coupon error and leaves any earlier coupon in place; otherwise the new coupon replaces
     * the stored one, the input row is hidden, and the coupon's name and description are shown
     * under a "coupon:" title.
     */
    private void validateCouponWithKey(String key) {
        DialogHelper.hideDialogKeyboard(context, getDialog());
        loginManager.validateCoupon(self, key, new LoginAndLicenseManager.RestCallback<SubscriptionCoupon>() {
            @Override
            public void onTaskCompleted(SubscriptionCoupon coupon) {
                if (coupon == null) {
                    new CustomAlertDialog(self, null)
                            .showMessageDialog(RegisterCloudDlgFragment.this.getString(R.string.coupon_error));
                } else {
                    self.coupon = coupon;
                    llCoupon.setVisibility(View.GONE);
                    llCouponView.setVisibility(View.VISIBLE);
                    String title = getString(R.string.coupon) + ":";
                    tvCouponTitle.setText(title);
                    tvCouponName.setText(self.coupon.getName());
                    tvCouponDesc.setText(self.coupon.getDescription());
                }
            }
        });
    }

    /**
     * Runs the checks in a fixed order and shows the message of the first one that fails: blank
     * fields, then email format, then password length and character rules under a single message,
     * then password match, then the terms checkbox. signupUser is called only when all of them
     * pass.
     */
    private void register() {
        DialogHelper.hideDialogKeyboard(context, getDialog());
        // The email is trimmed and written back into the field before checking, so surrounding
        // spaces do not fail the pattern and the trimmed text is what signupUser receives; other
        // fields are sent untrimmed.
        editEmail.setText(editEmail.getText().toString().trim());

        if (checkIfAllFieldsAreCompleted()) {

            if (checkIfEmailIsValid()) {

                if (checkPasswordLength() && checkPasswordRegex()) {

                    if (checkPasswordAreEquals()) {

                        if (checkUserAcceptTermsAndConditions()) {
                            String key = null;
                            // Without a validated coupon the key stays null.
                            if (coupon != null) {
                                key = coupon.getKey();
                            }
                            loginManager.signupUser(self, editName.getText().toString(),
                                    editSurname.getText().toString(), editEmail.getText().toString(),
                                    editPassword.getText().toString(), key);
                        } else {
                            new CustomAlertDialog(self, null)
                                    .showMessageDialog(getString(R.string.signup_ERROR_AGREE));
                        }
                    } else {
                        new CustomAlertDialog(self, null)
                                .showMessageDialog(getString(R.string.signup_PASSWORD) + " - " + getString(R.string.validation_ERROR_FIELD_COMPARE_TO));
                    }
                } else {
                    new CustomAlertDialog(self, null)
                            .showMessageDialog(getString(R.string.validation_ERROR_FIELD_REGEX));
                }
            } else {
                new CustomAlertDialog(self, null)
                        .showMessageDialog(getString(R.string.validation_ERROR_FIELD_EMAIL));
            }
        } else {
            new CustomAlertDialog(self, null)
                    .showMessageDialog(getString(R.string.all_fields_are_compulsory));
        }
    }

    private boolean checkUserAcceptTermsAndConditions() {
        return checkBox.isChecked();
    }

    /**
     * Returns false when either password field is empty, otherwise compares them exactly and
     * case-sensitively.
     */
    private boolean checkPasswordAreEquals() {
        if (TextUtils.isEmpty(editPassword.getText().toString())
                || TextUtils.isEmpty(editRepeatPassword.getText().toString())) {
            return false;
        }

        return editPassword.getText().toString().equals(editRepeatPassword.getText().toString());
    }

    // Requires a digit plus a lowercase letter, an uppercase letter or a special character
    private boolean checkPasswordRegex() {
        if (TextUtils.isEmpty(editPassword.getText().toString())
                || TextUtils.isEmpty(editRepeatPassword.getText().toString())) {
            return false;
        }

        String string = editPassword.getText().toString();
        // Worked cases: "abc12345" passes at the lowercase check, "ABC12345" passes at the
        // uppercase check, "12345678" fails because it has only digits, and "abcdefgh" fails at
        // the first test for lacking a digit.
        if (string.matches("(.*[0-9].*)")) {
            if (string.matches("(.*[a-z].*)")) {
                return true;
            }

            if (string.matches("(.*[A-Z].*)")) {
                return true;
            }

            // Only the symbols listed inside the brackets count; a digit-only password with some
            // other symbol such as "-" returns false.
            return string.matches("(.*[@#$%^&+=.,\"!?¡¿Çç*/].*)");
        }
        return false;
    }

    /**
     * Counts UTF-16 chars, so "Abc12345" at 8 passes and "Abc1234" at 7 fails.
     */
    private boolean checkPasswordLength() {
        if (TextUtils.isEmpty(editPassword.getText().toString())) {
            return false;
        }

        return editPassword.getText().toString().length() >= 8;
    }

    private boolean checkIfEmailIsValid() {
        if (TextUtils.isEmpty(editEmail.getText().toString())) {
            return false;
        }

        // Uses the platform's EMAIL_ADDRESS pattern on the whole string, so for example text
        // without an @ fails.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(editEmail.getText().toString()).matches();
    }

    private boolean checkIfAllFieldsAreCompleted() {
        // True only when none of the five fields is empty; whitespace-only text counts as filled
        // here.
        return !(TextUtils.isEmpty(editName.getText().toString())
                || TextUtils.isEmpty(editSurname.getText().toString())
                || TextUtils.isEmpty(editEmail.getText().toString())
                || TextUtils.isEmpty(editPassword.getText().toString())
                || TextUtils.isEmpty(editRepeatPassword.getText().toString()));

    }

    /**
     * Builds one line from four resource strings: part 2 opens the terms link, part 3 is colored
     * with textcolor_red, and part 4 opens the privacy link. Part 1 stays plain.
     */
    private void setAgreeText(TypefaceTextView txtAgree) {
        String text1 = String.format("%s ", getString(R.string.signup_AGREE_part1));
        String text2 = getString(R.string.signup_AGREE_part2);
        String text3 = String.format(" %s ", getString(R.string.signup_AGREE_part3));
        String text4 = getString(R.string.signup_AGREE_part4);

        SpannableStringBuilder sb = new SpannableStringBuilder(text1);

        sb.append(text2);
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ConnectivityManager cm = (ConnectivityManager) self.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (Helper.verifyInternetConnection(cm)) {
                    DialogFragment helpDlgFragment = HelpDlgFragment.newInstance(getResources().getString(R.string.signup_AGREE_TERMS_LINK),
                            false, false, false);
                    helpDlgFragment.setShowsDialog(true);
                    helpDlgFragment.show(getFragmentManager(), "helpDlgFragment");
                } else {
                    new CustomAlertDialog(self, null)
                            .showMessageDialog(getString(R.string.noInternetConnection));
                }
            }
        }, sb.length() - text2.length(), sb.length(), 0);

        sb.append(text3);
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textcolor_red)),
                sb.length() - text3.length(), sb.length(), 0);

        sb.append(text4);
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ConnectivityManager cm = (ConnectivityManager) self.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (Helper.verifyInternetConnection(cm)) {
                    DialogFragment helpDlgFragment = HelpDlgFragment.newInstance(getResources().getString(R.string.signup_AGREE_PRIVACY_LINK), false, false, false);
                    helpDlgFragment.setShowsDialog(true);
                    helpDlgFragment.show(getFragmentManager(), "helpDlgFragment");
                } else {
                    new CustomAlertDialog(self, null).showMessageDialog(getString(R.string.noInternetConnection));
                }
            }
        }, sb.length() - text4.length(), sb.length(), 0);

        // LinkMovementMethod is what delivers touches to the ClickableSpans; without it the link
        // text would show but not respond to taps.
        txtAgree.setMovementMethod(LinkMovementMethod.getInstance());
        txtAgree.setText(sb, TextView.BufferType.SPANNABLE);
    }

    private void signUpWithGoogle() {
        DialogHelper.hideDialogKeyboard(context, getDialog());

        // Without a usable Google Play services install the sign-in is not attempted and a generic
        // error is shown.
        if (checkPlayServices()) {
            SocialAccountManager socialAccountManager = SocialAccountManager.getInstance();
            final GoogleSignInClient googleSignInClient = socialAccountManager.getGoogleSignInClient();

            // Signing out of the client first clears the previously chosen account, so the sign-in
            // intent asks the user to pick one again.
            googleSignInClient.signOut();

            Intent signInIntent = googleSignInClient.getSignInIntent();
            // The result comes back to onActivityResult under this same request code.
            startActivityForResult(signInIntent, 138);

        } else {
            new CustomAlertDialog(self, null)
                    .showWarningDialog(
                            getString(R.string.alert),
                            getString(R.string.unknown_error)
                    );
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Any status other than SUCCESS, such as services missing or needing an update, makes this
        // return false.
        int result = apiAvailability.isGooglePlayServicesAvailable(context);

        return (result == ConnectionResult.SUCCESS);
    }

    private void signUpWithMicrosoft() {
        DialogHelper.hideDialogKeyboard(context, getDialog());


        // Cached MSAL users are removed first; see doSignOutMicrosoft for when it acts.
        doSignOutMicrosoft();
        // The interactive token request needs a browser package that MsalUtils can find, either
        // one with custom tab support or a plain one; without it the button is enabled again and a
        // warning is shown.
        if ((MsalUtils.getChromePackageWithCustomTabSupport(context.getApplicationContext()) != null)
                || MsalUtils.getChromePackage(context.getApplicationContext()) != null) {
            AuthenticationCallback authInteractiveCallback = getAuthInteractiveCallback();
            SocialAccountManager socialAccountManager = SocialAccountManager.getInstance();
            PublicClientApplication publicClientApplication = socialAccountManager.getPublicClientApplication();

            // The MSAL result is delivered to getAuthInteractiveCallback, not returned here.
            publicClientApplication.acquireToken(this.getActivity(), SCOPES, authInteractiveCallback);
        } else {
            btnLoginMicrosoft.setEnabled(true);
            new CustomAlertDialog(self, null)
                    .showWarningDialog(
                            getString(R.string.alert),
                            getString(R.string.unknown_error)
                    );
        }

    }

    private void handleSignInGoogleResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws the ApiException when sign-in failed or was cancelled; that case is
            // only logged with its status code, and IS_BUSY is left unchanged.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                account.getId();
                // IS_BUSY is set before the login call, and each of the two runnables passed to
                // loginUserWithGoogle clears it again.
                LoginAndLicenseManager.IS_BUSY = true;

                loginManager.loginUserWithGoogle(RegisterCloudDlgFragment.this, account, new Runnable() {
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
            Log.w(TAG_LOGIN_GOOGLE, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Starts the backend login with the MSAL result, setting IS_BUSY first; both runnables clear
     * it again. A null result only clears the flag.
     */
    private void handleSignInMicrosoftResult(AuthenticationResult result) {
        if (result != null) {
            LoginAndLicenseManager.IS_BUSY = true;

            loginManager.loginUserWithMicrosoft(RegisterCloudDlgFragment.this, result, new Runnable() {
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

    /**
     * Every path enables the Microsoft button again. Only onError shows a message: the error codes
     * "chrome_not_installed" and "io_error" get the browser-specific text, and any other code gets
     * the generic social login error. onError and onCancel clear IS_BUSY, and onSuccess leaves it
     * to handleSignInMicrosoftResult.
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                btnLoginMicrosoft.setEnabled(true);
                handleSignInMicrosoftResult(authenticationResult);
            }

            @Override
            public void onError(MsalException exception) {
                btnLoginMicrosoft.setEnabled(true);
                CustomAlertDialog builder = new CustomAlertDialog(self, null);
                if (exception.getErrorCode().equals("chrome_not_installed") || exception.getErrorCode().equals("io_error")) {
                    builder.showMessageDialog(context.getResources().getString(R.string.socialLogin_disabledChromeError));
                } else {
                    builder.showMessageDialog(context.getResources().getString(R.string.socialLogin_error));
                }

                LoginAndLicenseManager.IS_BUSY = false;
            }

            @Override
            public void onCancel() {
                btnLoginMicrosoft.setEnabled(true);
                LoginAndLicenseManager.IS_BUSY = false;
            }
        };
    }

    private void doSignOutMicrosoft() {
        // Removal runs only when the fragment has no dialog or its dialog is not showing; while
        // the dialog is visible this method does nothing.
        if (self == null || self.getDialog() == null || !self.getDialog().isShowing()) {
            SocialAccountManager socialAccountManager = SocialAccountManager.getInstance();
            PublicClientApplication publicClientApplication = socialAccountManager.getPublicClientApplication();

            try {
                List<User> users = publicClientApplication.getUsers();
                if (users != null) {
                    // Both branches remove every cached user; the single-user case just skips the
                    // loop.
                    if (users.size() == 1) {
                        publicClientApplication.remove(users.get(0));
                    } else {
                        for (int i = 0; i < users.size(); i++) {
                            publicClientApplication.remove(users.get(i));
                        }
                    }
                }


            } catch (MsalClientException e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

}
