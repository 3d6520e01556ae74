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

/**
 * A LinearLayout that implements both ViewAttachedToActivity and ViewAttachedToFragment, so it can
 * be handed an Activity or a Fragment through either interface.
 */
public class GroupTabGridViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment {

    // INITIALIZE CLASS CONTEXT, APP AND MANAGERS
    private final View rootView;
    private final GroupTabGridViewController self;
    /**
     * Final fields with no initializer must be assigned exactly once on every constructor path, or
     * the class does not compile.
     */
    private final Context mContext;
    private final Resources mResources;
    private final DaoSession mDaoSession;
    private final LoginAndLicenseManager loginManager;
    private final GroupStudentsMultiSelection groupStudentsMultiSelection;

    // INITIALIZE CONSTANTS
    private final int GROUP_DETAILS_TIME_BETWEEN_CLICKS;

    /**
     * These upper-case names are instance finals, not static constants. Each instance assigns them
     * once in its constructor, and they cannot serve where a compile-time constant is required,
     * such as a switch case label.
     */
    private final int COLUMN_VALUE_BACKGROUND_ALPHA;
    private final int COLUMN_VALUE_CATEGORY_BACKGROUND_ALPHA;

    private final int MAX_NUMBER_OF_COLUMNS;

    private final Typeface interRegular;

    /**
     * ButterKnife assigns these from the inflated layout only when binding runs, so they are null
     * before that. The library cannot assign private or static fields, which is why these have no
     * access modifier.
     */
    @BindView(R.id.horiz_scrollview_titles)
    ObservableHorizontalScrollView horizontalScrollViewTitles;

    @BindView(R.id.horiz_scrollview_columns)
    ObservableHorizontalScrollView horizontalScrollViewColumns;
    @BindView(R.id.gridlayout_students)
    GridLayout gridLayoutStudents;
    @BindView(R.id.gridlayout_columns)
    GridTwoDimensionalValueCellView gridLayoutColumns;
    @BindView(R.id.gridlayout_titles)
    GridTabHeaderView gridLayoutTitles;

    @BindView(R.id.scrollview)
    ScrollView scrollView;
    @BindView(R.id.layout_titles)
    RelativeLayout layoutColumnTitles;
    // No se encontraron columnas de calificacion
    @BindView(R.id.layout_empty_titles)
    RelativeLayout layoutNoColumnTitles;
    // Layout agregar alumnos
    @BindView(R.id.layout_add_student)
    RelativeLayout lyAddFirstStudent;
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
    @BindView(R.id.layout_edit_tab)
    RelativeLayout layoutEditTab;
    @BindView(R.id.layout_filter_attendance)
    RelativeLayout layoutFilterAttendance;
    @BindView(R.id.img_filter_attendance)
    ImageView imgFilterAttendance;
    @BindView(R.id.layout_send_pending_edvoice_notifications)
    RelativeLayout layoutSendPendingEdvoiceNotifications;
    @BindView(R.id.img_send_pending_edvoice_notifications)
    ImageView imgSendPendingEdvoiceNotifications;
    @BindView(R.id.layout_scroll_last_column)
    RelativeLayout layoutScrollLastColumn;
    @BindView(R.id.img_scroll_last_column)
    ImageView imgScrollLastColumn;
    // Walkthrough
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
    @BindView(R.id.tv_students_tutorial)
    TypefaceTextView tvStudentsTutorial;
    @BindView(R.id.img_add_student)
    ImageView ivAddStudent;
    @BindView(R.id.txt_add_students)
    TypefaceTextView tvAddStudent;
    @BindView(R.id.img_import_students)
    ImageView ivImportStudents;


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

    @BindView(R.id.ll_group_read_only)
    ViewGroup vgGroupReadOnly;
    @BindView(R.id.txt_group_read_only)
    TextView txtGroupReadOnly;

    @BindView(R.id.iv_group_read_only)
    ImageView ivGroupReadOnly;

    @BindView(R.id.grid_divider)
    View gridDivider;

    /**
     * Final fixes only the references. The lists themselves can still be added to, removed from or
     * cleared at any time.
     */
    private final ArrayList<View> mStudentGroupViewList;
    private final ArrayList<StudentGroup> mStudentGroupList;
    /**
     * Unlike mStudentGroupList, this reference is not final, so the whole list can be replaced.
     * Anything still holding the previous list will not see the replacement.
     */
    private ArrayList<StudentGroup> mFilteredStudentGroupList;
    private final ArrayList<ColumnConfig> mAllColumnConfigList;
    private final ArrayList<ColumnConfig> mRootColumnConfigList;
    private int mGroupRowHeight;
    /**
     * Boxed Boolean. It starts as null, and using it directly in a condition unboxes it, which
     * throws a NullPointerException if nothing has assigned it yet. The same applies to
     * showHiddenColumns and the step flags below.
     */
    private Boolean mAsyncTaskWorking;
    private Tab mTab;
    private Activity mActivity;
    private Fragment mFragment;
    private Group mGroup;
    private Boolean showHiddenColumns;
    private StudentGroup randomStudentGroup;
    private Boolean step2Done, step3Done, step4Done;
    private List<String> mFilterQuery;
    private Runnable onEmptyGroupStandardsCallback;
    private Runnable onEmptyGroupSkillsCallback;
    private ColumnConfig averageColumn;
    private final Runnable deselectColumnsRunnable;

    // Listeners for grid cells, column titles and students
    public DebouncedOnClickListener columnCellStandardSkillAverageOnClickListener;
    public View.OnLongClickListener columnCellStandardSkillAverageOnLongClickListener;
    public DebouncedOnClickListener studentOnClickListener;
    public DebouncedOnClickListener columnCellOnClickListener;
    public View.OnCreateContextMenuListener columnCellOnCreateContextMenuListener;
    public DebouncedOnClickListener importStudentListener;
    public DebouncedOnClickListener addColumnListener;
    public DebouncedOnClickListener columnCellAttendanceSummaryOnClickListener;
    public DebouncedOnClickListener addStudentListener;
    public DebouncedOnClickListener columnGroupSkillOnClickListener;
    public View.OnCreateContextMenuListener columnGroupSkillOnCreateContextMenuListener;
    public DebouncedOnClickListener columnGroupStandardOnClickListener;
    public View.OnCreateContextMenuListener columnGroupStandardOnCreateContextMenuListener;
    public DebouncedOnClickListener columnTitleStandardSkillAverageOnClickListener;
    public View.OnCreateContextMenuListener columnTitleStandardSkillAverageOnCreateContextMenuListener;
    public DebouncedOnClickListener columnStandardOnClickListener;
    public View.OnCreateContextMenuListener columnStandardOnCreateContextMenuListener;
    public DebouncedOnClickListener columnSkillOnClickListener;
    public View.OnCreateContextMenuListener columnSkillOnCreateContextMenuListener;
    public View.OnCreateContextMenuListener columnTitleOnCreateContextMenuListener;
    public DebouncedOnClickListener columnTitleOnClickListener;
    /**
     * These listeners have no access modifier, so only classes in com.melsavik.controllers can
     * read or set them, unlike the public listeners above.
     */
    DebouncedOnClickListener categoryColumnOnClickListener;
    DebouncedOnClickListener innerCategoryColumnOnClickListener;
    public View.OnCreateContextMenuListener innerCategoryColumnOnCreateContextMenuListener;
    DebouncedOnClickListener innerFormulaOnClickListener;
    DebouncedOnClickListener activityOnClickListener;
}
