/*
 * Exercises the drawer's notes list: labelled notes, Starter-plan folder limits, templates, the
 * audio recorder, date display and search. openNotes must run before the helpers that use its
 * fields. It logs in with the given plan, opens drawer entry 16, waits for the loading progress to
 * close and keeps the app and list fragment in fields. newNote reaches the editor dialog through
 * the floating button's popup, choose taps an item of the latest popup, and stored reads notes
 * back from a cleared session filtered by the template flag. Some tests insert rows before
 * openNotes, so the list loads those rows when it opens.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.custom.AdditioLabelsTextView;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.dialog.AnnotationDlgFragment;
import com.melsavik.dialog.TemplateListDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AttachFilesHelper;
import com.melsavik.model.Label;
import com.melsavik.model.Note;
import com.melsavik.model.NoteDao;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's Notes: writing a labelled note, the Starter limit on folders, note templates and
 * the audio recorder that attaches a clip.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteScreensTest {

	private AppCommons app;
	private AnnotationsListFragment notes;

	private void openNotes(int plan) throws InterruptedException {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(plan);
		app = TestSupport.app();
		MainActivity main = TestSupport.start(MainActivity.class);
		main.displayView(16);
		TestSupport.idle(1000);
		// the notes list loads in the background behind a progress dialog
		TestSupport.waitFor(TestSupport::noProgressShowing, 10000);
		notes = (AnnotationsListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	private static void choose(int itemId) {
		// ShadowPopupMenu holds the most recently shown popup. The item is clicked by handing it
		// to that popup's listener, and a 500 ms idle lets the resulting dialog or action finish.
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
		TestSupport.idle(500);
	}

	private View newNote() {
		// rl_fab is nested inside the floating add button view, so the lookup goes through both
		// ids.
		notes.getView().findViewById(R.id.floating_add_button).findViewById(R.id.rl_fab).performClick();
		TestSupport.idle(300);
		choose(R.id.action_add_element);
		// Only one editor should be open at a time. The dialog is found by its tag, and the caller
		// gets its root view.
		AnnotationDlgFragment dialog = (AnnotationDlgFragment) notes.getFragmentManager().findFragmentByTag("annotationsDlgFragment");
		assertNotNull(dialog);
		return dialog.getView();
	}

	private List<Note> stored(boolean templates) {
		// Clearing first makes the query read saved rows rather than entities cached by the
		// session.
		app.getDaoSession().clear();
		return app.getDaoSession().getNoteDao().queryBuilder().where(NoteDao.Properties.IsTemplate.eq(templates)).list();
	}

	private static List<String> labels(Note note) {
		List<String> names = new ArrayList<>();
		for (Label label : note.getLabelList()) {
			names.add(label.getName());
		}
		// Sorting makes the label comparisons independent of the order the relation returns them
		// in.
		Collections.sort(names);
		return names;
	}

	@Test
	public void aNoteIsWrittenWithItsLabelsAndListed() throws Exception {
		openNotes(TestSupport.PLAN_PLUS);
		View editor = newNote();
		((FloatLabeledEditText) editor.findViewById(R.id.edit_name)).setText("Trip to the museum");
		((AdditioLabelsTextView) editor.findViewById(R.id.chipView)).buildTextFromLabelCollection(java.util.Arrays.asList("Outing"));
		editor.findViewById(R.id.txt_save).performClick();
		// The title is typed and the label set before save is clicked. The wait lasts until the
		// list shows the new title, up to 10 seconds.
		TestSupport.waitFor(() -> TestSupport.viewTexts(notes.getView()).contains("Trip to the museum"), 10000);

		List<Note> saved = stored(false);
		assertEquals(1, saved.size());
		assertEquals("Trip to the museum", saved.get(0).getTitle());
		assertEquals(java.util.Arrays.asList("Outing"), labels(saved.get(0)));
		assertTrue(TestSupport.viewTexts(notes.getView()).contains("Trip to the museum"));
	}

	@Test
	public void starterNotesHaveNoFolders() throws Exception {
		openNotes(TestSupport.PLAN_STARTER);
		notes.getView().findViewById(R.id.floating_add_button).findViewById(R.id.rl_fab).performClick();
		TestSupport.idle(300);
		choose(R.id.action_add_folder);
		// On the Starter plan, choosing to add a folder shows the limitation dialog, and no folder
		// editor is added.
		assertTrue(TestSupport.latestDialogText().contains(app.getString(R.string.catalyst_limitation)));
		assertNull(notes.getFragmentManager().findFragmentByTag("FolderEditorDlgFragment"));
	}

	@Test
	public void aNoteSavedAsTemplateIsAppliedToANewNote() throws Exception {
		openNotes(TestSupport.PLAN_PLUS);
		View editor = newNote();
		((FloatLabeledEditText) editor.findViewById(R.id.edit_name)).setText("Lesson log");
		((AdditioLabelsTextView) editor.findViewById(R.id.chipView)).buildTextFromLabelCollection(java.util.Arrays.asList("Routine"));
		editor.findViewById(R.id.txt_options).performClick();
		TestSupport.idle(300);
		choose(R.id.action_note_new_template);
		// The positive answer confirms saving the editor contents as a template. The checks below
		// expect a template with no group and no ordinary note.
		TestSupport.clickAlertButton(DialogInterface.BUTTON_POSITIVE);

		List<Note> templates = stored(true);
		assertEquals(1, templates.size());
		assertEquals("Lesson log", templates.get(0).getTitle());
		assertNull(templates.get(0).getGroupId());
		assertEquals(java.util.Arrays.asList("Routine"), labels(templates.get(0)));
		assertTrue(stored(false).isEmpty());

		AnnotationDlgFragment first = (AnnotationDlgFragment) notes.getFragmentManager().findFragmentByTag("annotationsDlgFragment");
		// The first editor is dismissed before a second one opens, so the tag lookup in newNote
		// finds the new dialog.
		first.dismiss();
		TestSupport.idle(300);
		editor = newNote();
		editor.findViewById(R.id.txt_options).performClick();
		TestSupport.idle(300);
		choose(R.id.action_note_apply_template);
		DialogFragment list = null;
		// The template list can sit in a child fragment manager, so every fragment is searched
		// recursively. If several match, the last one found is kept.
		for (Fragment fragment : allFragments(notes.getFragmentManager())) {
			if (fragment instanceof TemplateListDlgFragment) {
				list = (DialogFragment) fragment;
			}
		}
		assertNotNull(list);
		final ListView rows = list.getView().findViewById(R.id.lv_template);
		TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 10000);
		// The row view is built by the adapter at position 0 and clicked as the only template,
		// then the editor's labels are checked.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		TestSupport.idle(300);
		List<String> applied = ((AdditioLabelsTextView) editor.findViewById(R.id.chipView)).getLabels();
		assertEquals(java.util.Arrays.asList("Routine"), applied);
	}

	/**
	 * Collects fragments depth-first, descending only into fragments that are added. The result
	 * lists each parent before its children.
	 */
	private static List<Fragment> allFragments(androidx.fragment.app.FragmentManager manager) {
		List<Fragment> all = new ArrayList<>();
		for (Fragment fragment : manager.getFragments()) {
			all.add(fragment);
			if (fragment.isAdded()) {
				all.addAll(allFragments(fragment.getChildFragmentManager()));
			}
		}
		return all;
	}

	/** Takes the place of the screens that attach a recording: keeps the result they get. */
	public static class Attacher extends Fragment {
		/**
		 * Stays null unless a result with request code 94 and RESULT_OK arrives.
		 */
		Intent result;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == 94 && resultCode == Activity.RESULT_OK) {
				result = data;
			}
		}
	}

	@Test
	public void aRecordedClipIsHandedToTheScreenThatAttachesIt() throws Exception {
		openNotes(TestSupport.PLAN_PLUS);
		Attacher attacher = new Attacher();
		notes.getFragmentManager().beginTransaction().add(attacher, "attacher").commitNow();
		// The helper fragment is added first, so recordAudio has a host for the recorder dialog,
		// which is then found by tag on the same manager.
		AttachFilesHelper.recordAudio(attacher);
		TestSupport.idle(500);
		DialogFragment recorder = (DialogFragment) notes.getFragmentManager().findFragmentByTag("audioRecordDlgFragment");
		View view = recorder.getView();
		// Save stays disabled until something has been recorded.
		assertTrue(!view.findViewById(R.id.txt_save).isEnabled());

		view.findViewById(R.id.btn_record).performClick();
		// Reads the dialog's private mRecorder by reflection to check the recorder's encoding bit
		// rate through its shadow. The test depends on that field name.
		java.lang.reflect.Field field = recorder.getClass().getDeclaredField("mRecorder");
		field.setAccessible(true);
		assertEquals("16 kbps", 16000, shadowOf((android.media.MediaRecorder) field.get(recorder)).getAudioEncodingBitRate());
		// Two seconds pass between the start tap and the stop tap, then save and play are expected
		// to be enabled.
		TestSupport.idle(2000);
		view.findViewById(R.id.btn_record).performClick();
		TestSupport.idle(300);
		assertTrue(view.findViewById(R.id.txt_save).isEnabled());
		assertTrue(view.findViewById(R.id.btn_play).isEnabled());
		view.findViewById(R.id.txt_save).performClick();
		TestSupport.idle(300);

		assertNotNull(attacher.result);
		String expected = "file://" + new File(app.getFilesDir(), app.getString(R.string.file_newAudio) + ".m4a").getPath();
		assertEquals(expected, attacher.result.getStringExtra("FileUriString"));
		// After save the recorder dialog is no longer added.
		assertTrue(!recorder.isAdded());
	}

	private Note storedNote(String title, java.util.Date date) {
		// Builds an unsaved, undeleted note whose title also fills its HTML and plain text. The
		// date is wrapped in a NonUTCDate.
		Note note = new Note();
		note.setTitle(title);
		note.setHtmlText("<p>" + title + "</p>");
		note.setText(title);
		note.setDeleted(0);
		note.setDate(new com.melsavik.model.NonUTCDate(date));
		return note;
	}

	@Test
	public void aNoteFromTheSameDayOfAnotherYearShowsItsDate() throws Exception {
		java.util.Calendar lastYear = java.util.Calendar.getInstance();
		lastYear.add(java.util.Calendar.YEAR, -1);
		TestSupport.app().getDaoSession().getNoteDao().insert(storedNote("Parents meeting", lastYear.getTime()));
		openNotes(TestSupport.PLAN_PLUS);

		// A note exactly one year old is expected to appear with its full date and time in
		// dd/MM/yyyy HH:mm form.
		String shown = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").format(lastYear.getTime());
		assertTrue(TestSupport.viewTexts(notes.getView()).contains(shown));
	}

	@Test
	public void searchLeavesOutTheGroupNotesOfAFolder() throws Exception {
		com.melsavik.model.DaoSession session = TestSupport.app().getDaoSession();
		// The folder and its only note are stored before the list opens. The note belongs both to
		// the folder and to a new sample group.
		com.melsavik.model.Folder folder = new com.melsavik.model.Folder();
		folder.setName("Trips");
		folder.setType(6);
		folder.setPosition(0);
		folder.setOpen(true);
		folder.setDeleted(0);
		folder.setGuid(java.util.UUID.randomUUID().toString());
		session.getFolderDao().insert(folder);
		Note note = storedNote("Field trip", new java.util.Date());
		note.setFolder(folder);
		note.setGroup(com.melsavik.model.Group.createSampleGroup(TestSupport.app(),
				com.melsavik.model.Rubric.createSampleRubric(TestSupport.app())));
		session.getNoteDao().insert(note);
		openNotes(TestSupport.PLAN_PLUS);

		((AdditioLabelsTextView) notes.getView().findViewById(R.id.chipView)).setText("Field");
		TestSupport.idle(500);
		// the folder's only note belongs to a group, which the folder list leaves out
		assertTrue(!TestSupport.viewTexts(notes.getView()).contains("Trips"));
	}
}
