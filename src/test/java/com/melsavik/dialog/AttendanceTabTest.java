/*
 * Robolectric tests that open a sample group's attendance tab and check what the data layer holds
 * afterwards. openGroup signs in and seeds a sample group with a sample rubric. It can also give
 * the first student a base id. It then starts the main activity and waits for the group grid.
 * Every test begins with it, and the helpers read the main, details and group fields it sets. Each
 * click on the floating add button's attendance option, a grid listener or a dialog button is
 * followed by an idle wait, so queued work and fragment transactions finish before the DAO session
 * is read back.
 */
package com.melsavik.dialog;

import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.controllers.GroupTabGridViewController;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.Rubric;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.testing.GroupStudentSupport;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The attendance tab of a group: a dated column added for today, the date filter, a student's
 * attendance summary, the attendance mark type picker, and the web attendance of school groups.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTabTest {

	/**
	 * Set by openGroup; every helper below assumes it has already run.
	 */
	private MainActivity main;
	private GroupDetailsFragment details;
	private Group group;

	/**
	 * A non-null baseId is written to the first student group before the activity starts.
	 * attendanceOfASchoolGroupOpensItsWebPage passes 42 so that the attendance option loads a web
	 * page instead of the grid.
	 */
	private void openGroup(Long baseId) throws InterruptedException {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		if (baseId != null) {
			StudentGroup first = group.getStudentGroupList().get(0);
			first.setStudentGroupBaseId(baseId);
			// update() stores the base id so the activity started next reads it from the database.
			first.update();
		}
		main = TestSupport.start(MainActivity.class);
		main.displayView(30);
		TestSupport.idle(1000);
		// The cast assumes displayView(30) left a GroupDetailsFragment in frame_container; any
		// other fragment there throws ClassCastException here.
		details = (GroupDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		GroupStudentSupport.waitForGrid(details);
	}

	private static DaoSession db() {
		return TestSupport.app().getDaoSession();
	}

	/**
	 * The unchecked cast is resolved at the caller's assignment: a missing tag gives null, and a
	 * fragment of another type fails with ClassCastException there.
	 */
	private <T> T shown(String tag) {
		@SuppressWarnings("unchecked")
		T found = (T) main.getSupportFragmentManager().findFragmentByTag(tag);
		return found;
	}

	private Tab attendanceTab() {
		Tab tab = group.getAssistanceTab();
		// Resetting drops the cached column list, so the next getColumnConfigList call reloads it
		// and sees columns the grid added after the tab was first read.
		tab.resetColumnConfigList();
		return tab;
	}

	/** The attendance option of the group's floating add button. */
	private View attendanceOption() {
		// Options are matched by their description text against the group_Attendance string. If no
		// option matches, the helper fails with an AssertionError rather than returning null.
		List<View> options = new ArrayList<>();
		collect(details.getView(), com.melsavik.custom.FloatingAddButtonOptionView.class, options);
		for (View option : options) {
			if (main.getString(R.string.group_Attendance).equals(
					((android.widget.TextView) option.findViewById(R.id.txt_description)).getText().toString())) {
				return option;
			}
		}
		throw new AssertionError("no attendance option");
	}

	/**
	 * Walks the tree depth first and includes the starting view itself, so matches come out in
	 * pre-order.
	 */
	private static void collect(View view, Class<?> type, List<View> into) {
		if (type.isInstance(view)) {
			into.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, into);
			}
		}
	}

	/** Opens the attendance tab and waits for its grid to load its students and columns. */
	private GroupTabGridViewController openAttendanceTab() throws InterruptedException {
		attendanceOption().performClick();
		TestSupport.idle(1500);
		GroupStudentSupport.waitForGrid(details);
		// Returns the first GroupTabGridViewController in pre-order, or null if the tab did not
		// load one.
		return find(details.getView(), GroupTabGridViewController.class);
	}

	/**
	 * Stops at the first pre-order match; a deeper match in an earlier child wins over a shallower
	 * one in a later child.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private List<ColumnConfig> attendanceColumns() {
		List<ColumnConfig> columns = new ArrayList<>();
		// attendanceTab() reloads the list on each call, so the result reflects columns stored
		// since the last call.
		for (ColumnConfig column : attendanceTab().getColumnConfigList()) {
			if (column.isAttendanceType()) {
				columns.add(column);
			}
		}
		return columns;
	}

	@Test
	public void attendanceColumnAddedForTodayWithAValuePerStudent() throws Exception {
		openGroup(null);
		GroupTabGridViewController grid = openAttendanceTab();
		int before = attendanceColumns().size();
		// The listener is called directly, with the grid itself as the clicked view.
		grid.addColumnListener.onClick(grid);
		TestSupport.idle(1000);

		List<ColumnConfig> columns = attendanceColumns();
		assertEquals(before + 1, columns.size());
		// The newly added column is expected to be last in the reloaded list.
		ColumnConfig added = columns.get(columns.size() - 1);
		// Formatting both dates as yyyy-MM-dd compares only the calendar day and ignores the time
		// of day.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		assertEquals(day.format(new Date()), day.format(added.getAssistanceDate()));
		// Reset so the values are reloaded; the count must equal the number of student groups, one
		// value per student.
		added.resetColumnValueList();
		assertEquals(group.getStudentGroupList().size(), added.getColumnValueList().size());
	}

	/** Marks the student in every attendance column with the options' icons, cycling through them. */
	private List<MarkTypeValue> markEveryColumn(StudentGroup student) {
		List<MarkTypeValue> options = group.getAttendanceMarkType().getSortedMarkTypeValues();
		int i = 0;
		for (ColumnConfig column : attendanceColumns()) {
			ColumnValue value = column.getColumnValueByStudentGroup(student);
			value.setIconNameValue(options.get(i % 2).getIconImage());
			value.update();
			i++;
		}
		return options;
	}

	/** The summary rows as the dialog shows them: {count, percent}. */
	private List<String[]> summaryOf(GroupTabGridViewController grid, StudentGroup student) throws InterruptedException {
		// The summary listener receives a fresh View whose tag is the student being summarised.
		View cell = new View(main);
		cell.setTag(student);
		TestSupport.idle(1100);
		grid.columnCellAttendanceSummaryOnClickListener.onClick(cell);
		TestSupport.idle(500);
		AttendanceSummaryDlgFragment summary = shown("AttendanceSummaryDlgFragment");
		ListView rows = summary.getView().findViewById(R.id.lv_attendance);
		// Waits up to ten seconds for the dialog's adapter to fill, since the rows load after the
		// dialog shows.
		TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0, 10000);
		List<String[]> items = new ArrayList<>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Each row is built by the adapter with no recycled view, so its texts can be read
			// without laying out the list.
			View row = rows.getAdapter().getView(i, null, rows);
			items.add(new String[]{
					((android.widget.TextView) row.findViewById(R.id.txt_value)).getText().toString(),
					((android.widget.TextView) row.findViewById(R.id.txt_percent)).getText().toString()});
		}
		// Dismissing lets a later call find a new dialog under the same tag.
		summary.dismiss();
		TestSupport.idle(300);
		return items;
	}

	@Test
	public void attendanceSummaryCountsEachOptionWithinTheFilterDates() throws Exception {
		openGroup(null);
		GroupTabGridViewController grid = openAttendanceTab();
		grid.addColumnListener.onClick(grid);
		TestSupport.idle(1000);
		StudentGroup student = group.getStudentGroupList().get(0);
		List<MarkTypeValue> options = markEveryColumn(student);
		// Counted after the extra column is added and marked, so it matches the number of cells
		// markEveryColumn filled.
		int columns = attendanceColumns().size();

		List<String[]> summary = summaryOf(grid, student);
		assertEquals(options.size(), summary.size());
		int counted = 0;
		for (String[] row : summary) {
			counted += Integer.parseInt(row[0]);
		}
		assertEquals(columns, counted);
		// Option 0 marks every even index, which is the ceiling of half the columns: 3 columns
		// give (3+1)/2 = 2, and 4 give 5/2 = 2.
		int first = (columns + 1) / 2;
		assertEquals(String.valueOf(first), summary.get(0)[0]);
		// The percent uses the pattern #.## with a percent sign appended: 2 of 3 gives 66.666… and
		// shows as 66.67%.
		assertEquals(new java.text.DecimalFormat("#.##").format(100.0 * first / columns) + "%", summary.get(0)[1]);

		// the filter dialog limits the summary to today's column
		grid.findViewById(R.id.layout_filter_attendance).performClick();
		TestSupport.idle(800);
		FilterAttendanceDlgFragment filter = shown("FilterAttendanceDlgFragment");
		// The dates are typed in the device's short date format, which the filter dialog has to
		// parse back.
		DateFormat format = android.text.format.DateFormat.getDateFormat(main);
		String today = format.format(new Date());
		((FloatLabeledEditText) filter.getView().findViewById(R.id.edit_startdate)).setText(today);
		((FloatLabeledEditText) filter.getView().findViewById(R.id.edit_enddate)).setText(today);
		TestSupport.idle(1100);
		filter.getView().findViewById(R.id.txt_ok).performClick();
		TestSupport.idle(1500);
		// the grid reloads the filtered columns
		GroupStudentSupport.waitForGrid(details);

		// Clearing the session cache makes the load read the tab row as stored, not a cached
		// object.
		db().clear();
		Tab stored = db().getTabDao().load(attendanceTab().getId());
		Calendar start = Calendar.getInstance();
		start.setTime(stored.getFilterStartDate());
		// The stored start is expected at hour 0 and the end at hour 23, so the filter spans the
		// whole of today.
		assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
		Calendar end = Calendar.getInstance();
		end.setTime(stored.getFilterEndDate());
		assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Counts every attendance column dated today, which includes at least the one added above.
		int todays = 0;
		for (ColumnConfig column : attendanceColumns()) {
			todays += day.format(column.getAssistanceDate()).equals(day.format(new Date())) ? 1 : 0;
		}
		assertEquals(todays, stored.getFilteredAttendanceColumnConfigList().size());

		int todayOnly = 0;
		// A second summary after filtering must count only today's columns.
		for (String[] row : summaryOf(grid, student)) {
			todayOnly += Integer.parseInt(row[0]);
		}
		assertEquals(todays, todayOnly);
	}

	/** A target that keeps the mark type the picker returns. */
	public static class PickerTarget extends Fragment {
		MarkType picked;

		@Override
		public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
			picked = (MarkType) data.getExtras().getSerializable("MarkType");
		}
	}

	@Test
	public void attendanceMarkTypePickerOffersOnlyAttendanceTypes() throws Exception {
		openGroup(null);
		PickerTarget target = new PickerTarget();
		// commitNow attaches the target at once, so the picker can name it as its target fragment
		// before showing.
		main.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
		AttendanceMarkTypePickerDlgFragment picker = AttendanceMarkTypePickerDlgFragment.newInstance(group);
		picker.setTargetFragment(target, 1);
		picker.show(main.getSupportFragmentManager(), "picker");
		TestSupport.idle(500);
		ListView types = (ListView) picker.getView().findViewById(R.id.lv_mark_types);
		TestSupport.waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() > 0, 10000);
		// Counts the mark types flagged as attendance and not hidden; the picker must list exactly
		// that many.
		long attendanceTypes = db().getMarkTypeDao().queryBuilder()
				.where(com.melsavik.model.MarkTypeDao.Properties.IsAttendance.eq(true),
						com.melsavik.model.MarkTypeDao.Properties.Hidden.eq(false)).count();
		assertEquals(attendanceTypes, types.getAdapter().getCount());

		// Clicking the first item should hand the chosen type back through the target's
		// onActivityResult.
		types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
		TestSupport.idle(500);
		assertNotNull(target.picked);
		assertTrue(target.picked.isAttendance());
	}

	@Test
	public void attendanceOfASchoolGroupOpensItsWebPage() throws Exception {
		openGroup(42L);
		attendanceOption().performClick();
		TestSupport.idle(1000);
		WebView web = find(details.getView(), WebView.class);
		String url = shadowOf(web).getLastLoadedUrl();
		// The app id is the Base64 of the account email and password joined by a colon.
		// Base64.DEFAULT adds line breaks, so they are stripped before the id is URL-encoded.
		String appId = Base64.encodeToString((TestSupport.EMAIL + ":secret-password").getBytes(), Base64.DEFAULT)
				.replace(System.getProperty("line.separator"), "");
		// The day path segment uses the default locale and today's date.
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
		assertTrue(url, url.endsWith("access/device?appid=" + android.net.Uri.encode(appId) + "&auth_type=0&r=/groups/" + group.getGuid() + "/attendance/" + day));

		// without a network the page is not opened and the user is told
		shadowOf((ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TestSupport.idle(1100);
		// The listener is called directly, because the web view now covers the grid's option.
		details.attendanceGroupBaseOnClickListener.onClick(details.getView());
		TestSupport.idle(500);
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.error_server)));
	}
}
