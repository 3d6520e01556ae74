/*
 * Dialog fragment that creates, edits or deletes one ColumnConfig of a Tab, and reports the
 * outcome to its target fragment through onActivityResult. onCreate reads the column, tab and
 * parent from the arguments and keeps a clone as the unedited snapshot. onCreateView binds and
 * tints the widgets, and initializeViews then fills them and wires the listeners in a fixed order.
 * Sub-pickers answer through onActivityResult by request code and update the shared selection
 * fields. Saving copies the form into the column and compares it with the snapshot. It may ask how
 * to treat old values, then writes everything in one database transaction on a background task.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.DropdownAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.SupportSeekBar;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ObjectHelper;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.ColorRange;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigDao;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.PlanningSectionActivity;
import com.melsavik.model.PlanningSectionActivityDao;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricValue;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.model.ValueRange;
import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Holds the edited column and its snapshot side by side. Save, cancel and delete each end by
 * calling the target fragment's onActivityResult with getTargetRequestCode() and dismissing. There
 * are two exceptions: a failure keeps the dialog open, and a formula editor opened after saving
 * takes over reporting to the same target.
 */
public class ColumnConfigDlgFragment
		extends
		CustomDialogFragment {
	/**
	 * Argument key for the child-column flag. newInstance(ColumnConfig, Boolean) always sets it
	 * true. newInstance(Tab, ColumnConfig) sets it from whether the given column has a parent.
	 * onCreate copies it into isChildColumn, which manageQuickCase checks.
	 */
	public static final String KEY_ARG_CHILD_COLUMN = "isChildColumn";
	/**
	 * Operation codes stored under "operation" in the result bundle. The save task reports CREATE
	 * when the column had no id and UPDATE otherwise. The delete task reports DELETE.
	 */
	public final static int OPERATION_CREATE = 0;
	public final static int OPERATION_UPDATE = 1;
	public final static int OPERATION_DELETE = 2;
	/**
	 * Negative codes that checkRequiredFields passes to alertRequiredFields, which maps each one
	 * to its warning text. They are private and never leave this class.
	 */
	private static final int COLUMN_CONFIG_DIALOG_REQUIRED_FIELDS_ERROR = -1;
	private static final int COLUMN_CONFIG_DIALOG_REQUIRED_INTERVAL_ERROR = -2;
	private static final int COLUMN_CONFIG_DIALOG_CALCULATED_ATTENDANCE_REQUIRED_FIELDS_ERROR = -3;
	private static final int COLUMN_CONFIG_DIALOG_REQUIRED_MAX_VALUE = -4;
	private static final int COLUMN_CONFIG_DIALOG_REQUIRED_MAX_VALUE_NON_ZERO = -5;
	/**
	 * Alias for this, for use inside anonymous listeners and tasks, where a bare this would name
	 * the inner object. It serves as the target fragment for every picker and as the owner of
	 * every alert.
	 */
	private ColumnConfigDlgFragment self = this;
	private Context mContext;
	private RelativeLayout fragmentContainer;
	private TextView txtTitle;
	private TypefaceTextView txtSave;
	private TypefaceTextView txtCancel;
	private TypefaceTextView txtDelete;
	private TypefaceTextView txtBasicConfig;
	private LinearLayout llGoogleClassroom;
	private LinearLayout llMoodle;
	private LinearLayout llTeams;
	private ImageView ivButtonUp;
	private ImageView ivButtonDown;
	private LinearLayout llOptions;
	private RelativeLayout rlOtherOptions;
	/**
	 * Column being edited. Form values are copied into this same object both at save and at
	 * cancel, which is why it can be compared with mColumnConfigOriginal by equals.
	 */
	private ColumnConfig mColumnConfig;
	/**
	 * Snapshot taken in onCreate before any edit. hasChanges, askBeforeSaving and the save task
	 * compare against it, and it is returned to the target as ColumnConfigOriginal.
	 */
	private ColumnConfig mColumnConfigOriginal;
	/**
	 * Current choice from the mark type picker. onUpdateSelectedMarkType and
	 * onUpdateSelectedRubric each clear the other selection, so a picker answer leaves only one of
	 * the two set.
	 */
	private MarkType mMarkTypeSelected;
	/**
	 * Mark type shown when an existing column was opened. askBeforeSaving and the save task read
	 * it to tell whether the column started out as an icon type.
	 */
	private MarkType mInitialMarkTypeSelected;
	private Rubric mRubricSelected;
	private Group mGroup;
	private DaoSession daoSession;
	private FloatLabeledEditText editTitle;
	private Spinner spTitleType;
	private FloatLabeledEditText editSubtitle;
	private FloatLabeledEditText editDefaultValue;
	private FloatLabeledEditText editPositiveNegativeInterval;
	private LinearLayout llDefaultIconValue;
	private ImageView ivIcon;
	private TypefaceTextView tvIconHint;
	private Spinner spRoundingMode;
	private Spinner spRoundingDecimal;
	private CheckBox cbCompulsoryShowMaxMark;
	private FloatLabeledEditText editCompulsoryMaxMark;
	private Boolean mAddChildColumn;
	/**
	 * True for a column that sits under a parent. It stops manageQuickCase from turning the title
	 * into a date-or-text choice.
	 */
	private Boolean isChildColumn;
	/**
	 * Parent column, taken from the arguments for a new child, or assigned inside the edit-mode
	 * condition in onCreate from the stored column. When set for a new column, the save task links
	 * the column to it and rebuilds the parent's category formula.
	 */
	private ColumnConfig mParentColumnConfig;
	private SupportSeekBar sbWidth;
	private TypefaceTextView tvWidth;
	private CheckBox chckHide;
	private CheckBox cbLockColumn;
	private CheckBox chckAddAverageRow;
	private CheckBox chckUseRoundedValueInFormula;
	private CheckBox chckShowMaxMark;
	private CheckBox chckColor;
	private CheckBox chckCategoryColor;
	private FloatLabeledEditText editMaxMark;
	private View viewColor;
	private View viewCategoryColor;
	private LinearLayout llColumnColor;
	private LinearLayout llCategoryColumnColor;
	private LinearLayout llAddAverageRow;
	private LinearLayout llHideColumn;
	private LinearLayout llLockColumn;
	private LinearLayout llLockStartDate;
	private TypefaceTextView tvLockColumn;
	private TypefaceTextView tvLockStartDate;
	private EditText editLockStartDate;
	private EditText editLockStartTime;
	private Button btnClearLockStartDate;
	/**
	 * The lock date is displayed with the device's medium date format and a fixed HH:mm time.
	 * fillColumnConfigWithFormFieldsValues parses the displayed texts back with these same two
	 * formats, so they must stay paired.
	 */
	private DateFormat dateFormatLockStartDate;
	private DateFormat timeFormatLockStartDate;
	/**
	 * Date half and time half picked for the lock start, merged by updateLockStartDateViews. Both
	 * start from the stored lock start in onCreateView, and both are nulled whenever the lock is
	 * cleared.
	 */
	private Date lockColumnStartDate;
	private Date lockColumnStartTime;
	private CheckBox chckUseConditionalValueInFormula;
	private LinearLayout llRounding;
	private LinearLayout llRoundingSpinner;
	private RelativeLayout rlRoundingStatus;
	private ImageView ivRoundingCaret;
	private LinearLayout llMaxMark;
	private RelativeLayout rlMarkType;
	private LinearLayout llDefault;
	private LinearLayout llAttendanceMarkType;
	private TypefaceTextView tvMarktype;
	private TypefaceTextView tvMarktypeConfig;
	private RelativeLayout rlCategory;
	private LinearLayout llCategory;
	private TypefaceTextView tvCategoryTitle;
	private TypefaceTextView tvCategoryConfig;
	private TypefaceTextView tvRoundingStatus;
	/**
	 * Working copies of the column's color and value ranges. The range dialogs replace these lists
	 * whole, and the matching Updated flags make hasChanges report a change and tell the save task
	 * to write them.
	 */
	private ArrayList<ColorRange> mColorRangeList;
	private ArrayList<ValueRange> mValueRangeList;
	private Boolean columnConfigHasRubricInitial = false;
	private Boolean colorRangeListUpdated = false;
	private Boolean valueRangeListUpdated = false;
	private LinearLayout llColorRange;
	private TypefaceTextView tvColorRangeConfig;
	private LinearLayout llValueRange;
	private TypefaceTextView tvValueRangeConfig;
	/**
	 * Entry chosen as the default for picker, numeric and icon types.
	 * fillColumnConfigWithFormFieldsValues writes its number and its name or icon image into the
	 * column.
	 */
	private MarkTypeValue mMarkTypeValueSelected;
	private TypefaceTextView tvDefaultIconValue;
	/**
	 * Opens the date picker for a date title; the answer arrives as request 46. manageQuickCase
	 * attaches it to the title field.
	 */
	public View.OnClickListener dateTypeClickListener;
	private Spinner spVisibilityType;
	private LinearLayout llWidthColumn;
	private TypefaceTextView tvAttendanceMarkTypeTitle;
	private TypefaceTextView tvAttendanceMarkTypeConfig;
	/**
	 * Index into Constants.COLORS_COLUMN for the swatch color. It is null when no palette color is
	 * chosen or when setCustomColor supplied a custom one, and in that null case
	 * fillColumnConfigWithFormFieldsValues falls back to customHexColor.
	 */
	private Integer colorIndex = null;
	private LinearLayout llCompulsoryMaxMark;
	/**
	 * Last custom color as "#RRGGBB" text, set only by setCustomColor.
	 */
	private String customHexColor;
	private View mRootView;
	/**
	 * Widgets tinted with the group color by updateViewColor; bindViews fills these lists once.
	 */
	private List<TextView> labelsCollection = new ArrayList<>();
	private List<ImageView> iconsCollection = new ArrayList<>();
	private List<CheckBox> checkBoxCollection = new ArrayList<>();
	/**
	 * Dependents to recalculate after a save. onCreate seeds it with the current dependents of a
	 * rubric column, and the save task adds the dependents found at save time. As a LinkedHashSet
	 * it keeps first-seen order and drops repeats.
	 */
	private LinkedHashSet<ColumnConfig> allDependentColumnConfigsSetWithSmartSort = new LinkedHashSet<>();
	private Tab tab;
	/**
	 * True when the column had no id in onCreate. It decides insert versus update,
	 * OPERATION_CREATE versus OPERATION_UPDATE, and whether cancel re-reads the column.
	 */
	private Boolean createMode = false;
	/**
	 * Last handled title-type item. manageQuickCase ignores selections equal to it, which includes
	 * the callback a Spinner delivers for its initial selection.
	 */
	private String spInitialValue = null;
	private ScrollView scrollView;
	private LoginAndLicenseManager loginManager;
	private FloatingHelpLayout floatingHelp;
	/**
	 * True when the group passes isMigrated_6_0 and the tab is a standards, skills or specific
	 * skills tab. initializeViews then hides the conditional value option.
	 */
	private boolean standardSkillsMode = false;
	/**
	 * Bound by ButterKnife.bind in onCreateView, not by bindViews; initializeViews hides it in
	 * standardSkillsMode.
	 */
	@BindView(R.id.ll_use_formula_conditionalvalue_container)
	ViewGroup llUseFormulaConditionalvalueContainer;
	@BindView(R.id.rl_use_formula_conditionalvalue)
	ViewGroup rlUseFormulaConditionalvalue;

	/**
	 * Fragments are re-created through their public no-argument constructor, so only defaults are
	 * set here and the real state comes from the arguments in onCreate. The date title listener
	 * opens a picker seeded with the assistance date, and the answer arrives as request 46.
	 */
	public ColumnConfigDlgFragment() {
		mAddChildColumn = false;
		isChildColumn = false;
		dateTypeClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = DatePickerDlgFragment.newInstance(mColumnConfig.getAssistanceDate());
				newFragment.setTargetFragment(self, 46);
				newFragment.show(self.getFragmentManager(), "datePicker");
			}
		};
	}

	/**
	 * Builds the dialog that adds a child under columnConfig. The given column becomes
	 * ParentColumnConfig, and a fresh column with the parent's tab and defaults becomes the one
	 * edited. Because the fresh column has no id, onCreate enters create mode.
	 */
	public static ColumnConfigDlgFragment newInstance(ColumnConfig columnConfig, Boolean addColumn) {
		ColumnConfigDlgFragment frag_inner = new ColumnConfigDlgFragment();
		Bundle args = new Bundle();
		args.putSerializable("Tab", columnConfig.getTab());
		args.putSerializable("ParentColumnConfig", columnConfig);
		args.putBoolean("AddChildColumn", addColumn);
		ColumnConfig column = new ColumnConfig();
		column.setTab(columnConfig.getTab());
		column.setDefaults();
		args.putSerializable("ColumnConfig", column);
		args.putBoolean(KEY_ARG_CHILD_COLUMN, true);
		frag_inner.setArguments(args);
		return frag_inner;
	}

	/**
	 * Opens a new column with defaults on tab.
	 */
	public static ColumnConfigDlgFragment newInstance(Tab tab) {
		return newInstance(tab, null);
	}

	/**
	 * Same as newInstance(Tab, ColumnConfig), with the FilteredStudents list added to the same
	 * arguments bundle.
	 */
	public static ColumnConfigDlgFragment newInstance(Tab tab, ArrayList<StudentGroup> filteredStudents, ColumnConfig column) {
		ColumnConfigDlgFragment frag_inner = ColumnConfigDlgFragment.newInstance(tab, column);
		Bundle args = frag_inner.getArguments();
		args.putSerializable("FilteredStudents", filteredStudents);
		frag_inner.setArguments(args);
		return frag_inner;
	}

	/**
	 * Opens an existing column on its own tab.
	 */
	public static ColumnConfigDlgFragment newInstance(ColumnConfig column) {
		return newInstance(column.getTab(), column);
	}

	/**
	 * A null column is replaced by a default one on tab; it has no id, so it opens in create mode.
	 * Only a given column records whether it has a parent under KEY_ARG_CHILD_COLUMN. For the
	 * default column, isChildColumn keeps its false value from the constructor.
	 */
	public static ColumnConfigDlgFragment newInstance(Tab tab, ColumnConfig column) {
		ColumnConfigDlgFragment frag_inner = new ColumnConfigDlgFragment();
		Bundle args = new Bundle();
		args.putSerializable("Tab", tab);
		if (column == null) {
			column = new ColumnConfig();
			column.setTab(tab);
			column.setDefaults();
		} else {
			boolean isColumnChild = column.getParentColumnConfig() != null ? true : false;
			args.putBoolean(KEY_ARG_CHILD_COLUMN, isColumnChild);
		}
		args.putSerializable("ColumnConfig", column);
		frag_inner.setArguments(args);
		return frag_inner;
	}

	/**
	 * Reads the arguments in a fixed order. The column comes first, because the snapshot and
	 * createMode depend on it; tab, parent and the two flags follow. Every newInstance puts a
	 * ColumnConfig and a Tab, and the later lines read both without null checks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, 0);
		if (getArguments() != null && getArguments().containsKey("ColumnConfig")) {
			mColumnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfig");
			// Null visibility and type become 0 before the clone is taken, so the snapshot and the
			// edited column start equal on these fields.
			if (mColumnConfig.getVisibility() == null) {
				mColumnConfig.setVisibility(0);
			}
			if (mColumnConfig.getType() == null) {
				mColumnConfig.setType(0);
			}
			// Snapshot for change detection. Its id and guid are set explicitly so it carries the
			// same identity as the edited column.
			mColumnConfigOriginal = mColumnConfig.clone();
			mColumnConfigOriginal.setId(mColumnConfig.getId());
			mColumnConfigOriginal.setGuid(mColumnConfig.getGuid());
			// This applies to stored columns outside the rubric case, the calculated skill and
			// standard cases, and type values 7, 8 and 9. For those, the snapshot's
			// calculated-attendance fields start empty. fillColumnConfigWithFormFieldsValues
			// clears the same fields on the edited column when the chosen mark type is not a
			// calculated-attendance one, so the two then agree on them.
			if (mColumnConfig.isAttachedInDAO() && mColumnConfig.getRubric() == null && !mColumnConfig.isCalculatedGroupSkillColumn() && !mColumnConfig.isCalculatedGroupStandardColumn() && mColumnConfigOriginal.getType() != 7 && mColumnConfigOriginal.getType() != 8 && mColumnConfigOriginal.getType() != 9) {
				mColumnConfigOriginal.setCalculatedAttendanceStartDate(null);
				mColumnConfigOriginal.setCalculatedAttendanceEndDate(null);
				mColumnConfigOriginal.setCalculatedAttendanceMinValue(null);
				mColumnConfigOriginal.setCalculatedAttendanceMaxValue(null);
				mColumnConfigOriginal.setCalculatedAttendanceSelectedOptions(null);
			}
		}
		if (getArguments() != null && getArguments().containsKey("Tab")) {
			tab = ((Tab) getArguments().getSerializable("Tab"));
		}
		if (getArguments() != null && getArguments().containsKey("ParentColumnConfig")) {
			mParentColumnConfig = ((ColumnConfig) getArguments().getSerializable("ParentColumnConfig"));
		}
		if (getArguments() != null && getArguments().containsKey("AddChildColumn")) {
			mAddChildColumn = ((Boolean) getArguments().getBoolean("AddChildColumn"));
		}
		if (getArguments() != null && getArguments().containsKey(KEY_ARG_CHILD_COLUMN)) {
			isChildColumn = ((Boolean) getArguments().getBoolean(KEY_ARG_CHILD_COLUMN));
		}
		// A missing id means a new column; the insert happens only in the save task.
		createMode = mColumnConfig.getId() == null;
		// New columns start with empty range lists. Existing ones copy the stored lists after a
		// reset, so dialog edits touch only these copies until the save task writes them.
		if (createMode) {
			mColorRangeList = new ArrayList<>();
			mValueRangeList = new ArrayList<>();
		} else {
			// The assignment inside this condition also stores the column's parent in
			// mParentColumnConfig. A child of an average-difference-base category parent whose max
			// value is null or 0.0 gets a max value of 10 before the form is filled.
			if (mColumnConfig.isAttachedInDAO() && mColumnConfig.getParentColumnConfig() != null && (mParentColumnConfig = mColumnConfig.getParentColumnConfig()).getVirtualMarkTypeType().equals(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVG_DIFF_BASE) && (mColumnConfig.getMaxValue() == null || mColumnConfig.getMaxValue().equals(0.0))) {
				mColumnConfig.setMaxValue(10d);
			}
			mColumnConfig.resetColorRangeList();
			mColorRangeList = new ArrayList<>(mColumnConfig.getColorRangeList());
			mColumnConfig.resetValueRangeList();
			mValueRangeList = new ArrayList<>(mColumnConfig.getValueRangeList());
			// For a rubric column, the dependents are captured while the column still holds its
			// original rubric. The save task merges them with the dependents found at save time,
			// so columns tied to the old rubric are recalculated too.
			if (mColumnConfig.getRubric() != null) {
				columnConfigHasRubricInitial = true;
				allDependentColumnConfigsSetWithSmartSort.addAll(mColumnConfig.getDependentColumnConfigListWithSmartSort());
			}
		}
		// mGroup supplies the tint color and is passed to several pickers. standardSkillsMode
		// depends on both the group and the tab kind.
		mGroup = tab.getGroup();
		if (mGroup.isMigrated_6_0() && (tab.isStandardsTab() || tab.isSkillsTab() || tab.isSpecificSkillsTab())) {
			standardSkillsMode = true;
		}
		// Crash log breadcrumb, skipped in development builds.
		if (!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("ColumnConfigDlgFragment");
		}
	}

	/**
	 * Sets up the view in order: window options, context and DAO session, inflation and binding,
	 * lock date state, then bindViews, initializeViews and tinting. initializeViews uses widgets
	 * found by bindViews, and updateViewColor walks the lists that bindViews fills, so this order
	 * must hold.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before the dialog receives its content, which happens
		// after onCreateView returns, so this comes first.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The application context is kept and cast to AppCommons for the DAO session. The save,
		// delete and no-change paths cast it the same way.
		mContext = getActivity().getApplicationContext();
		loginManager = LoginAndLicenseManager.getInstance();
		daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
		mRootView = inflater.inflate(R.layout.dlgfragment_addcolumn, container, false);
		ButterKnife.bind(self, mRootView);
		// Both lock halves start from the stored lock start. A later pick of only the date or only
		// the time then keeps the other half.
		dateFormatLockStartDate = android.text.format.DateFormat.getMediumDateFormat(getActivity());
		timeFormatLockStartDate = new SimpleDateFormat("HH:mm");
		if (mColumnConfig.getLockStartDate() != null) {
			lockColumnStartDate = new Date(mColumnConfig.getLockStartDate().getTime());
			lockColumnStartTime = new Date(mColumnConfig.getLockStartDate().getTime());
		}
		bindViews();
		initializeViews(savedInstanceState);
		updateViewColor();
		return mRootView;
	}

	/**
	 * Finds every widget by id and wires the header that toggles the options block. The three
	 * collections filled at the end are what updateViewColor tints, beside the save text, the
	 * arrows, the edit hints and the width bar.
	 */
	private void bindViews() {
		fragmentContainer = (RelativeLayout) mRootView.findViewById(R.id.fragment_container);
		scrollView = (ScrollView) mRootView.findViewById(R.id.scroll_view);
		txtTitle = (TextView) mRootView.findViewById(R.id.txt_title);
		txtSave = (TypefaceTextView) mRootView.findViewById(R.id.txt_save);
		txtCancel = (TypefaceTextView) mRootView.findViewById(R.id.txt_cancel);
		txtDelete = (TypefaceTextView) mRootView.findViewById(R.id.txt_delete);
		txtBasicConfig = (TypefaceTextView) mRootView.findViewById(R.id.txt_basicConfiguration);
		llGoogleClassroom = (LinearLayout) mRootView.findViewById(R.id.ll_google_classroom_wrapper);
		llMoodle = (LinearLayout) mRootView.findViewById(R.id.ll_moodle_wrapper);
		llTeams = (LinearLayout) mRootView.findViewById(R.id.ll_teams_wrapper);
		ivButtonUp = (ImageView) mRootView.findViewById(R.id.iv_button_up);
		ivButtonDown = (ImageView) mRootView.findViewById(R.id.iv_button_down);
		llOptions = (LinearLayout) mRootView.findViewById(R.id.ll_options);
		rlOtherOptions = (RelativeLayout) mRootView.findViewById(R.id.rl_other_options);
		// Each tap flips the options block between shown and hidden.
		rlOtherOptions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeOtherOptionsVisibilty(!(llOptions.getVisibility() == View.VISIBLE));
			}
		});
		editTitle = (FloatLabeledEditText) mRootView.findViewById(R.id.edit_title);
		spTitleType = (Spinner) mRootView.findViewById(R.id.sp_title_type);
		editSubtitle = (FloatLabeledEditText) mRootView.findViewById(R.id.edit_subtitle);
		rlMarkType = (RelativeLayout) mRootView.findViewById(R.id.rl_marktype);
		tvMarktype = (TypefaceTextView) mRootView.findViewById(R.id.tv_marktype);
		tvMarktypeConfig = (TypefaceTextView) mRootView.findViewById(R.id.tv_marktype_config);
		llDefault = (LinearLayout) mRootView.findViewById(R.id.ll_default);
		editDefaultValue = (FloatLabeledEditText) mRootView.findViewById(R.id.edit_default_value);
		llDefaultIconValue = (LinearLayout) mRootView.findViewById(R.id.ll_default_icon);
		ivIcon = (ImageView) mRootView.findViewById(R.id.iv_icon);
		tvDefaultIconValue = (TypefaceTextView) mRootView.findViewById(R.id.tv_defualt_icon);
		tvIconHint = (TypefaceTextView) mRootView.findViewById(R.id.txt_icon_hint);
		editPositiveNegativeInterval = (FloatLabeledEditText) mRootView.findViewById(R.id.edit_positivenegative_interval);
		llAttendanceMarkType = (LinearLayout) mRootView.findViewById(R.id.ll_marktype_attendance);
		tvAttendanceMarkTypeTitle = (TypefaceTextView) mRootView.findViewById(R.id.tv_marktype_attendance_title);
		tvAttendanceMarkTypeConfig = (TypefaceTextView) mRootView.findViewById(R.id.marktype_attendance_config);
		llCategory = (LinearLayout) mRootView.findViewById(R.id.ll_category);
		tvCategoryTitle = (TypefaceTextView) mRootView.findViewById(R.id.tv_category);
		tvCategoryConfig = (TypefaceTextView) mRootView.findViewById(R.id.tv_category_config);
		rlCategory = (RelativeLayout) mRootView.findViewById(R.id.rl_category);
		llCategoryColumnColor = (LinearLayout) mRootView.findViewById(R.id.ll_category_column_color);
		viewCategoryColor = mRootView.findViewById(R.id.view_category_column_color);
		chckCategoryColor = (CheckBox) mRootView.findViewById(R.id.category_chck_color);
		llCompulsoryMaxMark = (LinearLayout) mRootView.findViewById(R.id.ll_compulsory_max_mark);
		editCompulsoryMaxMark = (FloatLabeledEditText) mRootView.findViewById(R.id.edit_compulsory_max_mark);
		cbCompulsoryShowMaxMark = (CheckBox) mRootView.findViewById(R.id.chck_compulsory_show_max_mark);
		llRounding = (LinearLayout) mRootView.findViewById(R.id.ll_rounding);
		tvRoundingStatus = (TypefaceTextView) mRootView.findViewById(R.id.tv_rounding_status);
		ivRoundingCaret = (ImageView) mRootView.findViewById(R.id.iv_rounding_caret);
		llRoundingSpinner = (LinearLayout) mRootView.findViewById(R.id.ll_rounding_spinner);
		rlRoundingStatus = (RelativeLayout) mRootView.findViewById(R.id.rl_rounding_status);
		spRoundingMode = (Spinner) mRootView.findViewById(R.id.sp_rounding_mode);
		spRoundingDecimal = (Spinner) mRootView.findViewById(R.id.sp_rounding_decimal);
		spVisibilityType = (Spinner) mRootView.findViewById(R.id.sp_visibility);
		llMaxMark = (LinearLayout) mRootView.findViewById(R.id.ll_max_mark);
		editMaxMark = (FloatLabeledEditText) mRootView.findViewById(R.id.edit_max_mark);
		llValueRange = (LinearLayout) mRootView.findViewById(R.id.ll_value_range);
		tvValueRangeConfig = (TypefaceTextView) mRootView.findViewById(R.id.value_range_config);
		chckUseConditionalValueInFormula = (CheckBox) mRootView.findViewById(R.id.chck_use_formula_conditionalvalue);
		llColumnColor = (LinearLayout) mRootView.findViewById(R.id.ll_column_color);
		viewColor = mRootView.findViewById(R.id.view_column_color);
		llHideColumn = (LinearLayout) mRootView.findViewById(R.id.ll_hide_column);
		chckHide = (CheckBox) mRootView.findViewById(R.id.chck_hide_column);
		llAddAverageRow = (LinearLayout) mRootView.findViewById(R.id.ll_average_row);
		chckAddAverageRow = (CheckBox) mRootView.findViewById(R.id.chck_add_average_row);
		chckUseRoundedValueInFormula = (CheckBox) mRootView.findViewById(R.id.chck_use_formula_roundedvalue);
		chckShowMaxMark = (CheckBox) mRootView.findViewById(R.id.chck_show_max_mark);
		chckColor = (CheckBox) mRootView.findViewById(R.id.chck_color);
		llWidthColumn = (LinearLayout) mRootView.findViewById(R.id.ll_column_width);
		tvWidth = (TypefaceTextView) mRootView.findViewById(R.id.txt_column_width_value);
		sbWidth = (SupportSeekBar) mRootView.findViewById(R.id.sb_column_width);
		llColorRange = (LinearLayout) mRootView.findViewById(R.id.ll_color_range);
		tvColorRangeConfig = (TypefaceTextView) mRootView.findViewById(R.id.color_range_config);
		llLockStartDate = (LinearLayout) mRootView.findViewById(R.id.ll_lock_startdate);
		tvLockStartDate = (TypefaceTextView) mRootView.findViewById(R.id.txt_lock_start_date);
		editLockStartDate = (EditText) mRootView.findViewById(R.id.edit_lock_startdate);
		editLockStartTime = (EditText) mRootView.findViewById(R.id.edit_lock_starttime);
		btnClearLockStartDate = (Button) mRootView.findViewById(R.id.btn_clear_lock_startdate);
		llLockColumn = (LinearLayout) mRootView.findViewById(R.id.ll_lock_column);
		tvLockColumn = (TypefaceTextView) mRootView.findViewById(R.id.txt_lock_column);
		cbLockColumn = (CheckBox) mRootView.findViewById(R.id.cb_lock_column);
		// Labels, carets and check boxes gathered for tinting with the group color.
		labelsCollection.add(tvAttendanceMarkTypeTitle);
		labelsCollection.add(tvDefaultIconValue);
		labelsCollection.add(tvLockColumn);
		labelsCollection.add(tvLockStartDate);
		labelsCollection.add(tvCategoryTitle);
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_column_mark_type));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_round));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_group_color));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_category_group_color));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_column_width));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_hide_column));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.tv_color_range_title));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_add_average_row));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_use_formula_roundedvalue));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_use_formula_conditionalvalue));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_show_max_mark));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.tv_value_range_title));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_category_type));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_column_visibility));
		labelsCollection.add((TypefaceTextView) mRootView.findViewById(R.id.txt_compulsory_show_max_mark));
		iconsCollection.add((ImageView) mRootView.findViewById(R.id.iv_marktype_caret));
		iconsCollection.add((ImageView) mRootView.findViewById(R.id.iv_caret));
		iconsCollection.add((ImageView) mRootView.findViewById(R.id.iv_rounding_caret));
		iconsCollection.add((ImageView) mRootView.findViewById(R.id.iv_value_caret));
		iconsCollection.add((ImageView) mRootView.findViewById(R.id.iv_attendance_caret));
		iconsCollection.add((ImageView) mRootView.findViewById(R.id.iv_category_caret));
		checkBoxCollection.add(chckHide);
		checkBoxCollection.add(chckAddAverageRow);
		checkBoxCollection.add(chckColor);
		checkBoxCollection.add(chckCategoryColor);
		checkBoxCollection.add(chckUseRoundedValueInFormula);
		checkBoxCollection.add(chckUseConditionalValueInFormula);
		checkBoxCollection.add(chckShowMaxMark);
		checkBoxCollection.add(cbLockColumn);
		checkBoxCollection.add(cbCompulsoryShowMaxMark);
	}

	/**
	 * true shows the options block with the up arrow, and false hides it with the down arrow.
	 * initializeViews opens new columns collapsed and existing ones expanded.
	 */
	private void changeOtherOptionsVisibilty(Boolean value) {
		if (!value) {
			ivButtonDown.setVisibility(View.VISIBLE);
			ivButtonUp.setVisibility(View.GONE);
			llOptions.setVisibility(View.GONE);
		} else {
			ivButtonDown.setVisibility(View.GONE);
			ivButtonUp.setVisibility(View.VISIBLE);
			llOptions.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tints the accent widgets with the group color, or with the red text color when the group has
	 * none.
	 */
	private void updateViewColor() {
		int color = ContextCompat.getColor(mContext, R.color.textcolor_red);
		if (mGroup.getColor() != null) {
			color = mGroup.getRGBColor();
		}
		txtSave.setTextColor(color);
		ivButtonUp.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		ivButtonDown.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		for (FloatLabeledEditText floatLabeledEdit : Arrays.asList(editTitle, editSubtitle, editDefaultValue, editPositiveNegativeInterval, editMaxMark, editCompulsoryMaxMark)) {
			floatLabeledEdit.setHintTextColor(color);
		}
		for (TextView v : labelsCollection) {
			v.setTextColor(color);
		}
		for (ImageView v : iconsCollection) {
			v.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		for (CheckBox v : checkBoxCollection) {
			// mutate() gives each check box its own drawable state. Without it, tinting one
			// background could spill over to others that share the same drawable resource.
			v.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		// The track is tinted with SRC_ATOP. The thumb is mutated first and tinted with MULTIPLY,
		// like the other widgets.
		sbWidth.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		sbWidth.getSeekBarThumb().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Fills the form in a set order: title and options state, external source rows, the mark type
	 * or rubric of an existing column, visibility rules, field values, then buttons and the
	 * assistance and quick cases. The last two override rows that manageFormFieldsVisibility
	 * showed, so moving them earlier would let the generic rules win.
	 */
	private void initializeViews(Bundle savedInstanceState) {
		if (mColumnConfig.getId() == null) {
			changeOtherOptionsVisibilty(false);
		} else {
			txtTitle.setText(R.string.columnConfig_editColumn);
			changeOtherOptionsVisibilty(true);
		}
		// Each external source row appears only for columns from that source, and opens its stored
		// link in a browser when the link is non-empty. Rows for other sources are INVISIBLE,
		// which keeps their space in the layout.
		if (mColumnConfig.isExternalSourceClassroom()) {
			llGoogleClassroom.setVisibility(View.VISIBLE);
			if (mColumnConfig.isExternalSourceClassroomNotOwner()) {
				((ImageView) mRootView.findViewById(R.id.iv_google_classroom)).setImageDrawable(getResources().getDrawable(R.drawable.ic_google_classroom_gray));
			}
			llGoogleClassroom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (mColumnConfig.getExternalLink(1) != null && mColumnConfig.getExternalLink(1).length() > 0) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mColumnConfig.getExternalLink(1)));
						startActivity(browserIntent);
					}
				}
			});
		} else {
			llGoogleClassroom.setVisibility(View.INVISIBLE);
		}
		if (mColumnConfig.isExternalSourceMoodle()) {
			llMoodle.setVisibility(View.VISIBLE);
			if (mColumnConfig.isExternalSourceMoodleNotAssignment()) {
				((ImageView) mRootView.findViewById(R.id.iv_moodle)).setImageDrawable(getResources().getDrawable(R.drawable.ic_moodle_gray));
			}
			llMoodle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (mColumnConfig.getExternalLink(5) != null && mColumnConfig.getExternalLink(5).length() > 0) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mColumnConfig.getExternalLink(5)));
						startActivity(browserIntent);
					}
				}
			});
		} else {
			llMoodle.setVisibility(View.INVISIBLE);
		}
		if (mColumnConfig.isExternalSourceTeams()) {
			llTeams.setVisibility(View.VISIBLE);
			llTeams.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (mColumnConfig.getExternalLink(9) != null && mColumnConfig.getExternalLink(9).length() > 0) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mColumnConfig.getExternalLink(9)));
						startActivity(browserIntent);
					}
				}
			});
		} else {
			llTeams.setVisibility(View.INVISIBLE);
		}
		// In standards and skills mode the conditional value option is hidden.
		if (standardSkillsMode) {
			llUseFormulaConditionalvalueContainer.setVisibility(View.GONE);
		}
		// The visibility choice is hidden for the license cases checked by
		// userIsVolumePurchaseOrEdvoiceOnly.
		if (userIsVolumePurchaseOrEdvoiceOnly()) {
			((LinearLayout) mRootView.findViewById(R.id.ll_column_visibility)).setVisibility(View.GONE);
		}
		// Adapters and listeners are set before values are loaded, so the spinners have rows to
		// select below.
		initFormFields();
		// The selection is rebuilt from the stored column only on the first open of an existing
		// column. A restored dialog skips this and keeps its current fields.
		if (savedInstanceState == null && mColumnConfig.getId() != null) {
			if (mColumnConfig.isRubricColumn()) {
				mRubricSelected = mColumnConfig.getRubric();
			} else if (mColumnConfig.isCalculatedFormulaColumn()) {
				Long maxId = MarkType.getMaxId(((AppCommons) mContext.getApplicationContext()).getDaoSession().getMarkTypeDao());
				long i = maxId + 1;
				int calculated = mColumnConfig.getVirtualMarkTypeType();
				switch (calculated) {
					case 1:
						mMarkTypeSelected = MarkType.createCalculatedMarkType(mContext, 0, i);
						break;
					case 10:
						mMarkTypeSelected = MarkType.createAverageMarkType(mContext, 0, i + 7);
						break;
					case 11:
						mMarkTypeSelected = MarkType.createWeightedAverageMarkType(mContext, 0, i + 8);
						break;
					case 12:
						mMarkTypeSelected = MarkType.createMaxMarkType(mContext, 0, i + 10);
						break;
					case 13:
						mMarkTypeSelected = MarkType.createMinMarkType(mContext, 0, i + 11);
						break;
					case 14:
						mMarkTypeSelected = MarkType.createSumMarkType(mContext, 0, i + 9);
						break;
					case 20:
						mMarkTypeSelected = MarkType.createCategoryAverageMarkType(mContext, 0, i + 1);
						break;
					case 21:
						mMarkTypeSelected = MarkType.createCategoryAverageAvoidWhitesMarkType(mContext, 0, i + 2);
						break;
					case 22:
						mMarkTypeSelected = MarkType.createCategoryWeightedAverageMarkType(mContext, 0, i + 3);
						break;
					case 23:
						mMarkTypeSelected = MarkType.createCategorySumMarkType(mContext, 0, i + 4);
						break;
					case 27:
						mMarkTypeSelected = MarkType.createCategoryAvgDiffBaseMarkType(mContext, 0, i + 5);
						break;
					case 24:
						mMarkTypeSelected = MarkType.createCategoryNoneMarkType(mContext, 0, i + 6);
						break;
					default:
						break;
				}
			} else {
				mMarkTypeSelected = mColumnConfig.getMarkType();
			}
			// Columns from a blocked external source and quiz columns always show a mark type.
			// That is the stored one, or, when none is stored, an unsaved open number type named
			// from resources.
			if (mColumnConfig.isExternalSourceBlocked() || mColumnConfig.isEdQuizz()) {
				if (mColumnConfig.getMarkType() == null) {
					mMarkTypeSelected = new MarkType();
					mMarkTypeSelected.setType(MarkType.MARK_TYPE_OPEN_NUMBER_TYPE);
					mMarkTypeSelected.setName(getString(R.string.defaultMarkType_OpenNumber));
				} else {
					mMarkTypeSelected = mColumnConfig.getMarkType();
				}
			}
			// Remembered so askBeforeSaving and the save task can tell whether the column started
			// as an icon type.
			mInitialMarkTypeSelected = mMarkTypeSelected;
		}
		// Must run before the values below. It resets every optional row, and the values are then
		// written into the rows it has just shown.
		manageFormFieldsVisibility();
		if (savedInstanceState == null && mColumnConfig.getId() != null) {
			editTitle.setText(mColumnConfig.getTitle());
			editSubtitle.setText(mColumnConfig.getSubtitle1());
			// The bar's progress is the width minus Constants.COLUMN_OFFSET. For example, with an
			// offset of 20, a stored width of 120 sets progress 100 and the label "120 px".
			sbWidth.setProgress(mColumnConfig.getWidthInt() - Constants.COLUMN_OFFSET);
			tvWidth.setText(mColumnConfig.getWidthInt() + " px");
			chckHide.setChecked(mColumnConfig.isHidden());
			chckAddAverageRow.setChecked(mColumnConfig.addAverageRow());
			chckUseRoundedValueInFormula.setChecked(mColumnConfig.useRoundedValueInFormula());
			chckUseConditionalValueInFormula.setChecked(mColumnConfig.useConditionalValueInFormula());
			// setChecked fires the color listeners, which pick a random palette color.
			// setCustomColor then replaces it with the stored color and clears colorIndex, so
			// saving keeps the stored hex.
			if (!Strings.isNullOrEmpty(mColumnConfig.getColor())) {
				chckColor.setChecked(true);
				chckCategoryColor.setChecked(true);
				setCustomColor(mColumnConfig.getRGBColor());
			}
			if (mMarkTypeSelected != null) {
				if (mColumnConfig.isEdQuizz()) {
					tvMarktype.setText("Quiz");
				} else {
					tvMarktype.setText(mMarkTypeSelected.getName());
				}
				tvMarktype.setVisibility(View.VISIBLE);
				tvMarktypeConfig.setVisibility(View.GONE);
				// The stored default text goes in first. makeDefaultValueField with loading true
				// keeps that text and only wires the picker.
				editDefaultValue.setText(mColumnConfig.getDefaultValue());
				makeDefaultValueField(mColumnConfig, true);
				switch (mMarkTypeSelected.getType()) {
					case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
						// A positive-negative column without a stored interval shows 1.
						if (mColumnConfig.getPositiveNegativeInterval() != null) {
							editPositiveNegativeInterval.setText(Double.toString(mColumnConfig.getPositiveNegativeInterval()));
						} else {
							editPositiveNegativeInterval.setText("1");
						}
						break;
					case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
					case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
					case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
						tvAttendanceMarkTypeTitle.setText(mMarkTypeSelected.getName());
						break;
				}
				// Calculated types restore rounding. The stored mode index selects both the
				// spinner row and the title from loadRoundingModeTitles, so stored modes must stay
				// within its four entries.
				switch (mMarkTypeSelected.getType()) {
					case MarkType.MARK_TYPE_CALCULATED_TYPE:
					case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
					case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
					case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
					case MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE:
					case MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE:
					case MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE:
					case MarkType.MARK_TYPE_CATEGORY_SUM_TYPE:
					case MarkType.MARK_TYPE_CATEGORY_NONE_TYPE:
					case MarkType.MARK_TYPE_AVERAGE_TYPE:
					case MarkType.MARK_TYPE_WEIGHTED_AVERAGE_TYPE:
					case MarkType.MARK_TYPE_MAX_TYPE:
					case MarkType.MARK_TYPE_MIN_TYPE:
					case MarkType.MARK_TYPE_SUM_TYPE:
					case MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE:
						if (mColumnConfig.getRoundingMode() != null) {
							spRoundingMode.setSelection(mColumnConfig.getRoundingMode());
							List<String> roundingModeList = loadRoundingModeTitles();
							tvRoundingStatus.setText(roundingModeList.get(mColumnConfig.getRoundingMode()));
						}
						if (mColumnConfig.getRoundingDecimal() != null) {
							spRoundingDecimal.setSelection(mColumnConfig.getRoundingDecimal());
						}
				}
				// Numeric and calculated types load the show-max flag and max value into both max
				// mark fields. The 0.## pattern prints 10.0 as "10" and 7.5 as "7.5".
				switch (mMarkTypeSelected.getType()) {
					case MarkType.MARK_TYPE_CALCULATED_TYPE:
					case MarkType.MARK_TYPE_NUMERIC_TYPE:
					case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
					case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
					case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
					case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
					case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
					case MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE:
					case MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE:
					case MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE:
					case MarkType.MARK_TYPE_CATEGORY_SUM_TYPE:
					case MarkType.MARK_TYPE_CATEGORY_NONE_TYPE:
					case MarkType.MARK_TYPE_AVERAGE_TYPE:
					case MarkType.MARK_TYPE_WEIGHTED_AVERAGE_TYPE:
					case MarkType.MARK_TYPE_MAX_TYPE:
					case MarkType.MARK_TYPE_MIN_TYPE:
					case MarkType.MARK_TYPE_SUM_TYPE:
					case MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE:
						chckShowMaxMark.setChecked(mColumnConfig.getShowMaxValue() != null ? mColumnConfig.getShowMaxValue() : false);
						cbCompulsoryShowMaxMark.setChecked(mColumnConfig.getShowMaxValue() != null ? mColumnConfig.getShowMaxValue() : false);
						if (mColumnConfig.getMaxValue() != null) {
							DecimalFormat decimalformat = new DecimalFormat("0.##");
							editMaxMark.setText(decimalformat.format(mColumnConfig.getMaxValue()));
							editCompulsoryMaxMark.setText(decimalformat.format(mColumnConfig.getMaxValue()));
						} else {
							editMaxMark.setText("");
							editCompulsoryMaxMark.setText("");
						}
						break;
					default:
						break;
				}
			} else if (mRubricSelected != null) {
				tvMarktype.setText(mRubricSelected.getName());
				tvMarktypeConfig.setVisibility(View.GONE);
				tvMarktype.setVisibility(View.VISIBLE);
			} else if (mColumnConfig.getGroupSkillList().size() > 0 || mColumnConfig.getGroupStandardList().size() > 0) {
				if (mColumnConfig.getRoundingMode() != null) {
					spRoundingMode.setSelection(mColumnConfig.getRoundingMode());
					List<String> roundingModeList = loadRoundingModeTitles();
					tvRoundingStatus.setText(roundingModeList.get(mColumnConfig.getRoundingMode()));
				}
				if (mColumnConfig.getRoundingDecimal() != null) {
					spRoundingDecimal.setSelection(mColumnConfig.getRoundingDecimal());
				}
			}
			// The compulsory max fields are filled for every existing column, whichever row ends
			// up visible. fillColumnConfigWithFormFieldsValues reads them whenever llMaxMark is
			// hidden.
			cbCompulsoryShowMaxMark.setChecked(mColumnConfig.getShowMaxValue() != null ? mColumnConfig.getShowMaxValue() : false);
			if (mColumnConfig.getMaxValue() != null) {
				DecimalFormat decimalformat = new DecimalFormat("0.##");
				editCompulsoryMaxMark.setText(decimalformat.format(mColumnConfig.getMaxValue()));
			} else {
				editCompulsoryMaxMark.setText("");
			}
		}
		initFormButtons();
		manageAssistanceCase();
		manageQuickCase();
	}

	private boolean userIsVolumePurchaseOrEdvoiceOnly() {
		return loginManager.userIsVolumePurchase() || loginManager.currentUserSchoolIsEdvoiceOnly();
	}

	/**
	 * Wires the pickers and inputs. Each dialog opened here has this fragment as target, with a
	 * request code handled in onActivityResult: 18 for the mark type, 77 for calculated
	 * attendance, 142 for the category type, 70 for value ranges, 15 for the color, 54 for color
	 * ranges, and 133 and 134 for the lock date and time.
	 */
	private void initFormFields() {
		rlMarkType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing opens for a blocked external source, and quiz columns get a message
				// instead of the picker.
				if (!mColumnConfig.isExternalSourceBlocked()) {
					if (mColumnConfig.isEdQuizz()) {
						showCustomAlertDialog(getString(R.string.markType_edquizz_blocked));
					} else {
						// Picker mode is 1 when a rubric is chosen, 2 when the mark type belongs
						// to the picker's calculated tab, and 0 otherwise.
						int mode = 0;
						if (mRubricSelected != null) {
							mode = 1;
						} else if (mMarkTypeSelected != null && mMarkTypeSelected.isMarkTypePickerCalculatedTab()) {
							mode = 2;
						}
						if (mColumnConfig.isCategoryColumn() && mColumnConfig.getSortedColumnConfigChildren().size() > 0) {//podemos cambiar el tipo de calificación de una categoría siempre y cuando no tenga ningún hijo (columna asociada a la categoría)
							showCustomAlertDialog(getString(R.string.columnConfig_category_canNotChangeMarkType));
						} else {
							// Standards and skills are offered only for stored columns already
							// linked to some. isTabPlanning tells the picker whether a stored
							// column is tied to a planning activity.
							boolean allowStandardsAndSkills = mColumnConfig.isAttachedInDAO() && (mColumnConfig.getColumnConfigStandardList().size() > 0 || mColumnConfig.getColumnConfigSkillList().size() > 0);
							boolean isTabPlanning = mColumnConfig.getId() != null && mColumnConfig.isAttachedInDAO() ? mColumnConfig.getPlanningSectionActivity() != null : false;
							DialogFragment newFragment = MarkTypePickerDlgFragment.newInstance(mGroup, mode, false, mColumnConfig, mParentColumnConfig, isTabPlanning, allowStandardsAndSkills);
							((MarkTypePickerDlgFragment) newFragment).setSelectedMarkType(mMarkTypeSelected);
							((MarkTypePickerDlgFragment) newFragment).setSelectedRubric(mRubricSelected);
							newFragment.setTargetFragment(self, 18);
							newFragment.show(self.getFragmentManager(), "markTypePicker");
						}
					}
				}
			}
		});
		tvAttendanceMarkTypeConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = CalculatedAttendanceDlgFragment.newInstance(mColumnConfig, mMarkTypeSelected);
				newFragment.setTargetFragment(self, 77);
				newFragment.show(getActivity().getSupportFragmentManager(), "CalcultatedAttendance");
			}
		});
		rlCategory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = CategoryTypePickerDlgFragment.newInstance(mGroup);
				newFragment.setTargetFragment(self, 142);
				newFragment.show(self.getFragmentManager(), "categoryTypePicker");
			}
		});
		rlRoundingStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (llRoundingSpinner.getVisibility() == View.VISIBLE) {
					llRoundingSpinner.setVisibility(View.GONE);
					ivRoundingCaret.setImageResource(R.drawable.ic_caret_white);
				} else {
					llRoundingSpinner.setVisibility(View.VISIBLE);
					ivRoundingCaret.setImageResource(R.drawable.ic_caret_down_white);
				}
				ivRoundingCaret.setColorFilter(mGroup.getRGBColor(), PorterDuff.Mode.MULTIPLY);
			}
		});
		// Adapter row index equals the stored rounding mode, and row 0 is the no-rounding title.
		List<String> roundingModeList = loadRoundingModeTitles();
		DropdownAdapter dataAdapterDecimals = new DropdownAdapter(getActivity(), R.layout.spinner_item_default, roundingModeList);
		dataAdapterDecimals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spRoundingMode.setAdapter(dataAdapterDecimals);
		spRoundingMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// A mode other than 0 shows the rounded-value option, and checks it when the mode
				// differs from the stored one. Reselecting the stored mode, as the spinner's first
				// callback does, leaves the saved choice alone. For example, with stored mode 2,
				// picking 3 checks the box, and picking 0 hides the option.
				if (position != 0) {
					mRootView.findViewById(R.id.txt_use_formula_roundedvalue).setVisibility(View.VISIBLE);
					mRootView.findViewById(R.id.rl_use_formula_roundedvalue).setVisibility(View.VISIBLE);
					if (mColumnConfig.getRoundingMode() == null || !mColumnConfig.getRoundingMode().equals(position)) {
						chckUseRoundedValueInFormula.setChecked(true);
					}
				} else {
					mRootView.findViewById(R.id.txt_use_formula_roundedvalue).setVisibility(View.GONE);
					mRootView.findViewById(R.id.rl_use_formula_roundedvalue).setVisibility(View.GONE);
				}
				tvRoundingStatus.setText(roundingModeList.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		// Each decimal option text is parsed and printed back as a float, so "1" shows as "1.0".
		// Only the row index is stored. Text that is not a number throws NumberFormatException
		// while the dialog opens.
		String arrayRoundingDecimals[] = loadRoundingDecimalOptions();
		List<String> dataAdapterDecimalList = new ArrayList<>();
		for (int i = 0; i < arrayRoundingDecimals.length; i++) {
			dataAdapterDecimalList.add(Float.toString(Float.parseFloat(arrayRoundingDecimals[i])));
		}
		DropdownAdapter dataAdapterRoundingDecimal = new DropdownAdapter(getActivity(), R.layout.spinner_item_default, dataAdapterDecimalList);
		dataAdapterRoundingDecimal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spRoundingDecimal.setAdapter(dataAdapterRoundingDecimal);
		tvValueRangeConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value range dialog receives the current list, the group color and the
				// restriction for the selected mark type.
				int valueRangeRestriction = getValueRangeRestriction();
				DialogFragment newFragment = ValueRangeDlgFragment.newInstance(mValueRangeList, mColumnConfig.getTab().getGroup().getRGBColor(), valueRangeRestriction);
				newFragment.setTargetFragment(self, 70);
				newFragment.show(getActivity().getSupportFragmentManager(), "ValueRange");
			}
		});
		String arrayVisibilityOptions[] = loadVisibilityOptions();
		List<String> dataAdapterVisibilityList = new ArrayList<>(Arrays.asList(arrayVisibilityOptions));
		DropdownAdapter adapter = new DropdownAdapter(getActivity(), R.layout.spinner_item_default, dataAdapterVisibilityList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spVisibilityType.setAdapter(adapter);
		// Row index equals the stored visibility, 0 to 5, matching the six entries of
		// loadVisibilityOptions.
		if (mColumnConfig.getVisibility() != null) {
			spVisibilityType.setSelection(mColumnConfig.getVisibility());
		}
		spVisibilityType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Writes the choice into mColumnConfig immediately rather than at save; any row
				// outside 1 to 5 maps to 0.
				switch (position) {
					case 1:
						mColumnConfig.setVisibility(1);
						break;
					case 2:
						mColumnConfig.setVisibility(2);
						break;
					case 3:
						mColumnConfig.setVisibility(3);
						break;
					case 4:
						mColumnConfig.setVisibility(4);
						break;
					case 5:
						mColumnConfig.setVisibility(5);
						break;
					default:
						mColumnConfig.setVisibility(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		// Both swatches open the same palette dialog with request code 15, and its answer paints
		// both.
		viewColor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = ColorPickerDlgFragment.newInstance(Constants.COLORS_COLUMN);
				newFragment.setTargetFragment(self, 15);
				newFragment.setShowsDialog(true);
				newFragment.show(self.getFragmentManager(), "colorPickerDlgFragment");
			}
		});
		viewCategoryColor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = ColorPickerDlgFragment.newInstance(Constants.COLORS_COLUMN);
				newFragment.setTargetFragment(self, 15);
				newFragment.setShowsDialog(true);
				newFragment.show(self.getFragmentManager(), "colorPickerDlgFragment");
			}
		});
		// The two color boxes mirror each other: each sets the other, and CompoundButton skips the
		// listener when the state is unchanged, so the chain stops after one round. Checking
		// chckColor picks an index, then the nested call picks a second one and paints
		// viewCategoryColor. The paint step below reads colorIndex after that call, so both
		// swatches show the second pick.
		chckColor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Random rn = new Random();
				// nextInt(length) returns any index from 0 to length - 1. Unchecking sets
				// colorIndex to null, so fillColumnConfigWithFormFieldsValues saves no palette
				// color.
				colorIndex = isChecked ? rn.nextInt(Constants.COLORS_COLUMN.length - 1 + 1) : null;
				viewColor.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
				chckCategoryColor.setChecked(isChecked);
				if (isChecked) {
					viewColor.setBackgroundColor(Color.parseColor(Constants.COLORS_COLUMN[colorIndex]));
				}
			}
		});
		chckCategoryColor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Random rn = new Random();
				colorIndex = isChecked ? rn.nextInt(Constants.COLORS_COLUMN.length - 1 + 1) : null;
				viewCategoryColor.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
				chckColor.setChecked(isChecked);
				if (isChecked) {
					viewCategoryColor.setBackgroundColor(Color.parseColor(Constants.COLORS_COLUMN[colorIndex]));
				}
			}
		});
		// Defaults for a new column: COLUMN_DEFAULT_WIDTH as progress, labelled with the offset
		// added. initializeViews overrides these for an existing column.
		tvWidth.setText((Constants.COLUMN_DEFAULT_WIDTH + Constants.COLUMN_OFFSET) + " px");
		sbWidth.setMax(Constants.COLUMN_MAX_WIDTH);
		sbWidth.setProgress(Constants.COLUMN_DEFAULT_WIDTH);
		sbWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows progress plus the offset, which is the same width
				// fillColumnConfigWithFormFieldsValues saves.
				int width = progress + Constants.COLUMN_OFFSET;
				tvWidth.setText(width + " px");
			}
		});
		tvColorRangeConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = ColorRangeDlgFragment.newInstance(mColorRangeList, mColumnConfig.getTab().getGroup().getRGBColor());
				newFragment.setTargetFragment(self, 54);
				newFragment.show(getActivity().getSupportFragmentManager(), "ColorRange");
			}
		});
		// Non-focusable, so a tap opens the picker instead of the keyboard.
		editLockStartDate.setFocusable(false);
		editLockStartTime.setFocusable(false);
		// A stored lock start shows its date, time and the clear button; the clear button empties
		// both halves.
		boolean startDateAvailable = mColumnConfig.getLockStartDate() != null;
		if (startDateAvailable) {
			updateLockStartDateViews(false);
		}
		btnClearLockStartDate.setVisibility(startDateAvailable ? View.VISIBLE : View.GONE);
		btnClearLockStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateLockStartDateViews(true);
			}
		});
		editLockStartDate.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				// Focus moves to the root first. The current text is parsed as the picker's
				// starting value, falling back to now when it is empty or does not parse.
				mRootView.requestFocus();
				Date initialDate = null;
				try {
					String editLockStartDateText = editLockStartDate.getText().toString();
					initialDate = dateFormatLockStartDate.parse(editLockStartDateText);
				} catch (Exception e) {
				}
				DialogFragment newFragment = DatePickerDlgFragment.newInstance(initialDate == null ? new Date() : initialDate, null, null);
				newFragment.setTargetFragment(self, 133);
				newFragment.show(self.getFragmentManager(), "DatePickerDlgFragment");
			}
		});
		editLockStartTime.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				mRootView.requestFocus();
				Date initialTime = null;
				try {
					String editLockStartTimeText = editLockStartTime.getText().toString();
					initialTime = timeFormatLockStartDate.parse(editLockStartTimeText);
				} catch (Exception e) {
				}
				DialogFragment newFragment = TimePickerDlgFragment.newInstance(initialTime == null ? new Date() : initialTime, null, null);
				newFragment.setTargetFragment(self, 134);
				newFragment.show(self.getFragmentManager(), "TimePickerDlgFragment");
			}
		});
		// Set from the column before the listener is attached, so this does not scroll or clear
		// anything.
		cbLockColumn.setChecked(mColumnConfig.isLockedColumn());
		cbLockColumn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The scroll is posted so it runs after the newly shown date row has been laid
				// out.
				if (isChecked) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
				updateLockStartDateContainerView(false);
			}
		});
		// Applies the initial state: for an unlocked column, the date row is hidden and the lock
		// date cleared.
		updateLockStartDateContainerView(false);
	}

	/**
	 * Recomputes every optional row from the current mark type, rubric, parent and mode. It first
	 * hides the type-specific rows, then shows them per type. That makes it safe to call again
	 * after any picker answer without leftovers from the previous type.
	 */
	private void manageFormFieldsVisibility() {
		llColorRange.setVisibility(View.VISIBLE);
		llDefault.setVisibility(View.GONE);
		llDefaultIconValue.setVisibility(View.GONE);
		llRounding.setVisibility(View.GONE);
		editPositiveNegativeInterval.setVisibility(View.GONE);
		mRootView.findViewById(R.id.v_posneg_divider).setVisibility(View.GONE);
		llAttendanceMarkType.setVisibility(View.GONE);
		llValueRange.setVisibility(View.GONE);
		llMaxMark.setVisibility(View.GONE);
		mRootView.findViewById(R.id.txt_use_formula_roundedvalue).setVisibility(View.GONE);
		mRootView.findViewById(R.id.rl_use_formula_roundedvalue).setVisibility(View.GONE);
		llCompulsoryMaxMark.setVisibility(View.GONE);
		llLockColumn.setVisibility(View.VISIBLE);
		if (mMarkTypeSelected != null) {
			llDefault.setVisibility(View.VISIBLE);
			switch (mMarkTypeSelected.getType()) {
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_SUM_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_NONE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE:
					llColumnColor.setVisibility(View.GONE);
					llCategoryColumnColor.setVisibility(View.VISIBLE);
					chckCategoryColor.setChecked(true);
					chckCategoryColor.setEnabled(false);
					// Category columns always carry a color, so the box is forced on and disabled,
					// and a swatch that is still white gets a random palette color. The cast
					// requires the swatch background to be a ColorDrawable.
					if (((ColorDrawable) viewCategoryColor.getBackground()).getColor() == Color.WHITE) {
						Random rn = new Random();
						colorIndex = rn.nextInt(Constants.COLORS_COLUMN.length - 1 + 1);
						viewCategoryColor.setBackgroundColor(Color.parseColor(Constants.COLORS_COLUMN[colorIndex]));
					}
					break;
				default:
					llCategoryColumnColor.setVisibility(View.GONE);
					llColumnColor.setVisibility(View.VISIBLE);
			}
			// Calculated, function, attendance and category types show value ranges and rounding.
			switch (mMarkTypeSelected.getType()) {
				case MarkType.MARK_TYPE_CALCULATED_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_SUM_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_NONE_TYPE:
				case MarkType.MARK_TYPE_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_WEIGHTED_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_MAX_TYPE:
				case MarkType.MARK_TYPE_MIN_TYPE:
				case MarkType.MARK_TYPE_SUM_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE:
					llValueRange.setVisibility(View.VISIBLE);
					llRounding.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
			// Every type except open text and icon shows value ranges and the rounded-value
			// option.
			if (mMarkTypeSelected.getType() != MarkType.MARK_TYPE_OPEN_TEXT_TYPE && mMarkTypeSelected.getType() != MarkType.MARK_TYPE_ICON_TYPE) {
				llValueRange.setVisibility(View.VISIBLE);
				mRootView.findViewById(R.id.txt_use_formula_roundedvalue).setVisibility(View.VISIBLE);
				mRootView.findViewById(R.id.rl_use_formula_roundedvalue).setVisibility(View.VISIBLE);
			}
			switch (mMarkTypeSelected.getType()) {
				case MarkType.MARK_TYPE_CALCULATED_TYPE:
				case MarkType.MARK_TYPE_NUMERIC_TYPE:
				case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
				case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_SUM_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_NONE_TYPE:
				case MarkType.MARK_TYPE_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_WEIGHTED_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_MAX_TYPE:
				case MarkType.MARK_TYPE_MIN_TYPE:
				case MarkType.MARK_TYPE_SUM_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE:
					llMaxMark.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
			// The default value row is hidden for calculated, attendance, function and category
			// types. Positive-negative types add the interval field, and icon types swap the text
			// default for the icon row.
			switch (mMarkTypeSelected.getType()) {
				case MarkType.MARK_TYPE_CALCULATED_TYPE:
					llDefault.setVisibility(View.GONE);
					break;
				case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
					editPositiveNegativeInterval.setVisibility(View.VISIBLE);
					mRootView.findViewById(R.id.v_posneg_divider).setVisibility(View.VISIBLE);
					break;
				case MarkType.MARK_TYPE_ICON_TYPE:
					llDefault.setVisibility(View.GONE);
					llDefaultIconValue.setVisibility(View.VISIBLE);
					break;
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
					llAttendanceMarkType.setVisibility(View.VISIBLE);
					llDefault.setVisibility(View.GONE);
					break;
				case MarkType.MARK_TYPE_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_WEIGHTED_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_MAX_TYPE:
				case MarkType.MARK_TYPE_MIN_TYPE:
				case MarkType.MARK_TYPE_SUM_TYPE:
					llDefault.setVisibility(View.GONE);
					break;
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_SUM_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_NONE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE:
					llDefault.setVisibility(View.GONE);
					llCategory.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
			// Calculated types cannot be locked. updateLockStartDateContainerView(true) hides the
			// lock row and unchecks it, which also clears the lock date.
			switch (mMarkTypeSelected.getType()) {
				case MarkType.MARK_TYPE_CALCULATED_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_SUM_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_NONE_TYPE:
				case MarkType.MARK_TYPE_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_WEIGHTED_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_MAX_TYPE:
				case MarkType.MARK_TYPE_MIN_TYPE:
				case MarkType.MARK_TYPE_SUM_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE:
					updateLockStartDateContainerView(true);
					break;
				default:
					break;
			}
		} else if (mRubricSelected != null) {
			llDefault.setVisibility(View.GONE);
			llValueRange.setVisibility(View.VISIBLE);
		}
		// Éste código sirve para mostrar la nota máxima dentro del tipo de
		// calificación categoría.
		if ((mMarkTypeSelected != null) && (mMarkTypeSelected.getType() == MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE)) {
			// The compulsory max mark replaces the plain one. checkRequiredFields then requires a
			// non-zero max, and fillColumnConfigWithFormFieldsValues reads this field because
			// llMaxMark is hidden.
			llCompulsoryMaxMark.setVisibility(View.VISIBLE);
			llMaxMark.setVisibility(View.GONE);
		} else if ((mParentColumnConfig != null) && (mParentColumnConfig.isBaseDependent())) {
			// Tipo de calificación base diferencia
			llCompulsoryMaxMark.setVisibility(View.VISIBLE);
			llMaxMark.setVisibility(View.GONE);
		}
		// Title of the category calculation; empty for types that are not categories.
		tvCategoryConfig.setText(getCategoryConfigTitle());
		// Ranges stay hidden until the column exists. Stored skill and standard columns show only
		// rounding and value ranges, with title, mark type, locking, averages and deletion hidden.
		if (createMode) {
			llColorRange.setVisibility(View.GONE);
			llValueRange.setVisibility(View.GONE);
		} else {
			if (mColumnConfig != null && (mColumnConfig.getGroupSkillList().size() > 0 || mColumnConfig.getGroupStandardList().size() > 0)) {
				editTitle.setVisibility(View.GONE);
				editSubtitle.setVisibility(View.GONE);
				rlMarkType.setVisibility(View.GONE);
				llLockStartDate.setVisibility(View.GONE);
				llLockColumn.setVisibility(View.GONE);
				chckAddAverageRow.setVisibility(View.GONE);
				llHideColumn.setVisibility(View.GONE);
				llAddAverageRow.setVisibility(View.GONE);
				txtDelete.setVisibility(View.GONE);
				rlOtherOptions.setVisibility(View.GONE);
				txtBasicConfig.setVisibility(View.GONE);
				mRootView.findViewById(R.id.separator_1).setVisibility(View.GONE);
				mRootView.findViewById(R.id.separator_2).setVisibility(View.GONE);
				mRootView.findViewById(R.id.v_marktype_divider).setVisibility(View.GONE);
				mRootView.findViewById(R.id.line).setVisibility(View.GONE);
				txtDelete.setVisibility(View.GONE);
				llRounding.setVisibility(View.VISIBLE);
				llValueRange.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Inicializa los botones de formulario
	 */
	private void initFormButtons() {
		// Save checks the starter limits first. A starter user with 150 or more non-attendance
		// columns, saving a non-attendance column, or with more than 3 value ranges, gets the
		// limit message instead of a save.
		txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				if (loginManager.userIsStarter() && ColumnConfig.getNonAssistColumnConfigCount(daoSession) >= 150 && !mColumnConfig.isAttendanceType()) {
					StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 1, mContext);
				} else if (loginManager.userIsStarter() && mValueRangeList.size() > 3) {
					StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 5, mContext);
				} else {
					DialogHelper.hideDialogKeyboard(mContext, getDialog());
					save();
				}
			}
		});
		txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				DialogHelper.hideDialogKeyboard(mContext, getDialog());
				cancel();
			}
		});
		// Delete is offered only for stored columns that are neither skill, standard nor quiz
		// columns. A column linked to a planning activity gets a confirmation before delete runs
		// its own checks and second confirmation.
		if (mColumnConfig.getId() != null && mColumnConfig.getGroupSkillList().size() == 0 && mColumnConfig.getGroupStandardList().size() == 0 && !mColumnConfig.isEdQuizz()) {
			txtDelete.setVisibility(View.VISIBLE);
			txtDelete.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
				@Override
				public void onDebouncedClick(View v) {
					DialogHelper.hideDialogKeyboard(mContext, getDialog());
					if (mColumnConfig.getPlanningSectionActivity() != null) {
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										delete();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
								}
							}
						};
						CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogClickListener);
						customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.planningSectionActivity_columnConfig_delete_message));
					} else {
						delete();
					}
				}
			});
		}
	}

	/**
	 * Compruebo si las columnas son de asistencia
	 */
	private void manageAssistanceCase() {
		// On attendance tabs the title becomes a date chosen with the picker (request 46). Mark
		// type, defaults, average row, locking, color ranges, visibility, rounding and value
		// ranges are hidden. This runs after manageFormFieldsVisibility, so these hides win.
		if (!mColumnConfig.getTab().isAssistance()) {
			return;
		}
		editTitle.getEditText().setFocusable(false);
		editTitle.getEditText().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = DatePickerDlgFragment.newInstance(mColumnConfig.getAssistanceDate());
				newFragment.setTargetFragment(self, 46);
				newFragment.show(self.getFragmentManager(), "datePicker");
			}
		});
		((LinearLayout) mRootView.findViewById(R.id.ll_mark_type)).setVisibility(View.GONE);
		llDefault.setVisibility(View.GONE);
		((LinearLayout) mRootView.findViewById(R.id.ll_default_icon)).setVisibility(View.GONE);
		((LinearLayout) mRootView.findViewById(R.id.ll_average_row)).setVisibility(View.GONE);
		((LinearLayout) mRootView.findViewById(R.id.ll_lock_column)).setVisibility(View.GONE);
		((LinearLayout) mRootView.findViewById(R.id.ll_color_range)).setVisibility(View.GONE);
		((RelativeLayout) mRootView.findViewById(R.id.rl_color_range)).setVisibility(View.GONE);
		((LinearLayout) mRootView.findViewById(R.id.ll_column_visibility)).setVisibility(View.GONE);
		mRootView.findViewById(R.id.v_color_range_divider).setVisibility(View.GONE);
		llRounding.setVisibility(View.GONE);
		llValueRange.setVisibility(View.GONE);
	}

	/**
	 * Compruebo si las columnas son rápidas
	 */
	private void manageQuickCase() {
		// Quick tabs, except for child columns, get a title-type spinner in loadTitleList order:
		// row 0 is a date title and row 1 is free text.
		if (tab != null && tab.isQuick() && !isChildColumn) {
			ArrayList<String> titleList = loadTitleList();
			DropdownAdapter adapter = new DropdownAdapter(getActivity(), R.layout.spinner_item_default, titleList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spTitleType.setAdapter(adapter);
			spTitleType.setVisibility(View.VISIBLE);
			// A new column starts as a date title. The assistance date is now, the title shows it
			// as EEE d MMM yy in the device locale, and the subtitle shows the time.
			if (mColumnConfig.getId() == null) {
				spTitleType.setSelection(0, false);
				editTitle.getEditText().setFocusable(false);
				mColumnConfig.setAssistanceDate(new Date());
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE d MMM yy", getResources().getConfiguration().locale);
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
				Date selectedDate = new Date();
				String strDate = simpleDateFormat.format(selectedDate);
				editTitle.setText(strDate);
				String strTime = timeFormat.format(selectedDate);
				editSubtitle.setText(strTime);
				editTitle.getEditText().setOnClickListener(dateTypeClickListener);
			} else if (mColumnConfig.getAssistanceDate() != null) {
				spTitleType.setSelection(0, false);
				editTitle.getEditText().setFocusable(false);
				editTitle.getEditText().setOnClickListener(dateTypeClickListener);
			} else {
				spTitleType.setSelection(1, false);
				editTitle.getEditText().setOnClickListener(null);
			}
			// Recorded before the listener is set, so the callback the Spinner delivers for this
			// selection matches it and is ignored.
			spInitialValue = spTitleType.getSelectedItem().toString();
			spTitleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					String selectedItem = (String) parentView.getItemAtPosition(position);
					if (!selectedItem.equals(spInitialValue)) {
						// Switching to text clears the title and the assistance date and makes the
						// field editable. Switching to date refills title and subtitle from now,
						// sets the assistance date, and restores the date picker on tap.
						if (position != 0) {
							editTitle.setText("");
							editTitle.getEditText().setFocusable(true);
							editTitle.getEditText().setFocusableInTouchMode(true);
							editTitle.getEditText().setOnClickListener(null);
							editTitle.getEditText().invalidate();
							mColumnConfig.setAssistanceDate(null);
						} else {
							DialogHelper.hideDialogKeyboard(mContext, getDialog());
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE d MMM yy", mContext.getResources().getConfiguration().locale);
							SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", mContext.getResources().getConfiguration().locale);
							Date selectedDate = new Date();
							String strDate = simpleDateFormat.format(selectedDate);
							editTitle.setText(strDate);
							String strTime = timeFormat.format(selectedDate);
							editSubtitle.setText(strTime);
							editTitle.getEditText().setFocusable(false);
							editTitle.getEditText().setOnClickListener(dateTypeClickListener);
							editTitle.getEditText().invalidate();
							mColumnConfig.setAssistanceDate(selectedDate);
						}
						spInitialValue = selectedItem;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});
		}
	}

	/**
	 * The save task consults this to decide whether to rebuild a category column's formula after
	 * its virtual mark type type was edited.
	 */
	private boolean checkIfChangesInCategoryType() {
		return mColumnConfig.isCategoryColumn() && mColumnConfigOriginal.getVirtualMarkTypeType() != mColumnConfig.getVirtualMarkTypeType();
	}

	/**
	 * Back is routed to cancel(), so unsaved changes are confirmed. Returning true for both the
	 * down and up events keeps the dialog's own back handling from dismissing it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						self.cancel();
					}
					return true;
				}
				return false;
			}
		});
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches picker answers by the request codes set when each picker was opened. Codes
		// 54, 70 and 77 are applied whenever the expected extra is present, without checking
		// resultCode.
		switch (requestCode) {
			case 46:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null && data.getExtras() != null && data.getExtras().containsKey("Date")) {
						mColumnConfig.setAssistanceDate((Date) data.getExtras().get("Date"));
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE d MMM yy", getResources().getConfiguration().locale);
						String strDate = simpleDateFormat.format(mColumnConfig.getAssistanceDate());
						editTitle.setText(strDate);
					}
				}
				break;
			// A palette index paints both swatches. It takes precedence over any custom color,
			// because fillColumnConfigWithFormFieldsValues checks colorIndex first.
			case 15:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null && data.getExtras() != null && data.getExtras().containsKey("ColorIndex")) {
						colorIndex = ((Integer) data.getExtras().get("ColorIndex"));
						if (colorIndex != null) {
							viewColor.setBackgroundColor(Color.parseColor(Constants.COLORS_COLUMN[colorIndex]));
							viewCategoryColor.setBackgroundColor(Color.parseColor(Constants.COLORS_COLUMN[colorIndex]));
						}
					}
				}
				break;
			// The mark type and category pickers answer with either a MarkType or a Rubric; a null
			// value leaves the form unchanged.
			case 18:
			case 142:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null && data.getExtras() != null && data.getExtras().containsKey("MarkType")) {
						mMarkTypeSelected = ((MarkType) data.getExtras().get("MarkType"));
						if (mMarkTypeSelected == null) {
							return;
						}
						onUpdateSelectedMarkType();
					} else if (data != null && data.getExtras() != null && data.getExtras().containsKey("Rubric")) {
						mRubricSelected = ((Rubric) data.getExtras().get("Rubric"));
						if (mRubricSelected == null) {
							return;
						}
						onUpdateSelectedRubric();
					}
				}
				break;
			// Default value answers are read according to the selected mark type, since each
			// type's picker sends a different extra.
			case 24:
				if (resultCode == Activity.RESULT_OK) {
					if (mMarkTypeSelected == null) {
						return;
					}
					switch (mMarkTypeSelected.getType()) {
						case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
							// A "nothing" flag clears the default. Otherwise the number is written
							// as text, so 7.5 becomes "7.5".
							if (data != null && data.getExtras() != null && data.getExtras().containsKey("numericValue")) {
								Boolean isNothing = false;
								if (data.getExtras().containsKey("nothing")) {
									isNothing = data.getExtras().getBoolean("nothing");
								}
								if (!isNothing) {
									Double selectedValue = data.getExtras().getDouble("numericValue");
									if (selectedValue != null) {
										editDefaultValue.setText("" + selectedValue);
									} else {
										editDefaultValue.setText(null);
									}
								} else {
									editDefaultValue.setText(null);
								}
							} else {
								editDefaultValue.setText(null);
							}
							break;
						case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
							if (data != null && data.getExtras() != null && data.getExtras().containsKey("numericValue")) {
								Double selectedValue = data.getExtras().getDouble("numericValue");
								if (selectedValue != null) {
									editDefaultValue.setText("" + selectedValue);
								} else {
									editDefaultValue.setText(null);
								}
							} else {
								editDefaultValue.setText(null);
							}
							break;
						case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
							if (data != null && data.getExtras() != null && data.getExtras().containsKey("value")) {
								String selectedValue = data.getExtras().getString("value");
								if (selectedValue != null) {
									editDefaultValue.setText(selectedValue);
								} else {
									editDefaultValue.setText(null);
								}
							}
							break;
						case MarkType.MARK_TYPE_ICON_TYPE:
							// IconIndex is a position in the mark type's icon array. The icon name
							// found there selects the MarkTypeValue, and getIdentifier turns that
							// name into a drawable id. It returns 0 when no drawable has that
							// name, and then the hint shows instead of the icon.
							if (data != null && data.getExtras() != null && data.getExtras().containsKey("IconIndex")) {
								Integer id = (Integer) data.getExtras().get("IconIndex");
								if (id != null) {
									String[] markTypeValuesIcons = mMarkTypeSelected.getMarkTypeValueIcons();
									mMarkTypeValueSelected = MarkTypeValue.getMarkTypeValueByIconImageFromIterable(mMarkTypeSelected.getMarkTypeValueList(), markTypeValuesIcons[id]);
									if (mMarkTypeValueSelected != null) {
										int resId = mContext.getResources().getIdentifier(mMarkTypeValueSelected.getIconImage(), "drawable", mContext.getPackageName());
										if (resId > 0) {
											ivIcon.setImageDrawable(mContext.getResources().getDrawable(resId));
											ivIcon.setVisibility(View.VISIBLE);
											tvIconHint.setVisibility(View.GONE);
										} else {
											ivIcon.setVisibility(View.GONE);
											ivIcon.setImageDrawable(null);
											tvIconHint.setVisibility(View.VISIBLE);
										}
									} else {
										ivIcon.setVisibility(View.GONE);
										ivIcon.setImageDrawable(null);
										tvIconHint.setVisibility(View.VISIBLE);
									}
								} else {
									mMarkTypeValueSelected = null;
									ivIcon.setVisibility(View.GONE);
									ivIcon.setImageDrawable(null);
									tvIconHint.setVisibility(View.VISIBLE);
								}
							}
							break;
						case MarkType.MARK_TYPE_NUMERIC_TYPE:
						case MarkType.MARK_TYPE_PICKER_TYPE:
							if (data != null && data.getExtras() != null && data.getExtras().containsKey("MarkTypeValue")) {
								MarkTypeValue selectedMarkTypeValue = (MarkTypeValue) data.getExtras().get("MarkTypeValue");
								mMarkTypeValueSelected = selectedMarkTypeValue;
								if (mMarkTypeValueSelected != null) {
									editDefaultValue.setText(selectedMarkTypeValue.getName());
								} else {
									editDefaultValue.setText(null);
								}
							}
							break;
						default:
							break;
					}
				}
				break;
			case 54:
				// The range dialogs return whole new lists, and the flags make hasChanges true and
				// make the save task write them.
				if (data != null && data.getExtras() != null && data.getExtras().containsKey("ColorRangeList")) {
					mColorRangeList = (ArrayList<ColorRange>) data.getExtras().getSerializable("ColorRangeList");
					colorRangeListUpdated = true;
				}
				break;
			case 70:
				if (data != null && data.getExtras() != null && data.getExtras().containsKey("ValueRangeList")) {
					mValueRangeList = (ArrayList<ValueRange>) data.getExtras().getSerializable("ValueRangeList");
					valueRangeListUpdated = true;
				}
				break;
			case 77:
				// Only the five calculated-attendance fields are copied from the returned column
				// into the edited one.
				if (data != null && data.getExtras() != null && data.getExtras().containsKey("ColumnConfig")) {
					ColumnConfig columnConfig = (ColumnConfig) data.getExtras().getSerializable("ColumnConfig");
					mColumnConfig.setCalculatedAttendanceEndDate(columnConfig.getCalculatedAttendanceEndDate());
					mColumnConfig.setCalculatedAttendanceMaxValue(columnConfig.getCalculatedAttendanceMaxValue());
					mColumnConfig.setCalculatedAttendanceMinValue(columnConfig.getCalculatedAttendanceMinValue());
					mColumnConfig.setCalculatedAttendanceSelectedOptions(columnConfig.getCalculatedAttendanceSelectedOptions());
					mColumnConfig.setCalculatedAttendanceStartDate(columnConfig.getCalculatedAttendanceStartDate());
				}
				break;
			// Date and time picks each update their half of the lock start, and both fields are
			// redrawn from the merged value.
			case 133:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null && data.getExtras() != null && data.getExtras().containsKey("Date")) {
						lockColumnStartDate = (Date) data.getExtras().get("Date");
						updateLockStartDateViews(false);
					}
				}
				break;
			case 134:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null && data.getExtras() != null && data.getExtras().containsKey("Date")) {
						lockColumnStartTime = (Date) data.getExtras().get("Date");
						updateLockStartDateViews(false);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Choosing a rubric drops the mark type, reapplies the visibility rules and shows the rubric
	 * name.
	 */
	private void onUpdateSelectedRubric() {
		mMarkTypeSelected = null;
		manageFormFieldsVisibility();
		tvMarktype.setText(mRubricSelected.getName());
		tvMarktypeConfig.setVisibility(View.GONE);
		tvMarktype.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the restriction used by the value range dialog and by the save task's filter: 3 for
	 * icon types, 1 for picker and numeric types, and 0 otherwise or with no mark type. On save, 3
	 * drops every range, 1 keeps only ranges of type 1, and 0 keeps all.
	 */
	private int getValueRangeRestriction() {
		int valueRangeRestriction = 0;
		if (mMarkTypeSelected != null && mMarkTypeSelected.getType() == MarkType.MARK_TYPE_ICON_TYPE) {
			valueRangeRestriction = 3;
		} else if (mMarkTypeSelected != null && (mMarkTypeSelected.getType() == MarkType.MARK_TYPE_PICKER_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_NUMERIC_TYPE)) {
			valueRangeRestriction = 1;
		}
		return valueRangeRestriction;
	}

	/**
	 * Applies a newly picked mark type. It clears the rubric, resets the cached value list before
	 * reading it below, reapplies the visibility rules, and fills the default from the mark type
	 * with loading false. For numeric, picker and icon types it also selects the default entry.
	 * Positive-negative types reset the interval to 1, and numeric-like types clear show-max and
	 * take the mark type's max value.
	 */
	private void onUpdateSelectedMarkType() {
		mRubricSelected = null;
		mMarkTypeSelected.resetMarkTypeValueList();
		manageFormFieldsVisibility();
		tvMarktype.setText(mMarkTypeSelected.getName());
		tvMarktypeConfig.setVisibility(View.GONE);
		tvMarktype.setVisibility(View.VISIBLE);
		makeDefaultValueField(mColumnConfig, false);
		if (mMarkTypeSelected.getDefaultNumericValue() != null) {
			switch (mMarkTypeSelected.getType()) {
				case MarkType.MARK_TYPE_NUMERIC_TYPE:
				case MarkType.MARK_TYPE_PICKER_TYPE:
					mMarkTypeValueSelected = MarkTypeValue.getMarkTypeValueByNumericValueFromIterable(mMarkTypeSelected.getMarkTypeValueList(), mMarkTypeSelected.getDefaultNumericValue());
					break;
				case MarkType.MARK_TYPE_ICON_TYPE:
					mMarkTypeValueSelected = MarkTypeValue.getMarkTypeValueByIconImageFromIterable(mMarkTypeSelected.getMarkTypeValueList(), mMarkTypeSelected.getDefaultValue());
					break;
			}
		}
		switch (mMarkTypeSelected.getType()) {
			case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
				editPositiveNegativeInterval.setText("1");
				break;
			case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
			case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
			case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
				tvAttendanceMarkTypeTitle.setText(mMarkTypeSelected.getName());
				break;
		}
		switch (mMarkTypeSelected.getType()) {
			case MarkType.MARK_TYPE_CALCULATED_TYPE:
			case MarkType.MARK_TYPE_NUMERIC_TYPE:
			case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
			case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
			case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
			case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
			case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
				chckShowMaxMark.setChecked(false);
				editMaxMark.setText("");
				if (mMarkTypeSelected.getNumericMaxValue() != null) {
					DecimalFormat decimalformat = new DecimalFormat("0.##");
					editMaxMark.setText(decimalformat.format(mMarkTypeSelected.getNumericMaxValue()));
				}
				break;
		}
	}

	/**
	 * With hideEverything, the lock row is hidden and unchecked. In every case the date row
	 * follows the check box, and an unchecked box clears any lock date.
	 */
	private void updateLockStartDateContainerView(boolean hideEverything) {
		if (hideEverything) {
			llLockColumn.setVisibility(View.GONE);
			cbLockColumn.setChecked(false);
		}
		if (cbLockColumn.isChecked()) {
			llLockStartDate.setVisibility(View.VISIBLE);
		} else {
			llLockStartDate.setVisibility(View.GONE);
		}
		if (!cbLockColumn.isChecked()) {
			updateLockStartDateViews(true);
		}
	}

	/**
	 * clear true empties both halves and hides the time field and the clear button. Otherwise both
	 * halves are merged onto the current moment: a missing date keeps the current day, and a
	 * missing time keeps the current clock time. HOUR is the 12-hour field, so AM_PM is copied
	 * too; an afternoon time at 2 copies HOUR 2 with PM.
	 */
	private void updateLockStartDateViews(boolean clear) {
		if (clear) {
			lockColumnStartDate = null;
			lockColumnStartTime = null;
			editLockStartDate.setText(null);
			editLockStartTime.setText(null);
			editLockStartTime.setVisibility(View.GONE);
			btnClearLockStartDate.setVisibility(View.GONE);
		} else {
			Calendar finalDateTime = Calendar.getInstance();
			if (lockColumnStartDate != null) {
				Calendar tmpDate = Calendar.getInstance();
				tmpDate.setTime(lockColumnStartDate);
				finalDateTime.set(Calendar.YEAR, tmpDate.get(Calendar.YEAR));
				finalDateTime.set(Calendar.MONTH, tmpDate.get(Calendar.MONTH));
				finalDateTime.set(Calendar.DATE, tmpDate.get(Calendar.DATE));
			}
			if (lockColumnStartTime != null) {
				Calendar tmpTime = Calendar.getInstance();
				tmpTime.setTime(lockColumnStartTime);
				finalDateTime.set(Calendar.HOUR, tmpTime.get(Calendar.HOUR));
				finalDateTime.set(Calendar.MINUTE, tmpTime.get(Calendar.MINUTE));
				finalDateTime.set(Calendar.SECOND, tmpTime.get(Calendar.SECOND));
				finalDateTime.set(Calendar.MILLISECOND, 0);
				finalDateTime.set(Calendar.AM_PM, tmpTime.get(Calendar.AM_PM));
			}
			Date time = finalDateTime.getTime();
			String displayDateText = dateFormatLockStartDate.format(time);
			String displayTimeText = timeFormatLockStartDate.format(time);
			editLockStartDate.setText(displayDateText);
			editLockStartTime.setText(displayTimeText);
			editLockStartTime.setVisibility(View.VISIBLE);
			btnClearLockStartDate.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Dialog size is applied every time the fragment resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setDialogDimensions();
	}

	/**
	 * Phones resize the dialog on rotation. The floating help view is removed after the next
	 * layout pass and its reference cleared.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!(((AppCommons) mContext.getApplicationContext()).getIsTablet())) {
			setDialogDimensions();
		}
		fragmentContainer.post(new Runnable() {
			@Override
			public void run() {
				if (floatingHelp != null && floatingHelp.getParent() != null) {
					fragmentContainer.removeView(floatingHelp);
				}
				floatingHelp = null;
			}
		});
	}

	/**
	 * Paints both swatches with an arbitrary color and marks it as custom by clearing colorIndex.
	 * The alpha byte is masked off, so 0xFF3366CC becomes "#3366CC", which
	 * fillColumnConfigWithFormFieldsValues saves as "3366cc".
	 */
	public void setCustomColor(int color) {
		colorIndex = null;
		viewColor.setBackgroundColor(color);
		viewCategoryColor.setBackgroundColor(color);
		customHexColor = String.format("#%06X", (0xFFFFFF & color));
	}

	/**
	 * Sets up the default value input for the selected mark type; it does nothing when no mark
	 * type is selected. With loading false, the mark type's own default is written in; with
	 * loading true, the field keeps the column's stored default. Each type makes the field
	 * non-focusable and opens its picker on tap, with the answer arriving as request 24. Icon
	 * types use the icon row instead.
	 */
	private void makeDefaultValueField(ColumnConfig column, Boolean loading) {
		if (mMarkTypeSelected == null) {
			return;
		}
		DecimalFormat df = new DecimalFormat("0.##");
		switch (mMarkTypeSelected.getType()) {
			case MarkType.MARK_TYPE_NUMERIC_TYPE:
				if (!loading) {
					if (mMarkTypeSelected.getDefaultNumericValue() != null) {
						editDefaultValue.setText(df.format(mMarkTypeSelected.getDefaultNumericValue()));
					} else {
						editDefaultValue.setText("");
					}
				}
				editDefaultValue.getEditText().setFocusable(false);
				editDefaultValue.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
					@Override
					public void onDebouncedClick(View v) {
						DialogFragment newFragment = MarkTypePickerTypeDlgFragment.newInstance(mMarkTypeSelected);
						newFragment.setShowsDialog(true);
						newFragment.setTargetFragment(self, 24);
						newFragment.show(self.getFragmentManager(), "MarkTypePickerTypeDlgFragment");
					}
				});
				break;
			case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
				if (!loading) {
					if (mMarkTypeSelected.getDefaultNumericValue() != null) {
						editDefaultValue.setText(df.format(mMarkTypeSelected.getDefaultNumericValue()));
					} else {
						editDefaultValue.setText("");
					}
				}
				editDefaultValue.getEditText().setFocusable(false);
				editDefaultValue.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
					@Override
					public void onDebouncedClick(View v) {
						String stDouble = editDefaultValue.getTextString();
						// The current text is parsed back to a number so the picker opens on it;
						// an empty field passes null.
						Double d = Strings.isNullOrEmpty(stDouble) ? null : Helper.convertStringToDouble(editDefaultValue.getTextString());
						DialogFragment newFragment = MarkTypeOpenTypeDlgFragment.newInstance(mMarkTypeSelected, d);
						newFragment.setShowsDialog(true);
						newFragment.setTargetFragment(self, 24);
						newFragment.show(self.getFragmentManager(), "MarkTypeOpenTypeDlgFragment");
					}
				});
				break;
			case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
				if (!loading) {
					editDefaultValue.setText(mMarkTypeSelected.getDefaultValue());
				}
				editDefaultValue.getEditText().setFocusable(false);
				editDefaultValue.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
					@Override
					public void onDebouncedClick(View v) {
						String value = editDefaultValue.getTextString();
						DialogFragment newFragment = MarkTypeOpenTypeDlgFragment.newInstance(mMarkTypeSelected, value);
						newFragment.setShowsDialog(true);
						newFragment.setTargetFragment(self, 24);
						newFragment.show(self.getFragmentManager(), "MarkTypeOpenTypeDlgFragment");
					}
				});
				break;
			case MarkType.MARK_TYPE_PICKER_TYPE:
				if (!loading) {
					editDefaultValue.setText(mMarkTypeSelected.getDefaultValue());
				}
				editDefaultValue.getEditText().setFocusable(false);
				editDefaultValue.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
					@Override
					public void onDebouncedClick(View v) {
						DialogFragment newFragment = MarkTypePickerTypeDlgFragment.newInstance(mMarkTypeSelected);
						newFragment.setShowsDialog(true);
						newFragment.setTargetFragment(self, 24);
						newFragment.show(self.getFragmentManager(), "MarkTypePickerTypeDlgFragment");
					}
				});
				break;
			case MarkType.MARK_TYPE_ICON_TYPE:
				// The icon default comes from the mark type's default on a fresh pick, and from
				// the column's stored default while loading.
				mMarkTypeSelected.resetMarkTypeValueList();
				if (!loading) {
					mMarkTypeValueSelected = MarkTypeValue.getMarkTypeValueByIconImageFromIterable(mMarkTypeSelected.getMarkTypeValueList(), mMarkTypeSelected.getDefaultValue());
				} else {
					mMarkTypeValueSelected = MarkTypeValue.getMarkTypeValueByIconImageFromIterable(mMarkTypeSelected.getMarkTypeValueList(), column.getDefaultValue());
				}
				if (mMarkTypeValueSelected != null) {
					int resId = mContext.getResources().getIdentifier(mMarkTypeValueSelected.getIconImage(), "drawable", mContext.getPackageName());
					if (resId > 0) {
						ivIcon.setImageDrawable(mContext.getResources().getDrawable(resId));
						ivIcon.setVisibility(View.VISIBLE);
						tvIconHint.setVisibility(View.GONE);
					} else {
						ivIcon.setVisibility(View.GONE);
						ivIcon.setImageDrawable(null);
						tvIconHint.setVisibility(View.VISIBLE);
					}
				} else {
					ivIcon.setVisibility(View.GONE);
					ivIcon.setImageDrawable(null);
					tvIconHint.setVisibility(View.VISIBLE);
				}
				llDefaultIconValue.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
					@Override
					public void onDebouncedClick(View v) {
						DialogFragment newFragment = IconPickerDlgFragment.newInstance(mMarkTypeSelected.getMarkTypeValueIcons());
						newFragment.setShowsDialog(true);
						newFragment.setTargetFragment(self, 24);
						newFragment.show(self.getFragmentManager(), "MarkTypePickerTypeDlgFragment");
					}
				});
				break;
			case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
				if (!loading) {
					if (mMarkTypeSelected.getDefaultNumericValue() != null) {
						editDefaultValue.setText(df.format(mMarkTypeSelected.getDefaultNumericValue()));
					} else {
						editDefaultValue.setText("");
					}
				}
				editDefaultValue.getEditText().setFocusable(false);
				editDefaultValue.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
					@Override
					public void onDebouncedClick(View v) {
						String stDouble = editDefaultValue.getTextString();
						Double d = Strings.isNullOrEmpty(stDouble) ? null : Helper.convertStringToDouble(editDefaultValue.getTextString());
						DialogFragment newFragment = MarkTypeOpenTypeDlgFragment.newInstance(mMarkTypeSelected, d);
						((MarkTypeOpenTypeDlgFragment) newFragment).setShowsDialog(true);
						newFragment.setTargetFragment(self, 24);
						newFragment.show(self.getFragmentManager(), "MarkTypeOpenTypeDlgFragment");
					}
				});
				break;
			default:
				break;
		}
	}

	protected void showCustomAlertDialog(String message) {
		CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
		customAlertDialog.showMessageDialog(message);
	}

	/*
	 * LOAD OPTIONS ARRAYS
	 *
	 */
	private ArrayList<String> loadTitleList() {
		// Row 0 is the date title and row 1 is text; manageQuickCase relies on these positions.
		ArrayList<String> titleList = new ArrayList<>();
		titleList.add(getString(R.string.columnConfig_titleTypeDate));
		titleList.add(getString(R.string.columnConfig_titleTypeText));
		return titleList;
	}

	/**
	 * Row index is the stored rounding mode.
	 */
	private ArrayList<String> loadRoundingModeTitles() {
		ArrayList<String> titleList = new ArrayList<>();
		titleList.add(getString(R.string.roundingMode_none));
		titleList.add(getString(R.string.roundingMode_up));
		titleList.add(getString(R.string.roundingMode_down));
		titleList.add(getString(R.string.roundingMode_near));
		return titleList;
	}

	private String[] loadRoundingDecimalOptions() {
		return new String[]{getString(R.string.column_dialog_rounding_decimal_1), getString(R.string.column_dialog_rounding_decimal_0_5), getString(R.string.column_dialog_rounding_decimal_0_25), getString(R.string.column_dialog_rounding_decimal_0_1), getString(R.string.column_dialog_rounding_decimal_0_01)};
	}

	/**
	 * Row index is the stored visibility value.
	 */
	private String[] loadVisibilityOptions() {
		return new String[]{getString(R.string.columnConfig_visibility_private), getString(R.string.columnConfig_visibility_supervisor), getString(R.string.columnConfig_visibility_userChats_students), getString(R.string.columnConfig_visibility_userChats_parents), getString(R.string.columnConfig_visibility_userChats_all), getString(R.string.columnConfig_visibility_all)};
	}

	/**
	 * Copies every form value into column; both callers pass mColumnConfig, so hasChanges can then
	 * compare it with the snapshot. The virtual mark type type is cleared and set again from the
	 * selected mark type, rubric or tab kind. A quiz column keeps its quiz type because wasQuizz
	 * is read before the reset.
	 */
	private void fillColumnConfigWithFormFieldsValues(ColumnConfig column) {
		column.setAddAverageRow(chckAddAverageRow.isChecked());
		// A color is saved only when both boxes are checked. A palette index saves that entry
		// without its leading '#', in lower case. Otherwise the custom hex, or the column's
		// existing color, is saved the same way. Any other state saves no color.
		if (chckCategoryColor.isChecked() && chckColor.isChecked() && colorIndex != null) {
			column.setColor(Constants.COLORS_COLUMN[colorIndex].substring(1).toLowerCase());
		} else if (chckCategoryColor.isChecked() && chckColor.isChecked() && colorIndex == null) {
			column.setColor((customHexColor != null ? customHexColor.substring(1) : column.getColor()).toLowerCase());
		} else {
			column.setColor(null);
		}
		column.setHidden(chckHide.isChecked());
		// The max value comes from whichever max field is showing; an empty field saves null.
		if (llMaxMark.getVisibility() == View.VISIBLE) {
			column.setShowMaxValue(chckShowMaxMark.isChecked());
			column.setMaxValue(!editMaxMark.getText().toString().isEmpty() ? Helper.convertStringToDouble(editMaxMark.getText().toString()) : null);
		} else {
			column.setShowMaxValue(cbCompulsoryShowMaxMark.isChecked());
			column.setMaxValue(!editCompulsoryMaxMark.getText().toString().isEmpty() ? Helper.convertStringToDouble(editCompulsoryMaxMark.getText().toString()) : null);
		}
		column.setSubtitle1(!editSubtitle.getTextString().isEmpty() ? editSubtitle.getTextString() : null);
		// Stored attendance columns take their title from the assistance date in EEE d MMM yy
		// form, or from now when no date is set, rather than from the title field.
		if (column.isAttachedInDAO() && column.isAttendanceType()) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE d MMM yy", getResources().getConfiguration().locale);
			Date selectedDate = new Date();
			String strDate = simpleDateFormat.format(mColumnConfig.getAssistanceDate() != null ? mColumnConfig.getAssistanceDate() : selectedDate);
			column.setTitle(strDate);
		} else {
			column.setTitle(!editTitle.getTextString().isEmpty() ? editTitle.getTextString() : null);
		}
		// Width is saved as progress plus Constants.COLUMN_OFFSET.
		column.setWidth((double) (sbWidth.getProgress()) + Constants.COLUMN_OFFSET);
		column.setIsLocked(cbLockColumn.isChecked());
		// An unlocked column drops its lock start. A locked one parses the two displayed texts
		// with the formats used to show them, then merges date and time as
		// updateLockStartDateViews does. If either text is empty or does not parse, null is saved.
		if (!column.isLockedColumn()) {
			column.setLockStartDate(null);
		} else {
			Date parsedDate = null;
			try {
				String editLockStartDateText = editLockStartDate.getText().toString();
				String editLockStartTimeText = editLockStartTime.getText().toString();
				if (!TextUtils.isEmpty(editLockStartDateText) && !TextUtils.isEmpty(editLockStartTimeText)) {
					Date dlgResultDate = dateFormatLockStartDate.parse(editLockStartDateText);
					Date dlgResultTime = timeFormatLockStartDate.parse(editLockStartTimeText);
					Calendar tmpDateValue = Calendar.getInstance();
					tmpDateValue.setTime(dlgResultDate);
					Calendar tmpTimeValue = Calendar.getInstance();
					tmpTimeValue.setTime(dlgResultTime);
					Calendar tmpResultValue = Calendar.getInstance();
					tmpResultValue.set(Calendar.YEAR, tmpDateValue.get(Calendar.YEAR));
					tmpResultValue.set(Calendar.MONTH, tmpDateValue.get(Calendar.MONTH));
					tmpResultValue.set(Calendar.DATE, tmpDateValue.get(Calendar.DATE));
					tmpResultValue.set(Calendar.HOUR, tmpTimeValue.get(Calendar.HOUR));
					tmpResultValue.set(Calendar.MINUTE, tmpTimeValue.get(Calendar.MINUTE));
					tmpResultValue.set(Calendar.SECOND, tmpTimeValue.get(Calendar.SECOND));
					tmpResultValue.set(Calendar.MILLISECOND, 0);
					tmpResultValue.set(Calendar.AM_PM, tmpTimeValue.get(Calendar.AM_PM));
					parsedDate = tmpResultValue.getTime();
				}
			} catch (Exception e) {
			}
			column.setLockStartDate(parsedDate);
		}
		// Read before the virtual type is cleared below, so a quiz column gets its quiz type back.
		boolean wasQuizz = column.isEdQuizz();
		column.setVirtualMarkTypeType(null);
		column.setUseConditionalValueInFormula(chckUseConditionalValueInFormula.isChecked());
		if (mMarkTypeSelected != null) {
			column.setMarkType(mMarkTypeSelected);
			DecimalFormat df = new DecimalFormat("0.##");
			// Calculated, function, attendance and category types store a virtual mark type type
			// instead of a mark type. Numeric types store the typed default as a number and as
			// 0.## text. Open text tries a number and keeps the text. Picker and icon types take
			// the chosen entry's number and its name or icon image.
			switch (mMarkTypeSelected.getType()) {
				case MarkType.MARK_TYPE_CALCULATED_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_AVERAGE_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_FX_AVERAGE);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_WEIGHTED_AVERAGE_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_FX_WEIGHTED_AVERAGE);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_MAX_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_FX_MAX);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_MIN_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_FX_MIN);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_SUM_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_FX_SUM);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_NUMERIC_TYPE:
				case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
				case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
					if (!editDefaultValue.getTextString().isEmpty()) {
						column.setDefaultNumericValue(com.melsavik.helper.Helper.convertStringToDouble(editDefaultValue.getTextString()));
						column.setDefaultValue(df.format(column.getDefaultNumericValue()));
					} else {
						column.setDefaultNumericValue(null);
						column.setDefaultValue(null);
					}
					break;
				case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
					if (!editDefaultValue.getTextString().isEmpty()) {
						try {
							column.setDefaultNumericValue(com.melsavik.helper.Helper.convertStringToDouble(editDefaultValue.getTextString()));
						} catch (NumberFormatException nfe) {
							column.setDefaultNumericValue(null);
						}
						column.setDefaultValue(editDefaultValue.getTextString());
					} else {
						column.setDefaultNumericValue(null);
						column.setDefaultValue(null);
					}
					break;
				case MarkType.MARK_TYPE_PICKER_TYPE:
					if (mMarkTypeValueSelected != null) {
						column.setDefaultNumericValue(mMarkTypeValueSelected.getNumericValue());
						column.setDefaultValue(mMarkTypeValueSelected.getName());
					} else {
						column.setDefaultNumericValue(null);
						column.setDefaultValue(null);
					}
					break;
				case MarkType.MARK_TYPE_ICON_TYPE:
					if (mMarkTypeValueSelected != null) {
						column.setDefaultNumericValue(mMarkTypeValueSelected.getNumericValue());
						column.setDefaultValue(mMarkTypeValueSelected.getIconImage());
					} else {
						column.setDefaultNumericValue(null);
						column.setDefaultValue(null);
					}
					break;
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE_PERCENTATGE);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE_COUNT);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE_AVOID_WHITES);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_WEIGHTED_AVERAGE);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_CATEGORY_SUM_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_SUM);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVG_DIFF_BASE);
					column.setMarkType(null);
					break;
				case MarkType.MARK_TYPE_CATEGORY_NONE_TYPE:
					column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_NONE);
					column.setMarkType(null);
					break;
				default:
					column.setDefaultNumericValue(null);
					break;
			}
			// Only positive-negative columns keep an interval, parsed from its field.
			if (mMarkTypeSelected.getType() != MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE) {
				column.setPositiveNegativeInterval(null);
			} else {
				column.setPositiveNegativeInterval(Helper.convertStringToDouble(editPositiveNegativeInterval.getTextString()));
			}
			//Se asignan los valores de redondeo para los tipos de nota calculados
			switch (mMarkTypeSelected.getType()) {
				// Calculated types save both rounding spinner positions, and the rounded-value
				// flag is forced off when the mode is 0. Other types lose formula and rounding.
				case MarkType.MARK_TYPE_CALCULATED_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_SUM_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_NONE_TYPE:
				case MarkType.MARK_TYPE_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_WEIGHTED_AVERAGE_TYPE:
				case MarkType.MARK_TYPE_MAX_TYPE:
				case MarkType.MARK_TYPE_MIN_TYPE:
				case MarkType.MARK_TYPE_SUM_TYPE:
				case MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE:
					column.setIsCalculatedColumn(true);
					column.setRoundingMode(spRoundingMode.getSelectedItemPosition());
					column.setRoundingDecimal(spRoundingDecimal.getSelectedItemPosition());
					if (spRoundingMode.getSelectedItemPosition() == 0) {
						column.setUseRoundedValueInFormula(false);
					} else {
						column.setUseRoundedValueInFormula(chckUseRoundedValueInFormula.isChecked());
					}
					break;
				default:
					column.setFormula(null);
					column.setIsCalculatedColumn(false);
					column.setRoundingMode(0);
					column.setRoundingDecimal(0);
			}
			//Se borran los datos de asistencia calculada si el tipo no es de asistencia calculada
			switch (mMarkTypeSelected.getType()) {
				// For any other type, the calculated-attendance settings on mColumnConfig are
				// cleared.
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
				case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
					break;
				default:
					mColumnConfig.setCalculatedAttendanceStartDate(null);
					mColumnConfig.setCalculatedAttendanceEndDate(null);
					mColumnConfig.setCalculatedAttendanceMinValue(null);
					mColumnConfig.setCalculatedAttendanceMaxValue(null);
					mColumnConfig.setCalculatedAttendanceSelectedOptions(null);
			}
			// This list leaves out the three calculated-attendance types, so those columns get
			// mMarkTypeSelected back after the switch above cleared it. The remaining calculated
			// types stay without a mark type.
			if (mMarkTypeSelected.getType() == MarkType.MARK_TYPE_CALCULATED_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_CATEGORY_SUM_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_CATEGORY_NONE_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_AVERAGE_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_WEIGHTED_AVERAGE_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_SUM_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_MAX_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_MIN_TYPE) {
				column.setMarkType(null);
			} else {
				column.setMarkType(mMarkTypeSelected);
			}
			// A mark type replaces any rubric.
			column.setRubric(null);
			if (wasQuizz) {
				column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_QUIZ);
			}
		} else if (mRubricSelected != null) {
			// A rubric column has no mark type, formula or rounding.
			column.setRubric(mRubricSelected);
			column.setMarkType(null);
			column.setFormula(null);
			column.setIsCalculatedColumn(false);
			column.setRoundingMode(0);
			column.setRoundingDecimal(0);
		} else {
			// With neither a mark type nor a rubric selected, the virtual type comes from the tab
			// kind or the quiz flag, and rounding comes from the spinners.
			if (tab.isSkillsTab() || tab.isSpecificSkillsTab()) {
				column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_SKILL);
			} else if (tab.isStandardsTab()) {
				column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_STANDARD);
			} else if (wasQuizz) {
				column.setVirtualMarkTypeType(ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_QUIZ);
			}
			column.setUseConditionalValueInFormula(chckUseConditionalValueInFormula.isChecked());
			column.setRoundingMode(spRoundingMode.getSelectedItemPosition());
			column.setRoundingDecimal(spRoundingDecimal.getSelectedItemPosition());
			if (spRoundingMode.getSelectedItemPosition() == 0) {
				column.setUseRoundedValueInFormula(false);
			} else {
				column.setUseRoundedValueInFormula(chckUseRoundedValueInFormula.isChecked());
			}
		}
	}

	/**
	 * True when the filled column differs from the snapshot by equals, or when a range list was
	 * replaced. It relies on fillColumnConfigWithFormFieldsValues having run first.
	 */
	private Boolean hasChanges() {
		return !mColumnConfig.equals(mColumnConfigOriginal) || colorRangeListUpdated || valueRangeListUpdated;
	}

	/**
	 * Maps each category type to its title; every other type, or no mark type, gives an empty
	 * string.
	 */
	private String getCategoryConfigTitle() {
		if (mMarkTypeSelected != null) {
			switch (mMarkTypeSelected.getType()) {
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE:
					return getString(R.string.rubric_result_average);
				case MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE:
					return getString(R.string.formulaGenerator_wAverage);
				case MarkType.MARK_TYPE_CATEGORY_SUM_TYPE:
					return getString(R.string.formulaGenerator_sum);
				case MarkType.MARK_TYPE_CATEGORY_NONE_TYPE:
					return getString(R.string.title_annotation_nothing);
				case MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE:
					return getString(R.string.formulaGenerator_avgDiffBase);
				case MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE:
					return getString(R.string.category_type_averageAvoidWhites);
				default:
					return "";
			}
		}
		return "";
	}

	/**
	 * Fills the column first so changes can be detected. With changes, the user must confirm
	 * discarding them. On either path a stored column is re-read, dropping the copied form values,
	 * and the target gets RESULT_CANCELED with the column before the dialog closes.
	 */
	private void cancel() {
		fillColumnConfigWithFormFieldsValues(mColumnConfig);
		// Checking if there are changes
		if (hasChanges()) {
			// Only the positive button closes; negative leaves the dialog open with the form as it
			// was.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							if (!createMode) {
								mColumnConfig.refresh();
							}
							Intent returnIntent = new Intent();
							Bundle args = new Bundle();
							args.putSerializable("ColumnConfig", mColumnConfig);
							returnIntent.putExtras(args);
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, returnIntent);
							dismiss();
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogClickListener);
			customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
		} else {
			if (!createMode) {
				mColumnConfig.refresh();
			}
			Intent returnIntent = new Intent();
			Bundle args = new Bundle();
			args.putSerializable("ColumnConfig", mColumnConfig);
			returnIntent.putExtras(args);
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, returnIntent);
			dismiss();
		}
	}

	/**
	 * Stored skill and standard columns skip the required-field checks. With no changes, the
	 * dialog closes as a cancel. Otherwise a conditional value flag with no value range is turned
	 * off, new columns save at once, and existing ones go through askBeforeSaving.
	 */
	private void save() {
		if ((mColumnConfig.isAttachedInDAO() && (mColumnConfig.getGroupSkillList().size() != 0 || mColumnConfig.getGroupStandardList().size() != 0)) || checkRequiredFields()) {
			fillColumnConfigWithFormFieldsValues(mColumnConfig);
			if (!hasChanges()) {
				savingNoChanges();
			} else {
				if (mColumnConfig.getUseConditionalValueInFormula() != null && mColumnConfig.getUseConditionalValueInFormula() && mValueRangeList.size() == 0) {
					mColumnConfig.setUseConditionalValueInFormula(false);
				}
				if (createMode) {
					saveColumnConfig(false);
				} else {
					askBeforeSaving();
				}
			}
		}
	}

	/**
	 * Trims the title in the field, then requires a title and a chosen mark type or rubric, as
	 * shown by tvMarktype's text. Positive-negative types need a non-zero interval. Calculated
	 * attendance needs its dates, and the plain variant also needs min, max and a default number.
	 * A visible compulsory max must parse and be non-zero: "0" gives the non-zero warning and
	 * "abc" the required one.
	 */
	private Boolean checkRequiredFields() {
		if (editTitle.getText().toString().length() > 0) {
			editTitle.setText(editTitle.getText().toString().trim());
		}
		if (editTitle.getText().toString().isEmpty() || tvMarktype.getText().toString().isEmpty()) {
			alertRequiredFields(COLUMN_CONFIG_DIALOG_REQUIRED_FIELDS_ERROR);
			return false;
		} else {
			if (mMarkTypeSelected != null) {
				switch (mMarkTypeSelected.getType()) {
					case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
						Boolean wrongPositiveNegativeInterval = editPositiveNegativeInterval.getTextString().isEmpty() || Helper.convertStringToDouble(editPositiveNegativeInterval.getTextString()) == 0;
						if (wrongPositiveNegativeInterval) {
							alertRequiredFields(COLUMN_CONFIG_DIALOG_REQUIRED_INTERVAL_ERROR);
							return false;
						}
						break;
					case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE:
						Boolean missingRequiredFieldsForCalculatedAttendance = mColumnConfig == null || mColumnConfig.getCalculatedAttendanceStartDate() == null || mColumnConfig.getCalculatedAttendanceEndDate() == null || mColumnConfig.getCalculatedAttendanceMinValue() == null || mColumnConfig.getCalculatedAttendanceMaxValue() == null || mColumnConfig.getDefaultNumericValue() == null;
						if (missingRequiredFieldsForCalculatedAttendance) {
							alertRequiredFields(COLUMN_CONFIG_DIALOG_CALCULATED_ATTENDANCE_REQUIRED_FIELDS_ERROR);
							return false;
						}
						break;
					case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE:
					case MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE:
						Boolean missingRequiredFieldsForCalculatedAttendance2 = mColumnConfig == null || mColumnConfig.getCalculatedAttendanceStartDate() == null || mColumnConfig.getCalculatedAttendanceEndDate() == null;
						if (missingRequiredFieldsForCalculatedAttendance2) {
							alertRequiredFields(COLUMN_CONFIG_DIALOG_CALCULATED_ATTENDANCE_REQUIRED_FIELDS_ERROR);
							return false;
						}
						break;
				}
			}
			if (llCompulsoryMaxMark.getVisibility() == View.VISIBLE) {
				try {
					if (editCompulsoryMaxMark.getText().toString().isEmpty()) {
						alertRequiredFields(COLUMN_CONFIG_DIALOG_REQUIRED_MAX_VALUE);
						return false;
					} else {
						if (Double.valueOf(editCompulsoryMaxMark.getText().toString()).equals(0d)) {
							alertRequiredFields(COLUMN_CONFIG_DIALOG_REQUIRED_MAX_VALUE_NON_ZERO);
							return false;
						}
					}
				} catch (Exception e) {
					alertRequiredFields(COLUMN_CONFIG_DIALOG_REQUIRED_MAX_VALUE);
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Shows the warning for a code from checkRequiredFields; an unknown code shows nothing.
	 */
	private void alertRequiredFields(int code) {
		switch (code) {
			case COLUMN_CONFIG_DIALOG_REQUIRED_FIELDS_ERROR:
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
				customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.tab_requiredFieldsForColumnConfig));
				break;
			case COLUMN_CONFIG_DIALOG_REQUIRED_INTERVAL_ERROR:
				customAlertDialog = new CustomAlertDialog(self, null);
				customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.columnConfig_positiveNegativeIntervalCannotBeZero));
				break;
			case COLUMN_CONFIG_DIALOG_CALCULATED_ATTENDANCE_REQUIRED_FIELDS_ERROR:
				customAlertDialog = new CustomAlertDialog(self, null);
				customAlertDialog.showWarningDialog(getString(R.string.alert), String.format(getString(R.string.columnConfig_calculatedAttendanceIncompleted), mMarkTypeSelected.getName()));
				break;
			case COLUMN_CONFIG_DIALOG_REQUIRED_MAX_VALUE:
				customAlertDialog = new CustomAlertDialog(self, null);
				customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.columnConfig_required_maxValue));
				break;
			case COLUMN_CONFIG_DIALOG_REQUIRED_MAX_VALUE_NON_ZERO:
				customAlertDialog = new CustomAlertDialog(self, null);
				customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.columnConfig_required_maxValue_nonZero));
				break;
		}
	}

	/**
	 * Re-reads the column through its DAO, dropping the copied form values, and closes as a cancel
	 * with the column in the result.
	 */
	private void savingNoChanges() {
		((AppCommons) mContext).getDaoSession().getColumnConfigDao().refresh(mColumnConfig);
		Intent returnIntent = new Intent();
		Bundle args = new Bundle();
		args.putSerializable("ColumnConfig", mColumnConfig);
		returnIntent.putExtras(args);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, returnIntent);
		dismiss();
	}

	/**
	 * Chooses the question for a type change, checked in order: a new rubric; a move to or within
	 * calculated types; a change involving an icon type; then a move from calculated or rubric to
	 * a mark type, or between two mark types. Anything else saves directly.
	 */
	private void askBeforeSaving() {
		// Comprobar si se cambió un rubro a un nuevo rubro
		if (mColumnConfig.getRubricId() != null && !ObjectHelper.equals(mColumnConfig.getRubricId(), mColumnConfigOriginal.getRubricId())) {
			// Any change to a different rubric id asks first, whatever the previous type was.
			askForChangeToRubric();
		}
		// Cambio a columna calculada o a otro tipo de cálculo
		else if (mColumnConfig.isCalculated() && (!mColumnConfigOriginal.isCalculated() || !ObjectHelper.equals(mColumnConfig.getMarkTypeId(), mColumnConfigOriginal.getMarkTypeId()) || !ObjectHelper.equals(mColumnConfig.getVirtualMarkTypeType(), mColumnConfigOriginal.getVirtualMarkTypeType()))) {
			// A change of virtual type clears the formula, so a calculated column opens the
			// formula generator after saving.
			if (!ObjectHelper.equals(mColumnConfig.getVirtualMarkTypeType(), mColumnConfigOriginal.getVirtualMarkTypeType())) {
				mColumnConfig.setFormula(null);
			}
			askForChangeFromOrToCalculated();
		} else {
			// Tipo de nota de índice a tipo de nota de otro tipo distinto o viceversa
			if (mColumnConfig.getMarkTypeId() != null && !mColumnConfig.isCalculated() && mColumnConfigOriginal.getMarkTypeId() != null && !mColumnConfigOriginal.isCalculated() && !ObjectHelper.equals(mColumnConfig.getMarkTypeId(), mColumnConfigOriginal.getMarkTypeId())) {
				// Between two stored mark types, an icon type on either side asks about icons and
				// stops here.
				if ((mInitialMarkTypeSelected != null) && (mInitialMarkTypeSelected.getType() == MarkType.MARK_TYPE_ICON_TYPE || mMarkTypeSelected.getType() == MarkType.MARK_TYPE_ICON_TYPE)) {
					askForChangeToIcon();
					return;
				}
			}
			// A change to an icon mark type from a non-mark-type column also asks about icons.
			if (mColumnConfig.getMarkTypeId() != null && mColumnConfig.getMarkType().getType() == MarkType.MARK_TYPE_ICON_TYPE && !mColumnConfig.isCalculated() && !ObjectHelper.equals(mColumnConfig.getMarkTypeId(), mColumnConfigOriginal.getMarkTypeId())) {
				askForChangeToIcon();
			} else if (mColumnConfig.getMarkTypeId() != null && !mColumnConfig.isCalculated() && mColumnConfigOriginal.isCalculated()) {
				askForDeleteOrNotOldColumnValues();
			} else if (mColumnConfig.getMarkTypeId() != null && !mColumnConfig.isCalculated() && mColumnConfigOriginal.getRubricId() != null) {
				askForDeleteOrNotOldColumnValues();
			} else if (mColumnConfig.getMarkTypeId() != null && !mColumnConfig.isCalculated() && mColumnConfigOriginal.getMarkTypeId() != null && !mColumnConfigOriginal.isCalculated() && !ObjectHelper.equals(mColumnConfig.getMarkTypeId(), mColumnConfigOriginal.getMarkTypeId())) {
				askForDeleteOrNotOldColumnValues();
			} else {
				saveColumnConfig(false);
			}
		}
	}

	/**
	 * Confirm saves with overwriteWithDefaultValues false; the other button abandons the edit as
	 * savingNoChanges does.
	 */
	private void askForChangeToRubric() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						saveColumnConfig(false);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						savingNoChanges();
						break;
				}
			}
		};
		CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogClickListener);
		customAlertDialog.showConfirmDialogWith2Buttons(getString(R.string.alert), getString(R.string.rubric_askForChangeToRubric));
	}

	/**
	 * Confirm saves with overwriteWithDefaultValues true; the other button abandons the edit.
	 */
	private void askForChangeToIcon() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						saveColumnConfig(true);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						savingNoChanges();
						break;
				}
			}
		};
		CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogClickListener);
		customAlertDialog.showConfirmDialogWith2Buttons(getString(R.string.alert), getString(R.string.markType_askForChangeToIcon));
	}

	/**
	 * Confirm saves with overwriteWithDefaultValues false; the other button abandons the edit.
	 */
	private void askForChangeFromOrToCalculated() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						saveColumnConfig(false);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						savingNoChanges();
						break;
				}
			}
		};
		CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogClickListener);
		customAlertDialog.showConfirmDialogWith2Buttons(getString(R.string.alert), getString(R.string.columnConfig_askForChangeFromOrToCalculatedColumn));
	}

	/**
	 * Both buttons save. Positive passes false and negative passes true as
	 * overwriteWithDefaultValues, which the save task hands to manageColumnValues.
	 */
	private void askForDeleteOrNotOldColumnValues() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						saveColumnConfig(false);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						saveColumnConfig(true);
						break;
				}
			}
		};
		CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogClickListener);
		customAlertDialog.showConfirmDialogWith2Buttons(getString(R.string.alert), getString(R.string.markType_questionDeleteOldValuesAfterChangingColumnType));
	}

	/**
	 * Writes the column on a background task inside one database transaction, behind a
	 * non-cancellable progress dialog, and reports to the target when done.
	 * overwriteWithDefaultValues matters only for existing columns, where it is passed to
	 * manageColumnValues.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
    private void saveColumnConfig(final Boolean overwriteWithDefaultValues) {
		AdditioAsyncTask saveAsyncTask = new AdditioAsyncTask() {
			private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
			boolean changesToExistingFormula;
			Boolean mSavedWithoutErrors = true;
			int valueRangeSize = 0;
			// Change flags, computed in doInBackground after the update, that decide which
			// recalculations run.
			boolean formulaChanged, valueRangeChanged, titleChanged, useConditionalValueInFormulaSelectedChanged, roundingModeSelectedChanged, usedRoundedValuesSelectedChanged, rubricSelectedChanged, markTypeToRubricSelectedChanged, markTypeIconSelectedChanged, markTypeIconRemoved;
			// Serialized copies of the column's values taken before manageColumnValues changes
			// them, returned to the target as OldColumnValues.
			private List<Map> oldColumnValues = new ArrayList<>();

			@Override
			public void onPreExecute() {
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
			}

			// After a create or a type change, opens the fitting formula editor. That is the
			// generator for a calculated column without a formula, or the function dialog for
			// average, weighted average, sum, min and max, each with its own mode number. The
			// editor gets this dialog's target, so it reports to the caller. Returns false when
			// none applies, and the task then reports itself.
			private boolean openCalculatedColumnFormulaEditor(Integer operation) {
				boolean open = true;
				if (mColumnConfig.isCalculated() && mColumnConfig.getVirtualMarkTypeType() != null && mColumnConfig.getVirtualMarkTypeType() == ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CALCULATED && Strings.isNullOrEmpty(mColumnConfig.getFormula())) {
					FormulaGeneratorDlgFragment formulaFragment = FormulaGeneratorDlgFragment.newInstance(mColumnConfig, mColumnConfigOriginal, operation);
					formulaFragment.setShowsDialog(true);
					formulaFragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());
					formulaFragment.show(getFragmentManager(), "FormulaGeneratorDlgFragment");
				} else if (mColumnConfig.isCalculated() && mColumnConfig.getVirtualMarkTypeType() != null && mColumnConfig.getVirtualMarkTypeType() == ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_FX_AVERAGE) {
					FormulaFxDlgFragment formulaFragment = FormulaFxDlgFragment.newInstance(mColumnConfig.getTab().getGroup(), mColumnConfig, mColumnConfigOriginal, null, 0, null);
					formulaFragment.setShowsDialog(true);
					formulaFragment.setTargetFragment(getTargetFragment(), 62);
					formulaFragment.show(getFragmentManager(), "FormulaFxDlgFragment");
				} else if (mColumnConfig.isCalculated() && mColumnConfig.getVirtualMarkTypeType() != null && mColumnConfig.getVirtualMarkTypeType() == ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_FX_WEIGHTED_AVERAGE) {
					FormulaFxDlgFragment formulaFragment = FormulaFxDlgFragment.newInstance(mColumnConfig.getTab().getGroup(), mColumnConfig, mColumnConfigOriginal, null, 2, null);
					formulaFragment.setShowsDialog(true);
					formulaFragment.setTargetFragment(getTargetFragment(), 62);
					formulaFragment.show(getFragmentManager(), "FormulaFxDlgFragment");
				} else if (mColumnConfig.isCalculated() && mColumnConfig.getVirtualMarkTypeType() != null && mColumnConfig.getVirtualMarkTypeType() == ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_FX_SUM) {
					FormulaFxDlgFragment formulaFragment = FormulaFxDlgFragment.newInstance(mColumnConfig.getTab().getGroup(), mColumnConfig, mColumnConfigOriginal, null, 3, null);
					formulaFragment.setShowsDialog(true);
					formulaFragment.setTargetFragment(getTargetFragment(), 62);
					formulaFragment.show(getFragmentManager(), "FormulaFxDlgFragment");
				} else if (mColumnConfig.isCalculated() && mColumnConfig.getVirtualMarkTypeType() != null && mColumnConfig.getVirtualMarkTypeType() == ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_FX_MIN) {
					FormulaFxDlgFragment formulaFragment = FormulaFxDlgFragment.newInstance(mColumnConfig.getTab().getGroup(), mColumnConfig, mColumnConfigOriginal, null, 5, null);
					formulaFragment.setShowsDialog(true);
					formulaFragment.setTargetFragment(getTargetFragment(), 62);
					formulaFragment.show(getFragmentManager(), "FormulaFxDlgFragment");
				} else if (mColumnConfig.isCalculated() && mColumnConfig.getVirtualMarkTypeType() != null && mColumnConfig.getVirtualMarkTypeType() == ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_FX_MAX) {
					FormulaFxDlgFragment formulaFragment = FormulaFxDlgFragment.newInstance(mColumnConfig.getTab().getGroup(), mColumnConfig, mColumnConfigOriginal, null, 4, null);
					formulaFragment.setShowsDialog(true);
					formulaFragment.setTargetFragment(getTargetFragment(), 62);
					formulaFragment.show(getFragmentManager(), "FormulaFxDlgFragment");
				} else {
					open = false;
				}
				return open;
			}

			// Runs all writes in one transaction. Any exception skips setTransactionSuccessful, so
			// endTransaction rolls everything back and onPostExecute shows an error. The tab's
			// column list is reset first, before it is read for positions and dependents.
			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				mColumnConfig.getTab().resetColumnConfigList();
				final AppCommons app = ((AppCommons) mContext);
				DaoSession daoSession = app.getDaoSession();
				SQLiteDatabase db = daoSession.getDatabase();
				final ColumnConfigDao columnConfigDao = daoSession.getColumnConfigDao();
				final PlanningSectionActivityDao planningSectionActivityDao = daoSession.getPlanningSectionActivityDao();
				db.beginTransaction();
				try {
					if (createMode) {
						// A new column goes after the current last position: with positions up to
						// 7, it gets 8.
						mColumnConfig.setPosition(ColumnConfig.getMaxPosition(mColumnConfig.getTab().getColumnConfigList()) + 1);
						columnConfigDao.insert(mColumnConfig);
						if (mColumnConfig.getMarkTypeId() != null) {
							mColumnConfig.cloneMarkTypeColorRanges(daoSession);
						}
						// Column values are created for the new column, and a
						// calculated-attendance column then updates its dependents.
						mColumnConfig.createRelatedColumnValues(daoSession);
						if (mColumnConfig.isCalculatedAttendanceColumn()) {
							mColumnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
						}
						// A new child is linked to its parent after the insert. The parent's child
						// list is reset so its rebuilt formula includes the new column.
						if (mParentColumnConfig != null) {
							mColumnConfig.setParentColumnConfig(mParentColumnConfig);
							mColumnConfig.update();
							mParentColumnConfig.resetColumnConfigList();
							mParentColumnConfig.updateCategoryColumnFormula();
						}
						if (checkIfChangesInCategoryType()) {
							mColumnConfig.updateCategoryColumnFormula();
						}
					} else {
						// Re-checks conditional value against the edited ranges, in addition
						// to the check in save().
						valueRangeSize = mValueRangeList.size();
						if (mColumnConfig.useConditionalValueInFormula() && valueRangeSize == 0) {
							mColumnConfig.setUseConditionalValueInFormula(false);
						}
						formulaChanged = mColumnConfig.getFormula() != mColumnConfigOriginal.getFormula();
						// The column row is written before ranges and values, which are then
						// handled against the stored state.
						mColumnConfig.update();
						if (colorRangeListUpdated) {
							mColumnConfig.manageColorRanges(daoSession, mColorRangeList);
						}
						// Value ranges as stored before this save, for the valueRangeChanged
						// comparison below.
						List<ValueRange> valueRangeListOriginal = mColumnConfig.getValueRangeList();
						// Ranges that do not fit the mark type are dropped, and if any were, the
						// list is marked updated so the stored ranges are rewritten. For example,
						// a picker column with three ranges, one of them type 0, keeps two.
						if (mValueRangeList != null && mValueRangeList.size() > 0) {
							ArrayList<ValueRange> valuesRangelistFiltered = new ArrayList<>();
							int valueRangeRestriction = getValueRangeRestriction();
							for (ValueRange valueRange : mValueRangeList) {
								if (valueRangeRestriction == 3) {
									continue;
								}
								if (valueRangeRestriction == 0 || valueRange.getType() == (valueRangeRestriction == 1 ? 1 : 0)) {
									valuesRangelistFiltered.add(valueRange);
								}
							}
							if (mValueRangeList.size() != valuesRangelistFiltered.size()) {
								valueRangeListUpdated = true;
								mValueRangeList = new ArrayList<>(valuesRangelistFiltered);
							}
						}
						if (valueRangeListUpdated) {
							mColumnConfig.manageValueRanges(daoSession, mValueRangeList);
						}
						// Each existing value is serialized before manageColumnValues runs: rubric
						// values together with their rubric marks, and others with their extension
						// data.
						for (ColumnValue columnValue : mColumnConfig.getColumnValueList()) {
							List<RubricValue> rubricValues = new ArrayList<>();
							if ((columnValue.getRubricMarkList() != null) && (columnValue.getRubricMarkList().size() > 0)) {
								for (RubricMark mark : columnValue.getRubricMarkList()) {
									rubricValues.add(mark.getRubricValue());
								}
								oldColumnValues.add(app.getCommandStackManager().parseForShareColumnValueRubric(ShareStructureHelper.gson, columnValue, rubricValues));
							} else {
								oldColumnValues.add(app.getCommandStackManager().parseForShareColumnValue(ShareStructureHelper.gson, columnValue, columnValue.getColumnValueExt()));
							}
						}
						mColumnConfig.manageColumnValues(mColumnConfigOriginal, overwriteWithDefaultValues);
						if (checkIfChangesInCategoryType()) {
							mColumnConfig.updateCategoryColumnFormula();
						}
						// A changed max value forces recalculation of an average-difference-base
						// category, or of the parent when this column is a child of one.
						if (!ObjectHelper.equals(mColumnConfig.getMaxValue(), mColumnConfigOriginal.getMaxValue())) {
							if (mColumnConfig.getVirtualMarkTypeType() != null && mColumnConfig.getVirtualMarkTypeType() == ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVG_DIFF_BASE) {
								mColumnConfig.updateColumnValuesForcingRecalculation(true);
							} else if (mColumnConfig.isCategoryChildColumn()) {
								ColumnConfig parentColumnConfig = mColumnConfig.getParentColumnConfig();
								if (parentColumnConfig.getVirtualMarkTypeType() != null && parentColumnConfig.getVirtualMarkTypeType() == ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVG_DIFF_BASE) {
									parentColumnConfig.updateColumnValuesForcingRecalculation(true);
								}
							}
						}
						// Each flag compares the saved column with the snapshot. refreshNeeded is
						// true when rounding changed, or when the conditional value flag and the
						// ranges both changed.
						titleChanged = !ObjectHelper.equals(mColumnConfig.getTitle(), mColumnConfigOriginal.getTitle());
						valueRangeChanged = !ValueRange.compareArrays(mColumnConfig.getValueRangeList(), valueRangeListOriginal);
						useConditionalValueInFormulaSelectedChanged = mColumnConfig.getUseConditionalValueInFormula() != mColumnConfigOriginal.getUseConditionalValueInFormula();
						roundingModeSelectedChanged = !(ObjectHelper.equals(mColumnConfig.getRoundingMode(), mColumnConfigOriginal.getRoundingMode()) && ObjectHelper.equals(mColumnConfig.getRoundingDecimal(), mColumnConfigOriginal.getRoundingDecimal()));
						usedRoundedValuesSelectedChanged = mColumnConfig.getUseRoundedValueInFormula() != mColumnConfigOriginal.getUseRoundedValueInFormula();
						rubricSelectedChanged = mColumnConfig.isRubricColumn() && !ObjectHelper.equals(mColumnConfig.getRubricId(), mColumnConfigOriginal.getRubricId());
						markTypeIconSelectedChanged = mColumnConfig.isMarkTypeColumn() && mColumnConfig.isIconListType() && !ObjectHelper.equals(mColumnConfig.getMarkTypeId(), mColumnConfigOriginal.getMarkTypeId());
						markTypeToRubricSelectedChanged = mInitialMarkTypeSelected != null && (mInitialMarkTypeSelected.getType().equals(MarkType.MARK_TYPE_ICON_TYPE) && !mInitialMarkTypeSelected.isAttendance()) && !ObjectHelper.equals(mColumnConfigOriginal.getMarkTypeId(), mColumnConfig.getMarkTypeId());
						markTypeIconRemoved = mColumnConfigOriginal.getRubricId() != null && !mColumnConfig.isRubricColumn();
						Boolean refreshNeeded = roundingModeSelectedChanged || (useConditionalValueInFormulaSelectedChanged && valueRangeChanged);
						if (titleChanged) {
							//Se busca el listado de groupPlanningSection al que está vinculado el listado y si lo encuentra se cambia al nombre actualizado
							PlanningSectionActivity planningSectionActivity = mColumnConfig.getPlanningSectionActivity();
							// A new non-empty title is copied to the linked planning activity.
							if (planningSectionActivity != null) {
								String columnTitle = mColumnConfig.getTitle();
								if (!TextUtils.isEmpty(columnTitle)) {
									planningSectionActivity.setTitle(columnTitle);
									planningSectionActivityDao.update(planningSectionActivity);
								}
							}
						}
						// Formula, range or rounding changes recalculate this column's own values.
						changesToExistingFormula = formulaChanged || valueRangeChanged || roundingModeSelectedChanged;
						if (changesToExistingFormula) {
							// Si hay cambios en la formula recalculamos valores de la columna en cuestión
							mColumnConfig.updateColumnValuesForcingRecalculation();
						}
						// Dependents are recalculated when anything they read from this column may
						// have changed. The list passed on unites the current dependents with
						// those captured in onCreate, in order and without repeats.
						if (formulaChanged || (mGroup.isMigrated_6_0() && markTypeIconRemoved) || ((valueRangeChanged && mColumnConfig.useConditionalValueInFormula()) || useConditionalValueInFormulaSelectedChanged || (roundingModeSelectedChanged && mColumnConfig.useRoundedValueInFormula()) || usedRoundedValuesSelectedChanged || rubricSelectedChanged || markTypeIconSelectedChanged || markTypeToRubricSelectedChanged)) {
							// Obtenemos la lista de columnas dependientes de esta columna
							List<ColumnConfig> dependentColumnConfigList = mColumnConfig.getDependentColumnConfigListWithSmartSort();
							// Eliminamos redundancias
							allDependentColumnConfigsSetWithSmartSort.addAll(dependentColumnConfigList);
							ArrayList<ColumnConfig> dependentColumnConfigListDeletingRepeated = new ArrayList<>(allDependentColumnConfigsSetWithSmartSort);
							mColumnConfig.updateColumnValuesOfDependentColumnConfigList(dependentColumnConfigListDeletingRepeated, refreshNeeded);
						}
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					mSavedWithoutErrors = false;
					if (!Constants.DEVELOPMENT_MODE) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				} finally {
					db.endTransaction();
				}
			}

			@Override
			public void onPostExecute() {
				if (mSavedWithoutErrors) {
					int operation = OPERATION_CREATE;
					if (!createMode) {
						operation = OPERATION_UPDATE;
					}
					Boolean changesOnColumnConfigType = changesOnColumnConfigType();
					if (createMode || changesOnColumnConfigType) {
						if (!openCalculatedColumnFormulaEditor(operation)) {
							Bundle args = new Bundle();
							args.putInt("operation", operation);
							args.putSerializable("ColumnConfigOriginal", mColumnConfigOriginal);
							args.putSerializable("ColumnConfig", mColumnConfig);
							args.putSerializable("OldColumnValues", (Serializable) oldColumnValues);
							Intent returnIntent = new Intent();
							returnIntent.putExtras(args);
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
						}
					} else {
						Bundle args = new Bundle();
						args.putInt("operation", operation);
						args.putSerializable("ColumnConfigOriginal", mColumnConfigOriginal);
						args.putSerializable("ColumnConfig", mColumnConfig);
						args.putSerializable("OldColumnValues", (Serializable) oldColumnValues);
						Intent returnIntent = new Intent();
						returnIntent.putExtras(args);
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
					}
					self.dismissAllowingStateLoss();
				} else {
					if (mColumnConfig.isAttachedInDAO()) {
						mColumnConfig.refresh();
					}
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
					customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
				}
				// The progress dialog closes on both outcomes.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			// True when the mark type id, rubric id or virtual mark type type differs from the
			// snapshot.
			private boolean changesOnColumnConfigType() {
				return !ObjectHelper.equals(mColumnConfig.getMarkTypeId(), mColumnConfigOriginal.getMarkTypeId()) || !ObjectHelper.equals(mColumnConfig.getRubricId(), mColumnConfigOriginal.getRubricId()) || !ObjectHelper.equals(mColumnConfig.getVirtualMarkTypeType(), mColumnConfigOriginal.getVirtualMarkTypeType());
			}
		};
		// Run the task
		saveAsyncTask.execute();
		if (!saveAsyncTask.isShutdown()) {
			saveAsyncTask.shutdown();
		}
	}

	/**
	 * Refuses columns used in a formula and categories that still have children, then asks for
	 * confirmation before deleting.
	 */
	private void delete() {
		if (mColumnConfig.checkIfBelongsToAFormula()) {
			showCustomAlertDialog(getString(R.string.columnConfig_noDeleteIsInFormula));
			return;
		}
		if (mColumnConfig.isCategoryColumn() && mColumnConfig.getSortedColumnConfigChildren().size() > 0) {
			showCustomAlertDialog(getString(R.string.columnConfig_category_canNotDelete));
			return;
		}
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						deleteColumnConfig();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};
		CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogClickListener);
		customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.columnConfig_delete_message));
	}

	/**
	 * Deletes on a background task inside one transaction, then recalculates what depended on the
	 * column.
	 */
	@SuppressWarnings({"rawtypes"})
	private void deleteColumnConfig() {
		AdditioAsyncTask deleteAsyncTask = new AdditioAsyncTask() {
			private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
			Boolean mDeletedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
			}

			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				mColumnConfig.getTab().resetColumnConfigList();
				final AppCommons app = ((AppCommons) mContext);
				DaoSession daoSession = app.getDaoSession();
				SQLiteDatabase db = daoSession.getDatabase();
				db.beginTransaction();
				try {
					ColumnConfig parentColumnConfig = mColumnConfig.getParentColumnConfig();
					boolean hasParentColumnConfig = parentColumnConfig != null;
					// For skill, standard and rubric columns, dependents are collected before
					// deletion. They are merged with those read after it into one ordered set
					// without repeats.
					boolean hasSkillList = mColumnConfig.getColumnConfigSkillList().size() > 0 || mColumnConfig.getColumnConfigStandardList().size() > 0;
					boolean isRubricColumn = mColumnConfig.isRubricColumn();
					boolean hasDependentColumnConfigsOfSkills = hasSkillList || isRubricColumn;
					LinkedHashSet<ColumnConfig> dependentColumnConfigsSet = new LinkedHashSet<>();
					if (hasDependentColumnConfigsOfSkills) {
						dependentColumnConfigsSet.addAll(mColumnConfig.getDependentColumnConfigList());
					}
					mColumnConfig.delete();
					// The parent's category formula is rebuilt without this column.
					if (hasParentColumnConfig) {
						mColumnConfig.getParentColumnConfig().updateCategoryColumnFormula();
					}
					dependentColumnConfigsSet.addAll(mColumnConfig.getDependentColumnConfigList());
					// Recalculation runs only for attendance columns, children, and columns with
					// the dependents collected above.
					if (mColumnConfig.isAssistance() || hasParentColumnConfig || hasDependentColumnConfigsOfSkills) {
						mColumnConfig.updateColumnValuesOfDependentColumnConfigList(new ArrayList<>(dependentColumnConfigsSet));
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					mDeletedWithoutErrors = false;
					if (!Constants.DEVELOPMENT_MODE) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				} finally {
					db.endTransaction();
				}
			}

			@Override
			public void onPostExecute() {
				// Attendance-type dependents are updated after the transaction has ended. The
				// target then receives OPERATION_DELETE with the deleted column.
				if (mDeletedWithoutErrors) {
					if (mColumnConfig.isAttendanceType()) {
						mColumnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
					}
					Bundle args = new Bundle();
					args.putInt("operation", OPERATION_DELETE);
					args.putSerializable("ColumnConfig", mColumnConfig);
					Intent returnIntent = new Intent();
					returnIntent.putExtras(args);
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
					dismiss();
				} else {
					// On failure the column is re-read and the dialog stays open with a warning.
					mColumnConfig.refresh();
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
					customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};
		// Run the task
		deleteAsyncTask.execute();
		if (!deleteAsyncTask.isShutdown()) {
			deleteAsyncTask.shutdown();
		}
	}
}
