/*
 * Checks the calendar settings once both calendar permissions are granted, with
 * FakeCalendarProvider registered under the calendar authority. A granted result with request code
 * 0 toggles the app's own device calendar. The first call creates it, copies every stored event
 * into it and records each copy's id on the event, and a second call removes it and clears those
 * ids. Request code 1 switches on personal device events, after which the Today list shows a
 * device event. The helpers count provider rows, check the mirror ids from fresh reads and flatten
 * the Today rows into text.
 */
package com.melsavik.helper;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.additio.SettingsFragment;
import com.melsavik.additio.TodayListFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.Settings;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings ▸ Calendar once the calendar permissions are granted: the app's own device calendar
 * mirrors the stored events and is removed again, and the personal device events show in Today.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarDeviceMirrorTest {

	/**
	 * Parallel arrays: each permission is paired with the grant result at the same index, as
	 * onRequestPermissionsResult reads them.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
	private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

	private AppCommons app;
	private FakeCalendarProvider provider;
	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		app = TestSupport.app();
		// Granting on the application shadow lets the app's calendar permission checks pass.
		shadowOf(app).grantPermissions(PERMISSIONS);
		// Registers the provider under the com.android.calendar authority, so the app's calendar
		// URIs resolve to it and the test can read its tables.
		provider = Robolectric.buildContentProvider(FakeCalendarProvider.class).create("com.android.calendar").get();
		Group.createSampleGroup(app, Rubric.createSampleRubric(app));
		main = TestSupport.start(MainActivity.class);
	}

	/**
	 * Counts rows of a provider table. With a null column every row counts; otherwise only rows
	 * whose column equals value. The cursor is closed by try-with-resources.
	 */
	private int count(String table, String column, String value) {
		int count = 0;
		try (Cursor rows = provider.rows(table)) {
			while (rows.moveToNext()) {
				if (column == null || value.equals(rows.getString(rows.getColumnIndexOrThrow(column)))) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Shows the navigation position, idles a second and returns the fragment now in the main
	 * frame; the casts expect 22 to give SettingsFragment and 0 to give TodayListFragment.
	 */
	private Fragment open(int position) {
		main.displayView(position);
		TestSupport.idle(1000);
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** Whether every stored event carries (or, when not, none carries) the id of its device copy. */
	private boolean mirrored(boolean on) {
		// Clearing the cache makes the check read the database. An empty event list counts as
		// mirrored for either value.
		app.getDaoSession().clear();
		for (Event event : Event.getAllDatabaseEventList(app.getDaoSession())) {
			if ((event.getDeviceEventIdent() != null) != on) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void theAppCalendarMirrorsTheEventsAndIsRemovedWhenSwitchedOff() throws Exception {
		SettingsFragment settings = (SettingsFragment) open(22);
		List<Event> events = Event.getAllDatabaseEventList(app.getDaoSession());
		String name = app.getString(R.string.device_calendar_title);

		settings.onRequestPermissionsResult(0, PERMISSIONS, GRANTED);
		// the events are copied on a worker thread
		TestSupport.waitFor(() -> count("events", null, null) >= events.size() && mirrored(true), 10000);

		// The setting reads true, there is exactly one calendar with the app's title, and there is
		// one device event per stored event.
		assertEquals("true", Settings.getCreateAdditioCalendar(app.getDaoSession()).getValue());
		assertEquals(1, count("calendars", "calendar_displayName", name));
		assertEquals(events.size(), count("events", null, null));
		app.getDaoSession().clear();
		assertTrue(mirrored(true));

		// The same result again switches it off: the calendar is removed and the setting becomes
		// false.
		settings.onRequestPermissionsResult(0, PERMISSIONS, GRANTED);
		TestSupport.waitFor(() -> count("calendars", null, null) == 0 && mirrored(false), 10000);
		assertEquals("false", Settings.getCreateAdditioCalendar(app.getDaoSession()).getValue());
		assertEquals(0, count("calendars", null, null));
		app.getDaoSession().clear();
		assertTrue(mirrored(false));
	}

	@Test
	public void personalDeviceEventsShowInTodayOnceSwitchedOn() throws Exception {
		ContentValues calendar = new ContentValues();
		calendar.put("calendar_displayName", "Personal");
		calendar.put("account_name", "me");
		calendar.put("account_type", "LOCAL");
		// Inserts a personal calendar through the resolver; parseId takes its row id from the
		// returned URI.
		long calendarId = android.content.ContentUris.parseId(app.getContentResolver().insert(android.net.Uri.parse("content://com.android.calendar/calendars"), calendar));
		// Today at 18:00 for one hour, not all-day, so it falls on the day the Today list shows.
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 18);
		start.set(Calendar.MINUTE, 0);
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendarId);
		event.put("title", "Dentist");
		event.put("dtstart", start.getTimeInMillis());
		event.put("dtend", start.getTimeInMillis() + 3600_000L);
		event.put("allDay", 0);
		app.getContentResolver().insert(android.net.Uri.parse("content://com.android.calendar/events"), event);

		SettingsFragment settings = (SettingsFragment) open(22);
		// Request code 1 turns personal device events on, and the setting reads true straight
		// away.
		settings.onRequestPermissionsResult(1, PERMISSIONS, GRANTED);
		assertEquals("true", Settings.getShowPersonalCalendarEvents(app.getDaoSession()).getValue());

		TodayListFragment today = (TodayListFragment) open(0);
		// the day's events load in the background
		TestSupport.waitFor(() -> texts(today.getListView()).contains("Dentist"), 10000);
		// The message is the list's text, shown when Dentist is missing.
		assertTrue(texts(today.getListView()), texts(today.getListView()).contains("Dentist"));
	}

	private static String texts(ListView list) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder shown = new StringBuilder();
		// A null adapter gives an empty string; otherwise each row view is built and its texts are
		// appended in order.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			shown.append(TestSupport.viewTexts(adapter.getView(i, null, list)));
		}
		return shown.toString();
	}
}
