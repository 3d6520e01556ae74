/*
 * Checks the backup features through a main screen started offline. It covers the drawer entry and
 * the Backups screen for a plan that cannot sync, and the Settings switch that links or unlinks
 * Dropbox. The backup test makes a backup, reads the zip written under the app's external backups
 * folder, sends it through a chooser and deletes it after a confirmation. The sync test only
 * inspects the drawer. The Dropbox test resets the controller's static instance by reflection
 * before starting, then drives the switch and checks the browser intent and the stored token.
 */
package com.melsavik.additio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavik.adapter.DrawerItem;
import com.melsavik.synchronization.SyncDataTest;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Backups, for users who cannot sync and are not Starter — the drawer's Backups screen zips
 * the database into the backups folder, lists it, sends or deletes it; Settings' Dropbox switch links
 * or unlinks the Dropbox account.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupListTest {

	/** A plan with neither plus access nor Starter. */
	private static final int PLAN_BASIC = 2;

	/**
	 * Scans every drawer adapter item and matches only DrawerItem entries by their index, skipping
	 * any other kind of row; an empty adapter gives false.
	 */
	private static boolean drawerHas(MainActivity main, int index) {
		ListAdapter items = ((ListView) main.findViewById(R.id.list_slidermenu)).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) instanceof DrawerItem && ((DrawerItem) items.getItem(i)).getIndex() == index) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void backupIsMadeListedSentAndDeleted() throws Exception {
		TestSupport.forgetFileProviderRoots();
		MainActivity main = SyncDataTest.mainStartedOffline(PLAN_BASIC);
		assertTrue(drawerHas(main, 19));
		main.displayView(19);
		TestSupport.idle(500);
		BackupsListFragment backups = (BackupsListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		View screen = backups.getView();
		// With no backups yet, the empty-list text is shown.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_no_backups).getVisibility());

		screen.findViewById(R.id.btn_new_backup).performClick();
		ListView list = screen.findViewById(R.id.lv_backups);
		// The new backup is written after the click, and up to ten seconds are allowed for the
		// list to hold it.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 10000);
		assertEquals(View.GONE, screen.findViewById(R.id.txt_no_backups).getVisibility());
		File[] made = main.getExternalFilesDir("backups").listFiles();
		assertEquals(1, made.length);
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(made[0]))) {
			// Only the file name of the first entry is compared, so any folder path stored in the
			// entry name is ignored.
			assertEquals("additio-db", new File(zip.getNextEntry().getName()).getName());
		}
		View row = list.getAdapter().getView(0, null, list);
		// The row describes the backup by a timestamp in year-month-day hour:minute:second form,
		// all digits.
		assertTrue(((TextView) row.findViewById(R.id.txt_description)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// Send: any app taking a zip gets it through the FileProvider.
		list.performItemClick(row, 0, 0);
		AlertDialog options = TestSupport.latestAlert();
		// Item 0 of the options dialog sends the backup; item 1, used below, deletes it.
		shadowOf(options).clickOnItem(0);
		TestSupport.idle(300);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/zip", send.getType());
		// The stream URI ends with the backup's file name.
		assertEquals(made[0].getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

		// Delete, once confirmed.
		list.performItemClick(row, 0, 0);
		shadowOf(TestSupport.latestAlert()).clickOnItem(1);
		TestSupport.idle(300);
		// Deleting needs the positive button of a second, confirming alert.
		TestSupport.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(300);
		assertFalse(made[0].exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void usersWhoSyncHaveNoBackups() throws Exception {
		MainActivity plus = SyncDataTest.mainStartedOffline(TestSupport.PLAN_PLUS);
		// A plan with plus access gets drawer index 24 but not the backups index 19.
		assertFalse(drawerHas(plus, 19));
		assertTrue(drawerHas(plus, 24));
	}

	@Test
	public void dropboxSwitchLinksThroughDropboxAndUnlinks() throws Exception {
		// The controller is a process-wide singleton; this test's app is a new one.
		java.lang.reflect.Field instance = com.melsavik.helper.DropBoxController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// A null instance makes getInstance below create a new controller for this test's context.
		instance.set(null, null);
		MainActivity main = SyncDataTest.mainStartedOffline(PLAN_BASIC);
		// A browser to take the authorization page.
		android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Browser");
		android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		// Registers the browser component with a default https VIEW filter so the authorization
		// intent resolves to an activity.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
		SettingsFragment settings = SettingsRows.open(main);

		SettingsRows.switchOf(settings, main.getString(R.string.settings_enableDropbox)).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals("www.dropbox.com", opened.getData().getHost());
		// The authorization link must ask for the token response type.
		assertEquals("token", opened.getData().getQueryParameter("response_type"));

		// A stored link is forgotten when switched off.
		main.getSharedPreferences("dropbox", 0).edit().putString("access_token", "t").commit();
		com.melsavik.helper.DropBoxController dropbox = com.melsavik.helper.DropBoxController.getInstance(main);
		// Once a token is stored, checkLogInStatus makes the controller report a login.
		dropbox.checkLogInStatus();
		assertTrue(dropbox.isLoggedIn());
		// Settings is opened again so the switch reflects the new login state.
		settings = SettingsRows.open(main);
		android.widget.Switch link = SettingsRows.switchOf(settings, main.getString(R.string.settings_enableDropbox));
		assertTrue(link.isChecked());
		link.performClick();
		// Switching off logs the controller out and removes the token from the dropbox
		// preferences.
		assertFalse(dropbox.isLoggedIn());
		assertFalse(main.getSharedPreferences("dropbox", 0).contains("access_token"));
	}
}
