/*
 * Exercises the group editor dialog from the groups list and from the gradebook on a sample group,
 * using GroupStudentSupport's static helpers to drive the UI and reach the DAO. Each test opens
 * the editor, changes fields, saves or deletes, and idles the looper so background work can
 * finish. It then checks the stored Group rows, their tabs, lessons and generated events. The
 * tests cover validation, switch visibility that depends on the plan, lesson moves that rewrite
 * events, and deletion from the list's edit mode.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.GroupsListFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.GroupDao;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.melsavik.testing.GroupStudentSupport.click;
import static com.melsavik.testing.GroupStudentSupport.dao;
import static com.melsavik.testing.GroupStudentSupport.dialog;
import static com.melsavik.testing.GroupStudentSupport.groupsList;
import static com.melsavik.testing.GroupStudentSupport.mainOnGroups;
import static com.melsavik.testing.GroupStudentSupport.openGroup;
import static com.melsavik.testing.GroupStudentSupport.pickMenu;
import static com.melsavik.testing.GroupStudentSupport.sampleGroup;
import static com.melsavik.testing.GroupStudentSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating, editing and deleting a group in GroupDlgFragment, with its weekly lessons.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupEditorTest {

	/**
	 * Opens the add-group editor by clicking the floating button inside its FAB container. It then
	 * calls the latest popup's recorded item listener with the add item, rather than tapping the
	 * popup. Returns whatever dialog() finds under the addGroupDlgFragment tag.
	 */
	private static GroupDlgFragment openAddFromFab(MainActivity main) {
		View fab = groupsList(main).getView().findViewById(R.id.floating_add_button).findViewById(R.id.rl_fab);
		fab.performClick();
		TestSupport.idle(300);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem add = popup.getMenu().findItem(R.id.action_add_element);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(add);
		TestSupport.idle(500);
		return dialog(main, "addGroupDlgFragment");
	}

	/**
	 * Sets text on a field by id; fieldId must name a FloatLabeledEditText, or the cast throws.
	 */
	private static void type(GroupDlgFragment editor, int fieldId, String text) {
		((FloatLabeledEditText) editor.getView().findViewById(fieldId)).setText(text);
	}

	/**
	 * Returns the first stored group with exactly this title, or null when none matches; any
	 * further matches are ignored.
	 */
	private static Group groupTitled(String title) {
		List<Group> groups = dao().getGroupDao().queryBuilder().where(GroupDao.Properties.Title.eq(title)).list();
		return groups.isEmpty() ? null : groups.get(0);
	}

	/**
	 * Presses the positive button of the most recent AlertDialog, then idles so the confirmed
	 * action runs before the asserts.
	 */
	private static void confirm() {
		AlertDialog alert = TestSupport.latestAlert();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(500);
	}

	@Test
	public void groupAddedFromTheListButtonIsSavedWithItsLessonAndOpens() throws Exception {
		sampleGroup();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDlgFragment editor = openAddFromFab(main);
		assertNotNull(editor);

		type(editor, R.id.edit_group_title, "History 3B");
		type(editor, R.id.edit_group_classroom, "Room 12");
		// Adds one weekly lesson with the editor's defaults; the asserts below expect it to fill
		// the course with more than 40 events.
		click(editor.getView().findViewById(R.id.btn_add_group_lesson));
		click(editor.getView().findViewById(R.id.tv_save));
		TestSupport.idle(1000);

		Group created = groupTitled("History 3B");
		assertNotNull(created);
		assertEquals("Room 12", created.getClassroom());
		// A new group must carry at least one tab flagged as attendance; the loop ORs that flag
		// across all tabs, treating a null flag as false.
		boolean hasAttendanceTab = false;
		for (Tab tab : created.getTabList()) {
			hasAttendanceTab |= Boolean.TRUE.equals(tab.getIsAssistance());
		}
		assertTrue(hasAttendanceTab);
		assertEquals(1, created.getGroupLessonsList().size());
		assertTrue("the weekly lesson fills the course with events", created.getEventList().size() > 40);
		// After saving, the main frame must show the new group's details.
		assertTrue(shown(main) instanceof GroupDetailsFragment);
	}

	@Test
	public void groupEditorRefusesAnEmptyNameAndReversedDates() throws Exception {
		sampleGroup();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		int before = Group.getGroupsCount(dao());
		GroupDlgFragment editor = openAddFromFab(main);

		// Saving with no title must show the name-required message.
		click(editor.getView().findViewById(R.id.tv_save));
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.group_editor_name_required)));

		type(editor, R.id.edit_group_title, "Maths");
		// The editor receives a date two years ahead through its result handler with request code
		// 8. Saving must then fail with the wrong-dates message.
		Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, 2);
		Intent picked = new Intent().putExtra("Date", nextYear.getTime());
		editor.onActivityResult(8, Activity.RESULT_OK, picked);
		click(editor.getView().findViewById(R.id.tv_save));
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.group_wrongDates_message)));

		// Neither refused save may add a group, and the editor must stay attached.
		assertEquals(before, Group.getGroupsCount(dao()));
		assertTrue(editor.isAdded());
	}

	@Test
	public void groupEditorOffersSkillsToStarterAndStandardsOnlyToPlus() throws Exception {
		sampleGroup();
		MainActivity main = mainOnGroups(TestSupport.PLAN_STARTER);
		GroupDlgFragment editor = openAddFromFab(main);
		// On the Starter plan the skills switch is visible and the standards switch is GONE.
		assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.switch_group_skills).getVisibility());
		assertEquals(View.GONE, editor.getView().findViewById(R.id.switch_group_standards).getVisibility());

		type(editor, R.id.edit_group_title, "Starter group");
		((android.widget.CompoundButton) editor.getView().findViewById(R.id.switch_group_skills)).setChecked(true);
		click(editor.getView().findViewById(R.id.tv_save));
		TestSupport.idle(1000);
		Group created = groupTitled("Starter group");
		assertTrue(created.getSkillsEnabled());
		// Only skills were switched on, so standards stay disabled in the stored group.
		assertTrue(!created.getStandardsEnabled());
	}

	@Test
	public void groupEditorOffersStandardsToPlusUsers() throws Exception {
		sampleGroup();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDlgFragment editor = openAddFromFab(main);
		assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.switch_group_standards).getVisibility());
	}

	@Test
	public void groupEditedFromTheGradebookMovesAndRenamesItsLessons() throws Exception {
		Group sample = sampleGroup();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		// Opens the sample group's details and edits it from their menu, which reuses the add
		// flow's editor tag.
		GroupDetailsFragment details = openGroup(main, sample);
		pickMenu(details, R.id.action_edit_group);
		GroupDlgFragment editor = dialog(main, "addGroupDlgFragment");
		assertNotNull(editor);

		ListView lessons = editor.getView().findViewById(R.id.lv_group_lessons);
		// Builds the first lesson's row directly from the adapter instead of reading a laid-out
		// child, then opens that lesson's settings.
		View firstLesson = lessons.getAdapter().getView(0, null, lessons);
		click(firstLesson.findViewById(R.id.iv_settings));
		GroupLessonsDlgFragment lessonEditor = dialog(main, "groupLessonsDlg");
		assertNotNull(lessonEditor);
		// Feeds the lesson editor a picked item position of 2 through request code 58; the asserts
		// below expect this to move the lesson to Wednesday.
		lessonEditor.onActivityResult(58, Activity.RESULT_OK, new Intent().putExtra("itemPosition", 2));
		click(lessonEditor.getView().findViewById(R.id.tv_save));

		type(editor, R.id.edit_group_title, "Science 2A");
		click(editor.getView().findViewById(R.id.tv_save));
		TestSupport.idle(1000);

		// refresh and the two reset calls drop cached state, so the title, the lesson's day and
		// its events are read again from the database.
		sample.refresh();
		assertEquals("Science 2A", sample.getTitle());
		sample.resetGroupLessonsList();
		GroupLessons moved = sample.getGroupLessonsList().get(0);
		assertEquals(Integer.valueOf(2), moved.getDay());
		moved.resetEventList();
		List<Event> events = moved.getEventList();
		assertTrue("the sample course runs a month", events.size() >= 3);
		// Every regenerated event of the moved lesson must start on a Wednesday and carry the new
		// group title.
		for (Event event : events) {
			Calendar day = Calendar.getInstance();
			day.setTime(event.getStartDate());
			assertEquals(Calendar.WEDNESDAY, day.get(Calendar.DAY_OF_WEEK));
			assertEquals("Science 2A", event.getTitle());
		}
	}

	@Test
	public void groupDeletedFromTheListEditModeLeavesTheList() throws Exception {
		Group sample = sampleGroup();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupsListFragment list = groupsList(main);
		// In edit mode a row click opens the group editor, as the dialog lookup below expects.
		pickMenu(list, R.id.action_edit);
		androidx.recyclerview.widget.RecyclerView rows = list.getView().findViewById(R.id.rv_folder_list_items);
		// The RecyclerView is measured and laid out by hand, 480 wide and at most 2000 high, so
		// the layout manager has a view at position 0 to click.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		rows.layout(0, 0, 480, 2000);
		rows.getLayoutManager().findViewByPosition(0).performClick();
		TestSupport.idle(500);
		GroupDlgFragment editor = dialog(main, "addGroupDlgFragment");
		assertNotNull(editor);

		click(editor.getView().findViewById(R.id.tv_delete));
		// Deletion asks for confirmation first; confirm() presses the alert's positive button.
		confirm();
		// the list reloads in the background and then tells it is empty
		TestSupport.waitFor(() -> list.getView().findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE, 10000);

		// The group row must be gone from the database, and the list must show its empty layout.
		assertNull(Group.getEntityById(dao(), new Group(), sample.getId()));
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.layout_empty).getVisibility());
	}
}
