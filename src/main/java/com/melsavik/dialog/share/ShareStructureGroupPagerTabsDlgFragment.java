/*
 * Builds a checklist of a group's tabs, from which the host picks tabs and their column
 * configurations to share. loadTabList filters the group's tabs in the background and fills the
 * list shared with the adapter and with getTabListItem. Ticking a tab selects or clears all of its
 * column configurations, using the DAO session of the application, which must be an AppCommons.
 * Clicking a selected tab that has columns forwards it through collectionInterface.onTabItemClick.
 * The select-all box cascades to every tab and column, and updateAllSelectedView keeps it in step
 * after single changes.
 */
package com.melsavik.dialog.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.ColumnConfigListItem;
import com.melsavik.adapter.TabListAdapter;
import com.melsavik.adapter.TabListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;

import java.util.ArrayList;

public class ShareStructureGroupPagerTabsDlgFragment extends AdditioFragment {

    // VIEWS
    @BindView(R.id.lv_tabs)
    ListView mTabListView;
    @BindView(R.id.cb_select_all)
    CheckBox mCbSelectAll;
    @BindView(R.id.txt_no_tabs)
    TypefaceTextView mTxtNoTabs;
    @BindView(R.id.txt_select_all)
    TypefaceTextView mTxtSelectAll;


    /**
     * Called only from the item click listener, which does not check for null.
     */
    private ShareStructureGroupDlgFragment.ShareGroupTabsInterface collectionInterface;


    // OTHERS
    private Group mGroup;
    private Context mContext;
    private View mRootView;
    private TabListAdapter mTabListAdapter;
    /**
     * Shared by reference with the adapter and returned as is by getTabListItem; loadTabList
     * clears it and refills it in place.
     */
    private ArrayList<TabListItem> tabListItems = new ArrayList<>();

    private ShareStructureGroupPagerTabsDlgFragment self = this;

    public ShareStructureGroupPagerTabsDlgFragment() {
    }

    /**
     * The group is stored under "Group" so onCreate can read it back after re-creation; Group must
     * be Serializable.
     */
    public static ShareStructureGroupPagerTabsDlgFragment newInstance(Group group) {
        ShareStructureGroupPagerTabsDlgFragment fragment = new ShareStructureGroupPagerTabsDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ###################
     * ANDROID LIFE CYCLE
     * ###################
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the argument is missing, mGroup stays null. loadTabList then hits an exception inside
        // its try block, marks the load failed, and shows neither tabs nor the empty message.
        if (getArguments() != null && getArguments().containsKey("Group"))
            mGroup = (Group) getArguments().getSerializable("Group");
    }

    /**
     * The application context is stored because the listeners cast it to AppCommons to get the DAO
     * session.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get application context
        mContext = getActivity().getApplicationContext();

        // Create the root view
        mRootView = inflater.inflate(R.layout.pager_group_copy_structure_tabs, container, false);

        ButterKnife.bind(self, mRootView);

        initializeViews();
        setColorToViews();
        // Loading must follow initializeViews, because onPostExecute uses the adapter and list
        // view.
        loadTabList();

        return mRootView;
    }

    public ShareStructureGroupDlgFragment.ShareGroupTabsInterface getCollectionInterface() {
        return collectionInterface;
    }

    public void setCollectionInterface(ShareStructureGroupDlgFragment.ShareGroupTabsInterface collectionInterface) {
        this.collectionInterface = collectionInterface;
    }

    /**
     * ##################
     * CHECKED LISTENERES
     * ##################
     */

    private CompoundButton.OnCheckedChangeListener cbSelectAllListener = new CompoundButton.OnCheckedChangeListener() {
        // Sets every tab's flag and sends each column configuration whose state differs through
        // setSelected with the DAO session and the full tab list. Example: unchecking with 2 tabs
        // of 3 columns each, all selected, makes 6 setSelected calls.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            for (TabListItem tabListItem : tabListItems) {
                tabListItem.setSelected(isChecked);
                for (ColumnConfigListItem columnConfigListItem : tabListItem.getColumnConfigListItemList()) {
                    if (columnConfigListItem.getSelected() != isChecked) {
                        columnConfigListItem.setSelected(((AppCommons) mContext).getDaoSession(), isChecked, tabListItems);
                    }
                }
            }

