package com.melsavik.controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.ObservableHorizontalScrollView;
import com.melsavik.custom.component.MagicBoxGridDragBuilder;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.grid.GridColumnValueView;
import com.melsavik.grid.GridHeaderColumnHelper;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.widgets.grid.GridColumnBaseCellView;
import com.melsavik.widgets.grid.GridColumnConfigCategoryView;
import com.melsavik.widgets.grid.GridColumnConfigSkillCellView;
import com.melsavik.widgets.grid.GridColumnConfigStandardCellView;
import com.melsavik.widgets.grid.GridTabHeaderView;
import com.melsavik.widgets.grid.GridTwoDimensionalValueCellView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Grid controller in charge of building and operating the group tab grid.
 *
 * <p>It coordinates the header and value matrices, column loading, attendance
 * behavior, selection state, standard and skill aware column actions, walkthrough
 * hooks, and plan level feature gating.</p>
 */
public class GroupTabGridViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment {
    /**
     * This holds every shown column in grid order, capped at MAX_NUMBER_OF_COLUMNS. Its position
     * is the column index in the value matrix.
     */
    private final ArrayList<ColumnConfig> mAllColumnConfigList;
    /**
     * This is the subset of mAllColumnConfigList with no parent column, and it is used to build
     * the header.
     */
    private final ArrayList<ColumnConfig> mRootColumnConfigList;
    private final int MAX_NUMBER_OF_COLUMNS;
    private final Context mContext;
    public View.OnLongClickListener columnCellStandardSkillAverageOnLongClickListener;
    public View.OnCreateContextMenuListener columnCellOnCreateContextMenuListener;
    public DebouncedOnClickListener columnCellOnClickListener;
    public DebouncedOnClickListener columnCellStandardSkillAverageOnClickListener;
    public DebouncedOnClickListener columnCellAttendanceSummaryOnClickListener;
    private final LoginAndLicenseManager loginManager;
    private Fragment mFragment;
    @BindView(R.id.layout_titles)
    RelativeLayout layoutColumnTitles;
    @BindView(R.id.horiz_scrollview_titles)
    ObservableHorizontalScrollView horizontalScrollViewTitles;
    @BindView(R.id.layout_empty_titles)
    RelativeLayout layoutNoColumnTitles;
    @BindView(R.id.gridlayout_titles)
    GridTabHeaderView gridLayoutTitles;
    @BindView(R.id.gridlayout_columns)
    GridTwoDimensionalValueCellView gridLayoutColumns;
    private Group mGroup;
    private Tab mTab;
    /**
     * This is true only between a load's onPreExecute and onPostExecute. It must be non-null
     * before the first load.
     */
    private Boolean mAsyncTaskWorking;
    private Boolean showHiddenColumns;
    private int mGroupRowHeight;
    private ColumnConfig averageColumn;
    /**
     * This defines row order. Row indexes in the value matrix are positions in this list.
     */
    private ArrayList<StudentGroup> mFilteredStudentGroupList;

