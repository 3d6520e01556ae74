/*
 * Checks that choosing a second attendance mark type in the group editor makes it the group's
 * attendance mark type, and the mark type of an attendance column added right afterwards. The
 * setup callback inserts the extra type before the grid opens. The test then goes through the
 * edit-group menu, the editor's picker list, save, and the grid's add-column listener. It checks
 * the newest stored column, then the group reloaded from the database.
 */
package com.melsavik.controllers;

import android.view.View;
import android.widget.ListView;

import com.melsavik.additio.R;
import com.melsavik.dialog.AttendanceMarkTypePickerDlgFragment;
import com.melsavik.dialog.GroupDlgFragment;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.MarkType;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.melsavik.testing.GroupStudentSupport.click;
import static com.melsavik.testing.GroupStudentSupport.dialog;
import static com.melsavik.testing.GroupStudentSupport.findText;
import static com.melsavik.testing.GroupStudentSupport.pickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The group editor picks the group's attendance mark type, and the attendance columns
 * added afterwards use it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAttendanceMarkTypeTest {

	@Test
	public void attendanceMarkTypeChosenInTheGroupEditorMarksNewAttendanceColumns() throws Exception {
		// Declared outside the lambda so that its id, assigned by the insert, can be compared at
		// the end.
		MarkType lessons = new MarkType();
		// A second attendance mark type, as sync stores one.
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS, group -> {
			MarkType standard = group.getAttendanceMarkType();
			lessons.setName("Lesson attendance");
			lessons.setIsAttendance(true);
			lessons.setHidden(false);
			// Type and both defaults are copied from the group's current attendance type, so the
			// two differ only in name and position. The position is one past the standard one.
			lessons.setType(standard.getType());
			lessons.setPosition(standard.getPosition() + 1);
			lessons.setDefaultValue(standard.getDefaultValue());
			lessons.setDefaultNumericValue(standard.getDefaultNumericValue());
			GridScreen.db().getMarkTypeDao().insert(lessons);
		});

		pickMenu(screen.fragment, R.id.action_edit_group);
		GroupDlgFragment editor = dialog(screen.main, "addGroupDlgFragment");
		click(editor.getView().findViewById(R.id.ll_group_attendance_mark_type));
		AttendanceMarkTypePickerDlgFragment picker = dialog(screen.main, "attendanceMarkTypePickerDlgFragment");
		ListView types = picker.getView().findViewById(R.id.lv_mark_types);
		// A count of 2 means the adapter lists the standard type and the inserted one.
		TestSupport.waitFor(() -> types.getAdapter().getCount() == 2, 10000);
		// The list is measured and laid out by hand at a fixed size so that it creates row views;
		// without rows, findText has nothing to search.
		types.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		types.layout(0, 0, 480, 800);
		View row = findText(types, "Lesson attendance");
		assertNotNull(row);
		// findText can return a nested text view, so climb until the direct child of the list,
		// which performItemClick and indexOfChild expect.
		while (row.getParent() != types) {
			row = (View) row.getParent();
		}
		types.performItemClick(row, types.indexOfChild(row), 0);
		TestSupport.idle(500);
		click(editor.getView().findViewById(R.id.tv_save));

		// The column is added from the open gradebook before anything reloads the group.
		screen.select(1);
		GroupTabGridViewController grid = screen.grid();
		grid.addColumnListener.onClick(grid);
		GridScreen.settle();
		List<ColumnConfig> columns = screen.tab(1).getAllColumnConfigList();
		// The newest column is the last in the list, and it must carry the picked type's id.
		assertEquals(lessons.getId(), columns.get(columns.size() - 1).getMarkTypeId());
		// refresh reloads the group from the database, so this checks that the editor's choice was
		// stored and not only held in memory.
		screen.group.refresh();
		assertEquals(lessons.getId(), screen.group.getAttendanceMarkTypeId());
	}
}
