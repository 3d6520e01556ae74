/*
 * Edits one group in a dialog and writes it to the database in a single transaction. onCreate
 * reloads the stored group by id, or picks defaults for a new one, and copies its lessons into a
 * working list. The views, the pickers and the lesson rows then change only these fields and that
 * list; picker results come back through onActivityResult, sorted by request code. Nothing is
 * stored until save checks the title and dates, writes the group, adds an attendance tab to a new
 * group, matches the lesson rows and their events against the stored ones, and renames lesson
 * events after a title change. Both save and confirmDelete dismiss the dialog and then pass their
 * result straight to the target fragment's onActivityResult.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.adapter.GroupLessonsListAdapter;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.SwipeListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.MarkType;
import com.melsavik.model.Tab;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Creates a group or edits one: title, subtitle, classroom, course dates, colour, the weekly
 * lessons that become calendar events, a stored group's attendance mark type, student pictures
 * and the skills and standards tabs. The
 * result goes to the target fragment under its request code with the "Group" extra ("Group" null
 * after a deletion), "CreateMode", "refreshAll" and the "skillsEnabled",
 * "specificSkillsEnabled" and "standardsEnabled" flags of features that were just switched on.
 */
public class GroupDlgFragment extends CustomDialogFragment {

	// Request codes of the pickers opened here. 16, 17, 58 and 59 are also the codes the lesson
	// rows use for their own pickers, with the row in the "position" extra.
	private static final int REQUEST_START_DATE = 8;
	private static final int REQUEST_END_DATE = 9;
	private static final int REQUEST_COLOR = 15;
	private static final int REQUEST_LESSON_START_TIME = 16;
	private static final int REQUEST_LESSON_END_TIME = 17;
	private static final int REQUEST_LESSON_DAY = 58;
	private static final int REQUEST_LESSON_FREQUENCY = 59;
	/**
	 * Each code must differ from the others, because onActivityResult tells results apart by the
	 * code alone.
	 */
	private static final int REQUEST_ATTENDANCE_MARK_TYPE = 24;

	/**
	 * Kept so the anonymous click listeners, where this would mean the listener, can pass this
	 * fragment as the pickers' target.
	 */
	private GroupDlgFragment self = this;
	/**
	 * The application context, cast to AppCommons for the DAO session and the tablet flag, and
	 * used for the date format and keyboard hiding.
	 */
	private Context context;
	private DaoSession daoSession;
	private LoginAndLicenseManager loginManager;

	// Null when a new group is being created
	private Group group;
	/**
	 * Set once in onCreate. It keeps its value after save fills group, so the result can still
	 * report that the group was new.
	 */
	private boolean createMode;

	/**
	 * Six hex digits without the leading '#'; colorFromHex adds the '#' back when drawing.
	 */
	private String colorHex;
	// The mark type of the attendance columns added to the group
	private MarkType attendanceMarkType;
	/**
	 * Midnight of the chosen days. save refuses null dates and a start after the end.
	 */
	private Date startDate, endDate;
	// Lessons as edited; copies of the stored ones keep their ids
	private ArrayList<GroupLessons> lessons = new ArrayList<>();

	private FloatLabeledEditText editTitle, editSubtitle, editClassroom, editStartDate, editEndDate;
	private View viewColor;
	private CompoundButton switchPictures, switchSkills, switchSpecificSkills, switchStandards;
	private SwipeListView lvLessons;
	private TypefaceTextView txtNoLessons, txtAttendanceMarkType;
	private GroupLessonsListAdapter lessonsAdapter;
	/**
	 * The device's short date format. It is set in onCreateView before showDates first uses it.
	 */
	private DateFormat dateFormat;

	/**
	 * With no arguments the fragment opens in create mode.
	 */
	public static GroupDlgFragment newInstance() {
		return new GroupDlgFragment();
	}

