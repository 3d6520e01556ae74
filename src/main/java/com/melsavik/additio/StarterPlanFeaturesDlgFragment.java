/*
 * Dialog that presents a starter plan with a video, a back link, a continue button and a text
 * whose highlighted phrase opens the subscription payment dialog. onCreateView binds the four
 * views with ButterKnife before initializeViews attaches their listeners. The size is reapplied on
 * every resume and, on tablets, on each configuration change: factors 0.65 and 0.9 in landscape,
 * 0.8 and 0.9 in portrait, and 1.0 and 1.0 on phones. The video position is saved in onPause and
 * restored in onResume. The continue button casts the host to MainActivity, so only that activity
 * can show this dialog.
 */
package com.melsavik.additio;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.dialog.SubscriptionPaymentDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.CountlyManager;
import com.melsavik.widgets.subscription.VideoOverflowView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class StarterPlanFeaturesDlgFragment extends CustomDialogFragment {

    @BindView(R.id.starter_plan_videoview) VideoOverflowView planVideoView;
    @BindView(R.id.btn_additio_starter_continue) Button btnContinue;
    @BindView(R.id.additio_starter_text_3) TextView tvStarter3;
    @BindView(R.id.additio_starter_features_back) TextView tvBack;

    private View rootView;
    private Context context;
    /**
     * Lets the anonymous click listener pass the dialog itself to MainActivity.
     */
    private final StarterPlanFeaturesDlgFragment self = this;
    /**
     * Holds the position returned by pause so that resume continues from it; 0 on the first
     * resume.
     */
    private int  videoPosition = 0;

    public static StarterPlanFeaturesDlgFragment newInstance() {
        return new StarterPlanFeaturesDlgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoginDefaultDialog);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("StarterPlanFeaturesDialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Requested before any content view is set, which Android requires for window features.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing these flags lets the dialog take focus and show the soft keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Disable action when touch outside
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.starter_plan, container, false);
        context = this.getActivity();

        // Binding must come before initializeViews, which uses the bound fields.
        ButterKnife.bind(this, rootView);

        initializeViews();
        CountlyManager.getInstance().trackEvent("additio_starter_info_viewed");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tablet flag comes from AppCommons, where SplashActivity set it from R.bool.isTablet.
        if (((AppCommons)context.getApplicationContext()).getIsTablet()) {
            int orientation = context.getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                // landscape mode
                setPlanDialogDimensions(0.65, 0.9);
            } else {
                // portrait mode
                setPlanDialogDimensions(0.8, 0.9);
            }
        } else {
            setPlanDialogDimensions(1.0, 1.0);
        }

        if (rootView != null) rootView.requestFocus();

        if(planVideoView!=null) planVideoView.resume(videoPosition);

    }

    @Override
    public void onPause() {
        super.onPause();

        // The position from pause is kept for the next onResume.
        if(planVideoView!=null) videoPosition = planVideoView.pause();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Phones are not resized here and keep the 1.0 by 1.0 size set in onResume.
        if (((AppCommons)context.getApplicationContext()).getIsTablet()) {
            int orientation = newConfig.orientation;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                // landscape mode
                setPlanDialogDimensions(0.65, 0.9);
            } else {
                // portrait mode
                setPlanDialogDimensions(0.8, 0.9);
            }
        }
    }

    private void initializeViews(){
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only dismisses the dialog; no subscription step runs.
                getDialog().dismiss();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).successSubscriptionToStarter(false,self);
            }
        });

        final String text = getString(R.string.adittio_starter_plan_text_3);
        final String subText = getString(R.string.additio_for_teachers);
        // Only the first occurrence of the phrase is styled. The phrase must occur in the text,
        // because indexOf returns -1 otherwise and setSpan rejects a negative start.
        final int startIndex = text.indexOf(subText);
        final int endIndex = startIndex + subText.length();
        SpannableString spannableString = new SpannableString(text);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                DialogFragment newFragment = SubscriptionPaymentDlgFragment.newInstance(true, 1, null);
                newFragment.setShowsDialog(true);
                // The payment dialog is shown on top, through the same fragment manager, while
                // this dialog stays open.
                newFragment.show(getFragmentManager(), "SubscriptionPaymentDlgFragment");
            }
        };
        spannableString.setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString
                .setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.additio_red)),
                        startIndex,
                        endIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvStarter3.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpan would not respond to taps.
        tvStarter3.setMovementMethod(LinkMovementMethod.getInstance());
    }


}
