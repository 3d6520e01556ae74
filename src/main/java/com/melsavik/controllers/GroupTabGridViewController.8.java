package com.melsavik.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.dialog.DynamicContextualMenuHelper;
import com.melsavik.dialog.IconPickerDlgFragment;
import com.melsavik.dialog.MarkTypeOpenTypeDlgFragment;
import com.melsavik.dialog.MarkTypePickerTypeDlgFragment;
import com.melsavik.dialog.MarkTypePosNegTypeDlgFragment;
import com.melsavik.dialog.RubricGridDlgFragment;
import com.melsavik.dialog.StudentDlgFragment;
import com.melsavik.dialog.StudentPhotoPreviewDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.MagicWandFullCicle;
import com.melsavik.domain.PremiumManager;
import com.melsavik.grid.GridStudentGroupView;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ImageHelper;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.helper.ViewHelper;
import com.melsavik.helper.magicbox.GroupStudentsMultiSelection;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.widgets.grid.GridTwoDimensionalValueCellView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;

/**
 * Shows one GridStudentGroupView per student in gridLayoutStudents, next to the value cells in
 * gridLayoutColumns. mStudentGroupViewList must stay in the same order as
 * mFilteredStudentGroupList, because rows are looked up by filtered position.
 */
public class GroupTabGridViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment {
    private final Context mContext;
    private Fragment mFragment;
    private final Resources mResources;
    private final DaoSession mDaoSession;
    private final Typeface interRegular;
    @BindView(R.id.gridlayout_students)
    GridLayout gridLayoutStudents;
    @BindView(R.id.scrollview)
    ScrollView scrollView;
    private final GroupTabGridViewController self;
    private final ArrayList<ColumnConfig> mAllColumnConfigList;
    private final ArrayList<ColumnConfig> mRootColumnConfigList;
    private ArrayList<StudentGroup> mFilteredStudentGroupList;
    private StudentGroup randomStudentGroup;
    public DebouncedOnClickListener studentOnClickListener;


    @BindView(R.id.gridlayout_columns)
    GridTwoDimensionalValueCellView gridLayoutColumns;
    @BindView(R.id.layout_titles)
    RelativeLayout layoutColumnTitles;
    private int mGroupRowHeight;


    private final ArrayList<View> mStudentGroupViewList;
    private final GroupStudentsMultiSelection groupStudentsMultiSelection;
    private Tab mTab;
    private Group mGroup;

    /**
     * Reload the grid for a specific column
     *
     * @param columnConfig column to updateColumn
     */
    public void updateColumn(ColumnConfig columnConfig) {
        // The column is updated locally before the cell grid is rebuilt and the header is
        // refreshed.
        innerUpdateColumn(columnConfig);
        // The current row height is passed so the rebuilt column's cells line up with the student
        // rows.
        gridLayoutColumns.updateColumn(mGroup, mTab, mAllColumnConfigList, columnConfig, mFilteredStudentGroupList, mGroupRowHeight);
        refreshHeaderView(mRootColumnConfigList);
    }

    private void updateColumnTitlesHeight(int definitiveHeight, int tabHeaderHeight) {
        ViewGroup.LayoutParams layoutParams = layoutColumnTitles.getLayoutParams();
        // The final height is the tab's default header height plus the extra. For example, a
        // default of 40 and an extra of 20 give 60.
        layoutParams.height = definitiveHeight + tabHeaderHeight;
        layoutColumnTitles.setLayoutParams(layoutParams);
    }

    /**
     * Set column titles height to the default tab header height plus the given height
     *
     * @param tabHeaderHeight   extra height
     */
    public void updateColumnTitlesHeight(int tabHeaderHeight) {
        // Without a tab there is no default height to read, so the call does nothing.
        if (mTab != null) {
            int tabHeaderHeightDefault = getTabHeaderHeightDefault();
            updateColumnTitlesHeight(tabHeaderHeightDefault, tabHeaderHeight);
        }
    }

