/*
 * Calls ColumnConfigHelper's two paste entry points with a sample group opened in a MainActivity
 * started offline on the PLAN_PLUS plan. Each pasted column comes back through a callback into
 * pasted, which stays null when the helper refuses. setUp empties both paste sources, the app's
 * copied column and its clipboard, so one test's copy cannot leak into another. The three tests
 * cover a column pasted with its values after a confirming dialog, a paste as link that only the
 * copied column's own group accepts, and a JSON object of averages on the clipboard that becomes a
 * new column only for the group it names.
 */
package com.melsavik.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.StudentGroup;
import com.melsavik.synchronization.SyncDataTest;
import com.melsavik.testing.GroupStudentSupport;
import com.melsavik.testing.TestSupport;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ColumnConfigHelper.managePaste(AsLink)ColumnConfig, as the grid's paste menu calls it —
 * a copied column pasted in its group (values on request), pasted as a link only within its group,
 * and a column of numbers from the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperColumnPasteTest {

	private MainActivity main;
	private DaoSession dao;
	private Group group;
	private GroupDetailsFragment details;
	/**
	 * Receives the last column the helper hands to pasted::set; it stays null if the helper never
	 * calls back.
	 */
	private final AtomicReference<ColumnConfig> pasted = new AtomicReference<>();

	@Before
	public void setUp() throws Exception {
		main = SyncDataTest.mainStartedOffline(TestSupport.PLAN_PLUS);
		dao = TestSupport.app().getDaoSession();
		group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		// The fragment that openGroup returns is the grid host the paste call needs.
		details = GroupStudentSupport.openGroup(main, group);
		TestSupport.app().setCopyColumnConfig(null);
		TestSupport.app().getClipboardManager().clearItem();
	}

	/**
	 * Returns the first column of the group, in loadAll order, that is a non-calculated mark
	 * column whose mark type's type is below 7 and has at least one non-empty text value, so a
	 * paste with values has something to compare. If there is none, it throws AssertionError,
	 * which fails the test.
	 */
	private ColumnConfig markedColumn() {
		for (ColumnConfig column : dao.getColumnConfigDao().loadAll()) {
			if (column.getTab() != null && group.getId().equals(column.getTab().getGroupId()) && column.isMarkTypeColumn()
					&& !column.isCalculated() && column.getMarkType() != null && column.getMarkType().getType() < 7) {
				for (ColumnValue value : column.getColumnValueList()) {
					if (value.getTextValue() != null && !value.getTextValue().isEmpty()) {
						return column;
					}
				}
			}
		}
		throw new AssertionError("no marked column in the sample group");
	}

	private static String valueOf(ColumnConfig column, StudentGroup student) {
		// Throws NullPointerException if the column has no value for that student.
		return column.getColumnValueByStudentGroup(student).getTextValue();
	}

	@Test
	public void copiedColumnIsPastedWithItsValuesWhenAsked() {
		ColumnConfig copied = markedColumn();
		TestSupport.app().setCopyColumnConfig(copied);

		// Before pasting, the helper asks whether to copy the values too; after the dialog shows,
		// its positive button is pressed to answer yes.
		ColumnConfigHelper.managePasteColumnConfig(main, details, group, copied, pasted::set);
		TestSupport.idle(300);
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.copyPasteColumn_question_copyValues)));
		TestSupport.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(500);

		ColumnConfig column = pasted.get();
		assertNotNull(column);
		// The pasted column lands in the same tab as the one it was copied from.
		assertEquals(copied.getTabId(), column.getTabId());
		// Every student's pasted value equals the copied one, so the values came across, not just
		// the column.
		for (StudentGroup student : group.getStudentGroupList()) {
			assertEquals(valueOf(copied, student), valueOf(column, student));
		}
	}

	@Test
	public void pasteAsLinkWorksOnlyInTheCopiedColumnsGroup() {
		ColumnConfig copied = markedColumn();
		Group other = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		TestSupport.app().setCopyColumnConfig(copied);

		// In another group the paste as link is refused: nothing comes back and the copied column
		// is still there to paste.
		ColumnConfigHelper.managePasteAsLinkColumnConfig(main, other, copied, pasted::set);
		assertNull(pasted.get());
		assertTrue(TestSupport.app().canPasteColumnConfig());

		// In its own group the link is made, and the copied column is then used up.
		ColumnConfigHelper.managePasteAsLinkColumnConfig(main, group, copied, pasted::set);
		assertNotNull(pasted.get());
		assertFalse(TestSupport.app().canPasteColumnConfig());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void numbersFromTheClipboardBecomeAColumnOfTheirGroupOnly() {
		// A marked column of the group, passed to the helper as after.
		ColumnConfig after = markedColumn();
		List<Double> rows = new ArrayList<>();
		// One entry per student: the first is null, the rest 7.125.
		for (int i = 0; i < group.getStudentGroupList().size(); i++) {
			rows.add(i == 0 ? null : 7.125);
		}
		JSONObject numbers = new JSONObject();
		numbers.put("type", "SkillAverage");
		// The group id is offset by 1000 so the numbers name a different group than the one pasted
		// into.
		numbers.put("group_id", group.getId() + 1000);
		numbers.put("data", rows);
		ClipboardManager clipboard = TestSupport.app().getClipboardManager();
		clipboard.copyItem(numbers);

		// Another group's numbers are refused and stay on the clipboard.
		ColumnConfigHelper.managePasteColumnConfig(main, details, group, after, pasted::set);
		TestSupport.idle(300);
		// The refusal is shown as a dialog, no column is made, and the numbers stay on the
		// clipboard.
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.not_paste_standardSkillColumns)));
		assertNull(pasted.get());
		assertTrue(clipboard.hasClipboard(null));

		// The same object is changed in place, so the test relies on the clipboard still holding
		// this instance.
		numbers.put("group_id", group.getId());
		// This time no dialog is waited on, because the column is expected to come back straight
		// away.
		ColumnConfigHelper.managePasteColumnConfig(main, details, group, after, pasted::set);
		ColumnConfig column = pasted.get();
		// A non-null id shows the new column was saved.
		assertNotNull(column.getId());
		assertEquals(main.getString(R.string.rubric_result_average), column.getTitle());
		// The null entry is stored as "0", and 7.125 is shown as "7.13", rounded to two decimals.
		assertEquals("0", valueOf(column, group.getStudentGroupList().get(0)));
		assertEquals("7.13", valueOf(column, group.getStudentGroupList().get(1)));
		// A successful paste takes the numbers off the clipboard.
		assertFalse(clipboard.hasClipboard(null));
	}
}
