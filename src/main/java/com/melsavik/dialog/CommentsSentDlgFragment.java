/*
 * Shows a confirmation dialog after comments are sent, with one button that closes it. The
 * fromSeeOtherPlans argument decides whether that button also dismisses the fragment tagged
 * "SendFeedbackDlgFragment". Views are bound with ButterKnife in onCreateView, and onResume and
 * onConfigurationChanged size the window through the base class helper.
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
import com.melsavik.additio.SendFeedbackDlgFragment;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.domain.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CommentsSentDlgFragment extends CustomDialogFragment {

    private View rootView;

    @BindView(R.id.btn_return_app)
    Button btnReturn;

    private Boolean fromSeeOtherPlans;
    private Context context;
    /**
     * Inside the anonymous click listener, this means the listener, so self is used to dismiss the
     * fragment.
     */
    private CommentsSentDlgFragment self = this;

    public static CommentsSentDlgFragment newInstance(Boolean fromSeeOtherPlans) {
        CommentsSentDlgFragment commentsSentDlgFragment = new CommentsSentDlgFragment();
        Bundle bundle = new Bundle();

        bundle.putBoolean("fromSeeOtherPlans", fromSeeOtherPlans);
        commentsSentDlgFragment.setArguments(bundle);

        return commentsSentDlgFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (this.getArguments().containsKey("fromSeeOtherPlans"))
                fromSeeOtherPlans = this.getArguments().getBoolean("fromSeeOtherPlans");
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("CommentsSentDialogFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the dialog do not close it.
        getDialog().setCanceledOnTouchOutside(false);

        rootView = inflater.inflate(R.layout.comments_sent_dialog, container, false);
        // Binding has to follow inflation and come before initializeViews, which uses btnReturn.
        ButterKnife.bind(this, rootView);

        context = getContext();

        initializeViews();

        return rootView;
    }

    private void initializeViews() {
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not opened from the plans screen, the feedback dialog found by its tag is
                // dismissed as well, so both close on one tap.
                if (!fromSeeOtherPlans) {
                    ((SendFeedbackDlgFragment) getFragmentManager().findFragmentByTag("SendFeedbackDlgFragment")).dismiss();
                }
                self.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setConfirmPlanDialogDimensions();

        if (rootView != null) {
            // Focus moves to the root view each time the dialog resumes.
            rootView.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setConfirmPlanDialogDimensions();
    }
}
