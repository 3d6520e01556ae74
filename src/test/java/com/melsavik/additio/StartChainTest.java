package com.melsavik.additio;

import android.content.Intent;

import androidx.fragment.app.Fragment;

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
 * The start chain: Application, splash, login screen, main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

	@Test
	public void splashPastTheOriginCheckCreatesTheSampleGroupAndOpensTheLoginScreen() throws Exception {
		AppCommons app = TestSupport.app();
		assertNotNull(app.getDaoSession());
		TestSupport.installedFromStore();

		SplashActivity splash = TestSupport.start(SplashActivity.class);
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 10000);

		assertNotNull("the splash forwards to the login screen", next[0]);
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(Group.sampleGroupCreated(app));

		LoginActivity login = TestSupport.start(LoginActivity.class, next[0]);
		Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(shown instanceof LoginFragment);
	}

	@Test
	public void splashFromAnUnknownSourceStaysOnItsNotice() throws Exception {
		SplashActivity splash = TestSupport.start(SplashActivity.class);
		Thread.sleep(1500);
		TestSupport.idle(1000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void aLoggedInAccountGoesStraightToTheMainScreen() {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		LoginActivity login = TestSupport.start(LoginActivity.class);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}
}
