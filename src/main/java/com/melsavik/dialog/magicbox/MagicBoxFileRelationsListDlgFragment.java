/*
 * Shows the files attached to one magic box column value and lets the user add, open, share,
 * rename, move into folders and detach them. onCreate copies the value's file relations into
 * fileRelationList. loadList resolves those relations to File rows on a background task and groups
 * them under folder headers for a FolderListAdapter. The search box swaps in a filtered adapter,
 * and an empty query restores the full one. Child dialogs and capture intents report back through
 * onActivityResult, whose work waits in pendingActions while the fragment is not started. Edits
 * stay local until Cancel, which writes the list back and reports RESULT_OK to the target fragment
 * only when the set of attached file ids changed.
 */
package com.melsavik.dialog.magicbox;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melsavik.adapter.FileListItem;
import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.custom.component.MagicBoxColumnValue;
import com.melsavik.dialog.FileNameDlgFragment;
import com.melsavik.dialog.FolderSelectorDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.LoginAndLicenseManager;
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
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterators;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Must be created through newInstance with a non-null MagicBoxColumnValue argument, because
 * onCreate reads that value's relation list without a null check. It must also have a target
 * fragment, since linking, renaming and cancelling all go through getTargetFragment().
 */
public class MagicBoxFileRelationsListDlgFragment extends CustomDialogFragment {
    private Context context;
    private View rootView;

    private RelativeLayout layoutTitle;

    private ImageView ivAddResources;
    private TypefaceTextView txtCancel;
    private TypefaceTextView noItems;
    private TypefaceTextView noItemsReadOnly;
    private EditText edtSearch;
    private TypefaceTextView txtSearchCancel;

    private RecyclerView folderListView;
    private FolderListAdapter folderListAdapter;
    /**
     * Lets the anonymous listeners and inner tasks below pass the fragment itself to adapters,
     * helpers and dialogs.
     */
    private MagicBoxFileRelationsListDlgFragment self = this;

    private Group mGroup;
    private MagicBoxColumnValue mMagicBoxColumnValue;
    /**
     * Working list of relations. Attach and unlink change only this list, and it replaces the
     * column value's list in cancel() only when hasChanges() reports a difference.
     */
    private ArrayList<FileRelation> fileRelationList = new ArrayList<>();

    private DaoSession mDaoSession;
    /**
     * File rows resolved from fileRelationList by the last load. It is cleared in
     * LoadAsyncTask.onPreExecute and refilled in the background, and the search predicate uses it
     * to decide which files count as attached.
     */
    private ArrayList<File> files = new ArrayList<>();
    /**
     * True between onStart/onResume and onPause/onStop. onActivityResult checks it to choose
     * between running its work at once and queuing it.
     */
    private boolean isStarted = false;
    /**
     * Result handlers that arrived while the fragment was not started. onResume drains them in
     * arrival order onto the main looper.
     */
    private Queue<Runnable> pendingActions = new LinkedList<>();
    /**
     * Path returned by AttachFilesHelper.takePicture. The handler for result 88 reads it to build
     * the content URI of the captured image.
     */
    private String currentImageCapturePath;
    /**
     * Set in onCreateView when the group's role equals 3. It hides the add button, blocks the file
     * menu and picks which empty-state text is shown.
     */
    private boolean isReadOnly;

    /**
     * The next four collections are rebuilt by each load. Files with no folder go to
     * filesWithoutFolder. Each distinct folder goes to folders and adds one header to
     * listFolderItems. mapFilesFolded maps that folder to the items of its files.
     */
    private ArrayList<File> filesWithoutFolder = new ArrayList<>();
    private ArrayList<Folder> folders = new ArrayList<>();
    private ArrayList<FolderItem> listFolderItems = new ArrayList<>();
    private Map<Folder, ArrayList<FolderItem>> mapFilesFolded = new HashMap<>();
    /**
     * Handler for the per-file menu. It is set on the unfiltered adapters only, so search results
     * carry no file menu.
     */
    private FolderListAdapter.ActionsCallback fileActions;

    /**
     * Shared by SaveFileAsyncTask and LoadAsyncTask. A save that succeeds leaves it showing, and
     * the load started by refreshList dismisses it.
     */
    public ProgressDialog sharedProgressDialog = null;
    private LoginAndLicenseManager loginManager;