	/**
	 * Only the group's id is used, because onCreate reloads the row. A group without an id also
	 * opens in create mode.
	 */
	public static GroupDlgFragment newInstance(Group group) {
		GroupDlgFragment fragment = new GroupDlgFragment();
		Bundle args = new Bundle();
		args.putSerializable("Group", group);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the default theme for STYLE_NORMAL.
		setStyle(DialogFragment.STYLE_NORMAL, 0);

		context = getActivity().getApplicationContext();
		daoSession = ((AppCommons) context).getDaoSession();
		loginManager = LoginAndLicenseManager.getInstance();

		// The argument is a detached copy, so the group is loaded again to work on the stored row.
		if (getArguments() != null && getArguments().containsKey("Group")) {
			Group argGroup = (Group) getArguments().getSerializable("Group");
			if (argGroup != null && argGroup.getId() != null) {
				// greenDAO's load returns null for an id with no row, which leaves create mode on.
				group = daoSession.getGroupDao().load(argGroup.getId());
			}
		}
		createMode = group == null;

		if (createMode) {
			// New groups run from today for a year and take the next colour of the palette.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			startDate = calendar.getTime();
			// Adding a year to the zeroed calendar keeps midnight, so the end is the same day one
			// year later.
			calendar.add(Calendar.YEAR, 1);
			endDate = calendar.getTime();
			int groups = Group.getGroupsCount(daoSession);
			// The colour index is the group count modulo the palette size: with a 10-colour
			// palette, 12 stored groups give index 2. substring(1) drops the '#'.
			colorHex = Constants.COLORS_STANDARD[groups % Constants.COLORS_STANDARD.length].substring(1);
			// The default attendance type. In create mode the picker row is hidden, so save stores
			// this value as it is.
			attendanceMarkType = MarkType.getAssistanceMarkType(daoSession);
		} else {
			startDate = group.getStartDate();
			endDate = group.getEndDate();
			colorHex = group.getColor();
			attendanceMarkType = group.getAttendanceMarkType();
			// Clears greenDAO's cached list so the lessons are read again from the database.
			group.resetGroupLessonsList();
			for (GroupLessons groupLessons : group.getGroupLessonsList()) {
				// The rows edit these copies, not the cached entities; saveLessons later matches
				// the copies to the stored rows by id.
				GroupLessons copy = new GroupLessons(groupLessons);
				copy.setGroup(group);
				lessons.add(copy);
			}
		}

		if (!Constants.DEVELOPMENT_MODE) {
			// Leaves a breadcrumb in crash reports outside development builds.
			FirebaseCrashlytics.getInstance().log("GroupDlgFragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be called before content is set, which happens after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Back, save or delete are the only ways out, so edits are not lost by a stray tap.
		getDialog().setCanceledOnTouchOutside(false);
		// A transparent window lets the inflated layout draw the whole dialog background.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View rootView = inflater.inflate(R.layout.dlgfragment_group_editor, container, false);
		dateFormat = android.text.format.DateFormat.getDateFormat(context);

		TypefaceTextView txtTitle = rootView.findViewById(R.id.txt_title);
		txtTitle.setText(createMode ? R.string.group_editor_new_title : R.string.group_editor_edit_title);

		editTitle = rootView.findViewById(R.id.edit_group_title);
		editSubtitle = rootView.findViewById(R.id.edit_group_subtitle);
		editClassroom = rootView.findViewById(R.id.edit_group_classroom);
		editStartDate = rootView.findViewById(R.id.edit_group_start_date);
		editEndDate = rootView.findViewById(R.id.edit_group_end_date);
		viewColor = rootView.findViewById(R.id.view_group_color);
		switchPictures = rootView.findViewById(R.id.switch_group_show_pictures);
		switchSkills = rootView.findViewById(R.id.switch_group_skills);
		switchSpecificSkills = rootView.findViewById(R.id.switch_group_specific_skills);
		switchStandards = rootView.findViewById(R.id.switch_group_standards);
		lvLessons = rootView.findViewById(R.id.lv_group_lessons);
		txtNoLessons = rootView.findViewById(R.id.txt_no_group_lessons);
		txtAttendanceMarkType = rootView.findViewById(R.id.txt_group_attendance_mark_type);

		editTitle.setHint(getString(R.string.group_editor_name));
		editSubtitle.setHint(getString(R.string.group_editor_subtitle));
		editClassroom.setHint(getString(R.string.group_classroom));
		editStartDate.setHint(getString(R.string.group_editor_start_date));
		editEndDate.setHint(getString(R.string.group_editor_end_date));

		// A new group starts with empty text fields.
		if (!createMode) {
			editTitle.setText(group.getTitle());
			editSubtitle.setText(group.getSubtitle());
			editClassroom.setText(group.getClassroom());
		}
		// All of these use the views looked up above, and showDates also needs dateFormat, so they
		// must run after those lines.
		showDates();
		initializeDatePickers();
		initializeColor();
		initializeSwitches();
		initializeLessons(rootView);
		initializeAttendanceMarkType(rootView);

		LinearLayout llBack = rootView.findViewById(R.id.ll_back);
		// Debounced so a double tap cannot run dismiss or save twice. Back discards every edit,
		// because nothing is stored before save.
		llBack.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View view) {
				DialogHelper.hideDialogKeyboard(context, getDialog());
				dismiss();
			}
		});

