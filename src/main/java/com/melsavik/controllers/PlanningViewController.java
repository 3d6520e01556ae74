package com.melsavik.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.dialog.DatePickerDlgFragment;
import com.melsavik.dialog.share.ImportPlanningSessionsDlgFragment;
import com.melsavik.dialog.share.ShareStructureCodeDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.Group;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

/**
 * {@link RelativeLayout} class to manage the Planning view. It inflates the
 * controller_planning.xml and switches between the week and year planning views.
 *
 * @see RelativeLayout
 * @see ViewAttachedToActivity
 * @see ViewAttachedToFragment
 */
public class PlanningViewController extends RelativeLayout implements ViewAttachedToActivity, ViewAttachedToFragment {

    /**
     * Mode values. They are also used as the tags of the two tab layouts and as switch cases, so
     * WEEK and YEAR must stay distinct.
     */
    public static final int WEEK = 0;
    public static final int YEAR = 1;
    @BindView(R.id.planning_week_view_controller)
    PlanningWeekViewController mPlanningWeekViewController;
    @BindView(R.id.planning_year_view_controller)
    PlanningYearViewController mPlanningYearViewController;
    @BindView(R.id.ll_week)
    LinearLayout llWeek;
    @BindView(R.id.ll_year)
    LinearLayout llYear;
    @BindView(R.id.v_week)
    View vWeek;
    @BindView(R.id.v_year)
    View vYear;
    private Activity mActivity;
    private Fragment mFragment;
    private final Context mContext;
    private Group mGroup = null;
    /**
     * Starts in WEEK mode. init() applies this value while the constructor runs, so the week view
     * shows first.
     */
    private int mode = WEEK;
    private PlanningModeChangeListener listener;
    private final View rootView;

    /**
     * Instantiates a new Planning view controller.
     *
     * @param context the application context
     */
    public PlanningViewController(final Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new Planning view controller.
     *
     * @param context the application context
     * @param attrs   the View's attrs
     */
    public PlanningViewController(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new Planning view controller.
     *
     * @param context the application context
     * @param attrs   the View's attrs
     * @param defStyleAttr    the View's style
     */
    public PlanningViewController(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The view fills its parent unless the parent later assigns its own layout params.
        setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With this view as root and attach on, the inflater adds the layout's children to this
        // view and returns this view. So rootView is this same object.
        rootView = LayoutInflater.from(context).inflate(R.layout.controller_planning, this);

        mContext = getContext();
        rootView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.calendar_background));

        // Binding must come before init(), which uses the bound tab and indicator views.
        ButterKnife.bind(this, rootView);

        init();
    }

    @Override
    public void attachActivity(final Activity activity) {
        mActivity = activity;
        // Both child controllers get the activity, not only the visible one, so the hidden one is
        // ready when the mode switches.
        mPlanningWeekViewController.attachActivity(mActivity);
        mPlanningYearViewController.attachActivity(mActivity);
    }

