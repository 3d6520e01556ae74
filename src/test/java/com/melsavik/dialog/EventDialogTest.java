/*
 * Robolectric tests of the event dialog that the calendar opens. setUp signs in, starts the main
 * activity and keeps the calendar fragment found in frame_container. The tests feed the dialog its
 * picker results by calling onActivityResult directly, save, and read back the events that belong
 * to no group from a freshly cleared DAO session. One test checks how a weekly event with an alarm
 * is stored around a holiday. The other checks that editing and deleting with the positive choice
 * reach every event that shares a repetition block id.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.CalendarFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.Holiday;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event dialog as the calendar opens it: date, time, alarm and repetition on saving, and the
 * whole repetition block on editing and deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDialogTest {

	private AppCommons app;
	private CalendarFragment calendar;

	@Before
	public void setUp() {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		app = TestSupport.app();
		MainActivity main = TestSupport.start(MainActivity.class);
		main.displayView(15);
		TestSupport.idle(500);
		calendar = (CalendarFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/**
	 * The month is 1-based here and converted to Calendar's 0-based month. clear() zeroes the
	 * milliseconds, so equal arguments give equal Dates. Times are in the local time zone.
	 */
	static Date at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute, 0);
		return c.getTime();
	}

	/**
	 * Only Date and Integer values are handled; any other type fails the Integer cast. The result
	 * is always delivered as RESULT_OK.
	 */
	private static void result(Fragment fragment, int requestCode, String key, Object value) {
		Intent data = new Intent();
		if (value instanceof Date) {
			data.putExtra(key, (Date) value);
		} else {
			data.putExtra(key, (Integer) value);
		}
		fragment.onActivityResult(requestCode, Activity.RESULT_OK, data);
	}

	/**
	 * Clears the session cache on every call so it re-reads the table. Group lessons are left out
	 * by the null GroupId filter, and start-date order keeps the indexes stable.
	 */
	private List<Event> stored() {
		app.getDaoSession().clear();
		return app.getDaoSession().getEventDao().queryBuilder().where(EventDao.Properties.GroupId.isNull())
				.orderAsc(EventDao.Properties.StartDate).list();
	}

	/**
	 * Waits up to ten seconds for the condition, then idles briefly for work queued after it
	 * became true.
	 */
	private void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
		TestSupport.waitFor(done, 10000);
		TestSupport.idle(300);
	}

	/**
	 * Clicks a button on the most recent AlertDialog, such as the prompt asking which events an
	 * edit or delete covers.
	 */
	private static void press(int which) {
		AlertDialog dialog = TestSupport.latestAlert();
		dialog.getButton(which).performClick();
		TestSupport.idle(300);
	}

	@Test
	public void weeklyEventWithAnAlarmIsSavedWithItsRepetitionsOutsideHolidays() throws Exception {
		Holiday holiday = new Holiday();
		holiday.setName("Break");
		holiday.setStartDate(at(2030, 1, 14, 0, 0));
		// The holiday runs from midnight on 14 January to one second before midnight on 15
		// January, so it covers that day alone.
		holiday.setEndDate(new Date(at(2030, 1, 15, 0, 0).getTime() - 1000));
		app.getDaoSession().getHolidayDao().insert(holiday);

		calendar.getView().findViewById(R.id.floating_add_button).findViewById(R.id.rl_fab).performClick();
		TestSupport.idle(500);
		EventDlgFragment dialog = (EventDlgFragment) calendar.getFragmentManager().findFragmentByTag("addEventDlgFragment");
		assertNotNull(dialog);
		((com.melsavik.custom.FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_title)).setText("Staff meeting");
		// Request code 33 is given the day and 34 the time of day of the start.
		result(dialog, 33, "Date", at(2030, 1, 7, 0, 0));
		result(dialog, 34, "Date", at(2030, 1, 7, 10, 0));
		result(dialog, 66, "itemPosition", 2);   // every week
		result(dialog, 67, "Date", at(2030, 1, 28, 0, 0));
		result(dialog, 65, "itemPosition", 4);   // fifteen minutes before
		// The end time follows the start by one hour, so a 10:00 start shows 11:00.
		assertEquals("11:00", ((EditText) dialog.getView().findViewById(R.id.edit_endtime)).getText().toString());

		dialog.getView().findViewById(R.id.txt_save).performClick();
		// Weekly repeats from 7 to 28 January fall on the 7th, 14th, 21st and 28th. The 14th is
		// inside the holiday, which leaves three events.
		settle(() -> stored().size() >= 3);

		List<Event> events = stored();
		assertEquals(3, events.size());
		assertEquals(at(2030, 1, 7, 10, 0), events.get(0).getStartDate());
		assertEquals(at(2030, 1, 21, 10, 0), events.get(1).getStartDate());
		assertEquals(at(2030, 1, 28, 10, 0), events.get(2).getStartDate());
		for (Event event : events) {
			assertEquals("Staff meeting", event.getTitle());
			// Each repetition keeps the one-hour length of the first event.
			assertEquals(event.getStartDate().getTime() + 3600_000L, event.getEndDate().getTime());
			assertEquals(events.get(0).getRepetitionGroupIdent(), event.getRepetitionGroupIdent());
			assertTrue(event.getHaveAlarm());
			assertEquals(Integer.valueOf(15), event.getAlarmMinutesOffest());
		}
		assertNotNull(events.get(0).getRepetitionGroupIdent());
		// One alarm is scheduled per stored event, three in all.
		assertEquals(3, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	/**
	 * Inserted straight into the database, with no alarm, sharing the block id passed in.
	 */
	private Event blockEvent(String block, int day) {
		Event event = new Event();
		event.setTitle("Tutoring");
		event.setStartDate(at(2030, 1, day, 10, 0));
		event.setEndDate(at(2030, 1, day, 11, 0));
		event.setHaveAlarm(false);
		event.setAlarmMinutesOffest(0);
		event.setRepetitionGroupIdent(block);
		app.getDaoSession().getEventDao().insert(event);
		return event;
	}

	private EventDlgFragment open(Event event) {
		EventDlgFragment dialog = EventDlgFragment.newInstance(event);
		// The calendar is the target, with request code 32, and the tag matches the one the add
		// button uses.
		dialog.setTargetFragment(calendar, 32);
		dialog.show(calendar.getFragmentManager(), "addEventDlgFragment");
		TestSupport.idle(500);
		return dialog;
	}

	@Test
	public void editingAndDeletingTheWholeRepetitionBlock() throws Exception {
		Event first = blockEvent("block-1", 7);
		blockEvent("block-1", 14);
		blockEvent("block-1", 21);

		EventDlgFragment dialog = open(first);
		// Only the start time changes, from 10:00 to 12:00; the day stays the 7th.
		result(dialog, 34, "Date", at(2030, 1, 7, 12, 0));
		dialog.getView().findViewById(R.id.txt_save).performClick();
		TestSupport.idle(300);
		press(DialogInterface.BUTTON_POSITIVE);   // all the events
		// Waits until the third event has moved as well. Each event then runs from 12 to 13,
		// keeping its one-hour length.
		settle(() -> stored().get(2).getStartDate().equals(at(2030, 1, 21, 12, 0)));
		for (Event event : stored()) {
			assertEquals(12, hour(event.getStartDate()));
			assertEquals(13, hour(event.getEndDate()));
		}

		// The middle event is opened, so the delete has to reach the events before and after it.
		dialog = open(stored().get(1));
		dialog.getView().findViewById(R.id.txt_actions).performClick();
		TestSupport.idle(300);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The shadow's listener is called with the menu's delete item, as if it were tapped.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_event_delete));
		TestSupport.idle(300);
		press(DialogInterface.BUTTON_POSITIVE);   // all the events
		settle(() -> stored().isEmpty());
		assertTrue(stored().isEmpty());
	}

	/**
	 * Reads the hour in the local time zone, matching how at() builds dates.
	 */
	private static int hour(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.HOUR_OF_DAY);
	}
}
