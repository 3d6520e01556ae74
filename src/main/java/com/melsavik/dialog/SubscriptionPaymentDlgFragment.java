/*
 * Builds the offer dialog from three launch arguments. newInstance writes them into the argument
 * bundle, and onCreate reads them back with the same keys and defaults. onCreateView then uses
 * typeEvent and the login state to pick the texts and decide which buttons show. Debounced clicks
 * lead to the login dialog, a no-connection alert, or the purchase and downgrade calls on
 * MainActivity. onDismiss stores the don't-show-again choice and clears the manager's showing
 * flag. onActivityResult closes the dialog when the downgrade reports back.
 */
package com.melsavik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.domain.CountlyManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.Date;

/**
 * Offers the Teacher Plan. typeEvent 0 is shown when the subscription has ended (with a way to go
 * on with the free Starter plan and a "do not show again" option), 1 is the plan's information
 * and 2 follows a Starter limitation, whose index picks the message. Subscribing goes through the
 * store's purchase flow of MainActivity and the server; this dialog never grants a plan itself.
 */
public class SubscriptionPaymentDlgFragment extends CustomDialogFragment {

    /** Result of DowngradePlanLastDlgFragment once the Starter plan is in place. */
    private static final int REQUEST_DOWNGRADE_DONE = 237;

    /**
     * The same object as this; continueWithStarter hands it to MainActivity.
     */
    private SubscriptionPaymentDlgFragment self = this;
    private LoginAndLicenseManager loginManager;

    private boolean openFromDrawer;
    private int typeEvent;
    /**
     * Stays null unless a limitation index was passed; getMessage then falls back to the plan
     * information text.
     */
    private Integer limitation;

    /**
     * Kept as a field because onDismiss reads its state after the click handlers are done.
     */
    private CheckBox cbDontShowAgain;

