/*
 * Exercises the gradebook's group-wide student tools under Robolectric: the sort dialog, and the
 * filter chips in the action bar's search view. It also covers the contact dialog, the per-student
 * e-mail actions, the random-student picker in the "Others" drop-down and the school incidents
 * page. Each test stores its groups, students and settings before MainActivity starts, so the
 * screens load them. It then drives views by id. Checks read stored positions, the grid's rows
 * looked up by student-id tag, the intents the shadow activity recorded or the latest dialog's
 * text.
 */
package com.melsavik.dialog;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomSearchView;
import com.melsavik.custom.WorkGroupChipEditText;
import com.melsavik.model.Group;
import com.melsavik.model.Settings;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.melsavik.testing.GroupStudentSupport.addStudent;
import static com.melsavik.testing.GroupStudentSupport.click;
import static com.melsavik.testing.GroupStudentSupport.dao;
import static com.melsavik.testing.GroupStudentSupport.dialog;
import static com.melsavik.testing.GroupStudentSupport.findByTag;
import static com.melsavik.testing.GroupStudentSupport.mainOnGroups;
import static com.melsavik.testing.GroupStudentSupport.newGroup;
import static com.melsavik.testing.GroupStudentSupport.openGroup;
import static com.melsavik.testing.GroupStudentSupport.pickMenu;
import static com.melsavik.testing.GroupStudentSupport.pickPopup;
import static com.melsavik.testing.GroupStudentSupport.sampleGroup;
import static com.melsavik.testing.GroupStudentSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gradebook tools on the students: sort, search, e-mail, random student and the school's
 * incidents page.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentGradebookToolsTest {

	/**
	 * The cached member list is reset first, so positions written by the sort dialog are reread.
	 * The list is then copied, so sorting never reorders the group's own list. A member whose
	 * position is null would make compareTo throw.
	 */
	private static List<StudentGroup> byPosition(Group group) {
		group.resetStudentGroupList();
		List<StudentGroup> members = new ArrayList<>(group.getStudentGroupList());
		Collections.sort(members, (a, b) -> a.getPosition().compareTo(b.getPosition()));
		return members;
	}

	/** Picks the entry of the gradebook's "Others" drop-down. */
	private static void pickOthers(MainActivity main, GroupDetailsFragment details, String title) {
		// The drop-down is opened from the action bar view rather than the options menu. The idle
		// lets its dialog fragment be attached before it is looked up by tag.
		details.getActionBarView().findViewById(R.id.rl_actions_others).performClick();
		TestSupport.idle(500);
		ActionBarDropDownDlgFragment others = dialog(main, "ActionBarDropDownDlgFragment");
		ListView options = others.getView().findViewById(R.id.lv_option);
		// The entry is matched by its shown title, not its index, so a change in the menu's order
		// does not break the tests. The click passes a null view, with position i and id i. When
		// no title matches, an AssertionError names the missing option.
		List<String> titles = ((com.melsavik.adapter.DropDownListAdapter) options.getAdapter()).getItems();
		for (int i = 0; i < titles.size(); i++) {
			if (title.equals(titles.get(i))) {
				options.performItemClick(null, i, i);
				TestSupport.idle(500);
				return;
			}
		}
		throw new AssertionError("no option " + title);
	}

	@Test
	public void studentsAreSortedZToAInTheSortDialog() throws Exception {
		Group sample = sampleGroup();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, sample);
		// The sort dialog opens from the gradebook's options menu. It is then found by its
		// fragment tag.
		pickMenu(details, R.id.action_sort);
		SortDlgFragment sort = dialog(main, "sortDlgFragment");
		assertNotNull(sort);

		((Spinner) sort.getView().findViewById(R.id.spinner_items)).setSelection(1);
		TestSupport.idle(500);
		// The descending toggle starts a new sort in the background. The count poll below waits
		// until the list again holds every member.
		click(sort.getView().findViewById(R.id.layout_desc));
		// the list is sorted again in the background
		ListView sorted = sort.getView().findViewById(R.id.listview);
		int students = sample.getStudentGroupList().size();
		TestSupport.waitFor(() -> sorted.getAdapter().getCount() == students, 10000);
		click(sort.getView().findViewById(R.id.txt_save));
		// Saving closes the dialog and stores each member's position, which byPosition then reads
		// back.
		TestSupport.waitFor(() -> dialog(main, "sortDlgFragment") == null, 10000);

		List<String> names = new ArrayList<>();
		for (StudentGroup member : byPosition(sample)) {
			names.add(member.getStudent().getFullName(dao()));
		}
		List<String> expected = new ArrayList<>(names);
		// The expected order re-sorts the stored names with a default-locale Collator at PRIMARY
		// strength. Swapping the arguments to (b, a) gives Z to A. PRIMARY ignores case and
		// accents, so "élan" and "Elan" compare equal. The stable sort keeps such ties in stored
		// order, and assertEquals can pass on them.
		Collator collator = Collator.getInstance(Locale.getDefault());
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(expected, (a, b) -> collator.compare(b, a));
		assertEquals(expected, names);
	}

	@Test
	public void studentSearchChipFiltersTheGridByNameOrSubgroup() throws Exception {
		// Three students join a new group, and only the third gets a subgroup. A name chip and a
		// subgroup chip can then select different rows.
		Group group = newGroup("Class 4C");
		Student ada = addStudent(group, "Ada", "Lovelace").getStudent();
		Student alan = addStudent(group, "Alan", "Turing").getStudent();
		StudentGroup grace = addStudent(group, "Grace", "Hopper");
		grace.setSubgroup("Robotics");
		grace.update();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, group);
		// The filter is the options menu's action view, a CustomSearchView holding the chip edit
		// text.
		android.view.Menu menu = com.melsavik.testing.GroupStudentSupport.optionsMenu(main);
		CustomSearchView search = (CustomSearchView) menu.findItem(R.id.action_filter).getActionView();
		WorkGroupChipEditText chips = search.findViewById(R.id.chipView);

		// each chip reloads the grid in the background, which ignores a new filter until it is done
		chips.setText("LOVE,");
		// The first chip is an upper-case fragment of the first student's surname. The poll waits
		// for that row to show and a non-matching row to go. waitForGrid runs before the
		// assertions.
		TestSupport.waitFor(() -> findByTag(details.getView(), ada.getId()) != null && findByTag(details.getView(), alan.getId()) == null, 10000);
		com.melsavik.testing.GroupStudentSupport.waitForGrid(details);
		// The upper-case fragment still matches the surname, and the two others stay hidden.
		assertNotNull(findByTag(details.getView(), ada.getId()));
		assertNull(findByTag(details.getView(), alan.getId()));
		assertNull(findByTag(details.getView(), grace.getStudent().getId()));

		// Appending a second chip, a lower-case part of the third student's subgroup, must widen
		// the result. The rows shown are the union of both chips' matches.
		chips.append("robot,");
		TestSupport.waitFor(() -> findByTag(details.getView(), grace.getStudent().getId()) != null, 10000);
		com.melsavik.testing.GroupStudentSupport.waitForGrid(details);
		assertNotNull("any chip may match", findByTag(details.getView(), ada.getId()));
		assertNotNull("the subgroup matches too", findByTag(details.getView(), grace.getStudent().getId()));
		assertNull(findByTag(details.getView(), alan.getId()));

		// Clearing the filter must bring back the row hidden by both chips.
		details.resetGroupFilter();
		TestSupport.waitFor(() -> findByTag(details.getView(), alan.getId()) != null, 10000);
		assertNotNull(findByTag(details.getView(), alan.getId()));
	}

	@Test
	public void studentGuardiansAreEmailedFromTheContactDialog() throws Exception {
		// The first student has an own address and two guardian addresses. The second has only a
		// second guardian's, and the third has none. The expected recipients are therefore exactly
		// three guardian addresses, with no student address among them.
		Group group = newGroup("Class 4C");
		Student ada = addStudent(group, "Ada", "Lovelace").getStudent();
		ada.setEmail("ada@school.example");
		ada.setResponsible1Email("mum@home.example");
		ada.setResponsible2Email("dad@home.example");
		ada.update();
		Student alan = addStudent(group, "Alan", "Turing").getStudent();
		alan.setResponsible2Email("guardian@home.example");
		alan.update();
		addStudent(group, "Grace", "Hopper");
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, group);

		pickMenu(details, R.id.action_contact);
		ContactWithDlgFragment contact = dialog(main, "ContactWithDlgFragment");
		// The dialog opens on its first page, which has no back control, under the contact title.
		assertEquals(View.GONE, contact.getView().findViewById(R.id.ll_back).getVisibility());
		assertEquals(main.getString(R.string.contactWith_title), ((TextView) contact.getView().findViewById(R.id.txt_title)).getText().toString());
		// Choosing guardians loads the students and their addresses in the background. The adapter
		// poll waits for that.
		click(contact.getView().findViewById(R.id.btn_contact_responsibles));
		// the students and their guardians' addresses load in the background
		ListView students = contact.getView().findViewById(R.id.lv_students);
		TestSupport.waitFor(() -> students.getAdapter() != null, 10000);
		// This layout check compares the tops of the subtitle and the list after Robolectric's
		// layout.
		assertTrue("the subtitle stands above the list", contact.getView().findViewById(R.id.txt_select_students).getTop() < students.getTop());
		click(contact.getView().findViewById(R.id.btn_send));

		// Send starts a chooser, and the mail intent rides in its EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertNotNull(chooser);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Recipients are read from BCC when present, otherwise from the plain address list. They
		// are compared as a set, so order and duplicates do not matter.
		String[] to = mail.getStringArrayExtra(Intent.EXTRA_BCC);
		if (to == null) {
			to = mail.getStringArrayExtra(Intent.EXTRA_EMAIL);
		}
		Set<String> addresses = new HashSet<>(Arrays.asList(to));
		assertEquals(new HashSet<>(Arrays.asList("mum@home.example", "dad@home.example", "guardian@home.example")), addresses);
		// The message field is visible after sending.
		assertEquals(View.VISIBLE, contact.getView().findViewById(R.id.txt_message).getVisibility());
	}

	@Test
	public void studentEmailedFromItsDialogOrToldItHasNoAddress() throws Exception {
		Group group = newGroup("Class 4C");
		Student ada = addStudent(group, "Ada", "Lovelace").getStudent();
		ada.setEmail("ada@school.example");
		ada.update();
		Student alan = addStudent(group, "Alan", "Turing").getStudent();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, group);

		tap(findByTag(details.getView(), ada.getId()));
		StudentDlgFragment editor = dialog(main, "addStudentDlgFragment");
		click(editor.getView().findViewById(R.id.txt_actions));
		pickPopup(R.id.action_student_contact_student);
		// Contacting the student yields a chooser whose mail intent is addressed to the student's
		// own address alone.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[]{"ada@school.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Cancel closes this editor before the next student's row is tapped.
		click(editor.getView().findViewById(R.id.txt_cancel));

		tap(findByTag(details.getView(), alan.getId()));
		editor = dialog(main, "addStudentDlgFragment");
		click(editor.getView().findViewById(R.id.txt_actions));
		// The second student has no guardian address. No activity is started, and the dialog shown
		// names the student in full.
		pickPopup(R.id.action_student_contact_responsibles);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(TestSupport.latestDialogText().contains("Alan Turing"));
	}

	@Test
	public void studentRandomPicksEveryoneOnceInCompleteCircleMode() throws Exception {
		Group group = newGroup("Class 4C");
		Set<String> everyone = new HashSet<>();
		// Four students share one surname. Full names are collected from the DAO, so the set is
		// built the way the picker shows names.
		for (String name : new String[]{"Ada", "Alan", "Grace", "Edsger"}) {
			everyone.add(addStudent(group, name, "Student").getStudent().getFullName(dao()));
		}
		// The complete-circle setting is stored as "true" before the activity starts.
		Settings circle = Settings.getRandomizeCompleteCircle(dao());
		circle.setValue("true");
		dao().getSettingsDao().update(circle);
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, group);

		pickOthers(main, details, main.getString(R.string.evaluate_coevaluate_randomStudent));
		StudentRandomDlgFragment random = dialog(main, "StudentRandomDlgFragment");
		assertNotNull(random);
		TextView name = random.getView().findViewById(R.id.txt_name);
		Set<String> picked = new HashSet<>();
		// Four draws are made from four students: the first is shown on opening, and each later
		// one follows a refresh. The 2500 ms idle gives each draw time to settle before its name
		// is read. In complete-circle mode the four names must all differ, so a repeat would leave
		// the set short and fail the check.
		for (int i = 0; i < 4; i++) {
			if (i > 0) {
				click(random.getView().findViewById(R.id.btn_refresh));
			}
			TestSupport.idle(2500);
			picked.add(name.getText().toString());
		}
		assertEquals(everyone, picked);
	}

	@Test
	public void studentRandomOfAOneStudentGroupCanBeDrawnAgain() throws Exception {
		Group group = newGroup("Class 4D");
		addStudent(group, "Ada", "Student");
		Settings circle = Settings.getRandomizeCompleteCircle(dao());
		// With the complete circle off, a group of one still has to allow another draw.
		circle.setValue("false");
		dao().getSettingsDao().update(circle);
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, group);

		pickOthers(main, details, main.getString(R.string.evaluate_coevaluate_randomStudent));
		StudentRandomDlgFragment random = dialog(main, "StudentRandomDlgFragment");
		TestSupport.idle(2500);
		click(random.getView().findViewById(R.id.btn_refresh));
		TestSupport.idle(2500);
		// After the redraw, refresh stays enabled.
		assertTrue(random.getView().findViewById(R.id.btn_refresh).isEnabled());
	}

	@Test
	public void studentIncidentsOpenTheSchoolPageOfAGroupBaseStudent() throws Exception {
		// The logged-in plus plan is set before the group is made, so the incidents action has a
		// session to build its page from.
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		Group group = newGroup("School class");
		// Group base id 5 and student-group base id 9 are stored. They must appear in that order
		// in the path the incidents page opens.
		group.setGroupBaseId(5L);
		group.update();
		StudentGroup member = addStudent(group, "Ada", "Lovelace");
		member.setStudentGroupBaseId(9L);
		member.update();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, group);

		tap(findByTag(details.getView(), member.getStudent().getId()));
		StudentDlgFragment editor = dialog(main, "addStudentDlgFragment");
		click(editor.getView().findViewById(R.id.txt_actions));
		// The latest popup menu is taken from its shadow. For a member tied to a group base, the
		// delete entry is hidden.
		android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		assertFalse("school students are not deleted here", popup.getMenu().findItem(R.id.action_student_delete).isVisible());
		pickPopup(R.id.action_student_report_incident);

		ReportCentersDialogFragment page = dialog(main, "ReportCentersDialogFragment");
		assertNotNull(page);
		// The page receives its address in the "url" argument. Only its start and end are checked,
		// leaving the query value between them free.
		String url = page.getArguments().getString("url");
		assertTrue(url, url.startsWith("https://centers.app.example/access/device?appid="));
		assertTrue(url, url.endsWith("&auth_type=0&r=/groupsbase/5/student/9/incidents/admin"));
	}
}