    /**
     * Create a new instance of MagicBoxFileRelationsListDlgFragment and create its arguments.
     */
    public static MagicBoxFileRelationsListDlgFragment newInstance(Group group, MagicBoxColumnValue magicBoxColumnValue) {
        MagicBoxFileRelationsListDlgFragment fragment = new MagicBoxFileRelationsListDlgFragment();

        // The keys "Group" and "MagicBoxColumnValue" must match the ones onCreate reads back.
        Bundle bundle = new Bundle();
        bundle.putSerializable("Group", group);
        bundle.putSerializable("MagicBoxColumnValue", magicBoxColumnValue);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, 0);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("MagicBoxFileRelationsListDlgFragment");
        }

        // A missing group leaves mGroup null. getColor then falls back to the default color, and
        // isReadOnly stays false.
        if (getArguments() != null && getArguments().containsKey("Group") && getArguments().getSerializable("Group") != null) {
            mGroup = (Group) getArguments().getSerializable("Group");
        }

        if (getArguments() != null && getArguments().containsKey("MagicBoxColumnValue") && getArguments().getSerializable("MagicBoxColumnValue") != null) {
            mMagicBoxColumnValue = (MagicBoxColumnValue) getArguments().getSerializable("MagicBoxColumnValue");
        }

        // Each relation is stored as its duplicate() result. The column value's own list is
        // replaced only in cancel(), and hasChanges compares this list against it.
        fileRelationList.addAll(Collections2.transform(mMagicBoxColumnValue.getFileRelationList(), new Function<FileRelation, FileRelation>() {
            @Override
            public FileRelation apply(FileRelation input) {
                return input.duplicate();
            }
        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content is set, which happens
        // after onCreateView returns the inflated view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        context = getActivity();
        mDaoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();

        loginManager = LoginAndLicenseManager.getInstance();

        // Both null checks are needed because getRole() returns a boxed value. Comparing a null
        // role with 3 would throw while unboxing.
        isReadOnly = mGroup != null &&(mGroup.getRole() != null) && mGroup.getRole() == 3;

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.dlgfragment_file_relation_list, container, false);

        // Views must be bound before initializeViews attaches listeners and adapters to them and
        // before setColorToViews tints them.
        bindViews();

        initializeViews();

        setColorToViews();

        return rootView;
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

    /**
     * Uses the group's RGB color when a group was passed, otherwise the additio_red resource
     * color. The title bar, search cancel text and every adapter use this color.
     */
    private int getColor() {
        int color = ContextCompat.getColor(getContext(), R.color.additio_red);
        if (mGroup != null) {
            color = mGroup.getRGBColor();
        }
        return color;
    }

    private void bindViews() {
        layoutTitle = rootView.findViewById(R.id.layout_title);
        ivAddResources = rootView.findViewById(R.id.iv_add_resource);
        txtCancel = rootView.findViewById(R.id.txt_cancel);
        noItems = rootView.findViewById(R.id.txt_no_items);
        noItemsReadOnly = rootView.findViewById(R.id.txt_no_permissions);
        edtSearch = rootView.findViewById(R.id.edt_search);

        txtSearchCancel = rootView.findViewById(R.id.txt_search_cancel);

        folderListView = rootView.findViewById(R.id.rv_folder_list_items);
    }

    private void initializeViews() {
        // The add button opens a popup whose entries start the capture, recording, gallery or link
        // flows. Each flow's result comes back through onActivityResult.
        ivAddResources.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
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
                            case R.id.action_student_link_file:
                                actionLinkFile();
                                return true;
                        }

                        return true;
                    }
                });
                popup.inflate(R.menu.student_file_actions);
                popup.show();
            }
        });

        // Read-only users get no add button, and OnMenuActions returns early for them, so they
        // cannot change the attached files.
        if (isReadOnly) {
            ivAddResources.setVisibility(View.GONE);
        }

        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard(v);
                cancel();
            }
        });

        // Each text change rebuilds the adapter from the lists of the last load. No database query
        // happens here apart from what the FileListItem and FileHelper conversions do.
        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                // A non-empty query gives a flattened result. Every folder that has at least one
                // match gets a header followed by its matching files, and matching files without a
                // folder come after all folder groups.
                if (text.length() > 0) {
                    List<FileListItem> listToFilter = FileListItem.convertFileToFileListItem(filesWithoutFolder, isReadOnly, context);

                    // A match needs both parts. The file must be among the currently attached
                    // files, and its searchable text must contain the query, ignoring case. For
                    // example, the query "Rep" matches "Monthly report". The id lookup also drops
                    // files that folder.getFileListOrdered returns but that are not attached here.
                    Predicate<FileListItem> findBySubstring = new Predicate<FileListItem>() {
                        public boolean apply(final FileListItem fileListItem) {
                            File itemFile = File.getEntityFromIterableById(files, fileListItem.getItemId());
                            return itemFile != null && (fileListItem.getSearchableText().toLowerCase().contains(text.toString().toLowerCase()));
                        }
                    };

                    ArrayList<FolderItem> listFileFilteredItems = new ArrayList<>();
                    // These locals shadow the fields with the same names. The filtered grouping
                    // therefore never overwrites the full grouping that an empty query restores.
                    Map<Folder, ArrayList<FolderItem>> mapFilesFolded = new HashMap<>();
                    // Folders hold only the folders seen in the last load, so a folder shows up in
                    // search results only if one of its attached files was loaded.
                    for (Folder folder : folders) {
                        List<File> foldedFiles = folder.getFileListOrdered();
                        if (foldedFiles.size() > 0) {

                            ArrayList<FolderItem> listFolderItems = new ArrayList<>();
                            HashMap mapStudentsForFile = FileHelper.fileRelationsDescription(context, foldedFiles);
                            List<FileListItem> listToFilterFolder = FileListItem.convertFileToFileListItem(foldedFiles, null, false, mapStudentsForFile, context);

                            ArrayList<FileListItem> listFileFolderFiltered = new ArrayList<>(Collections2.filter(listToFilterFolder, findBySubstring));
                            for (FileListItem f : listFileFolderFiltered) {
                                FolderItem item = new FolderItem(5, f);

                                item.setOnClickListener(clickListener(f));
                                listFolderItems.add(item);
                            }

                            // A folder with no matching files gets neither a header nor a map
                            // entry.
                            if (listFolderItems.size() > 0) {
                                FolderItem folderHeaderItem = new FolderItem(-1, folder);
                                listFileFilteredItems.add(folderHeaderItem);

                                mapFilesFolded.put(folder, listFolderItems);
                            }
                        }
                    }

                    ArrayList<FileListItem> listFileFiltered = new ArrayList<>(Collections2.filter(listToFilter, findBySubstring));
                    for (FileListItem f : listFileFiltered) {
                        FolderItem item = new FolderItem(5, f);

                        item.setOnClickListener(clickListener(f));
                        listFileFilteredItems.add(item);
                    }

                    // The extra true argument builds the adapter in its search form, and no
                    // ActionsCallback is set on it.
                    folderListAdapter = new FolderListAdapter(listFileFilteredItems, mapFilesFolded, self, true);
                    folderListAdapter.setColor(getColor());

                    folderListView.setAdapter(folderListAdapter);
                } else {
                    // An empty query, which clearing the field on focus loss also produces, puts
                    // back the full grouping from the last load along with the file menu callback.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self);
                    folderListAdapter.setActionsCallback(fileActions);
                    folderListAdapter.setColor(getColor());

                    folderListView.setAdapter(folderListAdapter);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Losing focus hides the keyboard and the search cancel text and empties the field.
        // Emptying the field calls onTextChanged, which restores the unfiltered list.
        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                    txtSearchCancel.setVisibility(View.GONE);
                    edtSearch.setText("");
                } else {
                    if (txtSearchCancel.getVisibility() != View.VISIBLE) {
                        txtSearchCancel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Clearing focus starts the focus-loss path above, which resets the search.
                edtSearch.clearFocus();
            }
        });

        fileActions = new FolderListAdapter.ActionsCallback() {
            @Override
            public void OnRelationsInfo(View view, Long fileId) {

            }

            @Override
            public void OnMenuActions(View view, final Long fileId) {
                // Read-only users get no menu even when the adapter reports a tap.
                if (isReadOnly) {
                    return;
                }
                // The file is loaded fresh by id, and a missing row means no menu is shown.
                final File file = mDaoSession.getFileDao().load(fileId);

                if (file != null) {

                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.action_file_rename:
                                    renameFile(file);
                                    return true;
                                case R.id.action_file_share:
                                    shareFile(file);
                                    return true;
                                case R.id.action_file_email:
                                    sendFileInToEmail(file);
                                    return true;
                                case R.id.action_file_unattach:
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int clickAction) {
                                            switch (clickAction) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    unlinkFile(file);
                                                    break;
                                            }
                                        }
                                    };

                                    // Links show their name alone, other files show name and
                                    // extension. For example, name "notes" with extension "pdf"
                                    // gives "notes.pdf".
                                    String fileName = (file.getType() == Constants.FILE_TYPE_LINK ? file.getName() : String.format("%s.%s", file.getName(), file.getExtension()));
                                    String confirmToDetach = String.format(getString(R.string.file_confirmToUnlink), fileName);
                                    // Detaching happens only on the positive button. It removes
                                    // the relation from the working list and leaves the file row
                                    // in place.
                                    new CustomAlertDialog(self, dialogClickListener).showConfirmDialog(getString(R.string.alert), confirmToDetach);
                                    return true;
                                case R.id.action_select_folder:
                                    if (loginManager.userIsStarter()) {
                                        StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
                                    }
                                    selectFolder(file);
                                    return true;
                            }
                            return true;
                        }
                    });
                    popup.inflate(R.menu.file_actions);

                    // Delete and the edvoice action are hidden in this dialog, so detaching is the
                    // only way to remove a file here.
                    popup.getMenu().findItem(R.id.action_file_delete).setVisible(false);
                    popup.getMenu().findItem(R.id.action_file_edvoice).setVisible(false);
                    MenuItem menuItemFolder = popup.getMenu().findItem(R.id.action_select_folder);
                    // For starter users the folder action stays visible but is marked as limited.
                    if (loginManager.userIsStarter()) {
                        PopUpMenuHelper.showActionAsLimited(menuItemFolder, context);
                        menuItemFolder.setVisible(true);
                    }


                    popup.show();
                }
            }
        };
        // Starts with empty lists. onStart calls refreshList, which fills listFolderItems and
        // mapFilesFolded and sets a new adapter.
        folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, this);
        folderListAdapter.setActionsCallback(fileActions);
        folderListAdapter.setColor(getColor());
        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);
        // The list itself does not scroll vertically. Its height follows its content because
        // setHasFixedSize is false.
        folderListView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);
    }

    /**
     * Loads the file by the item's id when the tap happens, not when the item is built, so the
     * file opened is the stored row at tap time.
     */
    private Runnable clickListener(final FileListItem item) {
        return new Runnable() {
            @Override
            public void run() {
                File itemFile = mDaoSession.getFileDao().load(item.getItemId());
                showResourceForFile(itemFile);
            }
        };
    }

    private void setColorToViews() {
        int color = getColor();
        layoutTitle.setBackgroundColor(color);
        txtSearchCancel.setTextColor(color);
    }

    /**
     * Reports to the target fragment before dismissing. On RESULT_OK the extras carry the updated
     * column value, and on RESULT_CANCELED they are empty. Without a target fragment the dialog
     * just closes and the edits are lost.
     */
    private void cancel() {
        if (getTargetFragment() != null) {
            // Writes the working list into the column value only when the set of attached ids
            // differs. A list that was only reordered counts as unchanged.
            if (hasChanges()) {
                mMagicBoxColumnValue.setFileRelationList(fileRelationList);

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("MagicBoxColumnValue", mMagicBoxColumnValue);
                intent.putExtras(bundle);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

            } else {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
            }
        }
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reloads from fileRelationList, so results handled while the fragment was
        // stopped show up when it returns.
        isStarted = true;
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        isStarted = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Runnable r = new Runnable() {
            @Override
            public void run() {

                switch (requestCode) {
                    // Result of the link picker. The chosen files are attached, with files already
                    // attached skipped, and then the list reloads.
                    case 85:
                        if (resultCode == Activity.RESULT_OK) {
                            if (data != null && data.getExtras().containsKey("selectedFiles") && data.getExtras().getSerializable("selectedFiles") != null) {
                                ArrayList<File> filesToAttach = (ArrayList<File>) data.getExtras().getSerializable("selectedFiles");
                                attachFilesToCurrentObject(filesToAttach);
                            }
                            refreshList();
                        }
                        break;

                    // Result of the camera capture. The temporary capture path is turned into a
                    // FileProvider content URI with the authority package name plus
                    // ".fileprovider", handed to AttachFilesHelper, and then deleted.
                    case 88:
                        if (resultCode == Activity.RESULT_OK) {
                            if (currentImageCapturePath != null) {
                                Uri imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", new java.io.File(currentImageCapturePath));
                                if (imageUri != null) {
                                    AttachFilesHelper.createNewFileFromUri(context, self, imageUri);
                                    FileManager.deletefile(currentImageCapturePath);
                                }
                            }
                        }
                        break;
                    // These three request codes share one handler and do not check the result
                    // code. Any intent that carries a data URI is passed to createNewFileFromUri.
                    case 89:
                    case 93:
                    case 124:
                        if (data != null) {
                            Uri imageUri = data.getData();
                            if (imageUri != null) {
                                AttachFilesHelper.createNewFileFromUri(context, self, imageUri);
                            }
                        }
                        break;
                    // This code sends its URI as the "FileUriString" string extra rather than as
                    // intent data.
                    case 94:
                        if (resultCode == Activity.RESULT_OK) {
                            if (data != null) {
                                Uri imageUri = Uri.parse(data.getStringExtra("FileUriString"));
                                if (imageUri != null) {
                                    AttachFilesHelper.createNewFileFromUri(context, self, imageUri);
                                }
                            }
                        }
                        break;

                    // Result of the file name dialog. A confirmed result saves the file, inserting
                    // it if new or updating it if edited. A new file that was cancelled has its
                    // physical resource removed, while a cancelled edit changes nothing.
                    case 86:
                        if (data != null && data.getExtras().containsKey("value") && data.getExtras().containsKey("isEditing")) {
                            File file = (File) data.getExtras().getSerializable("value");
                            Boolean isEdit = data.getExtras().getBoolean("isEditing");

                            if (resultCode == Activity.RESULT_OK) {
                                saveFile(file, isEdit);
                            } else if (!isEdit) {
                                AttachFilesHelper.removePhysicalResource(file);
                            }
                        }
                        break;

                    // Result of the folder selector. The file travels inside the returned
                    // FolderItem.
                    case 224:
                        if (resultCode == Activity.RESULT_OK) {
                            if (data != null && data.getExtras() != null && data.getExtras().containsKey("Folder") && data.getExtras().containsKey("FolderItem")) {
                                Folder folder = (Folder) data.getExtras().getSerializable("Folder");
                                FolderItem folderItem = (FolderItem) data.getExtras().getSerializable("FolderItem");
                                File file = (File) folderItem.object;
                                // The old folder's cached file list is reset before the folder is
                                // reassigned, and the new folder's list after. Both folders then
                                // reload their files on next access. A null folder moves the file
                                // out of every folder.
                                if (file.getId() != null && file.getFolder() != null) {
                                    file.getFolder().resetFileList();
                                }

                                file.setFolder(folder);
                                if (folder != null) {
                                    folder.resetFileList();
                                }
                                mDaoSession.getFileDao().update(file);
                                refreshList();
                            }
                        }
                        break;
                }
            }
        };

        // Runs now when started. Otherwise the work waits for onResume, which posts it to the main
        // looper.
        if (!isStarted) {
            pendingActions.add(r);
        } else {
            r.run();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        isStarted = true;
        setFileDialogDimensions();

        // Each queued action is posted rather than run inline, so all of them run after onResume
        // returns, in the order they were queued.
        while (pendingActions.size() > 0) {
            Runnable command = pendingActions.poll();
            Handler parent = new Handler(Looper.getMainLooper());
            parent.post(command);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setFileDialogDimensions();
    }

    /**
     * Compares attached file ids as sets. With original ids {1, 2}, the working ids {2, 1} give
     * false, while {1, 2, 3} or {1} give true.
     */
    public boolean hasChanges() {

        Function<FileRelation, Long> getFileIdFunction = new Function<FileRelation, Long>() {
            @Override
            public Long apply(FileRelation input) {
                return input.getFileId();
            }
        };

        Set<Long> originalValue = new HashSet<>(Collections2.transform(mMagicBoxColumnValue.getFileRelationList(), getFileIdFunction));
        Set<Long> currentValue = new HashSet<>(Collections2.transform(fileRelationList, getFileIdFunction));

        return !originalValue.equals(currentValue);
    }

    public void refreshList() {
        loadList();
    }

    /**
     * Passes the currently loaded files to the picker, whose result comes back with request code
     * 85. The picker is shown on the target fragment's manager, so getTargetFragment() must not be
     * null.
     */
    private void actionLinkFile() {
        DialogFragment newFragment = MagicBoxFileListDlgFragment.newInstance(mGroup, files );
        newFragment.setTargetFragment(self, 85);
        newFragment.setShowsDialog(true);
        newFragment.setRetainInstance(true);
        newFragment.show(getTargetFragment().getFragmentManager(), "MagicBoxFileListDlgFragment");
    }

    private void actionAddImageCapture() {
        // Keeps the returned path for the handler of result 88.
        currentImageCapturePath = AttachFilesHelper.takePicture(context, this);
    }

    private void actionAddVideoCapture() {
        AttachFilesHelper.recordVideo(context, this);
    }

    private void actionAddRecording() {
        FragmentActivity activity = self.getActivity();
        // Without the audio permission this only requests it, with request code 1. Recording
        // starts only on a later call made after the permission is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1);
        } else {
            AttachFilesHelper.recordAudio(this);
        }
    }

    private void actionAddFromGallery() {
        AttachFilesHelper.pickPictureFromGallery(context, this);
    }

    public void renameFile(File file) {
        // The result comes back as request code 86 with extras "value" and "isEditing".
        DialogFragment newFragment = FileNameDlgFragment.newInstance(file, true, false);
        newFragment.setTargetFragment(self, 86);
        newFragment.setShowsDialog(true);
        newFragment.setRetainInstance(true);
        FragmentManager fm = getTargetFragment().getFragmentManager();
        newFragment.show(fm, "fileNameDlgFragment");
    }

    private void shareFile(File file) {
        // Link and Google Drive files are shared as their URL. Other files are shared from their
        // stored path only when that file exists on disk, and otherwise nothing happens.
        if (file.getType() == File.TYPE_LINK || file.getType() == File.TYPE_GOOGLE_DRIVE) {
            FileManager.shareLink(context, self, file.getName(), file.getUrl());
        } else {
            java.io.File fileToShare = FileManager.getFile(file.getPath());
            if (fileToShare != null && fileToShare.exists()) {
                FileManager.shareFile(context, self, fileToShare, file.getName(), file.getExtension());
            }
        }
    }

    private void sendFileInToEmail(File file) {
        FileManager.sendFileInToEmail(context, self, file);
    }

    /**
     * Keeps every relation whose file id differs from this file's, so all relations to the file
     * are dropped. The list is refilled in place, and refreshList rebuilds the view from it.
     */
    private void unlinkFile(File file) {

        ArrayList<FileRelation> updatedFileRelationList = new ArrayList<>();

        for (FileRelation fileRelation: fileRelationList) {
            if (!fileRelation.getFileId().equals(file.getId())) {
                updatedFileRelationList.add(fileRelation);
            }
        }

        fileRelationList.clear();
        fileRelationList.addAll(updatedFileRelationList);

        refreshList();

    }

    /**
     * Opens the folder selector on the file's current folder with type 5, tinted with the group
     * color when a group exists. The FolderItem given to setItem comes back in the result extras
     * for request code 224.
     */
    public void selectFolder(File file) {
        Folder folder = file.getFolder();
        Integer colorFilter = null;
        if (mGroup != null) {
            colorFilter = mGroup.getRGBColor();
        }
        DialogFragment dialog = FolderSelectorDlgFragment.newInstance(folder, 5, colorFilter);
        FolderItem folderItem = new FolderItem(5, file);
        ((FolderSelectorDlgFragment) dialog).setItem(folderItem);
        dialog.setTargetFragment(this, 224);
        dialog.show(getFragmentManager(), "folderSelectorDlgFragment");
    }

    /**
     * A local file opens only when its stored path resolves to an existing file. Any other file
     * opens its URL with ACTION_VIEW in a new task.
     */
    public void showResourceForFile(File file) {
        //Now there are either local files or links. If local files -> show preset of apps. Else-> open link in browser.
        if (file.isLocalFile()) {
            java.io.File fileToOpen = FileManager.getFile(file.getPath());
            if (fileToOpen != null && fileToOpen.exists()) {
                FileManager.showResource(fileToOpen, file.getName(), file.getExtension(), context, this);
            }
        } else {
            Intent browserIntent = new Intent();
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setAction(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(file.getUrl()));
            startActivity(browserIntent);
        }
    }

    /**
     * Attaches a single file through the same path as a multi-file selection, so duplicate checks
     * and position numbering stay the same.
     */
    public void handleAttacheFile(File file) {
        List<File> selected = new ArrayList<>();
        selected.add(file);
        attachFilesToCurrentObject(selected);

    }

    /**
     * Relations built here start from setDefaults() before their target, type and file id are set.
     */
    private static FileRelation createFileRelation(Long fileId, String relatedObjectGuid, Integer type) {
        FileRelation fileRelation = new FileRelation();
        fileRelation.setDefaults();

        fileRelation.setRelatedObjectGuid(relatedObjectGuid);
        fileRelation.setType(type);
        fileRelation.setFileId(fileId);

        return fileRelation;
    }

    /**
     * Returns the first working relation for the file id, or null when the file is not attached.
     */
    public FileRelation getFileRelation(final Long fileId) {

        Optional<FileRelation> findResult = Iterators.tryFind(fileRelationList.iterator(), new Predicate<FileRelation>() {
            @Override
            public boolean apply(FileRelation input) {
                return input.getFileId().equals(fileId);
            }
        });
        return findResult.isPresent() ? findResult.get() : null;
    }

    /**
     * Returns null when the file is already attached, which keeps each file id at most once in the
     * working list. Otherwise it returns a new relation of the column-value type that has not been
     * added yet.
     */
    public FileRelation createFileRelationForColumnValue(Long fileId, String relatedObjectGuid) {

        if (getFileRelation(fileId) != null) {
            return null;
        }

        return createFileRelation(fileId, relatedObjectGuid, Constants.FILE_RELATION_TYPE_COLUMN_VALUE);
    }

    private void attachFilesToCurrentObject(List<File> fileList) {
        // New relations are numbered after the current highest position. With positions 0 and 2
        // already used, two new files get 3 and 4. A skipped duplicate does not use up a number.
        int position = FileRelation.getMaxPosition(fileRelationList) + 1;

        for (File file: fileList ) {
            // The related object guid is left null for relations created here.
            FileRelation fileRelation = createFileRelationForColumnValue(file.getId(), null);
            if (fileRelation != null) {
                fileRelation.setPosition(position);
                position++;
                fileRelationList.add(fileRelation);
            }
        }
    }

    /**
     * Reuses the shared progress dialog when one exists, so a save followed by a reload shows a
     * single dialog.
     */
    public void saveFile(File file, Boolean isEditing) {
        if (sharedProgressDialog == null) {
            sharedProgressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
        }
        AdditioAsyncTask task = new SaveFileAsyncTask(file, isEditing);
        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Inserts or updates one File row inside a database transaction. On a successful insert the
     * new file is attached to the working list, and then the list reloads.
     */
    private class SaveFileAsyncTask extends AdditioAsyncTask {

        private File file;
        private Boolean isEditing;
        /**
         * Set to false by any exception in doInBackground. onPostExecute then skips attaching,
         * shows a warning and does not reload.
         */
        Boolean mSavedWithoutErrors = true;

        SaveFileAsyncTask(File fileToSave, Boolean isEditing) {
            file = fileToSave;
            this.isEditing = isEditing;
        }

        @Override
        public void onPreExecute() {
            if (sharedProgressDialog != null && !sharedProgressDialog.isShowing()) {
                sharedProgressDialog.setCanceledOnTouchOutside(false);
                sharedProgressDialog.setCancelable(false);
                sharedProgressDialog.setMessage(getString(R.string.loading));
                sharedProgressDialog.show();
            }
        }

        @Override
        public void doInBackground() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            SQLiteDatabase db = mDaoSession.getDatabase();
            FileDao fileDao = mDaoSession.getFileDao();
            // endTransaction in the finally block commits only when setTransactionSuccessful was
            // reached and otherwise rolls back. A failed insert or update therefore leaves no
            // partial write.
            db.beginTransaction();
            try {
                // A new file gets the highest position over all stored files plus one and role 0.
                // For example, with stored positions 1, 4 and 7 it gets 8.
                if (!isEditing) {
                    List<File> fileList = fileDao.loadAll();
                    int maxPosition = File.getMaxPosition(fileList);
                    file.setPosition(maxPosition + 1);
                    file.setRole(0);
                    fileDao.insert(file);
                } else {
                    fileDao.update(file);
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                mSavedWithoutErrors = false;
                if (!Constants.DEVELOPMENT_MODE) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onPostExecute() {
            // Only newly inserted files are attached. An edited file is already attached, so it
            // only needs the reload.
            if (!isEditing && mSavedWithoutErrors) {
                handleAttacheFile(file);
            }

            // On failure the progress dialog is dismissed here, since no reload follows to dismiss
            // it, and an edited file is refreshed before the warning is shown.
            if (!mSavedWithoutErrors) {
                if (sharedProgressDialog != null && sharedProgressDialog.isShowing()) {
                    sharedProgressDialog.dismiss();
                }
                if (isEditing) {
                    mDaoSession.getFileDao().refresh(file);
                }
                new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
            } else {
                // The reload's LoadAsyncTask finds the progress dialog still showing, skips
                // showing it again, and dismisses it when it finishes.
                refreshList();
            }


        }
    }

    /**
     * Creates the shared progress dialog on first use, then runs LoadAsyncTask.
     */
    private void loadList() {

        if (sharedProgressDialog == null) {
            sharedProgressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
        }
        AdditioAsyncTask task = new LoadAsyncTask();
        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Rebuilds every derived list from fileRelationList. The lists are cleared before the
     * background step, and the grouping runs in onPostExecute, where views can be touched.
     */
    private class LoadAsyncTask extends AdditioAsyncTask {

        Boolean mSavedWithoutErrors = true;

        @Override
        public void onPreExecute() {
            if (sharedProgressDialog != null && !sharedProgressDialog.isShowing()) {
                sharedProgressDialog.setMessage(getString(R.string.loading));
                sharedProgressDialog.setCanceledOnTouchOutside(false);
                sharedProgressDialog.setCancelable(false);
                sharedProgressDialog.show();
            }
            // The lists are cleared before the background load, so a failed load leaves them
            // empty.
            files.clear();
            folders.clear();
            listFolderItems.clear();
            filesWithoutFolder.clear();
            mapFilesFolded.clear();
        }

        @Override
        public void doInBackground() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try {
                // Adds one entry for each relation, in the order of fileRelationList.
                files.addAll(getFilesFromFileRelations(fileRelationList));
            } catch (Exception e) {
                mSavedWithoutErrors = false;
            }
        }

        @Override
        public void onPostExecute() {
            if (mSavedWithoutErrors) {
                // With no files, the empty text that fits the read-only state is shown instead.
                if (files.size() > 0) {
                    noItems.setVisibility(View.GONE);
                    noItemsReadOnly.setVisibility(View.GONE);

                    ArrayList<FolderItem> listFileItems = new ArrayList<>();
                    List<FileListItem> fileList = FileListItem.convertFileToFileListItem(files, isReadOnly, context);
                    for (FileListItem f : fileList) {
                        File f2 = File.getEntityFromIterableById(files, f.getItemId());
                        Folder folder = f2.getFolder();
                        FolderItem item = new FolderItem(5, f);

                        item.setOnClickListener(clickListener(f));
                        // The first file seen in a folder adds that folder's header and starts its
                        // item list. Later files of the same folder are appended to that list. For
                        // example, files A in folder X, B with no folder, C in folder Y and D in
                        // folder X give headers X and Y, with X holding A and D, Y holding C, and
                        // B left unfoldered.
                        if (folder != null) {
                            FolderItem folderHeaderItem = new FolderItem(-1, folder);
                            if (mapFilesFolded.containsKey(folder)) {
                                mapFilesFolded.get(folder).add(item);
                            } else {
                                folders.add(folder);
                                listFolderItems.add(folderHeaderItem);

                                ArrayList<FolderItem> listFolderItems1 = new ArrayList<>();
                                listFolderItems1.add(item);
                                mapFilesFolded.put(folder, listFolderItems1);
                            }
                        } else {
                            listFileItems.add(item);
                            filesWithoutFolder.add(f2);
                        }
                    }
                    // Order folder headers by folder position
                    Collections.sort(listFolderItems, new Comparator<FolderItem>() {
                        @Override
                        public int compare(FolderItem lhs, FolderItem rhs) {
                            // At this point listFolderItems holds only headers of type -1, so the
                            // header branch handles every pair compared. Headers are ordered by
                            // ascending folder position, so in the example a Y at position 1 comes
                            // before an X at position 2.
                            if (lhs.type == -1 && rhs.type == -1) {
                                Folder l = (Folder) lhs.object;
                                Folder r = (Folder) rhs.object;
                                return l.getPosition() > r.getPosition() ? 1 :
                                        (l.getPosition().equals(r.getPosition()) ? 0 : -1);
                            }
                            return 0;
                        }
                    });
                    // Files without a folder come after all folder headers, giving the order Y, X,
                    // B in the example above.
                    listFolderItems.addAll(listFileItems);
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self);
                    folderListAdapter.setActionsCallback(fileActions);
                    folderListAdapter.setColor(getColor());
                    folderListView.setAdapter(folderListAdapter);
                } else {
                    // The adapter is not replaced in this case.
                    noItems.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
                    noItemsReadOnly.setVisibility(isReadOnly ? View.VISIBLE : View.GONE);
                }
            }

            // Dismissed whether the load succeeded, failed or found nothing.
            if (sharedProgressDialog != null && sharedProgressDialog.isShowing()) {
                sharedProgressDialog.dismiss();
            }
        }
    }

    /**
     * Loads one File row per relation, in the list's order.
     */
    private List<File> getFilesFromFileRelations(List<FileRelation> files) {
        List<File> result = new ArrayList<>();
        FileDao fileDao = mDaoSession.getFileDao();

        for (FileRelation f: files) {
            File file = fileDao.load(f.getFileId());
            result.add(file);
        }

        return result;
    }

}
