/*
 * Opens the grid's Magic Box from the Others menu, writes a text mark in it and drops that mark on
 * a cell by feeding the cell a synthetic drag sequence. DragEvent has no public constructor, so
 * newDragEvent invokes a static obtain overload by reflection. set then writes the action, the
 * description and the clip data into its private fields. MagicBoxService is reset after each test,
 * so box state from one test is not carried into the next.
 */
package com.melsavik.controllers;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.component.MagicBox;
import com.melsavik.dialog.ActionBarDropDownDlgFragment;
import com.melsavik.helper.magicbox.MagicBoxService;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.melsavik.controllers.ColumnConfigureTest.titled;
import static com.melsavik.controllers.FormulaEditorTest.student;
import static com.melsavik.controllers.FormulaEditorTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Magic Box of the grid: opened from the Others menu, its mark is dropped onto cells.
 */
@RunWith(RobolectricTestRunner.class)
public class GridMagicBoxTest {

	@After
	public void tearDown() {
		MagicBoxService.reset();
	}

	/** Chooses "Magic box" in the action bar's Others menu. */
	static void openMagicBox(GridScreen screen) {
		// Runs the Others action directly instead of tapping its view, then picks the Magic box
		// label from the dropdown it shows.
		screen.fragment.getOthersActions(screen.fragment.getActionBarView()).run();
		TestSupport.idle(500);
		ActionBarDropDownDlgFragment menu = screen.dialog("ActionBarDropDownDlgFragment");
		GridMarksTest.pick((ListView) menu.getView().findViewById(R.id.lv_option), screen.main.getString(R.string.magicBox_title));
		TestSupport.idle(1000);
	}

	static MagicBox box(GridScreen screen) {
		List<View> boxes = new ArrayList<>();
		GridScreen.collect(screen.fragment.getView(), MagicBox.class, boxes);
		// Returns null when no MagicBox view exists, which the plan test accepts as a closed box.
		return boxes.isEmpty() ? null : (MagicBox) boxes.get(0);
	}

	/** Drops what the box carries onto a cell, as the system delivers a finished drag. */
	static void drop(View cell, String carried) throws ReflectiveOperationException {
		// The carried state string is the clip's only item, with the plain-text MIME type.
		ClipData data = new ClipData("magicbox", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(carried));
		// Sends the four events of a finished drag in order; only the drop carries the clip data.
		for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
			DragEvent event = newDragEvent();
			set(event, "mAction", action);
			set(event, "mClipDescription", data.getDescription());
			set(event, "mClipData", action == DragEvent.ACTION_DROP ? data : null);
			cell.dispatchDragEvent(event);
		}
		TestSupport.idle(1000);
		GridScreen.settle();
	}

	private static DragEvent newDragEvent() throws ReflectiveOperationException {
		// Uses the first static obtain found without a DragEvent parameter. Primitive arguments
		// get 0, 0f or false, and object arguments stay null. The fields that matter are then set
		// by set.
		for (java.lang.reflect.Method method : DragEvent.class.getDeclaredMethods()) {
			// any overload but the copy of another event (methods come in no fixed order)
			if (method.getName().equals("obtain") && java.lang.reflect.Modifier.isStatic(method.getModifiers())
					&& !java.util.Arrays.asList(method.getParameterTypes()).contains(DragEvent.class)) {
				Class<?>[] types = method.getParameterTypes();
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					if (types[i] == int.class) {
						args[i] = 0;
					} else if (types[i] == float.class) {
						args[i] = 0f;
					} else if (types[i] == boolean.class) {
						args[i] = false;
					}
				}
				// Made accessible in case the overload found is not public.
				method.setAccessible(true);
				return (DragEvent) method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException("DragEvent.obtain");
	}

	private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
		// Always looks the field up on DragEvent, whatever object is passed as target.
		Field f = DragEvent.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** Taps the box's cell and writes a text mark in the dialog it opens. */
	static void writeInBox(GridScreen screen, MagicBox box, String text) {
		// Presses the box's own cell at (5, 5) and lifts 50 ms later, which must open
		// MagicBoxMarkTypeOpenTypeDlgFragment.
		View cell = box.findViewById(R.id.grid_column_value);
		long now = android.os.SystemClock.uptimeMillis();
		cell.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		cell.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		TestSupport.idle(1000);
		DialogFragment dialog = screen.dialog("MagicBoxMarkTypeOpenTypeDlgFragment");
		((android.widget.EditText) dialog.getView().findViewById(R.id.et_open)).setText(text);
		GridScreen.click(dialog.getView().findViewById(R.id.txt_ok));
	}

	@Test
	public void theBoxOpensFromTheOthersMenuAndItsMarkIsDroppedOnACell() throws Exception {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS).select(5);
		Tab term = screen.tab(5);
		StudentGroup first = student(screen, 0);
		openMagicBox(screen);
		MagicBox box = box(screen);
		assertTrue(box != null && box.getVisibility() == View.VISIBLE);

		writeInBox(screen, box, "Well done");
		assertEquals("Well done", box.getColumnValue().getTextValue());
		ColumnConfig comments = titled(term, "Comments");
		// convertStateToString gives the text the box puts on its clip, so the drop carries Well
		// done into the Comments cell.
		drop(screen.cell(first.getColumnValueByColumnConfig(comments)), box.convertStateToString());

		assertEquals("Well done", value(comments, first).getTextValue());
	}

	@Test
	public void withoutAPlusOrStarterPlanTheBoxStaysClosed() {
		// Plan 2 must be refused with the onlyAvailableWithForTeachersOrSchools message, leaving
		// no visible box.
		GridScreen screen = GridScreen.open(2).select(5);
		openMagicBox(screen);
		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.onlyAvailableWithForTeachersOrSchools)));
		MagicBox box = box(screen);
		assertTrue(box == null || box.getVisibility() != View.VISIBLE);
	}
}
