package com.melsavik.additio;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Last step of moving from an ended subscription to the free Starter plan: tells the user what the
 * Starter plan keeps and invites feedback on why the subscription was not renewed. Continuing
 * reports RESULT_OK to the target fragment, the plan dialog that started the move.
 */
public class DowngradePlanLastDlgFragment extends CustomDialogFragment {

    public static DowngradePlanLastDlgFragment newInstance() {
        return new DowngradePlanLastDlgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("DowngradePlanLastDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The continue button is the way out, so the target always hears about the move.
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);

        View rootView = inflater.inflate(R.layout.dlgfragment_downgrade_plan_last, container, false);

        Button btnContinue = rootView.findViewById(R.id.btn_downgrade_continue);
        btnContinue.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
            }
        });

        TypefaceTextView txtFeedback = rootView.findViewById(R.id.txt_downgrade_feedback);
        txtFeedback.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The confirmation shown after sending closes the feedback dialog by this tag.
                DialogFragment feedback = SendFeedbackDlgFragment.newInstance();
                feedback.setShowsDialog(true);
                feedback.show(getFragmentManager(), "SendFeedbackDlgFragment");
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setConfirmPlanDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setConfirmPlanDialogDimensions();
    }
}
