/*
 * Drives the sample gradebook through its mark editors and checks what each edit leaves in the
 * stored values and on screen. Numbers are typed with typeNumber, which opens a cell's open-mark
 * dialog, presses numpad keys found by their label and accepts. Options are chosen with pick,
 * which lays out the dialog's list until the wanted row exists and clicks it. Every test opens a
 * fresh screen and selects a tab before finding the first student's cells, because the cells are
 * looked up among the views currently shown.
 */
package com.melsavik.controllers;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.grid.GridColumnValueView;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;
import com.melsavik.widgets.grid.GridTwoDimensionalValueCellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.melsavik.controllers.ColumnConfigureTest.titled;
import static com.melsavik.controllers.FormulaEditorTest.student;
import static com.melsavik.controllers.FormulaEditorTest.value;
import static com.melsavik.controllers.GridScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A tap on a cell opens the editor of the column's mark type; the entered mark is stored
 * and the columns that depend on it are recalculated. Locked columns and Starter's column cap
 * refuse the edit.
 */
@RunWith(RobolectricTestRunner.class)
public class GridMarksTest {

	/** Types a number on the numeric keyboard of the open-mark dialog and accepts it. */
	private static void typeNumber(GridScreen screen, ColumnValue cell, String keys) {
		// Each step goes through GridScreen.click, so the dialog is shown and the grid has settled
		// before the next lookup.
		click(screen.cell(cell));
		DialogFragment dialog = screen.dialog("MarkTypeOpenTypeDlgFragment");
		View numpad = dialog.getView().findViewById(R.id.numpad);
		// One click per character, so "8" is a single key and ".." is two presses of the same key.
		for (char key : keys.toCharArray()) {
			click(key(numpad, String.valueOf(key)));
		}
		click(dialog.getView().findViewById(R.id.txt_ok));
	}

	/**
	 * Finds a numpad key by its visible label, searching every TextView under the picker grid; it
	 * fails the test if no label matches.
	 */
	private static View key(View numpad, String text) {
		List<View> keys = new ArrayList<>();
		GridScreen.collect(numpad.findViewById(R.id.rpolicante_dialog_picker_grid), TextView.class, keys);
		for (View key : keys) {
			// contentEquals compares against the CharSequence from getText without converting the
			// styled text first.
			if (text.contentEquals(((TextView) key).getText())) {
				return key;
			}
		}
		throw new AssertionError("no key " + text);
	}

	@Test
	public void typedMarksAreStoredAndTheirCategoryRecalculated() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		Tab term = screen.tab(5);
		StudentGroup first = student(screen, 0);

		// The two marks are typed one after the other, so the Homework check below sees both of
		// them.
		typeNumber(screen, first.getColumnValueByColumnConfig(titled(term, "Project 1")), "8");
		typeNumber(screen, first.getColumnValueByColumnConfig(titled(term, "Project 2")), "5");

