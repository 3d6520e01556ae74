/*
 * Drives a group's planning tab in landscape through Robolectric. setUp builds a sample group with
 * a rubric, opens the main screen's group details and presses the Planner action, then polls
 * weekDrawn until the week is ready. The helpers read the shown week either from the drawn day
 * columns or from the database's sessions for the same week, and the tests compare the two. The
 * tests cover moving to a chosen date's week and then to the week before, pasting a planning
 * section, turning an evaluable activity into a grid column, and the group template editor's save
 * and back handling.
 */
package com.melsavik.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.dialog.PlanningSectionActiviyDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigDao;
import com.melsavik.model.ColumnValueDao;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningDao;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningSectionActivity;
import com.melsavik.model.Rubric;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group's planning tab as the action bar's Planner opens it (landscape, where the bar has the
 * button): the week of the group's sessions (a chosen date's week, the week before), evaluable activities that become grid columns, and
 * the group's planning template.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlanningTabTest {

	/**
	 * All three are set in setUp and shared by the helpers and tests.
	 */
	private AppCommons app;
	private Group group;
	private GroupDetailsFragment details;

	@Before
	public void setUp() throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		app = TestSupport.app();
		// The group is built on a sample rubric, and it carries the sessions, tabs and planning
		// that the tests read.
		group = Group.createSampleGroup(app, Rubric.createSampleRubric(app));
		MainActivity main = TestSupport.start(MainActivity.class);
		main.displayView(30);
		TestSupport.idle(1000);
		// The Planner button lives on the details fragment's action bar, so the fragment is
		// fetched from the container that displayView filled.
		details = (GroupDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		details.getActionBarView().findViewById(R.id.actions_planner).performClick();
		// Each test starts only after the first week is drawn.
		TestSupport.waitFor(() -> weekDrawn(), 10000);
	}

	/** The planning tab that the Planner opened. */
	private View planningTab() {
		// The Planner puts its view as the first child of rl_content. This is re-read on every
		// call because the child can be replaced.
		return ((android.view.ViewGroup) details.getView().findViewById(R.id.rl_content)).getChildAt(0);
	}

	/** The week's loading is over and its day columns are drawn. */
	private boolean weekDrawn() {
		// Returns false while any progress dialog is still showing, then requires the planning
		// controller with its week content visible.
		View planning = planningTab();
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) {
				return false;
			}
		}
		return planning instanceof GroupTabPlanningViewController
				&& planning.findViewById(R.id.layout_week_content_view).getVisibility() == View.VISIBLE;
	}

	/**
	 * One week in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
	 */
	private static final long WEEK = 7L * 24 * 3600 * 1000;

	/** The first day of the week shown, as its day headers carry it. */
	private long weekStart() {
		// The first day header's tag holds that day's Date.
		return ((Date) planningTab().findViewById(R.id.planning_weekday_header1).getTag()).getTime();
	}

	/** The times of the sessions that the week's day columns show, in day order. */
	private List<String> shownSessionTimes() {
		// Walks the seven day columns in order, so the times come out in day order and, within a
		// day, in row order.
		List<String> times = new ArrayList<>();
		int[] columns = {R.id.ll_weekday1, R.id.ll_weekday2, R.id.ll_weekday3, R.id.ll_weekday4, R.id.ll_weekday5, R.id.ll_weekday6, R.id.ll_weekday7};
		for (int id : columns) {
			RecyclerView column = planningTab().findViewById(id);
			// The isShown check in the loop condition skips a hidden column entirely.
			for (int i = 0; column.isShown() && i < column.getChildCount(); i++) {
				// Only planning rows with a positive height count, so rows present as children but
				// not laid out are left out.
				if (column.getChildAt(i) instanceof com.melsavik.widgets.PlanningView && column.getChildAt(i).getHeight() > 0) {
					times.add(((TextView) column.getChildAt(i).findViewById(R.id.tv_planning_date)).getText().toString());
				}
			}
		}
		return times;
	}

	/** The times of the group's sessions in the week whose first day the week view shows. */
	private List<String> sessionTimesOfShownWeek() {
		// Builds the window [first shown day, seven days later). Calendar.add keeps the wall-clock
		// time across a daylight-saving change, which adding WEEK would not.
		Date from = (Date) planningTab().findViewById(R.id.planning_weekday_header1).getTag();
		Calendar to = Calendar.getInstance();
		to.setTime(from);
		to.add(Calendar.DAY_OF_MONTH, 7);
		List<Event> sessions = new ArrayList<>();
		// Clearing the session cache makes the group and its events load afresh from the database.
		app.getDaoSession().clear();
		for (Event session : app.getDaoSession().getGroupDao().load(group.getId()).getEventList()) {
			// A session starting exactly on the first day is kept; one starting at the window's
			// end is not.
			if (!session.getStartDate().before(from) && session.getStartDate().before(to.getTime())) {
				sessions.add(session);
			}
		}
		sessions.sort((a, b) -> a.getStartDate().compareTo(b.getStartDate()));
		List<String> times = new ArrayList<>();
		for (Event session : sessions) {
			// The format is "start - end" with the planning time format, so the list can be
			// compared with the texts the rows show.
			times.add(Planning.stringTimeFormat.format(session.getStartDate()) + " - " + Planning.stringTimeFormat.format(session.getEndDate()));
		}
		return times;
	}

	private Planning samplePlanning() {
		// This is the group's single non-template planning; unique() yields null when there is
		// none.
		return app.getDaoSession().getPlanningDao().queryBuilder()
				.where(PlanningDao.Properties.GroupId.eq(group.getId()), PlanningDao.Properties.IsTemplate.eq(false)).unique();
	}

	@Test
	public void plannerOpensTheGroupPlanningWeekWithItsSessionsAndMovesToADateAndBetweenWeeks() throws Exception {
		View planning = planningTab();
		assertTrue(planning instanceof GroupTabPlanningViewController);
		String shown = TestSupport.viewTexts(planning);
		assertTrue(shown, shown.contains(app.getString(R.string.menu_planning)));
		assertEquals(View.VISIBLE, planning.findViewById(R.id.planning_week_view_controller).getVisibility());
		assertTrue(shown.contains(app.getString(R.string.group_week)));

		// Go to the date of the group's last session, as the settings menu's date picker does.
		Event last = null;
		// Keeps the session with the latest start. On equal starts the first one found stays,
		// since after() is strict.
		for (Event session : group.getEventList()) {
			if (last == null || session.getStartDate().after(last.getStartDate())) {
				last = session;
			}
		}
		planning.findViewById(R.id.btn_settings).performClick();
		TestSupport.idle(300);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's click listener is called directly with the go-to-date item, as a tap on that
		// item would.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_planning_group_goToDate));
		TestSupport.idle(300);
		DialogFragment picker = (DialogFragment) details.getFragmentManager().findFragmentByTag("DatePickerDlgFragment");
		Calendar day = Calendar.getInstance();
		day.setTime(last.getStartDate());
		((android.app.DatePickerDialog) picker.getDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		((android.app.DatePickerDialog) picker.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(300);
		long lastStart = last.getStartDate().getTime();
		// Waits until the shown week contains the last session's start and its drawn rows match
		// the database.
		TestSupport.waitFor(() -> weekDrawn() && weekStart() <= lastStart && lastStart < weekStart() + WEEK
				&& shownSessionTimes().equals(sessionTimesOfShownWeek()), 10000);
		assertTrue("the week of the last session", weekStart() <= lastStart && lastStart < weekStart() + WEEK);
		List<String> lastWeek = sessionTimesOfShownWeek();
		assertTrue(lastWeek.contains(Planning.stringTimeFormat.format(last.getStartDate()) + " - " + Planning.stringTimeFormat.format(last.getEndDate())));
		assertEquals(lastWeek, shownSessionTimes());
		// Kept so the previous-week step can be checked against it.
		long lastWeekStart = weekStart();
		// The header names the chosen week: its month and its week number.
		Calendar chosen = Calendar.getInstance();
		chosen.setTimeInMillis(lastWeekStart);
		String header = ((TextView) planning.findViewById(R.id.toolbar_group_subtitle)).getText().toString();
		// The subtitle must begin with the upper-cased full month name of the week's first day, in
		// the default locale, and end with the week label and WEEK_OF_YEAR.
		assertTrue(header, header.startsWith(android.text.format.DateFormat.format("MMMM", chosen).toString().toUpperCase())
				&& header.endsWith(app.getString(R.string.group_week) + " " + chosen.get(Calendar.WEEK_OF_YEAR)));

		// The previous-week arrow shows the week before, with its own sessions.
		planning.findViewById(R.id.arrow_previous).performClick();
		TestSupport.idle(300);
		TestSupport.waitFor(() -> weekDrawn() && weekStart() < lastWeekStart && shownSessionTimes().equals(sessionTimesOfShownWeek()), 10000);
		// The one-hour tolerance absorbs a daylight-saving change between the two week starts;
		// across one, the gap is 604,800,000 ± 3,600,000.
		assertEquals(WEEK, lastWeekStart - weekStart(), 3600 * 1000);
		// The sample group must have sessions in the week before, so the equality below compares
		// real rows.
		assertTrue(sessionTimesOfShownWeek().size() > 0);
		assertEquals(sessionTimesOfShownWeek(), shownSessionTimes());
	}

	@Test
	public void aSectionPastedBeforeAHiddenFollowUpIsShown() throws Exception {
		planningTab().findViewById(R.id.btn_settings).performClick();
		TestSupport.idle(300);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Picking this item leaves the follow-up section hidden, as the assertion below expects.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_planning_group_showFollowUp));
		// Polls until a planning row with its sections exists.
		TestSupport.waitFor(() -> weekDrawn() && firstPlanningSections() != null, 10000);
		// A session's planning: two sections, an activity and its follow-up, now hidden.
		android.view.ViewGroup sections = firstPlanningSections();
		// Index 3 is the follow-up, hidden at this point.
		assertEquals(View.GONE, sections.getChildAt(3).getVisibility());

		// Copying the first section and pasting at the third adds one child: the pasted section
		// lands at index 3 and must be visible, while the hidden follow-up moves to index 4.
		pickSectionOption(sections.getChildAt(0), R.id.action_planningsection_copy);
		pickSectionOption(sections.getChildAt(2), R.id.action_planningsection_paste);
		assertEquals(5, sections.getChildCount());
		assertEquals(View.VISIBLE, sections.getChildAt(3).getVisibility());
		assertEquals(View.GONE, sections.getChildAt(4).getVisibility());
	}

	/** The sections of the first session's planning that the week shows. */
	private android.view.ViewGroup firstPlanningSections() {
		// Returns the sections container of the first planning row in day order, or null while no
		// row is drawn; the wait above polls on that null.
		int[] columns = {R.id.ll_weekday1, R.id.ll_weekday2, R.id.ll_weekday3, R.id.ll_weekday4, R.id.ll_weekday5, R.id.ll_weekday6, R.id.ll_weekday7};
		for (int id : columns) {
			RecyclerView column = planningTab().findViewById(id);
			for (int i = 0; i < column.getChildCount(); i++) {
				if (column.getChildAt(i) instanceof com.melsavik.widgets.PlanningView) {
					return column.getChildAt(i).findViewById(R.id.ll_planning_sections);
				}
			}
		}
		return null;
	}

	/** Opens a section's options from its handle and picks the action. */
	private void pickSectionOption(View section, int actionId) {
		// Tapping the handle opens the section menu dialog.
		section.findViewById(R.id.planningSectionHandler).performClick();
		TestSupport.idle(500);
		com.melsavik.dialog.PlanningSectionMenuDlgFragment options = (com.melsavik.dialog.PlanningSectionMenuDlgFragment)
				details.getFragmentManager().findFragmentByTag("PlanningSectionMenuDlgFragment");
		int position = 0;
		// Scans positions until the menu maps one to the wanted action; the menu's rows are tagged
		// with their positions.
		while (options.getActionByPosition(position) != actionId) {
			position++;
		}
		options.getView().findViewWithTag(position).performClick();
		TestSupport.idle(500);
	}

	@Test
	public void anEvaluableActivityBecomesAColumnOfTheChosenTab() throws Exception {
		// This is the first section of the group's non-template planning.
		PlanningSection section = samplePlanning().getPlanningSectionList().get(0);
		Tab tab = group.getTabListWithoutAssistance().get(0);
		// Picks the mark type of the first column in the first tab other than attendance that has
		// one; the null check keeps the first match.
		MarkType markType = null;
		for (ColumnConfig column : tab.getColumnConfigList()) {
			if (markType == null && column.getMarkTypeId() != null) {
				markType = column.getMarkType();
			}
		}
		assertNotNull(markType);
		// Expected count of values for the new column, one per student.
		int students = group.getStudentGroupList().size();

		PlanningSectionActiviyDlgFragment dialog = PlanningSectionActiviyDlgFragment.newInstanceEvaluative(section);
		dialog.setTargetFragment(details, 142);
		dialog.show(details.getFragmentManager(), "PlanningSectionActiviyDlgFragment");
		TestSupport.idle(500);
		((FloatLabeledEditText) dialog.getView().findViewById(R.id.et_title)).setText("Museum report");
		// The mark type and tab choices are fed straight to onActivityResult as picker results,
		// with no picker screens opened.
		Intent data = new Intent();
		data.putExtra("MarkType", markType);
		dialog.onActivityResult(18, Activity.RESULT_OK, data);
		data = new Intent();
		data.putExtra("Tab", tab);
		dialog.onActivityResult(63, Activity.RESULT_OK, data);
		dialog.getView().findViewById(R.id.txt_save).performClick();
		TestSupport.idle(500);
		// An empty alert text means the save raised no error message.
		assertEquals("", TestSupport.latestAlertText());

		// The cache is cleared so these queries read what the save stored.
		app.getDaoSession().clear();
		List<ColumnConfig> columns = app.getDaoSession().getColumnConfigDao().queryBuilder()
				.where(ColumnConfigDao.Properties.TabId.eq(tab.getId()), ColumnConfigDao.Properties.Title.eq("Museum report")).list();
		assertEquals(1, columns.size());
		assertEquals(markType.getId(), columns.get(0).getMarkTypeId());
		// The new column gets one value row for each student in the group.
		assertEquals(students, app.getDaoSession().getColumnValueDao().queryBuilder()
				.where(ColumnValueDao.Properties.ColumnConfigId.eq(columns.get(0).getId())).count());
		// The section's first activity must carry the title and point at the new column.
		PlanningSectionActivity activity = app.getDaoSession().getPlanningSectionDao().load(section.getId()).getPlanningSectionActivityList().get(0);
		assertEquals("Museum report", activity.getTitle());
		assertEquals(columns.get(0).getId(), activity.getColumnConfigId());
	}

	@Test
	public void theGroupTemplateEditorSavesTheTemplate() throws Exception {
		// This settings button is on the details fragment's own view, not on the planning tab.
		details.getView().findViewById(R.id.btn_settings).performClick();
		TestSupport.idle(300);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_planning_group_editTemplate));
		TestSupport.idle(500);
		DialogFragment editor = (DialogFragment) details.getFragmentManager().findFragmentByTag("PlanningGroupTemplateEditorDlgFragment");
		assertNotNull(editor);

		android.widget.EditText title = editor.getView().findViewById(R.id.et_planning_title);
		title.setText("Weekly plan");
		TestSupport.idle(300);
		editor.getView().findViewById(R.id.txt_save).performClick();
		TestSupport.idle(500);

		app.getDaoSession().clear();
		// The group is reloaded after the cache clear, and its first template must have the new
		// title.
		Planning template = app.getDaoSession().getGroupDao().load(group.getId()).getPlanningTemplatesList(app).get(0);
		assertEquals("Weekly plan", template.getTitle());
		// A successful save closes the editor.
		assertTrue(!editor.isAdded());
	}

	@Test
	public void backOnTheGroupTemplateEditorWithEditsAsksBeforeClosing() throws Exception {
		details.getView().findViewById(R.id.btn_settings).performClick();
		TestSupport.idle(300);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_planning_group_editTemplate));
		TestSupport.idle(500);
		DialogFragment editor = (DialogFragment) details.getFragmentManager().findFragmentByTag("PlanningGroupTemplateEditorDlgFragment");
		((android.widget.EditText) editor.getView().findViewById(R.id.et_planning_title)).setText("Weekly plan");
		TestSupport.idle(300);

		// A full back key press, down then up, goes to the editor's dialog.
		editor.getDialog().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		editor.getDialog().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		TestSupport.idle(500);

		// With an unsaved title edit, back keeps the editor open and shows a confirmation alert
		// instead.
		assertTrue(editor.isAdded() && editor.getDialog().isShowing());
		assertTrue(TestSupport.latestAlertText().contains(app.getString(R.string.closeWithoutSave_message)));
	}
}
