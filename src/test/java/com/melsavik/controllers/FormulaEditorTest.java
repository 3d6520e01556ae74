/*
 * Drives the grid's formula dialogs under Robolectric and checks what ends up in the database.
 * Each test opens a sample group through GridScreen and taps a calculated cell of the first
 * student to open FormulaGeneratorDlgFragment or FormulaFxDlgFragment. It then presses the
 * dialog's buttons and reloads the column after db().clear(), so the reload is not served from
 * objects already in memory. The student and value helpers are static and are also used by the
 * other grid tests. value clears the session itself, so it can be called right after any edit.
 */
package com.melsavik.controllers;

import android.view.View;
import android.widget.Button;

import com.melsavik.additio.R;
import com.melsavik.dialog.FormulaGeneratorDlgFragment;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.melsavik.controllers.ColumnConfigureTest.titled;
import static com.melsavik.controllers.GridScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A calculated cell opens the formula editor; a saved formula recalculates the column, a
 * malformed one and a circular reference are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class FormulaEditorTest {

	/**
	 * Resets the group's cached student list before searching, so students added or moved since
	 * the last read are found; position 0 is the first row. A missing position throws
	 * AssertionError rather than returning null, so the test fails at the lookup.
	 */
	static StudentGroup student(GridScreen screen, int position) {
		screen.group.resetStudentGroupList();
		for (StudentGroup studentGroup : screen.group.getStudentGroupList()) {
			if (studentGroup.getPosition() == position) {
				return studentGroup;
			}
		}
		throw new AssertionError("no student at " + position);
	}

	/**
	 * Clears the session, reloads the column by id and matches the student's value by id.
	 * Reassigning the parameter leaves the caller's reference untouched. It throws if the student
	 * has no value in that column.
	 */
	static ColumnValue value(ColumnConfig column, StudentGroup student) {
		GridScreen.db().clear();
		column = GridScreen.db().getColumnConfigDao().load(column.getId());
		for (ColumnValue value : column.getColumnValueList()) {
			if (value.getStudentGroupId() == student.getId()) {
				return value;
			}
		}
		throw new AssertionError("no value");
	}

	/**
	 * Taps the first student's cell in the column and returns the dialog shown under the tag
	 * FormulaGeneratorDlgFragment.
	 */
	private static FormulaGeneratorDlgFragment openEditor(GridScreen screen, ColumnConfig column) {
		click(screen.cell(student(screen, 0).getColumnValueByColumnConfig(column)));
		return screen.dialog("FormulaGeneratorDlgFragment");
	}

	/**
	 * Collects every Button under layout_columns of the editor and returns the one whose label
	 * equals the title. contentEquals compares against the CharSequence directly, so a styled
	 * label still matches.
	 */
	private static View columnButton(FormulaGeneratorDlgFragment editor, String title) {
		List<View> buttons = new ArrayList<>();
		GridScreen.collect(editor.getView().findViewById(R.id.layout_columns), Button.class, buttons);
		for (View button : buttons) {
			if (title.contentEquals(((Button) button).getText())) {
				return button;
			}
		}
		throw new AssertionError("no column button " + title);
	}

	@Test
	public void aSavedFormulaIsStoredAndRecalculatesEveryStudent() {
		// The expected stored formula is Final's identifier followed by #-#1, so the editor opens
		// with a formula that is just that identifier, and the subtract and 1 taps append to it.
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		Tab term = screen.tab(5);
		ColumnConfig finalMark = titled(term, "Final");
		ColumnConfig finalGrade = titled(term, "Final grade");

		FormulaGeneratorDlgFragment editor = openEditor(screen, finalGrade);
		click(editor.getView().findViewById(R.id.btn_subtract));
		click(editor.getView().findViewById(R.id.btn_1));
		click(editor.getView().findViewById(R.id.txt_save));

		GridScreen.db().clear();
		assertEquals(finalMark.getIdentifierForFormula() + "#-#1",
				GridScreen.db().getColumnConfigDao().load(finalGrade.getId()).getFormula());
		// Students with no Final number are skipped. The last assertion requires at least one
		// comparison, so a fixture with no numbers cannot pass. For example, a base of 7.5 must
		// give 6.5, within 1e-9.
		int compared = 0;
		for (StudentGroup studentGroup : screen.group.getStudentGroupList()) {
			Double base = value(finalMark, studentGroup).getNumericValue();
			if (base != null) {
				assertEquals(base - 1, value(finalGrade, studentGroup).getNumericValue(), 1e-9);
				compared++;
			}
		}
		assertTrue(compared > 0);
	}

	@Test
	public void aFormulaEndingInAnOperatorIsRefused() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		ColumnConfig finalGrade = titled(screen.tab(5), "Final grade");
		// Read before the editor opens, so the reload at the end can show that the refused save
		// left the stored formula unchanged.
		String before = finalGrade.getFormula();

		FormulaGeneratorDlgFragment editor = openEditor(screen, finalGrade);
		click(editor.getView().findViewById(R.id.btn_subtract));
		click(editor.getView().findViewById(R.id.txt_save));

		// The refusal shows the incorrect-formula message and leaves the editor open.
		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.formulaGenerator_incorrectFormula)));
		assertNotNull(screen.dialog("FormulaGeneratorDlgFragment"));
		GridScreen.db().clear();
		assertEquals(before, GridScreen.db().getColumnConfigDao().load(finalGrade.getId()).getFormula());
	}

	@Test
	public void aColumnThatDependsOnTheEditedOneCannotBeAdded() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(7);
		Tab summary = screen.tab(7);
		ColumnConfig scaledAverage = ColumnConfig.getByPositionAtTab(summary, 4);
		ColumnConfig copy = ColumnConfig.getByPositionAtTab(summary, 6);
		// Column 6 of the summary tab has a formula made only of column 4's bracketed guid, so
		// putting column 6 into column 4's formula would make a loop.
		assertEquals("[C-" + scaledAverage.getGuid() + "]", copy.getFormula());

		FormulaGeneratorDlgFragment editor = openEditor(screen, scaledAverage);
		// Counts the child views of layout_formula before the tap; the same count afterwards shows
		// the refused button added nothing.
		int before = ((android.view.ViewGroup) editor.getView().findViewById(R.id.layout_formula)).getChildCount();
		click(columnButton(editor, copy.getTitle()));

		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.formulaGenerator_circularReferences)));
		assertEquals(before, ((android.view.ViewGroup) editor.getView().findViewById(R.id.layout_formula)).getChildCount());
	}

	@Test
	public void theWeightedAverageDialogCanLeaveEmptyMarksOut() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(7);
		ColumnConfig weighted = ColumnConfig.getByPositionAtTab(screen.tab(7), 5);
		// Column 5 of the summary tab starts out with a weighted-average function formula.
		assertTrue(weighted.getFormula().startsWith("FX-WAVG("));

		click(screen.cell(student(screen, 0).getColumnValueByColumnConfig(weighted)));
		com.melsavik.dialog.FormulaFxDlgFragment dialog = screen.dialog("FormulaFxDlgFragment");
		((android.widget.CheckBox) dialog.getView().findViewById(R.id.chck_avoid_whites)).setChecked(true);
		// Ticking chck_avoid_whites before OK must change the stored function prefix. The checks
		// below also require four weighted columns to parse back from the formula, and the
		// substrings :[30 and :[50 to remain.
		click(dialog.getView().findViewById(R.id.btn_ok));

		GridScreen.db().clear();
		String formula = GridScreen.db().getColumnConfigDao().load(weighted.getId()).getFormula();
		assertTrue(formula, formula.startsWith("FX-WAVGAW("));
		assertEquals(4, ColumnConfig.getWeightedColumnConfigsFromFormula(GridScreen.db(), formula).size());
		assertTrue(formula.contains(":[30") && formula.contains(":[50"));
	}
}
