/*
 * Robolectric tests of a group's work groups. Each test starts the activity on a sample group with
 * a sample rubric and waits for the group grid. It then drives the dialogs by their fragment tags:
 * the create dialog, the list of work groups, the edit dialog opened from a row, and the dialog
 * that adds more of the group's students. Results are read back from the database after clearing
 * the session cache, so they show what was saved rather than objects still held in memory.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.WorkGroup;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Group menu ▸ Work groups: the list of a group's work groups, each edited (title, students added
 * from the group's other students) in the work group dialog; Starter users get limitation 3.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkGroupTest {

	/**
	 * Set by openGroup, which each test calls first; these fields are null before that.
	 */
	private MainActivity main;
	private GroupDetailsFragment details;
	private Group group;

	/**
	 * Plan and install source are set before the sample data is created and the activity is
	 * started. The group detail fragment in frame_container is kept both for menu actions and as
	 * the target of created dialogs.
	 */
	private void openGroup(int plan) throws InterruptedException {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(plan);
		group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		main = TestSupport.start(MainActivity.class);
		main.displayView(30);
		TestSupport.idle(1000);
		details = (GroupDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		com.melsavik.testing.GroupStudentSupport.waitForGrid(details);
	}

	private static DaoSession db() {
		return TestSupport.app().getDaoSession();
	}

	/**
	 * Casts without a check to whatever type the caller assigns. It returns null when no fragment
	 * has the tag, which the Starter test relies on.
	 */
	private <T> T shown(String tag) {
		@SuppressWarnings("unchecked")
		T found = (T) main.getSupportFragmentManager().findFragmentByTag(tag);
		return found;
	}

	/**
	 * Every click in these tests is wrapped in waits before and after, giving queued UI work time
	 * to run around the click.
	 */
	private static void click(View view) {
		TestSupport.idle(1100);
		view.performClick();
		TestSupport.idle(800);
	}

	private List<WorkGroup> workGroups() {
		// Clearing the DaoSession identity cache makes the reload return the stored rows, not
		// objects kept in memory.
		db().clear();
		return WorkGroup.getAllWorkGroupsFromGroup(db(), db().getGroupDao().load(group.getId()));
	}

	/** A work group of the group's first two students, made as the grid's selection menu makes it. */
	private void createWorkGroup(String title) {
		ArrayList<StudentGroup> selected = new ArrayList<>(group.getStudentGroupList().subList(0, 2));
		// The dialog is shown under the plain WorkGroupDlgFragment tag, which the blank-title test
		// uses to find and dismiss it. With a blank title, the dialog stays open after save.
		DialogFragment dialog = WorkGroupDlgFragment.newInstance(selected, group, null, true);
		dialog.setTargetFragment(details, 152);
		dialog.show(main.getSupportFragmentManager(), "WorkGroupDlgFragment");
		TestSupport.idle(800);
		((FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_title)).setText(title);
		click(dialog.getView().findViewById(R.id.txt_save));
	}

	@Test
	public void workGroupOpenedFromTheListGetsMoreStudentsAndANewTitle() throws Exception {
		openGroup(TestSupport.PLAN_PLUS);
		createWorkGroup("Team A");
		assertEquals(2, workGroups().get(0).getStudentsGroup().size());

		assertTrue(details.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_work_groups)));
		TestSupport.idle(800);
		ShowWorkGroupsDlgFragment list = shown("ShowWorkGroupsDlgFragment");
		ListView rows = list.getView().findViewById(R.id.lv_work_groups);
		// The list fills its adapter later, so the test waits up to 10 seconds for exactly one
		// row, the work group just made.
		TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 10000);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		TestSupport.idle(800);
		// Opened from a row, the same dialog class is shown under the EditWorkGroupDlgFragment
		// tag.
		WorkGroupDlgFragment edit = shown("EditWorkGroupDlgFragment");
		((FloatLabeledEditText) edit.getView().findViewById(R.id.edit_title)).setText("Team B");

		click(edit.getView().findViewById(R.id.txt_add_students));
		StudentsWorkGroupDlgFragment others = shown("StudentsWorkGroupDlgFragment");
		ListView candidates = others.getView().findViewById(R.id.lv_students);
		int students = group.getStudentGroupList().size();
		// Candidates are the group's students who are not already in the work group: all students
		// minus the two members. The empty-list label must stay hidden.
		TestSupport.waitFor(() -> candidates.getAdapter() != null && candidates.getAdapter().getCount() == students - 2, 10000);
		assertEquals(students - 2, candidates.getAdapter().getCount());
		assertEquals(View.GONE, others.getView().findViewById(R.id.txt_no_students).getVisibility());
		// a finger on a row picks its student (a row's focusable box or button would take the tap)
		View first = candidates.getChildAt(0);
		// Both events share one timestamp and hit the centre of the first row, so the list sees a
		// single tap on it.
		long now = android.os.SystemClock.uptimeMillis();
		for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
			candidates.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, first.getWidth() / 2f, first.getTop() + first.getHeight() / 2f, 0));
		}
		TestSupport.idle(800);
		assertTrue(((CheckBox) first.findViewById(R.id.cb_selected)).isChecked());
		((CheckBox) others.getView().findViewById(R.id.cb_select_all)).setChecked(true);
		click(others.getView().findViewById(R.id.txt_save));
		click(edit.getView().findViewById(R.id.txt_save));

		WorkGroup saved = workGroups().get(0);
		// The title is replaced, and the two first members are joined by every candidate, giving
		// the full count.
		assertEquals("Team B", saved.getTitle());
		assertEquals(students, saved.getStudentsGroup().size());
	}

	@Test
	public void workGroupNeedsATitleAndIsStoredAfterTheOthers() throws Exception {
		openGroup(TestSupport.PLAN_PLUS);
		// A title of only spaces counts as missing: the required-fields alert shows and nothing is
		// stored.
		createWorkGroup("   ");
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.workgroup_requiredFields)));
		assertEquals(0, workGroups().size());
		// Both the alert and the still-open create dialog are dismissed, so the next creation can
		// show a fresh dialog under the same tag.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		((WorkGroupDlgFragment) shown("WorkGroupDlgFragment")).dismiss();
		TestSupport.idle(500);

		createWorkGroup("First");
		createWorkGroup("Second");
		List<WorkGroup> stored = workGroups();
		assertEquals(2, stored.size());
		// Positions follow creation order: First gets 0 and Second gets 1.
		for (WorkGroup workGroup : stored) {
			assertEquals("First".equals(workGroup.getTitle()) ? 0 : 1, workGroup.getPosition().intValue());
		}
	}

	@Test
	public void workGroupsAreAStarterLimitation() throws Exception {
		openGroup(TestSupport.PLAN_STARTER);
		// On Starter, the menu action shows the limitation alert and no list dialog is added.
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_work_groups));
		TestSupport.idle(800);
		assertNull(shown("ShowWorkGroupsDlgFragment"));
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.catalyst_limitation)));
	}
}
