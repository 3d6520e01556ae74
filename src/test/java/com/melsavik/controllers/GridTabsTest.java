/*
 * Exercises the tab dialog of a freshly opened sample gradebook, which setUp creates anew before
 * each test. Adding goes through the action bar's evaluation menu and its add button. Editing,
 * hiding and deleting go through the tab header's edit control. Each test reads the tab count or
 * the stored rows back after resetting the cached lists, so it sees what was actually saved.
 */
package com.melsavik.controllers;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.dialog.ActionBarDropDownDlgFragment;
import com.melsavik.dialog.TabDlgFragment;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.melsavik.controllers.GridScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tabs of a gradebook, added from the action bar's evaluation menu and edited or deleted
 * from the tab header of the grid.
 */
@RunWith(RobolectricTestRunner.class)
public class GridTabsTest {

	private GridScreen screen;

	@Before
	public void setUp() {
		screen = GridScreen.open(TestSupport.PLAN_PLUS);
	}

	private TabDlgFragment openAddTabDialog() {
		// getEvaluationActions returns the action that opens the drop-down menu; the idle lets
		// that menu attach before it is looked up by tag.
		screen.fragment.getEvaluationActions(screen.fragment.getActionBarView()).run();
		TestSupport.idle(500);
		ActionBarDropDownDlgFragment menu = screen.dialog("ActionBarDropDownDlgFragment");
		click(menu.getView().findViewById(R.id.iv_add_button));
		return screen.dialog("addTabDlgFragment");
	}

	private static void setTitle(DialogFragment dialog, String title) {
		((FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_title)).setText(title);
	}

	private int tabCount() {
		screen.group.resetTabList();
		return screen.group.getTabList().size();
	}

	@Test
	public void addedTabIsStoredAfterTheOthersAndShownInTheGrid() {
		TabDlgFragment dialog = openAddTabDialog();
		// The surrounding spaces must be trimmed, since the test below finds the new tab by the
		// exact title "Projects".
		setTitle(dialog, "  Projects ");
		click(dialog.getView().findViewById(R.id.txt_save));

		Tab added = null;
		for (Tab tab : screen.group.getTabList()) {
			if ("Projects".equals(tab.getTitle())) {
				added = tab;
			}
		}
		// The sample's highest stored position is 7, so the new tab is stored at 8; the grid must
		// then show it.
		assertEquals(8, added.getPosition().intValue());
		assertEquals(added.getId(), screen.grid().getTab().getId());
	}

