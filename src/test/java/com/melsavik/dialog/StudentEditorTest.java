/*
 * Drives the student dialog of the group gradebook under Robolectric. Each test seeds a group,
 * starts MainActivity on the groups screen with the plus plan and opens the group's details
 * fragment. It then reaches the student dialog in one of two ways: the add icon, or a tap on the
 * grid row tagged with the student's id. Changes are typed into the dialog's fields and committed
 * with its save button. Outcomes are read back through the DAO, with a refresh, rather than from
 * the objects held in memory. Work the grid or dialog does in the background is awaited with
 * TestSupport.waitFor, polling for up to 10000 ms. Camera and gallery replies are fed in through
 * the shadow activity's receiveResult.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static com.melsavik.testing.GroupStudentSupport.click;
import static com.melsavik.testing.GroupStudentSupport.confirmLatest;
import static com.melsavik.testing.GroupStudentSupport.dao;
import static com.melsavik.testing.GroupStudentSupport.dialog;
import static com.melsavik.testing.GroupStudentSupport.findByTag;
import static com.melsavik.testing.GroupStudentSupport.mainOnGroups;
import static com.melsavik.testing.GroupStudentSupport.openGroup;
import static com.melsavik.testing.GroupStudentSupport.pickPopup;
import static com.melsavik.testing.GroupStudentSupport.sampleGroup;
import static com.melsavik.testing.GroupStudentSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The student dialog reached from the gradebook grid: add, edit, photo and removal.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentEditorTest {

	/**
	 * The dialog's view must already exist. A field id that is missing from it yields null, so
	 * setText then throws a NullPointerException. The text is set directly rather than typed key
	 * by key.
	 */
	private static void type(StudentDlgFragment editor, int fieldId, String text) {
		((FloatLabeledEditText) editor.getView().findViewById(fieldId)).setText(text);
	}

	/**
	 * The add path clicks the grid's add icon. It looks the dialog up under the same tag as the
	 * edit path, so both paths are checked against one fragment tag.
	 */
	private static StudentDlgFragment openAdd(MainActivity main, GroupDetailsFragment details) {
		click(details.getView().findViewById(R.id.img_add_student));
		return dialog(main, "addStudentDlgFragment");
	}

	/**
	 * The row is found by the student's id used as its view tag. Tapping it opens the dialog
	 * filled with that student.
	 */
	private static StudentDlgFragment openStudent(MainActivity main, GroupDetailsFragment details, Student student) {
		tap(findByTag(details.getView(), student.getId()));
		return dialog(main, "addStudentDlgFragment");
	}

	/**
	 * This helper clicks save and then polls until no fragment with the dialog's tag is found. The
	 * dialog stays open when validation fails, so the required-fields test clicks save itself
	 * instead of calling this.
	 */
	private static void save(MainActivity main, StudentDlgFragment editor) throws InterruptedException {
		click(editor.getView().findViewById(R.id.txt_save));
		TestSupport.waitFor(() -> dialog(main, "addStudentDlgFragment") == null, 10000);
	}

	@Test
	public void studentAddedFromTheGridJoinsTheGroup() throws Exception {
		Group sample = sampleGroup();
		// The member count is captured before the activity starts, so the check below expects
		// exactly one new membership.
		int before = sample.getStudentGroupList().size();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, sample);

		StudentDlgFragment editor = openAdd(main, details);
		assertNotNull(editor);
		type(editor, R.id.edit_name, "Ada");
		type(editor, R.id.edit_surname, "Lovelace");
		type(editor, R.id.edit_email, "ada@school.example");
		type(editor, R.id.edit_subgroup, "B");
		save(main, editor);

		// The group caches its membership list. Resetting it makes the next get reload it, so the
		// new StudentGroup is included.
		sample.resetStudentGroupList();
		List<StudentGroup> members = sample.getStudentGroupList();
		assertEquals(before + 1, members.size());
		// The new member is found by its surname. If several members shared it, the loop would
		// keep the last one.
		StudentGroup added = null;
		for (StudentGroup member : members) {
			if ("Lovelace".equals(member.getStudent().getSurname())) {
				added = member;
			}
		}
		assertNotNull(added);
		assertEquals("Ada", added.getStudent().getName());
		assertEquals("ada@school.example", added.getStudent().getEmail());
		assertEquals("B", added.getSubgroup());
		// the grid reloads its students in the background
		Long id = added.getStudent().getId();
		// The student's id exists only after the save, and the grid draws the new row only after
		// its background reload. The lookup by tag therefore polls before the assertion.
		TestSupport.waitFor(() -> findByTag(details.getView(), id) != null, 10000);
		assertNotNull("the new row shows in the grid", findByTag(details.getView(), id));
	}

	@Test
	public void studentTappedInTheGridIsEditedInPlace() throws Exception {
		Group sample = sampleGroup();
		Student first = sample.getStudentGroupList().get(0).getStudent();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, sample);

		StudentDlgFragment editor = openStudent(main, details, first);
		assertNotNull(editor);
		// This confirms the dialog was filled from the tapped student before any field is changed.
		assertEquals(first.getName(), ((FloatLabeledEditText) editor.getView().findViewById(R.id.edit_name)).getTextString());
		type(editor, R.id.edit_surname, "Renamed");
		type(editor, R.id.edit_responsible1_email, "parent@home.example");
		save(main, editor);

		// load may hand back an entity the DAO session already holds. refresh re-reads the row
		// from the database, so the assertions see what the save wrote.
		Student stored = dao().getStudentDao().load(first.getId());
		dao().getStudentDao().refresh(stored);
		assertEquals("Renamed", stored.getSurname());
		assertEquals("parent@home.example", stored.getResponsible1Email());
		// Editing must leave memberships alone. The number of StudentGroup rows stored for this
		// group id must equal the size of the group's list.
		assertEquals(sample.getStudentGroupList().size(), dao().getStudentGroupDao().queryBuilder()
				.where(com.melsavik.model.StudentGroupDao.Properties.GroupId.eq(sample.getId())).list().size());
	}

	@Test
	public void studentNeedsANameAndASurname() throws Exception {
		Group sample = sampleGroup();
		// The total student count, not the group's member count, is compared afterwards. A stray
		// row in any group would therefore show up.
		long before = dao().getStudentDao().count();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, sample);
		StudentDlgFragment editor = openAdd(main, details);
		type(editor, R.id.edit_name, "Ada");
		// Save is clicked directly because the save helper would wait for a dialog that is meant
		// to stay open.
		click(editor.getView().findViewById(R.id.txt_save));

		// With only a name typed, a message holding the required-fields text is shown. No student
		// row is written, and the editor remains added.
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.student_requiredFields)));
		assertEquals(before, dao().getStudentDao().count());
		assertTrue(editor.isAdded());
	}

	@Test
	public void studentPhotoPickedAsAFileIsSaved() throws Exception {
		Group sample = sampleGroup();
		Student first = sample.getStudentGroupList().get(0).getStudent();
		// The picture is cleared and stored first, so the non-null check at the end can only pass
		// through the picked file.
		first.setPicture(null);
		first.update();
		File png = new File(TestSupport.app().getFilesDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 320 by 240 ARGB bitmap is compressed as PNG at quality 100 into the app's files
			// directory. The picker reply then points at a real image file.
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		StudentDlgFragment editor = openStudent(main, openGroup(main, sample), first);

		click(editor.getView().findViewById(R.id.img_photo));
		StudentPhotoDlgFragment photo = dialog(main, "studentPhotoDlgFragment");
		click(photo.getView().findViewById(R.id.btn_select_exisiting));
		// The photo dialog's gallery request is taken from the shadow activity. It is answered
		// with RESULT_OK and the file's Uri, as a picker returns it.
		Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The idle lets the activity result reach the dialog before save is clicked.
		TestSupport.idle(500);
		save(main, editor);

		Student stored = dao().getStudentDao().load(first.getId());
		dao().getStudentDao().refresh(stored);
		assertNotNull("the picked photo is the student's picture", stored.getPicture());
	}

	@Test
	public void studentPhotoTakenWithTheCameraIsSavedAndCanBeDeleted() throws Exception {
		Group sample = sampleGroup();
		Student first = sample.getStudentGroupList().get(0).getStudent();
		first.setPicture(null);
		first.update();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, sample);
		StudentDlgFragment editor = openStudent(main, details, first);

		click(editor.getView().findViewById(R.id.img_photo));
		StudentPhotoDlgFragment photo = dialog(main, "studentPhotoDlgFragment");
		assertNotNull(photo);
		// With no picture stored, the photo dialog hides its delete button.
		assertEquals(View.GONE, photo.getView().findViewById(R.id.btn_delete).getVisibility());
		click(photo.getView().findViewById(R.id.btn_take_picture));
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		// The take-picture button must start the standard image-capture action for a result.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		// The bitmap is filled with an opaque colour. It is returned in the "data" extra, where
		// the capture action puts its thumbnail.
		shot.eraseColor(0xFF3366CC);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		TestSupport.idle(500);
		save(main, editor);

		Student stored = dao().getStudentDao().load(first.getId());
		dao().getStudentDao().refresh(stored);
		assertNotNull(stored.getPicture());
		// A stored picture must be a non-empty byte array, not just a non-null one.
		assertTrue(stored.getPicture().length > 0);

		// The dialog is reopened for the stored student, the photo's delete button is clicked and
		// the dialog saved. The refreshed row must then hold no picture.
		editor = openStudent(main, details, stored);
		click(editor.getView().findViewById(R.id.img_photo));
		photo = dialog(main, "studentPhotoDlgFragment");
		click(photo.getView().findViewById(R.id.btn_delete));
		save(main, editor);
		dao().getStudentDao().refresh(stored);
		assertNull(stored.getPicture());
	}

	@Test
	public void studentRemovedFromTheGroupAfterTheSafeDeleteConfirmation() throws Exception {
		Group sample = sampleGroup();
		StudentGroup member = sample.getStudentGroupList().get(0);
		Student student = member.getStudent();
		int before = sample.getStudentGroupList().size();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, sample);
		StudentDlgFragment editor = openStudent(main, details, student);

		// Delete is reached through the actions popup rather than a button of its own.
		click(editor.getView().findViewById(R.id.txt_actions));
		pickPopup(R.id.action_student_delete);
		// Removal takes two confirmations. The first answers the delete prompt, and the second
		// dialog must be present before it is confirmed in turn.
		confirmLatest();
		assertNotNull(dialog(main, "SafeDeleteDialog"));
		confirmLatest();
		// the grid reloads its students in the background once the student is gone
		TestSupport.waitFor(() -> {
			sample.resetStudentGroupList();
			return sample.getStudentGroupList().size() == before - 1 && findByTag(details.getView(), student.getId()) == null;
		}, 10000);
		com.melsavik.testing.GroupStudentSupport.waitForGrid(details);

		// The membership list is reset once more, so the final count comes from the database
		// rather than from the last poll.
		sample.resetStudentGroupList();
		assertEquals(before - 1, sample.getStudentGroupList().size());
		// getStudentGroupByGroup returning null shows that the membership row itself is gone, not
		// just hidden.
		assertNull(student.getStudentGroupByGroup(sample));
		assertNull("the row leaves the grid", findByTag(details.getView(), student.getId()));
		// Once the removal is done, the editor is no longer added to its activity.
		assertFalse(editor.isAdded());
	}

	@Test
	public void studentOfASharedGroupIsRemovedOnlyByItsOwner() throws Exception {
		Group sample = sampleGroup();
		// The role is set to 1 and stored before the activity starts, so the gradebook reads it.
		// With that role, picking delete must show the no-owner message and keep the membership.
		sample.setRole(1);
		sample.update();
		Student student = sample.getStudentGroupList().get(0).getStudent();
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, sample);
		StudentDlgFragment editor = openStudent(main, details, student);

		click(editor.getView().findViewById(R.id.txt_actions));
		pickPopup(R.id.action_student_delete);

		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.studentGroup_delete_noOwner_message)));
		assertNotNull(student.getStudentGroupByGroup(sample));
	}

	@Test
	public void studentEventStartingAtMidnightIsListed() throws Exception {
		Group sample = sampleGroup();
		StudentGroup member = sample.getStudentGroupList().get(0);
		// The event starts tomorrow at exactly 00:00:00.000 local time. A start on the day
		// boundary is the case under test.
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DAY_OF_MONTH, 1);
		day.set(java.util.Calendar.HOUR_OF_DAY, 0);
		day.set(java.util.Calendar.MINUTE, 0);
		day.set(java.util.Calendar.SECOND, 0);
		day.set(java.util.Calendar.MILLISECOND, 0);
		com.melsavik.model.Event event = new com.melsavik.model.Event();
		event.setTitle("Early trip");
		event.setGroup(sample);
		event.setStudentGroup(member);
		event.setStartDate(day.getTime());
		// The end is the start plus 3600000 ms, so the event lasts one hour and stays within that
		// day.
		event.setEndDate(new java.util.Date(day.getTimeInMillis() + 3600000L));
		// The event is linked to both the group and the member and stored before the activity
		// starts, so the dialog's query can find it.
		event.insertOrUpdate(dao());
		MainActivity main = mainOnGroups(TestSupport.PLAN_PLUS);
		GroupDetailsFragment details = openGroup(main, sample);

		StudentDlgFragment editor = openStudent(main, details, member.getStudent());
		// Clicking the events section brings up the events pager. The test then waits for its list
		// adapter to hold at least one row.
		click(editor.getView().findViewById(R.id.layout_events));
		StudentDlgPagerEvents events = editor.getPagerStudentEvents();
		// the events load in the background
		TestSupport.waitFor(() -> events.getListView().getAdapter() != null && events.getListView().getAdapter().getCount() > 0, 10000);

		// With events listed, the empty-list label must be hidden.
		assertEquals(View.GONE, events.getView().findViewById(R.id.txt_no_items).getVisibility());
		assertTrue(events.getListView().getAdapter().getCount() > 0);
	}
}
