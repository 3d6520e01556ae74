/*
 * Shows a dialog that edits one lesson of a group: its weekday, start and end time, repeat
 * frequency, date range and classroom. newInstance packs the lesson and its list position into the
 * arguments, and onCreate reads them back. onCreateView fills each field from the lesson, falling
 * back to the group editor's start date, end date and classroom, which it reads from the target
 * fragment. Tapping a field opens a picker or spinner with this dialog as target, and
 * onActivityResult routes the result by request code into the working fields. save() checks the
 * date range, copies the working values into a fresh GroupLessons, and passes it with the position
 * to the target's updateGroupLesson.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.melsavik.model.GroupLessons;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Edits the day, times, frequency, dates and classroom of a single group lesson.
 */
public class GroupLessonsDlgFragment extends CustomDialogFragment {

	/**
	 * Lesson as received in the arguments; it supplies the initial values and the group id checks
	 * in save, and is never written to.
	 */
	private GroupLessons groupLessons;
	/**
	 * Result object created in onCreateView and filled again in save before it is handed to the
	 * target fragment.
	 */
	private GroupLessons newGroupLessons;
	/**
	 * Passed back unchanged to updateGroupLesson so the caller knows which lesson the result
	 * replaces.
	 */
	private int lessonPosition;
	private Context context;

	/**
	 * Working values set by the pickers in onActivityResult and read by save, so the pickers'
	 * results, not the text in the fields, are what gets stored.
	 */
	private Date startDate, endDate;
	private Date startTime, endTime;
	/**
	 * Group-level defaults read from the target editor, used both as fallbacks when the lesson has
	 * no value and as the reference save compares against.
	 */
	private Date groupStartDate, groupEndDate;
	/**
	 * Indexes into weekList and frequencyList; the order of those lists fixes what each number
	 * means.
	 */
	private Integer dayPos, frequencyPos;
	private String groupClassroom;

	private List<String> weekList, frequencyList;

	private FloatLabeledEditText editDay, editStartTime, editEndTime, editFrequency, editStartDate, editEndDate, editClassroom;
	private DateFormat timeFormat, dateFormat;

	/**
	 * The lesson is stored with putSerializable, so GroupLessons must be Serializable for the
	 * arguments to survive being saved and restored.
	 */
	public static GroupLessonsDlgFragment newInstance(GroupLessons lesson, int lessonPosition) {

		GroupLessonsDlgFragment f = new GroupLessonsDlgFragment();

		Bundle args = new Bundle();
		args.putSerializable("GroupLessons", lesson);
		args.putInt("Position", lessonPosition);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NORMAL, 0);

		if (getArguments() != null) {
			// Both keys must be present, otherwise groupLessons stays null.
			if (getArguments().containsKey("GroupLessons") && getArguments().containsKey("Position")) {
				this.groupLessons = (GroupLessons) getArguments().getSerializable("GroupLessons");
				this.lessonPosition = getArguments().getInt("Position");
			}
		}
		// Log screen for crash reports
		if (!Constants.DEVELOPMENT_MODE)
			FirebaseCrashlytics.getInstance().log("GroupLessonsDlgFragment");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// requestFeature has to run before the window gets its content, which is why the window is
		// set up here before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// Application context, used for resources, locale date and time formats and the input
		// method service.
		context = getActivity().getApplicationContext();

		final View rootView = inflater.inflate(R.layout.dlgfragment_group_lessons, container, false);

		newGroupLessons = new GroupLessons();

		editDay = (FloatLabeledEditText) rootView.findViewById(R.id.edit_lessons_day);
		editStartTime = (FloatLabeledEditText) rootView.findViewById(R.id.edit_lessons_start_time);
		editEndTime = (FloatLabeledEditText) rootView.findViewById(R.id.edit_lessons_end_time);
		editFrequency = (FloatLabeledEditText) rootView.findViewById(R.id.edit_lessons_frequency);
		editStartDate = (FloatLabeledEditText) rootView.findViewById(R.id.edit_lessons_start_date);
		editEndDate = (FloatLabeledEditText) rootView.findViewById(R.id.edit_lessons_end_date);
		editClassroom = (FloatLabeledEditText) rootView.findViewById(R.id.edit_lessons_classroom);

