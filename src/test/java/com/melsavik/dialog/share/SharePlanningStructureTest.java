/*
 * Exercises sharing and importing a group's plannings from the planner's settings popup against a
 * local AppServer, in landscape configuration. setUp launches under Plus, shows the group details
 * screen, switches it to the planner and waits for its settings button. planningMenu then taps
 * that button to pick share or import. sessionPlannings reads fresh from the database and lists
 * the group's non-template plannings, the ones sitting on sessions. The second test calls
 * ShareStructureHelper.buildPlanningSessions directly to check one edge case without the dialogs.
 */
package com.melsavik.dialog.share;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.domain.Constants;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningDao;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningSectionActivity;
import com.melsavik.model.Rubric;
import com.melsavik.server.AppServer;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The planning tab's settings ▸ share / import planning (landscape, where the action bar has the
 * Planner button): the group's plannings go out as a planning structure, and a code brings them
 * back onto the group's coming sessions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SharePlanningStructureTest {

	private AppServer server;
	private MainActivity main;
	private Group group;
	private GroupDetailsFragment details;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.start();
		ServerSupport.signUpTeacher();
		group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		main = ServerSupport.mainBehindLicenceCheck(TestSupport.PLAN_PLUS);
		// Position 30 shows a GroupDetailsFragment, as the cast below expects; the one-second idle
		// lets it attach first.
		main.displayView(30);
		TestSupport.idle(1000);
		details = (GroupDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		// Clicking the planner action switches the screen, and the wait ends once the settings
		// button exists and is shown, for up to 10 seconds.
		details.getActionBarView().findViewById(R.id.actions_planner).performClick();
		TestSupport.waitFor(() -> details.getView().findViewById(R.id.btn_settings) != null
				&& details.getView().findViewById(R.id.btn_settings).isShown(), 10000);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Taps the planner settings button and picks the given item from the popup it opens.
	 */
	private void planningMenu(int item) {
		FilesUiSteps.tap(details.getView().findViewById(R.id.btn_settings));
		FilesUiSteps.pickFromPopup(item);
	}

	private List<Planning> sessionPlannings() {
		// Clearing the DAO session first makes every call read the database anew, which the
		// polling wait in the first test relies on.
		TestSupport.app().getDaoSession().clear();
		return TestSupport.app().getDaoSession().getPlanningDao().queryBuilder()
				.where(PlanningDao.Properties.GroupId.eq(group.getId()), PlanningDao.Properties.IsTemplate.eq(false)).list();
	}

	@Test
	public void theGroupPlanningIsSharedAndComesBackOntoItsSessions() throws Exception {
		// The sample group must already have session plannings; the first one's title is the
		// marker looked for after the import.
		List<Planning> before = sessionPlannings();
		assertTrue("the sample group has a planning", before.size() > 0);
		String title = before.get(0).getTitle();

		planningMenu(R.id.action_settings_planning_share);
		Fragment share = FilesUiSteps.shown(main.getSupportFragmentManager(), "SharePlanningStructureDlgFragment");
		assertNotNull("the share dialog opens", share);
		((FloatLabeledEditText) FilesUiSteps.view(share, R.id.edit_name)).setText("Term 1 plan");
		FilesUiSteps.tap(FilesUiSteps.view(share, R.id.txt_ok));
		// Only the code dialog ends this wait; an alert does not.
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ShareStructureCodeDlgFragment") != null, 10000);

		Fragment code = FilesUiSteps.shown(main.getSupportFragmentManager(), "ShareStructureCodeDlgFragment");
		String key = ((TextView) FilesUiSteps.view(code, R.id.txt_code)).getText().toString();
		FilesUiSteps.tap(FilesUiSteps.view(code, R.id.txt_ok));

		// Deleting every planning found before the share means any planning on the sessions
		// afterwards came from the import.
		for (Planning planning : before) {
			planning.delete();
		}
		planningMenu(R.id.action_settings_planning_import);
		Fragment importer = FilesUiSteps.shown(main.getSupportFragmentManager(), "ImportStructurePlanificationDlgFragment");
		((EditText) FilesUiSteps.view(importer, R.id.et_code)).setText(key);
		FilesUiSteps.tap(FilesUiSteps.view(importer, R.id.btn_import_code));
		// The first answer to the code is an alert with any non-empty text; its positive button
		// leads to the sessions dialog.
		TestSupport.waitFor(() -> !TestSupport.latestAlertText().isEmpty(), 10000);
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		Fragment sessions = FilesUiSteps.shown(main.getSupportFragmentManager(), "ImportPlanningSessionsDlgFragment");
		assertNotNull("the sessions to plan are offered", sessions);
		// Import in the sessions dialog is followed by a second alert, and its positive answer
		// applies the plannings.
		FilesUiSteps.tap(FilesUiSteps.view(sessions, R.id.txt_import));
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> sessionPlannings().size() > 0, 10000);

		List<Planning> after = sessionPlannings();
		assertTrue("plannings are back on sessions", after.size() > 0);
		boolean found = false;
		// Every imported planning must sit on a session event, and at least one must carry the
		// marker title.
		for (Planning planning : after) {
			Event session = planning.getEvent();
			assertNotNull("each imported planning sits on a session", session);
			found |= title.equals(planning.getTitle());
		}
		assertTrue(found);
	}

	@Test
	public void aPlanningWhoseActivityColumnWasNotSharedIsStillImported() {
		// The event of an existing session planning is the single target session.
		Event session = sessionPlannings().get(0).getEvent();
		Planning planning = new Planning();
		planning.setTitle("Week without the column");
		Map<PlanningSection, List<Pair<PlanningSectionActivity, String>>> sections = new HashMap<>();
		// One section holding one activity, paired with a string that, as the test name says,
		// refers to a column that was not shared.
		sections.put(new PlanningSection(), Collections.singletonList(new Pair<>(new PlanningSectionActivity(), "column-not-shared")));
		Map<Planning, Map<PlanningSection, List<Pair<PlanningSectionActivity, String>>>> plannings = new HashMap<>();
		plannings.put(planning, sections);

		// Calls the helper directly in search tab mode with an empty last map; the planning must
		// still land on the session.
		ShareStructureHelper.buildPlanningSessions(TestSupport.app(), new ArrayList<>(Collections.singletonList(session)), plannings,
				Constants.TAB_MODE_SEARCH, new HashMap<>());

		// After the cache is cleared, the event is reloaded by id and its planning's title is
		// checked.
		TestSupport.app().getDaoSession().clear();
		assertEquals("Week without the column", TestSupport.app().getDaoSession().getEventDao().load(session.getId()).getPlanning().getTitle());
	}
}
