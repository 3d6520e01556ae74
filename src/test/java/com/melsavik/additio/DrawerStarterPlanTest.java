/*
 * Checks that a Starter user who taps drawer positions 12 and 24 gets a dialog with the catalyst
 * limitation text instead of a screen, while position 7 still opens the rubrics list.
 */
package com.melsavik.additio;

import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The drawer for a teacher on the free Starter plan: plus-only entries show this flavour's limitation.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerStarterPlanTest {

	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_STARTER);
		main = TestSupport.start(MainActivity.class);
	}

	@Test
	public void standardsAndSyncShowTheStarterLimitationAndOpenNothing() {
		String limitation = main.getString(R.string.catalyst_limitation);
		main.displayView(12);
		TestSupport.idle(500);
		assertTrue(TestSupport.latestDialogText().contains(limitation));
		main.displayView(24);
		TestSupport.idle(500);
		assertTrue(TestSupport.latestDialogText().contains(limitation));
		// The limitation must stand in place of the settings screen that position 24 opens for
		// Plus users.
		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SettingsFragment);
		// Position 7 is not gated, which shows the limitation does not block the whole drawer.
		main.displayView(7);
		TestSupport.idle(500);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof RubricsListFragment);
	}
}