            mTabListAdapter.notifyDataSetChanged();

        }
    };

    /**
     * ################
     * LIST LISTENERES
     * ################
     */

    private void updateAllSelectedView(TabListItem tabListItem) {

        // Detached so setChecked does not cascade to every tab. A selected tab checks the box only
        // if every tab is selected; an unselected tab clears it. Example: the last of 4 tabs
        // ticked, with the other 3 selected, checks it.
        mCbSelectAll.setOnCheckedChangeListener(null);

        if (tabListItem.getSelected()) {
            Boolean allSelected = true;
            for (TabListItem item : tabListItems) {
                if (!item.getSelected()) {
                    allSelected = false;
                    break;
                }
            }
            // With any tab still unselected, the box is left unchanged.
            if (allSelected) {
                mCbSelectAll.setChecked(true);
            }
        } else {
            mCbSelectAll.setChecked(false);
        }

        mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
    }

    private AdapterView.OnItemClickListener lvTabsOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row view's tag is the adapter's ViewHolder, whose id is used to find the tab
            // item.
            TabListAdapter.ViewHolder viewHolder = (TabListAdapter.ViewHolder) view.getTag();
            TabListItem tabListItem = TabListItem.getTabListItemByIdFromIterable(tabListItems, viewHolder.getId());

            if (tabListItem != null) {
                if (tabListItem.getSelected()) {
                    // Forwarded only when the tab is selected and has at least one column
                    // configuration.
                    if (tabListItem.getTab() != null && tabListItem.getTab().getColumnConfigList().size() > 0) {
                        collectionInterface.onTabItemClick(tabListItem);
                    }
                }
            }
            tabListItem.getTab().resetColumnConfigList();
        }
    };

    private CompoundButton.OnCheckedChangeListener listCheckBoxesOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // The checkbox tag holds the tab id as a Long.
            Long idTab = (Long) compoundButton.getTag();
            TabListItem tabListItem = TabListItem.getTabListItemByIdFromIterable(tabListItems, idTab);
            if (tabListItem != null) {
                tabListItem.setSelected(b);
                if (b) {
                    // Ticking a tab selects all of its column configurations; unticking clears
                    // them. Both pass the DAO session and the whole tab list.
                    tabListItem.selectAllColumnConfigListItems(((AppCommons) mContext).getDaoSession(), tabListItems);
                } else {
                    tabListItem.deselectAllColumnConfigListItems(((AppCommons) mContext).getDaoSession(), tabListItems);
                }

                mTabListAdapter.notifyDataSetChanged();


                updateAllSelectedView(tabListItem);
            }
        }
    };

    /**
     * ###########
     * UI TOOLS
     * ###########
     */

    public void refresh() {
        // The adapter exists only after onCreateView, so a call before that does nothing.
        if (mTabListAdapter != null)
            mTabListAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the live list, so the host sees the current selection flags.
     */
    public ArrayList<TabListItem> getTabListItem() {
        return tabListItems;
    }

    private void initializeViews() {
        mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);


        mTabListAdapter = new TabListAdapter(mContext, tabListItems, R.layout.list_item_tab, true);
        // The adapter must exist before this line. If the state changes, cbSelectAllListener runs
        // with the list still empty and only refreshes the adapter.
        mCbSelectAll.setChecked(true);
        mTabListAdapter.setCheckBoxOnCheckedChangeListener(listCheckBoxesOnCheckedChangeListener);
        mTabListView.setAdapter(mTabListAdapter);
        mTabListView.setOnItemClickListener(lvTabsOnItemClickListener);
    }

    /**
     * #############
     * FORMAT STYLE
     * #############
     */

    private void setColorToViews() {
        int mColor = ContextCompat.getColor(mContext, R.color.additio_red);
        if (mGroup != null) {
            // Color.parseColor throws IllegalArgumentException on a hex string it cannot parse.
            mColor = Color.parseColor(mGroup.getColorHEX());
        }
        mTxtSelectAll.setTextColor(mColor);
        Drawable background = mCbSelectAll.getBackground();
        if (background != null) {
            // mutate keeps the multiply tint from reaching other views that share this
            // background's state.
            background.mutate().setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * ##########
     * AUXILIARY
     * ##########
     */

    private void loadTabList() {

        AdditioAsyncTask task = new AdditioAsyncTask() {
            // Built from the activity rather than the stored application context, since a dialog
            // window needs an activity.
            private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            private ArrayList<TabListItem> temptabListItems = new ArrayList<>();
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                // Cleared on the UI thread before loading, so a repeated load does not duplicate
                // entries.
                tabListItems.clear();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(10);
                try {

                    // Tabs flagged true by getIsAssistance are skipped, as are Google Classroom,
                    // standards, skills and specific-skills tabs. Example: a group with 5 tabs, 2
                    // of them standards tabs, yields 3 items.
                    for (Tab tab : mGroup.getTabList()) {
                        if (tab.getIsAssistance() == null || !tab.getIsAssistance()) {
                            if (!tab.isGoogleClassroomTab() && !tab.isStandardsTab() && !tab.isSkillsTab() && !tab.isSpecificSkillsTab()) {
                                temptabListItems.add(TabListItem.convertTab(tab));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception marks the load failed, and onPostExecute then leaves both the
                    // list and the empty message untouched.
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    // Items are collected in a separate list during the background step and
                    // appended to the shared list only here, on the UI thread.
                    if (temptabListItems.size() > 0) {
                        mTxtNoTabs.setVisibility(View.GONE);
                        tabListItems.addAll(temptabListItems);
                        mTabListAdapter.notifyDataSetChanged();
                        mTabListView.setOnItemClickListener(lvTabsOnItemClickListener);
                    } else {
                        mTxtNoTabs.setVisibility(View.VISIBLE);
                    }
                }
                // The dialog is dismissed whether or not the load succeeded.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        };
        task.execute();
        if (!task.isShutdown())
            task.shutdown();

    }


}
