/*
 * Drives the event dialog end to end under Robolectric. An event is stored for a sample group and
 * a three-byte file is written to the cache. The test then walks from the event dialog to its
 * resources list, through the gallery picker and the name dialog. It clears the DAO session so the
 * final checks read the relation and the stored file back from the database rather than from
 * cached entities, then checks that the list shows the new row.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.File;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * An event's resources (FileRelationsListDlgFragment): a document picked from the gallery is
 * named, stored in the library and attached to the event.
 */
@RunWith(RobolectricTestRunner.class)
public class FileEventResourcesTest {

	@Test
	public void aDocumentAddedToAnEventIsStoredAndAttachedToIt() throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		DaoSession session = TestSupport.app().getDaoSession();
		Group group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Event event = new Event();
		event.setTitle("Field trip");
		event.setGroup(group);
		event.setStartDate(new Date());
		// The end is 3,600,000 ms (one hour) after the start, so the event has a positive length.
		event.setEndDate(new Date(System.currentTimeMillis() + 3600000L));
		event.insertOrUpdate(session);
		// The picked file holds exactly three bytes, so the stored copy's length can be checked
		// against 3 at the end.
		java.io.File picked = new java.io.File(TestSupport.app().getCacheDir(), "permission.txt");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write(new byte[]{1, 2, 3});
		}

		MainActivity main = TestSupport.start(MainActivity.class);
		EventDlgFragment.newInstance(event, true).show(main.getSupportFragmentManager(), "eventDlgFragment");
		Fragment eventDialog = FilesUiSteps.shown(main.getSupportFragmentManager(), "eventDlgFragment");
		FilesUiSteps.tap(FilesUiSteps.view(eventDialog, R.id.layout_edit_resource));
		Fragment resources = FilesUiSteps.shown(main.getSupportFragmentManager(), "FileRelationsListDlgFragment");
		assertNotNull("the event's resources open", resources);
		// the event's resources load in the background behind a progress dialog
		TestSupport.waitFor(TestSupport::noProgressShowing, 10000);

		FilesUiSteps.tap(FilesUiSteps.view(resources, R.id.iv_add_resource));
		FilesUiSteps.pickFromPopup(R.id.action_student_add_from_gallery);
		// Robolectric records the started-for-result intent instead of launching a gallery. The
		// test answers it itself with RESULT_OK and a file URI pointing at the cached file.
		ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Gives the main looper time to handle the result and show the naming dialog before it is
		// looked up by tag.
		TestSupport.idle(500);
		Fragment nameDialog = FilesUiSteps.shown(main.getSupportFragmentManager(), "fileNameDlgFragment");
		((EditText) FilesUiSteps.view(nameDialog, R.id.et_file_name)).setText("Signed permission");
		FilesUiSteps.tap(FilesUiSteps.view(nameDialog, R.id.txt_save));
		// Polls for up to ten seconds for a row with the new name, since storing the file and
		// reloading the list finish after the save tap returns.
		TestSupport.waitFor(() -> FilesUiSteps.row(FilesUiSteps.view(resources, R.id.rv_folder_list_items), "Signed permission") != null, 10000);

		// Clearing the session's identity cache forces the loads below to read fresh rows instead
		// of entities held from setup.
		session.clear();
		List<FileRelation> relations = FileRelation.getFileRelationsForRelatedObjectGuid(TestSupport.app(), event.getGuid(), "");
		// Exactly one relation must link the event to a file, and it must be typed as an event
		// relation.
		assertEquals(1, relations.size());
		assertEquals(Integer.valueOf(FileRelation.TYPE_EVENT), relations.get(0).getType());
		File stored = session.getFileDao().load(relations.get(0).getFileId());
		assertEquals("Signed permission", stored.getName());
		// The stored path must point at a copy holding the same three bytes that were picked.
		assertEquals(3L, new java.io.File(stored.getPath()).length());
		assertNotNull("the event's resources list it", FilesUiSteps.row(FilesUiSteps.view(resources, R.id.rv_folder_list_items), "Signed permission"));
	}
}
