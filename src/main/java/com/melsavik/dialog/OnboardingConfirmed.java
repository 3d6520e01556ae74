/*
 * Shows the last onboarding confirmation dialog: a phrase in its explanation text is set in bold,
 * and its start button asks MainActivity to close the stacked dialogs. ButterKnife fills the two
 * view fields in onCreateView before initializeViews uses them. The dialog size is set again on
 * resume and on each configuration change.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class OnboardingConfirmed extends CustomDialogFragment {

    private View rootView;

    private OnboardingConfirmed self;

    @SuppressWarnings("unused")
    private Context context;

    @BindView(R.id.tv_onboarding_confirmed_text)
    TypefaceTextView txtModifySettings;

    @BindView(R.id.btn_onboarding_confirmed_start)
    Button btnStart;

    public OnboardingConfirmed() {
        self = this;
    }

    public static OnboardingConfirmed newInstance() {
        return new OnboardingConfirmed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("OnboardingConfirmed");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the dialog do not close it.
        getDialog().setCanceledOnTouchOutside(false);

        rootView = inflater.inflate(R.layout.onboarding_confirmed, container,
                false);

        // Must run before initializeViews, which uses txtModifySettings and btnStart.
        ButterKnife.bind(this, rootView);

        context = getContext();

        initializeViews();

        return rootView;
    }

    private void initializeViews() {

        String translatedText = getString(R.string.onboarding_settings_my_profile);

        // Bolds the translated phrase where it occurs in the layout text, e.g. phrase "My profile"
        // in "Open My profile" gives the range 5 to 15. The text must contain the phrase, since
        // indexOf returns -1 when it is absent.
        int textStartIndex = txtModifySettings.getText().toString().indexOf(translatedText);
        int textEndIndex = textStartIndex + translatedText.length();
        SpannableString spannableString = new SpannableString(txtModifySettings.getText().toString());
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // INCLUSIVE_INCLUSIVE makes text inserted at either end of the span bold as well.
        spannableString.setSpan(boldSpan, textStartIndex, textEndIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        txtModifySettings.setText(spannableString);

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).dismissedStackedDlgFragments();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        setConfirmPlanDialogDimensions();

        // Focus goes to the root view after each resume, once it has been inflated.
        if (rootView != null)  rootView.requestFocus();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setConfirmPlanDialogDimensions();
    }
}
