/*
 * Opens the drawer's time screens on a main screen started with a sample group and rubric, and
 * checks what each shows from stored events. Events are inserted through the DAO session before a
 * screen opens, and open waits for the background load to end. List and recycler contents are read
 * as text by building every row from the adapter. Some checks go through the real layout: tap
 * touches a view at its drawn centre, and assertInWindow requires the view to lie inside the
 * window. Date pickers are skipped by calling onActivityResult with a Date extra directly.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.custom.WeekViewEvent;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's time screens: Today, Calendar, Timetable, the web didactic planner and the
 * programmer.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarScreensTest {

	private AppCommons app;
	private Group group;
	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		app = TestSupport.app();
		// The sample group brings its own lesson events, which the timetable and programmer tests
		// read; Today and Calendar use events the tests insert.
		group = Group.createSampleGroup(app, Rubric.createSampleRubric(app));
		main = TestSupport.start(MainActivity.class);
	}

	/**
	 * Returns the date addDays days from now at hour:00:00.000 in the default time zone; for
	 * example, dayAt(1, 16) is tomorrow at 16:00.
	 */
	private static Date dayAt(int addDays, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, addDays);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * Stores a one-hour event, ending 3,600,000 ms after its start, with only a title and dates.
	 */
	private Event event(String title, Date start) {
		Event event = new Event();
		event.setTitle(title);
		event.setStartDate(start);
		event.setEndDate(new Date(start.getTime() + 3600_000L));
		app.getDaoSession().getEventDao().insert(event);
		return event;
	}

	/** Opens the drawer's screen and waits while it shows that it loads in the background. */
	private Fragment open(int position) throws InterruptedException {
		// The fixed idle lets the transaction run and the loading indicator appear before waiting
		// for it to go. The lookup returns whatever fragment now fills the frame container.
		main.displayView(position);
		TestSupport.idle(1000);
		TestSupport.waitFor(TestSupport::noProgressShowing, 10000);
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/**
	 * Builds every row with a null convertView and joins their texts, so rows not on screen count
	 * too; a missing adapter gives an empty string.
	 */
	private static String listTexts(ListView list) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder texts = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			texts.append(TestSupport.viewTexts(adapter.getView(i, null, list)));
		}
		return texts.toString();
	}

	@SuppressWarnings("unchecked")
	private static String recyclerTexts(RecyclerView list) {
		// Creates and binds a new holder for each position by its view type, so the text covers
		// all items rather than only the attached children.
		RecyclerView.Adapter adapter = list.getAdapter();
		StringBuilder texts = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			texts.append(TestSupport.viewTexts(holder.itemView));
		}
		return texts.toString();
	}

	@Test
	public void todayShowsTheChosenDaysEvents() throws Exception {
		event("Staff meeting", dayAt(0, 10));
		event("Exam board", dayAt(1, 16));
		TodayListFragment today = (TodayListFragment) open(0);
		TestSupport.waitFor(() -> listTexts(today.getListView()).contains("Staff meeting"), 10000);

		String shown = listTexts(today.getListView());
		assertTrue(shown, shown.contains("Staff meeting"));
		// The 10:00 event is grouped under the morning heading.
		assertTrue(shown.contains(app.getString(R.string.today_morning)));
		assertFalse(shown.contains("Exam board"));
		// The event is one row, its colour bar as high as the row
		TestSupport.waitFor(() -> today.getListView().findViewById(R.id.view_groupcolor) != null, 10000);
		View bar = today.getListView().findViewById(R.id.view_groupcolor);
		assertTrue(bar.getHeight() > 0);
		// Equal heights mean the bar stretches to its parent row's full height.
		assertEquals(((View) bar.getParent()).getHeight(), bar.getHeight());

		// Tomorrow's 16:00 event appears under the afternoon heading, and today's event leaves the
		// list.
		today.getView().findViewById(R.id.layout_tomorrow).performClick();
		TestSupport.waitFor(() -> listTexts(today.getListView()).contains("Exam board"), 10000);
		shown = listTexts(today.getListView());
		assertTrue(shown, shown.contains("Exam board"));
		assertTrue(shown.contains(app.getString(R.string.today_afternoon)));
		assertFalse(shown.contains("Staff meeting"));

		// A day without events wishes a good day instead
		app.getDaoSession().getEventDao().deleteAll();
		// Yesterday, with every event deleted, shows the empty layout and its yesterday wording.
		today.getView().findViewById(R.id.layout_yesterday).performClick();
		TestSupport.waitFor(() -> today.getView().findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.VISIBLE, today.getView().findViewById(R.id.layout_empty).getVisibility());
		assertTrue(TestSupport.viewTexts(today.getView()).contains(app.getString(R.string.today_enjoyYourDay_yesterday)));
	}

	@Test
	public void calendarGoesToTheSearchedWeekAndShowsItsEvents() throws Exception {
		Calendar exam = Calendar.getInstance();
		// clear zeroes every field first, so seconds and milliseconds are zero and the start falls
		// exactly on the hour set.
		exam.clear();
		exam.set(2030, Calendar.JANUARY, 9, 10, 0);
		event("Exam board", exam.getTime());
		CalendarFragment calendar = (CalendarFragment) open(15);
		RecyclerView week = calendar.getView().findViewById(R.id.lv_calendar_planner);
		// Before the search, the opening week does not show the event.
		assertFalse(recyclerTexts(week).contains("Exam board"));
		// The tabs are tapped where they are drawn
		tap(calendar.getView().findViewById(R.id.layout_month));
		assertTrue(calendar.getView().findViewById(R.id.calendar_month_view_controller).isShown());
		tap(calendar.getView().findViewById(R.id.layout_planner));
		TestSupport.waitFor(TestSupport::noProgressShowing, 10000);
		assertTrue(week.isShown());

		Intent picked = new Intent();
		picked.putExtra("Date", exam.getTime());
		// Delivers the picker's result directly, with the searched date as the Date extra.
		calendar.onActivityResult(38, Activity.RESULT_OK, picked);
		TestSupport.waitFor(() -> recyclerTexts(week).contains("Exam board"), 10000);

		String shown = recyclerTexts(week);
		assertTrue(shown, shown.contains("Exam board"));
		// The header then names the event's month and year in capitals.
		assertTrue(TestSupport.viewTexts(calendar.getView()).contains("JANUARY 2030"));
		// The rows of the week are laid out: its days after Monday, and the event where it is drawn
		TestSupport.idle(100);
		int days = 0;
		View examRow = null;
		for (int i = 0; i < week.getChildCount(); i++) {
			View row = week.getChildAt(i);
			// Counts the day headers that have a non-zero height, and keeps the last row whose
			// text holds the event.
			days += row.getId() == R.id.list_header_title && row.getHeight() > 0 ? 1 : 0;
			examRow = TestSupport.viewTexts(row).contains("Exam board") ? row : examRow;
		}
		assertTrue("days laid out: " + days, days >= 5);
		assertNotNull(examRow);
		// Asks the scrolling parents to bring the row fully on screen before checking that it lies
		// inside the window.
		examRow.requestRectangleOnScreen(new Rect(0, 0, examRow.getWidth(), examRow.getHeight()), true);
		assertInWindow(examRow);

		tap(calendar.getView().findViewById(R.id.rl_fab));
		// The floating add button opens the add-event dialog, found by its tag.
		assertNotNull(calendar.getFragmentManager().findFragmentByTag("addEventDlgFragment"));
	}

	/** Checks that the view is drawn inside the window, then taps its centre there. */
	private static void tap(View view) {
		int[] at = assertInWindow(view);
		View root = view.getRootView();
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		// Dispatching a down and then an up event, 10 ms apart, through the root lets the
		// hierarchy pick the touched view. A covered or misplaced target therefore fails where
		// performClick would not.
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		TestSupport.idle(500);
	}

	/**
	 * Fails unless the view is shown, has a non-zero size and lies fully within the root view's
	 * bounds; returns its on-screen position for tap.
	 */
	private static int[] assertInWindow(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		View root = view.getRootView();
		// Describes the view and its bounds for the failure messages.
		String bounds = view + " at " + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight();
		assertTrue(bounds, view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
		assertTrue(bounds, at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight());
		return at;
	}

	@Test
	public void timetableLaysOutTheGroupsLessonsOfTheMonth() throws Exception {
		TimetableFragment timetable = (TimetableFragment) open(14);
		CalendarWeekPager week = null;
		// Keeps the last CalendarWeekPager among the timetable's child fragments.
		for (Fragment child : timetable.getChildFragmentManager().getFragments()) {
			if (child instanceof CalendarWeekPager) {
				week = (CalendarWeekPager) child;
			}
		}
		assertNotNull(week);
		Event lesson = group.getEventList().get(0);
		Calendar month = Calendar.getInstance();
		month.setTime(lesson.getStartDate());

		// onMonthChange takes a one-based month while Calendar.MONTH counts from zero, hence the
		// +1: a lesson in March has month index 2 and asks for 3.
		List<WeekViewEvent> shown = week.onMonthChange(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1);
		WeekViewEvent found = null;
		for (WeekViewEvent item : shown) {
			// Matches the lesson by id; that entry must carry the group's title and classroom and
			// the lesson's start.
			if (lesson.getId().equals(item.getId())) {
				found = item;
			}
		}
		assertNotNull(found);
		assertEquals(group.getTitle(), found.getName());
		assertEquals(group.getClassroom(), found.getClassroom());
		assertEquals(lesson.getStartDate(), found.getStartTime().getTime());
	}

	@Test
	public void didacticPlannerOpensTheWebPlannerForTheUser() throws Exception {
		PlanningFragment planner = (PlanningFragment) open(2);
		WebView web = planner.getView().findViewById(R.id.webView);
		String url = shadowOf(web).getLastLoadedUrl();
		// The expected appid is the email and password joined by a colon, Base64-encoded without
		// line breaks and then URI-encoded, since Base64 output may contain +, / and =.
		String access = Base64.encodeToString((TestSupport.EMAIL + ":secret-password").getBytes("UTF-8"), Base64.NO_WRAP);
		// Only the end of the loaded URL is checked, so the host is not part of the expectation.
		assertTrue(url, url.endsWith("access/device?appid=" + android.net.Uri.encode(access) + "&auth_type=0&r=project-planner"));
	}

	/** The week column (1 Monday … 7 Sunday) of a planning week view that holds the given day. */
	static RecyclerView weekColumn(View planning, Date day) {
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		// Maps Calendar.DAY_OF_WEEK, where Sunday is 1, to a Monday-first column: Monday (2) gives
		// (2 + 5) % 7 + 1 = 1, and Sunday (1) gives 6 % 7 + 1 = 7.
		int column = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		// Resolves the id named ll_weekday plus the column number at run time through
		// getIdentifier.
		return planning.findViewById(app().getResources().getIdentifier("ll_weekday" + column, "id", app().getPackageName()));
	}

	private static AppCommons app() {
		return TestSupport.app();
	}

	@Test
	public void programmerGoesToADateAndShowsTheGroupSessionsOfThatWeek() throws Exception {
		ProgrammerFragment programmer = (ProgrammerFragment) open(3);
		Date session = group.getEventList().get(0).getStartDate();
		Intent picked = new Intent();
		picked.putExtra("Date", session);
		// Delivers the date picker result directly, with the date of the group's first session.
		programmer.onActivityResult(72, Activity.RESULT_OK, picked);
		RecyclerView column = weekColumn(programmer.getView(), session);
		// Waits up to ten seconds for loading to end and for that day's column to get items.
		TestSupport.waitFor(() -> TestSupport.noProgressShowing() && column.getAdapter() != null && column.getAdapter().getItemCount() > 0, 10000);

		assertNotNull(column.getAdapter());
		assertTrue(column.getAdapter().getItemCount() > 0);
	}
}
