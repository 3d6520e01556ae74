/*
 * Edits a Note inside a dialog whose pages sit in a non-swipeable pager: the editor, a file
 * picker, a group picker and a student picker. onCreate builds or recovers the page fragments and
 * gives each picker a listener that changes the shared Note, refreshes the editor and sends the
 * pager back to page 0. onStart wires the editor's callbacks for save, delete, cancel and page
 * switching. Outcomes go to the target fragment's onActivityResult: RESULT_OK with the note after
 * a save, code 23 after a delete or cancel. Activity results that arrive while the dialog is not
 * started are queued and replayed from onResume, and attached files are written in a database
 * transaction on a background task.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melsavik.adapter.PagerAdapter;
import com.melsavik.additio.AbstractNotePagerEditorFragment;
import com.melsavik.additio.AnnotationSelectorFragment;
import com.melsavik.additio.AnnotationsPagerEditorFragment;
import com.melsavik.additio.AnnotationsPagerFilesFragment;
import com.melsavik.additio.AnnotationsPagerGroupFragment;
import com.melsavik.additio.AnnotationsPagerStudentFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.CountlyManager;
import com.melsavik.domain.FileManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.AttachFilesHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.FileDao;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.NoteDao;
import com.melsavik.model.StudentGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The Note is shared by reference with the editor, the file page and the student page, so a picker
 * listener's change to it shows up in the editor after refresh() without copying.
 */
public class AnnotationDlgFragment extends AnnotationBaseDlgFragment {

    /**
     * Set in onCreateView, not onCreate, so the DAO lookups, keyboard hiding and file helpers that
     * use it depend on the view having been created.
     */
    private FragmentActivity context;
    private View rootView;
    private FloatingHelpLayout floatingHelp;

    private NonSwipeableViewPager pager = null;
    private PagerAdapter adapter = null;
    /**
     * Anonymous listeners and the background task pass this reference to helpers and dialogs,
     * because inside them "this" would be the anonymous object rather than the fragment.
     */
    private AnnotationDlgFragment self = this;
    private RelativeLayout fragmentContainer;

    /**
     * Read back from the arguments in onCreate; true blocks the editor from opening the group or
     * student page.
     */
    private Boolean lockedGroup;
    private Boolean lockedStudent;
    /**
     * Not passed in by newInstance; onCreate derives it from whether the note already has an event
     * id.
     */
    private Boolean lockedEvent;

    /**
     * Both lock flags are stored as false, so every picker page can be opened; the Note travels
     * through the arguments Bundle and is read back in onCreate.
     */
    public static AnnotationDlgFragment newInstance(Note note) {
        AnnotationDlgFragment dialog = new AnnotationDlgFragment();
        dialog.setStyle(STYLE_NORMAL, 0);
        Bundle args = new Bundle();
        args.putSerializable("Note", note);
        args.putSerializable("LockedGroup", false);
        args.putSerializable("LockedStudent", false);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The Boolean flags are unboxed later in ShowSelectGroup and ShowSelectStudent, so they must
     * be non-null.
     */
    public static AnnotationDlgFragment newInstance(Note note, Boolean lockedGroup, Boolean lockedStudent) {
        AnnotationDlgFragment dialog = new AnnotationDlgFragment();
        dialog.setStyle(STYLE_NORMAL, 0);
        Bundle args = new Bundle();
        args.putSerializable("Note", note);
        args.putSerializable("LockedGroup", lockedGroup);
        args.putSerializable("LockedStudent", lockedStudent);
        dialog.setArguments(args);
        return dialog;
    }

    private AnnotationsPagerEditorFragment pagerAnnotationEditor;
    private AnnotationsPagerFilesFragment pagerResourcesSelector;
    private AnnotationsPagerGroupFragment pagerGroupSelector;
    private AnnotationsPagerStudentFragment pagerStudentSelector;

    /**
     * The page indexes must match the order in which LoadPagesAdapter adds the fragments; the
     * editor index is left at the int default of 0, giving editor 0, resources 1, groups 2,
     * students 3.
     */
    private static int PAGER_ITEM_EDITOR;
    private static int PAGER_ITEM_RESOURCES = 1;
    private static int PAGER_ITEM_GROUPS = 2;
    private static int PAGER_ITEM_STUDENTS = 3;


    private Note note;
    private NoteDao noteDao;

    /**
     * True only between onStart or onResume and the next onPause or onStop; onActivityResult
     * checks it to decide whether to run a result now or queue it.
     */
    private boolean isStarted = false;
    /**
     * Holds result handlers that arrived while the dialog was not started, until onResume posts
     * them to the main thread.
     */
    private Queue<Runnable> pendingActions = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, 0);

