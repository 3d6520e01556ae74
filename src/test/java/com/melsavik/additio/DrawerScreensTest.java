/*
 * Drives MainActivity's drawer by position for a logged-in Plus user who already has a sample
 * group and rubric. Each check either reads which fragment fills frame_container, looks up a
 * tagged dialog, or reads the latest dialog text. Every step calls displayView and then lets the
 * app run for 500 before reading the result, so the read sees what that position has just done.
 * The positions are hard-coded, so reordering the drawer changes what each check expects.
 */
package com.melsavik.additio;

import androidx.fragment.app.Fragment;

import com.melsavik.dialog.SynchronizationDlgFragment;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every drawer entry of the main screen, for a logged-in teacher with a plus plan.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

	private MainActivity main;

	/**
	 * The sample group is created before the activity starts, and helpAcademyAndARecentGroupOpen
	 * expects position 30 to open exactly this group.
	 */
	@Before
	public void setUp() {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		main = TestSupport.start(MainActivity.class);
	}

	/**
	 * Returns whatever fragment sits in frame_container after the switch, so a position that opens
	 * no screen would leave the previous fragment there.
	 */
	private Fragment open(int position) {
		main.displayView(position);
		TestSupport.idle(500);
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/**
	 * For positions that show a message instead of a screen; returns the text of the most recent
	 * dialog.
	 */
	private String message(int position) {
		main.displayView(position);
		TestSupport.idle(500);
		return TestSupport.latestDialogText();
	}

	@Test
	public void eachDrawerEntryOpensItsScreen() {
		assertTrue(open(0) instanceof TodayListFragment);
		assertTrue(open(1) instanceof GroupsListFragment);
		assertTrue(open(2) instanceof PlanningFragment);
		assertTrue(open(3) instanceof ProgrammerFragment);
		assertTrue(open(6) instanceof MarksListFragment);
		assertTrue(open(7) instanceof RubricsListFragment);
		assertTrue(open(9) instanceof ConditionalValueListFragment);
		assertTrue(open(14) instanceof TimetableFragment);
		assertTrue(open(15) instanceof CalendarFragment);
		assertTrue(open(16) instanceof AnnotationsListFragment);
		assertTrue(open(17) instanceof FilesListFragment);
		assertTrue(open(19) instanceof BackupsListFragment);
		assertTrue(open(22) instanceof SettingsFragment);
		// Position 24 leaves SettingsFragment in the frame, the same as 22, and also shows the
		// synchronization dialog, which the next line finds by its tag.
		assertTrue(open(24) instanceof SettingsFragment);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("synchronizationDlgFragment") instanceof SynchronizationDlgFragment);
	}

	@Test
	public void evaluationToolsWithoutAScreenExplainThemselves() {
		// For a Plus user, positions 8, 10, 11 and 12 all show the standards-and-skills
		// configuration text.
		String configure = main.getString(R.string.standardsSkills_configuration_message);
		assertTrue(message(8).contains(configure));
		assertTrue(message(10).contains(configure));
		assertTrue(message(11).contains(configure));
		assertTrue(message(12).contains(configure));
	}

	@Test
	public void helpAcademyAndARecentGroupOpen() {
		main.displayView(20);
		TestSupport.idle(500);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("helpDlgFragment"));
		main.displayView(21);
		TestSupport.idle(500);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("AcademyDlgFragment"));
		Fragment group = open(30);
		assertTrue(group instanceof GroupDetailsFragment);
		// The group reaches the details screen as the serializable "Group" argument, and its title
		// must be the sample group's.
		assertEquals(main.getString(R.string.samplegroup_title_android), ((com.melsavik.model.Group) group.getArguments().getSerializable("Group")).getTitle());
	}
}