    /**
     * @return If Current subscription plan is Plus
     */
    private Boolean isCurrentSubscriptionPlanPlus() {
        // If PremiumManager is not created, return true
        // if not, evaluate subscription plan
        PremiumManager premiumMng = ((AppCommons) mContext.getApplicationContext()).getPremiumManager();
        // A missing PremiumManager counts as Plus, so Plus-only behaviour is not blocked when the
        // manager is not created.
        return premiumMng == null || premiumMng.isCurrentSubscriptionPlanPlus();
    }

    private void openMarkTypePickerTypeDlgFragment(ColumnValue columnValue, Boolean jumpToNext) {
        selectStudentGroupRow(columnValue);
        DialogFragment markTypePickerTypeDlgFragment = MarkTypePickerTypeDlgFragment.newInstance(columnValue, jumpToNext);
        markTypePickerTypeDlgFragment.setShowsDialog(true);
        // All mark dialogs use request code 26 with the hosting fragment as target. That fragment
        // receives the result and can pass it to jumpToNextStudent.
        markTypePickerTypeDlgFragment.setTargetFragment(mFragment, 26);
        markTypePickerTypeDlgFragment.show(mFragment.getFragmentManager(), "MarkTypePickerTypeDlgFragment");
    }

    private void openMarkTypePosNegTypeDlgFragment(ColumnValue columnValue, Boolean jumpToNext) {
        selectStudentGroupRow(columnValue);
        DialogFragment markTypePosNegTypeDlgFragment = MarkTypePosNegTypeDlgFragment.newInstance(columnValue, jumpToNext);
        markTypePosNegTypeDlgFragment.setShowsDialog(true);
        markTypePosNegTypeDlgFragment.setTargetFragment(mFragment, 26);
        markTypePosNegTypeDlgFragment.show(mFragment.getFragmentManager(), "MarkTypePosNegTypeDlgFragment");
    }

    private void openMarkTypeOpenTypeDlgFragment(ColumnValue columnValue, Boolean jumpToNext) {
        selectStudentGroupRow(columnValue);
        DialogFragment markTypeOpenTypeDlgFragment = MarkTypeOpenTypeDlgFragment.newInstance(columnValue, jumpToNext);
        markTypeOpenTypeDlgFragment.setShowsDialog(true);
        markTypeOpenTypeDlgFragment.setTargetFragment(mFragment, 26);
        markTypeOpenTypeDlgFragment.show(mFragment.getFragmentManager(), "MarkTypeOpenTypeDlgFragment");
    }

    private void openIconPickerDlgFragment(ColumnValue columnValue, Boolean jumpToNext) {
        selectStudentGroupRow(columnValue);
        DialogFragment iconPickerDlgFragment = IconPickerDlgFragment.newInstance(columnValue, jumpToNext);
        iconPickerDlgFragment.setShowsDialog(true);
        iconPickerDlgFragment.setTargetFragment(mFragment, 26);
        // Uses the same tag as the picker dialog, so a lookup by that tag finds either dialog.
        iconPickerDlgFragment.show(mFragment.getFragmentManager(), "MarkTypePickerTypeDlgFragment");
    }

    private void openRubricMarkerDlgFragment(ColumnValue columnValue, Boolean jumpToNext) {
        selectStudentGroupRow(columnValue);
        DialogFragment rubricGridDlgFragment = RubricGridDlgFragment.newInstance(columnValue, jumpToNext);
        rubricGridDlgFragment.setTargetFragment(mFragment, 26);
        rubricGridDlgFragment.setShowsDialog(true);
        rubricGridDlgFragment.show(mFragment.getFragmentManager(), "rubricGridDlgFragment");
    }

