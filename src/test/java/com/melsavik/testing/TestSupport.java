package com.melsavik.testing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.melsavik.domain.AppCommons;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Arranges, in test code alone, the states the program checks (install origin, a logged-in account
 * with a plan) the way the program itself stores them, and runs the main looper.
 */
public final class TestSupport {

	/** The account type of this build's flavour (LoginAndLicenseManager.getAccount). */
	public static final String ACCOUNT_TYPE = "com.melsavik.additio.catalyst";
	public static final String EMAIL = "teacher@school.example";

	/** Plan 1 gives plus access; 7 is Starter. */
	public static final int PLAN_PLUS = 1;
	public static final int PLAN_STARTER = 7;

	private TestSupport() {
	}

	public static AppCommons app() {
		return (AppCommons) RuntimeEnvironment.getApplication();
	}

	/** The installer the splash's origin check accepts. */
	public static void installedFromStore() {
		Context context = app();
		context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
	}

	/** A logged-in account with a valid licence of the given plan, stored as a successful login stores it. */
	public static void loggedIn(int plan) {
		// Keeps the licence checks on this machine: the program's server setting points at a closed
		// local port, unless the test already pointed it at a server of its own.
		if (!com.melsavik.synchronization.BaseURLManager.getBaseURL().startsWith("http://")) {
			com.melsavik.synchronization.BaseURLManager.setCustomBaseURL("127.0.0.1:9");
		}
		Context context = app();
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account(EMAIL, ACCOUNT_TYPE);
		accountManager.addAccountExplicitly(account, "secret-password", null);
		accountManager.setUserData(account, "LicensePlan", String.valueOf(plan));
		accountManager.setUserData(account, "LicenseIsValid", "1");
		accountManager.setUserData(account, "LicenseEndDate", String.valueOf(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
		SharedPreferences prefs = context.getSharedPreferences("User", Context.MODE_PRIVATE);
		prefs.edit()
				.putString("UserEmail", EMAIL)
				.putString("userLoggedId", "user-guid-1")
				.putString("userLoggedName", "Ada")
				.putString("userLoggedSurname", "Teacher")
				.putLong("userLoggedCreatedAt", System.currentTimeMillis())
				.commit();
	}

	/** Runs what is due on the main looper during the given time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits real time (for the app's own background threads) while running the main looper. */
	public static void waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** True while no progress dialog (what the program shows over much of its background work) is showing. */
	public static boolean noProgressShowing() {
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) {
				return false;
			}
		}
		return true;
	}

	public static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(app(), type));
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle(500);
		return controller.get();
	}

	/**
	 * The texts of every TextView in the latest dialog still showing, progress dialogs aside (which
	 * background work may show at any time); empty when none is showing.
	 */
	public static String latestDialogText() {
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		StringBuilder texts = new StringBuilder();
		for (int i = shown.size() - 1; i >= 0; i--) {
			android.app.Dialog dialog = shown.get(i);
			if (!(dialog instanceof android.app.ProgressDialog) && dialog.isShowing()) {
				collectTexts(dialog.getWindow().getDecorView(), texts);
				break;
			}
		}
		return texts.toString();
	}

	private static void collectTexts(android.view.View view, StringBuilder texts) {
		if (view instanceof android.widget.TextView) {
			texts.append(((android.widget.TextView) view).getText()).append('\n');
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/** A plain activity to host dialogs and fragments. */
	public static FragmentActivity host() {
		return start(FragmentActivity.class);
	}

	/** The latest alert (CustomAlertDialog) still showing, progress dialogs aside, or null. */
	public static android.app.AlertDialog latestAlert() {
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			android.app.Dialog dialog = shown.get(i);
			if (dialog instanceof android.app.AlertDialog && !(dialog instanceof android.app.ProgressDialog) && dialog.isShowing()) {
				return (android.app.AlertDialog) dialog;
			}
		}
		return null;
	}

	/** The texts of latestAlert(), or empty. */
	public static String latestAlertText() {
		android.app.AlertDialog alert = latestAlert();
		StringBuilder texts = new StringBuilder();
		if (alert != null) {
			collectTexts(alert.getWindow().getDecorView(), texts);
		}
		return texts.toString();
	}

	/** Clicks a button of latestAlert(), if any. */
	public static void clickAlertButton(int which) {
		android.app.AlertDialog alert = latestAlert();
		if (alert != null) {
			alert.getButton(which).performClick();
			idle(300);
		}
	}

	/**
	 * The rows of the settings screen, each bound by the list's own adapter (as the list shows them),
	 * whatever part of the list is on screen.
	 */
	public static java.util.List<android.view.View> settingsRows(androidx.fragment.app.Fragment settings) {
		androidx.recyclerview.widget.RecyclerView list = settings.getView().findViewById(com.melsavik.additio.R.id.rv_settings_list);
		@SuppressWarnings("unchecked")
		androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> adapter =
				(androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>) list.getAdapter();
		java.util.List<android.view.View> rows = new java.util.ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			rows.add(holder.itemView);
		}
		return rows;
	}

	/** Clicks the settings row that SettingsFragment numbers with the given click position. */
	public static void clickSettingsRow(androidx.fragment.app.Fragment settings, int position) {
		for (android.view.View row : settingsRows(settings)) {
			Object tag = row.getTag();
			if (tag instanceof com.melsavik.adapter.SettingsListAdapter.ViewHolder
					&& ((com.melsavik.adapter.SettingsListAdapter.ViewHolder) tag).getPosition() == position) {
				row.performClick();
				idle(500);
				return;
			}
		}
		throw new AssertionError("no settings row at position " + position);
	}

	/** The texts of every TextView under the given view, one a line. */
	public static String viewTexts(android.view.View view) {
		StringBuilder texts = new StringBuilder();
		collectTexts(view, texts);
		return texts.toString();
	}

	/**
	 * Forgets the FileProvider roots androidx caches in a static map: each Robolectric test has its own
	 * files folders, so roots cached by an earlier test would refuse this test's files.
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
