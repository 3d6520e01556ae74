package com.melsavik.additio;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.View;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import com.melsavik.controllers.FloatingAddButtonController;
import com.melsavik.controllers.GroupTabGridViewController;
import com.melsavik.controllers.GroupTabPlanningViewController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.ActionBarDropDownDlgFragment;
import com.melsavik.dialog.ImportInfoDlgFragment;
import com.melsavik.dialog.SchoolInfoDlgFragment;
import com.melsavik.dialog.SeatingPlanDlgFragment;
import com.melsavik.dialog.StudentRandomDlgFragment;
import com.melsavik.dialog.TabDlgFragment;
import com.melsavik.dialog.share.ShareStructureGroupDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.helper.magicbox.MagicBoxService;
import com.melsavik.helper.magicbox.MagicBoxType;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;
import com.melsavik.widgets.ActionBarView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;

/**
 * Shows one group's tabs and its action bar menus. The tabs that appear depend on the user's login
 * and subscription.
 */
public class GroupDetailsFragment extends AdditioFragment {

    private View vAnnotations, vResources;


    /**
     * Selected group
     */
    private Group mGroup;
    private Context mContext;
    private Resources mResources;
    private DaoSession mDaoSession;

    /**
     * TabView pointers
     */
    private GroupTabGridViewController vGridCtrl;

    private GroupTabPlanningViewController vPlanningCtrl;
    private View vCalendar;

    @BindView(R.id.floating_add_button)
    FloatingAddButtonController fabController;

    /**
     * Selected TabView
     */
    private Tab mSelectedTab;
    private final GroupDetailsFragment self;

    /**
     * Default tabs are numbered after the group's own tabs on every reload.
     */
    private final ArrayList<Tab> mDefaultTabList;
    /**
     * Holds only the tabs that passed the subscription filter, in display order. reloadTabViews
     * rebuilds it.
     */
    private ArrayList<Tab> mTabList;

    private int currentView;
    private Boolean showHiddenTabs;
    private Boolean showHiddenColumns;
    private boolean menuOptionMagicBoxVisible;

    private LoginAndLicenseManager loginManager;

    private ActionBarView actionBarView;

    /**
     * Refresh all component an tabs
     *
     * @param pselectTab
     */
    public void refresh(Boolean pselectTab) {
        updateActionBarView();
        fabController.changeBackgroundColor(mGroup.getRGBColor());
        reloadTabViews();
        refreshSpecialTabs();

        // pselectTab is unboxed here, so a null value throws a NullPointerException.
        if (pselectTab) {
            // The previously selected tab wins. Otherwise the first tab is chosen, and when the
            // list is empty index 1 is used.
            if (mSelectedTab != null) {
                selectTab(mSelectedTab.getIndex(), true);
            } else if (mTabList.size() > 0) {
                selectTab(0, true);
            } else {
                selectTab(1, true);
            }

            redirectToStandardOrSkillsTabs(initWithStandardsEnabled, initWithSkillsEnabled, initWithSpecificSkillsEnabled);
        } else {
            Tab tab = getCurrentTab();
            if (tab != null) {
                selectTabView(tab.getIndex());
            }

            refreshGridColumns();
            refreshAnnotations();
            refreshPlanification();
            refreshResources();
        }
    }

    /**
     * Refresh all tabs of view
     */
    public void refreshTabViews() {
        reloadTabViews();
        // mSelectedTab must be set before this is called, or this line throws a
        // NullPointerException.
        selectTabView(mSelectedTab.getIndex().intValue());
    }

    /**
     * Select a TabView
     *
     * @param pindex
     */
    private void selectTabView(int pindex) {
        ArrayList<Tab> tabList = new ArrayList<>();
        // Works on a copy, so the loop is not affected if mTabList is changed while it runs.
        tabList.addAll(mTabList);

        for (Tab tab : tabList) {
            if (tab != null) {
                tab.setTabSelected(false);
            }
        }
        // If no tab has this index, every tab is left unselected.
        Tab tab = Tab.getTabByIndex(tabList, pindex);
        if (tab != null) {
            tab.setTabSelected(true);
        }
    }

