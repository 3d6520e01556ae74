/*
 * Robolectric tests of how a student's full name is built and of the cap on a group's size. One
 * test drives the UI from the settings list to the name format picker and checks the stored
 * setting. Another calls Student.getFullName directly, before and after writing the setting
 * through the DAO. The third fills a group to near its cap and checks the codes that
 * Group.canAddStudents returns.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.adapter.SettingsListAdapter;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.model.Group;
import com.melsavik.model.Settings;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static com.melsavik.testing.GroupStudentSupport.addStudent;
import static com.melsavik.testing.GroupStudentSupport.dao;
import static com.melsavik.testing.GroupStudentSupport.dialog;
import static com.melsavik.testing.GroupStudentSupport.newGroup;
import static com.melsavik.testing.GroupStudentSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * How student names are written (Settings ▸ Students) and the 150-students cap of a group.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentNameAndCapTest {

	@Test
	public void studentNameFormatIsChosenInSettings() throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		MainActivity main = TestSupport.start(MainActivity.class);
		main.displayView(22);
		TestSupport.idle(500);
		RecyclerView rows = shown(main).getView().findViewById(R.id.rv_settings_list);
		// RecyclerView only creates child rows during layout, so a measure and layout at 480 wide
		// and up to 8000 tall binds the rows before they are searched.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
		rows.layout(0, 0, 480, 8000);
		View studentsRow = null;
		// Rows are matched by the adapter position their holder reports, not by child index, and
		// position 5 is the row the test opens. If that row was never laid out, the variable stays
		// null and the assertion below fails.
		for (int i = 0; i < rows.getChildCount(); i++) {
			Object tag = rows.getChildAt(i).getTag();
			if (tag instanceof SettingsListAdapter.ViewHolder && ((SettingsListAdapter.ViewHolder) tag).getPosition() == 5) {
				studentsRow = rows.getChildAt(i);
			}
		}
		assertNotNull(studentsRow);
		studentsRow.performClick();
		TestSupport.idle(500);
		StudentFullNameFormatPickerDlgFragment picker = dialog(main, "StudentFullNameFormatPickerDlgFragment");
		assertNotNull(picker);

		ListView formats = picker.getView().findViewById(R.id.lv_student_fullname_format);
		// The adapter builds the view for position 1 so that the click carries a real row.
		// Choosing it must store the NS key, after which a name reads first name then last name.
		View firstNameFirst = formats.getAdapter().getView(1, null, formats);
		formats.performItemClick(firstNameFirst, 1, 1);
		TestSupport.idle(300);

		assertEquals(Settings.SETTINGS_STUDENT_FULLNAME_FORMAT_NS_KEY, Settings.getStudentFullNameFormatSetting(dao()).getValue());
		assertEquals("Ada Lovelace", Student.getFullName(dao(), "Ada", "Lovelace"));
	}

	@Test
	public void studentFullNameFollowsTheFormatAndSkipsMissingParts() {
		// With the format the test starts with, the name reads last name, a comma, then first
		// name, and the spaces around " Ada " are gone. A null or blank part is left out together
		// with its separator.
		assertEquals("Lovelace, Ada", Student.getFullName(dao(), " Ada ", "Lovelace"));
		assertEquals("Lovelace", Student.getFullName(dao(), null, "Lovelace"));
		assertEquals("Ada", Student.getFullName(dao(), "Ada", "  "));
		Settings format = Settings.getStudentFullNameFormatSetting(dao());
		// Writing the setting through the settings DAO is enough for the next getFullName call to
		// switch to first name then last name.
		format.setValue(Settings.SETTINGS_STUDENT_FULLNAME_FORMAT_NS_KEY);
		dao().getSettingsDao().update(format);
		assertEquals("Ada Lovelace", Student.getFullName(dao(), "Ada", "Lovelace"));
	}

	@Test
	public void studentGroupCapOf150CountsOnlyNewMembers() {
		Group group = newGroup("Big");
		// 147 members plus three new students makes exactly 150, which returns 0. After one more
		// member is added, the same three would make 151 and the call returns -1.
		for (int i = 0; i < 147; i++) {
			addStudent(group, "S", "No" + i);
		}
		Student three = new Student();
		ArrayList<Student> newThree = new ArrayList<>(Arrays.asList(new Student(), new Student(), three));
		assertEquals(Integer.valueOf(0), group.canAddStudents(newThree, 0));
		addStudent(group, "S", "No147");
		assertEquals(Integer.valueOf(-1), group.canAddStudents(newThree, 0));
		// With 148 members, a null list and 0 still returns 0, as the message says one more fits.
		assertEquals("one more fits", Integer.valueOf(0), group.canAddStudents(null, 0));

		// Students of another group: those already here do not count again.
		Group other = newGroup("Other");
		StudentGroup shared = addStudent(other, "S", "No0");
		ArrayList<Student> fromOther = new ArrayList<>();
		// The list holds the first two members of this group plus one student of the other group.
		// Only that last student is new, so 148 + 1 = 149 stays within 150 and the call returns 0.
		for (StudentGroup member : group.getStudentGroupList().subList(0, 2)) {
			fromOther.add(member.getStudent());
		}
		fromOther.add(shared.getStudent());
		assertEquals(Integer.valueOf(0), group.canAddStudents(fromOther, 1, other));

		// A school class list cannot be merged into another group.
		shared.setStudentGroupBaseId(7L);
		shared.update();
		other.resetStudentGroupList();
		assertEquals(Integer.valueOf(-2), newGroup("Empty").canAddStudents(fromOther, 1, other));
	}
}