    /**
     * @param openFromDrawer true when the user asked for it, false when the app showed it
     * @param typeEvent      0 subscription ended, 1 plan information, 2 Starter limitation
     * @param limitation     index of the Starter limitation for typeEvent 2, otherwise null
     */
    public static SubscriptionPaymentDlgFragment newInstance(Boolean openFromDrawer, Integer typeEvent, Integer limitation) {
        SubscriptionPaymentDlgFragment fragment = new SubscriptionPaymentDlgFragment();
        Bundle args = new Bundle();
        // A null Boolean is stored as false, so onCreate always finds a real value.
        args.putBoolean("openFromDrawer", openFromDrawer != null && openFromDrawer);
        // A null typeEvent becomes 1, the plain plan information.
        args.putInt("typeEvent", typeEvent != null ? typeEvent : 1);
        // The key is written only when given, so onCreate can tell an absent limitation from index
        // 0.
        if (limitation != null) {
            args.putInt("limitation", limitation);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        loginManager = LoginAndLicenseManager.getInstance();

        // Missing arguments act like an empty bundle: not from the drawer, type 1 and no
        // limitation.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        openFromDrawer = args.getBoolean("openFromDrawer", false);
        typeEvent = args.getInt("typeEvent", 1);
        // getInt would return 0 for a missing key, which is a real limitation index, so the
        // presence check is what keeps null.
        limitation = args.containsKey("limitation") ? args.getInt("limitation") : null;

        // The crash log breadcrumb is left out in development builds.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("SubscriptionPaymentDlgFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is removed both through the style and on the window, and the transparent
        // background lets the layout draw its own shape.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // An ended subscription must be answered; the other kinds close with a tap outside.
        dialog.setCanceledOnTouchOutside(typeEvent != 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dlgfragment_subscription_payment, container, false);

        TypefaceTextView txtTitle = rootView.findViewById(R.id.txt_subscription_title);
        TypefaceTextView txtMessage = rootView.findViewById(R.id.txt_subscription_message);
        txtTitle.setText(getTitle());
        txtMessage.setText(getMessage());

        Button btnSubscribe = rootView.findViewById(R.id.btn_subscribe);
        // Debouncing keeps a double tap from starting the purchase flow twice.
        btnSubscribe.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                subscribe();
            }
        });

        Button btnStarter = rootView.findViewById(R.id.btn_continue_starter);
        cbDontShowAgain = rootView.findViewById(R.id.cb_dont_show_again);
        // The Starter path only makes sense for an ended subscription of a signed-in user.
        // Otherwise the button and the checkbox are removed from the layout.
        if (typeEvent == 0 && loginManager.userIsLogged()) {
            btnStarter.setVisibility(View.VISIBLE);
            btnStarter.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {
                    continueWithStarter();
                }
            });
            cbDontShowAgain.setVisibility(View.VISIBLE);
        } else {
            btnStarter.setVisibility(View.GONE);
            cbDontShowAgain.setVisibility(View.GONE);
        }

        TypefaceTextView txtClose = rootView.findViewById(R.id.txt_close);
        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });

        // The analytics event is sent each time the view is created. Type 2 has its own event,
        // while types 0 and 1 share the information event.
        CountlyManager.getInstance().trackEvent(typeEvent == 2 ? "starter_limitation_viewed" : "additio_for_teachers_info_viewed");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sizing is applied again on every resume and after each configuration change, so the
        // window follows the current screen.
        setUpgradePlanDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setUpgradePlanDialogDimensions();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // An ended subscription can be told not to show again; it is shown again otherwise.
        if (typeEvent == 0 && cbDontShowAgain != null && cbDontShowAgain.isChecked() && loginManager.getPrefs() != null) {
            // Written with apply, so the preference is saved in the background and the dismissal
            // is not held up.
            loginManager.getPrefs().edit().putBoolean("expiredLicenseHideAlert", true).apply();
        }
        // Cleared on every dismissal, whatever the type, so the manager can show the dialog again
        // later.
        loginManager.setShowingSubscriptionPaymentDlgFragment(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once the user is on Starter this offer is answered.
        if (requestCode == REQUEST_DOWNGRADE_DONE && isAdded()) {
            // The result code is not checked; any result with this request code closes the dialog.
            dismiss();
        }
    }

    private String getTitle() {
        if (typeEvent == 0) {
            // With no stored end date, today's date is shown instead, formatted in the device's
            // short date style.
            Date endDate = loginManager.getCurrentUserLicenseEndDate();
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
            return getString(R.string.expiredLicense_title, dateFormat.format(endDate != null ? endDate : new Date()));
        }
        return getString(R.string.additio_for_teachers);
    }

    private String getMessage() {
        if (typeEvent == 0) {
            return getString(R.string.expiredLicense_subtitle);
        }
        if (typeEvent == 2 && limitation != null) {
            // Indices 0 to 3 and 5 to 9 have their own texts. Index 4, or any other value, shows
            // the generic limitation warning. For example, limitation 4 gives limitation_warning.
            // Type 2 with a null limitation skips the switch and shows the plan information.
            switch (limitation) {
                case 0:
                    return getString(R.string.subscription_limitation_archive);
                case 1:
                    return getString(R.string.subscription_limitation_columns);
                case 2:
                    return getString(R.string.subscription_limitation_rubrics);
                case 3:
                    return getString(R.string.subscription_limitation_work_groups);
                case 5:
                    return getString(R.string.subscription_limitation_value_ranges);
                case 6:
                    return getString(R.string.subscription_limitation_folders);
                case 7:
                    return getString(R.string.subscription_limitation_plannings);
                case 8:
                    return getString(R.string.subscription_limitation_sync);
                case 9:
                    return getString(R.string.subscription_limitation_standards);
                default:
                    return getString(R.string.limitation_warning);
            }
        }
        return getString(R.string.subscription_teacher_plan_info);
    }

    /**
     * The purchase needs a signed-in user and a connection; it then runs in MainActivity, which
     * asks the store and tells the server.
     */
    private void subscribe() {
        // When no one is signed in, the login dialog opens and the purchase is not started; the
        // user has to tap subscribe again afterwards.
        if (!loginManager.userIsLogged()) {
            DialogFragment loginDlgFragment = LoginDlgFragment.newInstance();
            loginDlgFragment.setShowsDialog(true);
            loginDlgFragment.show(getFragmentManager(), "LoginDlgFragment");
            return;
        }
        // The connection is checked before anything reaches the store, so the purchase never
        // starts offline.
        if (!Helper.verifyInternetConnection((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.noInternetConnection));
            return;
        }
        // Hosted outside MainActivity, the click does nothing once the checks pass.
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // The limitation index is set before buying, so MainActivity can link the purchase to
            // the limitation that led to it. Other types pass null.
            mainActivity.setTrackEventKey(typeEvent == 2 ? limitation : null);
            // The timed event starts just before the purchase flow, so its duration covers the
            // whole store interaction.
            CountlyManager.getInstance().startEvent("additio_for_teachers_purchase_duration");
            mainActivity.buyPlanAdditioForTeachers();
        }
    }

    /**
     * Moves the user to the free Starter plan through the server; DowngradePlanLastDlgFragment
     * follows when it is done.
     */
    private void continueWithStarter() {
        // Login is not checked here, because the Starter button only appears for a signed-in user.
        if (!Helper.verifyInternetConnection((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.noInternetConnection));
            return;
        }
        // Outside MainActivity, nothing happens.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).successSubscriptionToStarter(true, self);
        }
    }
}