    /**
     * Visually selects one column, its category group, and all rendered values for
     * its visible students so the user can identify the affected column quickly.
     *
     * @param selectedColumnConfig Column to highlight across the current filtered
     * student set.
     */
    public void selectColumnConfig(ColumnConfig selectedColumnConfig) {
        int _paramsColumn;
        ColumnValue _valueFinal = null;

        GridColumnBaseCellView cell = (GridColumnBaseCellView) selectedColumnConfig.getView();
        // The header cell uses grid_selected_cell, while subheaders and value cells use
        // grid_selected_row.
        cell.setOverlayBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_selected_cell));
        cell.invalidate();


        // select category column selected
        if (selectedColumnConfig.isCategoryColumn()) {
            ((GridColumnConfigCategoryView) selectedColumnConfig.getCategoryHeaderView())
                    .setOverlayBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_selected_cell));

            ((GridColumnConfigCategoryView) selectedColumnConfig.getCategoryHeaderView()).invalidate();
        }

        // select standards column subheaders
        if (selectedColumnConfig.getTab().getGroup().getStandardsEnabled()
                && selectedColumnConfig.getTab().isDefaultTab()
                && !selectedColumnConfig.getTab().isAssistance()) {

            GridColumnConfigStandardCellView standardsSubheaderCellView = (GridColumnConfigStandardCellView) selectedColumnConfig.getStandardsSubheaderView();
            standardsSubheaderCellView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_selected_row));
            standardsSubheaderCellView.invalidate();
        }

        // select skills column subheaders
        if ((selectedColumnConfig.getTab().getGroup().getSkillsEnabled() || selectedColumnConfig.getTab().getGroup().getSpecificSkillsEnabled())
                && selectedColumnConfig.getTab().isDefaultTab()
                && !selectedColumnConfig.getTab().isAssistance()) {

            GridColumnConfigSkillCellView skillsSubheaderCellView = (GridColumnConfigSkillCellView) selectedColumnConfig.getSkillsSubheaderView();
            skillsSubheaderCellView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_selected_row));
            skillsSubheaderCellView.invalidate();
        }


        ColumnValue columnValue;
        GridColumnValueView columnValueView;
        int _column;
        int _row;

        for (int k = 0; k < selectedColumnConfig.getColumnValueList().size(); k++) {
            columnValue = selectedColumnConfig.getColumnValueList().get(k);

            // Only students in the filtered list have a row. A null list leaves every value cell
            // untinted.
            if (mFilteredStudentGroupList != null && mFilteredStudentGroupList.contains(columnValue.getStudentGroup())) {
                try {

                    // The column index comes from the list that matches the tab kind: standards,
                    // key-skill or specific-skill tabs use the group's own lists, and any other
                    // tab uses mAllColumnConfigList. A column missing from the list gives -1. Any
                    // failure in this lookup is caught below.
                    _column = selectedColumnConfig.getTab().isStandardsTab() ? selectedColumnConfig.getTab().getGroup().getGroupStandardColumnConfigList().indexOf(selectedColumnConfig) : selectedColumnConfig.getTab().isSkillsTab() ? selectedColumnConfig.getTab().getGroup().getGroupKeySkillColumnConfigList().indexOf(selectedColumnConfig)
                            : selectedColumnConfig.getTab().isSpecificSkillsTab() ? selectedColumnConfig.getTab().getGroup().getGroupSpecificSkillColumnConfigList().indexOf(selectedColumnConfig)
                            : mAllColumnConfigList.indexOf(selectedColumnConfig);
                    // The row is the student's position in the filtered list, which matches the
                    // rowIndex used when the cells are built.
                    _row = mFilteredStudentGroupList.indexOf(columnValue.getStudentGroup());
                    _paramsColumn = _column;

                    _valueFinal = gridLayoutColumns.getValueCell(_paramsColumn, _row);

                    if (_valueFinal != null) {
                        columnValueView = (GridColumnValueView) _valueFinal.getView();

                        if (columnValueView != null) {
                            columnValueView.setOverlayBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_selected_row));

                            columnValueView.invalidate();
                        }
                    }

                } catch (Exception e) {
                    // In development mode the failure is swallowed silently, unlike
                    // deselectColumnConfig, which logs it.
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }

        // select the summary cell placed below the student rows
        try {

            _column = selectedColumnConfig.getTab().isStandardsTab() ? selectedColumnConfig.getTab().getGroup().getGroupStandardColumnConfigList().indexOf(selectedColumnConfig) : selectedColumnConfig.getTab().isSkillsTab() ? selectedColumnConfig.getTab().getGroup().getGroupKeySkillColumnConfigList().indexOf(selectedColumnConfig)
                    : selectedColumnConfig.getTab().isSpecificSkillsTab() ? selectedColumnConfig.getTab().getGroup().getGroupSpecificSkillColumnConfigList().indexOf(selectedColumnConfig)
                    : mAllColumnConfigList.indexOf(selectedColumnConfig);
            // The summary row is addressed at an index equal to this column's value count.
            _row = selectedColumnConfig.getColumnValueList().size();
            _paramsColumn = _column;

            _valueFinal = gridLayoutColumns.getValueCell(_paramsColumn, _row);

            if (_valueFinal != null) {

                columnValueView = (GridColumnValueView) _valueFinal.getView();

                if (columnValueView != null) {

                    columnValueView.setOverlayBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_selected_row));

                    columnValueView.invalidate();
                }
            }

        } catch (Exception e) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }

    /**
     * Clears the selection overlays previously applied to one column across all of
     * its visible value cells.
     *
     * @param deselectedColumnConfig Column to deselect.
     */
    public void deselectColumnConfig(ColumnConfig deselectedColumnConfig) {
        ColumnValue columnValue;
        GridColumnValueView columnValueView;
        int _column;
        int _row;

        for (int k = 0; k < deselectedColumnConfig.getColumnValueList().size(); k++) {
            columnValue = deselectedColumnConfig.getColumnValueList().get(k);

            if (mFilteredStudentGroupList != null && mFilteredStudentGroupList.contains(columnValue.getStudentGroup())) {
                try {
                    // Here the index always comes from mAllColumnConfigList, whatever the tab
                    // kind.
                    _column = mAllColumnConfigList.indexOf(deselectedColumnConfig);
                    _row = mFilteredStudentGroupList.indexOf(columnValue.getStudentGroup());
                    ColumnValue _valueFinal;

                    _valueFinal = gridLayoutColumns.getValueCell(_column, _row);

                    if (_valueFinal != null) {
                        columnValueView = (GridColumnValueView) _valueFinal.getView();

                        if (columnValueView != null) {
                            // The overlay is cleared first, then the saved tint is restored in
                            // this order: the value's own colour, then the column colour, then the
                            // category colour. Values without an id, not attached to the DAO, or
                            // without a column config keep no overlay.
                            columnValueView.setOverlayBackgroundColor(null);

                            if (_valueFinal.getId() != null && _valueFinal.isAttachedInDAO() && _valueFinal.getColumnConfig() != null) {
                                if (_valueFinal.getBackgroundRGBColor() != null) {
                                    // An alpha of 120 out of 255 makes the tint about 47% opaque.
                                    columnValueView.setOverlayBackgroundColor(_valueFinal.getBackgroundARGBColor(120));
                                } else {
                                    if (_valueFinal.getColumnConfig().getRGBColor() != null) {
                                        columnValueView.setOverlayBackgroundColor(_valueFinal.getColumnConfig().getARGBColor(120));
                                    } else {
                                        Integer color = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(_valueFinal.getColumnConfig());
                                        if (color != null)
                                            columnValueView.setOverlayBackgroundColor(color);
                                    }
                                }
                            }

                            columnValueView.invalidate();
                        }
                    }

                } catch (Exception e) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } else {
                        Log.e("GroupDetails", e.getLocalizedMessage());
                    }
                }
            }

        }
    }

    /**
     * Stores the special average column so later selection actions can detect when
     * that summary column is the active target.
     *
     * @param columnConfig Average column config currently rendered in the grid.
     */
    private void setAverageColumn(ColumnConfig columnConfig) {
        averageColumn = columnConfig;
    }

    /**
     * Selects the average column header, its value cells and the summary cell
     * below them.
     */
    private void selectAverageColumn() {
        // setAverageColumn must have been called first, or this dereferences null.
        GridColumnBaseCellView cell = (GridColumnBaseCellView) averageColumn.getView();
        cell.setOverlayBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_selected_cell));
        cell.invalidate();

        GridColumnValueView columnValueView;
        for (ColumnValue cv : gridLayoutColumns.getAverageColumn()) {
            columnValueView = (GridColumnValueView) cv.getView();
            columnValueView.setOverlayBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_selected_row));
            columnValueView.invalidate();
        }
        // The average summary cell is taken from the second-to-last filled column, at the last row
        // of column 0.
        columnValueView = (GridColumnValueView) gridLayoutColumns.getValueCell(gridLayoutColumns.getFilledColumnCount() - 2, gridLayoutColumns.getColumnDimension(0).size() - 1).getView();
        columnValueView.setOverlayBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_selected_row));
        columnValueView.invalidate();
    }

    /**
     * Checks whether the current network connection is Wi-Fi.
     */
    private Boolean checkIfWifiIsAvailable() {
        // The fragment must be attached to an activity here, since getActivity() returns null
        // otherwise.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) mFragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return Helper.verifyInternetConnectionIsWifi(mConnectivityManager);
    }

    /**
     * Opens a custom dialog with the supplied message.
     *
     * @param message Text displayed inside the dialog.
     */
    protected void showCustomAlertDialog(String message) {
        CustomAlertDialog dialog = new CustomAlertDialog(mFragment, null);
        dialog.showMessageDialog(message);
    }

    /**
     * Tells whether standards grouping should be visible for the current user,
     * subscription plan, and group settings.
     */
    private Boolean getShowStandards() {
        // Standards need a logged-in user on the Plus plan who is not a Starter user, plus an
        // enabled flag. A null flag counts as off.
        return loginManager.userIsLogged() && isCurrentSubscriptionPlanPlus() && !loginManager.userIsStarter() && mGroup.getStandardsEnabled() != null && mGroup.getStandardsEnabled();
    }

    /**
     * Tells whether the global skills subheader block should be visible for the
     * current group and plan.
     */
    private Boolean getShowSkills() {
        // Unlike standards, skills are also allowed for Starter users.
        return loginManager.userIsLogged() && (isCurrentSubscriptionPlanPlus() || loginManager.userIsStarter()) && mGroup.getSkillsEnabled() != null && mGroup.getSkillsEnabled();
    }

    /**
     * Tells whether the specific-skill subheader block should be visible for the
     * current group and plan.
     */
    private Boolean getShowSpecificSkills() {
        return loginManager.userIsLogged() && (isCurrentSubscriptionPlanPlus() || loginManager.userIsStarter()) && mGroup.getSpecificSkillsEnabled() != null && mGroup.getSpecificSkillsEnabled();
    }

    /**
     * Reloads column configuration and cell data for the active tab, rebuilds the
     * grid objects, moves the scrolls unless disabled, and executes an optional
     * callback after the load finishes.
     *
     * @param currentTab Tab whose columns should be loaded now.
     * @param disableScroll {@code true} to avoid moving scrolls after loading.
     * @param callback Optional task executed after the load completes.
     */
    private void loadColumnConfigs(Tab currentTab, boolean disableScroll, Runnable callback) {

        AdditioAsyncTask task = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;
            Boolean interrupt = false;

            @Override
            public void onPreExecute() {

                // A load requested while another is running is dropped, not queued. All three
                // phases return early, so that request's callback never runs.
                if (mAsyncTaskWorking) {
                    interrupt = true;
                } else {

                    mAsyncTaskWorking = true;

                    // Both grids are emptied before the matrix is rebuilt, so old cells are not
                    // left showing during the load.
                    gridLayoutColumns.removeAllViews();
                    gridLayoutTitles.removeAllViews();

                    // The progress dialog is shown only for a visible, attached fragment.
                    if (!mFragment.isDetached() && mFragment.isVisible()) {
                        progressDialog.setMessage(mContext.getString(R.string.loading));
                        progressDialog.show();
                    }
                }

            }

            @Override
            public void doInBackground() {
                if (interrupt) {
                    return;
                }

                // The loading thread runs at maximum priority.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                gridLayoutColumns.resetMatrix();

                mAllColumnConfigList.clear();
                mRootColumnConfigList.clear();

                ((AppCommons) mContext.getApplicationContext()).getDaoSession().clear();

                // This is false when the tab is null or not attached to the DAO. In that case
                // onPostExecute skips rebuilding the header and grid, but still clears the busy
                // flag and runs the callback.
                mSavedWithoutErrors = currentTab != null && currentTab.isAttachedInDAO();

                // The tab's lists are reset after the DAO session clear, so the columns read below
                // come from that point on.
                currentTab.resetColumnConfigList();

                ArrayList<ColumnConfig> filteredColumnConfigList = new ArrayList<>();
                if (!currentTab.isAssistance())
                    filteredColumnConfigList.addAll(currentTab.getAllColumnConfigListIgnoringChildrenOnFolds(showHiddenColumns));
                else filteredColumnConfigList.addAll(currentTab.getFilteredAttendanceColumnConfigList());



                ColumnConfig columnConfig;
                int colIndex = 0;
                for (int i = 0; i < filteredColumnConfigList.size(); i++) {

                    columnConfig = filteredColumnConfigList.get(i);
                    // This is equivalent to !isHidden() || showHiddenColumns: hidden columns pass
                    // only when hidden columns are shown.
                    if (!columnConfig.isHidden() || (showHiddenColumns && columnConfig.isHidden())) {
                        // colIndex counts every eligible column, but only the first
                        // MAX_NUMBER_OF_COLUMNS are kept. For example, with a cap of 100 and 130
                        // eligible columns, 100 are kept and colIndex ends at 130. It is reset
                        // before the cell loop, so the overshoot is not used.
                        if (colIndex < MAX_NUMBER_OF_COLUMNS) {
                            mAllColumnConfigList.add(columnConfig);
                            // Only kept columns without a parent become roots, and
                            // refreshHeaderView builds the header from these roots.
                            if (columnConfig.getParentColumnConfig() == null)
                                mRootColumnConfigList.add(columnConfig);
                        }
                        colIndex++;
                    }
                }


                //-------------------------------------------------------------------------------------
                //LOAD ALL CELLS=====================================================================
                //-------------------------------------------------------------------------------------

                List<ColumnValue> columnValueList = currentTab.getColumnValueList(showHiddenColumns);
                StudentGroup mStudentGroup;
                ColumnValue columnValue;

                Boolean firstCell = true;
                colIndex = 0;

                for (Iterator<ColumnConfig> it_col = mAllColumnConfigList.iterator(); it_col.hasNext(); ) {
                    columnConfig = it_col.next();

                    int rowIndex = 0;
                    for (Iterator<StudentGroup> it_student = mFilteredStudentGroupList.iterator(); it_student.hasNext(); ) {
                        mStudentGroup = it_student.next();
                        // Each matched value is removed from columnValueList, so a value is placed
                        // at most once and later scans get shorter. A student with no value for
                        // this column gets no cell, but rowIndex still advances so rows stay
                        // aligned with mFilteredStudentGroupList.
                        for (Iterator<ColumnValue> it = columnValueList.iterator(); it.hasNext(); ) {
                            columnValue = it.next();
                            // Cells are matched by student id and column id, not by object
                            // identity.
                            if (columnValue.getStudentGroupId() == mStudentGroup.getId().longValue() && columnValue.getColumnConfigId() == columnConfig.getId().longValue()) {
                                gridLayoutColumns.createEmptyColumnView(columnConfig, firstCell, columnValue, rowIndex, colIndex);
                                it.remove();
                                break;
                            }
                        }
                        rowIndex++;
                    }
                    // extra cell below the student rows
                    ColumnValue cv = new ColumnValue();
                    cv.setColumnConfig(columnConfig);
                    gridLayoutColumns.createEmptyColumnView(columnConfig, firstCell, cv, rowIndex, colIndex);

                    // firstCell is true only for the first column.
                    firstCell = false;
                    colIndex++;
                }

                // The tab's lists are reset again once the cells are built.
                currentTab.resetColumnConfigList();
            }

            @Override
            public void onPostExecute() {

                if (interrupt) {
                    return;
                }

                // The grids are emptied again right before addAllColumnConfigView, so views are
                // not added twice.
                gridLayoutColumns.removeAllViews();
                gridLayoutTitles.removeAllViews();

                if (mFragment.isDetached()) {
                    FirebaseCrashlytics.getInstance().log("Fragment Detached");
                }

                if (mSavedWithoutErrors) {

                    refreshHeaderView(mRootColumnConfigList);

                    if (mAllColumnConfigList.size() > 0) {
                        layoutNoColumnTitles.setVisibility(GONE);
                        layoutColumnTitles.setVisibility(VISIBLE);
                        horizontalScrollViewTitles.setVisibility(VISIBLE);

                        manageWalkthroughVisibility();

                        final MagicBoxGridDragBuilder magicColumnBuilder = getMagicBoxDragListener();

                        gridLayoutColumns.addAllColumnConfigView(mGroup, mTab, mFilteredStudentGroupList, mAllColumnConfigList,
                                mGroupRowHeight,
                                columnCellOnClickListener,
                                columnCellOnCreateContextMenuListener,
                                columnCellStandardSkillAverageOnClickListener,
                                columnCellStandardSkillAverageOnLongClickListener,
                                columnCellAttendanceSummaryOnClickListener, magicColumnBuilder);

                        // Attendance tabs scroll to the right end; every other tab scrolls to the
                        // first column.
                        if(currentTab != null && currentTab.isAssistance()) {
                            updateAttendanceFilterIcon();
                            if(!disableScroll) moveScrollsToFocus(View.FOCUS_RIGHT);
                        }
                        else {
                            //scroll to first column
                            if (!disableScroll) moveScrollsToFocus(View.FOCUS_LEFT);
                        }

                    } else {



                        if(currentTab != null && currentTab.isAssistance()) {
                            updateAttendanceFilterIcon();
                        }else{
                            int visibility = mGroup.isEnabled() ? VISIBLE : GONE;
                            layoutNoColumnTitles.setVisibility(visibility);
                        }

                        layoutColumnTitles.setVisibility(VISIBLE);
                        layoutNoColumnTitles.setVisibility(VISIBLE);
                        horizontalScrollViewTitles.setVisibility(GONE);

                    }
                }
                // This also runs when the load failed, so the walkthrough state always follows the
                // latest load.
                manageWalkthroughVisibility();

                // The flag is cleared before the activity check, so an early return below still
                // lets the next load start. That return also skips dismissing the dialog and
                // running the callback.
                mAsyncTaskWorking = false;

                Activity activity = mFragment.getActivity();
                // getActivity() returns null once the fragment is detached.
                if (activity == null || activity.isDestroyed()) return;

                // The dialog is dismissed only while the fragment is visible and the activity is
                // not finishing. A failed dismiss is printed and ignored.
                if (!mFragment.isDetached() && mFragment.isVisible() && !activity.isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(callback != null){
                    callback.run();
                }
            }
        };

        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }
}
