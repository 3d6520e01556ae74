package com.melsavik.additio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.dialog.FileNameDlgFragment;
import com.melsavik.model.DaoSession;
import com.melsavik.model.File;
import com.melsavik.model.Folder;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Files drawer entry of a logged-in teacher: adding a document, and the row menu (rename,
 * move to a folder, delete).
 */
@RunWith(RobolectricTestRunner.class)
public class FilesLibraryTest {

	private MainActivity main;
	private FilesListFragment files;
	private DaoSession session;

	@Before
	public void setUp() {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		session = TestSupport.app().getDaoSession();
		main = TestSupport.start(MainActivity.class);
		main.displayView(17);
		TestSupport.idle(500);
		files = (FilesListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	private void waitForList() throws InterruptedException {
		TestSupport.waitFor(() -> false, 600);
	}

	/** Adds a document through the add button as the user does, naming it in the name dialog. */
	private File addDocument(String name) throws Exception {
		java.io.File picked = new java.io.File(TestSupport.app().getCacheDir(), "picked.txt");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write("lesson plan".getBytes(StandardCharsets.UTF_8));
		}
		FilesUiSteps.tap(FilesUiSteps.view(files, R.id.rl_fab));
		FilesUiSteps.pickFromPopup(R.id.action_student_link_file);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull("the add button opens a file picker", request);
		Intent picker = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		TestSupport.idle(500);

		FileNameDlgFragment nameDialog = FilesUiSteps.shown(main.getSupportFragmentManager(), "fileNameDlgFragment");
		assertNotNull("the picked file is offered for naming", nameDialog);
		EditText nameField = FilesUiSteps.view(nameDialog, R.id.et_file_name);
		assertEquals("picked", nameField.getText().toString());
		nameField.setText(name);
		FilesUiSteps.tap(FilesUiSteps.view(nameDialog, R.id.txt_save));
		waitForList();
		session.clear();
		List<File> stored = session.getFileDao().queryBuilder().list();
		assertEquals(1, stored.size());
		return stored.get(0);
	}

	private RecyclerView list() {
		return FilesUiSteps.view(files, R.id.rv_folder_list_items);
	}

	private void openRowMenu(String name) {
		android.view.View row = FilesUiSteps.row(list(), name);
		assertNotNull("the list shows " + name, row);
		FilesUiSteps.tap(row.findViewById(R.id.iv_actions));
	}

	@Test
	public void aPickedDocumentIsCopiedNamedAndListed() throws Exception {
		File file = addDocument("Lesson plan");

		assertEquals("Lesson plan", file.getName());
		assertEquals("txt", file.getExtension());
		assertEquals(Integer.valueOf(0), file.getRole());
		java.io.File copy = new java.io.File(file.getPath());
		assertTrue(copy.exists());
		assertEquals(11L, copy.length());
		assertNotNull(FilesUiSteps.row(list(), "Lesson plan"));
	}

	@Test
	public void theRowMenuRenamesMovesIntoAFolderAndDeletes() throws Exception {
		File file = addDocument("Lesson plan");
		Folder folder = Folder.createDefaultFolder(TestSupport.app(), 5, 0, "Term 1");

		openRowMenu("Lesson plan");
		FilesUiSteps.pickFromPopup(R.id.action_file_rename);
		FileNameDlgFragment nameDialog = FilesUiSteps.shown(main.getSupportFragmentManager(), "fileNameDlgFragment");
		((EditText) FilesUiSteps.view(nameDialog, R.id.et_file_name)).setText("Plan v2");
		FilesUiSteps.tap(FilesUiSteps.view(nameDialog, R.id.txt_save));
		waitForList();
		session.clear();
		assertEquals("Plan v2", session.getFileDao().load(file.getId()).getName());

		openRowMenu("Plan v2");
		FilesUiSteps.pickFromPopup(R.id.action_select_folder);
		Fragment selector = FilesUiSteps.shown(main.getSupportFragmentManager(), "folderSelectorDlgFragment");
		assertNotNull(selector);
		waitForList();
		RecyclerView folders = FilesUiSteps.view(selector, R.id.rv_folder_list_items);
		FilesUiSteps.tap(FilesUiSteps.row(folders, "Term 1"));
		FilesUiSteps.tap(FilesUiSteps.view(FilesUiSteps.shown(main.getSupportFragmentManager(), "folderSelectorDlgFragment"), R.id.txt_ok));
		waitForList();
		session.clear();
		assertEquals(folder.getId(), session.getFileDao().load(file.getId()).getFolderId());
		assertNotNull("the folder is listed", FilesUiSteps.row(list(), "Term 1"));

		FilesUiSteps.tap(FilesUiSteps.row(list(), "Term 1"));
		openRowMenu("Plan v2");
		FilesUiSteps.pickFromPopup(R.id.action_file_delete);
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		waitForList();
		session.clear();
		assertNull(session.getFileDao().queryBuilder().unique());
		assertTrue(!new java.io.File(file.getPath()).exists());
	}
}
