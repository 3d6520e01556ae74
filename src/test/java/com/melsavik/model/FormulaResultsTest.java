/*
 * Checks how formulas are calculated, using the sample group's tab at position 5. Marks are
 * entered the way the mark dialogs store them, and dependent columns are then recalculated.
 * Results are read back after clearing the DAO session, so the tests see stored values. Extra
 * calculated columns are created with a given formula, and NumberHelper.roundDouble and
 * ColumnValue.applyRoundAndConditionalValues are called directly.
 */
package com.melsavik.model;

import com.melsavik.additio.R;
import com.melsavik.custom.ConditionalValueResult;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.NumberHelper;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules that formulas rest on, seen on the sample group's first term: category averages and
 * weighted averages as marks change, missing marks, FX functions and conditions, rounding modes
 * and conditional values.
 */
@RunWith(RobolectricTestRunner.class)
public class FormulaResultsTest {

	private AppCommons app;
	private Group group;
	private Tab term;
	private StudentGroup student;

	/**
	 * Each test runs on a fresh sample group. If several tabs sit at position 5, the last one in
	 * the list is used. The student is the group's first student.
	 */
	@Before
	public void setUp() {
		app = TestSupport.app();
		group = Group.createSampleGroup(app, Rubric.createSampleRubric(app));
		for (Tab tab : group.getTabList()) {
			if (tab.getPosition() == 5) {
				term = tab;
			}
		}
		student = group.getStudentGroupList().get(0);
	}

	/**
	 * Looks up a column of the term by title and throws an AssertionError with that title if none
	 * matches. The column cache is reset so columns added by calculated() are found.
	 */
	private ColumnConfig column(String title) {
		term.resetColumnConfigList();
		for (ColumnConfig column : term.getAllColumnConfigList()) {
			if (title.equals(column.getTitle())) {
				return column;
			}
		}
		throw new AssertionError(title);
	}

	/** Enters a numeric mark the way the mark dialogs store it, then recalculates its dependents. */
	private void mark(ColumnConfig column, StudentGroup studentGroup, Double value) {
		// The current values are saved as the old values before they are overwritten, so
		// recalculation receives both the previous and the new mark.
		ColumnValue columnValue = studentGroup.getColumnValueByColumnConfig(column);
		columnValue.setNumericOldValue(columnValue.getNumericValue());
		columnValue.setTextOldValue(columnValue.getTextValue());
		columnValue.setNumericValue(value);
		// A null mark also clears the text. Otherwise the text is the number with at most two
		// decimals, for example 8.0 becomes "8".
		columnValue.setTextValue(value == null ? null : new DecimalFormat("0.##").format(value));
		columnValue.update();
		columnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
	}

	/**
	 * The session is cleared and the student loaded again, so the value comes from the database
	 * and not from an entity cached in memory.
	 */
	private Double result(ColumnConfig column, StudentGroup studentGroup) {
		app.getDaoSession().clear();
		return app.getDaoSession().getStudentGroupDao().load(studentGroup.getId())
				.getColumnValueByColumnConfig(column).getNumericValue();
	}

	/** A calculated column of the first term holding the given formula, with its values computed. */
	private ColumnConfig calculated(String formula) {
		// The column is inserted before its values are created, because createRelatedColumnValues
		// needs the stored column. Rounding mode 0 means two decimals.
		ColumnConfig column = new ColumnConfig();
		column.setDefaults();
		column.setTab(term);
		column.setTitle("F");
		column.setIsCalculatedColumn(true);
		column.setVirtualMarkTypeType(1);
		column.setRoundingMode(0);
		column.setRoundingDecimal(0);
		column.setPosition(50);
		column.setFormula(formula);
		app.getDaoSession().getColumnConfigDao().insert(column);
		column.createRelatedColumnValues(app.getDaoSession());
		column.updateColumnValuesForcingRecalculation();
		return column;
	}

