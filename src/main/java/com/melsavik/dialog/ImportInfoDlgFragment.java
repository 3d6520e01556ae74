/*
 * Shows an information dialog about importing students, tinted with the group's color, and lets
 * the user turn it off for later. ButterKnife binds the layout views in onCreateView, after which
 * initializeViews wires the buttons and setColorToViews tints them. The more-info button opens a
 * help topic when online, or shows a no-connection message otherwise. The cancel label stores the
 * do-not-show choice in default shared preferences, notifies the target and dismisses. Callers can
 * read that preference through getPrefsShowImportInfo.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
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
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.melsavik.model.Group;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ImportInfoDlgFragment extends CustomDialogFragment {

    private ImportInfoDlgFragment self = this;
    private Context context;

    @BindView(R.id.btn_more_info)
    Button btnMoreInfo;
    @BindView(R.id.txt_cancel)
    TextView txtCancel;
    @BindView(R.id.tv_import_info)
    TextView tvImportInfo;
    @BindView(R.id.cb_no_show_more)
    CheckBox cbBoxNoShowMore;
    @BindView(R.id.lbl_checkbox_no_show_more)
    TextView lblCheckboxNoShowMore;

    /**
     * Optional; when it is null the views keep the app's red color.
     */
    private Group group;

    public static ImportInfoDlgFragment newInstance(Group group) {
        ImportInfoDlgFragment importInfoDlgFragment = new ImportInfoDlgFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Group", group);
        importInfoDlgFragment.setArguments(bundle);
        return importInfoDlgFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }
        if (!Constants.DEVELOPMENT_MODE)
            FirebaseCrashlytics.getInstance().log("ImportInfoDlgFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not close the dialog, so the cancel label, where the preference is
        // saved, is the usual way out.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        context = getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.dlgfragment_import_info, container, false);
        // Binding must happen before initializeViews and setColorToViews, since both use the bound
        // fields.
        ButterKnife.bind(self, view);
        initializeViews();
        setColorToViews();

        return view;
    }

    private void setColorToViews() {
        int currentColor = ContextCompat.getColor(context, R.color.additio_red);
        // Color.parseColor throws IllegalArgumentException if the stored hex string is not a valid
        // color.
        if (group != null)
            currentColor = Color.parseColor(group.getColorHEX());
        btnMoreInfo.setBackgroundColor(currentColor);
        lblCheckboxNoShowMore.setTextColor(currentColor);
        // mutate gives this checkbox its own drawable state, so the multiply tint does not change
        // other views that use the same background.
        Drawable drawable = cbBoxNoShowMore.getBackground();
        if (drawable != null)
            drawable.mutate().setColorFilter(currentColor, PorterDuff.Mode.MULTIPLY);
    }

    private void initializeViews() {
        tvImportInfo.setText(getString(R.string.importStudents_alert_content_android));
        btnMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpTopic(getString(R.string.help_addNewStudent_url));
            }
        });

        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The preference is saved before the target is told, so a target that reads
                // getPrefsShowImportInfo in its result handler sees the new value. The result
                // carries no intent.
                savePreferences();
                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null) {
                    targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
                dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setImportInfoDialogDimensions();
    }

    /**
     * Stores the inverse of the checkbox: ticking it saves false, so getPrefsShowImportInfo later
     * returns false.
     */
    private void savePreferences() {
        boolean checked = cbBoxNoShowMore.isChecked();
        setPrefsShowImportInfo(context, !checked);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setImportInfoDialogDimensions();
    }

    public static void setPrefsShowImportInfo(Context context, boolean importInfo) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // commit writes synchronously and blocks until the value is stored.
        prefs.edit().putBoolean("IMPORT_INFO_MODAL", importInfo).commit();
    }

    public static boolean getPrefsShowImportInfo(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Defaults to true, so the dialog counts as enabled until the user ticks the box and
        // cancels.
        return prefs.getBoolean("IMPORT_INFO_MODAL", true);
    }

    private void showHelpTopic(String helpTopic) {
        // Help opens in a HelpDlgFragment only when there is a connection, with this fragment as
        // its target under request code 31.
        ConnectivityManager connectionService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Helper.verifyInternetConnection(connectionService)) {
            DialogFragment helpDlgFragment = HelpDlgFragment.newInstance(helpTopic, false, false, true);
            helpDlgFragment.setTargetFragment(self, 31);
            helpDlgFragment.setShowsDialog(true);
            helpDlgFragment.show(getFragmentManager(), "helpDlgFragment");
        } else {
            CustomAlertDialog d = new CustomAlertDialog(self, null);
            d.showMessageDialog(getString(R.string.noInternetConnection));
        }
    }
}
