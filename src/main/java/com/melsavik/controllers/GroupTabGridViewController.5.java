package com.melsavik.controllers;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.ObservableHorizontalScrollView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.MagicWandFullCicle;
import com.melsavik.grid.GridHeaderColumnConfigCallback;
import com.melsavik.grid.GridHeaderColumnExternalCellCallback;
import com.melsavik.grid.GridHeaderColumnHelper;
import com.melsavik.helper.Helper;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricMark;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.widgets.grid.GridTabHeaderView;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class GroupTabGridViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment {

    private final        View             rootView;
    private final        Context          mContext;
    private final        Resources        mResources;
    private StudentGroup randomStudentGroup;
    @BindView(R.id.txt_group_name)
    TypefaceTextView                      txtGroupName;
    @BindView(R.id.txt_group_description)
    TypefaceTextView                      txtGroupDescription;
    @BindView(R.id.txt_group_classroom)
    TypefaceTextView                      txtGroupClassroom;
    @BindView(R.id.gridlayout_titles)
    GridTabHeaderView                     gridLayoutTitles;
    @BindView(R.id.horiz_scrollview_titles)
    ObservableHorizontalScrollView        horizontalScrollViewTitles;
    @BindView(R.id.txt_tab_title)
    TypefaceTextView                      txtTabTitle;
    @BindView(R.id.iv_tab_title_icon)
    ImageView                             ivTabTitleIcon;
    @BindView(R.id.layout_filter_attendance)
    RelativeLayout                        layoutFilterAttendance;
    @BindView(R.id.layout_send_pending_edvoice_notifications)
    RelativeLayout                        layoutSendPendingEdvoiceNotifications;    private Boolean showHiddenColumns;
    /* LISTENERS  - START */
    public DebouncedOnClickListener                           columnTitleOnClickListener;
    public DebouncedOnClickListener                           columnGroupStandardOnClickListener;
    public DebouncedOnClickListener                           columnStandardOnClickListener;
    public DebouncedOnClickListener                           columnGroupSkillOnClickListener;
    public DebouncedOnClickListener                           columnSkillOnClickListener;
    public DebouncedOnClickListener                           columnTitleStandardSkillAverageOnClickListener;
    public DebouncedOnClickListener                           addColumnListener;    @SuppressWarnings("FieldCanBeLocal")
    private       Fragment         mFragment;
    private       Group            mGroup;
    private       Tab              mTab;
    public View.OnCreateContextMenuListener                   columnTitleOnCreateContextMenuListener;
    public View.OnCreateContextMenuListener                   columnGroupStandardOnCreateContextMenuListener;
    public View.OnCreateContextMenuListener                   columnStandardOnCreateContextMenuListener;
    public View.OnCreateContextMenuListener                   columnGroupSkillOnCreateContextMenuListener;
    public View.OnCreateContextMenuListener                   columnSkillOnCreateContextMenuListener;
    public View.OnCreateContextMenuListener                   columnTitleStandardSkillAverageOnCreateContextMenuListener;    DebouncedOnClickListener categoryColumnOnClickListener;
    DebouncedOnClickListener innerCategoryColumnOnClickListener;
    DebouncedOnClickListener innerFormulaOnClickListener;
    DebouncedOnClickListener activityOnClickListener;
    /* LISTENERS  - END */
    @SuppressWarnings("FieldCanBeLocal")
    private       ArrayList<StudentGroup> mFilteredStudentGroupList;

    /**
     * Refreshes the filtered row of this student, matched by student id. Only the first match is
     * refreshed, and nothing happens if the student is not in the filtered list.
     */
    private void refreshFilteredStudentGroup(final Student student) {
        final Optional<StudentGroup> studentGroup = Iterables.tryFind(mFilteredStudentGroupList, new Predicate<StudentGroup>() {

            @Override
            public boolean apply(StudentGroup sg) {
                return student.getId().equals(sg.getStudentId());
            }
        });
        if (studentGroup.isPresent()) {
            // Both the row and its student are reloaded, so the grid shows the stored values of
            // each.
            studentGroup.get().refresh();
            studentGroup.get().getStudent().refresh();
        }
    }

    /**
     * Same as the student variant, but the match is by the StudentGroup id itself.
     */
    private void refreshFilteredStudentGroup(final StudentGroup studentGroup) {
        final Optional<StudentGroup> _studentGroup = Iterables.tryFind(mFilteredStudentGroupList, new Predicate<StudentGroup>() {

            @Override
            public boolean apply(StudentGroup sg) {
                return studentGroup.getId().equals(sg.getId());
            }
        });
        if (_studentGroup.isPresent()) {
            _studentGroup.get().refresh();
            _studentGroup.get().getStudent().refresh();
        }
    }




    /**
     * Two column configs are equal when they match in every key except "column_values". That key
     * is ignored only when both maps have it. If only one has it, the plain comparison fails
     * because the key sets differ. The copies leave the callers' maps unchanged.
     */
    private boolean columnConfigsEquals(Map<String, Object> map1, Map<String, Object> map2) {
        boolean equals = false;
        if (map1.containsKey("column_values") && map2.containsKey("column_values")) {
            final Map<String, Object> copyJson1 = new HashMap<>(map1);
            copyJson1.remove("column_values");
            final Map<String, Object> copyJson2 = new HashMap<>(map2);
            copyJson2.remove("column_values");
            if (copyJson1.equals(copyJson2)) {
                equals = true;
            }
        } else if (map1.equals(map2)) {
            equals = true;
        }

        return equals;
    }

    /**
     * Writes the rubric's result into the column value, then saves the value and its rubric marks
     * in one transaction. An empty mark list clears the numeric, text and icon values instead of
     * scoring.
     */
    private void manageRubricMarks(final Rubric rubric, final List<RubricMark> rubricMarkList, ColumnValue columnValue) {
        if (rubricMarkList.size() > 0) {
            final Double rubricResult = rubric.getResult(rubricMarkList);
            Double calculatedValue = 0D;

            final DecimalFormat df = new DecimalFormat("0.##");
            final String formattedDoubleValue;
            switch (rubric.getResultType()) {
                // Example: a result of 6 against a columns max of 8 with maxNumericValue 10 gives
                // 6 * 10 / 8 = 7.5, shown as "7.5". A columns max of 0 or less gives 0, which
                // avoids dividing by zero.
                case 0:
                    // Als valor numèric sempre posarem el valor normalitzat entre 0 i maxNumericValue
                    if (rubric.getRubricColumnsMaxValue() > 0)
                        calculatedValue = (rubricResult * rubric.getMaxNumericValue()) / rubric.getRubricColumnsMaxValue();
                    else
                        calculatedValue = 0D;
                    formattedDoubleValue = df.format(calculatedValue);
                    break;
                // Example: a result of 6 against a columns max of 8 gives 75, shown as "75 %" and
                // stored as 0.75.
                case 1: {
                    // Percentage: shown as "x %", stored as a fraction of 1
                    final Double percentage;
                    if (rubric.getRubricColumnsMaxValue() > 0)
                        percentage = (rubricResult * 100) / rubric.getRubricColumnsMaxValue();
                    else
                        percentage = 0D;
                    formattedDoubleValue = String.format("%s %s", df.format(percentage), "%");
                    calculatedValue = percentage / 100;
                    break;
                }
                case 2:
                    // The result is scaled to maxValue only when the rubric uses it and it is set;
                    // otherwise the raw result is stored. Example: 6 of 8 with maxValue 4 gives 3.
                    if (rubric.useMaxValue() && rubric.getMaxValue() != null) {
                        if (rubric.getRubricColumnsMaxValue() > 0)
                            calculatedValue = (rubricResult * rubric.getMaxValue()) / rubric.getRubricColumnsMaxValue();
                        else
                            calculatedValue = 0D;
                    } else
                        calculatedValue = rubricResult;
                    formattedDoubleValue = df.format(calculatedValue);
                    break;
                // An unknown result type stores an empty text, but the numeric value stays at 0.
                default:
                    formattedDoubleValue = "";
                    break;
            }
            columnValue.setNumericValue(calculatedValue);
            columnValue.setTextValue(formattedDoubleValue);
        } else {
            columnValue.setNumericValue(null);
            columnValue.setTextValue(null);
            columnValue.setIconNameValue(null);
        }

        DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
        SQLiteDatabase db = daoSession.getDatabase();

        db.beginTransaction();
        try {
            // Snapshot the marks before manageRubricMarks replaces them, so columns tied to
            // removed marks are recalculated too. The list is copied into a new set, so later
            // changes to the value's list do not reach it.
            LinkedHashSet<RubricMark> prevRubricMarkSet = new LinkedHashSet<>(new ArrayList<>(columnValue.getRubricMarkList()));
            columnValue.update();
            columnValue.manageRubricMarks(daoSession, rubricMarkList);

            // The transaction is marked successful before the recalculation. An exception thrown
            // by the recalculation is still committed by endTransaction and does not undo the
            // saved marks.
            db.setTransactionSuccessful();

            // Recalculate every column related to the previous and the new rubric marks
            prevRubricMarkSet.addAll(rubricMarkList);
            // A set, so a column config shared by several marks is recalculated only once, in the
            // order first met.
            LinkedHashSet<ColumnConfig> columnConfigSet = new LinkedHashSet<>();
            for (RubricMark rubricMark : prevRubricMarkSet) {
                columnConfigSet.addAll(rubricMark.getRelatedGroupSkillsGroupStandardsColumnConfigs());
            }
            for (ColumnConfig colConf : columnConfigSet) {
                colConf.updateColumnValuesForcingRecalculation();
            }

        } catch (Exception e) {
            // Exceptions are swallowed here. They are reported to Crashlytics only outside
            // development mode.
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
            // Runs on every path, so the transaction is always closed, whether or not it was
            // marked successful.
            db.endTransaction();
        }
    }

    /* START - REFRESH VIEW METHODS */

    /**
     * Refresca la vista.
     */
    public void refreshView() {
        // Refreshes titles (headers)
        onRefreshHeader();
        // Refreshes group info cells
        refreshGroupInfoViews();
        // Refreshes left layout
        updateStudentListViews();
    }

    /**
     * Resets the {@link MagicWandFullCicle} cycle
     */
    public void resetMagicWand() {
        // The highlighted random pick is cleared before the picked set is reset. Without this, a
        // selected row would remain after the cycle restarts.
        if (randomStudentGroup != null)
            deselectStudentGroupRow(randomStudentGroup);
        MagicWandFullCicle.resetPickedStudentsInGroupGUID(mContext, mGroup.getGuid());
        // The list is redrawn so the reset picks show at once.
        updateStudentListViews();
    }

    /* END - REFRESH VIEW METHODS */

    /**
     * Hides soft keyboard
     */
    private void hideKeyboard() {
        // Uses the root view's window token, so the view must be attached to a window for the
        // keyboard to close.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Returns the subheader height based on which subheaders are going to be shown
     *
     * @return the subheader height in pixels
     */
    private int getSubHeaderHeigth() {
        int subheaderHeight = 0;
        // Attendance, standards and skills tabs never have subheaders. Other tabs get one row for
        // standards and one shared row for key or specific skills, so the result is 0, 1 or 2 rows
        // high.
        if (!(mTab.isAssistance() || mTab.isStandardsTab() || mTab.isSkillsTab() || mTab.isSpecificSkillsTab())) {
            if (getShowStandards())
                subheaderHeight = (int) mResources.getDimension(R.dimen.grid_subheader_height);
            if (getShowSkills() || getShowSpecificSkills()) {
                subheaderHeight += (int) mResources.getDimension(R.dimen.grid_subheader_height);
            }
        }
        return subheaderHeight;
    }

    /**
     * Returns the total width of tab headers
     *
     * @return the total width in fake pixels (fake dps)
     */
    private int getTabHeaderWidth(final ArrayList<ColumnConfig> columnConfigList) {
        int width = 0;
        for (ColumnConfig config : columnConfigList) {
            // Each column counts with its children, and hidden ones count only when hidden columns
            // are shown.
            width += GridHeaderColumnHelper.getWidthWithChildren(config, showHiddenColumns);
        }
        if (mTab.isAssistance()) {
            // Attendance tabs also reserve the summary column.
            width += Constants.COLUMN_ATT_SUM;
        }
        width += Constants.COLUMN_OFFSET;
        // The width is summed in fake pixels and converted only once, at the end.
        return Helper.convertFakePixelsToFakeDp(mResources, width);
    }

    /**
     * Returns the default height of the tab header
     */
    private int getTabHeaderHeightDefault() {
        return GridHeaderColumnHelper.getTabHeaderHeightDefault(mContext, mTab);
    }

    /**
     * Returns the maximum height of columns, never less than the default tab header height
     */
    private int getTabHeaderHeight(ArrayList<ColumnConfig> columnConfigList, boolean showHiddenColumns) {
        int height = getTabHeaderHeightDefault();
        for (ColumnConfig config : columnConfigList) {
            // The tallest column, with its children, sets the header height. The default acts as
            // the lower bound.
            height = Math.max(height, GridHeaderColumnHelper.getHeightWithChildren(mContext, mTab, config, showHiddenColumns));
        }
        return height;
    }

    /**
     * Updates the group name, description and classroom views from the group
     */
    private void updateGroupInfoViewsFromModel() {
        txtGroupName.setText(mGroup.getTitle());
        // A null subtitle or classroom leaves the text already in the view.
        if (mGroup.getSubtitle() != null)
            txtGroupDescription.setText(mGroup.getSubtitle());
        if (mGroup.getClassroom() != null)
            txtGroupClassroom.setText(mGroup.getClassroom());
    }

    /**
     * Refreshes the group info views and the width of the group info and students grid
     */
    public void refreshGroupInfoViews() {
        updateGroupInfoViewsFromModel();
        updateGroupInfoAndStudentsGridWidth();
    }

    /**
     * Clears the header views and sets their height
     *
     * @param width header width
     * @param height header height without subheaders
     */
    private void resetHeaderViewCommon(int width, int height) {
        // Old header views are removed first, so the generate calls that follow do not append
        // columns to the previous ones.
        gridLayoutTitles.removeAllViews();
        // The subheader height is added on top of the title height. Example: title 40 with two
        // subheader rows of 20 gives a header of 80.
        updateColumnTitlesHeight(height, getSubHeaderHeigth());
        int totalHeight = height + getSubHeaderHeigth();
        gridLayoutTitles.setHeight(totalHeight);
        horizontalScrollViewTitles.setVisibility(VISIBLE);
    }

    /**
     * Refreshes headers with a {@link GroupSkill} ArrayList
     *
     * @param skillList skills shown as columns
     */
    private void refreshHeaderViewSkills(final ArrayList<GroupSkill> skillList) {
        int width = Constants.COLUMN_OFFSET + Constants.RADAR_COLUMN_OFFSET;
        for (GroupSkill skill : skillList) {
            // A skill without a column config takes the default standard/skill width.
            width += (skill.getColumnConfig() == null) ? Constants.COLUMN_STANDARD_SKILL_WIDTH : skill.getColumnConfig().getWidth();
        }
        // The average column is counted only on skill tabs that enable it.
        if ((mTab.isSkillsTab() || mTab.isSpecificSkillsTab()) && TabConfiguration.build(mTab).isAverageColumnEnabled()) {
            width += Constants.COLUMN_ATT_SUM;
        }
        width = Helper.convertFakePixelsToFakeDp(mResources, width);
        // Skill headers always use the default height, since these tabs have no subheaders.
        int height = getTabHeaderHeightDefault();
        resetHeaderViewCommon(width, height);
        // Click and context-menu handlers for the skill columns, the average column and the shared
        // column actions.
        GridHeaderColumnExternalCellCallback callback = new GridHeaderColumnExternalCellCallback(columnGroupSkillOnClickListener, columnGroupSkillOnCreateContextMenuListener, columnTitleStandardSkillAverageOnClickListener, columnTitleStandardSkillAverageOnCreateContextMenuListener, addColumnListener, categoryColumnOnClickListener, innerCategoryColumnOnClickListener, innerFormulaOnClickListener, activityOnClickListener);
        gridLayoutTitles.generateSkills(mFragment, mGroup, mTab, skillList, height, callback);
    }

    /**
     * Refreshes headers with a {@link GroupStandard} ArrayList
     *
     * @param standardList standards shown as columns
     */
    private void refreshHeaderViewStandards(final ArrayList<GroupStandard> standardList) {
        int width = Constants.COLUMN_OFFSET + Constants.RADAR_COLUMN_OFFSET;
        for (GroupStandard standard : standardList) {
            // A standard without a column config takes the default standard/skill width.
            width += (standard.getColumnConfig() == null) ? Constants.COLUMN_STANDARD_SKILL_WIDTH : standard.getColumnConfig().getWidth();
        }
        // The average column is counted only on a standards tab that enables it.
        if (mTab.isStandardsTab() && TabConfiguration.build(mTab).isAverageColumnEnabled()) {
            width += Constants.COLUMN_ATT_SUM;
        }
        width = Helper.convertFakePixelsToFakeDp(mResources, width);
        int height = getTabHeaderHeightDefault();
        resetHeaderViewCommon(width, height);
        GridHeaderColumnExternalCellCallback callback = new GridHeaderColumnExternalCellCallback(columnGroupStandardOnClickListener, columnGroupStandardOnCreateContextMenuListener, columnTitleStandardSkillAverageOnClickListener, columnTitleStandardSkillAverageOnCreateContextMenuListener, addColumnListener, categoryColumnOnClickListener, innerCategoryColumnOnClickListener, innerFormulaOnClickListener, activityOnClickListener);
        gridLayoutTitles.generateStandards(mFragment, mGroup, mTab, standardList, height, callback);
    }

    /**
     * Refreshes headers with {@link ColumnConfig} ArrayList
     *
     * @param columnConfigList column configs shown as columns
     */
    private void refreshHeaderView(final ArrayList<ColumnConfig> columnConfigList) {
        final int width = getTabHeaderWidth(columnConfigList);
        final int height = getTabHeaderHeight(columnConfigList, showHiddenColumns);
        resetHeaderViewCommon(width, height);
        GridHeaderColumnConfigCallback callback = new GridHeaderColumnConfigCallback(columnTitleOnClickListener, columnTitleOnCreateContextMenuListener, columnSkillOnClickListener, columnSkillOnCreateContextMenuListener, columnStandardOnClickListener, columnStandardOnCreateContextMenuListener, addColumnListener, categoryColumnOnClickListener, innerCategoryColumnOnClickListener, innerFormulaOnClickListener, activityOnClickListener);
        gridLayoutTitles.generate(
                mFragment, mGroup,
                mTab, columnConfigList, height,
                getShowSkills(), getShowSpecificSkills(), getShowStandards(),
                showHiddenColumns, callback
        );
    }

    /**
     * Updates subtitles for each tab
     */
    private void updateViewSubtitle() {
        if (mTab.isAssistance()) {
            txtTabTitle.setText(mContext.getString(R.string.tab_assistanceTabSubtitle));
            ivTabTitleIcon.setVisibility(View.GONE);
        } else if (mTab.isStandardsTab() || mTab.isSkillsTab() || mTab.isSpecificSkillsTab()) {
            String skillsSubtitle;
            Drawable drawable;
            // Type 3 shows the standards title and icon, and type 2 the key skills ones. Any other
            // standards or skills tab is treated as specific skills.
            if (mTab.getType() == 3) {
                skillsSubtitle = mContext.getString(R.string.standards_title);
                drawable = mContext.getResources().getDrawable(R.drawable.ic_standards);
            } else if (mTab.getType() == 2) {
                skillsSubtitle = mContext.getString(R.string.key_skills_title);
                drawable = mContext.getResources().getDrawable(R.drawable.ic_key_skills);
            } else {
                skillsSubtitle = mContext.getString(R.string.specific_skills_title);
                drawable = mContext.getResources().getDrawable(R.drawable.ic_specific_skills);
            }
            txtTabTitle.setText(skillsSubtitle);
            ivTabTitleIcon.setImageDrawable(drawable);
            ivTabTitleIcon.setVisibility(View.VISIBLE);

        } else {
            // Falls back to the tab title when the subtitle is null or empty.
            if (mTab.getSubtitle() != null && !TextUtils.isEmpty(mTab.getSubtitle())) {
                txtTabTitle.setText(mTab.getSubtitle());
                ivTabTitleIcon.setVisibility(View.GONE);
            } else {
                txtTabTitle.setText(mTab.getTitle());
                ivTabTitleIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Showing in a bottomBar filter layout the attendance color filters
     */
    private void updateViewFilterAttendance() {
        // The attendance filter is shown only on attendance tabs of groups that are not read-only.
        boolean showFilterAttendance = mTab.isAssistance() && !mGroup.isReadOnly();

        if (showFilterAttendance) {
            layoutFilterAttendance.setVisibility(View.VISIBLE);
        } else {
            layoutFilterAttendance.setVisibility(View.GONE);
        }
    }

    /**
     * Showing in a bottomBar send pending Edvoice notifications layout
     */
    public void updateViewSendPendingEdvoiceNotifications() {
        // Shown on attendance or quick tabs of writable groups, and only when communications are
        // enabled for the group.
        boolean showFilterAttendance = (mTab.isAssistance() && !mGroup.isReadOnly()) || (mTab.isQuick() && !mGroup.isReadOnly());

        if (mGroup.isCommunicationsEnabled() && showFilterAttendance) {
            layoutSendPendingEdvoiceNotifications.setVisibility(View.VISIBLE);
        } else {
            layoutSendPendingEdvoiceNotifications.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the subtitle of the selected tab
     */
    public void onSelectTabView() {
        updateViewSubtitle();
    }


}
