/*
 * Tests open the Today screen from the drawer and check what it shows. today() switches the drawer
 * to index 0, then polls until the quote text is filled, so callers get the screen only once its
 * quote has loaded. The first test calls it before and after turning on the hide-quotes switch;
 * the second stores an event at today's midnight and looks for its title in the list.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.melsavik.model.Event;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Settings ▸ General ▸ the quote of the day switch, turned off, leaves the quote and its
 * author out of Today's empty day.
 */
@RunWith(RobolectricTestRunner.class)
public class TodayQuoteSwitchTest {

	/** Today's screen, shown from the drawer, once its empty day has its quote. */
	private static View today(MainActivity main) throws InterruptedException {
		main.displayView(0);
		TestSupport.idle(500);
		View screen = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
		// Polls for up to 10 s. The second call in the switch test waits here too, so the quote
		// text must still be filled after the quote is hidden.
		TestSupport.waitFor(() -> ((TextView) screen.findViewById(R.id.txt_quote)).length() > 0, 10000);
		return screen;
	}

	@Test
	public void quoteOfTheDayIsLeftOutWhenSwitchedOff() throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		MainActivity main = TestSupport.start(MainActivity.class);
		assertEquals(View.VISIBLE, today(main).findViewById(R.id.txt_quote).getVisibility());

		SettingsFragment settings = SettingsRows.open(main);
		// Clicks the switch labelled with the hide-quotes string. Afterwards, both the quote and
		// the author must be GONE.
		SettingsRows.switchOf(settings, main.getString(R.string.settings_hideQuotesOnStartup)).performClick();

		View today = today(main);
		assertEquals(View.GONE, today.findViewById(R.id.txt_quote).getVisibility());
		assertEquals(View.GONE, today.findViewById(R.id.txt_author).getVisibility());
	}

	@Test
	public void anEventStartingAtMidnightIsListedForToday() throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		Calendar midnight = Calendar.getInstance();
		// Moves today's date to 00:00:00.000, the first instant of the day, so the event sits
		// exactly on the boundary the list must include.
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		Event event = new Event();
		event.setTitle("Early bus duty");
		event.setStartDate(midnight.getTime());
		event.setEndDate(new java.util.Date(midnight.getTimeInMillis() + 3600 * 1000));
		event.setDeleted(0);
		TestSupport.app().getDaoSession().getEventDao().insert(event);

		MainActivity main = TestSupport.start(MainActivity.class);
		main.displayView(0);
		TestSupport.idle(500);
		ListFragment today = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		// Waits for the adapter to be set, then idles again so the rows are laid out before their
		// texts are collected.
		TestSupport.waitFor(() -> today.getListAdapter() != null, 10000);
		TestSupport.idle(500);
		assertTrue(TestSupport.viewTexts(today.getView()).contains("Early bus duty"));
	}
}
