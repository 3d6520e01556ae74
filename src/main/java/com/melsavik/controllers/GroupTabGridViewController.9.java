package com.melsavik.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.grid.GridColumnValueView;
import com.melsavik.grid.GridHeaderColumnHelper;
import com.melsavik.grid.GridStudentGroupView;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.helper.magicbox.GroupStudentsMultiSelection;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.widgets.grid.GridColumnBaseCellView;
import com.melsavik.widgets.grid.GridColumnConfigCategoryView;
import com.melsavik.widgets.grid.GridColumnConfigSkillCellView;
import com.melsavik.widgets.grid.GridColumnConfigStandardCellView;
import com.melsavik.widgets.grid.GridTwoDimensionalValueCellView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;

/**
 * Student list and value grid of one tab. Row n of mStudentGroupViewList and row n of
 * gridLayoutColumns both belong to position n of mFilteredStudentGroupList, and selection and
 * deselection depend on that.
 */
public class GroupTabGridViewController extends LinearLayout implements ViewAttachedToActivity,
        ViewAttachedToFragment {

    private final Context mContext;
    private final Resources mResources;
    private final ArrayList<View> mStudentGroupViewList;
    private final ArrayList<StudentGroup> mStudentGroupList;
    private ArrayList<StudentGroup> mFilteredStudentGroupList;
    private final GroupStudentsMultiSelection groupStudentsMultiSelection;
    private Group mGroup;
    private Tab mTab;
    private Fragment mFragment;
    // The student selected because of a Magic box, so is only for View.
    private StudentGroup randomStudentGroup;
    private final ArrayList<ColumnConfig> mAllColumnConfigList;
    private ColumnConfig averageColumn;
    public DebouncedOnClickListener importStudentListener;
    public DebouncedOnClickListener addStudentListener;

    @BindView(R.id.layout_empty_students) RelativeLayout lyEmptyStudents;
    @BindView(R.id.layout_add_student) RelativeLayout lyAddFirstStudent;
    @BindView(R.id.gridlayout_students) GridLayout gridLayoutStudents;
    @BindView(R.id.gridlayout_columns) GridTwoDimensionalValueCellView gridLayoutColumns;

    // -------------------------------------------------------------------- //
    // ----------------------- Student list methods  ---------------------- //
    // -------------------------------------------------------------------- //

    private void refreshAllStudentViews(){
        //if we have students in our list, hide message that informs we don't have students, else we must show it
        if(mStudentGroupList.size() > 0) {
            lyEmptyStudents.setVisibility(View.GONE);
            lyAddFirstStudent.setVisibility(View.GONE);
            gridLayoutStudents.setVisibility(View.VISIBLE);
            // The view list is rebuilt in the same order as the filtered list so its indexes stay
            // aligned with the grid rows. Emptiness is checked on the full list, so a filter that
            // leaves no students shows an empty grid, not the empty-students message.
            mStudentGroupViewList.clear();

            gridLayoutStudents.removeAllViews();
            for(StudentGroup sg : mFilteredStudentGroupList){
                addStudent(sg);
            }
        }
        else{
            updateEmptyStudentsView();
        }

        //inflate add student row
        if (mGroup.isEnabled() && mStudentGroupList.size()>0) {

            // The add-student row is only added for enabled groups that already have students; the
            // empty case is handled by updateEmptyStudentsView.
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout rlAddStudent = (RelativeLayout) mInflater.inflate(R.layout.gridlayout_student_add, null);
            //alternate the background of the add student row depending on the number of listed students
            rlAddStudent.setBackgroundColor(mFilteredStudentGroupList.size() % 2 == 1 ? mResources.getColor(R.color.list_background_alternated) : mResources.getColor(R.color.list_background));
            ViewGroup addStudentViewGroup = (ViewGroup) rlAddStudent.findViewById(R.id.rl_add_student);

            int rowWidth;
            // A stored row width is converted before use; without one the default dimension
            // applies.
            if (mGroup.getRowWidth() != null)
                rowWidth = Helper.convertFakePixelsToFakeDp(mResources, mGroup.getRowWidth().intValue());
            else
                rowWidth = (int) mResources.getDimension(R.dimen.grid_student_width);

            // Phones scale the width by a constant factor, whichever source it came from.
            if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
                rowWidth = (int) (rowWidth * Constants.SMARTPHONE_STUDENT_ROW_WIDTH);
            }

            int rowHeight;

            if (mGroup.getRowHeight() != null)
                rowHeight = Helper.convertFakePixelsToFakeDp(mResources, mGroup.getRowHeight().intValue());
            else
                rowHeight  = (int) mResources.getDimension(R.dimen.grid_rows_height);

            ImageView imgAdd = (ImageView) rlAddStudent.findViewById(R.id.img_add_student);
            imgAdd.setColorFilter(mGroup.getRGBColor(), PorterDuff.Mode.MULTIPLY);

            // INVISIBLE rather than GONE keeps the icon's space, so the row layout stays the same.
            if (mGroup.isArchived() || mGroup.isEducamos() || mGroup.isPolp()) {
                imgAdd.setVisibility(View.INVISIBLE);
            } else {
                imgAdd.setVisibility(View.VISIBLE);
                // Read-only groups still show the icon but it does nothing when tapped.
                if (mGroup.isReadOnly()) {
                    imgAdd.setOnClickListener(null);
                } else {
                    imgAdd.setOnClickListener(addStudentListener);
                }
            }

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Column 0 is the only column of the student grid, and the row is appended after all
            // student rows.
            params.columnSpec = GridLayout.spec(0);
            params.width = rowWidth;
            params.height = rowHeight;
            gridLayoutStudents.addView(rlAddStudent, params);

            // Hiding this container hides the whole add block, whatever was set on the icon above.
            if(mGroup.isReadOnly() || mGroup.hasAnyStudentGroupBaseId()){
                addStudentViewGroup.setVisibility(View.GONE);
            }
        }

        // Read-only always overrides the empty-state views, even when updateEmptyStudentsView made
        // them visible.
        if(mGroup.isReadOnly()){
            lyAddFirstStudent.setVisibility(View.GONE);
            lyEmptyStudents.setVisibility(View.INVISIBLE);
        }
    }

    private void updateEmptyStudentsView(){
        mStudentGroupViewList.clear();
        gridLayoutStudents.removeAllViews();
        LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rlAddStudent = (RelativeLayout)mInflater.inflate(R.layout.gridlayout_student_add, null);

        ViewGroup addStudentViewGroup = rlAddStudent.findViewById(R.id.rl_add_student);
        ImageView imgAdd = rlAddStudent.findViewById(R.id.img_add_student);
        imgAdd.setColorFilter(mGroup.getRGBColor(), PorterDuff.Mode.MULTIPLY);
        imgAdd.setVisibility(View.INVISIBLE);

        // Empty-state prompts are shown only for enabled groups that are neither isEducamos nor
        // isPolp.
        if(!mGroup.isEnabled() || mGroup.isEducamos() || mGroup.isPolp()){
            lyEmptyStudents.setVisibility(View.GONE);
            lyAddFirstStudent.setVisibility(View.GONE);
        }else{
            lyEmptyStudents.setVisibility(View.VISIBLE);
            lyAddFirstStudent.setVisibility(View.VISIBLE);
            // Read-only groups still show the prompts but remove their click listeners.
            if(mGroup.isReadOnly()){
                lyEmptyStudents.setOnClickListener(null);
                lyAddFirstStudent.setOnClickListener(null);
            }else{
                lyEmptyStudents.setOnClickListener(importStudentListener);
                lyAddFirstStudent.setOnClickListener(addStudentListener);
            }
        }

        if(mGroup.isReadOnly() || mGroup.hasAnyStudentGroupBaseId()){
            addStudentViewGroup.setVisibility(View.GONE);
        }

    }
    private void selectStudentGroupRow(ColumnValue columnValue) {

        if (mTab != null && mTab.isAttachedInDAO()) {
            // The column position is computed only for a tab attached in the DAO; otherwise
            // nothing is selected.
            int positionColInTab = mTab.getColumnConfigPosition(mAllColumnConfigList, columnValue.getColumnConfig());
            selectStudentGroupRow(getFilteredStudentGroupListPosition(columnValue.getStudentGroup()),
                    positionColInTab, false, true, false);
        }

    }

    /**
     * -1 as column position highlights the whole row with no single selected cell.
     */
    public void selectStudentGroupRow(StudentGroup studentGroup, boolean setColorAlternated, boolean isAverageColumn) {
        selectStudentGroupRow(getFilteredStudentGroupListPosition(studentGroup), -1, false, setColorAlternated, isAverageColumn);
    }

    /**
     * onRandomSelection is true so this call does not deselect the Magic box student it is
     * re-highlighting.
     */
    private void selectStudentGroupRowAndKeepRandomStudent(StudentGroup studentGroup) {
        selectStudentGroupRow(getFilteredStudentGroupListPosition(studentGroup), -1, true, false, false);
    }
    private void selectStudentGroupRow(int studentGroupListPosition, int columnValuePosition, boolean keepRandomStudent) {
        selectStudentGroupRow(studentGroupListPosition, columnValuePosition, false, keepRandomStudent, false );
    }

    /**
     * Core selection routine: positions are indexes into the filtered list, which is also the row
     * order of both grids. A columnValuePosition of -1 matches no column, so every cell of the row
     * gets the row color and none gets the cell color.
     */
    private void selectStudentGroupRow(int studentGroupListPosition, int columnValuePosition, boolean onRandomSelection, boolean setColorAlternated, boolean isAverageColumn) {

        // A normal selection first removes the Magic box highlight; only the call that re-applies
        // that highlight passes onRandomSelection to keep it.
        if (!onRandomSelection && randomStudentGroup != null) { // Deselect the random student selected.
            deselectStudentGroupRow(randomStudentGroup);
        }

        if (mTab != null) {

            int colorSelectedCell = ContextCompat.getColor(mContext, R.color.grid_selected_cell);
            int colorSelectedRow = ContextCompat.getColor(mContext, R.color.grid_selected_row);

            int numColumns = gridLayoutColumns.getFilledColumnCount();



            // Going through all cells in students row.
            for (int columnIndex = 0; columnIndex < numColumns ; columnIndex++) {

                // Each cell is guarded on its own, so one failing cell is reported and the rest of
                // the row is still painted. In development mode the exception is swallowed
                // silently.
                try {
                    // Getting the ColumnValue in position columnIndex and setting the value.
                    ColumnValue columnValue = gridLayoutColumns.getValueCell(columnIndex, studentGroupListPosition);
                    if (columnValue != null) {
                        GridColumnValueView columnValueView = (GridColumnValueView) columnValue.getView();
                        if(columnValueView!=null) {
                            if (columnIndex == columnValuePosition) { //just one column will be set with the cell selected color
                                columnValueView.setOverlayBackgroundColor(colorSelectedCell);
                            }
                            else
                                columnValueView.setOverlayBackgroundColor(colorSelectedRow);

                            columnValueView.invalidate();
                        }
                    }
                }
                catch (Exception ex) {
                    if (!(Constants.DEVELOPMENT_MODE)) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }

            // Setting the selection of the entire student row.
            if (studentGroupListPosition >= 0 && studentGroupListPosition < mStudentGroupViewList.size()) {

                GridStudentGroupView studentView = (GridStudentGroupView)mStudentGroupViewList.get(studentGroupListPosition);

                // The student name cell takes the lighter row color for alternated or average
                // selections and the stronger cell color otherwise.
                if (setColorAlternated || isAverageColumn){
                    studentView.setBackgroundColor(colorSelectedRow);
                }
                else {
                    studentView.setBackgroundColor(colorSelectedCell);
                }

                studentView.invalidate();
            }

            //highlight the last column cell of the row
            if (isAverageColumn){
                // The last filled column is treated as the average column. There is no null check
                // here, so that column must hold a value cell with a view for this row.
                int positionMarkedColumn = gridLayoutColumns.getFilledColumnCount() - 1;
                ColumnValue columnValue = gridLayoutColumns.getValueCell(positionMarkedColumn, studentGroupListPosition);
                GridColumnValueView columnValueView = (GridColumnValueView) columnValue.getView();

                columnValueView.setOverlayBackgroundColor(colorSelectedCell);
                columnValueView.invalidate();
            }
        }
    }


    /*
     * Deselect all selected cells, columns and rows.
     */
    public void deselectAllStudentGroupRow() {

        ((GroupDetailsFragment)mFragment).setShowSelectedCells(false);

        // mFragment must be a GroupDetailsFragment, or the cast on the line above throws.
        groupStudentsMultiSelection.clear();

        // We going through all the student rows.
        for (StudentGroup studentGroup: mGroup.getStudentGroupList()) {
            // Deselecting row.
            deselectStudentGroupRow(studentGroup);
        }

        // The Magic box student is highlighted again after the loop cleared every row, so a
        // clear-all keeps it.
        if (randomStudentGroup != null) {
            // Setting again the cells and row selected because of a Magic box.
            selectStudentGroupRowAndKeepRandomStudent(randomStudentGroup);
        }

        // The average column highlight exists only on standards, skills and specific skills tabs.
        // averageColumn is set to null so a later call skips this block.
        if (mTab.isStandardsTab() || mTab.isSkillsTab() || mTab.isSpecificSkillsTab()) {
            if (averageColumn != null) {

                GridColumnBaseCellView averageColumnView = (GridColumnBaseCellView) averageColumn.getView();
                averageColumnView.setOverlayBackgroundColor(ContextCompat.getColor(mContext, R.color.list_background));
                averageColumnView.invalidate();

                averageColumn = null;

                // This resets the cell in the second-to-last filled column of the last row of
                // column 0, using the same odd/even background rule as the student rows.
                int columnIndex = gridLayoutColumns.getFilledColumnCount() - 2;
                int rowPosition = gridLayoutColumns.getColumnDimension(0).size() - 1;
                ColumnValue columnValue = gridLayoutColumns.getValueCell(columnIndex, rowPosition);

                GridColumnValueView columnValueView = (GridColumnValueView) columnValue.getView();
                columnValueView.setOverlayBackgroundColor(rowPosition % 2 == 1 ? mResources.getColor(R.color.list_background_alternated) : mResources.getColor(R.color.list_background));
                columnValueView.invalidate();

            }
        }
    }

    public void deselectStudentGroupRow(ColumnValue columnValue) {
        deselectStudentGroupRow(columnValue.getStudentGroup());
    }

    public void deselectStudentGroupRow(StudentGroup studentGroup) {
        deselectStudentGroupRow(getFilteredStudentGroupListPosition(studentGroup));
    }

    public void deselectStudentGroupRow( int studentGroupPosition) {

        if (mTab != null) {

            int numColumns = gridLayoutColumns.getFilledColumnCount();
            // Several cells in one row can share a ColumnConfig. This list makes sure each header,
            // subheader and average cell is reset once per row.
            List<ColumnConfig> processedColumnConfigs = new ArrayList<>();
            // Going through all cells in student row.
            for (int columnIndex = 0; columnIndex < numColumns; columnIndex++) {
                try {

                    ColumnValue columnValue = gridLayoutColumns.getValueCell(columnIndex, studentGroupPosition);
                    if (columnValue != null) {

                        GridColumnValueView columnValueView = (GridColumnValueView) columnValue.getView();
                        if (columnValueView != null) {
                            columnValueView.setOverlayBackgroundColor(null);

                            // Cells without an id only lose their overlay; their headers are left
                            // as they are.
                            if (columnValue.getId() != null) {

                                // Setting the color of the cell depending on the ColumnValue color. If not defined,
                                // use for the ColumnConfig.
                                if (columnValue.isAttachedInDAO() && columnValue.getColumnConfig() != null) {
                                    if (columnValue.getBackgroundRGBColor() != null) {
                                        columnValueView.setOverlayBackgroundColor(columnValue.getBackgroundARGBColor(120));
                                    }
                                    else if (columnValue.getColumnConfig().getRGBColor() != null) {

                                        columnValueView.setOverlayBackgroundColor(columnValue.getColumnConfig().getARGBColor(120));
                                    }
                                    else {

                                        Integer colorColumn = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(columnValue.getColumnConfig());
                                        if (colorColumn != null) {
                                            columnValueView.setOverlayBackgroundColor(colorColumn);
                                        } else if (!columnValue.getColumnConfig().getTab().isDefaultTab()) {
                                            columnValueView.setOverlayBackgroundColor(mResources.getColor(studentGroupPosition % 2 == 1 ? R.color.list_background_alternated : R.color.list_background));
                                        }
                                    }
                                }
                                //Deselect column config header, average and subheaders
                                if (columnValue.getColumnConfig() != null && !processedColumnConfigs.contains(columnValue.getColumnConfig())) {
                                    deselectColumnConfigHeaderAverageAndSubheaders(columnValue, studentGroupPosition);
                                    processedColumnConfigs.add(columnValue.getColumnConfig());
                                }
                            }
                            columnValueView.invalidate();
                        }
                    }
                } catch (Exception ex) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    } else {
                        Log.e("GroupDetails", ex.getLocalizedMessage());
                    }
                }
            }


            // The bounds check skips positions outside the student view list, such as a negative
            // one.
            if (studentGroupPosition > -1 && studentGroupPosition < mStudentGroupViewList.size()) {
                GridStudentGroupView view = (GridStudentGroupView) mStudentGroupViewList.get(studentGroupPosition);
                // Odd rows use the alternated background, so row 3 gets list_background_alternated
                // and row 4 gets list_background.
                view.setBackgroundColor(mResources.getColor(studentGroupPosition % 2 == 1 ? R.color.list_background_alternated : R.color.list_background));
                view.invalidate();
            }
        }
    }

    /**
     * Restores the header, the standard and skill subheaders and the average-row cell of the
     * column that holds columnValue. Category columns use their own color at alpha 120, child
     * columns use the parent's color at alpha 76, and any other column uses the plain background.
     */
    private void deselectColumnConfigHeaderAverageAndSubheaders(ColumnValue columnValue, int studentGroupPosition) {

        //deselect header
        GridColumnBaseCellView columnConfigView = (GridColumnBaseCellView) columnValue.getColumnConfig().getView();
        if(columnConfigView!= null) {
            if (columnValue.getColumnConfig().isCategoryColumn()){
                columnConfigView.setOverlayBackgroundColor(columnValue.getColumnConfig().getARGBColor(120));
                ((GridColumnConfigCategoryView)columnValue.getColumnConfig().getCategoryHeaderView()).setOverlayBackgroundColor(columnValue.getColumnConfig().getARGBColor(120));
                ((GridColumnConfigCategoryView)columnValue.getColumnConfig().getCategoryHeaderView()).invalidate();
            }
            else if (columnValue.getColumnConfig().getParentColumnConfigId() != null) {

                columnConfigView.setOverlayBackgroundColor(columnValue.getColumnConfig().getParentColumnConfig().getARGBColor(76));
            }
            else
                columnConfigView.setOverlayBackgroundColor(mResources.getColor(R.color.list_background));
            columnConfigView.invalidate();
        }

        //deselect standard subheader
        if(columnValue.getColumnConfig().getTab().getGroup().getStandardsEnabled() && columnValue.getColumnConfig().getTab().isDefaultTab() && !columnValue.getColumnConfig().getTab().isAssistance()){
            GridColumnConfigStandardCellView columnStandardHeaderView = (GridColumnConfigStandardCellView) columnValue.getColumnConfig().getStandardsSubheaderView();
            if (columnValue.getColumnConfig().isCategoryColumn()){
                columnStandardHeaderView.setBackgroundColor(columnValue.getColumnConfig().getARGBColor(120));
            }
            else if (columnValue.getColumnConfig().getParentColumnConfigId() != null) {
                columnStandardHeaderView.setBackgroundColor(columnValue.getColumnConfig().getParentColumnConfig().getARGBColor(76));
            }
            else
                columnStandardHeaderView.setBackgroundColor(mResources.getColor(R.color.list_background));

            columnStandardHeaderView.invalidate();
        }

        //deselect skill subheader
        if((columnValue.getColumnConfig().getTab().getGroup().getSkillsEnabled() || columnValue.getColumnConfig().getTab().getGroup().getSpecificSkillsEnabled()) && columnValue.getColumnConfig().getTab().isDefaultTab() && !columnValue.getColumnConfig().getTab().isAssistance()){
            GridColumnConfigSkillCellView columnSkillHeaderView = (GridColumnConfigSkillCellView) columnValue.getColumnConfig().getSkillsSubheaderView();
            if (columnValue.getColumnConfig().isCategoryColumn()){
                columnSkillHeaderView.setBackgroundColor(columnValue.getColumnConfig().getARGBColor(120));
            }
            else if (columnValue.getColumnConfig().getParentColumnConfigId() != null) {
                columnSkillHeaderView.setBackgroundColor(columnValue.getColumnConfig().getParentColumnConfig().getARGBColor(76));
            }
            else
                columnSkillHeaderView.setBackgroundColor(mResources.getColor(R.color.list_background));

            columnSkillHeaderView.invalidate();
        }

        //deselect columnValue in students average row
        int columnPosition = columnValue.getColumnConfig().getTab().isStandardsTab() ? columnValue.getColumnConfig().getTab().getGroup().getGroupStandardColumnConfigList().indexOf(columnValue.getColumnConfig()) :
                columnValue.getColumnConfig().getTab().isSkillsTab() ? columnValue.getColumnConfig().getTab().getGroup().getGroupKeySkillColumnConfigList().indexOf(columnValue.getColumnConfig()) :
                        columnValue.getColumnConfig().getTab().isSpecificSkillsTab() ? columnValue.getColumnConfig().getTab().getGroup().getGroupSpecificSkillColumnConfigList().indexOf(columnValue.getColumnConfig()) : mAllColumnConfigList.indexOf(columnValue.getColumnConfig());
        // The average row sits just after the student rows: with 25 column values, rowPosition is
        // 25.
        int rowPosition = columnValue.getColumnConfig().getColumnValueList().size();

        ColumnValue averageColumnValue = gridLayoutColumns.getValueCell(columnPosition, rowPosition);
        if (averageColumnValue != null) {
            GridColumnValueView view = (GridColumnValueView) averageColumnValue.getView();
            if (view != null) {

                view.setOverlayBackgroundColor(null);

                if (averageColumnValue.isAttachedInDAO() && averageColumnValue.getColumnConfig() != null) {
                    if (averageColumnValue.getBackgroundRGBColor() != null) {
                        view.setOverlayBackgroundColor(averageColumnValue.getBackgroundARGBColor(120));
                    } else if (averageColumnValue.getColumnConfig().getRGBColor() != null) {
                        view.setOverlayBackgroundColor(averageColumnValue.getColumnConfig().getARGBColor(120));
                    } else {
                        Integer colorColumn = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(averageColumnValue.getColumnConfig());
                        if (colorColumn != null){
                            view.setOverlayBackgroundColor(colorColumn);
                        }
                        else if (columnValue.getColumnConfig().getTab().isDefaultTab()){
                            view.setOverlayBackgroundColor(mResources.getColor(studentGroupPosition % 2 == 1 ? R.color.list_background_alternated : R.color.list_background));
                        }
                    }
                } else if (columnValue.getColumnConfig() != null) {
                    if (columnValue.getColumnConfig() != null && columnValue.getColumnConfig().getRGBColor() != null) {
                        view.setOverlayBackgroundColor(columnValue.getColumnConfig().getARGBColor(120));
                    } else {
                        view.setOverlayBackgroundColor(null);
                        Integer colorColumn = GridHeaderColumnHelper.getCategoryColumnBackgroundColor(columnValue.getColumnConfig());
                        if (colorColumn != null){
                            view.setOverlayBackgroundColor(colorColumn);
                        }
                        else{
                            view.setOverlayBackgroundColor(mResources.getColor(rowPosition % 2 == 1 ? R.color.list_background_alternated : R.color.list_background));
                        }
                    }
                } else {
                    view.setOverlayBackgroundColor(mResources.getColor(studentGroupPosition % 2 == 1 ? R.color.list_background_alternated : R.color.list_background));
                }
                view.invalidate();
            }
        }
    }

}