		TypefaceTextView txtSave = rootView.findViewById(R.id.tv_save);
		txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View view) {
				DialogHelper.hideDialogKeyboard(context, getDialog());
				// save returns early on a missing title or bad dates, and the dialog then stays
				// open.
				save();
			}
		});

		TypefaceTextView txtDelete = rootView.findViewById(R.id.tv_delete);
		// Only the owner of an existing group can delete it.
		if (createMode || group.isReadOnly() || !group.isOwner()) {
			txtDelete.setVisibility(View.GONE);
		} else {
			txtDelete.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
				@Override
				public void onDebouncedClick(View view) {
					confirmDelete();
				}
			});
		}

		// Runs last because it tints the hints of fields found above.
		updateColorViews();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sizes the window each time the dialog returns to the front.
		setDialogDimensions();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tablets keep the size set in onResume; phones depend on the orientation.
		if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
			setDialogDimensions();
		}
	}

	// region Values used by GroupLessonsDlgFragment and ColorPickerDlgFragment

	/**
	 * The course start as currently edited; the default start of a lesson.
	 */
	public Date getGroupEditorStartDate() {
		return startDate;
	}

	/**
	 * The course end as currently edited; the default end of a lesson.
	 */
	public Date getGroupEditorEndDate() {
		return endDate;
	}

	/**
	 * The classroom as currently edited; the default classroom of a lesson.
	 */
	public String getGroupEditorClassroom() {
		// editClassroom is null before onCreateView runs, and an empty field also gives null
		// rather than an empty string.
		String classroom = editClassroom != null ? editClassroom.getTextString() : null;
		return classroom != null && !classroom.isEmpty() ? classroom : null;
	}

	/**
	 * Takes the day, repeat, times, dates and classroom edited for the lesson at the position.
	 */
	public void updateGroupLesson(GroupLessons editedLesson, int position) {
		// A position that no longer exists, for example after a swipe removed the row, is ignored.
		if (position < 0 || position >= lessons.size()) {
			return;
		}
		GroupLessons lesson = lessons.get(position);
		// Fields are copied onto the listed lesson instead of replacing it, so it keeps its id and
		// group and saveLessons still matches it to its stored row.
		lesson.setDay(editedLesson.getDay());
		lesson.setRepeat(editedLesson.getRepeat());
		lesson.setStartTime(editedLesson.getStartTime());
		lesson.setEndTime(editedLesson.getEndTime());
		lesson.setStartDate(editedLesson.getStartDate());
		lesson.setEndDate(editedLesson.getEndDate());
		lesson.setClassroom(editedLesson.getClassroom());
		// Only redraws the rows; nothing is stored until save.
		lessonsAdapter.notifyDataSetChanged();
	}

	/**
	 * A colour picked from the full spectrum instead of the palette.
	 */
	public void setCustomColor(Integer color) {
		if (color == null) {
			return;
		}
		// The alpha is dropped: 0xFF3366CC is stored as "3366CC".
		colorHex = String.format("%06X", (0xFFFFFF & color));
		updateColorViews();
	}

	// endregion

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers and results without extras change nothing.
		if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
			return;
		}
		Bundle extras = data.getExtras();
		// -1 when absent, which fails every lesson bounds check below.
		int position = extras.containsKey("position") ? extras.getInt("position") : -1;

		switch (requestCode) {
			case REQUEST_START_DATE:
				if (extras.containsKey("Date") && extras.get("Date") != null) {
					startDate = Helper.getZeroTimeDate((Date) extras.get("Date"));
					showDates();
				}
				break;
			case REQUEST_END_DATE:
				// An end before the start is not refused here; save refuses it.
				if (extras.containsKey("Date") && extras.get("Date") != null) {
					endDate = Helper.getZeroTimeDate((Date) extras.get("Date"));
					showDates();
				}
				break;
			case REQUEST_ATTENDANCE_MARK_TYPE:
				if (extras.get("MarkType") != null) {
					attendanceMarkType = (MarkType) extras.get("MarkType");
					// Shown at once, but stored on the group only by save.
					txtAttendanceMarkType.setText(attendanceMarkType.getName());
				}
				break;
			case REQUEST_COLOR:
				if (extras.containsKey("ColorIndex") && extras.get("ColorIndex") != null) {
					// An index into the same palette that was passed to the picker: 3 selects
					// COLORS_STANDARD[3], and substring drops the '#'.
					int colorIndex = (Integer) extras.get("ColorIndex");
					colorHex = Constants.COLORS_STANDARD[colorIndex].substring(1);
					updateColorViews();
				}
				break;
			case REQUEST_LESSON_DAY:
				if (position >= 0 && position < lessons.size() && extras.containsKey("itemPosition")) {
					// The chosen row of the picker list is kept as the lesson's value. Days run 0
					// to 6, as addLesson wraps them.
					lessons.get(position).setDay((Integer) extras.get("itemPosition"));
					lessonsAdapter.notifyDataSetChanged();
				}
				break;
			case REQUEST_LESSON_FREQUENCY:
				if (position >= 0 && position < lessons.size() && extras.containsKey("itemPosition")) {
					lessons.get(position).setRepeat((Integer) extras.get("itemPosition"));
					lessonsAdapter.notifyDataSetChanged();
				}
				break;
			case REQUEST_LESSON_START_TIME:
				if (position >= 0 && position < lessons.size() && extras.containsKey("Date")) {
					// As in the lesson editor, a new start moves the end one hour later, or to 23:59.
					Calendar calendar = Calendar.getInstance();
					// Picking 14:30 gives an end of 15:30. Picking 23:20 gives 23:59, because
					// adding an hour would cross midnight.
					calendar.setTime((Date) extras.get("Date"));
					calendar.set(Calendar.SECOND, 0);
					GroupLessons lesson = lessons.get(position);
					lesson.setStartTime(calendar.getTime());
					if (calendar.get(Calendar.HOUR_OF_DAY) == 23) {
						calendar.set(Calendar.MINUTE, 59);
					} else {
						calendar.add(Calendar.HOUR, 1);
					}
					lesson.setEndTime(calendar.getTime());
					lessonsAdapter.notifyDataSetChanged();
				}
				break;
			case REQUEST_LESSON_END_TIME:
				if (position >= 0 && position < lessons.size() && extras.containsKey("Date")) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime((Date) extras.get("Date"));
					// The new end is not checked against the lesson's start.
					calendar.set(Calendar.SECOND, 0);
					lessons.get(position).setEndTime(calendar.getTime());
					lessonsAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
		}
	}

	// region Views

	private void showDates() {
		// A null date shows empty text, and save then refuses it.
		editStartDate.setText(startDate != null ? dateFormat.format(startDate) : "");
		editEndDate.setText(endDate != null ? dateFormat.format(endDate) : "");
	}

	private void initializeDatePickers() {
		// Not focusable, so a tap opens the picker instead of the keyboard.
		editStartDate.getEditText().setFocusable(false);
		editStartDate.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View view) {
				// The picker opens on the current value, or on today when none is set.
				DialogFragment datePicker = DatePickerDlgFragment.newInstance(startDate != null ? startDate : new Date());
				// With this target, the picker reports to onActivityResult here under this code.
				datePicker.setTargetFragment(self, REQUEST_START_DATE);
				datePicker.show(getFragmentManager(), "datePicker");
			}
		});

		editEndDate.getEditText().setFocusable(false);
		editEndDate.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View view) {
				DialogFragment datePicker = DatePickerDlgFragment.newInstance(endDate != null ? endDate : new Date());
				datePicker.setTargetFragment(self, REQUEST_END_DATE);
				datePicker.show(getFragmentManager(), "datePicker");
			}
		});
	}

	private void initializeColor() {
		viewColor.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View view) {
				// Palette picks come back as "ColorIndex"; custom colours through setCustomColor.
				DialogFragment colorPicker = ColorPickerDlgFragment.newInstance(Constants.COLORS_STANDARD);
				colorPicker.setTargetFragment(self, REQUEST_COLOR);
				colorPicker.setShowsDialog(true);
				colorPicker.show(getFragmentManager(), "colorPickerDlgFragment");
			}
		});
	}

	/**
	 * Skills need a logged-in user with a plus plan or the Starter plan; standards need a plus plan
	 * and are not part of Starter.
	 */
	private void initializeSwitches() {
		boolean logged = loginManager.userIsLogged();
		boolean starter = loginManager.userIsStarter();
		boolean plus = loginManager.hasPlusAccess();

		// A new group shows pictures by default. A stored group shows them only when the flag is
		// TRUE, so null counts as off.
		switchPictures.setChecked(createMode || Boolean.TRUE.equals(group.getShowStudentsPicture()));

		// A logged-in Starter user sees the skills switches but not standards. A user with plus
		// but not Starter sees all three. A logged-out user sees none.
		boolean skillsAllowed = logged && (plus || starter);
		switchSkills.setVisibility(skillsAllowed ? View.VISIBLE : View.GONE);
		switchSpecificSkills.setVisibility(skillsAllowed ? View.VISIBLE : View.GONE);
		// Hidden switches still hold the stored values, but save reads them only when they are
		// visible, so a user without access cannot change those flags.
		switchSkills.setChecked(!createMode && Boolean.TRUE.equals(group.getSkillsEnabled()));
		switchSpecificSkills.setChecked(!createMode && Boolean.TRUE.equals(group.getSpecificSkillsEnabled()));

		boolean standardsAllowed = logged && plus && !starter;
		switchStandards.setVisibility(standardsAllowed ? View.VISIBLE : View.GONE);
		switchStandards.setChecked(!createMode && Boolean.TRUE.equals(group.getStandardsEnabled()));
	}

	/**
	 * A stored group's attendance mark type is picked from the attendance types listed for it.
	 */
	private void initializeAttendanceMarkType(View rootView) {
		View llAttendanceMarkType = rootView.findViewById(R.id.ll_group_attendance_mark_type);
		// Hidden in create mode, because the picker below is given group, which is still null
		// then.
		llAttendanceMarkType.setVisibility(createMode ? View.GONE : View.VISIBLE);
		txtAttendanceMarkType.setText(attendanceMarkType != null ? attendanceMarkType.getName() : "");
		llAttendanceMarkType.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View view) {
				DialogFragment picker = AttendanceMarkTypePickerDlgFragment.newInstance(group);
				picker.setTargetFragment(self, REQUEST_ATTENDANCE_MARK_TYPE);
				picker.show(getFragmentManager(), "attendanceMarkTypePickerDlgFragment");
			}
		});
	}

	private void initializeLessons(View rootView) {
		// A read-only stored group passes editable false to the adapter and hides the add button.
		boolean editable = createMode || !group.isReadOnly();
		lessonsAdapter = new GroupLessonsListAdapter(getActivity(), lessons, R.layout.list_item_group_lesson,
				editable, new GroupLessonsListAdapter.ISwipeActions() {
			@Override
			public void onDeletedItem(int position) {
				// Positions outside the list are skipped, so a stale swipe cannot remove the wrong
				// row.
				if (position >= 0 && position < lessons.size()) {
					lessons.remove(position);
					lessonsAdapter.notifyDataSetChanged();
					updateNoLessonsView();
				}
			}
		});
		// The rows are given this fragment, which their pickers report back to.
		lessonsAdapter.setDialogFragment(this);
		lvLessons.setAdapter(lessonsAdapter);
		updateNoLessonsView();

		TypefaceTextView txtAddLesson = rootView.findViewById(R.id.btn_add_group_lesson);
		txtAddLesson.setVisibility(editable ? View.VISIBLE : View.GONE);
		txtAddLesson.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View view) {
				addLesson();
			}
		});
	}

	/**
	 * A new lesson is weekly, on the day after the last lesson's, from 9:00 to 10:00.
	 */
	private void addLesson() {
		GroupLessons lesson = new GroupLessons();
		int day = 0;
		// After a lesson on day 6, the next one gets (6 + 1) % 7 = 0. With no lessons, or a last
		// lesson without a day, it gets day 0.
		if (lessons.size() > 0 && lessons.get(lessons.size() - 1).getDay() != null) {
			day = (lessons.get(lessons.size() - 1).getDay() + 1) % 7;
		}
		lesson.setDay(day);
		lesson.setRepeat(GroupLessons.REPEAT_EVERY_WEEK);
		Calendar calendar = Calendar.getInstance();
		// The times carry today's date, taken from the calendar.
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		lesson.setStartTime(calendar.getTime());
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		lesson.setEndTime(calendar.getTime());
		// A lesson added in create mode gets its group in saveLessons, once the group has an id.
		if (!createMode) {
			lesson.setGroup(group);
		}
		// It stays without an id, so saveLessons inserts it.
		lessons.add(lesson);
		lessonsAdapter.notifyDataSetChanged();
		updateNoLessonsView();
	}

	private void updateNoLessonsView() {
		txtNoLessons.setVisibility(lessons.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void updateColorViews() {
		int color = colorFromHex(colorHex);
		viewColor.setBackgroundColor(color);
		editTitle.setHintTextColor(color);
		editSubtitle.setHintTextColor(color);
		editClassroom.setHintTextColor(color);
		editStartDate.setHintTextColor(color);
		editEndDate.setHintTextColor(color);
	}

	/**
	 * A colour that does not parse, including null, which becomes "#null", falls back to palette
	 * entry 5.
	 */
	private static int colorFromHex(String hex) {
		try {
			return Color.parseColor("#" + hex);
		} catch (Exception e) {
			return Color.parseColor(Constants.COLORS_STANDARD[5]);
		}
	}

	// endregion

	// region Save and delete

	private void save() {
		// Only the title is required; the other text fields may be empty.
		String title = editTitle.getTextString().trim();
		if (title.isEmpty()) {
			new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.group_editor_name_required));
			return;
		}
		// Equal days pass; only a start after the end is refused.
		if (startDate == null || endDate == null || startDate.after(endDate)) {
			new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.group_wrongDates_message));
			return;
		}

		// Old values are read before the group is changed. They feed the result flags and the date
		// and title checks after storing.
		Boolean oldSkills = createMode ? null : group.getSkillsEnabled();
		Boolean oldSpecificSkills = createMode ? null : group.getSpecificSkillsEnabled();
		Boolean oldStandards = createMode ? null : group.getStandardsEnabled();
		Boolean oldPictures = createMode ? null : group.getShowStudentsPicture();
		Date oldStartDate = createMode ? null : group.getStartDate();
		Date oldEndDate = createMode ? null : group.getEndDate();
		String oldTitle = createMode ? null : group.getTitle();

		// The group, its tab, the lessons and their events are written in one transaction, so a
		// failure part way leaves the database as it was.
		SQLiteDatabase db = daoSession.getDatabase();
		db.beginTransaction();
		try {
			if (createMode) {
				group = new Group();
				group.setHighlight(false);
				// A new group goes after the existing ones: with 4 groups it gets position 4.
				group.setPosition(Group.getGroupsCount(daoSession));
				group.setLastOpened(new Date());
				group.setStatus(Group.STATUS_ENABLED);
				group.setIsSample(false);
				group.setRowWidth((double) Group.ROW_WIDTH_MIN);
				group.setRowHeight((double) Group.ROW_HEIGHT_DEFAULT);
			}
			group.setAttendanceMarkType(attendanceMarkType);
			group.setTitle(title);
			// Blank text is stored as null, and other text is trimmed.
			group.setSubtitle(emptyToNull(editSubtitle.getTextString()));
			group.setClassroom(emptyToNull(editClassroom.getTextString()));
			group.setColor(colorHex);
			group.setStartDate(startDate);
			group.setEndDate(endDate);
			group.setShowStudentsPicture(switchPictures.isChecked());
			if (switchSkills.getVisibility() == View.VISIBLE) {
				group.setSkillsEnabled(switchSkills.isChecked());
				group.setSpecificSkillsEnabled(switchSpecificSkills.isChecked());
			}
			if (switchStandards.getVisibility() == View.VISIBLE) {
				group.setStandardsEnabled(switchStandards.isChecked());
			}

			if (createMode) {
				// The insert gives the group its id, which the attendance tab and the lessons
				// below need.
				daoSession.getGroupDao().insert(group);
				insertAttendanceTab();
			} else {
				group.update();
			}

			// A start moved to the next day sets this flag. A change only to the time of day does
			// not, because sameDay compares whole days.
			boolean datesChanged = !createMode && (!sameDay(oldStartDate, startDate) || !sameDay(oldEndDate, endDate));
			saveLessons(datesChanged);
			// Runs after saveLessons, so events made again there are renamed too.
			if (!createMode && !title.equals(oldTitle)) {
				renameLessonEvents();
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			if (!Constants.DEVELOPMENT_MODE) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			return;
		} finally {
			db.endTransaction();
		}

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Clears the cached tab list so the receiver reads the tabs again, including a new
		// attendance tab.
		group.resetTabList();
		bundle.putSerializable("Group", group);
		bundle.putBoolean("CreateMode", createMode);
		// Only features switched on now ask to be configured.
		bundle.putBoolean("skillsEnabled", Boolean.TRUE.equals(group.getSkillsEnabled()) && !Boolean.TRUE.equals(oldSkills));
		bundle.putBoolean("specificSkillsEnabled", Boolean.TRUE.equals(group.getSpecificSkillsEnabled())
				&& !Boolean.TRUE.equals(oldSpecificSkills));
		bundle.putBoolean("standardsEnabled", Boolean.TRUE.equals(group.getStandardsEnabled()) && !Boolean.TRUE.equals(oldStandards));
		// The grid is rebuilt when the rows show or drop pictures.
		bundle.putBoolean("refreshAll", !createMode && !Boolean.valueOf(switchPictures.isChecked()).equals(oldPictures));
		intent.putExtras(bundle);

		// Dismissed first; the target's onActivityResult is then called directly, not through the
		// fragment manager.
		dismiss();
		if (getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		}
	}

	/**
	 * Every group starts with its attendance tab, right after the default tabs.
	 */
	private void insertAttendanceTab() {
		Tab tab = new Tab();
		tab.setGroup(group);
		tab.setHeaderHeight(Tab.HEADER_HEIGHT_MIN);
		tab.setHidden(false);
		tab.setIsAssistance(true);
		tab.setIsQuick(false);
		tab.setVerticalColumnTitles(false);
		tab.setPosition(Group.GROUP_ASSISTANCE_TAB_POSITION);
		// Title and subtitle are set from the same string.
		tab.setTitle(getString(R.string.tab_assistanceTabSubtitle));
		tab.setSubtitle(getString(R.string.tab_assistanceTabSubtitle));
		daoSession.getTabDao().insert(tab);
	}

	/**
	 * Removed lessons are deleted with their events. New lessons are inserted and get their
	 * events. Changed lessons, and every lesson when the course dates change, get their events
	 * made again.
	 */
	private void saveLessons(boolean datesChanged) {
		List<GroupLessons> storedLessons = new ArrayList<>();
		if (!createMode) {
			// Reset so the comparison sees the rows in the database, not the list cached in
			// onCreate.
			group.resetGroupLessonsList();
			storedLessons.addAll(group.getGroupLessonsList());
		}

		for (GroupLessons stored : storedLessons) {
			boolean kept = false;
			for (GroupLessons lesson : lessons) {
				// Stored rows always have an id. New lessons have a null id, so they never match
				// one.
				if (stored.getId().equals(lesson.getId())) {
					kept = true;
					break;
				}
			}
			if (!kept) {
				// A stored lesson that is no longer in the list was removed in the dialog.
				stored.delete();
			}
		}

		// Positions follow the list order. Removing the first of three lessons moves the others
		// from 1 and 2 to 0 and 1, which counts as a change and remakes their events.
		int position = 0;
		for (GroupLessons lesson : lessons) {
			if (lesson.getId() == null) {
				lesson.setGroup(group);
				lesson.setPosition(position);
				daoSession.getGroupLessonsDao().insert(lesson);
				// Events are made after the insert, once the lesson has an id.
				lesson.createEvents();
			} else {
				GroupLessons stored = daoSession.getGroupLessonsDao().load(lesson.getId());
				// A stored row without a position compares as -1, which no list index equals, so
				// that row always counts as changed.
				boolean changed = !stored.equals(lesson) || position != (stored.getPosition() != null ? stored.getPosition() : -1);
				if (changed || datesChanged) {
					// The stored entity takes the copy's values and is updated itself; the copy is
					// never written.
					stored.setDay(lesson.getDay());
					stored.setRepeat(lesson.getRepeat());
					stored.setStartTime(lesson.getStartTime());
					stored.setEndTime(lesson.getEndTime());
					stored.setStartDate(lesson.getStartDate());
					stored.setEndDate(lesson.getEndDate());
					stored.setClassroom(lesson.getClassroom());
					stored.setPosition(position);
					stored.update();
					// Events linked to a planning are only detached from the lesson; notes of
					// removed events stay in the group.
					stored.deleteEvents(new Date(0), new Date(Long.MAX_VALUE), true, true);
					stored.setGroup(group);
					stored.createEvents();
				}
			}
			position++;
		}
		// Clears the cached list so later reads see the saved lessons.
		group.resetGroupLessonsList();
	}

	/**
	 * Lesson events carry the group's title.
	 */
	private void renameLessonEvents() {
		// Reset so events made during saveLessons are included.
		group.resetEventList();
		for (Event event : group.getEventList()) {
			// Only events made from lessons are renamed; other events of the group keep their
			// titles.
			if (event.getGroupLessonsId() != null) {
				event.setTitle(group.getTitle());
				event.update();
			}
		}
	}

	private void confirmDelete() {
		DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button deletes; any other button just closes the confirmation.
				if (which != DialogInterface.BUTTON_POSITIVE) {
					return;
				}
				SQLiteDatabase db = daoSession.getDatabase();
				db.beginTransaction();
				try {
					// The deletion runs in a transaction. A failure is not caught here; it ends
					// the transaction without success and is thrown on.
					group.delete();
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}

				// A null group tells the caller that the group is gone.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("Group", null);
				bundle.putBoolean("CreateMode", false);
				intent.putExtras(bundle);
				dismiss();
				if (getTargetFragment() != null) {
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
				}
			}
		};
		new CustomAlertDialog(this, onConfirm).showConfirmDialog(getString(R.string.alert),
				getString(R.string.group_editor_delete_message, group.getTitle()));
	}

	private static String emptyToNull(String text) {
		// "  " gives null, and " A1 " gives "A1".
		return text == null || text.trim().isEmpty() ? null : text.trim();
	}

	private static boolean sameDay(Date a, Date b) {
		if (a == null || b == null) {
			// Two nulls count as the same day; a single null counts as a different day.
			return a == b;
		}
		// Times of day are dropped first, so 08:00 and 17:00 on one day compare equal.
		return Helper.getZeroTimeDate(a).compareTo(Helper.getZeroTimeDate(b)) == 0;
	}

	// endregion
}
