package com.melsavik.additio;

import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * The evaluation tools of the drawer that only show a message, for a Starter user: Standards is
 * Starter limitation 9, the others explain where they are configured.
 */
@RunWith(RobolectricTestRunner.class)
public class EvaluationToolsStarterTest {

	@Test
	public void starterGetsTheLimitationForStandardsAndMessagesForTheOthers() {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_STARTER);
		MainActivity main = TestSupport.start(MainActivity.class);

		main.displayView(12);
		TestSupport.idle(500);
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.catalyst_limitation)));

		main.displayView(8);
		TestSupport.idle(500);
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.standardsSkills_configuration_message)));

		main.displayView(10);
		TestSupport.idle(500);
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.quizzes_configuration_message)));
	}
}