	@Test
	public void categoryAndFinalAveragesFollowTheEnteredMarks() {
		mark(column("Project 1"), student, 8.0);
		mark(column("Project 2"), student, 5.0);
		// Homework weighs its projects 40/60: 8*0.4 + 5*0.6
		assertEquals(6.2, result(column("Homework"), student), 1e-9);

		mark(column("Exam 1"), student, 6.0);
		mark(column("Exam 2"), student, 9.0);
		// Exams is the plain average of its exams
		assertEquals(7.5, result(column("Exams"), student), 1e-9);

		// Final weighs Exams, Homework and the rubric 30/50/20
		Double rubric = result(column("Presentation"), student);
		// 7.5 × 0.3 + 6.2 × 0.5 = 5.35, plus 0.2 times the Presentation value, which counts as 0
		// when it is null.
		double expected = 7.5 * 0.3 + 6.2 * 0.5 + (rubric == null ? 0 : rubric) * 0.2;
		assertEquals(expected, result(column("Final"), student), 1e-9);
		// Final grade shows the final through its value ranges
		app.getDaoSession().clear();
		ColumnValue grade = app.getDaoSession().getStudentGroupDao().load(student.getId())
				.getColumnValueByColumnConfig(column("Final grade"));
		// The stored text of the grade must equal the text of the value range that matches its
		// stored number.
		assertEquals(column("Final grade").getValueRange(grade.getNumericValue()).getText(), grade.getTextValue());
	}

	@Test
	public void aFormulaWithoutAnyMarkHasNoValueUnlessEmptyCountsAsZero() {
		ColumnConfig exam1 = column("Exam 1");
		ColumnConfig exam2 = column("Exam 2");
		mark(exam1, student, null);
		mark(exam2, student, null);
		// The formula tokens are joined by '#', and each column is named by its
		// getIdentifierForFormula.
		ColumnConfig sum = calculated(exam1.getIdentifierForFormula() + "#+#" + exam2.getIdentifierForFormula());
		assertNull(result(sum, student));

		mark(exam2, student, 4.0);
		// With only Exam 2 marked, the sum is 4, because the empty Exam 1 is left out and not
		// added as a number.
		assertEquals(4.0, result(sum, student), 1e-9);

		mark(exam2, student, null);
		app.getDaoSession().clear();
		// The flag is set on a freshly loaded group, and the column is loaded again before the
		// forced recalculation, so the recalculation works from the stored group after the cache
		// was cleared.
		Group stored = app.getDaoSession().getGroupDao().load(group.getId());
		stored.setTreatEmptyAsZero(true);
		stored.update();
		app.getDaoSession().getColumnConfigDao().load(sum.getId()).updateColumnValuesForcingRecalculation();
		assertEquals(0.0, result(sum, student), 1e-9);
	}

	@Test
	public void functionsPercentAndConditionsAreEvaluated() {
		ColumnConfig exam1 = column("Exam 1");
		ColumnConfig exam2 = column("Exam 2");
		String a = exam1.getIdentifierForFormula();
		String b = exam2.getIdentifierForFormula();
		mark(exam1, student, 4.0);
		mark(exam2, student, 8.0);

		// The arguments of FX functions are separated by ';'. For 4 and 8: max 8, min 4, sum 12,
		// average 6, and 50 % of 4 is 2.
		assertEquals(8.0, result(calculated("FX-MAX(" + a + ";" + b + ")"), student), 1e-9);
		assertEquals(4.0, result(calculated("FX-MIN(" + a + ";" + b + ")"), student), 1e-9);
		assertEquals(12.0, result(calculated("FX-SUM(" + a + ";" + b + ")"), student), 1e-9);
		assertEquals(6.0, result(calculated("FX-AVG(" + a + ";" + b + ")"), student), 1e-9);
		assertEquals(2.0, result(calculated("50#%#*#" + a), student), 1e-9);
		// The IF takes a condition, a value when true and a value when false, separated by ','
		// tokens. 8 >= 5 gives 1.
		ColumnConfig passed = calculated("FX-IF#(#" + b + "#>=#5#,#1#,#0#)");
		assertEquals(1.0, result(passed, student), 1e-9);
		// Entering a mark recalculates its dependent columns, so the condition result for 3
		// becomes 0 without a forced recalculation.
		mark(exam2, student, 3.0);
		assertEquals(0.0, result(passed, student), 1e-9);
	}

