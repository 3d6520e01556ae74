/*
 * Shows the files attached to one note as a list of folder headers followed by the files that have
 * no folder, with a text search and a per-file action menu. The note comes in through newInstance;
 * onCreateView binds the views and the DAO session, and onActivityCreated resolves the group,
 * builds the adapter and calls refreshList. loadList fetches the note's file relations in the
 * background and then refills the shared lists and map in place, which the adapter reads. Dialogs
 * for renaming, linking and choosing a folder report back through onActivityResult using the
 * request codes they were given, and each successful change ends by reloading the list.
 */
package com.melsavik.additio;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.FileListItem;
import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.AnnotationBaseDlgFragment;
import com.melsavik.dialog.FileListDlgFragment;
import com.melsavik.dialog.FileNameDlgFragment;
import com.melsavik.dialog.FolderSelectorDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.PermissionRequestCode;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.AttachFilesHelper;
import com.melsavik.helper.FileHelper;
import com.melsavik.helper.PopUpMenuHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.File;
import com.melsavik.model.FileDao;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class AnnotationsPagerFilesFragment
 * <p/>
 * <p/>
 * Fragment that lists the files attached to a note, grouped by folder.
 *
 */
public class AnnotationsPagerFilesFragment extends AnnotationSelectorFragment {
    /********************************************************************************************************************************************************************
     * Private Fields
     ******************************************************************************************************************************************************************/

    private final AnnotationsPagerFilesFragment self = this;

    /**
     * Taken from the application object in onCreateView; every DAO read and write in this
     * fragment, including those in the async tasks, goes through this session.
     */
    private DaoSession mDaoSession;

    /**
     * The container's context, set in onCreateView; nearly every method here, setGroupColor
     * included, reads it, so they can only run after the view has been created.
     */
    private Context context;

    /**
     * The files attached to the note from the last successful load; it stays as it was when a load
     * fails. The search predicate uses it to keep only attached files, and actionLinkFile passes
     * it to the link dialog.
     */
    private List<File> files;
    /**
     * Used to check whether the user is on the starter tier, which changes how the folder action
     * in the file menu behaves.
     */
    private LoginAndLicenseManager loginManager;

    @BindView(R.id.expandable_list)
    RecyclerView folderListView;

    @BindView(R.id.iv_add_resource)
    ImageView ivAddResource;

    @BindView(R.id.txt_no_items)
    TypefaceTextView noItems;

    @BindView(R.id.txt_search_cancel)
    TypefaceTextView txtSearchCancel;

    @BindView(R.id.edt_search)
    EditText edtSearch;

    /**
     * Inflated layout; onActivityCreated and initializeViews look up views in it that ButterKnife
     * does not bind.
     */
    private View rootView;
    /**
     * Current note
     */
    private Note note;


    /**
     * RGB color of the current group, or 0 when there is none; each place that tints uses
     * textcolor_red (or black for the add icon) when this is 0.
     */
    private int groupColor = 0;

    /**
     * Either set from outside with setSelectedGroup or taken from the note in onActivityCreated;
     * its role decides isReadOnly.
     */
    private Group group = null;

    /**
     * When true the add-resource icon is hidden and files are converted to list items in read-only
     * form.
     */
    private boolean isReadOnly;

    /**
     * Files from the last load with no folder; the search rebuilds its loose-file rows from this
     * list instead of from files.
     */
    private final ArrayList<File> filesWithoutFolder = new ArrayList<>();
    /**
     * Folders that hold at least one attached file, in the order first met during loading; the
     * search walks this list.
     */
    private final ArrayList<Folder> folders = new ArrayList<>();
    /**
     * Top-level rows given to the adapter: folder headers sorted by position, then the loose
     * files. loadList clears and refills this same instance, so an adapter built on it sees the
     * change after a notify.
     */
    private final ArrayList<FolderItem> listFolderItems = new ArrayList<>();


    /**
     * File items grouped by their folder
     */
    private final Map<Folder, ArrayList<FolderItem>> mapFilesFolded = new HashMap<>();

    /**
     * Replaced whenever the data or the search text changes; the RecyclerView always holds the one
     * most recently built, and the filtered one is never kept in the shared lists.
     */
    private FolderListAdapter folderListAdapter;

    /**
     * Created in onActivityCreated and given to every adapter built afterwards, so rows from a
     * filtered or a reloaded list open the same menu.
     */
    private FolderListAdapter.ActionsCallback fileActions;

