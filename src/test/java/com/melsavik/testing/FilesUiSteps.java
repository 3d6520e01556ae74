package com.melsavik.testing;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's steps on screens of the files, exports, sharing and messaging areas: tapping views,
 * picking popup-menu entries, answering confirmation dialogs.
 */
public final class FilesUiSteps {

	private FilesUiSteps() {
	}

	/** Taps the view and runs what the tap posts. */
	public static void tap(View view) {
		assertNotNull(view);
		view.performClick();
		TestSupport.idle(700);
	}

	/** The view with the id inside the fragment's view. */
	public static <T extends View> T view(Fragment fragment, int id) {
		T view = fragment.getView().findViewById(id);
		assertNotNull("view " + id, view);
		return view;
	}

	/** Picks the entry with the id in the popup menu shown last. */
	public static void pickFromPopup(int itemId) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertNotNull("a popup menu is shown", popup);
		MenuItem item = popup.getMenu().findItem(itemId);
		assertNotNull("popup entry " + itemId, item);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		TestSupport.idle(700);
	}

	/** Answers the alert shown last with the given button (AlertDialog.BUTTON_POSITIVE...). */
	public static void answerAlert(int button) {
		AlertDialog alert = TestSupport.latestAlert();
		assertNotNull("an alert is shown", alert);
		alert.getButton(button).performClick();
		TestSupport.idle(700);
	}

	/** The fragment shown under the tag, after the looper has run. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T shown(FragmentManager manager, String tag) {
		TestSupport.idle(300);
		return (T) manager.findFragmentByTag(tag);
	}

	/** The first view under root (root included) showing exactly the text, or null. */
	public static TextView textView(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = textView(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The list row (a direct child of the list) that shows the text, or null. */
	public static View row(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (textView(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The nearest view of the type that holds the view (the view itself included), or null. */
	public static <T extends View> T holder(View view, Class<T> type) {
		for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
			if (type.isInstance(v)) {
				return type.cast(v);
			}
		}
		return null;
	}

	/**
	 * Opens the group's details the way the groups list does: the details replace the list in the
	 * main container, on the back stack.
	 */
	public static <T extends Fragment> T openGroupDetails(androidx.fragment.app.FragmentActivity main, int containerId,
			T details, com.melsavik.model.Group group) {
		android.os.Bundle args = new android.os.Bundle();
		args.putSerializable("Group", group);
		details.setArguments(args);
		main.getSupportFragmentManager().beginTransaction()
				.replace(containerId, details, "GroupDetailsFragment")
				.addToBackStack("GroupDetailsFragment").commit();
		TestSupport.idle(1500);
		// The gradebook loads on a worker thread, and tab buttons are ignored while it is busy.
		try {
			GroupStudentSupport.waitForGrid(details);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return details;
	}

	/** The texts of every text view under root, one a line. */
	public static String texts(View root) {
		StringBuilder texts = new StringBuilder();
		if (root instanceof TextView) {
			texts.append(((TextView) root).getText()).append('\n');
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.append(texts(group.getChildAt(i)));
			}
		}
		return texts.toString();
	}

	/**
	 * Forgets the FileProvider roots androidx keeps in a static cache: each test has its own
	 * storage directories, so roots cached by an earlier test of the run would not match.
	 */
	public static void forgetFileProviderRoots() {
		try {
			java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((java.util.Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
