/*
 * Robolectric tests that start MainActivity against prepared account state and follow where the
 * licence check leads. A test seeds the account's user data (storedLicence writes the four values
 * a previous check left), shared preferences or settings, then launches the activity and waits for
 * a started activity, a tagged fragment or an alert. Some tests start a local AppServer and sign
 * up a teacher first; others start none, and then a server error alert is expected. main is shared
 * by the helpers, so a launch has to come before them.
 */
package com.melsavik.additio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.melsavik.dialog.RecommendCenterDlgFragment;
import com.melsavik.dialog.SubscriptionPaymentDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.Settings;
import com.melsavik.server.AppServer;
import com.melsavik.testing.GroupStudentSupport;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

import org.junit.After;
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
 * The licence check the main screen runs, what follows an invalid or ending licence (Starter plan,
 * renewal offer, store purchase), the drawer banners, licence information in Settings and the
 * registration of legacy premium devices.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLicenceTest {

	/**
	 * The 24L makes the product a long: 31 days in milliseconds is about 2.68 billion, past the
	 * int range.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * Stays null in tests that start no server, hence the null check in tearDown.
	 */
	private AppServer server;
	private MainActivity main;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Writes one user-data value on the account the tests log in with, identified by
	 * TestSupport.EMAIL and ACCOUNT_TYPE.
	 */
	private static void accountData(String key, String value) {
		AccountManager manager = AccountManager.get(TestSupport.app());
		manager.setUserData(new Account(TestSupport.EMAIL, TestSupport.ACCOUNT_TYPE), key, value);
	}

	/** The stored licence of a former plan, as the last check left it. */
	private static void storedLicence(boolean valid, long endDate, int subscriptions, boolean customer) {
		// Flags are stored as "1" or "0" strings and the end date as epoch milliseconds written as
		// text.
		accountData("LicenseIsValid", valid ? "1" : "0");
		accountData("LicenseEndDate", String.valueOf(endDate));
		accountData("defaultSubscriptionCount", String.valueOf(subscriptions));
		accountData("AdditioCustomer", customer ? "1" : "0");
	}

	private void startMain() {
		// Replaces main; every wait helper below reads the activity from this field.
		main = TestSupport.start(MainActivity.class);
	}

	private Intent waitForNextActivity() throws InterruptedException {
		// A one-element array lets the lambda keep the intent it found, because
		// getNextStartedActivity removes what it returns and a second call would not give the same
		// intent.
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null, 30000);
		return next[0];
	}

	private <T extends Fragment> T waitForFragment(String tag) throws InterruptedException {
		// The tag is looked up again after the wait; assertNotNull names the tag if the wait ended
		// without the fragment appearing.
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null, 30000);
		@SuppressWarnings("unchecked")
		T fragment = (T) main.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, fragment);
		return fragment;
	}

	private String waitForAlert() throws InterruptedException {
		// Waits until some alert text has appeared and returns the latest one.
		TestSupport.waitFor(() -> !TestSupport.latestAlertText().isEmpty(), 30000);
		return TestSupport.latestAlertText();
	}

	@Test
	public void aRefusedLicenceCheckLogsOutToTheLoginScreen() throws Exception {
		// The local server knows the teacher, but the session is set up as Plus locally, and the
		// licence check refuses it.
		server = ServerSupport.start();
		ServerSupport.signUpTeacher();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		GroupStudentSupport.newGroup("Maths");
		startMain();

		// After the refusal the user is logged out and the next screen started is the login
		// screen.
		Intent next = waitForNextActivity();

		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(LoginAndLicenseManager.getInstance().userIsLogged());
	}

	@Test
	public void aGoogleSessionIsCheckedAfterTheSilentSignIn() throws Exception {
		server = ServerSupport.start();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		// Signed in with Google: a token instead of a password; the sign-in stand-in has no account.
		AccountManager.get(TestSupport.app()).setPassword(new Account(TestSupport.EMAIL, TestSupport.ACCOUNT_TYPE), null);
		accountData("loginSocialAccountIdToken", "google-id-token0");
		startMain();

		// With no account behind the social token the session cannot be confirmed, and the app
		// logs out.
		assertEquals(LoginActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
		assertFalse(LoginAndLicenseManager.getInstance().userIsLogged());
	}

	@Test
	public void aMicrosoftSessionWithNoCachedAccountIsStillChecked() throws Exception {
		server = ServerSupport.start();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		// Signed in with Microsoft: the sign-in stand-in has no cached account.
		AccountManager.get(TestSupport.app()).setPassword(new Account(TestSupport.EMAIL, TestSupport.ACCOUNT_TYPE), null);
		accountData("loginSocialAccountIdToken", "microsoft-id-token1");
		startMain();

		// The same outcome as the token sign-in: login screen and no logged-in user.
		assertEquals(LoginActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
		assertFalse(LoginAndLicenseManager.getInstance().userIsLogged());
	}

	@Test
	public void withoutAnAnswerTheStoredLicenceStandsAndAfterAMonthARemindShows() throws Exception {
		// No server is started, so the licence check gets no answer.
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		// The last successful check is dated 31 days back, more than a month, which is what the
		// reminder alert waits for.
		TestSupport.app().getSharedPreferences("User", Context.MODE_PRIVATE).edit()
				.putLong("lastCheckLicenseDate", System.currentTimeMillis() - 31 * DAY).commit();
		startMain();

		assertTrue(waitForAlert().contains(main.getString(R.string.canNotCheckLicense_title)));
		assertTrue(LoginAndLicenseManager.getInstance().userIsLogged());
		assertNull(shadowOf(main).getNextStartedActivity());
		// The positive button chooses to be reminded later; the test checks its message and that a
		// reminder date has been saved.
		TestSupport.clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.canNotCheckLicense_remindMeLater_message)));
		assertTrue("the reminder is dated", TestSupport.app().getSharedPreferences("User", Context.MODE_PRIVATE)
				.getLong("checkLicenseRemindDate", 0) > 0);
		// Called again straight after: within 12 hours of the saved reminder date it shows nothing
		// and returns false.
		assertFalse("no second reminder within 12 hours", LoginAndLicenseManager.getInstance().showAlertIfCanNotCheckLicenseInMonth(main));
	}

	@Test
	public void aValidLicenceWithAForcedPasswordChangeLogsOut() throws Exception {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		LoginAndLicenseManager.getInstance().setCurrentUserForceChangePassword(true);
		startMain();

		assertEquals(LoginActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
		assertFalse(LoginAndLicenseManager.getInstance().userIsLogged());
	}

	@Test
	public void aNewUserWithoutAValidLicenceIsMovedToTheStarterPlan() throws Exception {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		// Not valid, ended yesterday, no subscriptions and not a customer: the case treated as a
		// new user.
		storedLicence(false, System.currentTimeMillis() - DAY, 0, false);
		startMain();

		// The server cannot be reached: the Starter plan is kept to be sent again later.
		assertTrue(waitForAlert().contains(main.getString(R.string.error_server)));
		LoginAndLicenseManager manager = LoginAndLicenseManager.getInstance();
		assertTrue(manager.getIsPendingNotifySubscriptionToServer());
		// The Starter plan stays pending to be sent to the server later, because sending it
		// failed.
		assertEquals(TestSupport.PLAN_STARTER, manager.getPendingUserIsSubscribedSubscriptionPlan());
		assertFalse("nothing is granted locally", manager.checkIfCurrentLicenseIsValid());
	}

	@Test
	public void anExpiredCustomerIsOfferedToRenewOrToGoOnWithStarter() throws Exception {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		// Like the new-user case, but a former customer with one subscription, which leads to the
		// renewal offer instead.
		storedLicence(false, System.currentTimeMillis() - DAY, 1, true);
		startMain();

		SubscriptionPaymentDlgFragment offer = waitForFragment("SubscriptionPaymentDlgFragment");
		// Lets the dialog build its view before it is read.
		TestSupport.idle(300);
		// The expected title holds the stored end date formatted with the device's date format.
		String ended = android.text.format.DateFormat.getDateFormat(main).format(LoginAndLicenseManager.getInstance().getCurrentUserLicenseEndDate());
		assertEquals(main.getString(R.string.expiredLicense_title, ended),
				((TextView) offer.getView().findViewById(R.id.txt_subscription_title)).getText().toString());
		assertEquals(View.VISIBLE, offer.getView().findViewById(R.id.btn_continue_starter).getVisibility());

		TestSupport.idle(1100);
		// Going on with Starter tries to notify the server, which fails with a server error,
		// leaving Starter pending.
		offer.getView().findViewById(R.id.btn_continue_starter).performClick();
		assertTrue(waitForAlert().contains(main.getString(R.string.error_server)));
		assertEquals(TestSupport.PLAN_STARTER, LoginAndLicenseManager.getInstance().getPendingUserIsSubscribedSubscriptionPlan());

		// Closes the error alert, then ticks the box before closing so the close saves
		// expiredLicenseHideAlert.
		TestSupport.clickAlertButton(DialogInterface.BUTTON_NEUTRAL);
		((CheckBox) offer.getView().findViewById(R.id.cb_dont_show_again)).setChecked(true);
		offer.getView().findViewById(R.id.txt_close).performClick();
		TestSupport.idle(300);
		assertTrue(LoginAndLicenseManager.getInstance().getPrefs().getBoolean("expiredLicenseHideAlert", false));
		assertFalse(offer.isAdded());
	}

	@Test
	public void buyingFromTheDrawerWithTheUnpaidStoreEndsCancelled() throws Exception {
		// Opens the main screen with the licence check passed and a Starter plan.
		main = ServerSupport.mainBehindLicenceCheck(TestSupport.PLAN_STARTER);

		// The drawer entry for buying opens the same payment dialog, without the
		// continue-with-Starter button.
		main.displayView(23);
		SubscriptionPaymentDlgFragment offer = waitForFragment("SubscriptionPaymentDlgFragment");
		assertEquals(View.GONE, offer.getView().findViewById(R.id.btn_continue_starter).getVisibility());
		// The first press sets up the store, which lists no plan for sale; the second starts the
		// purchase, which the (unpaid) store refuses.
		TestSupport.idle(1100);
		offer.getView().findViewById(R.id.btn_subscribe).performClick();
		TestSupport.idle(1100);
		offer.getView().findViewById(R.id.btn_subscribe).performClick();

		assertTrue(waitForAlert().contains(main.getString(R.string.subscription_transaction_canceled)));
		LoginAndLicenseManager manager = LoginAndLicenseManager.getInstance();
		assertTrue(manager.userIsStarter());
		// A cancelled purchase leaves the user on Starter with nothing pending for the server.
		assertFalse(manager.getIsPendingNotifySubscriptionToServer());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("PlanForTeachersConfirmed"));
	}

	@Test
	public void theDrawerWarnsOfAnEndingLicenceAndOtherwiseRecommendsTheAppToTheSchool() throws Exception {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		// Ends five days and one hour ahead, so the day count still reads 5 after time passes
		// during the test.
		storedLicence(true, System.currentTimeMillis() + 5 * DAY + 3600 * 1000, 1, true);
		Settings hideSync = Settings.getHideSyncMenuAlert(TestSupport.app().getDaoSession());
		hideSync.setValue("true");
		hideSync.getDao(TestSupport.app()).update(hideSync);
		main = ServerSupport.mainOpenedOffline();

		openDrawer();
		TextView warning = main.findViewById(R.id.txt_warning);
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_version_warning).getVisibility());
		// menu_subscriptionEnds_multi takes the day count as its format argument.
		assertEquals(String.format(main.getString(R.string.menu_subscriptionEnds_multi), 5), warning.getText().toString());
		main.findViewById(R.id.rl_version_warning).performClick();
		assertNotNull(waitForFragment("SubscriptionPaymentDlgFragment"));

		// Far from its end, the licence leaves room for the school recommendation.
		((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SubscriptionPaymentDlgFragment")).dismiss();
		// A far end date; the drawer is closed and opened again below so the banners are worked
		// out anew.
		storedLicence(true, System.currentTimeMillis() + 200 * DAY, 1, true);
		closeDrawer();
		openDrawer();
		assertEquals(View.GONE, main.findViewById(R.id.rl_version_warning).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_recommend).getVisibility());
		main.findViewById(R.id.rl_recommend).performClick();
		assertTrue(waitForFragment("recommendCenterDlgFragment") instanceof RecommendCenterDlgFragment);
	}

	/**
	 * Opens the drawer without animation and waits for it to settle.
	 */
	private void openDrawer() {
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		drawer.openDrawer(main.findViewById(R.id.rl_content), false);
		TestSupport.idle(500);
	}

	private void closeDrawer() {
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		drawer.closeDrawer(main.findViewById(R.id.rl_content), false);
		TestSupport.idle(500);
	}

	@Test
	public void settingsTellALegacyPremiumDeviceItsLicence() throws Exception {
		// Marks the install as a premium purchase from before plans, the legacy case this test is
		// about.
		TestSupport.app().setIsPremiumPurchased(true);
		main = ServerSupport.mainOpenedOffline();
		// Entry 22 opens Settings, found below by its tag.
		main.displayView(22);
		TestSupport.idle(500);
		Fragment settings = main.getSupportFragmentManager().findFragmentByTag(Constants.TAG_SETTINGS);

		// Row 9 of Settings shows the licence information as an alert.
		TestSupport.clickSettingsRow(settings, 9);

		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.settings_premium_premiumVersion)));
	}
}
