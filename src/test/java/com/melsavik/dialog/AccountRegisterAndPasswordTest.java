/*
 * Tests registration, password recovery and the forced password reset from the login screen,
 * against a local server started and stopped around each test. open taps a view and returns the
 * dialog found under a tag. press taps a button, waits for an alert, the screen finishing or the
 * dialog closing, then returns the alert text and closes the alert. serverUser logs in through the
 * app's own synchronization service, so the assertions read what the server stored. The login
 * dialog's social sign-in row is checked to be gone.
 */
package com.melsavik.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.LoginActivity;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.additio.LoginFragment;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.User;
import com.melsavik.server.AppServer;
import com.melsavik.synchronization.SynchronizationManager;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Register, forgot password and forced password reset, from the login screen, against the server
 * replacement; social sign-in is hidden in this flavour.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRegisterAndPasswordTest {

	private AppServer server;
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.start();
		login = TestSupport.start(LoginActivity.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The user the server answers a log-in with the teacher's e-mail and this password, through the app's own call. */
	private static User serverUser(String password) {
		// It logs in with the device from LoginAndLicenseManager; a wrong password would not
		// return the stored user.
		return new SynchronizationManager().getService(TestSupport.app(), TestSupport.EMAIL, password)
				.loginUser(LoginAndLicenseManager.getInstance().getSynchronizationDevice(), null);
	}

	private <T extends DialogFragment> T open(int viewId, String tag, View root) {
		TestSupport.idle(1100);
		root.findViewById(viewId).performClick();
		TestSupport.idle(300);
		// The cast is unchecked, so a tag that names a different dialog class fails at the
		// caller's assignment.
		@SuppressWarnings("unchecked")
		T dialog = (T) login.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, dialog);
		return dialog;
	}

	private static void type(DialogFragment dialog, int viewId, String text) {
		((EditText) dialog.getView().findViewById(viewId)).setText(text);
	}

	/** Clicks, waits for an alert or the screen to close, returns the alert's text and closes it. */
	private String press(DialogFragment dialog, int viewId) throws InterruptedException {
		TestSupport.idle(1100);
		dialog.getView().findViewById(viewId).performClick();
		// Any of the three outcomes ends the wait, and the text is empty when no alert appeared.
		TestSupport.waitFor(() -> !TestSupport.latestAlertText().isEmpty() || login.isFinishing()
				|| !dialog.isAdded(), 30000);
		String text = TestSupport.latestAlertText();
		// The alert is closed so that the next press reads only its own alert.
		TestSupport.clickAlertButton(DialogInterface.BUTTON_NEUTRAL);
		return text;
	}

	@Test
	public void registeringChecksTheFormThenSignsUpAndOpensTheMainScreen() throws Exception {
		RegisterCloudDlgFragment register = open(R.id.txt_register, "cloudRegisterDlgFragment", login.getWindow().getDecorView());
		// An empty form is refused first.
		assertTrue(press(register, R.id.btn_register).contains(login.getString(R.string.all_fields_are_compulsory)));
		type(register, R.id.et_name, "Ada");
		type(register, R.id.et_surname, "Teacher");
		// The fields are filled one check at a time, so each press below shows the next validation
		// message in turn.
		type(register, R.id.et_email, "not-an-address");
		type(register, R.id.et_password, "abcdefgh");
		type(register, R.id.et_repeat_password, "abcdefgh");
		assertTrue(press(register, R.id.btn_register).contains(login.getString(R.string.validation_ERROR_FIELD_EMAIL)));
		// The padded e-mail passes, so the next refusal is the password rule.
		type(register, R.id.et_email, " " + TestSupport.EMAIL + " ");
		assertTrue("a password needs a digit", press(register, R.id.btn_register).contains(login.getString(R.string.validation_ERROR_FIELD_REGEX)));
		type(register, R.id.et_password, "abcdefg1");
		assertTrue(press(register, R.id.btn_register).contains(login.getString(R.string.validation_ERROR_FIELD_COMPARE_TO)));
		type(register, R.id.et_repeat_password, "abcdefg1");
		// The form is now valid apart from the unchecked agreement box.
		assertTrue(press(register, R.id.btn_register).contains(login.getString(R.string.signup_ERROR_AGREE)));

		// A coupon the server does not know is refused.
		type(register, R.id.et_register_coupon, "NOPE");
		assertTrue(press(register, R.id.btn_register_validate_coupon).contains(login.getString(R.string.coupon_error)));

		((CheckBox) register.getView().findViewById(R.id.chck_agree)).setChecked(true);
		// With the box checked, this press signs up on the server.
		press(register, R.id.btn_register);

		// The new password works on the server, and that user becomes the current user locally.
		User stored = serverUser("abcdefg1");
		assertEquals("the server keeps the new user", "Ada", stored.getName());
		assertEquals(stored.getGuid(), LoginAndLicenseManager.getInstance().getCurrentUserGuid());
		Account[] accounts = AccountManager.get(login).getAccountsByType(TestSupport.ACCOUNT_TYPE);
		assertEquals(1, accounts.length);
		assertEquals("abcdefg1", AccountManager.get(login).getPassword(accounts[0]));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void forgottenPasswordAsksTheServerToSendIt() throws Exception {
		LoginDlgFragment loginDialog = open(R.id.txt_login, "LoginDlgFragment", login.getWindow().getDecorView());
		assertEquals("social sign-in is hidden in this flavour", View.GONE,
				loginDialog.getView().findViewById(R.id.ll_social_logins).getVisibility());
		RecoverPasswordDlgFragment recover = open(R.id.txt_recover_password, "RecoverPasswordDlgFragment", loginDialog.getView());

		// An e-mail without a valid form fails before the server is asked.
		type(recover, R.id.et_email, "nobody");
		assertTrue(press(recover, R.id.btn_recover).contains(login.getString(R.string.restorePassword_emailNotValid)));

		type(recover, R.id.et_email, "unknown@school.example");
		assertTrue(press(recover, R.id.btn_recover).contains(login.getString(R.string.restorePassword_userNotFound)));

		// The teacher is signed up only here, so the same e-mail below is one the server knows.
		ServerSupport.signUpTeacher();
		type(recover, R.id.et_email, TestSupport.EMAIL);
		assertTrue(press(recover, R.id.btn_recover).contains(login.getString(R.string.forgotpwd_PASSWORD_SENDED)));
		TestSupport.idle(300);
		// The sent notice closes the recover dialog.
		assertFalse("the sent notice closes the dialog", recover.isAdded());
	}

	@Test
	public void aForcedPasswordChangeIsMadeOnTheServerBeforeTheMainScreen() throws Exception {
		ServerSupport.signUpTeacher();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		LoginAndLicenseManager.getInstance().setCurrentUserForceChangePassword(true);
		LoginFragment walkthrough = null;
		// Keeps the last LoginFragment among the fragments, or null if there is none.
		for (androidx.fragment.app.Fragment fragment : login.getSupportFragmentManager().getFragments()) {
			walkthrough = fragment instanceof LoginFragment ? (LoginFragment) fragment : walkthrough;
		}
		LoginAndLicenseManager.getInstance().showResetPassword(walkthrough, login.getSupportFragmentManager());
		TestSupport.idle(300);
		ResetPasswordDlgFragment reset = (ResetPasswordDlgFragment) login.getSupportFragmentManager().findFragmentByTag("ResetPasswordDlgFragment");

		type(reset, R.id.et_password, "newpass12");
		type(reset, R.id.et_repeat_password, "newpass13");
		// Mismatched passwords are refused before any server call.
		assertTrue(press(reset, R.id.btn_update_password).contains(login.getString(R.string.validation_ERROR_FIELD_COMPARE_TO)));

		type(reset, R.id.et_repeat_password, "newpass12");
		// Matching passwords send the change to the server.
		press(reset, R.id.btn_update_password);

		// The server now accepts the new password, the stored account holds it, and the main
		// screen opens.
		assertEquals("the server takes the new password", "Ada", serverUser("newpass12").getName());
		Account account = AccountManager.get(login).getAccountsByType(TestSupport.ACCOUNT_TYPE)[0];
		assertEquals("newpass12", AccountManager.get(login).getPassword(account));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void closingTheForcedResetLogsOut() throws Exception {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		LoginAndLicenseManager.getInstance().setCurrentUserForceChangePassword(true);
		// The reset dialog is shown directly, not through showResetPassword.
		ResetPasswordDlgFragment reset = ResetPasswordDlgFragment.newInstance();
		reset.show(login.getSupportFragmentManager(), "ResetPasswordDlgFragment");
		TestSupport.idle(1100);

		reset.getView().findViewById(R.id.txt_close).performClick();
		TestSupport.idle(300);

		// Closing the forced reset ends the session and removes the dialog.
		assertFalse(LoginAndLicenseManager.getInstance().userIsLogged());
		assertFalse(reset.isAdded());
	}
}
