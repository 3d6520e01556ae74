/*
 * Checks the sync reminder under Robolectric with the activity started through
 * SyncDataTest.mainStartedOffline for a Plus user. In settings, choosing reminder days and
 * flipping the hide switch must store their Settings rows and update the row label. The drawer
 * test writes a last-sync date into shared preferences before starting the activity, then reads
 * the drawer's reminder banner.
 */
package com.melsavik.additio;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.melsavik.dialog.SyncDaysDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.model.Settings;
import com.melsavik.synchronization.SyncDataTest;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sync reminder — its days and hide switch in Settings ▸ Sync, and the drawer's reminder
 * banner after that many days without a sync, postponed by its close button.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSyncReminderTest {

	private MainActivity main;

	private String text(int id) {
		return main.getString(id);
	}

	@Test
	public void reminderDaysAndHideSwitchAreSetInSettings() throws Exception {
		main = SyncDataTest.mainStartedOffline(TestSupport.PLAN_PLUS);
		SettingsFragment settings = SettingsRows.open(main);

		SettingsRows.tap(settings, text(R.string.settings_synchronize_alertDays));
		DialogFragment days = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SyncDaysDlgFragment");
		assertTrue(days instanceof SyncDaysDlgFragment);
		ListView list = days.getView().findViewById(R.id.lv_sync_days);
		// The days list offers 30 choices. The seventh, at index 6, is clicked with 6 as both
		// position and id.
		assertEquals(30, list.getAdapter().getCount());
		View seventh = list.getAdapter().getView(6, null, list);
		list.performItemClick(seventh, 6, 6);
		TestSupport.idle(500);

		assertEquals("7", Settings.getSyncAlertDays(TestSupport.app().getDaoSession()).getValue());
		// The dialog counts as closed whether it is still being removed or is already gone.
		assertTrue(days.isRemoving() || !days.isAdded());
		// The row label must now begin with the chosen number.
		assertTrue(SettingsRows.label(settings, text(R.string.settings_synchronize_alertDays)).startsWith("7 "));

		SettingsRows.switchOf(settings, text(R.string.settings_synchronize_hide_warning)).performClick();
		assertEquals("true", Settings.getHideSyncMenuAlert(TestSupport.app().getDaoSession()).getValue());
	}

	@Test
	public void drawerRemindsAfterTheChosenDaysUntilPostponed() throws Exception {
		// Ten days back is 10 × 24 × 3600 × 1000 = 864,000,000 ms, written in the dd/MM/yyyy HH:mm
		// form under the last-sync key. commit writes it at once, before the activity starts.
		String tenDaysAgo = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
				.format(new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
				.putString(Constants.PREFS_LAST_SYNC_DATE_NEW, tenDaysAgo).commit();
		main = SyncDataTest.mainStartedOffline(TestSupport.PLAN_PLUS);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		View banner = main.findViewById(R.id.fl_sync_alert);

		// The drawer opens without animation. The banner text is built from the 10 days since the
		// stored sync.
		drawer.openDrawer(GravityCompat.START, false);
		TestSupport.idle(500);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(main.getString(R.string.syncAlert_menu_text, 10), ((TextView) main.findViewById(R.id.txt_sync_alert)).getText().toString());

		main.findViewById(R.id.iv_sync_button_close).performClick();
		assertEquals(View.GONE, banner.getVisibility());
		// After the close button, closing and reopening the drawer must not bring the banner back.
		drawer.closeDrawer(GravityCompat.START, false);
		drawer.openDrawer(GravityCompat.START, false);
		TestSupport.idle(500);
		assertEquals(View.GONE, banner.getVisibility());

		// Its Sync button opens the sync dialog.
		banner.setVisibility(View.VISIBLE);
		// The banner is made visible again by hand because the close button hid it. The Sync tap
		// must then add the synchronization dialog.
		main.findViewById(R.id.tv_sync_button_sync).performClick();
		TestSupport.idle(500);
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("synchronizationDlgFragment") == null);
	}
}
