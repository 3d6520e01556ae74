/*
 * Opens the mark-types list from the drawer, edits one stored mark type through its row and checks
 * what is saved. The test logs in on the Plus plan and takes the first stored mark type whose Type
 * is 3. It opens that type's editor dialog, renames it and saves. It then reloads the entity from
 * a cleared DAO session and checks that the name changed while the type and the number of option
 * values stayed the same.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeDao;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melsavik.testing.GroupStudentSupport.click;
import static com.melsavik.testing.GroupStudentSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Drawer ▸ Mark types: a stored picker mark type opens from its row with its options, is edited and
 * saved.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkTypeStoredPickerTest {

	@Test
	public void storedPickerMarkTypeOpensAndIsSavedWithItsOptions() throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		MainActivity main = TestSupport.start(MainActivity.class);
		main.displayView(6);
		TestSupport.idle(500);
		MarksListFragment list = (MarksListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		RecyclerView rows = list.getView().findViewById(R.id.rv_folder_list_items);
		// The rows are filled asynchronously, so the test polls the adapter for up to 10 seconds
		// before looking anything up.
		TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 10000);
		MarkTypeDao markTypes = TestSupport.app().getDaoSession().getMarkTypeDao();
		MarkType picker = markTypes.queryBuilder().where(MarkTypeDao.Properties.Type.eq(3)).limit(1).unique();
		// The option count is read before editing, so both the editor's list and the reloaded
		// entity can be compared against the same number.
		int options = picker.getMarkTypeValueList().size();

		// Robolectric gives the RecyclerView no real layout pass. Measuring it at 480 wide and up
		// to 5000 tall, then laying it out by hand, makes it bind its rows so findText can reach
		// the row text.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
		rows.layout(0, 0, 480, 5000);
		View row = findText(rows, picker.getName());
		assertNotNull(row);
		// findText can return a nested text view. Climbing parents until the direct child of the
		// RecyclerView gives the row whose click opens the editor.
		while (row.getParent() != rows) {
			row = (View) row.getParent();
		}
		click(row);
		DialogFragment editor = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("addMarkDlgFragment");
		assertNotNull(editor);
		ListView values = editor.getView().findViewById(R.id.lv_picker_values);
		assertEquals(View.VISIBLE, ((View) values.getParent()).getVisibility());
		assertEquals(options, values.getAdapter().getCount());

		((FloatLabeledEditText) editor.getView().findViewById(R.id.edit_title)).setText("Behaviour scale");
		click(editor.getView().findViewById(R.id.txt_save));

		// Clearing the session drops cached entities, so load reads the row back from the database
		// rather than returning the object that was just edited.
		TestSupport.app().getDaoSession().clear();
		MarkType stored = markTypes.load(picker.getId());
		assertEquals("Behaviour scale", stored.getName());
		assertEquals(Integer.valueOf(3), stored.getType());
		assertEquals(options, stored.getMarkTypeValueList().size());
	}
}
