/*
 * Robolectric tests of the group export dialog and the CSV files it writes. setUp clears the file
 * provider roots, signs in, creates a sample group and starts the main activity. preview opens the
 * group details and chooses Export from the menu. It then types the separator, picks an encoding
 * by spinner position and taps one export button, waiting until the preview's WebView has loaded a
 * file. previewHtml reads that file back. send taps Send in the preview's menu, checks the chooser
 * intent for a ZIP stream, and unpacks the ZIP from the exports directory. Each test then checks
 * either the preview HTML or the raw CSV bytes.
 */
package com.melsavik.dialog;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Group menu ▸ Export: the CSV exports (students, marks, attendance, attendance anomalies) with the
 * chosen separator and encoding, previewed as HTML and sent as a ZIP from the exports directory.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportCsvTest {

	private MainActivity main;
	private Group group;
	private DaoSession session;

	@Before
	public void setUp() {
		FilesUiSteps.forgetFileProviderRoots();
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		session = TestSupport.app().getDaoSession();
		group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		main = TestSupport.start(MainActivity.class);
	}

	/**
	 * The tests expect this student on the last CSV line. Resetting the group's list makes later
	 * size checks count the new student.
	 */
	private void addStudent(String name, String surname) {
		Student student = new Student();
		student.setName(name);
		student.setSurname(surname);
		session.getStudentDao().insert(student);
		StudentGroup studentGroup = new StudentGroup();
		studentGroup.setStudent(student);
		studentGroup.setGroup(group);
		studentGroup.setPosition(100);
		session.getStudentGroupDao().insert(studentGroup);
		group.resetStudentGroupList();
	}

	/** Opens Export from the group menu, sets separator and encoding, and opens the preview of the kind. */
	private Fragment preview(int exportButton, String separator, int encodingPosition) throws Exception {
		GroupDetailsFragment details = FilesUiSteps.openGroupDetails(main, R.id.frame_container, new GroupDetailsFragment(), group);
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
		Fragment export = FilesUiSteps.shown(main.getSupportFragmentManager(), "exportDialogFragment");
		assertNotNull("the group menu opens the export dialog", export);
		((EditText) FilesUiSteps.view(export, R.id.et_splitter)).setText(separator);
		((Spinner) FilesUiSteps.view(export, R.id.sp_encoding)).setSelection(encodingPosition);
		// Idles so the typed separator and the spinner selection are applied before the export
		// button is tapped.
		TestSupport.idle(300);
		FilesUiSteps.tap(FilesUiSteps.view(export, exportButton));
		Fragment preview = FilesUiSteps.shown(main.getSupportFragmentManager(), "previewCSVDlgFragment");
		assertNotNull(preview);
		// Waits up to ten seconds for the WebView to load the preview file; until then its last
		// loaded URL is null.
		TestSupport.waitFor(() -> shadowOf((WebView) FilesUiSteps.view(preview, R.id.webView)).getLastLoadedUrl() != null, 10000);
		return preview;
	}

	private String previewHtml(Fragment preview) throws Exception {
		String url = shadowOf((WebView) FilesUiSteps.view(preview, R.id.webView)).getLastLoadedUrl();
		// The loaded URL points to a local file, whose path is read and decoded as UTF-8.
		return new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
	}

	/** Sends from the preview's menu and returns the entries of the ZIP handed to the chooser. */
	private Map<String, byte[]> send(Fragment preview, String zipName) throws Exception {
		FilesUiSteps.tap(FilesUiSteps.view(preview, R.id.iv_menu));
		FilesUiSteps.pickFromPopup(R.id.txt_send);
		// The ZIP is read from the exports folder under the app's external files directory.
		File zip = new File(TestSupport.app().getExternalFilesDir("exports"), zipName);
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertNotNull("the ZIP is offered to other apps", chooser);
		// The chooser wraps the real send intent in its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/zip", send.getType());
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/" + zipName));
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// Each entry is read to its end before moving on; the LinkedHashMap keeps the
			// archive's entry order.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				in.transferTo(bytes);
				entries.put(entry.getName(), bytes.toByteArray());
			}
		}
		return entries;
	}

	@Test
	public void studentsAreExportedAsUtf8CsvWithTheChosenSeparator() throws Exception {
		addStudent("Zoë", "Łukasiewicz");
		Fragment preview = preview(R.id.btn_export_student, "|", 1);
		assertTrue(previewHtml(preview).contains("<td>Zoë</td>"));

		Map<String, byte[]> zip = send(preview, "Sample_group-ExportStudents.zip");
		byte[] csv = zip.get("Sample_group_ExportStudents.csv");
		assertNotNull(zip.keySet().toString(), csv);
		assertArrayEquals("UTF-8 files start with a byte order mark", new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
				java.util.Arrays.copyOf(csv, 3));
		// The three byte order mark bytes are skipped before decoding, then the text is split on
		// newlines.
		String[] lines = new String(csv, 3, csv.length - 3, StandardCharsets.UTF_8).split("\n");
		assertEquals(1 + group.getStudentGroupList().size(), lines.length);
		// The limit of -1 keeps trailing empty fields, so all 14 header fields are counted.
		String[] header = lines[0].split("\\|", -1);
		assertEquals(14, header.length);
		assertEquals(main.getString(R.string.title_name), header[0]);
		// The student line holds the name and surname followed by twelve empty fields, 14 fields
		// in all.
		assertEquals("Zoë|Łukasiewicz||||||||||||", lines[lines.length - 1]);
	}

	@Test
	public void aSurnameContainingNullIsExportedWhole() throws Exception {
		// The surname contains the letters null and must appear unchanged in the output.
		addStudent("Maria", "Pannullo");
		byte[] csv = send(preview(R.id.btn_export_student, "|", 1), "Sample_group-ExportStudents.zip").get("Sample_group_ExportStudents.csv");
		String[] lines = new String(csv, 3, csv.length - 3, StandardCharsets.UTF_8).split("\n");
		assertEquals("Maria|Pannullo||||||||||||", lines[lines.length - 1]);
	}

	@Test
	public void latin1ReplacesWhatItCannotWriteAndHasNoByteOrderMark() throws Exception {
		addStudent("Zoë", "Łukasiewicz");
		Map<String, byte[]> zip = send(preview(R.id.btn_export_student, ",", 0), "Sample_group-ExportStudents.zip");
		byte[] csv = zip.get("Sample_group_ExportStudents.csv");
		// ISO-8859-1 decodes one byte per character, so a character index in text is also a byte
		// index in csv.
		String text = new String(csv, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith(main.getString(R.string.title_name) + ","));
		String last = text.split("\n")[text.split("\n").length - 1];
		// The ë fits in ISO-8859-1 and is kept. The Ł does not, and a space is expected in its
		// place. The line starting with the header name shows there is no byte order mark.
		assertEquals("Zo\u00eb, ukasiewicz,,,,,,,,,,,,", last);
		// The ë two characters after Zo must be the single byte 0xEB.
		assertEquals(0xEB, csv[text.indexOf("Zo") + 2] & 0xFF);
	}

	@Test
	public void marksGiveOneCsvPerGradebookTabWithAFieldPerColumn() throws Exception {
		Map<String, byte[]> zip = send(preview(R.id.btn_export_marks, ";", 1), "Sample_group-ExportMarks.zip");
		java.util.List<com.melsavik.model.Tab> tabs = new java.util.ArrayList<>();
		for (com.melsavik.model.Tab tab : group.getTabList()) {
			// Only tabs that are not the attendance tab and whose type is null or at most 1 get a
			// marks CSV.
			if (!Boolean.TRUE.equals(tab.getIsAssistance()) && (tab.getType() == null || tab.getType() <= 1)) {
				tabs.add(tab);
			}
		}
		assertEquals(tabs.size(), zip.size());
		for (com.melsavik.model.Tab tab : tabs) {
			// Runs of non-word characters in the title become one underscore, then the tab id is
			// added: a tab titled Term 1 with id 5 gives Sample_group_ExportMarks-Term_1_5.csv.
			String name = "Sample_group_ExportMarks-" + tab.getTitle().replaceAll("\\W+", "_") + "_" + tab.getId() + ".csv";
			byte[] csv = zip.get(name);
			assertNotNull(name + " in " + zip.keySet(), csv);
			String[] lines = new String(csv, 3, csv.length - 3, StandardCharsets.UTF_8).split("\n");
			assertEquals(1 + group.getStudentGroupList().size(), lines.length);
			int columns = tab.getAllColumnConfigList().size();
			assertTrue(lines[0].startsWith(main.getString(R.string.title_name) + ";" + main.getString(R.string.title_surname) + ";"));
			for (String line : lines) {
				// Each line has name, surname and id plus one field per column of the tab; -1
				// keeps trailing empty fields in the count.
				assertEquals(line, 3 + columns, line.split(";", -1).length);
			}
		}
	}

	@Test
	public void attendanceHasARowPerStudentAndACellPerSession() throws Exception {
		String html = previewHtml(preview(R.id.btn_export_assistance, ";", 1));
		int sessions = group.getAssistanceTab().getAllColumnConfigList().size();
		// Cutting at the first <tr> and splitting there gives an empty first piece and then one
		// piece per row.
		String[] rows = html.substring(html.indexOf("<tr>")).split("<tr>");
		assertEquals(group.getStudentGroupList().size(), rows.length - 1);
		for (int i = 1; i < rows.length; i++) {
			// The number of <td> occurrences is the split length minus one: name, surname and id
			// plus one cell per session.
			assertEquals(rows[i], 3 + sessions, rows[i].split("<td>", -1).length - 1);
			// Marks are embedded as base64 PNG images.
			assertTrue("the marks show as their icons", rows[i].contains("data:image/png;base64,"));
		}
	}

	@Test
	public void attendanceAnomaliesListOnlyTheAbsentStudentAndSession() throws Exception {
		com.melsavik.model.Tab attendance = group.getAssistanceTab();
		// The present mark is the default value of the attendance mark type. Any other non-null
		// icon found is used as the absent mark, and both must exist or the update loop below
		// throws.
		String present = com.melsavik.model.MarkType.getAssistanceMarkType(session).getDefaultValue();
		com.melsavik.model.ColumnValue presentValue = null;
		com.melsavik.model.ColumnValue absentValue = null;
		for (com.melsavik.model.ColumnValue value : attendance.getColumnValueList()) {
			if (present.equals(value.getIconNameValue())) {
				presentValue = value;
			} else if (value.getIconNameValue() != null) {
				absentValue = value;
			}
		}
		java.util.List<com.melsavik.model.ColumnConfig> sessions = attendance.getAllColumnConfigList();
		// The absence goes to the third session and the second student; every other cell is set to
		// present.
		com.melsavik.model.ColumnConfig absentSession = sessions.get(2);
		StudentGroup absentStudent = group.getStudentGroupList().get(1);
		for (com.melsavik.model.ColumnValue value : attendance.getColumnValueList()) {
			boolean absence = value.getColumnConfigId() == absentSession.getId() && value.getStudentGroupId() == absentStudent.getId();
			value.setIconNameValue((absence ? absentValue : presentValue).getIconNameValue());
			value.setTextValue((absence ? absentValue : presentValue).getTextValue());
			session.getColumnValueDao().update(value);
		}
		// Clearing the cache makes the export read the updated values from the database.
		session.clear();

		String html = previewHtml(preview(R.id.btn_export_assistance_anomalies, ";", 1));
		assertEquals("only the absent student has a row", 1, html.split("<tr>", -1).length - 1);
		// The header is the text from the first <th> to the first <tr>.
		String header = html.substring(html.indexOf("<th>"), html.indexOf("<tr>"));
		assertEquals("name, surname, id and the one session with an absence", 4, header.split("<th>", -1).length - 1);
		assertTrue(header.contains(absentSession.getTitle()));
		assertTrue(html.contains("<td>" + absentStudent.getStudent().getName() + "</td>"));
	}

	@Test
	public void aStudentWithoutAttendanceMarksDoesNotStopTheAnomaliesExport() throws Exception {
		// The added student has no attendance values, yet the export must still produce its table.
		addStudent("Maria", "Pannullo");
		String html = previewHtml(preview(R.id.btn_export_assistance_anomalies, ";", 1));
		assertTrue(html.contains("<table"));
	}
}
