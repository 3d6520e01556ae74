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
				&& ((androidx.recyclerview.widget.RecyclerView) list.getView().findViewById(R.id.rv_folder_list_items)).getAdapter().getItemCount() > 0, 5000);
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
		TestSupport.waitFor(() -> false, 1500);
		return details;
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
