/*
 * Robolectric tests of the mark types list and its add dialog. setUp signs in on Plus, shows
 * drawer entry 6, keeps the MarksListFragment found in frame_container, and waits until it lists
 * at least one row. openNewMarkType opens the dialog through the add button's popup; type fills
 * its labelled fields and click taps its views with waits. Results are checked through MarkTypeDao
 * queries, the row count and the text of the latest dialog.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.dialog.ColorRangeDlgPager;
import com.melsavik.model.ColorRange;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeDao;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drawer ▸ Mark types: the list, and the mark type dialog's value rules (numeric ranges, picker
 * options).
 */
@RunWith(RobolectricTestRunner.class)
public class MarkTypeListTest {

	private MainActivity main;
	private MarksListFragment list;

	@Before
	public void setUp() throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		main = TestSupport.start(MainActivity.class);
		main.displayView(6);
		TestSupport.idle(500);
		list = (MarksListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		// Waiting for a loaded list lets tests take a row count before adding anything.
		TestSupport.waitFor(() -> rows() > 0, 10000);
	}

	private int rows() {
		RecyclerView.Adapter<?> adapter = ((RecyclerView) list.getView().findViewById(R.id.rv_folder_list_items)).getAdapter();
		// The adapter is null until the first load sets it, which counts as zero rows.
		return adapter == null ? 0 : adapter.getItemCount();
	}

	/**
	 * Counts stored mark types whose name matches exactly.
	 */
	private long stored(String name) {
		return TestSupport.app().getDaoSession().getMarkTypeDao().queryBuilder()
				.where(MarkTypeDao.Properties.Name.eq(name)).count();
	}

