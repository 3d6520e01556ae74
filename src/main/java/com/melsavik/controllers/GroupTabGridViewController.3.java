package com.melsavik.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.widgets.WalktroughListItem;
import java.util.ArrayList;
import java.util.List;

public class GroupTabGridViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment {
    private final Context mContext;
    @BindView(R.id.layout_walkthrough)
    RelativeLayout walkthroughLayout;
    @BindView(R.id.walkthrough_step1)
    WalktroughListItem walkthroughStep1;
    @BindView(R.id.walkthrough_step2)
    WalktroughListItem walkthroughStep2;
    @BindView(R.id.walkthrough_step3)
    WalktroughListItem walkthroughStep3;
    @BindView(R.id.walkthrough_step4)
    WalktroughListItem walkthroughStep4;
    @BindView(R.id.walkthrough_step5)
    WalktroughListItem walkthroughStep5;
    private Activity mActivity;
    private Fragment mFragment;
    private Boolean mAsyncTaskWorking;
    private final ArrayList<StudentGroup> mStudentGroupList;
    private List<String> mFilterQuery;
    private Boolean step2Done;
    private Boolean step3Done;
    private Boolean step4Done;
    private Runnable onEmptyGroupStandardsCallback;
    private Runnable onEmptyGroupSkillsCallback;
    private Group mGroup;
    private Tab mTab;
    private Boolean showHiddenColumns;


    public Group getGroup() {
        return mGroup;
    }

    /**
     * Setting a group also updates the view colors.
     */
    public void setGroup(Group mGroup) {
        this.mGroup = mGroup;
        updateViewsColor();
    }

    public Tab getTab() {
        return mTab;
    }

    public void setTab(Tab mTab) {
        this.mTab = mTab;
    }

    public boolean isBusy() {
        return mAsyncTaskWorking;
    }

    public List<String> getFilterQuery() {
        return mFilterQuery;
    }

    public void setFilterQuery(List<String> mFilterQuery) {
        this.mFilterQuery = mFilterQuery;
    }

    public void setOnEmptyGroupStandardsCallback(Runnable onEmptyGroupStandardsCallback) {
        this.onEmptyGroupStandardsCallback = onEmptyGroupStandardsCallback;
    }

    public Runnable getOnEmptyGroupSkillsCallback() {
        return onEmptyGroupSkillsCallback;
    }

    public void setOnEmptyGroupSkillsCallback(Runnable onEmptyGroupSkillsCallback) {
        this.onEmptyGroupSkillsCallback = onEmptyGroupSkillsCallback;
    }

    public Boolean getShowHiddenColumns() {
        return showHiddenColumns;
    }

    public void setShowHiddenColumns(Boolean showHiddenColumns) {
        this.showHiddenColumns = showHiddenColumns;
    }


    @Override
    public void attachActivity(Activity activity) {
        try {
            this.mActivity = activity;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void attachFragment(Fragment fragment) {
        this.mFragment = fragment;

    }

    @Override
    public void detachFragment() {
        // Clearing the reference keeps the view from holding a fragment it is no longer attached
        // to.
        this.mFragment = null;

    }

    /**
     * Orientation decides the walkthrough visibility, so it is re-evaluated on every configuration
     * change.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        manageWalkthroughVisibility();
        refreshGridColumns();
    }

    private void manageWalkthroughVisibility() {
        int visibility = View.GONE;


        // The walkthrough is a candidate only when the tab is stored in the DAO, has no columns or
        // the group has no students, the group is writable, and the tab is not a standards, skills
        // or specific-skills tab. mTab and mGroup must be set before this runs.
        if (mTab.isAttachedInDAO() && (mTab.getColumnConfigList().size() == 0 || mStudentGroupList.size() == 0)
                && !mGroup.isReadOnly() && !mTab.isStandardsTab()
                && !mTab.isSkillsTab() && !mTab.isSpecificSkillsTab()) {

            // Even when the conditions hold, a phone in portrait keeps the walkthrough hidden; it
            // shows only on tablets or in landscape.
            if (((AppCommons) mContext.getApplicationContext()).getIsTablet() ||
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
        }

        walkthroughLayout.setVisibility(visibility);

        // Step states are refreshed only while the walkthrough is shown.
        if (visibility == View.VISIBLE) {
            // Steps 1 and 5 are derived from current data: students present, and at least one
            // column configured.
            walkthroughStep1.setStepDone(mStudentGroupList.size() > 0);
            walkthroughStep2.setStepDone(step2Done);
            walkthroughStep3.setStepDone(step3Done);
            walkthroughStep4.setStepDone(step4Done);
            walkthroughStep5.setStepDone(mTab.getColumnConfigList().size() > 0);
        }
    }

}
