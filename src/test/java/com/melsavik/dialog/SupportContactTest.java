/*
 * Robolectric tests of the contact support dialog reached from the settings list. Each test opens
 * the dialog by tapping the row with the contact label, presses one of its buttons, and checks
 * what the activity did. Depending on the button, that is the chooser intent it started, the zip
 * file written for sharing, or the help dialog fragment it added. The database is sent only after
 * the positive button of a consent alert is pressed.
 */
package com.melsavik.dialog;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.additio.SettingsRows;
import com.melsavik.synchronization.SyncDataTest;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings ▸ Contact support (ContactSupportDlgFragment): an e-mail with the device details,
 * the help center, or — after the user agrees — an e-mail with the database zipped (ZipManager).
 */
@RunWith(RobolectricTestRunner.class)
public class SupportContactTest {

	/**
	 * Started fresh for each test in setUp, offline and on the Plus plan.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.forgetFileProviderRoots();
		main = SyncDataTest.mainStartedOffline(TestSupport.PLAN_PLUS);
	}

	/**
	 * Taps the settings row by its visible label and returns the dialog found by its tag, or null
	 * if no fragment has that tag.
	 */
	private DialogFragment openSupport() {
		SettingsRows.tap(SettingsRows.open(main), main.getString(R.string.settings_contactUs));
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ContactSupportDlgFragment");
	}

	/**
	 * Sharing goes through a chooser, so this checks that the next started activity is
	 * ACTION_CHOOSER and returns the wrapped EXTRA_INTENT. Each call consumes one started
	 * activity.
	 */
	private Intent chosen() {
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertNotNull(chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void supportEmailCarriesTheDeviceAndTheUser() {
		DialogFragment support = openSupport();
		support.getView().findViewById(R.id.btn_send_email).performClick();
		TestSupport.idle(300);

		Intent email = chosen();
		assertEquals(main.getString(R.string.settings_information_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(main.getString(R.string.settings_contactUs_emailSubject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body must contain the logged-in user's e-mail set up by TestSupport.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(TestSupport.EMAIL));
	}

	@Test
	public void supportSendsTheZippedDatabaseOnlyAfterConsent() throws Exception {
		DialogFragment support = openSupport();
		support.getView().findViewById(R.id.btn_developers).performClick();
		TestSupport.idle(300);
		// Pressing the developers button first shows the consent text and starts no activity until
		// the user agrees.
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.settings_support_auth)));
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		android.app.AlertDialog consent = TestSupport.latestAlert();
		consent.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(500);

		Intent email = chosen();
		Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(attachment);
		// The shared URI's last path segment names the file inside the external support directory,
		// where the zip must exist and carry the android_ prefix.
		File zip = new File(main.getExternalFilesDir("support"), attachment.getLastPathSegment());
		assertTrue(zip.getName(), zip.getName().startsWith("android_") && zip.exists());
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// The first entry, by its base name, is the database file and must have content.
			// readAllBytes reads only to the end of that entry.
			ZipEntry entry = in.getNextEntry();
			assertEquals("additio-db", new File(entry.getName()).getName());
			assertTrue(in.readAllBytes().length > 0);
		}
		// Only the copy to share is kept.
		assertTrue(new File(main.getDatabasePath("additio-db").getParentFile(), zip.getName()).exists() == false);
	}

	@Test
	public void helpCenterOpensTheHelpPage() {
		DialogFragment support = openSupport();
		support.getView().findViewById(R.id.btn_help_center).performClick();
		TestSupport.idle(500);
		// The help center opens as a HelpDlgFragment added under the tag helpDlgFragment.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("helpDlgFragment") instanceof HelpDlgFragment);
	}
}
