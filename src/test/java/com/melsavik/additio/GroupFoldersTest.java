/*
 * Robolectric tests of the groups list, acting through its floating add button's popup menu, its
 * options menu and the folder, folder-sort and group-sort dialogs, then reading folders, groups
 * and settings back through dao(). Most tests store their data first and only then call
 * mainOnGroups, which starts the screen on a given plan, so the list loads with that data. The
 * rows helper lays the recycler out before any row is tapped. pickFab stands in for a tap on a
 * popup entry. The group helper stores groups with set positions and last-opened dates, which the
 * sort test needs.
 */
package com.melsavik.additio;

import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.adapter.SortListAdapter;
import com.melsavik.adapter.SortListItem;
import com.melsavik.custom.SortListView;
import com.melsavik.dialog.FolderEditorDlgFragment;
import com.melsavik.dialog.SortFolderItemsDlgFragment;
import com.melsavik.dialog.SortFoldersDlgFragment;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.Settings;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.melsavik.testing.GroupStudentSupport.click;
import static com.melsavik.testing.GroupStudentSupport.dao;
import static com.melsavik.testing.GroupStudentSupport.dialog;
import static com.melsavik.testing.GroupStudentSupport.groupsList;
import static com.melsavik.testing.GroupStudentSupport.mainOnGroups;
import static com.melsavik.testing.GroupStudentSupport.pickMenu;
import static com.melsavik.testing.GroupStudentSupport.sampleGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Group folders (FolderEditorDlgFragment, SortFoldersDlgFragment) and group order
 * (SortFolderItemsDlgFragment) from the groups list; Starter users get limitation 6.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupFoldersTest {

	/**
	 * Measures the recycler at exactly 480 px wide and at most 3000 px tall, then lays it out, so
	 * the layout manager binds child views and findViewByPosition can return a row to tap. It
	 * returns the same recycler, so callers chain getAdapter or getLayoutManager on it.
	 */
	private static RecyclerView rows(GroupsListFragment list) {
		RecyclerView recycler = list.getView().findViewById(R.id.rv_folder_list_items);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
		recycler.layout(0, 0, 480, 3000);
		return recycler;
	}

	/**
	 * Taps the inner rl_fab view of the add button, waits 300 ms for the popup, then calls the
	 * popup's own click listener with the chosen item, because the shadow popup has no drawn entry
	 * to tap. The 500 ms wait afterwards lets the dialog or warning that the item opens appear
	 * before the caller looks for it.
	 */
	private static void pickFab(GroupsListFragment list, int itemId) {
		list.getView().findViewById(R.id.floating_add_button).findViewById(R.id.rl_fab).performClick();
		TestSupport.idle(300);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = popup.getMenu().findItem(itemId);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		TestSupport.idle(500);
	}

	/**
	 * Stores an enabled group with a fixed colour, the given hand position and last-opened date,
	 * and returns the inserted entity so the test can refresh it later.
	 */
	private static Group group(String title, int position, Date lastOpened) {
		Group group = new Group();
		group.setTitle(title);
		group.setColor("3366CC");
		group.setPosition(position);
		group.setStatus(Group.STATUS_ENABLED);
		group.setLastOpened(lastOpened);
		dao().getGroupDao().insert(group);
		return group;
	}

	@Test
	public void groupFolderAddedFromTheListButtonShowsItsGroupsWhenOpened() throws Exception {
		Group sample = sampleGroup();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupsListFragment list = groupsList(main);

		pickFab(list, R.id.action_add_folder);
		FolderEditorDlgFragment editor = dialog(main, "FolderEditorDlgFragment");
		((EditText) editor.getView().findViewById(R.id.et_comment)).setText("Year 1");
		click(editor.getView().findViewById(R.id.txt_save));
		// Saving reloads the list in the background, so the test waits for two rows (the sample
		// group and the new folder) before it asserts anything.
		TestSupport.waitFor(() -> rows(list).getAdapter().getItemCount() == 2, 10000);

		// Every folder query in these tests passes type 0, the type these group folders are
		// created with.
		List<Folder> folders = Folder.getFolderListByType(dao(), 0);
		assertEquals(1, folders.size());
		assertEquals("Year 1", folders.get(0).getName());
		assertEquals(2, rows(list).getAdapter().getItemCount());

		// A group filed in the folder (as sync brings it) is listed inside it.
		sample.setFolderId(folders.get(0).getId());
		sample.update();
		// With its only group moved into the folder, the root shows just the folder row once
		// refresh has reloaded it.
		list.refresh();
		TestSupport.waitFor(() -> rows(list).getAdapter().getItemCount() == 1, 10000);
		assertEquals(1, rows(list).getAdapter().getItemCount());
		// Tapping the folder row opens it, and the row count goes from one to two.
		rows(list).getLayoutManager().findViewByPosition(0).performClick();
		TestSupport.idle(500);
		assertEquals(2, rows(list).getAdapter().getItemCount());
	}

	@Test
	public void groupFolderIsRenamedFromTheListEditMode() throws Exception {
		sampleGroup();
		Folder folder = Folder.createDefaultFolder(TestSupport.app(), 0, 0, "Year 1");
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupsListFragment list = groupsList(main);
		// In edit mode, a tap on the folder row at position 0 opens the folder editor instead of
		// opening the folder.
		pickMenu(list, R.id.action_edit);
		rows(list).getLayoutManager().findViewByPosition(0).performClick();
		TestSupport.idle(500);
		FolderEditorDlgFragment editor = dialog(main, "FolderEditorDlgFragment");
		assertNotNull(editor);
		EditText name = editor.getView().findViewById(R.id.et_comment);
		assertEquals("Year 1", name.getText().toString());
		name.setText("Year 2");
		click(editor.getView().findViewById(R.id.txt_save));

		// refresh reloads the stored values into the same entity. A count of one shows the rename
		// changed the folder rather than adding a second one.
		folder.refresh();
		assertEquals("Year 2", folder.getName());
		assertEquals(1, Folder.getFolderListByType(dao(), 0).size());
	}

	@Test
	public void groupFolderNeedsAName() throws Exception {
		sampleGroup();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		pickFab(groupsList(main), R.id.action_add_folder);
		FolderEditorDlgFragment editor = dialog(main, "FolderEditorDlgFragment");
		((EditText) editor.getView().findViewById(R.id.et_comment)).setText("   ");
		click(editor.getView().findViewById(R.id.txt_save));

		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.folder_warning_empty_name)));
		assertEquals(0, Folder.getFolderListByType(dao(), 0).size());
	}

	@Test
	public void groupFoldersAreLimitedForStarterUsers() throws Exception {
		Group sample = sampleGroup();
		Folder folder = Folder.createDefaultFolder(TestSupport.app(), 0, 0, "Synced folder");
		sample.setFolderId(folder.getId());
		sample.update();
		MainActivity main = mainOnGroups(TestSupport.PLAN_STARTER);
		GroupsListFragment list = groupsList(main);
		String limitation = main.getString(R.string.catalyst_limitation);

		// On Starter, the group filed in the folder is still listed at the root, and its row has
		// view type 0, not the folder row type.
		assertEquals("Starter lists every group at the root", 1, rows(list).getAdapter().getItemCount());
		assertEquals(0, rows(list).getAdapter().getItemViewType(0));

		pickFab(list, R.id.action_add_folder);
		assertTrue(TestSupport.latestDialogText().contains(limitation));
		assertNull(dialog(main, "FolderEditorDlgFragment"));

		// The limitation dialog is closed first, so the next latestDialogText reads the dialog
		// raised by the sort menu and not this one.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		pickMenu(list, R.id.action_sort_folders);
		assertTrue(TestSupport.latestDialogText().contains(limitation));
		// This tag starts with a lower-case letter, unlike the editor's tag. Lookups must match
		// the tag exactly.
		assertNull(dialog(main, "sortFoldersDlgFragment"));
	}

	@Test
	public void groupFoldersAreSortedInTheirDialog() throws Exception {
		sampleGroup();
		Folder first = Folder.createDefaultFolder(TestSupport.app(), 0, 0, "Alpha");
		Folder second = Folder.createDefaultFolder(TestSupport.app(), 0, 1, "Beta");
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		pickMenu(groupsList(main), R.id.action_sort_folders);
		SortFoldersDlgFragment sorter = dialog(main, "sortFoldersDlgFragment");
		assertNotNull(sorter);

		SortListView<?> listView = sorter.getView().findViewById(R.id.listview);
		// Swapping the entries in the list that getSortedListItems returns reorders what save
		// writes back, with no drag gesture. Alpha, at position 0, and Beta, at position 1, trade
		// places.
		Collections.swap(listView.getSortedListItems(), 0, 1);
		click(sorter.getView().findViewById(R.id.txt_save));

		first.refresh();
		second.refresh();
		assertEquals(Integer.valueOf(1), first.getPosition());
		assertEquals(Integer.valueOf(0), second.getPosition());
		// Folders come back ordered by their stored position, so Beta, now at position 0, is
		// first.
		assertEquals("Beta", Folder.getFolderListByType(dao(), 0).get(0).getName());
	}

	@Test
	public void aSortRowReusedForAFolderDropsTheColourOfTheGroupItShowedBefore() throws Exception {
		ArrayList<SortListItem> items = new ArrayList<>();
		items.add(SortListItem.convertGroup(group("Blue", 0, new Date()), true));
		items.add(SortListItem.convertFolder(Folder.createDefaultFolder(TestSupport.app(), 0, 0, "Alpha")));
		SortListAdapter adapter = new SortListAdapter(TestSupport.app(), items, R.layout.list_item_sort);
		ListView parent = new ListView(TestSupport.app());

		// A row built from scratch for the folder at index 1 gives the reference text colour.
		TextView fresh = adapter.getView(1, null, parent).findViewById(R.id.txt_title);
		// Row 0 is a group row. Passing it as convertView for index 1 makes the adapter reuse it
		// for the folder, as a ListView does while scrolling.
		View reused = adapter.getView(1, adapter.getView(0, null, parent), parent);
		assertEquals(fresh.getCurrentTextColor(), ((TextView) reused.findViewById(R.id.txt_title)).getCurrentTextColor());
		assertNull(reused.findViewById(R.id.view_group_color).getBackground());
	}

	@Test
	public void groupsAreSortedByHandOrByLastOpened() throws Exception {
		// 86400000 ms is one day, so Older was opened five days ago and Newer one day ago. Their
		// hand positions, 0 for Older and 1 for Newer, give the opposite order.
		long now = System.currentTimeMillis();
		Group older = group("Older", 0, new Date(now - 5 * 86400000L));
		Group newer = group("Newer", 1, new Date(now - 86400000L));
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupsListFragment list = groupsList(main);

		pickMenu(list, R.id.action_sort_groups);
		SortFolderItemsDlgFragment sorter = dialog(main, "sortFolderItemsDlgFragment");
		CheckBox recents = sorter.getView().findViewById(R.id.cb_sort_recents);
		assertTrue("groups are sorted by last opened at first", recents.isChecked());
		recents.setChecked(false);
		SortListView<?> listView = sorter.getView().findViewById(R.id.listview);
		// With sorting by last opened turned off, the swap saves hand positions, so Older moves to
		// 1 and Newer to 0, and the setting is stored as the string "false".
		Collections.swap(listView.getSortedListItems(), 0, 1);
		click(sorter.getView().findViewById(R.id.txt_save));
		older.refresh();
		newer.refresh();
		assertEquals(Integer.valueOf(1), older.getPosition());
		assertEquals(Integer.valueOf(0), newer.getPosition());
		assertEquals("false", Settings.getSortGroupsByLastOpened(dao()).getValue());

		// Position 5 is written straight to the store. The last checks show that turning sorting
		// by last opened back on keeps this hand position.
		newer.setPosition(5);
		newer.update();
		// the list reloads in the background; sorting is offered once it lists the groups again
		TestSupport.waitFor(() -> TestSupport.noProgressShowing() && rows(list).getAdapter().getItemCount() == 2, 10000);
		pickMenu(list, R.id.action_sort_groups);
		sorter = dialog(main, "sortFolderItemsDlgFragment");
		((CheckBox) sorter.getView().findViewById(R.id.cb_sort_recents)).setChecked(true);
		click(sorter.getView().findViewById(R.id.txt_save));

		assertEquals("true", Settings.getSortGroupsByLastOpened(dao()).getValue());
		// Newer was opened more recently, so it comes first once the setting is "true".
		assertEquals("Newer", Group.getOrderedGroups(dao(), null, null, false).get(0).getTitle());
		newer.refresh();
		assertEquals("hand positions are kept while sorting by last opened", Integer.valueOf(5), newer.getPosition());
	}
}
