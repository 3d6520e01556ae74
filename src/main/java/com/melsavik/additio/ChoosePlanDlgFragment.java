/*
 * Shows the plan choice and hands each choice to MainActivity: the Starter button calls
 * successSubscriptionToStarter with this dialog, and the Teacher Plan button opens the purchase
 * flow, each only after checkConnection passes. The two launch flags from newInstance decide,
 * through isClosable, both whether back can cancel the dialog and whether the close text is shown.
 * Outside touches never close it, and every dismissal clears the subscription-dialog flag in
 * LoginAndLicenseManager.
 */
package com.melsavik.additio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.fragment.app.DialogFragment;

import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.domain.CountlyManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Lets a user without a plan choose one: the free Starter plan, set up through the server, or the
 * Teacher Plan, bought through the store's purchase flow of MainActivity. The dialog grants
 * nothing itself. A new user must choose; opened from the account or from another plan dialog it
 * can also be closed.
 */
public class ChoosePlanDlgFragment extends CustomDialogFragment {

    /**
     * Passed to MainActivity from inside the anonymous listener, where this would mean the
     * listener.
     */
    private final ChoosePlanDlgFragment self = this;
    private boolean fromAccount;
    private boolean fromSeeOtherPlans;

    public static ChoosePlanDlgFragment newInstance(Boolean fromAccount, boolean fromSeeOtherPlans) {
        ChoosePlanDlgFragment fragment = new ChoosePlanDlgFragment();
        Bundle args = new Bundle();
        // A null Boolean is stored as false, so the dialog is closable then only if
        // fromSeeOtherPlans is true.
        args.putBoolean("fromAccount", fromAccount != null && fromAccount);
        args.putBoolean("fromSeeOtherPlans", fromSeeOtherPlans);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoginDefaultDialog);

        // Without arguments both flags keep their false defaults, and the dialog cannot be closed.
        if (getArguments() != null) {
            fromAccount = getArguments().getBoolean("fromAccount", false);
            fromSeeOtherPlans = getArguments().getBoolean("fromSeeOtherPlans", false);
        }
        // A new user has to pick a plan before going on.
        setCancelable(isClosable());

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ChoosePlanDlgFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background, so only the inflated layout's own shape is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Holds even when the dialog is cancelable: outside touches never close it, and a closable
        // dialog still closes with back or the close text.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dlgfragment_choose_plan, container, false);

        TypefaceTextView txtClose = rootView.findViewById(R.id.txt_close);
        // Kept in step with setCancelable in onCreate, so the close text appears exactly when back
        // may cancel the dialog.
        txtClose.setVisibility(isClosable() ? View.VISIBLE : View.GONE);
        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });

        Button btnStarter = rootView.findViewById(R.id.btn_choose_starter);
        btnStarter.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // When this is false, checkConnection has already shown the offline message if
                // that was the cause.
                if (checkConnection()) {
                    // The server sets the plan; a confirmation follows when it agrees.
                    ((MainActivity) getActivity()).successSubscriptionToStarter(false, self);
                }
            }
        });

        Button btnTeachers = rootView.findViewById(R.id.btn_choose_for_teachers);
        btnTeachers.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                if (checkConnection()) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.setTrackEventKey(null);
                    // The CountlyManager event named here is started before the purchase flow
                    // opens.
                    CountlyManager.getInstance().startEvent("additio_for_teachers_purchase_duration");
                    mainActivity.buyPlanAdditioForTeachers();
                }
            }
        });

        TypefaceTextView txtStarterInfo = rootView.findViewById(R.id.txt_starter_info);
        txtStarterInfo.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogFragment starterFeatures = StarterPlanFeaturesDlgFragment.newInstance();
                // Opened as its own dialog through the same fragment manager, with this dialog
                // left open behind it.
                starterFeatures.setShowsDialog(true);
                starterFeatures.show(getFragmentManager(), "StarterPlanFeaturesDlgFragment");
            }
        });

        CountlyManager.getInstance().trackEvent("choose_plan_viewed");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setHorizontalChoosePlanDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen's width can change with rotation, so the size is set again here as well as on
        // each resume.
        setHorizontalChoosePlanDimensions();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, by close, back or a caller, so the manager no longer reports
        // the dialog as showing.
        LoginAndLicenseManager.getInstance().setShowingSubscriptionPaymentDlgFragment(false);
    }

    private boolean isClosable() {
        return fromAccount || fromSeeOtherPlans;
    }

    private boolean checkConnection() {
        boolean connected = Helper.verifyInternetConnection((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
        if (!connected) {
            new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.noInternetConnection));
        }
        // Offline shows a message and returns false; online in a host other than MainActivity
        // returns false without a message, which guards the MainActivity casts in the button
        // listeners.
        return connected && getActivity() instanceof MainActivity;
    }
}
