/*
 * Walks a student's report from the student dialog's actions menu to the generator dialog, then
 * the HTML preview, then the RTF document handed to a send activity. setUp stores one note for the
 * group's first student and then starts MainActivity. Each test sets the four section checkboxes
 * before generating. The outputs are read back from the file the WebView loaded and from the
 * reports directory, and are checked for the sections that were and were not chosen.
 */
package com.melsavik.dialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.Rubric;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A student's report: the student dialog's actions ▸ report → sections and dates → HTML preview →
 * RTF document sent to other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportStudentTest {

	/**
	 * These fields are filled in setUp and shared by the helpers and tests.
	 */
	private MainActivity main;
	private DaoSession session;
	private Group group;
	private StudentGroup studentGroup;

	@Before
	public void setUp() {
		FilesUiSteps.forgetFileProviderRoots();
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		session = TestSupport.app().getDaoSession();
		group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		// The first student of the sample group is both the report's subject and the note's owner.
		studentGroup = group.getStudentGroupList().get(0);
		Note note = new Note();
		note.setTitle("Great oral presentation");
		note.setText("Spoke clearly about volcanoes");
		note.setHtmlText("<p>Spoke clearly about volcanoes</p>");
		note.setType(0);
		note.setIsTemplate(false);
		note.setGroup(group);
		// The note is tied to both the group and this student group, so a report on the student
		// with notes chosen is expected to show its title and text.
		note.setStudentGroup(studentGroup);
		session.getNoteDao().insert(note);
		main = TestSupport.start(MainActivity.class);
	}

	/**
	 * Opens the student dialog directly, picks the report action from its actions popup, and
	 * returns the generator dialog after asserting that it appeared.
	 */
	private Fragment openReportDialog() {
		Student student = studentGroup.getStudent();
		StudentDlgFragment.newInstance(student, group).show(main.getSupportFragmentManager(), "studentDlgFragment");
		Fragment studentDialog = FilesUiSteps.shown(main.getSupportFragmentManager(), "studentDlgFragment");
		FilesUiSteps.tap(FilesUiSteps.view(studentDialog, R.id.txt_actions));
		FilesUiSteps.pickFromPopup(R.id.action_student_generate_report);
		Fragment report = FilesUiSteps.shown(main.getSupportFragmentManager(), "ReportGeneratorDlgFragment");
		assertNotNull("the student's actions open the report dialog", report);
		return report;
	}

	/**
	 * Sets a section checkbox; box must be the id of a CheckBox in the generator dialog.
	 */
	private void check(Fragment report, int box, boolean checked) {
		((CheckBox) FilesUiSteps.view(report, box)).setChecked(checked);
	}

	@Test
	public void theReportIsPreviewedAndSentAsRtfWithTheChosenSections() throws Exception {
		Fragment report = openReportDialog();
		check(report, R.id.chck_personal_info, true);
		check(report, R.id.chck_marks, false);
		check(report, R.id.chck_attendance, false);
		check(report, R.id.chck_notes, true);
		FilesUiSteps.tap(FilesUiSteps.view(report, R.id.tv_generate_report));
		Fragment preview = FilesUiSteps.shown(main.getSupportFragmentManager(), "previewReportDlgFragment");
		assertNotNull(preview);
		WebView web = FilesUiSteps.view(preview, R.id.webView);
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
		String html = new String(Files.readAllBytes(new File(Uri.parse(shadowOf(web).getLastLoadedUrl()).getPath()).toPath()),
				StandardCharsets.ISO_8859_1);
		Student student = studentGroup.getStudent();
		assertTrue(html.contains(student.getIdent()));
		assertTrue(html.contains("Great oral presentation"));
		// The marks label followed by a colon is the section heading, so its absence shows that
		// the unchecked section was left out.
		assertFalse("marks were not chosen", html.contains(main.getString(R.string.settings_exportData_exportables_marks) + ":"));

		FilesUiSteps.tap(FilesUiSteps.view(preview, R.id.iv_menu));
		FilesUiSteps.pickFromPopup(R.id.txt_send);
		// Waits up to ten seconds for an activity start, then reads the ACTION_SEND intent wrapped
		// in its EXTRA_INTENT extra.
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Only the stream URI's file name is used; the document is then looked up under the app's
		// reports directory.
		File document = new File(TestSupport.app().getExternalFilesDir("reports"), new File(stream.getPath()).getName());
		String rtf = new String(Files.readAllBytes(document.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(rtf.startsWith("{\\rtf1"));
		// Personal info and notes were chosen, so the full name, the identifier and the note text
		// must all appear.
		assertTrue(rtf.contains(student.getName() + " " + student.getSurname()));
		assertTrue(rtf.contains(student.getIdent()));
		assertTrue(rtf.contains("Spoke clearly about volcanoes"));
		assertFalse(rtf.contains(main.getString(R.string.settings_exportData_exportables_marks) + ":"));
	}

	@Test
	public void aReportWithNoSectionChosenIsRefused() {
		Fragment report = openReportDialog();
		check(report, R.id.chck_personal_info, false);
		check(report, R.id.chck_marks, false);
		check(report, R.id.chck_attendance, false);
		check(report, R.id.chck_notes, false);
		FilesUiSteps.tap(FilesUiSteps.view(report, R.id.tv_generate_report));
		// With no section checked, no preview dialog is added and the message asking for an option
		// is shown instead.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("previewReportDlgFragment"));
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.report_student_anyOptionSelected)));
	}

	@Test
	public void marksAndAttendanceSectionsCoverTheGradebookTabs() throws Exception {
		Fragment report = openReportDialog();
		check(report, R.id.chck_personal_info, false);
		check(report, R.id.chck_marks, true);
		check(report, R.id.chck_attendance, true);
		check(report, R.id.chck_notes, false);
		FilesUiSteps.tap(FilesUiSteps.view(report, R.id.tv_generate_report));
		Fragment preview = FilesUiSteps.shown(main.getSupportFragmentManager(), "previewReportDlgFragment");
		TestSupport.waitFor(() -> shadowOf((WebView) FilesUiSteps.view(preview, R.id.webView)).getLastLoadedUrl() != null, 10000);
		FilesUiSteps.tap(FilesUiSteps.view(preview, R.id.iv_menu));
		FilesUiSteps.pickFromPopup(R.id.txt_send);
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		assertNotNull(shadowOf(main).getNextStartedActivity());
		// This test reads the document under the fixed name report.doc rather than following the
		// stream URI.
		String rtf = new String(Files.readAllBytes(new File(TestSupport.app().getExternalFilesDir("reports"), "report.doc").toPath()),
				StandardCharsets.ISO_8859_1);
		assertTrue(rtf.contains(main.getString(R.string.settings_exportData_exportables_marks) + ":"));
		assertTrue(rtf.contains(main.getString(R.string.report_student_attendance) + ":"));
		// Every non-attendance tab with at least one column config must appear by title; tabs
		// without columns are skipped.
		for (com.melsavik.model.Tab tab : group.getTabList()) {
			if (!tab.isAssistance() && tab.getAllColumnConfigList().size() > 0) {
				assertTrue(tab.getTitle(), rtf.contains(tab.getTitle()));
			}
		}
		// The responsible1Data label must stay out because personal info was unchecked.
		assertFalse("personal data was not chosen", rtf.contains(main.getString(R.string.student_responsible1Data)));
	}
}
