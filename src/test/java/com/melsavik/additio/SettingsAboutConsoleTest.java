/*
 * Checks Settings ▸ About under Robolectric. The About row opens a help dialog on the version
 * history page, or a no-connection notice when no network is active, and a button sequence on that
 * dialog opens a console that changes the sync server. setUp starts the activity through
 * SyncDataTest.mainStartedOffline for a Plus user and opens settings. about() and console() build
 * on each other, with taps going through SettingsRows. The sync base URL is read through static
 * calls on BaseURLManager, so tearDown resets it after each test.
 */
package com.melsavik.additio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.melsavik.dialog.ConsoleDlgFragment;
import com.melsavik.dialog.HelpDlgFragment;
import com.melsavik.synchronization.BaseURLManager;
import com.melsavik.synchronization.SyncDataTest;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings ▸ About shows the version history (HelpDlgFragment); its hidden buttons,
 * pressed R L R R L L, open the server console, whose `code@2569[@host]` switches the sync server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutConsoleTest {

	private MainActivity main;
	private SettingsFragment settings;

	@Before
	public void setUp() throws Exception {
		main = SyncDataTest.mainStartedOffline(TestSupport.PLAN_PLUS);
		settings = SettingsRows.open(main);
	}

	@After
	public void tearDown() {
		// Restores the default base URL, so a server set by the console does not carry into later
		// tests.
		BaseURLManager.initBaseURL();
	}

	private DialogFragment about() {
		SettingsRows.tap(settings, main.getString(R.string.settings_aboutThisVersion));
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("helpDlgFragment");
	}

	private ConsoleDlgFragment console() {
		DialogFragment about = about();
		// Presses the buttons in the order of the string. The console is then looked up by tag,
		// which gives null if the sequence did not open it.
		for (char press : "RLRRLL".toCharArray()) {
			about.getView().findViewById(press == 'R' ? R.id.btn_right : R.id.btn_left).performClick();
		}
		TestSupport.idle(500);
		return (ConsoleDlgFragment) main.getSupportFragmentManager().findFragmentByTag("consoleDlgFragment");
	}

	private void type(ConsoleDlgFragment console, String prompt) {
		EditText field = console.getView().findViewById(R.id.et_prompt);
		field.setText(prompt);
		// Only the ACTION_DOWN event of Enter is sent to submit the prompt.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestSupport.idle(500);
	}

	/**
	 * Online, the dialog loads the version-history URL with its footer and hidden buttons visible.
	 * With the active network removed, no dialog opens and the no-connection text is shown.
	 */
	@Test
	public void aboutShowsTheVersionHistoryOrExplainsBeingOffline() {
		DialogFragment about = about();
		assertTrue(about instanceof HelpDlgFragment);
		WebView page = about.getView().findViewById(R.id.webView);
		assertEquals(main.getString(R.string.version_history_url), shadowOf(page).getLastLoadedUrl());
		assertEquals(View.VISIBLE, about.getView().findViewById(R.id.layout_footer).getVisibility());
		assertEquals(View.VISIBLE, about.getView().findViewById(R.id.layout_hidden_buttons).getVisibility());
		about.dismiss();
		TestSupport.idle(300);

		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertNull(about());
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.noInternetConnection)));
	}

	@Test
	public void consoleSwitchesTheSyncServer() {
		ConsoleDlgFragment console = console();
		assertTrue(console != null);

		// A wrong key clears the prompt and changes nothing.
		String before = BaseURLManager.getBaseURL();
		type(console, "8@1234@127.0.0.1:9");
		assertEquals("", ((EditText) console.getView().findViewById(R.id.et_prompt)).getText().toString());
		assertEquals(before, BaseURLManager.getBaseURL());

		// With the right key, the host after the second @ is built into the base URL with the sync
		// path appended, and the console closes.
		type(console, "8@2569@127.0.0.1:9");
		assertEquals("http://127.0.0.1:9/sync-cloud/rest/sync/web/v1/", BaseURLManager.getBaseURL());
		assertFalse(console.isAdded());

		// The console has closed, so console() opens a new one. With no host, the test expects
		// getEnvironmentTypeFromBaseURL to return 7 and upload-only sync to be on.
		type(console(), "7@2569");
		assertEquals(7, BaseURLManager.getEnvironmentTypeFromBaseURL());
		assertTrue(BaseURLManager.getOnlySyncUploads());
	}

	@Test
	public void aWrongButtonSequenceOpensNoConsole() {
		DialogFragment about = about();
		// The last six presses match the opening sequence, yet the test expects no console to
		// open.
		for (char press : "RLRLRLRRLL".toCharArray()) {
			about.getView().findViewById(press == 'R' ? R.id.btn_right : R.id.btn_left).performClick();
		}
		TestSupport.idle(500);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("consoleDlgFragment"));
	}
}
