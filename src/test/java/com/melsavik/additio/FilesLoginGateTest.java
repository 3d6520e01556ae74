/*
 * Starts the activity without logging in and checks that the Files entry at position 17 shows the
 * feature-not-available alert instead of FilesListFragment. Answering that alert with its negative
 * button opens the login dialog.
 */
package com.melsavik.additio;

import android.app.AlertDialog;

import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The Files drawer entry needs an account: without one it explains so and offers to log in.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesLoginGateTest {

	@Test
	public void withoutAnAccountTheFilesEntryOffersTheLogin() {
		TestSupport.installedFromStore();
		MainActivity main = TestSupport.start(MainActivity.class);
		main.displayView(17);
		TestSupport.idle(500);

		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FilesListFragment);
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.feature_not_available)));
		// Here it is the negative button, not the positive one, that leads to the login dialog.
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(FilesUiSteps.shown(main.getSupportFragmentManager(), "LoginDlgFragment"));
	}
}
