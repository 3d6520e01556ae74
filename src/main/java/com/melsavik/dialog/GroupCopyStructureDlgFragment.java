/*
 * Multi-page dialog that copies the tab and column structure of a source group into the group it
 * was created for. The first page picks the source group, the second picks its tabs, and the third
 * picks each tab's columns. The pages call back into changePagerPage, which stores the source
 * group in selectedGroup and sets which buttons and warnings are visible. On OK, the selected tabs
 * are checked for columns that derive from a Google Classroom tab, then against the tab and
 * starter-plan column limits. The copy then runs in a background database transaction, and the
 * target fragment is told the result.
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
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melsavik.adapter.ColumnConfigListItem;
import com.melsavik.adapter.PagerAdapter;
import com.melsavik.adapter.TabListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class GroupCopyStructureDlgFragment extends CustomDialogFragment {

    /**
     * The target group is stored under the "Group" key, which onCreate reads back.
     */
    public static GroupCopyStructureDlgFragment newInstance(Group group) {
        GroupCopyStructureDlgFragment fragment = new GroupCopyStructureDlgFragment();

        Bundle args = new Bundle();
        args.putSerializable("Group", group);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Listeners are anonymous classes, where this is the listener, so they reach the fragment
     * through this field.
     */
    private GroupCopyStructureDlgFragment self = this;

    private View rootView;
    private Context mContext;
    /**
     * Group that receives the copied structure; it comes from the arguments.
     */
    private Group group;
    /**
     * Source group chosen on the first page; it is null while the first page is shown, and cancel
     * uses that to decide whether to ask before closing.
     */
    private Group selectedGroup;

    private RelativeLayout fragmentContainer;
    private NonSwipeableViewPager pager;
    private GroupCopyStructureDlgPagerGroups mGroupCopyStructureDlgGroupsPager;
    private GroupCopyStructureDlgPagerTabs mGroupCopyStructureDlgTabsPager;
    private GroupCopyStructureDlgPagerColumnConfigs mGroupCopyStructureDlgColumnConfigsPager;
    private PagerAdapter pagerAdapter;

    private LinearLayout btnBack;
    private TypefaceTextView btnCancel;
    private TypefaceTextView btnOk;
    private TypefaceTextView txtWarningSelect;
    private TypefaceTextView txtWarningUnselect;
    private TypefaceTextView tvTitle;
    private FloatingHelpLayout floatingHelp;

    private DaoSession daoSession;
    private LoginAndLicenseManager loginManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null) {
            if (getArguments().containsKey("Group")) group = (Group) getArguments().getSerializable("Group");
        }

        // Retaining the instance keeps group, selectedGroup and the pager fragments across
        // configuration changes; onDestroyView relies on this flag.
        setRetainInstance(true);

        // Breadcrumbs go to Crashlytics only outside development builds.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("GroupCopyStructureDlgGroupsPager");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the layout is set, so it comes first in
        // onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // Color 0 is fully transparent, which leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // The application context outlives the activity, which suits the retained fragment and the
        // background task.
        mContext = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.dlgfragment_group_copy_structure, container, false);

        this.fragmentContainer = rootView.findViewById(R.id.fragment_container);

        loginManager = LoginAndLicenseManager.getInstance();
        daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();

        tvTitle = rootView.findViewById(R.id.txt_title);

        txtWarningSelect = rootView.findViewById(R.id.txt_warning_select);
        // Both warnings get a leading dash so they read as a list.
        txtWarningSelect.setText(String.format("- %s", getString(R.string.copyGroupStructure_warningSelect)));

        txtWarningUnselect = rootView.findViewById(R.id.txt_warning_unselect);
        txtWarningUnselect.setText(String.format("- %s", getString(R.string.copy_group_structure_dialog_warning_unselect)));

        btnBack = rootView.findViewById(R.id.ll_back);
        btnBack.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // From the tabs page (1) this goes to page 0 and resets the source group. From the
                // columns page (2) it goes to page 1 with no group, which keeps the current source
                // group.
                changePagerPage(GroupCopyStructureDlgFragment.this.pager.getCurrentItem() - 1);
            }
        });

        btnCancel = rootView.findViewById(R.id.txt_cancel);
        btnCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                self.cancel();
            }
        });

        btnOk = rootView.findViewById(R.id.txt_ok);
        btnOk.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // With no tab selected, confirming closes the dialog without copying anything.
                if (!hasSelectedTabs()) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    GroupCopyStructureDlgFragment.this.dismiss();
                                    break;
                            }
                        }
                    };

                    CustomAlertDialog dialog = new CustomAlertDialog(self, dialogClickListener);
                    dialog.showConfirmDialog(getString(R.string.alert), getString(R.string.group_confirmNoSelectedAnyTabToCopy));
                } else {
                    // The check runs before any confirmation, so a single column that depends on
                    // Classroom blocks the whole copy.
                    ColumnConfig columnConfig = validateColumnConfigs(self.selectedGroup, self.getTabListItems());

                    // SI HAY ALGUNA COLUMNA QUE SE BASE EN UNA COLUMNA DE UNA TAB DE GOOGLE CLASSROOM
                    // NO SE PERMITE LA COPIA DEL GRUPO
                    if (columnConfig != null) {
                        CustomAlertDialog dialog = new CustomAlertDialog(self, null);
                        dialog.showWarningDialog(getString(R.string.alert), getString(R.string.group_importStructure_classroom_error_apps, columnConfig.getTitle()));
                    } else {
                        // SE CONTROLA SI SE LLEGARÁ AL MÁXIMO DE TABS O LIMITACIONES
                        confirmCopyStructure();
                    }
                }
            }
        });

        // On a fresh start, new page fragments are made. Otherwise the ones saved in
        // onSaveInstanceState are looked up under the same class-name keys, so the child fragment
        // manager does not hold duplicates.
        if (savedInstanceState == null) {
            mGroupCopyStructureDlgGroupsPager = new GroupCopyStructureDlgPagerGroups();
            mGroupCopyStructureDlgTabsPager = new GroupCopyStructureDlgPagerTabs();
            mGroupCopyStructureDlgColumnConfigsPager = new GroupCopyStructureDlgPagerColumnConfigs();
        } else {
            mGroupCopyStructureDlgGroupsPager = (GroupCopyStructureDlgPagerGroups) getChildFragmentManager().getFragment(savedInstanceState, GroupCopyStructureDlgPagerGroups.class.getName());
            mGroupCopyStructureDlgTabsPager = (GroupCopyStructureDlgPagerTabs) getChildFragmentManager().getFragment(savedInstanceState, GroupCopyStructureDlgPagerTabs.class.getName());
            mGroupCopyStructureDlgColumnConfigsPager = (GroupCopyStructureDlgPagerColumnConfigs) getChildFragmentManager().getFragment(savedInstanceState, GroupCopyStructureDlgPagerColumnConfigs.class.getName());
        }

        pager = rootView.findViewById(R.id.pager);

        // The order of addFragment sets the page indexes that changePagerPage uses: 0 groups, 1
        // tabs, 2 column configs.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(mGroupCopyStructureDlgGroupsPager);
        pagerAdapter.addFragment(mGroupCopyStructureDlgTabsPager);
        pagerAdapter.addFragment(mGroupCopyStructureDlgColumnConfigsPager);
        pager.setAdapter(pagerAdapter);

        return rootView;
    }

    /**
     * Validates if there are any column configs that are based on a column config of a Google Classroom tab or other columns that depend on it. If found the first column config not allowed to copy is returned
     */
    private ColumnConfig validateColumnConfigs(Group group, ArrayList<TabListItem> tabListItems) {
        // Once set, this flag stops both the inner loop and, at the next selected tab, the outer
        // loop, so only the first offending column is reported.
        boolean notPermittedColumnConfigsFoundToBeCopiedFromAnyGoogleClassroomTab = false;
        ColumnConfig firstColumnConfigOfGoogleClassroomTab = null;
        DaoSession session = ((AppCommons) mContext.getApplicationContext()).getDaoSession();

        for (TabListItem tli : tabListItems) {
            // A null selection counts as not selected.
            if (tli.getSelected() != null && tli.getSelected()) {
                Tab tab = tli.getTab();

                if (notPermittedColumnConfigsFoundToBeCopiedFromAnyGoogleClassroomTab) {
                    break;
                } else {
                    // The tab's cached column list is reset before its selected columns are read.
                    tab.resetColumnConfigList();

                    for (ColumnConfigListItem ccli : tli.getSelectedColumnConfigListItemList()) {
                        ColumnConfig totalcolumnConfig = ccli.getColumnConfig();
                        notPermittedColumnConfigsFoundToBeCopiedFromAnyGoogleClassroomTab = checkColumnConfigFromGoogleClassroomTab(session, totalcolumnConfig);

                        if (notPermittedColumnConfigsFoundToBeCopiedFromAnyGoogleClassroomTab) {
                            firstColumnConfigOfGoogleClassroomTab = totalcolumnConfig;
                            break;
                        }
                    }
                }
            }
        }

        return firstColumnConfigOfGoogleClassroomTab;
    }

    /**
     * Recursive check. A column counts if its own tab is a Google Classroom tab, or, for a formula
     * column, if any column its formula references counts. For example, formula column A
     * references B, and B sits on a Classroom tab, so A counts. Columns that are not formula
     * columns and are not on a Classroom tab return false.
     */
    private boolean checkColumnConfigFromGoogleClassroomTab(DaoSession session, ColumnConfig columnConfig) {
        boolean colculeted = false;
        Tab tab = columnConfig.getTab();
        boolean isRootColumn = tab != null && tab.isGoogleClassroomTab();

        if (!isRootColumn) {
            List<ColumnConfig> internalColumns = new ArrayList<>();

            if (columnConfig.isCalculatedFormulaColumn()) {
                internalColumns.addAll(ColumnConfig.getColumnConfigsFromFormula(session, columnConfig.getFormula(), true));
            }

            for (int i = 0; i < internalColumns.size(); i++) {
                // The first referenced column that counts ends the search.
                colculeted = checkColumnConfigFromGoogleClassroomTab(session, internalColumns.get(i));

                if (colculeted) {
                    break;
                }
            }
        }

        return isRootColumn || colculeted;
    }

    private void confirmCopyStructure() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Counts are taken only after the user confirms, so they reflect the
                        // selection at that moment.
                        int numberOfTabs = 0;
                        int numberOfTotalColumnConfigs = 0;

                        // hasSelectedTabs is checked again because the selection can change while
                        // the confirmation is showing.
                        if (hasSelectedTabs()) {
                            for (TabListItem tli : getTabListItems()) {
                                if (tli.getSelected() != null && tli.getSelected()) {
                                    numberOfTabs++;
                                    // Each selected tab adds only its selected columns to the
                                    // column total.
                                    numberOfTotalColumnConfigs += tli.getSelectedColumnConfigListItemList().size();
                                }
                            }
                        }

                        // SI NO SE HA LLEGADO AL MÁXIMO DE TABS EN EL GRUPO O SI NO SE EXCEDE AL COPIAR ESA CANTIDAD DE TABS HACER LA COPIA DE TABS DEL GRUPO
                        if (!(group.getTabList().size() >= 50 || group.getTabList().size() + numberOfTabs > 50)) {
                            // Starter users are also limited to 150 columns that are not assist
                            // columns, counted across the whole database. For example, 140
                            // existing plus 12 selected is 152 > 150, so the starter limitation is
                            // shown.
                            if (loginManager.userIsStarter()
                                    && (ColumnConfig.getNonAssistColumnConfigCount(daoSession) >= 150 || ColumnConfig.getNonAssistColumnConfigCount(daoSession) + numberOfTotalColumnConfigs > 150)) {
                                StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 1, mContext);
                            } else {
                                copyStructureGroup();
                            }

                        } else {
                            CustomAlertDialog confirmDialog = new CustomAlertDialog(self, null);
                            confirmDialog.showWarningDialog(getString(R.string.alert), getString(R.string.max_tab_number_warning));
                        }
                        break;
                }
            }
        };

        CustomAlertDialog dialog = new CustomAlertDialog(self, dialogClickListener);
        // The confirmation text names the source group, so selectedGroup must be set by this
        // point; the OK button is only shown once a group has been chosen.
        dialog.showConfirmDialog(getString(R.string.alert), String.format(getString(R.string.group_confirmCopyStructureFromGroup), selectedGroup.getTitle()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys must match the ones read back in onCreateView.
        getChildFragmentManager().putFragment(outState, GroupCopyStructureDlgPagerGroups.class.getName(), mGroupCopyStructureDlgGroupsPager);
        getChildFragmentManager().putFragment(outState, GroupCopyStructureDlgPagerTabs.class.getName(), mGroupCopyStructureDlgTabsPager);
        getChildFragmentManager().putFragment(outState, GroupCopyStructureDlgPagerColumnConfigs.class.getName(), mGroupCopyStructureDlgColumnConfigsPager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-down of Back is handled, so one press runs cancel once, and
                // returning true stops the dialog's default dismissal.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    self.cancel();
                    return true;
                }

                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dimensions are set again on every resume, after the window exists.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isTablet = ((AppCommons) mContext.getApplicationContext()).getIsTablet();

        // On tablets the dialog keeps its size after rotation; only phones are resized.
        if (!isTablet) {
            setDialogDimensions();
        }

        // Posting defers removing the floating help until after the container's current layout
        // pass.
        this.fragmentContainer.post(new Runnable() {
            @Override
            public void run() {
                if (floatingHelp != null && floatingHelp.getParent() != null) {
                    fragmentContainer.removeView(floatingHelp);
                }

                floatingHelp = null;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from dismissing the fragment when
        // its view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Moving with no group and no tab item keeps any stored source group on page 1, and resets it
     * on page 0.
     */
    public void changePagerPage(Integer pageIndex) {
        changePagerPage(pageIndex, null, null);
    }

    public ArrayList<TabListItem> getTabListItems() {
        // The tabs page owns the selection state; the checks and the copy all read it through this
        // method.
        return mGroupCopyStructureDlgTabsPager.getTabListItem();
    }

    /**
     * Page index 1 shows the tabs of a group, 2 shows the columns of one tab, and any other value
     * returns to the group list. On page 1 a null selectedGroup keeps the previous one, which is
     * the path taken when coming back from page 2.
     */
    public void changePagerPage(Integer pageIndex, Group selectedGroup, TabListItem tli) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();

        switch (pageIndex) {
            case 1:
                if (null != selectedGroup) {
                    this.selectedGroup = selectedGroup;
                    mGroupCopyStructureDlgTabsPager.update(this.selectedGroup);

                    // Tablets centre the title; phones hide it to make room for the back button.
                    if (((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        tvTitle.setLayoutParams(params);
                    } else {
                        tvTitle.setVisibility(View.INVISIBLE);
                    }

                    txtWarningSelect.setVisibility(View.VISIBLE);
                    txtWarningUnselect.setVisibility(View.VISIBLE);
                    btnBack.setVisibility(View.VISIBLE);
                    btnCancel.setVisibility(View.GONE);
                }

                btnOk.setVisibility(View.VISIBLE);

                // Both pages color OK with the source group's color, so a source group must
                // already be stored before page 1 or 2 is shown.
                btnOk.setTextColor(this.selectedGroup.getRGBColor());
                mGroupCopyStructureDlgTabsPager.refresh();
                pager.setCurrentItem(1);
                break;

            case 2:
                // The columns page is loaded with the tab item whose columns are being picked.
                mGroupCopyStructureDlgColumnConfigsPager.update(tli);

                if (!((AppCommons) getActivity().getApplicationContext()).getIsTablet())
                    tvTitle.setVisibility(View.INVISIBLE);
                // OK is hidden on the columns page; it shows again when Back returns to page 1.
                btnOk.setVisibility(View.GONE);
                btnOk.setTextColor(this.selectedGroup.getRGBColor());
                pager.setCurrentItem(2);
                break;

            default:
                this.selectedGroup = null;
                tvTitle.setVisibility(View.VISIBLE);
                // A rule value of 0 removes the centring added on page 1.
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                tvTitle.setLayoutParams(params);
                btnBack.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);
                btnOk.setVisibility(View.GONE);
                txtWarningSelect.setVisibility(View.GONE);
                txtWarningUnselect.setVisibility(View.GONE);
                pager.setCurrentItem(0);
                break;
        }
    }

    private void cancel() {
        // Once a source group is chosen, closing asks for confirmation first, since the selection
        // would be lost.
        if (null != selectedGroup) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            GroupCopyStructureDlgFragment.this.dismiss();
                            break;
                    }
                }
            };

            CustomAlertDialog dialog = new CustomAlertDialog(self, dialogClickListener);
            dialog.showConfirmDialog(getString(R.string.alert), getString(R.string.student_import_dialog_changes_without_import));
        } else {
            this.dismiss();
        }
    }

    /**
     * Returns true as soon as one tab item is selected; an empty list gives false.
     */
    private Boolean hasSelectedTabs() {
        Boolean tabSelected = false;

        for (TabListItem tli : getTabListItems()) {
            if (tli.getSelected() != null && tli.getSelected()) {
                tabSelected = true;
                break;
            }
        }

        return tabSelected;
    }

    private void copyStructureGroup() {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            // The progress dialog needs an activity context, not the application context used
            // elsewhere.
            private ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            private volatile boolean copyFailed = false;

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                SQLiteDatabase db = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getDatabase();

                // Without setTransactionSuccessful, endTransaction rolls back, so a failed copy
                // leaves the target group unchanged.
                db.beginTransaction();

                try {
                    // The copy uses the tab and column selection as it stands when the task runs.
                    GroupCopyStructureDlgFragment.this.group.copyStructureFromGroup(mContext, self.selectedGroup, self.getTabListItems());
                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    // The exception is printed and flagged, so onPostExecute reports no result.
                    copyFailed = true;
                    ex.printStackTrace();
                } finally {
                    // Runs on both paths, so the transaction is always closed.
                    db.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (copyFailed) {
                    return;
                }

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The result carries the updated target group under the same "Group" key used in
                // the arguments.
                bundle.putSerializable("Group", group);
                intent.putExtras(bundle);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                // The fragment is removed with commitAllowingStateLoss, so the removal still goes
                // through if the host has already saved its state while the task ran.
                if (null != self && null != self.getFragmentManager())
                    self.getFragmentManager().beginTransaction().remove(self).commitAllowingStateLoss();
            }
        };

        task.execute();
        // Shutdown is asked for once the work has been started, unless the task already reports
        // itself shut down.
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }
}
