/*
 * Shows a title-less informational dialog whose only button dismisses it; touching outside does
 * not close it. ButterKnife binds btnReturn from the inflated layout before initializeViews
 * attaches the listener, and that order must be kept. Outside development mode, creating the
 * dialog leaves a Crashlytics log entry. The dialog size is reapplied on resume and on every
 * configuration change.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.domain.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CannotUseStarterDlgFragment extends CustomDialogFragment {
    private View rootView;
    @BindView(R.id.btn_return_app)
    Button btnReturn;
    /**
     * Lets the anonymous click listener reach the fragment without the qualified this form.
     */
    private CannotUseStarterDlgFragment self = this;
    private Context context;

    public static CannotUseStarterDlgFragment newInstance() {
        return new CannotUseStarterDlgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A Crashlytics breadcrumb records that this dialog was created. It is skipped in
        // development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("CannotUseStarterDlgFragment");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        rootView = inflater.inflate(R.layout.cannot_use_starter, container, false);
        // Must run before initializeViews, which dereferences btnReturn.
        ButterKnife.bind(this, rootView);
        this.context = getContext();

        initializeViews();

        return rootView;
    }

    private void initializeViews() {
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setConfirmPlanDialogDimensions();
        // Just to force that all the views lose focus on the dialog
        if (rootView != null) {
            rootView.requestFocus();
        }
    }

    /***
     *
     * This method is called when the configuration changes
     ***/
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Reset the dialog dimensions again
        setConfirmPlanDialogDimensions();
    }
}
