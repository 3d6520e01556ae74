/*
 * Shows a rubric as a scrollable grid and runs it in one of three modes, chosen by which factory
 * built it: editing the rubric itself, marking a ColumnValue, or marking a ColumnConfig with no
 * ColumnValue. Row titles, column headers and value cells sit in three GridLayouts, and the header
 * and cell scroll views mirror each other's horizontal scroll. Cell views are built in a
 * background load and attached afterwards. In the marking modes a tap on a cell toggles a
 * RubricMark in mRubricMarkList, repaints the cells and recomputes the total. Save or cancel
 * reports back to the target fragment through onActivityResult, and saving a ColumnValue writes it
 * inside a database transaction.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.HorizontalScrollViewListener;
import com.melsavik.custom.ObservableHorizontalScrollView;
import com.melsavik.custom.TwoDimentionalArrayList;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.grid.GridRubricHeaderView;
import com.melsavik.grid.GridRubricRowView;
import com.melsavik.grid.GridRubricValueView;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricColumn;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricRow;
import com.melsavik.model.RubricValue;
import com.melsavik.model.Skill;
import com.melsavik.model.Standard;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is built by one of the newInstance factories, whose argument keys must match the
 * keys read back in onCreate.
 */
public class RubricGridDlgFragment extends DialogFragment {

	// android context
	private FragmentActivity mActivity;
	/**
	 * Application context from the attached activity, used to build views and reach AppCommons'
	 * DaoSession.
	 */
	private Context mContext;

	// resources
	private Resources mResources;

	// graphic resources
	private static Typeface interBold, interLight;

	// layout elements grid
	private GridLayout gridLayoutRows, gridLayoutTitles, gridLayoutColumns;
	/**
	 * Title and column scroll views, kept at the same horizontal offset by the listener set in
	 * onCreateView.
	 */
	private ObservableHorizontalScrollView horizontalScrollViewTitles, horizontalScrollViewColumns;
	private RelativeLayout layoutTotalPercent;
	private LinearLayout layoutHorizScroll;
	private TypefaceTextView txtName, txtTotalPercent, txtMark;
	private CheckBox chckNext;
	/**
	 * Background view painted by setGradientColors; it may be missing from the layout, so it is
	 * null-checked before use.
	 */
	private View viewGradient;

	// dialog variables
	private Rubric mRubric;
	/**
	 * Set only when the ColumnValue factory is used; when non-null the dialog marks that value and
	 * saving goes through saveColumnValue.
	 */
	private ColumnValue mColumnValue;
	private ColumnConfig mColumnConfig;
	/**
	 * Working list of marks being edited: loaded from the ColumnValue, or started empty for a
	 * ColumnConfig; hasChanges compares it against the stored marks.
	 */
	private List<RubricMark> mRubricMarkList;
	/**
	 * Initial state of the "next" checkbox; the checkbox, not this field, decides what is sent
	 * back when saving.
	 */
	private Boolean mJumpToNextStudent;
	/**
	 * Only passed on to RubricDlgFragment when the Edit button opens it.
	 */
	private Boolean canCreateRubric;

	// rubric value grid
	private TwoDimentionalArrayList<RubricValue> mRubricValueGrid;

	// dimensions
	private Integer mRubricHeaderHeight;
	/**
	 * Row height and column width in pixels, taken from the rubric or from dimension resources by
	 * updateRubricGridDimensions; reset at the start of every load.
	 */
	private Integer mRubricRowHeight;
	private Integer mRubricColumnWidth;
	private Integer mRubricValueMarginTop;
	private Integer mRubricValueMarginRight;
	private Integer mRubricValueMarginColor;

	/**
	 * Reference to the fragment for the anonymous listeners, which pass it as target fragment and
	 * owner of context menus.
	 */
	private RubricGridDlgFragment self = this;

	/**
	 * Create a instance of RubricGridDlgFragment
	 * 
	 * @param rubric
	 *            a Rubric
	 * @param canCreateRubric
	 *            whether a rubric can be created
	 * @return the RubricGridDlgFragment
	 */
	public static RubricGridDlgFragment newInstance(Rubric rubric, boolean canCreateRubric) {
		// Builds the rubric editing mode: with no ColumnValue or ColumnConfig argument, headers,
		// rows and cells open their edit dialogs and the Edit button is shown.
		RubricGridDlgFragment f = new RubricGridDlgFragment();

		// Supply input as an argument.
		Bundle args = new Bundle();
		args.putSerializable("Rubric", rubric);
		args.putBoolean("CanCreateRubric", canCreateRubric);
		f.setArguments(args);

		return f;
	}

	/**
	 * Create a instance of RubricGridDlgFragment
	 * 
	 * @param columnConfig
	 *            the ColumnConfig
	 * @return the RubricGridDlgFragment
	 */
	public static RubricGridDlgFragment newInstance(ColumnConfig columnConfig) {

		// Builds the ColumnConfig marking mode; the rubric is also stored on its own so onCreate
		// can read it without going through the config.
		RubricGridDlgFragment f = new RubricGridDlgFragment();

		// Supply input as an argument.
		Bundle args = new Bundle();

		args.putSerializable("ColumnConfig", columnConfig);
		args.putSerializable("Rubric", columnConfig.getRubric());

		f.setArguments(args);

		return f;
	}

	/**
	 * Create a instance of RubricGridDlgFragment
	 * 
	 * @param columnValue
	 *            the ColumnValue
	 * @param jumpToNextStudent
	 *            jumpToNextStudent
	 * @return the RubricGridDlgFragment
	 */
	public static RubricGridDlgFragment newInstance(ColumnValue columnValue, Boolean jumpToNextStudent) {
		// Builds the ColumnValue marking mode; the rubric comes from the value's column config, so
		// the value must have a non-null config.
		RubricGridDlgFragment f = new RubricGridDlgFragment();

		// Supply input as an argument.
		Bundle args = new Bundle();

		args.putSerializable("ColumnValue", columnValue);
		args.putSerializable("Rubric", columnValue.getColumnConfig().getRubric());
		args.putBoolean("jumpToNextStudent", jumpToNextStudent);

		f.setArguments(args);

		return f;
	}