        // The Note read here is the instance every page and callback edits; a save or delete hands
        // this same object back to the target fragment.
        note = (Note) getArguments().getSerializable("Note");
        lockedGroup = (Boolean) getArguments().getSerializable("LockedGroup");
        lockedStudent = (Boolean) getArguments().getSerializable("LockedStudent");
        // A note that already belongs to an event makes the editor treat the event as fixed.
        lockedEvent = (note.getEventId() != null)?true:false;


        // After a recreation the child manager may already hold the pages; positions 0 and 1 are
        // taken as editor and files, which relies on the adapter order in LoadPagesAdapter.
        List<Fragment> childFragments = getChildFragmentManager().getFragments();

        if (childFragments != null && childFragments.size() > 0) {
            pagerAnnotationEditor = (AnnotationsPagerEditorFragment)childFragments.get(0);
            pagerResourcesSelector = (AnnotationsPagerFilesFragment)childFragments.get(1);
        }

        // A fresh editor is built only when none was recovered above.
        if (pagerAnnotationEditor == null) {
            pagerAnnotationEditor = AnnotationsPagerEditorFragment.newInstance(note, lockedGroup, lockedEvent, lockedStudent);
        }

        // Listener for the group page: choosing nothing or a group always clears the student group
        // and event too, since both depend on the group.
        AnnotationSelectorFragment.PagerSelectorManager groupSelectorManager = new AnnotationSelectorFragment.PagerSelectorManager() {

            @Override
            public void OnClickNothing() {

                note.setGroup(null);
                note.setStudentGroup(null);
                note.setEvent(null);

                // The resources page also gets the new group (null here), so its listing follows
                // the group choice.
                pagerAnnotationEditor.refresh();
                pagerResourcesSelector.setSelectedGroup(null);

                pager.setCurrentItem(PAGER_ITEM_EDITOR);
            }

            @Override
            public void OnClickEditAnnotations() {
                pager.setCurrentItem(PAGER_ITEM_EDITOR);
            }

            @Override
            public void OnItemSelected(View view, Bundle arguments) {
                Group g = (Group) arguments.getSerializable("Group");
                // The group's cached lists are reset before it is attached to the note, so they
                // are rebuilt from the database on next access rather than reused from the
                // picker's copy.
                g.resetNoteList();
                g.resetEventList();
                g.resetStudentGroupList();
                g.resetGroupLessonsList();

                note.setGroup(g);
                note.setStudentGroup(null);
                note.setEvent(null);

                pagerAnnotationEditor.refresh();
                pagerResourcesSelector.setSelectedGroup(g);

                pager.setCurrentItem(PAGER_ITEM_EDITOR);

            }

        };

        if (pagerGroupSelector == null) {
            pagerGroupSelector = AnnotationsPagerGroupFragment.newInstance();
        }
        pagerGroupSelector.setPagerSelectorManager(groupSelectorManager);

        // Listener for the student page: only the note's student group changes; group and event
        // stay as they were.
        AnnotationSelectorFragment.PagerSelectorManager studentSelectorManager = new AnnotationSelectorFragment.PagerSelectorManager() {

            @Override
            public void OnClickNothing() {

                note.setStudentGroup(null);

                pagerAnnotationEditor.refresh();

                pager.setCurrentItem(PAGER_ITEM_EDITOR);
            }

            @Override
            public void OnClickEditAnnotations() {
                pager.setCurrentItem(PAGER_ITEM_EDITOR);
            }

            @Override
            public void OnItemSelected(View view, Bundle arguments) {
                StudentGroup sg = (StudentGroup) arguments.getSerializable("StudentGroup");

                note.setStudentGroup(sg);

                pagerAnnotationEditor.refresh();

                pager.setCurrentItem(PAGER_ITEM_EDITOR);

            }

        };

        if (pagerStudentSelector == null) {
            pagerStudentSelector = AnnotationsPagerStudentFragment.newInstance(note);
        }
        pagerStudentSelector.setPagerSelectorManager(studentSelectorManager);

