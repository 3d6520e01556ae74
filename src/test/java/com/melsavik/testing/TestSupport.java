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

	public static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(app(), type));
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle(500);
		return controller.get();
	}

	/** The texts of every TextView in the latest dialog shown (empty when none is showing). */
	public static String latestDialogText() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		StringBuilder texts = new StringBuilder();
		if (dialog != null && dialog.isShowing()) {
			collectTexts(dialog.getWindow().getDecorView(), texts);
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

	/** The texts of the latest alert (CustomAlertDialog; progress dialogs aside) if it is showing, else empty. */
	public static String latestAlertText() {
		android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		StringBuilder texts = new StringBuilder();
		if (alert != null && alert.isShowing() && !(alert instanceof android.app.ProgressDialog)) {
			collectTexts(alert.getWindow().getDecorView(), texts);
		}
		return texts.toString();
	}

	/** Clicks a button of the latest alert if it is showing. */
	public static void clickAlertButton(int which) {
		android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing() && !(alert instanceof android.app.ProgressDialog)) {
			alert.getButton(which).performClick();
			idle(300);
		}
	}
}
