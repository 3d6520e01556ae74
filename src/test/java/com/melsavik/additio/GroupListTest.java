/*
 * Robolectric tests of the groups list on the Groups drawer entry. Each test stores groups through
 * dao(), starts MainActivity on a plan with mainOnGroups, then taps a row, a menu item or the
 * banner. It checks the fragment shown, the stored group fields or the text of the latest dialog.
 * rows only looks the recycler up, and row lays it out first so a row view exists at the asked
 * position.
 */
package com.melsavik.additio;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.model.Group;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static com.melsavik.testing.GroupStudentSupport.dao;
import static com.melsavik.testing.GroupStudentSupport.groupsList;
import static com.melsavik.testing.GroupStudentSupport.mainOnGroups;
import static com.melsavik.testing.GroupStudentSupport.pickMenu;
import static com.melsavik.testing.GroupStudentSupport.sampleGroup;
import static com.melsavik.testing.GroupStudentSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The groups list of the drawer entry Groups: rows, hidden groups toggle, archive to cloud,
 * the unused-groups banner and opening a group's gradebook.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupListTest {

	private static RecyclerView rows(GroupsListFragment list) {
		return list.getView().findViewById(R.id.rv_folder_list_items);
	}

	/**
	 * Lays the recycler out at exactly 480 px wide and at most 2000 px tall before asking for a
	 * row, since no child views exist until a layout pass runs.
	 */
	private static View row(RecyclerView recycler, int position) {
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		recycler.layout(0, 0, 480, 2000);
		return recycler.getLayoutManager().findViewByPosition(position);
	}

	@Test
	public void groupTapOnTheListOpensItsGradebook() throws Exception {
		Group sample = sampleGroup();
		// The last-opened date is cleared first, so the not-null check afterwards proves that the
		// tap set it.
		sample.setLastOpened(null);
		sample.update();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		RecyclerView recycler = rows(groupsList(main));
		assertEquals(1, recycler.getAdapter().getItemCount());

		row(recycler, 0).performClick();
		// The 1000 ms wait lets the gradebook fragment replace the list before the test checks
		// which fragment is shown.
		TestSupport.idle(1000);

		assertTrue(shown(main) instanceof GroupDetailsFragment);
		sample.refresh();
		assertNotNull("opening the gradebook stamps the group", sample.getLastOpened());
	}

	@Test
	public void groupHiddenOnesShowOnlyWithTheToggle() throws Exception {
		sampleGroup();
		Group archived = new Group();
		archived.setTitle("Old class");
		archived.setColor("3366CC");
		archived.setPosition(5);
		// An archived group is hidden from the default list, so only the sample group's row is
		// counted until the toggle is used.
		archived.setStatus(Group.STATUS_ARCHIVED);
		dao().getGroupDao().insert(archived);

		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupsListFragment list = groupsList(main);
		assertEquals(1, rows(list).getAdapter().getItemCount());

		pickMenu(list, R.id.action_show);
		// The toggle reloads the list in the background, hence the wait for the archived group's
		// row.
		TestSupport.waitFor(() -> rows(list).getAdapter().getItemCount() == 2, 10000);
		assertEquals(2, rows(list).getAdapter().getItemCount());
	}

	@Test
	public void groupArchiveToCloudTellsEachPlanWhy() throws Exception {
		sampleGroup();
		MainActivity main = mainOnGroups(TestSupport.PLAN_STARTER);
		pickMenu(groupsList(main), R.id.action_archiver);
		// On Starter, this menu item shows the plan limitation; the next test shows the same item
		// gives a different message on Plus.
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.catalyst_limitation)));
	}

	@Test
	public void groupArchiveToCloudIsDisabledForPlusUsers() throws Exception {
		sampleGroup();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		pickMenu(groupsList(main), R.id.action_archiver);
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.archiveToCloud_disabled)));
	}

	@Test
	public void groupUnusedForSixtyDaysShowsTheArchiveBanner() throws Exception {
		Group sample = sampleGroup();
		// 61 days is one more than sixty, so the group counts as unused. The 61L keeps the product
		// in long, because 61 × 24 × 3600 × 1000 = 5,270,400,000 ms does not fit in an int.
		sample.setLastOpened(new Date(System.currentTimeMillis() - 61L * 24 * 3600 * 1000));
		sample.update();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		View banner = groupsList(main).getView().findViewById(R.id.fl_archive_cloud);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// its text ends before the + button in the corner
		int[] text = new int[2], plus = new int[2];
		View message = banner.findViewById(R.id.txt_archive_msg);
		message.getLocationOnScreen(text);
		groupsList(main).getView().findViewById(R.id.rl_fab).getLocationOnScreen(plus);
		// The message's right edge, its left x plus its width, must not pass the left x of the
		// plus button.
		assertTrue(text[0] + message.getWidth() <= plus[0]);

		// Tapping the banner hides it and, on Plus, shows the archive-disabled message.
		banner.performClick();
		TestSupport.idle(500);
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.archiveToCloud_disabled)));
	}

	@Test
	public void groupNoneYetTellsHowToAddOne() throws Exception {
		// No group is stored here, and the drawer entry is chosen with displayView(1) in place of
		// mainOnGroups, so the list starts empty.
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		MainActivity main = TestSupport.start(MainActivity.class);
		main.displayView(1);
		TestSupport.idle(500);
		View empty = groupsList(main).getView().findViewById(R.id.layout_empty);
		// The empty layout appears only after the list's load ends, so the test waits until it is
		// shown before it searches its text.
		TestSupport.waitFor(empty::isShown, 10000);
		assertNotNull(com.melsavik.testing.GroupStudentSupport.findText(empty, main.getString(R.string.group_list_empty)));
	}
}
