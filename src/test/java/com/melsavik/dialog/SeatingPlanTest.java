/*
 * Tests the seating plan dialog on a sample group opened in the gradebook. setUp logs in on the
 * Plus plan, creates the group, switches the main activity to the group's details and waits for
 * its grid. Helpers then open the seating plan from the Others action-bar list, collect seat
 * views, and reload plans through a cleared DAO session. The tests cover one seat per student,
 * adding, renaming and deleting plans from the plan list, the complete-circle random pick, and
 * marking a student through a rubric column picked in the column selector. Clicks are surrounded
 * by idle waits because dialogs and loads finish on the looper or in the background.
 */
package com.melsavik.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.domain.MagicWandFullCicle;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricValue;
import com.melsavik.model.Seat;
import com.melsavik.model.SeatingPlan;
import com.melsavik.model.Settings;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Group ▸ Others ▸ Seating plan: a seat per student, plans added, renamed, chosen and deleted from
 * the plan list, the random pick without repeats, and marking a student from a seat.
 */
@RunWith(RobolectricTestRunner.class)
public class SeatingPlanTest {

	private MainActivity main;
	private GroupDetailsFragment details;
	private Group group;

	@Before
	public void setUp() throws InterruptedException {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		main = TestSupport.start(MainActivity.class);
		// The frame container must then hold a GroupDetailsFragment, which the cast below
		// requires.
		main.displayView(30);
		TestSupport.idle(1000);
		details = (GroupDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		// Waits for the gradebook grid to load before any test opens the Others menu.
		com.melsavik.testing.GroupStudentSupport.waitForGrid(details);
	}

	private static DaoSession db() {
		return TestSupport.app().getDaoSession();
	}

	/**
	 * Looks up a fragment by tag without a type check: it returns null when the tag is absent, and
	 * a wrong T fails with ClassCastException at the caller's assignment.
	 */
	private <T> T shown(String tag) {
		@SuppressWarnings("unchecked")
		T found = (T) main.getSupportFragmentManager().findFragmentByTag(tag);
		return found;
	}

	/**
	 * Idles 1100 ms before and 800 ms after the click, so earlier work and the click's effects
	 * have time to settle.
	 */
	private static void click(View view) {
		TestSupport.idle(1100);
		view.performClick();
		TestSupport.idle(800);
	}

	/** Others ▸ Seating plan, from the group's action bar. */
	private SeatingPlanDlgFragment openSeatingPlan() throws InterruptedException {
		// Runs the Others action, then clicks the seating-plan title at its index in the drop-down
		// adapter's items; indexOf gives -1 if the title is missing.
		details.getOthersActions(details.getActionBarView()).run();
		TestSupport.idle(800);
		ActionBarDropDownDlgFragment menu = shown("ActionBarDropDownDlgFragment");
		ListView options = menu.getView().findViewById(R.id.lv_option);
		String title = main.getString(R.string.seatingPlan_title);
		List<String> titles = ((com.melsavik.adapter.DropDownListAdapter) options.getAdapter()).getItems();
		options.performItemClick(null, titles.indexOf(title), titles.indexOf(title));
		TestSupport.idle(800);
		SeatingPlanDlgFragment seating = shown("SeatingPlanDlgFragment");
		assertNotNull(seating);
		// Returns only once the students layout holds at least one seat, waiting up to ten
		// seconds.
		TestSupport.waitFor(() -> !seats(seating).isEmpty(), 10000);
		return seating;
	}

	/**
	 * Returns the direct children of layout_students in child order; each child is treated as one
	 * seat view.
	 */
	private static List<View> seats(DialogFragment seating) {
		List<View> found = new ArrayList<>();
		ViewGroup students = seating.getView().findViewById(R.id.layout_students);
		for (int i = 0; i < students.getChildCount(); i++) {
			found.add(students.getChildAt(i));
		}
		return found;
	}

	/**
	 * Clears the session so the group and its plan list are reloaded from the database, which lets
	 * repeated calls see stores done in the background.
	 */
	private List<SeatingPlan> plans() {
		db().clear();
		Group stored = db().getGroupDao().load(group.getId());
		return stored.getSeatingPlanList();
	}

	/**
	 * Resets the cached student-group list so the count reflects the database.
	 */
	private int students() {
		group.resetStudentGroupList();
		return group.getStudentGroupList().size();
	}

	@Test
	public void seatingPlanOpensFromOthersWithASeatPerStudent() throws Exception {
		SeatingPlanDlgFragment seating = openSeatingPlan();
		// Opening the dialog must create exactly one plan, and both its seat list and the seats on
		// screen must match the student count.
		assertEquals(1, plans().size());
		assertEquals(students(), plans().get(0).getSeatList().size());
		assertEquals(students(), seats(seating).size());
		for (View seat : seats(seating)) {
			// Each seat view carries its Seat under tag_seat_object, and every seat must have a
			// student.
			assertNotNull(((Seat) seat.getTag(R.id.tag_seat_object)).getStudentGroup().getStudent());
		}
		// the seats lie in the scroll view's content, and scrolling to each one shows all of it
		View scroll = seating.getView().findViewById(R.id.scroll_view);
		// layout_students must be the scroll view's direct child; after scrolling to each seat,
		// its global visible rect must equal the seat's full width and height.
		assertEquals(scroll, seating.getView().findViewById(R.id.layout_students).getParent());
		for (View seat : seats(seating)) {
			scroll.scrollTo(seat.getLeft(), seat.getTop());
			android.graphics.Rect shown = new android.graphics.Rect();
			assertTrue(seat.getGlobalVisibleRect(shown) && shown.width() == seat.getWidth() && shown.height() == seat.getHeight());
		}
	}

	/** Opens the plan list and waits for its background load to show the given number of plans. */
	private ListView openPlanList(SeatingPlanDlgFragment seating, int plans) throws InterruptedException {
		// Tapping the class map opens the plan list; the wait ends only when the adapter holds
		// exactly plans rows.
		click(seating.getView().findViewById(R.id.layout_classmap));
		SeatingPlanListDlgFragment list = shown("seatingPlanListDlgFragment");
		ListView rows = list.getView().findViewById(R.id.lv_seating_plan);
		TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == plans, 10000);
		return rows;
	}

