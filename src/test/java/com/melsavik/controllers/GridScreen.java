package com.melsavik.controllers;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample group's gradebook as the user reaches it: a logged-in teacher opens the recent group
 * from the drawer of the main screen. Finds the grid's cells and headers by the entity they carry.
 */
final class GridScreen {

	final MainActivity main;
	final GroupDetailsFragment fragment;
	final Group group;

	/** The screen opened last, whose grid the clicks wait for. */
	private static GridScreen current;

	private GridScreen(MainActivity main, GroupDetailsFragment fragment, Group group) {
		this.main = main;
		this.fragment = fragment;
		this.group = group;
		current = this;
	}

	/** Runs the looper until the grid's background loading and any progress dialog are over. */
	static void settle() {
		TestSupport.idle(300);
		try {
			TestSupport.waitFor(TestSupport::noProgressShowing, 20000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (current == null) {
			return;
		}
		List<View> grids = new ArrayList<>();
		collect(current.fragment.getView(), GroupTabGridViewController.class, grids);
		for (View grid : grids) {
			try {
				TestSupport.waitFor(() -> !((GroupTabGridViewController) grid).isBusy(), 20000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		TestSupport.idle(300);
	}

	static GridScreen open(int plan) {
		return open(plan, group -> { });
	}

	/** Opens the sample group after arranging its stored data (what sync or other screens would store). */
	static GridScreen open(int plan, java.util.function.Consumer<Group> arrange) {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(plan);
		AppCommons app = TestSupport.app();
		Group group = Group.createSampleGroup(app, Rubric.createSampleRubric(app));
		arrange.accept(group);
		MainActivity main = TestSupport.start(MainActivity.class);
		main.displayView(30);
		TestSupport.idle(1000);
		GroupDetailsFragment fragment = (GroupDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		GridScreen screen = new GridScreen(main, fragment, group);
		settle();
		return screen;
	}

	static DaoSession db() {
		return TestSupport.app().getDaoSession();
	}

	/** The sample tab at a stored position: 5 terms (categories, rubric, finals), 6 deliveries, 7 summary, 1 attendance. */
	Tab tab(int position) {
		group.resetTabList();
		for (Tab tab : group.getTabList()) {
			if (position == 1 ? tab.isAssistance() : tab.getPosition() == position) {
				return tab;
			}
		}
		throw new AssertionError("no tab at " + position);
	}

	GridScreen select(int tabPosition) {
		if (tabPosition == 1) {
			// The attendance tab is reached through its option of the floating add button.
			List<View> options = new ArrayList<>();
			collect(fragment.getView(), com.melsavik.custom.FloatingAddButtonOptionView.class, options);
			options.get(0).performClick();
		} else {
			fragment.selectTabViewByTab(tab(tabPosition));
		}
		settle();
		return this;
	}

	GroupTabGridViewController grid() {
		List<View> found = new ArrayList<>();
		collect(fragment.getView(), GroupTabGridViewController.class, found);
		return (GroupTabGridViewController) found.get(0);
	}

	/** The visible view whose tag is the given entity (a ColumnConfig header or a ColumnValue cell). */
	View tagged(Object entity, Class<? extends View> viewType) {
		List<View> found = new ArrayList<>();
		collect(fragment.getView(), viewType, found);
		for (View view : found) {
			if (sameEntity(entity, view.getTag())) {
				return view;
			}
		}
		throw new AssertionError("no view for " + entity);
	}

	private static boolean sameEntity(Object entity, Object tag) {
		if (entity instanceof ColumnConfig && tag instanceof ColumnConfig) {
			return ((ColumnConfig) entity).getId().equals(((ColumnConfig) tag).getId());
		}
		if (entity instanceof ColumnValue && tag instanceof ColumnValue) {
			return ((ColumnValue) entity).getId().equals(((ColumnValue) tag).getId());
		}
		return false;
	}

	View header(ColumnConfig column) {
		return tagged(column, View.class);
	}

	View cell(ColumnValue value) {
		return tagged(value, View.class);
	}

	View byId(int id) {
		return fragment.getView().findViewById(id);
	}

	<T extends Fragment> T dialog(String tag) {
		@SuppressWarnings("unchecked")
		T found = (T) fragment.getParentFragmentManager().findFragmentByTag(tag);
		return found;
	}

	static void click(View view) {
		view.performClick();
		TestSupport.idle(1000);
		settle();
	}

	/**
	 * Long-presses a grid view and chooses an entry of the menu it builds. Headers start their menu
	 * on a held touch, cells on a long click; the entries are then read from the view's own menu
	 * listener, as the window does when it shows the menu.
	 */
	static void longPressAndChoose(View view, String title) {
		if (view instanceof com.melsavik.widgets.grid.GridColumnConfigBaseCellView) {
			long now = android.os.SystemClock.uptimeMillis();
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
			TestSupport.idle(700);
		} else {
			view.performLongClick();
			TestSupport.idle(300);
		}
		chooseMenu(view, title);
	}

	/** Builds the context menu of a view whose menu listener is set, and chooses an entry. */
	static void chooseMenu(View view, String title) {
		try {
			android.view.ContextMenu menu = (android.view.ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
					.getConstructor(android.content.Context.class).newInstance(view.getContext());
			view.createContextMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				android.view.MenuItem item = menu.getItem(i);
				if (title.contentEquals(item.getTitle())) {
					item.getClass().getMethod("invoke").invoke(item);
					TestSupport.idle(1000);
					settle();
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no menu entry " + title);
	}

	static void collect(View view, Class<? extends View> type, List<View> into) {
		if (view == null) {
			return;
		}
		if (type.isInstance(view)) {
			into.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), type, into);
			}
		}
	}

	/** The content view of a shown dialog fragment. */
	static View content(DialogFragment dialog) {
		return dialog.getDialog().getWindow().getDecorView();
	}
}
