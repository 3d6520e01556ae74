/*
 * Drives the rubric list screen under Robolectric with a signed-in user on a chosen plan, then
 * checks what the dialogs show and what the database holds. Each test must call openList first. It
 * sets the plan, stores the sample rubric, shows the list and fills the main, list and sample
 * fields that the helpers read. Helpers find dialogs by fragment tag and grid cells by the model
 * object set as a view's tag. They re-read rubrics through a cleared session, so assertions see
 * stored values. markOf opens a rubric linked to a gradebook column, taps cells and returns the
 * total it shows.
 */
package com.melsavik.additio;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.dialog.RubricDlgFragment;
import com.melsavik.dialog.RubricGridDlgFragment;
import com.melsavik.dialog.RubricGridValueFromDefaultDlgFragment;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigDao;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricColumn;
import com.melsavik.model.RubricDao;
import com.melsavik.model.RubricRow;
import com.melsavik.model.RubricRowSkill;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillGroup;
import com.melsavik.model.RubricValue;
import com.melsavik.domain.Constants;
import com.melsavik.testing.GroupStudentSupport;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drawer ▸ Rubrics: creating a rubric and editing its grid, the Starter limit of four rubrics, and
 * the mark a rubric gives for each result type and row weight.
 */
@RunWith(RobolectricTestRunner.class)
public class RubricListTest {

	/**
	 * Activity started by openList; tests use its fragment manager, strings and recreate.
	 */
	private MainActivity main;
	/**
	 * Fragment found in R.id.frame_container after displayView(7); it stays null until openList
	 * runs.
	 */
	private RubricsListFragment list;
	/**
	 * Sample rubric stored by openList; tests look up its current state by name through stored.
	 */
	private Rubric sample;

