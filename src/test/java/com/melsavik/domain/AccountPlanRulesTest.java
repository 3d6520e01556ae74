/*
 * Checks LoginAndLicenseManager and PremiumManager answers against account data written the way a
 * login stores it. accountData writes one key into the test account's user data in AccountManager,
 * and plan sets its LicensePlan key. The manager is the shared singleton, so values written are
 * read straight back through it. The tests cover which plan strings count as Plus, Starter or
 * Collaborate, and when the login and licence count as valid. They also cover the days left to the
 * stored end date, the licence-check reminder cutoff, and PremiumManager's Plus decision.
 */
package com.melsavik.domain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The plan and licence rules the screens ask LoginAndLicenseManager and PremiumManager about, read
 * from the account as a login stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPlanRulesTest {

	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private final LoginAndLicenseManager manager = LoginAndLicenseManager.getInstance();

	private static void accountData(String key, String value) {
		AccountManager.get(TestSupport.app()).setUserData(new Account(TestSupport.EMAIL, TestSupport.ACCOUNT_TYPE), key, value);
	}

	private static void plan(String plan) {
		accountData("LicensePlan", plan);
	}

	@Test
	public void plusAccessStarterAndCollaborateFollowThePlan() {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		// Plans 1, 3, 4, 5, 6 and 8 grant Plus access and synchronization and are not Starter.
		// Plans 0, 2, 7, the string null and the empty string grant neither.
		for (String plus : new String[]{"1", "3", "4", "5", "6", "8"}) {
			plan(plus);
			assertTrue("plan " + plus, manager.hasPlusAccess());
			assertTrue("plan " + plus, manager.checkIfUserCanSynchronize());
			assertFalse("plan " + plus, manager.userIsStarter());
		}
		for (String other : new String[]{"0", "2", "7", "null", ""}) {
			plan(other);
			assertFalse("plan " + other, manager.hasPlusAccess());
			assertFalse("plan " + other, manager.checkIfUserCanSynchronize());
		}
		// Of the plans tried, 7 is the Starter one.
		plan("7");
		assertTrue(manager.userIsStarter());

		// Plans 3 and 4 count as collaborate only while LicenseIsValid is not 0, and plan 1 is not
		// collaborate even with a valid licence.
		plan("3");
		assertTrue(manager.userHasCollaborateLicense());
		plan("4");
		assertTrue(manager.userHasCollaborateLicense());
		accountData("LicenseIsValid", "0");
		assertFalse("an invalid licence does not collaborate", manager.userHasCollaborateLicense());
		plan("1");
		accountData("LicenseIsValid", "1");
		assertFalse(manager.userHasCollaborateLicense());
	}

	@Test
	public void aLicenceIsValidOnlyAsStoredAndOnlyForTheLoggedAccount() {
		// With no account logged in, the licence is invalid, the plan is null and Plus access is
		// off.
		assertFalse("no account", manager.checkIfCurrentLicenseIsValid());
		assertNull(manager.getLicensePlan());
		assertFalse(manager.hasPlusAccess());

		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		assertTrue(manager.checkIfCurrentLicenseIsValid());
		accountData("LicenseIsValid", "0");
		assertFalse(manager.checkIfCurrentLicenseIsValid());

		// The account is found by the stored e-mail; without it, or without a password, nobody is logged in.
		accountData("LicenseIsValid", "1");
		// LicenseIsValid was set back to 1 first, so the failures below come from the login state
		// alone. Removing the password logs the user out.
		AccountManager.get(TestSupport.app()).setPassword(new Account(TestSupport.EMAIL, TestSupport.ACCOUNT_TYPE), null);
		assertFalse(manager.userIsLogged());
		assertFalse(manager.hasPlusAccess());
		plan("7");
		assertFalse("a starter plan needs a logged-in user", manager.userIsStarter());
		// A social sign-in token restores the login without a password.
		accountData("loginSocialAccountIdToken", "token0");
		assertTrue("a social sign-in needs no password", manager.userIsLogged());
		TestSupport.app().getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("UserEmail", "other@school.example").commit();
		assertFalse(manager.userIsLogged());
		assertFalse(manager.checkIfCurrentLicenseIsValid());
	}

	@Test
	public void daysLeftCountFromTheStoredEndDate() {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		// End date is now plus 5 days and 1 hour, so a little time passing before the read still
		// leaves 5 days; with 5 days and 1 hour left, 5 is expected.
		accountData("LicenseEndDate", String.valueOf(System.currentTimeMillis() + 5 * DAY + 3600 * 1000));
		assertEquals(5, manager.getCurrentUserLicenseDaysLeft());
		// The string null as end date gives 0 days and a null end date.
		accountData("LicenseEndDate", "null");
		assertEquals("no end date", 0, manager.getCurrentUserLicenseDaysLeft());
		assertNull(manager.getCurrentUserLicenseEndDate());
	}

	@Test
	public void theCannotCheckReminderStopsThreeDaysAfterItFirstShowed() {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		assertFalse(manager.checkIfUserCanNotRemindMore());
		// Reminders first showed 4 days ago. A last reminder 2 days after that first one does not
		// stop them, while one 3 days after does.
		long first = System.currentTimeMillis() - 4 * DAY;
		TestSupport.app().getSharedPreferences("User", Context.MODE_PRIVATE).edit()
				.putLong("checkLicenseRemindDateFirstTime", first)
				.putLong("checkLicenseRemindDate", first + 2 * DAY).commit();
		assertFalse(manager.checkIfUserCanNotRemindMore());
		TestSupport.app().getSharedPreferences("User", Context.MODE_PRIVATE).edit()
				.putLong("checkLicenseRemindDate", first + 3 * DAY).commit();
		assertTrue(manager.checkIfUserCanNotRemindMore());
	}

	@Test
	public void theCurrentPlanCountsAsPlusForPlusPlansTheLegacyPurchaseOrAnUnknownPlan() {
		AppCommons app = TestSupport.app();
		PremiumManager premium = new PremiumManager(app);
		// Before any login the plan is unknown, and it counts as Plus.
		assertTrue("an unknown plan never blocks", premium.isCurrentSubscriptionPlanPlus());

		TestSupport.loggedIn(TestSupport.PLAN_STARTER);
		assertFalse(premium.isCurrentSubscriptionPlanPlus());
		// The legacy purchase flag does not lift a logged-in Starter. Plans 1, 3, 4, 5, 6 and 8 do
		// count as Plus, while plan 2 does not.
		app.setIsPremiumPurchased(true);
		assertFalse("a legacy purchase does not lift a logged-in starter", premium.isCurrentSubscriptionPlanPlus());
		for (String plus : new String[]{"1", "3", "4", "5", "6", "8"}) {
			plan(plus);
			assertTrue("plan " + plus, premium.isCurrentSubscriptionPlanPlus());
		}
		plan("2");
		assertFalse(premium.isCurrentSubscriptionPlanPlus());
	}
}