		// Red by default; a lesson that belongs to a group takes the group's colour, which is also
		// used for the save button text.
		Integer hintColor = getResources().getColor(R.color.textcolor_red);
		if (groupLessons.getGroupId() != null) {
			hintColor = groupLessons.getGroup().getRGBColor();
		}
		editDay.setHintTextColor(hintColor);
		editStartTime.setHintTextColor(hintColor);
		editEndTime.setHintTextColor(hintColor);
		editFrequency.setHintTextColor(hintColor);
		editStartDate.setHintTextColor(hintColor);
		editEndDate.setHintTextColor(hintColor);
		editClassroom.setHintTextColor(hintColor);

		weekList = loadWeekDays();
		frequencyList = loadFrequencyList();

		dayPos = groupLessons.getDay();
		newGroupLessons.setDay(dayPos);
		// Not focusable, so a tap runs the click listener and opens the spinner instead of the
		// keyboard.
		editDay.getEditText().setFocusable(false);
		editDay.setText(weekList.get(groupLessons.getDay()));
		editDay.getEditText().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				Bundle args = new Bundle();
				DialogFragment spinnerDlg = SpinnerDlgFragment.newInstance(new ArrayList<String>(weekList),
						Helper.getViewPositionOnScreen(view), args);
				// Request code 58 routes the chosen position to the weekday case in
				// onActivityResult.
				spinnerDlg.setTargetFragment(GroupLessonsDlgFragment.this, 58);
				spinnerDlg.show(getFragmentManager(), "spinnerDlg");
			}
		});

		timeFormat = android.text.format.DateFormat.getTimeFormat(context);

		editStartTime.getEditText().setFocusable(false);
		startTime = (groupLessons.getStartTime() != null) ? groupLessons.getStartTime() : null;
		newGroupLessons.setStartTime(startTime);
		editStartTime.setText(timeFormat.format(startTime));
		editStartTime.getEditText().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				Bundle args = new Bundle();
				// Start time has no lower or upper bound; the picked time comes back under request
				// code 16.
				DialogFragment timePickerDlg = TimePickerDlgFragment.newInstance(startTime, null, null, args);
				timePickerDlg.setTargetFragment(GroupLessonsDlgFragment.this, 16);
				timePickerDlg.show(getFragmentManager(), "datePicker");
			}
		});

		endTime = (groupLessons.getEndTime() != null) ? groupLessons.getEndTime() : null;
		newGroupLessons.setEndTime(endTime);
		editEndTime.setText(timeFormat.format(endTime));
		editEndTime.getEditText().setFocusable(false);
		editEndTime.getEditText().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				Bundle args = new Bundle();
				// End time is bounded from the current startTime up to 23:59:59 of today, so the
				// end can't fall before the start or past midnight.
				Calendar endDay = Calendar.getInstance();
				endDay.set(Calendar.HOUR_OF_DAY, 23);
				endDay.set(Calendar.MINUTE, 59);
				endDay.set(Calendar.SECOND, 59);
				DialogFragment timePickerDlg = TimePickerDlgFragment.newInstance(endTime, startTime, endDay.getTime(),
						args);
				timePickerDlg.setTargetFragment(GroupLessonsDlgFragment.this, 17);
				timePickerDlg.show(getFragmentManager(), "datePicker");
			}
		});

		frequencyPos = groupLessons.getRepeat();
		newGroupLessons.setRepeat(frequencyPos);
		editFrequency.getEditText().setFocusable(false);

		// Repeat values 2 and 3 are shown with the short fortnight labels, and 0 and 1 with the
		// list entry; for example, 3 shows the short fortnight-B label. A value chosen later in
		// the spinner shows the full list text.
		if (frequencyPos >= 2) {
			if (frequencyPos == 2) {
				editFrequency.setText(context.getResources().getString(R.string.classRepeatitionEveryFortnight_A_short));
			} else {
				editFrequency.setText(context.getResources()
						.getString(R.string.classRepeatitionEveryFortnight_B_short));
			}
		} else {
			editFrequency.setText(frequencyList.get(groupLessons.getRepeat()));

		}
		editFrequency.getEditText().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				Bundle args = new Bundle();
				// Caps the spinner's width at the spinner_max_width dimension.
				args.putInt("width", Math.round(context.getResources().getDimension(R.dimen.spinner_max_width)));

				DialogFragment spinnerDlg = SpinnerDlgFragment.newInstance(new ArrayList<String>(frequencyList),
						Helper.getViewPositionOnScreen(view), args);
				spinnerDlg.setTargetFragment(GroupLessonsDlgFragment.this, 59);
				spinnerDlg.show(getFragmentManager(), "spinnerDlg");

			}
		});

		// The dialog has to be shown with a GroupDlgFragment as its target fragment; this cast,
		// the ones below it and the call in save all depend on it.
		groupStartDate = ((GroupDlgFragment) getTargetFragment()).getGroupEditorStartDate();

		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		// Uses the group start date when the lesson has none; if both are null the field stays
		// blank and startDate stays null.
		startDate = (groupLessons.getStartDate() != null) ? groupLessons.getStartDate() : groupStartDate;
		newGroupLessons.setStartDate(startDate);
		if (startDate != null)
			editStartDate.setText(dateFormat.format(startDate));
		editStartDate.getEditText().setFocusable(false);
		editStartDate.getEditText().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				rootView.requestFocus();

				// Parses the shown text back into a date to seed the picker; empty or unparsable
				// text falls back to today.
				DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
				Date date = null;
				try {
					date = df.parse(editStartDate.getTextString());
				} catch (Exception ex) {
					// unparsable text: the picker starts at today
				}
				Date defaultDate = (date != null) ? date : new Date();

				DialogFragment datePickerDlg = DatePickerDlgFragment.newInstance(defaultDate, null, null);
				// Request code 8 sends the picked date to the start-date case in onActivityResult.
				datePickerDlg.setTargetFragment(GroupLessonsDlgFragment.this, 8);
				datePickerDlg.show(getFragmentManager(), "datePicker");
			}
		});

		groupEndDate = ((GroupDlgFragment) getTargetFragment()).getGroupEditorEndDate();

		endDate = (groupLessons.getEndDate() != null) ? groupLessons.getEndDate() : groupEndDate;
		newGroupLessons.setEndDate(endDate);
		if (endDate != null)
			editEndDate.setText(dateFormat.format(endDate));
		editEndDate.getEditText().setFocusable(false);
		editEndDate.getEditText().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				rootView.requestFocus();

				DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
				Date date = null;
				try {
					date = df.parse(editEndDate.getTextString());
				} catch (Exception ex) {
					// unparsable text: the picker starts at today
				}
				Date defaultDate = (date != null) ? date : new Date();

				DialogFragment datePickerDlg = DatePickerDlgFragment.newInstance(defaultDate, null, null);
				// Request code 9 sends the picked date to the end-date case.
				datePickerDlg.setTargetFragment(GroupLessonsDlgFragment.this, 9);
				datePickerDlg.show(getFragmentManager(), "datePicker");

			}

		});

		groupClassroom = ((GroupDlgFragment) getTargetFragment()).getGroupEditorClassroom();

		// Classroom falls back to the group's classroom when the lesson has none.
		String classroom = (groupLessons.getClassroom() != null) ? groupLessons.getClassroom() : groupClassroom;
		newGroupLessons.setClassroom(classroom);
		editClassroom.setText(classroom);
		editClassroom.getEditText().clearFocus();

		LinearLayout llBack = (LinearLayout) rootView.findViewById(R.id.ll_back);
		// Debounced so taps closer together than the configured interval fire only once; back
		// closes the dialog without saving.
		llBack.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

			@Override
			public void onDebouncedClick(View view) {
				hideKeyboard();
				dismiss();
			}

		});

		// save button
		TypefaceTextView textSave = (TypefaceTextView) rootView.findViewById(R.id.tv_save);
		textSave.setTextColor(hintColor);
		textSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

			@Override
			public void onDebouncedClick(View view) {
				hideKeyboard();
				save();

			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resizes the dialog every time it resumes.
		setDialogDimensions();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On tablets the size is left as it is after a configuration change; on phones it is
		// recomputed, for example after rotation.
		if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
			setDialogDimensions();
		}
	}

	private void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the classroom field's window token; that is the only field that takes typed input.
		mgr.hideSoftInputFromWindow(editClassroom.getWindowToken(), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Calendar calendar;

		switch (requestCode) {

		case 8: // start date picker
			if (resultCode == Activity.RESULT_OK) {

				if (data != null && data.getExtras() != null && data.getExtras().containsKey("Date")) {
					// Only the working field and its text change here; newGroupLessons picks the
					// value up in save.
					startDate = (Date) data.getExtras().get("Date");
					DateFormat df = android.text.format.DateFormat.getDateFormat(context);
					editStartDate.setText(df.format(startDate));
				}
			}
			break;

		case 9: // end date picker
			if (resultCode == Activity.RESULT_OK) {

				if (data != null && data.getExtras() != null && data.getExtras().containsKey("Date")) {
					endDate = (Date) data.getExtras().get("Date");
					DateFormat df = android.text.format.DateFormat.getDateFormat(context);
					editEndDate.setText(df.format(endDate));
				}

			}
			break;

		case 16: // start time picker
			if (resultCode == Activity.RESULT_OK) {

				// Picking a start time also resets the end time. Seconds are zeroed, and the end
				// becomes one hour later, except after 23:00, where it becomes 23:59 of the same
				// hour so it stays on the same day. For example, 14:30 gives 14:30 to 15:30, and
				// 23:15 gives 23:15 to 23:59.
				if (data != null && data.getExtras() != null && data.getExtras().containsKey("Date")) {
					// Change startTime, endTime
					calendar = Calendar.getInstance();
					calendar.setTime((Date) data.getExtras().get("Date"));
					calendar.set(Calendar.SECOND, 00);
					startTime = calendar.getTime();
					if (calendar.get(Calendar.HOUR_OF_DAY) == 23) {
						calendar.set(Calendar.MINUTE, 59);
					} else {
						calendar.add(Calendar.HOUR, 1);
					}
					endTime = calendar.getTime();

					DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
					editStartTime.setText(timeFormat.format(startTime));
					editEndTime.setText(timeFormat.format(endTime));
				}
			}
			break;

		case 17: // end time picker
			if (resultCode == Activity.RESULT_OK) {

				if (data != null && data.getExtras() != null && data.getExtras().containsKey("Date")) {
					// Change endTime
					calendar = Calendar.getInstance();
					calendar.setTime((Date) data.getExtras().get("Date"));
					calendar.set(Calendar.SECOND, 00);
					endTime = calendar.getTime();

					DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
					editEndTime.setText(timeFormat.format(endTime));
				}
			}
			break;

		case 58: // week day spinner
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getExtras() != null && data.getExtras().containsKey("itemPosition")) {
					// Position indexes weekList, where 0 is Monday and 6 is Sunday.
					dayPos = (Integer) data.getExtras().get("itemPosition");
					editDay.setText(weekList.get(dayPos));
				}
			}
			break;

		case 59: // frequency spinner
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getExtras() != null && data.getExtras().containsKey("itemPosition")) {
					// Position 0 to 3 as ordered by loadFrequencyList.
					frequencyPos = (Integer) data.getExtras().get("itemPosition");
					editFrequency.setText(frequencyList.get(frequencyPos));
				}
			}
			break;

		}
	}

	private void save() {

		// Equal start and end dates pass; when the start is after the end, a message is shown,
		// nothing is saved and the dialog stays open.
		if (startDate != null && endDate != null && startDate.after(endDate)) {
			new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.group_wrongDates_message));
			return;
		}

		newGroupLessons.setDay(dayPos);
		newGroupLessons.setRepeat(frequencyPos);

		// Change startTime, endTime
		newGroupLessons.setStartTime(startTime);
		newGroupLessons.setEndTime(endTime);

		// A date counts as changed if the lesson has no group id, or if it differs from the group
		// default; Date.equals compares exact milliseconds.
		Boolean startDateHasChanged = (startDate != null && ((groupLessons.getGroupId() != null && !startDate
				.equals(groupStartDate)) || (groupLessons.getGroupId() == null)));
		Boolean endDateHasChanged = (endDate != null && ((groupLessons.getGroupId() != null && !endDate
				.equals(groupEndDate)) || (groupLessons.getGroupId() == null)));

		// Dates
		if (startDate != null && (startDateHasChanged || (!startDateHasChanged && endDateHasChanged))) {
			// Clears the time of day in place on the same Date object held in startDate, in the
			// local time zone.
			startDate.setHours(0);
			startDate.setMinutes(0);
			startDate.setSeconds(0);
			newGroupLessons.setStartDate(startDate);
		} else
			newGroupLessons.setStartDate(null);
		if (endDate != null && (endDateHasChanged || (!endDateHasChanged && startDateHasChanged))) {
			endDate.setHours(0);
			endDate.setMinutes(0);
			endDate.setSeconds(0);
			newGroupLessons.setEndDate(endDate);
		} else
			newGroupLessons.setEndDate(null);

		// Classroom
		if (!editClassroom.getTextString().isEmpty()
				&& ((groupLessons.getGroupId() != null && !editClassroom.getTextString().equals(groupClassroom))
				|| groupLessons.getGroupId() == null)) {
			newGroupLessons.setClassroom(editClassroom.getTextString());
		} else {
			newGroupLessons.setClassroom(null);
		}

		((GroupDlgFragment) getTargetFragment()).updateGroupLesson(newGroupLessons, lessonPosition);

		dismiss();
	}

	/**
	 * The order sets the weekday numbers used by getDay and setDay: 0 is Monday through 6 is
	 * Sunday.
	 */
	private ArrayList<String> loadWeekDays() {

		ArrayList<String> weekDays = new ArrayList<String>();
		weekDays.add(getString(R.string.weekDayMonday));
		weekDays.add(getString(R.string.weekDayTuesday));
		weekDays.add(getString(R.string.weekDayWednesday));
		weekDays.add(getString(R.string.weekDayThursday));
		weekDays.add(getString(R.string.weekDayFriday));
		weekDays.add(getString(R.string.weekDaySaturday));
		weekDays.add(getString(R.string.weekDaySunday));

		return weekDays;
	}

	/**
	 * The order sets the repeat codes: 0 every day, 1 every week, 2 fortnight A, 3 fortnight B.
	 */
	private ArrayList<String> loadFrequencyList() {

		ArrayList<String> frequencies = new ArrayList<String>();
		frequencies.add(getString(R.string.classRepeatitionEveryDay));
		frequencies.add(getString(R.string.classRepeatitionEveryWeek));
		frequencies.add(getString(R.string.classRepeatitionEveryFortnight_A));
		frequencies.add(getString(R.string.classRepeatitionEveryFortnight_B));

		return frequencies;
	}

}