    /********************************************************************************************************************************************************************
     * Public methods
     ******************************************************************************************************************************************************************/

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param note Current note
     * @return A new instance of fragment AnnotationsPagerFilesFragment.
     */
    public static AnnotationsPagerFilesFragment newInstance(Note note) {
        // The note is stored with putSerializable under the key "Note", which onCreate reads back,
        // so the note must survive serialization.
        AnnotationsPagerFilesFragment fragment = new AnnotationsPagerFilesFragment();
        Bundle args = new Bundle();
        args.putSerializable("Note", note);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments note stays null, and setNoteGroup and loadList depend on it.
            note = (Note) getArguments().getSerializable("Note");
        }

        // Starts out editable; the real value is only known in onActivityCreated once the group's
        // role is read.
        isReadOnly = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // set the application context.
        context = container.getContext();

        // Requires the application class to be AppCommons, which provides the DAO session and the
        // tablet flag.
        AppCommons app = (AppCommons) this.context.getApplicationContext();

        mDaoSession = app.getDaoSession();

        rootView = inflater.inflate(R.layout.pager_annotation_selector, container, false);
        loginManager = LoginAndLicenseManager.getInstance();
        // Binding has to come before initializeViews, because that method attaches listeners and
        // colors to the bound views.
        ButterKnife.bind(this, rootView);

        // Runs before onActivityCreated sets the note's group, so groupColor here holds only what
        // an earlier setSelectedGroup stored, otherwise 0.
        initializeViews();

        // At this point isReadOnly still holds the value from onCreate, so the icon is shown; it
        // is applied again after the role is known.
        updateViewsReadOnly();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A group passed through setSelectedGroup takes priority; the note's own group is only a
        // fallback.
        if (group == null) {
            setNoteGroup();
        }

        if (group != null) {
            // Read-only only when the role is present and equals 3; a null role or no group leaves
            // isReadOnly as it was.
            isReadOnly = group.getRole() != null && group.getRole() == 3;
        }

        // Initialize views
        rootView.findViewById(R.id.txt_nothing).setVisibility(View.GONE);
        // Shown unconditionally here; updateViewsReadOnly near the end of this method hides it
        // again for read-only groups.
        ivAddResource.setVisibility(View.VISIBLE);