	/**
	 * Reads each argument only if present, so the mode follows from which keys the chosen factory
	 * wrote.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A theme of 0 lets the dialog use the default theme for STYLE_NORMAL.
		setStyle(DialogFragment.STYLE_NORMAL, 0);

		// get data from arguments
		if (getArguments() != null && getArguments().containsKey("Rubric")) {
			// Later code dereferences mRubric in onCreateView, so every path that opens this
			// dialog is expected to supply a Rubric.
			mRubric = (Rubric) getArguments().getSerializable("Rubric");
		}

		if (getArguments() != null && getArguments().containsKey("CanCreateRubric")) {
			canCreateRubric = (Boolean) getArguments().getBoolean("CanCreateRubric");
		}

		// The column value's mark list is reset before being read, so the working list starts from
		// the stored marks rather than any earlier in-memory edits.
		if (getArguments() != null && getArguments().containsKey("ColumnValue")) {
			mColumnValue = (ColumnValue) getArguments().getSerializable("ColumnValue");
			mJumpToNextStudent = getArguments().getBoolean("jumpToNextStudent");

			mColumnValue.resetRubricMarkList();
			mRubricMarkList = mColumnValue.getRubricMarkList();
		}

		// No ColumnValue exists in this mode, so marking starts from an empty list and the "next"
		// option is off.
		if (getArguments() != null && getArguments().containsKey("ColumnConfig")) {
			mColumnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfig");
			mJumpToNextStudent = false;

			mRubricMarkList = new ArrayList<>();
		}

		if (!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("RubricGridDlgFragment");
		}
	}

	/**
	 * Builds the layout, wires the buttons and scroll sync, starts the rubric load, then shows or
	 * hides header, title, bottom bar and buttons by mode.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A window feature must be requested before any content is added to the dialog window, so
		// this comes first.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		getDialog().setCanceledOnTouchOutside(false);

		View view = inflater.inflate(R.layout.dlgfragment_rubric_grid, container, false);

		// onAttach normally sets mActivity; this falls back to getActivity if it did not.
		if (mActivity == null) {
			mActivity = getActivity();
		}
		mContext = mActivity.getApplicationContext();
		// Resources must be set before updateRubricGridDimensions, which converts sizes through
		// them.
		mResources = mContext.getResources();

		// set dimensions
		updateRubricGridDimensions();

		// Header height and cell border sizes and color come only from resources; the rubric does
		// not override them.
		mRubricHeaderHeight = (int) mResources.getDimension(R.dimen.grid_rubric_titles_height);
		mRubricValueMarginRight = (int) mResources.getDimension(R.dimen.grid_cell_margin_right);
		mRubricValueMarginTop = (int) mResources.getDimension(R.dimen.grid_cell_margin_top);
		mRubricValueMarginColor = mResources.getColor(R.color.grid_background);

		// set fonts
		interBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_bold.ttf");
		// Both typefaces are static, so they are reloaded on every onCreateView and shared by all
		// instances.
		interLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_light.ttf");

		// Mark
		txtMark = view.findViewById(R.id.txt_total_mark);

		// Save
		TypefaceTextView txtSave = view.findViewById(R.id.txt_save);
		// Clicks are debounced so a fast double tap cannot save or dismiss twice.
		txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				save();
			}
		});

		// Cancel
		TypefaceTextView txtCancel = view.findViewById(R.id.txt_cancel);
		txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				cancel();
			}
		});

		// Edit
		TypefaceTextView txtEdit = view.findViewById(R.id.txt_edit);
		txtEdit.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				// Request code 125 routes the editor's result to onActivityResult, which reloads
				// the grid on RESULT_OK or closes it on result code 23.
				DialogFragment newFragment = RubricDlgFragment.newInstance(mRubric, canCreateRubric);
				newFragment.setTargetFragment(self, 125);
				newFragment.setShowsDialog(true);
				newFragment.show(getFragmentManager(), "addRubricDlgFragment");
			}
		});

		// scrolls
		horizontalScrollViewTitles = view.findViewById(R.id.horiz_scrollview_titles);
		horizontalScrollViewColumns = view.findViewById(R.id.horiz_scrollview_columns);
		// One listener serves both scroll views: whichever moves, the other is scrolled to the
		// same x and y so headers stay over their columns.
		HorizontalScrollViewListener horizontalScrollViewListener = new HorizontalScrollViewListener() {

			@Override
			public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
				if (scrollView == horizontalScrollViewTitles) {
					horizontalScrollViewColumns.scrollTo(x, y);
				} else if (scrollView == horizontalScrollViewColumns) {
					horizontalScrollViewTitles.scrollTo(x, y);
				}
			}

		};
		horizontalScrollViewTitles.setScrollViewListener(horizontalScrollViewListener);
		horizontalScrollViewColumns.setScrollViewListener(horizontalScrollViewListener);

		// Posted so the scroll runs after layout, when the content width is known; both views
		// start at the left edge.
		horizontalScrollViewTitles.post(new Runnable() {
			@Override
			public void run() {
				horizontalScrollViewTitles.fullScroll(View.FOCUS_LEFT);
			}
		});

		horizontalScrollViewColumns.post(new Runnable() {
			@Override
			public void run() {
				horizontalScrollViewColumns.fullScroll(View.FOCUS_LEFT);
			}
		});

		// grid
		gridLayoutRows = view.findViewById(R.id.gridlayout_rows);
		gridLayoutTitles = view.findViewById(R.id.gridlayout_titles);
		gridLayoutColumns = view.findViewById(R.id.gridlayout_columns);
		viewGradient = view.findViewById(R.id.view_gradient);
		layoutHorizScroll = view.findViewById(R.id.layout_horiz_scroll);

		// The grid is only loaded when the rubric and both its column and row lists are present;
		// otherwise the grid stays empty.
		if (mRubric != null && mRubric.getRubricColumnList() != null && mRubric.getRubricRowList() != null) {
			// load rubric
			if (viewGradient != null) {
				setGradientColors();
			}

			loadRubric();

		}

		txtName = view.findViewById(R.id.txt_name);

		txtTotalPercent = view.findViewById(R.id.txt_total_percent);
		txtTotalPercent.setTextSize(
				TypedValue.COMPLEX_UNIT_SP,
				(int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_rubric_text_size_item));

		TypefaceTextView txtTitle = view.findViewById(R.id.txt_columnconfig_title);

		layoutTotalPercent = view.findViewById(R.id.layout_total_percent);
		RelativeLayout layoutBottom = view.findViewById(R.id.layout_bottom);

		// ColumnValue mode: header takes the student group's color, Cancel is shown for a student
		// and Edit otherwise, and the total-percent bar is hidden.
		if (mColumnValue != null) {
			if (mColumnValue.getStudentGroup() != null && mColumnValue.getStudentGroup().getGroup() != null) {
				LinearLayout layoutHeader = view.findViewById(R.id.layout_header);
				if (mColumnValue.getStudentGroup().getGroup().getRGBColor() != null)
				{
					layoutHeader.setBackgroundColor(mColumnValue.getStudentGroup().getGroup().getRGBColor());
				}
			}

			if (mColumnValue.getStudentGroup() != null && mColumnValue.getStudentGroup().getStudent() != null) {
				// The full name is resolved through the application's DaoSession, so the
				// application context must be an AppCommons.
				txtName.setText(mColumnValue.getStudentGroup().getStudent().getFullName(((AppCommons)mContext.getApplicationContext()).getDaoSession()));
				txtCancel.setVisibility(View.VISIBLE);
				txtEdit.setVisibility(View.GONE);
			} else {
				txtCancel.setVisibility(View.GONE);
				txtEdit.setVisibility(View.VISIBLE);
			}

			// title layout
			if (mColumnValue.getColumnConfig() != null && mColumnValue.getColumnConfig().getTitle() != null) {
				txtTitle.setText(mColumnValue.getColumnConfig().getTitle());
				txtTitle.setVisibility(View.VISIBLE);
			} else {
				txtTitle.setVisibility(View.GONE);
			}
			// total percent
			layoutTotalPercent.setVisibility(View.GONE);

			// bottom layout
			layoutBottom.setVisibility(View.VISIBLE);

			// next
			chckNext = view.findViewById(R.id.chck_next);
			chckNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				}
			});
			// Unboxes mJumpToNextStudent, which onCreate always sets in this mode.
			chckNext.setChecked(mJumpToNextStudent);
			// mutate gives the checkbox its own drawable copy so the color filter does not tint
			// other views sharing that drawable.
			Drawable background = chckNext.getBackground().mutate();
			if (mColumnValue.getStudentGroup() != null && mColumnValue.getStudentGroup().getGroup() != null
					&& mColumnValue.getStudentGroup().getGroup().getRGBColor() != null)
			{
				background.setColorFilter(mColumnValue.getStudentGroup().getGroup().getRGBColor(),
						PorterDuff.Mode.MULTIPLY);
			} else {
				background.setColorFilter(mResources.getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);

			}
		} else if (mColumnConfig != null) {
			// ColumnConfig mode: no student, so Cancel is shown, Edit is hidden and the "next
			// student" row is removed.
			if (mColumnConfig.getTab() != null && mColumnConfig.getTab().getGroup() != null) {
				LinearLayout layoutHeader = view.findViewById(R.id.layout_header);
				if (mColumnConfig.getTab().getGroup().getRGBColor() != null)
				{
					layoutHeader.setBackgroundColor(mColumnConfig.getTab().getGroup().getRGBColor());
				}
			}

			txtCancel.setVisibility(View.VISIBLE);
			txtEdit.setVisibility(View.GONE);

			// title layout
			if (mColumnConfig.getTitle() != null) {
				txtTitle.setText(mColumnConfig.getTitle());
				txtTitle.setVisibility(View.VISIBLE);
			} else {
				txtTitle.setVisibility(View.GONE);
			}
			// total percent
			layoutTotalPercent.setVisibility(View.GONE);

			// bottom layout
			layoutBottom.setVisibility(View.VISIBLE);
			// next
			RelativeLayout layoutNext = view.findViewById(R.id.layout_next);
			layoutNext.setVisibility(View.GONE);
		} else {
			if (mRubric != null) {
				txtName.setText(mRubric.getName() != null ? mRubric.getName() : "");
			}

			txtEdit.setVisibility(View.VISIBLE);

			txtTitle.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.GONE);
		}

		return view;

	}

	/**
	 * Keeps the activity for onCreateView, which reads the application context and resources from
	 * it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (FragmentActivity) activity;
	}

	/**
	 * Adds a key listener so the back key goes through cancel and the target fragment is told.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so one back press calls cancel once rather than for
				// both down and up.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					cancel();
				}
				// Returning false leaves the dialog's default back handling in place after cancel.
				return false;
			}
		});

		return dialog;
	}

	/**
	 * Sizing is redone on resume and after each configuration change so the dialog refits the
	 * screen after rotation.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setDialogDimensions();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setDialogDimensions();
	}

	/**
	 * Displays column
	 * 
	 * @param column
	 * @param columNumber
	 */
	private void addColumn(RubricColumn column, int columNumber) {
		// grid rubric values
		List<RubricValue> rubricValueList;
		// Places one cell per row of this column; a cell is skipped when the grid has no entry at
		// column columNumber and row rowNumer, so a missing value leaves a gap.
		for (int rowNumer = 0; rowNumer < mRubric.getRubricRowList().size(); rowNumer++) {
			if (mRubricValueGrid.size() > columNumber) {
				rubricValueList = mRubricValueGrid.get(columNumber);
				if (rubricValueList.size() > rowNumer) {
					RubricValue rubricValue = rubricValueList.get(rowNumer);

					// The view was created during loadRubric's background step and stored on the
					// RubricValue; here it only gets its listener, tag and text.
					GridRubricValueView gridRubricValueView = (GridRubricValueView) rubricValue.getView();

					// on click listener
					gridRubricValueView.setOnClickListener(rubricValueOnClickListener);

					// set tag
					gridRubricValueView.setTag(rubricValue);

					// update grid rubric value
					updateRubricValueView(rubricValue, gridRubricValueView);

					// add the view to the grid
					GridLayout.LayoutParams gridRubricValueLayoutParams = new GridLayout.LayoutParams(
							GridLayout.spec(rowNumer),
							GridLayout.spec(columNumber));
					// Cells are added to the scrolling GridLayout at (row, column) with the grid's
					// fixed width and height.
					gridRubricValueLayoutParams.width = mRubricColumnWidth;
					gridRubricValueLayoutParams.height = mRubricRowHeight;
					gridLayoutColumns.addView(gridRubricValueView, gridRubricValueLayoutParams);
				}
			}
		}

		// grid rubric title
		GridRubricHeaderView gridRubricHeaderView = getRubricColumnView();

		// on click listener
		gridRubricHeaderView.setOnClickListener(rubricColumnOnClickListener);
		gridRubricHeaderView.setOnCreateContextMenuListener(rubricColumnOnCreateContextMenuListener);

		// set tag
		gridRubricHeaderView.setTag(column);
		// The header view is stored on the column so onActivityResult for request 90 can find and
		// refresh it.
		column.setView(gridRubricHeaderView);

		// update grid rubric title
		updateRubricColumnView(column, gridRubricHeaderView);

		// add the view to the grid
		GridLayout.LayoutParams gridRubricColumnLayoutParams = new GridLayout.LayoutParams(
				GridLayout.spec(0),
				GridLayout.spec(columNumber));
		// Headers all go in row 0 of the title grid, at the same column index as their cells, so
		// they line up when scrolled together.
		gridRubricColumnLayoutParams.width = mRubricColumnWidth;
		gridRubricColumnLayoutParams.height = mRubricHeaderHeight;
		gridRubricHeaderView.setLayoutParams(gridRubricColumnLayoutParams);
		gridLayoutTitles.addView(gridRubricHeaderView);

	}

