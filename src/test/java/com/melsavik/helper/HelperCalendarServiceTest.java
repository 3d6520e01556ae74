/*
 * Runs CalendarService's static calls and a CalendarServiceExtended against FakeCalendarProvider,
 * registered under the calendar authority with both calendar permissions granted. The first test
 * follows the app calendar through its whole life: it is created, its id is looked up, an event is
 * added with a reminder, the event is updated so the reminder goes, and the calendar is deleted,
 * which clears the event's device id. The second test fills a personal calendar and the app
 * calendar with events, then checks which ones readCalendar returns for a 24-hour window, in what
 * order, and that it returns nothing once read permission is denied.
 */
package com.melsavik.helper;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.fragment.app.FragmentActivity;

import com.melsavik.additio.R;
import com.melsavik.helper.CalendarService.CalendarEvent;
import com.melsavik.helper.CalendarService.CalendarService;
import com.melsavik.helper.CalendarService.CalendarServiceExtended;
import com.melsavik.model.Event;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * CalendarService / CalendarServiceExtended against a device calendar (provider stand-in):
 * the app's own calendar holds its events and their reminders; the user's other calendars are read
 * for a time window; deleting the app's calendar frees its events.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperCalendarServiceTest {

	/**
	 * One hour in milliseconds (3,600 × 1,000), the unit of the provider's dtstart and dtend
	 * columns.
	 */
	private static final long HOUR = 3600_000L;

	private FragmentActivity activity;
	private CalendarServiceExtended calendars;
	/**
	 * The app calendar's name comes from a string resource, so the test follows whatever that
	 * resource says.
	 */
	private String appCalendar;

	@Before
	public void setUp() {
		// "com.android.calendar" is the authority of every CalendarContract URI, so the service's
		// resolver calls and this test's own calls all reach the in-memory tables; setUp runs
		// before each test, giving each one an empty provider.
		Robolectric.setupContentProvider(FakeCalendarProvider.class, "com.android.calendar");
		// Both permissions are granted here; the second test later denies READ_CALENDAR to check
		// the read path refuses.
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		activity = TestSupport.host();
		calendars = new CalendarServiceExtended(activity);
		appCalendar = activity.getString(R.string.device_calendar_title);
	}

	private Cursor rows(Uri uri, String selection, String... args) {
		// Selections use "?" placeholders filled from args; callers close the returned cursor,
		// here with try-with-resources.
		return activity.getContentResolver().query(uri, null, selection, args, null);
	}

	/**
	 * Writes an event directly through the resolver rather than through the service, so
	 * readCalendar is checked against rows it did not create; allDay is 1 for an all-day event and
	 * 0 otherwise.
	 */
	private void personalEvent(long calendar, String title, long start, long end, int allDay) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, calendar);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.DTSTART, start);
		values.put(CalendarContract.Events.DTEND, end);
		values.put(CalendarContract.Events.ALL_DAY, allDay);
		activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
	}

	@Test
	public void appCalendarHoldsEventsWithTheirReminders() {
		// A fresh provider has no calendars, so the name is not found before createCalendar.
		assertFalse(CalendarService.existsCalendar(appCalendar, activity, activity));
		CalendarService.createCalendar(appCalendar, activity);
		assertTrue(CalendarService.existsCalendar(appCalendar, activity, activity));
		long calendarId = CalendarService.getCalendarIdByCalendarName(appCalendar, activity, activity);
		assertTrue(calendarId > 0);
		// An unknown name gives -1 instead of throwing.
		assertEquals(-1, CalendarService.getCalendarIdByCalendarName("Nobody's", activity, activity));

		Event event = new Event();
		event.setTitle("Exam");
		event.setSummary("Unit 3");
		event.setStartDate(new Date(System.currentTimeMillis() + HOUR));
		event.setEndDate(new Date(System.currentTimeMillis() + 2 * HOUR));
		event.setHaveAlarm(true);
		event.setAlarmMinutesOffest(15);
		TestSupport.app().getDaoSession().getEventDao().insert(event);

		// addEvent stores the provider's new row id on the event as a string; it is parsed back to
		// a long for the queries below.
		calendars.addEvent(calendarId, event);
		assertNotNull(event.getDeviceEventIdent());
		long deviceId = Long.parseLong(event.getDeviceEventIdent());
		// The reminder is looked up by event_id, and its minutes should equal the 15-minute alarm
		// offset set on the event.
		try (Cursor reminder = rows(CalendarContract.Reminders.CONTENT_URI, "event_id = ?", String.valueOf(deviceId))) {
			assertTrue(reminder.moveToFirst());
			assertEquals(15, reminder.getInt(reminder.getColumnIndex(CalendarContract.Reminders.MINUTES)));
		}

		// Edited without an alarm: the reminder goes, the event changes.
		event.setTitle("Final exam");
		event.setHaveAlarm(false);
		// updateEvent is given the device row id, not the app's own event id.
		calendars.updateEvent(deviceId, event);
		try (Cursor stored = rows(CalendarContract.Events.CONTENT_URI, "_id = ?", String.valueOf(deviceId));
			 Cursor reminder = rows(CalendarContract.Reminders.CONTENT_URI, "event_id = ?", String.valueOf(deviceId))) {
			assertTrue(stored.moveToFirst());
			assertEquals("Final exam", stored.getString(stored.getColumnIndex(CalendarContract.Events.TITLE)));
			// No reminder rows remain for the event once its alarm is turned off.
			assertEquals(0, reminder.getCount());
		}

		// Deleting the app's calendar frees its events for a new insert later.
		CalendarService.deleteCalendar(appCalendar, activity, activity, Collections.singletonList(event));
		assertFalse(CalendarService.existsCalendar(appCalendar, activity, activity));
		assertNull(event.getDeviceEventIdent());
	}

	@Test
	public void personalCalendarsAreReadForTheWindow() {
		CalendarService.createCalendar(appCalendar, activity);
		long appId = CalendarService.getCalendarIdByCalendarName(appCalendar, activity, activity);
		// Unlike createCalendar, addCalendar returns the new calendar's id directly.
		long personal = calendars.addCalendar("Personal");
		long begin = System.currentTimeMillis();
		long end = begin + 24 * HOUR;
		// The events are inserted out of start order so the check below proves sorting rather than
		// insertion order.
		personalEvent(personal, "Later", begin + 5 * HOUR, begin + 6 * HOUR, 0);
		personalEvent(personal, "Sooner", begin + HOUR, begin + 2 * HOUR, 0);
		// Crossing starts inside the window (23 h) but ends after it (25 h against a 24 h end).
		personalEvent(personal, "Crossing", begin + 23 * HOUR, begin + 25 * HOUR, 0);
		// All day also ends past the window (26 h) but carries the all-day flag.
		personalEvent(personal, "All day", begin + 2 * HOUR, begin + 26 * HOUR, 1);
		// Same times as Sooner but in the app calendar, so only calendar filtering can leave it
		// out.
		personalEvent(appId, "Own", begin + HOUR, begin + 2 * HOUR, 0);

		// The result is keyed by calendar id as a string, each with its list of events.
		Map<String, List<CalendarEvent>> read = CalendarService.readCalendar(activity, activity, new Date(begin), new Date(end));

		// The app's own calendar is not read back.
		assertEquals(1, read.size());
		List<CalendarEvent> events = read.get(String.valueOf(personal));
		// Expected: Sooner (+1 h), All day (+2 h), Later (+5 h), ordered by start; Crossing is
		// left out, while All day, which also ends after the window, is kept.
		assertEquals(3, events.size());
		assertEquals(new Date(begin + HOUR), events.get(0).getBegin());
		assertEquals(new Date(begin + 2 * HOUR), events.get(1).getBegin());
		assertEquals(new Date(begin + 5 * HOUR), events.get(2).getBegin());

		// Without the calendar permissions nothing is read.
		shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.READ_CALENDAR);
		assertTrue(CalendarService.readCalendar(activity, activity, new Date(begin), new Date(end)).isEmpty());
	}
}