        // Set communication callbacks
        fileActions = new FolderListAdapter.ActionsCallback() {
            @Override
            public void OnMenuActions(View actionsView, Long fileId) {
                // The file is loaded fresh by id instead of taken from the row, so the actions act
                // on the stored entity; an id that no longer loads opens no menu.
                final File file = mDaoSession.getFileDao().load(fileId);
                if (file != null) {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), actionsView);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(android.view.MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_file_rename:
                                    renameFile(file);
                                    break;
                                case R.id.action_file_email:
                                    sendFileInToEmail(file);
                                    break;
                                case R.id.action_file_share:
                                    shareFile(file);
                                    break;
                                case R.id.action_file_unattach:
                                    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                unlinkFile(file);
                                            }
                                        }
                                    };

                                    String fileNameString;

                                    // Links are shown by name alone, other files as name plus
                                    // extension, e.g. "notes" and "pdf" become "notes.pdf" in the
                                    // confirmation text.
                                    if (file.getType() == com.melsavik.domain.Constants.FILE_TYPE_LINK) {
                                        fileNameString = file.getName();
                                    } else {
                                        fileNameString = String.format("%s.%s", file.getName(), file.getExtension());
                                    }

                                    // Unlinking only happens from the confirmation dialog's
                                    // positive button; any other button leaves the relation in
                                    // place.
                                    String unlinkMessage = getString(R.string.file_confirmToUnlink, fileNameString);
                                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, confirmListener);
                                    customAlertDialog.showConfirmDialog(getString(R.string.alert), unlinkMessage);
                                    break;
                                case R.id.action_select_folder:
                                    // Starter users get the limitation dialog instead of the
                                    // folder chooser, even though the item is offered to them.
                                    if (loginManager.userIsStarter()) {
                                        StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
                                    } else {
                                        selectFolder(file);
                                    }
                                    break;
                            }
                            return true;
                        }
                    });
                    // This screen only unlinks files, so the delete and voice-edit items of the
                    // shared file menu are hidden.
                    popupMenu.inflate(R.menu.file_actions);
                    popupMenu.getMenu().findItem(R.id.action_file_delete).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.action_file_edvoice).setVisible(false);

                    MenuItem menuItem = popupMenu.getMenu().findItem(R.id.action_select_folder);
                    // For starter users the folder item is styled as limited and forced visible,
                    // matching the limitation shown on click.
                    if (loginManager.userIsStarter()) {
                        PopUpMenuHelper.showActionAsLimited(menuItem, context);
                        menuItem.setVisible(true);
                    }
                    popupMenu.show();
                }
            }

            @Override
            public void OnRelationsInfo(View view, Long relationId) {

            }
        };

        // The adapter reads the shared list and map directly, so it is built before refreshList
        // clears and refills them.
        folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, this);
        folderListAdapter.setActionsCallback(fileActions);
        // Falls back to textcolor_red when the group has no color, as every adapter here does.
        folderListAdapter.setColor(groupColor == 0 ? context.getResources().getColor(R.color.textcolor_red) : groupColor);

        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Vertical scrolling is reported as always allowed, whatever the parent layout would
        // otherwise decide.
        folderListView.setLayoutManager(new LinearLayoutManager(context) {

            @Override
            public boolean canScrollVertically() {
                return true;
            }
        });
        // Change animations are turned off above so that item updates redraw in place without the
        // default cross-fade.
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);
        folderListView.setVisibility(View.VISIBLE);

        // Disable the itemList
        getListView().setVisibility(View.GONE);
        // The list view and quick-scroll from the base layout are hidden because files are shown
        // in folderListView instead.
        rootView.findViewById(R.id.quickscroll).setVisibility(View.GONE);

        folderListView.setAdapter(folderListAdapter);

        // Refresh the attached fileList
        refreshList();

        // Applied again now that the role, and with it isReadOnly, has been read.
        updateViewsReadOnly();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request codes below reach this method because the dialogs opened here set this
        // fragment as their target.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 94:
                // A recording result carries the new audio as a URI string under "FileUriString";
                // the helper turns it into a file for this fragment.
                if (resultCode == Activity.RESULT_OK && data!=null) {
                    String uri= data.getStringExtra("FileUriString");
                    Uri audioFileUri = Uri.parse(uri);
                    if (audioFileUri != null) {
                        AttachFilesHelper.createNewFileFromUri(context, self, audioFileUri);
                    }
                }
                break;
            // 84 is the code of the link dialog from actionLinkFile; the list is only reloaded
            // when it finished with RESULT_OK.
            case 84:
            case 85:
                if (resultCode == Activity.RESULT_OK)
                    refreshList();
                break;
            case 86:
                // 86 comes back from the rename dialog opened by renameFile, with the edited file
                // under "value" and the editing flag under "isEditing".
                if (resultCode == Activity.RESULT_OK) {
                    // The file comes from the intent extras rather than the session, so saveFile
                    // writes the dialog's copy.
                    File file = (File) data.getExtras().getSerializable("value");
                    Boolean isEditing = (Boolean) data.getExtras().getBoolean("isEditing");

                    if (file != null) {
                        saveFile(file, isEditing);
                    }
                }
                break;
            // 224 comes back from the folder chooser opened by selectFolder; both "Folder" and
            // "FolderItem" must be present or nothing changes.
            case 224:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("Folder") && data.getExtras().containsKey("FolderItem")) {
                            Folder folder = (Folder) data.getExtras().getSerializable("Folder");
                            FolderItem selectedItem = (FolderItem) data.getExtras().getSerializable("FolderItem");
                            // The FolderItem is the one selectFolder built around the file, so its
                            // object is that file.
                            File file = (File) selectedItem.object;
                            //Resetting folder list before associate another file
                            if (file.getId() != null && file.getFolder() != null) {
                                // The old folder is reset before the file moves, since after
                                // setFolder the file no longer points to it.
                                file.getFolder().resetFileList();
                            }
                            //Setting folder case selected not null, in other case set folder to null remove from folder.
                            file.setFolder(folder);
                            //Root folder List will be wrong. In case another file is added to folder.
                            if (folder != null) {
                                folder.resetFileList();
                            }
                            // The folder change is written straight through the DAO, with no
                            // transaction or progress dialog, before the list is reloaded.
                            mDaoSession.getFileDao().update(file);
                            //refresh whole adapter data to reflect changes
                            refreshList();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Stores the group and updates the color; the adapter is only rebuilt once onActivityCreated
     * has created it.
     */
    public void setSelectedGroup(Group group) {
        this.group = group;
        setGroupColor(group);

        if (folderListAdapter != null) {
            folderListAdapter.setColor(groupColor == 0 ? context.getResources().getColor(R.color.textcolor_red) : groupColor);

            // A new adapter over the same shared list and map is created so that the rows are
            // bound again with the new color.
            folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self);
            folderListAdapter.setActionsCallback(fileActions);
            folderListAdapter.setColor(groupColor == 0 ? context.getResources().getColor(R.color.textcolor_red) : groupColor);

            folderListView.setAdapter(folderListAdapter);
        }
    }

    public void setNoteGroup() {
        // An exception from getGroup is printed and ignored, leaving group unchanged (null when
        // called from onActivityCreated), so the default colors apply.
        try {
            this.group = note.getGroup();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setGroupColor(group);
    }

    public void refreshList() {
        // All reloading goes through loadList, which clears the shared data and rebuilds it from
        // the database.
        loadList();
    }


    public void selectFolder(File file) {
        // Without a group no color is passed, and the chooser is left to pick its own.
        Group group = this.group != null ? this.group : null;
        Integer color = group != null ? group.getRGBColor() : null;
        // Receives the file's current folder, possibly null, as the starting selection.
        FolderSelectorDlgFragment folderSelectorDlgFragment = FolderSelectorDlgFragment.newInstance(file.getFolder(), 5, color);
        // The file is wrapped in a type 5 item, the type used for file rows here; tapping it in
        // the chooser opens the file.
        FolderItem item = new FolderItem(5, file);

        item.setOnClickListener(new Runnable() {
            @Override
            public void run() {
                showResourceForFile(file);
            }
        });
        folderSelectorDlgFragment.setItem(item);
        // Request code 224 routes the chosen folder to onActivityResult.
        folderSelectorDlgFragment.setTargetFragment(this, 224);
        folderSelectorDlgFragment.show(getFragmentManager(), "folderSelectorDlgFragment");
    }


    public void renameFile(File file) {
        // Opened for the existing file; the dialog returns through request code 86, where saveFile
        // treats it as an edit or as a new file depending on the flag it sends back.
        DialogFragment fileNameDlg = FileNameDlgFragment.newInstance(file, true, false);
        fileNameDlg.setTargetFragment(self, 86);
        fileNameDlg.setShowsDialog(true);
        fileNameDlg.setRetainInstance(true);
        fileNameDlg.show(getFragmentManager(), "fileNameDlgFragment");
    }

    public void showResourceForFile(File file) {
        // Local files open only when FileManager finds them on disk; otherwise nothing happens.
        if (file.isLocalFile()) {
            java.io.File localFile = FileManager.getFile(file.getPath());
            if (localFile != null && localFile.exists()) {
                FileManager.showResource(localFile, file.getName(), file.getExtension(), context, self);
            }
        } else {
            Intent intent = new Intent();
            // Remote files are handed to whichever app handles an ACTION_VIEW on their URL.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            Uri url = Uri.parse(file.getUrl());
            intent.setData(url);
            startActivity(intent);
        }
    }

    public void createFileRelation(File file) {
        // The helper takes a list, so the single file is wrapped in one.
        List<File> files = new ArrayList<>();
        files.add(file);

        Runnable callback = new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        };

        // The relation is made against the current note, and the callback reloads the list once
        // the attach finishes.
        AttachFilesHelper.attachFilesToCurrentObject(context.getApplicationContext(), note, files, self, callback);
    }


    /********************************************************************************************************************************************************************
     * Private methods
     ******************************************************************************************************************************************************************/
    private void updateViewsReadOnly() {
        // Depends only on isReadOnly, so it must run again whenever that flag changes.
        ivAddResource.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
    }

    private void initializeViews() {

        // MULTIPLY tints the icon with the group color, or with additio_new_black when groupColor
        // is 0.
        ivAddResource.setColorFilter(groupColor == 0 ? context.getResources().getColor(R.color.additio_new_black) : groupColor, PorterDuff.Mode.MULTIPLY);

        //Touch events over the whole layer.
        LinearLayout layoutRight = rootView.findViewById(R.id.layout_right);
        // The right-hand area opens the menu for adding files; each option is handled by a private
        // action method below.
        layoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(android.view.MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_student_add_capture_image:
                                actionAddImageCapture();
                                break;
                            case R.id.action_student_add_capture_video:
                                actionAddVideoCapture();
                                break;
                            case R.id.action_student_link_file:
                                actionLinkFile();
                                break;
                            case R.id.action_student_add_from_gallery:
                                actionAddFromGallery();
                                break;
                            case R.id.action_student_add_recording:
                                actionAddRecording();
                                break;
                        }

                        return true;
                    }
                });
                popupMenu.inflate(R.menu.student_file_actions);
                popupMenu.show();
            }
        });

        LinearLayout layoutLeft = rootView.findViewById(R.id.layout_left);
        // The left-hand area forwards to psm's OnClickEditAnnotations.
        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                psm.OnClickEditAnnotations();
            }
        });

        TypefaceTextView typefaceTextView = rootView.findViewById(R.id.txt_title);
        typefaceTextView.setText(context.getResources().getString(R.string.filesList_relatedFiles_title));
        // The title is only shown on tablets.
        boolean isTablet = ((AppCommons) context.getApplicationContext()).getIsTablet();
        if (!isTablet) {
            typefaceTextView.setVisibility(View.GONE);
        }

        // Search
        rootView.findViewById(R.id.layout_search).setVisibility(View.VISIBLE);
        // Each change of the search text replaces the adapter, either with a filtered one or with
        // the full one over the shared data.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence cs, int start, int before, int count) {

                // A non-empty query builds new, separate list and map objects, so the shared ones
                // filled by loadList stay untouched.
                if (cs.length() > 0) {
                    final ArrayList<FileListItem> listFileItems = FileListItem.convertFileToFileListItem(filesWithoutFolder, isReadOnly, context);
                    // A row passes only when its file is among the attached files and its
                    // searchable text contains the query ignoring case, e.g. "Rep" matches
                    // "Monthly report".
                    final Predicate<FileListItem> searchPredicate = new Predicate<FileListItem>() {
                        @Override
                        public boolean apply(FileListItem input) {
                            File file = File.getEntityFromIterableById(files, input.getItemId());
                            // The check against files matters for folder rows, because a folder's
                            // file list may also hold files that are not attached to this note.
                            return file != null && input.getSearchableText().toLowerCase().contains(cs.toString().toLowerCase());
                        }
                    };
                    ArrayList<FolderItem> listFolderItems = new ArrayList<>();
                    Map<Folder, ArrayList<FolderItem>> filesFoldered = new HashMap<>();

                    // Only folders from the last load are searched, so a folder with no attached
                    // file never appears.
                    for (Folder folder : folders) {
                        // The folder's full, ordered file list is read here, not the grouping
                        // built by loadList; the predicate later narrows it to attached files.
                        List<File> fileList = folder.getFileListOrdered();
                        if (fileList.size() > 0) {

                            ArrayList<FolderItem> listItemsByFolder = new ArrayList<>();
                            // Relation descriptions are computed for this folder's files and
                            // passed into the item conversion.
                            HashMap<Long, FilesListFragment.FileRelationDescription> relations = FileHelper.fileRelationsDescription(context, fileList);
                            ArrayList<FileListItem> listFileListItems = FileListItem.convertFileToFileListItem(fileList, null, false, relations, context);
                            // Collections2.filter returns a live view, so it is copied into a list
                            // before iterating.
                            ArrayList<FileListItem> listFiltered = new ArrayList<>(Collections2.filter(listFileListItems, searchPredicate));
                            for (final FileListItem fileListItem : listFiltered) {
                                FolderItem folderItem = new FolderItem(5, fileListItem);
                                folderItem.setOnClickListener(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The file is loaded by id when the row is tapped, so the
                                        // tap opens its stored state.
                                        File file = mDaoSession.getFileDao().load(fileListItem.getItemId());
                                        showResourceForFile(file);
                                    }
                                });
                                listItemsByFolder.add(folderItem);

                            }

                            // A folder gets a header only when at least one of its files matched,
                            // so the results contain no empty folders.
                            if (listItemsByFolder.size() > 0) {
                                FolderItem fileListFolderItem = new FolderItem(-1, folder);
                                listFolderItems.add(fileListFolderItem);

                                filesFoldered.put(folder, listItemsByFolder);
                            }
                        }
                    }

                    //File without folder
                    ArrayList<FileListItem> listFiltered = new ArrayList<>(Collections2.filter(listFileItems, searchPredicate));
                    // Matching loose files are added after all folder headers, as in the full
                    // list.
                    for (final FileListItem item : listFiltered) {
                        FolderItem folderItem = new FolderItem(5, item);
                        folderItem.setOnClickListener(new Runnable() {
                            @Override
                            public void run() {
                                File file = mDaoSession.getFileDao().load(item.getItemId());
                                showResourceForFile(file);
                            }
                        });
                        listFolderItems.add(folderItem);
                    }

                    // The filtered adapter reuses fileActions and the group color, so the menu and
                    // tint match the full list.
                    FolderListAdapter folderListAdapterFiltered = new FolderListAdapter(listFolderItems, filesFoldered, self);
                    folderListAdapterFiltered.setActionsCallback(fileActions);
                    folderListAdapterFiltered.setColor(groupColor == 0 ? context.getResources().getColor(R.color.textcolor_red) : groupColor);

                    folderListAdapter = folderListAdapterFiltered;

                } else {
                    // An empty query restores an adapter over the shared list and map as loadList
                    // last filled them.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self);
                    folderListAdapter.setActionsCallback(fileActions);
                    folderListAdapter.setColor(groupColor == 0 ? context.getResources().getColor(R.color.textcolor_red) : groupColor);
                }
                folderListView.setAdapter(folderListAdapter);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Losing focus ends the search: the keyboard closes, the cancel label hides and clearing
        // the text brings back the full list through the text watcher.
        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    txtSearchCancel.setVisibility(View.GONE);
                    // Setting empty text fires onTextChanged with length 0, which reinstalls the
                    // unfiltered adapter.
                    edtSearch.setText("");
                } else if (txtSearchCancel.getVisibility() != View.VISIBLE) {
                    txtSearchCancel.setVisibility(View.VISIBLE);
                }
            }
        });

        // The cancel label only clears focus; the focus listener above does the rest. Debouncing
        // drops quick repeated taps.
        txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                edtSearch.clearFocus();
            }
        });
    }

    private void setGroupColor(Group group) {
        // Groups without a color are stored as 0, the value checked everywhere a default color is
        // chosen.
        groupColor = (group != null) ? group.getRGBColor() : 0;
        int defColor = ContextCompat.getColor(context, R.color.textcolor_red);

        int color = (groupColor == 0) ? defColor : groupColor;
        // Uses txtSearchCancel, so it needs the views bound; it fails if called before
        // onCreateView.
        txtSearchCancel.setTextColor(color);
    }


    /**
     * Handles the user click over the LinkFile option of menu.
     * Shows a dialog to allow the user to choose a file to relate with the note.
     */
    private void actionLinkFile() {
        // Gets the note and the current files; it answers with request code 84, which reloads the
        // list on RESULT_OK.
        DialogFragment fileListDlg = FileListDlgFragment.newInstance(note, files);
        fileListDlg.setTargetFragment(self, 84);
        fileListDlg.setShowsDialog(true);
        fileListDlg.setRetainInstance(true);
        fileListDlg.show(getFragmentManager(), "fileListDlgFragment");
    }


    /**
     * Handles the user click over the AddImageCapture option of menu.
     * Delegates taking a picture to the parent fragment.
     */
    private void actionAddImageCapture() {
        // Requires this fragment to be the child of an AnnotationBaseDlgFragment; the capture
        // itself runs there.
        AnnotationBaseDlgFragment parentFragment = ((AnnotationBaseDlgFragment) self.getParentFragment());
        parentFragment.actionAddImageCapture();
    }

    /**
     * Handles the user click over the AddVideoCapture option of menu.
     * Delegates taking a video to the parent fragment.
     */
    private void actionAddVideoCapture() {
        AnnotationBaseDlgFragment parentFragment = ((AnnotationBaseDlgFragment) self.getParentFragment());
        parentFragment.actionAddVideoCapture();
    }

    /**
     * Handles the user click over the AddRecording option of menu.
     * Requests the audio permission if needed, otherwise starts recording audio.
     */
    private void actionAddRecording() {
        FragmentActivity activity = self.getActivity();
        // Recording starts only when RECORD_AUDIO is already granted.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            final String[] permissions = {Manifest.permission.RECORD_AUDIO};
            // The request goes through the activity, so the answer reaches the activity's
            // permission callback and the recording is not started in this branch.
            ActivityCompat.requestPermissions(activity, permissions, PermissionRequestCode.MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

        } else {
            // Starts the recorder with this fragment as host; the result comes back as request
            // code 94.
            AttachFilesHelper.recordAudio(this);
        }
    }

    /**
     * Handles the user click over the AddFromGallery option of menu.
     * Delegates picking a file from the gallery to the parent fragment.
     */
    private void actionAddFromGallery() {
        // Like the capture actions, relies on the parent being an AnnotationBaseDlgFragment.
        AnnotationBaseDlgFragment parentFragment = ((AnnotationBaseDlgFragment) self.getParentFragment());
        parentFragment.actionAddFromGallery();
    }

    /**
     * Shows a progress dialog and calls all the asynchronous tasks necessary to populate the list
     */
    private void loadList() {

        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                // The shared collections are cleared in place and the current adapter is notified,
                // so the list shows no stale rows while the query runs.
                folders.clear();
                listFolderItems.clear();
                filesWithoutFolder.clear();
                mapFilesFolded.clear();
                if (folderListAdapter != null) {
                    folderListAdapter.notifyDataSetChanged();
                }

                // Set progress dialog advise message
                progressDialog.setMessage(getString(R.string.loading));

                // Show progress dialog
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    try {
                        // Relations are read by the note's GUID, with an empty string as the last
                        // argument, and then turned into File entities.
                        List<FileRelation> fileRelations = FileRelation.getFileRelationsForRelatedObjectGuid(context, note.getGuid(), "");
                        files = FileRelation.getFilesFromFileRelations(fileRelations);
                    } catch (Exception ex) {
                        // On failure files keeps the value from before, the flag stays false and
                        // onPostExecute leaves the emptied list as it is.
                        mSavedWithoutErrors = false;
                    }
                } catch (Exception ex) {
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {

                if (mSavedWithoutErrors) {
                    // With no attached files the adapter is not replaced. The existing one was
                    // notified of the emptied shared lists before the query.
                    noItems.setVisibility(files.size() > 0 ? View.GONE : View.VISIBLE);
                    // Only with at least one file are new rows built and a new adapter set; an
                    // empty result just shows the no-items text.
                    if (files.size() > 0) {
                        ArrayList<FolderItem> listFileItems = new ArrayList<>();
                        ArrayList<FileListItem> fileListItemsAll = FileListItem.convertFileToFileListItem(files, isReadOnly, context);
                        for (final FileListItem fileListItem : fileListItemsAll) {
                            // Each list item is matched back to its File by id, so the click
                            // handler and the folder lookup use the entity.
                            final File file = File.getEntityFromIterableById(files, fileListItem.getItemId());
                            Folder folder = file.getFolder();
                            FolderItem item = new FolderItem(5, fileListItem);
                            item.setOnClickListener(new Runnable() {
                                @Override
                                public void run() {
                                    showResourceForFile(file);
                                }
                            });
                            // The first file of a folder creates its header and map entry; later
                            // files of that folder are appended to the same entry. Lookup goes
                            // through the map, so folders that compare equal share one header.
                            if (folder != null) {
                                FolderItem folderItem = new FolderItem(-1, folder);
                                if (mapFilesFolded.containsKey(folder)) {
                                    ArrayList<FolderItem> folderItems = mapFilesFolded.get(folder);
                                    folderItems.add(item);
                                } else {
                                    folders.add(folder);
                                    listFolderItems.add(folderItem);

                                    ArrayList<FolderItem> folderListItems = new ArrayList<>();
                                    folderListItems.add(item);

                                    mapFilesFolded.put(folder, folderListItems);
                                }
                            } else {
                                listFileItems.add(item);
                                filesWithoutFolder.add(file);
                            }
                        }

                        // At this point listFolderItems holds only folder headers (type -1),
                        // because loose files are added after the sort; headers are ordered by
                        // ascending position, e.g. positions 3 and 1 become 1, 3.
                        Collections.sort(listFolderItems, new Comparator<FolderItem>() {
                            @Override
                            public int compare(FolderItem arg0, FolderItem arg1) {
                                // Pairs that are not both folders compare as equal, which leaves
                                // their order as it was.
                                if (arg0.type == -1 && arg1.type == -1) {
                                    Folder folder0 = (Folder) arg0.object;
                                    Folder folder1 = (Folder) arg1.object;

                                    if (folder0.getPosition() > folder1.getPosition()) {
                                        return 1;
                                    } else if (folder0.getPosition().equals(folder1.getPosition())) {
                                        return 0;
                                    } else {
                                        return -1;
                                    }
                                } else {
                                    return 0;
                                }
                            }
                        });
                        // Loose files go after all folders, in the order the relations returned
                        // them.
                        listFolderItems.addAll(listFileItems);
                        // A new adapter is set even though the shared objects are reused, so the
                        // RecyclerView binds everything again.
                        folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self);
                        folderListAdapter.setActionsCallback(fileActions);
                        folderListAdapter.setColor(groupColor == 0 ? context.getResources().getColor(R.color.textcolor_red) : groupColor);
                        folderListView.setAdapter(folderListAdapter);
                    }
                }
                // Dismissed whether the load worked or not.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        };
        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * Share a file using intent with action share.
     *
     * @param file file for share.
     */
    private void shareFile(File file) {
        // Links and Google Drive files are shared as a name plus URL; any other type is shared as
        // the local file, and only if it exists on disk.
        if (file.getType() == File.TYPE_LINK || file.getType() == File.TYPE_GOOGLE_DRIVE) {
            FileManager.shareLink(context, self, file.getName(), file.getUrl());
        } else {
            java.io.File localFile = FileManager.getFile(file.getPath());
            if (localFile != null && localFile.exists()) {
                FileManager.shareFile(context, self, localFile, file.getName(), file.getExtension());
            }
        }
    }

    /**
     * Send a mail with the File attached.
     *
     * @param file file for share.
     */
    private void sendFileInToEmail(File file) {
        // Building and sending the mail is left entirely to FileManager.
        FileManager.sendFileInToEmail(context, self, file);
    }

    /**
     * Delete from relation the Files passed by parameter
     *
     * @param file file for unlink.
     */
    private void unlinkFile(File file) {
        //Delete the relation with Note.
        FileRelation.getFileRelation(context, file.getId(), note.getGuid()).delete();
        // Only the relation to this note is removed, not the File itself, so the file drops out of
        // this list on reload.
        refreshList();
        getActivity();
    }

    /**
     * Writes a file returned by the rename dialog: isEditing updates the row, otherwise the file
     * is inserted as new and then attached to the note.
     */
    private void saveFile(final File file, final Boolean isEditing) {

        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                // Setup the progress dialog
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                // Runs on the background thread, so the database work here does not block the UI.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                SQLiteDatabase db = mDaoSession.getDatabase();
                FileDao fileDao = mDaoSession.getFileDao();
                // Insert or update runs inside one transaction; only reaching
                // setTransactionSuccessful commits it, and endTransaction in finally rolls back
                // otherwise.
                db.beginTransaction();

                try {
                    if (!isEditing) {
                        // Every stored file is loaded only to find the highest position.
                        List<File> fileList = fileDao.loadAll();
                        // calculate next position
                        int position = File.getMaxPosition(fileList) + 1;
                        // assign position to new file
                        file.setPosition(position);
                        // The new file gets the next position over all files, e.g. with a highest
                        // position of 7 it gets 8.
                        fileDao.insert(file);
                    } else {
                        fileDao.update(file);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    mSavedWithoutErrors = false;
                    // Errors are sent to Crashlytics except in development mode; in both cases the
                    // flag makes onPostExecute show a warning.
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                } finally {
                    db.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {

                if (!mSavedWithoutErrors) {
                    // On a failed edit the entity is reloaded from the database, so the in-memory
                    // object no longer carries the unsaved change.
                    if (isEditing) {
                        mDaoSession.getFileDao().refresh(file);
                    }
                    // No listener is passed, so the warning only informs and starts nothing.
                    CustomAlertDialog warnDlg = new CustomAlertDialog(self, null);
                    warnDlg.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                } else {
                    // On success the list is reloaded; for new files the relation is created
                    // afterwards, in the step below.
                    refreshList();
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only new files that were saved need a relation to the note. Renamed files already
                // have one. The attach callback refreshes the list again.
                if (!isEditing && mSavedWithoutErrors) {
                    createFileRelation(file);
                }
            }

        };

        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }

    }

}
