/*
 * Opens the grid's magic box on a sample group through MagicBoxService.toggle, finds the box in
 * the fragment's view tree, and fills it with a mark and a comment. It then finds an editable mark
 * cell and, if there is one, a calculated cell, and checks which columns accept a drop. Finally it
 * drops the box's value on the cell and checks the stored text, the merged comment and the undo
 * entry. MagicBoxService keeps static state, so it is reset both before and after the test.
 */
package com.melsavik.helper;

import android.view.View;
import android.view.ViewGroup;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.custom.component.MagicBox;
import com.melsavik.custom.component.MagicBoxColumnValue;
import com.melsavik.helper.magicbox.MagicBoxService;
import com.melsavik.helper.magicbox.MagicBoxType;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.synchronization.SyncDataTest;
import com.melsavik.testing.GroupStudentSupport;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * MagicBoxService — the grid's magic box opened on a group; a value set in the box is
 * dropped onto a cell of a matching column (comment appended, undo recorded), and refused on
 * calculated columns or in attendance mode.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperMagicBoxTest {

	/**
	 * Depth-first search returning the first MagicBox in child order, or null if the tree has
	 * none.
	 */
	private static MagicBox box(View view) {
		if (view instanceof MagicBox) {
			return (MagicBox) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				MagicBox found = box(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@After
	public void tearDown() {
		// Resets the service's static state so a box left open here does not affect the next test.
		MagicBoxService.reset();
	}

	@Test
	public void magicBoxValueIsDroppedOnAMatchingCell() throws Exception {
		MagicBoxService.reset();
		MainActivity main = SyncDataTest.mainStartedOffline(TestSupport.PLAN_PLUS);
		DaoSession dao = TestSupport.app().getDaoSession();
		Group group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		GroupDetailsFragment details = GroupStudentSupport.openGroup(main, group);

		MagicBoxService.toggle(details, group, MagicBoxType.GRID);
		TestSupport.idle(500);
		// Finding a box under the fragment's view shows the toggle actually added it.
		MagicBox magicBox = box(details.getView());
		assertNotNull(magicBox);

		ColumnValue cell = null;
		ColumnValue calculated = null;
		for (ColumnValue candidate : dao.getColumnValueDao().loadAll()) {
			// Skips cells with no column or whose tab is not in this group; only the last
			// calculated cell and the first editable, unlocked mark cell are kept.
			if (candidate.getColumnConfig() == null || candidate.getColumnConfig().getTab().getGroupId() == null
					|| !candidate.getColumnConfig().getTab().getGroupId().equals(group.getId())) {
				continue;
			}
			if (candidate.isCalculated()) {
				calculated = candidate;
			} else if (cell == null && candidate.getColumnConfig().isMarkTypeColumn()
					&& candidate.getColumnConfig().canEditMarks() && !candidate.getColumnConfig().isLockedActive()) {
				cell = candidate;
			}
		}
		assertNotNull(cell);
		// The box holds a mark of the cell's own mark type, and a comment.
		magicBox.setMarkType(cell.getColumnConfig().getMarkType());
		MagicBoxColumnValue value = new MagicBoxColumnValue();
		value.setTextValue("9");
		value.setNumericValue(9.0);
		value.setComment("Revise");
		magicBox.setColumnValue(value);
		// The cell gets a saved comment first so that the drop can be seen to append to it rather
		// than replace it.
		cell.setComment("Good");
		cell.update();

		assertTrue(MagicBoxService.canDropMagicBox(cell.getColumnConfig(), false));
		// The same column is refused when the second argument is true.
		assertFalse(MagicBoxService.canDropMagicBox(cell.getColumnConfig(), true));
		// Checked only when the sample group has a calculated cell.
		if (calculated != null) {
			assertFalse(MagicBoxService.canDropMagicBox(calculated.getColumnConfig(), false));
		}

		// The drop saves the cell: after clear, the stored row has text "9" and the old comment
		// followed by a newline and the box's comment.
		assertTrue(MagicBoxService.updateColumnValue(main, cell));
		dao.clear();
		ColumnValue stored = dao.getColumnValueDao().load(cell.getId());
		assertEquals("9", stored.getTextValue());
		assertEquals("Good\nRevise", stored.getComment());
		// The drop is recorded in the group's undo history.
		assertTrue(TestSupport.app().getCommandStackManager().showUndo(group));
	}
}
