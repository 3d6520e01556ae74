package com.melsavik.testing;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.GroupsListFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;

import org.robolectric.fakes.RoboMenuItem;

/**
 * Brings the group and student screens up the way the user reaches them: the main screen's drawer
 * entry Groups, a group opened from the list, menu items picked on the shown fragment.
 */
public final class GroupStudentSupport {

	private GroupStudentSupport() {
	}

	public static DaoSession dao() {
		return TestSupport.app().getDaoSession();
	}

	/** The sample group, created as the splash creates it. */
	public static Group sampleGroup() {
		return Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
	}

	/** The main screen of a logged-in teacher with the plan, showing the groups list. */
	public static MainActivity mainOnGroups(int plan) throws InterruptedException {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(plan);
		MainActivity main = TestSupport.start(MainActivity.class);
		main.displayView(1);
		TestSupport.idle(500);
		final GroupsListFragment list = groupsList(main);
		TestSupport.waitFor(() -> list.getView() != null
				&& ((androidx.recyclerview.widget.RecyclerView) list.getView().findViewById(R.id.rv_folder_list_items)).getAdapter() != null
				&& ((androidx.recyclerview.widget.RecyclerView) list.getView().findViewById(R.id.rv_folder_list_items)).getAdapter().getItemCount() > 0, 10000);
		TestSupport.idle(500);
		return main;
	}

	public static Fragment shown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	public static GroupsListFragment groupsList(FragmentActivity activity) {
		return (GroupsListFragment) shown(activity);
	}

