package com.melsavik.additio;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import androidx.core.content.FileProvider;
import com.melsavik.controllers.GroupTabGridViewController;
import com.melsavik.controllers.GroupTabPlanningViewController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.FolderItem;
import com.melsavik.dialog.share.ShareStructureCodeDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AttachFilesHelper;
import com.melsavik.helper.CommandStackManager;
import com.melsavik.helper.PopUpMenuHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.File;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.Settings;
import com.melsavik.model.Tab;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one group's tabs through the grid and planning controllers. Results from dialogs and
 * pickers started here come back through onActivityResult.
 */
public class GroupDetailsFragment extends AdditioFragment {

    /**
     * Path of the temporary camera image read when request 88 returns. Nothing happens when it is
     * null.
     */
    private String currentImageCapturePath;

    /**
     * Lets the anonymous Runnable reach the fragment, where "this" would mean the Runnable.
     */
    private final GroupDetailsFragment self = this;
    private Boolean showHiddenColumns;
    private Boolean showHiddenTabs;
    private Context mContext;
    private DaoSession mDaoSession;
    private View rootView;
    private Group mGroup;
    private ArrayList<Tab> mTabList;
    private CommandStackManager commandStackManager;
    private Tab mSelectedTab;
    private GroupTabGridViewController vGridCtrl;
    private GroupTabPlanningViewController vPlanningCtrl;
    private LoginAndLicenseManager loginManager;
    private GregorianCalendar weekCalendar;
    private boolean menuOptionSearchVisible;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Crashlytics breadcrumb is only written outside development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("GroupDetailsFragment");
        }

        // Each tab controller gets the first chance at a result. The fragment-level switch below
        // runs only when no controller consumed it. With no selected tab, no controller is asked.
        boolean result = false;
        if (mSelectedTab != null) {
            // Position 1002 goes to the planning controller. Positions 1000 and 1003 to 1005 go to
            // neither controller. Every other position goes to the grid controller.
            switch (mSelectedTab.getPosition()) {
            case 1002:
                result = this.vPlanningCtrl.handleResult(requestCode, resultCode, data);
                break;

            // Tab positions whose results are handled by neither controller
            case 1000:
                break;

            case 1003:
                break;
            case 1004:
                break;
            case 1005:
                break;
            default:
                result = this.vGridCtrl.handleResult(requestCode, resultCode, data);
                break;
            }
        }

        if (!result) {
            switch (requestCode) {
                case 1: // Group edited
                    this.onGroupUpdated(data);
                    break;
                case 5: // Add new tab
                    if (resultCode == Activity.RESULT_OK) {
                        if (data.getExtras().containsKey("Tab")) {

                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().log("TAB_DIALOG_FRAGMENT");
                            }

                            Tab tab = (Tab) data.getExtras().get("Tab");
                            if (tab != null) {
                                // Reload before selecting, so mTabList already contains the new
                                // tab.
                                this.reloadTabViews();

                                // The add is recorded on the command stack only for a tab that has
                                // an id.
                                if (tab.getId() != null) {
                                    this.addCommand(10, null, null,
                                                    tab.getId().toString());
                                }

                                // A hidden tab is selected only while hidden tabs are shown.
                                if (!tab.isHidden() || this.showHiddenTabs) {
                                    // Select selected tab
                                    for (Tab _tab : mTabList) {
                                        // Exactly one tab is marked selected, matched by index
                                        // with equals, so boxed indexes compare by value.
                                        _tab.setTabSelected(_tab.getIndex().equals(tab.getIndex()));
                                    }
                                    this.selectTab(tab.getIndex(), true);
                                }
                            }
                        }
                    }
                    break;
                case 6: // Tab updated or deleted
                    if (resultCode == Activity.RESULT_OK) {

                        if (data.getExtras().containsKey("Tab")) {

                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().log("TAB_DIALOG_FRAGMENT_UPDATE");
                            }

                            Tab tab = (Tab) data.getExtras().get("Tab");
                            // A "Tab" key holding null means the tab was deleted; a non-null tab
                            // means it was updated.
                            if (tab == null) {
                                if (mSelectedTab != null) {

                                    // Reset the cached tab list before looking up the selected
                                    // tab, so the lookup below sees the list without the deleted
                                    // tab.
                                    mGroup.resetTabList();

                                    // Register command
                                    if (data.getExtras().containsKey("TabDeleted") &&
                                        data.getExtras().get("TabDeleted") != null) {
                                        Tab deletedTab = (Tab) data
                                                .getExtras()
                                                .get("TabDeleted");
                                        // The undo command is registered only when both the
                                        // deleted tab and its column configs come back. The
                                        // configs travel in the reverse context so the deletion
                                        // can be reversed with them.
                                        if (data
                                                .getExtras()
                                                .containsKey("ColumnConfigs")) {
                                            List columnConfigs = (List) data
                                                    .getExtras()
                                                    .get("ColumnConfigs");
                                            Map<String, Object> reverseComctx = new HashMap<>();
                                            reverseComctx.put("ColumnConfigs", columnConfigs);

                                            addCommand(11,
                                                       reverseComctx,
                                                       null,
                                                       deletedTab.getId().toString());
                                        }
                                    }

                                    // Check deleted tab
                                    try {
                                        // If the previously selected tab is no longer in the
                                        // group, mSelectedTab is cleared; otherwise it is
                                        // reloaded. A lookup failure is only recorded and does not
                                        // stop the reload that follows.
                                        Tab entity = (Tab) Tab.getEntityFromIterableById(
                                                mGroup.getTabList(),
                                                mSelectedTab.getId());
                                        if (entity == null) {
                                            mSelectedTab = null;
                                        } else {
                                            mSelectedTab.refresh();
                                        }
                                    } catch (Exception e) {
                                        if (!Constants.DEVELOPMENT_MODE) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }

                                }

                                this.reloadTabViews();

                                // After a deletion, select index 0 when any tab remains, otherwise
                                // fall back to index 1.
                                if (mTabList.size() > 0) {
                                    selectTab(0, true);
                                } else {
                                    selectTab(1, true);
                                }

                            } else { // update tab

                                this.reloadTabViews();

                                Tab selTab = this.getCurrentTab();
                                if (selTab != null && selTab.getId() != null) {
                                    if (selTab.getId().equals(tab.getId())) {
                                        // If the updated tab is the current one and is still
                                        // visible, reselect it and let the grid pick up the
                                        // change. If it became hidden while hidden tabs are off,
                                        // move to the first available tab instead.
                                        if (this.showHiddenTabs || !selTab.isHidden()) {
                                            this.selectTabView(selTab.getIndex());
                                            if (this.vGridCtrl != null) {
                                                this.vGridCtrl.onTabViewUpdated(tab);
                                            }
                                        } else { // selTab.isHidden && !showHiddenTabs
                                            this.selectTab(mTabList.size() > 0 ? 0 : 1, true);
                                        }
                                    } else {
                                        this.selectTabView(selTab.getIndex());
                                    }
                                } else {
                                    this.selectTabView(selTab.getIndex());
                                }
                            }
                        }
                    }
                    break;

                case 28: // Tabs sorted
                    if (data != null && data.getExtras() != null) {

                        if (!Constants.DEVELOPMENT_MODE) {
                            FirebaseCrashlytics.getInstance().log("SORT_DIALOG_FRAGMENT");
                        }

                        if (data.getExtras().containsKey("TabsSorted") &&
                            data.getExtras().getBoolean("TabsSorted")) {
                            this.reloadTabViews();

                            // Select first available tab
                            this.selectTab(this.mTabList.size() > 0 ? 0 : 1, true);
                        }
                    }

                    // Reset selection of all rows
                    if (this.vGridCtrl != null) {
                        // Row selection is cleared on every return from sorting, even when nothing
                        // was sorted or no data came back.
                        this.vGridCtrl.deselectAllStudentGroupRow();
                    }
                    break;
                case 43:
                    if (resultCode == Activity.RESULT_OK) {
                        // Only the cached student group list is reset, so its next read reloads
                        // it.
                        this.mGroup.resetStudentGroupList();
                    }
                    break;
                case 50:
                case 51:
                case 52:
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null && data.getExtras().containsKey("Note")) {

                            Note note = (Note) data.getExtras().getSerializable("Note");
                            note.setGroup(mGroup);

                            // A note without an id is new: it is inserted and appended to the
                            // group's cached list. Otherwise the stored row is updated.
                            if (note.getId() == null) {
                                mDaoSession.getNoteDao().insert(note);
                                mGroup.getNoteList().add(note);
                            } else {
                                mDaoSession.getNoteDao().update(note);
                            }

                        }
                    } else if (resultCode == 23) { // Note deleted
                        if (data != null && data.getExtras().containsKey("Note")) {
                            Note note = (Note) data.getExtras().getSerializable("Note");
                            // Result code 23 means the note was deleted: it leaves the cached list
                            // and the database.
                            mGroup.getNoteList().remove(note);
                            mDaoSession.getNoteDao().delete(note);
                        }
                    }

                    // The view refresh runs whatever the result code, cancel included. Request 50
                    // refreshes planning, 52 refreshes annotations, and 51 refreshes neither.
                    switch (requestCode) {
                        case 50:
                            this.refreshPlanification();
                            break;
                        case 52:
                            this.refreshAnnotations();
                            break;
                    }

                    break;
                case 72: // Week date picked
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null && data.getExtras() != null) {
                            if (data.getExtras().containsKey("Date")) {
                                Date date = (Date) data.getExtras().get("Date");
                                if (requestCode == 72) {
                                    this.weekCalendar.setTime(date);
                                    this.initializeWeekDate();
                                    this.refreshPlanification();
                                }
                            }
                        }
                    }
                    break;
                case 84:

                    if (resultCode == Activity.RESULT_OK) {
                        this.refreshResources();
                    }
                    break;
                case 132:
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("ShareNotPermission")) {
                            Boolean itShouldReturnToPreviousActivity = data.getExtras()
                                                                           .getBoolean(
                                                                                   "ShareNotPermission");
                            if (itShouldReturnToPreviousActivity) {
                                // Close group, reload groups and display
                                // GroupListFragment
                                ((MainActivity) getActivity()).loadMenu();
                                ((MainActivity) getActivity()).openGroupListFragment();
                            }
                        }
                    }
                    break;
                case 86: // File added

                    if (data != null && data.getExtras().containsKey("value") &&
                        data.getExtras().containsKey("isEditing")) {
                        File file = (File) data.getExtras().getSerializable("value");
                        Boolean isEditing = data.getExtras().getBoolean("isEditing");

                        if (resultCode == Activity.RESULT_OK) {
                            saveFile(file, isEditing);
                        } else {
                            // On cancel, only a newly created file's physical resource is removed;
                            // when editing, the existing file's resource is kept.
                            if (!isEditing) {
                                // Remove unused resource file
                                AttachFilesHelper.removePhysicalResource(file);
                            }
                        }
                    }

                    break;
                case 93:
                case 89:
                case 124:
                    // Requests 93, 89 and 124 all pass the chosen URI to the create-file dialog. A
                    // missing URI does nothing.
                    if (data != null) {
                        Uri imgUri = data.getData();
                        if (imgUri != null) {
                            // Add file to create file dialog after choose from file explorer
                            AttachFilesHelper.createNewFileFromUri(mContext, this, imgUri);
                        }
                    }
                    break;
                case 94: // Document scanner

                    if (resultCode == Activity.RESULT_OK && data != null) {

                        Uri resultUri = Uri.parse(data.getStringExtra("FileUriString"));
                        if (resultUri != null) {
                            // Add file to create file dialog
                            AttachFilesHelper.createNewFileFromUri(mContext, this, resultUri);
                        }

                    }
                    break;
                case 88: // Camera image

                    if (resultCode == Activity.RESULT_OK && this.currentImageCapturePath != null) {

                        // The authority is the package name plus ".fileprovider" and has to match
                        // the provider the app declares. FileProvider throws
                        // IllegalArgumentException for a path outside its configured roots.
                        Uri photoURI = FileProvider.getUriForFile(
                                mContext,
                                mContext
                                        .getApplicationContext()
                                        .getPackageName() + ".fileprovider",
                                new java.io.File(this.currentImageCapturePath));

                        if (photoURI != null) {
                            // Add file to create file dialog
                            AttachFilesHelper.createNewFileFromUri(mContext, this, photoURI);
                            // Remove tmp file created to copy into out directory
                            FileManager.deletefile(this.currentImageCapturePath);
                        }

                    }
                    break;
                case 224: // Move file to folder
                    if (resultCode == Activity.RESULT_OK && data != null && data
                            .getExtras() != null) {
                        if (data.getExtras().containsKey("Folder") &&
                            data.getExtras().containsKey("FolderItem")) {
                            Folder newFolder = (Folder) data.getExtras().getSerializable("Folder");
                            FolderItem folderItem = (FolderItem) data
                                    .getExtras()
                                    .getSerializable("FolderItem");

                            // The item's object must be a File. The old folder's cached file list
                            // is reset before setFolder, because after that call getFolder returns
                            // the new folder. Only a file that already has an id can have an old
                            // folder list to reset.
                            File file = (File) folderItem.object;
                            if (file.getId() != null) {
                                if (file.getFolder() != null) {
                                    file.getFolder().resetFileList();
                                }
                            }
                            file.setFolder(newFolder);
                            // A null folder is still assigned to the file; only the reset of the
                            // new folder's list is skipped.
                            if (newFolder != null) {
                                newFolder.resetFileList();
                            }
                            mDaoSession.getFileDao().update(file);

                            this.refreshResources();
                        }
                    }
                    break;
                case 151: // Reset work groups
                    // The filter is reset before the work group list and grid are reloaded,
                    // whatever the result code.
                    this.resetGroupFilter();
                    this.mGroup.resetWorkGroupList();
                    this.vGridCtrl.refresh(true);
                    break;

                case 141:
                    this.showImportStudentsModal();
                    break;
                case 131:
                    this.showShareStructureModal();
                    break;
                case 115: // Structure share code received
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("Code")) {

                        if (!Constants.DEVELOPMENT_MODE) {
                            FirebaseCrashlytics.getInstance().log("GROUP_DETAILS_SHARE_STRUCTURE");
                        }

                        ShareStructureCodeDlgFragment.newInstance(
                                data.getExtras().getString("Code"),
                                getString(R.string.group_structure_share),
                                getString(R.string.group_structure_share_code_info),
                                getString(R.string.group_structure_share_code_email_subject),
                                getString(R.string.group_structure_share_code_email_body),
                                mGroup)
                                .show(getFragmentManager(), "ShareStructureCodeDlgFragment");
                    }
                    break;
                case 116: // Import shared structure
                    if (data != null && data.getExtras() != null) {

                        if (data.getExtras().containsKey("SharedStructure") &&
                            data.getExtras().getSerializable("SharedStructure") != null) {

                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().log("GROUP_DETAILS_IMPORT_STRUCTURE");
                            }

                            // Falls back to TAB_MODE_SEARCH when no import mode is supplied.
                            Integer tabModeImport = data
                                    .getExtras()
                                    .getInt("tabModeImport", Constants.TAB_MODE_SEARCH);
                            this.importStructureToGroup(
                                    data.getExtras().getString("SharedStructure"),
                                    tabModeImport,
                                    this.mSelectedTab);
                        }
                    }
                    break;
                case 44: // Tabs copied
                    if (data != null && data.getExtras() != null) {

                        if (data.getExtras().containsKey("Group")) {

                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().log("GROUP_DETAILS_COPY_TABS");
                            }

                            this.refresh(false);

                            // Posted so the dialog shows after refresh(false) and the current
                            // result handling have run.
                            this.rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    new CustomAlertDialog(self, null)
                                            .showWarningDialog(
                                                    self.getString(R.string.alert),
                                                    self.getString(
                                                            R.string.import_structure_done));
                                }
                            });
                        }
                    }
                    break;
                case 96:
                    Boolean refresh = false;
                    // A missing "refresh" flag means no refresh.
                    if (data.getExtras().containsKey("refresh")) {
                        refresh = data.getExtras().getBoolean("refresh");
                    }
                    if (refresh) {
                        this.refresh(false);
                    }
                    break;
                case 27:
                    Boolean refreshAll = false;
                    // A missing "refreshAll" flag means no refresh.
                    if (data.getExtras().containsKey("refreshAll")) {
                        refreshAll = data.getExtras().getBoolean("refreshAll");
                    }
                    if (refreshAll) {
                        this.refresh(false);
                    }
                    break;
                case 135:
                    sendMessageToEdvoiceByArguments(data);
                    break;
                case 32:
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("Event")) {
                            // The week is refreshed whenever an "Event" key comes back, regardless
                            // of result code.
                            this.refreshWeek();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.group_details_actions, menu);

        // "true".equals also treats a null setting value as false.
        boolean existsAllMagicWandOperations = "true".equals(Settings
                .getRandomizeCompleteCircle(mDaoSession)
                .getValue());
        // Editing actions need a group that is enabled and not read-only.
        boolean enabledAddStudentGroups = !mGroup.isReadOnly() && mGroup.isEnabled();

        Map<Integer, Boolean> menuItems = new HashMap<>();
        menuItems.put(R.id.action_edit_group, true);
        menuItems.put(R.id.action_sort, enabledAddStudentGroups);

        // Import students only when the group is editable and no student has a base id
        boolean shouldShowImportStudentMenuOption = enabledAddStudentGroups &&
                                                    !mGroup.hasAnyStudentGroupBaseId();
        menuItems.put(R.id.action_import_students, shouldShowImportStudentMenuOption);

        menuItems.put(R.id.action_copy_tabs, enabledAddStudentGroups);

        // Sharing the group also needs a logged-in user; sharing the structure does not.
        boolean isEnabledAndLoggedGroupToShare = mGroup.isEnabled() && loginManager.userIsLogged();

        menuItems.put(R.id.action_share_group, isEnabledAndLoggedGroupToShare);
        menuItems.put(R.id.action_share_structure, mGroup.isEnabled());
        menuItems.put(R.id.action_import_structure, enabledAddStudentGroups);
        menuItems.put(R.id.action_export, mGroup.isEnabled());
        menuItems.put(R.id.action_contact, mGroup.isEnabled());

        menuItems.put(R.id.action_filter, this.menuOptionSearchVisible);
        menuItems.put(R.id.action_group_resetMagicWand, existsAllMagicWandOperations);

        menuItems.put(R.id.action_undo, true);
        menuItems.put(R.id.action_redo, true);

        menuItems.put(R.id.action_show_work_groups, true);
        menuItems.put(R.id.action_enable_video_tutorial, false);
        menuItems.put(R.id.action_help, true);
        menuItems.put(R.id.action_search, false);

        if (loginManager.userIsLogged()) {
            // When no user is logged in, the edvoice items are not put in the map, so they keep
            // their visibility from the menu resource.
            menuItems.put(R.id.action_edvoice, true);
            // Sending a message also needs communications enabled on the group.
            if ((this.mGroup.isCommunicationsEnabled() &&
                 this.mGroup.getRole().intValue() != 3) // Role 3 cannot send messages
            ) {
                menuItems.put(R.id.action_edvoice_send_message, true);
            }
        }

        //if the user is a Starter user, it only displays a limited group filter option
        if (loginManager.userIsStarter()) {
            PopUpMenuHelper.showActionAsLimited(menu.findItem(R.id.action_show_work_groups),
                                                mContext);
        }

        // Must stay after the earlier import-students entry, because the later put replaces the
        // value.
        if (this.mGroup.isEducamos() || this.mGroup.isPolp()) {
            menuItems.put(R.id.action_import_students, false);
        }

        // Every id in the map must exist in group_details_actions; findItem returns null for an
        // unknown id and setVisible would then throw.
        for (Map.Entry<Integer, Boolean> entry : menuItems.entrySet()) {
            Integer menuIdentifier = entry.getKey();
            Boolean visibility = entry.getValue();
            MenuItem item = menu.findItem(menuIdentifier);
            item.setVisible(visibility);
        }

        MenuItem miShowHiddenColumns = menu.findItem(R.id.action_show_hidden_columns);
        miShowHiddenColumns.setVisible(true);
        // Unboxed here, so showHiddenColumns and showHiddenTabs must be set before the menu is
        // created.
        miShowHiddenColumns.setChecked(this.showHiddenColumns);

        MenuItem miShowHiddenTabs = menu.findItem(R.id.action_show_hidden_tabs);
        miShowHiddenTabs.setVisible(true);
        miShowHiddenTabs.setChecked(this.showHiddenTabs);

        MenuItem actionUndo = menu.findItem(R.id.action_undo);
        MenuItem actionRedo = menu.findItem(R.id.action_redo);

        // Undo and redo stay visible and are only enabled or disabled by the command stack state
        // for this group.
        actionUndo.setEnabled(commandStackManager.showUndo(mGroup));
        actionRedo.setEnabled(commandStackManager.showRedo(mGroup));

        this.initializeSearchView(menu);
    }

}