	@Test
	public void aTabNeedsATitleAndAGroupHoldsAtMostFiftyTabs() {
		TabDlgFragment dialog = openAddTabDialog();
		setTitle(dialog, "   ");
		// A title of only spaces counts as empty, so the required-fields alert appears and the
		// count stays at the sample's 4.
		click(dialog.getView().findViewById(R.id.txt_save));
		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.tab_dialog_required_fields)));
		assertEquals(4, tabCount());

		// Inserts tabs straight into the database until there are 50. Their positions start at
		// 100, so they stay clear of the sample's positions.
		for (int i = tabCount(); i < 50; i++) {
			Tab tab = new Tab();
			tab.setGroup(screen.group);
			tab.setTitle("T" + i);
			tab.setPosition(100 + i);
			GridScreen.db().getTabDao().insert(tab);
		}
		screen.group.resetTabList();
		// Clearing the recorded alerts keeps the earlier required-fields alert from satisfying the
		// next check.
		ShadowAlertDialog.reset();
		dialog = openAddTabDialog();
		setTitle(dialog, "One too many");
		click(dialog.getView().findViewById(R.id.txt_save));
		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.max_tab_number_warning)));
		assertEquals(50, tabCount());
	}

	@Test
	public void backOnAnEditedTabAsksBeforeClosing() {
		TabDlgFragment dialog = openAddTabDialog();
		setTitle(dialog, "Projects");
		// A full press of the back key, down then up, is sent to the dialog.
		for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			dialog.getDialog().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		}
		TestSupport.idle(500);

		assertTrue(TestSupport.latestAlertText().contains(screen.main.getString(R.string.closeWithoutSave_message)));
		// The close-without-saving prompt appears, and the edited tab dialog must still be showing
		// behind it.
		assertTrue(dialog.getDialog() != null && dialog.getDialog().isShowing());
	}

	@Test
	public void aTabWhoseColumnsFeedAnotherTabsFormulaIsNotDeleted() {
		screen.select(5);
		click(screen.byId(R.id.layout_edit_tab));
		TabDlgFragment dialog = screen.dialog("TabDlgFragment");
		click(dialog.getView().findViewById(R.id.txt_delete));
		// Deleting the term tab is refused, because its columns feed a formula in another tab, and
		// all 4 tabs remain.
		assertTrue(TestSupport.latestDialogText().contains(screen.main.getString(R.string.tab_canNotDelete_columnIsPresentInFormulaOfOtherTab)));
		assertEquals(4, tabCount());
	}

	@Test
	public void deletingATabAfterConfirmingSelectsTheFirstRemainingTab() {
		// The summary tab is captured before deleting it, so its id can be checked as gone
		// afterwards.
		Tab summary = screen.tab(7);
		screen.select(7);
		click(screen.byId(R.id.layout_edit_tab));
		TabDlgFragment dialog = screen.dialog("TabDlgFragment");
		click(dialog.getView().findViewById(R.id.txt_delete));
		click(TestSupport.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));

		assertEquals(3, tabCount());
		for (Tab tab : screen.group.getTabList()) {
			assertFalse(tab.getId().equals(summary.getId()));
		}
		// After the deletion, the grid must show the tab at position 5.
		assertEquals(screen.tab(5).getId(), screen.grid().getTab().getId());
	}

	@Test
	public void theAttendanceTabKeepsItsTitleAndCannotBeDeleted() {
		screen.select(1);
		click(screen.byId(R.id.layout_edit_tab));
		TabDlgFragment dialog = screen.dialog("TabDlgFragment");
		View view = dialog.getView();
		assertEquals(View.GONE, view.findViewById(R.id.edit_title).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.txt_delete).getVisibility());
		// The vertical-title flag starts as null or false, and the check handles both before the
		// box is ticked.
		assertFalse(screen.tab(1).getVerticalColumnTitles() != null && screen.tab(1).getVerticalColumnTitles());
		((android.widget.CheckBox) view.findViewById(R.id.chck_tab_vertical_column_title)).setChecked(true);
		click(view.findViewById(R.id.txt_save));
		// The cached entities are dropped so that the load reads the saved flag from the database.
		GridScreen.db().clear();
		assertTrue(GridScreen.db().getTabDao().load(screen.tab(1).getId()).getVerticalColumnTitles());
	}

	@Test
	public void hiddenColumnsAndTabsAppearFromTheGroupMenu() {
		screen.select(5);
		com.melsavik.model.ColumnConfig hiddenFinal = ColumnConfigureTest.titled(screen.tab(5), "Final");
		// The "Final" column of the term tab is hidden, so it has no header until the menu option
		// shows hidden columns.
		assertFalse(hasHeader(hiddenFinal));
		org.robolectric.Shadows.shadowOf(screen.main).clickMenuItem(R.id.action_show_hidden_columns);
		GridScreen.settle();
		assertTrue(hasHeader(hiddenFinal));

		Tab deliveries = screen.tab(6);
		screen.select(6);
		click(screen.byId(R.id.layout_edit_tab));
		TabDlgFragment dialog = screen.dialog("TabDlgFragment");
		((android.widget.CheckBox) dialog.getView().findViewById(R.id.chck_tab_hidden)).setChecked(true);
		click(dialog.getView().findViewById(R.id.txt_save));
		// Saving the tab as hidden must move the grid off it. It can be selected again only after
		// hidden tabs are shown.
		assertFalse(screen.grid().getTab().getId().equals(deliveries.getId()));
		org.robolectric.Shadows.shadowOf(screen.main).clickMenuItem(R.id.action_show_hidden_tabs);
		GridScreen.settle();
		screen.fragment.selectTabViewByTab(deliveries);
		GridScreen.settle();
		assertEquals(deliveries.getId(), screen.grid().getTab().getId());
	}

	/**
	 * Turns the AssertionError that header throws when no view is tagged with the column into
	 * false.
	 */
	private boolean hasHeader(com.melsavik.model.ColumnConfig column) {
		try {
			screen.header(column);
			return true;
		} catch (AssertionError none) {
			return false;
		}
	}
}