	/**
	 * Get a RubricColumnView
	 * 
	 * @return a RubricColumnView
	 */
	private GridRubricHeaderView getRubricColumnView() {

		// New header view sized to the current column width and header height, with bold text for
		// both title and mark.
		GridRubricHeaderView gridRubricHeaderView = new GridRubricHeaderView(mContext);
		gridRubricHeaderView.setWidth(mRubricColumnWidth);
		gridRubricHeaderView.setHeight(mRubricHeaderHeight);

		gridRubricHeaderView.setHeaderTextSize((int) Helper.getFloatValueFromDimension(mResources,
				R.dimen.grid_rubric_text_size_item));
		gridRubricHeaderView.setHeaderTypeface(interBold);
		gridRubricHeaderView.setMarkTypeface(interBold);
		gridRubricHeaderView.setMarkTextSize((int) Helper.getFloatValueFromDimension(mResources,
				R.dimen.grid_rubric_text_size_item));

		return gridRubricHeaderView;
	}

	/**
	 * Update GridRubricHeaderView with fresh data
	 * 
	 * @param rubricColumn
	 *            rubricColumn
	 * @param gridRubricHeaderView
	 *            gridRubricHeaderView
	 */
	private void updateRubricColumnView(RubricColumn rubricColumn, GridRubricHeaderView gridRubricHeaderView) {
		// Null columns are ignored. An empty title shows a gray blank in the marking modes and a
		// gray placeholder in editing mode so the user can see what to fill in.
		if (rubricColumn == null) {
			return;
		}

		// title
		if (!Strings.isNullOrEmpty(rubricColumn.getTitle())) {
			gridRubricHeaderView.setHeaderTextColor(mContext.getResources().getColor(R.color.additio_new_black));
			gridRubricHeaderView.setHeaderText(rubricColumn.getTitle());
		} else if (mColumnValue != null || mColumnConfig != null) {
			gridRubricHeaderView.setHeaderTextColor(Color.GRAY);
			gridRubricHeaderView.setHeaderText("");
		} else {
			gridRubricHeaderView.setHeaderTextColor(Color.GRAY);
			gridRubricHeaderView.setHeaderText(mContext.getString(R.string.rubric_title));
		}

		// rubric column mark
		if (rubricColumn.getNumericValue() != null) {

			// Pattern "0.##" drops trailing zeros: 3.0 shows as "3", 2.5 as "2.5" and 1.234 as
			// "1.23".
			DecimalFormat df = new DecimalFormat("0.##");

			gridRubricHeaderView.setMarkText(df.format(rubricColumn.getNumericValue()));
			gridRubricHeaderView.setMarkTextColor(mContext.getResources().getColor(R.color.additio_new_black));
		} else {
			gridRubricHeaderView.setMarkText("");
			gridRubricHeaderView.setMarkTextColor(Color.GRAY);
		}

		// invalidate forces a redraw after the custom view's fields change.
		gridRubricHeaderView.invalidate();

	}

	/**
	 * Get a GridRubricValueView
	 * 
	 * @return a GridRubricValueView
	 */
	private GridRubricValueView getGridRubricValueView() {

		// New cell view with borders on its right and top edges in the grid background color,
		// which draw the grid lines between cells.
		GridRubricValueView gridRubricValueView = new GridRubricValueView(mContext);
		gridRubricValueView.setWidth(mRubricColumnWidth);
		gridRubricValueView.setHeight(mRubricRowHeight);
		gridRubricValueView.setBorderRight(mRubricValueMarginRight);
		gridRubricValueView.setBorderRightColor(mRubricValueMarginColor);
		gridRubricValueView.setBorderTop(mRubricValueMarginTop);
		gridRubricValueView.setBorderTopColor(mRubricValueMarginColor);
		gridRubricValueView.setRealBackgroundColor(Color.WHITE);
		// The real background starts white; changeBackgroundColor later tints marked cells with
		// their column color.
		gridRubricValueView.setBackgroundColor(Color.GRAY);
		gridRubricValueView.setTextSize((int) Helper.getFloatValueFromDimension(mResources,
				R.dimen.grid_rubric_text_size_item));
		gridRubricValueView.setTextTypeface(interLight);

		return gridRubricValueView;
	}

