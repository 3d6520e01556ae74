/*
 * Tests open the grid screen built from the sample group, select a tab and click a column header
 * to get the column dialog. They then check what the dialog saves, deletes or refuses. titled()
 * and at() reset the tab's cached column list before each lookup, so changes made through the
 * dialog are seen, and GridScreen.db().clear() is called before each DAO load. The last test calls
 * ColumnConfig's range methods directly to pin down which bound of each band is included.
 */
package com.melsavik.controllers;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.dialog.ColumnConfigDlgFragment;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.melsavik.controllers.GridScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A column header opens the column dialog, which saves or deletes the column; the rules of
 * its value and colour ranges and of its rounding.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnConfigureTest {

	private static ColumnConfig at(Tab tab, int position) {
		// Resets the cached list so the lookup by position reads the tab's current columns.
		tab.resetColumnConfigList();
		return ColumnConfig.getByPositionAtTab(tab, position);
	}

	/** A sample column by its title ("Final grade": the final mark as text through four value ranges). */
	static ColumnConfig titled(Tab tab, String title) {
		tab.resetColumnConfigList();
		// Returns the first column with that exact title. If none matches, it throws
		// AssertionError.
		for (ColumnConfig column : tab.getAllColumnConfigList()) {
			if (title.equals(column.getTitle())) {
				return column;
			}
		}
		throw new AssertionError("no column " + title);
	}

	private static ColumnConfigDlgFragment openHeader(GridScreen screen, ColumnConfig column) {
		// Clicking a column header must show the dialog under this tag.
		click(screen.header(column));
		return screen.dialog("ColumnConfigDlgFragment");
	}

	@Test
	public void aRenamedColumnIsStoredAndItsHeaderShowsTheNewTitle() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		ColumnConfig comments = titled(screen.tab(5), "Comments");

		ColumnConfigDlgFragment dialog = openHeader(screen, comments);
		((FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_title)).setText("Oral notes");
		click(dialog.getView().findViewById(R.id.txt_save));

		GridScreen.db().clear();
		assertEquals("Oral notes", GridScreen.db().getColumnConfigDao().load(comments.getId()).getTitle());
		// The header view's tag holds the column object, whose title must change too, so the grid
		// shows the new name without reopening.
		assertEquals("Oral notes", ((ColumnConfig) screen.header(comments).getTag()).getTitle());
	}

	@Test
	public void aColumnOutsideEveryFormulaIsDeletedAfterConfirming() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		Tab term = screen.tab(5);
		ColumnConfig comments = titled(term, "Comments");
		int before = term.getColumnConfigList().size();

		ColumnConfigDlgFragment dialog = openHeader(screen, comments);
		click(dialog.getView().findViewById(R.id.txt_delete));
		click(TestSupport.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));

		term.resetColumnConfigList();
		assertEquals(before - 1, term.getColumnConfigList().size());
		// header() is expected to throw AssertionError for a column that is gone.
		// IllegalStateException is not an AssertionError, so it escapes the catch and fails the
		// test if a header is still found.
		try {
			screen.header(comments);
			throw new IllegalStateException("the deleted column still has a header");
		} catch (AssertionError expected) {
			// no header any more
		}
	}

	@Test
	public void aColumnUsedByAFormulaIsKept() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		Tab term = screen.tab(5);
		ColumnConfig presentation = titled(term, "Presentation");
		int before = term.getColumnConfigList().size();

		ColumnConfigDlgFragment dialog = openHeader(screen, presentation);
		// No confirmation is clicked. Because the column takes part in a formula, the refusal
		// message appears instead, and the column count stays the same.
		click(dialog.getView().findViewById(R.id.txt_delete));

		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.columnConfig_noDeleteIsInFormula)));
		term.resetColumnConfigList();
		assertEquals(before, term.getColumnConfigList().size());
	}

	@Test
	public void starterCannotSaveAColumnWithMoreThanThreeValueRanges() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_STARTER).select(5);
		ColumnConfig finalGrade = titled(screen.tab(5), "Final grade");
		// The sample column has four value ranges. For the starter plan even a plain rename is
		// refused with the plan-limit message, the dialog stays open, and the stored title never
		// becomes "Grade".
		assertEquals(4, finalGrade.getValueRangeList().size());

		ColumnConfigDlgFragment dialog = openHeader(screen, finalGrade);
		((FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_title)).setText("Grade");
		click(dialog.getView().findViewById(R.id.txt_save));

		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.catalyst_limitation)));
		assertNotNull(screen.dialog("ColumnConfigDlgFragment"));
		GridScreen.db().clear();
		assertFalse("Grade".equals(GridScreen.db().getColumnConfigDao().load(finalGrade.getId()).getTitle()));
	}

	@Test
	public void roundingToTheNearestWholeNumberRecalculatesTheColumn() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(7);
		ColumnConfig weighted = at(screen.tab(7), 5);

		ColumnConfigDlgFragment dialog = openHeader(screen, weighted);
		View view = dialog.getView();
		// Clicking the status row enables rounding before the spinners are set. Positions 3 and 0
		// must be stored unchanged as rounding mode and decimals.
		click(view.findViewById(R.id.rl_rounding_status));
		((Spinner) view.findViewById(R.id.sp_rounding_mode)).setSelection(3);
		((Spinner) view.findViewById(R.id.sp_rounding_decimal)).setSelection(0);
		TestSupport.idle(500);
		click(view.findViewById(R.id.txt_save));

		GridScreen.db().clear();
		ColumnConfig stored = GridScreen.db().getColumnConfigDao().load(weighted.getId());
		assertEquals(3, stored.getRoundingMode().intValue());
		assertEquals(0, stored.getRoundingDecimal().intValue());
		// Each value that has a number must now have text equal to Math.round of that number; for
		// example 7.5 gives "8" and 7.49 gives "7". The count guards against a loop that checked
		// nothing.
		int withValues = 0;
		for (ColumnValue value : stored.getColumnValueList()) {
			if (value.getNumericValue() != null) {
				withValues++;
				assertEquals(String.valueOf(Math.round(value.getNumericValue())), value.getTextValue());
			}
		}
		assertTrue(withValues > 0);
	}

	@Test
	public void valueAndColourRangesHonourTheirIncludedBounds() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS);
		Tab term = screen.tab(5);
		ColumnConfig finalGrade = titled(term, "Final grade");
		// Text bands [0,5) [5,7) [7,9) [9,10]
		assertEquals(screen.main.getString(R.string.samplegroup_valueRange3), finalGrade.getValueRange(4.99).getText());
		assertEquals(screen.main.getString(R.string.samplegroup_valueRange4), finalGrade.getValueRange(5.0).getText());
		assertEquals(screen.main.getString(R.string.samplegroup_valueRange5), finalGrade.getValueRange(7.0).getText());
		assertEquals(screen.main.getString(R.string.samplegroup_valueRange6), finalGrade.getValueRange(10.0).getText());
		// 10.5 lies above the last band and null has no band, so both lookups return null.
		assertEquals(null, finalGrade.getValueRange(10.5));
		assertEquals(null, finalGrade.getValueRange(null));
		// Colour bands [0,5) [5,6] (6,10]
		assertEquals("ffe6db", finalGrade.getBackgroundColor(4.9));
		assertEquals("f2dcff", finalGrade.getBackgroundColor(6.0));
		assertEquals("dbffdb", finalGrade.getBackgroundColor(6.1));
		// This band has a background colour but no text colour, so the text colour getter returns
		// null.
		assertEquals(null, finalGrade.getTextColor(6.1));
		// A band from 1 to 1 colours exactly 1 (attendance ratio of the summary tab)
		ColumnConfig attendanceRatio = at(screen.tab(7), 0);
		// The band from 1 to 1 matches only 1.0. 0.8 and 0.79 get different colours, so the bound
		// between those bands lies between them, with 0.8 on the upper side.
		assertEquals("cfcffc", attendanceRatio.getBackgroundColor(1.0));
		assertEquals("dbffdb", attendanceRatio.getBackgroundColor(0.8));
		assertEquals("f0c7c4", attendanceRatio.getBackgroundColor(0.79));
	}
}
