/*
 * Shows a picker dialog of files that the user can select and hand back to the fragment that
 * opened it. onCreate reads the optional group and a list of files to leave out from the
 * arguments, onCreateView binds the views and listeners, and every onStart reloads the list in a
 * background task. That task queries files whose role is 0 plus, when a group is set, files with
 * another role that are linked to that group through file relations, then drops the excluded files
 * and groups the rest under folder header rows. Taps toggle files in a shared selection list that
 * search, the full list and the attach button all read. Attach asks for confirmation, then sends
 * the selection to the target fragment's onActivityResult with RESULT_OK and dismisses the dialog.
 */
package com.melsavik.dialog.magicbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melsavik.additio.FilesListFragment;
import com.melsavik.adapter.FileListItem;
import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.FileHelper;
import com.melsavik.model.ColumnConfigDao;
import com.melsavik.model.ColumnValueDao;
import com.melsavik.model.EventDao;
import com.melsavik.model.File;
import com.melsavik.model.FileDao;
import com.melsavik.model.FileRelation;
import com.melsavik.model.FileRelationDao;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.GroupDao;
import com.melsavik.model.NoteDao;
import com.melsavik.model.PlanningDao;
import com.melsavik.model.PlanningSectionDao;
import com.melsavik.model.StudentGroupDao;
import com.melsavik.model.TabDao;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class MagicBoxFileListDlgFragment extends CustomDialogFragment {

    /**
     * Bundle key for the exclusion list, written by newInstance and read back in onCreate.
     */
    private final static String TAG_FILE_LIST = "fileArrayList";

    //Parameters
    private Group mGroup;
    /**
     * Files removed from the loaded list with List.removeAll, so matching relies on File's equals;
     * when null, nothing is removed.
     */
    private List<File> fileListExclude;

    //Views
    private RelativeLayout layoutTitle;
    private View rootView;
    private TypefaceTextView txtAttach;
    private TypefaceTextView txtCancel;
    private TypefaceTextView noItems;
    private TypefaceTextView noItemsReadOnly;
    /**
     * Replaced by a new adapter after each load, each search keystroke and each tap outside
     * search, so click actions always go through this field rather than holding an adapter.
     */
    private FolderListAdapter folderListAdapter;
    private EditText edtSearch;
    private TypefaceTextView txtSearchCancel;
    private RecyclerView folderListView;

    //Data
    private List<File> fileList = new ArrayList<>();
    /**
     * Taken from the application's DAO session in onCreateView; used both by the load queries and
     * by each click action.
     */
    private FileDao fileDao;

    /**
     * Selected files in tap order. Membership is tested with contains, so it relies on File's
     * equals. The whole list is put into the result Intent, and it is not cleared by a reload in
     * onStart.
     */
    private ArrayList<File> selectedFiles = new ArrayList<>();
    /**
     * True only when the group has role 3; a missing group or role gives false. It picks which
     * empty-state text is shown and is passed on when rows are built.
     */
    private boolean isReadOnly;
    /**
     * Header and accent color, either the group's RGB color or the red resource when there is no
     * group.
     */
    private int color;
    private Context context;
    /**
     * Loaded files that have no folder, kept so search can rebuild their rows without touching the
     * folders.
     */
    private ArrayList<File> filesWithoutFolder = new ArrayList<>();
    /**
     * Alias for this fragment, used inside the anonymous listeners and the task, where this refers
     * to the inner object.
     */
    private MagicBoxFileListDlgFragment self = this;
    /**
     * Folders in the order they were first met while loading; search walks this list to rebuild
     * folder groups.
     */
    private ArrayList<Folder> folders = new ArrayList<>();
    /**
     * Rows of the unfiltered list: folder headers (type -1) sorted by folder position, followed by
     * file rows (type 5) for files without a folder.
     */
    private ArrayList<FolderItem> listFolderItems = new ArrayList<>();
    /**
     * File rows of each folder, keyed by the Folder object; the adapter receives it together with
     * listFolderItems.
     */
    private Map<Folder, ArrayList<FolderItem>> mapFilesFolded = new HashMap<>();

    // newInstance
    public static MagicBoxFileListDlgFragment newInstance(Group group,ArrayList<File> fileListExclude){
        // Stores both values as Serializable arguments; onCreate ignores a key whose value is
        // null, so a null group or list leaves the field null.
        MagicBoxFileListDlgFragment frgInstance = new MagicBoxFileListDlgFragment();
        Bundle dialogBundle = new Bundle();
        dialogBundle.putSerializable("Group", group);
        dialogBundle.putSerializable(TAG_FILE_LIST, fileListExclude);
        frgInstance.setArguments(dialogBundle);
        return frgInstance;
    }

    /**
     * Dims the button to 0.4 alpha and disables it when nothing is selected. It is called once
     * during setup and again after every toggle.
     */
    private void setTxtAttachEnabled(Boolean attachEnabled) {
        if (attachEnabled) {
            txtAttach.setAlpha(1);
            txtAttach.setEnabled(true);
        } else {
            txtAttach.setAlpha(0.4F);
            txtAttach.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Style 0 with theme 0 keeps DialogFragment's normal style and default theme.
        setStyle(0, 0);

        // The breadcrumb is only logged outside development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("MagicBoxFileListDlgFragment");
        }

        //Arguments
        if (getArguments() != null && getArguments().containsKey("Group") && getArguments()
                .getSerializable("Group") != null) {
            // Read only when the key exists and holds a non-null value; otherwise mGroup stays
            // null, which getColor and the group query treat as having no group.
            mGroup = (Group) getArguments().getSerializable("Group");
        }

        if (getArguments() != null && getArguments().containsKey(TAG_FILE_LIST) && getArguments()
                .getSerializable(TAG_FILE_LIST) != null) {
            // Unchecked cast; newInstance stored an ArrayList under this key.
            fileListExclude = (ArrayList<File>) getArguments().getSerializable(TAG_FILE_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title feature has to be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The cast assumes the application object is an AppCommons, which holds the DAO session.
        AppCommons app = (AppCommons) getActivity()
                .getApplicationContext()
                .getApplicationContext();

        getDialog().setCanceledOnTouchOutside(false);

        // The application context outlives the dialog. It is used for the layout manager, the
        // keyboard service and building rows.
        context = getActivity().getApplicationContext();

        fileDao = app.getDaoSession().getFileDao();

        // Example: a group with role 3 shows the no-permissions text when empty; any other role,
        // or no group, shows the no-items text.
        isReadOnly = mGroup != null && mGroup.getRole() != null && mGroup.getRole() == 3;

        rootView = inflater.inflate(R.layout.dlgfragment_file_list, container, false);

        // Computed before initializeViews and setColorToViews, both of which read the field.
        color = getColor();

        // bindViews must run first, because initializeViews attaches listeners to the views it
        // finds.
        bindViews(); // Find view
        initializeViews(); // Set up adapter and listeners
        setColorToViews();

        return rootView;
    }

    private int getColor() {
        // Example: with a group, its own RGB color replaces this red default.
        int color = ContextCompat.getColor(getContext(), R.color.additio_red);
        if (mGroup != null) {
            color = mGroup.getRGBColor();
        }
        return color;
    }

    private void bindViews() {

        layoutTitle = rootView.findViewById(R.id.layout_title);
        txtAttach = rootView.findViewById(R.id.txt_attach);
        txtCancel = rootView.findViewById(R.id.txt_cancel);
        noItems = rootView.findViewById(R.id.txt_no_items);
        noItemsReadOnly = rootView.findViewById(R.id.txt_no_permissions);
        edtSearch = rootView.findViewById(R.id.edt_search);
        txtSearchCancel = rootView.findViewById(R.id.txt_search_cancel);

        folderListView = rootView.findViewById(R.id.rv_folder_list_items);

    }

    private void initializeViews() {

        // The first adapter wraps the still-empty shared lists; loadList fills them and sets a
        // fresh adapter when it finishes.
        folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self, true);
        folderListAdapter.setColor(color);

        // Disable change animations on item updates
        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Vertical scrolling is always allowed, whatever the list's height.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };

        folderListView.setLayoutManager(layoutManager);
        folderListView.setAdapter(folderListAdapter);
        // The content changes size as adapters are swapped between the full list and search
        // results.
        folderListView.setHasFixedSize(false);

        // Debounced, so repeated taps within the configured interval do not open several
        // confirmation dialogs.
        txtAttach.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(final View v) {

                // Only the positive button acts. It hides the keyboard, packs selectedFiles under
                // "selectedFiles" and calls the target fragment with the target request code. The
                // dialog is dismissed even when no target fragment is set.
                DialogInterface.OnClickListener onConfirmImportListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                hideKeyboard(v);

                                Intent data = new Intent();
                                // Call the onActivityResult in the fragment
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("selectedFiles", selectedFiles);
                                data.putExtras(bundle);

                                if (getTargetFragment() != null) {
                                    getTargetFragment().onActivityResult(
                                            getTargetRequestCode(),
                                            Activity.RESULT_OK, data);
                                }
                                dismiss();
                                break;

                            default:
                                break;
                        }
                    }
                };

                String confirmImportMsg;
                // A single selection names the file: a link uses its name alone, and any other
                // type gets name.extension, so "report" with "pdf" gives "report.pdf". Otherwise
                // the count is formatted into the multi-file message.
                if (selectedFiles.size() == 1) {

                    File file = selectedFiles.get(0);
                    String fileName;
                    if (file.getType() == Constants.FILE_TYPE_LINK) {
                        fileName = file.getName();
                    } else {
                        fileName = String.format("%s.%s", file.getName(), file.getExtension());
                    }

                    confirmImportMsg = String.format(getString(R.string.file_importResoruces_confirmation_single), fileName);
                } else {
                    confirmImportMsg = String.format(getString(R.string.file_importResoruces_confirmation_multi), selectedFiles.size());
                }

                // The confirmation dialog is tied to this fragment and reports the chosen button
                // to the listener above.
                CustomAlertDialog customAlertDialogConfirm = new CustomAlertDialog(self, onConfirmImportListener);
                customAlertDialogConfirm.showConfirmDialog(getString(R.string.alert), confirmImportMsg);
            }
        });

        // Cancel only closes the dialog; no result is sent to the target fragment.
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard(v);
                dismiss();
            }
        });

        // At this point selectedFiles is empty in a new instance, so attach starts disabled.
        setTxtAttachEnabled(selectedFiles.size() > 0);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
                // A non-empty query builds a separate filtered list and adapter. An empty query,
                // including the one caused by clearing the text on focus loss, restores the full
                // shared lists.
                if (charSequence.length() > 0) {
                    // Rows for files without a folder are rebuilt on every keystroke.
                    ArrayList<FileListItem> files = FileListItem.convertFileToFileListItem(filesWithoutFolder, isReadOnly, context);
                    // A row matches when its searchable text contains the query, ignoring case,
                    // and its id belongs to a loaded file. Example: "Rep" matches "Monthly
                    // report".
                    Predicate<FileListItem> predicate = new Predicate<FileListItem>() {
                        @Override
                        public boolean apply(FileListItem elem) {
                            File file = File.getEntityFromIterableById(fileList, elem.getItemId());
                            return  file != null &&
                                    elem.getSearchableText().toLowerCase().contains(charSequence.toString().toLowerCase());

                        }
                    };

                    ArrayList<FolderItem> filesFiltered = new ArrayList<>();
                    Map<Folder, ArrayList<FolderItem>> filesFilteredMap = new HashMap<>();
                    // Each folder's files are converted with their relation descriptions and
                    // filtered. The fileList check in the predicate drops any folder file whose id
                    // was not loaded or was excluded. A header is added only when at least one
                    // file matches.
                    for (Folder folder:folders) {
                        List<File> filesOfFolder = folder.getFileListOrdered();
                        if (filesOfFolder.size() > 0) {
                            ArrayList<FolderItem> filesFilteredOfFolder = new ArrayList<>();

                            // Relation descriptions are keyed by file id and passed into the row
                            // conversion for this folder's files.
                            HashMap<Long, FilesListFragment.FileRelationDescription> fileRelationsDescMap = FileHelper.fileRelationsDescription(context, filesOfFolder);
                            ArrayList<FileListItem> filesOfFolderList = new ArrayList<>(Collections2.filter(
                                    FileListItem.convertFileToFileListItem(filesOfFolder, null, false, fileRelationsDescMap, context),
                                    predicate));

                            for (FileListItem fileItem :filesOfFolderList) {
                                // Type 5 marks a file row and -1 a folder header, the same codes
                                // setSelectedInFullList and the loader use.
                                FolderItem folderItem = new FolderItem(5, fileItem);
                                // Each filtered row gets its own action, so a tap updates this row
                                // and mirrors the state into the full lists.
                                Runnable action = clickListener(fileItem, folderItem);
                                folderItem.setOnClickListener(action);
                                filesFilteredOfFolder.add(folderItem);
                            }

                            if (filesFilteredOfFolder.size() > 0) {
                                FolderItem folderItem = new FolderItem(-1, folder);
                                filesFiltered.add(folderItem);
                                filesFilteredMap.put(
                                        folder,
                                        filesFilteredOfFolder);
                            }
                        }
                    }

                    // Matching files without a folder come after all matching folder headers, as
                    // in the full list.
                    ArrayList<FileListItem> filesWithoutFolderList = new ArrayList<>(Collections2.filter(files, predicate));
                    for (FileListItem fileItem :filesWithoutFolderList) {
                        FolderItem folderItem = new FolderItem(5, fileItem);
                        Runnable action = clickListener(fileItem, folderItem);
                        folderItem.setOnClickListener(action);
                        filesFiltered.add(folderItem);
                    }

                    FolderListAdapter folderListAdapterTmp = new FolderListAdapter(filesFiltered, filesFilteredMap, self, true);
                    // Storing the filtered adapter in the field lets click actions call
                    // notifyDataSetChanged on the adapter actually shown.
                    folderListAdapter = folderListAdapterTmp;
                    folderListAdapter.setColor(color);
                    folderListView.setAdapter(folderListAdapter);
                } else {
                    // The full lists were kept in sync by setSelectedInFullList, so selections
                    // made during search show up here.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self, true);
                    folderListAdapter.setColor(color);
                    folderListView.setAdapter(folderListAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard and the cancel text, then clears the query,
                // which fires onTextChanged with empty text and restores the full list.
                if (!hasFocus) {
                    hideKeyboard(v);
                    txtSearchCancel.setVisibility(View.GONE);
                    edtSearch.setText("");
                } else {
                    // Gaining focus reveals the cancel text that ends the search.
                    if (txtSearchCancel.getVisibility() != View.VISIBLE) {
                        txtSearchCancel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Clearing focus triggers the focus-loss branch above, which resets the search.
                edtSearch.clearFocus();
            }
        });
    }

    /**
     * Builds the tap action for one row. The action reloads the file by the row's id, toggles it
     * in selectedFiles, marks the row, mirrors the state into the full lists, updates the attach
     * button and redraws.
     */
    private Runnable clickListener(final FileListItem item, final FolderItem folderItem) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // The entity is loaded by id and then refreshed from the database, so the
                // selection holds the current stored state of the file.
                File file = fileDao.load(item.getItemId());
                fileDao.refresh(file);

                // The row's object is the FileListItem that this action was built for.
                FileListItem fileListItem = (FileListItem) folderItem.object;
                if (selectedFiles.contains(file)) {
                    selectedFiles.remove(file);
                    fileListItem.setItemIsSelected(false);
                } else {
                    selectedFiles.add(file);
                    fileListItem.setItemIsSelected(true);
                }
                // Copies the new state to the unfiltered rows for the same id, so leaving search
                // shows the same selection.
                setSelectedInFullList(item.getItemId(), selectedFiles.contains(file));
                setTxtAttachEnabled(selectedFiles.size() > 0);

                // During a search the current filtered adapter is notified. Otherwise a new
                // full-list adapter is set, which redraws every row.
                if (edtSearch.getText().length() > 0) {
                    folderListAdapter.notifyDataSetChanged();
                } else {
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self, true);
                    folderListAdapter.setColor(color);
                    folderListView.setAdapter(folderListAdapter);
                }
            }
        };
        return action;
    }

    /**
     * Scans both the header-plus-unfoldered row list and every folder's row list. The type check
     * must come before the cast, because header rows hold a Folder and casting one would throw.
     */
    private void setSelectedInFullList(long itemId, boolean selected) {
        for (FolderItem row : listFolderItems) {
            if (row.type == 5 && ((FileListItem) row.object).getItemId() == itemId) {
                ((FileListItem) row.object).setItemIsSelected(selected);
            }
        }
        for (ArrayList<FolderItem> rows : mapFilesFolded.values()) {
            for (FolderItem row : rows) {
                if (row.type == 5 && ((FileListItem) row.object).getItemId() == itemId) {
                    ((FileListItem) row.object).setItemIsSelected(selected);
                }
            }
        }
    }

    /**
     * Uses the given view's window token, so any view in the dialog's window works.
     */
    private void hideKeyboard(View view) {
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void setColorToViews() {
        layoutTitle.setBackgroundColor(color);
        txtSearchCancel.setTextColor(color);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, and onPreExecute clears the shared lists first, so returning to the
        // dialog rebuilds the list without duplicating rows.
        loadList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the dialog size on resume and again on each configuration change below.
        setFileDialogDimensions();
    }

    /**
     * Returns one flag per loaded file, in fileList order. Example: fileList [A, B, C] with B
     * selected gives [false, true, false]. The local list shadows the field, so the field is
     * reached through this.
     */
    public ArrayList<Boolean> getStateOfSelectedFiles() {
        ArrayList<Boolean> selectedFiles = new ArrayList<>();
        for (File file : fileList) {

            if (this.selectedFiles.contains(file)) {
                selectedFiles.add(true);
            } else {
                selectedFiles.add(false);
            }
        }
        return selectedFiles;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setFileDialogDimensions();
    }

    /**
     * Runs the load as a task with pre, background and post steps, then calls shutdown on it
     * unless it is already shut down.
     */
    private void loadList() {

        AdditioAsyncTask fileLoadTask = new AdditioAsyncTask() {
            // The progress dialog uses the activity as its context and is created when the task
            // object is built.
            private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            // Set to false when the background query throws. onPostExecute then skips rebuilding
            // the list but still closes the progress dialog.
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                // Clears every shared list before loading, because onStart can run this more than
                // once.
                fileList.clear();
                folders.clear();
                listFolderItems.clear();
                filesWithoutFolder.clear();
                mapFilesFolded.clear();
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // Owned files plus group-linked files; exclusions are removed afterwards.
                    fileList.addAll(getUsablesFiles());
                    if (fileListExclude != null) {
                        fileList.removeAll(fileListExclude);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mSavedWithoutErrors = false;
                }
            }

            // The two parts do not overlap, because the first requires role 0 and the second role
            // not equal to 0.
            private List<File> getUsablesFiles() {

                List<File> usablesFiles = new ArrayList<>();
                // Non-deleted files with role 0, ordered by position and then guid.
                usablesFiles.addAll(
                        fileDao.queryBuilder()
                                .orderAsc(FileDao.Properties.Position, FileDao.Properties.Guid)
                                .where(FileDao.Properties.Role.eq(0), FileDao.Properties.Deleted.eq(0))
                                .build().list()
                );

                usablesFiles.addAll(getUsedFilesQueryWeb());

                return usablesFiles;
            }

            // Starts the group query with the condition role not equal to 0; the raw condition
            // added later is combined with it by AND.
            private QueryBuilder<File> getNotOwnerFiles() {
                return  fileDao.queryBuilder()
                        .orderAsc(FileDao.Properties.Position, FileDao.Properties.Guid)
                        .where(FileDao.Properties.Role.notEq(0));
            }

            // Builds a raw condition of the form "id IN (SELECT DISTINCT file id FROM FILE joined
            // to its relations and to every related table WHERE both rows are not deleted AND one
            // of the group conditions holds)". Without a group it returns an empty list and no
            // query is run.
            private List<File> getUsedFilesQueryWeb() {
                // Each joined table gets its own alias, which lets STUDENT_GROUP be joined twice
                // for two different paths.
                String fileTableAlias = "tbl_f";
                String fileRelationTableAlias = "tbl_fr";
                String groupTableAlias = "tbl_g";
                String studentGroupTableAlias = "tbl_sg";
                String studentGroupTableAliasForColumnValue = "tbl_sg4cv";
                String noteTableAlias = "tbl_n";
                String columnValueTableAlias = "tbl_cv";
                String eventTableAlias = "tbl_e";
                String columnConfigTableAlias = "tbl_cc";
                String tabTableAlias = "tbl_t";
                String planningSectionTableAlias = "tbl_ps";
                String planningTableAlias = "tbl_p";

                List<File> usedFiles = new ArrayList<>();
                if (mGroup != null) {
                    QueryBuilder<File> queryBuilderFiles = getNotOwnerFiles();
                    // Maps each relation type to the condition that ties the related row to this
                    // group.
                    Map<Integer, String> subQueryConditionMap = new HashMap<>();

                    // With no format arguments, String.format returns the concatenated text
                    // unchanged. The group id is written directly into the SQL as a number.
                    subQueryConditionMap.put(
                            FileRelation.TYPE_GROUP,
                            String.format(
                                    groupTableAlias + "." + GroupDao.Properties.Id.columnName + " = " + mGroup.getId()
                            )
                    );
                    subQueryConditionMap.put(
                            FileRelation.TYPE_STUDENT_GROUP,
                            String.format(
                                    studentGroupTableAlias + "." + StudentGroupDao.Properties.GroupId.columnName + " = " + mGroup.getId()
                            )
                    );
                    subQueryConditionMap.put(
                            FileRelation.TYPE_NOTE,
                            String.format(
                                    noteTableAlias + "." + NoteDao.Properties.GroupId.columnName + " = " + mGroup.getId()
                            )
                    );
                    // Column values reach the group through the second STUDENT_GROUP alias, joined
                    // on the column value's student group id.
                    subQueryConditionMap.put(
                            FileRelation.TYPE_COLUMN_VALUE,
                            String.format(
                                    studentGroupTableAliasForColumnValue + "." + StudentGroupDao.Properties.GroupId.columnName + " = " + mGroup.getId()
                            )
                    );
                    subQueryConditionMap.put(
                            FileRelation.TYPE_EVENT,
                            String.format(
                                    eventTableAlias + "." + EventDao.Properties.GroupId.columnName + " = " + mGroup.getId()
                            )
                    );
                    // Column configs reach the group through TAB, joined on the config's tab id,
                    // so the condition tests the tab's group id.
                    subQueryConditionMap.put(
                            FileRelation.TYPE_COLUMN_CONFIG,
                            String.format(
                                    tabTableAlias + "." + TabDao.Properties.GroupId.columnName + " = " + mGroup.getId()
                            )
                    );
                    // Planning sections reach the group through PLANNING, joined on the section's
                    // planning id.
                    subQueryConditionMap.put(
                            FileRelation.TYPE_PLANNING_SECTION,
                            String.format(
                                    planningTableAlias + "." + PlanningDao.Properties.GroupId.columnName + " = " + mGroup.getId()
                            )
                    );

                    // Each entry becomes "(tbl_fr.type column = type AND condition)", and the
                    // entries are joined with OR inside one pair of parentheses. HashMap iteration
                    // order does not matter for an OR.
                    String subQueryCondition = String.format(
                            "(%s)",
                            TextUtils.join(" OR ",
                                    Collections2.transform(
                                            subQueryConditionMap.entrySet(),
                                            new Function<Map.Entry<Integer, String>, String>() {
                                                @Override
                                                public String apply(@Nullable Map.Entry<Integer, String> entry) {
                                                    // Entries come from the map's own entry set, so
                                                    // entry is never null here.
                                                    Integer type = entry.getKey();
                                                    String implCondition = entry.getValue();
                                                    return String.format(
                                                            "(%1$s.%2$s = %3$s AND %4$s)",
                                                            fileRelationTableAlias,
                                                            FileRelationDao.Properties.Type.columnName,
                                                            type,
                                                            implCondition
                                                    );
                                                }
                                            }
                                    )
                            )
                    );

                    StringBuilder queryWhereBuilder = new StringBuilder();
                    queryWhereBuilder.append(FileDao.Properties.Id.columnName)
                            .append(" IN ")
                            .append("(SELECT DISTINCT(");
                    // Gives "tbl_f." followed by the id column, the value selected by the
                    // sub-query.
                    queryWhereBuilder.append(String.format("%3$s.%1$s", FileDao.Properties.Id.columnName, "FILE", fileTableAlias)).append(")");

                    queryWhereBuilder.append(String.format(" FROM %2$s AS %3$s", FileDao.Properties.Id.columnName, "FILE", fileTableAlias));

                    // The inner join keeps only files that have at least one relation row.
                    queryWhereBuilder.append(
                            innerJoin(
                                    "FILE_RELATION",
                                    fileRelationTableAlias,
                                    FileRelationDao.Properties.FileId.columnName,
                                    fileTableAlias,
                                    FileDao.Properties.Id.columnName
                            )
                    );
                    // Every related table is left-joined on the relation's related-object guid.
                    // Only the table whose guid matches yields values, and the type test in each
                    // condition picks the intended path.
                    queryWhereBuilder.append(
                            leftJoin(
                                    "Groups",
                                    groupTableAlias,
                                    GroupDao.Properties.Guid.columnName,
                                    fileRelationTableAlias,
                                    FileRelationDao.Properties.RelatedObjectGuid.columnName
                            )
                    );
                    queryWhereBuilder.append(
                            leftJoin(
                                    "STUDENT_GROUP",
                                    studentGroupTableAlias,
                                    StudentGroupDao.Properties.Guid.columnName,
                                    fileRelationTableAlias,
                                    FileRelationDao.Properties.RelatedObjectGuid.columnName
                            )
                    );
                    queryWhereBuilder.append(
                            leftJoin(
                                    "NOTE",
                                    noteTableAlias,
                                    NoteDao.Properties.Guid.columnName,
                                    fileRelationTableAlias,
                                    FileRelationDao.Properties.RelatedObjectGuid.columnName
                            )
                    );
                    queryWhereBuilder.append(
                            leftJoin(
                                    "COLUMN_VALUE",
                                    columnValueTableAlias,
                                    ColumnValueDao.Properties.Guid.columnName,
                                    fileRelationTableAlias,
                                    FileRelationDao.Properties.RelatedObjectGuid.columnName
                            )
                    );
                    // Second-level joins hang off the first-level aliases rather than off the
                    // relation row.
                    queryWhereBuilder.append(
                            leftJoin(
                                    "STUDENT_GROUP",
                                    studentGroupTableAliasForColumnValue,
                                    StudentGroupDao.Properties.Id.columnName,
                                    columnValueTableAlias,
                                    ColumnValueDao.Properties.StudentGroupId.columnName
                            )
                    );
                    queryWhereBuilder.append(
                            leftJoin(
                                    "EVENT",
                                    eventTableAlias,
                                    EventDao.Properties.Guid.columnName,
                                    fileRelationTableAlias,
                                    FileRelationDao.Properties.RelatedObjectGuid.columnName
                            )
                    );
                    queryWhereBuilder.append(
                            leftJoin(
                                    "COLUMN_CONFIG",
                                    columnConfigTableAlias,
                                    ColumnConfigDao.Properties.Guid.columnName,
                                    fileRelationTableAlias,
                                    FileRelationDao.Properties.RelatedObjectGuid.columnName
                            )
                    );
                    queryWhereBuilder.append(
                            leftJoin(
                                    "TAB",
                                    tabTableAlias,
                                    TabDao.Properties.Id.columnName,
                                    columnConfigTableAlias,
                                    ColumnConfigDao.Properties.TabId.columnName
                            )
                    );
                    queryWhereBuilder.append(
                            leftJoin(
                                    "PLANNING_SECTION",
                                    planningSectionTableAlias,
                                    PlanningSectionDao.Properties.Guid.columnName,
                                    fileRelationTableAlias,
                                    FileRelationDao.Properties.RelatedObjectGuid.columnName
                            )
                    );
                    queryWhereBuilder.append(
                            leftJoin(
                                    "PLANNING",
                                    planningTableAlias,
                                    PlanningDao.Properties.Id.columnName,
                                    planningSectionTableAlias,
                                    PlanningSectionDao.Properties.PlanningId.columnName
                            )
                    );

                    // Both the file and the relation must be undeleted before the group conditions
                    // are applied.
                    queryWhereBuilder.append(" WHERE");
                    queryWhereBuilder.append(
                            String.format(
                                    " %1$s.%2$s = %3$s",
                                    fileTableAlias,
                                    FileDao.Properties.Deleted.columnName,
                                    0
                            )
                    ).append(" AND");

                    queryWhereBuilder.append(
                            String.format(
                                    " %1$s.%2$s = %3$s",
                                    fileRelationTableAlias,
                                    FileRelationDao.Properties.Deleted.columnName,
                                    0
                            )
                    ).append(" AND ");

                    queryWhereBuilder.append(subQueryCondition);

                    // Closes the IN sub-select opened above.
                    queryWhereBuilder.append(")");


                    final String orderColumn = FileDao.Properties.Name.columnName;
                    String whereQuery = queryWhereBuilder.toString();
                    // Lower-casing the name makes the ordering ignore case.
                    String orderQuery = String.format("LOWER(%s) ASC", orderColumn);

                    queryBuilderFiles
                            .where(new WhereCondition.StringCondition(whereQuery))
                            .orderRaw(orderQuery)
                            .build();

                    usedFiles.addAll(queryBuilderFiles.list());
                }

                return usedFiles;
            }

            // Example: innerJoin("A", "x", "c", "p", "d") gives " INNER JOIN A AS x ON x.c = p.d";
            // the leading space lets fragments be appended directly.
            private String innerJoin(String table, String aliasTable, String column, String parentAliasTable, String parentColumn) {
                return String.format(
                        " INNER JOIN %1$s AS %2$s ON %2$s.%3$s = %4$s.%5$s",
                        table,
                        aliasTable,
                        column,
                        parentAliasTable,
                        parentColumn
                );
            }

            // Same shape as innerJoin but with LEFT JOIN, so a file row survives when the table
            // has no matching row.
            private String leftJoin(String table, String aliasTable, String column, String parentAliasTable, String parentColumn) {
                return String.format(
                        " LEFT JOIN %1$s AS %2$s ON %2$s.%3$s = %4$s.%5$s",
                        table,
                        aliasTable,
                        column,
                        parentAliasTable,
                        parentColumn
                );
            }

            @Override
            public void onPostExecute() {
                // On failure the previous adapter and empty-state views are left as they were.
                if (mSavedWithoutErrors) {
                    if (fileList.size() > 0) {
                        noItems.setVisibility(View.GONE);
                        noItemsReadOnly.setVisibility(View.GONE);

                        // Files in folders are grouped under their folder; the rest go after the folders
                        ArrayList<FolderItem> itemsWithoutFolder = new ArrayList<>();
                        // The first file of a folder adds a header row and a new row list; later
                        // files of the same folder are appended to that list. Grouping therefore
                        // depends on Folder's equals and hashCode.
                        for (FileListItem fileItem : FileListItem.convertFileToFileListItem(fileList, isReadOnly, context)) {
                            File file = File.getEntityFromIterableById(fileList, fileItem.getItemId());
                            Folder folder = file.getFolder();
                            FolderItem folderItem = new FolderItem(5, fileItem);
                            folderItem.setOnClickListener(clickListener(fileItem, folderItem));

                            if (folder != null) {
                                // A header is built for every file in a folder, but it is only
                                // added the first time that folder is seen.
                                FolderItem folderHeader = new FolderItem(-1, folder);
                                if (mapFilesFolded.containsKey(folder)) {
                                    mapFilesFolded.get(folder).add(folderItem);
                                } else {
                                    folders.add(folder);
                                    listFolderItems.add(folderHeader);
                                    ArrayList<FolderItem> filesOfFolder = new ArrayList<>();
                                    filesOfFolder.add(folderItem);
                                    mapFilesFolded.put(folder, filesOfFolder);
                                }
                            } else {
                                itemsWithoutFolder.add(folderItem);
                                filesWithoutFolder.add(file);
                            }
                        }

                        // At this point listFolderItems holds only headers, so every comparison is
                        // by folder position; positions 3, 1, 2 sort to 1, 2, 3. The sort is
                        // stable, so equal positions keep their first-seen order.
                        Collections.sort(listFolderItems, new Comparator<FolderItem>() {
                            @Override
                            public int compare(FolderItem first, FolderItem second) {
                                if (first.type == -1 && second.type == -1) {
                                    Folder firstFolder = (Folder) first.object;
                                    Folder secondFolder = (Folder) second.object;
                                    if (firstFolder.getPosition() > secondFolder.getPosition()) {
                                        return 1;
                                    }
                                    if (firstFolder.getPosition().equals(secondFolder.getPosition())) {
                                        return 0;
                                    }
                                    return -1;
                                }
                                return 0;
                            }
                        });

                        // Files without a folder follow the sorted headers, in fileList order.
                        listFolderItems.addAll(itemsWithoutFolder);
                    } else {
                        // Exactly one empty-state text is shown, chosen by isReadOnly.
                        noItems.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
                        noItemsReadOnly.setVisibility(isReadOnly ? View.VISIBLE : View.GONE);
                    }

                    // A new adapter over the refilled shared lists, set even when the list is
                    // empty.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self, true);
                    folderListAdapter.setColor(color);
                    folderListView.setAdapter(folderListAdapter);
                }

                // Closed on both success and failure.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        fileLoadTask.execute();
        if (!fileLoadTask.isShutdown()) {
            fileLoadTask.shutdown();
        }
    }
}
