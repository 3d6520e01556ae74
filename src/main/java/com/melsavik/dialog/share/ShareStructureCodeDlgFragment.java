/*
 * Shows a finished share code in a dialog and lets the user copy it to the clipboard or send it by
 * email. newInstance packs the code, the dialog texts, the email subject and body, and an optional
 * Group into the fragment arguments. onCreate reads them back into fields, and onCreateView
 * inflates the layout, binds the views, wires the buttons and tints them. OK and Cancel both just
 * dismiss the dialog. Copying and emailing both read the code back from the displayed text view,
 * so they act on exactly what the dialog shows.
 */
package com.melsavik.dialog.share;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.Group;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ShareStructureCodeDlgFragment extends CustomDialogFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate; the Group is stored under
     * its own literal key "Group" instead of one of these.
     */
    public static String TAG_CODE = "Code";
    public static String TAG_DIALOG_TITLE = "DialogTitle";
    public static String TAG_EMAIL_SUBJECT = "EmailSubject";
    public static String TAG_EMAIL_BODY = "EmailBody";
    public static String TAG_DIALOG_MESSAGE = "DialogMessage";

    @BindView(R.id.txt_title)
    TypefaceTextView txtTitle;

    @BindView(R.id.txt_ok)
    TypefaceTextView txtOk;

    @BindView(R.id.txt_cancel)
    TypefaceTextView txtCancel;

    @BindView(R.id.txt_code)
    TypefaceTextView txtCode;

    @BindView(R.id.btn_copy_code)
    Button btnCopy;

    @BindView(R.id.btn_send)
    TypefaceTextView btnSend;

    @BindView(R.id.tv_code_title)
    TypefaceTextView txtCodeTitle;

    /**
     * Reference to this fragment for use inside the anonymous click listeners, where a bare this
     * would refer to the listener.
     */
    private ShareStructureCodeDlgFragment self = this;

    /**
     * Application context captured in onCreateView; onConfigurationChanged and copyCode use it, so
     * they depend on the view having been created first.
     */
    private Context mContext;

    private String code;
    private String title;
    private String message;
    private String emailSubject;
    private String emailBody;
    private Group group;

    /**
     * Everything goes into the arguments Bundle rather than fields, so the values can be read
     * again in onCreate when the system recreates the fragment; group may be null, which leaves
     * the default accent color.
     */
    public static ShareStructureCodeDlgFragment newInstance(String code, String dialogTitle, String dialogMessage, String emailSubject, String emailBody,Group group) {
        ShareStructureCodeDlgFragment fragment = new ShareStructureCodeDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        args.putString(TAG_CODE, code);
        args.putString(TAG_DIALOG_TITLE, dialogTitle);
        args.putString(TAG_DIALOG_MESSAGE, dialogMessage);
        args.putString(TAG_EMAIL_SUBJECT, emailSubject);
        args.putString(TAG_EMAIL_BODY, emailBody);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, 0);
        // A missing key or missing arguments leave the field null. TextView shows null as empty
        // text, and sendEmail treats a null subject or body as empty.
        if (self.getArguments() != null && self.getArguments().containsKey(TAG_CODE))
            code = self.getArguments().getString(TAG_CODE);

        if (self.getArguments() != null && self.getArguments().containsKey(TAG_DIALOG_TITLE))
            title = self.getArguments().getString(TAG_DIALOG_TITLE);

        if (self.getArguments() != null && self.getArguments().containsKey(TAG_DIALOG_MESSAGE))
            message = self.getArguments().getString(TAG_DIALOG_MESSAGE);

        if (self.getArguments() != null && self.getArguments().containsKey(TAG_EMAIL_SUBJECT))
            emailSubject = self.getArguments().getString(TAG_EMAIL_SUBJECT);

        if (self.getArguments() != null && self.getArguments().containsKey(TAG_EMAIL_BODY))
            emailBody = self.getArguments().getString(TAG_EMAIL_BODY);

        if (self.getArguments() != null && self.getArguments().containsKey("Group"))
            group = (Group) self.getArguments().getSerializable("Group");

        if (!Constants.DEVELOPMENT_MODE) {
            // Crashlytics Log
            FirebaseCrashlytics.getInstance().log("ShareStructureCodeDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, which
        // DialogFragment does with the view returned from this method.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Retrieve application context
        mContext = getActivity().getApplicationContext();

        // attachToRoot is false because DialogFragment installs the returned view into the dialog
        // itself.
        View rootView=inflater.inflate(R.layout.dlgfragment_share_structure_code, container, false);

        // Fills the @BindView fields through the generated binding class; initializeViews and
        // setColorToViews dereference those fields, so they must run after this.
        ButterKnife.bind(self, rootView);

        initializeViews();
        setColorToViews();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Dimensions are applied on every resume, including the first one after the dialog window
        // exists.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // mContext is the application context, so this cast works only when the app's Application
        // class is AppCommons; on tablets the dimensions set in onResume are kept.
        super.onConfigurationChanged(newConfig);

        // Retrieve application commons
        AppCommons appCommons = (AppCommons) mContext.getApplicationContext();

        // Re-apply dialog dimensions on phones
        if(!appCommons.getIsTablet())
            setDialogDimensions();
    }

    /**
     * Initialize controls.
     */
    private void initializeViews(){

        //Initialize OK button
        txtOk.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            // OK and Cancel behave the same: both only dismiss, and neither returns anything to a
            // caller.
            @Override
            public void onDebouncedClick(final View v) {
                self.dismiss();
            }
        });

        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(final View v) {
                self.dismiss();
            }
        });

        btnCopy.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(final View v) {
                copyCode();
            }
        });

        btnSend.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(final View v) {
                sendEmail();
            }
        });

        txtTitle.setText(title);
        txtCode.setText(code);
        txtCodeTitle.setText(message);
    }

    /**
     * Set colors to views
     */
    private void setColorToViews() {

        // Fallback accent used when no Group was passed.
        int colorAccent = ContextCompat.getColor(mContext, R.color.additio_red);

        if (group != null){
            // The group's color string must be in a form Color.parseColor accepts, such as #RRGGBB
            // or #AARRGGBB; otherwise it throws IllegalArgumentException and view creation fails.
            colorAccent = Color.parseColor(group.getColorHEX());
        }


        // The same accent tints the OK text, the copy button background and the send text.
        txtOk.setTextColor(colorAccent);
        btnCopy.setBackgroundColor(colorAccent);
        btnSend.setTextColor(colorAccent);
    }

    private void sendEmail(){
        Intent send = new Intent(Intent.ACTION_VIEW);
        // Subject and body are percent-encoded so spaces or characters like & and = cannot split
        // the query. The body is used as a format string with the displayed code as its argument,
        // so a body of "Use %s" with code ABC becomes "Use ABC", then encoded to "Use%20ABC".
        String uriText = "mailto:?to=\"\"&subject=" + Uri.encode(emailSubject != null ? emailSubject : "") +
        		"&body="+Uri.encode(emailBody != null ? String.format(emailBody, txtCode.getText().toString()) : "");

        Uri uri = Uri.parse(uriText);

        send.setData(uri);
        try{
            // Wrapping the intent in a chooser lets the user pick an app; if startActivity throws
            // ActivityNotFoundException, the catch shows the noEmailInDevice message instead.
            startActivity(Intent.createChooser(send, getString(R.string.title_email)));

        } catch (ActivityNotFoundException ex){
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, null);
            customAlertDialog.showMessageDialog(getString(R.string.noEmailInDevice));
        }
    }

    private void copyCode(){
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the text currently shown in txtCode rather than the code field, under the clip
        // label "SHARE_CODE".
        ClipData clip = ClipData.newPlainText("SHARE_CODE", txtCode.getText().toString());
        clipboard.setPrimaryClip(clip);

        Toast toast = Toast.makeText(mContext, mContext.getText(R.string.group_structure_share_code_copied), Toast.LENGTH_LONG);
        // The toast is centered on screen and shown for the long duration to confirm the copy.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
