package com.melsavik.additio;

import android.view.View;
import android.widget.TextView;

import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Job 99: Settings ▸ General ▸ the quote of the day switch, turned off, leaves the quote and its
 * author out of Today's empty day.
 */
@RunWith(RobolectricTestRunner.class)
public class TodayQuoteSwitchTest {

	/** Today's screen, shown from the drawer, once its empty day has its quote. */
	private static View today(MainActivity main) throws InterruptedException {
		main.displayView(0);
		TestSupport.idle(500);
		View screen = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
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
		SettingsRows.switchOf(settings, main.getString(R.string.settings_hideQuotesOnStartup)).performClick();

		View today = today(main);
		assertEquals(View.GONE, today.findViewById(R.id.txt_quote).getVisibility());
		assertEquals(View.GONE, today.findViewById(R.id.txt_author).getVisibility());
	}
}
