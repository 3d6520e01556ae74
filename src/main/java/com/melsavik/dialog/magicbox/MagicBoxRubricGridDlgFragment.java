/*
 * Shows a rubric as a full-screen, scrollable grid dialog in which the user picks values row by
 * row for one MagicBoxColumnValue, then returns the result to the target fragment through
 * onActivityResult. onCreate reads the serialized arguments and clones the value's marks into a
 * working list. onCreateView binds and styles the views, and onStart runs loadRubric, which
 * matches values to columns and rows in the background and then builds the cells. Taps edit the
 * working list and recolor the grid and total. save computes the final value in the background,
 * while cancel returns the untouched original.
 */
package com.melsavik.dialog.magicbox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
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
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.HorizontalScrollViewListener;
import com.melsavik.custom.ObservableHorizontalScrollView;
import com.melsavik.custom.TwoDimentionalArrayList;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.custom.component.MagicBoxColumnValue;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.grid.GridRubricHeaderView;
import com.melsavik.grid.GridRubricRowView;
import com.melsavik.grid.GridRubricValueView;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricColumn;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricRow;
import com.melsavik.model.RubricValue;
import com.melsavik.model.Skill;
import com.melsavik.model.Standard;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Callers must set a target fragment, because save and cancel both report back through
 * getTargetFragment().
 */
public class MagicBoxRubricGridDlgFragment extends DialogFragment{
	
	/**
	 * Taken from getContext() in onCreateView; every view factory below reads it, so none of them
	 * can run before that call.
	 */
	private Context mContext;
	
	/**
	 * Rubric values indexed first by column position, then by row position, as filled by
	 * loadRubric; each entry carries its own GridRubricValueView through getView().
	 */
	private TwoDimentionalArrayList<RubricValue> mRubricValueGrid;

	private View rootView;

	private TypefaceTextView txtEdit;
	
	private TypefaceTextView txtName;

	private TypefaceTextView txtSave;

	private TypefaceTextView txtMark;

	private TypefaceTextView txtCancel;

	private ObservableHorizontalScrollView horizontalScrollViewTitles;

	private ObservableHorizontalScrollView horizontalScrollViewColumns;

	private GridLayout gridLayoutRows;

	private GridLayout gridLayoutTitles;

	private GridLayout gridLayoutColumns;

	private View viewGradient;

	private RelativeLayout layoutTotalPercent;

	private RelativeLayout layoutBottom;

	private LinearLayout layoutHeader;

	private LinearLayout layoutHorizScroll;

	private RelativeLayout rlNext;

	private TypefaceTextView txtColumConfigTitle;

	private TypefaceTextView txtTotalPercent;
	
	/**
	 * Lets anonymous listeners and tasks reach the fragment, where this would name the inner
	 * object.
	 */
	private MagicBoxRubricGridDlgFragment self = this;
	
	/** Click event on column */
	public DebouncedOnClickListener rubricColumnOnClickListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
		
