/*
 * Sets up key-skill and standards data as the sync would store it and checks how the grid uses it.
 * The checks cover which tabs each plan gets, linking skills to the group from the chooser dialog
 * and computing a skill's mark from its weighted columns. The keySkills helper runs as the arrange
 * step before the screen opens. It inserts a framework with two skills and switches on the group's
 * skills and standards. The link and mark helpers write column-to-skill weights and cell values
 * straight to the database, so the weighted mean is checked without going through any editor.
 */
package com.melsavik.controllers;


import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.domain.Constants;
import com.melsavik.dialog.standardskill.StandardSkillBaseDlgFragment;
import com.melsavik.helper.DecimalDigitsInputFilter;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigSkill;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillGroup;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;
import com.melsavik.widgets.grid.GridColumnConfigSkillCellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.melsavik.controllers.ColumnConfigureTest.titled;
import static com.melsavik.controllers.FormulaEditorTest.student;
import static com.melsavik.controllers.GridScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Key skills and standards of a group: their tabs, linking skills to the group, and the
 * skill's mark as the weighted mean of the columns that assess it.
 */
@RunWith(RobolectricTestRunner.class)
public class GridStandardsSkillsTest {

	/** A key-skill framework with two skills, as sync stores it, and the group's skills switched on. */
	private static void keySkills(Group group) {
		// The framework gets the key-skill type, role 0 and position 0. Each skill below points at
		// it, so the chooser lists both skills under the framework's name.
		SkillGroup framework = new SkillGroup();
		framework.setName("Key competences");
		framework.setType(Constants.TYPE_KEY_SKILL);
		framework.setRole(0);
		framework.setPosition(0);
		GridScreen.db().getSkillGroupDao().insert(framework);
		// Positions increase from 0, so the two skills keep the order of the acronym array.
		int position = 0;
		for (String acronym : new String[]{"LIT", "MAT"}) {
			Skill skill = new Skill();
			skill.setAcronym(acronym);
			skill.setDescription(acronym + " competence");
			skill.setColor("3366cc");
			skill.setPosition(position++);
			skill.setSkillGroup(framework);
			GridScreen.db().getSkillDao().insert(skill);
		}
		group.setSkillsEnabled(true);
		group.setStandardsEnabled(true);
		group.update();
	}

	private static Tab tabOfType(GridScreen screen, int type) {
		screen.group.resetTabList();
		for (Tab tab : screen.group.getTabList()) {
			// The null check keeps a tab without a stored type from failing on the unboxing
			// comparison.
			if (tab.getType() != null && tab.getType() == type) {
				return tab;
			}
		}
		return null;
	}

