package com.melsavik.controllers;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.melsavik.additio.R;
import com.melsavik.custom.ObservableHorizontalScrollView;
import com.melsavik.domain.AppCommons;
import com.melsavik.grid.ColumnType;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.widgets.grid.GridTabHeaderView;
import com.melsavik.widgets.grid.GridTwoDimensionalValueCellView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class GroupTabGridViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment {

    //region Constants and variables
    private final DaoSession mDaoSession;
    private Group mGroup;
    private Tab mTab;
    private final Context mContext;
    private Fragment mFragment;
    /**
     * Caps only the header columns created per list in onPostExecute. doInBackground still builds
     * cells for every skill or standard.
     */
    private final int MAX_NUMBER_OF_COLUMNS;
    private int mGroupRowHeight = 0;
    private final ArrayList<ColumnConfig> mAllColumnConfigList;
    private ArrayList<StudentGroup> mFilteredStudentGroupList;
    @BindView(R.id.gridlayout_titles)
    GridTabHeaderView gridLayoutTitles;
    @BindView(R.id.gridlayout_columns)
    GridTwoDimensionalValueCellView gridLayoutColumns;
    @BindView(R.id.layout_titles)
    RelativeLayout layoutColumnTitles;
    @BindView(R.id.layout_empty_titles)
    RelativeLayout layoutNoColumnTitles;
    @BindView(R.id.horiz_scrollview_titles)
    ObservableHorizontalScrollView horizontalScrollViewTitles;
    /**
     * Set by the first load and cleared when that load posts. A load started meanwhile changes
     * nothing: no clearing, no dialog, no cells, and it leaves the flag alone.
     */
    private Boolean mAsyncTaskWorking = false;
    //endregion

    private void loadStandardsSkillsColumns(final Tab sTab) {
        AdditioAsyncTask setColumnsAsyncTask = new AdditioAsyncTask() {

            private final ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);

            private final ArrayList<GroupSkill> groupKeySkillArrayList = new ArrayList<>();

            private final ArrayList<GroupSkill> groupSpecificSkillArrayList = new ArrayList<>();

            private final ArrayList<GroupStandard> groupStandardArrayList = new ArrayList<>();

            Boolean mSavedWithoutErrors = true;

            Boolean interrupt = false;

            @Override
            public void onPreExecute() {
                // If there is already other tab loading
                if (GroupTabGridViewController.this.mAsyncTaskWorking) {
                    // Stop this task
                    interrupt = true;
                } else {
                    // State the task as working
                    GroupTabGridViewController.this.mAsyncTaskWorking = true;
                    // Clear the grid
                    GroupTabGridViewController.this.gridLayoutColumns.removeAllViews();
                    GroupTabGridViewController.this.gridLayoutTitles.removeAllViews();
                    // Show the progress dialog
                    if ((!GroupTabGridViewController.this.mFragment.isDetached()) && GroupTabGridViewController.this.mFragment.isVisible()) {
                        progressDialog.setMessage(mContext.getString(R.string.loading));
                        progressDialog.show();
                    }
                }
            }

            @Override
            public void doInBackground() {
                // If task have permission to work
                if (!interrupt) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    // Drops cells from the previously loaded tab before the matrix is refilled.
                    GroupTabGridViewController.this.gridLayoutColumns.resetMatrix();
                    groupKeySkillArrayList.clear();
                    groupSpecificSkillArrayList.clear();
                    groupStandardArrayList.clear();
                    ((AppCommons)mContext.getApplicationContext()).getDaoSession().clear();
                    // A missing or detached tab marks the load as failed. onPostExecute then
                    // builds no headers or columns and only clears the flag and the dialog.
                    if (sTab == null || !sTab.isAttachedInDAO()) {
                        mSavedWithoutErrors = false;
                    }
                    // Taken from the tab's group. It only affects the non-migrated branch, where
                    // it is passed into each value lookup.
                    boolean treatEmptyAsZero = sTab.getGroup().getTreatEmptyAsZero();
                    if (sTab.isSkillsTab()) {
                        loadKeyGroupSkills();

                        // True only for row 0 and false for every later row. It is passed through
                        // to the cell factory unchanged.
                        boolean isNotFirst = true;
                        // In the cell matrix colPos walks the filtered students and rowPos walks
                        // the sorted skills, while the header columns built in onPostExecute
                        // follow the skills. Keep both orders in step.
                        int rowPos = 0;
                        for (GroupSkill groupSkill : groupKeySkillArrayList) {
                            int colPos = 0;
                            for (StudentGroup studentGroupColumn : mFilteredStudentGroupList) {
                                // Migrated groups take each cell from the skill's column config.
                                // Other groups compute a number and format it into a plain
                                // ColumnValue.
                                if (GroupTabGridViewController.this.mGroup.getMigrated_6_0()) {
                                    ColumnConfig columnConfig = groupSkill.getColumnConfig();
                                    ColumnValue columnValue = ColumnConfig.getColumnValueByStudentGroup(groupSkill.getColumnConfig(), studentGroupColumn);
                                    GroupTabGridViewController.this.gridLayoutColumns.createEmptyColumnView(columnValue.getColumnConfig(), isNotFirst, columnValue, colPos, rowPos);
                                } else {
                                    Double value = groupSkill.getStudentGroupValue(mDaoSession, studentGroupColumn, treatEmptyAsZero);
                                    ColumnValue columnValue = new ColumnValue();
                                    // "0.##" keeps at most two decimals and drops trailing zeros,
                                    // rounding half up. For example, 7.125 gives "7.13" and 3.0
                                    // gives "3". The separator follows the default locale. A null
                                    // value gives empty text and a null numeric value.
                                    DecimalFormat numberFormat = new DecimalFormat("0.##");
                                    numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                                    columnValue.setTextValue(value != null ? numberFormat.format(value) : "");
                                    columnValue.setNumericValue(value);

                                    GroupTabGridViewController.this.gridLayoutColumns.createEmptyStandardSkillView(isNotFirst, columnValue, colPos, rowPos);
                                }
                                colPos++;
                            }
                            // Each row gets one more empty cell after the last student, at colPos
                            // equal to the student count. Every row therefore holds students + 1
                            // cells.
                            ColumnValue columnValue = new ColumnValue();
                            GroupTabGridViewController.this.gridLayoutColumns.createEmptyStandardSkillView(isNotFirst, columnValue, colPos, rowPos);
                            isNotFirst = false;
                            rowPos++;
                        }
                    }
                    // Each tab kind is checked separately. Every block writes its own rows
                    // starting from rowPos 0.
                    if (sTab.isSpecificSkillsTab()) {
                        loadSpecificGroupSkills();

                        boolean isNotFirst = true;
                        int rowPos = 0;
                        for (GroupSkill groupSkill : groupSpecificSkillArrayList) {
                            int colPos = 0;
                            for (StudentGroup studentGroupColumn : mFilteredStudentGroupList) {
                                if (GroupTabGridViewController.this.mGroup.getMigrated_6_0()) {
                                    ColumnConfig columnConfig = groupSkill.getColumnConfig();
                                    ColumnValue columnValue = ColumnConfig.getColumnValueByStudentGroup(groupSkill.getColumnConfig(), studentGroupColumn);
                                    GroupTabGridViewController.this.gridLayoutColumns.createEmptyColumnView(columnValue.getColumnConfig(), isNotFirst, columnValue, colPos, rowPos);
                                } else {
                                    Double value = groupSkill.getStudentGroupValue(mDaoSession, studentGroupColumn, treatEmptyAsZero);
                                    ColumnValue columnValue = new ColumnValue();
                                    DecimalFormat numberFormat = new DecimalFormat("0.##");
                                    numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                                    columnValue.setTextValue(value != null ? numberFormat.format(value) : "");
                                    columnValue.setNumericValue(value);

                                    GroupTabGridViewController.this.gridLayoutColumns.createEmptyStandardSkillView(isNotFirst, columnValue, colPos, rowPos);
                                }
                                colPos++;
                            }
                            ColumnValue columnValue = new ColumnValue();
                            GroupTabGridViewController.this.gridLayoutColumns.createEmptyStandardSkillView(isNotFirst, columnValue, colPos, rowPos);
                            isNotFirst = false;
                            rowPos++;
                        }
                    }

                    if (sTab.isStandardsTab()) {
                        loadGroupStandards();

                        boolean isNotFirst = true;
                        int rowPos = 0;
                        for (GroupStandard groupStandard : groupStandardArrayList) {
                            int colPos = 0;
                            for (StudentGroup studentGroupColumn : mFilteredStudentGroupList) {
                                if (GroupTabGridViewController.this.mGroup.getMigrated_6_0()) {
                                    ColumnConfig columnConfig = groupStandard.getColumnConfig();
                                    // Standards without a column config get no cell
                                    if (columnConfig != null) {
                                        ColumnValue columnValue = ColumnConfig.getColumnValueByStudentGroup(groupStandard.getColumnConfig(), studentGroupColumn);
                                        GroupTabGridViewController.this.gridLayoutColumns.createEmptyColumnView(columnValue.getColumnConfig(), isNotFirst, columnValue, colPos, rowPos);
                                    }
                                }
                                else
                                {
                                    // Unlike the skill lookups, the standard lookup does not take
                                    // the session.
                                    Double value = groupStandard.getStudentGroupValue(studentGroupColumn, treatEmptyAsZero);
                                    ColumnValue columnValue = new ColumnValue();
                                    DecimalFormat numberFormat = new DecimalFormat("0.##");
                                    numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                                    columnValue.setTextValue(value != null ? numberFormat.format(value) : "");
                                    columnValue.setNumericValue(value);

                                    GroupTabGridViewController.this.gridLayoutColumns.createEmptyStandardSkillView(isNotFirst, columnValue, colPos, rowPos);
                                }
                                colPos++;
                            }
                            ColumnValue columnValue = new ColumnValue();
                            GroupTabGridViewController.this.gridLayoutColumns.createEmptyStandardSkillView(isNotFirst, columnValue, colPos, rowPos);
                            isNotFirst = false;
                            rowPos++;
                        }
                    }
                }
            }

            // The list is reset first, so the following get reloads it rather than returning the
            // cached one. It is then sorted so that row order matches header order.
            private void loadGroupStandards() {
                GroupTabGridViewController.this.mGroup.resetGroupStandardList();
                groupStandardArrayList.addAll(GroupTabGridViewController.this.mGroup.getGroupStandardList());
                Collections.sort(groupStandardArrayList, GroupStandard.comparator);
            }

            private void loadKeyGroupSkills() {
                GroupTabGridViewController.this.mGroup.resetGroupKeySkillList();
                groupKeySkillArrayList.addAll(GroupTabGridViewController.this.mGroup.getGroupKeySkillList());
                Collections.sort(groupKeySkillArrayList, GroupSkill.comparator);
            }

            private void loadSpecificGroupSkills() {
                GroupTabGridViewController.this.mGroup.resetGroupSpecificSkillList();
                groupSpecificSkillArrayList.addAll(GroupTabGridViewController.this.mGroup.getGroupSpecificSkillList());
                Collections.sort(groupSpecificSkillArrayList, GroupSkill.comparator);
            }

            // Passes no skill, because the radar column is not tied to one row. The same applies
            // to the (+) column below.
            private void insertColumnStandardsSkillRadar(int columnCount) {
                if (sTab.isSkillsTab() || sTab.isSpecificSkillsTab() || sTab.isStandardsTab()) {
                    GroupTabGridViewController.this.gridLayoutColumns.setColumnSkill(GroupTabGridViewController.this.mGroup,
                            sTab, null, ColumnType.TYPE_COLUMN_RADAR, columnCount, GroupTabGridViewController.this.mFilteredStudentGroupList, mGroupRowHeight, mAllColumnConfigList);
                }
            }

            private void insertColumnStandardsSkillAdd(int columnCount) {
                if (sTab.isSkillsTab() || sTab.isSpecificSkillsTab() || sTab.isStandardsTab()) {
                    GroupTabGridViewController.this.gridLayoutColumns.setColumnSkill(GroupTabGridViewController.this.mGroup,
                            sTab, null, ColumnType.TYPE_COLUMN_ADD, columnCount, GroupTabGridViewController.this.mFilteredStudentGroupList,
                            mGroupRowHeight, mAllColumnConfigList);
                }
            }

            // Rebuilds the grid views from the lists filled in doInBackground. Both grids are
            // emptied first, so columns from the previous tab never stay on screen.
            @Override
            public void onPostExecute() {

                // If tasks have permission to finish
                if (!interrupt) {
                    // Make sure the columns are empty
                    GroupTabGridViewController.this.gridLayoutColumns.removeAllViews();
                    GroupTabGridViewController.this.gridLayoutTitles.removeAllViews();

                    // On a failed load nothing is drawn, but the flag is still cleared and the
                    // dialog dismissed below.
                    if (mSavedWithoutErrors) {

                        GroupTabGridViewController.this.layoutNoColumnTitles.setVisibility(View.GONE);
                        GroupTabGridViewController.this.layoutColumnTitles.setVisibility(View.VISIBLE);
                        GroupTabGridViewController.this.horizontalScrollViewTitles.setVisibility(View.VISIBLE);

                        // Called again at the end, once the no-columns visibility has been
                        // settled.
                        manageWalkthroughVisibility();

                        if (sTab.isSkillsTab()) {
                            GroupTabGridViewController.this.refreshHeaderViewSkills(groupKeySkillArrayList);
                        } else if (sTab.isSpecificSkillsTab()) {
                            GroupTabGridViewController.this.refreshHeaderViewSkills(groupSpecificSkillArrayList);
                        } else if (sTab.isStandardsTab()) {
                            GroupTabGridViewController.this.refreshHeaderViewStandards(groupStandardArrayList);
                        }

                        // True only when all three lists are empty. Only the list matching the tab
                        // kind was filled in doInBackground.
                        boolean noColumns = (groupKeySkillArrayList.size() > 0 || groupSpecificSkillArrayList.size() > 0 || groupStandardArrayList.size() > 0) ? false : true;

                        // Each non-empty list resets this counter to 0, so the extra columns are
                        // placed after the last list that was built. Entries past
                        // MAX_NUMBER_OF_COLUMNS are skipped, not wrapped.
                        int columnCount = 0;

                        /*Create key column skills*/
                        if (groupKeySkillArrayList.size() > 0) {
                            for (GroupSkill groupSkill : groupKeySkillArrayList) {
                                // If can add more columns
                                if (columnCount < MAX_NUMBER_OF_COLUMNS) {

                                    // Create the column
                                    GroupTabGridViewController.this.gridLayoutColumns.setColumnSkill(GroupTabGridViewController.this.mGroup,
                                            GroupTabGridViewController.this.mTab, groupSkill, ColumnType.TYPE_COLUMN_DEFAULT, columnCount, GroupTabGridViewController.this.mFilteredStudentGroupList, mGroupRowHeight, mAllColumnConfigList);

                                    // Add a 1 more to the counter
                                    columnCount++;
                                }
                            }
                            noColumns = false;
                        }

                        /*Create specific column skills*/
                        if (groupSpecificSkillArrayList.size() > 0) {
                            columnCount = 0;
                            for (GroupSkill groupSkill : groupSpecificSkillArrayList) {
                                // If can add more columns
                                if (columnCount < MAX_NUMBER_OF_COLUMNS) {

                                    // Create the column
                                    GroupTabGridViewController.this.gridLayoutColumns.setColumnSkill(GroupTabGridViewController.this.mGroup,
                                            GroupTabGridViewController.this.mTab, groupSkill, ColumnType.TYPE_COLUMN_DEFAULT, columnCount, GroupTabGridViewController.this.mFilteredStudentGroupList, mGroupRowHeight, mAllColumnConfigList);

                                    // Add a 1 more to the counter
                                    columnCount++;
                                }
                            }
                            noColumns = false;
                        }

                        /* Create standards column */
                        if (groupStandardArrayList.size() > 0) {
                            columnCount = 0;
                            for (GroupStandard currentGroupStandard : groupStandardArrayList) {
                                // If can add more columns
                                if (columnCount < MAX_NUMBER_OF_COLUMNS) {

                                    // Create the column
                                    GroupTabGridViewController.this.gridLayoutColumns.setColumnStandard(GroupTabGridViewController.this.mGroup,
                                            GroupTabGridViewController.this.mTab, currentGroupStandard, ColumnType.TYPE_COLUMN_DEFAULT, columnCount, GroupTabGridViewController.this.mFilteredStudentGroupList, mGroupRowHeight, mAllColumnConfigList);

                                    // Add a 1 more to the counter
                                    columnCount++;
                                }
                            }
                            noColumns = false;
                        }

                        // If there's at least a column
                        if (!noColumns) {

                            // Add new average column
                            if (TabConfiguration.build(mTab).isAverageColumnEnabled() && (GroupTabGridViewController.this.mTab.isStandardsTab() || GroupTabGridViewController.this.mTab.isSkillsTab() || GroupTabGridViewController.this.mTab.isSpecificSkillsTab())) {
                                // Worked example with 3 skills: skills take positions 0 to 2, the
                                // average goes to 3, the radar to 4 and the (+) column to 5. With
                                // the average disabled, the radar goes to 3 and (+) to 4.
                                insertColumnConfigStandardSkillAverage(columnCount);
                                columnCount++;
                            }

                            columnCount++;
                            insertColumnStandardsSkillRadar(columnCount - 1);

                            // The (+) column is added only for enabled groups. It goes right after
                            // the radar column.
                            if (GroupTabGridViewController.this.mGroup.isEnabled()) {
                                // Create the extra (+) column
                                insertColumnStandardsSkillAdd(columnCount);
                            }
                        }

                        // Move scrolls to first position
                        GroupTabGridViewController.this.moveScrollsToFocus(View.FOCUS_LEFT);

                        if (noColumns) {
                            // Show no columns message
                            GroupTabGridViewController.this.layoutNoColumnTitles.setVisibility(GroupTabGridViewController.this.mGroup.isEnabled() ? View.VISIBLE : View.GONE);
                            GroupTabGridViewController.this.layoutColumnTitles.setVisibility(View.VISIBLE);
                            GroupTabGridViewController.this.layoutNoColumnTitles.setVisibility(View.VISIBLE);
                            GroupTabGridViewController.this.horizontalScrollViewTitles.setVisibility(View.GONE);
                        }

                        manageWalkthroughVisibility();
                    }
                    // The tab is no longer loading, so set the state as not loading
                    GroupTabGridViewController.this.mAsyncTaskWorking = false;

                    // Hide the progress dialog
                    if ((!GroupTabGridViewController.this.mFragment.isDetached()) && GroupTabGridViewController.this.mFragment.isVisible() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        };
        setColumnsAsyncTask.execute();
        if (!setColumnsAsyncTask.isShutdown()) {
            setColumnsAsyncTask.shutdown();
        }
    }
}
