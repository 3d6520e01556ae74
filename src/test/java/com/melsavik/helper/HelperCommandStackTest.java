/*
 * Exercises the undo history and the clipboard as the grid uses them. A cell edit is recorded as
 * before and after snapshots in one group's stack; the test then checks undo, redo, the flags that
 * tell the grid what to refresh, the dropping of redo on a new change, and clearing every stack.
 * Further tests check that a stack keeps only 100 commands, how non-finite numbers are recorded in
 * a snapshot, and that the clipboard holds one item, checked by type, returned as the same
 * instance or as a separate clone.
 */
package com.melsavik.helper;

import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The app's undo history (CommandStackManager, one stack per group) and its clipboard
 * (ClipboardManager), as the grid uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperCommandStackTest {

	private static ColumnValue plainCell(DaoSession dao) {
		// Searches every cell in the database, not one group's, and returns the first that has a
		// column and is neither calculated nor a rubric cell; it throws AssertionError if there is
		// none.
		for (ColumnValue cell : dao.getColumnValueDao().loadAll()) {
			if (cell.getColumnConfig() != null && !cell.isCalculated() && !cell.isRubricColumn()) {
				return cell;
			}
		}
		throw new AssertionError("no plain cell in the sample group");
	}

	@Test
	public void cellEditIsUndoneAndRedonePerGroup() {
		DaoSession dao = TestSupport.app().getDaoSession();
		Group group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Group other = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		CommandStackManager history = TestSupport.app().getCommandStackManager();
		ColumnValue cell = plainCell(dao);

		// The grid records an edit as the cell before and after, then saves it.
		cell.setTextValue("5");
		cell.setNumericValue(5.0);
		cell.update();
		Map<String, Object> before = history.parseForShareColumnValue(ShareStructureHelper.gson, cell);
		cell.setTextValue("8");
		cell.setNumericValue(8.0);
		cell.update();
		Map<String, Object> after = history.parseForShareColumnValue(ShareStructureHelper.gson, cell);
		assertFalse(history.showUndo(group));
		// The command is filed under group and points at the cell by its id as a string.
		history.addCommand(TestSupport.app(), group, Command.TYPE_COLUMN_VALUE_UPDATED, before, after, cell.getId().toString());
		assertTrue(history.showUndo(group));
		assertFalse(history.showRedo(group));
		// The other group's stack is untouched, which shows there is one history per group.
		assertFalse(history.showUndo(other));

		history.undo(group);
		// clear drops cached entities, so load reads the stored row and not the cell object
		// already in memory; undo should have written back 5.0.
		dao.clear();
		assertEquals(5.0, dao.getColumnValueDao().load(cell.getId()).getNumericValue(), 0);
		// Undoing a cell change asks the grid to redraw its columns.
		assertTrue(history.refreshGridColumns(group));
		assertTrue(history.showRedo(group));

		history.redo(group);
		dao.clear();
		assertEquals("8", dao.getColumnValueDao().load(cell.getId()).getTextValue());

		// A new change after an undo drops what could be redone.
		history.undo(group);
		// Pushing any command after an undo removes what could have been redone.
		history.addCommand(TestSupport.app(), group, Command.TYPE_TAB_CREATED, null, null, "-1");
		assertFalse(history.showRedo(group));
		// Student and tab changes ask for other refreshes.
		history.addCommand(TestSupport.app(), group, Command.TYPE_STUDENT_GROUP_DELETED, null, null, "-1");
		history.undo(group);
		// Undoing a student deletion asks for a student refresh instead of a column refresh.
		assertTrue(history.refreshStudents(group));
		assertFalse(history.refreshGridColumns(group));

		// Launching a sync clears every history.
		history.clearCommands();
		assertFalse(history.showUndo(group));
		// Undo on an empty history is expected to do nothing; the test passes as long as it does
		// not throw.
		history.undo(group);
	}

	@Test
	public void historyKeepsTheLast100Changes() {
		Group group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		// A new manager is used, not the app's, so the app history is not touched.
		CommandStack stack = new CommandStackManager().addNewCommandStack(group);
		// 105 pushes against 100 undos means the 5 oldest commands were dropped.
		for (int i = 0; i < 105; i++) {
			stack.addCommand(TestSupport.app(), Command.TYPE_TAB_CREATED, null, null, "-1");
		}
		int undos = 0;
		while (stack.showUndo()) {
			stack.undo();
			undos++;
		}
		assertEquals(100, undos);
	}

	@Test
	public void unsupportedNumbersAreRecordedSafely() {
		ColumnValue cell = new ColumnValue();
		cell.setNumericValue(Double.NaN);
		cell.setNumericOldValue(Double.NEGATIVE_INFINITY);
		// NaN is recorded as null under numeric_value, and negative infinity as Integer.MIN_VALUE
		// (−2,147,483,648) as a double under numeric_old_value.
		Map<String, Object> recorded = new CommandStackManager().parseForShareColumnValue(ShareStructureHelper.gson, cell);
		assertNull(recorded.get("numeric_value"));
		assertEquals((double) Integer.MIN_VALUE, (Double) recorded.get("numeric_old_value"), 0);
	}

	@Test
	public void clipboardHoldsOneItemOfAType() {
		ClipboardManager clipboard = TestSupport.app().getClipboardManager();
		// The clipboard is cleared first so the empty check holds whatever ran before.
		clipboard.clearItem();
		ColumnConfig column = new ColumnConfig();
		column.setTitle("Exam");
		// A null validator asks whether any item is held, whatever its type.
		assertFalse(clipboard.hasClipboard(null));

		clipboard.copyItem(column);
		assertTrue(clipboard.hasClipboard(new ClipboardManager.TypeValidator<>(ColumnConfig.class)));
		// The validator matches by the item's class, so a HashMap check fails while a ColumnConfig
		// is held.
		assertFalse(clipboard.hasClipboard(new ClipboardManager.TypeValidator<>(HashMap.class)));
		// pasteItem returns the held instance itself and leaves it on the clipboard, which is why
		// cloneItem still works next.
		assertSame(column, clipboard.pasteItem());
		// cloneItem gives a separate object, so editing the copy leaves the held column as it was.
		ColumnConfig copy = clipboard.cloneItem();
		assertNotSame(column, copy);
		copy.setTitle("Changed");
		assertEquals("Exam", column.getTitle());

		clipboard.clearItem();
		assertFalse(clipboard.hasClipboard(null));
		// With nothing held, cloneItem returns null instead of throwing.
		assertNull(clipboard.cloneItem());
	}
}
