/*
 * Dialog shown after a plan is confirmed, with a message chosen by the plan number passed to
 * newInstance. The number travels in the arguments and is read in onCreate; onCreateView then
 * binds the views and initializeViews fills them. Plan 1 shows the teachers text. Plan 0 shows the
 * starter text and turns the teachers phrase inside it into a red link that opens the subscription
 * payment dialog. The return button closes the stacked dialogs through MainActivity and, when
 * online, asks it to load onboarding. The dialog size is set again on resume and on configuration
 * changes.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PlanConfirmedDlgFragment extends CustomDialogFragment {

    private PlanConfirmedDlgFragment self;
    private View rootView;
    @BindView(R.id.btn_return_app) Button btnReturn;
    @BindView(R.id.plan_confirmed_text_2) TypefaceTextView txtMessage2;
    private Context context;
    /**
     * Values 1 and 0 each pick a message, and other values leave the text as inflated. The field
     * stays 0 when no argument is present, which selects the starter text.
     */
    private int chosenPlan;

    public PlanConfirmedDlgFragment() {
        self = this;
    }

    public static PlanConfirmedDlgFragment newInstance(int chosenPlan) {
        PlanConfirmedDlgFragment planConfirmedDlgFragment = new PlanConfirmedDlgFragment();

        Bundle bundle = new Bundle();
        // Stored as a boxed Integer, which onCreate reads back with getInt.
        bundle.putSerializable("chosenPlan", chosenPlan);

        planConfirmedDlgFragment.setArguments(bundle);

        return planConfirmedDlgFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("chosenPlan")) {
            chosenPlan = getArguments().getInt("chosenPlan");
        }

        // Crashlytics breadcrumb, logged only outside development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("PlanConfirmedDialogFragment");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The title bar is removed before the content view is returned, and a touch outside the
        // dialog does not close it.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        rootView = inflater.inflate(R.layout.plan_confirmed_dialog, container, false);

        // Binding has to happen before initializeViews, which uses btnReturn and txtMessage2.
        ButterKnife.bind(this, rootView);

        context = getContext();

        initializeViews();

        return rootView;
    }

    private void initializeViews() {

        btnReturn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).dismissedStackedDlgFragments();

                // Onboarding is requested only when a connection is detected; offline, the button
                // just closes the dialogs.
                boolean isInternetActive = false;

                isInternetActive = Helper.verifyInternetConnection((ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));

                if (isInternetActive) {
                    ((MainActivity)getActivity()).loadOnboardingIfNecessary(false);
                }


            }
        });

        if (chosenPlan == 1) {
            txtMessage2.setText(R.string.additio_for_teachers_confirmed_text_2);
        } else if (chosenPlan == 0) {
            txtMessage2.setText(R.string.additio_starter_confirmed_text_2);

            String str_forTeachers = getString(R.string.additio_for_teachers);
            // The starter text must contain the teachers phrase, otherwise indexOf returns -1 and
            // setSpan throws for the negative start.
            int forTeachersStart = txtMessage2.getText().toString().indexOf(str_forTeachers);
            int forTeachersEnd = forTeachersStart + str_forTeachers.length();

            SpannableString ss = new SpannableString(txtMessage2.getText().toString());

            ClickableSpan instructionsClickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {

                    // Opens the payment dialog on top of this one, through the fragment manager.
                    DialogFragment confirmPayNewDFrag = SubscriptionPaymentDlgFragment.newInstance(true, 1, null);
                    confirmPayNewDFrag.setShowsDialog(true);
                    confirmPayNewDFrag.show(getFragmentManager(),"SubscriptionPaymentDlgFragment");
                }
            };

            // The click span and the colour span cover the same range, so only the teachers phrase
            // is red and clickable.
            ss.setSpan(instructionsClickableSpan, forTeachersStart, forTeachersEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.additio_red));

            ss.setSpan(fcs, forTeachersStart, forTeachersEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtMessage2.setText(ss);

            // Be sure to call setMovementMethod() to make the ClickableSpan interactive
            txtMessage2.setMovementMethod(LinkMovementMethod.getInstance());


        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // The dimensions are set here and in onConfigurationChanged, so the dialog is sized again
        // after each configuration change.
        setConfirmPlanDialogDimensions();

        if (rootView != null) {
            rootView.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setConfirmPlanDialogDimensions();
    }
}
