package com.melsavik.additio;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import com.melsavik.controllers.FloatingAddButtonController;
import com.melsavik.controllers.GroupTabGridViewController;
import com.melsavik.controllers.VideoTutorialController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingAddButtonOptionView;
import com.melsavik.dialog.ChangeMinSDKDialogFragment;
import com.melsavik.dialog.CollaborateInfoDlgFragment;
import com.melsavik.dialog.ContactWithDlgFragment;
import com.melsavik.dialog.EdVoiceSendDlgFragment;
import com.melsavik.dialog.ExportDlgFragment;
import com.melsavik.dialog.GroupCopyStructureDlgFragment;
import com.melsavik.dialog.GroupDlgFragment;
import com.melsavik.dialog.HelpDlgFragment;
import com.melsavik.dialog.ImportInfoDlgFragment;
import com.melsavik.dialog.SchoolInfoDlgFragment;
import com.melsavik.dialog.ShareGroupDlgFragment;
import com.melsavik.dialog.ShowWorkGroupsDlgFragment;
import com.melsavik.dialog.SortDlgFragment;
import com.melsavik.dialog.share.ImportStructureGroupDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.PremiumManager;
import com.melsavik.helper.CommandStackManager;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;
import com.melsavik.widgets.ActionBarView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.Date;

public class GroupDetailsFragment extends AdditioFragment  {

    private View rootView;

    private Context mContext;
    private Group mGroup;
    private PremiumManager premiumManager;
    private LoginAndLicenseManager loginManager;
    @BindView(R.id.floating_add_button) FloatingAddButtonController fabController;
    private ActionBarView actionBarView;

    private CommandStackManager commandStackManager;

    private Tab mSelectedTab;
    private final ArrayList<Tab> mDefaultTabList;
    private ArrayList<Tab> mTabList;

    private Boolean showHiddenTabs;
    private Boolean showHiddenColumns;
    private boolean showSelectedCells;

    private GroupTabGridViewController vGridCtrl;

    private final GroupDetailsFragment self;

