package com.melsavik.additio;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.adapter.AnnotationListItem;
import com.melsavik.adapter.FileListItem;
import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.AdditioLabelsTextView;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.FileListDlgFragment;
import com.melsavik.dialog.FileNameDlgFragment;
import com.melsavik.dialog.FolderSelectorDlgFragment;
import com.melsavik.dialog.StudentDlgFragment;
import com.melsavik.dialog.StudentImportDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.AttachFilesHelper;
import com.melsavik.helper.CommandStackManager;
import com.melsavik.model.DaoSession;
import com.melsavik.model.File;
import com.melsavik.model.FileDao;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.Label;
import com.melsavik.model.Note;
import com.melsavik.model.Student;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import de.pecheur.chips.BaseChip;
import de.pecheur.chips.ChipEditTextView;
import de.pecheur.chips.SimpleChip;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class GroupDetailsFragment extends AdditioFragment {
    private Context mContext;
    private Resources mResources;

    private DaoSession mDaoSession;

    private boolean hideWeekends;
    private boolean startOnMonday;
    private GregorianCalendar weekCalendar;

    private Group mGroup;
    private String currentImageCapturePath;
    private CommandStackManager commandStackManager;

    private View vResources;

    private AdditioLabelsTextView mChipEditTextView;

    private RecyclerView folderListView;

    private FolderListAdapter folderListAdapter;
    private final ArrayList<FolderItem> listFolderItems;

    ArrayList<Folder> folders;
    private List<Note> annotations;
    private List<File> files;
    private final ArrayList<Note> annotationsWithoutFolder;
    private final ArrayList<File> filesWithoutFolder;
    private final Map<Folder, ArrayList<FolderItem>> mapAnnotationsFolded;
    private final Map<Folder, ArrayList<FolderItem>> mapFilesFolded;

    private TypefaceTextView txtTitleDatePlanner;

    private final GroupDetailsFragment self;
    private FolderListAdapter.ActionsCallback fileActions;

    private static class ExistingChipCreator implements ChipEditTextView.ChipCreator {
        List<String> mChips;
        AdditioLabelsTextView mChipEditTextView;

        public ExistingChipCreator(List<String> chips, AdditioLabelsTextView chipEditTextView) {
            this.mChips = chips;
            this.mChipEditTextView = chipEditTextView;
        }

        @Override
        public BaseChip createChip(CharSequence text) {
            boolean isExistChips = false;
            for (String tempSmpleChip : mChips) {
                if (tempSmpleChip.equalsIgnoreCase(text.toString())) {
                    isExistChips = true;
                    break;
                }
            }
            if (isExistChips && mChipEditTextView.getCount(text.toString()) <= 0) {
                return new SimpleChip(text, false);
            } else {
                return null;
            }
        }
    }

    private void showImportStudentsModal() {
        DialogFragment studentImportDlgFragment;
        studentImportDlgFragment = StudentImportDlgFragment.newInstance(mGroup);
        studentImportDlgFragment.setShowsDialog(true);
        // Results return to this fragment with request code 21. The other dialogs use 84, 86 and
        // 224 in the same way.
        studentImportDlgFragment.setTargetFragment(this, 21);
        studentImportDlgFragment.show(getFragmentManager(), "StudentImportDlgFragment");
    }

    private void showStudentDialog(Long idStudent, int requestCode) {
        Student student;
        // The tag check keeps a second student dialog from opening while one is already shown.
        if (getFragmentManager().findFragmentByTag("addStudentDlgFragment") == null) {
            // A null idStudent opens the dialog with no student; otherwise the student is loaded
            // by id.
            if (idStudent == null) {
                student = null;
            } else {
                student = mDaoSession.getStudentDao().load(idStudent);
            }
            DialogFragment studentDlgFragment = StudentDlgFragment.newInstance(student, mGroup);
            studentDlgFragment.setShowsDialog(true);
            studentDlgFragment.setTargetFragment(GroupDetailsFragment.this, requestCode);
            studentDlgFragment.show(getFragmentManager(), "addStudentDlgFragment");
        }
    }

    protected void setNextWeek() {
        // add, unlike roll, carries into the next or previous year at year boundaries.
        weekCalendar.add(Calendar.WEEK_OF_YEAR, 1);
        refreshWeek();
    }

    protected void setPreviousWeek() {
        weekCalendar.add(Calendar.WEEK_OF_YEAR, -1);
        refreshWeek();
    }

    public void refreshWeek() {
        // Settings are reloaded before the week number is read, so the title follows the current
        // first-day rule.
        loadWeekCalendar(getActivity());

        SimpleDateFormat sdf;
        int week;

        week = weekCalendar.get(Calendar.WEEK_OF_YEAR);
        sdf = new SimpleDateFormat("MMMM yyyy", mResources.getConfiguration().locale);
        // The title is the month and year upper-cased in the resource locale, then the group_week
        // string and the week number of weekCalendar.
        txtTitleDatePlanner.setText(sdf.format(weekCalendar.getTime()).toUpperCase(mResources.getConfiguration().locale) + " - " + mResources.getString(R.string.group_week) + " " + week);
    }

    private void setChipEditTextViewAdapter() {
        List<Label> allLabels = Label.getAllFromNotes(mContext);
        final Collection<String> labelNames = Collections2.transform(allLabels, new Function<Label, String>() {
            @Override
            public String apply(Label input) {
                return input.getName();
            }
        });
        // The transformed collection is copied into a list, and that same list feeds both the
        // dropdown and the chip creator, so suggestions and accepted chips come from one label
        // set.
        List<String> listSampleChips = new ArrayList<>(labelNames);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.chips_dropdown_item_1, listSampleChips);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mChipEditTextView.setAdapter(adapter);

        //if entered text is not in the adapter's list, it makes a simple chip
        mChipEditTextView.setCreator(new ExistingChipCreator(listSampleChips, mChipEditTextView));

        // Choose whether to shrink chips after losing focus.
        mChipEditTextView.setOnFocusShrinkChips(false);
    }

    /**
     * Agrega un comando a la lista de comandos de la aplicacin.
     * Comrpueba si hubo cambios en la disposicin de los botones de undo/redo con respecto al anterior.
     * Si es asi, invalida el menu para refrescar los botones de undo/redo.
     *
     * @param type        Tipo de comando.
     * @param inMap       Parametros de entrada
     * @param outMap      Parametros de salida
     * @param description Descripcion del comando
     */
    public void addCommand(int type, Map<String, Object> inMap, Map<String, Object> outMap, String description) {
        Boolean showUndoButton;
        Boolean showRedoButton;

        // Undo and redo visibility are read before the command is added. This way the menu is only
        // invalidated when either state actually changes.
        showUndoButton = commandStackManager.showUndo(mGroup);
        showRedoButton = commandStackManager.showRedo(mGroup);
        commandStackManager.addCommand(mContext.getApplicationContext(), mGroup, type, inMap, outMap, description);

        if ((showUndoButton != commandStackManager.showUndo(mGroup)) || (showRedoButton != commandStackManager.showRedo(mGroup))) {
            self.getActivity().invalidateOptionsMenu();
        }
    }

    private void initializeWeekDate() {
        // With weekends hidden the week always starts on Monday and startOnMonday is ignored.
        if (!hideWeekends) {
            if (startOnMonday) {
                weekCalendar.setFirstDayOfWeek(Calendar.MONDAY);
            } else {
                weekCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
            }
        } else {
            weekCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        }

        // Moves the date back to the first day of its current week. This must follow
        // setFirstDayOfWeek, because that setting decides which day counts as the start.
        weekCalendar.set(Calendar.DAY_OF_WEEK, weekCalendar.getFirstDayOfWeek());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////Anotaciones//////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////Funciones///////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void fillNoteItemsFromGroup() {
        Note note;
        int i = 0;

        folders.clear();
        listFolderItems.clear();
        mapAnnotationsFolded.clear();
        annotationsWithoutFolder.clear();

        FolderItem mFolderItem;
        Folder mFolder;
        AnnotationListItem item;
        final ArrayList<FolderItem> listAnnotationItemsWithoutFolder = new ArrayList<>();

        int idx = 0;
        mGroup.resetNoteList();
        annotations = new ArrayList<>();

        // For a group that is not attached, every list stays empty and annotations is an empty
        // list rather than null.
        if (mGroup.isAttachedInDAO()) {
            final List<Note> notes = mGroup.getNoteList();
            Collections.sort(notes, new Comparator<Note>() {
                public int compare(Note o1, Note o2) { //Fecha descendente
                    return o2.getDate().compareTo(o1.getDate());
                }
            });

            for (i = 0; i < notes.size(); i++) {
                note = notes.get(i);
                // Notes tied to an event and diary notes are left out of this listing entirely,
                // including from annotations and annotationsWithoutFolder.
                if (note.getEventId() != null) {
                    continue;
                }

                if (note.getType() != null && note.getType() == Constants.NOTE_TYPE_DIARY) {
                    continue;
                }

                annotations.add(note);

                // idx only advances for notes that are kept, so the shown annotations are numbered
                // 0, 1, 2 and so on with no gaps. For example, five notes of which two are skipped
                // give indexes 0 to 2.
                item = AnnotationListItem.convertNoteToAnnotationItem(mContext, note, idx++);
                mFolder = note.getFolder();

                mFolderItem = new FolderItem(6, item);
                mFolderItem.setOnClickListener(clickListenerAnnotations(item));

                // The first note of a folder adds that folder's header and starts its list. Later
                // notes of the same folder are only appended to the map, so each folder header
                // appears once.
                if (mFolder != null) {
                    FolderItem mPaperFolderItem = new FolderItem(-1, mFolder);
                    if (mapAnnotationsFolded.containsKey(mFolder)) {
                        mapAnnotationsFolded.get(mFolder).add(mFolderItem);
                    } else {
                        folders.add(mFolder);
                        listFolderItems.add(mPaperFolderItem);
                        ArrayList<FolderItem> mFolderList = new ArrayList<>();
                        mFolderList.add(mFolderItem);
                        mapAnnotationsFolded.put(mFolder, mFolderList);
                    }
                } else {
                    listAnnotationItemsWithoutFolder.add(mFolderItem);
                    annotationsWithoutFolder.add(note);
                }
            }

            // Only folder headers (type -1) are compared, and at this point the list holds nothing
            // else because loose items are appended afterwards. Equal positions keep their
            // insertion order, since Collections.sort is stable.
            Collections.sort(listFolderItems, new Comparator<FolderItem>() {
                @Override
                public int compare(FolderItem item1, FolderItem item2) {
                    if (item1.type == -1 && item2.type == -1) {
                        Folder obj1 = (Folder) item1.object;
                        Folder obj2 = (Folder) item2.object;
                        int position1 = obj1.getPosition();
                        int position2 = obj2.getPosition();

                        if (position1 > position2) {
                            return 1;
                        } else if (obj1.getPosition().equals(obj2.getPosition())) {
                            return 0;
                        } else return -1;
                    }
                    return 0;
                }
            });
        }

        // Annotations without a folder go after all folder headers and stay in descending date
        // order.
        listFolderItems.addAll(listAnnotationItemsWithoutFolder);
    }

    ///////////////////////////////////////////////////////////
    //Mtodos correspondientes al listado de recursos//////////
    /////////////////////////////////////////////////////////

    private void actionLinkFile() {
        DialogFragment fileListDlgFragment;
        fileListDlgFragment = FileListDlgFragment.newInstance(mGroup, files);
        fileListDlgFragment.setTargetFragment(GroupDetailsFragment.this, 84);
        fileListDlgFragment.setShowsDialog(true);
        fileListDlgFragment.setRetainInstance(true);
        fileListDlgFragment.show(getFragmentManager(), "fileListDlgFragment");
    }

    // Se llama cuando se pulsa en el menu hacer una foto.
    private void actionAddImageCapture() {
        // The path returned for the capture is kept in currentImageCapturePath.
        currentImageCapturePath = AttachFilesHelper.takePicture(mContext, this);
    }


    private void actionAddVideoCapture() {
        AttachFilesHelper.recordVideo(mContext, this);
    }

    private void actionAddRecording() {
        FragmentActivity current = self.getActivity();
        int permissionCheck = ContextCompat.checkSelfPermission(current, Manifest.permission.RECORD_AUDIO);
        // Permission is requested through the activity with request code 1. This call does not
        // start recording; recordAudio runs only when the permission is already granted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(current, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            AttachFilesHelper.recordAudio(this);
        }
    }

    private void actionAddFromGallery() {
        AttachFilesHelper.pickPictureFromGallery(mContext, this);
    }

    private void reloadResources() {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            // True si el salvado se ejecuta sin errores, false eoc.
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
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    try {
                        List<FileRelation> fileRelations = FileRelation.getFileRelationsForRelatedObjectGuid(mContext, mGroup.getGuid(), "");
                        files = FileRelation.getFilesFromFileRelations(fileRelations);
                    } catch (Exception e) {
                        mSavedWithoutErrors = false;
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    mSavedWithoutErrors = false;
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                // When loading fails only the dialog is dismissed. Lists, the empty message and
                // the adapter keep their previous state.
                if (!mSavedWithoutErrors) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    FolderItem mFolderItem;
                    Folder mFolder;
                    File mFile;

                    // folders and listFolderItems are shared with fillNoteItemsFromGroup, so
                    // loading resources replaces whatever the annotation listing built in them.
                    folders.clear();
                    listFolderItems.clear();
                    filesWithoutFolder.clear();
                    mapFilesFolded.clear();

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (files.size() > 0) {
                        vResources.findViewById(R.id.layout_empty_message).setVisibility(View.GONE);

                        final ArrayList<FolderItem> listFileItemsWithoutFolder = new ArrayList<>();
                        final List<FileListItem> listFileListItems = FileListItem.convertFileToFileListItem(files, mGroup.isReadOnly(), mContext);

                        for (FileListItem itemFilesListItem : listFileListItems) {
                            // Each list item is mapped back to its File by id to read the folder
                            // and to fill filesWithoutFolder.
                            mFile = File.getEntityFromIterableById(files, itemFilesListItem.getItemId());
                            mFolder = mFile.getFolder();

                            // Type 5 marks file rows, -1 folder headers and 6 annotation rows.
                            // selectFolder uses the same 5.
                            mFolderItem = new FolderItem(5, itemFilesListItem);
                            mFolderItem.setOnClickListener(clickListenerFiles(itemFilesListItem));

                            if (mFolder != null) {
                                FolderItem mPaperFolderItem = new FolderItem(-1, mFolder);
                                if (mapFilesFolded.containsKey(mFolder)) {
                                    mapFilesFolded.get(mFolder).add(mFolderItem);
                                } else {
                                    folders.add(mFolder);
                                    listFolderItems.add(mPaperFolderItem);
                                    ArrayList<FolderItem> mFolderList = new ArrayList<>();
                                    mFolderList.add(mFolderItem);
                                    mapFilesFolded.put(mFolder, mFolderList);
                                }
                            } else {
                                listFileItemsWithoutFolder.add(mFolderItem);
                                filesWithoutFolder.add(mFile);
                            }
                        }

                        Collections.sort(listFolderItems, new Comparator<FolderItem>() {
                            @Override
                            public int compare(FolderItem item1, FolderItem item2) {
                                if (item1.type == -1 && item2.type == -1) {
                                    Folder obj1 = (Folder) item1.object;
                                    Folder obj2 = (Folder) item2.object;
                                    int position1 = obj1.getPosition();
                                    int position2 = obj2.getPosition();

                                    if (position1 > position2) {
                                        return 1;
                                    } else if (obj1.getPosition().equals(obj2.getPosition())) {
                                        return 0;
                                    } else return -1;
                                }
                                return 0;
                            }
                        });

                        listFolderItems.addAll(listFileItemsWithoutFolder);
                    } else {
                        // The empty message is always shown when there are no files, but the
                        // no-resources text is hidden for read-only groups.
                        vResources.findViewById(R.id.layout_empty_message).setVisibility(View.VISIBLE);
                        vResources.findViewById(R.id.txt_no_resources).setVisibility(mGroup.isReadOnly() ? View.GONE : View.VISIBLE);
                    }

                    // A new adapter is built on every successful reload, using the file folder
                    // map, not the annotation one.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self);
                    folderListAdapter.setColor(mGroup.getRGBColor());
                    folderListAdapter.setActionsCallback(fileActions);
                    folderListView.setAdapter(folderListAdapter);
                }
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * @param item       Entidad que se quiere guardar.
     * @param isEditItem Indica si se edita o es una entidad nueva.
     */
    private void saveFile(final File item, final Boolean isEditItem) {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            // True si el salvado se ejecuta sin errores, false eoc.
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
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                SQLiteDatabase db = mDaoSession.getDatabase();
                FileDao entityDao = mDaoSession.getFileDao();
                db.beginTransaction();
                try {
                    if (!isEditItem) {
                        // A new file gets a position one above the highest among all stored files,
                        // not just this group's files. For example, a maximum of 7 gives 8.
                        int positionIdx = File.getMaxPosition(entityDao.loadAll()).intValue();
                        item.setPosition(positionIdx + 1);
                        entityDao.insert(item);
                    } else {
                        entityDao.update(item);
                    }
                    // The transaction is marked successful only when the insert or update did not
                    // throw. endTransaction in finally then commits, or rolls back on an
                    // exception.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // Exceptions are reported to Crashlytics only outside development mode.
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    mSavedWithoutErrors = false;
                } finally {
                    db.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {
                if (!mSavedWithoutErrors) {
                    // On failure the item is reloaded from the database, so its in-memory fields
                    // match the stored row again.
                    item.refresh();
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(GroupDetailsFragment.this, null);
                    customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                } else {
                    refreshResources();
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // New items are passed to createFileRelation after the dialog is dismissed,
                // whatever the value of mSavedWithoutErrors.
                if (!isEditItem) {
                    createFileRelation(item);
                }
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    public void renameFile(File item) {
        DialogFragment fileNameDlgFragment;
        fileNameDlgFragment = FileNameDlgFragment.newInstance(item, true, false);
        fileNameDlgFragment.setTargetFragment(GroupDetailsFragment.this, 86);
        fileNameDlgFragment.setShowsDialog(true);
        fileNameDlgFragment.setRetainInstance(true);
        fileNameDlgFragment.show(getFragmentManager(), "fileNameDlgFragment");
    }

    private void shareFile(final File fileItem) {
        // Links and Google Drive items are shared by URL. Other files are shared only when their
        // local file exists, and nothing happens otherwise.
        if (fileItem.getType().intValue() == File.TYPE_LINK || fileItem.getType().intValue() == File.TYPE_GOOGLE_DRIVE) {
            FileManager.shareLink(mContext, self, fileItem.getName(), fileItem.getUrl());
        } else {
            java.io.File file = FileManager.getFile(fileItem.getPath());
            if (file != null && file.exists()) {
                FileManager.shareFile(mContext, self, file, fileItem.getName(), fileItem.getExtension());
            }
        }
    }

    private void sendFileInToEmail(final File fileItem) {
        FileManager.sendFileInToEmail(mContext, self, fileItem);
    }

    private void unlinkFile(File item) {
        // Only the relation between the file and this group is deleted. The File entity itself is
        // not touched here.
        FileRelation relation = FileRelation.getFileRelation(mContext, item.getId(), mGroup.getGuid());
        relation.delete();
        refreshResources();
    }

    public void showResourceForFile(final File mFile) {
        // A local file with no path shows a warning. A path whose file does not exist does
        // nothing.
        if (mFile.isLocalFile()) {
            if (mFile.getPath() == null || mFile.getPath().isEmpty()) {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.file_notExists));
                return;
            }

            // Es un archivo local.
            java.io.File file = FileManager.getFile(mFile.getPath());

            if (file != null && file.exists()) {
                FileManager.showResource(file, mFile.getName(), mFile.getExtension(), mContext, GroupDetailsFragment.this);
            }
        } else {
            // Es un link.
            if (mFile.getUrl() != null) {
                Intent browserIntent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK starts the viewer as its own task.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(mFile.getUrl()));
                startActivity(browserIntent);
            } else {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.file_notExists));
            }
        }
    }

    /**
     * Relaciona el archivo que pasa como parmetro con este
     * grupo con el objetivo de que quede adjunto.
     */
    public void createFileRelation(final File file) {
        // The helper takes a list, so the single file is wrapped in one; resources are refreshed
        // once attaching finishes.
        List<File> fileList = new ArrayList<>();
        fileList.add(file);
        Runnable onFinish = new Runnable() {
            @Override
            public void run() {
                refreshResources();
            }
        };
        AttachFilesHelper.attachFilesToCurrentObject(mContext.getApplicationContext(), mGroup, fileList, GroupDetailsFragment.this, onFinish);
    }

    public void selectFolder(File item) {
        FolderSelectorDlgFragment folderSelectorDlgFragment;

        // The dialog opens on the file's current folder and tints with the group color; the result
        // comes back with request code 224.
        folderSelectorDlgFragment = FolderSelectorDlgFragment.newInstance(item.getFolder(), 5, mGroup.getRGBColor());
        folderSelectorDlgFragment.setItem(new FolderItem(5, item));
        folderSelectorDlgFragment.setTargetFragment(GroupDetailsFragment.this, 224);
        folderSelectorDlgFragment.show(getFragmentManager(), "folderSelectorDlgFragment");
    }

    private void sendFileToEdvoice(final File file) {
        FileManager.sendFileInToEdvoice(mContext, self, self, file, self.mGroup, null);
    }
}
