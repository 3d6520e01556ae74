/*
 * Note editor page that adds template actions to the shared note editing in its parent class.
 * newInstance puts the note and three lock flags into the arguments. onCreateView builds the view
 * through the parent's initializeView and updateViewFromModel, then wires the options button to a
 * popup menu. The template actions open dialogs with this fragment as target. Those dialogs report
 * back through onActivityResult, where the request code picks the branch. An applied template
 * fills the view, an edit choice opens the template editor, and the folder result updates
 * selectedFolder and its label.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;

import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.TemplateDlgFragment;
import com.melsavik.dialog.TemplateListDlgFragment;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Folder;
import com.melsavik.model.Label;
import com.melsavik.model.Note;

public class AnnotationsPagerEditorFragment extends AbstractNotePagerEditorFragment {

	/**
	 * Used inside anonymous listeners and runnables, where this would refer to the listener
	 * instead of the fragment.
	 */
	private final AnnotationsPagerEditorFragment self = this;
	/**
	 * Request code given to the template editor dialog; onActivityResult has no case for it, so
	 * its result only reaches super.
	 */
	private static final int TEMPLATE_EDITED_TAG = 2;
	/**
	 * Public request codes for the template list dialog; they must differ from each other, from
	 * TEMPLATE_EDITED_TAG and from the folder code below, because the switch routes on them.
	 */
	public static final int APPLY_TEMPLATE_TAG = 0;
	public static final int EDIT_TEMPLATE_TAG = 1;
	
	public AnnotationsPagerEditorFragment() {
	}

	/**
	 * The Boolean arguments are unboxed by putBoolean, so passing null for any lock flag throws
	 * NullPointerException.
	 */
	public static AnnotationsPagerEditorFragment newInstance(Note note, Boolean lockedGroup, Boolean lockedEvent, Boolean lockedStudent) {
		AnnotationsPagerEditorFragment myFragment = new AnnotationsPagerEditorFragment();
		
		Bundle args = new Bundle();
		args.putSerializable("Note", note);
		args.putBoolean("lockedEvent", lockedEvent);
		args.putBoolean("lockedGroup", lockedGroup);
		args.putBoolean("lockedStudent", lockedStudent);
		
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, so cancelling a folder choice leaves
		// selectedFolder and its label as they were.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case EDIT_TEMPLATE_TAG:
					// Expects data to carry the chosen Note under the key Note.class.getName(), as
					// in the apply branch.
					final DialogFragment t = TemplateDlgFragment.newInstance((Note) data
							.getSerializableExtra(Note.class.getName()));
					t.setTargetFragment(self, TEMPLATE_EDITED_TAG);
					t.setRetainInstance(true);
					t.setShowsDialog(true);
					t.show(getFragmentManager(), TemplateDlgFragment.class.getName());
					break;
				case APPLY_TEMPLATE_TAG:
					updateViewFromTemplate((Note) data.getSerializableExtra(Note.class.getName()));
					break;

				case 224: // selectedFolder
					// Acts only when the "Folder" key is present; a present but null Folder clears
					// the selection and shows the "no folder" text.
					if (data != null && data.getExtras() != null
					&& data.getExtras().containsKey("Folder")) {
						selectedFolder = (Folder) data.getExtras().getSerializable("Folder");
						if (selectedFolder != null) {
							txtFolder.setText(selectedFolder.getName());
						} else {
							txtFolder.setText(getString(R.string.folders_folder_none));
						}
					}

					break;
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		context = container.getContext();
		// Create the layout from xml
		final View v = inflater.inflate(R.layout.pager_annotation_editor, container, false);

		initializeView(v);
		// Update layout from model
		updateViewFromModel(savedInstanceState);

		txtDelete.setVisibility(View.GONE);
		// Runs after updateViewFromModel; notes with an event id get no folder row.
		if(note.getEventId() != null){
			v.findViewById(R.id.ll_folder).setVisibility(View.GONE);
		}

		txtOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Hides the soft keyboard before showing the popup so it is not left open under
				// the menu.
				final InputMethodManager inputManager = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

				final PopupMenu popup = new PopupMenu(getActivity(), v);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						switch (item.getItemId()) {
							case R.id.action_note_new_template:
								actionNewTemplate();
								break;
							case R.id.action_note_apply_template:
								actionApplyTemplate();
								break;
							case R.id.action_note_edit_template:
								actionEditTemplate();
								break;
							default:
								break;
						}
						// Returns true for every item, unknown ids included, so each click counts
						// as handled.
						return true;
					}
				});
				final MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.notes_actions, popup.getMenu());
				popup.show();
			}
		});
		return v;
	}

	private void actionNewTemplate() {
		// Runs only for the positive button of the confirmation shown at the end of
		// actionNewTemplate, and then only once checkIfTitleIsEmpty runs the runnable.
		final DialogInterface.OnClickListener chkTitleIsEmpty = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// New template, without reference to group, event or student
					checkIfTitleIsEmpty(new Runnable() {
						@Override
						public void run() {
							// Copies the on-screen edits into note first, so the template includes
							// changes that are not yet saved.
							updateModelFromView();
							final Note newTemplate = new Note(note);
							newTemplate.setId(null); // to generate a new one
							newTemplate.setGroup(null);
							newTemplate.setEvent(null);
							newTemplate.setStudentGroup(null);
							newTemplate.setIsTemplate(true);
							newTemplate.setType(Note.NOTE_DEFAULT_TYPE);
							// Labels below are built from newTemplate.getId() read after this
							// insert, so the insert must come first.
							newTemplate.getDao(context).insert(newTemplate);

							for (final String label : mChipEditTextView.getLabels()) {
								final Label labelModel = new Label(newTemplate.getId(), label);
								labelModel.getDao(context).insert(labelModel);
							}

							// Related files are read from the source note, but each new relation
							// points at the template's GUID; a null relation is skipped and not
							// inserted.
							for (final FileRelation fileRelation : note
									.getRelatedFiles(context)) {
								final FileRelation f = FileRelation.createFileRelationForNote(
										context, fileRelation.getFileId(), newTemplate.getGuid());
								if (f != null) {
									f.getDao(context).insert(f);
								}
							}

							final CustomAlertDialog warningDialog = new CustomAlertDialog(self, null);
							warningDialog.showWarningDialog(getString(R.string.alert),
									getString(R.string.annotation_template_saved));
						}
					});
				}
			}
		};
		// Shown first; nothing is created unless the user confirms this warning.
		final CustomAlertDialog warningDialog = new CustomAlertDialog(this, chkTitleIsEmpty);
		warningDialog.showConfirmDialog(getString(R.string.alert),
				getString(R.string.annotation_template_haveRelatedObjects));
	}

	/**
	 * Apply and edit open the same list dialog; only the request code differs, and that code
	 * chooses the onActivityResult branch.
	 */
	private void actionApplyTemplate() {
		final DialogFragment t = TemplateListDlgFragment.newInstance();
		t.setTargetFragment(self, APPLY_TEMPLATE_TAG);
		t.setShowsDialog(true);
		t.show(getFragmentManager(), TemplateListDlgFragment.class.getName());
	}

	private void actionEditTemplate() {
		final DialogFragment t = TemplateListDlgFragment.newInstance();
		t.setTargetFragment(self, EDIT_TEMPLATE_TAG);
		t.setShowsDialog(true);
		t.show(getFragmentManager(), TemplateListDlgFragment.class.getName());
	}
}