    public DebouncedOnClickListener tabOnClickListener;
    public DebouncedOnClickListener attendanceGroupBaseOnClickListener;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu action first clears the row selection. The grid controller can still be null
        // before the grid is built.
        if (vGridCtrl!=null) {
            vGridCtrl.deselectAllStudentGroupRow();
        }
        switch (item.getItemId()) {
            case R.id.action_edit_group: {
                DialogFragment dlgFragment = GroupDlgFragment.newInstance(mGroup);
                dlgFragment.setTargetFragment(this, 1);
                dlgFragment.setShowsDialog(true);
                dlgFragment.show(getFragmentManager(), "addGroupDlgFragment");
                break;
            }
            case R.id.action_sort: {
                DialogFragment dlgFragment = SortDlgFragment.newInstance(mGroup);
                dlgFragment.setShowsDialog(true);
                dlgFragment.setTargetFragment(this, 28);
                dlgFragment.show(getFragmentManager(), "sortDlgFragment");
                break;
            }
            case R.id.action_show_hidden_tabs: {
                // The checked state is toggled by hand, and the new value is read back from the
                // item.
                item.setChecked(!item.isChecked());
                showHiddenTabs = item.isChecked();
                // Showing hidden tabs rebuilds the tabs, while hidden columns only need the grid
                // columns reloaded.
                refresh(false);
                break;
            }
            case R.id.action_show_hidden_columns: {
                item.setChecked(!item.isChecked());
                showHiddenColumns = item.isChecked();
                refreshGridColumns();
                break;
            }
            case R.id.action_export: {
                DialogFragment dlgFragment = ExportDlgFragment.newInstance(mGroup);
                dlgFragment.setShowsDialog(true);
                dlgFragment.setTargetFragment(this, 47);
                dlgFragment.show(getFragmentManager(), "exportDialogFragment");
                break;
            }
            case R.id.action_help: {
                DialogFragment dlgFragment = HelpDlgFragment.newInstance();
                dlgFragment.setShowsDialog(true);
                dlgFragment.show(getFragmentManager(), "helpDlgFragment");
                break;
            }
            case R.id.action_copy_tabs: {
                DialogFragment dlgFragment = GroupCopyStructureDlgFragment.newInstance(mGroup);
                dlgFragment.setShowsDialog(true);
                dlgFragment.setTargetFragment(this, 44);
                dlgFragment.show(getFragmentManager(), "GroupPickerDlgFragment");
                break;
            }
            case R.id.action_edvoice: {
                if (!mGroup.isCommunicationsEnabled()) {
                    Intent i = new Intent(mContext,EdvoiceYoutubeActivity.class);
                    Bundle b = new Bundle();
                    // A school id of 0 or more gets the short info text with no video id. Without
                    // a login manager or a school, the video id and the long info text are sent.
                    if (loginManager!=null && loginManager.getCurrentUserSchoolId()>=0) {
                        b.putString("info", getString(R.string.edvoice_info_short));
                    }else {
                        b.putString("video_id",getString(R.string.edvoice_video_id));
                        b.putString("info", getString(R.string.edvoice_info));
                    }
                    i.putExtras(b);
                    getActivity().startActivityForResult(i, 150);
                }
                // This case returns false whether or not the activity was started, unlike the
                // handled cases, which return true.
                return false;
            }
            case R.id.action_enable_video_tutorial: {
                VideoTutorialController p = rootView.findViewById(R.id.video_tutorial_view);
                p.show(true);
                break;
            }
            case R.id.action_share_structure: {
                // Sharing a structure requires a login. The school info modal appears only while
                // its preference is set and the user has no Collaborate license.
                if (loginManager.userIsLogged()) {
                    boolean hasCollaboratePlus = loginManager != null && loginManager.userHasCollaborateLicense();
                    if (SchoolInfoDlgFragment.getPrefsShowSchoolInfo(mContext) && !hasCollaboratePlus)
                        showSchoolInfoModal();
                    else {
                        showShareStructureModal();
                    }
                } else {
                    premiumManager.showFeatureAvailableForSubscription(this);
                }
                break;
            }
            case R.id.action_import_structure: {
                if (loginManager.userIsLogged()) {
                    DialogFragment dlgFragment = ImportStructureGroupDlgFragment.newInstance(mGroup, mSelectedTab);
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.setTargetFragment(self, 116);
                    dlgFragment.show(getFragmentManager(), "ImportStructureGroupDlgFragment");
                } else {
                    premiumManager.showFeatureAvailableForSubscription(this);
                }
                break;
            }
            case R.id.action_import_students: {
                // The preference is read before the login branch. For a logged-in user with a
                // Collaborate license the info modal is skipped. When not logged in, only the
                // preference decides.
                boolean siiInfoShow = ImportInfoDlgFragment.getPrefsShowImportInfo(mContext);
                if (loginManager.userIsLogged()) {
                    boolean hasCollaboratePlus = loginManager != null && loginManager.userHasCollaborateLicense();

                    if (siiInfoShow && !hasCollaboratePlus)
                        showImportInfoModal();
                    else {
                        showImportStudentsModal();
                    }
                } else {
                    if (siiInfoShow)
                        showImportInfoModal();
                    else {
                        showImportStudentsModal();
                    }
                }
                return true;
            }
            case R.id.action_undo: {
                // The busy flag blocks a second undo or redo from starting while one is running.
                // It is set here and is not cleared anywhere in this method.
                if (!commandStackManager.isOcupated()){
                    commandStackManager.setOcupated(true);
                    Runnable refreshAfterCommand = new Runnable() {
                        // These initializers run when the Runnable is built, before undoActions
                        // runs, so they hold the undo and redo visibility from before the command.
                        // The menu is invalidated only if either value changed.
                        Boolean oldShowUndoButton = commandStackManager.showUndo(mGroup);
                        Boolean oldShowRedoButton = commandStackManager.showRedo(mGroup);
                        @Override
                        public void run() {
                            if (oldShowUndoButton != commandStackManager.showUndo(mGroup) || oldShowRedoButton != commandStackManager.showRedo(mGroup)){
                                self.getActivity().invalidateOptionsMenu();
                            }
                            // Refreshes are tried in order: grid columns first, then students, and
                            // a full tab rebuild only if neither applies. Planning is refreshed
                            // only together with the columns.
                            if (commandStackManager.refreshGridColumns(mGroup)){
                                vGridCtrl.refreshGridColumns();
                                self.refreshPlanning();
                            } else if (commandStackManager.refreshStudents(mGroup)){
                                vGridCtrl.refreshStudentsAndReloadColumnConfigs();
                            } else {
                                self.refreshTabViews();
                                // After a full rebuild the selection resets to index 0 if any tabs
                                // exist, and to 1 otherwise.
                                selectTab(mTabList.size() > 0 ? 0 : 1, true);
                            }
                        }
                    };
                    undoActions(commandStackManager, mGroup, self, refreshAfterCommand);
                }
                break;
            }
            case R.id.action_redo: {
                // This uses the same busy flag and refresh rules as undo, but these captured
                // values are final.
                if (!commandStackManager.isOcupated()) {
                    commandStackManager.setOcupated(true);
                    Runnable refreshAfterCommand = new Runnable() {
                        final Boolean oldShowUndoButton = commandStackManager.showUndo(mGroup);
                        final Boolean oldShowRedoButton = commandStackManager.showRedo(mGroup);
                        @Override
                        public void run() {
                            if (oldShowUndoButton != commandStackManager.showUndo(mGroup) || oldShowRedoButton != commandStackManager.showRedo(mGroup)){
                                self.getActivity().invalidateOptionsMenu();
                            }
                            if (commandStackManager.refreshGridColumns(mGroup)){
                                vGridCtrl.refreshGridColumns();
                                self.refreshPlanning();
                            } else if (commandStackManager.refreshStudents(mGroup)){
                                vGridCtrl.refreshStudentsAndReloadColumnConfigs();
                            } else {
                                self.refreshTabViews();
                                selectTab(mTabList.size() > 0 ? 0 : 1, true);
                            }
                        }
                    };
                    redoActions(commandStackManager, mGroup, self, refreshAfterCommand);
                }
                break;
            }
            case R.id.action_share_group:{
                // Without a Collaborate license, the Collaborate info dialog is shown instead of
                // the share dialog.
                if (loginManager.userHasCollaborateLicense()) {
                    DialogFragment dlgFragment = ShareGroupDlgFragment.newInstance(mGroup);
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.setTargetFragment(this, 132);
                    dlgFragment.show(getFragmentManager(), "ShareGroupDlgFragment");
                }else{
                    DialogFragment dlgFragment = CollaborateInfoDlgFragment.newInstance();
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.setTargetFragment(self, 131);
                    dlgFragment.show(getFragmentManager(), "CollaborateInfoDlgFragment");
                }

                break;
            }
            case R.id.action_show_work_groups:{
                // Starter users get the limitation notice instead of the work groups dialog.
                if(loginManager.userIsStarter()) {
                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 3, mContext);
                }else{
                    DialogFragment dlgFragment = ShowWorkGroupsDlgFragment.newInstance(mGroup);
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.setTargetFragment(this, 153);
                    dlgFragment.show(getFragmentManager(), "ShowWorkGroupsDlgFragment");
                }
                break;
            }
            case R.id.action_contact:{
                DialogFragment dlgFragment = ContactWithDlgFragment.newInstance(mGroup, null);
                dlgFragment.setShowsDialog(true);
                dlgFragment.setTargetFragment(this, 54);
                dlgFragment.show(getFragmentManager(), "ContactWithDlgFragment");
                break;
            }
            case R.id.action_edvoice_send_message:{
                DialogFragment dlgFragment = EdVoiceSendDlgFragment.newInstance(mGroup);
                dlgFragment.setShowsDialog(true);
                dlgFragment.setTargetFragment(this, 134);
                dlgFragment.show(getFragmentManager(), "EdVoiceSendMessageDlgFragment");
                break;
            }
            case R.id.action_group_resetMagicWand:{
                if (vGridCtrl!=null){
                    vGridCtrl.resetMagicWand();
                }
                break;
            }
            default:
                // Unhandled items go to the superclass. Every handled case returns true except the
                // EdVoice one.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onContextMenuClosed() {
        // While selected cells are meant to stay visible, closing the context menu keeps the
        // selection.
        if (vGridCtrl!=null && !showSelectedCells) {
            vGridCtrl.deselectAllStudentGroupRow();
        }
    }

    public ActionBarView getActionBarView() {
        return actionBarView;
    }

    public FloatingAddButtonController getFabController() {
        return fabController;
    }

    public void showChangeMinSDKDialogFragment() {
        AppCommons appCommons = ((AppCommons) mContext.getApplicationContext());
        int currentapiVersion = Build.VERSION.SDK_INT;
        // The dialog shows at most once, because the flag is set right after it is shown, and only
        // on API levels below 17.
        if (!appCommons.getShowMessageMinSDK() && currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR1){
            DialogFragment dlgFragment = new ChangeMinSDKDialogFragment();
            dlgFragment.setShowsDialog(true);
            dlgFragment.setTargetFragment(this, -1);
            dlgFragment.show(getFragmentManager(), "addStudentDlgFragment");
            appCommons.setShowMessageMinSdk(true);
        }
    }

    public void setShowSelectedCells(boolean showSelectedCells) {
        this.showSelectedCells = showSelectedCells;
    }

    public void deselectAllCells() {
        if (vGridCtrl!=null) {
            vGridCtrl.deselectAllStudentGroupRow();
            // showSelectedCells is reset only when the grid exists. With no grid the flag stays as
            // it was.
            this.showSelectedCells = false;
        }
    }

    /**
     * Initializes the views that are general to all tab spaces, such as the floating add button
     * and its options, and sets up the tab list.
     */
    protected void initializeViews(final View view) {
        initializeGroupTabViews(view);
    }

    /**
     * Sets up the floating add button options for the default tabs (attendance and, for plus or
     * starter users, annotations, calendar and resources) and registers those tabs.
     */
    private void initializeGroupTabViews(final View view) {
        //INITIALIZE TABS
        mGroup.resetTabList();
        // mTabList starts empty here and is filled later, so code that indexes it must allow size
        // 0.
        mTabList = new ArrayList<>();

        // The button is looked up again from the given view and replaces the bound field, so it
        // matches this layout.
        fabController = view.findViewById(R.id.floating_add_button);
        fabController.setGroup(mGroup);

        Integer eventColor = mGroup.getRGBColor();

        FloatingAddButtonOptionView attendanceFAB = new FloatingAddButtonOptionView(mContext,
                getResources().getString(R.string.group_Attendance),
                getResources().getDrawable(R.drawable.ic_attendance),
                eventColor);

        // Groups with a student group base id get their own attendance listener. All other options
        // use the shared tab listener.
        if (mGroup.hasAnyStudentGroupBaseId()){
            attendanceFAB.setOnClickListener(attendanceGroupBaseOnClickListener);
        }else{
            attendanceFAB.setOnClickListener(tabOnClickListener);
        }

        fabController.addOption(attendanceFAB);

        Tab attendanceTab = mGroup.getAssistanceTab();
        if (attendanceTab != null) {
            // The default tab positions 1001, 1003, 1004 and 1005 are the values that
            // onGroupUpdated switches on to decide what to refresh.
            attendanceTab.addDefaultTab(1001, attendanceFAB.findViewById(R.id.background));
        }
        // attendanceTab is added even when it is null, so readers of mDefaultTabList must allow
        // null entries. The list is final and is not cleared here, so each call appends to it
        // again.
        mDefaultTabList.add(attendanceTab);

        // Annotations, calendar and resources exist only for Plus or starter users. Other users
        // get attendance alone.
        if (isCurrentSubscriptionPlanPlus() || loginManager.userIsStarter()){
            FloatingAddButtonOptionView annotationsFAB = new FloatingAddButtonOptionView(mContext,
                    getResources().getString(R.string.menu_notes),
                    getResources().getDrawable(R.drawable.ic_annotations),
                    eventColor);
            annotationsFAB.setOnClickListener(tabOnClickListener);
            fabController.addOption(annotationsFAB);
            Tab annotationsTab = new Tab();
            annotationsTab.setGroup(mGroup);
            annotationsTab.addDefaultTab(1003, annotationsFAB.findViewById(R.id.background));
            mDefaultTabList.add(annotationsTab);

            FloatingAddButtonOptionView calendarFAB = new FloatingAddButtonOptionView(mContext,
                    getResources().getString(R.string.menu_calendar),
                    getResources().getDrawable(R.drawable.ic_calendar),
                    eventColor);
            calendarFAB.setOnClickListener(tabOnClickListener);
            fabController.addOption(calendarFAB);
            Tab calendarTab = new Tab();
            calendarTab.setGroup(mGroup);
            calendarTab.addDefaultTab(1004, calendarFAB.findViewById(R.id.background));
            mDefaultTabList.add(calendarTab);

            FloatingAddButtonOptionView resources = new FloatingAddButtonOptionView(mContext,
                    getResources().getString(R.string.menu_files),
                    getResources().getDrawable(R.drawable.ic_resources),
                    eventColor);
            resources.setOnClickListener(tabOnClickListener);
            fabController.addOption(resources);
            Tab resourcesTab = new Tab();
            resourcesTab.setGroup(mGroup);
            resourcesTab.addDefaultTab(1005, resources.findViewById(R.id.background));
            mDefaultTabList.add(resourcesTab);
        }

        // Views are updated once, after all options have been added.
        fabController.updateViews();
    }

    /**
     * Updates the last time this group was opened.
     */
    private void updateLastOpened() {
        // Any failure while saving is swallowed. It is reported to Crashlytics only outside
        // development mode, and the menu reload is skipped.
        try {
            if (mGroup.isAttachedInDAO()) {
                //When a group is opened for the first time the row height of the table is not set.
                if (mGroup.getRowHeight() == null) {
                    mGroup.setRowHeight(55.0);
                    mGroup.update();
                }

                // The attach state is checked again after the row height save, before the last
                // opened date is written.
                if (mGroup.isAttachedInDAO()) {
                    mGroup.setLastOpened(new Date());
                    mGroup.setPreventIncrementLocalCounterLastupdate(true);
                    mGroup.update();

                    ((MainActivity) getActivity()).loadMenu();
                }
            }
        } catch (Exception e) {
            if(!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void onGroupUpdated(Intent returnIntent) {
        // Nothing happens unless the result carries a "Group" extra. A "Group" extra holding null
        // sends the user back to the group list, as does an archived group.
        if (returnIntent!=null && returnIntent.getExtras()!=null && returnIntent.getExtras().containsKey("Group")){
            Group newGroup = ((Group) returnIntent.getExtras().getSerializable("Group"));
            if (newGroup!=null && newGroup.isCloudArchived()){
                ((MainActivity) getActivity()).loadMenu();
                ((MainActivity) getActivity()).openGroupListFragment();
            } else if (newGroup!=null) {
                boolean groupStructureChanged = false;
                // A missing "refreshAll" key counts as false, and so do the three redirect keys
                // below.
                boolean refreshAll = returnIntent.getExtras().containsKey("refreshAll") && returnIntent.getExtras().getBoolean("refreshAll");
                Tab currentTab = getCurrentTab();
                // A null flag leaves the skills tab untouched. Only a removal marks the structure
                // as changed. Enabling a feature adds its tab but does not set
                // groupStructureChanged.
                if (newGroup.getSkillsEnabled() != null) {
                    if (!newGroup.getSkillsEnabled()) {
                        mGroup.resetGroupKeySkillList();
                        deleteSpecialTab(2);
                        groupStructureChanged = true;
                    } else {
                        addSpecialTab(2);
                    }
                }
                if (newGroup.getSpecificSkillsEnabled() != null) {
                    if (!newGroup.getSpecificSkillsEnabled()) {
                        mGroup.resetGroupSpecificSkillList();
                        deleteSpecialTab(4);
                        groupStructureChanged = true;
                    } else {
                        addSpecialTab(4);
                    }
                }
                if (newGroup.getStandardsEnabled() != null) {
                    // Starters lose the standards tab even when standards are enabled. A null flag
                    // leaves the tab unchanged.
                    if (!newGroup.getStandardsEnabled() || loginManager.userIsStarter()) {
                        mGroup.resetGroupStandardList();
                        deleteSpecialTab(3);
                        groupStructureChanged = true;
                    } else {
                        addSpecialTab(3);
                    }
                }
                //On the Planning, Resources, Calendar or Annotations tabs only that tab is refreshed,
                //no other extra is checked.
                switch (currentTab.getPosition()){
                    case 1003:
                        if (refreshAll){
                            this.refresh(true);
                            // getCurrentTab is called again after refresh(true), so the
                            // reselection uses the tab as it stands after the rebuild.
                            this.selectTab(getCurrentTab().getIndex(), true);
                        }
                        refreshAnnotations();
                        break;
                    case 1004:
                        if (refreshAll){
                            this.refresh(true);
                            this.selectTab(getCurrentTab().getIndex(), true);
                        }
                        refreshPlanification();
                        break;
                    case 1005:
                        if (refreshAll){
                            this.refresh(true);
                            this.selectTab(getCurrentTab().getIndex(), true);
                        }
                        refreshResources();
                        break;
                    case 1002:
                        if (refreshAll){
                            this.refresh(true);
                            this.selectTab(getCurrentTab().getIndex(), true);
                        }
                        refreshPlanning();
                        break;
                        default:
                            // If a skills, specific skills or standards tab was just removed while
                            // one of those tabs is selected, the selection moves to the first tab
                            // instead of refreshing the removed view.
                            if (groupStructureChanged &&
                                    (mSelectedTab.isStandardsTab() || mSelectedTab.isSpecificSkillsTab() || mSelectedTab.isSkillsTab())) {
                                selectTab(mTabList.size() > 0 ? 0 : 1, true);
                            } else {
                                // Without refreshAll only the grid view is redrawn, and the tab
                                // list is kept.
                                if (refreshAll) {
                                    this.refresh(false);
                                } else {
                                    vGridCtrl.refreshView();
                                }
                            }
                            break;
                }
                //Redirect to standards or skills tab if needed
                redirectToStandardOrSkillsTabs(returnIntent.getExtras().containsKey("standardsEnabled") && returnIntent.getExtras().getBoolean("standardsEnabled"),
                        returnIntent.getExtras().containsKey("skillsEnabled") && returnIntent.getExtras().getBoolean("skillsEnabled"),
                        returnIntent.getExtras().containsKey("specificSkillsEnabled") && returnIntent.getExtras().getBoolean("specificSkillsEnabled"));

                ((MainActivity) getActivity()).loadMenu();
            }else{
                ((MainActivity) getActivity()).loadMenu();
                ((MainActivity) getActivity()).openGroupListFragment();
            }
        }
    }
}