	@Test
	public void onlyWellFormedFormulasAreAccepted() {
		String a = "[C-a]";
		assertTrue(ColumnConfig.isValidCalculatedFormula(a + "#+#" + a + "#*#2"));
		assertTrue(ColumnConfig.isValidCalculatedFormula("(#" + a + "#+#1#)#/#2"));
		assertFalse(ColumnConfig.isValidCalculatedFormula(a + "#+"));
		// Two operands with no operator between them are rejected, as are a trailing operator, an
		// unclosed bracket and null.
		assertFalse(ColumnConfig.isValidCalculatedFormula(a + "#" + a));
		assertFalse(ColumnConfig.isValidCalculatedFormula("(#" + a));
		assertFalse(ColumnConfig.isValidCalculatedFormula(null));
		assertTrue(ColumnConfig.isValidCalculatedFormula("FX-IF#(#" + a + "#>=#5#,#1#,#0#)"));
		// The condition of an IF must contain exactly one comparison. None is rejected, and so are
		// two.
		assertFalse(ColumnConfig.isValidCalculatedFormula("FX-IF#(#" + a + "#,#1#,#0#)"));
		assertFalse(ColumnConfig.isValidCalculatedFormula("FX-IF#(#" + a + "#>#1#>#2#,#1#,#0#)"));
	}

	@Test
	public void roundingModesSnapToTheChosenStep() {
		// mode 0 none (two decimals), 1 up, 2 down, 3 nearest; step 0 whole, 1 halves, 2 quarters, 3 tenths, 4 hundredths
		assertEquals(7.46, NumberHelper.roundDouble(7.456, 0, 0), 1e-9);
		assertEquals(8.0, NumberHelper.roundDouble(7.1, 1, 0), 1e-9);
		assertEquals(7.0, NumberHelper.roundDouble(7.9, 2, 0), 1e-9);
		assertEquals(8.0, NumberHelper.roundDouble(7.5, 3, 0), 1e-9);
		assertEquals(7.5, NumberHelper.roundDouble(7.3, 1, 1), 1e-9);
		assertEquals(7.0, NumberHelper.roundDouble(7.49, 2, 1), 1e-9);
		// 7.25 lies exactly between 7.0 and 7.5 and goes up to 7.5, while 7.24 goes down to 7.0.
		assertEquals(7.5, NumberHelper.roundDouble(7.25, 3, 1), 1e-9);
		assertEquals(7.0, NumberHelper.roundDouble(7.24, 3, 1), 1e-9);
		assertEquals(7.25, NumberHelper.roundDouble(7.1, 1, 2), 1e-9);
		assertEquals(7.5, NumberHelper.roundDouble(7.74, 2, 2), 1e-9);
		// On quarters the midpoint between 7.0 and 7.25 is 7.125. 7.13 is above it and rounds to
		// 7.25, and 7.12 is below it and rounds to 7.0.
		assertEquals(7.25, NumberHelper.roundDouble(7.13, 3, 2), 1e-9);
		assertEquals(7.0, NumberHelper.roundDouble(7.12, 3, 2), 1e-9);
		assertEquals(7.5, NumberHelper.roundDouble(7.45, 3, 3), 1e-9);
		assertEquals(7.46, NumberHelper.roundDouble(7.451, 1, 4), 1e-9);
		assertNull(NumberHelper.roundDouble(null, 3, 0));
	}

	@Test
	public void conditionalValuesReplaceTheRoundedNumber() {
		ColumnConfig finalGrade = column("Final grade");
		// For 7.0, Final grade uses its value ranges and shows the text of range 5 instead of the
		// number.
		ConditionalValueResult good = ColumnValue.applyRoundAndConditionalValues(finalGrade, 7.0, "");
		assertTrue(good.isApplyValueRange());
		assertEquals(app.getString(R.string.samplegroup_valueRange5), good.getStringValue());
		// The range is matched on the rounded number: 8.999 rounds to 9, which is excellent
		finalGrade.setRoundingMode(3);
		finalGrade.setRoundingDecimal(0);
		// Rounding to the nearest whole number turns 8.6 into 9 before the ranges are matched,
		// which selects range 6.
		assertEquals(app.getString(R.string.samplegroup_valueRange6),
				ColumnValue.applyRoundAndConditionalValues(finalGrade, 8.6, "").getStringValue());
		// Exams has no value ranges, so the result is the number rounded to two decimals and
		// formatted as text.
		ConditionalValueResult plain = ColumnValue.applyRoundAndConditionalValues(column("Exams"), 7.456, "");
		assertFalse(plain.isApplyValueRange());
		assertEquals(new DecimalFormat("0.##").format(7.46), plain.getStringValue());
	}
}
