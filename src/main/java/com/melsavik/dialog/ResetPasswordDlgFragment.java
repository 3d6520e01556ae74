/*
 * Shows a modal dialog in which the signed-in user sets a new password by typing it twice.
 * Pressing update hides the keyboard, runs validateForm, checks connectivity and then passes both
 * strings to LoginAndLicenseManager.resetPasswordUserWithEmail. When a check fails, an alert is
 * shown and the dialog stays open. The Back key and the close text both go through
 * logoutOnCloseDialog, which logs the user out, reports RESULT_CANCELED to the target fragment and
 * dismisses. onCreateView must run before any click handler, because it sets loginManager and
 * context and binds the views.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ResetPasswordDlgFragment extends CustomDialogFragment {

    @BindView(R.id.et_password)
    EditText editPassword;
    @BindView(R.id.et_repeat_password)
    EditText editRepeatPassword;
    @BindView(R.id.btn_update_password)
    Button btnUpdatePassword;

    @BindView(R.id.txt_close)
    TypefaceTextView txtClose;

    /**
     * Reference to this fragment, used where anonymous listeners need the fragment as the
     * CustomAlertDialog owner and as the ButterKnife binding target.
     */
    private ResetPasswordDlgFragment self = this;
    /**
     * Singleton taken in onCreateView; both the logout path and the update path depend on it, so
     * it is null until the view exists.
     */
    private LoginAndLicenseManager loginManager;
    private View rootView;
    private Context context;

    public static ResetPasswordDlgFragment newInstance() {
        return new ResetPasswordDlgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getTheme() in onCreateDialog returns the theme set here, so setStyle has to run in
        // onCreate, before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.LoginDefaultDialog);
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ResetPasswordDlgFragment");
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dialog is subclassed so that the hardware Back key logs the user out instead of only
        // cancelling the dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                logoutOnCloseDialog();
            }
        };
        // The keyboard starts hidden, and the window resizes its layout when the keyboard appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing these two flags lets the password fields take focus and bring up the soft
        // keyboard inside the dialog window.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Touches outside the window do not cancel it, so leaving without updating goes through
        // Back or the close text.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Logout happens before the result is sent, so the target already sees the user logged out.
     * With no target fragment, the callback is skipped, but logout and dismiss still run. The
     * result intent is null.
     */
    private void logoutOnCloseDialog() {
        loginManager.logoutCurrentUser();
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
        this.dismiss();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dlgfragment_reset_password, container, false);
        // getActivity() must be non-null here. The application context is used later for font
        // assets, the connectivity service and hiding the keyboard.
        context = getActivity().getApplicationContext();
        loginManager = LoginAndLicenseManager.getInstance();
        // Binding must come before initializeViews, which dereferences the bound views.
        ButterKnife.bind(self, rootView);
        initializeViews();

        return rootView;
    }

    private void initializeViews() {
        // The font is read from assets each time the view is created. Typeface.createFromAsset
        // throws a RuntimeException if the file is missing.
        Typeface regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/inter_regular.ttf");
        editPassword.setTypeface(regularTypeface, Typeface.NORMAL);
        editRepeatPassword.setTypeface(regularTypeface, Typeface.NORMAL);

        btnUpdatePassword.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard();
                // validateForm shows its own message on failure, so nothing else happens here when
                // it returns false.
                if (validateForm()) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (Helper.verifyInternetConnection(cm)) {
                        updatePassword();
                    } else {
                        CustomAlertDialog dialog = new CustomAlertDialog(self, null);
                        dialog.showWarningDialog(getString(R.string.alert), getString(R.string.noInternetConnection));
                    }
                }
            }
        });

        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(final View v) {
                logoutOnCloseDialog();
            }
        });
    }

    /**
     * True only when both fields hold at least one character. Whitespace counts, so three spaces
     * pass this check and fail the later ones.
     */
    private boolean checkIfAllFieldsAreCompleted() {
        return !(editPassword.getText().toString().isEmpty()) &&
                !(editRepeatPassword.getText().toString().isEmpty());
    }

    /**
     * Both entries need at least 8 characters. For example, "abc1234" (7 characters) fails and
     * "abc12345" passes.
     */
    private boolean checkPasswordLength() {
        String password = editPassword.getText().toString();
        String passwordRepeat = editRepeatPassword.getText().toString();
        return !TextUtils.isEmpty(password) && !TextUtils.isEmpty(passwordRepeat) &&
                password.length() >= 8 && passwordRepeat.length() >= 8;
    }

    /**
     * Only the first field's content is tested. It must contain a digit plus a lowercase letter,
     * an uppercase letter or one of the listed symbols. matches() tests the whole string, which is
     * why each pattern is wrapped in .* on both sides. For example, "12345678" fails because it
     * has no letter or symbol, and "1234567a" passes.
     */
    private boolean checkPasswordRegex() {
        if (TextUtils.isEmpty(editPassword.getText().toString()) || TextUtils.isEmpty(editRepeatPassword.getText().toString())) {
            return false;
        } else {
            String password = editPassword.getText().toString();
            return password.matches("(.*[0-9].*)") && (password.matches("(.*[a-z].*)") ||
                    password.matches("(.*[A-Z].*)") || password.matches("(.*[@#$%^&+=.,\"!?¡¿Çç*/" +
                            "].*)"));
        }
    }

    /**
     * The comparison is exact and case-sensitive, so "Abc12345" and "abc12345" do not match.
     */
    private boolean checkPasswordAreEquals() {
        return !(TextUtils.isEmpty(editPassword.getText().toString())) &&
                !(TextUtils.isEmpty(editRepeatPassword.getText().toString())) &&
                (editPassword.getText().toString().equals(editRepeatPassword.getText().toString()));
    }

    /**
     * Checks run in order: emptiness, then length and pattern together under one message, then
     * equality. Only the first failure is reported. For example, "abc" against "xyz" shows the
     * pattern message, and the mismatch is never mentioned.
     */
    private boolean validateForm() {
        if (checkIfAllFieldsAreCompleted()) {
            if (!checkPasswordLength() || !checkPasswordRegex()) {
                CustomAlertDialog dialog = new CustomAlertDialog(self, null);
                dialog.showMessageDialog(this.getString(R.string.validation_ERROR_FIELD_REGEX));
                return false;
            } else if (!checkPasswordAreEquals()) {
                CustomAlertDialog dialog = new CustomAlertDialog(self, null);
                dialog.showMessageDialog(this.getString(R.string.signup_PASSWORD) + " - " +
                        this.getString(R.string.validation_ERROR_FIELD_COMPARE_TO));
                return false;
            }
        } else {
            CustomAlertDialog dialog = new CustomAlertDialog(self, null);
            dialog.showMessageDialog(this.getString(R.string.all_fields_are_compulsory));
            return false;
        }
        return true;
    }

    private void hideKeyboard() {
        // Passes this fragment's dialog so that the keyboard is hidden from the dialog's window.
        DialogHelper.hideDialogKeyboard(context, this.getDialog());
    }

    private void updatePassword() {
        String password = editPassword.getText().toString();
        String passwordRepeat = editRepeatPassword.getText().toString();
        // Both entries are sent, and the fragment itself is passed along with them. Whatever
        // happens after the request is left to the manager.
        loginManager.resetPasswordUserWithEmail(self, password, passwordRepeat);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dimensions are applied again on every resume and on each configuration change below.
        setLoginDialogDimensions();
        // rootView stays null until onCreateView has run. Focus goes to the root view rather than
        // to a password field.
        if (rootView != null) {
            rootView.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLoginDialogDimensions();
    }
}
