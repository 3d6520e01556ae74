/*
 * A dialog with a comment box, a cancel link and a send button. send() checks the text and the
 * connection, hides the keyboard, logs the comments with the licence plan through NotifyLogManager
 * and then shows CommentsSentDlgFragment. Cancel only hides the keyboard and dismisses. The size
 * is set again through setConfirmPlanDialogDimensions() on every resume and configuration change.
 */
package com.melsavik.additio;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.CommentsSentDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.NotifyLogManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

/**
 * Lets the user tell why the subscription was not renewed. The comments go to the server's log of
 * special information, with the user's plan; CommentsSentDlgFragment then confirms and closes this
 * dialog, which it finds by the tag "SendFeedbackDlgFragment".
 */
public class SendFeedbackDlgFragment extends CustomDialogFragment {

    /**
     * Set in onCreateView; send() reads its text.
     */
    private EditText etComments;

    public static SendFeedbackDlgFragment newInstance() {
        return new SendFeedbackDlgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("SendFeedbackDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the window's content is set, so this comes
        // first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A touch outside the dialog leaves it open.
        getDialog().setCanceledOnTouchOutside(false);

        View rootView = inflater.inflate(R.layout.dlgfragment_send_feedback, container, false);
        etComments = rootView.findViewById(R.id.et_feedback_comments);

        TypefaceTextView txtCancel = rootView.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The keyboard is hidden before dismiss(), while the dialog can still be passed
                // in.
                DialogHelper.hideDialogKeyboard(getContext(), getDialog());
                dismiss();
            }
        });

        Button btnSend = rootView.findViewById(R.id.btn_send_feedback);
        btnSend.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                send();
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

    private void send() {
        // Trimmed, so text made only of spaces counts as empty and gets the feedback_empty
        // message.
        String comments = etComments.getText().toString().trim();
        CustomAlertDialog alertDialog = new CustomAlertDialog(this, null);
        if (comments.isEmpty()) {
            alertDialog.showMessageDialog(getString(R.string.feedback_empty));
            return;
        }
        // Both failed checks show a message and return, so the dialog stays open with the typed
        // text.
        if (!Helper.verifyInternetConnection((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            alertDialog.showMessageDialog(getString(R.string.noInternetConnection));
            return;
        }
        DialogHelper.hideDialogKeyboard(getContext(), getDialog());

        LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
        HashMap<String, String> params = new HashMap<>();
        params.put("comments", comments);
        // A missing plan is sent as an empty string, so the license_plan key is always present.
        Integer plan = loginManager.getLicensePlan();
        params.put("license_plan", plan != null ? plan.toString() : "");
        // The event name, app and platform are fixed strings; only the comments and the plan vary.
        NotifyLogManager.notifyLogSpecialInfoTask(getActivity(), "SUBSCRIPTION_FEEDBACK", "ADDITIO", "ANDROID", params);

        DialogFragment commentsSent = CommentsSentDlgFragment.newInstance(false);
        commentsSent.setShowsDialog(true);
        // Shown with the fragment manager this dialog uses, where it can find this dialog by its
        // tag.
        commentsSent.show(getFragmentManager(), "CommentsSentDlgFragment");
    }
}
