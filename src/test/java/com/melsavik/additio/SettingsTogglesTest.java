/*
 * Flips the general switches of the settings screen under Robolectric and reads each stored
 * Settings value back from the DAO session. The help-tips switch is checked both ways, on the
 * settings view and on the screen shown by displayView(1), using floatingHelp to look for a
 * visible help button. Once the button is back, it must open the help dialog. The quotes switch is
 * checked against its value before the tap, because the test does not set that value.
 */
package com.melsavik.additio;

import android.view.View;
import android.view.ViewGroup;

import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.dialog.HelpDlgFragment;
import com.melsavik.model.Settings;
import com.melsavik.synchronization.SyncDataTest;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The general switches of Settings (hide the quote, the help tips, the help videos) store
 * their setting; hiding the help tips takes the floating help button off the screens, and the button
 * opens the help center.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTogglesTest {

	/**
	 * Depth-first search for the first visible FloatingHelpLayout. An invisible one is passed
	 * over, but its children are still searched, and null means none is showing.
	 */
	private static FloatingHelpLayout floatingHelp(View view) {
		if (view instanceof FloatingHelpLayout && view.getVisibility() == View.VISIBLE) {
			return (FloatingHelpLayout) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				FloatingHelpLayout found = floatingHelp(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String value(Settings setting) {
		return setting.getValue();
	}

	@Test
	public void generalSwitchesStoreTheirSettingAndHideTheHelpButton() throws Exception {
		MainActivity main = SyncDataTest.mainStartedOffline(TestSupport.PLAN_PLUS);
		SettingsFragment settings = SettingsRows.open(main);
		assertNotNull(floatingHelp(settings.getView()));

		SettingsRows.switchOf(settings, main.getString(R.string.settings_hideHelpMenu)).performClick();
		assertEquals("true", value(Settings.getHideHelpMenu(TestSupport.app().getDaoSession())));
		assertNull(floatingHelp(settings.getView()));
		// On the other screen, the button must stay absent while the setting is on.
		main.displayView(1);
		TestSupport.idle(1000);
		assertNull(floatingHelp(main.findViewById(R.id.frame_container)));

		settings = SettingsRows.open(main);
		// A second tap stores false, and the button comes back on the other screen.
		SettingsRows.switchOf(settings, main.getString(R.string.settings_hideHelpMenu)).performClick();
		assertEquals("false", value(Settings.getHideHelpMenu(TestSupport.app().getDaoSession())));
		main.displayView(1);
		TestSupport.idle(1000);
		FloatingHelpLayout help = floatingHelp(main.findViewById(R.id.frame_container));
		assertNotNull(help);
		help.performClick();
		TestSupport.idle(500);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("helpDlgFragment") instanceof HelpDlgFragment);

		settings = SettingsRows.open(main);
		// Reads the starting value first, because the tap must store its opposite.
		String quotes = value(Settings.getShowQuotesAtStartup(TestSupport.app().getDaoSession()));
		SettingsRows.switchOf(settings, main.getString(R.string.settings_hideQuotesOnStartup)).performClick();
		assertEquals("true".equals(quotes) ? "false" : "true", value(Settings.getShowQuotesAtStartup(TestSupport.app().getDaoSession())));
		SettingsRows.switchOf(settings, main.getString(R.string.settings_hideHelpMedia)).performClick();
		assertEquals("true", value(Settings.getHideMediaMenu(TestSupport.app().getDaoSession())));
	}
}