		assertEquals(8.0, value(titled(term, "Project 1"), first).getNumericValue(), 1e-9);
		assertEquals(5.0, value(titled(term, "Project 2"), first).getNumericValue(), 1e-9);
		// 6.2 is the value the sample's Homework column must hold after marks of 8 and 5 on the
		// two projects.
		assertEquals(6.2, value(titled(term, "Homework"), first).getNumericValue(), 1e-9);
		// Reads the ColumnValue tagged on the grid cell, so this passes only if the shown cell was
		// refreshed and not just the stored row.
		assertEquals(6.2, ((ColumnValue) screen.cell(value(titled(term, "Homework"), first)).getTag()).getNumericValue(), 1e-9);
	}

	@Test
	public void theAverageRowFollowsAMarkTypedWhileTheListIsFiltered() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		Tab term = screen.tab(5);
		StudentGroup first = student(screen, 0);
		// Filters the grid down to the first student's name; refresh(true) and settle then rebuild
		// the rows before any cell is looked up.
		screen.grid().setFilterQuery(Collections.singletonList(first.getStudent().getName()));
		screen.grid().refresh(true);
		GridScreen.settle();

		typeNumber(screen, first.getColumnValueByColumnConfig(titled(term, "Project 1")), "8");
		typeNumber(screen, first.getColumnValueByColumnConfig(titled(term, "Project 2")), "5");

		// One student is listed, so the average row is the second row of the column
		GridTwoDimensionalValueCellView cells = (GridTwoDimensionalValueCellView) screen.cell(first.getColumnValueByColumnConfig(titled(term, "Homework"))).getParent();
		// Walks the header row until getValueCell returns null, looking for the column whose
		// config id is Homework's.
		for (int x = 0; cells.getValueCell(x, 0) != null; x++) {
			if (cells.getValueCell(x, 0).getColumnConfigId() == titled(term, "Homework").getId()) {
				assertEquals("6.2", ((GridColumnValueView) cells.getValueCell(x, 1).getView()).getText());
				return;
			}
		}
		throw new AssertionError("no Homework column");
	}

	@Test
	public void aNumberThatIsNotOneIsRefused() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		Tab term = screen.tab(5);
		StudentGroup first = student(screen, 0);
		// The stored value is captured first so the refusal can be checked as "unchanged" rather
		// than against a fixed number.
		Double before = value(titled(term, "Project 1"), first).getNumericValue();

		// Two decimal points make a text that is not a number, which the dialog must reject with
		// its incorrect-value message.
		typeNumber(screen, first.getColumnValueByColumnConfig(titled(term, "Project 1")), "..");

		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.marktype_value_incorrect)));
		assertEquals(before, value(titled(term, "Project 1"), first).getNumericValue());
	}

	@Test
	public void attendanceIsMarkedFromThePickerOfItsMarkType() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(1);
		Tab attendance = screen.tab(1);
		// The first column by position in the attendance tab is the day that gets marked.
		ColumnConfig day = ColumnConfig.getByPositionAtTab(attendance, 0);
		StudentGroup first = student(screen, 0);
		String absent = screen.main.getString(R.string.assistance_absent);

		click(screen.cell(first.getColumnValueByColumnConfig(day)));
		DialogFragment picker = screen.dialog("MarkTypePickerTypeDlgFragment");
		ListView values = picker.getView().findViewById(R.id.lv_mark_type_values);
		pick(values, absent);

		MarkTypeValue absentValue = null;
		// Looks up the attendance mark type's option whose name matches the absent label, so the
		// expected icon and number come from the stored option itself.
		for (MarkTypeValue markTypeValue : screen.group.getAttendanceMarkType().getMarkTypeValueList()) {
			if (absent.equals(markTypeValue.getName())) {
				absentValue = markTypeValue;
			}
		}
		// The stored cell must carry both the icon and the numeric value of the chosen option.
		ColumnValue stored = value(day, first);
		assertEquals(absentValue.getIconImage(), stored.getIconNameValue());
		assertEquals(absentValue.getNumericValue(), stored.getNumericValue());
	}

	@Test
	public void aLockedColumnOnlyWarns() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS);
		ColumnConfig project = titled(screen.tab(5), "Project 1");
		// The lock start date is set a minute before now, so it already lies in the past when the
		// cell is clicked.
		project.setIsLocked(true);
		project.setLockStartDate(new Date(System.currentTimeMillis() - 60000));
		project.update();
		// Switching to tab 6 and back to tab 5 reloads the grid, so it shows the column with the
		// lock stored after the screen opened.
		screen.select(6).select(5);
		StudentGroup first = student(screen, 0);

		click(screen.cell(first.getColumnValueByColumnConfig(project)));

		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.columnConfig_lock_alert)));
		// The warning replaces the editor, so no open-mark dialog may exist.
		assertNull(screen.dialog("MarkTypeOpenTypeDlgFragment"));
	}

	@Test
	public void starterAbove150ColumnsMarksOnlyAttendance() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_STARTER);
		// Adds exactly enough columns to the summary tab to bring the count of non-attendance
		// columns to 151. For example, with 40 such columns already stored, it adds 111.
		GridAddColumnTest.fill(screen.tab(7), 151 - ColumnConfig.getNonAssistColumnConfigCount(GridScreen.db()));
		screen.select(5);
		StudentGroup first = student(screen, 0);

		click(screen.cell(first.getColumnValueByColumnConfig(titled(screen.tab(5), "Project 1"))));
		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.catalyst_limitation)));
		assertNull(screen.dialog("MarkTypeOpenTypeDlgFragment"));

		// Attendance columns are outside the cap, so the attendance day still opens its picker on
		// the same plan.
		screen.select(1);
		click(screen.cell(first.getColumnValueByColumnConfig(ColumnConfig.getByPositionAtTab(screen.tab(1), 0))));
		assertTrue(screen.dialog("MarkTypePickerTypeDlgFragment") != null);
	}

	/** Clicks the row of a list that shows a text, once the list has loaded and laid it out. */
	static void pick(ListView list, String text) {
		// Waits up to 10000 ms for the row, re-measuring the list on every check because rows only
		// exist once the list is laid out.
		try {
			TestSupport.waitFor(() -> row(list, text) >= 0, 10000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// The position is read again after the wait; a negative result fails the test and names
		// the missing text.
		int position = row(list, text);
		if (position < 0) {
			throw new AssertionError("no row " + text);
		}
		// getChildAt indexes only the visible children, so the adapter position is shifted by the
		// first visible position.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(child, position, list.getItemIdAtPosition(position));
		// Idles and settles afterwards so that the stored mark and the refreshed grid are in place
		// before the caller asserts.
		TestSupport.idle(1000);
		GridScreen.settle();
	}

	/**
	 * Returns the adapter position of the first visible row that has a TextView with exactly this
	 * text, or -1 if there is none.
	 */
	private static int row(ListView list, String text) {
		// An exact 480 by 1600 measure and layout makes the ListView create its row views even
		// when no window has laid it out.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		for (int i = 0; i < list.getChildCount(); i++) {
			List<View> texts = new ArrayList<>();
			GridScreen.collect(list.getChildAt(i), TextView.class, texts);
			for (View view : texts) {
				if (text.contentEquals(((TextView) view).getText())) {
					return list.getFirstVisiblePosition() + i;
				}
			}
		}
		return -1;
	}
}
