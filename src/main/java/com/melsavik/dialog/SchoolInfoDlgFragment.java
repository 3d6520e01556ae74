/*
 * Shows a modal with a link button and a close action, and remembers in default shared preferences
 * whether to show it again. An optional Group from the arguments colours the button, the label and
 * the checkbox; without one, a default colour is used. Closing saves the inverse of the "no show
 * more" checkbox under "SCHOOL_INFO_MODAL", reports RESULT_OK to the target fragment if there is
 * one, and dismisses. Callers read the flag with getPrefsShowSchoolInfo, which defaults to true.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.domain.Constants;
import com.melsavik.model.Group;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SchoolInfoDlgFragment extends CustomDialogFragment {
    @BindView(R.id.cb_no_show_more)
    CheckBox cbBoxNoShowMore;
    @BindView(R.id.lbl_checkbox_no_show_more)
    TextView lblCheckboxNoShowMore;
    @BindView(R.id.btn_more_info)
    Button btnMoreInfo;
    @BindView(R.id.txt_cancel)
    TextView txtCancel;

    /**
     * The same object as this; it is passed to ButterKnife.bind.
     */
    private SchoolInfoDlgFragment self = this;
    private Context context;
    private Group group;

    public static SchoolInfoDlgFragment newInstance(Group group) {
        SchoolInfoDlgFragment f = new SchoolInfoDlgFragment();

        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A theme of 0 means the default theme for the chosen style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }

        // Crashlytics
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("SchoolInfoDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // The no-title feature must be requested before the dialog gets its content, so it is done
        // here, before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // ColorDrawable(0) is fully transparent, so only the layout's own background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // The application context is kept for colour lookup and preference writes.
        context = getActivity().getApplicationContext();
        View rootView = inflater.inflate(R.layout.dlgfragment_school_info, group, false);

        // Binding must come before initializeViews and setColorToViews, which both use the bound
        // fields.
        ButterKnife.bind(self, rootView);
        initializeViews();
        setColorToViews();

        return rootView;
    }

    private void setColorToViews() {
        int color = ContextCompat.getColor(context, R.color.additio_red);

        if (group != null) {
            // parseColor throws IllegalArgumentException for text that is not a colour such as
            // "#RRGGBB".
            color = Color.parseColor(group.getColorHEX());
        }

        btnMoreInfo.setBackgroundColor(color);
        lblCheckboxNoShowMore.setTextColor(color);
        Drawable cb = cbBoxNoShowMore.getBackground();
        // Some checkbox styles have no background. mutate stops the tint from reaching other views
        // that share this drawable's state.
        if (cb != null) {
            cb.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void initializeViews() {
        btnMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //open link
                String url = getString(R.string.mail_schoolRecommend_button_href);
                openInfoUrl(url);
            }
        });

        // The click is debounced so that rapid taps cannot save and dismiss twice.
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                //save info and close dialog
                savePreferences();
                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null) {
                    // No data intent is sent; the target gets only its request code and RESULT_OK.
                    targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
                dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setSchoolInfoDialogDimensions();
    }

    private void savePreferences() {
        boolean checked = cbBoxNoShowMore.isChecked();
        // A checked "no show more" box stores false, so getPrefsShowSchoolInfo then returns false.
        setPrefsShowSchoolInfo(context, !checked);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSchoolInfoDialogDimensions();
    }

    public static void setPrefsShowSchoolInfo(Context context, boolean showInfo) {
        // commit writes synchronously, and its boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putBoolean("SCHOOL_INFO_MODAL", showInfo).commit();
    }

    public static boolean getPrefsShowSchoolInfo(Context context) {
        // Returns true until a value has been saved, so the dialog shows by default.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("SCHOOL_INFO_MODAL", true);
    }

    public void openInfoUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Throws ActivityNotFoundException if no installed app can handle the URL.
        startActivity(intent);
    }
}
