/*
 * Shows the files linked to one student-group record and lets the user search, open, share,
 * rename, unlink and attach them. newInstance packs the arguments, onCreate unpacks them,
 * onCreateView wires the search box and the add button, and onActivityCreated builds the adapter
 * and starts the first load. loadList reads file relations on a background task into a temporary
 * list and copies it into listItems, the same list the adapter draws from and the search filter
 * reads. Dialogs opened with setTargetFragment report back through onActivityResult, which
 * refreshes the list or saves through saveFile's database transaction.
 */
package com.melsavik.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.melsavik.adapter.FileListAdapter;
import com.melsavik.adapter.FileListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioListFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.AttachFilesHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.File;
import com.melsavik.model.FileDao;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class StudentDlgPagerFiles extends AdditioListFragment {
    private EditText edtSearch;
    private TypefaceTextView txtSearchCancel;
    private TypefaceTextView noItems;
    private LoginAndLicenseManager loginManager;

    /**
     * Entities from the most recent loadList. They are assigned on the background thread and
     * handed to the link dialog in actionLinkFile. The field stays null until the first load
     * finishes.
     */
    private List<File> files;
    private Group group;
    /**
     * The adapter keeps this exact list instance, so loads change it in place with clear and
     * addAll. Assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<FileListItem> listItems;
    private FileDao fileDao;
    private FileListAdapter listAdapter;
    private DaoSession mDaoSession;
    private View rootView;
    private Context context;
    private StudentGroup studentGroup;
    /**
     * Computed once in onCreate and passed to FileListItem conversion on every load, so a role
     * change needs a new fragment to take effect.
     */
    private Boolean isReadOnly;
    /**
     * When true, the add button shows a warning instead of the attach menu. newInstance always
     * stores this argument.
     */
    private Boolean creating;


    /**
     * Lets anonymous listeners and tasks pass the fragment itself to dialogs and helpers, where a
     * bare this would name the inner class.
     */
    private StudentDlgPagerFiles self = this;

    /**
     * Delegates to the three-argument factory with no group, so onCreate leaves the group null and
     * the page is never read-only.
     */
    public static StudentDlgPagerFiles newInstance(StudentGroup studentGroup, Boolean creating) {
        return newInstance(studentGroup, null, creating);
    }

    /**
     * Delegates with a null student group, which the three-argument factory replaces with an empty
     * StudentGroup.
     */
    public static StudentDlgPagerFiles newInstance(Group group, Boolean creating) {
        return newInstance(null, group, creating);
    }

    /**
     * Builds the fragment and its argument bundle. The "StudentGroup" key is always written, with
     * an empty StudentGroup when none is given. "Group" is written only when a group exists, after
     * its tab list is reset.
     */
    public static StudentDlgPagerFiles newInstance(StudentGroup studentGroup, Group group, Boolean creating) {
        StudentDlgPagerFiles details = new StudentDlgPagerFiles();
        Bundle args = new Bundle();

        if (studentGroup != null) {
            args.putSerializable("StudentGroup", studentGroup);
        }else{
            args.putSerializable("StudentGroup", new StudentGroup());
        }

        if (group != null) {
            group.resetTabList();
            args.putSerializable("Group", group);
        }

        args.putBoolean("Creating", creating);

        details.setArguments(args);
        return details;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument bundle is re-read on every creation, so the record, group and creating flag
        // come from the factory's arguments rather than from earlier instance state.
        if (getArguments() != null && getArguments().containsKey("StudentGroup")) {
            studentGroup = (StudentGroup) getArguments().getSerializable("StudentGroup");
        }

        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }

        if (getArguments() != null && getArguments().containsKey("Creating")) {
            creating = (Boolean) getArguments().getBoolean("Creating");
        }

        listItems = new ArrayList<>();
        // The page is read-only only when a group is present, its role is non-null and the role's
        // value is 3. A missing group or role leaves it editable.
        isReadOnly = group != null && group.getRole() != null && group.getRole().intValue() == 3;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The context comes from the parent container and is kept for later use by the load and
        // save tasks and the file helpers.
        context = container.getContext();
        AppCommons app = (AppCommons) context.getApplicationContext();
        mDaoSession = app.getDaoSession();

        rootView = inflater.inflate(R.layout.pager_student_files, container, false);

        fileDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getFileDao();
        loginManager = LoginAndLicenseManager.getInstance();
        noItems = (TypefaceTextView)rootView.findViewById(R.id.txt_no_items);

        edtSearch = (EditText) rootView.findViewById(R.id.edt_search);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text filters listItems through the adapter's filter. Empty text
                // reloads from the database instead, so clearing the search brings back the full
                // list.
                if (s.length() > 0)
                    listAdapter.getFilter(listItems).filter(s);
                else
                    loadList();
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard and the cancel label and clears the text.
                // Clearing the text fires onTextChanged with empty input, which reloads the list.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    txtSearchCancel.setVisibility(View.GONE);
                    edtSearch.setText("");
                } else if(txtSearchCancel.getVisibility() != View.VISIBLE){
                    // Gaining focus shows the cancel label, and only when it is not visible
                    // already.
                    txtSearchCancel.setVisibility(View.VISIBLE);
                }
            }
        });

        txtSearchCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_search_cancel);

        // The cancel label uses the group's color when a group exists and the red text color
        // otherwise. The adapter uses the same rule for its accent color.
        int defaultColor  = (getResources().getColor(R.color.textcolor_red));

        defaultColor = (group != null) ?
                group.getRGBColor().intValue() :defaultColor;

        txtSearchCancel.setTextColor(defaultColor);

        txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The cancel label only clears focus. The focus listener above then hides the
                // keyboard, clears the text and so triggers the reload.
                edtSearch.clearFocus();
            }
        });

        ImageView addImage = (ImageView) rootView.findViewById(R.id.img_add);
        addImage.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // While the record is still being created, attaching is blocked and only a warning
                // dialog appears.
                if (creating) {
                    CustomAlertDialog builder = new CustomAlertDialog(self, null);
                    builder.showWarningDialog(getString(R.string.alert), getString(R.string.student_change_tab_files_message));
                } else {
                    // Each menu entry starts one attach action. Unknown item ids are still
                    // reported as handled.
                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_student_link_file:
                                    actionLinkFile();
                                    return true;
                                case R.id.action_student_add_capture_image:
                                    actionAddImageCapture();
                                    return true;
                                case R.id.action_student_add_capture_video:
                                    actionAddVideoCapture();
                                    return true;
                                case R.id.action_student_add_recording:
                                    actionAddRecording();
                                    return true;
                                case R.id.action_student_add_from_gallery:
                                    actionAddFromGallery();
                                    return true;

                                default:
                                    return true;
                            }
                        }
                    });

                    popup.inflate(R.menu.student_file_actions);

                    popup.show();
                }
            }
        });



        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {

        // Code 84 is the request code that actionLinkFile gives the link dialog. Codes 84 and 85
        // both refresh the list only when the result is OK.
        switch (requestCode) {
            case 84:
                if (resultCode == Activity.RESULT_OK) {
                    refreshList();
                }
                break;

            case 85:
                if (resultCode == Activity.RESULT_OK) {
                    refreshList();
                }
                break;

            case 86:
                // Result 86 comes from the name dialog opened by renameFile. Both the value and
                // the isEditing extras must be present. A result other than OK deletes the physical
                // resource of a new file, not of an edited one, before the list is refreshed.
                if (data != null && data.getExtras().containsKey("value") && data.getExtras().containsKey("isEditing")) {
                    final File file = (File) data.getExtras().getSerializable("value");
                    final Boolean isEditing = data.getExtras().getBoolean("isEditing");
                    if (resultCode == Activity.RESULT_OK) {
                        saveFile(file, isEditing);
                    } else {
                        if (!isEditing) {
                            AttachFilesHelper.removePhysicalResource(file);
                        }
                        refreshList();
                    }
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter gets the shared listItems and the same accent color rule as the cancel
        // label. Its row menu callback loads the File again by id, so a row whose file no longer
        // exists opens no menu.
        listAdapter = new FileListAdapter(context, listItems, R.layout.list_item_file, false, (group != null) ? group.getRGBColor() : Integer.valueOf(getResources().getColor(R.color.textcolor_red)), new FileListAdapter.ActionsCallback() {
            @Override
            public void OnMenuActions(View v, Long fileId) {
                final File file = mDaoSession.getFileDao().load(fileId);

                if (file != null) {
                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_file_rename:
                                    // Rename passes isEditing true, so cancelling that dialog
                                    // keeps the physical resource.
                                    renameFile(file, true);
                                    return true;
                                case R.id.action_file_share:
                                    shareFile(file);
                                    return true;
                                case R.id.action_file_email:
                                    sendFileInToEmail(file);
                                    return true;
                                case R.id.action_file_edvoice:
                                    sendFileToEdvoice(file);
                                    return true;
                                case R.id.action_file_unattach:
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only the positive button unlinks. Any other button
                                            // closes the dialog without changes.
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    unlinkFile(file);
                                                    break;
                                            }
                                        }
                                    };

                                    // Links are shown by name alone. Other files show name and
                                    // extension, so a name of "notes" with extension "pdf" appears
                                    // as "notes.pdf".
                                    String fileNameText = (file.getType().intValue() == Constants.FILE_TYPE_LINK) ?
                                            file.getName() :
                                            String.format("%s.%s", file.getName(), file.getExtension());
                                    String message = String.format(getString(R.string.file_confirmToUnlink), fileNameText);
                                    CustomAlertDialog builder = new CustomAlertDialog(self, dialogClickListener);
                                    builder.showConfirmDialog(getString(R.string.alert), message);

                                    return true;

                                default:
                                    return true;
                            }
                        }
                    });

                    popup.inflate(R.menu.file_actions);
                    // Delete and folder selection are hidden on this page. The communications
                    // entry shows only when a group exists and has communications enabled.
                    popup.getMenu().findItem(R.id.action_file_delete).setVisible(false);
                    popup.getMenu().findItem(R.id.action_select_folder).setVisible(false);
                    popup.getMenu().findItem(R.id.action_file_edvoice).setVisible(group != null && group.isCommunicationsEnabled());


                    popup.show();
                }
            }

            @Override
            public void OnRelationsInfo(View v, Long fileId) {

            }
        });
        getListView().setAdapter(listAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's tag holds its ViewHolder with the file id. Taps on rows without a
                // holder or an id are ignored.
                FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder)view.getTag();
                if (holder != null && holder.getResourceId() != null){
                    File file = mDaoSession.getFileDao().load(holder.getResourceId());
                    showResourceForFile(file);
                }
            }
        });

        // The first load runs after the adapter is attached, so its notifyDataSetChanged reaches
        // the list view.
        refreshList();

        super.onActivityCreated(savedInstanceState);
    }

    private void sendFileToEdvoice(File file) {
        // Passes the parent fragment, the group and the student record to FileManager, which does
        // the whole send.
        FileManager.sendFileInToEdvoice(context, self, getParentFragment(), file, group, studentGroup);
    }

    /**
     * Replaces the record used by later loads, links and unlinks. It does not reload by itself, so
     * callers must call refreshList afterward.
     */
    public void changeStudentGroup(StudentGroup studentGroup){
        this.studentGroup = studentGroup;
    }


    /**
     * Always reports no changes. File edits are saved straight away by saveFile and unlinkFile
     * rather than held for the parent to commit.
     */
    public Boolean hasChanges() {
        return false;
    }

    /**
     * Public entry point for reloading, used by result handling, save completion and unlinking.
     */
    public void refreshList() {
        loadList();
    }

    /*
     *
     * ACTIONS METHODS
     *
     */

    private void actionLinkFile() {
        if (studentGroup != null) {
            // The link dialog gets the student record and the currently loaded files. It is
            // retained across configuration changes, and its result comes back to onActivityResult
            // as code 84.
            FileListDlgFragment fileListFragment = FileListDlgFragment.newInstance(studentGroup, files);
            fileListFragment.setTargetFragment(this, 84);
            fileListFragment.setShowsDialog(true);
            fileListFragment.setRetainInstance(true);
            fileListFragment.show(getFragmentManager(), "fileListDlgFragment");
        }
    }

    private void actionAddImageCapture() {
        if (studentGroup != null) {
            // Capture starts on the parent fragment, so the camera result goes to the parent. The
            // returned path is stored on the parent only when its class is exactly
            // StudentDlgFragment.
            final String currentImagePath = AttachFilesHelper.takePicture(context, this.getParentFragment());

            if (getParentFragment().getClass().equals(StudentDlgFragment.class)) {
                ((StudentDlgFragment) getParentFragment()).setCurrentImageCapturePath(currentImagePath);
            }
        }
    }

    private void actionAddVideoCapture() {
        if (studentGroup != null) {
            // Video capture is also started on the parent fragment, so the recorded result is
            // delivered there and not to this page.
            AttachFilesHelper.recordVideo(context, this.getParentFragment());
        }
    }
    private void actionAddRecording() {
        if (studentGroup != null) {
            FragmentActivity activity = self.getActivity();
            // Without RECORD_AUDIO permission this call only requests it, with request code 1, and
            // starts no recording. With permission, recording starts through the parent fragment.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        1);

            } else {
                AttachFilesHelper.recordAudio(this.getParentFragment());
            }
        }
    }

    private void actionAddFromGallery() {
        if (studentGroup != null) {
            // Gallery picking, like the other attach actions, does nothing when there is no
            // student record and returns its result to the parent fragment.
            AttachFilesHelper.pickPictureFromGallery(context, this.getParentFragment());
        }
    }

    private void shareFile(File file) {
        // Link and Google Drive files are shared as their URL. Other types are shared as the local
        // file, and nothing happens when that file is missing.
        if (file.getType().intValue() == File.TYPE_LINK || file.getType().intValue() == File.TYPE_GOOGLE_DRIVE) {
            FileManager.shareLink(context, self, file.getName(), file.getUrl());
        } else {
            java.io.File resourceFile = FileManager.getFile(file.getPath());
            if (resourceFile != null && resourceFile.exists()) {
                FileManager.shareFile(context, self, resourceFile, file.getName(), file.getExtension());
            }
        }
    }

    private void sendFileInToEmail(File file) {
        FileManager.sendFileInToEmail(context, self, file);
    }

    private void unlinkFile(File file) {
        // Finds the relation between this file's id and the student's guid and deletes only that
        // relation. The File entity itself is kept.
        FileRelation fileRelation = FileRelation.getFileRelation(context, file.getId(), studentGroup.getGuid());

        fileRelation.delete();
        refreshList();
    }

    public void showResourceForFile(File file) {
        // A local file with a non-empty path opens through FileManager only if it exists on disk,
        // and an empty or null path shows a warning. A remote file with a null URL shows a
        // warning; otherwise the URL opens in a new-task ACTION_VIEW activity.
        if (file.isLocalFile()) {
            if (file.getPath() != null && !file.getPath().isEmpty()) {
                java.io.File resourceFile = FileManager.getFile(file.getPath());
                if (resourceFile != null && resourceFile.exists()) {
                    FileManager.showResource(resourceFile, file.getName(), file.getExtension(), context, this);
                }
            } else {
                CustomAlertDialog builder = new CustomAlertDialog(self, null);
                builder.showWarningDialog(getString(R.string.alert), getString(R.string.file_notExists));
            }
        } else {
            if (file.getUrl() == null) {
                CustomAlertDialog builder = new CustomAlertDialog(self, null);
                builder.showWarningDialog(getString(R.string.alert), getString(R.string.file_notExists));
            } else {
                Intent i = new Intent();
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(file.getUrl()));
                startActivity(i);
            }
        }
    }

    public void renameFile(File file, Boolean isEditing) {
        // The name dialog reports to onActivityResult as code 86 with the file and the isEditing
        // flag, which decide between saving and discarding.
        FileNameDlgFragment fileNameFragment = FileNameDlgFragment.newInstance(file, isEditing, false);
        fileNameFragment.setTargetFragment(this, 86);
        fileNameFragment.setShowsDialog(true);
        fileNameFragment.setRetainInstance(true);
        fileNameFragment.show(getFragmentManager(), "fileNameDlgFragment");
    }

    public void saveFile(final File file, final Boolean isEditing) {
        AdditioAsyncTask mAsyncTask = new AdditioAsyncTask() {

            // The progress dialog cannot be dismissed by the user, so the screen stays blocked
            // until onPostExecute closes it.
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(),R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.progressDialog.setCancelable(false);
                this.progressDialog.setMessage(getString(R.string.loading));
                this.progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                SQLiteDatabase db = mDaoSession.getDatabase();
                FileDao mFileDao = mDaoSession.getFileDao();

                db.beginTransaction();
                try {
                    // A new file gets a position one past the highest position among all stored
                    // files, not only this student's: if the highest is 4, the new file gets 5.
                    if (!isEditing) {
                        int position = File.getMaxPosition(mFileDao.loadAll());
                        file.setPosition(position + 1);
                        mFileDao.insert(file);
                    }else{
                        mFileDao.update(file);
                    }

                    // The transaction is marked successful only after the insert or update
                    // completes. An exception skips this, so endTransaction rolls the write back.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    mSavedWithoutErrors = false;
                    // Failures are reported to Crashlytics only outside development mode, and in
                    // every case they are shown to the user afterward.
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } finally {
                    db.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {
                if (!mSavedWithoutErrors) {
                    if (isEditing) {
                        // After a failed update the entity is reloaded from the database, which
                        // drops the unsaved in-memory edits that the rename dialog made.
                        mDaoSession.getFileDao().refresh(file);
                    }
                    CustomAlertDialog builder = new CustomAlertDialog(self, null);
                    builder.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                }else{
                    // Only a successful save reloads the list. A failure leaves the current rows
                    // and shows the error dialog.
                    refreshList();
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        mAsyncTask.execute();

        if (!mAsyncTask.isShutdown()) {
            mAsyncTask.shutdown();
        }
    }

    private void loadList() {

        AdditioAsyncTask mAsyncTask = new AdditioAsyncTask() {

            private ArrayList<FileListItem> tempListItems;
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                // listItems is emptied at once, before the query runs, so the list stays empty
                // while loading and also after a failed load.
                tempListItems = new ArrayList<>();
                listItems.clear();
            }

            @Override
            public void doInBackground() {
                try {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    try {

                        // Get the files related to the student
                        List<FileRelation> fileRelations = FileRelation.getFileRelationsForRelatedObjectGuid(context, studentGroup.getGuid(), "");
                        // The file list is replaced from the background thread and is read later
                        // by actionLinkFile.
                        files = FileRelation.getFilesFromFileRelations(fileRelations);

                        // Each file becomes a list item built with the read-only flag, so the rows
                        // follow this page's editing rights.
                        tempListItems.addAll(new ArrayList<>(FileListItem.convertFileToFileListItem(files, isReadOnly, context)));

                    } catch (Exception e) {
                        // Any failure keeps the temporary list unused, so the view keeps the list
                        // cleared in onPreExecute and the empty label is not updated.
                        mSavedWithoutErrors = false;
                    }

                } catch (Exception e) {
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {

                if (mSavedWithoutErrors) {
                    // The copy into the shared list and the adapter notification happen on the
                    // main thread. The empty label shows only when the load returned no files.
                    listItems.clear();
                    listItems.addAll(tempListItems);
                    listAdapter.notifyDataSetChanged();

                    noItems.setVisibility((listItems.size() > 0) ? View.GONE : View.VISIBLE);
                }
            }
        };

        mAsyncTask.execute();

        if (!mAsyncTask.isShutdown()) {
            mAsyncTask.shutdown();
        }
    }
}