	/**
	 * Update GridRubricValueView with fresh data
	 * 
	 * @param rubricValue
	 *            rubricValue
	 * @param gridRubricValueView
	 *            gridRubricValueView
	 */
	private void updateRubricValueView(RubricValue rubricValue, GridRubricValueView gridRubricValueView) {
		// Null values are ignored. A cell with detail text shows it in black; with no detail,
		// editing mode shows a gray placeholder while the marking modes leave the text unchanged.
		if (rubricValue == null) {
			return;
		}

		if (!Strings.isNullOrEmpty(rubricValue.getDetail())) {
			gridRubricValueView.setText(rubricValue.getDetail());
			gridRubricValueView.setTextColor(mContext.getResources().getColor(R.color.additio_new_black));
		} else if (mColumnValue == null && mColumnConfig == null) {
			gridRubricValueView.setText(mContext.getString(R.string.rubric_row_description));
			gridRubricValueView.setTextColor(Color.GRAY);
		}

		gridRubricValueView.invalidate();
	}

	/**
	 * Displays row
	 * 
	 * @param rubricRow
	 *            rubric row
	 */
	private void addRubricRow(RubricRow rubricRow) {

		// rows
		GridRubricRowView rubricRowView = getGridRubricRowView();

		// Row view gets its content before being tagged and wired, then is stored on the row so
		// request 91 can update it later.
		updateRubricRowView(rubricRow, rubricRowView);

		// set tag
		rubricRowView.setTag(rubricRow);

		// onClickListener
		rubricRowView.setOnClickListener(rubricRowOnClickListener);
		rubricRowView.setOnCreateContextMenuListener(rubricRowOnCreateContextMenuListener);

		rubricRow.setView(rubricRowView);

		// add row to layout
		GridLayout.LayoutParams gridRubricRowParams = new GridLayout.LayoutParams();
		// Row titles fill a single column of their own GridLayout, one row per call, in the order
		// addRubricRow is called.
		gridRubricRowParams.columnSpec = GridLayout.spec(0);
		gridRubricRowParams.width = mRubricColumnWidth;
		gridRubricRowParams.height = mRubricRowHeight;

		gridLayoutRows.addView(rubricRowView, gridRubricRowParams);

	}

	/**
	 * Get a GridRubricRowView
	 * 
	 * @return a GridRubricRowView
	 */
	private GridRubricRowView getGridRubricRowView() {

		// New row title view with the current column width and row height, starting on a white
		// background.
		GridRubricRowView gridRubricRowView = new GridRubricRowView(mContext);
		gridRubricRowView.setWidth(mRubricColumnWidth);
		gridRubricRowView.setHeight(mRubricRowHeight);
		gridRubricRowView.setRealBackgroundColor(Color.WHITE);
		gridRubricRowView.setBackgroundColor(Color.GRAY);

		return gridRubricRowView;
	}

