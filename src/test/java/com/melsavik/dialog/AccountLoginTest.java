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
import com.melsavik.testing.AccountServerStandIn;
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
 * Log in by e-mail from the login screen, against a local server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

	/** A user whose licence ended long ago: the stand-in grants nothing. */
	static final String EXPIRED_USER = "{\"guid\":\"user-guid-1\",\"name\":\"Ada\",\"surname\":\"Teacher\","
			+ "\"email\":\"" + TestSupport.EMAIL + "\",\"created_at\":\"2020-01-01 10:00:00\","
			+ "\"subscriptions\":[],\"license_plan\":1,\"license_end_date\":\"2001-01-01 00:00:00\","
			+ "\"default_premium_plan\":1,\"default_free_plan\":7,\"customer\":0}";

	private AccountServerStandIn server;
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		server = new AccountServerStandIn();
		login = TestSupport.start(LoginActivity.class);
	}

	@After
	public void tearDown() {
		server.close();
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
		TestSupport.waitFor(() -> !TestSupport.latestAlertText().isEmpty() || login.isFinishing(), 30000);
		return TestSupport.latestAlertText();
	}

	private Account storedAccount() {
		Account[] accounts = AccountManager.get(login).getAccountsByType(TestSupport.ACCOUNT_TYPE);
		return accounts.length == 0 ? null : accounts[0];
	}

	@Test
	public void loggingInStoresTheAccountWithItsLicenceAndOpensTheMainScreen() throws Exception {
		server.answer("POST", "/users/login", 200, EXPIRED_USER);

		logIn("  " + TestSupport.EMAIL + " ", "secret-password");

		Intent next = shadowOf(login).getNextStartedActivity();
		assertNotNull("the login screen opens the main screen", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(server.first("/users/login").body.contains("\"platform\":2"));
		Account account = storedAccount();
		assertEquals(TestSupport.EMAIL, account.name);
		assertEquals("secret-password", AccountManager.get(login).getPassword(account));
		LoginAndLicenseManager manager = LoginAndLicenseManager.getInstance();
		assertTrue(manager.userIsLogged());
		assertEquals("user-guid-1", manager.getCurrentUserGuid());
		assertEquals(Integer.valueOf(1), manager.getLicensePlan());
		assertFalse("a licence whose end date has passed is stored as invalid", manager.checkIfCurrentLicenseIsValid());
	}

	@Test
	public void aDeviceLastSyncedByAnotherUserRefusesTheLogin() throws Exception {
		LoginAndLicenseManager.getInstance().setLastSyncUserGuid("someone-else");
		LoginAndLicenseManager.getInstance().setLastSyncUserEmail("other@school.example");
		server.answer("POST", "/users/login", 200, EXPIRED_USER);

		String message = logIn(TestSupport.EMAIL, "secret-password");

		assertTrue(message.contains(login.getString(R.string.login_ERROR_LOGIN_NOT_SAME_USER)));
		assertTrue(message.contains("other@school.example / someone-else"));
		assertNull(storedAccount());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loginErrorsExplainThemselves() throws Exception {
		assertTrue(logIn("", "x").contains(login.getString(R.string.login_requiredFields)));
		dismissAll();

		server.answer("POST", "/users/login", 401, "{\"code\":1,\"message\":\"bad password\"}");
		assertTrue(logIn(TestSupport.EMAIL, "wrong").contains(login.getString(R.string.login_ERROR_LOGIN_UNAUTHORIZED)));
		dismissAll();

		server.answer("POST", "/users/login", 403, "{\"code\":2,\"message\":\"devices\"}");
		assertTrue(logIn(TestSupport.EMAIL, "secret").contains(login.getString(R.string.login_exceededMaximumDevices)));
		dismissAll();

		AccountServerStandIn.unreachable();
		assertTrue(logIn(TestSupport.EMAIL, "secret").contains(login.getString(R.string.error_server)));
		assertNull(storedAccount());
		assertFalse(LoginAndLicenseManager.getInstance().userIsLogged());
	}

	private void dismissAll() {
		TestSupport.clickAlertButton(android.content.DialogInterface.BUTTON_NEUTRAL);
		for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof androidx.fragment.app.DialogFragment) {
				((androidx.fragment.app.DialogFragment) fragment).dismissAllowingStateLoss();
			}
		}
		TestSupport.idle(300);
	}
}
