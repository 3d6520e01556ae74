/*
 * Exercises the grid's long-press menus: the comment entry of a cell, copy followed by paste or
 * paste as link on column headers, and the add-column entry of a category. Menus are opened with
 * longPressAndChoose or chooseMenu. Results are read back through value, which reloads the column,
 * and through added, which picks out by id the columns a paste created. The last test draws a
 * category cell twice to locate its file icon, then taps that spot.
 */
package com.melsavik.controllers;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.FileRelation;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.model.ValueRange;
import com.melsavik.testing.TestSupport;
import com.melsavik.widgets.grid.GridColumnConfigCategoryCellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static com.melsavik.controllers.ColumnConfigureTest.titled;
import static com.melsavik.controllers.FormulaEditorTest.student;
import static com.melsavik.controllers.FormulaEditorTest.value;
import static com.melsavik.controllers.GridScreen.click;
import static com.melsavik.controllers.GridScreen.longPressAndChoose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The long-press menus of cells, column headers and categories.
 */
@RunWith(RobolectricTestRunner.class)
public class GridContextMenuTest {

	/**
	 * Compares ids, because the objects in before need not be the same instances as those in the
	 * reloaded list. What remains are the columns created since the snapshot.
	 */
	private static List<ColumnConfig> added(Tab tab, List<ColumnConfig> before) {
		tab.resetColumnConfigList();
		List<ColumnConfig> now = new ArrayList<>(tab.getAllColumnConfigList());
		List<Long> old = new ArrayList<>();
		for (ColumnConfig column : before) {
			old.add(column.getId());
		}
		now.removeIf(column -> old.contains(column.getId()));
		return now;
	}

	@Test
	public void aCellCommentIsStoredFromTheCellMenu() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		ColumnConfig project = titled(screen.tab(5), "Project 1");
		StudentGroup first = student(screen, 0);

		// Long-presses the first student's Project 1 cell and picks the comment entry by its
		// label.
		longPressAndChoose(screen.cell(first.getColumnValueByColumnConfig(project)), screen.main.getString(R.string.ctxmenu_comment));
		DialogFragment comment = screen.dialog("ColumnValueCommentDlgFragment");
		((EditText) comment.getView().findViewById(R.id.et_comment)).setText("Handed in late");
		click(comment.getView().findViewById(R.id.txt_ok));

