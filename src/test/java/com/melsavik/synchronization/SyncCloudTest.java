/*
 * Each test starts the server replacement and signs up a teacher in setUp, brings MainActivity up
 * just past the start-up licence check with a chosen plan, and stops the server in tearDown.
 * openSync opens the drawer's sync entry and idles, so the dialog fragment exists before a test
 * looks it up by tag. Assertions read the requests the server recorded per path (logs/error,
 * logs/info), the text of the latest dialog and the intents the activity started.
 */
package com.melsavik.synchronization;

import android.content.Intent;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.dialog.SynchronizationDlgFragment;
import com.melsavik.server.AppServer;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's Sync entry opens the sync dialog; its button starts a sync against the
 * server replacement, where the licence check refuses, so nothing is synced and the failure is reported
 * (dialog + server log + contact e-mail). Starter users get limitation 8 instead.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncCloudTest {

	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.start();
		ServerSupport.signUpTeacher();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The sync dialog of the main screen, opened just behind the start-up licence check. */
	private MainActivity openSync(int plan) {
		MainActivity main = ServerSupport.mainBehindLicenceCheck(plan);
		main.displayView(24);
		// The 500 ms idle lets the fragment transaction commit, so findFragmentByTag can find the
		// dialog.
		TestSupport.idle(500);
		return main;
	}

	@Test
	public void syncRefusedByLicenceIsReportedAndLogged() throws Exception {
		MainActivity main = openSync(TestSupport.PLAN_PLUS);
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("synchronizationDlgFragment");
		assertTrue(dialog instanceof SynchronizationDlgFragment);

		((Button) dialog.getView().findViewById(R.id.btn_synchronize)).performClick();
		// The sync runs asynchronously, so this polls for up to 15 s until the error report has
		// arrived and the dialog shows the fail text. The fail string is filled with an empty
		// argument and trimmed, so the check matches whatever error text follows it.
		TestSupport.waitFor(() -> !server.recorded("logs/error").isEmpty()
				&& TestSupport.latestDialogText().contains(main.getString(R.string.sync_finish_fail, "").trim()), 15000);

		String report = server.recorded("logs/error").get(0).toString();
		// The report is passed as the message, so a failed check prints the whole JSON.
		assertTrue(report, report.contains("\"code\":\"SYNC_ERROR\"") && report.contains("\"error_title\":\"Error Sincro\"")
				&& report.contains("\"trace\":") && report.contains("\"device_model\":") && !report.contains("error_where"));
		String shown = TestSupport.latestDialogText();
		assertTrue(shown, shown.contains(main.getString(R.string.sync_finish_fail, "").trim()));
		// Nothing was synced: no last-sync date is stored.
		assertEquals("", android.preference.PreferenceManager.getDefaultSharedPreferences(main)
				.getString(com.melsavik.domain.Constants.PREFS_LAST_SYNC_DATE, ""));

		// "Contact us now" opens an e-mail chooser carrying the error.
		android.app.AlertDialog alert = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		alert.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle(100);
		// The chooser is the next started activity, and the e-mail intent it wraps sits in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Error: "));
	}

	/** An info log of NotifyLogManager reaches the server with the caller's and the device's fields. */
	@Test
	public void anInfoLogReachesTheServer() throws Exception {
		// No dialog is opened here. The activity only serves as the context for the log call.
		MainActivity main = ServerSupport.mainBehindLicenceCheck(TestSupport.PLAN_PLUS);
		java.util.HashMap<String, String> params = new java.util.HashMap<>();
		params.put("screen", "groups");
		com.melsavik.domain.NotifyLogManager.notifyLogInfoTask(main, "INFO_CHECK", "ADDITIO", "ANDROID", params);
		// The info log is sent asynchronously. The test waits up to 10 s for the server to record
		// it.
		TestSupport.waitFor(() -> !server.recorded("logs/info").isEmpty(), 10000);
		String info = server.recorded("logs/info").toString();
		assertTrue(info, info.contains("\"code\":\"INFO_CHECK\"") && info.contains("\"screen\":\"groups\"") && info.contains("\"device_model\":"));
	}

	@Test
	public void starterGetsLimitationInsteadOfSync() throws Exception {
		MainActivity main = openSync(TestSupport.PLAN_STARTER);
		// A starter plan gets no sync dialog fragment, only the limitation dialog.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("synchronizationDlgFragment"));
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.catalyst_limitation)));
	}

	@Test
	public void anotherUsersLastSyncBlocksTheSync() throws Exception {
		MainActivity main = openSync(TestSupport.PLAN_PLUS);
		// This is set after the dialog opens but before the click, so the check made at click time
		// sees the other user.
		com.melsavik.domain.LoginAndLicenseManager.getInstance().setLastSyncUserGuid("someone-else");
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("synchronizationDlgFragment");
		((Button) dialog.getView().findViewById(R.id.btn_synchronize)).performClick();
		TestSupport.idle(500);
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.sync_notSameLastSyncUser)));
		// The block happens before any server call, so no error is reported.
		assertTrue(server.recorded("logs/error").isEmpty());
	}
}
