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
import com.melsavik.helper.onboarding.OnboardingDependencies;
import com.melsavik.testing.AccountServerStandIn;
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

	private static final String DEPENDENCIES = "{\"roles\":[{\"role\":2,\"name\":\"Teacher\"}],"
			+ "\"stages\":[{\"id\":3,\"name\":\"Primary\"}],\"subjects\":[{\"id\":5,\"name\":\"Maths\"}],"
			+ "\"countries\":[{\"id\":\"GB\",\"name\":\"United Kingdom\",\"regions\":[]}]}";

	private AccountServerStandIn server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = new AccountServerStandIn().refuseLicenceAsUnavailable();
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** Picks the named suggestion of a selector as a tap in its drop-down does. */
	private static void pick(FloatLabeledAutoCompleteTextView selector, int position) {
		AutoCompleteTextView field = selector.getAutoCompleteTextView();
		ListView dropDown = new ListView(field.getContext());
		dropDown.setAdapter(field.getAdapter());
		field.getOnItemClickListener().onItemClick(dropDown, null, position, position);
	}

	private static OnboardingChipEditText chips(View root, int layoutId) {
		ViewGroup layout = root.findViewById(layoutId);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof OnboardingChipEditText) {
				return (OnboardingChipEditText) layout.getChildAt(i);
			}
		}
		throw new AssertionError("no chip field");
	}

	private static String text(View root, int id) {
		View view = root.findViewById(id);
		return view instanceof FloatLabeledEditText ? ((FloatLabeledEditText) view).getTextString()
				: ((android.widget.TextView) view).getText().toString();
	}

	@Test
	public void aPendingQuestionnaireIsAskedAndItsAnswersSent() throws Exception {
		server.answer("GET", "/users/me/onboarding", 200, "{\"last_onboarding_skip\":\"2020-01-01 10:00:00\"}")
				.answer("GET", "/onboarding/dependencies", 200, DEPENDENCIES)
				.answer("PUT", "/users/me", 200, "{\"name\":\"Ada\",\"surname\":\"Teacher\"}");
		main = TestSupport.start(MainActivity.class);
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("OnboardingDlgFragment") != null, 30000);
		OnboardingDlgFragment onboarding = (OnboardingDlgFragment) main.getSupportFragmentManager().findFragmentByTag("OnboardingDlgFragment");
		assertNotNull("the questionnaire is asked", onboarding);
		View root = onboarding.getView();
		assertFalse("nothing answered yet", root.findViewById(R.id.btn_onboarding_save).isEnabled());

		pick(root.findViewById(R.id.actv_role), 0);
		pick(root.findViewById(R.id.actv_country), 0);
		chips(root, R.id.rl_onboarding_selector_stages).itemSelected(0);
		assertFalse(root.findViewById(R.id.btn_onboarding_save).isEnabled());
		chips(root, R.id.rl_onboarding_selector_subjects).itemSelected(0);
		assertTrue(root.findViewById(R.id.btn_onboarding_save).isEnabled());

		TestSupport.idle(1100);
		root.findViewById(R.id.btn_onboarding_save).performClick();
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("OnboardingConfirmed") != null, 30000);

		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("OnboardingConfirmed"));
		String body = server.first("/users/me").body;
		assertTrue(body, body.contains("\"role\":2") && body.contains("\"country_id\":\"GB\"")
				&& body.contains("Primary") && body.contains("Maths"));
		assertFalse(onboarding.isAdded());
	}

	@Test
	public void theProfileNeedsTheLicenceCheckAndOtherwiseShowsTheAccountAndLogsOut() throws Exception {
		main = TestSupport.start(MainActivity.class);
		TestSupport.waitFor(() -> false, 1500);
		main.displayView(22);
		TestSupport.idle(500);
		Fragment settings = main.getSupportFragmentManager().findFragmentByTag(Constants.TAG_SETTINGS);

		// The licence check the profile starts with is refused: the profile does not open.
		TestSupport.clickSettingsRow(settings, 0);
		TestSupport.waitFor(() -> server.first("/users/me/license") != null, 30000);
		TestSupport.waitFor(() -> false, 1000);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("UserProfileDlgFragment"));

		// The profile as Settings opens it once the server has answered.
		OnboardingDependencies dependencies = new com.google.gson.GsonBuilder()
				.setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
				.fromJson(DEPENDENCIES, OnboardingDependencies.class);
		DialogFragment profile = UserProfileDlgFragment.newInstance(dependencies);
		profile.setTargetFragment(settings, 100);
		profile.show(main.getSupportFragmentManager(), "UserProfileDlgFragment");
		TestSupport.idle(500);

		View root = profile.getView();
		assertEquals("Ada", text(root, R.id.edit_user_name));
		assertEquals(TestSupport.EMAIL, text(root, R.id.edit_user_email));
		assertEquals(main.getString(R.string.additio_for_teachers), text(root, R.id.edit_license_type));
		assertEquals("no social sign-in in this flavour", View.GONE, root.findViewById(R.id.ll_social_logins).getVisibility());

		TestSupport.idle(1100);
		root.findViewById(R.id.txt_actions).performClick();
		android.widget.PopupMenu actions = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(actions).getOnMenuItemClickListener().onMenuItemClick(actions.getMenu().findItem(R.id.action_user_profile_log_out));
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.settings_logout_confirm)));
		TestSupport.clickAlertButton(DialogInterface.BUTTON_POSITIVE);

		assertFalse(LoginAndLicenseManager.getInstance().userIsLogged());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
