/*
 * Shows one student's results on a radar chart, with the average of everyone in the student's
 * group drawn over it, for the key-skill, specific-skill or standard items of a tab. newInstance
 * packs the student, tab and flags into the arguments, and onCreate unpacks them. onCreateView
 * binds the views, and initialitzeViews then sets the title, the student name and the cancel
 * action before building the chart. Building the chart reloads the group's item list and fills the
 * parallel student and group entry lists. It also widens the shared maxValue/minValue bounds,
 * which are then rounded into the y-axis range.
 */
package com.melsavik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.CustomMarkerView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.RadarValueFormatter;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class StandardsSkillsRadarDlgFragment extends CustomDialogFragment {

	/**
	 * Longest axis label kept whole; longer labels are cut by ellipsizeIfNecessary.
	 */
	private static final Integer MAX_LABEL_TEXT_SIZE = 12;

	@BindView(R.id.btn_student_average)
	View btnStudentAverage;
	@BindView(R.id.btn_group_average)
	View btnGroupAverage;
	@BindView(R.id.txt_cancel)
	TypefaceTextView txtCancel;
	@BindView(R.id.txt_title)
	TypefaceTextView txtTitle;
	@BindView(R.id.txt_student_name)
	TypefaceTextView txtStudentName;
	@BindView(R.id.txt_group_average)
	TypefaceTextView txtGroupAverage;

	@BindView(R.id.radar_chart)
	RadarChart radarChart;

	private View rootView;

	private Context mContext;
	private DaoSession mDaoSession;

	private StudentGroup studentGroup;
	private Tab currentTab;
	private Group mGroup;
	/**
	 * Kept only in this field, not in the arguments Bundle, so only the instance built by
	 * newInstance has it; the cancel button runs it before dismissing.
	 */
	private Runnable runnable;
	private Boolean isSkill;
	private Boolean isSpecificSkill;
	private Boolean isStandard;

	/**
	 * Y-axis bounds, recomputed by generateChartData and read by initializeRadarChart only after
	 * setChartData has run.
	 */
	private float maxValue = 0;
	private float minValue = 0;

	private ArrayList<GroupSkill> groupKeySkillArrayList = new ArrayList<>();
	private ArrayList<GroupSkill> groupSpecificSkillArrayList = new ArrayList<>();
	private ArrayList<GroupStandard> groupStandardArrayList = new ArrayList<>();

	/**
	 * Entry i of each list matches label i from getChartLabels, because both walk the same sorted
	 * item list.
	 */
	private ArrayList<RadarEntry> studentGroupChartData = new ArrayList<RadarEntry>();
	private ArrayList<RadarEntry> groupChartData = new ArrayList<RadarEntry>();

	public StandardsSkillsRadarDlgFragment() {
		runnable = null;
	}

	/**
	 * A null flag is left out of the Bundle, so the matching field stays null and initialitzeViews
	 * treats it as false.
	 */
	public static StandardsSkillsRadarDlgFragment newInstance(StudentGroup studentGroup, Tab currentTab, Boolean isStandard, Boolean isSkill, Boolean isSpecificSkill, Runnable okRunnable) {
		StandardsSkillsRadarDlgFragment standardsSkillsRadarDlgFragment = new StandardsSkillsRadarDlgFragment();

		Bundle args = new Bundle();
		if (studentGroup != null) {
			args.putSerializable("StudentGroup", studentGroup);
		}
		if (currentTab != null) {
			args.putSerializable("Tab", currentTab);
		}

		if (isStandard != null) {
			args.putBoolean("isStandard", isStandard);
		}
		if (isSkill != null) {
			args.putSerializable("isSkill", isSkill);
		}
		if (isSpecificSkill != null) {
			args.putSerializable("isSpecificSkill", isSpecificSkill);
		}
		standardsSkillsRadarDlgFragment.runnable = okRunnable;

		standardsSkillsRadarDlgFragment.setArguments(args);

		return standardsSkillsRadarDlgFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!Constants.DEVELOPMENT_MODE){
			FirebaseCrashlytics.getInstance().log("WorkGroupDlgFragment");
		}


		if (getArguments() != null) {
			if (getArguments().containsKey("StudentGroup")) {
				studentGroup = (StudentGroup) getArguments().getSerializable("StudentGroup");
			}
			if (getArguments().containsKey("Tab")) {
				currentTab = (Tab) getArguments().getSerializable("Tab");
				// The group comes from the tab, so every chart path assumes a "Tab" argument was
				// given; without it mGroup and currentTab stay null.
				mGroup = currentTab.getGroup();
			}
			if (getArguments().containsKey("isStandard")) {
				isStandard = getArguments().getBoolean("isStandard", false);
			}
			if (getArguments().containsKey("isSkill")) {
				isSkill = getArguments().getBoolean("isSkill", false);
			}
			if (getArguments().containsKey("isSpecificSkill")) {
				isSpecificSkill = getArguments().getBoolean("isSpecificSkill", false);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// request a window without the title
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		//Init params
		mContext = getContext();
		AppCommons appCommons = (AppCommons) mContext.getApplicationContext();

		mDaoSession = appCommons.getDaoSession();

		rootView = inflater.inflate(R.layout.dlgfragment_standards_skills_radar, container, false);

		// Binding must come before initialitzeViews, which reads the bound title, name, cancel and
		// chart fields.
		ButterKnife.bind(this, rootView);

		initialitzeViews();
		return rootView;

	}

	private void initialitzeViews() {

		// Later checks overwrite earlier ones, so if several flags are true the specific-skill
		// title wins, then skill, then standard.
		if (isStandard != null && isStandard) {
			txtTitle.setText(mContext.getResources().getText(R.string.group_student_standardSkill_summary_standard_title));
		}
		if (isSkill != null && isSkill) {
			txtTitle.setText(mContext.getResources().getText(R.string.group_student_standardSkill_summary_skill_title));
		}
		if (isSpecificSkill != null && isSpecificSkill) {
			txtTitle.setText(mContext.getResources().getText(R.string.group_student_standardSkill_summary_specific_skill_title));
		}

		if (studentGroup != null) {
			txtStudentName.setText(studentGroup.getStudent().getFullName(mDaoSession));
		}
		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel runs the caller's callback, if any, before dismissing; the back key
				// handled in onCreateDialog dismisses without it.
				if (runnable != null) {
					runnable.run();
				}
				dismiss();
			}
		});

		initializeRadarChart();
	}


	private void initializeRadarChart() {

		radarChart.getLegend().setEnabled(false);
		radarChart.setDescription(null);
		radarChart.setWebLineWidth(1f);
		radarChart.setWebLineWidthInner(1f);
		radarChart.setWebColor(Color.LTGRAY);
		radarChart.setWebColorInner(Color.LTGRAY);
		radarChart.setAlpha(1f);

		CustomMarkerView mv = new CustomMarkerView(mContext, R.layout.custom_marker_layout);

		radarChart.setMarker(mv);

		String[] chartLabels = getChartLabels();
		// setChartData computes minValue/maxValue, so it must run before the axis minimum and
		// maximum are set below.
		RadarData data = setChartData();

		XAxis xAxis = radarChart.getXAxis();
		xAxis.setValueFormatter(new IndexAxisValueFormatter(chartLabels));
		Typeface face = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_regular.ttf");
		xAxis.setTypeface(face);
		// Divides the pixel dimension by screen density to pass the chart library a size in dp.
		xAxis.setTextSize(getResources().getDimension(R.dimen.text_size_14) / getResources().getDisplayMetrics().density);
		xAxis.setXOffset(0f);
		xAxis.setYOffset(0f);
		xAxis.setTextColor(mContext.getResources().getColor(R.color.additio_new_black));

		YAxis yAxis = radarChart.getYAxis();
		yAxis.setTypeface(face);
		yAxis.setTextSize(getResources().getDimension(R.dimen.text_size_14) / getResources().getDisplayMetrics().density);

		// Forces exactly five evenly spaced labels between minValue and maxValue, and the top one
		// is hidden by the next setting.
		yAxis.setLabelCount(5, true);
		yAxis.setAxisMinimum(minValue);
		yAxis.setAxisMaximum(maxValue);
		yAxis.setDrawLabels(true);
		yAxis.setDrawTopYLabelEntry(false);
		yAxis.setValueFormatter(new RadarValueFormatter());
		yAxis.setTextColor(mContext.getResources().getColor(R.color.additio_new_black));
		radarChart.setData(data);
	}

	private String[] getChartLabels() {
		ArrayList<String> labels = new ArrayList<>();
		// Only the first matching tab kind supplies labels; a tab of none of the three kinds
		// yields an empty array.
		if (currentTab.isSkillsTab()) {
			loadGroupKeySkills();
			for (GroupSkill groupSkill : groupKeySkillArrayList) {
				labels.add(ellipsizeIfNecessary(groupSkill.getSkill().getAcronym()));
			}
		} else if (currentTab.isSpecificSkillsTab()) {
			loadGroupSpecificSkills();
			for (GroupSkill groupSkill : groupSpecificSkillArrayList) {
				labels.add(ellipsizeIfNecessary(groupSkill.getSkill().getAcronym()));
			}
		} else if (currentTab.isStandardsTab()) {
			loadGroupStandards();
			for (GroupStandard groupStandard : groupStandardArrayList) {
				labels.add(ellipsizeIfNecessary(groupStandard.getStandard().getCode()));
			}
		}
		return labels.toArray(new String[labels.size()]);
	}

	private String ellipsizeIfNecessary(String input) {
		// Keeps 11 characters plus an ellipsis, so the result is exactly 12 long, e.g. a
		// 15-character acronym becomes its first 11 characters followed by "…"; a null input would
		// throw here.
		if (input.length() > MAX_LABEL_TEXT_SIZE) {
			input = input.substring(0, MAX_LABEL_TEXT_SIZE - 1) + "\u2026";
		}
		return input;
	}

	private void generateChartData() {
		// Starts from extreme sentinels so the first plotted value replaces both bounds.
		maxValue = Float.MIN_VALUE;
		minValue = Float.MAX_VALUE;
		ColumnValue columnValue = new ColumnValue();
		if (currentTab.isSkillsTab()) {
			loadGroupKeySkills();
			for (GroupSkill skill : groupKeySkillArrayList) {
				// Migrated groups read the student's value through the item's column config; other
				// groups compute it from the item itself.
				if (mGroup.getMigrated_6_0()) {
					skill.getColumnConfig();
					columnValue = ColumnConfig.getColumnValueByStudentGroup(skill.getColumnConfig(), studentGroup);
				} else {
					Double studentGroupValue = skill.getStudentGroupValue(mDaoSession, studentGroup, false);
					DecimalFormat formatter = new DecimalFormat("0.##");
					formatter.setRoundingMode(RoundingMode.HALF_UP);
					// The legacy branch reuses one ColumnValue across iterations, which works
					// because addChartDataFromSkill reads its numeric value at once.
					columnValue.setTextValue((studentGroupValue != null) ? formatter.format(studentGroupValue) : "");
					columnValue.setNumericValue(studentGroupValue);
				}
				addChartDataFromSkill(columnValue, skill);
			}
		} else if (currentTab.isSpecificSkillsTab()) {
			loadGroupSpecificSkills();
			for (GroupSkill skill : groupSpecificSkillArrayList) {
				if (mGroup.getMigrated_6_0()) {
					skill.getColumnConfig();
					columnValue = ColumnConfig.getColumnValueByStudentGroup(skill.getColumnConfig(), studentGroup);
				} else {
					Double studentGroupValue = skill.getStudentGroupValue(mDaoSession, studentGroup, false);
					DecimalFormat formatter = new DecimalFormat("0.##");
					formatter.setRoundingMode(RoundingMode.HALF_UP);
					columnValue.setTextValue((studentGroupValue != null) ? formatter.format(studentGroupValue) : "");
					columnValue.setNumericValue(studentGroupValue);
				}
				addChartDataFromSkill(columnValue, skill);
			}
		} else if (currentTab.isStandardsTab()) {
			loadGroupStandards();
			for (GroupStandard standard : groupStandardArrayList) {
				if (mGroup.getMigrated_6_0()) {
					// An item without a column config gets a fresh ColumnValue, which
					// addChartDataFromStandard plots as 0 if its numeric value is null.
					if (standard.getColumnConfig() == null) {
						standard.getColumnConfig();
						columnValue = new ColumnValue();
					} else {
						standard.getColumnConfig();
						columnValue = ColumnConfig.getColumnValueByStudentGroup(standard.getColumnConfig(), studentGroup);
					}
				} else {
					Double studentGroupValue = standard.getStudentGroupValue(studentGroup, false);
					DecimalFormat formatter = new DecimalFormat("0.##");
					formatter.setRoundingMode(RoundingMode.HALF_UP);
					columnValue.setTextValue((studentGroupValue != null) ? formatter.format(studentGroupValue) : "");
					columnValue.setNumericValue(studentGroupValue);
				}
				addChartDataFromStandard(columnValue, standard);
			}
		}
		// Resets a bound to 0 when it still equals the sentinel.
		if (maxValue == Double.MIN_VALUE)
			maxValue = 0;
		if (minValue == Double.MAX_VALUE)
			minValue = 0;

		// The axis always starts at 0 or lower, so an all-positive chart still grows from the
		// centre.
		if(minValue > 0){
			minValue = 0;
		}

		// Rounds the top up to a fixed scale: for example a maximum of 7.5 becomes 10, and 0.6
		// becomes 1. Values above 100 are left as they are.
		if(maxValue <= 1){
			maxValue = 1;
		}else if(maxValue <= 4){
			maxValue = 4;
		}else if(maxValue <= 10){
			maxValue = 10;
		}else if(maxValue <= 30){
			maxValue = 30;
		}else if(maxValue <= 100){
			maxValue = 100;
		}

	}

	private void addChartDataFromSkill(ColumnValue columnValue, GroupSkill skill) {
		//Student Group Chart Data
		Double value = columnValue.getNumericValue();
		// A missing student value is plotted as 0 and still counts toward the bounds.
		if (value == null) value = 0.0;
		if (value > maxValue) maxValue = Float.valueOf(value.floatValue());
		if (value < minValue) minValue = Float.valueOf(value.floatValue());
		RadarEntry entry = new RadarEntry(Float.valueOf(value.floatValue()));
		studentGroupChartData.add(entry);

		//Group Chart Data
		float average = 0;
		Integer average_divisor = 0;

		// The group average adds up getStudentGroupValue for each student in the group and skips
		// nulls, whatever the migration flag. For example 7, 8 and null give 15 / 2 = 7.5. If no
		// student has a value, the average stays 0.
		for (StudentGroup sg : mGroup.getStudentGroupList()) {
			Double sgValue = skill.getStudentGroupValue(mDaoSession, sg, false);
			DecimalFormat formatter = new DecimalFormat("0.##");
			formatter.setRoundingMode(RoundingMode.HALF_UP);
			ColumnValue sgColumnValue = new ColumnValue();
			sgColumnValue.setTextValue((sgValue != null) ? formatter.format(sgValue) : "");
			sgColumnValue.setNumericValue(sgValue);
			if (sgColumnValue.getNumericValue() != null) {
				average += sgColumnValue.getNumericValue();
				average_divisor++;
			}
		}

		if (average_divisor > 0) {
			average = average / average_divisor;
		}

		// Rounds the average half-up to two decimals before it is plotted and compared with the
		// bounds.
		average = round(average, 2).floatValue();
		if (average > maxValue) maxValue = Float.valueOf(average);
		if (average < minValue) minValue = Float.valueOf(average);
		entry = new RadarEntry(Float.valueOf(average));
		groupChartData.add(entry);

	}

	private void addChartDataFromStandard(ColumnValue columnValue, GroupStandard groupStandard) {
		//Student Group Chart Data
		Double value = columnValue.getNumericValue();
		if (value == null) value = 0.0;
		if (value > maxValue) maxValue = Float.valueOf(value.floatValue());
		if (value < minValue) minValue = Float.valueOf(value.floatValue());
		RadarEntry entry = new RadarEntry(Float.valueOf(value.floatValue()));
		studentGroupChartData.add(entry);

		//Group Chart Data
		float average = 0;
		Integer average_divisor = 0;

		for (StudentGroup sg : mGroup.getStudentGroupList()) {
			// Same averaging as addChartDataFromSkill, using the standard's value for each
			// student.
			Double sgValue = groupStandard.getStudentGroupValue(sg, false);
			DecimalFormat formatter = new DecimalFormat("0.##");
			formatter.setRoundingMode(RoundingMode.HALF_UP);
			ColumnValue sgColumnValue = new ColumnValue();
			sgColumnValue.setTextValue((sgValue != null) ? formatter.format(sgValue) : "");
			sgColumnValue.setNumericValue(sgValue);
			if (sgColumnValue.getNumericValue() != null) {
				average += sgColumnValue.getNumericValue();
				average_divisor++;
			}
		}

		if (average_divisor > 0) {
			average = average / average_divisor;
		}

		average = round(average, 2).floatValue();
		if (average > maxValue) maxValue = Float.valueOf(average);
		if (average < minValue) minValue = Float.valueOf(average);
		entry = new RadarEntry(Float.valueOf(average));
		groupChartData.add(entry);

	}

	private RadarData setChartData() {

		generateChartData();

		// set1 holds the student's values, drawn in red, and set2 holds the group averages, drawn
		// in blue; both get a semi-transparent fill.
		RadarDataSet set1 = new RadarDataSet(studentGroupChartData, "");
		RadarDataSet set2 = new RadarDataSet(groupChartData, "");

		set1.setColor(Color.RED);
		set1.setDrawFilled(true);
		set1.setFillColor(Color.RED);
		set1.setFillAlpha(50);
		set1.setLineWidth(2f);
		set1.setDrawHighlightCircleEnabled(true);
		set1.setDrawHighlightIndicators(false);

		set2.setColor(Color.BLUE);
		set2.setDrawFilled(true);
		set2.setFillColor(Color.BLUE);
		set2.setFillAlpha(50);
		set2.setLineWidth(2f);
		set2.setDrawHighlightCircleEnabled(true);
		set2.setDrawHighlightIndicators(false);

		RadarData data = new RadarData();
		data.addDataSet(set1);
		data.addDataSet(set2);
		Typeface face = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_regular.ttf");
		data.setValueTypeface(face);
		data.setValueTextSize(getResources().getDimension(R.dimen.text_size_14) / getResources().getDisplayMetrics().density);
		// Values are not drawn on the chart; the marker view set in initializeRadarChart shows
		// them on highlight.
		data.setDrawValues(false);
		data.setValueTextColor(mContext.getResources().getColor(R.color.additio_new_black));

		return data;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Dismisses on the back key's press only; returning false still lets the default
				// handling run.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

					dismiss();
				}
				return false;
			}
		});
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		setDialogDimensions();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppCommons appCommons = (AppCommons) mContext.getApplicationContext();
		// On tablets the dimensions set in onResume are kept after a configuration change.
		if (!appCommons.getIsTablet()) {
			setDialogDimensions();
		}
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, clearing the dismiss message keeps the dialog from being
		// dismissed when its view is torn down on recreation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();

	}

	private void changeStrikethroughTextView(TypefaceTextView txtView) {
		// Turns strike-through off if it is set and on otherwise, leaving the other paint flags
		// unchanged.
		if ((txtView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {

			txtView.setPaintFlags(txtView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		} else {
			txtView.setPaintFlags(txtView.getPaintFlags() | (Paint.STRIKE_THRU_TEXT_FLAG));
		}
	}

	private void loadGroupStandards() {
		// Resetting the cached list makes the group re-read its standards, and sorting gives
		// getChartLabels and generateChartData the same order.
		mGroup.resetGroupStandardList();
		groupStandardArrayList.clear();
		groupStandardArrayList.addAll(mGroup.getGroupStandardList());
		Collections.sort(groupStandardArrayList, GroupStandard.comparator);
	}

	private void loadGroupKeySkills() {
		mGroup.resetGroupKeySkillList();
		groupKeySkillArrayList.clear();
		groupKeySkillArrayList.addAll(mGroup.getGroupKeySkillList());
		Collections.sort(groupKeySkillArrayList, GroupSkill.comparator);
	}

	private void loadGroupSpecificSkills() {
		mGroup.resetGroupSpecificSkillList();
		groupSpecificSkillArrayList.clear();
		groupSpecificSkillArrayList.addAll(mGroup.getGroupSpecificSkillList());
		Collections.sort(groupSpecificSkillArrayList, GroupSkill.comparator);
	}

	public static BigDecimal round(float d, int decimalPlace) {
		// Builds the decimal from the float's shortest string form, so 7.456f rounds to 7.46
		// rather than being thrown off by its binary expansion.
		BigDecimal bd = new BigDecimal(Float.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd;
	}
}
