/*
 * Tests start the splash activity from a clean state and follow what it hands on to the login and
 * main screens, or why it stops. setUp points the server base URL at a local address and marks a
 * store install before anything starts, so the splash passes its source check. forwarded() polls
 * the shadowed activity for its next started intent, because the splash forwards only after its
 * own work. Tests start each following activity from that intent to walk the chain, then read
 * preferences, the alarm manager and the notification manager.
 */
package com.melsavik.additio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.melsavik.dialog.HelpDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.model.Event;
import com.melsavik.synchronization.BaseURLManager;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the splash prepares before the login screen: the legacy premium purchase, the push message
 * it forwards, the event alarms it re-arms and the notification an alarm raises; and its block on
 * small screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

	@Before
	public void setUp() {
		// Set before any activity starts, so every request the splash makes goes to the given
		// local address.
		BaseURLManager.setCustomBaseURL("127.0.0.1:9");
		TestSupport.installedFromStore();
	}

	private static Intent forwarded(android.app.Activity from) throws InterruptedException {
		// The one-slot array lets the lambda keep the intent it polled, because a captured local
		// must be effectively final. After 30 s the poll gives up and the assertion fails.
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 30000);
		assertNotNull(next[0]);
		return next[0];
	}

	@Test
	public void aStoredLegacyPurchaseOpensTheAppWithoutAnAccount() throws Exception {
		// With the premium preference holding 1001 before start, the login screen goes straight on
		// to the main screen even though no account is logged in.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putInt(Constants.PREMIUM_KEY, 1001).commit();

		SplashActivity splash = TestSupport.start(SplashActivity.class);
		// The login activity is started from the splash's own intent, so it receives whatever
		// extras the splash passed.
		LoginActivity login = TestSupport.start(LoginActivity.class, forwarded(splash));

		assertTrue(TestSupport.app().getIsPremiumPurchased());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutAStoredPurchaseTheStoreIsAskedAndOwnsNothing() throws Exception {
		SplashActivity splash = TestSupport.start(SplashActivity.class);
		forwarded(splash);

		assertFalse(TestSupport.app().getIsPremiumPurchased());
		// The premium preference must read 0. That differs from the -1 default, so the value was
		// actually written after the store reply rather than left unset.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).getInt(Constants.PREMIUM_KEY, -1));
		assertEquals("no push service: no token stored", "",
				TestSupport.app().getSharedPreferences("User", Context.MODE_PRIVATE).getString("pushToken", ""));
	}

	@Test
	@Config(qualifiers = "w200dp-h300dp-mdpi")
	public void aSmallPhoneStaysOnTheSplashNotice() throws Exception {
		SplashActivity splash = TestSupport.start(SplashActivity.class);

		assertNull("no forward is scheduled", shadowOf(splash).getNextStartedActivity());
		Fragment notice = splash.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(notice.getArguments().getBoolean("isSmallScreen"));
	}

	@Test
	public void aPushMessageTappedOpensItsPageOnTheMainScreen() throws Exception {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		Intent push = new Intent(TestSupport.app(), SplashActivity.class);
		// The push extras carry code "0" with a page address as the first parameter. They travel
		// through splash and login until the main screen opens the help dialog, whose web view
		// loads that address.
		push.putExtra("PUSH_PARAM_CODE", "0");
		push.putExtra("PUSH_PARAM_1", "https://help.school.example/news");

		SplashActivity splash = TestSupport.start(SplashActivity.class, push);
		LoginActivity login = TestSupport.start(LoginActivity.class, forwarded(splash));
		MainActivity main = TestSupport.start(MainActivity.class, shadowOf(login).getNextStartedActivity());

		HelpDlgFragment help = (HelpDlgFragment) main.getSupportFragmentManager().findFragmentByTag("helpDlgFragment");
		assertNotNull(help);
		android.webkit.WebView web = help.getView().findViewById(R.id.webView);
		assertEquals("https://help.school.example/news", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theSplashReArmsEventAlarmsAndAnAlarmRaisesANotificationThatOpensTheApp() throws Exception {
		// One event starts two hours ahead with a 15-minute alarm; another started a day ago. Only
		// the coming event may be armed.
		Event event = new Event();
		event.setTitle("Parents' evening");
		event.setStartDate(new Date(System.currentTimeMillis() + 2 * 3600 * 1000));
		event.setEndDate(new Date(System.currentTimeMillis() + 3 * 3600 * 1000));
		event.setHaveAlarm(true);
		event.setAlarmMinutesOffest(15);
		event.setDeleted(0);
		TestSupport.app().getDaoSession().getEventDao().insert(event);
		Event past = new Event();
		past.setTitle("Yesterday");
		past.setStartDate(new Date(System.currentTimeMillis() - 24 * 3600 * 1000));
		past.setHaveAlarm(true);
		past.setDeleted(0);
		TestSupport.app().getDaoSession().getEventDao().insert(past);

		TestSupport.start(SplashActivity.class);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE));
		assertEquals("only the coming event is armed", 1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The trigger time is the start minus the offset. With a start at now + 2 h, the alarm
		// falls at now + 1 h 45 min, that is start − 900 000 ms.
		assertEquals(event.getStartDate().getTime() - 15 * 60 * 1000, alarm.triggerAtTime);

		// Sending the pending intent by hand delivers it to its receiver, as the alarm manager
		// would at the trigger time.
		alarm.operation.send();
		TestSupport.idle(500);

		NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the event id narrowed to int, so the lookup uses the same
		// conversion.
		Notification notification = shadowOf(notifications).getNotification((int) event.getId().longValue());
		assertNotNull("the receiver posts a notification", notification);
		assertEquals("Parents' evening", shadowOf(notification).getContentText());
		// Tapping the notification reopens the splash, with the event attached as a serializable
		// extra that has the same id.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(event.getId(), ((Event) open.getSerializableExtra("Event")).getId());
	}
}
