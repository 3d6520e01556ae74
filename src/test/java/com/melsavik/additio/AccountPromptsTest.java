/*
 * Drives the main screen under Robolectric against a local test server to check four account
 * prompts: recommending the app to a school, the invitation to collaborate, the invitation for a
 * legacy premium buyer to sign in, and the school plan information dialog. Each test sets the
 * account state through TestSupport before startMain, so the screen reads that state when it
 * opens. The tests then click the dialogs' views and read alerts, started intents, shared
 * preferences and the requests the server recorded. setUp starts a fresh server for every test and
 * tearDown stops it.
 */
package com.melsavik.additio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.dialog.CollaborateInfoDlgFragment;
import com.melsavik.dialog.InviteSubscriptionDlgFragment;
import com.melsavik.dialog.LoginDlgFragment;
import com.melsavik.dialog.RecommendCenterDlgFragment;
import com.melsavik.dialog.SchoolInfoDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;
import com.melsavik.server.AppServer;
import com.melsavik.testing.GroupStudentSupport;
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
 * Recommending the app to a school, and the prompts to upgrade or collaborate.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPromptsTest {

	/**
	 * Started in setUp and stopped in tearDown; the recommendation test reads the request bodies
	 * it recorded.
	 */
	private AppServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.start();
		TestSupport.installedFromStore();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The main screen, just behind the start-up licence check. */
	private void startMain() {
		main = ServerSupport.mainOpenedOffline();
	}

	/**
	 * Switches the main screen's view and returns the fragment carrying the settings tag, or null
	 * if none does; the 500 ms idle lets the fragment transaction run before the lookup.
	 */
	private Fragment openSettings() {
		main.displayView(22);
		TestSupport.idle(500);
		return main.getSupportFragmentManager().findFragmentByTag(Constants.TAG_SETTINGS);
	}

	/**
	 * Looks a fragment up by tag and fails with the tag as the message when it is missing. The
	 * cast is unchecked, so a fragment of another class only fails with a ClassCastException where
	 * the caller assigns it.
	 */
	private <T extends Fragment> T shown(String tag) {
		@SuppressWarnings("unchecked")
		T fragment = (T) main.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, fragment);
		return fragment;
	}

	@Test
	public void recommendingTheAppToASchoolNeedsThePrivacyConsentAndSendsTheSchool() throws Exception {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		startMain();
		TestSupport.clickSettingsRow(openSettings(), 8);
		RecommendCenterDlgFragment recommend = shown("recommendCenterDlgFragment");

		TestSupport.idle(1100);
		recommend.getView().findViewById(R.id.btn_recommender_request_information).performClick();
		// Without the privacy box checked, the click only raises an alert asking for consent.
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.recommender_modal_privacy_accept)));
		TestSupport.clickAlertButton(DialogInterface.BUTTON_NEUTRAL);

		((CheckBox) recommend.getView().findViewById(R.id.cb_recommender_privacy)).setChecked(true);
		TestSupport.idle(1100);
		recommend.getView().findViewById(R.id.btn_recommender_request_information).performClick();
		assertTrue("both fields are needed", TestSupport.latestAlertText().contains(main.getString(R.string.recommender_modal_fail)));
		TestSupport.clickAlertButton(DialogInterface.BUTTON_NEUTRAL);
		// Neither refused attempt reached the server.
		assertTrue(server.recorded("recommendations/schools").isEmpty());

		((EditText) recommend.getView().findViewById(R.id.et_recommender_center_name)).setText(" Hillside School ");
		((EditText) recommend.getView().findViewById(R.id.et_recommender_responsible)).setText("head@hillside.example");
		TestSupport.idle(1100);
		recommend.getView().findViewById(R.id.btn_recommender_request_information).performClick();
		// Sending closes the dialog, and up to 30 seconds are allowed for the round trip to the
		// test server.
		TestSupport.waitFor(() -> !recommend.isAdded(), 30000);

		// The name was typed with spaces around it, and the recorded request must hold it trimmed.
		String body = server.recorded("recommendations/schools").get(0).toString();
		assertTrue(body, body.contains("\"school_name\":\"Hillside School\"") && body.contains("head@hillside.example"));
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.recommender_modal_success)));
	}

	@Test
	public void aTeacherWithManyColumnsIsInvitedToCollaborateUntilPostponed() throws Exception {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		Group group = GroupStudentSupport.newGroup("Maths");
		Tab tab = group.getTabList().get(0);
		// Inserts 76 columns, positions 0 to 75, on the group's first tab before the main screen
		// starts, so the prompt has them when it decides whether to show.
		for (int i = 0; i < 76; i++) {
			ColumnConfig column = new ColumnConfig();
			column.setTab(tab);
			column.setTitle("Test " + i);
			column.setPosition(i);
			column.setDeleted(0);
			TestSupport.app().getDaoSession().getColumnConfigDao().insert(column);
		}
		startMain();
		main.displayView(1);
		TestSupport.idle(500);

		CollaborateInfoDlgFragment collaborate = shown("CollaborateInfoDlgFragment");
		TestSupport.idle(1100);
		collaborate.getView().findViewById(R.id.btn_contact).performClick();
		// The contact button starts a chooser, and the email intent it wraps carries the address
		// in EXTRA_EMAIL.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.collaborate_info_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		collaborate.getView().findViewById(R.id.txt_later).performClick();
		TestSupport.idle(300);
		long remind = TestSupport.app().getSharedPreferences("User", Context.MODE_PRIVATE).getLong("collaborateRemindMeLater", 0);
		// Later must postpone by more than two days: 2 × 24 × 3600 × 1000 = 172,800,000 ms past
		// now, with the L keeping the product a long.
		assertTrue(remind > System.currentTimeMillis() + 2 * 24 * 3600 * 1000L);
		assertFalse(collaborate.canShowCollaborateInfoDialog(TestSupport.app()));

		TestSupport.loggedIn(3);
		// With the postponement removed, a false result can only come from the plan set just
		// above.
		TestSupport.app().getSharedPreferences("User", Context.MODE_PRIVATE).edit().remove("collaborateRemindMeLater").commit();
		assertFalse("a collaborate licence is not invited", collaborate.canShowCollaborateInfoDialog(TestSupport.app()));
	}

	@Test
	public void aFeatureForAccountsInvitesALegacyPremiumUserToSignIn() throws Exception {
		// A purchase flag without loggedIn gives the legacy premium case.
		TestSupport.app().setIsPremiumPurchased(true);
		startMain();
		Fragment settings = openSettings();

		TestSupport.app().getPremiumManager().showResourcesAlert(settings);
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.feature_not_available)));
		// The negative button of the unavailable-feature alert opens the subscription invitation.
		TestSupport.clickAlertButton(DialogInterface.BUTTON_NEGATIVE);
		InviteSubscriptionDlgFragment invite = shown("inviteSubscriptionDlgFragment");

		TestSupport.idle(1100);
		invite.getView().findViewById(R.id.txt_login).performClick();
		TestSupport.idle(300);
		LoginDlgFragment login = shown("LoginDlgFragment");
		// The login dialog reports back to the invitation that opened it.
		assertEquals(invite, login.getTargetFragment());
	}

	@Test
	public void theSchoolPlanInfoCanBeReadAndSilenced() throws Exception {
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		Group group = GroupStudentSupport.newGroup("Maths");
		startMain();
		DialogFragment info = SchoolInfoDlgFragment.newInstance(group);
		info.show(main.getSupportFragmentManager(), "SchoolInfoDlgFragment");
		TestSupport.idle(500);

		info.getView().findViewById(R.id.btn_more_info).performClick();
		// More info starts a view of the mail link resource and leaves the show-again preference
		// on.
		assertEquals(main.getString(R.string.mail_schoolRecommend_button_href), shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(SchoolInfoDlgFragment.getPrefsShowSchoolInfo(main));

		((CheckBox) info.getView().findViewById(R.id.cb_no_show_more)).setChecked(true);
		info.getView().findViewById(R.id.txt_cancel).performClick();
		TestSupport.idle(300);
		// Cancelling with the box checked turns the preference off and closes the dialog.
		assertFalse(SchoolInfoDlgFragment.getPrefsShowSchoolInfo(main));
		assertFalse(info.isAdded());
	}
}
