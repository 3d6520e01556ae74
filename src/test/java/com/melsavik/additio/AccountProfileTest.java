/*
 * Robolectric tests of the onboarding questionnaire and of the user profile reached from Settings,
 * run against a local AppServer with a signed-up teacher and a main screen opened past the licence
 * check on the Plus plan. setUp starts that server and tearDown stops it after every test. The
 * helpers reach into the custom views: pick fires a selector's item-click listener directly, chips
 * finds the chip field inside a layout, and text reads either kind of text field. The tests then
 * press buttons and popup-menu items and check the dialogs, alerts and manager state that follow.
 */
package com.melsavik.additio;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.custom.FloatLabeledAutoCompleteTextView;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.OnboardingChipEditText;
import com.melsavik.dialog.UserProfileDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.server.AppServer;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The onboarding questionnaire the main screen asks for, and the user profile of Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {

	private AppServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.start();
		ServerSupport.signUpTeacher();
		main = ServerSupport.mainBehindLicenceCheck(TestSupport.PLAN_PLUS);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Picks the named suggestion of a selector as a tap in its drop-down does. */
	private static void pick(FloatLabeledAutoCompleteTextView selector, int position) {
		// The listener is called with the position as both position and id, on a ListView bound to
		// the field's own adapter, so no drop-down has to be open.
		AutoCompleteTextView field = selector.getAutoCompleteTextView();
		ListView dropDown = new ListView(field.getContext());
		dropDown.setAdapter(field.getAdapter());
		field.getOnItemClickListener().onItemClick(dropDown, null, position, position);
	}

	private static OnboardingChipEditText chips(View root, int layoutId) {
		// Returns the first OnboardingChipEditText among the layout's direct children and fails
		// the test if there is none.
		ViewGroup layout = root.findViewById(layoutId);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof OnboardingChipEditText) {
				return (OnboardingChipEditText) layout.getChildAt(i);
			}
		}
		throw new AssertionError("no chip field");
	}

	private static String text(View root, int id) {
		// FloatLabeledEditText is read through getTextString; any other view is taken to be a
		// TextView.
		View view = root.findViewById(id);
		return view instanceof FloatLabeledEditText ? ((FloatLabeledEditText) view).getTextString()
				: ((android.widget.TextView) view).getText().toString();
	}

	@Test
	public void aPendingQuestionnaireIsAskedAndItsAnswersStored() throws Exception {
		// What the main screen does once the licence check has passed.
		main.loadOnboardingIfNecessary(false);
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("OnboardingDlgFragment") != null, 10000);
		OnboardingDlgFragment onboarding = (OnboardingDlgFragment) main.getSupportFragmentManager().findFragmentByTag("OnboardingDlgFragment");
		assertNotNull("the questionnaire is asked", onboarding);
		View root = onboarding.getView();
		// Save stays disabled until role, country, a stage and a subject have all been chosen; the
		// stage alone is not enough.
		assertFalse("nothing answered yet", root.findViewById(R.id.btn_onboarding_save).isEnabled());

		pick(root.findViewById(R.id.actv_role), 0);
		pick(root.findViewById(R.id.actv_country), 0);
		chips(root, R.id.rl_onboarding_selector_stages).itemSelected(0);
		assertFalse(root.findViewById(R.id.btn_onboarding_save).isEnabled());
		chips(root, R.id.rl_onboarding_selector_subjects).itemSelected(0);
		assertTrue(root.findViewById(R.id.btn_onboarding_save).isEnabled());

		TestSupport.idle(1100);
		root.findViewById(R.id.btn_onboarding_save).performClick();
		// Saving replaces the questionnaire with a confirmation dialog tagged OnboardingConfirmed.
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("OnboardingConfirmed") != null, 10000);

		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("OnboardingConfirmed"));
		assertFalse(onboarding.isAdded());
		LoginAndLicenseManager manager = LoginAndLicenseManager.getInstance();
		manager.getOnboardingAttributes();
		assertTrue("the server keeps the answers", manager.onboardingIsCompleted());
		// The first suggestions picked above are the country GB and the stage Primary.
		assertEquals("GB", manager.getCurrentUserOnboardingData().getCountry().getId());
		assertEquals("Primary", manager.getCurrentUserOnboardingData().getUserExt().getOnboardingStages().get(0).getName());
	}

	@Test
	public void theProfileNeedsTheLicenceCheckAndOtherwiseShowsTheAccountAndLogsOut() throws Exception {
		// Entry 22 opens Settings.
		main.displayView(22);
		TestSupport.idle(500);
		Fragment settings = main.getSupportFragmentManager().findFragmentByTag(Constants.TAG_SETTINGS);

		// The licence check the profile starts with is refused: the profile does not open.
		TestSupport.clickSettingsRow(settings, 0);
		// Waits for the latest dialog to close, which ends the refused check before the profile is
		// looked for.
		TestSupport.waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 10000);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("UserProfileDlgFragment"));

		// The profile as Settings opens it once the server has answered.
		DialogFragment profile = UserProfileDlgFragment.newInstance(LoginAndLicenseManager.getInstance().getOnboardingDependencies("en"));
		// Settings is the target, as when it opens the profile itself, with request code 100.
		profile.setTargetFragment(settings, 100);
		profile.show(main.getSupportFragmentManager(), "UserProfileDlgFragment");
		TestSupport.idle(500);

		View root = profile.getView();
		assertEquals("Ada", text(root, R.id.edit_user_name));
		assertEquals(TestSupport.EMAIL, text(root, R.id.edit_user_email));
		assertEquals(main.getString(R.string.additio_for_teachers), text(root, R.id.edit_license_type));
		assertEquals("no social sign-in in this flavour", View.GONE, root.findViewById(R.id.ll_social_logins).getVisibility());

		// The menu's licence check is refused (403): the alert tells it in words.
		TestSupport.idle(1100);
		root.findViewById(R.id.txt_actions).performClick();
		android.widget.PopupMenu check = ShadowPopupMenu.getLatestPopupMenu();
		// Menu items are run through the popup's click listener, as a tap on the item would.
		shadowOf(check).getOnMenuItemClickListener().onMenuItemClick(check.getMenu().findItem(R.id.action_user_profile_check_license));
		TestSupport.waitFor(() -> TestSupport.latestAlertText().contains(main.getString(R.string.alert)), 10000);
		assertTrue(TestSupport.latestAlertText(), TestSupport.latestAlertText().contains(main.getString(R.string.error_server)));
		// The neutral button closes the error alert before the menu is used again.
		TestSupport.clickAlertButton(DialogInterface.BUTTON_NEUTRAL);

		TestSupport.idle(1100);
		root.findViewById(R.id.txt_actions).performClick();
		android.widget.PopupMenu actions = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(actions).getOnMenuItemClickListener().onMenuItemClick(actions.getMenu().findItem(R.id.action_user_profile_log_out));
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.settings_logout_confirm)));
		// Confirming logs out, starts the login screen and finishes the main screen.
		TestSupport.clickAlertButton(DialogInterface.BUTTON_POSITIVE);

		assertFalse(LoginAndLicenseManager.getInstance().userIsLogged());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