    /**
     * Reload all tabs
     */
    private void reloadTabViews() {
        try {
            if (!mGroup.isAttachedInDAO()) {
                return;
            }
            // Cleared before the group check below can return, so a detached group leaves no stale
            // tabs in the list.
            mTabList.clear();

            // Reload tabList to add new created tab not saved yet in parent group
            mGroup.resetTabList();

            ArrayList<Tab> tabList = mGroup.getTabListWithoutAssistance(showHiddenTabs);
            int i = 0;
            // Every tab gets the same opacity value: the group's tab count plus the fixed number
            // of default tabs. For example, 5 tabs plus 2 default tabs gives 7.
            int opacity = tabList.size() + Constants.TABS_DEFAULT_NUMBER;

            for (Tab tab : tabList) {
                // Without Plus, starters skip standards tabs (3) and other users skip all special tabs (2, 3, 4)
                if ((loginManager.userIsLogged() && isCurrentSubscriptionPlanPlus())
                        || ((!loginManager.userIsStarter() || tab.getType() == null || tab.getType() != 3)
                        && (loginManager.userIsStarter() || tab.getType() == null
                        || (tab.getType() != 3 && tab.getType() != 2 && tab.getType() != 4)))) {
                    tab.setIndex(i++);
                    tab.setOpacity(opacity);
                    tab.setTabSelected(false);
                    mTabList.add(tab);
                }
            }
            ArrayList specialTabs = new ArrayList<>();
            ArrayList<Tab> tabsNotSpecials = new ArrayList<>();

            for (Tab tab : mTabList) {
                if (tab.isSkillsTab() || tab.isSpecificSkillsTab() || tab.isStandardsTab()) {
                    specialTabs.add(tab);
                } else {
                    tabsNotSpecials.add(tab);
                }
            }

            for (Tab specialTab : (ArrayList<Tab>) specialTabs) {
                if (specialTab.isSkillsTab()) {
                    tabsNotSpecials.add(specialTab);
                }
            }

            for (Tab specialTab : (ArrayList<Tab>) specialTabs) {
                if (specialTab.isSpecificSkillsTab()) {
                    tabsNotSpecials.add(specialTab);
                }
            }

            for (Tab specialTab : (ArrayList<Tab>) specialTabs) {
                if (specialTab.isStandardsTab()) {
                    tabsNotSpecials.add(specialTab);
                }
            }

            for (Tab tab : tabsNotSpecials) {
                // Re-numbers tabs by their final order, so the special tabs end up last in the
                // order skills, specific skills, standards. For example, with tabs A, Standards,
                // B, Skills the result is A=0, B=1, Skills=2, Standards=3.
                tab.setIndex(tabsNotSpecials.indexOf(tab));
            }

            // mTabList is replaced by a new list object here, so any reference to the old list
            // taken before this call no longer tracks the visible tabs.
            mTabList = tabsNotSpecials;

            // Reload default TabViews
            for (Tab tab : mDefaultTabList) {
                // i counts only the tabs that passed the filter, so the default tabs are numbered
                // straight after them. With 4 visible tabs, the first default tab gets index 4.
                tab.setIndex(i++);
                tab.setOpacity(opacity);
                tab.setTabSelected(false);
                tab.getBackground().setTag(tab.getIndex());
            }

        } catch (Exception ex) {
            // Errors are swallowed. mTabList may then be left cleared or only partly rebuilt, and
            // the failure is reported to Crashlytics only outside development mode.
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Force the update of grid grid columns when it is active
     */
    private void refreshGridColumns() {
        // Does nothing until the grid view exists.
        if (vGridCtrl != null) {
            vGridCtrl.setShowHiddenColumns(showHiddenColumns);
            vGridCtrl.refreshGridColumns();
            vGridCtrl.refreshGroupInfoViews();
            vGridCtrl.updateViewsColor();
            vGridCtrl.updateStudentListViews();
        }
    }

    /**
     * Force the update of annotations view when it is active
     */
    private void refreshAnnotations() {
        if (vAnnotations != null) {
            setChipEditTextViewAdapter();
            updateAnnotations();
        }
    }

    /**
     * Force the update of resources view when it is active
     */
    private void refreshResources() {
        if (vResources != null) {
            updateResources();
        }
    }

    /**
     * Force the update of planning view when it is active
     */
    private void refreshPlanning() {
        if (vPlanningCtrl != null) {
            try {
                // A planning view that is no longer attached is skipped, and only its stack trace
                // is printed.
                vPlanningCtrl.refresh();
            } catch (ViewAttachedToActivity.ViewNotAttachedToActivityException | ViewAttachedToFragment.ViewNotAttachedToFragmentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Force the update of planification calendar view when it is active
     */
    private void refreshPlanification() {
        if (vCalendar != null) {
            refreshWeek();
        }
    }

    private Boolean getExistsSpecialTab(int tabType) {
        Tab tab;
        // Only tabs now in mTabList are checked. A tab of this type that reloadTabViews filtered
        // out counts as absent.
        for (int i = mTabList.size() - 1; i >= 0; i--) {
            tab = mTabList.get(i);
            if (tab.getType() != null && tab.getType() == tabType) {
                return true;
            }
        }

        return false;
    }

    private void refreshSpecialTabs() {
        if (!mGroup.isAttachedInDAO()) {
            return;
        }

        // Groups that already have a special tab get its flag switched on and saved. Then every
        // enabled type that has no tab yet gets one, except standards for starter users, which
        // matches the filter in reloadTabViews.
        if (loginManager.userIsLogged() && (loginManager.hasPlusAccess() || loginManager.userHasCollaborateLicense() || loginManager.userIsStarter())) {
            if (mGroup.getStandardTab() != null && !mGroup.getStandardsEnabled()) {
                mGroup.setStandardsEnabled(true);
                // Each flag change is saved on its own, so up to three updates may run in one
                // refresh.
                mGroup.update();
            }

            if (mGroup.getSkillTab() != null && !mGroup.getSkillsEnabled()) {
                mGroup.setSkillsEnabled(true);
                mGroup.update();
            }

            if (mGroup.getSpecificSkillTab() != null && !mGroup.getSpecificSkillsEnabled()) {
                mGroup.setSpecificSkillsEnabled(true);
                mGroup.update();
            }

            // Tab types: 2 skills, 4 specific skills, 3 standards
            if (mGroup.getSkillsEnabled() != null && mGroup.getSkillsEnabled()) {
                addSpecialTab(2);
            }

            if (mGroup.getSpecificSkillsEnabled() != null && mGroup.getSpecificSkillsEnabled()) {
                addSpecialTab(4);
            }

            if (mGroup.getStandardsEnabled() != null && mGroup.getStandardsEnabled() && !loginManager.userIsStarter()) {
                addSpecialTab(3);
            }

        }
    }

    private void addSpecialTab(int pTabType) {
        if (!getExistsSpecialTab(pTabType)) {
            Tab tab = new Tab();
            // Stays empty if pTabType is not 2, 3 or 4.
            String title = "";
            if (pTabType == 3) {
                title = getString(R.string.standards_title);
            } else if (pTabType == 2) {
                title = getString(R.string.key_skills_title);
            } else if (pTabType == 4) {
                title = getString(R.string.specific_skills_title);
            }
            tab.setTitle(title);
            tab.setType(pTabType);
            tab.setHeaderHeight(Tab.HEADER_HEIGHT_MIN);
            tab.setVerticalColumnTitles(false);
            tab.setHidden(false);
            tab.setIsQuick(false);

            tab.setGroup(mGroup);
            tab.getGroup().resetTabList();
            // Resetting the group's tab list first makes the max position include tabs not yet
            // saved, so the new tab always goes after every existing tab.
            tab.setPosition(Tab.getMaxPosition(tab.getGroup().getTabList()) + 1);
            mDaoSession.getTabDao().insert(tab);

            // The new tab only appears in mTabList after this reload.
            reloadTabViews();
        }
    }

    private void deleteSpecialTab(int tabType) {
        Tab tab;
        for (int i = mTabList.size() - 1; i >= 0; i--) {
            // Removes the tab from the group's cached list and from the database. Every match is
            // deleted, not just the first.
            tab = mTabList.get(i);
            if (tab.getType() != null && tab.getType() == tabType) {
                mGroup.getTabList().remove(tab);
                mDaoSession.getTabDao().delete(tab);
            }
        }

        reloadTabViews();
    }

    private void setSpecialTabSelected(int pTabType) {
        Tab tab;
        // The loop runs backwards and selectTabView keeps only one tab selected, so when several
        // tabs share the type, the one with the lowest index ends up selected.
        for (int i = mTabList.size() - 1; i >= 0; i--) {
            tab = mTabList.get(i);
            if (tab.getType() != null && tab.getType() == pTabType) {
                selectSpecialTab(tab);
            }
        }
    }

    private void selectSpecialTab(Tab pTab) {
        // A tab that has not been saved yet is ignored.
        if (pTab.getId() == null) {
            return;
        }

        if (vGridCtrl != null) {
            vGridCtrl.setTab(pTab);
            vGridCtrl.refresh(true);
        }

        selectTabView(pTab.getIndex());
    }

    private void updateActionBarView() {
        final ActionBar actionBar = getActivity().getActionBar();

        // Tablets, and phones in landscape, use the white logo; only phones in portrait use the
        // square one.
        if (((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
            actionBar.setIcon(mContext.getResources().getDrawable(R.drawable.menu_logo_white));
        } else {
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                actionBar.setIcon(mContext.getResources().getDrawable(R.drawable.menu_logo_white));
            } else {
                actionBar.setIcon(mContext.getResources().getDrawable(R.drawable.menu_logo_square));
            }
        }

        // A new custom view is built on every call and replaces the previous one, so listeners set
        // on the old view stop applying.
        actionBarView = new ActionBarView(mContext, null);
        updateActionBarActions(actionBarView);
        actionBar.setBackgroundDrawable(new ColorDrawable(mGroup.getRGBColor()));

        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarView);

        Helper.changeOverflowButtonColor(getActivity(), getResources().getColor(R.color.background_white));
    }

    /**
     * Update actions on group detail fragment
     */
    private void updateActionBarActions(final ActionBarView pActionBarView) {
        if (mResources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE &&
                !((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
            // On Phone on Portrait mode we have to put the evaluate and planner options into the others menu until we are sure that we have enough space on the menu
            pActionBarView.post(new Runnable() {
                @Override
                public void run() {
                    Rect evaluationButtonPosition = new Rect();
                    pActionBarView.findViewById(R.id.rl_actions_evaluation).getGlobalVisibleRect(evaluationButtonPosition);
                    if (evaluationButtonPosition.left < 0) {
                        pActionBarView.setEvaluationVisibility(View.GONE);
                    } else {
                        pActionBarView.setEvaluationVisibility(View.VISIBLE);
                        pActionBarView.setEvaluationClickListener(getEvaluationActions(pActionBarView));
                    }
                }
            });
            pActionBarView.setChatVisibility(View.GONE);
            pActionBarView.setLearningAnalyticsVisibility(View.GONE);
            pActionBarView.setPlannerVisibility(View.GONE);
        } else {
            pActionBarView.setEvaluationClickListener(getEvaluationActions(pActionBarView));
            pActionBarView.setPlannerVisibility(View.VISIBLE);

            Tab tab = new Tab();
            tab.setGroup(mGroup);
            // Each time this branch runs, another default tab is added to mDefaultTabList.
            tab.addDefaultTab(1002, pActionBarView);
            mDefaultTabList.add(tab);

            pActionBarView.setPlannerClickListener(getPlannerActions(pActionBarView));
        }
        pActionBarView.setOthersClickListener(getOthersActions(pActionBarView));
    }

    /**
     * Get actions for evaluation options on action bar
     *
     * @return Option actions
     */
    public Runnable getEvaluationActions(final ActionBarView pActionBarView) {
        return new Runnable() {
            @Override
            public void run() {
                ArrayList<Pair<String, Runnable>> optionsList = new ArrayList<>();

                // Reloaded first so the menu shows the current tab filter.
                reloadTabViews();

                final ActionBarDropDownDlgFragment actionBarDropDownDlgFragment = new ActionBarDropDownDlgFragment();
                actionBarDropDownDlgFragment.setParentView(pActionBarView.findViewById(R.id.rl_actions_evaluation));
                for (final Tab tabIteration : mTabList) {
                    Runnable selectTab = new Runnable() {
                        @Override
                        public void run() {
                            // The second argument is true unless the current view is 0.
                            selectTab(tabIteration.getIndex(), currentView != 0);
                        }
                    };

                    // Special tabs are listed under their localized titles rather than their
                    // stored title.
                    if (tabIteration.isSkillsTab()) {
                        optionsList.add(new Pair(mContext.getResources().getString(R.string.key_skills_title), selectTab));
                    } else if (tabIteration.isSpecificSkillsTab()) {
                        optionsList.add(new Pair(mContext.getResources().getString(R.string.specific_skills_title), selectTab));
                    } else if (tabIteration.isStandardsTab()) {
                        optionsList.add(new Pair(mContext.getResources().getString(R.string.standards_title), selectTab));
                    } else {
                        optionsList.add(new Pair(tabIteration.getTitle(), selectTab));
                    }
                }
                actionBarDropDownDlgFragment.setMaxOptions(10);
                actionBarDropDownDlgFragment.addOptions(optionsList);
                actionBarDropDownDlgFragment.addTabs(mTabList);
                actionBarDropDownDlgFragment.setIsOthersMenu(false);
                if (getCurrentTab() != null) {
                    actionBarDropDownDlgFragment.setSelectedItem(getCurrentTab().getIndex());
                }
                actionBarDropDownDlgFragment.setShowAddButton(true);
                actionBarDropDownDlgFragment.setAddButtonAction(new Runnable() {
                    @Override
                    public void run() {
                        DialogFragment newFragmentGroup = TabDlgFragment.newInstance(mGroup);
                        newFragmentGroup.setShowsDialog(true);
                        // Results from the dialog come back to this fragment with request code 5.
                        newFragmentGroup.setTargetFragment(GroupDetailsFragment.this, 5);
                        newFragmentGroup.show(getFragmentManager(), "addTabDlgFragment");
                    }
                });
                actionBarDropDownDlgFragment.setShowsDialog(true);
                actionBarDropDownDlgFragment.show(getActivity().getSupportFragmentManager(), "ActionBarDropDownDlgFragment");
            }
        };
    }

    /**
     * Get actions for planner options on action bar
     *
     * @return Option actions
     */
    public Runnable getPlannerActions(final ActionBarView pActionBarView) {
        return new Runnable() {
            @Override
            public void run() {
                if (vGridCtrl != null) {
                    vGridCtrl.deselectAllStudentGroupRow();
                }
                reloadTabViews();

                // The view's tag must hold an Integer; any other type throws ClassCastException.
                selectTab((Integer) pActionBarView.getTag());
                fabController.setFolded(true);
            }
        };
    }

    /**
     * Get actions for others options on action bar
     *
     * @return Option actions
     */
    public Runnable getOthersActions(final ActionBarView pActionBarView) {
        return new Runnable() {
            @Override
            public void run() {
                // Posted so that button positions are measured after layout when the menu is
                // built.
                pActionBarView.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Pair<String, Runnable>> optionsList = new ArrayList<>();

                        // On a phone in portrait, these entries replace the hidden action bar
                        // buttons. The evaluation entry is added only if its button is off screen,
                        // and the planner entry is always added.
                        if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                                !((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
                            Rect evaluationButtonPosition = new Rect();
                            pActionBarView.findViewById(R.id.rl_actions_evaluation).getGlobalVisibleRect(evaluationButtonPosition);
                            if (evaluationButtonPosition.left < 0) {
                                optionsList.add(new Pair<>(getString(R.string.sort_tabs), getEvaluationActions(pActionBarView)));
                            }

                            Tab tab = new Tab();
                            tab.setGroup(mGroup);
                            tab.addDefaultTab(1002, pActionBarView);
                            mDefaultTabList.add(tab);

                            reloadTabViews();

                            optionsList.add(new Pair<>(getString(R.string.menu_actions_planner), getPlannerActions(pActionBarView)));
                        }

                        if (menuOptionMagicBoxVisible) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    // && binds before ||, so starter users get the magic box even
                                    // when not logged in.
                                    if (loginManager.userIsLogged() && loginManager.hasPlusAccess() || loginManager.userIsStarter()) {
                                        MagicBoxService.toggle(self, mGroup, MagicBoxType.GRID);
                                    } else {
                                        CustomAlertDialog dialog = new CustomAlertDialog(GroupDetailsFragment.this, null);
                                        dialog.showMessageDialog(getString(R.string.onlyAvailableWithForTeachersOrSchools));
                                    }
                                }
                            };

                            optionsList.add(new Pair<>(getString(R.string.magicBox_title), action));
                        }

                        Runnable actionRandom = new Runnable() {
                            @Override
                            public void run() {
                                DialogFragment newFragment = StudentRandomDlgFragment.newInstance(mGroup);
                                newFragment.setShowsDialog(true);
                                // Results come back to this fragment with request code 57.
                                newFragment.setTargetFragment(GroupDetailsFragment.this, 57);
                                newFragment.show(getFragmentManager(), "StudentRandomDlgFragment");
                            }
                        };
                        optionsList.add(new Pair<>(getString(R.string.evaluate_coevaluate_randomStudent), actionRandom));

                        Runnable seatingPlanRun = new Runnable() {
                            @Override
                            public void run() {
                                DialogFragment newFragment = SeatingPlanDlgFragment.newInstance(mGroup);
                                newFragment.setShowsDialog(true);
                                // Results come back to this fragment with request code 96.
                                newFragment.setTargetFragment(GroupDetailsFragment.this, 96);
                                newFragment.show(getFragmentManager(), "SeatingPlanDlgFragment");
                            }
                        };
                        optionsList.add(new Pair<>(getString(R.string.seatingPlan_title), seatingPlanRun));

                        ActionBarDropDownDlgFragment actionBarDropDownDlgFragment = new ActionBarDropDownDlgFragment();
                        actionBarDropDownDlgFragment.setParentView(pActionBarView.findViewById(R.id.rl_actions_others));

                        if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
                            // Index 0 is the planner entry only when the evaluation entry above
                            // was not added.
                            if (getCurrentTab() != null && getCurrentTab().getPosition() == 1002) {
                                actionBarDropDownDlgFragment.setSelectedItem(0);
                            }
                        }
                        actionBarDropDownDlgFragment.addOptions(optionsList);

                        actionBarDropDownDlgFragment.setShowsDialog(true);
                        actionBarDropDownDlgFragment.show(getActivity().getSupportFragmentManager(), "ActionBarDropDownDlgFragment");
                    }
                });
            }
        };
    }

    /**
     * Show information of the group
     */
    private void showSchoolInfoModal() {
        DialogFragment newFragment = SchoolInfoDlgFragment.newInstance(mGroup);
        newFragment.setShowsDialog(true);
        // Results come back to this fragment with request code 131.
        newFragment.setTargetFragment(self, 131);
        newFragment.show(getFragmentManager(), "SchoolInfoDlgFragment");
    }

    /**
     * Share the structure of the group
     */
    private void showShareStructureModal() {
        DialogFragment newFragment = ShareStructureGroupDlgFragment.newInstance(mGroup);
        newFragment.setShowsDialog(true);
        // Results come back to this fragment with request code 115.
        newFragment.setTargetFragment(self, 115);
        newFragment.show(getFragmentManager(), "ShareStructureGroupDlgFragment");
    }

    /**
     * Import an structure to group
     */
    private void showImportInfoModal() {
        DialogFragment newFragment = ImportInfoDlgFragment.newInstance(mGroup);
        newFragment.setShowsDialog(true);
        // Results come back to this fragment with request code 141.
        newFragment.setTargetFragment(self, 141);
        newFragment.show(getFragmentManager(), "ImportInfoDlgFragment");
    }
}
