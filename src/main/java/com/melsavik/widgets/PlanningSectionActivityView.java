/*
 * Row view for one planning section activity that shows its title and, when the activity has an
 * exercise, a tinted icon that opens a preview. The activity's Long id is kept as the view tag and
 * the record is loaded through its DAO when needed, so the row holds no model object. Tapping the
 * row opens an edit dialog and tapping the icon opens a web view dialog, or a warning below API
 * 24; both use the fragment passed to bindView, which must be called before either tap.
 */
package com.melsavik.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.PlanningSectionActiviyDlgFragment;
import com.melsavik.dialog.PlanningWebViewDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.Helper;
import com.melsavik.model.PlanningSectionActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form widget displaying an PlanningSectionActivity objects.
 *
 * @see PlanningSectionListView
 */
public class PlanningSectionActivityView extends RelativeLayout implements View.OnClickListener {

    @BindView(R.id.tv_title)
    TypefaceTextView tvTitle;

    @BindView(R.id.iv_didacticProgram)
    ImageView ivDidacticProgram;

    private Context mContext;
    private PlanningSectionActivityView self = this;

    private boolean initialized = false;
    /**
     * Set by bindView and used to show and target the dialogs opened from this row; null until
     * then.
     */
    private FragmentManager fm = null;
    private Fragment fragment = null;
    private Activity activity = null;

    /**
     * Tint applied to the exercise icon with MULTIPLY blending.
     */
    private int groupColor;


    /**
     * Construct the view representing a PlanningSectionActivity object.
     *
     * @param context application context
     * @param attrs   additional attributes to instantiate the view
     */
    public PlanningSectionActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads this view's own XML attributes; the array is recycled in the finally block once
        // the color is read, even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.PlanningSectionActivityView,
                0, 0
        );

        setWillNotDraw(false);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.view_planning_section_activity_item, this, true);

        try {
            groupColor = a.getColor(0, ContextCompat.getColor(getContext(), R.color.additio_red));
        } finally {
            a.recycle();
        }

        // Must follow the inflate and come before updateGroupColor, which tints ivDidacticProgram
        // and would fail on an unbound field.
        ButterKnife.bind(this, view);

        // Needed by the DAO lookup in getPlanningSectionActivity.
        this.mContext = context;

        initializeViews();

        updateGroupColor();

        // The whole row is clickable and handled by onClick below.
        self.setOnClickListener(this);
    }

    public String getTitle() {
        return tvTitle.getText().toString();
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public int getGroupColor() {
        return groupColor;
    }

    public void setGroupColor(int groupColor) {
        // Re-tints the icon at once; invalidate then redraws the row.
        this.groupColor = groupColor;
        updateGroupColor();
        invalidate();
    }

    public void setPlanningSectionActivity(Long planningSectionActivtyId) {
        // Replaces any previous id, then refreshes the icon from the loaded record; a null id
        // hides the icon.
        self.setTag(planningSectionActivtyId);

        updateExerciseView();
    }

    public void updateExerciseView() {
        PlanningSectionActivity psa = getPlanningSectionActivity();
        // The icon is shown only when the record exists and has an exercise id.
        if (psa != null && psa.getExerciseId() != null) {
            ivDidacticProgram.setVisibility(View.VISIBLE);
            ivDidacticProgram.setColorFilter(new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));
            // The listener captures the record loaded now, so a tap uses this exercise id until
            // updateExerciseView runs again.
            ivDidacticProgram.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT < 24) {
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext(), null);
                        customAlertDialog.showWarningDialog(getResources().getString(R.string.alert), getResources().getString(R.string.min_version_web_view));
                    } else {
                        String baseUrl = Helper.getAdditioBaseUrl();
                        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();
                        Integer authType;
                        String AppId;
                        // Auth type 0 builds the app id from the current user's email and
                        // password; auth type 1, for social accounts, uses the current ID token
                        // instead.
                        if(!loginAndLicenseManager.isLoggedWithSocialAccount()){
                            authType=0;
                            String username = loginAndLicenseManager.getCurrentUserEmail();
                            String password = loginAndLicenseManager.getCurrentUserPassword();

                            // Credentials are sent Base64-encoded as "email:password"
                            String credentials = username + ":" + password;
                            byte[] data = new byte[0];
                            try {
                                data = credentials.getBytes("UTF-8");
                                // Use String.replace() to remove any newline characters
                                AppId = Base64.encodeToString(data, Base64.DEFAULT);
                                // Base64.DEFAULT inserts line breaks, which this removes; URL
                                // encoding then escapes characters such as plus, slash and equals
                                // so the value survives as a query parameter.
                                AppId = AppId.replace(System.getProperty("line.separator"), "");
                                AppId = URLEncoder.encode(AppId, "UTF-8");

                            } catch (UnsupportedEncodingException e) {
                                // On encoding failure the app id is left empty and, outside
                                // development mode, a line is logged to Crashlytics.
                                AppId ="";

                                if(!Constants.DEVELOPMENT_MODE){
                                    FirebaseCrashlytics.getInstance().log("STUDENT_DLG_FRAGMENT");
                                }
                            }

                        }else{
                            authType=1;
                            AppId = loginAndLicenseManager.getCurrentUserIdToken();
                        }

                        String prefix = "?";
                        // For exercise 42 this is the base URL from Helper followed by
                        // access/device?appid=...&auth_type=0&r=project-planner/preview-exercise/42.
                        DialogFragment dlgWebView = PlanningWebViewDlgFragment.newInstance(baseUrl+"access/device"+prefix+"appid="+AppId+"&auth_type="+authType+"&r=project-planner/preview-exercise/" + psa.getExerciseId());
                        dlgWebView.setShowsDialog(true);
                        // Request code 119 marks this result for the bound fragment, which must
                        // not be null because its fragment manager shows the dialog.
                        dlgWebView.setTargetFragment(fragment, 119);
                        dlgWebView.show(fragment.getFragmentManager(), "PlanningWebViewDlgFragment");
                    }
                }
            });
        } else {
            ivDidacticProgram.setVisibility(View.GONE);
        }
    }

    /**
     * Must be called before the row or the icon is tapped, since both click paths use these
     * references.
     */
    public void bindView(FragmentManager fm, Fragment fragment, Activity activity) {
        initialized = true;
        this.fm = fm;
        this.fragment = fragment;
        this.activity = activity;
    }

    private void updateGroupColor() {
        ivDidacticProgram.setColorFilter(new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));
    }

    private void initializeViews() {


    }

    /**
     * Each call loads the record again through the DAO by the tag id and returns null when no id
     * is set; the tag must be a Long or the cast throws.
     */
    public PlanningSectionActivity getPlanningSectionActivity() {
        PlanningSectionActivity psa = null;
        Long psaId = (Long) self.getTag();
        if (psaId != null) {
            psa = new PlanningSectionActivity().getDao(mContext).load(psaId);
        }
        return psa;
    }

    @Override
    public void onClick(View v) {
        // Opens the activity dialog for the record's section with request code 142, shown through
        // fm; nothing happens when no record is found.
        PlanningSectionActivity psa = getPlanningSectionActivity();
        if (psa != null) {
            PlanningSectionActiviyDlgFragment dlgFragment = PlanningSectionActiviyDlgFragment.newInstance(psa.getPlanningSection(), psa);

            dlgFragment.setTargetFragment(fragment, 142);
            dlgFragment.show(fm, "PlanningSectionActiviyDlgFragment");
        }
    }
}
