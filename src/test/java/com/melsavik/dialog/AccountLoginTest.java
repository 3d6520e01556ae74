/*
 * Tests e-mail login from the login screen against a local server started and stopped around each
 * test, with a teacher signed up before each one. logIn opens the login dialog, fills it, presses
 * log in, and waits for either an alert or the screen finishing; it returns the alert text, empty
 * on success. The tests cover a stored account with the main screen opening and then logging out
 * on its licence check, refusal on a device last synced by another user, and several error
 * messages. dismissAll clears alerts and dialogs between attempts within one test.
 */
package com.melsavik.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.LoginActivity;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.User;
import com.melsavik.server.AppServer;
import com.melsavik.synchronization.BaseURLManager;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in by e-mail from the login screen, against the server replacement, where the teacher has
 * signed up.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

	private AppServer server;
	private User teacher;
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.start();
		teacher = ServerSupport.signUpTeacher();
		// The login screen is started only after the server and the signed-up teacher exist.
		login = TestSupport.start(LoginActivity.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private LoginDlgFragment openLoginDialog() {
		TestSupport.idle(1100);
		login.findViewById(R.id.txt_login).performClick();
		TestSupport.idle(300);
		LoginDlgFragment dialog = (LoginDlgFragment) login.getSupportFragmentManager().findFragmentByTag("LoginDlgFragment");
		assertNotNull(dialog);
		return dialog;
	}

	private String logIn(String email, String password) throws InterruptedException {
		LoginDlgFragment dialog = openLoginDialog();
		((EditText) dialog.getView().findViewById(R.id.et_email)).setText(email);
		((EditText) dialog.getView().findViewById(R.id.et_password)).setText(password);
		dialog.getView().findViewById(R.id.btn_login).performClick();
		// Either outcome ends the wait, and on success the alert text is empty.
		TestSupport.waitFor(() -> !TestSupport.latestAlertText().isEmpty() || login.isFinishing(), 30000);
		return TestSupport.latestAlertText();
	}

	private Account storedAccount() {
		Account[] accounts = AccountManager.get(login).getAccountsByType(TestSupport.ACCOUNT_TYPE);
		// This is the first stored account of the app's type, or null when none was stored.
		return accounts.length == 0 ? null : accounts[0];
	}

	@Test
	public void loggingInStoresTheAccountAndOpensTheMainScreenWhoseLicenceCheckLogsOut() throws Exception {
		// The e-mail is padded with spaces, and the stored account name below is the bare e-mail,
		// so the input is expected to be trimmed.
		logIn("  " + TestSupport.EMAIL + " ", ServerSupport.PASSWORD);

		Intent next = shadowOf(login).getNextStartedActivity();
		assertNotNull("the login screen opens the main screen", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		Account account = storedAccount();
		assertEquals(TestSupport.EMAIL, account.name);
		assertEquals(ServerSupport.PASSWORD, AccountManager.get(login).getPassword(account));
		LoginAndLicenseManager manager = LoginAndLicenseManager.getInstance();
		assertTrue(manager.userIsLogged());
		assertEquals(teacher.getGuid(), manager.getCurrentUserGuid());
		assertEquals("Ada", manager.getCurrentUserName());
		// The user is logged in at this point even though the licence is already not valid.
		assertFalse("the server grants no licence", manager.checkIfCurrentLicenseIsValid());

		// The main screen checks the licence, which the server refuses: back to the login screen.
		MainActivity main = TestSupport.start(MainActivity.class, next);
		// A one-element array lets the lambda hand the started intent back out.
		Intent[] back = new Intent[1];
		TestSupport.waitFor(() -> (back[0] = shadowOf(main).getNextStartedActivity()) != null, 10000);
		assertEquals(LoginActivity.class.getName(), back[0].getComponent().getClassName());
		assertFalse(manager.userIsLogged());
	}

	@Test
	public void aDeviceLastSyncedByAnotherUserRefusesTheLogin() throws Exception {
		// These make the device look last synced for a different user.
		LoginAndLicenseManager.getInstance().setLastSyncUserGuid("someone-else");
		LoginAndLicenseManager.getInstance().setLastSyncUserEmail("other@school.example");

		String message = logIn(TestSupport.EMAIL, ServerSupport.PASSWORD);

		assertTrue(message.contains(login.getString(R.string.login_ERROR_LOGIN_NOT_SAME_USER)));
		// The message names the other user as e-mail and guid joined by " / ".
		assertTrue(message.contains("other@school.example / someone-else"));
		assertNull(storedAccount());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loginErrorsExplainThemselves() throws Exception {
		// An empty e-mail field gives the required-fields message before any server call.
		assertTrue(logIn("", "x").contains(login.getString(R.string.login_requiredFields)));
		dismissAll();

		assertTrue(logIn(TestSupport.EMAIL, "wrong").contains(login.getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED)));
		dismissAll();

		// This points the app at a base URL where the test expects the server-error message.
		BaseURLManager.setCustomBaseURL("127.0.0.1:9");
		assertTrue(logIn(TestSupport.EMAIL, ServerSupport.PASSWORD).contains(login.getString(R.string.error_server)));
		assertNull(storedAccount());
		assertFalse(LoginAndLicenseManager.getInstance().userIsLogged());
	}

	private void dismissAll() {
		// Presses the alert's neutral button and dismisses every dialog fragment, so the next
		// logIn opens a fresh dialog.
		TestSupport.clickAlertButton(android.content.DialogInterface.BUTTON_NEUTRAL);
		for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof androidx.fragment.app.DialogFragment) {
				((androidx.fragment.app.DialogFragment) fragment).dismissAllowingStateLoss();
			}
		}
		TestSupport.idle(300);
	}
}