	/** Opens the group's gradebook as a tap on its row does, and waits for its grid. */
	public static GroupDetailsFragment openGroup(MainActivity main, Group group) throws InterruptedException {
		GroupDetailsFragment details = new GroupDetailsFragment();
		android.os.Bundle args = new android.os.Bundle();
		args.putSerializable("Group", group);
		details.setArguments(args);
		main.getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_container, details, "TAG_GROUP_DETAILS").addToBackStack(null).commit();
		TestSupport.idle(1000);
		waitForGrid(details);
		return details;
	}

	/**
	 * Waits until the group's gradebook has loaded on its worker threads (tab buttons are ignored
	 * while a grid is busy): a grid is shown, none is busy and no progress dialog is showing.
	 */
	public static void waitForGrid(Fragment details) throws InterruptedException {
		TestSupport.waitFor(() -> {
			java.util.List<com.melsavik.controllers.GroupTabGridViewController> grids = new java.util.ArrayList<>();
			collectGrids(details.getView(), grids);
			for (com.melsavik.controllers.GroupTabGridViewController grid : grids) {
				if (grid.isBusy()) {
					return false;
				}
			}
			return !grids.isEmpty() && TestSupport.noProgressShowing();
		}, 10000);
	}

	private static void collectGrids(View view, java.util.List<com.melsavik.controllers.GroupTabGridViewController> into) {
		if (view instanceof com.melsavik.controllers.GroupTabGridViewController) {
			into.add((com.melsavik.controllers.GroupTabGridViewController) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectGrids(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}

	/** A new group as GroupDlgFragment saves it (enabled, a course of a year, its attendance tab), with a first evaluation tab. */
	public static Group newGroup(String title) {
		Group group = new Group();
		group.setTitle(title);
		group.setColor("3366CC");
		group.setHighlight(false);
		group.setPosition(Group.getGroupsCount(dao()));
		group.setLastOpened(new java.util.Date());
		group.setStatus(Group.STATUS_ENABLED);
		group.setIsSample(false);
		group.setRowWidth((double) Group.ROW_WIDTH_MIN);
		group.setRowHeight((double) Group.ROW_HEIGHT_DEFAULT);
		group.setStartDate(new java.util.Date());
		group.setEndDate(new java.util.Date(System.currentTimeMillis() + 365L * 86400000L));
		group.setAttendanceMarkType(com.melsavik.model.MarkType.getAssistanceMarkType(dao()));
		dao().getGroupDao().insert(group);
		com.melsavik.model.Tab tab = new com.melsavik.model.Tab();
		tab.setGroup(group);
		tab.setHeaderHeight(com.melsavik.model.Tab.HEADER_HEIGHT_MIN);
		tab.setHidden(false);
		tab.setIsAssistance(true);
		tab.setIsQuick(false);
		tab.setVerticalColumnTitles(false);
		tab.setPosition(Group.GROUP_ASSISTANCE_TAB_POSITION);
		tab.setTitle("Attendance");
		dao().getTabDao().insert(tab);
		// and a first evaluation tab, added as TabDlgFragment adds one
		com.melsavik.model.Tab marks = new com.melsavik.model.Tab();
		marks.setGroup(group);
		marks.setHeaderHeight(com.melsavik.model.Tab.HEADER_HEIGHT_MIN);
		marks.setHidden(false);
		marks.setIsAssistance(false);
		marks.setIsQuick(false);
		marks.setVerticalColumnTitles(false);
		marks.setPosition(com.melsavik.domain.Constants.TABS_DEFAULT_NUMBER);
		marks.setTitle("Marks");
		dao().getTabDao().insert(marks);
		group.resetTabList();
		return group;
	}

	/** A student in the group, as the student dialog saves one. */
	public static com.melsavik.model.StudentGroup addStudent(Group group, String name, String surname) {
		com.melsavik.model.Student student = new com.melsavik.model.Student();
		student.setName(name);
		student.setSurname(surname);
		dao().getStudentDao().insert(student);
		com.melsavik.model.StudentGroup studentGroup = new com.melsavik.model.StudentGroup();
		studentGroup.setStudent(student);
		studentGroup.setGroup(group);
		group.resetStudentGroupList();
		studentGroup.setPosition(group.getStudentGroupList().size());
		dao().getStudentGroupDao().insert(studentGroup);
		group.resetStudentGroupList();
		return studentGroup;
	}

	/** The first view under root carrying the tag, or null. */
	public static View findByTag(View root, Object tag) {
		if (tag.equals(root.getTag())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByTag(group.getChildAt(i), tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A finger tap on the view, as its gesture detector sees it. */
	public static void tap(View view) {
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		TestSupport.idle(1000);
	}

	/** The texts of every dialog still showing, newest last. */
	public static String shownDialogTexts() {
		StringBuilder texts = new StringBuilder();
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				collect(dialog.getWindow().getDecorView(), texts);
			}
		}
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (view instanceof android.widget.TextView) {
			texts.append(((android.widget.TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The activity's options menu built as the action bar builds it, with the shown fragment's items. */
	public static android.view.Menu optionsMenu(android.app.Activity activity) {
		com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		TestSupport.idle(300);
		return menu;
	}

	/** Presses the positive button of the latest alert. */
	public static void confirmLatest() {
		android.app.AlertDialog alert = TestSupport.latestAlert();
		alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(500);
	}

	/** Picks the item of the latest popup menu, as a tap on it does. */
	public static void pickPopup(int itemId) {
		android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		org.robolectric.Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		TestSupport.idle(500);
	}

	/** Picks the options-menu item on the fragment, as a tap in the action bar does. */
	public static boolean pickMenu(Fragment fragment, int itemId) {
		boolean handled = fragment.onOptionsItemSelected(new RoboMenuItem(itemId));
		TestSupport.idle(500);
		return handled;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T dialog(FragmentActivity activity, String tag) {
		return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The first view under root whose text equals the given text, or null. */
	public static View findText(View root, CharSequence text) {
		if (root instanceof android.widget.TextView && text.toString().contentEquals(((android.widget.TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the view and runs what the click posts. */
	public static void click(View view) {
		TestSupport.idle(1500);
		view.performClick();
		TestSupport.idle(500);
	}
}
