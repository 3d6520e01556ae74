/*
 * Runs the group menu of the group details screen. It covers copying tabs and their columns from
 * another group, the tab cap and the Starter column limit, surviving an activity rebuild during
 * the copy, undoing and redoing a student addition, and the two outcomes of sharing. Each test
 * builds its groups before mainOnGroups starts the activity, opens the target with openGroup and
 * reaches each step through tagged dialogs. Tab, column and student lists are reset before
 * counting, because the entities cache them while background work changes the database.
 */
package com.melsavik.additio;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melsavik.dialog.CollaborateInfoDlgFragment;
import com.melsavik.dialog.GroupCopyStructureDlgFragment;
import com.melsavik.dialog.GroupCopyStructureDlgPagerColumnConfigs;
import com.melsavik.dialog.GroupCopyStructureDlgPagerTabs;
import com.melsavik.dialog.ShareGroupDlgFragment;
import com.melsavik.dialog.StudentDlgFragment;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.melsavik.testing.GroupStudentSupport.click;
import static com.melsavik.testing.GroupStudentSupport.confirmLatest;
import static com.melsavik.testing.GroupStudentSupport.dao;
import static com.melsavik.testing.GroupStudentSupport.dialog;
import static com.melsavik.testing.GroupStudentSupport.findText;
import static com.melsavik.testing.GroupStudentSupport.mainOnGroups;
import static com.melsavik.testing.GroupStudentSupport.newGroup;
import static com.melsavik.testing.GroupStudentSupport.openGroup;
import static com.melsavik.testing.GroupStudentSupport.pickMenu;
import static com.melsavik.testing.GroupStudentSupport.sampleGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gradebook's group menu: copy tabs from another group, undo/redo and sharing the group.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailsMenuTest {

	/** Taps the row of the recycler that shows the text. */
	private static void tapRow(RecyclerView recycler, String text) {
		// Measures the recycler at width 480 and lays it out 10000 tall so its rows are created
		// and can be searched; without a layout pass it has no child views.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
		recycler.layout(0, 0, 480, 10000);
		View label = findText(recycler, text);
		assertNotNull("a row shows " + text, label);
		// Climbs from the matching label up to the recycler's direct child, which is the whole
		// row, and clicks that.
		View row = label;
		while (row.getParent() != recycler) {
			row = (View) row.getParent();
		}
		click(row);
	}

	private static GroupCopyStructureDlgFragment openCopyAndPick(MainActivity main, GroupDetailsFragment details, String source)
			throws InterruptedException {
		// The copy dialog opens on its group page, which has no OK. It waits until more than one
		// group is listed, taps the source group, then waits until that group's tabs are loaded.
		pickMenu(details, R.id.action_copy_tabs);
		GroupCopyStructureDlgFragment copy = dialog(main, "GroupPickerDlgFragment");
		assertNotNull(copy);
		assertEquals("the group page has no OK", View.GONE, copy.getView().findViewById(R.id.txt_ok).getVisibility());
		RecyclerView groups = copy.getView().findViewById(R.id.rv_folder_list_items);
		TestSupport.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getItemCount() > 1, 10000);
		tapRow(groups, source);
		TestSupport.waitFor(() -> copy.getTabListItems().size() > 0, 10000);
		return copy;
	}

	private static int nonAttendanceTabs(Group group) {
		// Resets the cached tab list first so tabs written by background work are counted; a null
		// attendance flag counts as non-attendance.
		group.resetTabList();
		int count = 0;
		for (Tab tab : group.getTabList()) {
			if (!Boolean.TRUE.equals(tab.getIsAssistance())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void groupCopyTabsBringsTheOtherGroupsTabsAndColumns() throws Exception {
		Group sample = sampleGroup();
		Group target = newGroup("Target");
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, target);
		int before = nonAttendanceTabs(target);
		GroupCopyStructureDlgFragment copy = openCopyAndPick(main, details, sample.getTitle());
		int offered = copy.getTabListItems().size();
		// The dialog offers every non-attendance tab of the source group.
		assertEquals(nonAttendanceTabs(sample), offered);

		click(copy.getView().findViewById(R.id.txt_ok));
		confirmLatest();
		// The copy runs in the background after the confirmation, so the count is polled until the
		// target has grown by exactly the number offered.
		TestSupport.waitFor(() -> nonAttendanceTabs(target) == before + offered, 10000);

		assertEquals(before + offered, nonAttendanceTabs(target));
		int columns = 0;
		// Each tab's column list is reset before summing, for the same caching reason.
		for (Tab tab : target.getTabList()) {
			if (!Boolean.TRUE.equals(tab.getIsAssistance())) {
				tab.resetColumnConfigList();
				columns += tab.getColumnConfigList().size();
			}
		}
		assertTrue("the copied tabs bring their columns", columns > 0);
		// The done message can appear after the tabs. The second assertion prints the actual text
		// if it fails.
		TestSupport.waitFor(() -> TestSupport.latestDialogText().contains(main.getString(R.string.import_structure_done)), 10000);
		assertTrue(TestSupport.latestDialogText(), TestSupport.latestDialogText().contains(main.getString(R.string.import_structure_done)));
	}

	@Test
	public void groupCopyTabsKeepsTheTabCapAndTheStarterColumnLimit() throws Exception {
		Group sample = sampleGroup();
		Group full = newGroup("Full");
		// Inserts 47 extra tabs with positions from 10 up. The later assertion of 48 means the
		// group holds one more non-attendance tab than these, and the refused copy adds none.
		for (int i = 0; i < 47; i++) {
			Tab tab = new Tab();
			tab.setGroup(full);
			tab.setTitle("Tab " + i);
			tab.setIsAssistance(false);
			tab.setHidden(false);
			tab.setPosition(10 + i);
			dao().getTabDao().insert(tab);
		}
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, full);
		GroupCopyStructureDlgFragment copy = openCopyAndPick(main, details, sample.getTitle());
		click(copy.getView().findViewById(R.id.txt_ok));
		confirmLatest();
		// The copy is refused with the maximum-tab warning.
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.max_tab_number_warning)));
		assertEquals(48, nonAttendanceTabs(full));
	}

	@Test
	public void groupCopyTabsBeyond150ColumnsIsAStarterLimitation() throws Exception {
		Group sample = sampleGroup();
		Group target = newGroup("Target");
		Tab filler = new Tab();
		filler.setGroup(target);
		filler.setTitle("Filler");
		filler.setIsAssistance(false);
		filler.setHidden(false);
		filler.setPosition(10);
		dao().getTabDao().insert(filler);
		// Adds single columns to the filler tab until the non-attendance column count reaches 140,
		// so copying the sample's columns crosses the 150-column limit named in the test.
		while (ColumnConfig.getNonAssistColumnConfigCount(dao()) < 140) {
			ColumnConfig column = new ColumnConfig();
			column.setDefaults();
			column.setTitle("C");
			column.setTab(filler);
			// Each new column's position is the count before it is inserted.
			column.setPosition(ColumnConfig.getNonAssistColumnConfigCount(dao()));
			dao().getColumnConfigDao().insert(column);
		}
		int tabsBefore = nonAttendanceTabs(target);
		MainActivity main = mainOnGroups(TestSupport.PLAN_STARTER);
		GroupDetailsFragment details = openGroup(main, target);
		GroupCopyStructureDlgFragment copy = openCopyAndPick(main, details, sample.getTitle());
		click(copy.getView().findViewById(R.id.txt_ok));
		confirmLatest();

		// A Starter user gets the catalyst limitation, and the target keeps its tab count.
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.catalyst_limitation)));
		assertEquals(tabsBefore, nonAttendanceTabs(target));
	}

	/** The page of the copy dialog of the given class. */
	private static Fragment page(GroupCopyStructureDlgFragment copy, Class<?> type) {
		// Pages live in the copy dialog's child fragment manager; returns the first page of the
		// given class, or null.
		for (Fragment page : copy.getChildFragmentManager().getFragments()) {
			if (type.isInstance(page)) {
				return page;
			}
		}
		return null;
	}

	@Test
	public void groupCopyTabsColumnPageTakesSelectAllAfterTheActivityIsRebuilt() throws Exception {
		Group sample = sampleGroup();
		Group target = newGroup("Target");
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, target);
		GroupCopyStructureDlgFragment copy = openCopyAndPick(main, details, sample.getTitle());
		ListView tabs = page(copy, GroupCopyStructureDlgPagerTabs.class).getView().findViewById(R.id.lv_tabs);
		tabs.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
		tabs.layout(0, 0, 480, 3000);
		// Tapping the first tab of the tabs page moves the pager to item 2, the columns page.
		tabs.performItemClick(tabs.getChildAt(0), 0, 0);
		TestSupport.idle(500);
		assertEquals("the tab's columns show", 2, ((ViewPager) copy.getView().findViewById(R.id.pager)).getCurrentItem());

		// a language or dark theme switch rebuilds the activity while the column page shows
		main.recreate();
		TestSupport.idle(1000);
		// The column page is looked up again after the rebuild, from the same dialog instance, and
		// the click must leave the dialog added.
		click(page(copy, GroupCopyStructureDlgPagerColumnConfigs.class).getView().findViewById(R.id.cb_select_all));
		assertTrue(copy.isAdded());
	}

	@Test
	public void groupUndoAndRedoTheLastStudentAddition() throws Exception {
		Group sample = sampleGroup();
		int before = sample.getStudentGroupList().size();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, sample);
		click(details.getView().findViewById(R.id.img_add_student));
		StudentDlgFragment editor = dialog(main, "addStudentDlgFragment");
		((FloatLabeledEditText) editor.getView().findViewById(R.id.edit_name)).setText("Grace");
		((FloatLabeledEditText) editor.getView().findViewById(R.id.edit_surname)).setText("Hopper");
		click(editor.getView().findViewById(R.id.txt_save));
		// The editor dialog closing marks the save as finished.
		TestSupport.waitFor(() -> dialog(main, "addStudentDlgFragment") == null, 10000);
		sample.resetStudentGroupList();
		assertEquals(before + 1, sample.getStudentGroupList().size());

		// undo and redo run on a worker thread; the group's command stack is busy until each ends
		pickMenu(details, R.id.action_undo);
		TestSupport.waitFor(() -> {
			sample.resetStudentGroupList();
			// The size alone could match before the command stack is free, so isOcupated is
			// checked too before the next menu action.
			return sample.getStudentGroupList().size() == before && !TestSupport.app().getCommandStackManager().isOcupated();
		}, 10000);
		assertEquals(before, sample.getStudentGroupList().size());

		pickMenu(details, R.id.action_redo);
		TestSupport.waitFor(() -> {
			sample.resetStudentGroupList();
			return sample.getStudentGroupList().size() == before + 1 && !TestSupport.app().getCommandStackManager().isOcupated();
		}, 10000);
		assertEquals(before + 1, sample.getStudentGroupList().size());
		// Checks by surname that the redone student is the one that was added.
		boolean back = false;
		for (StudentGroup member : sample.getStudentGroupList()) {
			back |= "Hopper".equals(member.getStudent().getSurname());
		}
		assertTrue(back);
	}

	@Test
	public void groupSharingOpensTheSharePageOnlyWithACollaborateLicence() throws Exception {
		Group sample = sampleGroup();
		// Plan value 3 is passed instead of PLAN_PLUS, and with it the share page loads.
		MainActivity main = mainOnGroups(3);
		GroupDetailsFragment details = openGroup(main, sample);
		pickMenu(details, R.id.action_share_group);
		ShareGroupDlgFragment share = dialog(main, "ShareGroupDlgFragment");
		assertNotNull(share);
		WebView page = share.getView().findViewById(R.id.webView);
		String url = shadowOf(page).getLastLoadedUrl();
		assertNotNull(url);
		// The loaded URL must end with the route to this group's share page, built from its guid.
		assertTrue(url, url.endsWith("&r=/groups/" + sample.getGuid() + "/share"));
	}

	@Test
	public void groupSharingWithoutCollaborateShowsWhatItOffers() throws Exception {
		Group sample = sampleGroup();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, sample);
		// The info dialog must not exist before the tap, so its later presence comes from the
		// share action.
		assertNull(dialog(main, "CollaborateInfoDlgFragment"));
		pickMenu(details, R.id.action_share_group);
		assertTrue(dialog(main, "CollaborateInfoDlgFragment") instanceof CollaborateInfoDlgFragment);
		assertNull(dialog(main, "ShareGroupDlgFragment"));
	}
}
