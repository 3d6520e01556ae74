/*
 * Attaches a library document to the sample group from the group details screen, then unlinks it,
 * and checks both the visible resources list and the FileRelation rows. setUp stores one link File
 * named Syllabus before the activity starts, so the library picker has that entry to offer. The
 * lists fill in after each tap, so reads of them go through waitUntil. relations() re-reads the
 * rows from the database rather than from cached entities.
 */
package com.melsavik.additio;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.custom.FloatingAddButtonOptionView;
import com.melsavik.model.DaoSession;
import com.melsavik.model.File;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * A group's resources tab: attaching a document of the files library to the group, and unlinking
 * it again (FileListDlgFragment, AttachFilesHelper, FileRelation rows).
 */
@RunWith(RobolectricTestRunner.class)
public class FileGroupResourcesTest {

	private MainActivity main;
	private DaoSession session;
	private Group group;
	private File syllabus;

	@Before
	public void setUp() {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		session = TestSupport.app().getDaoSession();
		group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		// Role and position are set by hand because this row goes straight into the DAO and not
		// through the screen's add flow.
		syllabus = File.createLink(TestSupport.app(), "Syllabus", "https://school.example/syllabus");
		syllabus.setRole(0);
		syllabus.setPosition(0);
		session.getFileDao().insert(syllabus);
		main = TestSupport.start(MainActivity.class);
	}

	/**
	 * Opens group details for the sample group and opens the floating add menu. It finds the
	 * option by its menu_files label and climbs to that option's FloatingAddButtonOptionView
	 * holder, which is the part that takes the tap.
	 */
	private Fragment openResourcesTab() {
		Fragment details = FilesUiSteps.openGroupDetails(main, R.id.frame_container, new GroupDetailsFragment(), group);
		FilesUiSteps.tap(FilesUiSteps.view(details, R.id.rl_fab));
		View option = FilesUiSteps.textView(details.getView(), main.getString(R.string.menu_files));
		FilesUiSteps.tap(FilesUiSteps.holder(option, FloatingAddButtonOptionView.class));
		return details;
	}

	/**
	 * Polls the condition with a limit of 10000, because the recyclers are filled after the taps
	 * and an immediate read could see them empty.
	 */
	private void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		TestSupport.waitFor(done, 10000);
	}

	private List<FileRelation> relations() {
		// Clearing the session drops cached entities, so the query returns the rows as the screen
		// left them in the database.
		session.clear();
		return FileRelation.getFileRelationsForRelatedObjectGuid(TestSupport.app(), group.getGuid(), "");
	}

	@Test
	public void aLibraryDocumentIsAttachedToTheGroupAndUnlinked() throws Exception {
		Fragment details = openResourcesTab();
		FilesUiSteps.tap(FilesUiSteps.view(details, R.id.img_add));
		FilesUiSteps.pickFromPopup(R.id.action_student_link_file);
		Fragment library = FilesUiSteps.shown(main.getSupportFragmentManager(), "fileListDlgFragment");
		assertNotNull("the files library opens to pick from", library);
		RecyclerView choices = FilesUiSteps.view(library, R.id.rv_folder_list_items);
		waitUntil(() -> FilesUiSteps.row(choices, "Syllabus") != null);
		FilesUiSteps.tap(FilesUiSteps.row(choices, "Syllabus"));
		FilesUiSteps.tap(FilesUiSteps.view(library, R.id.txt_attach));
		// Confirms the alert that appears after tapping attach, before the resources list is
		// checked.
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		RecyclerView resources = FilesUiSteps.view(details, R.id.rv_folder_list_items);
		waitUntil(() -> FilesUiSteps.row(resources, "Syllabus") != null);

		// Exactly one relation is expected: it points at the Syllabus id and has the group
		// relation type.
		List<FileRelation> attached = relations();
		assertEquals(1, attached.size());
		assertEquals(syllabus.getId(), attached.get(0).getFileId());
		assertEquals(Integer.valueOf(FileRelation.TYPE_GROUP), attached.get(0).getType());
		View row = FilesUiSteps.row(resources, "Syllabus");
		assertNotNull("the resources tab lists the attached document", row);

		FilesUiSteps.tap(row.findViewById(R.id.iv_actions));
		FilesUiSteps.pickFromPopup(R.id.action_file_unattach);
		// After the unlink is confirmed, the relation rows drop to zero, but the File row itself
		// must still load from the library.
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> FilesUiSteps.row(resources, "Syllabus") == null);
		assertEquals(0, relations().size());
		assertNotNull("the document stays in the library", session.getFileDao().load(syllabus.getId()));
		assertNull(FilesUiSteps.row(resources, "Syllabus"));
	}
}
