/*
 * Checks what the grid's add-column button does on different kinds of tab, and the caps it
 * applies. Attendance and quick tabs add a column straight after the last one. An evaluation tab
 * goes through the add-column dialog and the mark type picker. The caps are reached by
 * bulk-inserting columns with fill before the tap. Counts are read through columns, which resets
 * the tab's cached list, so rows inserted in the database or by the screen are seen.
 */
package com.melsavik.controllers;

import android.view.View;
import android.widget.TextView;

import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.dialog.ColumnConfigDlgFragment;
import com.melsavik.dialog.MarkTypePickerDlgFragment;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.MarkType;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.melsavik.controllers.GridScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The grid's "+" column button, per kind of tab, and the caps it enforces.
 */
@RunWith(RobolectricTestRunner.class)
public class GridAddColumnTest {

	/**
	 * Resets first because the tab caches its list; without the reset, a size read after a tap
	 * would still show the old count.
	 */
	private static List<ColumnConfig> columns(Tab tab) {
		tab.resetColumnConfigList();
		return tab.getColumnConfigList();
	}

	/**
	 * The newest column is expected at the end of the list; on an empty tab, get(-1) throws.
	 */
	private static ColumnConfig last(Tab tab) {
		List<ColumnConfig> list = columns(tab);
		return list.get(list.size() - 1);
	}

	/** Adds plain numeric columns straight to the database, as many as given, on a tab. */
	static void fill(Tab tab, int count) {
		// Every filler column uses the mark type with default identifier 2, the same one the
		// evaluation-tab test expects for the open number choice.
		MarkType number = MarkType.getByDefaultTypeIdentifier(GridScreen.db(), 2);
		// A single transaction wraps all inserts, so the hundreds of rows the cap tests need are
		// committed together.
		GridScreen.db().getDatabase().beginTransaction();
		for (int i = 0; i < count; i++) {
			ColumnConfig column = new ColumnConfig();
			column.setDefaults();
			column.setTab(tab);
			column.setMarkType(number);
			column.setTitle("C" + i);
			// Positions start at 1000, so the filler columns sort after the tab's existing ones.
			column.setPosition(1000 + i);
			GridScreen.db().getColumnConfigDao().insert(column);
		}
		GridScreen.db().getDatabase().setTransactionSuccessful();
		GridScreen.db().getDatabase().endTransaction();
		// Drops the cached list so the next read sees the inserted columns.
		tab.resetColumnConfigList();
	}

	@Test
	public void theAttendanceTabGetsATodayColumnWithAValuePerStudent() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(1);
		Tab attendance = screen.tab(1);
		int before = columns(attendance).size();
		ColumnConfig previous = last(attendance);

		// The attendance column must take the next position after the last one, copy its width,
		// carry today's date and get one value per student.
		click(screen.byId(R.id.img_add_column));

