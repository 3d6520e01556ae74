package com.melsavik.controllers;

import android.view.View;

import com.melsavik.adapter.AttendanceSummaryListAdapter;
import com.melsavik.adapter.AttendanceSummaryListItem;
import com.melsavik.additio.R;
import com.melsavik.dialog.AttendanceSummaryDlgFragment;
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

import static com.melsavik.controllers.FormulaEditorTest.student;
import static com.melsavik.controllers.FormulaEditorTest.value;
import static com.melsavik.controllers.GridScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Attendance summaries the grid rests on: a student's count per attendance mark, and the
 * calculated attendance ratio of the summary tab.
 */
@RunWith(RobolectricTestRunner.class)
public class GridAttendanceSummaryTest {

	/** Marks the five sample days of the first student: four present, one absent. */
	private static void fourPresentOneAbsent(GridScreen screen) {
		StudentGroup first = student(screen, 0);
		Tab attendance = screen.tab(1);
		attendance.resetColumnConfigList();
		int day = 0;
		for (ColumnConfig column : attendance.getColumnConfigList()) {
			ColumnValue columnValue = first.getColumnValueByColumnConfig(column);
			boolean absent = day++ == 2;
			columnValue.setIconNameValue(absent ? "ic_grid_43" : "ic_grid_42");
			columnValue.setNumericValue(null);
			columnValue.setTextValue(null);
			columnValue.update();
			columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
		}
	}

	@Test
	public void aStudentsSummaryCountsEachAttendanceMark() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS);
		fourPresentOneAbsent(screen);
		screen.select(1);
		StudentGroup first = student(screen, 0);

		List<View> summaries = new ArrayList<>();
		GridScreen.collect(screen.fragment.getView(), View.class, summaries);
		View firstSummary = null;
		for (View summary : summaries) {
			if (summary.getTag() instanceof StudentGroup && ((StudentGroup) summary.getTag()).getId().equals(first.getId())) {
				firstSummary = summary;
			}
		}
		click(firstSummary);

		AttendanceSummaryDlgFragment dialog = screen.dialog("AttendanceSummaryDlgFragment");
		AttendanceSummaryListAdapter adapter = (AttendanceSummaryListAdapter)
				((android.widget.ListView) dialog.getView().findViewById(R.id.lv_attendance)).getAdapter();
		int present = -1;
		int absent = -1;
		for (AttendanceSummaryListItem item : adapter.getItems()) {
			if (item.getName().equals(screen.main.getString(R.string.assistance_present))) {
				present = item.getValue();
				assertEquals(80.0, item.getPercent(), 1e-9);
			}
			if (item.getName().equals(screen.main.getString(R.string.assistance_absent))) {
				absent = item.getValue();
			}
		}
		assertEquals(4, present);
		assertEquals(1, absent);
	}

	@Test
	public void theCalculatedAttendanceRatioCountsThePresentDays() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS);
		fourPresentOneAbsent(screen);
		ColumnConfig ratio = ColumnConfig.getByPositionAtTab(screen.tab(7), 0);
		assertTrue(ratio.isCalculatedAttendancePercentColumn());

		ColumnValue firstRatio = value(ratio, student(screen, 0));
		assertEquals(0.8, firstRatio.getNumericValue(), 1e-9);
		assertEquals("80 %", firstRatio.getTextValue());
		assertEquals("dbffdb", ratio.getBackgroundColor(firstRatio.getNumericValue()));
	}
}