	/**
	 * Builds a detached row for position straight from the adapter; clicks on it reach whatever
	 * listeners the adapter attached.
	 */
	private static View row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return row;
	}

	@Test
	public void seatingPlansAddedRenamedChosenAndDeletedFromTheList() throws Exception {
		SeatingPlanDlgFragment seating = openSeatingPlan();
		ListView list = openPlanList(seating, 1);
		assertEquals(1, list.getAdapter().getCount());
		click(((SeatingPlanListDlgFragment) shown("seatingPlanListDlgFragment")).getView().findViewById(R.id.iv_add));
		// the new plan is stored first, its seats after it
		TestSupport.waitFor(() -> plans().size() == 2 && plans().get(1).getSeatList().size() == students(), 10000);
		assertEquals(2, plans().size());
		assertEquals(students(), plans().get(1).getSeatList().size());

		// rename: edit mode, then the row's name
		list = openPlanList(seating, 2);
		SeatingPlanListDlgFragment listDialog = shown("seatingPlanListDlgFragment");
		// In edit mode, tapping a row's name opens the edit dialog, whose et_comment field takes
		// the new name.
		listDialog.getView().findViewById(R.id.txt_edit).performClick();
		row(list, 0).findViewById(R.id.tv_name).performClick();
		TestSupport.idle(500);
		SeatingPlanEditDlgFragment edit = shown("SeatingPlanEditDlgFragment");
		((EditText) edit.getView().findViewById(R.id.et_comment)).setText("Exam layout");
		click(edit.getView().findViewById(R.id.txt_ok));
		boolean renamed = false;
		// The renamed plan may be any stored plan, so the check ORs across all of them.
		for (SeatingPlan plan : plans()) {
			renamed |= "Exam layout".equals(plan.getName());
		}
		assertTrue(renamed);

		// delete: the list reloads after renaming and leaves edit mode, so edit again once it shows
		// its plans, then the row's delete button
		ListView reloaded = list;
		// reloaded is an effectively final alias of list so the lambda can use it.
		TestSupport.waitFor(() -> reloaded.getAdapter().getCount() == 2, 10000);
		listDialog.getView().findViewById(R.id.txt_edit).performClick();
		row(list, 1).findViewById(R.id.btn_delete).performClick();
		TestSupport.idle(800);
		// Deleting row 1 leaves one plan, and the seating view still shows one seat per student.
		assertEquals(1, plans().size());
		assertEquals(students(), seats(seating).size());
	}

	@Test
	public void seatingRandomPickDrawsEveryStudentOnceBeforeStartingAgain() throws Exception {
		// Turns on the complete-circle setting before opening the dialog, so picks are expected
		// not to repeat until every student has been drawn.
		Settings circle = Settings.getRandomizeCompleteCircle(db());
		circle.setValue("true");
		db().getSettingsDao().update(circle);
		SeatingPlanDlgFragment seating = openSeatingPlan();
		String plan = plans().get(0).getGuid();
		int students = students();

		Set<String> drawn = new HashSet<>();
		// Draw i must leave exactly i picked GUIDs stored for the plan; for example, with 5
		// students, draws 1 to 5 give sizes 1 to 5.
		for (int i = 1; i <= students; i++) {
			click(seating.getView().findViewById(R.id.iv_randomize));
			TestSupport.idle(5000);
			drawn = MagicWandFullCicle.loadCurrentPickedStudentsGUIDForSeatingPlan(TestSupport.app(), plan);
			assertEquals("draw " + i, i, drawn.size());
		}
		// One more draw after everyone has been picked starts a new circle holding a single
		// student.
		click(seating.getView().findViewById(R.id.iv_randomize));
		TestSupport.idle(5000);
		assertEquals(1, MagicWandFullCicle.loadCurrentPickedStudentsGUIDForSeatingPlan(TestSupport.app(), plan).size());
	}

	@Test
	public void seatingMarksAStudentWithTheRubricOfAColumn() throws Exception {
		SeatingPlanDlgFragment seating = openSeatingPlan();
		click(seating.getView().findViewById(R.id.layout_column_selector));
		DialogFragment selector = shown("SeatingPlanColumnSelectorDlgFragment");
		ListView columns = selector.getView().findViewById(R.id.lv_columns);
		TestSupport.waitFor(() -> columns.getAdapter() != null && columns.getAdapter().getCount() > 0, 10000);
		// Keeps the last selector item whose column config has a rubric; if none has one, it stays
		// -1 and items.get fails below.
		int rubricColumn = -1;
		List<com.melsavik.adapter.ColumnConfigFxListItem> items = ((com.melsavik.adapter.ColumnConfigFxListAdapter) columns.getAdapter()).getItems();
		for (int i = 0; i < items.size(); i++) {
			ColumnConfig column = items.get(i).getColumnConfig();
			if (column != null && column.getRubric() != null) {
				rubricColumn = i;
			}
		}
		Long rubricColumnId = items.get(rubricColumn).getColumnConfig().getId();
		// Choosing this column is expected to make a seat tap open the rubric grid for it.
		columns.performItemClick(null, rubricColumn, rubricColumn);
		TestSupport.idle(1000);

		View seat = seats(seating).get(0);
		Seat seated = (Seat) seat.getTag(R.id.tag_seat_object);
		// the first row's mark goes to a value it does not hold yet
		ColumnValue before = db().getColumnConfigDao().load(rubricColumnId).getColumnValueByStudentGroup(seated.getStudentGroup());
		// target is 1 when the first row already holds its first value, and 0 otherwise. For
		// example, a stored mark at row 0, column 0 makes the test click column 1.
		int target = 0;
		for (com.melsavik.model.RubricMark mark : before.getRubricMarkList()) {
			if (mark.getRubricValue().getRubricRow().getPosition() == 0 && mark.getRubricValue().getRubricColumn().getPosition() == 0) {
				target = 1;
			}
		}
		final int column0 = target;
		click(seat.findViewById(R.id.layout_student_seating));
		com.melsavik.dialog.RubricGridDlgFragment grid = shown("rubricGridDlgFragment");
		// Waits until the grid's view exists and has a value view at row 0 in the target column.
		TestSupport.waitFor(() -> grid.getView() != null && firstRowValue(grid.getView(), column0) != null, 10000);
		click(firstRowValue(grid.getView(), column0));
		// Captures the total the grid shows before saving, to compare it with the stored text
		// value.
		String shown = ((TextView) grid.getView().findViewById(R.id.txt_total_mark)).getText().toString();
		click(grid.getView().findViewById(R.id.txt_save));
		// the rubric saves in the background and closes once the seat has the mark
		TestSupport.waitFor(() -> shown("rubricGridDlgFragment") == null, 10000);

		db().clear();
		ColumnConfig column = db().getColumnConfigDao().load(rubricColumnId);
		ColumnValue marked = column.getColumnValueByStudentGroup(seated.getStudentGroup());
		// the seat's column keeps the mark the rubric showed, with the first row's new value
		assertTrue(shown, shown.contains(": " + marked.getTextValue() + " / 10"));
		// True if any stored mark sits at row 0 in the target column.
		boolean moved = false;
		for (com.melsavik.model.RubricMark mark : marked.getRubricMarkList()) {
			moved |= mark.getRubricValue().getRubricRow().getPosition() == 0 && mark.getRubricValue().getRubricColumn().getPosition() == column0;
		}
		assertTrue(moved);
	}

	/**
	 * Returns the first RubricValue-tagged view, depth-first, at row position 0 and the given
	 * column position, or null if none matches.
	 */
	private static View firstRowValue(View grid, int column) {
		List<View> found = new ArrayList<>();
		collect(grid, found);
		for (View view : found) {
			RubricValue value = (RubricValue) view.getTag();
			if (value.getRubricRow().getPosition() == 0 && value.getRubricColumn().getPosition() == column) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Depth-first walk that adds every view tagged with a RubricValue, each parent before its
	 * children.
	 */
	private static void collect(View view, List<View> into) {
		if (view.getTag() instanceof RubricValue) {
			into.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}
}