    @Override
    public void detachActivity() {
        mActivity = null;
        mPlanningWeekViewController.detachActivity();
        mPlanningYearViewController.detachActivity();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void attachFragment(final Fragment fragment) {
        mFragment = fragment;
        mPlanningWeekViewController.attachFragment(mFragment);
        mPlanningYearViewController.attachFragment(mFragment);
    }

    @Override
    public void detachFragment() {
        mFragment = null;
        mPlanningWeekViewController.detachFragment();
        mPlanningYearViewController.detachFragment();
    }

    private final OnClickListener changePlanningViewModeOnClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The tag is the mode constant set in init(). Tapping the tab that is already selected
            // does nothing: it does not hide the keyboard, update the view or call the listener.
            if ((Integer) v.getTag() != mode) {
                PlanningViewController.this.mode = (Integer) v.getTag();
                selectOption(mode);
            }
        }
    };

    /**
     * Gets default selected option.
     *
     * @return the mode
     * @see #WEEK
     * @see #YEAR
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets default selected option.
     *
     * @param mode the mode
     *             {@link #WEEK}
     *             {@link #YEAR}
     */
    public void setMode(final int mode) {
        // This only stores the value. Visibility and the listener change only when
        // updatePlanningMode runs through selectOption.
        this.mode = mode;
    }

    /**
     * Gets change planning listener.
     *
     * @return the listener
     */
    public PlanningModeChangeListener getListener() {
        return listener;
    }

    /**
     * Sets change planning listener.
     *
     * @param listener the listener
     */
    public void setListener(final PlanningModeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets Planning mGroup context.
     *
     * @param mGroup the group to filter the planning events
     */
    public void setGroup(final Group mGroup) {
        this.mGroup = mGroup;
        mPlanningWeekViewController.setGroup(this.mGroup);
        mPlanningYearViewController.setGroup(this.mGroup);
    }

    /**
     * Handle result boolean. This should be called from the hosting {@link androidx.fragment.app.Fragment}
     * onActivityResult(int requestCode, int resultCode, Intent data).
     *
     * @param requestCode the request code, make sure your values don't interfere
     *                    with other codes.
     * @param resultCode  the result code
     * @param data        the data
     * @return the boolean. True if the result was handled here.
     */
    public boolean handleResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the controller for the current mode sees the result first. The hidden controller
        // never sees it.
        boolean handle = false;

        switch (mode) {
            case YEAR:
                handle = mPlanningYearViewController.handleResult(requestCode, resultCode, data);
                break;
            case WEEK:
                handle = mPlanningWeekViewController.handleResult(requestCode, resultCode, data);
                break;
        }

        // event wasn't handled by controller
        if (!handle) {
            // These request codes are checked only when the active controller did not handle the
            // result.
            switch (requestCode) {
                case 128:
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().log("PLANNING CODE_SHARE_STRUCTURE");
                    }
                    // This runs only for an OK result that carries the code extra. Building and
                    // showing the dialog needs both the activity and the fragment attached.
                    if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey(ShareStructureCodeDlgFragment.TAG_CODE)) {
                        ShareStructureCodeDlgFragment.newInstance(data.getExtras().getString(ShareStructureCodeDlgFragment.TAG_CODE), mActivity.getString(R.string.share_planification), mActivity.getString(R.string.share_planification_code_info), mActivity.getString(R.string.share_rubrics_code_email_subject), mActivity.getString(R.string.share_rubrics_code_email_body), mGroup)
                                .show(mFragment.getFragmentManager(), "ShareStructureCodeDlgFragment");
                        handle = true;
                    }
                    break;
                case 129:
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().log("PLANNING CODE_IMPORT_STRUCTURE");
                    }
                    if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("SharedStructure")) {
                        final ImportPlanningSessionsDlgFragment people = ImportPlanningSessionsDlgFragment.newInstance(data.getExtras().getString("SharedStructure"), mGroup);
                        // Result code 130 sends the import dialog's result back through the host
                        // fragment to case 130 below.
                        people.setTargetFragment(mFragment, 130);
                        people.show(mFragment.getFragmentManager(), "ImportPlanningSessionsDlgFragment");
                    }
                    // This is reported as handled even when the result was cancelled or had no
                    // shared structure.
                    handle = true;
                    break;
                case 130:
                    try {
                        // If the view is detached, the exception is only printed. handle stays
                        // false for this code either way.
                        refreshSoft();
                    } catch (final ViewAttachedToActivity.ViewNotAttachedToActivityException | ViewAttachedToFragment.ViewNotAttachedToFragmentException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        return handle;
    }

    /**
     * Gets subtitle.
     *
     * @return the subtitle
     */
    public String getSubtitle(){
        // Year mode has no subtitle and returns an empty string, not null.
        return mode == WEEK ? mPlanningWeekViewController.getWeekTitle(mContext) : "";
    }

    /**
     * Refreshes the selected Planning view.
     *
     * @throws ViewAttachedToActivity.ViewNotAttachedToActivityException if the view isn't attached to activity
     * @throws ViewAttachedToFragment.ViewNotAttachedToFragmentException if the view isn't attached to fragment
     */
    public void refresh() throws ViewAttachedToActivity.ViewNotAttachedToActivityException, ViewAttachedToFragment.ViewNotAttachedToFragmentException {
        // Both attachments are checked before either child controller is touched. A missing
        // activity is reported before a missing fragment.
        if (mActivity == null) {
            throw new ViewAttachedToActivity.ViewNotAttachedToActivityException(PlanningViewController.class.getSimpleName() + " must be attached to activity");
        } else if (mFragment == null) {
            throw new ViewAttachedToFragment.ViewNotAttachedToFragmentException(PlanningViewController.class.getSimpleName() + " must be attached to fragment");
        } else {
            switch (mode) {
                case YEAR:
                    mPlanningYearViewController.refresh();
                    break;
                case WEEK:
                    mPlanningWeekViewController.refresh();
                    break;
            }
        }
    }

    /**
     * Refresh soft.
     *
     * @throws ViewAttachedToActivity.ViewNotAttachedToActivityException the view not attached to activity exception
     * @throws ViewAttachedToFragment.ViewNotAttachedToFragmentException the view not attached to fragment exception
     */
    public void refreshSoft() throws ViewAttachedToActivity.ViewNotAttachedToActivityException, ViewAttachedToFragment.ViewNotAttachedToFragmentException {
        if (mActivity == null) {
            throw new ViewAttachedToActivity.ViewNotAttachedToActivityException(PlanningViewController.class.getSimpleName() + " must be attached to activity");
        } else if (mFragment == null) {
            throw new ViewAttachedToFragment.ViewNotAttachedToFragmentException(PlanningViewController.class.getSimpleName() + " must be attached to fragment");
        } else {
            // This matches refresh() except in week mode, where it calls reloadWeek() instead of
            // refresh().
            switch (mode) {
                case YEAR:
                    mPlanningYearViewController.refresh();
                    break;
                case WEEK:
                    mPlanningWeekViewController.reloadWeek();
                    break;
            }
        }
    }

    /**
     * Handles the user Planning option selection.
     *
     * @param newMode the selected option
     * @see #WEEK
     * @see #YEAR
     */
    public void selectOption(final int newMode) {
        // Unlike the click handler, this has no same-mode check. Calling it directly always
        // updates the view and notifies the listener.
        mode = newMode;

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any open keyboard when the planning view switches.
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        updatePlanningMode();

        // The listener is optional and is called after the view already shows the new mode.
        if (listener != null) {
            listener.onChangeMode(mode);
        }
    }

    /**
     * Shows the {@link androidx.fragment.app.DialogFragment} used to pick a date.
     * @see DatePickerDlgFragment
     * @see DialogFragment
     */
    public void showDatepicker() {
        // The picker opens on the current date. Result code 72 returns the picked date to the host
        // fragment, so a fragment must be attached.
        final DialogFragment datePicker = DatePickerDlgFragment.newInstance(Calendar.getInstance().getTime());
        datePicker.setTargetFragment(mFragment, 72);
        datePicker.show(mFragment.getFragmentManager(), "DatePickerDlgFragment");
    }

    private void init() {
        // The tag holds the mode that the click handler compares with and switches to.
        llWeek.setTag(WEEK);
        llWeek.setOnClickListener(changePlanningViewModeOnClickListener);
        llYear.setTag(YEAR);
        llYear.setOnClickListener(changePlanningViewModeOnClickListener);
        // Applies the starting mode so that only one controller is visible from the start.
        updatePlanningMode();
    }

    private void updatePlanningMode() {
        // Both indicators and both controllers are reset first, so at most one of each is shown. A
        // mode value other than WEEK or YEAR leaves both hidden.
        vWeek.setVisibility(INVISIBLE);
        vYear.setVisibility(INVISIBLE);
        mPlanningWeekViewController.setVisibility(GONE);
        mPlanningYearViewController.setVisibility(GONE);

        switch (mode) {
            case WEEK:
                vWeek.setVisibility(VISIBLE);
                mPlanningWeekViewController.setVisibility(VISIBLE);
                break;
            case YEAR:
                vYear.setVisibility(VISIBLE);
                mPlanningYearViewController.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Listener intended to be extended by any android component that wants to be notified about
     * this {@link PlanningViewController } mode change
     */
    public interface PlanningModeChangeListener {
        /**
         * On change mode.
         *
         * @param mode the new mode
         */
        void onChangeMode(int mode);
    }
}