	@Test
	public void skillsChosenForTheGroupGetTheirOwnColumns() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS, GridStandardsSkillsTest::keySkills);
		// Type 2 is the tab type this class treats as the skills tab; it must exist once skills
		// are enabled.
		Tab skillTab = tabOfType(screen, 2);
		assertNotNull(skillTab);
		screen.fragment.selectTabViewByTab(skillTab);
		GridScreen.settle();

		click(screen.byId(R.id.img_add_firstcolumn));
		DialogFragment chooser = screen.dialog("SubHeaderColumnDlgFragment");
		click(GridAddColumnTest.textView(chooser.getView(), "Key competences"));
		// The parent of the select-all row is the skills page; its empty-list message being hidden
		// shows that both skills were listed.
		View skillsPage = (View) chooser.getView().findViewById(R.id.ll_select_all).getParent();
		assertEquals(View.GONE, skillsPage.findViewById(R.id.txt_no_standard_skill_items).getVisibility());
		// Select all and save link every listed skill, so two group skills are expected.
		click(chooser.getView().findViewById(R.id.ll_select_all));
		click(chooser.getView().findViewById(R.id.txt_save));

		screen.group.resetGroupSkillList();
		List<GroupSkill> linked = screen.group.getGroupSkillList();
		assertEquals(2, linked.size());
		for (GroupSkill groupSkill : linked) {
			ColumnConfig column = groupSkill.getColumnConfig();
			// Each linked skill gets a column in the skills tab, titled with the skill's acronym
			// and holding 8 values.
			assertEquals(skillTab.getId().longValue(), column.getTabId());
			assertEquals(groupSkill.getSkill().getAcronym(), column.getTitle());
			column.resetColumnValueList();
			assertEquals(8, column.getColumnValueList().size());
		}
	}

	@Test
	public void selectAllOnTheSkillsPageOfARebuiltChooserKeepsItOpen() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS, GridStandardsSkillsTest::keySkills);
		screen.fragment.selectTabViewByTab(tabOfType(screen, 2));
		GridScreen.settle();
		click(screen.byId(R.id.img_add_firstcolumn));
		DialogFragment chooser = screen.dialog("SubHeaderColumnDlgFragment");
		click(GridAddColumnTest.textView(chooser.getView(), "Key competences"));

		// a language or dark theme switch rebuilds the activity while the skills page shows
		chooser.getActivity().recreate();
		GridScreen.settle();
		Dialog rebuilt = null;
		// Keeps the last dialog that is still showing and has the select-all row.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && shown.findViewById(R.id.ll_select_all) != null) {
				rebuilt = shown;
			}
		}
		assertNotNull(rebuilt);
		click(rebuilt.findViewById(R.id.ll_select_all));
		// After the rebuild, select all must leave the dialog open.
		assertTrue(rebuilt.isShowing());
	}

	@Test
	public void starterGetsKeySkillsButNoStandardsTab() {
		GridScreen starter = GridScreen.open(TestSupport.PLAN_STARTER, GridStandardsSkillsTest::keySkills);
		assertNotNull(tabOfType(starter, 2));
		// On Starter, only the type 2 tab exists; there is no type 3 tab.
		assertNull(tabOfType(starter, 3));
	}

	@Test
	public void plusGetsBothSkillAndStandardsTabsEachWithItsOwnSettings() {
		GridScreen plus = GridScreen.open(TestSupport.PLAN_PLUS, GridStandardsSkillsTest::keySkills);
		assertNotNull(tabOfType(plus, 2));
		assertNotNull(tabOfType(plus, 3));
		// The header of a standards tab edits its own configuration
		plus.fragment.selectTabViewByTab(tabOfType(plus, 3));
		GridScreen.settle();
		// The edit control of a standards tab opens the standard-skill tab dialog.
		click(plus.byId(R.id.layout_edit_tab));
		assertNotNull(plus.dialog("TabStandardSkillDlgFragment"));
	}

	@Test
	public void aSkillMarkIsTheWeightedMeanOfTheColumnsThatAssessIt() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS, GridStandardsSkillsTest::keySkills);
		Group group = screen.group;
		List<Skill> skills = GridScreen.db().getSkillDao().loadAll();
		// Links every stored skill to the group; the first group skill then gets weights 1 and 3
		// on the two projects.
		group.manageKeySkills(GridScreen.db(), skills);
		group.resetGroupSkillList();
		GroupSkill literacy = group.getGroupSkillList().get(0);
		Tab term = screen.tab(5);
		ColumnConfig project1 = titled(term, "Project 1");
		ColumnConfig project2 = titled(term, "Project 2");
		link(project1, literacy.getSkill(), "1");
		link(project2, literacy.getSkill(), "3");
		StudentGroup first = student(screen, 0);

		// With both project marks cleared, the plain call yields null, while the call with the
		// flag set to true yields 0.0.
		mark(project1, first, null);
		mark(project2, first, null);
		assertNull(literacy.getStudentGroupValue(GridScreen.db(), first));
		assertEquals(0.0, literacy.getStudentGroupValue(GridScreen.db(), first, true), 1e-9);

		mark(project1, first, 8.0);
		mark(project2, first, 4.0);
		// (8*1 + 4*3) / (1 + 3)
		assertEquals(5.0, literacy.getStudentGroupValue(GridScreen.db(), first), 1e-9);
	}

	@Test
	public void aPastedWeightKeepsAtMostTwoDecimals() {
		// The weight fields of the skills and standards lists filter their text this way.
		EditText weight = new EditText(TestSupport.app());
		// The filter allows at most two digits after the decimal point. Appending "345" to "1."
		// would give three digits, so the whole append is dropped, while "25" fits and is kept.
		weight.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
		weight.setText("1.");
		weight.getText().append("345");
		assertEquals("1.", weight.getText().toString());
		weight.getText().append("25");
		assertEquals("1.25", weight.getText().toString());
	}

	@Test
	public void aSkillWithAShortColourCodeStillDrawsTheGridHeader() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS, group -> {
			keySkills(group);
			// The first stored skill gets the three-digit colour "f00" and is linked to Project 1,
			// so that column's header must draw that skill.
			Skill skill = GridScreen.db().getSkillDao().loadAll().get(0);
			skill.setColor("f00");
			skill.update();
			// The arrange step runs before the screen opens, so the term tab is found by stored
			// position in the group's own tab list.
			for (Tab tab : group.getTabList()) {
				if (tab.getPosition() == 5) {
					link(titled(tab, "Project 1"), skill, "1");
				}
			}
		}).select(5);

		List<View> skillHeaders = new ArrayList<>();
		GridScreen.collect(screen.fragment.getView(), GridColumnConfigSkillCellView.class, skillHeaders);
		assertFalse(skillHeaders.isEmpty());
		// Draws every skill header onto a 400 by 100 bitmap; the test passes if none of them
		// throws.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
		for (View header : skillHeaders) {
			header.draw(canvas);
		}
	}

	@Test
	public void theEmptySkillsPromptOfAGroupWithKeySkillsOnLeadsToItsKeySkills() {
		GridScreen screen = GridScreen.open(TestSupport.PLAN_PLUS, GridStandardsSkillsTest::keySkills).select(5);
		List<View> skillHeaders = new ArrayList<>();
		GridScreen.collect(screen.fragment.getView(), GridColumnConfigSkillCellView.class, skillHeaders);
		// No group skill is linked yet, so clicking the first skill header brings up the
		// empty-skills prompt rather than a mark editor.
		click(skillHeaders.get(0));
		assertTrue(TestSupport.latestAlertText().contains(screen.main.getString(R.string.selectModal_skills_emptyMessage)));
		TestSupport.clickAlertButton(android.content.DialogInterface.BUTTON_POSITIVE);
		GridScreen.settle();

		StandardSkillBaseDlgFragment chooser = screen.dialog("SubHeaderColumnDlgFragment");
		assertNotNull(chooser);
		// Accepting the prompt must open the chooser with type 0 and switch the grid to the type 2
		// tab.
		assertEquals(0, chooser.getType());
		assertEquals(2, screen.grid().getTab().getType().intValue());
	}

	private static void link(ColumnConfig column, Skill skill, String weight) {
		// The weight is stored as text, the same form the weight fields hold.
		ColumnConfigSkill link = new ColumnConfigSkill();
		link.setColumnConfig(column);
		link.setSkill(skill);
		link.setWeight(weight);
		GridScreen.db().getColumnConfigSkillDao().insert(link);
	}

	private static void mark(ColumnConfig column, StudentGroup studentGroup, Double value) {
		// The text value mirrors the numeric one, and null clears both, leaving the cell empty.
		com.melsavik.model.ColumnValue columnValue = studentGroup.getColumnValueByColumnConfig(column);
		columnValue.setNumericValue(value);
		columnValue.setTextValue(value == null ? null : String.valueOf(value));
		columnValue.update();
	}
}