		assertEquals("Handed in late", value(project, first).getComment());
	}

	@Test
	public void aCopiedColumnIsPastedWithItsMarks() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		Tab term = screen.tab(5);
		ColumnConfig project = titled(term, "Project 1");
		// Snapshot of every column before the paste, handed to added to isolate the new column.
		List<ColumnConfig> before = new ArrayList<>(term.getAllColumnConfigList());

		longPressAndChoose(screen.header(project), screen.main.getString(R.string.copy));
		longPressAndChoose(screen.header(titled(term, "Comments")), screen.main.getString(R.string.paste));
		// Paste asks for confirmation; the positive button creates the column, which must keep the
		// title, the mark type and each student's number.
		click(TestSupport.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));

		List<ColumnConfig> pasted = added(term, before);
		assertEquals(1, pasted.size());
		ColumnConfig copy = pasted.get(0);
		assertEquals(project.getTitle(), copy.getTitle());
		assertEquals(project.getMarkTypeId(), copy.getMarkTypeId());
		for (StudentGroup studentGroup : screen.group.getStudentGroupList()) {
			assertEquals(value(project, studentGroup).getNumericValue(), value(copy, studentGroup).getNumericValue());
		}
		assertNotNull(screen.header(copy));
	}

	@Test
	public void aColumnPastedAsALinkFollowsTheCopiedOne() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		Tab term = screen.tab(5);
		ColumnConfig exam = titled(term, "Exam 1");
		List<ColumnConfig> before = new ArrayList<>(term.getAllColumnConfigList());

		longPressAndChoose(screen.header(exam), screen.main.getString(R.string.copy));
		// Paste as link is not followed by a confirmation here. The new column must be a formula
		// column whose formula is Exam 1's identifier, so each student's value matches the source.
		longPressAndChoose(screen.header(titled(term, "Comments")), screen.main.getString(R.string.ctxmenu_paste_as_link));

		List<ColumnConfig> pasted = added(term, before);
		assertEquals(1, pasted.size());
		ColumnConfig link = pasted.get(0);
		assertTrue(link.isCalculatedFormulaColumn());
		assertEquals(exam.getIdentifierForFormula(), link.getFormula());
		for (StudentGroup studentGroup : screen.group.getStudentGroupList()) {
			assertEquals(value(exam, studentGroup).getNumericValue(), value(link, studentGroup).getNumericValue());
		}
	}

	@Test
	public void aCategoryMenuAddsAColumnInsideTheCategory() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		ColumnConfig exams = titled(screen.tab(5), "Exams");
		List<android.view.View> categoryCells = new ArrayList<>();
		// Category header cells carry their ColumnConfig as tag; the loop keeps the one whose id
		// is Exams'.
		GridScreen.collect(screen.fragment.getView(), com.melsavik.widgets.grid.GridColumnConfigCategoryCellView.class, categoryCells);
		android.view.View examsCell = null;
		for (android.view.View cell : categoryCells) {
			if (((ColumnConfig) cell.getTag()).getId().equals(exams.getId())) {
				examsCell = cell;
			}
		}

		// A tap on the category's icon
		screen.grid().innerCategoryColumnOnClickListener.onClick(examsCell);
		// Lets the popup opened by the listener appear before choosing from it.
		TestSupport.idle(500);
		GridScreen.chooseMenu(examsCell, screen.main.getString(R.string.ctxmenu_add_column));

		com.melsavik.dialog.ColumnConfigDlgFragment dialog = screen.dialog("ColumnConfigDlgFragment");
		assertNotNull(dialog);
		// The dialog must receive the category as its ParentColumnConfig argument.
		assertEquals(exams.getId(), ((ColumnConfig) dialog.getArguments().getSerializable("ParentColumnConfig")).getId());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTapOnTheFileIconOfACategoryWithValueRangesOpensTheColumnNotTheCategory() {
		// The callback passed to open gives Exams one value range from 0 to 10 and one file
		// relation of column type. The assertion below expects the category cell to show both
		// icons.
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS, group -> {
			ColumnConfig exams = null;
			for (Tab tab : group.getTabList()) {
				if (tab.getPosition() == 5) {
					exams = titled(tab, "Exams");
				}
			}
			ValueRange range = new ValueRange();
			range.setColumnConfig(exams);
			range.setFromValue(0.0);
			range.setToValue(10.0);
			range.setText("Any");
			range.setPosition(0);
			GridScreen.db().getValueRangeDao().insert(range);
			FileRelation file = new FileRelation();
			file.setRelatedObjectGuid(exams.getGuid());
			file.setType(FileRelation.TYPE_COLUMN_CONFIG);
			GridScreen.db().getFileRelationDao().insert(file);
		}).select(5);
		ColumnConfig exams = titled(screen.tab(5), "Exams");
		List<android.view.View> categoryCells = new ArrayList<>();
		GridScreen.collect(screen.fragment.getView(), GridColumnConfigCategoryCellView.class, categoryCells);
		GridColumnConfigCategoryCellView examsCell = null;
		for (android.view.View cell : categoryCells) {
			if (((ColumnConfig) cell.getTag()).getId().equals(exams.getId())) {
				examsCell = (GridColumnConfigCategoryCellView) cell;
			}
		}
		assertTrue(examsCell.isFileIcon() && examsCell.isValueRangesIcon());

		// The file icon is where the cell looks different once it has no related files
		Bitmap withFile = drawn(examsCell);
		// Hides the icon for a single drawing and restores it, so the cell is in its original
		// state when tapped.
		examsCell.setFileIcon(false);
		Bitmap withoutFile = drawn(examsCell);
		examsCell.setFileIcon(true);
		// Builds the bounding box of every pixel that differs between the two drawings. It starts
		// inverted (left at the width, right at -1), so the first differing pixel sets it.
		int left = withFile.getWidth(), right = -1, top = withFile.getHeight(), bottom = -1;
		for (int x = 0; x < withFile.getWidth(); x++) {
			for (int y = 0; y < withFile.getHeight(); y++) {
				if (withFile.getPixel(x, y) != withoutFile.getPixel(x, y)) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		// right is still -1 only if no pixel differed.
		assertTrue(right >= 0);

		long now = android.os.SystemClock.uptimeMillis();
		// Taps the centre of the box; for example, columns 10 to 30 give x = 20.
		float x = (left + right) / 2f, y = (top + bottom) / 2f;
		examsCell.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		examsCell.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		TestSupport.idle(1000);
		GridScreen.settle();
		// A tap on the file icon must open the column's configuration dialog, not the category's
		// menu.
		assertNotNull(screen.dialog("ColumnConfigDlgFragment"));
	}

	/**
	 * Renders the view at its laid-out size into an ARGB_8888 bitmap. The test's native graphics
	 * mode gives real pixels to compare.
	 */
	private static Bitmap drawn(android.view.View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