	/**
	 * Joins the words with single spaces and colors each word by the color at the same index.
	 */
	private Spannable getSpanText(List<String> words, List<String> colors) {

		// Example: words "AB" and "C" give "AB C"; the loop below puts spans on [0,2) and [3,4),
		// moving x by each word's length plus one for the space.
		String text = "";
		for (String word : words) {
			text += String.format(" %s", word);
		}

		text = text.trim();
		Spannable spannable = new SpannableString(text);

		// x is where the current word starts in the text and y where it ends; position indexes
		// colors in step with words.
		int x = 0;
		int position = 0;
		for (String word : words) {
			int y = word.length() + x;

			if (colors != null && position < colors.size() && colors.get(position) != null) {
				String wordColor = colors.get(position);
				// Only colors of up to seven characters are applied, and "#" is added if missing,
				// so "00AA00" becomes "#00AA00"; longer strings leave the word uncolored.
				if (wordColor.length() <= 7) {
					if (!wordColor.contains("#")) {
						wordColor = String.format("#%s", wordColor);
					}

					spannable.setSpan(new ForegroundColorSpan(Color.parseColor(wordColor)), x, y,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			// Advances past the word and the one space that followed it in the joined text.
			x += word.length() + 1;
			position++;
		}
		return spannable;
	}

	/**
	 * Update GridRubricRowView with fresh data
	 * 
	 * @param rubricRow
	 *            rubricRow
	 * @param gridRubricRowView
	 *            gridRubricRowView
	 */
	private void updateRubricRowView(RubricRow rubricRow, GridRubricRowView gridRubricRowView) {
		// Fills a row view with skills, standards, title, weight and description; null rows are
		// ignored.
		if (rubricRow == null) {
			return;
		}

		// skills
		List<String> skillsNameList = new ArrayList<String>();
		List<String> skillsColorList = new ArrayList<String>();
		// Skill acronyms are deduplicated, and only the first skill with a given acronym supplies
		// its color, keeping names and colors at matching indexes.
		for (Skill skill : rubricRow.getDisplayableRubricRowSkills()) {
			String skillAcronymDisplayable = skill.getAcronymDisplayable();
			if (!skillsNameList.contains(skillAcronymDisplayable)) {
				skillsNameList.add(skillAcronymDisplayable);
				skillsColorList.add(skill.getColor());
			}
		}

		gridRubricRowView.setSkills(getSpanText(skillsNameList, skillsColorList));

		List<Standard> displayableStandardList = rubricRow.getDisplayableRubricRowStandards();

		String allStandardsDescription = "";

		if (displayableStandardList.size() > 0) {
			// Standard codes are joined with ", ", so codes "A1" and "B2" show as "A1, B2"; no
			// standards give an empty string.
			allStandardsDescription = TextUtils.join(", ", Collections2.transform(displayableStandardList, new Function<Standard, String>() {
				@Override
				public String apply(Standard standard) {
					return standard.getCode();
				}
			})).trim();
		}
		gridRubricRowView.setStandards(allStandardsDescription);

		// title
		gridRubricRowView.setTitleColor(mContext.getResources().getColor(R.color.additio_new_black));

		if (!Strings.isNullOrEmpty(rubricRow.getTitle())) {
			gridRubricRowView.setTitle(rubricRow.getTitle());
		} else if (mColumnValue != null || mColumnConfig != null) {
			gridRubricRowView.setTitle("");
		} else {
			gridRubricRowView.setTitle(mContext.getString(R.string.rubric_title));
		}

		// mark
		if (!mRubric.useEqualWeightInRows() && rubricRow.getNumericValue() != null) {

			// The row weight is shown as a percent only when rows are not equally weighted, for
			// example 33.333 as "33.33%"; otherwise the mark is blank.
			DecimalFormat df = new DecimalFormat("0.##");
			gridRubricRowView.setMarkText(df.format(rubricRow.getNumericValue()) + "%");
		} else {
			gridRubricRowView.setMarkText("");
		}

		// text
		gridRubricRowView.setTextColor(mContext.getResources().getColor(R.color.additio_new_black));

		// Only the ColumnValue mode supplies a config here, so row descriptions from the config's
		// subtitle2 JSON are used only in that mode.
		ColumnConfig columnConfig = null;
		if (mColumnValue != null) {
			columnConfig = mColumnValue.getColumnConfig();
		}

		// Description order: config JSON entry, then the row's own detail, then a placeholder in
		// editing mode, then blank in the marking modes.
		if (columnConfig != null && columnConfig.getSubtitle2() != null) {
			String text = getRubricRowTekmanDescription(columnConfig, rubricRow.getPosition());
			gridRubricRowView.setText(text);
		} else if (!Strings.isNullOrEmpty(rubricRow.getDetail())) {
			gridRubricRowView.setText(rubricRow.getDetail());
		} else if (mColumnValue == null && mColumnConfig == null) {
			gridRubricRowView.setText(mContext.getString(R.string.rubric_row_description));
		} else {
			gridRubricRowView.setText("");
		}

		gridRubricRowView.invalidate();
	}

	/**
	 * Reads the description for a row position from the JSON object in subtitle2, taking the value
	 * of the key at that position in iteration order; returns "" when the position is out of range
	 * or the JSON cannot be parsed.
	 */
	private String getRubricRowTekmanDescription(ColumnConfig columnConfig, Integer position) {
		String description = "";
		try {
			JSONObject rowDescriptions = new JSONObject(columnConfig.getSubtitle2());
			// Positions at or past the number of keys return the empty default.
			if (position < rowDescriptions.length()) {
				Iterator<String> iter = rowDescriptions.keys();
				String key = "";
				// Steps the iterator position+1 times, so position 0 takes the first key and
				// position 1 the second.
				for (int i = 0; iter.hasNext() && i <= position; ++i) {
					key = iter.next();
				}
				// The cast expects a string value; a non-string value would throw a
				// ClassCastException, which the JSON catch does not handle.
				description = (String) rowDescriptions.get(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return description;
	}

	/**
	 * Repaints every cell: cells with a mark in mRubricMarkList take their column's color, the
	 * rest turn white.
	 */
	private void updateGridRubricValuesWithRubricMarks() {
		for (int x = 0; x < mRubricValueGrid.size(); x++) {
			for (int y = 0; y < mRubricValueGrid.get(x).size(); y++) {
				RubricValue rubricValue = mRubricValueGrid.get(x).get(y);
				RubricMark localRubricMark = rubricValue.getRubricMarkByRubricMarkList(mRubricMarkList);

				GridRubricValueView gridRubricValueView = (GridRubricValueView) rubricValue.getView();

				if (localRubricMark != null) {
					gridRubricValueView.changeBackgroundColor(rubricValue.getRubricColumn().getRGBColor());
				} else {
					gridRubricValueView.changeBackgroundColor(Color.WHITE);
				}

			}
		}
		
		// The total is recomputed after every repaint so it follows each mark change.
		updateTotalMark();

	}
	
	/**
	 * Writes the total mark line; skipped when the fragment is not added, because getString needs
	 * an attached context.
	 */
	private void updateTotalMark() {
		if (isAdded()) {

			// getResult gives the raw score of the marks on the scale of column values.
			Double result = mRubric.getResult(mRubricMarkList);

			DecimalFormat df = new DecimalFormat("0.##");

			// The result type decides the scale: 0 scales to the rubric's max numeric value, 1
			// shows a percent, 2 shows the raw score or scales it to a max value; other values
			// leave the text unchanged.
			switch (mRubric.getResultType()) {
			case 0:
				Double markNumericValue = 0D;
				// Scale to the max mark: result 6 with column maximum 12 and max numeric value 10
				// gives 6 * 10 / 12 = 5, shown as "5 / 10". A column maximum of 0 gives 0.
				if (mRubric.getRubricColumnsMaxValue() > 0)
				{
					markNumericValue = (result * mRubric.getMaxNumericValue()) / mRubric.getRubricColumnsMaxValue();
				}
				String mark = df.format(markNumericValue);
				String maxMark = df.format(mRubric.getMaxNumericValue());

				txtMark.setText(String.format("%s: %s / %s", getString(R.string.txtMark), mark, maxMark));
				break;
			case 1:
				String percentValue = "0";
				// Percent of the column maximum: result 6 of 12 gives 50; a column maximum of 0
				// leaves "0".
				if (mRubric.getRubricColumnsMaxValue() > 0) {
					percentValue = df.format((100 * result) / mRubric.getRubricColumnsMaxValue());

				}
				txtMark.setText(String.format("%s: %s %s", getString(R.string.txtMark), percentValue, "%"));
				break;
			case 2:
				String maxValue;
				// With a max value set, result 6 of 12 and max value 20 gives 10, shown as "10 /
				// 20"; a column maximum of 0 gives 0.
				if (mRubric.useMaxValue() && mRubric.getMaxValue() != null) {
					if (mRubric.getRubricColumnsMaxValue() > 0) {
						result = (result * mRubric.getMaxValue()) / mRubric.getRubricColumnsMaxValue();
					} else {
						result = 0D;
					}
					maxValue = df.format(mRubric.getMaxValue());
				} else {
					// Without a max value the raw score is shown against the column maximum.
					maxValue = df.format(mRubric.getRubricColumnsMaxValue());
				}
				String resultValue = df.format(result);

				txtMark.setText(String.format("%s: %s / %s", getString(R.string.txtMark), resultValue, maxValue));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the starter limitation when the rubric is disabled
	 * 
	 * @return true if editing must be aborted
	 */
	private boolean abortEditPro() {
		// Disabled rubrics open the starter limitation dialog and block editing; every header, row
		// and cell listener checks this first.
		if (mRubric.getDisabled() != null && mRubric.getDisabled()) {
			StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 2, mContext);
			return true;
		}
		return false;
	}

	/**
	 * OnCreateContextMenuListener grid rubric column
	 */
	private final View.OnCreateContextMenuListener rubricColumnOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		// Offers the rubric context menu for a header, only in editing mode.
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

			if (abortEditPro()) {
				return;
			}

			// The column config list is reset so the emptiness check below reads fresh data.
			if (mColumnValue != null || mColumnConfig != null) {
				return;
			} else {
				mRubric.resetColumnConfigList();
			}

			RubricColumn rubricColumn = (RubricColumn) v.getTag();
			// The menu appears only when no column config is linked to the rubric and it has more
			// than one column.
			if (rubricColumn != null && mRubric.getColumnConfigList().size() == 0 && mRubric.getRubricColumnList().size() > 1) {
				MenuInflater inflater = self.requireActivity().getMenuInflater();
				inflater.inflate(R.menu.contextual_menu_rubric, menu);

				DynamicContextualMenuHelper.newInstance(self, menu, rubricColumn);

				// Reset again after the menu helper has run, so later checks reload the list.
				mRubric.resetColumnConfigList();
			}

		}
	};

	/**
	 * OnClickListener grid rubric column
	 */
	public DebouncedOnClickListener rubricColumnOnClickListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
		// In editing mode a tap on a header opens the column editor with request code 90; the
		// marking modes ignore it.
		@Override
		public void onDebouncedClick(final View v) {

			if (abortEditPro()) {
				return;
			}

			if (mColumnValue != null || mColumnConfig != null) {
				return;
			}

			// The tag set in addColumn is the RubricColumn shown by this header.
			RubricColumn rubricColumn = (RubricColumn) v.getTag();
			if (rubricColumn != null) {
				// edit grid rubric value column dialog
				DialogFragment newFragment = RubricGridValueFromDefaultDlgFragment.newInstance(rubricColumn);
				newFragment.setTargetFragment(self, 90);
				newFragment.setShowsDialog(true);
				newFragment.show(getFragmentManager(), "rubricGridValueDlgFragment");
			}

		}
	};

	/**
	 * OnCreateContextMenuListener rubric row
	 */
	private final View.OnCreateContextMenuListener rubricRowOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		// Same rules as the header menu, for rows: editing mode only, no linked column configs and
		// more than one row.
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

			if (abortEditPro()) {
				return;
			}

			if (mColumnValue != null || mColumnConfig != null) {
				return;
			} else {
				mRubric.resetColumnConfigList();
			}

			RubricRow rubricRow = (RubricRow) v.getTag();
			if (rubricRow != null && mRubric.getColumnConfigList().size() == 0 && mRubric.getRubricRowList().size() > 1) {
				MenuInflater inflater = self.requireActivity().getMenuInflater();
				inflater.inflate(R.menu.contextual_menu_rubric, menu);

				DynamicContextualMenuHelper.newInstance(self, menu, rubricRow);
			}

		}
	};

	/**
	 * OnClickListener rubric row
	 */
	public DebouncedOnClickListener rubricRowOnClickListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
		// In editing mode a tap on a row title opens the row editor with request code 91, whose
		// result also refreshes the total percent.
		@Override
		public void onDebouncedClick(final View v) {

			if (abortEditPro()) {
				return;
			}

			if (mColumnValue != null || mColumnConfig != null) {
				return;
			}

			RubricRow rubricRow = (RubricRow) v.getTag();
			if (rubricRow != null) {
				// edit grid rubric value row dialog
				DialogFragment newFragment = RubricGridValueFromRowDlgFragment.newInstance(rubricRow);

				newFragment.setTargetFragment(self, 91);
				newFragment.setShowsDialog(true);
				newFragment.show(getFragmentManager(), "rubricGridValueDlgFragment");
			}

		}
	};

	/**
	 * OnClickListener rubric value
	 */
	public DebouncedOnClickListener rubricValueOnClickListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS_FAST) {
		// Uses the faster debounce interval so marks can be toggled quickly.
		@Override
		public void onDebouncedClick(final View v) {

			if (abortEditPro()) {
				return;
			}

			RubricValue rubricValue = (RubricValue) v.getTag();

			// Editing mode opens the cell text editor with request code 92. The marking modes edit
			// the marks instead.
			if ((mColumnValue == null && mColumnConfig == null) && rubricValue != null) {
				// edit grid rubric value dialog
				DialogFragment newFragment = RubricGridValueFromDefaultDlgFragment.newInstance(rubricValue);

				newFragment.setTargetFragment(self, 92);
				newFragment.setShowsDialog(true);
				newFragment.show(getFragmentManager(), "rubricGridValueDlgFragment");
			} else if ((mColumnValue != null || mColumnConfig != null) && rubricValue != null) {

				// A row has at most one mark in the list, found through the tapped value's row.
				RubricMark tmpRubricMark = rubricValue.getRubricRow().getRubricMarkByRubricMarkList(mRubricMarkList);
				// Tapping the value already marked for this row removes that mark, so a second tap
				// clears the row.
				if (tmpRubricMark != null && tmpRubricMark.getRubricValue().equals(rubricValue)) {

					int index = 0;
					boolean markFound = false;
					while (index < mRubricMarkList.size() && !markFound) {
						// Finds the list index of the mark by rubric value id so that entry can be
						// removed.
						if (mRubricMarkList.get(index).getRubricValueId() == tmpRubricMark.getRubricValueId()) {
							markFound = true;
						} else {
							index++;
						}
					}

					if (markFound) {
						mRubricMarkList.remove(index);
					}
				} else if (tmpRubricMark != null) {
					// Another value in a row that is already marked moves the existing mark to the
					// tapped value instead of adding a second mark.
					tmpRubricMark.setRubricValue(rubricValue);
				} else {
					// An unmarked row gets a new mark tied to mColumnValue, which is null in
					// ColumnConfig mode.
					RubricMark rubricMark = new RubricMark();
					rubricMark.setRubricValue(rubricValue);
					rubricMark.setColumnValue(mColumnValue);
					mRubricMarkList.add(rubricMark);
				}

				// Repaints all cells and the total so the change shows at once.
				updateGridRubricValuesWithRubricMarks();

			}

		}
	};

	/**
	 * Set background gradient colors
	 */
	private void setGradientColors() {

		// The shader is built when the drawable is resized, so it always uses the current column
		// width and count.
		ShapeDrawable.ShaderFactory shaderFacrory = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {

				// Uses the number of loaded columns and falls back to the rubric's column count
				// when the list is empty.
				int columnsCount = mRubric.getRubricColumnList().size() > 0 ? mRubric.getRubricColumnList().size() : mRubric.getColumnsCount();

				// Green-to-red gradient over the full width of all columns, with stops at 0, 0.33,
				// 0.66 and 1; REPEAT tiles it past that width.
				return new LinearGradient(0, 0, mRubricColumnWidth * columnsCount, mResources.getDimension(R.dimen.grid_rubric_titles_height),
						new int[] { mResources.getColor(R.color.rubric_green), mResources.getColor(R.color.rubric_yellow), mResources.getColor(R.color.rubric_orange),
								mResources.getColor(R.color.rubric_red) }, new float[] { 0, 0.33f, 0.66f, 1 }, Shader.TileMode.REPEAT);
			}
		};

		PaintDrawable paint = new PaintDrawable();
		paint.setShape(new RectShape());
		paint.setShaderFactory(shaderFacrory);

		// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			viewGradient.setBackgroundDrawable(paint);
		} else {
			viewGradient.setBackground(paint);
		}

	}

	/**
	 * Cancels modifications and executes target fragment
	 */
	private void cancel() {
		// Marking modes send RESULT_CANCELED with the ColumnValue and jumpToNextStudent false.
		// Editing mode first sends RESULT_OK through refreshRubricsList, then RESULT_CANCELED with
		// a null intent.
		Intent intent = null;
		if (mColumnValue != null || mColumnConfig != null) {
			intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("ColumnValue", mColumnValue);
			bundle.putBoolean("jumpToNextStudent", false);
			intent.putExtras(bundle);
		} else {
			refreshRubricsList();
		}
		// getTargetFragment is expected to be set by whoever showed the dialog; every save and
		// cancel path reports through it.
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
		dismiss();
	}

	/**
	 * @return true if there are changes
	 */
	private boolean hasChanges() {

		// Reloads the stored marks so the comparison is against the saved state, not the working
		// list.
		mColumnValue.resetRubricMarkList();

		// Both sides become sets, so order does not matter and duplicates collapse; equality
		// relies on RubricMark's equals and hashCode.
		Set<RubricMark> markListSet = new HashSet<RubricMark>();
		markListSet.addAll(mColumnValue.getRubricMarkList());

		Set<RubricMark> tmpRubricMarkListSet = new HashSet<RubricMark>();
		tmpRubricMarkListSet.addAll(mRubricMarkList);

		// Example: stored marks {a, b} and working marks {b, a} count as unchanged, while {a}
		// against {a, c} counts as changed.
		return !markListSet.equals(tmpRubricMarkListSet);

	}

	/**
	 * Saves the changes on the value or marks
	 */
	private void save() {
		// Editing mode needs no saving here, since the child dialogs save their edits; the target
		// is refreshed and the dialog closes.
		if (mColumnValue == null && mColumnConfig == null) {
			refreshRubricsList();

			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
			dismiss();
		}
		// save changes
		else if (mColumnValue != null && hasChanges()) {

			// check if unfinished rows want to be saved
			if (mRubricMarkList.size() > 0 && mRubricMarkList.size() < mRubric.getRowsCount()) {
				// Partially marked rubrics need confirmation: with 4 rows and 2 marks the warning
				// is shown, and saving only happens on the positive button.
				DialogInterface.OnClickListener confirmationDialogOnClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == Dialog.BUTTON_POSITIVE) {
							saveColumnValue();
						}
					}
				};

				// An empty mark list or one with a mark for every row skips the warning and saves
				// at once.
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(RubricGridDlgFragment.this, confirmationDialogOnClickListener);
				customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.rubric_unevaluatedRowsWarning));
			} else {
				saveColumnValue();
			}

		} else if (mColumnConfig != null) {

			// check if unfinished rows want to be saved
			if (mRubricMarkList.size() > 0 && mRubricMarkList.size() < mRubric.getRowsCount()) {
				// ColumnConfig mode always goes through saveColumnConfig, without a hasChanges
				// check, after the same partial-marks confirmation.
				DialogInterface.OnClickListener confirmationDialogOnClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == Dialog.BUTTON_POSITIVE) {
							saveColumnConfig();
						}
					}
				};

				CustomAlertDialog customAlertDialog = new CustomAlertDialog(RubricGridDlgFragment.this, confirmationDialogOnClickListener);
				customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.rubric_unevaluatedRowsWarning));
			} else {
				saveColumnConfig();
			}
		} else {
			// exit without modifications
			Intent intent = new Intent();
			// Reached when a ColumnValue has no changes: the value comes back unchanged with the
			// checkbox's next-student choice.
			Bundle bundle = new Bundle();
			bundle.putSerializable("ColumnValue", mColumnValue);
			bundle.putBoolean("jumpToNextStudent", chckNext.isChecked());
			intent.putExtras(bundle);
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
			dismiss();
		}

	}

	/**
	 * Returns the changes to the column config and executes target fragment
	 */
	private void saveColumnConfig() {
		// Returns the config and the working mark list to the target without touching the
		// database.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("ColumnConfig", mColumnConfig);
		// The cast relies on the list being a Serializable implementation such as ArrayList.
		bundle.putSerializable("RubricMarkList", (Serializable) mRubricMarkList);
		intent.putExtras(bundle);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		dismiss();
	}

	/**
	 * Gets rubric grid dimensions from the rubric or default values
	 */
	private void updateRubricGridDimensions() {
		// Rubric sizes are converted from pixels to dp and back to pixels through the current
		// resources; null sizes fall back to the default dimension resources.
		mRubricColumnWidth = mRubric.getColumnsWidth() != null
				? Helper.convertDpToPixels(mResources, Helper.convertPixelsToDp(mResources, mRubric.getColumnsWidth()))
				: (int) mResources.getDimension(R.dimen.grid_rubric_column_width);
		mRubricRowHeight = mRubric.getRowsHeight() != null
				? Helper.convertDpToPixels(mResources, Helper.convertPixelsToDp(mResources, mRubric.getRowsHeight()))
				: (int) mResources.getDimension(R.dimen.grid_rubric_row_height);
	}

	/**
	 * Updates rubric
	 */
	public void updateRubric() {
		// Called after the rubric editor returns RESULT_OK: refreshes the name and rebuilds the
		// grid from the database.
		txtName.setText(mRubric.getName() != null ? mRubric.getName() : "");
		loadRubric();
	}

	/**
	 * Updates the list and closes rubric dialog without returning changes
	 */
	public void closeRubricGrid() {
		// Refreshes the parent's list and closes without returning a ColumnValue.
		refreshRubricsList();
		dismiss();
	}

	/**
	 * Refresh rubric list in the parent fragment.
	 */
	private void refreshRubricsList() {
		// Sends RESULT_OK with no data, which the target reads as a request to refresh its rubric
		// list.
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
	}

	/**
	 * Applies results from the child dialogs by request code; each branch finds the grid's own
	 * object by id and refreshes only its view.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 92 (cell editor): the returned value is swapped for the grid's object, which
		// owns the view.
		if (requestCode == 92) {
			if (resultCode == Activity.RESULT_OK) {
				RubricValue resultedRubricValue = (RubricValue) data.getExtras().get("RubricValue");

				// The returned RubricValue was serialized through the Bundle, so it carries no
				// view; the grid copy by id does.
				resultedRubricValue = getRubricValueFromGrid(resultedRubricValue);

				if (resultedRubricValue != null) {
					GridRubricValueView gridRubricValueView = (GridRubricValueView) resultedRubricValue.getView();
					updateRubricValueView(resultedRubricValue, gridRubricValueView);
				}

			}
		} else if (requestCode == 90) {
			if (resultCode == Activity.RESULT_OK) {
				RubricColumn resultedRubricColumn = (RubricColumn) data.getExtras().get("RubricColumn");
				RubricColumn tmpRubricColumn = null;

				// Request 90 (column editor): only the matching header is refreshed, and an
				// unknown id changes nothing.
				for (RubricColumn rubricColumn : mRubric.getRubricColumnList()) {
					if (rubricColumn.getId().equals(resultedRubricColumn.getId())) {
						tmpRubricColumn = rubricColumn;
						break;
					}
				}

				if (tmpRubricColumn != null) {
					GridRubricHeaderView gridRubricHeaderView = (GridRubricHeaderView) tmpRubricColumn.getView();
					updateRubricColumnView(tmpRubricColumn, gridRubricHeaderView);
				}

			}
		} else if (requestCode == 91) {
			if (resultCode == Activity.RESULT_OK) {
				// Request 91 (row editor): refreshes the row view, then recomputes the total
				// percent, since the row weight may have changed.
				RubricRow resultedRubricRow = (RubricRow) data.getExtras().get("RubricRow");
				RubricRow tmpRubricRow = null;

				for (RubricRow rubricRow : mRubric.getRubricRowList()) {
					if (rubricRow.getId().equals(resultedRubricRow.getId())) {
						tmpRubricRow = rubricRow;
						break;
					}
				}
				if (tmpRubricRow != null) {

					GridRubricRowView gridRubricRowView = (GridRubricRowView) tmpRubricRow.getView();

					updateRubricRowView(tmpRubricRow, gridRubricRowView);
				}

				updateTotalPercent();
			}
		} else if (requestCode == 125) {
			if (resultCode == Activity.RESULT_OK) {
				updateRubric();
			} else if (resultCode == 23) {
				// Result code 23 from the rubric editor closes this grid through closeRubricGrid.
				closeRubricGrid();
			}
		} else if (requestCode == 118) {
			// Request 118: replaces mRubric with the returned rubric when present, then reloads
			// the grid.
			if (resultCode == Activity.RESULT_OK) {
				Rubric resultRubric = (Rubric) data.getExtras().get("Rubric");
				if (resultRubric != null) {
					mRubric = resultRubric;
				}
				loadRubric();
			}
		}
	}

	/**
	 * @param resultedRubricValue
	 *            value with changes
	 * @return RubricValue from grid
	 */
	private RubricValue getRubricValueFromGrid(RubricValue resultedRubricValue) {
		// Linear search over all columns and rows by id; returns null when no cell matches.
		for (int x = 0; x < mRubricValueGrid.size(); x++) {
			for (int y = 0; y < mRubricValueGrid.get(x).size(); y++) {
				RubricValue rubricValue = mRubricValueGrid.get(x).get(y);
				if (resultedRubricValue.getId().equals(rubricValue.getId())) {
					return rubricValue;
				}
			}
		}
		return null;
	}

	/**
	 * Updates total percent of rows
	 */
	private void updateTotalPercent() {
		// With unequal row weights, shows the sum of row weights; null weights count as 0, so 40,
		// 35 and null give "75%".
		if (!mRubric.useEqualWeightInRows()) {
			Double totalPercent = 0D;
			for (RubricRow rubricRow : mRubric.getRubricRowList()) {
				totalPercent += rubricRow.getNumericValue() != null ? rubricRow.getNumericValue() : 0D;
			}

			DecimalFormat df = new DecimalFormat("0.##");
			txtTotalPercent.setText(String.format("%s: %s%s", getString(R.string.report_attendance_total), df.format(totalPercent), "%"));

			// Sets the total bar width from the column width plus a 20 dp margin, then shows it.
			ViewGroup.LayoutParams layoutParams = layoutTotalPercent.getLayoutParams();
			layoutParams.width = Helper.convertPixelsToDp(mResources, mRubricColumnWidth) + Helper.convertDpToPixels(mResources, 20);
			layoutTotalPercent.invalidate();
			layoutTotalPercent.setVisibility(View.VISIBLE);
		} else {
			layoutTotalPercent.setVisibility(View.GONE);
		}
	}

	/**
	 * Manage dialog dimensions
	 */
	private void setDialogDimensions() {

		// Sizes the dialog window to the full display size in pixels.
		WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		getDialog().getWindow().setLayout(width, height);

	}

	/**
	 * Loads the rubric
	 */
	private void loadRubric() {
		// Rebuilds the whole grid: clears the three layouts, rebuilds the value grid in the
		// background, then adds headers, rows and cells and applies marks.
		AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

			private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);

			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				progressDialog.setMessage(getString(R.string.loading));

				// The progress dialog is only shown while the fragment is visible; it is dismissed
				// in onPostExecute only if it is showing.
				if (!isDetached() && isVisible()) {
					progressDialog.show();
				}

				// All old views are removed first so a reload does not stack a second copy of the
				// grid.
				gridLayoutRows.removeAllViews();
				gridLayoutTitles.removeAllViews();
				gridLayoutColumns.removeAllViews();

				// Sizes are reread here because the rubric may have changed since the last load.
				updateRubricGridDimensions();
			}

			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				// The value grid is indexed by column, then by row.
				mRubricValueGrid = new TwoDimentionalArrayList<RubricValue>();
				// The column and row lists are reset and the DaoSession cache is cleared so the
				// data comes fresh from the database.
				mRubric.resetRubricColumnList();
				mRubric.resetRubricRowList();

				((AppCommons) mContext.getApplicationContext()).getDaoSession().clear();

				// grid rubric values
				int coordX = 0;
				int coordY = 0;
				// Values are matched to (column, row) pairs by id; a matched value is removed from
				// the list so it is placed only once and later searches are shorter.
				List<RubricValue> rubricValueList = mRubric.getRubricValueList();
				for (RubricColumn rubricColumn : mRubric.getRubricColumnList()) {
					coordY = 0;
					for (RubricRow rubricRow : mRubric.getRubricRowList()) {
						// Only the first value matching this column and row is used; any other
						// match stays in the list and is not shown.
						for (Iterator<RubricValue> iterator = rubricValueList.iterator(); iterator.hasNext();) {
							RubricValue rubricValue = iterator.next();
							if (Objects.equal(rubricValue.getRubricColumnId(), rubricColumn.getId())
									&& Objects.equal(rubricValue.getRubricRowId(), rubricRow.getId())) {
								rubricValue.setView(getGridRubricValueView());
								mRubricValueGrid.addToInnerArray(coordX, coordY, rubricValue);

								iterator.remove();

								break;
							}
						}
						// coordY advances for every row even when no value matched, so grid
						// coordinates follow row order.
						coordY++;
					}
					coordX++;
				}
			}

			@Override
			public void onPostExecute() {

				// mSavedWithoutErrors is never cleared in this task, so the views are always
				// added.
				if (mSavedWithoutErrors) {
					// set start margin for horizontal scroll
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutHorizScroll.getLayoutParams();
					// Shifts the scrolling area right by one column width to leave room for the
					// row title column.
					layoutParams.setMargins(mRubricColumnWidth, 0, 0, 0);
					layoutHorizScroll.setLayoutParams(layoutParams);

					// columns
					for (int i = 0; i < mRubric.getRubricColumnList().size(); i++) {
						// Column i is added at grid column i, matching the first index of
						// mRubricValueGrid.
						RubricColumn rubricColumn = mRubric.getRubricColumnList().get(i);
						addColumn(rubricColumn, i);
					}

					// rows
					for (int i = 0; i < mRubric.getRubricRowList().size(); i++) {
						RubricRow rubricRow = mRubric.getRubricRowList().get(i);
						addRubricRow(rubricRow);
					}

					// The total percent depends on the row weights just loaded.
					updateTotalPercent();

				}

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// Marks only exist in the marking modes, so cells are colored only there.
				if (mColumnValue != null || mColumnConfig != null) {
					updateGridRubricValuesWithRubricMarks();
				}

			}
		};

		// The task is shut down right after execute, once it has been started.
		additioAsyncTask.execute();
		// Close rubric Async Task.

		if (!additioAsyncTask.isShutdown()) {
			additioAsyncTask.shutdown();
		}
	}

	/**
	 * Save column value total mark
	 */
	private void saveColumnValue() {
		// Computes the ColumnValue's result from the working marks and stores it with the marks in
		// one transaction, then returns old and new state to the target.
		AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

			private ColumnValue oldColumnValue;
			private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
			private List<RubricValue> oldRubricValues = new ArrayList<RubricValue>();

			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.saving));
				progressDialog.show();

				// The clone and the old rubric values are taken before any change, so the target
				// gets the state as it was before this save.
				oldColumnValue = mColumnValue.clone();
				for (RubricMark rubricMark : mColumnValue.getRubricMarkList()) {
					oldRubricValues.add(rubricMark.getRubricValue());
				}
			}

			@Override
			public void doInBackground() {

				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				// With no marks the numeric, text and icon values are all cleared, leaving the
				// column value empty.
				String numericValue = "";
				if (mRubricMarkList.size() > 0) {

					Double result = mRubric.getResult(mRubricMarkList);
					DecimalFormat df = new DecimalFormat("0.##");
					// Same scaling as updateTotalMark, but the numeric value is also stored;
					// unknown result types store 0 with empty text.
					switch (mRubric.getResultType()) {
					case 0:

						Double markNumericValue = 0D;
						if (mRubric.getRubricColumnsMaxValue() > 0)
						{
							markNumericValue = (result * mRubric.getMaxNumericValue()) / mRubric.getRubricColumnsMaxValue();
						}
						numericValue = df.format(markNumericValue);
						result = markNumericValue;
						break;
					case 1:
						Double percentValue = 0D;
						if (mRubric.getRubricColumnsMaxValue() > 0)
						{
							percentValue = (100 * result) / mRubric.getRubricColumnsMaxValue();
						}
						
						// Percent text keeps the percent, for example "50 %", while the stored
						// numeric value is the fraction 0.5.
						numericValue = String.format("%s %s", df.format(percentValue), "%");
						result = percentValue / 100;
						break;
					case 2:
						if (mRubric.useMaxValue() && mRubric.getMaxValue() != null) {
							if (mRubric.getRubricColumnsMaxValue() > 0) {
								result = (result * mRubric.getMaxValue()) / mRubric.getRubricColumnsMaxValue();
							} else
							{
								result = 0D;
							}
						}
						numericValue = df.format(result);
						break;
					default:
						result = 0D;
						break;
					}

					// The numeric value holds the scaled result; the text holds the formatted
					// result shown in the grid.
					mColumnValue.setNumericValue(result);
					mColumnValue.setTextValue(numericValue);

				} else {
					mColumnValue.setNumericValue(null);
					mColumnValue.setTextValue(null);
					mColumnValue.setIconNameValue(null);

				}

				DaoSession mDaoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();

				SQLiteDatabase additioReadableDB = mDaoSession.getDatabase();
				// The column value update and the mark changes are committed together; any
				// exception leaves the transaction unmarked so endTransaction rolls both back.
				additioReadableDB.beginTransaction();

				try {

					LinkedHashSet<RubricMark> markListSet = new LinkedHashSet<RubricMark>();
					// Copies the old marks before manageRubricMarks changes them, so configs
					// linked to removed marks are recalculated too.
					markListSet.addAll(new ArrayList<RubricMark>(mColumnValue.getRubricMarkList()));

					mColumnValue.update();
					mColumnValue.manageRubricMarks(mDaoSession, mRubricMarkList);
					// Marked successful before the recalculations, so those run inside the same
					// transaction and are committed with it unless they throw.
					additioReadableDB.setTransactionSuccessful();

					markListSet.addAll(mRubricMarkList);

					LinkedHashSet<ColumnConfig> allRelatedColumnConfig = new LinkedHashSet<ColumnConfig>();
					for (RubricMark rubricMark : markListSet) {
						allRelatedColumnConfig.addAll(rubricMark.getRelatedGroupSkillsGroupStandardsColumnConfigs());
					}

					// Every column config linked through the marks' group skills or standards
					// recalculates its values, each config once thanks to the set.
					for (ColumnConfig columnConfig : allRelatedColumnConfig) {
						columnConfig.updateColumnValuesForcingRecalculation();
					}

				} catch (Exception e) {
					if (!Constants.DEVELOPMENT_MODE) {
						FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
						fc.recordException(e);
					}

					// A failed save is reported to Crashlytics outside development mode, and
					// onPostExecute shows an error instead of closing.
					mSavedWithoutErrors = false;
				} finally {
					// endTransaction always runs, committing or rolling back the work.
					additioReadableDB.endTransaction();
				}

			}

			@Override
			public void onPostExecute() {
				if (mSavedWithoutErrors) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("ColumnValue", mColumnValue);
					bundle.putSerializable("OldColumnValue", oldColumnValue);
					bundle.putSerializable("OldRubricValues", (Serializable) oldRubricValues);
					// The next-student choice is read from the checkbox when the save finishes.
					bundle.putBoolean("jumpToNextStudent", chckNext.isChecked());
					intent.putExtras(bundle);
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

					// dismissAllowingStateLoss avoids a crash if the activity has already saved
					// its state when the background save finishes.
					dismissAllowingStateLoss();

				} else {
					// On failure the column value is reloaded from the database to drop the
					// in-memory changes, and the dialog stays open.
					mColumnValue.refresh();
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(RubricGridDlgFragment.this, null);
					customAlertDialog.showWarningDialog(getString(R.string.alert),
							getString(R.string.unknown_error));
				}

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

			}
		};

		additioAsyncTask.execute();
		// Close save Async Task.

		if (!additioAsyncTask.isShutdown()) {
			additioAsyncTask.shutdown();
		}
	}

}