		@Override
		public void onDebouncedClick(View v) {
		}
		
	};
	private View.OnLongClickListener rubricColumnOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	};
	
	/**static factory to use in Fragments*/
	public static MagicBoxRubricGridDlgFragment newInstance(Group group, MagicBoxColumnValue magicBoxColumnValue, Rubric rubric) {
		// Packs the three models as Serializable arguments that onCreate reads back under the same
		// keys; jumpToNextStudent always starts false from this factory.
		MagicBoxRubricGridDlgFragment fragment = new MagicBoxRubricGridDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        args.putSerializable("MagicBoxColumnValue", magicBoxColumnValue);
        args.putSerializable("Rubric", rubric);
        args.putBoolean("jumpToNextStudent", false);
        fragment.setArguments(args);
        return fragment;
    }

	private Group mGroup;

	private Rubric mRubric;

	private MagicBoxColumnValue mMagicBoxColumnValue;

	private Resources mResources;

	private Integer mRubricHeaderHeight;

	private Integer mRubricValueMarginRight;

	private Integer mRubricValueMarginTop;

	private Integer mRubricValueMarginColor;

	/**
	 * Pixel width shared by every header, value and row view, by the gradient and by the left
	 * margin of the scroll area; set in updateRubricGridDimensions.
	 */
	private Integer mRubricColumnWidth;

	/**
	 * Pixel height of every value and row cell; set together with the column width.
	 */
	private Integer mRubricRowHeight;

	private CheckBox chckNext;

	/**
	 * Working copy of the marks being edited; hasChanges compares it with the original list, and
	 * only saveMagicBoxColumnValue writes it back to mMagicBoxColumnValue.
	 */
	private List<RubricMark> mRubricMarkList;

	/**
	 * Initial checked state for chckNext; save returns the checkbox state rather than this field.
	 */
	private Boolean mJumpToNextStudent;

	public MagicBoxRubricGridDlgFragment() {
		
	}
	
	/**
	 * mMagicBoxColumnValue must be present in the arguments, because its marks are read at the end
	 * of this method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // A theme of 0 keeps the default dialog theme for STYLE_NORMAL.
        setStyle(DialogFragment.STYLE_NORMAL, 0); 
        if (getArguments() != null && getArguments().containsKey("Group")) {    	
        	mGroup = (Group) getArguments().getSerializable("Group");
        }
        if (getArguments() != null && getArguments().containsKey("Rubric")) {    	
        	mRubric = (Rubric) getArguments().getSerializable("Rubric");
        }
        if (getArguments() != null && getArguments().containsKey("MagicBoxColumnValue")) {    	
        	mMagicBoxColumnValue = (MagicBoxColumnValue) getArguments().getSerializable("MagicBoxColumnValue");
        }
        if (getArguments() != null && getArguments().containsKey("jumpToNextStudent")) {    	
        	mJumpToNextStudent = getArguments().getBoolean("jumpToNextStudent");
        }
        
        // clone the rubricMarks
        mRubricMarkList = new ArrayList<RubricMark>(Collections2.transform(mMagicBoxColumnValue.getRubricMarkList(), new Function<RubricMark, RubricMark>() {
            // Each mark is cloned, so taps change only the working list and the original list
            // stays intact for hasChanges and for cancel.
            public RubricMark apply(RubricMark rubricMark) {
                return rubricMark.clone();
            }
        }));
        
        // Leaves a breadcrumb in the crash log, but only outside development builds.
        if (!Constants.DEVELOPMENT_MODE) { //Analytics
			FirebaseCrashlytics.getInstance().log("MagicBoxRubricGridDlgFragment");
		}
	}
	
	
	/**
	 * The no-title feature is requested first, because window features must be set before the
	 * dialog content. Touches outside the dialog do not close it, so save, cancel and back remain
	 * the only ways out.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Dialog dialog = getDialog();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		
        rootView = inflater.inflate(R.layout.dlgfragment_rubric_grid, container, false);
        mContext = getContext();
        mResources = mContext.getResources();
		
		// Order matters: bindViews fills the fields, initializeViews reads them together with
		// mRubric, and setColorToViews needs the header and the gradient view.
		bindViews();
		initializeViews();
		setColorToViews();
		
		return rootView;
	}
	
	/**
	 * Binds views as global variables and loads the fonts.
	 */
	private void bindViews() {
		
		// Resource dimensions are cast to whole pixels. getGridRubricValueView applies these
		// margins and this border color to every value cell.
		mRubricHeaderHeight = (int) mResources.getDimension(R.dimen.grid_rubric_titles_height);
		mRubricValueMarginRight = (int) mResources.getDimension(R.dimen.grid_cell_margin_right);
		mRubricValueMarginTop = (int) mResources.getDimension(R.dimen.grid_cell_margin_top);
		mRubricValueMarginColor = mResources.getColor(R.color.grid_background);
		
		// The typefaces are static, so all instances share them, and they are reloaded from assets
		// each time views are bound.
		interBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_bold.ttf");
		interLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_light.ttf");
		
		txtMark = rootView.findViewById(R.id.txt_total_mark);
		txtSave = rootView.findViewById(R.id.txt_save);
		txtCancel = rootView.findViewById(R.id.txt_cancel);

		txtEdit = rootView.findViewById(R.id.txt_edit);
		
 
        horizontalScrollViewTitles = rootView.findViewById(R.id.horiz_scrollview_titles);
        horizontalScrollViewColumns = rootView.findViewById(R.id.horiz_scrollview_columns);
        gridLayoutRows = rootView.findViewById(R.id.gridlayout_rows);
        gridLayoutTitles = rootView.findViewById(R.id.gridlayout_titles);
        gridLayoutColumns = rootView.findViewById(R.id.gridlayout_columns);
        viewGradient = rootView.findViewById(R.id.view_gradient);
        layoutHorizScroll = rootView.findViewById(R.id.layout_horiz_scroll);
        txtName = rootView.findViewById(R.id.txt_name);

        txtTotalPercent = rootView.findViewById(R.id.txt_total_percent);
        txtColumConfigTitle = rootView.findViewById(R.id.txt_columnconfig_title);
        layoutTotalPercent = rootView.findViewById(R.id.layout_total_percent);
        layoutBottom = rootView.findViewById(R.id.layout_bottom);
        layoutHeader = rootView.findViewById(R.id.layout_header);
		rlNext = rootView.findViewById(R.id.layout_next);
        chckNext = rootView.findViewById(R.id.chck_next);

	}
	
	/**
	 * Initialize listener and values of some views.
	 */
	private void initializeViews() {

		// Column width and row height must be known before any cell or the gradient is built.
		updateRubricGridDimensions();
		
		txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			
			@Override
			public void onDebouncedClick(View v) {
				save();
			}
		});

		txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			
			@Override
			public void onDebouncedClick(View v) {
				cancel();
			}
		});


        // Keeps the header row and the value grid scrolled together by copying each scroll to the
        // other view. A scrollTo to the position a view already has changes nothing, so the copy
        // does not bounce back and forth.
        HorizontalScrollViewListener scrollViewListener = new HorizontalScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableHorizontalScrollView view,
                                        int x, int y, int oldx, int oldy) {
                if(view == horizontalScrollViewTitles){
                	horizontalScrollViewColumns.scrollTo(x, y);
                }
                else if(view == horizontalScrollViewColumns){
                	horizontalScrollViewTitles.scrollTo(x, y);
                }
            }
        };
        horizontalScrollViewTitles.setScrollViewListener(scrollViewListener);
        horizontalScrollViewColumns.setScrollViewListener(scrollViewListener);

	    /* start scrolled to the left */
        horizontalScrollViewTitles.post(new Runnable() {
            // Posted so the scroll runs after layout, when the content width is known.
            public void run() {
            	horizontalScrollViewTitles.fullScroll(View.FOCUS_LEFT);
            }
        });
        horizontalScrollViewColumns.post(new Runnable() {
            public void run() {
            	horizontalScrollViewColumns.fullScroll(View.FOCUS_LEFT);
            }
        });

        /*** Set text size to textViews ***/
		float txt_size =0;
		
		// The same item text size is used for header, mark and value text; it is cast to int
		// before being applied as sp.
		txt_size = Helper.getFloatValueFromDimension(mResources, R.dimen.grid_rubric_text_size_item);

		txtTotalPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)txt_size);
		txtName.setText(mRubric.getName());
		
		// Fixed visibility for this screen: the edit link, the column-config title and the
		// next-student row are hidden, while cancel, the total percent and the bottom bar are
		// shown.
		txtCancel.setVisibility(View.VISIBLE);
		txtEdit.setVisibility(View.GONE);
		txtColumConfigTitle.setVisibility(View.GONE);
		// chckNext starts from the argument value; its row is hidden below, yet save still passes
		// back its checked state.
		chckNext.setChecked(mJumpToNextStudent);
		
		layoutTotalPercent.setVisibility(View.VISIBLE);
		layoutBottom.setVisibility(View.VISIBLE);
		rlNext.setVisibility(View.GONE);
		
	}
	
	/** Sets the color to the header and the checkbox, and the gradient of the column titles
	 * 
	 */
	private void setColorToViews() {
		
		// The group's color replaces the default red when a group was passed; the same color tints
		// the header background and the checkbox.
		int color = ContextCompat.getColor(mContext, R.color.additio_red);
		
		if(mGroup !=null){
			color = mGroup.getRGBColor();
		}

		setGradientColors();
		
		layoutHeader.setBackgroundColor(color);
		// mutate() gives the checkbox its own drawable state, so the multiply filter does not tint
		// other views that share that drawable.
		chckNext.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * Back runs cancel on key down, so the target fragment gets a RESULT_CANCELED reply; returning
	 * false leaves the key to the dialog's default handling as well.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
		        	self.cancel();
		        }
		        return false;
		    }
		});
        return dialog;
    }
	
	/**
	 * The grid is rebuilt each time the fragment starts, not only once when the view is created.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		loadRubric();
		
	}
	
	/**
	 * The size is set again on each resume and on each configuration change, since the display
	 * size changes with rotation.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		setDialogDimensions();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	  	super.onConfigurationChanged(newConfig);

	  	setDialogDimensions();
	 }
	
	/** Change the dialog layout params on Resume or when is change the orientation of the screen
	 * 
	 * 
	 */
	private void setDialogDimensions(){
		// Stretches the dialog window to the width and height that getSize reports for the default
		// display, in pixels.
		WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = 0;
		int height = 0;
		
		width = size.x;
		height = size.y;
		getDialog().getWindow().setLayout(width, height);
	}
	
	/** Adds the value views of the column, taken from mRubricValueGrid, to gridLayoutColumns
	 * and the header view of the column to gridLayoutTitles.
	 */
	private void addColumn(RubricColumn rubricColumn, int position) {
		// position is the column index in both the title grid and the value grid. For each rubric
		// row, the entry at mRubricValueGrid[position][rowIndex] goes into gridLayoutColumns at
		// that row and column. The size checks skip missing entries, so a column holding values
		// for only two of three rows leaves its third cell empty.
		List<RubricValue> rubricValues;
		for (int rowIndex = 0; rowIndex < mRubric.getRubricRowList().size(); rowIndex++) {	
			if(mRubricValueGrid.size() > position){
				rubricValues = mRubricValueGrid.get(position);
				if(rubricValues.size() > rowIndex  ){
					RubricValue rubricValue = rubricValues.get(rowIndex);
					GridRubricValueView rubricValueView = (GridRubricValueView) rubricValue.getView();
					rubricValueView.setOnClickListener(rubricValueOnClickListener);
					// The tag lets rubricValueOnClickListener get the RubricValue back from the
					// tapped view.
					rubricValueView.setTag(rubricValue);
					updateRubricValueView(rubricValue, rubricValueView);
					GridLayout.LayoutParams rubricValueParams = new GridLayout.LayoutParams(
							GridLayout.spec(rowIndex), 
							GridLayout.spec(position));
					rubricValueParams.width = mRubricColumnWidth;
					rubricValueParams.height = mRubricRowHeight;
					gridLayoutColumns.addView(rubricValueView, rubricValueParams);
				}
			}
		}
		// Add RubricColumn
		GridRubricHeaderView rubricColumnView = getRubricColumnView();
		// The header goes in row 0 of gridLayoutTitles at the same column index. The column keeps
		// a reference to its view so onActivityResult can refresh it later.
		rubricColumnView.setOnClickListener(rubricColumnOnClickListener);
		rubricColumnView.setOnLongClickListener(rubricColumnOnLongClickListener);
		rubricColumnView.setTag(rubricColumn);
		rubricColumn.setView(rubricColumnView);
		updateRubricColumnView(rubricColumn, rubricColumnView);
		GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(
				GridLayout.spec(0), 
				GridLayout.spec(position));
		gridLayoutParams.width = mRubricColumnWidth;
		gridLayoutParams.height = mRubricHeaderHeight;
		
		rubricColumnView.setLayoutParams(gridLayoutParams);
		gridLayoutTitles.addView(rubricColumnView);
		
	}
	
	
	
	private static Typeface interBold;
	
	private static Typeface interLight;
	
	
	/** Creates the header view of a rubric column */
	
	private GridRubricHeaderView getRubricColumnView(){
		// Builds a header cell one column wide and the header height tall, with bold text for both
		// the title and the mark.
		GridRubricHeaderView rubricHeaderView = new GridRubricHeaderView(mContext);
		rubricHeaderView.setWidth(mRubricColumnWidth);
		rubricHeaderView.setHeight(mRubricHeaderHeight);
		int headerTextSize = (int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_rubric_text_size_item);
		rubricHeaderView.setHeaderTextSize(headerTextSize);
		rubricHeaderView.setHeaderTypeface(interBold);
		rubricHeaderView.setMarkTypeface(interBold);
		int markTextSize = (int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_rubric_text_size_item);
		rubricHeaderView.setMarkTextSize(markTextSize);
		return rubricHeaderView;
	}
	
	/**
	 * An empty title and a missing numeric value both show as blank gray text. The mark uses the
	 * 0.## pattern, which keeps at most two decimals, so 3.0 shows as 3 and 2.5 as 2.5.
	 */
	private void updateRubricColumnView(RubricColumn rubricColumn, GridRubricHeaderView rubricHeaderView) {
		if(rubricColumn == null){
			return;
		}
		
		// title
		if(!Strings.isNullOrEmpty(rubricColumn.getTitle())){
			rubricHeaderView.setHeaderTextColor(mContext.getResources().getColor(R.color.additio_new_black));
			rubricHeaderView.setHeaderText(rubricColumn.getTitle());
		}else{
			rubricHeaderView.setHeaderTextColor(Color.GRAY);
			rubricHeaderView.setHeaderText("");
		}
		// mark
		if(rubricColumn.getNumericValue() != null){
			rubricHeaderView.setMarkText(new DecimalFormat("0.##").format(rubricColumn.getNumericValue()));
			rubricHeaderView.setMarkTextColor(mContext.getResources().getColor(R.color.additio_new_black));
		}else{
			rubricHeaderView.setMarkText("");
			rubricHeaderView.setMarkTextColor(Color.GRAY);
		}
		rubricHeaderView.invalidate();
	}
	
	/**
	 * Each value cell draws right and top borders of the margin sizes in the grid background
	 * color. Its real background is white, while setBackgroundColor gets gray.
	 */
	private GridRubricValueView getGridRubricValueView(){
		GridRubricValueView rubricValueView = new GridRubricValueView(mContext);
		rubricValueView.setWidth(mRubricColumnWidth);
		rubricValueView.setHeight(mRubricRowHeight);
		rubricValueView.setBorderRight(mRubricValueMarginRight);
		rubricValueView.setBorderRightColor(mRubricValueMarginColor);
		rubricValueView.setBorderTop(mRubricValueMarginTop);
		rubricValueView.setBorderTopColor(mRubricValueMarginColor);
		rubricValueView.setRealBackgroundColor(Color.WHITE);
		rubricValueView.setBackgroundColor(Color.GRAY);
		int rubricHeaderTextSize = (int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_rubric_text_size_item);
		rubricValueView.setTextSize(rubricHeaderTextSize);
		rubricValueView.setTextTypeface(interLight);
		return rubricValueView;
	}
	
	/**
	 * Only a non-empty detail changes the text; with a null or empty detail the view keeps
	 * whatever text it already had.
	 */
	private void updateRubricValueView(RubricValue rubricValue, GridRubricValueView rubricValueView) {
		if(rubricValue == null){
			return;
		}
		
		if(!Strings.isNullOrEmpty(rubricValue.getDetail())){
			rubricValueView.setText(rubricValue.getDetail());
			rubricValueView.setTextColor(mContext.getResources().getColor(R.color.additio_new_black));
		}
		rubricValueView.invalidate();
	}
	
	/**
	 * Only a column spec is given, so gridLayoutRows assigns the row itself in the order rows are
	 * added. Row views share the column width, which is also the left margin set on the scroll
	 * area in loadRubric.
	 */
	private void addRubricRow(RubricRow rubricRow) {
		GridRubricRowView rubricRowView = getGridRubricRowView();
		updateRubricRowView(rubricRow, rubricRowView);
		rubricRowView.setTag(rubricRow);
		rubricRowView.setOnClickListener(rubricRowOnClickListener);
		rubricRowView.setOnLongClickListener(rubricRowOnLongClickListener);
		rubricRow.setView(rubricRowView);
		
		GridLayout.LayoutParams columnSpec = new GridLayout.LayoutParams();
		columnSpec.columnSpec = GridLayout.spec(0);
		columnSpec.width = mRubricColumnWidth;
		columnSpec.height = mRubricRowHeight;
		
		gridLayoutRows.addView(rubricRowView, columnSpec);
	}
	
	/** Click event on row */
	public DebouncedOnClickListener rubricRowOnClickListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

		@Override
		public void onDebouncedClick(View v) {
		}

	};
	
	/** The listener interface for receiving onLongClick events.	 */
	private View.OnLongClickListener rubricRowOnLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	};
	

	/**
	 * Row cells have the same size as value cells, a white real background and a gray background
	 * color.
	 */
	private GridRubricRowView getGridRubricRowView(){
		GridRubricRowView rubricRowView =  new GridRubricRowView(mContext);
		rubricRowView.setWidth(mRubricColumnWidth);
		rubricRowView.setHeight(mRubricRowHeight);
		rubricRowView.setRealBackgroundColor(Color.WHITE);
		rubricRowView.setBackgroundColor(Color.GRAY);
		return rubricRowView;
	}
	
	/**
	 * Each skill acronym is kept once, with the color of the first skill that has it. For skills A
	 * (red), B (blue) and A (green), the row shows "A B" with A in red.
	 */
	private void updateRubricRowView(RubricRow rubricRow, GridRubricRowView rubricRowView) {
		if(rubricRow == null){
			return;
		};
		ArrayList<String> skillsAcronym = new ArrayList<>();
		ArrayList<String> skillsColor = new ArrayList<>();
		for(Skill skill:rubricRow.getDisplayableRubricRowSkills()){
			String acronym = skill.getAcronymDisplayable();
			if(!skillsAcronym.contains(acronym)){
				skillsAcronym.add(acronym);
				skillsColor.add(skill.getColor());
			}
		}
		
		rubricRowView.setSkills(getSpanText(skillsAcronym, skillsColor));
		
		List<Standard> displayableRubricRowStandards = rubricRow.getDisplayableRubricRowStandards();
		
		// Standard codes are joined with a comma and a space, so codes X1 and Y2 give "X1, Y2"; a
		// row with no standards gives an empty string.
		String standardsText = displayableRubricRowStandards.size() > 0 ? TextUtils.join(", ", Collections2.transform(displayableRubricRowStandards, new Function<Standard, String>() {
            public String apply(Standard standard) {
                return standard.getCode();
            }
        })).trim() : "";
		rubricRowView.setStandards(standardsText);
		
		// title
		if(!Strings.isNullOrEmpty(rubricRow.getTitle())){
			rubricRowView.setTitleColor(mContext.getResources().getColor(R.color.additio_new_black));
			rubricRowView.setTitle(rubricRow.getTitle());
		}else{
			rubricRowView.setTitleColor(Color.GRAY);
			rubricRowView.setTitle("");
		}
		// The row weight is shown as a percent only when rows are not equally weighted and the row
		// has a value. For example, 12.5 shows as "12.5%" and 40.0 as "40%".
		if (!mRubric.useEqualWeightInRows() && rubricRow.getNumericValue() != null) {
			String num = new DecimalFormat("0.##").format(rubricRow.getNumericValue());
			rubricRowView.setMarkText(num+"%");
		}else{
			rubricRowView.setMarkText("");
		}
		// detail
		if(!Strings.isNullOrEmpty(rubricRow.getDetail())){
			rubricRowView.setTextColor(mContext.getResources().getColor(R.color.additio_new_black));
			rubricRowView.setText(rubricRow.getDetail());
		}else{
			rubricRowView.setTextColor(Color.GRAY);
			rubricRowView.setText("");
		}
		rubricRowView.invalidate();
	}
	
	/**
	 * Joins the acronyms with single spaces and colors each one by its index. For ["AB","C"] with
	 * colors ["FF0000","#00FF00"], the text is "AB C". FF0000 gets a # prefix and colors
	 * characters 0 to 2, and #00FF00 colors 3 to 4, because startIndex moves past each acronym
	 * plus its space.
	 */
	private Spannable getSpanText(List<String> skillsText, List<String> skillsColor) {
		String joined = "";
		for (String skillText:skillsText) {
			joined = joined.concat(String.format(" %s", skillText));
		}
		
		joined = joined.trim();
        Spannable s = new SpannableString(joined);
        int startIndex = 0;
        int colorIndex = 0;
        for (String skillText:skillsText) {
        	int endIndex = startIndex + skillText.length();
            
        	if (skillsColor != null && colorIndex < skillsColor.size()) {
	        	String skillColor = skillsColor.get(colorIndex);
	        	// Only colors of up to 7 characters are applied, such as RRGGBB or #RRGGBB; a
	        	// longer string, such as #AARRGGBB, leaves that acronym uncolored. Null colors and
	        	// missing list entries are skipped the same way.
	        	if (skillColor != null && skillColor.length() <= 7) {
		        	if (!skillColor.contains("#")) {
		        		skillColor = String.format("#%s", skillColor);
		        	}
		        	s.setSpan(new ForegroundColorSpan(Color.parseColor(skillColor)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	}
        	}

            startIndex += skillText.length() + 1;
            colorIndex++;
        }
        return s;
	}
	
	/** Click event on a rubric value */
	public DebouncedOnClickListener rubricValueOnClickListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS_FAST) {

		@Override
		public void onDebouncedClick(View v) {
			// A tap toggles the choice for the row. Tapping the value already marked in its row
			// removes that mark, tapping another value in a marked row moves the mark there, and
			// tapping in an unmarked row adds a new mark. Each tap therefore leaves at most one
			// mark for the row, chosen through getRubricMarkByRubricMarkList.
			RubricValue rubricValue = (RubricValue) v.getTag();
			if (rubricValue != null) {
				RubricRow rubricRow = rubricValue.getRubricRow();
				// we choose the correct value depending if we have already a RubricMark.
				RubricMark rubricMark = getRubricMarkByRubricMarkList(rubricRow, mRubricMarkList);
				if (rubricMark != null && rubricValue.getId().equals(rubricMark.getRubricValueId())) {
					mRubricMarkList.remove(rubricMark);
				} else if (rubricMark != null) {
					rubricMark.setRubricValueId(rubricValue.getId());
				} else {
					rubricMark = new RubricMark();
					rubricMark.setRubricValueId(rubricValue.getId());
					// New marks get a column value id of 0 here; the list is attached to the
					// column value only when saveMagicBoxColumnValue runs.
					rubricMark.setColumnValueId(0L);
					mRubricMarkList.add(rubricMark);
				}

				// Recolors the whole grid and refreshes the total after every change.
				updateGridRubricValuesWithRubricMarks();
			}
		}
	};
	
	/**
	 * Colors each value view with the color of its column when it has a RubricMark in mRubricMarkList,
	 * white otherwise, and updates the total mark.
	 */
	private void updateGridRubricValuesWithRubricMarks() {
		// Every cell is reset, not only the tapped one, so moving a mark to another value in the
		// same row also clears the old cell. Each lookup goes through
		// RubricValue.getRubricMarkByRubricMarkList against the whole working list.
		for (int columnIndex = 0; columnIndex < mRubricValueGrid.size(); columnIndex++) {

			for (int rubricValueIndex = 0; rubricValueIndex < mRubricValueGrid.get(columnIndex).size(); rubricValueIndex++) {
				RubricValue rubricValue = mRubricValueGrid.get(columnIndex).get(rubricValueIndex);

				RubricMark rubricMark = rubricValue.getRubricMarkByRubricMarkList(mRubricMarkList);
				GridRubricValueView rubricValueView = (GridRubricValueView) rubricValue.getView();
				if (rubricMark != null) {
					rubricValueView.changeBackgroundColor(rubricValue.getRubricColumn().getRGBColor());
				} else {
					rubricValueView.changeBackgroundColor(Color.WHITE);
				}
			}
		}
		this.updateTotalMark();
	}
	
	/**
	 * Scales the weighted sum from getResult to the rubric's result type. Take a sum of 3, a
	 * highest column value of 4 and a maximum of 10. Numeric shows 3×10/4 = 7.5 as "7.5 / 10", and
	 * percentage shows 3×100/4 as "75 %". Proportion shows 7.5 / 10 when a max value is set, or
	 * the raw 3 / 4 when it is not. A highest column value of 0 or less gives 0 in the scaled
	 * cases; other result types leave the text unchanged.
	 */
	private void updateTotalMark() {

		Double resultDouble = getResult(mRubricMarkList);
		
		DecimalFormat decimalFormat = new DecimalFormat("0.##");
		
		switch (mRubric.getResultType()) {
		case 0: // numeric
			resultDouble = mRubric.getRubricColumnsMaxValue() > 0.0 ? resultDouble*mRubric.getMaxNumericValue()/mRubric.getRubricColumnsMaxValue() : 0.0;
			
			String resultText = decimalFormat.format(resultDouble);
			String maxResultText = decimalFormat.format(mRubric.getMaxNumericValue());
			txtMark.setText(String.format("%s: %s / %s", getString(R.string.txtMark), resultText, maxResultText));
			break;
		case 1: // percentage
			resultDouble = mRubric.getRubricColumnsMaxValue() > 0.0 ? resultDouble*100/mRubric.getRubricColumnsMaxValue() : 0.0;
			String resultPercentageText = decimalFormat.format(resultDouble);
			txtMark.setText(String.format("%s: %s %s", getString(R.string.txtMark), resultPercentageText ,"%"));
			break;
		case 2: // proportion
			String maxValueText = "";
			
			if (mRubric.useMaxValue() && mRubric.getMaxValue() != null) {
				resultDouble = mRubric.getRubricColumnsMaxValue() > 0.0 ? resultDouble*mRubric.getMaxValue()/mRubric.getRubricColumnsMaxValue() : 0.0;
				maxValueText = decimalFormat.format(mRubric.getMaxValue());
			} else {
				maxValueText = decimalFormat.format(mRubric.getRubricColumnsMaxValue());
			}
			String resultPropText = decimalFormat.format(resultDouble);
			txtMark.setText(String.format("%s: %s / %s", getString(R.string.txtMark), resultPropText, maxValueText));
			break;
		}
	}
	
	/** Returns the first RubricMark of the list that points to a value of the given row, or null.
	 */
	public RubricMark getRubricMarkByRubricMarkList(final RubricRow rubricRow, final List<RubricMark> rubricMarks) {
		// The cost is marks times row values. When a row holds several marks, list order decides
		// which one the tap handler and getResult use; an empty list or a row with no marked value
		// gives null.
		List<RubricMark> filteredList = Lists.newArrayList(Iterables.filter(rubricMarks, new Predicate<RubricMark>() {
		    public boolean apply(final RubricMark rubricMark) {
		    	Collection<RubricValue> rubricMarksList = Collections2.filter(rubricRow.getRubricValueList(), new Predicate<RubricValue>() {
				    public boolean apply(final RubricValue rubricValue) {
				    	return rubricValue.getId().equals(rubricMark.getRubricValueId());
				    }
				});
		    	return rubricMarksList.size() > 0;
		    }
		}));
		return filteredList.size() > 0 ? filteredList.get(0) : null;
	}
	
	/**
	 * Sums, over rows with a mark, the marked column's value times the row weight as a fraction. A
	 * row's weight is its own numeric value when it has a text value, otherwise an equal share of
	 * 100/rowsCount. For example, four equal rows marked in columns worth 4, 3 and 3, with one
	 * unmarked, give 4×0.25 + 3×0.25 + 3×0.25 = 2.5. A row weighted 40 and marked in a column
	 * worth 3 adds 1.2. A missing numeric value counts as 0.
	 */
	private Double getResult(List<RubricMark> rubricMarks) {
		Double result = 0.0;
		mRubric.resetRubricRowList();
		for (RubricRow rubricRow : mRubric.getRubricRowList()) {
			RubricMark rubricMark = getRubricMarkByRubricMarkList(rubricRow, rubricMarks);
			if (rubricMark != null) {
				RubricColumn rubricColumn = getRubricColumnByRubricMark(rubricMark);
				if (rubricColumn != null) {
					Double markAux = rubricColumn.getNumericValue() != null ? rubricColumn.getNumericValue() : 0.0;
					Double numericValueRow = 0.0; 
					if (rubricRow.getTextValue() != null) {
						numericValueRow = rubricRow.getNumericValue() != null ? rubricRow.getNumericValue() : 0.0;
					} else {
						numericValueRow = 100.0/mRubric.getRowsCount();
					}
					result += markAux*(numericValueRow/100.0);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the first column, in rubric order, whose value list contains the marked value's id.
	 * When no column matches it returns null, and getResult then skips that row.
	 */
	private RubricColumn getRubricColumnByRubricMark(final RubricMark rubricMark) {
		Predicate<RubricColumn> filterByRubricMark = new Predicate<RubricColumn>() {
			  public boolean apply(final RubricColumn column) {
				  Collection<RubricValue> filteredList = Collections2.filter(column.getRubricValueList(), new Predicate<RubricValue>() {
					    public boolean apply(final RubricValue value) {
					    	return value.getId().equals(rubricMark.getRubricValueId());
					    }
					});
					  return filteredList.size() > 0;
			  }
		};
		List<RubricColumn> filteredList = Lists.newArrayList(Iterables.filter(mRubric.getRubricColumnList(), filterByRubricMark ));
		if (filteredList.size() > 0) {
			return filteredList.get(0);
		}
		return null;
	}
	
	/** Sets the gradient in the background of View on the column title: green, yellow, orange, red 
	 * 
	 */
	private void setGradientColors() {
		// The shader spans the width of all columns, so the colors stretch across the whole header
		// row. For example, 5 columns of 120 px give a 600 px gradient with its stops at 198 px
		// and 396 px. When the column list is empty, getColumnsCount sets the width instead.
		ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
	            @Override
	            public Shader resize(int width, int height) {
	            int columnCount = mRubric.getRubricColumnList().size() > 0 ? mRubric.getRubricColumnList().size() : mRubric.getColumnsCount();
	                    return new LinearGradient(0, 0, mRubricColumnWidth*columnCount, mResources.getDimension(R.dimen.grid_rubric_titles_height), 
	                    	new int[]{mResources.getColor(R.color.rubric_green), mResources.getColor(R.color.rubric_yellow), mResources.getColor(R.color.rubric_orange), mResources.getColor(R.color.rubric_red)},
	                    	new float[]{0, 0.33f, 0.66f, 1f},
	                            Shader.TileMode.REPEAT);
	                }
		};
		PaintDrawable paintDrawable = new PaintDrawable();
		paintDrawable.setShape(new RectShape());
		paintDrawable.setShaderFactory(shaderFactory);
		// setBackground exists only from Jelly Bean on, so older versions use
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		    viewGradient.setBackgroundDrawable(paintDrawable);
		} else {
			viewGradient.setBackground(paintDrawable);
		}
	}
	
	// ################### RubricColumn and RubricRow attr methods #########################
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code expects its model under a matching extra: 90 a RubricColumn, 91 a
		// RubricRow and 92 a RubricValue. The returned object is matched by id against the loaded
		// rubric, and only the view of the matched, already displayed model is refreshed; the
		// returned object is not put into the grid.
		RubricColumn rubricColumn = null;
		RubricRow rubricRow = null;
	    switch(requestCode){
	    case 90: // rubric column view
	    	 if (resultCode == Activity.RESULT_OK) {
	             RubricColumn rubricColumnAux = (RubricColumn) data.getExtras().get("RubricColumn");
	          	for (RubricColumn rubColumn: mRubric.getRubricColumnList()) {
	          		if (rubColumn.getId().equals(rubricColumnAux.getId())) {
	          			rubricColumn = rubColumn;
	          			break;
	          		}
	          	}
	          	if (rubricColumn != null) {
	          		updateRubricColumnView(rubricColumn, (GridRubricHeaderView) rubricColumn.getView());
	          	}
	          }
	         break;
	    case 91: // rubric row view
	    	 if (resultCode == Activity.RESULT_OK) {
	             RubricRow rubricRowAux = (RubricRow) data.getExtras().get("RubricRow");
	           	for (RubricRow rubRow: mRubric.getRubricRowList()) {
	           		if (rubRow.getId().equals(rubricRowAux.getId())) {
	           			rubricRow = rubRow;
	           			break;
	           		}
	           	}
	           	if (rubricRow != null) {
	           		updateRubricRowView(rubricRow, (GridRubricRowView) rubricRow.getView());
	           	}
				// Row weights may have changed, so the footer total is recomputed; this happens
				// even when no matching row was found.
				updateTotalPercent();
	          }
	         break;
	    case 92: // rubric value view
	    	 if (resultCode == Activity.RESULT_OK) {
	    		 RubricValue rubricValueAux = (RubricValue) data.getExtras().get("RubricValue");
	          	RubricValue rubricValue = getRubricValueFromGrid(rubricValueAux);
	         	if (rubricValue != null) {
	         		updateRubricValueView(rubricValue, (GridRubricValueView) rubricValue.getView());
	         	}
	          }
	         break;
	    }
	}
	
	/**
	 * Searches every column and row by id and returns the grid's own instance, which holds the
	 * view, or null when nothing matches.
	 */
	private RubricValue getRubricValueFromGrid(RubricValue rubricValue) {
		for (int columnIndex = 0; columnIndex < mRubricValueGrid.size(); columnIndex++) {

			for (int rubricValueIndex = 0; rubricValueIndex < mRubricValueGrid.get(columnIndex).size(); rubricValueIndex++) {
				RubricValue rubricValueAux = mRubricValueGrid.get(columnIndex).get(rubricValueIndex);
				if (rubricValue.getId().equals(rubricValueAux.getId())) {
					return rubricValueAux;
				}
			}
		}
		return null;
	}
	
	// ################### end RubricColumn attr methods #########################

	// ################### footer attr methods #########################

	private void updateTotalPercent() {
			// Sums the row weights, counting missing ones as 0, so rows of 30, 30 and 40 show a
			// total of 100%. The footer box is widened to the column width plus 20 dp in pixels.
			// With equal row weights the footer is hidden.
			if (!mRubric.useEqualWeightInRows()) {
				Double percent = 0.0;
				for (RubricRow rubricRow : mRubric.getRubricRowList()) {
					percent += rubricRow.getNumericValue() != null ? rubricRow.getNumericValue() : 0.0;

				}
				DecimalFormat decimalFormat = new DecimalFormat("0.##");
				txtTotalPercent.setText(String.format("%s: %s%s",getString(R.string.report_attendance_total),decimalFormat.format(percent),"%"));

				int widthDp = Helper.convertPixelsToDp(mResources, mRubricColumnWidth);
				int widthDpCtrlLayout = mRubricColumnWidth + Helper.convertDpToPixels(mResources, 20);
				layoutTotalPercent.getLayoutParams().width = widthDpCtrlLayout;

				layoutTotalPercent.invalidate();
				layoutTotalPercent.setVisibility(View.VISIBLE);
			} else {
				layoutTotalPercent.setVisibility(View.GONE);
			}
	}
	
	// ################### end footer attr methods #########################

	
	private void updateRubricGridDimensions(){
		// A stored size is passed through Helper's pixel-to-dp and dp-to-pixel conversions before
		// use; without one, the dimension resource gives the default.
		mRubricColumnWidth = mRubric.getColumnsWidth() != null ? Helper.convertDpToPixels(mResources, Helper.convertPixelsToDp(mResources, mRubric.getColumnsWidth())) : (int) mResources.getDimension(R.dimen.grid_rubric_column_width);
		mRubricRowHeight = mRubric.getRowsHeight() != null ? Helper.convertDpToPixels(mResources, Helper.convertPixelsToDp(mResources, mRubric.getRowsHeight())) : (int) mResources.getDimension(R.dimen.grid_rubric_row_height);		
	}
	
	
	/**
	 * Returns RESULT_CANCELED with the original column value, whose marks are untouched because
	 * edits went to the cloned list; jumpToNextStudent is always false here. The target fragment
	 * must be set, or this call fails.
	 */
	private void cancel(){
    	Intent intent = new Intent();
		Bundle args = new Bundle();
		args.putSerializable("MagicBoxColumnValue", mMagicBoxColumnValue);
		args.putBoolean("jumpToNextStudent", false);
        intent.putExtras(args);
        
        Fragment iFragment = getTargetFragment();
        iFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
        dismiss();
    }
	
	/**
	 * Compares the two lists as sets, so order and duplicates are ignored and equality comes from
	 * RubricMark's equals and hashCode. Because the working list holds clones, the result depends
	 * on those methods comparing content.
	 */
	private boolean hasChanges() {
		Set<RubricMark> set1 = new HashSet<RubricMark>();
		set1.addAll(mMagicBoxColumnValue.getRubricMarkList());
		Set<RubricMark> set2 = new HashSet<RubricMark>();
		set2.addAll(mRubricMarkList);
		// set1 is the original collection, set2 is the collection after the edits
		return !set1.equals(set2);
	}
	
    /**
     * Without changes, the original value is returned as RESULT_OK with the checkbox state,
     * skipping the background save. With changes and some but not all rows marked, such as 2 marks
     * on a 5-row rubric, a confirmation is shown first, and saving runs only on the positive
     * button (which == -1, DialogInterface.BUTTON_POSITIVE). With no marks, or at least as many
     * marks as rows, it saves at once.
     */
    private void save(){
		if (hasChanges()) {
			if (mRubricMarkList.size() > 0 && mRubricMarkList.size() < mRubric.getRowsCount()) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == -1) {

							saveMagicBoxColumnValue();
						}
					}
				};
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogClickListener);
				customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.rubric_unevaluatedRowsWarning));
			} else {
				saveMagicBoxColumnValue();
			}
		} else {
			Intent intent = new Intent();
			Bundle args = new Bundle();
			args.putSerializable("MagicBoxColumnValue", mMagicBoxColumnValue);
			args.putBoolean("jumpToNextStudent", chckNext.isChecked());
			intent.putExtras(args);

			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

			dismiss();
		}
	}
    

    /**
     * Computes the final value in the background with the same scaling as updateTotalMark, then
     * stores it on mMagicBoxColumnValue.
     */
    private void saveMagicBoxColumnValue(){
    	final AdditioAsyncTask task = new AdditioAsyncTask() {
        	
        	Boolean mSavedWithoutErrors = true;
        	@Override
			public void onPreExecute() {
            }
			 
			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				
				if (mRubricMarkList.size() > 0) {
					Double resultDouble = getResult(mRubricMarkList);
					DecimalFormat decimalFormat = new DecimalFormat("0.##");
					String resultText = "";
					switch (mRubric.getResultType()) {
					case 0: // numeric
						resultDouble = mRubric.getRubricColumnsMaxValue() > 0.0 ? resultDouble*mRubric.getMaxNumericValue()/mRubric.getRubricColumnsMaxValue() : 0.0;
						resultText = decimalFormat.format(resultDouble);
						mMagicBoxColumnValue.setNumericValue(resultDouble);
						mMagicBoxColumnValue.setTextValue(resultText);
						break;
					case 1: // percentage
						resultDouble = mRubric.getRubricColumnsMaxValue() > 0.0 ? resultDouble*100/mRubric.getRubricColumnsMaxValue() : 0.0;
						String resultPercentageText = decimalFormat.format(resultDouble);
						resultText = String.format("%s %s", resultPercentageText ,"%");
						// The percentage is stored as a fraction, so 75 is saved as 0.75 while the
						// text keeps "75 %".
						resultDouble = resultDouble/100;
						mMagicBoxColumnValue.setNumericValue(resultDouble);
						mMagicBoxColumnValue.setTextValue(resultText);
						break;
					case 2: // proportion
						// Without a max value, the raw weighted sum is stored unscaled.
						if (mRubric.useMaxValue() && mRubric.getMaxValue() != null) {
							resultDouble = mRubric.getRubricColumnsMaxValue() > 0.0 ? resultDouble*mRubric.getMaxValue()/mRubric.getRubricColumnsMaxValue() : 0.0;
						}
						resultText = decimalFormat.format(resultDouble);
						mMagicBoxColumnValue.setNumericValue(resultDouble);
						mMagicBoxColumnValue.setTextValue(resultText);
						break;
					default:
						mMagicBoxColumnValue.setNumericValue(0.0);
						mMagicBoxColumnValue.setTextValue("");
						break;
					}
				} else {
					// With every mark removed, both the numeric and the text value become null.
					mMagicBoxColumnValue.setNumericValue(null);
					mMagicBoxColumnValue.setTextValue(null);
				}
				
				
				try {
					// Any exception while attaching the marks clears the flag, so onPostExecute
					// shows an error alert and keeps the dialog open instead of returning a
					// result.
					mMagicBoxColumnValue.setRubricMarkList(mRubricMarkList);
				} catch(Exception e) {
					mSavedWithoutErrors = false;
				}
			}
			@Override
			public void onPostExecute() {
				if (mSavedWithoutErrors) {

					Intent intent = new Intent();
					Bundle args = new Bundle();
					args.putSerializable("MagicBoxColumnValue", mMagicBoxColumnValue);
					args.putBoolean("jumpToNextStudent", chckNext.isChecked());
					intent.putExtras(args);
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
					
					dismiss();
				} else {
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
					customAlertDialog.showWarningDialog(getString(R.string.alert),getString(R.string.unknown_error));
				}
			}
		};
		task.execute();
		if (!task.isShutdown()) {
			task.shutdown();
		}
    }

	/** Loads the grid with the rows and columns. */
	private void loadRubric() {
		// onPreExecute clears the three grids and recomputes cell sizes, doInBackground rebuilds
		// mRubricValueGrid, and onPostExecute creates the views. The marks are applied last, so
		// the colors and the total match the loaded grid.
		final AdditioAsyncTask task = new AdditioAsyncTask() {
			/** The progress dialog. */
			private final ProgressDialog progressDialog = new ProgressDialog(MagicBoxRubricGridDlgFragment.this.self.getActivity(), R.style.ProgressDialog);

			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {			

				progressDialog.setMessage(getString(R.string.loading));
				// The progress dialog is shown only while the fragment is attached and visible.
				if (!self.isDetached() && self.isVisible()) {
					progressDialog.show();
				}
				
				gridLayoutRows.removeAllViews();
				gridLayoutTitles.removeAllViews();
				gridLayoutColumns.removeAllViews();
				updateRubricGridDimensions();
			}

			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				
				// A fresh grid is built on each load, and every placed value gets a newly created
				// view.
				mRubricValueGrid = new TwoDimentionalArrayList<RubricValue>();
				mRubric.resetRubricColumnList();
				mRubric.resetRubricRowList();
				
				((AppCommons)mContext.getApplicationContext()).getDaoSession().clear();
				List<RubricValue> rubricValueList = mRubric.getRubricValueList();
				int columnIndex = 0;
				for (RubricColumn column: mRubric.getRubricColumnList()) {
					int rowIndex = 0;
					for (RubricRow row: mRubric.getRubricRowList()) {
						// For each column and row pair, the first value with matching column and
						// row ids is taken and removed from the list. Later searches therefore
						// scan fewer values, and no value is placed twice. A pair with no matching
						// value adds nothing to the grid.
						Iterator<RubricValue> it = rubricValueList.iterator();
						while(it.hasNext()) {
							RubricValue rv = it.next();
							if (Objects.equal(rv.getRubricColumnId(), column.getId()) && Objects.equal(rv.getRubricRowId(), row.getId())) {
								rv.setView(getGridRubricValueView());
								mRubricValueGrid.addToInnerArray(columnIndex, rowIndex, rv);
								it.remove();
								break;
							}
						}
						rowIndex++;
					}
					columnIndex++;
				}
			}

			@Override
			public void onPostExecute() {
				if (mSavedWithoutErrors) {

					// The scroll area is shifted right by one column width, the same width as each
					// row view.
					RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) layoutHorizScroll.getLayoutParams();
					int leftMargin = mRubricColumnWidth;
					relativeLayoutParams.setMargins(leftMargin,0,0,0);
					layoutHorizScroll.setLayoutParams(relativeLayoutParams);

					// Columns are added before rows, and both use the sizes cached by
					// updateRubricGridDimensions in onPreExecute.
					for (int i = 0;	i < mRubric.getRubricColumnList().size(); i++) {
						RubricColumn rubricColumn = mRubric.getRubricColumnList().get(i);
						addColumn(rubricColumn, i);
					}
					
					for (int i = 0;	i < mRubric.getRubricRowList().size(); i++) {
						RubricRow rubricRow = mRubric.getRubricRowList().get(i);
						addRubricRow(rubricRow);
					}
					updateTotalPercent();
				}
				
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
			    }
				
				// Colors the marked cells and fills in the total mark once all value views exist.
				if (mMagicBoxColumnValue != null) {
					updateGridRubricValuesWithRubricMarks();
				}
			}

		};
		task.execute();
		if(!task.isShutdown()){
			task.shutdown();
		}
	}
	
}