    /**
     * Matches by id rather than by instance, so a StudentGroup loaded separately still finds its
     * row. Returns -1 for null or for a student not in the filtered list. This is a linear scan,
     * and updateStudentView calls it several times per student.
     */
    private int getFilteredStudentGroupListPosition(StudentGroup studentGroup) {
        if (studentGroup == null) return -1;
        int position = -1;
        for (int i = 0; i < mFilteredStudentGroupList.size(); i++) {
            if (mFilteredStudentGroupList.get(i).getId().equals(studentGroup.getId())) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Update all students views with group info
     */
    public void updateStudentListViews() {
        for (StudentGroup studentGroup : mFilteredStudentGroupList) {
            updateStudentView(studentGroup);
        }
    }

    /**
     * Update student view with group info
     */
    public void updateStudentView(StudentGroup studentGroup) {
        // If inside allowed bounds
        if ((getFilteredStudentGroupListPosition(studentGroup) >= 0)
                && (getFilteredStudentGroupListPosition(studentGroup) < mStudentGroupViewList.size())) {
            // Any failure while refreshing the row is swallowed, so the row may be left partly
            // updated. Outside development mode the exception is reported to Crashlytics.
            try {
                GridStudentGroupView studentGroupRowView = (GridStudentGroupView) mStudentGroupViewList.get(getFilteredStudentGroupListPosition(studentGroup));

                int rowWidth;
                //Set students rows width
                if (mGroup.getRowWidth() != null) {
                    // The stored width is converted first and the phone factor is applied after.
                    // The int cast truncates, so the phone width is rounded down.
                    rowWidth = Helper.convertFakePixelsToFakeDp(mResources, mGroup.getRowWidth().intValue());
                } else {
                    rowWidth = (int) mResources.getDimension(R.dimen.grid_student_width);
                }
                // For phones, render the row widths smaller
                if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
                    rowWidth = (int) (rowWidth * Constants.SMARTPHONE_STUDENT_ROW_WIDTH);
                }
                studentGroupRowView.setWidth(rowWidth);

                int rowHeight;
                //Set students rows height
                if (mGroup.getRowHeight() != null) {
                    // Only the width is reduced on phones. The height is used unchanged on every
                    // device.
                    rowHeight = Helper.convertFakePixelsToFakeDp(mResources, mGroup.getRowHeight().intValue());
                } else {
                    rowHeight = (int) mResources.getDimension(R.dimen.grid_rows_height);
                }
                studentGroupRowView.setHeight(rowHeight);

                //Set students rows name
                String name = getFilteredStudentGroupListPosition(studentGroup) + 1 + ". " + studentGroup.getStudent().getFullName(mDaoSession);
                // A null setting counts as off. An empty subgroup is not shown, otherwise the name
                // becomes e.g. "3. Name (B)".
                if (mGroup.getShowStudentsSubgroup() != null && mGroup.getShowStudentsSubgroup() && studentGroup.getStudent().getStudentGroupByGroup(mGroup).getSubgroup() != null && !studentGroup.getStudent().getStudentGroupByGroup(mGroup).getSubgroup().isEmpty()) {
                    //if group setting subgroup is enabled and student has it
                    name = String.format("%s (%s)", name, studentGroup.getStudent().getStudentGroupByGroup(mGroup).getSubgroup());
                }
                studentGroupRowView.setNameText(name);

                //Set students rows icons if exist
                if (studentGroup.getIconName() != null && !studentGroup.getIconName().isEmpty()) {
                    int iconResId = mResources.getIdentifier(studentGroup.getIconName(),
                            "drawable", mContext.getPackageName());
                    // getIdentifier returns 0 when no drawable has that name, which is mapped to
                    // null so no icon is drawn.
                    studentGroupRowView.setIconResourceId(iconResId > 0 ? iconResId : null);
                } else {
                    studentGroupRowView.setIconResourceId(null);
                }

                //Set if student needs magic wand
                studentGroupRowView.setShowMagicWand(MagicWandFullCicle.checkIfStudentIsPickedAtGroup(mContext, mGroup.getGuid(), studentGroup.getStudent().getGuid()));

                //Set magic wand group color
                studentGroupRowView.setMagicWandColor(mGroup.getRGBColor());

                //Set students rows birthday celebration icon
                studentGroupRowView.setShowBirthdayIcon(studentGroup.getStudent().isBirthdayToday());

                // Set students rows picture if exist
                studentGroupRowView.setPhoto(mGroup.getShowStudentsPicture() != null && mGroup.getShowStudentsPicture());
                if (Boolean.TRUE.equals(mGroup.getShowStudentsPicture()) && studentGroup.getStudent().getPicture() != null) {
                    ImageHelper.loadRoundBitmapWithBorderFromByteArray(studentGroupRowView,
                            rowHeight, rowHeight, mGroup.getRGBColor(), studentGroup.getStudent().getPicture());
                } else {
                    // Clears a photo already on the row, so it disappears when pictures are turned
                    // off or the student has none.
                    studentGroupRowView.setPhotoBitmap(null);
                }

                studentGroupRowView.invalidate();
            } catch (Exception e) {
                // Catch StudentGroupViewList errors
                if (!Constants.DEVELOPMENT_MODE) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Jump to next student after a mark has been set
     *
     * @param data          Intent data passed to onActivityResult
     * @param currentColumn Current marked column
     */
    public void jumpToNextStudent(Intent data, ColumnValue currentColumn) {
        // check if JumpToNextStudent flag exists. Exit if not.
        if (!data.getExtras().containsKey("jumpToNextStudent")) return;

        // ok, we found the jumpToNextStudent flag -> set new row for next student
        boolean jumpToNextStudent = (boolean) data.getExtras().get("jumpToNextStudent");
        // If the current student is not in the filtered list, -1 + 1 gives 0, so the jump goes to
        // the first row.
        int rowToJump = getFilteredStudentGroupListPosition(currentColumn.getStudentGroup()) + 1;
        // On the last row, rowToJump equals size(), so nothing happens.
        if (jumpToNextStudent && rowToJump < mFilteredStudentGroupList.size()) {
            StudentGroup studentGroup = mFilteredStudentGroupList.get(rowToJump);
            // Get column config position
            // to keep in same column when jumping to next student
            int columnToFocus = mTab != null ? mTab.getColumnConfigPosition(mAllColumnConfigList, currentColumn.getColumnConfig()) : 0;

            if (studentGroup != null) {
                selectStudentGroupRow(studentGroup, true, false);
                ColumnValue columnValue = gridLayoutColumns.getValueCell(columnToFocus, rowToJump);
                if (columnValue != null) {
                    // The target cell is scrolled into view before its dialog opens.
                    ViewHelper.focusOnViewInsideScrollView(scrollView, columnValue.getView());
                    //open dialog
                    if (columnValue.getColumnConfig().getMarkType() != null && !columnValue.getColumnConfig().isCalculated()) {
                        // Each mark type code maps to its own dialog. Codes without a case open
                        // nothing.
                        switch (columnValue.getColumnConfig().getMarkType().getType()) {
                            case 1:
                            case 3:
                                openMarkTypePickerTypeDlgFragment(columnValue, jumpToNextStudent);
                                break;
                            case 2:
                            case 5:
                                openMarkTypeOpenTypeDlgFragment(columnValue, jumpToNextStudent);
                                break;
                            case 6:
                                openMarkTypePosNegTypeDlgFragment(columnValue, jumpToNextStudent);
                                break;
                            case 4:
                                // Type 4 checks the tab of the column that was just marked, not
                                // the tab of the target cell.
                                if (currentColumn.getColumnConfig().getTab().isAssistance()) {
                                    openMarkTypePickerTypeDlgFragment(columnValue, jumpToNextStudent);
                                } else {
                                    openIconPickerDlgFragment(columnValue, jumpToNextStudent);
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (columnValue.getColumnConfig().getRubric() != null) {
                        openRubricMarkerDlgFragment(columnValue, jumpToNextStudent);
                    }
                }
            }
        }
    }

    /**
     * Deselecting the randomly picked student would drop its random frame, so that row is selected
     * again to keep the frame visible.
     */
    private void toggleGroupStudentMultiSelectionRow(final StudentGroup studentGroup) {
        if (groupStudentsMultiSelection.contains(studentGroup)) {
            groupStudentsMultiSelection.remove(studentGroup);
            deselectStudentGroupRow(studentGroup);
            // if the row selected was the random student row, we have to continue showing the random
            // frame
            if (randomStudentGroup != null && studentGroup.getId().equals(randomStudentGroup.getId())) {
                selectStudentGroupRowAndKeepRandomStudent(randomStudentGroup);
            }
        } else {
            groupStudentsMultiSelection.add(studentGroup);
            selectStudentGroupRowAndKeepRandomStudent(studentGroup);
        }
    }


    private void addStudent(final StudentGroup studentGroup) {
        final GridStudentGroupView gridStudentGroupView = new GridStudentGroupView(mContext);

        int studentRowWidth;
        //Set students rows width
        if (mGroup.getRowWidth() != null) {
            studentRowWidth = Helper.convertFakePixelsToFakeDp(mResources, mGroup.getRowWidth().intValue());
        } else {
            studentRowWidth = (int) mResources.getDimension(R.dimen.grid_student_width);
        }
        // For phones, render the row widths smaller
        if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
            studentRowWidth = (int) (studentRowWidth * Constants.SMARTPHONE_STUDENT_ROW_WIDTH);
        }
        gridStudentGroupView.setWidth(studentRowWidth);

        int studentRowHeight;
        //Set students rows height
        if (mGroup.getRowHeight() != null) {
            studentRowHeight = Helper.convertFakePixelsToFakeDp(mResources, mGroup.getRowHeight().intValue());
        } else {
            studentRowHeight = (int) mResources.getDimension(R.dimen.grid_rows_height);
        }
        gridStudentGroupView.setHeight(studentRowHeight);

        // Alternate row background color
        gridStudentGroupView.setBackgroundColor(getFilteredStudentGroupListPosition(studentGroup) % 2 == 1 ? mResources.getColor(R.color.list_background_alternated) : mResources.getColor(R.color.list_background));

        gridStudentGroupView.setTextSize((int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_student_text_size));
        gridStudentGroupView.setTextColor(getResources().getColor(R.color.additio_new_black));
        gridStudentGroupView.setTypeface(interRegular);
        String name = getFilteredStudentGroupListPosition(studentGroup) + 1 + ". " + studentGroup.getStudent().getFullName(((AppCommons) mContext.getApplicationContext()).getDaoSession());
        if (mGroup.getShowStudentsSubgroup() != null && mGroup.getShowStudentsSubgroup() && studentGroup.getStudent().getStudentGroupByGroup(mGroup).getSubgroup() != null && !studentGroup.getStudent().getStudentGroupByGroup(mGroup).getSubgroup().isEmpty()) {
            //if group setting subgroup is enabled and student has it
            name = String.format("%s (%s)", name, studentGroup.getStudent().getStudentGroupByGroup(mGroup).getSubgroup());
        }
        gridStudentGroupView.setNameText(name);
        gridStudentGroupView.setPhoto(mGroup.getShowStudentsPicture() != null ? mGroup.getShowStudentsPicture() : false);
        // The context menu reads this tag back as a Long student id, so it must stay the student
        // id.
        gridStudentGroupView.setTag(studentGroup.getStudent().getId());

        // Read-only groups get no click listeners nor context menu
        if (mGroup.isReadOnly()) {
            // Read-only groups never get the context menu listener.
            gridStudentGroupView.setOnClickListener(null);
            gridStudentGroupView.setOnLongClickListener(null);
        } else {
            gridStudentGroupView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View menuView, ContextMenu.ContextMenuInfo menuInfo) {

                    // Reloads the student from the tag and resolves its StudentGroup for this
                    // group. A null result builds no menu.
                    StudentGroup studentGroup = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getStudentDao().load((Long) menuView.getTag()).getStudentGroupByGroup(mGroup);
                    if (studentGroup != null) {
                        // Clear the current selection if this student is not part of the multi-selection
                        if (self.groupStudentsMultiSelection != null && !self.groupStudentsMultiSelection.contains(studentGroup)) {
                            // Long-pressing a student outside the multi-selection starts over with
                            // just that student. Long-pressing inside it keeps the selection, so
                            // the menu can act on all selected rows.
                            deselectAllStudentGroupRow();
                        }
                        selectStudentGroupRowAndKeepRandomStudent(studentGroup);
                        mFragment.requireActivity().getMenuInflater().inflate(R.menu.contextual_menu_student, menu);
                        // The menu helper receives the multi-selection and this controller so its
                        // actions can apply to the selected rows.
                        DynamicContextualMenuHelper.newInstance(mFragment, menu, studentGroup, groupStudentsMultiSelection, self);
                    }
                }
            });
        }

        //Set students rows icons if exist
        if (studentGroup.getIconName() != null && !studentGroup.getIconName().isEmpty()) {
            int iconResId = mResources.getIdentifier(studentGroup.getIconName(),
                    "drawable", mContext.getPackageName());
            gridStudentGroupView.setIconResourceId(iconResId > 0 ? iconResId : null);
        } else {
            gridStudentGroupView.setIconResourceId(null);
        }

        // A freshly created row has no photo, so no clearing branch is needed here.
        if (Boolean.TRUE.equals(mGroup.getShowStudentsPicture()) && studentGroup.getStudent().getPicture() != null) {
            ImageHelper.loadRoundBitmapWithBorderFromByteArray(gridStudentGroupView,
                    studentRowHeight, studentRowHeight, mGroup.getRGBColor(), studentGroup.getStudent().getPicture());
        }

        gridStudentGroupView.setGestureListener(new GridStudentGroupView.IGestureListener() {

            @Override
            public void onSingleTap() {
                // studentOnClickListener must be assigned before the first single tap. It is
                // dereferenced here without a null check.
                studentOnClickListener.onClick(gridStudentGroupView);
            }

            @Override
            public void onDoubleTap(boolean isDoubleTap) {
                // A double tap opens the photo preview only when the student has a picture. The
                // other gesture toggles the row in the multi-selection.
                if (isDoubleTap) {
                    if (studentGroup.getStudent().getPicture() != null) {
                        DialogFragment newFragment = StudentPhotoPreviewDlgFragment.newInstance(studentGroup.getStudent(), false);
                        newFragment.setShowsDialog(true);
                        newFragment.show(mFragment.getFragmentManager(), "studentPhotoPreviewDlgFragment");
                    }
                } else {
                    toggleGroupStudentMultiSelectionRow(studentGroup);
                }
            }
        });

        //Set if student needs magic wand
        gridStudentGroupView.setShowMagicWand(MagicWandFullCicle.checkIfStudentIsPickedAtGroup(mContext, mGroup.getGuid(), studentGroup.getStudent().getGuid()));

        //Set magic wand group color
        gridStudentGroupView.setMagicWandColor(mGroup.getRGBColor());

        //Set students rows birthday celebration icon
        gridStudentGroupView.setShowBirthdayIcon(studentGroup.getStudent().isBirthdayToday());

        // To retrieve later
        mStudentGroupViewList.add(gridStudentGroupView);

        GridLayout.LayoutParams param = new GridLayout.LayoutParams();
        // Every row goes into column 0, so each added view takes the next row down.
        param.columnSpec = GridLayout.spec(0);
        param.width = studentRowWidth;
        param.height = studentRowHeight;
        gridLayoutStudents.addView(gridStudentGroupView, param);
    }

    private void showStudentDialog(Long studentId, int activityRequestCode) {
        Activity activity = mFragment.getActivity();
        // Opens only while the activity is alive, the group is editable, and no dialog with this
        // tag is already showing. This prevents stacked duplicate dialogs.
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && mFragment.getFragmentManager().findFragmentByTag("addStudentDlgFragment") == null && !mGroup.isReadOnly()) {
            DialogFragment studentDialogFragment = StudentDlgFragment.newInstance(((AppCommons) mContext.getApplicationContext()).getDaoSession().getStudentDao().load(studentId), mGroup);
            studentDialogFragment.setShowsDialog(true);
            studentDialogFragment.setTargetFragment(mFragment, activityRequestCode);
            studentDialogFragment.show(mFragment.getFragmentManager(), "addStudentDlgFragment");
        }
    }

}
