/*
 * Exercises the conditional values screen and its editor dialog: creating a value from text
 * ranges, refusing a missing title or bad ranges, and loading a stored value into a column's range
 * dialog. setUp opens the list screen from the drawer. The helpers add a range through the footer
 * menu, feed each row's bounds and text through onActivityResult as the row pickers would, and
 * save. Tests then read the stored value back through a freshly cleared DAO session. The last test
 * attaches a RangesTarget to catch the ranges the range dialog returns.
 */
package com.melsavik.additio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.dialog.ConditionalValueDlgFragment;
import com.melsavik.dialog.ValueRangeDlgFragment;
import com.melsavik.model.ConditionalValue;
import com.melsavik.model.ConditionalValueDao;
import com.melsavik.model.ValueRange;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drawer ▸ Conditional values: a value made of ranges with a text each, the range rules, and a
 * stored value loaded into a column's ranges.
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionalValueListTest {

	private MainActivity main;
	/**
	 * The list screen that fills the main frame after setUp.
	 */
	private ConditionalValueListFragment list;

	@Before
	public void setUp() throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		main = TestSupport.start(MainActivity.class);
		main.displayView(9);
		TestSupport.idle(500);
		// The fragment filling the frame after the drawer switch is cast to the list screen; the
		// waits around the lookup let it load its stored values.
		list = (ConditionalValueListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		TestSupport.idle(1000);
	}

	private int rows() {
		// Counts the list's items, giving zero while the recycler has no adapter yet.
		RecyclerView.Adapter<?> adapter = ((RecyclerView) list.getView().findViewById(R.id.rv_folder_list_items)).getAdapter();
		return adapter == null ? 0 : adapter.getItemCount();
	}

	private ConditionalValueDlgFragment openNew() {
		// The add button opens a popup menu whose listener is called directly with the add-element
		// item; the dialog is then found by its tag.
		list.getView().findViewById(R.id.floating_add_button).findViewById(R.id.rl_fab).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_element));
		TestSupport.idle(800);
		ConditionalValueDlgFragment dialog = (ConditionalValueDlgFragment) list.getFragmentManager().findFragmentByTag("ConditionalValue");
		assertNotNull(dialog);
		return dialog;
	}

	/** Adds a text range with the footer's add button, as the user picks "text" in its menu. */
	private static void addTextRange(DialogFragment dialog) {
		TestSupport.idle(1100);
		dialog.getView().findViewById(R.id.iv_add_marktype).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// findItem looks items up by id, so this picks the menu item whose id is 0.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(0));
		TestSupport.idle(300);
	}

	/** The values the row pickers send back: 68 lower bound, 69 upper bound, 70 text. */
	private static void setRange(DialogFragment dialog, int row, double from, double to, String text) {
		// The row index travels as the position extra, and each bound travels as a double under
		// numericValue.
		dialog.onActivityResult(68, android.app.Activity.RESULT_OK, picked(row, "numericValue", from));
		dialog.onActivityResult(69, android.app.Activity.RESULT_OK, picked(row, "numericValue", to));
		Intent textPicked = new Intent();
		textPicked.putExtra("position", Integer.valueOf(row));
		textPicked.putExtra("value", text);
		dialog.onActivityResult(70, android.app.Activity.RESULT_OK, textPicked);
	}

	private static Intent picked(int row, String key, double value) {
		Intent data = new Intent();
		data.putExtra("position", Integer.valueOf(row));
		data.putExtra(key, value);
		return data;
	}

	private static void save(DialogFragment dialog) {
		TestSupport.idle(1100);
		dialog.getView().findViewById(R.id.txt_save).performClick();
		TestSupport.idle(800);
	}

	private ConditionalValue stored(String name) {
		// Clearing the session drops cached entities, so the value and its ranges are read fresh
		// from the database; unique gives null when no value has that name.
		TestSupport.app().getDaoSession().clear();
		return TestSupport.app().getDaoSession().getConditionalValueDao().queryBuilder()
				.where(ConditionalValueDao.Properties.Name.eq(name)).unique();
	}

	@Test
	public void conditionalValueWithRangesIsStoredAndListed() throws Exception {
		int before = rows();
		ConditionalValueDlgFragment dialog = openNew();
		((FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_title)).setText("Pass or fail");
		addTextRange(dialog);
		// Fail covers 0 to 5 and Pass covers 5 to 10, so they share the bound 5.
		setRange(dialog, 0, 0, 5, "Fail");
		addTextRange(dialog);
		setRange(dialog, 1, 5, 10, "Pass");
		save(dialog);
		// Waits up to ten seconds for the list to grow past its count from before the dialog
		// opened.
		TestSupport.waitFor(() -> rows() > before, 10000);

		assertEquals(before + 1, rows());
		List<ValueRange> ranges = stored("Pass or fail").getValueRangeList();
		assertEquals(2, ranges.size());
		assertEquals("Fail", ranges.get(0).getText());
		assertEquals(5.0, ranges.get(1).getFromValue(), 0.0);
		// The shared bound 5 is included in the second range, where Pass starts.
		assertTrue(ranges.get(1).getFromIncluded());
	}

	@Test
	public void conditionalValueRangesMayTouchButNotOverlap() {
		ConditionalValueDlgFragment dialog = openNew();
		// Saving without a title is refused with the required-fields message.
		save(dialog);
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.conditionalValueEditor_requiredFields)));
		ShadowDialog.getLatestDialog().dismiss();

		((FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_title)).setText("Grades");
		String invalid = main.getString(R.string.conditionalValueEditor_invalidRanges);
		addTextRange(dialog);
		// A lower bound of 7 above an upper bound of 3 is refused.
		setRange(dialog, 0, 7, 3, "Upside down");
		save(dialog);
		assertTrue(TestSupport.latestDialogText().contains(invalid));
		ShadowDialog.getLatestDialog().dismiss();

		// Row 0 becomes 0 to 6 and row 1 becomes 5 to 10, so they overlap between 5 and 6, which
		// is also refused.
		setRange(dialog, 0, 0, 6, "Low");
		addTextRange(dialog);
		setRange(dialog, 1, 5, 10, "High");
		save(dialog);
		assertTrue(TestSupport.latestDialogText().contains(invalid));
		ShadowDialog.getLatestDialog().dismiss();

		// [0, 5) then [5, 10]: the shared bound belongs to the second range only
		setRange(dialog, 0, 0, 5, "Low");
		save(dialog);
		// Once accepted, the value is stored with both ranges.
		assertEquals(2, stored("Grades").getValueRangeList().size());
	}

	/** A target that keeps the ranges the range dialog returns. */
	public static class RangesTarget extends Fragment {
		ArrayList<ValueRange> ranges;

		@Override
		@SuppressWarnings("unchecked")
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Keeps the serialized list the dialog returns under ValueRangeList; the request code
			// is not checked.
			ranges = (ArrayList<ValueRange>) data.getExtras().getSerializable("ValueRangeList");
		}
	}

	@Test
	public void conditionalValueLoadedIntoTheRangesOfAColumn() throws Exception {
		ConditionalValueDlgFragment dialog = openNew();
		((FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_title)).setText("Stars");
		addTextRange(dialog);
		setRange(dialog, 0, 0, 10, "*");
		save(dialog);
		TestSupport.waitFor(() -> rows() > 0, 10000);

		RangesTarget target = new RangesTarget();
		// The target is added to the same fragment manager that the dialog is shown in, as
		// setTargetFragment expects.
		main.getSupportFragmentManager().beginTransaction().add(target, "column").commitNow();
		ValueRangeDlgFragment ranges = ValueRangeDlgFragment.newInstance(new ArrayList<>(), 0xff0000ff, 0);
		// Request code 44 is passed on, but RangesTarget ignores it.
		ranges.setTargetFragment(target, 44);
		ranges.show(main.getSupportFragmentManager(), "ValueRangeDlgFragment");
		TestSupport.idle(800);
		TestSupport.idle(1100);
		// Opens the list of stored conditional values inside the range dialog.
		ranges.getView().findViewById(R.id.txt_load_conditional_value).performClick();
		TestSupport.idle(800);
		RecyclerView stored = ranges.getView().findViewById(R.id.rv_folder_list_items);
		// Waits until the first stored value has a bound holder to click.
		TestSupport.waitFor(() -> stored.getAdapter() != null && stored.getAdapter().getItemCount() > 0
				&& stored.findViewHolderForAdapterPosition(0) != null, 5000);
		stored.findViewHolderForAdapterPosition(0).itemView.performClick();
		TestSupport.idle(800);
		TestSupport.idle(1100);
		// Going back returns the loaded ranges to the target.
		ranges.getView().findViewById(R.id.ll_back).performClick();
		TestSupport.idle(500);

		// The target holds the single range of the stored value: 0 to 10 with the text *.
		assertEquals(1, target.ranges.size());
		assertEquals("*", target.ranges.get(0).getText());
		assertEquals(10.0, target.ranges.get(0).getToValue(), 0.0);
	}
}
