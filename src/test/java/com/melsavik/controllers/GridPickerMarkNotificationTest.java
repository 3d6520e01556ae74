/*
 * Sets a gradebook up the way the sync stores it, then checks that a picker option chosen in a
 * grid cell is queued as notifications. The arrange callback runs before the screen opens. It
 * switches the group's communications on, makes the tab at position 6 quick, lists one option in
 * that tab's notification config and gives the tab's first column the chosen mark type. After the
 * option is picked, the queue must hold two rows tied to the marked cell's guid.
 */
package com.melsavik.controllers;

import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeDao;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.PendingEdvoiceNotification;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;
import java.util.List;

import static com.melsavik.controllers.FormulaEditorTest.student;
import static com.melsavik.controllers.GridScreen.click;
import static org.junit.Assert.assertEquals;

/**
 * A picker mark given in the grid, in a tab whose notifications list that option under
 * "values", is queued for the student and the parents.
 */
@RunWith(RobolectricTestRunner.class)
public class GridPickerMarkNotificationTest {

	@Test
	public void aListedPickerMarkIsQueued() {
		// Takes the first mark type stored with type 3, and below its first option by sorted
		// order, which becomes the one the notification config lists.
		MarkType picker = GridScreen.db().getMarkTypeDao().queryBuilder()
				.where(MarkTypeDao.Properties.Type.eq(3)).limit(1).unique();
		MarkTypeValue listed = picker.getSortedMarkTypeValues().get(0);
		// Stored as sync stores a group with notifications on and a quick tab that notifies one option.
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS, group -> {
			group.setCommunicationsStatus(1);
			group.update();
			Tab tab = null;
			for (Tab each : group.getTabList()) {
				// Keeps the last tab whose stored position is 6.
				tab = each.getPosition() == 6 ? each : tab;
			}
			tab.setIsQuick(true);
			tab.setCommunicationsConfig("{\"enabled\":1,\"who\":2,\"values\":[{\"name\":\"" + listed.getName() + "\"}]}");
			tab.update();
			ColumnConfig column = tab.getAllColumnConfigList().get(0);
			column.setMarkType(picker);
			column.update();
		});
		screen.select(6);
		Tab quick = screen.tab(6);
		ColumnConfig column = quick.getAllColumnConfigList().get(0);
		StudentGroup first = student(screen, 0);

		click(screen.cell(first.getColumnValueByColumnConfig(column)));
		DialogFragment options = screen.dialog("MarkTypePickerTypeDlgFragment");
		// The list row reads "name - number", with the number formatted by "0.##". For example,
		// 2.5 shows as "2.5" and 3.0 as "3".
		GridMarksTest.pick((ListView) options.getView().findViewById(R.id.lv_mark_type_values),
				listed.getName() + " - " + new DecimalFormat("0.##").format(listed.getNumericValue()));

		// Clearing the session's cached entities makes loadAll read the notification rows back
		// from the database.
		GridScreen.db().clear();
		List<PendingEdvoiceNotification> queued = GridScreen.db().getPendingEdvoiceNotificationDao().loadAll();
		assertEquals("one row for the student, one for the parents", 2, queued.size());
		ColumnValue marked = first.getColumnValueByColumnConfig(column);
		for (PendingEdvoiceNotification notification : queued) {
			assertEquals(marked.getGuid(), notification.getExternalGuid());
			assertEquals(Integer.valueOf(0), notification.getDeletable());
		}
	}
}
