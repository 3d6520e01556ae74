/*
 * Checks that a group structure exported as text can be imported into another group with its tabs,
 * columns, mark types, parent links and formulas rebuilt. setUp builds the sample group, selects
 * every tab apart from the assistance, skills, specific-skills and standards tabs, and exports the
 * selected columns to the structure string. The tests import that string into a fresh group in
 * search, duplicate or single mode. The map the import returns, keyed by each original column's
 * GUID, is how the tests pair an original column with its copy.
 */
package com.melsavik.helper;

import com.melsavik.adapter.TabListItem;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.testing.GroupStudentSupport;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A group structure shared as text (ShareStructureHelper.parseGroupForShare) and imported into
 * another group (importStructureToGroup): same tabs and columns, references re-pointed at the
 * new columns, and the tab modes.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareStructureRoundTripTest {

	/**
	 * Shared by all tests and set in setUp: the app, its DAO session, the sample group, the tabs
	 * chosen for export and the exported text.
	 */
	private AppCommons app;
	private DaoSession session;
	private Group source;
	private List<Tab> sharedTabs;
	private String structure;

	@Before
	public void setUp() {
		// The session is logged in under the PLAN_PLUS plan before any data is built.
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		app = TestSupport.app();
		session = app.getDaoSession();
		source = Group.createSampleGroup(app, Rubric.createSampleRubric(app));
		ArrayList<TabListItem> items = new ArrayList<>();
		sharedTabs = new ArrayList<>();
		for (Tab tab : source.getTabList()) {
			// Only tabs that are none of these four kinds are exported, so sharedTabs lists
			// exactly the tabs an import must recreate.
			if (!tab.isAssistance() && !tab.isSkillsTab() && !tab.isSpecificSkillsTab() && !tab.isStandardsTab()) {
				items.add(TabListItem.convertTab(tab));
				sharedTabs.add(tab);
			}
		}
		// Each item is selected first, and its columns are then selected against the whole item
		// list, which is the selection parseGroupForShare serialises.
		for (TabListItem item : items) {
			item.setSelected(true);
			item.selectAllColumnConfigListItems(session, items);
		}
		structure = ShareStructureHelper.parseGroupForShare(session, items);
	}

	/**
	 * Returns the first tab of the group with this exact title, or null. The tab list is reset
	 * first because the list cached before an import does not hold the tabs that import added.
	 */
	private Tab tabTitled(Group group, String title) {
		group.resetTabList();
		for (Tab tab : group.getTabList()) {
			if (title.equals(tab.getTitle())) {
				return tab;
			}
		}
		return null;
	}

	@Test
	public void anImportedStructureRebuildsTabsColumnsAndReferences() {
		Group target = GroupStudentSupport.newGroup("7B");
		StudentGroup pupil = GroupStudentSupport.addStudent(target, "Ada", "Lovelace");

		// Search mode with no current tab, imported into a group that already has a student, so
		// the test can check that the new columns get values for that student.
		Map<String, ColumnConfig> imported = ShareStructureHelper.importStructureToGroup(app, structure, target, Constants.TAB_MODE_SEARCH, null);

		int sharedColumns = 0;
		for (Tab sharedTab : sharedTabs) {
			Tab copy = tabTitled(target, sharedTab.getTitle());
			assertNotNull(sharedTab.getTitle(), copy);
			List<ColumnConfig> originals = sharedTab.getAllColumnConfigList();
			List<ColumnConfig> copies = copy.getAllColumnConfigList();
			// Each recreated tab must hold as many columns as the original tab, which rules out
			// dropped or extra columns.
			assertEquals(originals.size(), copies.size());
			for (ColumnConfig original : originals) {
				ColumnConfig columnCopy = imported.get(original.getGuid());
				assertNotNull(original.getTitle(), columnCopy);
				// The copy must carry a fresh GUID. If the import reused the original GUID, the
				// two groups would share column identities.
				assertFalse("a new column, not the shared one", original.getGuid().equals(columnCopy.getGuid()));
				assertEquals(original.getTitle(), columnCopy.getTitle());
				assertEquals(copy.getId(), columnCopy.getTab().getId());
				if (original.getMarkType() != null) {
					assertEquals(original.getMarkType().getName(), columnCopy.getMarkType().getName());
				}
				// The parent link must point at the copy of the original parent, found through the
				// map by the parent's GUID, not at the original parent.
				if (original.getParentColumnConfig() != null) {
					assertEquals(imported.get(original.getParentColumnConfig().getGuid()).getId(), columnCopy.getParentColumnConfig().getId());
				}
				// No formula in a copy may name the GUID of any original column in the same tab,
				// which shows its references were rewritten to the new columns.
				if (columnCopy.getFormula() != null) {
					for (ColumnConfig any : originals) {
						assertFalse("formulas point at the new columns: " + columnCopy.getFormula(),
								columnCopy.getFormula().contains(any.getGuid()));
					}
				}
				assertNotNull("the group's students get values in the new column",
						columnCopy.getColumnValueByStudentGroup(pupil));
				sharedColumns++;
			}
		}
		// Every column in the map was matched to an original column above, so equal counts mean
		// the import returned no columns beyond the exported ones.
		assertEquals(sharedColumns, imported.size());
		assertTrue(sharedColumns > 0);
	}

	/**
	 * Search mode reuses tabs that have the same title, so a second search import adds columns but
	 * no tabs. Duplicate mode always adds new tabs.
	 */
	@Test
	public void searchModeReusesTabsOfTheSameTitleAndDuplicateModeAddsNewOnes() {
		Group target = GroupStudentSupport.newGroup("7B");
		ShareStructureHelper.importStructureToGroup(app, structure, target, Constants.TAB_MODE_SEARCH, null);
		target.resetTabList();
		int tabsAfterFirst = target.getTabList().size();
		// This handle is taken after the first import and reloaded later with
		// resetColumnConfigList, so it counts the columns the second import adds to the same tab.
		Tab first = tabTitled(target, sharedTabs.get(0).getTitle());
		int columnsAfterFirst = first.getAllColumnConfigList().size();

		ShareStructureHelper.importStructureToGroup(app, structure, target, Constants.TAB_MODE_SEARCH, null);
		target.resetTabList();
		assertEquals(tabsAfterFirst, target.getTabList().size());
		first.resetColumnConfigList();
		// A second search import appends a second copy of every column to the reused tab, which
		// doubles its column count.
		assertEquals(2 * columnsAfterFirst, first.getAllColumnConfigList().size());

		ShareStructureHelper.importStructureToGroup(app, structure, target, Constants.TAB_MODE_DUPLICATE, null);
		target.resetTabList();
		// Duplicate mode adds one new tab for each exported tab, even though tabs with the same
		// titles already exist.
		assertEquals(tabsAfterFirst + sharedTabs.size(), target.getTabList().size());
	}

	@Test
	public void singleModePutsEveryColumnIntoTheCurrentTab() {
		Group target = GroupStudentSupport.newGroup("7B");
		// The current tab is stored before the import and given the next free position,
		// TABS_DEFAULT_NUMBER, because single mode places every column in it.
		Tab current = new Tab();
		current.setGroup(target);
		current.setTitle("Everything");
		current.setPosition(Constants.TABS_DEFAULT_NUMBER);
		current.setIsAssistance(false);
		session.getTabDao().insert(current);
		target.resetTabList();
		int tabsBefore = target.getTabList().size();

		Map<String, ColumnConfig> imported = ShareStructureHelper.importStructureToGroup(app, structure, target, Constants.TAB_MODE_SINGLE, current);

		current.resetColumnConfigList();
		// All imported columns from every exported tab end up in this one tab.
		assertEquals(imported.size(), current.getAllColumnConfigList().size());
		target.resetTabList();
		assertEquals("no other tab is added", tabsBefore, target.getTabList().size());
	}
}
