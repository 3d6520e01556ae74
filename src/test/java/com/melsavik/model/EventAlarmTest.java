/*
 * Checks event alarms with Robolectric's shadow AlarmManager. An event is stored, its alarm is
 * scheduled, and the intent saved in the alarm is fed to NotificationReceiver, which posts the
 * notification. The second test switches an alarm off, and also creates alarms that are already
 * past or not wanted, and expects nothing to stay scheduled.
 */
package com.melsavik.model;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melsavik.domain.AppCommons;
import com.melsavik.receiver.NotificationReceiver;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An event's alarm: scheduled on the AlarmManager the given minutes before the start, delivered by
 * NotificationReceiver as a notification, and never left behind for an alarm switched off or past.
 */
@RunWith(RobolectricTestRunner.class)
public class EventAlarmTest {

	private AppCommons app;
	/**
	 * Shadow of the app's AlarmManager, used to read the alarms that are currently scheduled.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = TestSupport.app();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Stores a one-hour event that starts startFromNow milliseconds after the current time, with
	 * the given alarm flag and number of minutes before the start.
	 */
	private Event event(long startFromNow, boolean alarm, int minutesBefore) {
		Event event = new Event();
		event.setTitle("Parents meeting");
		event.setStartDate(new Date(System.currentTimeMillis() + startFromNow));
		event.setEndDate(new Date(System.currentTimeMillis() + startFromNow + 3600_000L));
		event.setHaveAlarm(alarm);
		event.setAlarmMinutesOffest(minutesBefore);
		app.getDaoSession().getEventDao().insert(event);
		return event;
	}

	@Test
	public void alarmFiresBeforeTheStartAndPostsTheEventNotification() {
		// The event starts two days from now with an alarm 15 minutes before, so the trigger time
		// is the start minus 15 × 60,000 = 900,000 ms.
		Event event = event(2 * 24 * 3600_000L, true, 15);

		assertTrue(event.createNotificationAlarm(app));

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
		assertEquals(event.getStartDate().getTime() - 15 * 60_000L, scheduled.get(0).getTriggerAtMs());

		// The PendingIntent's saved intent is what the system would deliver when the alarm fires,
		// so passing it to onReceive stands in for the firing.
		Intent delivered = shadowOf(scheduled.get(0).operation).getSavedIntent();
		new NotificationReceiver().onReceive(app, delivered);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		// The notification text is the event title.
		assertEquals("Parents meeting", shadowOf(posted.get(0)).getContentText());
		// Android 8 and later drop a notification whose channel does not exist
		assertNotNull(posted.get(0).getChannelId());
		assertNotNull(manager.getNotificationChannel(posted.get(0).getChannelId()));
	}

	@Test
	public void noAlarmIsLeftForAnAlarmSwitchedOffPastOrNotWanted() {
		Event event = event(24 * 3600_000L, true, 60);
		event.createNotificationAlarm(app);
		assertEquals(1, alarms.getScheduledAlarms().size());

		event.setHaveAlarm(false);
		// After the flag is switched off, updateNotificationAlarm returns true and cancels the
		// alarm that was scheduled earlier.
		assertTrue(event.updateNotificationAlarm(app));
		assertEquals(0, alarms.getScheduledAlarms().size());

		// Ten minutes from now with an alarm an hour before: already past
		assertTrue(event(10 * 60_000L, true, 60).createNotificationAlarm(app));
		// An event with no alarm wanted also returns true, and neither of these two calls leaves
		// an alarm scheduled.
		assertTrue(event(24 * 3600_000L, false, 0).createNotificationAlarm(app));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
