/*
 * Offers the Collaborate license to logged-in users who do not yet have it once they have more
 * than 75 non-sample columns. canShowCollaborateInfoDialog makes that decision from login state,
 * the column count and two flags in the "User" preferences. The dialog then lets the user send an
 * email, close, postpone or silence the offer. Callers choose which buttons appear with
 * setShowRemindMeLater before the view is created, because initializeViews reads the flag only
 * once. ButterKnife fills the view fields in onCreateView, and initializeViews must run after that
 * binding.
 */
package com.melsavik.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.ColumnConfig;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

public class CollaborateInfoDlgFragment extends CustomDialogFragment {
    /**
     * Postponement length in days. It is multiplied out in int milliseconds: 3 gives 259,200,000,
     * and values above 24 overflow int.
     */
    final int ALERT_DAYS_AFTER = 3;
    final int COLUMNS_NEED_TO_SHOW_ALERT = 75;
    final String REMIND_ME_LATER_KEY = "collaborateRemindMeLater";
    final String NOT_SHOW_MORE_KEY = "collaborateNotShowMore";
    private Context context;
    /**
     * Passed to ButterKnife.bind as the binding target.
     */
    private CollaborateInfoDlgFragment self = this;
    @BindView(R.id.txt_close)
    TextView txtClose;
    @BindView(R.id.txt_later)
    TextView txtLater;
    @BindView(R.id.txt_no_show_more)
    TextView txtNoShowMore;
    @BindView(R.id.btn_contact)
    Button btnContact;
    @BindView(R.id.img_background)
    ImageView imageBackground;

    /**
     * Chooses between a single close action (false) and the later / don't show again pair (true).
     */
    private boolean showRemindMeLater = false;

    public boolean isShowRemindMeLater() {
        return showRemindMeLater;
    }

    public void setShowRemindMeLater(boolean show) {
        showRemindMeLater = show;
    }

    public static CollaborateInfoDlgFragment newInstance() {
        return new CollaborateInfoDlgFragment();
    }

    /**
     * The given context must be the application object, since it is cast to AppCommons to reach
     * the DAO session.
     */
    public boolean canShowCollaborateInfoDialog (Context context) {
        if (!LoginAndLicenseManager.getInstance().userIsLogged()
                || LoginAndLicenseManager.getInstance().userHasCollaborateLicense()) {
            return false;
        }
        int columns = ColumnConfig.countAllExcludingSample((((AppCommons) context).getDaoSession()));
        // Strictly greater than: 75 columns does not trigger the offer, but 76 does.
        if (columns > COLUMNS_NEED_TO_SHOW_ALERT) {
            SharedPreferences prefs = context.getSharedPreferences("User", Context.MODE_PRIVATE);
            if (prefs.getBoolean(NOT_SHOW_MORE_KEY, false)) {
                return false;
            } else {
                long remindMeLaterTimestamp = prefs.getLong(REMIND_ME_LATER_KEY, 0);
                // A zero timestamp means the user never postponed. Otherwise the dialog may show
                // again only once the stored moment has passed, for example 3 days after "later"
                // was tapped.
                if (remindMeLaterTimestamp != 0) {
                    return remindMeLaterTimestamp < new Date().getTime();
                } else {
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("CollaborateInfoDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Touches outside are ignored, so the dialog only closes through one of its own actions.
        getDialog().setCanceledOnTouchOutside(false);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        context = getActivity().getApplicationContext();

        View rootView = inflater.inflate(R.layout.dlgfragment_collaborate_info, container, false);

        ButterKnife.bind(self, rootView);

        initializeViews();

        return rootView;
    }


    private void initializeViews() {
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

        // Only swaps visibility toward the postpone controls; the layout's default visibilities
        // apply when the flag is false.
        if (isShowRemindMeLater()) {
            txtClose.setVisibility(View.GONE);
            txtLater.setVisibility(View.VISIBLE);
            txtNoShowMore.setVisibility(View.VISIBLE);
        }

        SharedPreferences prefs = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                dismiss();

            }
        });
        txtNoShowMore.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                // commit writes synchronously, so the flag is stored before the dialog closes and
                // before any later canShow check reads it.
                prefs.edit().putBoolean(NOT_SHOW_MORE_KEY, true).commit();
                dismiss();
            }
        });
        txtLater.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                Date date = new Date();
                // Stores an absolute epoch-millisecond time, which canShowCollaborateInfoDialog
                // compares with the current time.
                long dateWhenRemindUser = date.getTime() + ((ALERT_DAYS_AFTER * 24 * 60 * 60 * 1000));
                prefs.edit().putLong(REMIND_ME_LATER_KEY, dateWhenRemindUser).commit();
                dismiss();
            }
        });
        // Called here so the first layout already respects the phone-landscape rule, and again on
        // every configuration change.
        hideImageOnPhoneLandscapeIfNeed();
    }

    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String to = getString(R.string.collaborate_info_email);
        String subject = getString(R.string.collaborate_info_email_subject);
        String body = getString(R.string.collaborate_info_email_body);

        // The message MIME type narrows the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // the user can choose the email client
            startActivity(Intent.createChooser(emailIntent, getString(R.string.title_email)));
        } catch (ActivityNotFoundException ex) {
            // Without any app able to send, the user sees a message instead of a crash.
            CustomAlertDialog dialog = new CustomAlertDialog(this, null);
            dialog.showMessageDialog(getString(R.string.noEmailInDevice));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setIconPickerDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setIconPickerDialogDimensions();
        hideImageOnPhoneLandscapeIfNeed();
    }

    private void hideImageOnPhoneLandscapeIfNeed() {
        Configuration config = getResources().getConfiguration();
        // Only phones in landscape lose the background image; tablets and portrait always show it.
        if (!((AppCommons) getActivity().getApplicationContext()).getIsTablet()
                && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageBackground.setVisibility(View.GONE);
        } else {
            imageBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. There is no fallback if none exists.
     */
    public void openInfoUrl(String infoURL) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(infoURL));
        startActivity(intent);
    }
}
