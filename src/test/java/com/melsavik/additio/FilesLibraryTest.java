/*
 * Exercises the Files screen of a logged-in Plus user at drawer position 17: adding a picked
 * document, renaming it, moving it into a folder, deleting it, sharing it, mailing it, showing its
 * relations and reordering by drag. setUp keeps the FilesListFragment in the files field. Tests
 * that insert rows directly show position 17 again and refresh that field so the list reloads.
 * addDocument walks the real pick-and-name flow and returns the stored File, and waitForList makes
 * each list read wait until the loading dialog is gone.
 */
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
import com.melsavik.model.FileRelation;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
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
		FilesUiSteps.forgetFileProviderRoots();
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		session = TestSupport.app().getDaoSession();
		main = TestSupport.start(MainActivity.class);
		main.displayView(17);
		TestSupport.idle(500);
		files = (FilesListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** Waits until the list's loading (and saving) work is over and the list shows what is expected. */
	private void waitForList(java.util.function.BooleanSupplier shown) throws InterruptedException {
		// The progress dialog is checked first, because a list read while loading or saving runs
		// can show old rows and pass or fail too early; a null dialog counts as idle.
		TestSupport.waitFor(() -> (files.sharedProgressDialog == null || !files.sharedProgressDialog.isShowing()) && shown.getAsBoolean(), 10000);
	}

	private boolean listed(String name) {
		return FilesUiSteps.row(list(), name) != null;
	}

	/** Adds a document through the add button as the user does, naming it in the name dialog. */
	private File addDocument(String name) throws Exception {
		// The picked file holds the 11 UTF-8 bytes of "lesson plan", which is the length later
		// checked on the stored copy.
		java.io.File picked = new java.io.File(TestSupport.app().getCacheDir(), "picked.txt");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write("lesson plan".getBytes(StandardCharsets.UTF_8));
		}
		FilesUiSteps.tap(FilesUiSteps.view(files, R.id.rl_fab));
		FilesUiSteps.pickFromPopup(R.id.action_student_link_file);
		// The picker is started for a result inside a chooser, so the actual GET_CONTENT request
		// is the chooser's EXTRA_INTENT.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull("the add button opens a file picker", request);
		Intent picker = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// Answers that request with RESULT_OK and a file Uri, as a picker app would.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		TestSupport.idle(500);

		FileNameDlgFragment nameDialog = FilesUiSteps.shown(main.getSupportFragmentManager(), "fileNameDlgFragment");
		assertNotNull("the picked file is offered for naming", nameDialog);
		EditText nameField = FilesUiSteps.view(nameDialog, R.id.et_file_name);
		// The name field is prefilled from the picked file's name without its extension:
		// picked.txt gives picked.
		assertEquals("picked", nameField.getText().toString());
		nameField.setText(name);
		FilesUiSteps.tap(FilesUiSteps.view(nameDialog, R.id.txt_save));
		waitForList(() -> listed(name));
		// Clearing the session makes the query read the database. Expecting exactly one row means
		// callers must start from an empty library.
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
		// A zero height means the button is hidden or not laid out, and tapping it would prove
		// nothing.
		assertTrue("the row's actions button can be seen", row.findViewById(R.id.iv_actions).getHeight() > 0);
		FilesUiSteps.tap(row.findViewById(R.id.iv_actions));
	}

	@Test
	public void aPickedDocumentIsCopiedNamedAndListed() throws Exception {
		// the action bar's title can be read on the white bar the screen sets
		assertTrue(FilesUiSteps.textView(main.getWindow().getDecorView(), main.getString(R.string.app_name)).getCurrentTextColor() << 8 != 0xFFFFFF00);
		// with no files yet the screen says so, until a file is listed
		android.widget.TextView empty = FilesUiSteps.textView(files.getView(), main.getString(R.string.filesList_empty));
		assertNotNull(empty);
		// Waits until the empty text is shown, so the check is not made before the first load
		// finishes.
		waitForList(empty::isShown);
		assertTrue(empty.isShown());
		File file = addDocument("Lesson plan");
		assertTrue(!empty.isShown());

		// The stored document keeps the chosen name, gets the txt extension and role 0, and its
		// path points at an 11-byte copy that exists on disk.
		assertEquals("Lesson plan", file.getName());
		assertEquals("txt", file.getExtension());
		assertEquals(Integer.valueOf(0), file.getRole());
		java.io.File copy = new java.io.File(file.getPath());
		assertTrue(copy.exists());
		assertEquals(11L, copy.length());
		assertNotNull(FilesUiSteps.row(list(), "Lesson plan"));
		// the search field is found above the list, not under it at the foot of the screen
		int[] search = new int[2], rows = new int[2];
		// getLocationOnScreen fills x and then y, so index 1 compares the tops; a smaller y means
		// the search field sits higher.
		FilesUiSteps.view(files, R.id.edt_search).getLocationOnScreen(search);
		list().getLocationOnScreen(rows);
		assertTrue(search[1] < rows[1]);
	}

	@Test
	public void theRowMenuRenamesMovesIntoAFolderAndDeletes() throws Exception {
		File file = addDocument("Lesson plan");
		// The folder is created directly in storage, and the folder selector later finds it by its
		// title, Term 1.
		Folder folder = Folder.createDefaultFolder(TestSupport.app(), 5, 0, "Term 1");

		openRowMenu("Lesson plan");
		FilesUiSteps.pickFromPopup(R.id.action_file_rename);
		FileNameDlgFragment nameDialog = FilesUiSteps.shown(main.getSupportFragmentManager(), "fileNameDlgFragment");
		((EditText) FilesUiSteps.view(nameDialog, R.id.et_file_name)).setText("Plan v2");
		FilesUiSteps.tap(FilesUiSteps.view(nameDialog, R.id.txt_save));
		// The rename must show in the list and also be written to the stored File.
		waitForList(() -> listed("Plan v2"));
		session.clear();
		assertEquals("Plan v2", session.getFileDao().load(file.getId()).getName());

		openRowMenu("Plan v2");
		FilesUiSteps.pickFromPopup(R.id.action_select_folder);
		Fragment selector = FilesUiSteps.shown(main.getSupportFragmentManager(), "folderSelectorDlgFragment");
		assertNotNull(selector);
		RecyclerView folders = FilesUiSteps.view(selector, R.id.rv_folder_list_items);
		waitForList(() -> FilesUiSteps.row(folders, "Term 1") != null);
		FilesUiSteps.tap(FilesUiSteps.row(folders, "Term 1"));
		FilesUiSteps.tap(FilesUiSteps.view(FilesUiSteps.shown(main.getSupportFragmentManager(), "folderSelectorDlgFragment"), R.id.txt_ok));
		// After the move, the top level shows the folder and no longer the document, which now
		// lives inside that folder.
		waitForList(() -> listed("Term 1") && !listed("Plan v2"));
		session.clear();
		assertEquals(folder.getId(), session.getFileDao().load(file.getId()).getFolderId());
		assertNotNull("the folder is listed", FilesUiSteps.row(list(), "Term 1"));

		// Tapping the folder row opens it, and the document is listed there again.
		FilesUiSteps.tap(FilesUiSteps.row(list(), "Term 1"));
		waitForList(() -> listed("Plan v2"));
		openRowMenu("Plan v2");
		FilesUiSteps.pickFromPopup(R.id.action_file_delete);
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		waitForList(() -> !listed("Plan v2"));
		session.clear();
		// A null result means no File row remains, and the next line checks that the copy on disk
		// is gone too.
		assertNull(session.getFileDao().queryBuilder().unique());
		assertTrue(!new java.io.File(file.getPath()).exists());
	}

	@Test
	public void aDocumentIsSharedMailedAndShowsWhatItIsAttachedTo() throws Exception {
		File file = addDocument("Lesson plan");
		Group group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		// The relation is written straight to the DAO, so the screen is shown again and the
		// fragment field refreshed to get a list that includes it.
		session.getFileRelationDao().insert(FileRelation.createFileRelationForGroup(TestSupport.app(), file.getId(), group.getGuid()));
		main.displayView(17);
		TestSupport.idle(500);
		files = (FilesListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		waitForList(() -> listed("Lesson plan"));

		openRowMenu("Lesson plan");
		FilesUiSteps.pickFromPopup(R.id.action_file_share);
		// Share and mail each start a chooser, and the intent under test is the chooser's
		// EXTRA_INTENT.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.melsavik.additio.fileprovider", stream.getAuthority());
		// The shared Uri comes from the app's file provider, and its path ends with the name plus
		// extension, Lesson plan.txt.
		assertTrue(stream.getPath().endsWith("/Lesson plan.txt"));

		openRowMenu("Lesson plan");
		FilesUiSteps.pickFromPopup(R.id.action_file_email);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Lesson plan", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

		android.view.View row = FilesUiSteps.row(list(), "Lesson plan");
		android.widget.TextView attachedTo = row.findViewById(R.id.txt_description);
		// The row's description ends with the related group's title, and tapping it opens the
		// relations list.
		assertTrue(attachedTo.getText().toString().endsWith(group.getTitle()));
		FilesUiSteps.tap(attachedTo);
		Fragment relations = FilesUiSteps.shown(main.getSupportFragmentManager(), "FileRelationsInfoListFragment");
		assertNotNull("tapping what it is attached to lists the relations", relations);
		waitForList(() -> FilesUiSteps.texts(relations.getView()).contains(group.getTitle()));
		assertTrue(FilesUiSteps.texts(relations.getView()).contains(group.getTitle()));
	}

	@Test
	public void sortingDragsADocumentAboveAnother() throws Exception {
		// Two link Files are inserted with positions 0 and 1, so Alpha starts above Beta.
		for (String name : new String[]{"Alpha", "Beta"}) {
			File link = File.createLink(TestSupport.app(), name, "https://school.example/" + name);
			link.setRole(0);
			link.setPosition(name.equals("Alpha") ? 0 : 1);
			session.getFileDao().insert(link);
		}
		main.displayView(17);
		TestSupport.idle(500);
		files = (FilesListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		waitForList(() -> listed("Alpha") && listed("Beta"));

		// The sort dialog is opened by handing the fragment a menu item with the sort id.
		files.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_sort_files));
		Fragment sort = FilesUiSteps.shown(main.getSupportFragmentManager(), "sortFolderItemsDlgFragment");
		assertNotNull("the sort dialog opens", sort);
		com.melsavik.custom.SortListView<?> rows = findSortList(sort.getView());
		assertNotNull(rows);
		// Long-pressing row 1 picks up Beta, then a move to one pixel below row 0's top and a
		// release drop it in first place.
		android.view.View beta = rows.getChildAt(1);
		rows.getOnItemLongClickListener().onItemLongClick(rows, beta, 1, rows.getItemIdAtPosition(1));
		long now = android.os.SystemClock.uptimeMillis();
		float y = rows.getChildAt(0).getTop() + 1;
		rows.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, 5, y, 0));
		rows.onTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, 5, y, 0));
		FilesUiSteps.tap(FilesUiSteps.view(sort, R.id.txt_save));
		// The check that the index is at least 0 rules out the -1 of a missing Beta, which would
		// otherwise count as above Alpha.
		waitForList(() -> FilesUiSteps.texts(list()).indexOf("Beta") >= 0 && FilesUiSteps.texts(list()).indexOf("Beta") < FilesUiSteps.texts(list()).indexOf("Alpha"));

		session.clear();
		// Reading positions back in ascending order must now give Beta first.
		List<File> ordered = session.getFileDao().queryBuilder().orderAsc(com.melsavik.model.FileDao.Properties.Position).list();
		assertEquals("Beta", ordered.get(0).getName());
		assertEquals("Alpha", ordered.get(1).getName());
		RecyclerView shown = list();
		assertTrue(FilesUiSteps.texts(shown).indexOf("Beta") < FilesUiSteps.texts(shown).indexOf("Alpha"));
	}

	/**
	 * Depth-first search of the view tree that returns the first SortListView found, or null when
	 * there is none.
	 */
	private static com.melsavik.custom.SortListView<?> findSortList(android.view.View root) {
		if (root instanceof com.melsavik.custom.SortListView) {
			return (com.melsavik.custom.SortListView<?>) root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				com.melsavik.custom.SortListView<?> found = findSortList(((android.view.ViewGroup) root).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