	/** FAB ▸ add element, as the user adds a mark type. */
	private View openNewMarkType() {
		list.getView().findViewById(R.id.floating_add_button).findViewById(R.id.rl_fab).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_element));
		TestSupport.idle(500);
		DialogFragment dialog = (DialogFragment) list.getFragmentManager().findFragmentByTag("addMarkDlgFragment");
		assertNotNull(dialog);
		return dialog.getView();
	}

	/**
	 * Writes into the FloatLabeledEditText with the given id in the dialog view.
	 */
	private static void type(View dialog, int id, String text) {
		((FloatLabeledEditText) dialog.findViewById(id)).setText(text);
	}

	private static void click(View dialog, int id) {
		TestSupport.idle(1100);
		dialog.findViewById(id).performClick();
		TestSupport.idle(500);
	}

	@Test
	public void markTypeAddedFromTheListIsStoredAndListed() throws Exception {
		int before = rows();
		View dialog = openNewMarkType();
		type(dialog, R.id.edit_title, "Oral exam");
		type(dialog, R.id.edit_min_value, "0");
		type(dialog, R.id.edit_max_value, "10");
		type(dialog, R.id.edit_interval, "0.5");
		click(dialog, R.id.txt_save);
		TestSupport.waitFor(() -> rows() > before, 10000);

		MarkType stored = TestSupport.app().getDaoSession().getMarkTypeDao().queryBuilder()
				.where(MarkTypeDao.Properties.Name.eq("Oral exam")).unique();
		// A mark type saved with a minimum, maximum and interval is stored with type 1 and its
		// numeric limits.
		assertEquals(1, (int) stored.getType());
		assertEquals(10.0, stored.getNumericMaxValue(), 0.0);
		assertEquals(0.5, stored.getNumericInterval(), 0.0);
		assertEquals(before + 1, rows());
	}

	@Test
	public void markTypeNumericRangeMustBeOrderedWithAFittingInterval() {
		View dialog = openNewMarkType();
		String incorrect = main.getString(R.string.markType_numericValuesAreIncorrect);
		type(dialog, R.id.edit_title, "Range");
		// {min, max, interval}: max not above min, interval not below the range, too many steps
		String[][] wrong = {{"10", "10", "1"}, {"0", "10", "10"}, {"0", "10", "0"}, {"0", "1000", "1"}};
		for (String[] values : wrong) {
			type(dialog, R.id.edit_min_value, values[0]);
			type(dialog, R.id.edit_max_value, values[1]);
			type(dialog, R.id.edit_interval, values[2]);
			click(dialog, R.id.txt_save);
			assertTrue(String.join(",", values), TestSupport.latestDialogText().contains(incorrect));
			// The error dialog is closed so the next case reads its own message.
			org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		}
		// exactly 100 steps is the limit
		type(dialog, R.id.edit_max_value, "100");
		type(dialog, R.id.edit_interval, "1");
		click(dialog, R.id.txt_save);
		assertEquals(1, stored("Range"));
	}

	@Test
	public void markTypePickerOptionsNeedDistinctNames() {
		View dialog = openNewMarkType();
		type(dialog, R.id.edit_title, "Behaviour");
		((Spinner) dialog.findViewById(R.id.spinner_type)).setSelection(3);
		TestSupport.idle(500);
		// Each tap adds one option row, so the list holds two unnamed options.
		click(dialog, R.id.iv_add_values);
		click(dialog, R.id.iv_add_values);
		ListView values = dialog.findViewById(R.id.lv_picker_values);
		// The options are edited directly through the adapter's items, as the rows would edit
		// them.
		MarkTypeValue first = (MarkTypeValue) values.getAdapter().getItem(0);
		MarkTypeValue second = (MarkTypeValue) values.getAdapter().getItem(1);
		first.setName("Good");
		click(dialog, R.id.txt_save);
		// The second option still has no name, so the first save fails on that.
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.markType_optionValuesWithoutName)));

		// "GOOD" clashes with "Good", so the name comparison ignores case.
		second.setName("GOOD");
		click(dialog, R.id.txt_save);
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.markType_optionValuesWithSameName)));

		second.setName("Bad");
		second.setNumericValue(0d);
		// With distinct names and values 10 and 0, the save succeeds. Good comes first in the
		// sorted values, and the second option is at position 1.
		first.setNumericValue(10d);
		click(dialog, R.id.txt_save);
		MarkType stored = TestSupport.app().getDaoSession().getMarkTypeDao().queryBuilder()
				.where(MarkTypeDao.Properties.Name.eq("Behaviour")).unique();
		// Resetting the cached value list makes the next call read the options from the store.
		stored.resetMarkTypeValueList();
		List<MarkTypeValue> options = stored.getSortedMarkTypeValues();
		assertEquals(2, options.size());
		assertEquals("Good", options.get(0).getName());
		assertEquals(1, options.get(1).getPosition().intValue());
	}

	@Test
	public void markTypeColourRangesAreAddedOnBothPages() {
		View dialog = openNewMarkType();
		type(dialog, R.id.edit_title, "Coloured");
		type(dialog, R.id.edit_min_value, "0");
		type(dialog, R.id.edit_max_value, "10");
		type(dialog, R.id.edit_interval, "1");
		// The colour range dialog is found by the tag "ColorRange", and its two pages are its
		// child fragments.
		click(dialog, R.id.color_range_config);
		DialogFragment ranges = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ColorRange");
		assertNotNull(ranges);
		List<androidx.fragment.app.Fragment> pages = ranges.getChildFragmentManager().getFragments();
		assertEquals(2, pages.size());
		for (androidx.fragment.app.Fragment page : pages) {
			// each new range takes a colour from its page's palette at random
			for (int i = 0; i < 20; i++) {
				click(page.getView(), R.id.iv_add_marktype);
			}
			List<ColorRange> added = ((ColorRangeDlgPager) page).getColorRangeList();
			// Twenty taps give twenty ranges on each page, and each range's colour is a
			// 6-character string.
			assertEquals(20, added.size());
			for (ColorRange range : added) {
				assertEquals(6, range.getColor().length());
			}
		}
	}
}
