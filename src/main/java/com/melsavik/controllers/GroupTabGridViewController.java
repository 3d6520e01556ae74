/*
 * Hosts the gradebook grid for one group and one tab as a LinearLayout. The grid has a left column
 * of student rows, a header strip of column titles, a two-dimensional value grid and toolbar
 * buttons, all inflated from one layout. Callers attach a fragment and set the group and tab, then
 * call refresh. Refresh loads students first and then columns, or standard/skill columns, through
 * AdditioAsyncTask subclasses that share the mAsyncTaskWorking flag, so a load that finds the flag
 * set does nothing. Cell and header listeners highlight rows or columns and open dialogs that
 * target the attached fragment with numeric request codes. handleResult switches on those same
 * codes: it saves edited entities, redraws the affected cells and records undo commands through
 * GroupDetailsFragment.addCommand.
 */
package com.melsavik.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import butterknife.BindView;
import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.ObservableHorizontalScrollView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.helper.magicbox.GroupStudentsMultiSelection;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.widgets.WalktroughListItem;
import com.melsavik.widgets.grid.GridTabHeaderView;
import com.melsavik.widgets.grid.GridTwoDimensionalValueCellView;
import java.util.ArrayList;
import java.util.List;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import androidx.fragment.app.DialogFragment;
import butterknife.ButterKnife;
import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.AttendanceSummaryDlgFragment;
import com.melsavik.dialog.ColumnConfigDlgFragment;
import com.melsavik.dialog.ContextualStandardsSkillsDlgFragment;
import com.melsavik.dialog.DynamicContextualMenuHelper;
import com.melsavik.dialog.FormulaFxDlgFragment;
import com.melsavik.dialog.FormulaGeneratorDlgFragment;
import com.melsavik.dialog.PlanningPreviewDlgFragment;
import com.melsavik.dialog.StudentDlgFragment;
import com.melsavik.dialog.StudentImportDlgFragment;
import com.melsavik.dialog.standardskill.StandardSkillColumnConfigDlgFragment;
import com.melsavik.dialog.standardskill.StandardSkillGroupDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.melsavik.helper.PendingEdvoiceNotificationService;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.MarkType;
import com.google.common.collect.Iterables;
import java.util.Calendar;
import java.util.Date;
import android.content.res.Configuration;
import android.content.Intent;
import android.view.WindowManager;
import com.melsavik.dialog.PictureImportGroupPictureDlgFragment;
import com.melsavik.dialog.StudentImportExcelDlgFragment;
import com.melsavik.dialog.StudentImportQuickDlgFragment;
import com.melsavik.dialog.standardskill.StandardSkillAssociatedColumnsConfigDlgFragment;
import com.melsavik.helper.CommandStackManager;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricMarkDao;
import com.melsavik.model.RubricValue;
import com.melsavik.model.Student;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import javax.annotation.Nullable;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import com.melsavik.domain.MagicWandFullCicle;
import com.melsavik.grid.GridHeaderColumnConfigCallback;
import com.melsavik.grid.GridHeaderColumnExternalCellCallback;
import com.melsavik.grid.GridHeaderColumnHelper;
import com.melsavik.helper.TabConfiguration;
import com.google.common.base.Optional;
import java.util.LinkedHashSet;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import androidx.core.content.ContextCompat;
import com.melsavik.custom.HorizontalScrollViewListener;
import com.melsavik.dialog.FilterAttendanceDlgFragment;
import com.melsavik.dialog.StandardsSkillsRadarDlgFragment;
import com.melsavik.dialog.TabDlgFragment;
import com.melsavik.dialog.tab.TabStandardSkillDlgFragment;
import android.net.ConnectivityManager;
import com.melsavik.custom.component.MagicBoxGridDragBuilder;
import com.melsavik.custom.component.MagicBoxGridDragEventListener;
import com.melsavik.dialog.HelpDlgFragment;
import com.melsavik.grid.ColumnType;
import com.melsavik.grid.GridColumnValueView;
import com.melsavik.helper.magicbox.MagicBoxService;
import com.melsavik.dialog.IconPickerDlgFragment;
import com.melsavik.dialog.MarkTypeOpenTypeDlgFragment;
import com.melsavik.dialog.MarkTypePickerTypeDlgFragment;
import com.melsavik.dialog.MarkTypePosNegTypeDlgFragment;
import com.melsavik.dialog.RubricGridDlgFragment;
import com.melsavik.dialog.StudentPhotoPreviewDlgFragment;
import com.melsavik.domain.PremiumManager;
import com.melsavik.grid.GridStudentGroupView;
import com.melsavik.helper.ImageHelper;
import com.melsavik.helper.ViewHelper;
import android.util.Log;
import com.melsavik.widgets.grid.GridColumnBaseCellView;
import com.melsavik.widgets.grid.GridColumnConfigCategoryView;
import com.melsavik.widgets.grid.GridColumnConfigSkillCellView;
import com.melsavik.widgets.grid.GridColumnConfigStandardCellView;
import android.app.ProgressDialog;
import com.melsavik.helper.AdditioAsyncTask;
import java.util.Iterator;
import java.util.Collections;
import com.melsavik.model.ColumnValueExt;
import com.melsavik.model.WorkGroup;
import java.util.Locale;


/**
 * The ViewAttachedToActivity and ViewAttachedToFragment callbacks supply the host. Afterwards the
 * fragment serves as dialog host, as the source of the menu inflater, and as the target of every
 * request code set below.
 */
public class GroupTabGridViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment {

    // INITIALIZE CLASS CONTEXT, APP AND MANAGERS
    private final View rootView;
    /**
     * An alias of this. It is read inside anonymous listeners and tasks: the multi-selection check
     * in the student context menu, the argument passed to DynamicContextualMenuHelper, and the
     * row-height update in refreshGridColumns.
     */
    private final GroupTabGridViewController self;
    private final Context mContext;
    private final Resources mResources;
    /**
     * The session is fetched once at construction for direct DAO access. The loaders and several
     * listeners still fetch the application's session again, and clear it before they read.
     */
    private final DaoSession mDaoSession;
    /**
     * A singleton consulted for the starter and logged-in checks. These checks gate column
     * creation, the formula editors and the visibility of the standards/skills subheaders.
     */
    private final LoginAndLicenseManager loginManager;
    /**
     * Holds the students toggled by the double-tap gesture on their row. A magic-box drop applies
     * to all of them at once. Both the drop handler and deselectAllStudentGroupRow empty it.
     */
    private final GroupStudentsMultiSelection groupStudentsMultiSelection;
  /**
   * The interval passed to most DebouncedOnClickListener instances below. A few listeners pass
   * Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS instead.
   */
  private final int GROUP_DETAILS_TIME_BETWEEN_CLICKS = 999;
  private final int COLUMN_VALUE_BACKGROUND_ALPHA = 120;
  private final int COLUMN_VALUE_CATEGORY_BACKGROUND_ALPHA = 76;
  /**
   * The column cap, read once at construction. loadColumnConfigs, loadHeader, the standards/skills
   * loader, addColumnListener and addNewColumnConfigView compare against it.
   * categoryColumnOnClickListener calls getGridMaxColumns again on each click.
   */
  private final int MAX_NUMBER_OF_COLUMNS = ColumnConfig.getGridMaxColumns();

    /**
     * Loaded from the app assets in the constructor and applied to the name text of each student
     * row that addStudent builds.
     */
    private final Typeface interRegular;

    /**
     * The header strip scroller. initializeViews links it to horizontalScrollViewColumns, so
     * scrolling either one moves the other to the same x and y.
     */
    @BindView(R.id.horiz_scrollview_titles)
    ObservableHorizontalScrollView horizontalScrollViewTitles;

    /**
     * The value-grid scroller. Its offsets are saved and restored around reloads by
     * refreshColumnConfigsAndRestorePosition.
     */
    @BindView(R.id.horiz_scrollview_columns)
    ObservableHorizontalScrollView horizontalScrollViewColumns;
    /**
     * A single-column grid of student rows. addStudent appends each row at column 0 in filtered
     * order. refreshAllStudentViews then adds the add-student row after them.
     */
    @BindView(R.id.gridlayout_students)
    GridLayout gridLayoutStudents;
    /**
     * The value grid, addressed as getValueCell(column, row). The row is the student's index in
     * mFilteredStudentGroupList. The row equal to that list's size holds the extra cell placed
     * below the students in each column.
     */
    @BindView(R.id.gridlayout_columns)
    GridTwoDimensionalValueCellView gridLayoutColumns;
    /**
     * The title row. refreshHeaderView, refreshHeaderViewSkills or refreshHeaderViewStandards
     * rebuild it, and each call first removes all of its views through resetHeaderViewCommon.
     */
    @BindView(R.id.gridlayout_titles)
    GridTabHeaderView gridLayoutTitles;

    /**
     * The vertical scroller holding the student rows and the grid. It scrolls to the bottom after
     * a student is added and to the random student's row after a random pick.
     */
    @BindView(R.id.scrollview)
    ScrollView scrollView;
    /**
     * A container whose height updateColumnTitlesHeight sets to the header height plus the
     * subheader height.
     */
    @BindView(R.id.layout_titles)
    RelativeLayout layoutColumnTitles;
    // No se encontraron columnas de calificacion
    @BindView(R.id.layout_empty_titles)
    RelativeLayout layoutNoColumnTitles;
    // Layout agregar alumnos
    @BindView(R.id.layout_add_student)
    RelativeLayout lyAddFirstStudent;
    /**
     * The empty-students panel. When no students exist, updateEmptyStudentsView shows it and, for
     * editable groups, opens the import chooser on click.
     */
    @BindView(R.id.layout_empty_students)
    RelativeLayout lyEmptyStudents;
    @BindView(R.id.txt_import_students)
    TypefaceTextView tvImportStudents;
    // add columns
    @BindView(R.id.img_add_firstcolumn)
    ImageView imgAddFirstColumn;
    // edit tab
    @BindView(R.id.img_edit_tab)
    ImageView imgEditTab;
    /**
     * Tab edit button. Its click listener in initializeViews picks the standard/skill tab dialog
     * or the generic tab dialog.
     */
    @BindView(R.id.layout_edit_tab)
    RelativeLayout layoutEditTab;
    /**
     * Attendance filter button. It is shown only for attendance tabs of editable groups, and its
     * click opens the filter dialog with request code 78.
     */
    @BindView(R.id.layout_filter_attendance)
    RelativeLayout layoutFilterAttendance;
    @BindView(R.id.img_filter_attendance)
    ImageView imgFilterAttendance;
    /**
     * Pending-notification button. updateViewSendPendingEdvoiceNotifications decides its
     * visibility, and its click confirms a sync before running one.
     */
    @BindView(R.id.layout_send_pending_edvoice_notifications)
    RelativeLayout layoutSendPendingEdvoiceNotifications;
    @BindView(R.id.img_send_pending_edvoice_notifications)
    ImageView imgSendPendingEdvoiceNotifications;
    /**
     * A button that scrolls both horizontal scrollers fully to the right. See initializeViews.
     */
    @BindView(R.id.layout_scroll_last_column)
    RelativeLayout layoutScrollLastColumn;
    @BindView(R.id.img_scroll_last_column)
    ImageView imgScrollLastColumn;
    // Walkthrough
    @BindView(R.id.layout_walkthrough)
    RelativeLayout walkthroughLayout;
    /**
     * The five onboarding steps inside the walkthrough panel. manageWalkthroughVisibility sets
     * their done marks from the student count, the step flags and the column count.
     */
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
    @BindView(R.id.tv_students_tutorial)
    TypefaceTextView tvStudentsTutorial;
    @BindView(R.id.img_add_student)
    ImageView ivAddStudent;
    @BindView(R.id.txt_add_students)
    TypefaceTextView tvAddStudent;
    @BindView(R.id.img_import_students)
    ImageView ivImportStudents;


    /**
     * The group info panel above the student column. In editable groups it carries the group
     * context menu, and its width follows the student column width.
     */
    @BindView(R.id.rl_group_info)
    RelativeLayout rlGroupInfo;

    @BindView(R.id.iv_group_base)
    ImageView ivGroupBase;

    @BindView(R.id.txt_group_name)
    TypefaceTextView txtGroupName;

    @BindView(R.id.iv_tab_title_icon)
    ImageView ivTabTitleIcon;

    @BindView(R.id.txt_tab_title)
    TypefaceTextView txtTabTitle;

    @BindView(R.id.txt_group_classroom)
    TypefaceTextView txtGroupClassroom;

    @BindView(R.id.txt_group_description)
    TypefaceTextView txtGroupDescription;

    /**
     * External-source markers. updateExternalSourceViews shows or hides each one according to the
     * group's flags.
     */
    @BindView(R.id.ll_group_base_wrapper)
    LinearLayout llGroupBase;
    @BindView(R.id.ll_educamos_wrapper)
    LinearLayout llEducamos;
    @BindView(R.id.ll_moodle_wrapper)
    LinearLayout llMoodle;
    @BindView(R.id.ll_google_classroom_wrapper)
    LinearLayout llGoogleClassroom;
    @BindView(R.id.ll_teams_wrapper)
    LinearLayout llTeams;
    @BindView(R.id.ll_polp_wrapper)
    LinearLayout llPolp;

    /**
     * The read-only banner. updateGroupInfoViewsForReadOnly shows it, tinted with the group color,
     * only for read-only groups.
     */
    @BindView(R.id.ll_group_read_only)
    ViewGroup vgGroupReadOnly;
    @BindView(R.id.txt_group_read_only)
    TextView txtGroupReadOnly;

    @BindView(R.id.iv_group_read_only)
    ImageView ivGroupReadOnly;

    /**
     * A vertical divider. updateGroupInfoAndStudentsGridWidth sets its left margin to the student
     * column width, so it sits on the boundary between students and grid.
     */
    @BindView(R.id.grid_divider)
    View gridDivider;

    /**
     * Row views in the same order as mFilteredStudentGroupList, so index i is both the row view
     * and the grid row of that student. refreshAllStudentViews rebuilds it;
     * updateEmptyStudentsView and loadStudents clear it.
     */
    private final ArrayList<View> mStudentGroupViewList;
    /**
     * All students of the group whose Student entity exists, filled by loadStudents. Its size
     * decides between building the student list and showing the empty-students panel, and it feeds
     * the walkthrough step 1 mark.
     */
    private final ArrayList<StudentGroup> mStudentGroupList;
    /**
     * The students that pass mFilterQuery, or all of them when no query is set. It defines the row
     * order of the grid and is the set touched by bulk edits, column highlights and row numbering.
     */
    private ArrayList<StudentGroup> mFilteredStudentGroupList;
    /**
     * The columns shown in the value grid, children included, in grid order and capped at
     * MAX_NUMBER_OF_COLUMNS. On ordinary tabs a column's index in this list is its grid column
     * index.
     */
    private final ArrayList<ColumnConfig> mAllColumnConfigList;
    /**
     * The top-level subset of mAllColumnConfigList, made of columns with no parent. The header is
     * generated from it, and the header height is measured over it.
     */
    private final ArrayList<ColumnConfig> mRootColumnConfigList;
    /**
     * Row height in pixels used when rendering value cells. It is the group's row height converted
     * by Helper, or grid_rows_height when the group has none, and updateGroupRowHeight recomputes
     * it.
     */
    private int mGroupRowHeight = 0;

  /**
   * A busy flag shared by loadColumnConfigs, loadStandardsSkillsColumns and loadStudents. Each
   * sets it in onPreExecute and clears it in onPostExecute. A task that finds it already set marks
   * itself interrupted and skips every phase. loadHeader and saveFxFormula do not consult it, and
   * isBusy exposes it.
   */
  private Boolean mAsyncTaskWorking = false;
    /**
     * The tab being shown. Most methods read it directly, so setTab must be called before refresh
     * or any listener runs.
     */
    private Tab mTab;
    private Activity mActivity;
    /**
     * Set by attachFragment and cleared by detachFragment. Listeners, dialogs and async tasks call
     * into it directly, so it must be attached whenever they can run.
     */
    private Fragment mFragment;
    private Group mGroup;
  /**
   * When true, hidden columns are loaded, counted against the column cap and appended by
   * addNewColumnConfig. The header generation and the quick-column clone also receive it.
   */
  private Boolean showHiddenColumns = false;
    /**
     * The student chosen by the random picker (handleResult case 57). Its row stays framed:
     * deselectAllStudentGroupRow selects it again, and selectStudentGroupRow clears it unless
     * called with onRandomSelection true.
     */
    private StudentGroup randomStudentGroup;
  /**
   * Done mark of walkthrough step 4, set when that step is clicked. step2Done and step3Done are
   * declared further down.
   */
  private Boolean step4Done = false;
    /**
     * Search terms applied by loadStudents. A student is kept when any one term matches.
     */
    private List<String> mFilterQuery;
    /**
     * Runs instead of opening the standards dialog when a standards subheader is clicked and the
     * group has no standards.
     */
    private Runnable onEmptyGroupStandardsCallback;
    /**
     * Runs when a skills subheader is clicked, the group has no skills and key skills are shown.
     * Otherwise onEmptyGroupSpecificSkillsCallback is used.
     */
    private Runnable onEmptyGroupSkillsCallback;
    private Runnable onEmptyGroupSpecificSkillsCallback;
    /**
     * The average column whose header was long-pressed. deselectAllStudentGroupRow restores its
     * header and summary cell, then sets the field back to null.
     */
    private ColumnConfig averageColumn;

  /**
   * A Runnable handed to the contextual, standard/skill config, planning preview, radar and
   * associated-columns dialogs. When run, it clears every row and column highlight.
   */
  private final Runnable deselectColumnsRunnable = new Runnable() {
    @Override
    public void run() {
      deselectAllStudentGroupRow();
    }
  };

  /**************************************************************************************
   *                                                                                                                           *
   *																V I E W     L I S T E N E R S															*
   *                                                                                                                           *
   **************************************************************************************/