		assertEquals(before + 1, columns(attendance).size());
		ColumnConfig added = last(attendance);
		assertTrue(added.getIsAssistance());
		assertEquals(screen.group.getAttendanceMarkType().getId(), added.getMarkTypeId());
		assertEquals(previous.getPosition() + 1, added.getPosition().intValue());
		assertEquals(previous.getWidth(), added.getWidth());
		Calendar today = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		date.setTime(added.getAssistanceDate());
		// Only the day of the year is compared, so the time stored with the date is ignored.
		assertEquals(today.get(Calendar.DAY_OF_YEAR), date.get(Calendar.DAY_OF_YEAR));
		added.resetColumnValueList();
		// Eight values, one for each student of the sample group.
		assertEquals(8, added.getColumnValueList().size());
	}

	@Test
	public void anEvaluationTabAsksForTheNewColumnAndStoresItLast() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(6);
		Tab deliveries = screen.tab(6);
		int before = columns(deliveries).size();

		click(screen.byId(R.id.img_add_column));
		// On an evaluation tab the button opens the dialog tagged addColumnDlgFragment. The title,
		// mark type and save are then entered as a user would.
		ColumnConfigDlgFragment dialog = screen.dialog("addColumnDlgFragment");
		((FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_title)).setText("Essay");
		click(dialog.getView().findViewById(R.id.rl_marktype));
		MarkTypePickerDlgFragment picker = screen.dialog("markTypePicker");
		String numberName = screen.main.getString(R.string.defaultMarkType_OpenNumber);
		// textView waits for the picker's list to load and returns the clickable row that shows
		// the open-number name.
		click(textView(picker.getView(), numberName));
		click(dialog.getView().findViewById(R.id.txt_save));

		assertEquals(before + 1, columns(deliveries).size());
		ColumnConfig added = last(deliveries);
		assertEquals("Essay", added.getTitle());
		// The open-number choice is stored as the mark type with default identifier 2.
		assertEquals(MarkType.getByDefaultTypeIdentifier(GridScreen.db(), 2).getId(), added.getMarkTypeId());
		added.resetColumnValueList();
		assertEquals(8, added.getColumnValueList().size());
		assertNotNull(screen.header(added));
	}

	@Test
	public void aQuickTabClonesItsLastColumn() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(6);
		// First turns tab 6 into a quick tab through its edit dialog, so the later tap clones the
		// last column instead of asking.
		click(screen.byId(R.id.layout_edit_tab));
		com.melsavik.dialog.TabDlgFragment tabDialog = screen.dialog("TabDlgFragment");
		((android.widget.CheckBox) tabDialog.getView().findViewById(R.id.chck_quick_column)).setChecked(true);
		click(tabDialog.getView().findViewById(R.id.txt_save));
		Tab deliveries = screen.tab(6);
		ColumnConfig source = last(deliveries);

		click(screen.byId(R.id.img_add_column));

		ColumnConfig added = last(deliveries);
		assertEquals(source.getPosition() + 1, added.getPosition().intValue());
		assertEquals(source.getMarkTypeId(), added.getMarkTypeId());
		assertEquals(source.getWidth(), added.getWidth());
		// A quick tab adds the column without showing the add dialog.
		assertNull(screen.dialog("addColumnDlgFragment"));
	}

	@Test
	public void starterStopsAt150EvaluationColumnsButAttendanceGoesOn() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_STARTER);
		// Fills the summary tab until the whole database holds exactly 150 non-attendance columns.
		// For example, with 40 present it inserts 110. The cap then blocks tab 6 even though tab 6
		// itself was not filled.
		fill(screen.tab(7), 150 - ColumnConfig.getNonAssistColumnConfigCount(GridScreen.db()));
		screen.select(6);
		int before = columns(screen.tab(6)).size();

		click(screen.byId(R.id.img_add_column));
		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.catalyst_limitation)));
		assertNull(screen.dialog("addColumnDlgFragment"));
		assertEquals(before, columns(screen.tab(6)).size());

		// Attendance columns fall outside that count, so tab 1 still gains one.
		screen.select(1);
		int attendance = columns(screen.tab(1)).size();
		click(screen.byId(R.id.img_add_column));
		assertEquals(attendance + 1, columns(screen.tab(1)).size());
	}

	@Test
	public void aTabHoldsAtMost500Columns() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS);
		Tab deliveries = screen.tab(6);
		// Tops tab 6 up to getGridMaxColumns, which the last assertion expects to be 500.
		fill(deliveries, ColumnConfig.getGridMaxColumns() - columns(deliveries).size());
		screen.select(6);

		click(screen.byId(R.id.img_add_column));
		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.group_details_max_columns)));
		assertNull(screen.dialog("addColumnDlgFragment"));
		// The count stays at the cap, so the refused tap inserted nothing.
		assertEquals(500, columns(deliveries).size());
	}

	/** The clickable view showing a text, waiting for lists that load in the background. */
	static View textView(View root, String text) {
		// Polls for up to 10000 ms. An interrupt becomes a test failure, so callers need not
		// declare InterruptedException.
		try {
			TestSupport.waitFor(() -> find(root, text) != null, 10000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Searched once more after the wait, so a text that never appeared fails here with the
		// text named.
		View found = find(root, text);
		if (found == null) {
			throw new AssertionError("no text " + text);
		}
		return found;
	}

	/**
	 * Returns the first TextView whose text equals the given one, climbed up to the nearest
	 * ancestor with a click listener. If no ancestor has one, the climb stops at the topmost View
	 * parent and returns it. Returns null when no text matches.
	 */
	private static View find(View root, String text) {
		List<View> views = new ArrayList<>();
		GridScreen.collect(root, TextView.class, views);
		for (View view : views) {
			if (text.contentEquals(((TextView) view).getText())) {
				View clickable = view;
				while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) {
					clickable = (View) clickable.getParent();
				}
				return clickable;
			}
		}
		return null;
	}
}
