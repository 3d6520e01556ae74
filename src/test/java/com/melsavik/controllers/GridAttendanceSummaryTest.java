/*
 * Sets the first student's marks on the attendance tab (tab 1) and checks the calculated
 * attendance ratio column at position 0 of the summary tab. The helper writes each mark and then
 * refreshes the dependent columns, which carries the marks into the ratio before value reloads it.
 */
package com.melsavik.controllers;

import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melsavik.controllers.FormulaEditorTest.student;
import static com.melsavik.controllers.FormulaEditorTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The calculated attendance ratio of the summary tab, counted from the marks of the attendance tab
 * (a student's count per attendance mark is AttendanceTabTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class GridAttendanceSummaryTest {

	/** Marks the five sample days of the first student: four present, one absent. */
	private static void fourPresentOneAbsent(GridScreen screen) {
		// Every attendance column gets a mark for the first student: index 2 as absent, the rest
		// as present. The five sample days therefore give 4 present out of 5.
		StudentGroup first = student(screen, 0);
		Tab attendance = screen.tab(1);
		attendance.resetColumnConfigList();
		int day = 0;
		for (ColumnConfig column : attendance.getColumnConfigList()) {
			ColumnValue columnValue = first.getColumnValueByColumnConfig(column);
			boolean absent = day++ == 2;
			columnValue.setIconNameValue(absent ? "ic_grid_43" : "ic_grid_42");
			// Clears the number and the text, so the icon alone is the mark.
			columnValue.setNumericValue(null);
			columnValue.setTextValue(null);
			columnValue.update();
			// Runs after update for each column, so the dependent ratio is recalculated from the
			// mark just stored.
			columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
		}
	}

	@Test
	public void theCalculatedAttendanceRatioCountsThePresentDays() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS);
		fourPresentOneAbsent(screen);
		ColumnConfig ratio = ColumnConfig.getByPositionAtTab(screen.tab(7), 0);
		assertTrue(ratio.isCalculatedAttendancePercentColumn());

		ColumnValue firstRatio = value(ratio, student(screen, 0));
		// 4 present days out of 5 gives 0.8, shown as 80 %. The colour is the one the column
		// returns for that value.
		assertEquals(0.8, firstRatio.getNumericValue(), 1e-9);
		assertEquals("80 %", firstRatio.getTextValue());
		assertEquals("dbffdb", ratio.getBackgroundColor(firstRatio.getNumericValue()));
	}

	@Test
	public void aRatioWithoutItsDatesIsLeftEmpty() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS);
		fourPresentOneAbsent(screen);
		ColumnConfig ratio = ColumnConfig.getByPositionAtTab(screen.tab(7), 0);
		// With the start date cleared and the recalculation forced, both the number and the text
		// of the ratio must be null, even though marks exist.
		ratio.setCalculatedAttendanceStartDate(null);
		ratio.update();
		ratio.updateColumnValuesForcingRecalculation(true);

		ColumnValue firstRatio = value(ratio, student(screen, 0));
		firstRatio.updateForcingRecalculation();
		assertNull(firstRatio.getNumericValue());
		assertNull(firstRatio.getTextValue());
	}
}