  public DebouncedOnClickListener columnCellStandardSkillAverageOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    // Clicks on average-column value cells only clear the highlight.
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
    }
  };

  /**
   * A long press on an average cell clears the highlight and returns true, which consumes the long
   * click.
   */
  public View.OnLongClickListener columnCellStandardSkillAverageOnLongClickListener = new OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      return true;
    }
  };

  /**
   * Row click. The tag holds the Student id: addStudent stores a Long, and it is parsed back
   * through toString. The Student is loaded from the DAO and mapped to its StudentGroup in this
   * group.
   */
  public DebouncedOnClickListener studentOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Student click listener
      Long studentId = Long.valueOf(v.getTag().toString());
      StudentGroup studentGroup = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getStudentDao().load(studentId).getStudentGroupByGroup(mGroup);
      // The row is highlighted with the random-student frame kept, so a click does not erase the
      // random pick.
      selectStudentGroupRowAndKeepRandomStudent(studentGroup);
      // Opens the edit dialog with request code 20, which handleResult case 20 processes.
      showStudentDialog(studentId, 20);
    }
  };

  /**
   * Value-cell click. The checks run in order: marks must be editable, the starter limit applies
   * to non-attendance columns, edQuizz columns are blocked, and locked columns show a warning.
   * After that, calculated formula columns get a formula editor and all other columns get the
   * editor that matches their mark type or rubric.
   */
  public DebouncedOnClickListener columnCellOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // The tag is the cell's ColumnValue. Untagged cells fall through to the starter check at the
      // end.
      final ColumnValue columnValue = (ColumnValue) v.getTag();
      if (columnValue != null) {
        final ColumnConfig columnConfig = columnValue.getColumnConfig();
        // Columns whose marks can't be edited ignore the click entirely, with no message.
        if (columnConfig.canEditMarks()) {
          // Starter accounts with more than 150 non-attendance columns get the limitation notice.
          // Attendance columns are exempt from this check.
          if (!columnConfig.isAttendanceType() && loginManager.userIsStarter()
              && ColumnConfig.getNonAssistColumnConfigCount(mDaoSession) > 150) {
            // Si la versió de l'usuari és starter no pot seguir.
            StarterLimitationsHelper.showStarterLimitation(mFragment.getFragmentManager(),
                1, mContext);
          } else {
            // avoid editing edquizz columnvalue
            if (!columnValue.getColumnConfig().isEdQuizz()) {
              // Locked columns only show the lock warning, and nothing else opens.
              if (columnValue.getColumnConfig().isLockedActive()) {
                new CustomAlertDialog(mFragment, null).showWarningDialog(mContext.getString(R.string.alert),
                    mContext.getString(R.string.columnConfig_lock_alert));
              } else {
                // deals with calculated columns
                if (columnValue.getColumnConfig().isCalculatedFormulaColumn()) {
                  // The whole column is highlighted before any formula dialog opens.
                  selectColumnConfig(columnConfig);
                  // A value with overwriteFormula set first asks whether to edit the column
                  // formula or only this student's. Without that flag, the column-level dialog
                  // opens directly in the else branch below.
                  if (columnValue.isOverwriteFormula()) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // The BUTTON_POSITIVE case edits the column formula: the ColumnValue is
                        // passed as null and the column's formula is used. Virtual mark type 1
                        // opens FormulaGeneratorDlgFragment with request code 25. Types 10, 11,
                        // 14, 13 and 12 open FormulaFxDlgFragment with modes 0, 2, 3, 5 and 4
                        // respectively and request code 62.
                        switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                            // Each branch also requires isCalculated. A calculated-formula column
                            // whose virtual type is none of these six opens nothing.
                            if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 1) {
                              FormulaGeneratorDlgFragment formulaGeneratorDlgFragment = FormulaGeneratorDlgFragment.newInstance(columnValue.getColumnConfig());
                              formulaGeneratorDlgFragment.setShowsDialog(true);
                              formulaGeneratorDlgFragment.setTargetFragment(mFragment,
                                  25);
                              formulaGeneratorDlgFragment.show(mFragment.getFragmentManager(),
                                  "FormulaGeneratorDlgFragment");
                            } else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 10) {
                              DialogFragment dialogFxFragment =
                                  FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                                      0,columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            } else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 11) {
                              DialogFragment dialogFxFragment =
                                  FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                                      2,columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            } else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 14) {
                              DialogFragment dialogFxFragment =
                                  FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                                      3,columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            }   else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 13) {
                              DialogFragment dialogFxFragment =
                                  FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                                      5,columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            }   else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 12) {
                              DialogFragment dialogFxFragment =
                                  FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                                      4,columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            }
                            break;

                          // The BUTTON_NEGATIVE case edits only this student's value: the column
                          // highlight is replaced by this row and cell, the ColumnValue is passed,
                          // and the value's own formula is preferred over the column's.
                          case DialogInterface.BUTTON_NEGATIVE:
                            // edit the calculated value of this student only
                            deselectAllStudentGroupRow();
                            // Highlights the row with this column as the selected cell, using the
                            // same position lookup that jumpToNextStudent uses.
                            selectStudentGroupRow(columnValue);

                            if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 1) {
                              FormulaGeneratorDlgFragment formulaGeneratorDlgFragment = FormulaGeneratorDlgFragment.newInstance(columnValue.getColumnConfig(),
                                  columnValue);
                              formulaGeneratorDlgFragment.setShowsDialog(true);
                              formulaGeneratorDlgFragment.setTargetFragment(mFragment,
                                  25);

                              // Dismissing the generator clears the row highlight that this branch
                              // set. Each Fx branch below installs the same dismiss behaviour.
                              formulaGeneratorDlgFragment
                                  .setDissmissListener(new FormulaGeneratorDlgFragment.OnDismissListener() {
                                    @Override
                                    public void onDismiss(
                                        FormulaGeneratorDlgFragment dialogInterface) {
                                      // deselect inner grid
                                      deselectAllStudentGroupRow();
                                    }
                                  });

                              formulaGeneratorDlgFragment.show(mFragment.getFragmentManager(),
                                  "FormulaGeneratorDlgFragment");
                            } else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 10) {
                              // The value's formula falls back to the column formula when the
                              // value has none, so the editor always starts with a formula when
                              // the column has one.
                              FormulaFxDlgFragment dialogFxFragment = FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(),
                                  columnValue.getColumnConfig(), columnValue, 0,
                                  columnValue.getFormula() != null ? columnValue.getFormula() : columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.setDissmissListener(new FormulaFxDlgFragment.OnDismissListener() {
                                @Override
                                public void onDismiss(FormulaFxDlgFragment fragment) {
                                  deselectAllStudentGroupRow();
                                }
                              });
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            } else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 11) {
                              FormulaFxDlgFragment dialogFxFragment = FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(),
                                  columnValue.getColumnConfig(), columnValue, 2,
                                  columnValue.getFormula() != null ? columnValue.getFormula() : columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.setDissmissListener(new FormulaFxDlgFragment.OnDismissListener() {
                                @Override
                                public void onDismiss(FormulaFxDlgFragment fragment) {
                                  deselectAllStudentGroupRow();
                                }
                              });
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            } else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 14) {
                              FormulaFxDlgFragment dialogFxFragment = FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(),
                                  columnValue.getColumnConfig(), columnValue, 3,
                                  columnValue.getFormula() != null ? columnValue.getFormula() : columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.setDissmissListener(new FormulaFxDlgFragment.OnDismissListener() {
                                @Override
                                public void onDismiss(FormulaFxDlgFragment fragment) {
                                  deselectAllStudentGroupRow();
                                }
                              });
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            }  else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 13) {
                              FormulaFxDlgFragment dialogFxFragment = FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(),
                                  columnValue.getColumnConfig(), columnValue, 5,
                                  columnValue.getFormula() != null ? columnValue.getFormula() : columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.setDissmissListener(new FormulaFxDlgFragment.OnDismissListener() {
                                @Override
                                public void onDismiss(FormulaFxDlgFragment fragment) {
                                  deselectAllStudentGroupRow();
                                }
                              });
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            }  else if (columnValue.getColumnConfig().isCalculated() && columnValue.getColumnConfig().getVirtualMarkTypeType() == 12) {
                              FormulaFxDlgFragment dialogFxFragment = FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(),
                                  columnValue.getColumnConfig(), columnValue, 4,
                                  columnValue.getFormula() != null ? columnValue.getFormula() : columnValue.getColumnConfig().getFormula());
                              dialogFxFragment.setShowsDialog(true);
                              dialogFxFragment.setTargetFragment(mFragment, 62);
                              dialogFxFragment.setDissmissListener(new FormulaFxDlgFragment.OnDismissListener() {
                                @Override
                                public void onDismiss(FormulaFxDlgFragment fragment) {
                                  deselectAllStudentGroupRow();
                                }
                              });
                              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                            }

                            break;
                        }
                      }
                    };
                    // Asks the question with custom labels for the column-wide choice and the
                    // student-only choice. The listener above receives the button that was
                    // pressed.
                    new CustomAlertDialog(mFragment, dialogClickListener).showConfirmDialogCustom(mContext.getString(R.string.alert),
                        mContext.getString(R.string.group_formulaGenerator_question),
                        mContext.getString(R.string.group_formulaGenerator_column),
                        mContext.getString(R.string.group_formulaGenerator_student));
                  } else {
                    //Show formula generator dialog fragment
                    if (columnValue.getColumnConfig().getVirtualMarkTypeType() == 1) {
                      // Uses the same virtual-type mapping as the positive branch. Type 1 goes to
                      // the generator with code 25; types 10, 11, 14, 13 and 12 go to the Fx
                      // editor in modes 0, 2, 3, 5 and 4 with code 62. These branches do not
                      // require isCalculated.
                      FormulaGeneratorDlgFragment formulaGeneratorDlgFragment = FormulaGeneratorDlgFragment.newInstance(columnValue.getColumnConfig());
                      formulaGeneratorDlgFragment.setShowsDialog(true);
                      formulaGeneratorDlgFragment.setTargetFragment(mFragment,
                          25);
                      formulaGeneratorDlgFragment.show(mFragment.getFragmentManager(),
                          "FormulaGeneratorDlgFragment");
                    } else if (columnValue.getColumnConfig().getVirtualMarkTypeType() == 10) {
                      DialogFragment dialogFxFragment =
                          FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                              0,columnValue.getColumnConfig().getFormula());
                      dialogFxFragment.setShowsDialog(true);
                      dialogFxFragment.setTargetFragment(mFragment, 62);
                      dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");

                    }
                    else if (columnValue.getColumnConfig().getVirtualMarkTypeType() == 11) {
                      DialogFragment dialogFxFragment =
                          FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                              2,columnValue.getColumnConfig().getFormula());
                      dialogFxFragment.setShowsDialog(true);
                      dialogFxFragment.setTargetFragment(mFragment, 62);
                      dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                    } else if (columnValue.getColumnConfig().getVirtualMarkTypeType() == 14) {
                      DialogFragment dialogFxFragment =
                          FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                              3,columnValue.getColumnConfig().getFormula());
                      dialogFxFragment.setShowsDialog(true);
                      dialogFxFragment.setTargetFragment(mFragment, 62);
                      dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                    }  else if (columnValue.getColumnConfig().getVirtualMarkTypeType() == 13) {
                      DialogFragment dialogFxFragment =
                          FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                              5,columnValue.getColumnConfig().getFormula());
                      dialogFxFragment.setShowsDialog(true);
                      dialogFxFragment.setTargetFragment(mFragment, 62);
                      dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                    }  else if (columnValue.getColumnConfig().getVirtualMarkTypeType() == 12) {
                      DialogFragment dialogFxFragment =
                          FormulaFxDlgFragment.newInstance(columnValue.getColumnConfig().getTab().getGroup(), columnValue.getColumnConfig(), null,
                              4,columnValue.getColumnConfig().getFormula());
                      dialogFxFragment.setShowsDialog(true);
                      dialogFxFragment.setTargetFragment(mFragment, 62);
                      dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");
                    }
                  }
                } else {
                  // Mark-typed columns dispatch on the raw type number. Types 1 and 3 open the
                  // picker, 2 and 5 the open-entry dialog, and 6 the positive/negative dialog.
                  // Type 4 opens the picker on attendance tabs and the icon picker elsewhere. All
                  // use request code 26, and any other type opens nothing.
                  if (columnValue.getColumnConfig().getMarkType() != null) {
                    switch (columnValue.getColumnConfig().getMarkType().getType()) {
                      case 1:
                      case 3:
                        openMarkTypePickerTypeDlgFragment(columnValue, false);
                        break;
                      case 2:
                      case 5:
                        openMarkTypeOpenTypeDlgFragment(columnValue, false);
                        break;
                      // On attendance tabs, icon-typed marks go through the picker, which returns
                      // a MarkTypeValue; handleResult case 26 reads that extra for attendance icon
                      // columns.
                      case 4:
                        // Assistance tab always has dots
                        if (columnValue.getColumnConfig().getTab().isAssistance()) {
                          openMarkTypePickerTypeDlgFragment(columnValue, false);
                        } else {
                          openIconPickerDlgFragment(columnValue, false);
                        }
                        break;
                      case 6:
                        openMarkTypePosNegTypeDlgFragment(columnValue, false);
                        break;
                    }
                  } else if (columnValue.getColumnConfig().getRubric() != null) {
                    // Rubric columns open the rubric grid, also under request code 26, so the
                    // result lands in the rubric branch of handleResult case 26.
                    openRubricMarkerDlgFragment(columnValue, false);
                  }
                }
              }
            } else {
              // edQuizz columns never open an editor; a blocked-value warning is shown instead.
              new CustomAlertDialog(mFragment, null).showWarningDialog(mContext.getString(R.string.alert), mContext.getString(R.string.columnValue_edquizz_blocked));
            }
          }
        }
      } else {
        // When the cell has no ColumnValue, starter accounts with 150 or more non-attendance
        // columns see the limitation notice. In every other case nothing happens.
        if (loginManager.userIsStarter() && ColumnConfig.getNonAssistColumnConfigCount(mDaoSession) >= 150) {
          // starter users can not change that
          StarterLimitationsHelper.showStarterLimitation(mFragment.getFragmentManager(),
              1, mContext);
        }
      }
    }
  };

  /**
   * Long-press menu for a value cell. It clears other highlights, marks this cell's row and
   * column, inflates the value menu and lets DynamicContextualMenuHelper adjust it for this
   * ColumnValue. An untagged cell gets no menu.
   */
  public View.OnCreateContextMenuListener columnCellOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // context menu
      ColumnValue columnValue = (ColumnValue) v.getTag();
      // Check for null objects
      if (columnValue != null) {
        // The row highlight appears before the menu is built, so the user sees which value the
        // menu acts on.
        selectStudentGroupRow(columnValue);
        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_columnvalue, menu);
        DynamicContextualMenuHelper.newInstance(mFragment, menu, columnValue);
      }
    }
  };

  /**
   * Opens the import chooser with request code 21. handleResult case 21 then opens the chosen
   * import dialog or reloads the students.
   */
  public DebouncedOnClickListener importStudentListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Import students click listener
      DialogFragment studentImportDlgFragment = StudentImportDlgFragment.newInstance(mGroup);
      studentImportDlgFragment.setShowsDialog(true);
      studentImportDlgFragment.setTargetFragment(mFragment,
          21);
      studentImportDlgFragment.show(mFragment.getFragmentManager(),
          "StudentImportDlgFragment");
    }
  };

  /**
   * Entry point for adding a column, shared by the header add button, the first-column image and
   * walkthrough step 5. Groups that are not enabled do nothing.
   */
  public DebouncedOnClickListener addColumnListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View v) {

      // deselect inner grid
      deselectAllStudentGroupRow();
      if (mGroup.isEnabled()) {
        // Tabs that are null or not stored in the DAO can't take columns, and the click does
        // nothing.
        if (mTab != null && mTab.isAttachedInDAO()) {
          // Reset first so that the size check below sees columns saved since the last load.
          mTab.resetColumnConfigList();
          // Once the tab already has MAX_NUMBER_OF_COLUMNS columns, a message replaces the add.
          if (mTab.getColumnConfigList().size() >= MAX_NUMBER_OF_COLUMNS) {
            //Too many columns
            new CustomAlertDialog(mFragment, null).showMessageDialog(
                mContext.getString(R.string.group_details_max_columns));
          } else {
            // Assistance Tabs
            if (mTab.isAssistance()) {
              // Attendance tabs add a column immediately, cloned from a previous one. With a date
              // filter, the previous column is the last filtered one, falling back to the last of
              // all columns when the filter matches none. Without a filter it is the last column,
              // and an empty tab passes null.
              ColumnConfig previousColumnConfig = null;
              ArrayList<ColumnConfig> allColumnConfigList = null;

              boolean filterApplied = false;
              boolean showComunicatLink = false;
              // An attendance tab with no columns skips this block, so previousColumnConfig stays
              // null and no filter check is made.
              if (mTab.getColumnConfigList().size() > 0) {
                if (mTab.getFilterStartDate() != null && mTab.getFilterEndDate() != null) {
                  filterApplied = true;
                  allColumnConfigList = mTab.getFilteredAttendanceColumnConfigList();
                  if (allColumnConfigList != null && allColumnConfigList.size() > 0) {
                    previousColumnConfig =
                        Iterables.getLast(allColumnConfigList);
                  } else {
                    previousColumnConfig =
                        Iterables.getLast(mTab.getColumnConfigList());
                  }
                  //check if today is in the filter
                  Date today = Calendar.getInstance().getTime();
                  // If today falls outside the filter range, the new dated column won't be in the
                  // filtered list, so a notice is shown afterwards. For example, a filter whose
                  // end date has already passed makes compareTo with the end date positive.
                  if (today.compareTo(mTab.getFilterStartDate()) < 0 || today
                          .compareTo(mTab.getFilterEndDate()) > 0) {
                    //today is out of the filter, so the new column will not be visible
                    showComunicatLink = true;
                  }

                } else {
                  previousColumnConfig =
                      Iterables.getLast(mTab.getColumnConfigList());
                }
              }
              // If the group has no attendance mark type, no column is created, although the
              // out-of-filter notice can still appear.
              MarkType assistanceMarkType = mGroup.getAttendanceMarkType();
              if (assistanceMarkType != null) {
                // The new column is built for the visible students. Command 0 with its id records
                // it for undo, then it is appended to the grid and pending notifications are
                // checked for it.
                ColumnConfig newAssistanceColumnConfig =
                    ColumnConfig
                        .createAssistanceColumnConfig(mContext, mTab,
                            previousColumnConfig,
                            assistanceMarkType, mFilteredStudentGroupList);
                // create/save changelog
                ((GroupDetailsFragment) mFragment).addCommand(
                    0, null, null,
                    newAssistanceColumnConfig.getId().toString());
                // clean tab list (should reflect new column)
                mTab.resetColumnConfigList();
                // add new column to the columns list
                addNewColumnConfig(newAssistanceColumnConfig);
                //checks pending edvoice to handle
                PendingEdvoiceNotificationService pendingEdvoiceNotificationService =
                    new PendingEdvoiceNotificationService(mContext);
                pendingEdvoiceNotificationService
                    .handleSaveColumnConfigNotification(newAssistanceColumnConfig);
                // With a date filter active, the grid reloads and keeps the scroll position, so
                // the visible columns again match the filter.
                if (filterApplied) {
                  refreshColumnConfigsAndRestorePosition();
                }
              }
              if (showComunicatLink) {
                showCustomAlertDialog(
                    mContext.getString(R.string.attendance_notVisibleByFilter));
              }
              // clean tab list (should reflect new column)
              mTab.resetColumnConfigList();
            } else {
              // Non-attendance tabs enforce the starter limit at 150 or more non-attendance
              // columns before any creation or dialog.
              if (loginManager.userIsStarter()
                  && ColumnConfig.getNonAssistColumnConfigCount(mDaoSession)
                  >= 150) {
                StarterLimitationsHelper.showStarterLimitation(
                    mFragment.getFragmentManager(),
                    1,
                    mContext);
              } else {

                // Quick Tabs
                if (mTab.isQuick() && mTab.getColumnConfigList().size() > 0) {
                  // Quick tabs with at least one column clone the last column without any dialog.
                  // Children inside folds are ignored, and hidden columns are included when shown.
                  // A quick tab with no columns falls through to the type checks and, unless its
                  // type is 2, 3 or 4, reaches the generic column dialog.
                  List<ColumnConfig> allColumnConfigList =
                      mTab.getAllColumnConfigListIgnoringChildrenOnFolds(showHiddenColumns);
                  // clean tab list (should reflect new column)
                  mTab.resetColumnConfigList();
                  ColumnConfig lastColumnConfig =
                      !allColumnConfigList.isEmpty() ? Iterables
                          .getLast(allColumnConfigList) : null;
                  // If the list came back empty there is no column to clone, and nothing is added.
                  if (lastColumnConfig != null) {

                    // After creation the steps are: undo command 0, append, header refresh, forced
                    // recalculation for formula columns, recalculation of dependent columns when
                    // standards or skills are linked, then the pending-notification check.
                    ColumnConfig newQuickColumnConfig =
                        ColumnConfig
                            .createQuickColumnConfig(mContext,
                                lastColumnConfig, mFilteredStudentGroupList);
                    // create/save changelog
                    ((GroupDetailsFragment) mFragment).addCommand(
                        0, null, null,
                        newQuickColumnConfig.getId().toString());
                    // clean tab list (should reflect new column)
                    mTab.resetColumnConfigList();
                    // add new column to the columns list
                    addNewColumnConfig(newQuickColumnConfig);
                    // Update header values/refresh
                    onRefreshHeader();
                    // Formula columns are recalculated immediately after being appended.
                    if (newQuickColumnConfig.isCalculatedFormulaColumn()) {
                      newQuickColumnConfig.updateColumnValuesForcingRecalculation();
                    }
                    // update columnvalues of columns depending on the new column (recursively)
                    if (newQuickColumnConfig.getColumnConfigSkillList().size() > 0 ||
                        newQuickColumnConfig.getColumnConfigStandardList().size() > 0) {
                      newQuickColumnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                    }
                    //checks pending edvoice to handle
                    PendingEdvoiceNotificationService pendingEdvoiceNotificationService =
                        new PendingEdvoiceNotificationService(mContext);
                    pendingEdvoiceNotificationService
                        .handleSaveColumnConfigNotification(newQuickColumnConfig);
                  }
                }
                // Standards Tabs
                else if (mTab.getType() != null && mTab.getType()
                    .intValue() == 3) {
                  // Show StandardSkillGroupDlgFragment dialog to get the markType
                  DialogFragment standardSkillGroupDlgFragment =
                      StandardSkillGroupDlgFragment.newInstance(
                          1,
                          mGroup);
                  // Tab type 3 asks for a mark type through StandardSkillGroupDlgFragment in mode
                  // 1 with request code 137. Types 2 and 4 use modes 0 and 2 with code 136.
                  // handleResult treats 136 and 137 together.
                  standardSkillGroupDlgFragment.setShowsDialog(true);
                  standardSkillGroupDlgFragment.setTargetFragment(mFragment,
                      137);
                  standardSkillGroupDlgFragment.show(mFragment.getFragmentManager(),
                      "SubHeaderColumnDlgFragment");
                  // Skills Tabs
                } else if (mTab.getType() != null && mTab.getType().intValue() == 2) {
                  // Show StandardSkillGroupDlgFragment dialog to get the markType
                  DialogFragment standardSkillGroupDlgFragment =
                      StandardSkillGroupDlgFragment.newInstance(
                          0,
                          mGroup);
                  // Type 2 branch: mode 0 and code 136, shown under the same fragment tag as the
                  // other two branches.
                  standardSkillGroupDlgFragment.setShowsDialog(true);
                  standardSkillGroupDlgFragment.setTargetFragment(mFragment,
                      136);
                  standardSkillGroupDlgFragment.show(mFragment.getFragmentManager(),
                      "SubHeaderColumnDlgFragment");
                  // Specific Skills Tabs
                } else if (mTab.getType() != null && mTab.getType()
                    .intValue() == 4) {
                  // Show StandardSkillGroupDlgFragment dialog to get the markType
                  DialogFragment standardSkillGroupDlgFragment =
                      StandardSkillGroupDlgFragment.newInstance(
                          2,
                          mGroup);
                  // Type 4 branch: mode 2 and code 136.
                  standardSkillGroupDlgFragment.setShowsDialog(true);
                  standardSkillGroupDlgFragment.setTargetFragment(mFragment,
                      136);
                  standardSkillGroupDlgFragment.show(mFragment.getFragmentManager(),
                      "SubHeaderColumnDlgFragment");
                } else {
                  // Add column view on Empty Tab //
                  DialogFragment columnDlgFragment =
                      ColumnConfigDlgFragment.newInstance(mTab, mFilteredStudentGroupList, null);
                  // Any other tab opens the generic column dialog for the visible students with
                  // request code 3, which handleResult's create path processes.
                  columnDlgFragment.setShowsDialog(true);
                  columnDlgFragment.setTargetFragment(mFragment,
                      3);
                  columnDlgFragment.show(mFragment.getFragmentManager(), "addColumnDlgFragment");
                }
                // clean tab list (should reflect new column)
                mTab.resetColumnConfigList();
              }
            }
          }
        }
      }
    }
  };

  /**
   * Click on an attendance summary cell, whose tag is the StudentGroup. The summary column sits
   * one past the last data column, so its index is mAllColumnConfigList.size(): with 12 attendance
   * columns, it is column 12.
   */
  public DebouncedOnClickListener columnCellAttendanceSummaryOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      StudentGroup studentGroup = (StudentGroup) v.getTag();

      int columnPosition = mAllColumnConfigList.size();
      // The row index is the student's position in the filtered list, and -1 if the student is not
      // shown.
      int rowPosition = getFilteredStudentGroupListPosition(studentGroup);

      // deselect inner grid
      deselectAllStudentGroupRow();
      // select studentGroup row again
      selectStudentGroupRow(rowPosition, columnPosition, true);

      // Shows the student's attendance summary for the tab's filter dates with request code 126.
      // handleResult has no case for 126, so that result is reported unhandled.
      AttendanceSummaryDlgFragment attendanceSummaryDlgFragment =
          AttendanceSummaryDlgFragment.newInstance(studentGroup, mTab.getFilterStartDate(),
              mTab.getFilterEndDate());
      attendanceSummaryDlgFragment.setShowsDialog(true);
      attendanceSummaryDlgFragment.setTargetFragment(mFragment,
          126);
      // Dismissing the summary clears the highlight set just above.
      attendanceSummaryDlgFragment
          .setDissmissListener(new AttendanceSummaryDlgFragment.OnDismissListener() {
            @Override
            public void onDismiss(AttendanceSummaryDlgFragment dialogInterface) {
              // deselect inner grid
              deselectAllStudentGroupRow();
            }
          });
      attendanceSummaryDlgFragment.show(mFragment.getFragmentManager(),
          "AttendanceSummaryDlgFragment");
    }
  };

  /**
   * Opens the new-student dialog only for enabled groups.
   */
  public DebouncedOnClickListener addStudentListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Add student click listener
      if (mGroup.isEnabled()) {
        // A return of 0 from canAddStudents(null, 0) allows the add (request code 2). Any other
        // value shows the maximum-students warning, formatted with 150.
        if (mGroup.canAddStudents(null, 0) == 0) {
          final DialogFragment studentDlgFragment = StudentDlgFragment.newInstance(mGroup);
          studentDlgFragment.setShowsDialog(true);
          studentDlgFragment.setTargetFragment(mFragment,
              2);
          studentDlgFragment.show(mFragment.getFragmentManager(), "addStudentDlgFragment");
        } else {
          // Show message Dialog
          new CustomAlertDialog(mFragment, null).showWarningDialog(
              mContext.getResources().getString(R.string.alert),
              String.format(mContext.getString(R.string.groupbase_view_students_max_reached),
                  150));
        }
      }
    }
  };

  // Click row
  public DebouncedOnClickListener columnGroupSkillOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    // Click on a key or specific skill header cell; the tag is a GroupSkill. Rows without a Skill
    // are ignored. Otherwise the linked column is highlighted and the contextual dialog opens
    // centred on the clicked view with request code 27.
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // GroupSkill click
      GroupSkill groupSkill = (GroupSkill) v.getTag();
      // Check for null objects (clicked on empty row??)
      if (groupSkill != null && groupSkill.getSkill() != null) {
        selectColumnConfig(groupSkill.getColumnConfig());
        // Show dialog at this position
        DialogFragment contextualStandardsSkillsDlgFragment =
            ContextualStandardsSkillsDlgFragment
                .newInstance(mGroup, groupSkill,
                    Helper.getViewCenterPositionOnScreen(v), deselectColumnsRunnable);
        // The dialog receives deselectColumnsRunnable, which clears the column highlight set just
        // above.
        contextualStandardsSkillsDlgFragment.setShowsDialog(true);
        contextualStandardsSkillsDlgFragment.setTargetFragment(mFragment,
            27);
        contextualStandardsSkillsDlgFragment
            .show(mFragment.getFragmentManager(), "ContextualStandardsSkillsDlgFragment");
      }
    }
  };

  //                                                  LONG CLIC
  public View.OnCreateContextMenuListener columnGroupSkillOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    // Long press on a skill header cell: it highlights the linked column and builds the
    // standard/skill menu for the GroupSkill. Unlike the click, this does not require a Skill on
    // the GroupSkill.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // GroupSkill contextual menu
      GroupSkill groupSkill = (GroupSkill) v.getTag();
      // Check for null objects (clicked on empty row?)
      if (groupSkill != null) {
        selectColumnConfig(groupSkill.getColumnConfig());

        //SHOW LONG MENU FOR SKILL
        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_standard_skill, menu);
        DynamicContextualMenuHelper.newInstance(mFragment, menu, groupSkill);
      }
    }
  };

  /**
   * Standard header click, with the same flow as the skill click. A GroupStandard that has a
   * Standard highlights its column and opens the contextual dialog at the view centre with request
   * code 27.
   */
  public DebouncedOnClickListener columnGroupStandardOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // GroupStandard click
      GroupStandard groupStandard = (GroupStandard) v.getTag();
      // Check for null objects (clicked on empty row?)
      if (groupStandard != null && groupStandard.getStandard() != null) {
        selectColumnConfig(groupStandard.getColumnConfig());
        // Show dialog at this position
        DialogFragment contextualStandardsSkillsDlgFragment =
            ContextualStandardsSkillsDlgFragment
                .newInstance(mGroup, groupStandard,
                    Helper.getViewCenterPositionOnScreen(v), deselectColumnsRunnable);
        contextualStandardsSkillsDlgFragment.setShowsDialog(true);
        contextualStandardsSkillsDlgFragment.setTargetFragment(mFragment,
            27);
        contextualStandardsSkillsDlgFragment
            .show(mFragment.getFragmentManager(), "ContextualStandardsSkillsDlgFragment");
      }
    }
  };
  //                                                LONG CLIC
  public View.OnCreateContextMenuListener columnGroupStandardOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    // Standard header long press: it highlights the column and builds the standard/skill menu for
    // the GroupStandard.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // context menu
      GroupStandard groupStandard = (GroupStandard) v.getTag();
      // Check for null objects (clicked on empty row??)
      if (groupStandard !=null) {
        selectColumnConfig(groupStandard.getColumnConfig());

        //SHOW LONG MENU FOR STANDARD
        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_standard_skill, menu);

        DynamicContextualMenuHelper.newInstance(mFragment, menu, groupStandard);
      }

    }
  };

  /**
   * A click on the average header only clears the highlight.
   */
  public DebouncedOnClickListener columnTitleStandardSkillAverageOnClickListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
    }
  };

  //LONG CLICK
  public View.OnCreateContextMenuListener columnTitleStandardSkillAverageOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    // Long press on the average header. It remembers the column so deselectAllStudentGroupRow can
    // restore it, highlights the column, and builds the menu from the values that getLastColumn
    // returns.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // context menu
      ColumnConfig columnConfig = (ColumnConfig) v.getTag();
      // Check for null objects (clicked on empty row??)
      if (columnConfig != null) {

        setAverageColumn(columnConfig);

        selectAverageColumn();

        ArrayList<ColumnValue> columnValues = gridLayoutColumns.getLastColumn();

        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_standard_skill, menu);

        // Standards tabs get the standards-average menu variant, and key or specific skills tabs
        // get the skill-average one. Any other tab kind leaves the inflated menu unchanged.
        if (mTab.isStandardsTab()) {
          DynamicContextualMenuHelper.newInstanceForStandardsAverage(mFragment, menu, mGroup, columnValues);
        } else if (mTab.isSkillsTab() || mTab.isSpecificSkillsTab()) {
          DynamicContextualMenuHelper.newInstanceForSkillAverage(mFragment, menu, mGroup, columnValues);
        }
      }
    }
  };

  //SHORT CLIC
  public DebouncedOnClickListener columnStandardOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    // Click on a column's standards subheader. It requires the group to have standards, rejects
    // open-text columns, and opens the standards link dialog only when no dialog with the same tag
    // is showing.
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Column click listener (launch standards config dialog)
      ColumnConfig columnConfig = (ColumnConfig) v.getTag();
      //check if there are standards, so we avoid column editing and report the action
      if (!(mGroup.getGroupStandardList() != null && mGroup.getGroupStandardList().size() > 0)) {
        // If no callback is set, the click on a group without standards is silently ignored.
        if (onEmptyGroupStandardsCallback != null) {
          onEmptyGroupStandardsCallback.run();
        }
        return;
      }
      // Columns with an open-text mark type can't be linked to standards, and an alert explains
      // this instead.
      if (columnConfig.getMarkType() != null && columnConfig.getMarkType().getType().intValue() == MarkType.MARK_TYPE_OPEN_TEXT_TYPE) {
        // show alert
        showCustomAlertDialog(mContext.getString(R.string.columnConfig_error_linkingSkillsToATextColumnConfig));
      } else {
        // Prevent multiple click on the cell
        if (mFragment.getFragmentManager().findFragmentByTag("StandardSkillColumnConfigDlgFragment") == null) {
          // Highlights the column, then opens StandardSkillColumnConfigDlgFragment in mode 1 with
          // request code 137. It is read-only when the group is, and it clears the highlight
          // through deselectColumnsRunnable.
          selectColumnConfig(columnConfig);
          DialogFragment standardSkillColumnConfigDlgFragment =
              StandardSkillColumnConfigDlgFragment.newInstance(1, mGroup, columnConfig,
                  Boolean.valueOf(mGroup.isReadOnly()), Boolean.valueOf(false), deselectColumnsRunnable);
          standardSkillColumnConfigDlgFragment.setShowsDialog(true);
          standardSkillColumnConfigDlgFragment.setTargetFragment(mFragment, 137);
          standardSkillColumnConfigDlgFragment.show(mFragment.getFragmentManager(),
              "StandardSkillColumnConfigDlgFragment");
        }
      }
    }
  };

  /**
   * Long press on the standards subheader. It opens the contextual standards dialog only when the
   * column has linked standards and at least one of them is displayable. The dialog is placed at
   * the view centre with request code 27.
   */
  public View.OnCreateContextMenuListener columnStandardOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      ColumnConfig columnConfig = (ColumnConfig) v.getTag();
      // Check for null objects (clicked on empty column?)
      if (columnConfig != null && columnConfig.getColumnConfigStandardList() != null && columnConfig.getColumnConfigStandardList().size() > 0 &&
          columnConfig.getDisplayableColumnConfigStandards().size() > 0) {
        selectColumnConfig(columnConfig);
        // Show dialog at this position
        DialogFragment contextualStandardsSkillsDlgFragment =
            ContextualStandardsSkillsDlgFragment.newInstance(mGroup, columnConfig,
                ContextualStandardsSkillsDlgFragment.TYPE_CONTEXTUAL_COLUMNCONFIG_STANDARD,
                Helper.getViewCenterPositionOnScreen(v), deselectColumnsRunnable);
        contextualStandardsSkillsDlgFragment.setShowsDialog(true);
        contextualStandardsSkillsDlgFragment.setTargetFragment(mFragment,
            27);
        contextualStandardsSkillsDlgFragment.show(mFragment.getFragmentManager(),
            "ContextualStandardsSkillsDlgFragment");

      }
    }
  };

  /**
   * Skills subheader click, parallel to the standards one. The flow is the empty-group callback,
   * then the open-text alert, then StandardSkillColumnConfigDlgFragment in mode 0 with request
   * code 136 under the same tag guard.
   */
  public DebouncedOnClickListener columnSkillOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Column click listener (launch skills config dialog)
      ColumnConfig columnConfig = (ColumnConfig) v.getTag();
      //check if there are skills, so we avoid column editing and report the action
      if (!(mGroup.getGroupSkillList() != null && mGroup.getGroupSkillList().size() > 0)) {
        // The row is shared: key skills when they are shown, else specific skills.
        Runnable onEmptyCallback = getShowSkills() ? onEmptyGroupSkillsCallback : onEmptyGroupSpecificSkillsCallback;
        // A missing callback means a group without skills ignores the click.
        if (onEmptyCallback != null) {
          onEmptyCallback.run();
        }
        return;
      }
      //check if skills can be linked to the column
      if (columnConfig.getMarkType() != null && columnConfig.getMarkType().getType().intValue() == MarkType.MARK_TYPE_OPEN_TEXT_TYPE) {
        // show alert
        showCustomAlertDialog(mContext.getString(R.string.columnConfig_error_linkingSkillsToATextColumnConfig));
      } else {
        // Prevent multiple click on the cell
        if (mFragment.getFragmentManager().findFragmentByTag("StandardSkillColumnConfigDlgFragment") == null) {
          selectColumnConfig(columnConfig);
          DialogFragment standardSkillColumnConfigDlgFragment =
              StandardSkillColumnConfigDlgFragment.newInstance(0, mGroup, columnConfig,
                  Boolean.valueOf(mGroup.isReadOnly()), Boolean.valueOf(false), deselectColumnsRunnable);
          standardSkillColumnConfigDlgFragment.setShowsDialog(true);
          standardSkillColumnConfigDlgFragment.setTargetFragment(mFragment, 136);
          standardSkillColumnConfigDlgFragment.show(mFragment.getFragmentManager(),
              "StandardSkillColumnConfigDlgFragment");
        }
      }

    }
  };

  //                                     LONG CLIC
  public View.OnCreateContextMenuListener columnSkillOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    // Long press on the skills subheader. It opens the contextual skills dialog only when the
    // column has displayable skills.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // context menu
      ColumnConfig columnConfig = (ColumnConfig) v.getTag();
      // Check for null objects (clicked on empty column?)
      if (columnConfig != null && columnConfig.getDisplayableColumnConfigSkills().size() > 0) {

        selectColumnConfig(columnConfig);

        // Show dialog at this position
        DialogFragment contextualStandardsSkillsDlgFragment =
            ContextualStandardsSkillsDlgFragment
                .newInstance(mGroup, columnConfig,
                    ContextualStandardsSkillsDlgFragment.TYPE_CONTEXTUAL_COLUMNCONFIG_SKILL,
                    Helper.getViewCenterPositionOnScreen(v), deselectColumnsRunnable);
        contextualStandardsSkillsDlgFragment.setShowsDialog(true);
        contextualStandardsSkillsDlgFragment.setTargetFragment(mFragment,
            27);
        contextualStandardsSkillsDlgFragment
            .show(mFragment.getFragmentManager(), "ContextualStandardsSkillsDlgFragment");

      }
    }
  };

  //COLUMN HEADER
  public View.OnCreateContextMenuListener columnTitleOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
    // Long press on a column title: it highlights the column and builds the column menu for its
    // ColumnConfig. Untagged views get no menu.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // context menu
      ColumnConfig columnConfig = (ColumnConfig) v.getTag();
      // Check for null objects (clicked on empty row??)
      if (columnConfig != null) {

        selectColumnConfig(columnConfig);

        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_columnconfig, menu);
        DynamicContextualMenuHelper.newInstance(mFragment, menu, columnConfig);

      }
    }
  };

  //Header group column
  public DebouncedOnClickListener columnTitleOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    // A title click opens the column editor for this column with request code 3. handleResult then
    // takes the update, delete or no-operation path, depending on the returned operation.
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Column Click click listener (launch edit columnDlgFragment)

      ColumnConfig columnConfig = (ColumnConfig) v.getTag();

      selectColumnConfig(columnConfig);

      // Open dialog
      DialogFragment columnConfigDlgFragment =
          ColumnConfigDlgFragment.newInstance(mTab, columnConfig);
      columnConfigDlgFragment.setShowsDialog(true);
      columnConfigDlgFragment.setTargetFragment(mFragment,
          3);
      columnConfigDlgFragment.show(mFragment.getFragmentManager(), "ColumnConfigDlgFragment");
    }
  };

  /**
   * Click on a category header, which adds a child column. Untagged views and non-category columns
   * are ignored.
   */
  DebouncedOnClickListener categoryColumnOnClickListener = new DebouncedOnClickListener(
      Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View v) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      // Column Click click listener (launch add column dialog)
      ColumnConfig columnConfigCategory = ((ColumnConfig)v.getTag());
      if (columnConfigCategory == null) {
        return;
      }
      if (columnConfigCategory.isCategoryColumn()) {

        selectColumnConfig(columnConfigCategory);

        // The limit counts every column of the category's tab against a fresh getGridMaxColumns
        // value.
        int columnLimit = ColumnConfig.getGridMaxColumns();
        if (columnConfigCategory.getTab().getColumnConfigList().size() >= columnLimit){
          // column limit reached
          new CustomAlertDialog(mFragment, null).showMessageDialog(
              mContext.getString(R.string.group_details_max_columns));
        } else {
          // Add Column dialog
          DialogFragment columnDlgFragment =
              ColumnConfigDlgFragment.newInstance(columnConfigCategory, true);
          // Opens the dialog in child-creation mode with request code 4. It is shown on the
          // activity's support fragment manager rather than on the fragment's manager.
          columnDlgFragment.setShowsDialog(true);
          columnDlgFragment.setTargetFragment(mFragment,
              4);
          columnDlgFragment.show(mFragment.requireActivity().getSupportFragmentManager(),
              "ColumnConfigDlgFragment");
        }
      }
    }
  };

  /**
   * Click inside a category header, which shows its context menu programmatically. The menu
   * listener is installed even when the column turns out not to be a category, and in that case
   * nothing is shown.
   */
  DebouncedOnClickListener innerCategoryColumnOnClickListener = new DebouncedOnClickListener(
      Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

    @Override
    public void onDebouncedClick(View view) {
      // deselect inner grid
      deselectAllStudentGroupRow();
      ColumnConfig columnConfig = (ColumnConfig) view.getTag();
      // add contextual menu
      view.setOnCreateContextMenuListener(innerCategoryColumnOnCreateContextMenuListener);
      // -- show context menu
      if (!(columnConfig.isCategoryColumn())) {
        return;
      }
      // On API 24 or later, the menu is anchored at the column width and header height converted
      // by Helper. Older versions use the default menu position.
      if (Build.VERSION.SDK_INT >= 24) {
        view.showContextMenu(Helper.convertFakePixelsToFakeDp(mContext.getResources(), (int)columnConfig.getWidth().doubleValue()),
            Helper.convertFakePixelsToFakeDp(mContext.getResources(), (int)columnConfig.getTab().getHeaderHeight().doubleValue()) );
      } else {
        view.showContextMenu();
      }
    }
  };

  /**
   * Category context menu: it highlights the column and builds the column menu in its category
   * variant.
   */
  public View.OnCreateContextMenuListener innerCategoryColumnOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // context menu
      ColumnConfig columnConfig = (ColumnConfig)v.getTag();
      if (columnConfig != null) {
        selectColumnConfig(columnConfig);
        //show contextual menu for categories
        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu_columnconfig, menu);
        DynamicContextualMenuHelper.newInstanceForCategory(mFragment, menu, columnConfig);
      }
    }
  };

  /**
   * Formula badge click on a column. Every tagged column is highlighted, and only calculated
   * columns open an editor.
   */
  DebouncedOnClickListener innerFormulaOnClickListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
    @Override
    public void onDebouncedClick(View view) {
      // deselect inner grid
      deselectAllStudentGroupRow();

      ColumnConfig columnConfig = (ColumnConfig)view.getTag();
      if (columnConfig != null) {
        selectColumnConfig(columnConfig);
        if (columnConfig.isCalculated()) {

          LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
          DaoSession daoSession =
              ((AppCommons) mContext.getApplicationContext())
                  .getDaoSession();
          // Uses the same starter limit as value cells (more than 150 non-attendance columns).
          // Unlike value cells, there is no lock or edQuizz check here.
          if (loginManager.userIsStarter() &&
              ColumnConfig.getNonAssistColumnConfigCount(daoSession) > 150) {
            // Si la versió de l'usuari és starter no pot seguir.
            StarterLimitationsHelper
                .showStarterLimitation(mFragment.getFragmentManager(),
                    1, mContext);
          }
          else {
            // Calculated columns
            if (columnConfig.getVirtualMarkTypeType() == 1) {

              // Routing is the same as in the cell click: virtual type 1 goes to the generator
              // with code 25, and types 10, 11, 14, 13 and 12 go to the Fx editor in modes 0, 2,
              // 3, 5 and 4 with code 62. Other virtual types open nothing.
              FormulaGeneratorDlgFragment formulaGeneratorDlgFragment = FormulaGeneratorDlgFragment
                  .newInstance(columnConfig);
              formulaGeneratorDlgFragment.setShowsDialog(true);
              formulaGeneratorDlgFragment.setTargetFragment(mFragment,
                  25);
              formulaGeneratorDlgFragment
                  .show(mFragment.getFragmentManager(), "FormulaGeneratorDlgFragment");

            } else if (columnConfig.getVirtualMarkTypeType() == 10) {

              DialogFragment dialogFxFragment =
                  FormulaFxDlgFragment.newInstance(columnConfig.getTab().getGroup(),
                      columnConfig,null,
                      0, columnConfig.getFormula());
              dialogFxFragment.setShowsDialog(true);
              dialogFxFragment.setTargetFragment(mFragment,
                  62);
              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");

            } else if (columnConfig.getVirtualMarkTypeType() == 11) {
              DialogFragment dialogFxFragment =
                  FormulaFxDlgFragment.newInstance(columnConfig.getTab().getGroup(),
                      columnConfig,null,
                      2, columnConfig.getFormula());
              dialogFxFragment.setShowsDialog(true);
              dialogFxFragment.setTargetFragment(mFragment,
                  62);
              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");

            }
            else if (columnConfig.getVirtualMarkTypeType() == 14) {
              DialogFragment dialogFxFragment =
                  FormulaFxDlgFragment.newInstance(columnConfig.getTab().getGroup(),
                      columnConfig,null,
                      3, columnConfig.getFormula());
              dialogFxFragment.setShowsDialog(true);
              dialogFxFragment.setTargetFragment(mFragment,
                  62);
              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");

            }
            else if (columnConfig.getVirtualMarkTypeType() == 13) {
              DialogFragment dialogFxFragment =
                  FormulaFxDlgFragment.newInstance(columnConfig.getTab().getGroup(),
                      columnConfig,null,
                      5, columnConfig.getFormula());
              dialogFxFragment.setShowsDialog(true);
              dialogFxFragment.setTargetFragment(mFragment,
                  62);
              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");

            }
            else if (columnConfig.getVirtualMarkTypeType() == 12) {
              DialogFragment dialogFxFragment =
                  FormulaFxDlgFragment.newInstance(columnConfig.getTab().getGroup(),
                      columnConfig,null,
                      4, columnConfig.getFormula());
              dialogFxFragment.setShowsDialog(true);
              dialogFxFragment.setTargetFragment(mFragment,
                  62);
              dialogFxFragment.show(mFragment.getFragmentManager(), "FormulaFxDlgFragment");

            }

          }

        }
      }
    }
  };

  //listener for activity columns
  DebouncedOnClickListener activityOnClickListener =
      new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
        // Activity badge click. It highlights the column and, when the column comes from a
        // planning section activity, previews the whole planning that contains it, clearing the
        // highlight through deselectColumnsRunnable.
        @Override
        public void onDebouncedClick(View view) {
          // deselect inner grid
          deselectAllStudentGroupRow();

          final ColumnConfig columnConfig = (ColumnConfig)view.getTag();
          if (columnConfig != null) {
            selectColumnConfig(columnConfig);

            if (columnConfig.getPlanningSectionActivity() != null) {
              PlanningPreviewDlgFragment
                  .newInstance(columnConfig.getPlanningSectionActivity()
                          .getPlanningSection()
                          .getPlanning(), true, deselectColumnsRunnable)
                  .show(mFragment.getFragmentManager(), "PlanningPreviewDlgFragment");
            }

          }
        }
      };

  /**
   * Done flags of walkthrough steps 2 and 3. They are set when those steps are clicked and read by
   * manageWalkthroughVisibility.
   */
  private Boolean step2Done = false;
  private Boolean step3Done = false;

  /**
   * Inflates the grid layout into this view and binds the views before anything touches them.
   * initializeViews then wires the listeners; its read-only update tolerates the group not being
   * set yet.
   */
  public GroupTabGridViewController(Context context, AttributeSet attrs) {
    super(context, attrs);

    self = this;

    setOrientation(VERTICAL);
    setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Passing this as root attaches the layout's content to this LinearLayout, and rootView is the
    // same view.
    rootView = LayoutInflater.from(context).inflate(R.layout.group_details_grid_inflate, this);

    mContext = getContext();
    mResources = mContext.getResources();
    mDaoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
    loginManager = LoginAndLicenseManager.getInstance();
    // A fresh multi-selection per grid; it is empty until a double tap adds a student.
    groupStudentsMultiSelection = new GroupStudentsMultiSelection();

    interRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_regular.ttf");

    // Binding must come before resetMatrix and initializeViews, because both use the bound fields.
    ButterKnife.bind(this, rootView);

    // The grid starts with an empty cell matrix, and every load resets it again.
    gridLayoutColumns.resetMatrix();

    mStudentGroupViewList = new ArrayList<>();
    mStudentGroupList = new ArrayList<>();
    mFilteredStudentGroupList = new ArrayList<>();
    mAllColumnConfigList = new ArrayList<>();
    mRootColumnConfigList = new ArrayList<>();

    mFilteredStudentGroupList = new ArrayList<>();

    initializeViews();

  }


    public Group getGroup() {
        return mGroup;
    }

    /**
     * Setting the group recolours the views and rebuilds the student rows from whatever lists are
     * loaded, so the group must not be null.
     */
    public void setGroup(Group mGroup) {
        this.mGroup = mGroup;
        updateViewsColor();
    }

    public Tab getTab() {
        return mTab;
    }

    /**
     * Only stores the tab. The header and columns change only after refresh, onSelectTab or a
     * reload.
     */
    public void setTab(Tab mTab) {
        this.mTab = mTab;
    }

    /**
     * True while a student, column or standard/skill load runs; see mAsyncTaskWorking.
     */
    public boolean isBusy() {
        return mAsyncTaskWorking;
    }

    public List<String> getFilterQuery() {
        return mFilterQuery;
    }

    /**
     * Only stores the query. It takes effect on the next loadStudents.
     */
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

    public void setOnEmptyGroupSpecificSkillsCallback(Runnable onEmptyGroupSpecificSkillsCallback) {
        this.onEmptyGroupSpecificSkillsCallback = onEmptyGroupSpecificSkillsCallback;
    }

    public Boolean getShowHiddenColumns() {
        return showHiddenColumns;
    }

    /**
     * Only stored. Loads and column additions read it, so a reload is needed for hidden columns to
     * appear or vanish.
     */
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
        this.mFragment = null;

    }

    /**
     * Walkthrough visibility depends on orientation, so it is evaluated again, and the grid
     * reloads keeping its scroll position.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        manageWalkthroughVisibility();
        refreshGridColumns();
    }

    /**
     * Shows the onboarding panel only when all of the following hold: the tab is stored, the tab
     * has no columns or the group has no students, the group is editable, and the tab is not a
     * standards or skills tab.
     */
    private void manageWalkthroughVisibility() {
        int visibility = View.GONE;


        if (mTab.isAttachedInDAO() && (mTab.getColumnConfigList().size() == 0 || mStudentGroupList.size() == 0)
                && !mGroup.isReadOnly() && !mTab.isStandardsTab()
                && !mTab.isSkillsTab() && !mTab.isSpecificSkillsTab()) {

            // Tablets always qualify; phones qualify only in landscape.
            if (((AppCommons) mContext.getApplicationContext()).getIsTablet() ||
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
        }

        walkthroughLayout.setVisibility(visibility);

        // When shown, step 1 is done once students exist and step 5 once columns exist. Steps 2 to
        // 4 use their click flags.
        if (visibility == View.VISIBLE) {
            walkthroughStep1.setStepDone(mStudentGroupList.size() > 0);
            walkthroughStep2.setStepDone(step2Done);
            walkthroughStep3.setStepDone(step3Done);
            walkthroughStep4.setStepDone(step4Done);
            walkthroughStep5.setStepDone(mTab.getColumnConfigList().size() > 0);
        }
    }

    /**
     * Applies the result of a dialog opened from this grid, keyed by the request code set on that
     * dialog, and returns whether the code was handled. Undo commands are recorded through
     * GroupDetailsFragment.addCommand with a numeric kind, the old and new maps and the entity id.
     * Unknown codes return false.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // The tab's cached column list is reset first, so every branch reads current columns.
        mTab.resetColumnConfigList();
        boolean handled;
        String msg;

        // The shared Gson instance and the command stack manager turn entities into maps; these
        // serve as the old and new snapshots in undo commands.
        Gson gson = ShareStructureHelper.gson;
        CommandStackManager commandStackManager = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager();

        switch (requestCode) {
            // Code 2: new-student dialog. On OK, the group's student list is reset and students,
            // then columns, are reloaded. Deleted and created students are recorded as commands 9
            // and 8.
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    mGroup.resetStudentGroupList();

                    // Breadcrumb logs go to Crashlytics only outside development mode; every case
                    // below follows this pattern.
                    if (!Constants.DEVELOPMENT_MODE) {
                        msg = "STUDENT_DIALOG_FRAGMENT";
                        FirebaseCrashlytics.getInstance().log(msg);
                    }

                    refreshStudentsAndReloadColumnConfigs();

                    // The scroll is posted so it runs after the rows added by the reload are laid
                    // out.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });

                    if (data.getExtras().containsKey("DeletedStudentGroup")) {
                        StudentGroup studentGroup = (StudentGroup) data.getExtras().getSerializable("DeletedStudentGroup");
                        ((GroupDetailsFragment) mFragment).addCommand(9, null, null, studentGroup.getId().toString());
                    }

                    if (data.getExtras().containsKey("CreatedStudentGroup")) {
                        StudentGroup studentGroup = (StudentGroup) data.getExtras().getSerializable("CreatedStudentGroup");
                        ((GroupDetailsFragment) mFragment).addCommand(8, null, null, studentGroup.getId().toString());
                    }

                    handled = true;
                } else {
                    handled = false;
                }

                // The highlight is cleared whether or not the dialog saved anything.
                deselectAllStudentGroupRow();

                break;
            // Codes 3 and 4 come from the column dialog opened from a title, from the add button
            // or from a category. The returned ColumnConfig and operation decide how much of the
            // grid is rebuilt and which command is recorded.
            case 3:
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras().containsKey("ColumnConfig")) {
                        ColumnConfig columnConfig = (ColumnConfig) data.getExtras().get("ColumnConfig");

                        if (data.getExtras().containsKey("operation")) {
                            int operation = data.getExtras().getInt("operation", -1);

                            switch (operation) {
                                // Create: a top-level column is appended in place, while a child
                                // column makes the grid reload and keep its scroll position.
                                // Pending notifications are handled, and command 0 records the
                                // creation.
                                case ColumnConfigDlgFragment.OPERATION_CREATE:
                                    ColumnConfig parentColumnConfig = columnConfig.getParentColumnConfig();

                                    if (parentColumnConfig == null) {
                                        addNewColumnConfig(columnConfig);
                                    } else {
                                        refreshColumnConfigsAndRestorePosition();
                                    }

                                    PendingEdvoiceNotificationService pendingEdvoiceNotificationService = new PendingEdvoiceNotificationService(mContext);
                                    pendingEdvoiceNotificationService.handleSaveColumnConfigNotification(columnConfig);

                                    ((GroupDetailsFragment) mFragment).addCommand(0, null, null, columnConfig.getId().toString());
                                    break;
                                // Update: the dialog returns the original column, so visibility
                                // and snapshot differences can be compared.
                                case ColumnConfigDlgFragment.OPERATION_UPDATE:
                                    ColumnConfig oldColumnConfig = (ColumnConfig) data.getExtras().get("ColumnConfigOriginal");

                                    // Si s'ha canviat l'estat de visibilitat.
                                    if (columnConfig.isHidden() != oldColumnConfig.isHidden()) {
                                        // A change of the hidden flag adds or removes the column,
                                        // so the whole grid reloads.
                                        refreshColumnConfigsAndRestorePosition();
                                    } else if (columnConfig.getDependentColumnConfigList().size() > 0) {
                                        // When other columns depend on this one, a column linked
                                        // to standards or skills refreshes the standard/skill
                                        // columns; any other column reloads the whole grid.
                                        if (columnConfig.getGroupStandardList().size() > 0 || columnConfig.getGroupSkillList().size() > 0) {
                                            refreshStandardsSkillsColumns();
                                        } else {
                                            refreshColumnConfigsAndRestorePosition();
                                        }
                                    } else {
                                        // A plain column is redrawn alone. Attendance columns
                                        // under a date filter then reload the grid, and columns
                                        // with linked standards or skills refresh those columns.
                                        updateColumn(columnConfig);

                                        //TODO Perquè s'ha de refrescar la taula ??
                                        if (columnConfig.getTab() != null && columnConfig.getTab().isAssistance()) {
                                            if (columnConfig.getTab().getFilterStartDate() != null && columnConfig.getTab().getFilterEndDate() != null) {
                                                refreshColumnConfigsAndRestorePosition();
                                            }
                                        } else if (columnConfig.getGroupStandardList().size() > 0 || columnConfig.getGroupSkillList().size() > 0) {
                                            refreshStandardsSkillsColumns();
                                        }
                                    }

                                    // When the dialog returned the previous values, both snapshots
                                    // include the column values. Command 1 is recorded only if
                                    // they differ outside the column_values entry, as
                                    // columnConfigsEquals decides.
                                    if (data.getExtras().containsKey("OldColumnValues")) {
                                        // Old values arrive serialized, and the current values are
                                        // converted to maps here so both sides have the same form.
                                        List oldColumnValueList = (List) data.getExtras().getSerializable("OldColumnValues");
                                        List<Map> columnValueList = new ArrayList<>();
                                        for (ColumnValue columnValue : columnConfig.getColumnValueList()) {
                                            Map<String, Object> columnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);
                                            columnValueList.add(columnValueMap);
                                        }
                                        Map<String, Object> oldColumnConfigMap = commandStackManager.parseForShareColumnConfig(gson, oldColumnConfig, oldColumnValueList);
                                        Map<String, Object> columnConfigMap = commandStackManager.parseForShareColumnConfig(gson, columnConfig, columnValueList);

                                        if (!columnConfigsEquals(oldColumnConfigMap, columnConfigMap)) {
                                            ((GroupDetailsFragment) mFragment).addCommand(1, oldColumnConfigMap, columnConfigMap, columnConfig.getId().toString());
                                        }
                                    }
                                    break;
                                // Delete: reload and record command 2 with the deleted column's
                                // id.
                                case ColumnConfigDlgFragment.OPERATION_DELETE:
                                    refreshColumnConfigsAndRestorePosition();
                                    ((GroupDetailsFragment) mFragment).addCommand(2, null, null, columnConfig.getId().toString());
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // No operation extra: reload. Then command 1 is recorded when a
                            // non-null original is returned and its map differs, or command 0 when
                            // the original key is present with a null value.
                            refreshColumnConfigsAndRestorePosition();
                            if (data.getExtras().containsKey("ColumnConfigOriginal")) {
                                ColumnConfig oldColumnConfig = (ColumnConfig) data.getExtras().get("ColumnConfigOriginal");
                                if (oldColumnConfig != null) {
                                    Map<String, Object> oldColumnConfigMap = commandStackManager.parseForShareColumnConfig(gson, oldColumnConfig, null);
                                    Map<String, Object> columnConfigMap = commandStackManager.parseForShareColumnConfig(gson, columnConfig, null);
                                    if (!oldColumnConfigMap.equals(columnConfigMap)) {
                                        ((GroupDetailsFragment) mFragment).addCommand(1, oldColumnConfigMap, columnConfigMap, columnConfig.getId().toString());
                                    }
                                } else {
                                    ((GroupDetailsFragment) mFragment).addCommand(0, null, null, columnConfig.getId().toString());
                                }
                            }
                        }

                        if (!Constants.DEVELOPMENT_MODE) {
                            msg = "COLUMN_CONFIG_DIALOG_FRAGMENT";
                            FirebaseCrashlytics.getInstance().log(msg);
                        }
                    }

                    // Reported handled on OK even without a ColumnConfig extra. A non-OK result
                    // clears the highlight and reports unhandled.
                    handled = true;
                } else {
                    deselectAllStudentGroupRow();
                    handled = false;
                }

                break;
            // Code 20: existing-student dialog. An edited Student refreshes only its visible row,
            // refreshAll reloads students and columns, and a deletion records command 9.
            case 20:
                if (resultCode == Activity.RESULT_OK) {
                    mGroup.resetStudentGroupList();

                    if (data.getExtras().containsKey("Student")) {
                        if (!Constants.DEVELOPMENT_MODE) {
                            msg = "UPDATE_STUDENT_DIALOG_FRAGMENT";
                            FirebaseCrashlytics.getInstance().log(msg);
                        }

                        Student student = (Student) data.getExtras().getSerializable("Student");

                        if (student != null) {
                            // The cached filtered StudentGroup and its Student are refreshed from
                            // the database before the row is redrawn.
                            refreshFilteredStudentGroup(student);
                            StudentGroup studentGroup = student.getStudentGroupByGroup(mGroup);
                            updateStudentView(studentGroup);
                        }
                    }

                    if (data.getExtras().containsKey("refreshAll")) {
                        if (data.getExtras().getBoolean("refreshAll")) {
                            if (!Constants.DEVELOPMENT_MODE) {
                                msg = "DELETE_STUDENT_DIALOG_FRAGMENT";
                                FirebaseCrashlytics.getInstance().log(msg);
                            }

                            refreshStudentsAndReloadColumnConfigs();
                        }
                    }

                    if (data.getExtras().containsKey("DeletedStudentGroup")) {
                        StudentGroup studentGroup = (StudentGroup) data.getExtras().getSerializable("DeletedStudentGroup");
                        ((GroupDetailsFragment) mFragment).addCommand(9, null, null, studentGroup.getId().toString());
                    }

                    handled = true;
                } else {
                    handled = false;
                }

                deselectAllStudentGroupRow();

                break;
            // Code 21: import chooser. The extras pick a follow-up dialog: quickImport opens 117,
            // excelImport opens 118 and groupPicture opens 119. Without any of them, the students
            // were imported directly, so the external-source markers and the grid are reloaded.
            case 21:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras() != null && data.getExtras().containsKey("quickImport")) {
                        StudentImportQuickDlgFragment studentImportQuickDlgFragment = StudentImportQuickDlgFragment.newInstance(mGroup);
                        studentImportQuickDlgFragment.setTargetFragment(mFragment, 117);
                        studentImportQuickDlgFragment.show(mFragment.getFragmentManager(), "studentQuickImportQuickDlgFragment");
                    } else if (data.getExtras() != null && data.getExtras().containsKey("excelImport")) {
                        StudentImportExcelDlgFragment studentImportExcelDlgFragment = StudentImportExcelDlgFragment.newInstance(mGroup);
                        studentImportExcelDlgFragment.setTargetFragment(mFragment, 118);
                        studentImportExcelDlgFragment.show(mFragment.getFragmentManager(), "studentExcelImportDlgFragment");
                    } else if (data.getExtras() != null && data.getExtras().containsKey("groupPicture")) {
                        PictureImportGroupPictureDlgFragment pictureImportGroupPictureDlgFragment = PictureImportGroupPictureDlgFragment.newInstance(mGroup);
                        pictureImportGroupPictureDlgFragment.setTargetFragment(mFragment, 119);
                        pictureImportGroupPictureDlgFragment.show(mFragment.getFragmentManager(), "studentGroupPictureImportDlgFragment");
                    } else {
                        mGroup.resetStudentGroupList();

                        if (!Constants.DEVELOPMENT_MODE) {
                            msg = "STUDENT_IMPORT_DIALOG_FRAGMENT";
                            FirebaseCrashlytics.getInstance().log(msg);
                        }

                        updateExternalSourceViews();
                        refreshStudentsAndReloadColumnConfigs();
                    }

                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Code 25: formula generator. It needs OK and a ColumnConfig extra, otherwise it is
            // unhandled; the highlight is cleared in both outcomes.
            case 25:
                if (!Constants.DEVELOPMENT_MODE) {
                    msg = "FORMULA_GENERATOR_DIALOG_FRAGMENT";
                    FirebaseCrashlytics.getInstance().log(msg);
                }

                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("ColumnConfig")) {
                    handled = true;

                    ColumnConfig columnConfig = (ColumnConfig) data.getExtras().get("ColumnConfig");
                    // The returned column is refreshed from the database before its formula is
                    // compared.
                    columnConfig.refresh();

                    // With refresh set, a changed formula is recorded as command 1. The grid
                    // reloads when other columns depend on this one; otherwise only this column is
                    // redrawn.
                    if (data.getExtras().containsKey("refresh")) {
                        if (data.getExtras().getBoolean("refresh")) {
                            if (data.getExtras().containsKey("ColumnConfigOriginal")) {
                                ColumnConfig columnConfigOriginal = (ColumnConfig) data.getExtras().getSerializable("ColumnConfigOriginal");
                                // A null-safe formula comparison: two null formulas count as
                                // equal.
                                boolean isEquals = columnConfigOriginal.getFormula() == null ? columnConfig.getFormula() == null : columnConfigOriginal.getFormula().equals(columnConfig.getFormula());

                                if (!isEquals) {
                                    Map<String, Object> oldColumnConfigMap = commandStackManager.parseForShareColumnConfig(gson, columnConfigOriginal, null);
                                    Map<String, Object> columnConfigMap = commandStackManager.parseForShareColumnConfig(gson, columnConfig, null);
                                    ((GroupDetailsFragment) mFragment).addCommand(1, oldColumnConfigMap, columnConfigMap, columnConfig.getId().toString());
                                }
                            }

                            if (columnConfig.getDependentColumnConfigListWithSmartSort().size() > 0) {
                                refreshColumnConfigsAndRestorePosition();
                            } else {
                                updateColumn(columnConfig);
                            }
                        }
                    }

                    // A per-student formula change arrives as oldFormula, newFormula and
                    // ColumnValue, and is recorded as command 7 only when the two formulas differ.
                    if (data.getExtras().containsKey("oldFormula") && data.getExtras().containsKey("newFormula") && data.getExtras().containsKey("ColumnValue")) {
                        ColumnValue columnValue = (ColumnValue) data.getExtras().getSerializable("ColumnValue");
                        String oldFormula = data.getExtras().getString("oldFormula");
                        String newFormula = data.getExtras().getString("newFormula");

                        if (!Objects.equals(oldFormula, newFormula)) {
                            Map<String, Object> oldColumnValueFormulaMap = commandStackManager.parseForShareColumnValueFormula(gson, columnValue, oldFormula);
                            Map<String, Object> columnValueFormulaMap = commandStackManager.parseForShareColumnValueFormula(gson, columnValue, newFormula);
                            ((GroupDetailsFragment) mFragment).addCommand(7, oldColumnValueFormulaMap, columnValueFormulaMap, columnValue.getId().toString());
                        }
                    }
                } else {
                    handled = false;
                }

                deselectAllStudentGroupRow();

                break;
            // Code 26: single mark edit from the picker, open-entry, icon, positive/negative or
            // rubric dialog.
            case 26:
                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("ColumnValue")) {
                    ColumnValue columnValue = (ColumnValue) data.getExtras().get("ColumnValue");
                    // The clone is taken before any change and is the baseline for the
                    // pending-notification check at the end.
                    ColumnValue originalColumnValue = columnValue.clone();
                    // The edited row's highlight is removed before the value changes.
                    deselectStudentGroupRow(columnValue);
                    // At most two decimals, rounded half up, with no trailing zeros: 7.125 becomes
                    // "7.13", 8.50 becomes "8.5" and 7.0 becomes "7".
                    DecimalFormat decimalFormat = new DecimalFormat("0.##");
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

                    // Mark-type columns. Each branch writes the new value, saves it, forces
                    // recalculation of this value and its dependent columns, moves to the next
                    // student when asked, and redraws the cell.
                    if (columnValue.getColumnConfig().isMarkTypeColumn()) {
                        // The snapshot is taken before the switch, so the comparison at the end
                        // sees the value as it was before this edit.
                        Map<String, Object> oldColumnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);

                        switch (columnValue.getColumnConfig().getMarkType().getType()) {
                            // Numeric and picker types take the chosen MarkTypeValue, and a null
                            // MarkTypeValue clears both number and text.
                            case MarkType.MARK_TYPE_NUMERIC_TYPE:
                            case MarkType.MARK_TYPE_PICKER_TYPE:
                                if (data.getExtras() != null && data.getExtras().containsKey("MarkTypeValue")) {
                                    MarkTypeValue markTypeValue = (MarkTypeValue) data.getExtras().get("MarkTypeValue");
                                    columnValue.setIconNameValue(null);
                                    columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                    columnValue.setTextValue(markTypeValue != null ? markTypeValue.getName() : null);
                                    columnValue.update();
                                    columnValue.updateForcingRecalculation();
                                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                    // The next student's editor opens before this cell is redrawn;
                                    // both use the value saved just above.
                                    jumpToNextStudent(data, columnValue);
                                    gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                }
                                break;
                            // Open text keeps the typed text as is, and also stores a number when
                            // the text parses after a comma is replaced by a dot. "7,5" stores
                            // 7.5, while "Good" or an empty string stores null.
                            case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                                if (data.getExtras() != null && data.getExtras().containsKey("value")) {
                                    String value = data.getExtras().getString("value");
                                    columnValue.setIconNameValue(null);
                                    columnValue.setTextValue(value);
                                    Double numericValue;
                                    if (value != null) {
                                        try {
                                            if (!value.isEmpty()) {
                                                numericValue = Double.parseDouble(value.replace(",", "."));
                                            } else {
                                                numericValue = null;
                                            }
                                        } catch (NumberFormatException e) {
                                            numericValue = null;
                                        }
                                    } else {
                                        numericValue = null;
                                    }
                                    columnValue.setNumericValue(numericValue);
                                    columnValue.update();
                                    columnValue.updateForcingRecalculation();
                                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                    jumpToNextStudent(data, columnValue);
                                    gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                }
                                break;
                            // Icon type. On attendance tabs the chosen MarkTypeValue supplies
                            // number, text and icon. Elsewhere, IconIndex selects an icon from the
                            // mark type's icon array, and the value with that icon supplies number
                            // and icon while text is cleared. A null index clears both.
                            case MarkType.MARK_TYPE_ICON_TYPE:
                                if (columnValue.getColumnConfig().getTab().isAssistance()) {
                                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("MarkTypeValue")) {
                                        MarkTypeValue markTypeValue = (MarkTypeValue) data.getExtras().get("MarkTypeValue");
                                        columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                        columnValue.setTextValue(markTypeValue != null ? markTypeValue.getName() : null);
                                        columnValue.setIconNameValue(markTypeValue != null ? markTypeValue.getIconImage() : null);
                                        columnValue.update();
                                        columnValue.updateForcingRecalculation();
                                        columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                        jumpToNextStudent(data, columnValue);
                                        gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                    }
                                } else if (data.getExtras() != null && data.getExtras().containsKey("IconIndex")) {
                                    Integer iconIndex = (Integer) data.getExtras().get("IconIndex");
                                    if (iconIndex != null) {
                                        // The index points into getMarkTypeValueIcons, and the
                                        // matching MarkTypeValue is then looked up by that icon
                                        // name.
                                        String[] markTypeValueIcons = columnValue.getColumnConfig().getMarkType().getMarkTypeValueIcons();
                                        MarkTypeValue markTypeValue = MarkTypeValue.getMarkTypeValueByIconImageFromIterable(columnValue.getColumnConfig().getMarkType().getMarkTypeValueList(), markTypeValueIcons[iconIndex.intValue()]);
                                        columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                        columnValue.setIconNameValue(markTypeValue != null ? markTypeValue.getIconImage() : null);
                                    } else {
                                        columnValue.setNumericValue(null);
                                        columnValue.setIconNameValue(null);
                                    }
                                    columnValue.setTextValue(null);
                                    columnValue.update();
                                    columnValue.updateForcingRecalculation();
                                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                    jumpToNextStudent(data, columnValue);
                                    gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                }
                                break;
                            // Open number: the "nothing" extra means an empty mark. Otherwise the
                            // double is stored, and its text uses the two-decimal format.
                            case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                                if (data.getExtras() != null && data.getExtras().containsKey("numericValue")) {
                                    Double numericValue;
                                    if (data.getExtras().containsKey("nothing")) {
                                        numericValue = null;
                                    } else {
                                        numericValue = data.getExtras().getDouble("numericValue");
                                    }
                                    columnValue.setIconNameValue(null);
                                    columnValue.setNumericValue(numericValue);
                                    columnValue.setTextValue(numericValue != null ? decimalFormat.format(numericValue) : null);
                                    columnValue.update();
                                    columnValue.updateForcingRecalculation();
                                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                    jumpToNextStudent(data, columnValue);
                                    gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                }
                                break;
                            // Positive/negative: the serialized Double under "value" is stored,
                            // and null clears the mark.
                            case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
                                if (data.getExtras() != null && data.getExtras().containsKey("value")) {
                                    Double numericValue = (Double) data.getExtras().getSerializable("value");
                                    columnValue.setIconNameValue(null);
                                    columnValue.setNumericValue(numericValue);
                                    columnValue.setTextValue(numericValue != null ? decimalFormat.format(numericValue) : null);
                                    columnValue.update();
                                    columnValue.updateForcingRecalculation();
                                    columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                    jumpToNextStudent(data, columnValue);
                                    gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                }
                                break;
                            default:
                                break;
                        }

                        // The old and new snapshots are compared only on text_value and
                        // numeric_value, and command 3 is recorded when either changed.
                        Map<String, Object> columnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);
                        String oldTextValue = (String) oldColumnValueMap.get("text_value");
                        String textValue = (String) columnValueMap.get("text_value");
                        Double oldNumericValue = (Double) oldColumnValueMap.get("numeric_value");
                        Double numericValue = (Double) columnValueMap.get("numeric_value");
                        boolean textEquals = Objects.equals(oldTextValue, textValue);
                        boolean numericEquals = Objects.equals(oldNumericValue, numericValue);
                        if (!textEquals || !numericEquals) {
                            ((GroupDetailsFragment) mFragment).addCommand(3, oldColumnValueMap, columnValueMap, columnValue.getId().toString());
                        }
                    } else if (columnValue.getColumnConfig().isRubricColumn()) {
                        // Rubric columns: the returned old value and old rubric values become both
                        // the notification baseline and the undo snapshot.
                        if (data.getExtras() != null && data.getExtras().containsKey("OldColumnValue") && data.getExtras().containsKey("OldRubricValues")) {
                            // Marks are reset on the returned old value so its snapshot reads the
                            // rubric values passed in, not loaded ones.
                            originalColumnValue = (ColumnValue) data.getExtras().getSerializable("OldColumnValue");
                            List oldRubricValueList = (List) data.getExtras().getSerializable("OldRubricValues");
                            originalColumnValue.resetRubricMarkList();
                            List<RubricValue> rubricValueList = new ArrayList<>();
                            for (RubricMark rubricMark : columnValue.getRubricMarkList()) {
                                rubricValueList.add(rubricMark.getRubricValue());
                            }
                            Map<String, Object> oldColumnValueMap = commandStackManager.parseForShareColumnValueRubric(gson, originalColumnValue, oldRubricValueList);
                            Map<String, Object> columnValueMap = commandStackManager.parseForShareColumnValueRubric(gson, columnValue, rubricValueList);
                            String oldTextValue = (String) oldColumnValueMap.get("text_value");
                            String textValue = (String) columnValueMap.get("text_value");
                            Double oldNumericValue = (Double) oldColumnValueMap.get("numeric_value");
                            Double numericValue = (Double) columnValueMap.get("numeric_value");
                            boolean textEquals = oldTextValue == null ? textValue == null : oldTextValue.equals(textValue);
                            boolean numericEquals = oldNumericValue == null ? numericValue == null : oldNumericValue.equals(numericValue);
                            // Command 3 is also recorded when only the list of chosen rubric
                            // values changed.
                            boolean rubricValuesEquals = rubricValueList.equals(oldRubricValueList);
                            if (!textEquals || !numericEquals || !rubricValuesEquals) {
                                ((GroupDetailsFragment) mFragment).addCommand(3, oldColumnValueMap, columnValueMap, columnValue.getId().toString());
                            }
                        }
                        // Recalculation, jump and redraw run even when the old-value extras are
                        // missing.
                        columnValue.updateForcingRecalculation();
                        columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                        jumpToNextStudent(data, columnValue);
                        gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                    } else if (columnValue.isCalculated() && data.getExtras() != null && data.getExtras().containsKey("numericValue")) {
                        // Calculated value typed over by hand. The "nothing" extra means clearing
                        // the override; otherwise the typed number is the new value.
                        Double newValue;
                        if (data.getExtras().containsKey("nothing")) {
                            newValue = null;
                        } else {
                            newValue = data.getExtras().getDouble("numericValue");
                        }
                        Map<String, Object> oldColumnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);

                        // Keep the calculated value as the old value when it is overwritten
                        if (!columnValue.isOverwrite() && newValue != null) {
                            // First override: the current result is kept as the old value before
                            // the typed one replaces it. A missing text is rebuilt from the
                            // number, and a fully empty result is kept as 0 and "0".
                            String textValue = columnValue.getTextValue();
                            Double numericValue = columnValue.getNumericValue();
                            if (!newValue.equals(numericValue)) {
                                if (numericValue != null && textValue == null) {
                                    textValue = decimalFormat.format(numericValue);
                                } else if (numericValue == null && textValue == null) {
                                    numericValue = 0.0;
                                    textValue = "0";
                                }
                                columnValue.setIconNameValue(null);
                                columnValue.setNumericOldValue(numericValue);
                                columnValue.setTextOldValue(textValue);
                                // Attendance percentage columns store the typed percent as a
                                // fraction: typing 85 saves 0.85 with the text "85 %".
                                if (columnValue.isCalculatedAttendancePercentColumn()) {
                                    columnValue.setNumericValue(newValue / 100.0);
                                    columnValue.setTextValue(decimalFormat.format(newValue) + " %");
                                } else {
                                    columnValue.setNumericValue(newValue);
                                    columnValue.setTextValue(decimalFormat.format(newValue));
                                }
                            }
                        }

                        boolean restoredOriginalValue = false;
                        // Clearing an override puts the kept old value back and empties the old
                        // fields.
                        if (columnValue.isOverwrite() || newValue != null) {
                            if (columnValue.isOverwrite() && newValue == null) {
                                columnValue.setNumericValue(columnValue.getNumericOldValue());
                                columnValue.setTextValue(columnValue.getTextOldValue());
                                columnValue.setNumericOldValue(null);
                                columnValue.setTextOldValue(null);
                            } else {
                                // Typing exactly the value that was kept as old empties the old
                                // fields and sets restoredOriginalValue, which suppresses the undo
                                // command. Any other typed value replaces the current one, with
                                // the same percentage scaling.
                                Double originalNumericOldValue = (Double) oldColumnValueMap.get("numeric_old_value");
                                if (newValue != null && newValue.equals(originalNumericOldValue)) {
                                    columnValue.setNumericOldValue(null);
                                    columnValue.setTextOldValue(null);
                                    restoredOriginalValue = true;
                                } else if (columnValue.isCalculatedAttendancePercentColumn()) {
                                    columnValue.setNumericValue(newValue != null ? Double.valueOf(newValue.doubleValue() / 100.0) : null);
                                    columnValue.setTextValue(newValue != null ? decimalFormat.format(newValue) + " %" : null);
                                } else {
                                    columnValue.setNumericValue(newValue);
                                    columnValue.setTextValue(newValue != null ? decimalFormat.format(newValue) : null);
                                }
                            }
                        }

                        // Command 6 compares the value and the kept old value field by field. The
                        // value is saved and its dependents recalculated in every case.
                        Map<String, Object> columnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);
                        String oldTextValue = (String) oldColumnValueMap.get("text_value");
                        String textValue = (String) columnValueMap.get("text_value");
                        Double oldNumericValue = (Double) oldColumnValueMap.get("numeric_value");
                        Double numericValue = (Double) columnValueMap.get("numeric_value");
                        String oldTextOldValue = (String) oldColumnValueMap.get("text_old_value");
                        String textOldValue = (String) columnValueMap.get("text_old_value");
                        Double oldNumericOldValue = (Double) oldColumnValueMap.get("numeric_old_value");
                        Double numericOldValue = (Double) columnValueMap.get("numeric_old_value");
                        boolean textEquals = oldTextValue == null ? textValue == null : oldTextValue.equals(textValue);
                        boolean numericEquals = oldNumericValue == null ? numericValue == null : oldNumericValue.equals(numericValue);
                        boolean textOldEquals = oldTextOldValue == null ? textOldValue == null : oldTextOldValue.equals(textOldValue);
                        boolean numericOldEquals = oldNumericOldValue == null ? numericOldValue == null : oldNumericOldValue.equals(numericOldValue);
                        if ((!textEquals || !numericEquals || !textOldEquals || !numericOldEquals) && !restoredOriginalValue) {
                            ((GroupDetailsFragment) mFragment).addCommand(6, oldColumnValueMap, columnValueMap, columnValue.getId().toString());
                        }
                        columnValue.update();
                        columnValue.updateForcingRecalculation();
                        columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                        gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                    }

                    // Pending notifications compare the saved value with the clone taken before
                    // the edit.
                    new PendingEdvoiceNotificationService(mContext).handleSaveColumnValueNotification(columnValue, originalColumnValue);
                } else if (data.getExtras().containsKey("ColumnValue")) {
                    if (mFragment.getActivity() != null && mFragment.getActivity().getCurrentFocus() != null) {
                        mFragment.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }

                    ColumnValue columnValue = (ColumnValue) data.getExtras().get("ColumnValue");

                    if (columnValue != null) {
                        deselectStudentGroupRow(columnValue);
                    }
                }

                handled = true;

                break;
            // Code 27: contextual dialogs. A true refreshAll leaves the result unhandled.
            case 27:
                if (data.getExtras().containsKey("refreshAll") && data.getExtras().getBoolean("refreshAll")) {
                    handled = false;
                } else {
                    if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("ColumnConfig")) {
                        ColumnConfig columnConfig = (ColumnConfig) data.getExtras().get("ColumnConfig");

                        if (columnConfig != null) {
                            if (mTab != null) {
                                mTab.resetColumnConfigList();

                                // A returned column is recorded as command 0 unless it is a
                                // category that already has children. The event is logged as a
                                // paste, and the grid reloads keeping its scroll position.
                                if (!columnConfig.isCategoryColumn() || columnConfig.getColumnConfigList().size() <= 0) {
                                    ((GroupDetailsFragment) mFragment).addCommand(0, null, null, columnConfig.getId().toString());
                                }
                            }

                            if (!Constants.DEVELOPMENT_MODE) {
                                msg = "CONTEXTUAL_MENU_PASTE";
                                FirebaseCrashlytics.getInstance().log(msg);
                            }

                            refreshColumnConfigsAndRestorePosition();
                        }
                    }

                    handled = true;
                }
                break;
            // Code 28: sort dialog. Sorted students reload students and columns, and sorted
            // columns reload columns keeping scroll. Anything else is unhandled.
            case 28:
                handled = false;

                if (data != null && data.getExtras() != null) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        msg = "SORT_DIALOG_FRAGMENT";
                        FirebaseCrashlytics.getInstance().log(msg);
                    }

                    if (data.getExtras().containsKey("StudentsSorted") && data.getExtras().getBoolean("StudentsSorted")) {
                        mGroup.resetStudentGroupList();
                        refreshStudentsAndReloadColumnConfigs();
                        handled = true;
                    } else if (data.getExtras().containsKey("ColumnsSorted") && data.getExtras().getBoolean("ColumnsSorted")) {
                        refreshColumnConfigsAndRestorePosition();
                        handled = true;
                    }
                }

                break;
            // Code 29: accessory icon on a value. A non-null IconIndex sets IconName, and a null
            // one clears it.
            case 29:
                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("ColumnValue")) {
                    handled = true;

                    ColumnValue columnValue = (ColumnValue) data.getExtras().get("ColumnValue");

                    if (data.getExtras() != null && data.getExtras().containsKey("IconIndex")) {
                        Integer iconIndex = (Integer) data.getExtras().get("IconIndex");
                        String iconName = (String) data.getExtras().get("IconName");

                        Map<String, Object> oldColumnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);

                        if (iconIndex != null) columnValue.setAccessoryIconName(iconName);
                        else columnValue.setAccessoryIconName(null);

                        Map<String, Object> columnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);

                        // A null-safe comparison of accessory_icon_name between the snapshots.
                        // When it changed, command 4 is recorded before the value is saved through
                        // its DAO and redrawn without recalculation.
                        if (oldColumnValueMap.get("accessory_icon_name") == null ? columnValueMap.get("accessory_icon_name") != null : !oldColumnValueMap.get("accessory_icon_name").equals(columnValueMap.get("accessory_icon_name"))) {
                            ((GroupDetailsFragment) mFragment).addCommand(4, oldColumnValueMap, columnValueMap, columnValue.getId().toString());
                        }

                        ((AppCommons) mContext.getApplicationContext()).getDaoSession().getColumnValueDao().update(columnValue);
                        gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, false, false, mFilteredStudentGroupList, mGroupRowHeight);
                    }
                } else {
                    handled = false;
                }

                deselectAllStudentGroupRow();

                break;
            // Code 30: comment on a value. The keyboard is hidden first, since the comment dialog
            // takes text input.
            case 30:
                hideKeyboard();

                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("ColumnValue")) {
                    handled = true;

                    ColumnValue columnValue = (ColumnValue) data.getExtras().get("ColumnValue");

                    if (data.getExtras() != null && data.getExtras().containsKey("value")) {
                        String value = data.getExtras().getString("value");
                        Map<String, Object> oldColumnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);
                        columnValue.setComment(value);
                        Map<String, Object> newColumnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue);

                        // Command 5 is recorded only when the comment text changed. The value is
                        // then saved directly and redrawn.
                        if (oldColumnValueMap.get("comment") == null ? newColumnValueMap.get("comment") != null : !oldColumnValueMap.get("comment").equals(newColumnValueMap.get("comment"))) {
                            ((GroupDetailsFragment) mFragment).addCommand(5, oldColumnValueMap, newColumnValueMap, columnValue.getId().toString());
                        }

                        ((AppCommons) mContext.getApplicationContext()).getDaoSession().getColumnValueDao().update(columnValue);
                        gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, false, false, mFilteredStudentGroupList, mGroupRowHeight);
                    }
                } else {
                    handled = false;
                }

                deselectAllStudentGroupRow();

                break;
            // Code 57: random student picker. The chosen StudentGroup is framed and scrolled into
            // view by onRefreshStudentsWithRandom.
            case 57:
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("StudentGroup")) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        msg = "RANDOM_STUDENT";
                        FirebaseCrashlytics.getInstance().log(msg);
                    }

                    onRefreshStudentsWithRandom((StudentGroup) data.getExtras().getSerializable("StudentGroup"));
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Code 62: function-formula editor. OK with a formula starts saveFxFormula on either
            // the column or a single value. A cancel reloads the grid and still records a column
            // change the dialog reports.
            case 62:
                if (resultCode == Activity.RESULT_OK) {
                    handled = true;

                    // OK without functionFormula is reported unhandled.
                    if (data == null || data.getExtras() == null || !data.getExtras().containsKey("functionFormula")) {
                        handled = false;
                    } else {
                        String functionFormula = data.getExtras().getString("functionFormula");
                        ColumnConfig columnConfig = (ColumnConfig) data.getExtras().getSerializable("columnConfig");
                        ColumnValue columnValue = (ColumnValue) data.getExtras().getSerializable("columnValue");

                        // Column formula. When both snapshots are returned, a null old config
                        // means the column is new (command 0); otherwise command 1 is recorded
                        // when the maps, including column values, differ.
                        if (columnConfig != null) {
                            if (functionFormula != null) {
                                saveFxFormula(columnConfig, null, functionFormula);

                                if (data.getExtras().containsKey("OldColumnValues") && data.getExtras().containsKey("OldColumnConfig")) {
                                    ColumnConfig oldColumnConfig = (ColumnConfig) data.getExtras().get("OldColumnConfig");

                                    if (oldColumnConfig == null) {
                                        ((GroupDetailsFragment) mFragment).addCommand(0, null, null, columnConfig.getId().toString());
                                    } else {
                                        List oldColumnValueList = (List) data.getExtras().getSerializable("OldColumnValues");
                                        List<Map> columnValueList = new ArrayList<>();
                                        for (ColumnValue columnValue2 : columnConfig.getColumnValueList()) {
                                            Map<String, Object> columnValueMap = commandStackManager.parseForShareColumnValue(gson, columnValue2);
                                            columnValueList.add(columnValueMap);
                                        }
                                        Map<String, Object> oldColumnConfigMap = commandStackManager.parseForShareColumnConfig(gson, oldColumnConfig, oldColumnValueList);
                                        Map<String, Object> columnConfigMap = commandStackManager.parseForShareColumnConfig(gson, columnConfig, columnValueList);

                                        if (!oldColumnConfigMap.equals(columnConfigMap)) {
                                            ((GroupDetailsFragment) mFragment).addCommand(1, oldColumnConfigMap, columnConfigMap, columnConfig.getId().toString());
                                        }
                                    }
                                }
                            }
                        } else {
                            // Per-value formula: the old formula comes from the value's
                            // ColumnValueExt record, and it is null when that record is missing.
                            if (columnValue != null) {
                                if (functionFormula != null) {
                                    String oldFormula;

                                    if (columnValue.getColumnValueExt() == null) {
                                        oldFormula = null;
                                    } else if (columnValue.getColumnValueExt() == null) {
                                        oldFormula = null;
                                    } else {
                                        oldFormula = columnValue.getColumnValueExt().getFormula();
                                    }

                                    Map<String, Object> oldColumnValueMap = null;
                                    Map<String, Object> columnValueMap = null;

                                    // With no old formula, the change is recorded from null to the
                                    // new formula.
                                    if (oldFormula == null) {
                                        oldColumnValueMap = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager().parseForShareColumnValueFormula(gson, columnValue, null);
                                        columnValueMap = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager().parseForShareColumnValueFormula(gson, columnValue, functionFormula);
                                    } else {
                                        boolean deleteOverwrite;

                                        // deleteOverwrite defaults to false when the extra is
                                        // absent. When true, the change is recorded from the old
                                        // formula to null.
                                        if (data.getExtras() != null && data.getExtras().containsKey("deleteOverwrite")) {
                                            deleteOverwrite = data.getExtras().getBoolean("deleteOverwrite");
                                        } else {
                                            deleteOverwrite = false;
                                        }

                                        if (deleteOverwrite) {
                                            oldColumnValueMap = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager().parseForShareColumnValueFormula(gson, columnValue, oldFormula);
                                            columnValueMap = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager().parseForShareColumnValueFormula(gson, columnValue, null);
                                        } else {
                                            // Otherwise only a changed formula is recorded, and an
                                            // unchanged one leaves both maps null.
                                            if (!oldFormula.equals(functionFormula)) {
                                                oldColumnValueMap = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager().parseForShareColumnValueFormula(gson, columnValue, oldFormula);
                                                columnValueMap = ((AppCommons) mContext.getApplicationContext()).getCommandStackManager().parseForShareColumnValueFormula(gson, columnValue, functionFormula);
                                            }
                                        }
                                    }

                                    // Command 7 is added only when both snapshots were built.
                                    if (oldColumnValueMap != null && columnValueMap != null) {
                                        ((GroupDetailsFragment) mFragment).addCommand(7, oldColumnValueMap, columnValueMap, columnValue.getId().toString());
                                    }

                                    // The save starts after the snapshots were taken from the
                                    // unchanged record.
                                    saveFxFormula(null, columnValue, functionFormula);
                                }
                            }
                        }
                    }
                } else {
                    // Cancel path. Results other than OK and cancel report unhandled.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        refreshColumnConfigsAndRestorePosition();

                        // The dialog may already have saved the column before the cancel; the
                        // change is recorded as command 1 when the maps differ, or as command 0
                        // when no original exists.
                        if (data != null && data.getExtras() != null && data.getExtras().containsKey("ColumnConfigOriginal") && data.getExtras().containsKey("ColumnConfig")) {
                            ColumnConfig columnConfig = (ColumnConfig) data.getExtras().get("ColumnConfig");
                            ColumnConfig oldColumnConfig = (ColumnConfig) data.getExtras().get("ColumnConfigOriginal");

                            if (oldColumnConfig != null) {
                                Map<String, Object> oldColumnConfigMap = commandStackManager.parseForShareColumnConfig(gson, oldColumnConfig, null);
                                Map<String, Object> columnConfigMap = commandStackManager.parseForShareColumnConfig(gson, columnConfig, null);

                                if (!oldColumnConfigMap.equals(columnConfigMap)) {
                                    ((GroupDetailsFragment) mFragment).addCommand(1, oldColumnConfigMap, columnConfigMap, columnConfig.getId().toString());
                                }
                            } else {
                                ((GroupDetailsFragment) mFragment).addCommand(0, null, null, columnConfig.getId().toString());
                            }
                        }

                        handled = true;
                    } else {
                        handled = false;
                    }
                }

                deselectAllStudentGroupRow();

                break;
            // Code 64: student icon. A non-null IconIndex sets IconName, and null clears it. The
            // StudentGroup is saved, its visible copy refreshed, and its row redrawn.
            case 64: {
                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("StudentGroup")) {
                    handled = true;
                    StudentGroup studentGroup = (StudentGroup) data.getExtras().get("StudentGroup");

                    if (data.getExtras() != null && data.getExtras().containsKey("IconIndex")) {
                        Integer iconIndex = (Integer) data.getExtras().get("IconIndex");
                        String iconName = (String) data.getExtras().get("IconName");
                        if (iconIndex != null) studentGroup.setIconName(iconName);
                        else studentGroup.setIconName(null);
                        ((AppCommons) mContext.getApplicationContext()).getDaoSession().getStudentGroupDao().update(studentGroup);
                        refreshFilteredStudentGroup(studentGroup);
                        updateStudentView(studentGroup);
                    }
                } else {
                    handled = false;
                }

                deselectAllStudentGroupRow();
                break;
            }
            // Code 78: attendance filter changed. The filter icon is updated, and columns reload
            // with scrolling enabled, which on attendance tabs ends at the rightmost column.
            case 78:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("Tab")) {
                        Tab tab = (Tab) data.getExtras().get("Tab");

                        updateAttendanceFilterIcon();
                        refreshColumnConfigs();
                    }

                    handled = true;
                } else {
                    handled = false;
                }

                break;
            // Code 85: redraws a related value or, failing that, a related column, each loaded by
            // the id the dialog returned. It always reports handled.
            case 85:
                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("RelatedColumnValueId")) {
                    Long relatedColumnValueId = data.getExtras().getLong("RelatedColumnValueId");
                    ColumnValue columnValue = ColumnValue.getEntityById(mDaoSession, new ColumnValue(), relatedColumnValueId);
                    gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, false, false, mFilteredStudentGroupList, mGroupRowHeight);
                } else if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("RelatedColumnConfigId")) {
                    Long relatedColumnConfigId = data.getExtras().getLong("RelatedColumnConfigId");
                    updateColumn(ColumnConfig.getEntityById(mDaoSession, new ColumnConfig(), relatedColumnConfigId));
                }

                handled = true;

                deselectAllStudentGroupRow();

                break;
            // Codes 117 to 119 come from the import sub-dialogs opened in case 21. refreshStudents
            // set to true reloads students and columns.
            case 117:
            case 118:
            case 119: {
                if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("refreshStudents")) {
                    if (data.getExtras().getBoolean("refreshStudents")) {
                        refreshStudentsAndReloadColumnConfigs();
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Codes 136 and 137: standard/skill configuration. A returned column refreshes the
            // header, and a returned group refreshes the standard/skill columns.
            case 136:
            case 137:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras().containsKey("ColumnConfig") && (ColumnConfig) data.getExtras().get("ColumnConfig") != null) {
                        refreshHeader();
                    }

                    if (data != null && data.getExtras().containsKey("Group") && (Group) data.getExtras().get("Group") != null) {
                        refreshStandardsSkillsColumns();
                    }

                    // The tab's standard/skill configuration is recalculated on every OK, whatever
                    // was returned.
                    mTab.recalculateStandardSkillsConfig();
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Code 143: on OK, columns reload keeping scroll when a column came back.
            case 143:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras().containsKey("ColumnConfig")) {
                        refreshColumnConfigsAndRestorePosition();
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Codes 148 and 149 open the column editor for the column linked to a returned skill
            // or standard, unless such an editor is already showing. Its result comes back as code
            // 3.
            case 148:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("groupSkill")) {
                        GroupSkill gs = (GroupSkill) data.getSerializableExtra("groupSkill");
                        if (gs.getColumnConfig() != null && mFragment.getFragmentManager().findFragmentByTag("ColumnConfigDlgFragment") == null) {
                            DialogFragment columnConfigDlgFragment = ColumnConfigDlgFragment.newInstance(mTab, gs.getColumnConfig());
                            columnConfigDlgFragment.setShowsDialog(true);
                            columnConfigDlgFragment.setTargetFragment(mFragment, 3);
                            columnConfigDlgFragment.show(mFragment.getFragmentManager(), "ColumnConfigDlgFragment");
                        }
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case 149:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("groupStandard")) {
                        GroupStandard gs = (GroupStandard) data.getSerializableExtra("groupStandard");
                        if (gs.getColumnConfig() != null && mFragment.getFragmentManager().findFragmentByTag("ColumnConfigDlgFragment") == null) {
                            DialogFragment columnConfigDlgFragment = ColumnConfigDlgFragment.newInstance(mTab, gs.getColumnConfig());
                            columnConfigDlgFragment.setShowsDialog(true);
                            columnConfigDlgFragment.setTargetFragment(mFragment, 3);
                            columnConfigDlgFragment.show(mFragment.getFragmentManager(), "ColumnConfigDlgFragment");
                        }
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Code 220: applies one mark to every visible student of a column. Each affected value
            // gets an old snapshot, a clone for notifications, the same update as the single-edit
            // path, and a new snapshot. All the snapshots go into one command 12.
            case 220:
                if (data.getExtras().containsKey("ColumnConfig")) {
                    ColumnConfig columnConfig = (ColumnConfig) data.getExtras().getSerializable("ColumnConfig");

                    if (resultCode == Activity.RESULT_OK) {
                        List<ColumnValue> originalColumnValueList = new ArrayList<>();
                        List<ColumnValue> updatedColumnValueList = new ArrayList<>();
                        List<Map<String, Object>> oldColumnValueMapList = new ArrayList<>();
                        List<Map<String, Object>> newColumnValueMapList = new ArrayList<>();
                        Map<String, Object> oldColumnConfigMap = new HashMap<>();
                        Map<String, Object> columnConfigMap = new HashMap<>();
                        // Same two-decimal half-up format as in the single edit.
                        DecimalFormat decimalFormat = new DecimalFormat("0.##");
                        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

                        // Only values whose StudentGroup is in the filtered list are touched, and
                        // the filtered view is copied into a list before the loop.
                        if (columnConfig.isMarkTypeColumn()) {
                            // Apply the value to every visible student of the column
                            for (ColumnValue columnValue : new ArrayList<>(Collections2.filter(columnConfig.getColumnValueList(), new Predicate<ColumnValue>() {
                                @Override
                                public boolean apply(@Nullable ColumnValue value) {
                                    return mFilteredStudentGroupList.contains(value.getStudentGroup());
                                }
                            }))) {
                                oldColumnValueMapList.add(commandStackManager.parseForShareColumnValue(gson, columnValue));
                                originalColumnValueList.add(columnValue.clone());

                                switch (columnValue.getColumnConfig().getMarkType().getType()) {
                                    case MarkType.MARK_TYPE_NUMERIC_TYPE:
                                    case MarkType.MARK_TYPE_PICKER_TYPE:
                                        if (data.getExtras() != null && data.getExtras().containsKey("MarkTypeValue")) {
                                            MarkTypeValue markTypeValue = (MarkTypeValue) data.getExtras().get("MarkTypeValue");
                                            columnValue.setIconNameValue(null);
                                            columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                            columnValue.setTextValue(markTypeValue != null ? markTypeValue.getName() : null);
                                            columnValue.update();
                                            columnValue.updateForcingRecalculation();
                                            columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                            // jumpToNextStudent runs for each value here, exactly
                                            // as in single edits.
                                            jumpToNextStudent(data, columnValue);
                                            gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                        }
                                        break;
                                    case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                                        if (data.getExtras() != null && data.getExtras().containsKey("value")) {
                                            String value = data.getExtras().getString("value");
                                            columnValue.setIconNameValue(null);
                                            columnValue.setTextValue(value);
                                            Double numericValue;
                                            if (value != null) {
                                                try {
                                                    if (!value.isEmpty()) {
                                                        numericValue = Double.parseDouble(value.replace(",", "."));
                                                    } else {
                                                        numericValue = null;
                                                    }
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                    numericValue = null;
                                                }
                                            } else {
                                                numericValue = null;
                                            }
                                            columnValue.setNumericValue(numericValue);
                                            columnValue.update();
                                            columnValue.updateForcingRecalculation();
                                            columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                            jumpToNextStudent(data, columnValue);
                                            gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                        }
                                        break;
                                    case MarkType.MARK_TYPE_ICON_TYPE:
                                        if (columnValue.getColumnConfig().getTab().isAssistance()) {
                                            if (data.getExtras() != null && data.getExtras().containsKey("MarkTypeValue")) {
                                                MarkTypeValue markTypeValue = (MarkTypeValue) data.getExtras().get("MarkTypeValue");
                                                columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                                columnValue.setTextValue(markTypeValue != null ? markTypeValue.getName() : null);
                                                columnValue.setIconNameValue(markTypeValue != null ? markTypeValue.getIconImage() : null);
                                                columnValue.update();
                                                columnValue.updateForcingRecalculation();
                                                columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                                jumpToNextStudent(data, columnValue);
                                                gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                            }
                                        } else if (data.getExtras() != null && data.getExtras().containsKey("IconIndex")) {
                                            Integer iconIndex = (Integer) data.getExtras().get("IconIndex");
                                            if (iconIndex != null) {
                                                String[] markTypeValueIcons = columnValue.getColumnConfig().getMarkType().getMarkTypeValueIcons();
                                                MarkTypeValue markTypeValue = MarkTypeValue.getMarkTypeValueByIconImageFromIterable(columnValue.getColumnConfig().getMarkType().getMarkTypeValueList(), markTypeValueIcons[iconIndex.intValue()]);
                                                columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                                                columnValue.setIconNameValue(markTypeValue != null ? markTypeValue.getIconImage() : null);
                                            } else {
                                                columnValue.setNumericValue(null);
                                                columnValue.setIconNameValue(null);
                                            }
                                            columnValue.setTextValue(null);
                                            columnValue.update();
                                            columnValue.updateForcingRecalculation();
                                            columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                            jumpToNextStudent(data, columnValue);
                                            gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                        }
                                        break;
                                    case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                                        if (data.getExtras() != null && data.getExtras().containsKey("numericValue")) {
                                            Double numericValue;
                                            if (data.getExtras().containsKey("nothing")) {
                                                numericValue = null;
                                            } else {
                                                numericValue = data.getExtras().getDouble("numericValue");
                                            }
                                            columnValue.setIconNameValue(null);
                                            columnValue.setNumericValue(numericValue);
                                            columnValue.setTextValue(numericValue != null ? decimalFormat.format(numericValue) : null);
                                            columnValue.update();
                                            columnValue.updateForcingRecalculation();
                                            columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                            jumpToNextStudent(data, columnValue);
                                            gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                        }
                                        break;
                                    case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
                                        // Positive/negative here reads a Double under the
                                        // numericValue key.
                                        if (data.getExtras() != null && data.getExtras().containsKey("numericValue")) {
                                            Double numericValue = (Double) data.getExtras().getSerializable("numericValue");
                                            columnValue.setIconNameValue(null);
                                            columnValue.setNumericValue(numericValue);
                                            columnValue.setTextValue(numericValue != null ? decimalFormat.format(numericValue) : null);
                                            columnValue.update();
                                            columnValue.updateForcingRecalculation();
                                            columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                                            jumpToNextStudent(data, columnValue);
                                            gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList, columnValue, null, true, false, mFilteredStudentGroupList, mGroupRowHeight);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // The new snapshot and the updated value are appended in the same
                                // step as the old snapshot and the clone, so the four lists stay
                                // aligned.
                                newColumnValueMapList.add(commandStackManager.parseForShareColumnValue(gson, columnValue));
                                updatedColumnValueList.add(columnValue);
                            }
                            handled = true;
                        } else if (!columnConfig.isRubricColumn()) {
                            // Columns that are neither mark-typed nor rubric change nothing. Both
                            // maps then hold empty lists, so no command follows.
                            handled = false;
                        } else {
                            // Rubric bulk apply. For each visible value, the returned marks are
                            // cloned, pointed at that value and inserted; manageRubricMarks then
                            // computes the value's result and recalculates related columns.
                            if (data.getExtras() != null && data.getExtras().containsKey("RubricMarkList")) {
                                Rubric rubric = columnConfig.getRubric();
                                List<RubricMark> rubricMarkList = (List<RubricMark>) data.getExtras().getSerializable("RubricMarkList");
                                List<ColumnValue> filteredColumnValueList = new ArrayList<>(Collections2.filter(columnConfig.getColumnValueList(), new Predicate<ColumnValue>() {
                                    @Override
                                    public boolean apply(@Nullable ColumnValue value) {
                                        return mFilteredStudentGroupList.contains(value.getStudentGroup());
                                    }
                                }));
                                RubricMarkDao rubricMarkDao = mDaoSession.getRubricMarkDao();

                                for (ColumnValue columnValue : filteredColumnValueList) {
                                    List<RubricValue> oldRubricValueList = new ArrayList<>();
                                    List<RubricValue> newRubricValueList = new ArrayList<>();
                                    for (RubricMark rubricMark : columnValue.getRubricMarkList()) {
                                        oldRubricValueList.add(rubricMark.getRubricValue());
                                    }
                                    oldColumnValueMapList.add(commandStackManager.parseForShareColumnValueRubric(gson, columnValue, oldRubricValueList));
                                    originalColumnValueList.add(columnValue.clone());

                                    ArrayList<RubricMark> newRubricMarkList = new ArrayList<>();
                                    for (RubricMark rubricMark : rubricMarkList) {
                                        // Each value gets its own clones, so no RubricMark row is
                                        // shared between two values.
                                        RubricMark newRubricMark = rubricMark.clone();
                                        newRubricMark.setColumnValue(columnValue);
                                        rubricMarkDao.insert(newRubricMark);
                                        newRubricMarkList.add(newRubricMark);
                                    }
                                    manageRubricMarks(rubric, newRubricMarkList, columnValue);

                                    for (RubricMark rubricMark : columnValue.getRubricMarkList()) {
                                        newRubricValueList.add(rubricMark.getRubricValue());
                                    }
                                    newColumnValueMapList.add(commandStackManager.parseForShareColumnValueRubric(gson, columnValue, newRubricValueList));
                                    updatedColumnValueList.add(columnValue);
                                }
                                // The grid is rebuilt once after the loop instead of redrawing
                                // each cell.
                                refreshGridColumns();
                            }
                            handled = true;
                        }

                        // Both maps hold only column_values, so command 12 is recorded exactly
                        // when some value snapshot changed.
                        oldColumnConfigMap.put("column_values", oldColumnValueMapList);
                        columnConfigMap.put("column_values", newColumnValueMapList);
                        if (!oldColumnConfigMap.equals(columnConfigMap)) {
                            ((GroupDetailsFragment) mFragment).addCommand(12, oldColumnConfigMap, columnConfigMap, columnConfig.getId().toString());
                        }

                        // Clones and updated values were added in pairs, so index i refers to the
                        // same value in both lists.
                        for (int index = 0; index < originalColumnValueList.size(); index++) {
                            ColumnValue columnValue = updatedColumnValueList.get(index);
                            ColumnValue originalColumnValue = originalColumnValueList.get(index);
                            if (columnValue != null && originalColumnValue != null) {
                                new PendingEdvoiceNotificationService(mContext).handleSaveColumnValueNotification(columnValue, originalColumnValue);
                            }
                        }
                    } else {
                        handled = false;
                    }
                } else {
                    handled = false;
                }

                deselectAllStudentGroupRow();

                break;
            // Codes 241 and 242 open the associated-columns configuration for the returned skill
            // (mode 0, code 243) or standard (mode 1, code 244).
            case 241:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("groupSkill")) {
                        GroupSkill gs = (GroupSkill) data.getSerializableExtra("groupSkill");
                        DialogFragment stdAssQuestDlgFragment = StandardSkillAssociatedColumnsConfigDlgFragment.newInstance(0, gs, deselectColumnsRunnable);
                        stdAssQuestDlgFragment.setShowsDialog(true);
                        stdAssQuestDlgFragment.setTargetFragment(mFragment, 243);
                        stdAssQuestDlgFragment.show(mFragment.getFragmentManager(), "StandardSkillAssociatedColumnsConfigDlgFragment");
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case 242:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("groupStandard")) {
                        GroupStandard gs = (GroupStandard) data.getSerializableExtra("groupStandard");
                        DialogFragment stdAssQuestDlgFragment = StandardSkillAssociatedColumnsConfigDlgFragment.newInstance(1, gs, deselectColumnsRunnable);
                        stdAssQuestDlgFragment.setShowsDialog(true);
                        stdAssQuestDlgFragment.setTargetFragment(mFragment, 244);
                        stdAssQuestDlgFragment.show(mFragment.getFragmentManager(), "StandardSkillAssociatedColumnsConfigDlgFragment");
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Codes 243 and 244 refresh the standard/skill columns when the dialog reports
            // modified as true.
            case 243:
            case 244:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("modified") && data.getBooleanExtra("modified", false))
                        refreshStandardsSkillsColumns();
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
        }

        return handled;
    }

    /**
     * Refreshes the visible StudentGroup of a student, together with its Student, from the
     * database. A student filtered out of the grid is left alone.
     */
    private void refreshFilteredStudentGroup(final Student student) {
        final Optional<StudentGroup> studentGroup = Iterables.tryFind(mFilteredStudentGroupList, new Predicate<StudentGroup>() {

            @Override
            public boolean apply(StudentGroup sg) {
                return student.getId().equals(sg.getStudentId());
            }
        });
        if (studentGroup.isPresent()) {
            studentGroup.get().refresh();
            studentGroup.get().getStudent().refresh();
        }
    }

    /**
     * Same as above, but matched on the StudentGroup id.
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
     * Compares two column snapshots, ignoring column_values when both maps have it. Maps that
     * differ only in a column value compare equal, and maps that differ in title do not. If only
     * one map has column_values, plain equals decides.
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
     * Sets a value's result from rubric marks and saves the marks in one transaction. An empty
     * mark list clears number, text and icon instead.
     */
    private void manageRubricMarks(final Rubric rubric, final List<RubricMark> rubricMarkList, ColumnValue columnValue) {
        if (rubricMarkList.size() > 0) {
            // The rubric's raw result, which each result type rescales against
            // getRubricColumnsMaxValue.
            final Double rubricResult = rubric.getResult(rubricMarkList);
            Double calculatedValue = 0D;

            final DecimalFormat df = new DecimalFormat("0.##");
            final String formattedDoubleValue;
            switch (rubric.getResultType()) {
                // Result type 0 scales to the max numeric value: a result of 6 against a columns
                // max of 8, with max numeric 10, gives 7.5 and the text "7.5". A columns max of 0
                // gives 0.
                case 0:
                    // Als valor numèric sempre posarem el valor normalitzat entre 0 i maxNumericValue
                    if (rubric.getRubricColumnsMaxValue() > 0)
                        calculatedValue = (rubricResult * rubric.getMaxNumericValue()) / rubric.getRubricColumnsMaxValue();
                    else
                        calculatedValue = 0D;
                    formattedDoubleValue = df.format(calculatedValue);
                    break;
                // Type 1 is a percentage: 6 of 8 gives 75, shown as "75 %" and stored as 0.75.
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
                // Type 2 scales to getMaxValue when useMaxValue is on and a max exists, so 6 of 8
                // with max 20 gives 15; otherwise the raw result is kept.
                case 2:
                    if (rubric.useMaxValue() && rubric.getMaxValue() != null) {
                        if (rubric.getRubricColumnsMaxValue() > 0)
                            calculatedValue = (rubricResult * rubric.getMaxValue()) / rubric.getRubricColumnsMaxValue();
                        else
                            calculatedValue = 0D;
                    } else
                        calculatedValue = rubricResult;
                    formattedDoubleValue = df.format(calculatedValue);
                    break;
                // Other result types keep the numeric 0 and store an empty text.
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
            // The previous marks are copied before manageRubricMarks replaces them, so columns
            // tied to removed marks are recalculated too.
            LinkedHashSet<RubricMark> prevRubricMarkSet = new LinkedHashSet<>(new ArrayList<>(columnValue.getRubricMarkList()));
            columnValue.update();
            columnValue.manageRubricMarks(daoSession, rubricMarkList);

            // Marked successful before the recalculation loop; the loop still runs inside the
            // transaction, which ends in finally. An exception thrown before this point leaves the
            // transaction unmarked, so endTransaction rolls back the writes.
            db.setTransactionSuccessful();

            // Recalculate every column related to the previous and the new rubric marks
            prevRubricMarkSet.addAll(rubricMarkList);
            LinkedHashSet<ColumnConfig> columnConfigSet = new LinkedHashSet<>();
            for (RubricMark rubricMark : prevRubricMarkSet) {
                columnConfigSet.addAll(rubricMark.getRelatedGroupSkillsGroupStandardsColumnConfigs());
            }
            // Each related column is recalculated once, because the LinkedHashSet drops duplicates
            // collected from several marks.
            for (ColumnConfig colConf : columnConfigSet) {
                colConf.updateColumnValuesForcingRecalculation();
            }

        } catch (Exception e) {
            // Failures are reported to Crashlytics outside development mode and are not rethrown.
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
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
        // Clears the random student's frame, then resets this group's picked-student record and
        // redraws the rows, so each row's magic-wand mark is recomputed.
        if (randomStudentGroup != null)
            deselectStudentGroupRow(randomStudentGroup);
        MagicWandFullCicle.resetPickedStudentsInGroupGUID(mContext, mGroup.getGuid());
        updateStudentListViews();
    }

    /* END - REFRESH VIEW METHODS */

    /**
     * Hides soft keyboard
     */
    private void hideKeyboard() {
        // Hides the soft keyboard for this view's window.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Returns the subheader height based on which subheaders are going to be shown
     *
     * @return the subheader height in pixels
     */
    private int getSubHeaderHeigth() {
        // Only ordinary tabs have subheaders: one subheader height for standards and one more when
        // key or specific skills are shown. Showing both gives twice grid_subheader_height;
        // attendance and standards/skills tabs give 0.
        int subheaderHeight = 0;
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
        // Sums each column's width including its children, adds the summary column on attendance
        // tabs and the fixed offset, then converts the total with
        // Helper.convertFakePixelsToFakeDp.
        int width = 0;
        for (ColumnConfig config : columnConfigList) {
            width += GridHeaderColumnHelper.getWidthWithChildren(config, showHiddenColumns);
        }
        if (mTab.isAssistance()) {
            width += Constants.COLUMN_ATT_SUM;
        }
        width += Constants.COLUMN_OFFSET;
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
        // Starts at the default header height so the result never drops below it, then takes the
        // tallest column including its children.
        int height = getTabHeaderHeightDefault();
        for (ColumnConfig config : columnConfigList) {
            height = Math.max(height, GridHeaderColumnHelper.getHeightWithChildren(mContext, mTab, config, showHiddenColumns));
        }
        return height;
    }

    /**
     * Updates the group name, description and classroom views from the group
     */
    private void updateGroupInfoViewsFromModel() {
        // Subtitle and classroom keep their previous text when the group's value is null.
        txtGroupName.setText(mGroup.getTitle());
        if (mGroup.getSubtitle() != null)
            txtGroupDescription.setText(mGroup.getSubtitle());
        if (mGroup.getClassroom() != null)
            txtGroupClassroom.setText(mGroup.getClassroom());
    }

    /**
     * Refreshes the group info views and the width of the group info and students grid
     */
    public void refreshGroupInfoViews() {
        // Called after group edits: texts first, then the widths, which depend on the group's row
        // width.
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
        // The titles container is sized to height plus subheaders, and gridLayoutTitles gets the
        // same total.
        gridLayoutTitles.removeAllViews();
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
        // Width starts with the fixed and radar offsets. A skill with no column config counts as
        // COLUMN_STANDARD_SKILL_WIDTH, and the average column adds COLUMN_ATT_SUM when enabled on
        // a skills tab.
        int width = Constants.COLUMN_OFFSET + Constants.RADAR_COLUMN_OFFSET;
        for (GroupSkill skill : skillList) {
            width += (skill.getColumnConfig() == null) ? Constants.COLUMN_STANDARD_SKILL_WIDTH : skill.getColumnConfig().getWidth();
        }
        if ((mTab.isSkillsTab() || mTab.isSpecificSkillsTab()) && TabConfiguration.build(mTab).isAverageColumnEnabled()) {
            width += Constants.COLUMN_ATT_SUM;
        }
        width = Helper.convertFakePixelsToFakeDp(mResources, width);
        int height = getTabHeaderHeightDefault();
        resetHeaderViewCommon(width, height);
        // Header cells of skill columns use the GroupSkill listeners and the average-title
        // listeners; the remaining slots use the shared add, category, formula and activity
        // listeners.
        GridHeaderColumnExternalCellCallback callback = new GridHeaderColumnExternalCellCallback(columnGroupSkillOnClickListener, columnGroupSkillOnCreateContextMenuListener, columnTitleStandardSkillAverageOnClickListener, columnTitleStandardSkillAverageOnCreateContextMenuListener, addColumnListener, categoryColumnOnClickListener, innerCategoryColumnOnClickListener, innerFormulaOnClickListener, activityOnClickListener);
        gridLayoutTitles.generateSkills(mFragment, mGroup, mTab, skillList, height, callback);
    }

    /**
     * Refreshes headers with a {@link GroupStandard} ArrayList
     *
     * @param standardList standards shown as columns
     */
    private void refreshHeaderViewStandards(final ArrayList<GroupStandard> standardList) {
        // Same sizing as refreshHeaderViewSkills, applied to standards and checked against
        // isStandardsTab.
        int width = Constants.COLUMN_OFFSET + Constants.RADAR_COLUMN_OFFSET;
        for (GroupStandard standard : standardList) {
            width += (standard.getColumnConfig() == null) ? Constants.COLUMN_STANDARD_SKILL_WIDTH : standard.getColumnConfig().getWidth();
        }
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
        // Ordinary header: width and height are measured over the given root columns. The
        // subheader flags and showHiddenColumns are passed to generate so subheaders and hidden
        // columns match the grid.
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
        // Attendance tabs show a fixed subtitle without an icon. Standards/skills tabs show their
        // title and icon: type 3 for standards, type 2 for key skills, anything else for specific
        // skills. Other tabs show the tab subtitle, or the title when the subtitle is empty.
        if (mTab.isAssistance()) {
            txtTabTitle.setText(mContext.getString(R.string.tab_assistanceTabSubtitle));
            ivTabTitleIcon.setVisibility(View.GONE);
        } else if (mTab.isStandardsTab() || mTab.isSkillsTab() || mTab.isSpecificSkillsTab()) {
            String skillsSubtitle;
            Drawable drawable;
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
        // The filter button appears only for attendance tabs of editable groups.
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
        // The pending-notification button appears for attendance or quick tabs of editable groups,
        // and only when communications are enabled for the group.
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


    /**
     * Shows one marker for each external source flagged on the group.
     */
    public void updateExternalSourceViews() {

        // The base marker is tinted with the group color through a multiply filter.
        if (mGroup.getGroupBaseId() != null) {
            llGroupBase.setVisibility(VISIBLE);
            ivGroupBase.setColorFilter(mGroup.getRGBColor(),
                    PorterDuff.Mode.MULTIPLY);
        } else {
            llGroupBase.setVisibility(GONE);
        }

        if (mGroup.isExternalSourceClassroom()) {

            llGoogleClassroom.setVisibility(VISIBLE);
            llGoogleClassroom.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                // The classroom marker opens external link 1 with an ACTION_VIEW intent, and only
                // when that link is non-empty.
                if(mGroup.getExternalLink(1) != null && mGroup.getExternalLink(1).length() > 0) {
                    mFragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mGroup.getExternalLink(1))));
                }
                }
            });

        } else {
            llGoogleClassroom.setVisibility(GONE);
        }

        if(mGroup.isEducamos()){
            llEducamos.setVisibility(VISIBLE);
        }else{
            llEducamos.setVisibility(GONE);
        }

        if(mGroup.isPolp()){
            llPolp.setVisibility(VISIBLE);
        }else {
            llPolp.setVisibility(GONE);
        }

        if(mGroup.isMoodle()){
            llMoodle.setVisibility(VISIBLE);
        }else {
            llMoodle.setVisibility(GONE);
        }

        if(mGroup.isTeams()){
            llTeams.setVisibility(VISIBLE);
        }else {
            llTeams.setVisibility(GONE);
        }
    }

    /**
     * When any standards/skills subheader is shown, the header is regenerated. Otherwise only the
     * titles container height is recomputed from the root columns.
     */
    public void onRefreshHeader() {
        if (getShowStandards() || getShowSkills() || getShowSpecificSkills()) {
            refreshHeader();
        } else {
            int headerHeight = getTabHeaderHeight(mRootColumnConfigList, showHiddenColumns);
            int subHeaderHeight = getSubHeaderHeigth();
            updateColumnTitlesHeight(headerHeight, subHeaderHeight);
        }
    }

    /**
     * Moves the random frame to a new student. The previous random row is cleared and the students
     * reload; the new row is then framed and the vertical scroll goes to position × row height.
     */
    public void onRefreshStudentsWithRandom(final StudentGroup studentGroup) {
        if (randomStudentGroup != null) {
            deselectStudentGroupRow(randomStudentGroup);
        }
        randomStudentGroup = studentGroup;
        refreshStudents(new Runnable() {
            @Override
            public void run() {
                selectStudentGroupRow(studentGroup, false, false);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a row height of 48 px and position 3, y is 144. The group's own row
                        // height, converted by Helper, replaces the default when it is set.
                        int y = (int) mResources.getDimension(R.dimen.grid_rows_height) * studentGroup
                                .getPosition();
                        if (mGroup.getRowHeight() != null) {
                            y = Helper.convertFakePixelsToFakeDp(mResources, (int) mGroup
                                    .getRowHeight().doubleValue()) * studentGroup.getPosition();
                        }
                        scrollView.scrollTo(0, y);
                    }
                });
            }
        });
    }

    /**
     * Enables or disables group-level interactions: the info panel's long-press menu, the
     * add-first-column button and the read-only banner. It also recomputes the row height and
     * skips everything else while the group is unset.
     */
    public void updateGroupInfoViewsForReadOnly() {
        updateGroupRowHeight();
        if (mGroup != null) {
            if (mGroup.isReadOnly()) {
                rlGroupInfo.setOnLongClickListener(null);
                rlGroupInfo.setOnCreateContextMenuListener(null);
                rlGroupInfo.setLongClickable(false);
            } else {
                // Editable groups get the group menu on the info panel; building it clears row
                // highlights.
                rlGroupInfo.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v,
                                                    ContextMenu.ContextMenuInfo menuInfo) {
                        MenuInflater inflater = mFragment.requireActivity().getMenuInflater();
                        inflater.inflate(R.menu.contextual_menu_group, menu);

                        deselectAllStudentGroupRow();
                        DynamicContextualMenuHelper.newInstance(mFragment, menu, mGroup);
                    }
                });
            }

            // Read-only groups hide the add-first-column button and drop its listener, so it can't
            // add columns.
            if (mGroup.isReadOnly()) {
                imgAddFirstColumn.setOnClickListener(null);
                imgAddFirstColumn.setVisibility(View.INVISIBLE);

            } else {
                imgAddFirstColumn.setOnClickListener(addColumnListener);
                imgAddFirstColumn.setVisibility(View.VISIBLE);
            }

            if (mGroup.isReadOnly()) {
                vgGroupReadOnly.setVisibility(VISIBLE);
                ivGroupReadOnly.setColorFilter(new PorterDuffColorFilter(mGroup.getRGBColor(),
                        PorterDuff.Mode.MULTIPLY));
                txtGroupReadOnly.setTextColor(mGroup.getRGBColor());
            } else {
                vgGroupReadOnly.setVisibility(GONE);
            }
        }
    }

    /**
     * Wires listeners that read mTab and mGroup only when clicked, so they work before any group
     * or tab is set.
     */
    private void initializeViews() {


        // The filter dialog opens only on attendance tabs, with request code 78.
        layoutFilterAttendance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTab != null && mTab.isAssistance()) {
                    DialogFragment newFragment = FilterAttendanceDlgFragment.newInstance(mTab);
                    newFragment.setShowsDialog(true);
                    newFragment.setTargetFragment(mFragment, 78);
                    newFragment.show(mFragment.getFragmentManager(), "FilterAttendanceDlgFragment");
                }
            }
        });

        // Sending pending notifications requires communications to be enabled and a Wi-Fi
        // connection as Helper reports it; without Wi-Fi a no-connection message is shown.
        layoutSendPendingEdvoiceNotifications.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroup.isCommunicationsEnabled()) {
                    if (checkIfWifiIsAvailable()) {

                        DialogInterface.OnClickListener dialogClickListener =
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The positive button starts the background sync
                                                // with the fragment's activity as context.
                                                syncPendingEdvoiceNotification(mFragment.getActivity());
                                              break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };

                        // The confirmation wording depends on the tab: attendance tabs use one
                        // text, all others the mark text.
                        String message;
                        if (mTab.isAssistance()) {
                            message = mContext.getString(R.string.sendPendingEdvoiceNotification_attendance_confirmation);
                        } else {
                            message = mContext.getString(R.string.sendPendingEdvoiceNotification_mark_confirmation);
                        }

                        CustomAlertDialog alertDialog = new CustomAlertDialog(mFragment, dialogClickListener);
                        alertDialog.showConfirmDialogCustom(
                                mContext.getString(R.string.alert),
                                message,
                                mContext.getString(R.string.OK),
                                mContext.getString(R.string.cancel));

                    } else {
                        CustomAlertDialog alertDialog = new CustomAlertDialog(mFragment, null);
                        alertDialog.showMessageDialog(mContext.getString(R.string.noInternetConnection));
                    }
                }
            }
        });

        // Keeps the header and value scrollers aligned: a scroll on one is mirrored to the other.
        HorizontalScrollViewListener onScrollViewListener = new HorizontalScrollViewListener() {
            @Override
            public void onScrollChanged(
                    ObservableHorizontalScrollView scrollView,
                    int x, int y,
                    int old_x, int old_y) {

                if (scrollView == horizontalScrollViewTitles) {
                    horizontalScrollViewColumns.scrollTo(x, y);
                } else if (scrollView == horizontalScrollViewColumns) {
                    horizontalScrollViewTitles.scrollTo(x, y);
                }
            }
        };

        horizontalScrollViewTitles.setScrollViewListener(onScrollViewListener);
        horizontalScrollViewColumns.setScrollViewListener(onScrollViewListener);

        // Both scrollers are posted so the scroll happens after any pending layout.
        layoutScrollLastColumn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                horizontalScrollViewTitles.post(new Runnable() {
                    @Override
                    public void run() {
                        horizontalScrollViewTitles.fullScroll(View.FOCUS_RIGHT);
                    }
                });
                horizontalScrollViewColumns.post(new Runnable() {
                    @Override
                    public void run() {
                        horizontalScrollViewColumns.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }
        });

        // Tab edit. Standards/skills tabs open the standard/skill tab dialog with type 0 for key
        // skills, 2 for specific skills and 1 for standards; other tabs open the generic tab
        // dialog. Both use request code 6.
        layoutEditTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mTab.isSkillsTab() || mTab.isSpecificSkillsTab() || mTab.isStandardsTab()) {
                    // 0: skills, 2: specific skills, 1: standards
                    int type;
                    if (mTab.isSkillsTab()) {
                        type = 0;
                    } else if (mTab.isSpecificSkillsTab()) {
                        type = 2;
                    } else {
                        type = 1;
                    }

                    DialogFragment newFragment = com.melsavik.dialog.tab.TabStandardSkillDlgFragment
                            .newInstance(mTab, type);
                    newFragment.setShowsDialog(true);
                    newFragment.setTargetFragment(mFragment, 6);
                    newFragment.show(mFragment.getFragmentManager(), "TabStandardSkillDlgFragment");

                } else {
                    DialogFragment newFragment = TabDlgFragment.newInstance(mTab);
                    newFragment.setShowsDialog(true);
                    newFragment.setTargetFragment(mFragment, 6);
                    newFragment.show(mFragment.getFragmentManager(), "TabDlgFragment");
                }
            }
        });


        imgAddFirstColumn.setTag(1);


        // Opens the add-student help topic, which needs an internet connection.
        tvStudentsTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpTopic(mContext.getString(R.string.help_addNewStudent_url));
            }
        });

        // Radar cell: it frames the student's row with the row colour and opens the radar dialog
        // with the subheader flags the grid passes. The highlight is cleared through
        // deselectColumnsRunnable.
        gridLayoutColumns.setOnRadarClickListener(new GridTwoDimensionalValueCellView.RadarCellInterface() {
            @Override
            public void onClick(View view, StudentGroup studentGroup, Boolean showStandards, Boolean showSkills, Boolean showSpecificSkills) {
                selectStudentGroupRow(studentGroup, false, true);
                DialogFragment newFragment = StandardsSkillsRadarDlgFragment.newInstance(studentGroup, mTab, showStandards, showSkills, showSpecificSkills, deselectColumnsRunnable);
                newFragment.setShowsDialog(true);
                newFragment.show(mFragment.getFragmentManager(), "ColumnConfigDlgFragment");
            }
        });

        // Walkthrough steps 1 and 5 reuse the import and add-column listeners.
        walkthroughStep1.addClickListener(importStudentListener);

        // Steps 2 to 4 run an action of the host fragment and then mark themselves done.
        walkthroughStep2.addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GroupDetailsFragment)mFragment).getEvaluationActions(((GroupDetailsFragment)mFragment).getActionBarView()).run();
                step2Done = true;
                walkthroughStep2.setStepDone(step2Done);
            }
        });

        walkthroughStep3.addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GroupDetailsFragment)mFragment).getFabController().setFolded(false);
                step3Done = true;
                walkthroughStep3.setStepDone(step3Done);
            }
        });

        walkthroughStep4.addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GroupDetailsFragment)mFragment).getOthersActions(((GroupDetailsFragment)mFragment).getActionBarView()).run();
                step4Done = true;
                walkthroughStep4.setStepDone(step4Done);
            }
        });

        walkthroughStep5.addClickListener(addColumnListener);

        // This runs while the group may still be unset, and the method checks for that.
        updateGroupInfoViewsForReadOnly();
    }


    /**
     * Applies the group color to names, add and import buttons, toolbar icons and the underlined
     * help link; groups without a color fall back to the red text color.
     */
    public void updateViewsColor() {

        int groupColor = ContextCompat.getColor(mContext, R.color.textcolor_red);
        if (mGroup.getColor() != null) {
            groupColor = mGroup.getRGBColor();
        }

        txtGroupName.setTextColor(groupColor);
        txtGroupDescription.setTextColor(groupColor);
        txtGroupClassroom.setTextColor(groupColor);

        ivAddStudent.setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
        imgAddFirstColumn.setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
        imgScrollLastColumn.setColorFilter(
                new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));
        imgEditTab.setColorFilter(new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));
        tvImportStudents.setTextColor(groupColor);
        tvAddStudent.setTextColor(groupColor);
        ivImportStudents.setColorFilter(
                new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));

        // The help text is underlined across its whole length with an UnderlineSpan.
        SpannableString chosenText = new SpannableString(mContext.getString(R.string.help_how));
        chosenText.setSpan(new UnderlineSpan(), 0, chosenText.length(), 0);
        tvStudentsTutorial.setText(chosenText);
        tvStudentsTutorial.setTextColor(groupColor);

        imgFilterAttendance.setColorFilter(
                new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));

        imgSendPendingEdvoiceNotifications.setColorFilter(
                new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));

        // Rebuilds the student rows, since their add-row tint and other details use the group
        // color.
        refreshAllStudentViews();

    }

    /**
     * Posts a full scroll on both scrollers, so header and values end at the same edge after
     * layout.
     */
    private void moveScrollsToFocus(final int focus) {
        horizontalScrollViewTitles.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollViewTitles.fullScroll(focus);
            }
        });
        horizontalScrollViewColumns.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollViewColumns.fullScroll(focus);
            }
        });
    }

	/**
	 * The default row height comes from resources unless the group sets one, which is converted by
	 * Helper.
	 */
	private void updateGroupRowHeight() {
		this.mGroupRowHeight = (int) mResources.getDimension(R.dimen.grid_rows_height);
		if ( mGroup != null ) {
			if ( mGroup.getRowHeight() != null)
				this.mGroupRowHeight = Helper.convertFakePixelsToFakeDp(mResources,
						mGroup.getRowHeight().intValue());		}
	}

	/**
	 * Student column width: the group's row width or grid_student_width, scaled by
	 * SMARTPHONE_STUDENT_ROW_WIDTH on phones.
	 */
	public void updateGroupInfoAndStudentsGridWidth() {
		// Width set on the group, or the default one
		int basicWidth;
		if (mGroup.getRowWidth() == null) {
			// We get the default value from resources
			basicWidth = (int) mResources.getDimension(R.dimen.grid_student_width);
		} else {
			basicWidth = Helper.convertFakePixelsToFakeDp(mResources,
					mGroup.getRowWidth().intValue());
		}
		if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
			basicWidth = (int) ((double) basicWidth * Constants.SMARTPHONE_STUDENT_ROW_WIDTH);
		}

		ViewGroup.LayoutParams rlgroupInfoLayoutParams = rlGroupInfo.getLayoutParams();
		rlgroupInfoLayoutParams.width = basicWidth;
		rlGroupInfo.setLayoutParams(rlgroupInfoLayoutParams);

		// The same width goes to the info panel, the student grid and the divider's left margin,
		// so all three line up.
		ViewGroup.LayoutParams layoutParams = gridLayoutStudents.getLayoutParams();
		layoutParams.width = basicWidth;
		RelativeLayout.LayoutParams paramsDivider = (RelativeLayout.LayoutParams) gridDivider.getLayoutParams();
		paramsDivider.setMargins(basicWidth, 0, 0, 0);
		gridDivider.setLayoutParams(paramsDivider);
		gridLayoutStudents.setLayoutParams(layoutParams);
	}

	/**
	 * The icon reflects whether both filter dates are set. mutate gives this ImageView its own
	 * drawable state, so the tint doesn't change other users of the same resource.
	 */
	public void updateAttendanceFilterIcon() {
		if (mTab != null) {
			if (mTab.getFilterStartDate() != null
					&& mTab.getFilterEndDate() != null) {
				Drawable drawable = mResources.getDrawable(
						R.drawable.ic_attendance_filter).mutate();
				drawable.setColorFilter(new PorterDuffColorFilter(mGroup
						.getRGBColor(), PorterDuff.Mode.MULTIPLY));
				imgFilterAttendance.setImageDrawable(drawable);
			} else {
				Drawable drawable = mResources.getDrawable(
						R.drawable.ic_attendance_no_filter).mutate();
				drawable.setColorFilter(new PorterDuffColorFilter(mGroup
						.getRGBColor(), PorterDuff.Mode.MULTIPLY));
				imgFilterAttendance.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * The notification button always updates. The header and standards/skills columns update only
	 * when the updated tab is the one shown, compared by id.
	 */
	public void onTabViewUpdated(Tab tab) {
		updateViewSendPendingEdvoiceNotifications();

		if (mTab != null && mTab.getId() != null
				&& mTab.getId().equals(tab.getId())) {
			refreshHeaderView(mRootColumnConfigList);

			// update standard, skill and average columns
			if (this.mTab.isStandardsTab() || this.mTab.isSkillsTab() || this.mTab.isSpecificSkillsTab()) {
				refreshStandardsSkillsColumns();
			}
		}
	}

	/**
	 * Tabs without an id are skipped. Attendance tabs get only the default header height, while
	 * other default tabs size the header over the root columns plus subheaders.
	 */
	private void selectDefaultTab() {
		if (this.mTab.getId() == null) {
			return;
		}

		if (!this.mTab.isAssistance()) {
			int tabHeigth = getTabHeaderHeight(mRootColumnConfigList,
					showHiddenColumns);

			updateColumnTitlesHeight(tabHeigth, getSubHeaderHeigth());
		} else {
			updateColumnTitlesHeight(0);
		}

		updateViewSubtitle();
		updateViewFilterAttendance();
		updateViewSendPendingEdvoiceNotifications();
	}

	/**
	 * Standards/skills tabs: default header height and no filter button.
	 */
	private void selectSpecialTab() {
		updateColumnTitlesHeight(0);
		layoutFilterAttendance.setVisibility(View.GONE);
		updateViewSubtitle();
	}

	/**
	 * Tab types above 1 take the special layout; a null type or types 0 and 1 take the default
	 * layout.
	 */
	public void onSelectTab() {
		if (this.mTab.getType() != null && this.mTab.getType() > 1) {
			selectSpecialTab();
		} else {
			selectDefaultTab();
		}
	}

	/**
	 * Help opens only with an internet connection, with request code 31. Otherwise a no-connection
	 * message is shown.
	 */
	private void showHelpTopic(String topic) {
		boolean internalAvailable = Helper
				.verifyInternetConnection((ConnectivityManager) mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE));
		if (internalAvailable) {
			DialogFragment helpFragment = HelpDlgFragment.newInstance(topic, false, false, true);
			helpFragment.setTargetFragment(mFragment, 31);
			helpFragment.setShowsDialog(true);
			helpFragment.show(mFragment.getFragmentManager(),
					"helpDlgFragment");
		} else {
			new CustomAlertDialog(mFragment, null)
					.showMessageDialog(mContext
							.getString(R.string.noInternetConnection));
		}
	}

	/**
	 * Full refresh: group info, tab layout, external markers, widths and colours, then columns.
	 * With reloadStudents, the column load waits for the student load, so the grid is built
	 * against the new filtered list.
	 */
	public void refresh(final Boolean reloadStudents) {
		updateGroupInfoViewsForReadOnly();
		updateGroupInfoViewsFromModel();
		onSelectTab();
		updateExternalSourceViews();

		updateGroupInfoAndStudentsGridWidth();
		updateViewsColor();

		if (reloadStudents) {
			refreshStudents(new Runnable() {
				@Override
				public void run() {
					refreshTabColumns(false);
				}
			});
		} else {
			refreshTabColumns(false);
		}
	}

	/**
	 * Tab types 2, 3 and 4 use the standards/skills loader. Other tabs load columns, keeping the
	 * scroll position when requested.
	 */
	private void refreshTabColumns(final boolean restorePosition) {
		// Now, updating colummns
		if (mTab.getType() != null && (mTab.getType() == 3
						|| mTab.getType() == 2 || mTab.getType() == 4)) {
			refreshStandardsSkillsColumns();
		} else {
			// Reload of new column, note, average
			if (restorePosition) {
				refreshColumnConfigsAndRestorePosition();
			} else {
				refreshColumnConfigs();
			}
		}
	}

	/**
	 * Reloads students, then columns while keeping the scroll position.
	 */
	public void refreshStudentsAndReloadColumnConfigs() {
		refreshStudents(new Runnable() {
			@Override
			public void run() {
				refreshTabColumns(true);
			}
		});
	}

	public void refreshStudents(Runnable runnable) {
		loadStudents(runnable);
	}

	/**
	 * Attendance tabs (isAssistance true) get no header reload; a null isAssistance counts as an
	 * ordinary tab.
	 */
	public void refreshHeader() {
		// Attendance tabs have no header
        if (mTab != null && (mTab.getIsAssistance() == null || (mTab.getIsAssistance() != null && !mTab.getIsAssistance()))) {
        	loadHeader(mTab);
        }
	}

	public void refreshGridColumns() {
		refreshGridColumns(null);
	}

	/**
	 * Recomputes the row height, then reloads the standards/skills columns or the regular columns
	 * while keeping scroll. The runnable is passed only on the regular path.
	 */
	public void refreshGridColumns(final Runnable runnable) {

		if (this.mTab != null) {

			this.self.updateGroupRowHeight();

			if (this.mTab.isStandardsTab() || this.mTab.isSkillsTab() || this.mTab.isSpecificSkillsTab()) {
				refreshStandardsSkillsColumns();
			} else {
				refreshColumnConfigsAndRestorePosition(runnable);
			}
		}
	}

	private void refreshColumnConfigs() {
		refreshColumnConfigs(false, null);
	}

	/**
	 * Starts the load through the activity's runOnUiThread. It is skipped when the tab or the
	 * activity is missing.
	 */
	private void refreshColumnConfigs(final boolean disableScroll,
			final Runnable runnable) {
		if (mTab != null && mFragment.getActivity() != null ) {
			mFragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					loadColumnConfigs(mTab, disableScroll, runnable);

				}
			});
		}
	}

	public void refreshColumnConfigsAndRestorePosition() {
		refreshColumnConfigsAndRestorePosition(null);
	}

	/**
	 * Saves the horizontal scroll offsets before reloading and restores them after the load's
	 * callback, posting the scroll so it lands after layout.
	 */
	public void refreshColumnConfigsAndRestorePosition(final Runnable runnable) {
		// Saving scroll position
		final int scrollX = horizontalScrollViewColumns.getScrollX();
		final int scrollY = horizontalScrollViewColumns.getScrollY();

		// The load itself is told not to scroll, so the saved offsets are not overwritten by a
		// jump to an edge.
		refreshColumnConfigs(true, new Runnable() {

			@Override
			public void run() {
				if (runnable != null) {
					runnable.run();
				}

				// Applying scroll position
				horizontalScrollViewColumns.post(new Runnable() {
					@Override
					public void run() {
						horizontalScrollViewColumns.scrollTo(scrollX, scrollY);
					}
				});
			}
		});
	}

	/**
	 * Starts the standards/skills loader through runOnUiThread, with the same null checks.
	 */
	private void refreshStandardsSkillsColumns() {

		if (mTab != null && mFragment.getActivity() != null) {
			mFragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					loadStandardsSkillsColumns(mTab);
				}
			});
		}
	}

	/**
	 * Appends a column to the in-memory lists and the grid, unless it is hidden while hidden
	 * columns are off. Only columns without a parent join the root list.
	 */
	public void addNewColumnConfig(ColumnConfig columnConfig) {
		if (!columnConfig.isHidden() || showHiddenColumns) {
			mAllColumnConfigList.add(columnConfig);

			if (columnConfig.getParentColumnConfig() == null) {
				mRootColumnConfigList.add(columnConfig);
			}

			addNewColumnConfigView(mGroup, mTab, columnConfig);
		}
	}

	/**
	 * Shows the header area, updates the walkthrough and appends the column's cells. The tab's
	 * cached column list is reset first.
	 */
	public void addNewColumnConfigView(Group group, Tab tab,
			ColumnConfig columnConfig) {
		mTab.resetColumnConfigList();
		if (!columnConfig.isHidden() || showHiddenColumns) {

			if (tab.isAssistance()) {
				layoutColumnTitles.setVisibility(View.VISIBLE);
			}

			layoutNoColumnTitles.setVisibility(View.GONE);
			horizontalScrollViewTitles
					.setVisibility(mAllColumnConfigList.size() > 0 ? View.VISIBLE
							: View.GONE);

			manageWalkthroughVisibility();

			MagicBoxGridDragBuilder magicBoxDragListener = getMagicBoxDragListener();

			// The check runs after the column was added to mAllColumnConfigList, so size − 1 is
			// the new column's index. With a cap of, say, 100, the 100th column (index 99) is
			// drawn and the 101st is not.
			if (mAllColumnConfigList.size() - 1 < MAX_NUMBER_OF_COLUMNS) {
				gridLayoutColumns.addNewColumnConfigView(group, tab,
						columnConfig, mFilteredStudentGroupList, mAllColumnConfigList, mGroupRowHeight,
						columnCellOnClickListener,
						columnCellOnCreateContextMenuListener,
						columnCellStandardSkillAverageOnClickListener,
						columnCellStandardSkillAverageOnLongClickListener,
						columnCellAttendanceSummaryOnClickListener, magicBoxDragListener);

				// The header is rebuilt and both scrollers move right so the new column is
				// visible.
				refreshHeaderView(mRootColumnConfigList);
				moveScrollsToFocus(View.FOCUS_RIGHT);
			}
		}
	}

	/**
	 * Adds the synthetic average column to standards/skills tabs when the tab configuration
	 * enables it. The ColumnConfig exists only in memory, titled with the average string and sized
	 * COLUMN_ATT_SUM at the given index.
	 */
	private void insertColumnConfigStandardSkillAverage(int index) {

		TabConfiguration configuration = TabConfiguration.build(mTab);

		if (mTab != null
				&& configuration.isAverageColumnEnabled()
				&& (mTab.isStandardsTab() || mTab.isSkillsTab() || mTab
						.isSpecificSkillsTab())) {

			ColumnConfig columnConfig = new ColumnConfig();
			columnConfig.setTitle(mContext
					.getString(R.string.rubric_result_average));
			columnConfig.setWidth(Constants.COLUMN_ATT_SUM);
			columnConfig.setPosition(index);

			MagicBoxGridDragBuilder magicBoxDragListener = getMagicBoxDragListener();

			gridLayoutColumns.setColumn(mGroup, mTab, columnConfig,
					ColumnType.TYPE_COLUMN_STANDARDSKILL_AVERAGE, index,
					mFilteredStudentGroupList, mAllColumnConfigList, mGroupRowHeight,
					columnCellOnClickListener,
					columnCellOnCreateContextMenuListener,
					columnCellStandardSkillAverageOnClickListener,
					columnCellStandardSkillAverageOnLongClickListener,
					columnCellAttendanceSummaryOnClickListener,
					magicBoxDragListener);
		}
	}
	
	/**
	 * Builds per-cell drop handlers for the magic box. A drop with an active multi-selection
	 * applies the box to the selected students' cells in the dropped column; otherwise it applies
	 * to the dropped cell only.
	 */
	private MagicBoxGridDragBuilder getMagicBoxDragListener() {
		return new MagicBoxGridDragBuilder() {
			@Override
			public MagicBoxGridDragEventListener build(final GridColumnValueView columnValueView,
					final ColumnConfig columnConfig, final ColumnValue columnValue) {
				return new MagicBoxGridDragEventListener(
						mContext,
						scrollView,
						horizontalScrollViewColumns,
							new MagicBoxGridDragEventListener.MagicBoxDropItemListener() {
								@Override
								public void onDragDrop() {
									if(groupStudentsMultiSelection.isActive()){
										// Column index of the dropped column, used to walk its
										// cells row by row.
										int columnPosition = mTab.getColumnConfigPosition(mAllColumnConfigList, columnValue.getColumnConfig());
										ArrayList<ColumnValue> columnDimension = gridLayoutColumns.getColumnDimension(columnPosition);
										int size = gridLayoutColumns.getColumnDimension(columnPosition).size();
										for (int i = 0; i < size; i++) {
											try {
												if( columnDimension.get(i) == null) continue;
												final ColumnValue studentGroupColumnValue = columnDimension.get(i);
												GridColumnValueView v = (GridColumnValueView)(studentGroupColumnValue.getView());
												if (v != null) {
													// Cells not stored in the DAO, or belonging to
													// students outside the selection, are skipped.
													if (!studentGroupColumnValue.isAttachedInDAO() || !groupStudentsMultiSelection.contains(studentGroupColumnValue.getStudentGroup())) {
														continue;
													}
													// A failed update shows the starter limitation for
													// that cell and moves on to the next row.
													if(MagicBoxService.updateColumnValue(mContext, studentGroupColumnValue)){
														gridLayoutColumns.updateColumnValueView(
																mGroup, mTab, mAllColumnConfigList, studentGroupColumnValue, v,
																true, false, mFilteredStudentGroupList, mGroupRowHeight);
														// Each updated row is framed again with the random
														// student kept.
														int position = getFilteredStudentGroupListPosition(studentGroupColumnValue.getStudentGroup());
														selectStudentGroupRow(position, -1, true, false, false);
													} else{
														StarterLimitationsHelper.showStarterLimitation(mFragment.getFragmentManager(), 1, mContext);
													}
												}
											} catch (Exception e) {
												if (!Constants.DEVELOPMENT_MODE) {
													FirebaseCrashlytics.getInstance().recordException(e);
												}
											}
										}
									} else {
										if (MagicBoxService.updateColumnValue(mContext, columnValue)) {
											gridLayoutColumns.updateColumnValueView(mGroup, mTab, mAllColumnConfigList,
													columnValue, columnValueView, true, false, mFilteredStudentGroupList, mGroupRowHeight);
										} else {
											StarterLimitationsHelper.showStarterLimitation(mFragment.getFragmentManager(), 1, mContext);
										}
									}
									// Afterwards the selection is emptied and all highlights
									// cleared, for either drop mode.
									groupStudentsMultiSelection.clear();
									deselectAllStudentGroupRow();
								}

								@Override
								public void onDragExit() {
									//nothing
								}

								@Override
								public boolean canDrop() {

									// MagicBoxService decides whether a drop is allowed, given the
									// column and whether the multi-selection is invalid for this
									// value.
									boolean invalidMultiSelection = groupStudentsMultiSelection.invalidMultiSelection(columnValue);
									return MagicBoxService.canDropMagicBox(columnConfig, invalidMultiSelection);
								}
							});
			}
		};
	}

	/**
	 * Refreshes the cached copies of the column in both lists, matched by id, so later redraws use
	 * the saved data. A null column does nothing.
	 */
	public void innerUpdateColumn(final ColumnConfig columnConfig) {
		if (columnConfig != null) {

			Optional<ColumnConfig> optCol = Iterables.tryFind(mAllColumnConfigList, new Predicate<ColumnConfig>() {

				@Override
				public boolean apply(ColumnConfig o) {
					return o.getId().equals(columnConfig.getId());
				}
			});

			if (optCol.isPresent()) {

				optCol.get().refresh();
			}

			Optional<ColumnConfig> optColRoot = Iterables.tryFind(mRootColumnConfigList, new Predicate<ColumnConfig>() {

				@Override
				public boolean apply(ColumnConfig o) {
					return o.getId().equals(columnConfig.getId());
				}
			});

			if (optColRoot.isPresent()) {

				optColRoot.get().refresh();
			}
		}




	}

    /**
     * Reload the grid for a specific column
     *
     * @param columnConfig column to updateColumn
     */
    public void updateColumn(ColumnConfig columnConfig) {
        // Refreshes the cached column, redraws its cells in the grid, then regenerates the header.
        innerUpdateColumn(columnConfig);
        gridLayoutColumns.updateColumn(mGroup, mTab, mAllColumnConfigList, columnConfig, mFilteredStudentGroupList, mGroupRowHeight);
        refreshHeaderView(mRootColumnConfigList);
    }

    /**
     * Sets the titles container to header height plus the extra height.
     */
    private void updateColumnTitlesHeight(int definitiveHeight, int tabHeaderHeight) {
        ViewGroup.LayoutParams layoutParams = layoutColumnTitles.getLayoutParams();
        layoutParams.height = definitiveHeight + tabHeaderHeight;
        layoutColumnTitles.setLayoutParams(layoutParams);
    }

    /**
     * Set column titles height to the default tab header height plus the given height
     *
     * @param tabHeaderHeight   extra height
     */
    public void updateColumnTitlesHeight(int tabHeaderHeight) {
        // Default header height plus the given extra; does nothing without a tab.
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
        // A missing PremiumManager counts as Plus.
        return premiumMng == null || premiumMng.isCurrentSubscriptionPlanPlus();
    }

    /**
     * Frames the value's row and cell and opens the picker with request code 26. jumpToNext goes
     * to the dialog; jumpToNextStudent later reads the flag back from the result extras.
     */
    private void openMarkTypePickerTypeDlgFragment(ColumnValue columnValue, Boolean jumpToNext) {
        selectStudentGroupRow(columnValue);
        DialogFragment markTypePickerTypeDlgFragment = MarkTypePickerTypeDlgFragment.newInstance(columnValue, jumpToNext);
        markTypePickerTypeDlgFragment.setShowsDialog(true);
        markTypePickerTypeDlgFragment.setTargetFragment(mFragment, 26);
        markTypePickerTypeDlgFragment.show(mFragment.getFragmentManager(), "MarkTypePickerTypeDlgFragment");
    }

    /**
     * Same pattern for the positive/negative dialog.
     */
    private void openMarkTypePosNegTypeDlgFragment(ColumnValue columnValue, Boolean jumpToNext) {
        selectStudentGroupRow(columnValue);
        DialogFragment markTypePosNegTypeDlgFragment = MarkTypePosNegTypeDlgFragment.newInstance(columnValue, jumpToNext);
        markTypePosNegTypeDlgFragment.setShowsDialog(true);
        markTypePosNegTypeDlgFragment.setTargetFragment(mFragment, 26);
        markTypePosNegTypeDlgFragment.show(mFragment.getFragmentManager(), "MarkTypePosNegTypeDlgFragment");
    }

    /**
     * Same pattern for the open-entry dialog used by open text and open number.
     */
    private void openMarkTypeOpenTypeDlgFragment(ColumnValue columnValue, Boolean jumpToNext) {
        selectStudentGroupRow(columnValue);
        DialogFragment markTypeOpenTypeDlgFragment = MarkTypeOpenTypeDlgFragment.newInstance(columnValue, jumpToNext);
        markTypeOpenTypeDlgFragment.setShowsDialog(true);
        markTypeOpenTypeDlgFragment.setTargetFragment(mFragment, 26);
        markTypeOpenTypeDlgFragment.show(mFragment.getFragmentManager(), "MarkTypeOpenTypeDlgFragment");
    }

    /**
     * Same pattern for the icon picker, shown under the picker's tag.
     */
    private void openIconPickerDlgFragment(ColumnValue columnValue, Boolean jumpToNext) {
        selectStudentGroupRow(columnValue);
        DialogFragment iconPickerDlgFragment = IconPickerDlgFragment.newInstance(columnValue, jumpToNext);
        iconPickerDlgFragment.setShowsDialog(true);
        iconPickerDlgFragment.setTargetFragment(mFragment, 26);
        iconPickerDlgFragment.show(mFragment.getFragmentManager(), "MarkTypePickerTypeDlgFragment");
    }

    /**
     * Same pattern for the rubric grid; its target is set before setShowsDialog.
     */
    private void openRubricMarkerDlgFragment(ColumnValue columnValue, Boolean jumpToNext) {
        selectStudentGroupRow(columnValue);
        DialogFragment rubricGridDlgFragment = RubricGridDlgFragment.newInstance(columnValue, jumpToNext);
        rubricGridDlgFragment.setTargetFragment(mFragment, 26);
        rubricGridDlgFragment.setShowsDialog(true);
        rubricGridDlgFragment.show(mFragment.getFragmentManager(), "rubricGridDlgFragment");
    }

    /**
     * A linear search by id in the filtered list. It returns -1 for null or for a student not
     * shown, and callers treat -1 as an out-of-range row.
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
        // Each visible row is redrawn from its StudentGroup.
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
            // Only rows inside both the filtered list and the view list are updated. Width and
            // height follow the same rules as in addStudent.
            try {
                GridStudentGroupView studentGroupRowView = (GridStudentGroupView) mStudentGroupViewList.get(getFilteredStudentGroupListPosition(studentGroup));

                int rowWidth;
                //Set students rows width
                if (mGroup.getRowWidth() != null) {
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
                    rowHeight = Helper.convertFakePixelsToFakeDp(mResources, mGroup.getRowHeight().intValue());
                } else {
                    rowHeight = (int) mResources.getDimension(R.dimen.grid_rows_height);
                }
                studentGroupRowView.setHeight(rowHeight);

                //Set students rows name
                String name = getFilteredStudentGroupListPosition(studentGroup) + 1 + ". " + studentGroup.getStudent().getFullName(mDaoSession);
                // The name is the 1-based filtered position, a dot, and the full name, with the
                // subgroup in parentheses when the group shows subgroups and the student has one;
                // for example "3. " then the name then " (B)". Filtering changes the numbers.
                if (mGroup.getShowStudentsSubgroup() != null && mGroup.getShowStudentsSubgroup() && studentGroup.getStudent().getStudentGroupByGroup(mGroup).getSubgroup() != null && !studentGroup.getStudent().getStudentGroupByGroup(mGroup).getSubgroup().isEmpty()) {
                    //if group setting subgroup is enabled and student has it
                    name = String.format("%s (%s)", name, studentGroup.getStudent().getStudentGroupByGroup(mGroup).getSubgroup());
                }
                studentGroupRowView.setNameText(name);

                //Set students rows icons if exist
                if (studentGroup.getIconName() != null && !studentGroup.getIconName().isEmpty()) {
                    // Icons are resolved by drawable name in this package, and a result of 0 means
                    // no icon.
                    int iconResId = mResources.getIdentifier(studentGroup.getIconName(),
                            "drawable", mContext.getPackageName());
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
                // A photo loads only when the group shows pictures and the student has one;
                // otherwise the bitmap is cleared.
                if (Boolean.TRUE.equals(mGroup.getShowStudentsPicture()) && studentGroup.getStudent().getPicture() != null) {
                    ImageHelper.loadRoundBitmapWithBorderFromByteArray(studentGroupRowView,
                            rowHeight, rowHeight, mGroup.getRGBColor(), studentGroup.getStudent().getPicture());
                } else {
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
        // The next row in the filtered list. After the last visible student there is no next row,
        // so nothing opens.
        int rowToJump = getFilteredStudentGroupListPosition(currentColumn.getStudentGroup()) + 1;
        if (jumpToNextStudent && rowToJump < mFilteredStudentGroupList.size()) {
            StudentGroup studentGroup = mFilteredStudentGroupList.get(rowToJump);
            // Get column config position
            // to keep in same column when jumping to next student
            int columnToFocus = mTab != null ? mTab.getColumnConfigPosition(mAllColumnConfigList, currentColumn.getColumnConfig()) : 0;

            if (studentGroup != null) {
                selectStudentGroupRow(studentGroup, true, false);
                // The cell in the same column as the edited value, found by
                // getColumnConfigPosition. It is scrolled into view and its editor opened with the
                // flag still set, so consecutive edits walk down the column.
                ColumnValue columnValue = gridLayoutColumns.getValueCell(columnToFocus, rowToJump);
                if (columnValue != null) {
                    ViewHelper.focusOnViewInsideScrollView(scrollView, columnValue.getView());
                    //open dialog
                    if (columnValue.getColumnConfig().getMarkType() != null && !columnValue.getColumnConfig().isCalculated()) {
                        // Only non-calculated mark-type columns open an editor here; rubric
                        // columns open the rubric grid, and other columns stop.
                        switch (columnValue.getColumnConfig().getMarkType().getType()) {
                            case MarkType.MARK_TYPE_NUMERIC_TYPE:
                            case MarkType.MARK_TYPE_PICKER_TYPE:
                                openMarkTypePickerTypeDlgFragment(columnValue, jumpToNextStudent);
                                break;
                            case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                            case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                                openMarkTypeOpenTypeDlgFragment(columnValue, jumpToNextStudent);
                                break;
                            case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
                                openMarkTypePosNegTypeDlgFragment(columnValue, jumpToNextStudent);
                                break;
                            case MarkType.MARK_TYPE_ICON_TYPE:
                                // Attendance icon columns use the picker, as in the cell click,
                                // and other icon columns use the icon picker.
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
     * Double-tap toggle. Removing a student clears its row, but restores the random frame when it
     * was the random student's row; adding frames the row.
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


    /**
     * Builds one student row: size from the group or resources (scaled on phones), alternating
     * background by filtered index, typeface and numbered name.
     */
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

        // Text size comes from a dimension read as a float and truncated to an int.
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
        // The Long Student id tag is read back by studentOnClickListener and the context menu.
        gridStudentGroupView.setTag(studentGroup.getStudent().getId());

        // Read-only groups get no click listeners nor context menu
        if (mGroup.isReadOnly()) {
            gridStudentGroupView.setOnClickListener(null);
            gridStudentGroupView.setOnLongClickListener(null);
        } else {
            // Editable groups get a student menu; read-only groups have their click and long-click
            // listeners cleared.
            gridStudentGroupView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View menuView, ContextMenu.ContextMenuInfo menuInfo) {

                    StudentGroup studentGroup = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getStudentDao().load((Long) menuView.getTag()).getStudentGroupByGroup(mGroup);
                    if (studentGroup != null) {
                        // Clear the current selection if this student is not part of the multi-selection
                        if (self.groupStudentsMultiSelection != null && !self.groupStudentsMultiSelection.contains(studentGroup)) {
                            // A student outside the multi-selection clears other highlights first,
                            // so a long press on a selected student keeps the selection for the
                            // menu helper.
                            deselectAllStudentGroupRow();
                        }
                        selectStudentGroupRowAndKeepRandomStudent(studentGroup);
                        mFragment.requireActivity().getMenuInflater().inflate(R.menu.contextual_menu_student, menu);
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

        if (Boolean.TRUE.equals(mGroup.getShowStudentsPicture()) && studentGroup.getStudent().getPicture() != null) {
            ImageHelper.loadRoundBitmapWithBorderFromByteArray(gridStudentGroupView,
                    studentRowHeight, studentRowHeight, mGroup.getRGBColor(), studentGroup.getStudent().getPicture());
        }

        // A single tap reuses studentOnClickListener through onClick, so it passes the debounce. A
        // double tap with a photo opens its preview, and the gesture reported with isDoubleTap
        // false toggles the multi-selection.
        gridStudentGroupView.setGestureListener(new GridStudentGroupView.IGestureListener() {

            @Override
            public void onSingleTap() {
                studentOnClickListener.onClick(gridStudentGroupView);
            }

            @Override
            public void onDoubleTap(boolean isDoubleTap) {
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

        // A single-column GridLayout: every row goes to column 0 with an explicit size. Rows are
        // appended in filtered order, so view indexes match grid rows.
        GridLayout.LayoutParams param = new GridLayout.LayoutParams();
        param.columnSpec = GridLayout.spec(0);
        param.width = studentRowWidth;
        param.height = studentRowHeight;
        gridLayoutStudents.addView(gridStudentGroupView, param);
    }

    private void showStudentDialog(Long studentId, int activityRequestCode) {
        Activity activity = mFragment.getActivity();
        // The edit dialog opens only for a live activity, when no dialog is already under the same
        // tag, and for an editable group.
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && mFragment.getFragmentManager().findFragmentByTag("addStudentDlgFragment") == null && !mGroup.isReadOnly()) {
            DialogFragment studentDialogFragment = StudentDlgFragment.newInstance(((AppCommons) mContext.getApplicationContext()).getDaoSession().getStudentDao().load(studentId), mGroup);
            studentDialogFragment.setShowsDialog(true);
            studentDialogFragment.setTargetFragment(mFragment, activityRequestCode);
            studentDialogFragment.show(mFragment.getFragmentManager(), "addStudentDlgFragment");
        }
    }

    // -------------------------------------------------------------------- //
    // ----------------------- Student list methods  ---------------------- //
    // -------------------------------------------------------------------- //

    private void refreshAllStudentViews(){
        //if we have students in our list, hide message that informs we don't have students, else we must show it
        if(mStudentGroupList.size() > 0) {
            // With students, every visible row is rebuilt; with none, the empty state is shown.
            lyEmptyStudents.setVisibility(View.GONE);
            lyAddFirstStudent.setVisibility(View.GONE);
            gridLayoutStudents.setVisibility(View.VISIBLE);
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

            // The add-student row follows the rows for enabled groups that have students.
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Its background continues the alternation: after 7 rows the next index is 7, which is
            // odd, so it uses the alternated colour.
            RelativeLayout rlAddStudent = (RelativeLayout) mInflater.inflate(R.layout.gridlayout_student_add, null);
            //alternate the background of the add student row depending on the number of listed students
            rlAddStudent.setBackgroundColor(mFilteredStudentGroupList.size() % 2 == 1 ? mResources.getColor(R.color.list_background_alternated) : mResources.getColor(R.color.list_background));
            ViewGroup addStudentViewGroup = (ViewGroup) rlAddStudent.findViewById(R.id.rl_add_student);

            int rowWidth;
            if (mGroup.getRowWidth() != null)
                rowWidth = Helper.convertFakePixelsToFakeDp(mResources, mGroup.getRowWidth().intValue());
            else
                rowWidth = (int) mResources.getDimension(R.dimen.grid_student_width);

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

            // Groups where isArchived, isEducamos or isPolp is true show no add button. Read-only
            // groups show it without a listener.
            if (mGroup.isArchived() || mGroup.isEducamos() || mGroup.isPolp()) {
                imgAdd.setVisibility(View.INVISIBLE);
            } else {
                imgAdd.setVisibility(View.VISIBLE);
                if (mGroup.isReadOnly()) {
                    imgAdd.setOnClickListener(null);
                } else {
                    imgAdd.setOnClickListener(addStudentListener);
                }
            }

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.columnSpec = GridLayout.spec(0);
            params.width = rowWidth;
            params.height = rowHeight;
            gridLayoutStudents.addView(rlAddStudent, params);

            // Read-only groups and groups with any base-linked student hide the add row's content.
            if(mGroup.isReadOnly() || mGroup.hasAnyStudentGroupBaseId()){
                addStudentViewGroup.setVisibility(View.GONE);
            }
        }

        // Read-only groups never show the empty-state panels; the empty panel is made invisible
        // rather than gone.
        if(mGroup.isReadOnly()){
            lyAddFirstStudent.setVisibility(View.GONE);
            lyEmptyStudents.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Empty state: the rows are cleared. The panels are shown for enabled groups that are not
     * flagged isEducamos or isPolp, with click listeners only when the group is editable.
     */
    private void updateEmptyStudentsView(){
        mStudentGroupViewList.clear();
        gridLayoutStudents.removeAllViews();
        LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rlAddStudent = (RelativeLayout)mInflater.inflate(R.layout.gridlayout_student_add, null);

        ViewGroup addStudentViewGroup = rlAddStudent.findViewById(R.id.rl_add_student);
        ImageView imgAdd = rlAddStudent.findViewById(R.id.img_add_student);
        imgAdd.setColorFilter(mGroup.getRGBColor(), PorterDuff.Mode.MULTIPLY);
        imgAdd.setVisibility(View.INVISIBLE);

        if(!mGroup.isEnabled() || mGroup.isEducamos() || mGroup.isPolp()){
            lyEmptyStudents.setVisibility(View.GONE);
            lyAddFirstStudent.setVisibility(View.GONE);
        }else{
            lyEmptyStudents.setVisibility(View.VISIBLE);
            lyAddFirstStudent.setVisibility(View.VISIBLE);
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
    /**
     * Frames a value's row with its own column as the selected cell; this needs a stored tab.
     */
    private void selectStudentGroupRow(ColumnValue columnValue) {

        if (mTab != null && mTab.isAttachedInDAO()) {
            int positionColInTab = mTab.getColumnConfigPosition(mAllColumnConfigList, columnValue.getColumnConfig());
            selectStudentGroupRow(getFilteredStudentGroupListPosition(columnValue.getStudentGroup()),
                    positionColInTab, false, true, false);
        }

    }

    /**
     * Whole-row highlight with no selected cell (column -1).
     */
    public void selectStudentGroupRow(StudentGroup studentGroup, boolean setColorAlternated, boolean isAverageColumn) {
        selectStudentGroupRow(getFilteredStudentGroupListPosition(studentGroup), -1, false, setColorAlternated, isAverageColumn);
    }

    /**
     * Row highlight that keeps the random frame (onRandomSelection true).
     */
    private void selectStudentGroupRowAndKeepRandomStudent(StudentGroup studentGroup) {
        selectStudentGroupRow(getFilteredStudentGroupListPosition(studentGroup), -1, true, false, false);
    }
    private void selectStudentGroupRow(int studentGroupListPosition, int columnValuePosition, boolean keepRandomStudent) {
        selectStudentGroupRow(studentGroupListPosition, columnValuePosition, keepRandomStudent, false, false );
    }

    /**
     * Colours every filled cell in the row. The cell at columnValuePosition gets the selected-cell
     * colour and the rest get the row colour; -1 selects no cell.
     */
    private void selectStudentGroupRow(int studentGroupListPosition, int columnValuePosition, boolean onRandomSelection, boolean setColorAlternated, boolean isAverageColumn) {

        // Unless onRandomSelection is set, the random student's frame is cleared first.
        if (!onRandomSelection && randomStudentGroup != null) { // Deselect the random student selected.
            deselectStudentGroupRow(randomStudentGroup);
        }

        if (mTab != null) {

            int colorSelectedCell = ContextCompat.getColor(mContext, R.color.grid_selected_cell);
            int colorSelectedRow = ContextCompat.getColor(mContext, R.color.grid_selected_row);

            int numColumns = gridLayoutColumns.getFilledColumnCount();



            // Going through all cells in students row.
            for (int columnIndex = 0; columnIndex < numColumns ; columnIndex++) {

                // Errors for one cell are recorded and the loop continues with the next column.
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

                // The student view takes the row colour for alternated or average selections, and
                // the cell colour otherwise.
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
                // Average selections also mark the cell of the last filled column in that row.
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

        // Clears the multi-selection, then every row of the group whether filtered out or not,
        // then restores the random student's frame. On standards/skills tabs a remembered average
        // column gets its header and summary cell reset.
        groupStudentsMultiSelection.clear();

        // We going through all the student rows.
        for (StudentGroup studentGroup: mGroup.getStudentGroupList()) {
            // Deselecting row.
            deselectStudentGroupRow(studentGroup);
        }

        if (randomStudentGroup != null) {
            // Setting again the cells and row selected because of a Magic box.
            selectStudentGroupRowAndKeepRandomStudent(randomStudentGroup);
        }

        if (mTab.isStandardsTab() || mTab.isSkillsTab() || mTab.isSpecificSkillsTab()) {
            if (averageColumn != null) {

                GridColumnBaseCellView averageColumnView = (GridColumnBaseCellView) averageColumn.getView();
                averageColumnView.setOverlayBackgroundColor(ContextCompat.getColor(mContext, R.color.list_background));
                averageColumnView.invalidate();

                averageColumn = null;

                // The average column's summary cell: the second-to-last filled column, at the last
                // row of the first column.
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

    /**
     * Restores one row. Each column's header, subheaders and summary cell are reset once per call,
     * tracked in processedColumnConfigs, and the student view finally gets its alternating
     * background.
     */
    public void deselectStudentGroupRow( int studentGroupPosition) {

        if (mTab != null) {

            int numColumns = gridLayoutColumns.getFilledColumnCount();
            List<ColumnConfig> processedColumnConfigs = new ArrayList<>();
            // Going through all cells in student row.
            for (int columnIndex = 0; columnIndex < numColumns; columnIndex++) {
                try {

                    ColumnValue columnValue = gridLayoutColumns.getValueCell(columnIndex, studentGroupPosition);
                    if (columnValue != null) {

                        GridColumnValueView columnValueView = (GridColumnValueView) columnValue.getView();
                        if (columnValueView != null) {
                            // Each cell's overlay is cleared, then set back to the value colour or
                            // the column colour (both alpha 120), the category background or, on
                            // non-default tabs, the alternating row colour.
                            columnValueView.setOverlayBackgroundColor(null);

                            // Cells with a null id only lose their overlay.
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
                    // Errors are recorded outside development mode and logged otherwise; the loop
                    // goes on.
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    } else {
                        Log.e("GroupDetails", ex.getLocalizedMessage());
                    }
                }
            }


            // Row -1, for students not shown, has no view to reset.
            if (studentGroupPosition > -1 && studentGroupPosition < mStudentGroupViewList.size()) {
                GridStudentGroupView view = (GridStudentGroupView) mStudentGroupViewList.get(studentGroupPosition);
                view.setBackgroundColor(mResources.getColor(studentGroupPosition % 2 == 1 ? R.color.list_background_alternated : R.color.list_background));
                view.invalidate();
            }
        }
    }

    /**
     * Resets a column's title: categories take their colour at alpha 120, children their parent's
     * colour at alpha 76, and others the plain background.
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
            // The standards and skills subheaders are reset with the same colour rule, only when
            // shown on default non-attendance tabs.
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
        // The average row sits just after the student rows: with 25 visible students, rowPosition
        // is 25.
        int rowPosition = mFilteredStudentGroupList.size();

        // The summary cell under the students is coloured from its own value or column when
        // stored, from the edited column when not, and otherwise with the alternating colour.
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

        // The title cell gets the selected-cell colour, and a category's header does too.
        GridColumnBaseCellView cell = (GridColumnBaseCellView) selectedColumnConfig.getView();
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

            // Subheaders are coloured only where they exist: default non-attendance tabs with the
            // feature enabled.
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

        // Each value of a visible student is coloured. On standards or skills tabs the grid column
        // is its index in the group's matching column list, otherwise its index in
        // mAllColumnConfigList; the row is the filtered index.
        for (int k = 0; k < selectedColumnConfig.getColumnValueList().size(); k++) {
            columnValue = selectedColumnConfig.getColumnValueList().get(k);

            if (mFilteredStudentGroupList != null && mFilteredStudentGroupList.contains(columnValue.getStudentGroup())) {
                try {

                    _column = selectedColumnConfig.getTab().isStandardsTab() ? selectedColumnConfig.getTab().getGroup().getGroupStandardColumnConfigList().indexOf(selectedColumnConfig) : selectedColumnConfig.getTab().isSkillsTab() ? selectedColumnConfig.getTab().getGroup().getGroupKeySkillColumnConfigList().indexOf(selectedColumnConfig)
                            : selectedColumnConfig.getTab().isSpecificSkillsTab() ? selectedColumnConfig.getTab().getGroup().getGroupSpecificSkillColumnConfigList().indexOf(selectedColumnConfig)
                            : mAllColumnConfigList.indexOf(selectedColumnConfig);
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
            // The summary row is addressed at an index equal to the number of visible students.
            _row = mFilteredStudentGroupList.size();
            _paramsColumn = _column;

            // The summary cell below the students is highlighted too.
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

        // Clears the overlay of every visible value of the column, then restores its value or
        // column colour at alpha 120, or the category background.
        for (int k = 0; k < deselectedColumnConfig.getColumnValueList().size(); k++) {
            columnValue = deselectedColumnConfig.getColumnValueList().get(k);

            if (mFilteredStudentGroupList != null && mFilteredStudentGroupList.contains(columnValue.getStudentGroup())) {
                try {
                    // The column index is taken from mAllColumnConfigList only.
                    _column = mAllColumnConfigList.indexOf(deselectedColumnConfig);
                    _row = mFilteredStudentGroupList.indexOf(columnValue.getStudentGroup());
                    ColumnValue _valueFinal;

                    _valueFinal = gridLayoutColumns.getValueCell(_column, _row);

                    if (_valueFinal != null) {
                        columnValueView = (GridColumnValueView) _valueFinal.getView();

                        if (columnValueView != null) {
                            columnValueView.setOverlayBackgroundColor(null);

                            if (_valueFinal.getId() != null && _valueFinal.isAttachedInDAO() && _valueFinal.getColumnConfig() != null) {
                                if (_valueFinal.getBackgroundRGBColor() != null) {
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
        // The header, each cell from getAverageColumn and the summary cell (second-to-last filled
        // column, last row) take the selection colours.
        GridColumnBaseCellView cell = (GridColumnBaseCellView) averageColumn.getView();
        cell.setOverlayBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_selected_cell));
        cell.invalidate();

        GridColumnValueView columnValueView;
        for (ColumnValue cv : gridLayoutColumns.getAverageColumn()) {
            columnValueView = (GridColumnValueView) cv.getView();
            columnValueView.setOverlayBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_selected_row));
            columnValueView.invalidate();
        }
        columnValueView = (GridColumnValueView) gridLayoutColumns.getValueCell(gridLayoutColumns.getFilledColumnCount() - 2, gridLayoutColumns.getColumnDimension(0).size() - 1).getView();
        columnValueView.setOverlayBackgroundColor(ContextCompat.getColor(mContext, R.color.grid_selected_row));
        columnValueView.invalidate();
    }

    /**
     * Checks whether the current network connection is Wi-Fi.
     */
    private Boolean checkIfWifiIsAvailable() {
        // True only when Helper reports a Wi-Fi connection.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) mFragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return Helper.verifyInternetConnectionIsWifi(mConnectivityManager);
    }

    /**
     * Opens a custom dialog with the supplied message.
     *
     * @param message Text displayed inside the dialog.
     */
    protected void showCustomAlertDialog(String message) {
        // A plain message dialog with no button listener.
        CustomAlertDialog dialog = new CustomAlertDialog(mFragment, null);
        dialog.showMessageDialog(message);
    }

    /**
     * Tells whether standards grouping should be visible for the current user,
     * subscription plan, and group settings.
     */
    private Boolean getShowStandards() {
        // Standards need a logged-in, non-starter user on the Plus plan and the group flag set to
        // true.
        return loginManager.userIsLogged() && isCurrentSubscriptionPlanPlus() && !loginManager.userIsStarter() && mGroup.getStandardsEnabled() != null && mGroup.getStandardsEnabled();
    }

    /**
     * Tells whether the global skills subheader block should be visible for the
     * current group and plan.
     */
    private Boolean getShowSkills() {
        // Key skills need a logged-in user on Plus or starter and the group flag set to true.
        return loginManager.userIsLogged() && (isCurrentSubscriptionPlanPlus() || loginManager.userIsStarter()) && mGroup.getSkillsEnabled() != null && mGroup.getSkillsEnabled();
    }

    /**
     * Tells whether the specific-skill subheader block should be visible for the
     * current group and plan.
     */
    private Boolean getShowSpecificSkills() {
        // Specific skills use the same rule with the specific-skills flag.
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

        // The task object owns its progress dialog and its result and interrupt flags.
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;
            Boolean interrupt = false;

            @Override
            public void onPreExecute() {

                // If another load is running, this one does nothing in every phase.
                if (mAsyncTaskWorking) {
                    interrupt = true;
                } else {

                    mAsyncTaskWorking = true;

                    // Old views are removed before doInBackground starts.
                    gridLayoutColumns.removeAllViews();
                    gridLayoutTitles.removeAllViews();

                    // The progress dialog shows only when the fragment is attached and visible.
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

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                // The matrix and both lists are rebuilt from scratch, and the application's DAO
                // session is cleared before reading.
                gridLayoutColumns.resetMatrix();

                mAllColumnConfigList.clear();
                mRootColumnConfigList.clear();

                ((AppCommons) mContext.getApplicationContext()).getDaoSession().clear();

                // The result flag is false when the tab is null or unsaved, and onPostExecute then
                // skips building.
                mSavedWithoutErrors = currentTab != null && currentTab.isAttachedInDAO();

                currentTab.resetColumnConfigList();

                ArrayList<ColumnConfig> filteredColumnConfigList = new ArrayList<>();
                // Attendance tabs load only the columns that match the filter; other tabs load all
                // columns, skipping children inside folds.
                if (!currentTab.isAssistance())
                    filteredColumnConfigList.addAll(currentTab.getAllColumnConfigListIgnoringChildrenOnFolds(showHiddenColumns));
                else filteredColumnConfigList.addAll(currentTab.getFilteredAttendanceColumnConfigList());



                ColumnConfig columnConfig;
                int colIndex = 0;
                // Hidden columns count only when shown. colIndex counts every visible column, so
                // columns past the cap are skipped.
                for (int i = 0; i < filteredColumnConfigList.size(); i++) {

                    columnConfig = filteredColumnConfigList.get(i);
                    if (!columnConfig.isHidden() || (showHiddenColumns && columnConfig.isHidden())) {
                        if (colIndex < MAX_NUMBER_OF_COLUMNS) {
                            mAllColumnConfigList.add(columnConfig);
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

                // Cells are matched by student id and column id, and each match is removed so
                // later searches scan fewer values. A student without a value in a column gets no
                // cell there.
                for (Iterator<ColumnConfig> it_col = mAllColumnConfigList.iterator(); it_col.hasNext(); ) {
                    columnConfig = it_col.next();

                    int rowIndex = 0;
                    for (Iterator<StudentGroup> it_student = mFilteredStudentGroupList.iterator(); it_student.hasNext(); ) {
                        mStudentGroup = it_student.next();
                        for (Iterator<ColumnValue> it = columnValueList.iterator(); it.hasNext(); ) {
                            columnValue = it.next();
                            // Example: 3 columns and 2 visible students create cells at rows 0 and
                            // 1 of each column, plus the extra cell at row 2.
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
                    // The extra cell is an unsaved ColumnValue that carries only its column.
                    cv.setColumnConfig(columnConfig);
                    gridLayoutColumns.createEmptyColumnView(columnConfig, firstCell, cv, rowIndex, colIndex);

                    // firstCell is true only for the first column.
                    firstCell = false;
                    colIndex++;
                }

                currentTab.resetColumnConfigList();
            }

            @Override
            public void onPostExecute() {

                if (interrupt) {
                    return;
                }

                // Views are removed again before rebuilding.
                gridLayoutColumns.removeAllViews();
                gridLayoutTitles.removeAllViews();

                if (mFragment.isDetached()) {
                    FirebaseCrashlytics.getInstance().log("Fragment Detached");
                }

                // Header first, then the grid for all columns. Attendance tabs update the filter
                // icon and scroll right, others scroll left, unless scrolling is disabled.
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
                // Walkthrough visibility is evaluated again whatever the outcome.
                manageWalkthroughVisibility();

                // The flag is cleared before the callback, so a load chained from it is not
                // treated as overlapping.
                mAsyncTaskWorking = false;

                Activity activity = mFragment.getActivity();
                // Stops before dismissing the dialog or calling back when the activity is gone.
                if (activity == null || activity.isDestroyed()) return;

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
    //endregion

    private void loadStandardsSkillsColumns(final Tab sTab) {
        // Builds standards/skills tab columns: one column per GroupSkill or GroupStandard, one row
        // per visible student, plus one extra cell below the students.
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
                    GroupTabGridViewController.this.gridLayoutColumns.resetMatrix();
                    groupKeySkillArrayList.clear();
                    groupSpecificSkillArrayList.clear();
                    groupStandardArrayList.clear();
                    ((AppCommons)mContext.getApplicationContext()).getDaoSession().clear();
                    if (sTab == null || !sTab.isAttachedInDAO()) {
                        mSavedWithoutErrors = false;
                    }
                    // treatEmptyAsZero is passed to the on-the-fly value computation for groups
                    // for which getMigrated_6_0 returns false.
                    boolean treatEmptyAsZero = sTab.getGroup().getTreatEmptyAsZero();
                    if (sTab.isSkillsTab()) {
                        loadKeyGroupSkills();

                        // Despite the names, colPos counts students and fills the row slot of the
                        // create calls, while rowPos counts skills and fills the column slot. This
                        // matches the row-then-column order in loadColumnConfigs. isNotFirst is
                        // true only for the first skill.
                        boolean isNotFirst = true;
                        int rowPos = 0;
                        for (GroupSkill groupSkill : groupKeySkillArrayList) {
                            int colPos = 0;
                            for (StudentGroup studentGroupColumn : mFilteredStudentGroupList) {
                                // Migrated groups show the stored ColumnValue of the skill's
                                // column for each student. Others compute the value now and show
                                // it in the two-decimal format, or an empty text when it is null.
                                if (GroupTabGridViewController.this.mGroup.getMigrated_6_0()) {
                                    ColumnConfig columnConfig = groupSkill.getColumnConfig();
                                    // Skills without a column config get no cell
                                    if (columnConfig != null) {
                                        ColumnValue columnValue = ColumnConfig.getColumnValueByStudentGroup(groupSkill.getColumnConfig(), studentGroupColumn);
                                        if (columnValue != null) {
                                            GroupTabGridViewController.this.gridLayoutColumns.createEmptyColumnView(columnValue.getColumnConfig(), isNotFirst, columnValue, colPos, rowPos);
                                        }
                                    }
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
                            // The extra empty cell below the students in this skill's column.
                            ColumnValue columnValue = new ColumnValue();
                            GroupTabGridViewController.this.gridLayoutColumns.createEmptyStandardSkillView(isNotFirst, columnValue, colPos, rowPos);
                            isNotFirst = false;
                            rowPos++;
                        }
                    }
                    if (sTab.isSpecificSkillsTab()) {
                        loadSpecificGroupSkills();

                        boolean isNotFirst = true;
                        int rowPos = 0;
                        for (GroupSkill groupSkill : groupSpecificSkillArrayList) {
                            int colPos = 0;
                            for (StudentGroup studentGroupColumn : mFilteredStudentGroupList) {
                                if (GroupTabGridViewController.this.mGroup.getMigrated_6_0()) {
                                    ColumnConfig columnConfig = groupSkill.getColumnConfig();
                                    // Skills without a column config get no cell
                                    if (columnConfig != null) {
                                        ColumnValue columnValue = ColumnConfig.getColumnValueByStudentGroup(groupSkill.getColumnConfig(), studentGroupColumn);
                                        if (columnValue != null) {
                                            GroupTabGridViewController.this.gridLayoutColumns.createEmptyColumnView(columnValue.getColumnConfig(), isNotFirst, columnValue, colPos, rowPos);
                                        }
                                    }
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
                                        // Standards follow the same two paths as skills.
                                        GroupTabGridViewController.this.gridLayoutColumns.createEmptyColumnView(columnValue.getColumnConfig(), isNotFirst, columnValue, colPos, rowPos);
                                    }
                                }
                                else
                                {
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

            // Each list is reset from the group and sorted with its type's comparator, which fixes
            // the column order.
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

            // Radar and add columns are synthetic columns placed after the data columns.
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

            @Override
            public void onPostExecute() {

                // If tasks have permission to finish
                if (!interrupt) {
                    // Make sure the columns are empty
                    GroupTabGridViewController.this.gridLayoutColumns.removeAllViews();
                    GroupTabGridViewController.this.gridLayoutTitles.removeAllViews();

                    if (mSavedWithoutErrors) {

                        GroupTabGridViewController.this.layoutNoColumnTitles.setVisibility(View.GONE);
                        GroupTabGridViewController.this.layoutColumnTitles.setVisibility(View.VISIBLE);
                        GroupTabGridViewController.this.horizontalScrollViewTitles.setVisibility(View.VISIBLE);

                        manageWalkthroughVisibility();

                        // The header matches the tab kind.
                        if (sTab.isSkillsTab()) {
                            GroupTabGridViewController.this.refreshHeaderViewSkills(groupKeySkillArrayList);
                        } else if (sTab.isSpecificSkillsTab()) {
                            GroupTabGridViewController.this.refreshHeaderViewSkills(groupSpecificSkillArrayList);
                        } else if (sTab.isStandardsTab()) {
                            GroupTabGridViewController.this.refreshHeaderViewStandards(groupStandardArrayList);
                        }

                        boolean noColumns = (groupKeySkillArrayList.size() > 0 || groupSpecificSkillArrayList.size() > 0 || groupStandardArrayList.size() > 0) ? false : true;

                        // Column numbering: with 4 skills and the average enabled, the skills take
                        // 0–3, the average 4 and the radar 5, and the add column is 6 when the
                        // group is enabled.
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
                            // Only the list for the tab's kind is filled, so resetting the counter
                            // starts that kind at column 0.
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
                                insertColumnConfigStandardSkillAverage(columnCount);
                                columnCount++;
                            }

                            columnCount++;
                            insertColumnStandardsSkillRadar(columnCount - 1);

                            if (GroupTabGridViewController.this.mGroup.isEnabled()) {
                                // Create the extra (+) column
                                insertColumnStandardsSkillAdd(columnCount);
                            }
                        }

                        // Move scrolls to first position
                        GroupTabGridViewController.this.moveScrollsToFocus(View.FOCUS_LEFT);

                        // With no data columns, the no-columns panel replaces the header strip.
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

    /**
     * Loads the group's students and applies mFilterQuery, then rebuilds the rows and runs the
     * callback.
     */
    private void loadStudents(final Runnable callback) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;
            Boolean interrupt = false;

            @Override
            public void onPreExecute() {
                if (mAsyncTaskWorking) {
                    interrupt = true;
                    return;
                } else {
                    mAsyncTaskWorking = true;
                }
                // The lists are emptied in onPreExecute, before doInBackground reads the group.
                mStudentGroupViewList.clear();
                mStudentGroupList.clear();
                mFilteredStudentGroupList.clear();
            }

            @Override
            public void doInBackground() {
                if (! interrupt) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    // An unsaved group ends with the empty-students view.
                    if (!mGroup.isAttachedInDAO()) {
                        mSavedWithoutErrors = false;
                    }

                    ((AppCommons) mContext.getApplicationContext()).getDaoSession().clear();

                    mGroup.resetStudentGroupList();
                    // StudentGroups without a Student are dropped, and each Student is refreshed
                    // from the database.
                    for (StudentGroup studentGroup : mGroup.getStudentGroupList()) {
                        if (studentGroup.getStudent() != null) {
                            studentGroup.getStudent().refresh();
                            mStudentGroupList.add(studentGroup);
                        }
                    }

                    if (mFilterQuery != null) {
                        // Matching ignores case in the resource locale: the query "ana" matches a
                        // name containing "Ana" at any position.
                        Locale locale = mResources.getConfiguration().locale;

                        // A student is kept when any query matches its name, surname, subgroup or work group
                        for (StudentGroup studentGroup : mStudentGroupList) {
                            Student student = studentGroup.getStudent();

                            Boolean start = false;
                            for (String query : mFilterQuery) {
                                Boolean containsName = student.getName() != null && student.getName().toLowerCase(locale).contains(query.toLowerCase(locale));
                                Boolean containsSurname = student.getSurname() != null && student.getSurname().toLowerCase(locale).contains(query.toLowerCase(locale));
                                Boolean containsSubgroup = studentGroup.getSubgroup() != null && studentGroup.getSubgroup().toLowerCase(locale).contains(query.toLowerCase(locale));
                                // Work groups match only on exact equality with the localized
                                // group label followed by ": " and the title.
                                Boolean containsWorkGroup = false;
                                for (WorkGroup workGroup : studentGroup.getWorkGroups()) {
                                    String groupTitle = mContext.getString(R.string.txtGroup)
                                            + ": " + workGroup.getTitle();

                                    if (groupTitle.equals(query)) {
                                        containsWorkGroup = true;
                                        break;
                                    }
                                }

                                if (containsName || containsSurname || containsSubgroup || containsWorkGroup) {
                                    start = true;
                                    break;
                                }
                            }
                            if (start) {
                                mFilteredStudentGroupList.add(studentGroup);
                            }
                        }
                    } else {
                        mFilteredStudentGroupList.addAll(mStudentGroupList);
                    }

                }
            }

            @Override
            public void onPostExecute() {
                if (! interrupt) {
                    // A stored group gets its rows rebuilt; otherwise the empty state is shown.
                    if (mSavedWithoutErrors) {
                        refreshAllStudentViews();
                    } else {
                        updateEmptyStudentsView();
                    }
                    // The flag is cleared before the callback, so the column load it starts is not
                    // interrupted.
                    mAsyncTaskWorking = false;

                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        };
        additioAsyncTask.execute();

        if (! additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * Rebuilds only the header from fresh root columns, without touching mAsyncTaskWorking.
     */
    private void loadHeader(final Tab currentTab){
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
            private final ArrayList<ColumnConfig> rootColumnConfigArrayList = new ArrayList<>();
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                if (!mFragment.isDetached() && mFragment.isVisible()) {
                    progressDialog.setMessage(mContext.getString(R.string.loading));
                    progressDialog.show();
                }
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                if (! mGroup.isAttachedInDAO()) {
                    mSavedWithoutErrors = false;
                }

                rootColumnConfigArrayList.clear();

                ((AppCommons) mContext.getApplicationContext()).getDaoSession().clear();

                if (currentTab == null || ! currentTab.isAttachedInDAO()) {
                    mSavedWithoutErrors = false;
                }

                currentTab.resetColumnConfigList();

                ArrayList<ColumnConfig> columnConfigArrayListIgnoringChildrenOnFolds = new ArrayList<>();

                if (! currentTab.isAssistance()) {
                    columnConfigArrayListIgnoringChildrenOnFolds.addAll(currentTab.getAllColumnConfigListIgnoringChildrenOnFolds(showHiddenColumns));
                } else {
                    columnConfigArrayListIgnoringChildrenOnFolds.addAll(currentTab.getFilteredAttendanceColumnConfigList());
                }

                // Hidden columns count only when they are shown; only root columns within the limit are kept
                int i = 0;
                // i counts every visible column, children included, so a root column past the cap
                // is left out. With a cap of 3 and columns A, A.1, B, C, column C is dropped.
                for (ColumnConfig columnConfig : columnConfigArrayListIgnoringChildrenOnFolds) {
                    if (! columnConfig.isHidden() || (showHiddenColumns && columnConfig.isHidden())) {
                        if (i < MAX_NUMBER_OF_COLUMNS && columnConfig.getParentColumnConfig() == null) {
                            rootColumnConfigArrayList.add(columnConfig);
                        }
                        i++;
                    }
                }

                currentTab.resetColumnConfigList();
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    refreshHeaderView(rootColumnConfigArrayList);
                }
                if (!mFragment.isDetached() && mFragment.isVisible() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        additioAsyncTask.execute();

        if (! additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * Saves a function formula on a column or on a single value in one transaction, and
     * recalculates the column and its dependents. Success reloads the grid keeping scroll; failure
     * shows a circular-reference or a generic error.
     */
    private void saveFxFormula(final ColumnConfig currentColumnConfig, final ColumnValue currentColumnValue, final String currentFormula) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;
            private String originalFormula;
            private Exception mException;

            private final ProgressDialog progressDialog = new ProgressDialog(mFragment.getActivity(), R.style.ProgressDialog);

            @Override
            public void onPreExecute() {
                if (currentColumnConfig != null) {
                    // The original formula, with null read as an empty string, decides on the
                    // value path whether the formula changed.
                    originalFormula = currentColumnConfig.getFormula() != null ? currentColumnConfig.getFormula() : "";
                } else if (currentColumnValue != null) {
                    originalFormula = currentColumnValue.getFormula() != null ? currentColumnValue.getFormula() : "";
                }

                // The progress dialog can't be cancelled while saving.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(mFragment.getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
                final SQLiteDatabase db = daoSession.getDatabase();

                db.beginTransaction();
                try {
                    // Column path: save the formula, drop cached values and calculated children,
                    // recompute every value, then recompute the dependents.
                    if (currentColumnConfig != null) {
                        currentColumnConfig.setFormula(currentFormula);
                        currentColumnConfig.update();

                        currentColumnConfig.resetColumnValueList();
                        currentColumnConfig.resetCalculatedColumnConfigChildren();
                        currentColumnConfig.updateColumnValuesForcingRecalculation();
                        currentColumnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                        currentColumnConfig.resetColumnValueList();
                    } else if (currentColumnValue != null) {
                        ColumnValueExt columnValueExt = currentColumnValue.getColumnValueExt();

                        // Value path: a changed formula is stored on the value's extension record,
                        // which is created when missing, and the session is cleared. A formula
                        // equal to the original clears the record's formula.
                        if (!currentFormula.equals(originalFormula)) {
                            if (columnValueExt == null) {
                                columnValueExt = new ColumnValueExt();
                                columnValueExt.setColumnValue(currentColumnValue);
                            }
                            columnValueExt.setFormula(currentFormula);
                            columnValueExt.insertOrUpdate(daoSession);
                            daoSession.clear();
                        } else if (columnValueExt != null) {
                            columnValueExt.setFormula(null);
                            columnValueExt.update();
                        }

                        // The value's column is recomputed in either case.
                        currentColumnValue.getColumnConfig().resetColumnValueList();
                        currentColumnValue.getColumnConfig().resetCalculatedColumnConfigChildren();
                        currentColumnValue.getColumnConfig().updateColumnValuesForcingRecalculation();
                        currentColumnValue.getColumnConfig().updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                        currentColumnValue.getColumnConfig().resetColumnValueList();
                    }
                    // Only a run without an exception commits.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    mSavedWithoutErrors = false;
                    mException = e;

                    if (! Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                } finally {
                    db.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    refreshColumnConfigsAndRestorePosition();
                } else {
                    if (currentColumnConfig != null) {
                        currentColumnConfig.refresh();
                    }

                    // The circular-reference message is chosen when the exception message equals
                    // "CircularReferences".
                    if ("CircularReferences".equals(mException.getMessage())) {
                        new CustomAlertDialog(mFragment, null).showMessageDialog(mFragment.getString(R.string.formulaGenerator_circularReferences));
                    } else {
                        new CustomAlertDialog(mFragment, null).showWarningDialog(mFragment.getString(R.string.alert), mFragment.getString(R.string.unknown_error));
                    }
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        additioAsyncTask.execute();

        if (! additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * Sends pending notifications with a progress dialog, then shows the service's last error, if
     * it has one.
     */
    private void syncPendingEdvoiceNotification(final Context context) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            Boolean result;
            private PendingEdvoiceNotificationService penService;
            private final ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialog);

            @Override
            public void onPreExecute() {
                penService = new PendingEdvoiceNotificationService(context);
                progressDialog.setMessage(context.getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                result = penService.startSynchronization();
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (penService.getLastError() != null) {
                    new CustomAlertDialog(context, null).showMessageDialog(penService.getLastError());
                }
            }
        };
        additioAsyncTask.execute();

        if (! additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    @Override
    public void detachActivity() {}
}
