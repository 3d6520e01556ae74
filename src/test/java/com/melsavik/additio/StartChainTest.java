/*
 * One test walks the whole start path. The Application already holds a database session, and the
 * splash passes the install-source check, creates the sample group and forwards to the login
 * screen. On that screen the Register and Login buttons each open their own dialog. The other two
 * tests cover branches that stop or skip this path: an unmarked install keeps the splash on its
 * notice, and a logged-in account makes the login screen start the main screen and finish.
 */
package com.melsavik.additio;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.dialog.LoginDlgFragment;
import com.melsavik.dialog.RegisterCloudDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.Group;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start chain: Application, splash, login screen (its Register and Login), main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

	@Test
	public void splashPastTheOriginCheckCreatesTheSampleGroupAndOpensTheLoginScreen() throws Exception {
		AppCommons app = TestSupport.app();
		// The session is checked before any activity exists, so the Application provides it alone.
		assertNotNull(app.getDaoSession());
		TestSupport.installedFromStore();

		SplashActivity splash = TestSupport.start(SplashActivity.class);
		final Intent[] next = new Intent[1];
		// The one-slot array lets the lambda keep the polled intent. The wait allows up to 10 s
		// because the splash forwards only after its own work.
		TestSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 10000);

		assertNotNull("the splash forwards to the login screen", next[0]);
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(Group.sampleGroupCreated(app));

		LoginActivity login = TestSupport.start(LoginActivity.class, next[0]);
		Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(shown instanceof LoginFragment);

		DialogFragment register = (DialogFragment) tapOnScreen(login, R.id.txt_register, "cloudRegisterDlgFragment");
		assertTrue(register instanceof RegisterCloudDlgFragment);
		// The register dialog is dismissed and the looper idled before the next tap, so the Login
		// button is pressed with no dialog open over the screen.
		register.dismiss();
		TestSupport.idle(300);
		assertTrue(tapOnScreen(login, R.id.txt_login, "LoginDlgFragment") instanceof LoginDlgFragment);
	}

	/** Taps a button of the login screen, which must lie within the screen, and returns the dialog it shows. */
	private static Fragment tapOnScreen(LoginActivity login, int buttonId, String dialogTag) {
		// The button fails unless it has height, part of it is visible, none of it is clipped
		// vertically, and its bottom lies within the window. So a button pushed below the screen
		// is caught here.
		View button = login.findViewById(buttonId);
		View screen = login.getWindow().getDecorView();
		Rect shownPart = new Rect();
		assertTrue("the button shows on screen", button.getHeight() > 0 && button.getGlobalVisibleRect(shownPart)
				&& shownPart.height() == button.getHeight() && shownPart.bottom <= screen.getHeight());
		button.performClick();
		TestSupport.idle(300);
		Fragment dialog = login.getSupportFragmentManager().findFragmentByTag(dialogTag);
		// A null lookup fails the instanceof, so this checks both that the dialog exists and that
		// it is showing.
		assertTrue(dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog().isShowing());
		return dialog;
	}

	@Test
	public void splashFromAnUnknownSourceStaysOnItsNotice() throws Exception {
		// With no installedFromStore call, the install source is unknown. The splash must show the
		// matching message and start nothing, even after a second of idling.
		SplashActivity splash = TestSupport.start(SplashActivity.class);
		TestSupport.idle(1000);
		assertEquals(splash.getString(R.string.msg_unknownInstallation_source),
				((android.widget.TextView) splash.findViewById(R.id.txt_message)).getText().toString());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void aLoggedInAccountGoesStraightToTheMainScreen() {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		LoginActivity login = TestSupport.start(LoginActivity.class);
		// The forward happens while the activity is being created, so the intent is already queued
		// as soon as start returns, and the login screen is finishing.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}
}
