package com.melsavik.synchronization;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melsavik.domain.Constants;
import com.melsavik.model.Settings;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of SyncAlertHelper (when the sync reminder shows) and of BaseURLManager's environments
 * (the console's server switch).
 */
@RunWith(RobolectricTestRunner.class)
public class HelperSyncAlertTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());

	private String ago(long hours) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
				.format(new Date(System.currentTimeMillis() - hours * 3600 * 1000));
	}

	private void alertDays(String value) {
		Settings days = Settings.getSyncAlertDays(TestSupport.app().getDaoSession());
		days.setValue(value);
		TestSupport.app().getDaoSession().getSettingsDao().update(days);
	}

	@After
	public void tearDown() {
		BaseURLManager.initBaseURL();
	}

	@Test
	public void reminderShowsAfterTheSetDaysUnlessPostponedOrOff() {
		// Logged out with no sync ever: no date, no count.
		assertNull(SyncAlertHelper.getLastSyncDate(TestSupport.app()));
		assertEquals(0, SyncAlertHelper.getDaysBetweenLastSyncDate(TestSupport.app()));

		// The first check of a logged-in user starts the count from now.
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		assertNotNull(SyncAlertHelper.getLastSyncDate(TestSupport.app()));
		assertFalse(prefs.getString(Constants.PREFS_LAST_SYNC_DATE_NEW, "").isEmpty());
		assertFalse(SyncAlertHelper.needToShowSyncAlert(TestSupport.app()));

		// Default 5 days: 4 days (and 23 h) is not enough, 5 days is.
		prefs.edit().putString(Constants.PREFS_LAST_SYNC_DATE_NEW, ago(5 * 24 - 1)).commit();
		assertEquals(4, SyncAlertHelper.getDaysBetweenLastSyncDate(TestSupport.app()));
		assertFalse(SyncAlertHelper.needToShowSyncAlert(TestSupport.app()));
		prefs.edit().putString(Constants.PREFS_LAST_SYNC_DATE_NEW, ago(5 * 24 + 1)).commit();
		assertTrue(SyncAlertHelper.needToShowSyncAlert(TestSupport.app()));

		// Postponed: hidden for six hours, then back.
		SyncAlertHelper.postposeSyncAlert(TestSupport.app());
		assertFalse(SyncAlertHelper.needToShowSyncAlert(TestSupport.app()));
		prefs.edit().putString("POSTPOSE_SYNC_ALERT", ago(7)).commit();
		assertTrue(SyncAlertHelper.needToShowSyncAlert(TestSupport.app()));
		assertFalse(prefs.contains("POSTPOSE_SYNC_ALERT"));

		// 0 days turns the reminder off.
		alertDays("0");
		assertFalse(SyncAlertHelper.needToShowSyncAlert(TestSupport.app()));

		// A stored date that cannot be read counts as no date.
		alertDays("1");
		prefs.edit().putString(Constants.PREFS_LAST_SYNC_DATE_NEW, "yesterday").commit();
		assertFalse(SyncAlertHelper.needToShowSyncAlert(TestSupport.app()));
	}

	@Test
	public void environmentCodesPickTheirServerAndBack() {
		int[] codes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		for (int code : codes) {
			BaseURLManager.setBaseURLFromEnvironment(code);
			assertEquals(code, BaseURLManager.getEnvironmentTypeFromBaseURL());
		}
		BaseURLManager.setBaseURLFromEnvironment(7);
		assertEquals("https://pre-sync.school.example/v1/", BaseURLManager.getBaseURL());
		// Unknown codes keep production; a custom host is type 10.
		BaseURLManager.setBaseURLFromEnvironment(42);
		assertEquals("https://sync.school.example/v1/", BaseURLManager.getBaseURL());
		BaseURLManager.setCustomBaseURL("127.0.0.1:8080");
		assertEquals("http://127.0.0.1:8080/sync-cloud/rest/sync/web/v1/", BaseURLManager.getBaseURL());
		assertEquals(10, BaseURLManager.getEnvironmentTypeFromBaseURL());
		// Init goes back to production and full syncs.
		BaseURLManager.setOnlySyncUploads(true);
		BaseURLManager.initBaseURL();
		assertFalse(BaseURLManager.getOnlySyncUploads());
		assertEquals(0, BaseURLManager.getEnvironmentTypeFromBaseURL());
	}
}