        // Listener for the file page: both actions just refresh the editor and return to it; the
        // attach itself goes through onActivityResult and saveFile.
        AnnotationSelectorFragment.PagerSelectorManager filesSelectorManager = new AnnotationSelectorFragment.PagerSelectorManager() {

            @Override
            public void OnClickNothing() {
                //not used
            }

            @Override
            public void OnClickEditAnnotations() {

                pagerAnnotationEditor.refresh();
                pager.setCurrentItem(PAGER_ITEM_EDITOR);
            }

            @Override
            public void OnItemSelected(View view, Bundle arguments) {

                pagerAnnotationEditor.refresh();

                pager.setCurrentItem(PAGER_ITEM_EDITOR);

            }

        };

        // Created only when onCreate did not recover one from the child fragment manager.
        if (pagerResourcesSelector == null) {
            pagerResourcesSelector = AnnotationsPagerFilesFragment.newInstance(note);
        }
        pagerResourcesSelector.setPagerSelectorManager(filesSelectorManager);


    }

    /**
     * Unsaved notes (id null) have no row, so nothing happens for them. For saved notes the user
     * confirms first; on yes the folder's cached note list is reset, the row is deleted, the note
     * is returned with code 23 and the dialog closes.
     */
    public void deleteAnnotation() {
        if (note.getId() != null) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes button clicked

                            if (note.getFolder() != null) {
                                // Reset before the delete so the folder's cached list no longer
                                // holds the removed note.
                                note.getFolder().resetNoteList();
                            }

                            noteDao.delete(note);

                            Intent returnIntent = new Intent();
                            Bundle arguments = new Bundle();
                            arguments.putSerializable("Note", note);
                            returnIntent.putExtras(arguments);

                            // The keyboard is hidden while rootView still has its window token,
                            // before dismiss() removes the window.
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                            getTargetFragment().onActivityResult(getTargetRequestCode(), 23, returnIntent);

                            dismiss();

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };
            new CustomAlertDialog(this, dialogClickListener).showConfirmDialog(getString(R.string.alert), getString(R.string.annotation_delete_message));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title feature must be requested before the dialog content is set, which is why it is
        // done here at the start of view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        context = getActivity();

        // The note DAO comes from the application's shared DaoSession; save and delete both use
        // it.
        noteDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getNoteDao();


        rootView = inflater.inflate(R.layout.dlgfragment_editannotation, container, false);

        fragmentContainer = rootView.findViewById(R.id.fragment_container);

        pager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);

        // The pager adapter needs all four page fragments, so onCreate must have built them before
        // this runs.
        LoadPagesAdapter();

        return rootView;
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // All handling is wrapped in one Runnable so it can either run now or wait in
        // pendingActions until the dialog is resumed.
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                Uri fileUri = null;

                switch(requestCode) {
                    // These three codes share one path: the returned data URI is handed to
                    // AttachFilesHelper to create the attached file.
                    case 89:
                    case 93:
                    case 124:
                        if (resultCode == Activity.RESULT_OK ) {
                            if(data!=null) {
                                fileUri = data.getData();
                                if(fileUri != null) {
                                    AttachFilesHelper.createNewFileFromUri(context, self, fileUri);
                                }
                            }
                        }
                        break;

                    case 88:
                        if (resultCode == Activity.RESULT_OK ) {
                            // The captured photo is at currentImageCapturePath; it is turned into
                            // a content URI under the authority package name plus ".fileprovider",
                            // passed to the helper, then the captured file is deleted.
                            if(currentImageCapturePath != null) {
                                Uri photoURI = FileProvider.getUriForFile(context,
                                        context.getApplicationContext().getPackageName() + ".fileprovider",
                                        new File(currentImageCapturePath));
                                if(photoURI != null) {
                                    AttachFilesHelper.createNewFileFromUri(context, self, photoURI);

                                    //Remove captured image
                                    FileManager.deletefile(currentImageCapturePath);
                                }
                            }
                        }
                        break;

                    case 94: {
                        if (resultCode == Activity.RESULT_OK) {
                            if (data != null) {


                                // For this code the URI comes as a string extra rather than
                                // through getData().
                                String uri = data.getStringExtra("FileUriString");

                                Uri fileUri2 = Uri.parse(uri);

                                if (fileUri2 != null) {
                                    AttachFilesHelper.createNewFileFromUri(context, self, fileUri2);
                                }
                            }
                        }
                        break;
                    }

                    case 86: {

                        // Both extras must be present before anything is done. With RESULT_OK the
                        // file is saved, inserted or updated according to isEditing; on any other
                        // result a file that was new has its physical resource removed, while an
                        // edited file is left untouched.
                        if (data != null && data.getExtras().containsKey("value") && data.getExtras().containsKey("isEditing")) {
                            com.melsavik.model.File file = (com.melsavik.model.File) data.getExtras().getSerializable("value");
                            Boolean isEditing = (Boolean) data.getExtras().getBoolean("isEditing");

                            if (resultCode == Activity.RESULT_OK) {
                                saveFile(file, isEditing);
                            } else {

                                if (!isEditing) {
                                    AttachFilesHelper.removePhysicalResource(file);
                                }
                            }
                        }

                        break;
                    }

                }

            }
        };


        // While stopped or paused, the handler is queued; onResume later posts it to the main
        // thread.
        if (!isStarted) {
            pendingActions.add(myRunnable);
        } else {
            myRunnable.run();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The back key is consumed for both press and release so the default dismissal never runs;
        // cancel() runs once, on the press, and may ask to discard changes.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        cancel();
                    }
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set again here as well as in onResume, so results arriving between onStart and onResume
        // run at once.
        isStarted = true;

        // The editor's callback is attached on every start, once the pager and DAO from
        // onCreateView exist.
        pagerAnnotationEditor.setEditorCallback(new AbstractNotePagerEditorFragment.AnnotationsEditorCallback(){

            @Override
            public void onCancelClick(View view) {
                // The keyboard is hidden before cancel(), which may dismiss the dialog.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                cancel();

            }

            @Override
            public void ShowAttachSession() {
            }

            @Override
            public void ShowSelectResources() {
                pager.setCurrentItem(PAGER_ITEM_RESOURCES, true);
            }

            @Override
            public void ShowSelectGroup() {
                // With the group locked the editor stays on its own page and the tap does nothing.
                if (!lockedGroup) {
                    pager.setCurrentItem(PAGER_ITEM_GROUPS, true);
                }
            }

            @Override
            public void ShowSelectStudent() {
                if (!lockedStudent) {
                    pager.setCurrentItem(PAGER_ITEM_STUDENTS, true);
                }
            }

            @Override
            public void onSaveClick(Runnable onEndSave) {

                // Unset type defaults to a normal note
                if (note.getType() == null || note.getType().intValue() == 0) {
                    // Type 0 and null are both replaced, so a note is never stored with either of
                    // them.
                    note.setType(Constants.NOTE_TYPE_NORMAL);
                }

                // A null id means the note was never stored, so it is inserted; otherwise its row
                // is updated.
                if (note.getId() == null) {
                    noteDao.insert(note);
                } else {
                    noteDao.update(note);
                }

                // The editor's own end-of-save step runs before the result goes to the target
                // fragment and the dialog closes.
                if (onEndSave != null) {
                    onEndSave.run();
                }

                Intent returnIntent = new Intent();
                Bundle arguments = new Bundle();
                arguments.putSerializable("Note", note);
                returnIntent.putExtras(arguments);

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                // The saved note is returned in the "Note" extra with RESULT_OK; delete and cancel
                // use code 23 instead.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);

                dismiss();
            }

            @Override
            public void onDeleteClick(View view) {

                deleteAnnotation();

            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Results arriving after a pause are queued rather than run against a dialog that is no
        // longer in front.
        isStarted = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isStarted = true;
        // Dimensions are applied on every resume.
        setAnnotationDialogDimensions();

        // Each queued handler is posted, not run in place, so it executes on the main thread after
        // onResume has returned; the queue is empty once the loop ends.
        while (pendingActions.size() > 0) {
            Runnable r = pendingActions.poll();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(r);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Does not call super: no state is saved
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // On phones the dialog size is recomputed for the new orientation; on tablets it is left
        // as it is.
        if (!((AppCommons)context.getApplicationContext()).getIsTablet()) {
            setAnnotationDialogDimensions();
        }

        // After a 100 ms delay the floating help view is taken out of the container if it is still
        // attached, and the reference is dropped either way.
        fragmentContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (floatingHelp != null && floatingHelp.getParent() != null) {
                    fragmentContainer.removeView(floatingHelp);
                }
                floatingHelp = null;

            }
        }, 100);
    }

    @Override
    public void onDestroyView() {
        // When the instance is retained, clearing the dismiss message stops the destroyed view's
        // dialog from dismissing the retained fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }


    /**
     * The order of addFragment calls sets the page indexes used throughout: editor 0, resources 1,
     * groups 2, students 3.
     */
    private void LoadPagesAdapter() {

        adapter = new PagerAdapter(getChildFragmentManager());
        adapter.addFragment(pagerAnnotationEditor);
        adapter.addFragment(pagerResourcesSelector);
        adapter.addFragment(pagerGroupSelector);
        adapter.addFragment(pagerStudentSelector);

        pager.setAdapter(adapter);

    }

    /**
     * Whether there are unsaved edits is decided entirely by the editor page.
     */
    public Boolean hasChanges() {
        return pagerAnnotationEditor.hasChanges();
    }

    /**
     * With unsaved edits the user must confirm discarding them; without, the dialog closes at
     * once. Either way the target fragment gets code 23 with null data, so it must accept a null
     * Intent.
     */
    private void cancel() {
        if (hasChanges()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes button clicked

                            getTargetFragment().onActivityResult(getTargetRequestCode(), 23, null);

                            dismiss();

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };
            new CustomAlertDialog(this, dialogClickListener).showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
        } else {
            getTargetFragment().onActivityResult(getTargetRequestCode(), 23, null);
            dismiss();
        }
    }

    /**
     * The file row is written off the main thread while a non-cancelable progress dialog blocks
     * input; only a new file that saved cleanly is then linked to the note on the resources page.
     */
    public void saveFile(final com.melsavik.model.File file, final Boolean isEditing) {

        AdditioAsyncTask asyncTask = new AdditioAsyncTask() {

            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            // Starts true and is cleared only by an exception in doInBackground; onPostExecute
            // reads it to choose between the warning and linking the file.
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {

                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();


            }

            @Override
            public void doInBackground() {

                // max priority
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                // The DaoSession, database and file DAO are fetched inside the background work,
                // from the application context.
                DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
                SQLiteDatabase db = daoSession.getDatabase();
                FileDao fileDao = daoSession.getFileDao();

                // setTransactionSuccessful is reached only when no exception was thrown, so
                // endTransaction in finally commits a full write or rolls everything back.
                db.beginTransaction();
                try {

                    // A new file is placed after all stored files: its position is getMaxPosition
                    // over every row plus one, so a maximum of 4 gives 5.
                    if (!isEditing) {
                        List<com.melsavik.model.File> allFiles = fileDao.loadAll();
                        int position = com.melsavik.model.File.getMaxPosition(allFiles) + 1;
                        file.setPosition(position);
                        fileDao.insert(file);

                        CountlyManager.getInstance().trackEvent("note_created");

                    } else {
                        fileDao.update(file);
                    }

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // The error is kept for onPostExecute instead of rethrown, so the transaction
                    // still ends in finally.
                    mSavedWithoutErrors = false;
                    // Exceptions go to Crashlytics only outside development mode.
                    if (!com.melsavik.domain.Constants.DEVELOPMENT_MODE)
                        FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    db.endTransaction();
                }
            }


            @Override
            public void onPostExecute() {

                if (!mSavedWithoutErrors) {
                    // On a failed edit the in-memory file is reloaded so it matches the rolled-back
                    // row before the warning is shown.
                    if (isEditing) {
                        ((AppCommons) context.getApplicationContext()).getDaoSession().getFileDao().refresh(file);
                    }
                    // The warning is shown with the fragment as owner and no click listener.
                    new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                }

                // The progress dialog is dismissed on both success and failure.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The file is linked to the note only when it was newly inserted and saved; edits
                // already had their link.
                if (!isEditing && mSavedWithoutErrors) {
                    pagerResourcesSelector.createFileRelation(file);
                }
            }
        };

        // The task is shut down right after execute, unless it already reports being shut down.
        asyncTask.execute();

        if (!asyncTask.isShutdown()) {
            asyncTask.shutdown();
        }
    }


}
