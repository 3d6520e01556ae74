/*
 * Tests each student import route on a group. The routes are copying from another group, the quick
 * typed list, .xls and .xlsx sheets with a mapping of columns to fields, and a class picture run
 * through face detection. CSV files handed to MainActivity by intent are tested too. Helpers open
 * the import dialog past its information notice and force layout on lists, so rows exist to click
 * or type into. They also pick spinner fields after a touch. Results are compared as sets of
 * surnames read after resetting the group's cached membership list.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.melsavik.testing.PlatformTabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import static com.melsavik.testing.GroupStudentSupport.addStudent;
import static com.melsavik.testing.GroupStudentSupport.click;
import static com.melsavik.testing.GroupStudentSupport.confirmLatest;
import static com.melsavik.testing.GroupStudentSupport.dao;
import static com.melsavik.testing.GroupStudentSupport.dialog;
import static com.melsavik.testing.GroupStudentSupport.findText;
import static com.melsavik.testing.GroupStudentSupport.mainOnGroups;
import static com.melsavik.testing.GroupStudentSupport.newGroup;
import static com.melsavik.testing.GroupStudentSupport.openGroup;
import static com.melsavik.testing.GroupStudentSupport.pickMenu;
import static com.melsavik.testing.GroupStudentSupport.sampleGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The group menu's student import: from another group, a typed list, an Excel sheet and a class
 * picture; and a CSV file shared into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentImportTest {

	/**
	 * The surnames go into a set, so duplicates collapse and size counts distinct surnames, not
	 * members. The cap test gives each of its 149 members a different surname so the count stays
	 * exact.
	 */
	private static Set<String> surnames(Group group) {
		group.resetStudentGroupList();
		Set<String> surnames = new HashSet<>();
		for (StudentGroup member : group.getStudentGroupList()) {
			surnames.add(member.getStudent().getSurname());
		}
		return surnames;
	}

	/** The import dialog as the group menu opens it, past the information notice. */
	private static StudentImportDlgFragment openImport(MainActivity main, GroupDetailsFragment details) {
		// The information notice may or may not be shown. When it is, its cancel button dismisses
		// it, and after that the import dialog itself must be present.
		pickMenu(details, R.id.action_import_students);
		ImportInfoDlgFragment info = dialog(main, "ImportInfoDlgFragment");
		if (info != null) {
			click(info.getView().findViewById(R.id.txt_cancel));
		}
		StudentImportDlgFragment dialog = dialog(main, "StudentImportDlgFragment");
		assertNotNull(dialog);
		return dialog;
	}

	/**
	 * The recycler is measured 480 px wide and at most 3000 tall, then laid out up to 10000 tall,
	 * so its rows are bound before the text is searched.
	 */
	private static void tapRow(RecyclerView recycler, String text) {
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
		recycler.layout(0, 0, 480, 10000);
		// The view holding the text may be nested. The loop climbs parents until reaching the
		// recycler's direct child and clicks that item view.
		View row = findText(recycler, text);
		assertNotNull("a row shows " + text, row);
		while (row.getParent() != recycler) {
			row = (View) row.getParent();
		}
		click(row);
	}

	/** Types into the row the list shows (laid out with every row it holds), as the user does. */
	private static void typeRow(StudentImportQuickDlgFragment quick, int position, String name, String surname) {
		// The list is forced through measure and layout so its rows exist as children. The child
		// index is the adapter position less the first visible position. Position 1 with first
		// visible 0 is child 1.
		ListView list = quick.getView().findViewById(R.id.lv_students);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 3000);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		EditText nameField = row.findViewById(R.id.et_name);
		EditText surnameField = row.findViewById(R.id.et_surname);
		nameField.setText(name);
		// Each field gets an editor Next action after its text. This matches the keyboard's Next,
		// which on the last row makes the list add an empty row.
		nameField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		surnameField.setText(surname);
		surnameField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		TestSupport.idle(300);
	}

	private static StudentImportQuickDlgFragment openQuick(MainActivity main, GroupDetailsFragment details) throws InterruptedException {
		StudentImportDlgFragment dialog = openImport(main, details);
		click(dialog.getView().findViewById(R.id.btn_quick_entry));
		StudentImportQuickDlgFragment quick = dialog(main, "studentQuickImportQuickDlgFragment");
		assertNotNull(quick);
		// The quick list fills in the background. The helper returns only once at least one row
		// exists to type into.
		TestSupport.waitFor(() -> ((ListView) quick.getView().findViewById(R.id.lv_students)).getAdapter().getCount() > 0, 10000);
		return quick;
	}

	@Test
	public void studentsImportedFromAnotherGroup() throws Exception {
		Group sample = sampleGroup();
		Group target = newGroup("Target");
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, target);
		StudentImportDlgFragment dialog = openImport(main, details);
		// the first page offers no Back, Import or Next: nothing is chosen yet
		for (int id : new int[]{R.id.ll_back, R.id.txt_import, R.id.txt_next}) {
			assertEquals(View.GONE, dialog.getView().findViewById(id).getVisibility());
		}

		// This button lists the other groups in a recycler. The poll waits until at least one
		// group is offered.
		click(dialog.getView().findViewById(R.id.btn_import_students));
		RecyclerView groups = dialog.getView().findViewById(R.id.rv_folder_list_items);
		TestSupport.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getItemCount() > 0, 10000);
		tapRow(groups, sample.getTitle());
		// the chosen group's students load in the background
		ListView students = dialog.getView().findViewById(R.id.lv_students);
		// The chosen group's students load in the background. The poll waits until every member is
		// listed before importing.
		int offered = sample.getStudentGroupList().size();
		TestSupport.waitFor(() -> students.getAdapter() != null && students.getAdapter().getCount() == offered, 10000);
		click(dialog.getView().findViewById(R.id.txt_import));
		// The import asks for confirmation, and its finished message must appear among the dialogs
		// shown.
		confirmLatest();

		// The target starts empty, so its surname set must end up equal to the source group's.
		assertEquals(surnames(sample), surnames(target));
		assertTrue(com.melsavik.testing.GroupStudentSupport.shownDialogTexts().contains(main.getString(R.string.importStudents_finishedMessage)));
	}

	@Test
	public void studentsTypedInTheQuickListJoinTheGroup() throws Exception {
		Group target = newGroup("Target");
		// One member exists beforehand, so the three surnames expected after the import prove that
		// two rows were added, not replaced.
		addStudent(target, "Ada", "Lovelace");
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, target);
		StudentImportQuickDlgFragment quick = openQuick(main, details);

		typeRow(quick, 0, "Alan", "Turing");
		TestSupport.waitFor(() -> ((ListView) quick.getView().findViewById(R.id.lv_students)).getAdapter().getCount() > 1, 10000);
		typeRow(quick, 1, "Grace", "Hopper");
		// the next of the last row adds an empty row in the background, as the first one did
		TestSupport.waitFor(() -> ((ListView) quick.getView().findViewById(R.id.lv_students)).getAdapter().getCount() > 2, 10000);
		// Import and confirm run the insert in the background. The poll waits for three distinct
		// surnames.
		click(quick.getView().findViewById(R.id.txt_import));
		confirmLatest();
		TestSupport.waitFor(() -> surnames(target).size() == 3, 10000);

		assertEquals(new HashSet<>(java.util.Arrays.asList("Lovelace", "Turing", "Hopper")), surnames(target));
	}

	@Test
	public void studentImportsStopAtTheGroupCapOf150() throws Exception {
		Group target = newGroup("Full");
		// 149 members put the group one below the cap of 150. Importing two more would reach 151.
		for (int i = 0; i < 149; i++) {
			addStudent(target, "Student", "No" + i);
		}
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, target);
		StudentImportQuickDlgFragment quick = openQuick(main, details);
		typeRow(quick, 0, "Alan", "Turing");
		TestSupport.waitFor(() -> ((ListView) quick.getView().findViewById(R.id.lv_students)).getAdapter().getCount() > 1, 10000);
		typeRow(quick, 1, "Grace", "Hopper");
		// the next of the last row adds an empty row in the background, as the first one did
		TestSupport.waitFor(() -> ((ListView) quick.getView().findViewById(R.id.lv_students)).getAdapter().getCount() > 2, 10000);
		// Here no confirmation is answered: the cap message must appear on its own after import.
		// It is waited for with a longer 15000 ms limit.
		click(quick.getView().findViewById(R.id.txt_import));
		String capMessage = String.format(main.getString(R.string.groupbase_view_students_max_reached), 150);
		TestSupport.waitFor(() -> TestSupport.latestDialogText().contains(capMessage), 15000);

		assertTrue(TestSupport.latestDialogText().contains(capMessage));
		// The count stays at 149, so neither typed student is added. The import is refused as a
		// whole, not cut at 150.
		assertEquals(149, surnames(target).size());
	}

	/**
	 * The sheet is written with jxl: a header row and two student rows, the second with an empty
	 * e-mail cell. write and then close must both run before the file is complete.
	 */
	@Test
	@Config(shadows = PlatformTabHost.class)
	public void studentsReadFromAnExcelSheet() throws Exception {
		Group target = newGroup("Target");
		File xls = new File(TestSupport.app().getFilesDir(), "class-list.xls");
		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		WritableSheet sheet = workbook.createSheet("Class", 0);
		String[][] rows = {{"Name", "Surname", "E-mail"}, {"Ada", "Lovelace", "ada@school.example"}, {"Alan", "Turing", ""}};
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		workbook.write();
		workbook.close();

		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, target);
		StudentImportDlgFragment dialog = openImport(main, details);
		click(dialog.getView().findViewById(R.id.btn_import_students_excel));
		StudentImportExcelDlgFragment excel = dialog(main, "studentExcelImportDlgFragment");
		assertNotNull(excel);

		click(excel.getView().findViewById(R.id.ll_select_file));
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xls)));
		TestSupport.idle(500);
		// Next appears only once a file is picked. Two Next clicks with the titles-first-row box
		// ticked in between reach the field step, where the header row is not a student.
		assertEquals(View.VISIBLE, excel.getView().findViewById(R.id.txt_next).getVisibility());
		click(excel.getView().findViewById(R.id.txt_next));
		((android.widget.CheckBox) excel.getView().findViewById(R.id.cb_titles_first_row)).setChecked(true);
		click(excel.getView().findViewById(R.id.txt_next));

		LinearLayout fields = excel.getView().findViewById(R.id.ll_fields);
		// Three columns give three spinners, one per column. On failure, the texts of the shown
		// dialogs are printed to help diagnose the step reached.
		assertEquals(com.melsavik.testing.GroupStudentSupport.shownDialogTexts(), 3, fields.getChildCount());
		chooseField((Spinner) fields.getChildAt(0), main.getString(R.string.student_name));
		chooseField((Spinner) fields.getChildAt(1), main.getString(R.string.student_surname));
		chooseField((Spinner) fields.getChildAt(2), main.getString(R.string.student_email));
		click(excel.getView().findViewById(R.id.txt_import));
		// The import is confirmed, and the idle lets the rows be written before the surnames are
		// read.
		confirmLatest();
		TestSupport.idle(500);

		assertEquals(new HashSet<>(java.util.Arrays.asList("Lovelace", "Turing")), surnames(target));
		// Beyond the surnames, the mapped name and e-mail columns must land on the student of the
		// first row.
		for (StudentGroup member : target.getStudentGroupList()) {
			if ("Lovelace".equals(member.getStudent().getSurname())) {
				assertEquals("Ada", member.getStudent().getName());
				assertEquals("ada@school.example", member.getStudent().getEmail());
			}
		}
	}

	@Test
	@Config(shadows = PlatformTabHost.class)
	public void studentsReadFromAnXlsxSheetWithABlankRow() throws Exception {
		Group target = newGroup("Target");
		File xlsx = new File(TestSupport.app().getFilesDir(), "class-list.xlsx");
		// The .xlsx sheet is built with POI. A null entry creates no Row at all, so index 2 is
		// absent from the sheet rather than present with empty cells.
		org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
		org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("Class");
		// row 2 is left blank, as between two parts of a class list
		String[][] rows = {{"Name", "Surname"}, {"Ada", "Lovelace"}, null, {"Alan", "Turing"}};
		for (int r = 0; r < rows.length; r++) {
			if (rows[r] != null) {
				org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					row.createCell(c).setCellValue(rows[r][c]);
				}
			}
		}
		try (FileOutputStream out = new FileOutputStream(xlsx)) {
			book.write(out);
		}

		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, target);
		StudentImportDlgFragment dialog = openImport(main, details);
		click(dialog.getView().findViewById(R.id.btn_import_students_excel));
		StudentImportExcelDlgFragment excel = dialog(main, "studentExcelImportDlgFragment");
		click(excel.getView().findViewById(R.id.ll_select_file));
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xlsx)));
		TestSupport.idle(500);
		click(excel.getView().findViewById(R.id.txt_next));
		((android.widget.CheckBox) excel.getView().findViewById(R.id.cb_titles_first_row)).setChecked(true);
		click(excel.getView().findViewById(R.id.txt_next));

		LinearLayout fields = excel.getView().findViewById(R.id.ll_fields);
		// The header has two columns, so two spinners are offered.
		assertEquals(com.melsavik.testing.GroupStudentSupport.shownDialogTexts(), 2, fields.getChildCount());
		chooseField((Spinner) fields.getChildAt(0), main.getString(R.string.student_name));
		chooseField((Spinner) fields.getChildAt(1), main.getString(R.string.student_surname));
		click(excel.getView().findViewById(R.id.txt_import));
		// the blank row is told about and left out
		confirmLatest();
		confirmLatest();
		TestSupport.idle(500);

		assertEquals(new HashSet<>(java.util.Arrays.asList("Lovelace", "Turing")), surnames(target));
	}

	/** The user touches the column's spinner and picks the field it offers under that label. */
	private static void chooseField(Spinner spinner, String field) {
		// The position starts at -1, and the loop keeps the last matching index. The check below
		// needs an index above 0, so a field found only at index 0 also fails as not offered.
		int position = -1;
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (field.equals(spinner.getAdapter().getItem(i))) {
				position = i;
			}
		}
		assertTrue(field + " is offered", position > 0);
		long now = android.os.SystemClock.uptimeMillis();
		// A touch down at (2, 2) is followed by a cancel. The gesture ends without a click, so no
		// drop-down opens before the selection is set.
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 2, 2, 0));
		spinner.setSelection(position);
		TestSupport.idle(300);
		// When the spinner's tag is still null after the idle, the selection listener is called
		// directly, with a null view and the position passed as both position and id.
		if (spinner.getTag() == null) {
			spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		}
	}

	@Test
	@Config(shadows = PlatformTabHost.class)
	public void studentExcelImportNeedsNameAndSurnameColumns() throws Exception {
		Group target = newGroup("Target");
		File xls = new File(TestSupport.app().getFilesDir(), "names-only.xls");
		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		WritableSheet sheet = workbook.createSheet("Class", 0);
		sheet.addCell(new Label(0, 0, "Name"));
		sheet.addCell(new Label(0, 1, "Ada"));
		workbook.write();
		workbook.close();

		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, target);
		StudentImportDlgFragment dialog = openImport(main, details);
		click(dialog.getView().findViewById(R.id.btn_import_students_excel));
		StudentImportExcelDlgFragment excel = dialog(main, "studentExcelImportDlgFragment");
		click(excel.getView().findViewById(R.id.ll_select_file));
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xls)));
		TestSupport.idle(500);
		click(excel.getView().findViewById(R.id.txt_next));
		click(excel.getView().findViewById(R.id.txt_next));
		chooseField((Spinner) ((LinearLayout) excel.getView().findViewById(R.id.ll_fields)).getChildAt(0), main.getString(R.string.student_name));
		click(excel.getView().findViewById(R.id.txt_import));

		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.studentImporter_excel_step3_error_mandatoryFields)));
		assertEquals(0, surnames(target).size());
	}

	@Test
	public void studentClassPictureWithoutDetectedFacesLinksNobody() throws Exception {
		Group target = newGroup("Target");
		addStudent(target, "Ada", "Lovelace");
		File png = new File(TestSupport.app().getFilesDir(), "class.png");
		// A 400 by 300 image of one flat colour gives face detection nothing to find. The no-face
		// label becomes visible once the background search ends.
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF88AA44);
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, target);
		StudentImportDlgFragment dialog = openImport(main, details);
		click(dialog.getView().findViewById(R.id.btn_import_group_picture));
		PictureImportGroupPictureDlgFragment pictures = dialog(main, "studentGroupPictureImportDlgFragment");
		assertNotNull(pictures);

		click(pictures.getView().findViewById(R.id.ll_choose_picture));
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		TestSupport.idle(500);
		click(pictures.getView().findViewById(R.id.txt_next));
		// the faces are looked for in the background
		View noFaces = pictures.getView().findViewById(R.id.txt_no_face_detected);
		TestSupport.waitFor(() -> noFaces.getVisibility() == View.VISIBLE, 10000);
		click(pictures.getView().findViewById(R.id.txt_import));

		// Importing with no faces reports that no student was linked. The existing member's
		// refreshed picture stays null.
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.picturesImport_noStudentsLinked)));
		Student ada = target.getStudentGroupList().get(0).getStudent();
		dao().getStudentDao().refresh(ada);
		assertEquals(null, ada.getPicture());
	}

	@Test
	public void studentsFromASharedCsvFileGoIntoTheChosenGroupSkippingRepeats() throws Exception {
		Group target = newGroup("Target");
		addStudent(target, "Ada", "Lovelace");
		// The CSV uses semicolons under an eight-column header. Its first row repeats the existing
		// member with empty fields. The second fills the id, phone, e-mail and birthday columns.
		File csv = new File(TestSupport.app().getCacheDir(), "students.csv");
		String text = "name;surname;id;address1;address2;phone;email;birthday\n"
				+ "Ada;Lovelace;;;;;;\n"
				+ "Alan;Turing;T-1;;;555 123;alan@school.example;23/06/12\n";
		try (FileOutputStream out = new FileOutputStream(csv)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		// Shared by another app: the file comes in EXTRA_STREAM (the refused file below is opened with ACTION_VIEW).
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csv))
				.setClass(TestSupport.app(), MainActivity.class);
		// The started activity shows the CSV importer under the same fragment tag the group menu's
		// import dialog uses, though its class is StudentCSVImportDlgFragment.
		MainActivity main = TestSupport.start(MainActivity.class, share);
		StudentCSVImportDlgFragment importer = dialog(main, "StudentImportDlgFragment");
		assertNotNull(importer);
		((Spinner) importer.getView().findViewById(R.id.sp_groups)).setSelection(0);
		// Spinner position 0 is chosen before import, which places the rows in the target group.
		click(importer.getView().findViewById(R.id.txt_import));
		confirmLatest();
		// Two distinct surnames mean the repeated student was skipped and the new one added.
		TestSupport.waitFor(() -> surnames(target).size() == 2, 10000);

		assertEquals(new HashSet<>(java.util.Arrays.asList("Lovelace", "Turing")), surnames(target));
		// The second row's id, e-mail and birthday columns must reach the stored student. The
		// birthday is checked only for being present.
		for (StudentGroup member : target.getStudentGroupList()) {
			if ("Turing".equals(member.getStudent().getSurname())) {
				assertEquals("T-1", member.getStudent().getIdent());
				assertEquals("alan@school.example", member.getStudent().getEmail());
				assertNotNull(member.getStudent().getBirthday());
			}
		}
		// the message follows the background insert
		TestSupport.waitFor(() -> TestSupport.latestDialogText().contains(main.getString(R.string.importStudents_repeatsStudent0s)), 10000);
		// The repeats message must be the latest dialog's text once the insert is done.
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.importStudents_repeatsStudent0s)));
	}

	@Test
	public void studentCsvWithoutItsHeaderIsRefused() throws Exception {
		// The header here is comma-separated and has other names than the expected one. The file
		// is opened by ACTION_VIEW rather than shared.
		File csv = new File(TestSupport.app().getCacheDir(), "other.csv");
		try (FileOutputStream out = new FileOutputStream(csv)) {
			out.write("first,last\nAda,Lovelace\n".getBytes(StandardCharsets.UTF_8));
		}
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(csv), "text/csv")
				.setClass(TestSupport.app(), MainActivity.class);
		MainActivity main = TestSupport.start(MainActivity.class, open);

		// No importer is shown, and the file-format error is among the dialog texts shown.
		assertEquals(null, dialog(main, "StudentImportDlgFragment"));
		String shown = com.melsavik.testing.GroupStudentSupport.shownDialogTexts();
		assertTrue(shown, shown.contains(main.getString(R.string.importStudents_errorFileFormat)));
	}
}
