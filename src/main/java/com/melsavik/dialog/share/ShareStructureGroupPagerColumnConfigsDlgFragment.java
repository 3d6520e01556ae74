/*
 * Shows the column configurations of one tab as a checklist with a select-all box, tinted with the
 * group's colour. The host calls update with a TabListItem. That call refills the list behind the
 * adapter, sets the select-all box with its listener detached, and then runs loadColumnConfigList
 * to show or hide the empty message. Checkbox changes are not applied to the items here but handed
 * to collectionInterface, and the fragment only refreshes the adapter afterwards. update relies on
 * the adapter and views built in onCreateView, so it must not run before the view exists.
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

import com.melsavik.adapter.ColumnConfigListAdapter;
import com.melsavik.adapter.ColumnConfigListItem;
import com.melsavik.adapter.TabListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;

import java.util.ArrayList;

public class ShareStructureGroupPagerColumnConfigsDlgFragment extends AdditioFragment {

    // VIEWS
    @BindView(R.id.lv_tabs)
    ListView mColumnConfigListView;
    @BindView(R.id.cb_select_all)
    CheckBox mCbSelectAll;
    /**
     * Shown only when the selected tab has no column configurations; loadColumnConfigList switches
     * it.
     */
    @BindView(R.id.txt_no_tabs)
    TypefaceTextView mTxtNoColumnConfigs;
    @BindView(R.id.txt_select_all)
    TypefaceTextView mTxtSelectAll;

    /**
     * Receives every selection change from both checkbox listeners, which call it without a null
     * check.
     */
    private ShareStructureGroupDlgFragment.ShareGroupColumnsInterface collectionInterface;


    // OTHERS
    private Group mGroup;
    private Context mContext;
    private View mRootView;
    private ColumnConfigListAdapter mColumnConfigListAdapter;
    /**
     * The same list object is given to the adapter in initializeViews, and update clears and
     * refills it in place, so it must not be reassigned.
     */
    private ArrayList<ColumnConfigListItem> items = new ArrayList<>();
    /**
     * Null until update is called with a tab; the listeners read this tab's own list, not items.
     */
    private TabListItem selectedTabListItem;

    private ShareStructureGroupPagerColumnConfigsDlgFragment self = this;

    public ShareStructureGroupPagerColumnConfigsDlgFragment() {
    }

    /**
     * The group goes into the arguments under "Group" so onCreate can read it back, also after the
     * fragment is re-created; Group must therefore be Serializable.
     */
    public static ShareStructureGroupPagerColumnConfigsDlgFragment newInstance(Group group) {
        ShareStructureGroupPagerColumnConfigsDlgFragment fragment = new ShareStructureGroupPagerColumnConfigsDlgFragment();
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
        // Without the argument mGroup stays null, and setColorToViews then keeps the default red.
        if (getArguments() != null && getArguments().containsKey("Group"))
            mGroup = (Group) getArguments().getSerializable("Group");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get application context
        mContext = getActivity().getApplicationContext();

        // Create the root view
        mRootView = inflater.inflate(R.layout.pager_group_copy_structure_columns, container, false);

        // Binding must come before initializeViews and setColorToViews, which both use the bound
        // views.
        ButterKnife.bind(self, mRootView);

        // The adapter is created here, so mColumnConfigListAdapter is null until the view exists.
        initializeViews();
        setColorToViews();

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * ###########
     * UI TOOLS
     * ###########
     */

    public void update(TabListItem tabListItem) {
        // Worked case: a tab with 3 column configs, all selected, fills items with 3 entries and
        // checks the select-all box; with 2 of 3 selected the box is left unchecked.
        selectedTabListItem = tabListItem;

        // Clearing and notifying first means a null argument leaves an empty list on screen.
        items.clear();
        mColumnConfigListAdapter.notifyDataSetChanged();

        if (selectedTabListItem != null) {
            items.addAll(selectedTabListItem.getColumnConfigListItemList());
            mColumnConfigListAdapter.notifyDataSetChanged();

            // Detached so that setChecked below does not run cbSelectAllListener, which would send
            // toggles for every item through the interface.
            mCbSelectAll.setOnCheckedChangeListener(null);

            int selected = ColumnConfigListItem.getSelectedCount(items);

            // Checked only when the count from getSelectedCount equals the tab's list size; an
            // empty tab is checked whenever that count is 0.
            mCbSelectAll.setChecked(selected == selectedTabListItem.getColumnConfigListItemList().size() ? true : false);
            mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);

            // Runs only for a non-null tab, which loadColumnConfigList depends on when it reads
            // selectedTabListItem.
            loadColumnConfigList();
        }
    }


    /**
     * The select-all listener is attached before the adapter exists, so the reset below detaches
     * it; otherwise a state change would run the listener and refresh the adapter.
     */
    private void initializeViews() {
        mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);


        mColumnConfigListAdapter = new ColumnConfigListAdapter(mContext, items, R.layout.list_item_column_config, true);
        mColumnConfigListAdapter.setCheckBoxOnCheckedChangeListener(listCheckBoxesOnCheckedChangeListener);
        mColumnConfigListView.setAdapter(mColumnConfigListAdapter);
        mColumnConfigListView.setOnItemClickListener(lvColumnConfigsOnItemClickListener);

        mCbSelectAll.setOnCheckedChangeListener(null);
        mCbSelectAll.setChecked(false);
        mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
    }


    /**
     * #############
     * FORMAT STYLE
     * #############
     */

    private void setColorToViews() {
        // Color.parseColor throws IllegalArgumentException if the group's hex string cannot be
        // parsed.
        int mColor = ContextCompat.getColor(mContext, R.color.additio_red);
        if (mGroup != null) {
            mColor = Color.parseColor(mGroup.getColorHEX());
        }
        mTxtSelectAll.setTextColor(mColor);
        Drawable background = mCbSelectAll.getBackground();
        if (background != null) {
            // mutate gives this view its own drawable state, so the multiply filter does not tint
            // other views that share the same background.
            background.mutate().setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * ##################
     * CHECKED LISTENERES
     * ##################
     */

    private CompoundButton.OnCheckedChangeListener cbSelectAllListener = new CompoundButton.OnCheckedChangeListener() {
        // Sends a toggle only for items whose state differs. Example: checking the box when the
        // items are selected, unselected, unselected sends two toggles. The adapter is refreshed
        // even when no tab is set.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (selectedTabListItem != null) {
                for (ColumnConfigListItem columnConfigListItem : selectedTabListItem.getColumnConfigListItemList()) {
                    if (columnConfigListItem.getSelected() != isChecked) {
                        collectionInterface.onColumnConfigItemToggle(columnConfigListItem, isChecked);
                    }
                }
            }

            mColumnConfigListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * ################
     * LIST LISTENERES
     * ################
     */

    private AdapterView.OnItemClickListener lvColumnConfigsOnItemClickListener = new AdapterView.OnItemClickListener() {
        // Does nothing, so selection changes only through the checkboxes.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    /**
     * The checkbox tag holds the column configuration id as a Long, looked up in the selected
     * tab's list.
     */
    private CompoundButton.OnCheckedChangeListener listCheckBoxesOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            Long idColumnConfig = (Long) compoundButton.getTag();
            ColumnConfigListItem columnConfigListItem = ColumnConfigListItem.getColumnConfigListItemByIdFromIterable(selectedTabListItem.getColumnConfigListItemList(), idColumnConfig);
            if (columnConfigListItem != null) {
                if (columnConfigListItem.getSelected() != b) {
                    collectionInterface.onColumnConfigItemToggle(columnConfigListItem, b);
                }

                mColumnConfigListAdapter.notifyDataSetChanged();
            }

            mCbSelectAll.setOnCheckedChangeListener(null);

            // The item's state is read after the interface call. If it is now selected, the box is
            // checked only when every item in the tab is selected; if it is unselected, the box is
            // cleared. Example: ticking the last of 3 unticked items checks the box.
            if (columnConfigListItem.getSelected()) {
                Boolean allSelected = true;
                for (ColumnConfigListItem item : selectedTabListItem.getColumnConfigListItemList()) {
                    if (!item.getSelected()) {
                        allSelected = false;
                        break;
                    }
                }
                // If any item is still unselected, the box is left as it was.
                if (allSelected) {
                    mCbSelectAll.setChecked(true);
                }
            } else {
                mCbSelectAll.setChecked(false);
            }
            mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);


        }
    };

    /**
     * ##########
     * AUXILIARY
     * ##########
     */

    private void loadColumnConfigList() {

        // There is no background work. The task only decides, after execution, whether the list or
        // the empty message is shown.
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
            }

            @Override
            public void doInBackground() {
                // 10 equals Thread.MAX_PRIORITY.
                Thread.currentThread().setPriority(10);
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    // A tab with zero column configurations shows the empty message; otherwise the
                    // adapter is refreshed and the click listener attached again.
                    if (selectedTabListItem.getColumnConfigListItemList().size() > 0) {
                        mTxtNoColumnConfigs.setVisibility(View.GONE);
                        mColumnConfigListAdapter.notifyDataSetChanged();
                        mColumnConfigListView.setOnItemClickListener(lvColumnConfigsOnItemClickListener);
                    } else {
                        mTxtNoColumnConfigs.setVisibility(View.VISIBLE);
                    }
                }
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        };
        task.execute();
        if (!task.isShutdown())
            task.shutdown();

    }

    public ShareStructureGroupDlgFragment.ShareGroupColumnsInterface getCollectionInterface() {
        return collectionInterface;
    }

    /**
     * The host must set this before the user can touch a checkbox, since both listeners call it
     * directly.
     */
    public void setCollectionInterface(ShareStructureGroupDlgFragment.ShareGroupColumnsInterface collectionInterface) {
        this.collectionInterface = collectionInterface;
    }
}