	/**
	 * The install source and the login with the given plan are set before the activity starts. The
	 * sample rubric is stored before the list loads, so it shows as a row. The method then polls,
	 * with a limit of 10000, until the list has at least one row.
	 */
	private void openList(int plan) throws InterruptedException {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(plan);
		sample = Rubric.createSampleRubric(TestSupport.app());
		main = TestSupport.start(MainActivity.class);
		main.displayView(7);
		TestSupport.idle(500);
		list = (RubricsListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		TestSupport.waitFor(() -> rows() > 0, 10000);
	}

	/**
	 * The app's own DaoSession, so rows inserted here are the ones the screens under test read.
	 */
	private static DaoSession db() {
		return TestSupport.app().getDaoSession();
	}

	/**
	 * Gives 0 while the list has no adapter yet, so waitFor can poll it before the list has
	 * loaded.
	 */
	private int rows() {
		RecyclerView.Adapter<?> adapter = ((RecyclerView) list.getView().findViewById(R.id.rv_folder_list_items)).getAdapter();
		return adapter == null ? 0 : adapter.getItemCount();
	}

	/**
	 * The floating button opens a popup, and the add item is fired through the listener held by
	 * the popup's Robolectric shadow rather than by a view tap. What follows is either the add
	 * dialog or, on a capped plan, a limitation dialog.
	 */
	private void addFromFab() {
		list.getView().findViewById(R.id.floating_add_button).findViewById(R.id.rl_fab).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_element));
		TestSupport.idle(500);
	}

	/**
	 * Null once the dialog is dismissed or if it was never shown, so tests poll this to see a
	 * dialog open or close.
	 */
	private DialogFragment shown(String tag) {
		return (DialogFragment) list.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Idles 1100 before the click and 500 after, so taps made through it are spaced by more than a
	 * second.
	 */
	private static void click(View view) {
		TestSupport.idle(1100);
		view.performClick();
		TestSupport.idle(500);
	}

	/** The grid's views carrying entities of the given type as tag. */
	private static <T> List<View> tagged(View root, Class<T> type) {
		List<View> found = new ArrayList<>();
		collect(root, type, found);
		return found;
	}

	/**
	 * Depth-first walk that adds every view whose tag is an instance of the type, the root
	 * included. Children are visited in index order, so get(0) on the result is the first such
	 * view in layout order.
	 */
	private static void collect(View view, Class<?> type, List<View> into) {
		if (type.isInstance(view.getTag())) {
			into.add(view);
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), type, into);
			}
		}
	}

	/**
	 * Row and column are positions counted from 0: in the sample, column 3 is the fourth column,
	 * worth 1. If no cell matches, the test fails with an AssertionError naming the pair.
	 */
	private static View value(View grid, int row, int column) {
		for (View view : tagged(grid, RubricValue.class)) {
			RubricValue value = (RubricValue) view.getTag();
			if (value.getRubricRow().getPosition() == row && value.getRubricColumn().getPosition() == column) {
				return view;
			}
		}
		throw new AssertionError("no value " + row + "," + column);
	}

	/** Stores a key-skill framework "Key competences" holding one skill, LIT. */
	private static Skill keySkill() {
		SkillGroup framework = new SkillGroup();
		framework.setName("Key competences");
		framework.setType(Constants.TYPE_KEY_SKILL);
		framework.setRole(0);
		framework.setPosition(0);
		// The framework is inserted first, so it has an id before the skill is linked to it
		// through setSkillGroup.
		db().getSkillGroupDao().insert(framework);
		Skill skill = new Skill();
		skill.setAcronym("LIT");
		skill.setColor("3366cc");
		skill.setPosition(0);
		skill.setSkillGroup(framework);
		db().getSkillDao().insert(skill);
		return skill;
	}

	/**
	 * Clearing the session drops its cached entities, so the rubric and the lists reached from it
	 * are read fresh from the database. unique() gives null when no rubric has that name.
	 */
	private Rubric stored(String name) {
		db().clear();
		return db().getRubricDao().queryBuilder().where(RubricDao.Properties.Name.eq(name)).unique();
	}

	/**
	 * Saving the add dialog stores the rubric and opens its grid. The stored rubric must have the
	 * default column and row counts, a first row weight of 10.0 and one value for each column-row
	 * pair.
	 */
	@Test
	public void rubricCreatedFromTheListOpensItsGridWithEqualRowWeights() throws Exception {
		openList(TestSupport.PLAN_PLUS);
		addFromFab();
		DialogFragment dialog = shown("addRubricDlgFragment");
		((FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_name)).setText("Essay");
		click(dialog.getView().findViewById(R.id.txt_save));
		TestSupport.waitFor(() -> shown("rubricGridDlgFragment") != null, 10000);

		assertNotNull(shown("rubricGridDlgFragment"));
		Rubric essay = stored("Essay");
		assertEquals(Rubric.COLUMNS_COUNT_DEFAULT, essay.getRubricColumnList().size());
		List<RubricRow> rubricRows = essay.getRubricRowList();
		assertEquals(Rubric.ROWS_COUNT_DEFAULT, rubricRows.size());
		assertEquals(10.0, rubricRows.get(0).getNumericValue(), 1e-9);
		assertEquals(Rubric.COLUMNS_COUNT_DEFAULT * Rubric.ROWS_COUNT_DEFAULT, essay.getRubricValueList().size());
		// The list must grow from the sample's single row to two.
		TestSupport.waitFor(() -> rows() == 2, 10000);
		assertEquals(2, rows());
	}

	/**
	 * Header cells carry RubricColumn tags. Tapping the first one opens the value dialog, and its
	 * title and numeric value are then checked in the database.
	 */
	@Test
	public void rubricColumnEditedFromItsGridHeader() throws Exception {
		openList(TestSupport.PLAN_PLUS);
		RubricGridDlgFragment grid = RubricGridDlgFragment.newInstance(sample, true);
		grid.setTargetFragment(list, 1);
		grid.show(list.getFragmentManager(), "rubricGridDlgFragment");
		TestSupport.waitFor(() -> grid.getView() != null && !tagged(grid.getView(), RubricColumn.class).isEmpty(), 10000);

		click(tagged(grid.getView(), RubricColumn.class).get(0));
		RubricGridValueFromDefaultDlgFragment edit = (RubricGridValueFromDefaultDlgFragment) shown("rubricGridValueDlgFragment");
		((FloatLabeledEditText) edit.getView().findViewById(R.id.edit_title)).setText("Excellent");
		((FloatLabeledEditText) edit.getView().findViewById(R.id.edit_numeric_value)).setText("5");
		click(edit.getView().findViewById(R.id.txt_save));
		// the column is saved in the background, then the dialog closes
		TestSupport.waitFor(() -> shown("rubricGridValueDlgFragment") == null, 10000);

		// Read through stored, so the check sees the saved column and not the instance the dialog
		// edited.
		RubricColumn first = stored(sample.getName()).getRubricColumnList().get(0);
		assertEquals("Excellent", first.getTitle());
		assertEquals(5.0, first.getNumericValue(), 0.0);
	}

	/**
	 * Opens the first row's dialog, then the key-skills picker, and moves to the framework's page
	 * before the activity is rebuilt.
	 */
	@Test
	public void rubricRowSkillSelectAllAfterTheActivityIsRebuiltKeepsThePickerOpen() throws Exception {
		openList(TestSupport.PLAN_PLUS);
		keySkill();
		RubricGridDlgFragment grid = RubricGridDlgFragment.newInstance(sample, true);
		grid.setTargetFragment(list, 1);
		grid.show(list.getFragmentManager(), "rubricGridDlgFragment");
		TestSupport.waitFor(() -> grid.getView() != null && !tagged(grid.getView(), RubricRow.class).isEmpty(), 10000);
		click(tagged(grid.getView(), RubricRow.class).get(0));
		DialogFragment row = shown("rubricGridValueDlgFragment");
		View keySkills = row.getView().findViewById(R.id.tv_rubric_row_key_skills);
		// The key-skills field is tapped only after it becomes enabled.
		TestSupport.waitFor(keySkills::isEnabled, 10000);
		click(keySkills);
		DialogFragment picker = shown("StandardSkillColumnConfigDlgFragment");
		TestSupport.waitFor(() -> TestSupport.viewTexts(picker.getView()).contains("Key competences"), 10000);
		// The framework name sits on a view with no click listener, so the loop climbs parents to
		// the nearest view that handles clicks.
		View frameworkRow = GroupStudentSupport.findText(picker.getView(), "Key competences");
		while (!frameworkRow.hasOnClickListeners()) {
			frameworkRow = (View) frameworkRow.getParent();
		}
		click(frameworkRow);
		// Choosing a framework moves the picker's pager to page 1.
		assertEquals(1, ((ViewPager) picker.getView().findViewById(R.id.pager)).getCurrentItem());

		// a language or dark theme switch rebuilds the activity while the skills page shows
		main.recreate();
		TestSupport.idle(1000);
		// After recreate the picker is a new Dialog. The loop keeps the last dialog that is
		// showing and has the select-all view, so the old instance is skipped once it stops
		// showing.
		Dialog rebuilt = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.ll_select_all) != null) {
				rebuilt = dialog;
			}
		}
		assertNotNull(rebuilt);
		click(rebuilt.findViewById(R.id.ll_select_all));
		// Select all on the rebuilt picker must leave it open.
		assertTrue(rebuilt.isShowing());
	}

	/**
	 * Four extra rubrics are stored before openList adds the sample, which makes five rows. The
	 * Starter plan must then refuse a new rubric with the limitation text.
	 */
	@Test
	public void rubricStarterCreatesAndEditsOnlyItsFirstFour() throws Exception {
		TestSupport.installedFromStore();
		for (int i = 1; i <= 4; i++) {
			// Each extra gets defaults, name, position and role before insert, and createStructure
			// is called only after insert has given it an id.
			Rubric rubric = new Rubric();
			rubric.setDefaults();
			rubric.setName("Extra " + i);
			rubric.setPosition(i);
			rubric.setRole(0);
			db().getRubricDao().insert(rubric);
			rubric.createStructure(db());
		}
		openList(TestSupport.PLAN_STARTER);
		TestSupport.waitFor(() -> rows() == 5, 10000);
		assertEquals(5, rows());
		String limitation = main.getString(R.string.catalyst_limitation);

		addFromFab();
		assertNull(shown("addRubricDlgFragment"));
		assertTrue(TestSupport.latestDialogText().contains(limitation));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

		RecyclerView rubrics = list.getView().findViewById(R.id.rv_folder_list_items);
		// Adapter position 4 is the fifth row. Its grid still opens, but tapping a value gives the
		// limitation text instead of the value dialog.
		click(rubrics.findViewHolderForAdapterPosition(4).itemView);
		RubricGridDlgFragment grid = (RubricGridDlgFragment) shown("rubricGridDlgFragment");
		TestSupport.waitFor(() -> grid.getView() != null && !tagged(grid.getView(), RubricValue.class).isEmpty(), 10000);
		click(tagged(grid.getView(), RubricValue.class).get(0));
		assertNull(shown("rubricGridValueDlgFragment"));
		assertTrue(TestSupport.latestDialogText().contains(limitation));
	}

	/**
	 * The sample is the only row at the start. Its first three letters in upper case must still
	 * match, so the filter ignores case, and a text no rubric contains must empty the list.
	 */
	@Test
	public void rubricSearchFindsARubricOutsideFoldersForAPlusUser() throws Exception {
		openList(TestSupport.PLAN_PLUS);
		assertEquals(1, rows());

		android.widget.EditText search = list.getView().findViewById(R.id.edt_search);
		search.setText(sample.getName().substring(0, 3).toUpperCase());
		TestSupport.idle(300);
		assertEquals(1, rows());
		search.setText("no such rubric");
		TestSupport.idle(300);
		assertEquals(0, rows());
	}

	/** Opens the rubric of a gradebook column, taps the values at {row, column} and reads the total. */
	private String markOf(int resultType, int[]... taps) throws InterruptedException {
		// The result type is saved on the rubric before the grid opens. The asserts below show 0
		// as a sum over the maximum, 1 as a percent and 2 as a mark out of the rubric's maximum.
		Rubric rubric = stored(sample.getName());
		rubric.setResultType(resultType);
		rubric.update();
		// Takes the first gradebook column that uses this rubric. Group.createSampleGroup must
		// have run first, or get(0) fails on an empty list.
		ColumnConfig column = db().getColumnConfigDao().queryBuilder()
				.where(ColumnConfigDao.Properties.RubricId.eq(rubric.getId())).list().get(0);
		RubricGridDlgFragment grid = RubricGridDlgFragment.newInstance(column);
		grid.setTargetFragment(list, 1);
		grid.show(list.getFragmentManager(), "rubricGridColumn" + resultType);
		TestSupport.waitFor(() -> grid.getView() != null && !tagged(grid.getView(), RubricValue.class).isEmpty(), 10000);
		for (int[] tap : taps) {
			TestSupport.idle(600);
			value(grid.getView(), tap[0], tap[1]).performClick();
		}
		TestSupport.idle(300);
		String mark = ((TextView) grid.getView().findViewById(R.id.txt_total_mark)).getText().toString();
		grid.dismiss();
		TestSupport.idle(300);
		// Keeps only the text after the first colon and the space that follows it, so a label
		// followed by ": 5 / 20" gives "5 / 20".
		return mark.substring(mark.indexOf(':') + 2);
	}

	/**
	 * In the five-tap run, row 0 goes to 4, then 3, then 4, while row 1's 1 is tapped on and then
	 * off, which leaves 4 of 20.
	 */
	@Test
	public void rubricMarkFollowsResultTypeAndRowWeights() throws Exception {
		openList(TestSupport.PLAN_PLUS);
		// markOf looks up a column config that uses this rubric, so the sample group is created
		// with the sample first.
		Group.createSampleGroup(TestSupport.app(), sample);
		// Sample rubric: 4 columns worth 4, 3, 2, 1; 5 rows of equal weight; mean scaled to 10.
		int[][] bestAndWorst = {{0, 0}, {1, 3}};
		// Row 0's best value is worth 4 and row 1's worst is worth 1, so the sum is 5 of a maximum
		// of 5 rows × 4 = 20. That is 25 % as a percent and 2.5 when scaled to 10.
		assertEquals("5 / 20", markOf(0, bestAndWorst));
		assertEquals("25 %", markOf(1, bestAndWorst));
		assertEquals("2.5 / 10", markOf(2, bestAndWorst));
		// tapping a row's marked value again removes the mark; another value of the row replaces it
		assertEquals("4 / 20", markOf(0, new int[]{0, 0}, new int[]{1, 3}, new int[]{1, 3}, new int[]{0, 1}, new int[]{0, 0}));

		// unequal row weights: 60 % and 40 %
		List<RubricRow> weighted = stored(sample.getName()).getRubricRowList();
		// Row 0 gets weight 60, row 1 gets 40 and the rest get 0. Each row's text value is kept
		// equal to its number.
		for (int i = 0; i < weighted.size(); i++) {
			RubricRow row = weighted.get(i);
			row.setNumericValue(i == 0 ? 60.0 : i == 1 ? 40.0 : 0.0);
			row.setTextValue(String.valueOf(row.getNumericValue()));
			row.update();
		}
		// Row 0's best, 4 of 4, earns its full 60, and row 1's worst, 1 of 4, earns a quarter of
		// 40, which is 10. That gives 70 %, shown as 7 / 10.
		assertEquals("7 / 10", markOf(2, bestAndWorst));
		// With no taps no row scores, so the mark is 0.
		assertEquals("0 / 10", markOf(2));
	}

	/**
	 * With two rows removed and the count set to 3, each remaining row's best value, worth 4, must
	 * give the full mark of 10 / 10.
	 */
	@Test
	public void rubricOfThreeEqualRowsGivesTheFullMarkForTheBestValues() throws Exception {
		openList(TestSupport.PLAN_PLUS);
		Group.createSampleGroup(TestSupport.app(), sample);
		Rubric rubric = stored(sample.getName());
		// Index 4 is deleted before index 3, so index 3 still points at the fourth row whether or
		// not the list drops the deleted entry.
		rubric.getRubricRowList().get(4).delete();
		rubric.getRubricRowList().get(3).delete();
		rubric.setRowsCount(3);
		rubric.update();
		assertEquals("10 / 10", markOf(2, new int[]{0, 0}, new int[]{1, 0}, new int[]{2, 0}));
	}

	/** Opens the edit dialog of the sample rubric, as its grid's edit button does. */
	private DialogFragment editSample() throws InterruptedException {
		// The dialog gets a freshly read copy of the sample, tagged and targeted like the list's
		// own edit dialog.
		DialogFragment edit = RubricDlgFragment.newInstance(stored(sample.getName()), true);
		edit.setTargetFragment(list, 125);
		edit.show(list.getFragmentManager(), "addRubricDlgFragment");
		TestSupport.waitFor(() -> edit.getView() != null, 10000);
		TestSupport.idle(500);
		return edit;
	}

	/**
	 * With the max-value checkbox cleared and "7,5" typed, saving must end in the unknown-error
	 * alert, and the stored maximum must stay 10.0.
	 */
	@Test
	public void rubricMaxMarkTypedWithADecimalCommaShowsAnErrorInsteadOfCrashing() throws Exception {
		openList(TestSupport.PLAN_PLUS);
		// the sample rubric is a mean scaled to 10
		DialogFragment edit = editSample();
		((android.widget.CheckBox) edit.getView().findViewById(R.id.chck_use_max_value)).setChecked(false);
		((FloatLabeledEditText) edit.getView().findViewById(R.id.edit_max_value)).setText("7,5");
		click(edit.getView().findViewById(R.id.txt_save));
		TestSupport.waitFor(() -> TestSupport.noProgressShowing() && TestSupport.latestAlert() != null, 10000);

		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.unknown_error)));
		assertEquals(10.0, stored(sample.getName()).getMaxValue(), 0.0);
	}

	/**
	 * A link of weight "3" joins the sample's first row to LIT before the rubric is duplicated and
	 * the alert is confirmed.
	 */
	@Test
	public void rubricDuplicateKeepsTheSkillWeightsOfItsRows() throws Exception {
		openList(TestSupport.PLAN_PLUS);
		Skill skill = keySkill();
		RubricRowSkill link = new RubricRowSkill();
		link.setRubricRowId(stored(sample.getName()).getRubricRowList().get(0).getId());
		link.setSkillId(skill.getId());
		link.setWeight("3");
		link.setDeleted(0);
		db().getRubricRowSkillDao().insert(link);

		DialogFragment edit = editSample();
		click(edit.getView().findViewById(R.id.txt_duplicate));
		TestSupport.clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		String copyName = sample.getName() + " " + main.getString(R.string.rubric_duplicate_sufix);
		// Duplication counts as done once no progress shows and the edit dialog has closed.
		TestSupport.waitFor(() -> TestSupport.noProgressShowing() && edit.getDialog() == null, 10000);

		// The copy is named after the sample plus the duplicate suffix. Its first row must hold
		// one link, with the same skill and weight.
		Rubric copy = stored(copyName);
		assertNotNull(copy);
		List<RubricRowSkill> links = copy.getRubricRowList().get(0).getRubricRowSkillList();
		assertEquals(1, links.size());
		assertEquals(skill.getId(), links.get(0).getSkillId());
		assertEquals("3", links.get(0).getWeight());
	}
}
