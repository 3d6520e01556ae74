/*
 * Shows one page of checkable items taken from a selected group, with a select-all row, and
 * reports the whole selection to a callback after each user change. onCreate reads the type and
 * Group from the arguments. onCreateView binds the views, gets the DAOs and builds the adapter
 * over the shared items list. update can only be called after that, because each load ends by
 * notifying that adapter. The type chooses the label texts and which loader runs, and every loader
 * reads the group's getStandardSkillItemList.
 */
package com.melsavik.dialog.standardskill;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.StandardSkillGroupItem;
import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.adapter.StandardSkillListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkillDao;
import com.melsavik.model.GroupStandardDao;
import com.melsavik.model.SkillDao;
import com.melsavik.model.StandardDao;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class StandardSkillGroupPagerStandardSkillsDlgFragment extends AdditioFragment {

    /**
     * Bundle key for the page type; newInstance writes it and onCreate reads it back.
     */
    static final String TAG_TYPE = "type";

    /**
     * Alias for this, used inside the anonymous listeners and tasks, where this would name the
     * inner object instead.
     */
    private StandardSkillGroupPagerStandardSkillsDlgFragment self = this;

    @BindView(R.id.ll_select_all)
    ViewGroup llSelectAll;

    @BindView(R.id.tv_standard_skill_selector_label)
    TypefaceTextView txtInfoLabel;

    @BindView(R.id.txt_no_standard_skill_items)
    TypefaceTextView txtNoItems;

    @BindView(R.id.lv_standard_skill)
    ListView lvStandardSkill;

    @BindView(R.id.cb_select_all)
    CheckBox mCbSelectAll;

    @BindView(R.id.txt_select_all)
    TypefaceTextView mTxtSelectAll;

    /**
     * Items currently shown, and the list handed to the adapter in initializeViews; each change to
     * it is followed by notifyDataSetChanged. Selection state lives on the items themselves.
     */
    private ArrayList<StandardSkillItem> items = new ArrayList<>();
    /**
     * Refilled at each load with StandardSkillItem.duplicate of every loaded item, each carrying
     * the loaded item's id.
     */
    private ArrayList<StandardSkillItem> itemsBefore = new ArrayList<>();

    /**
     * Receives the group and the full list of selected items after each user toggle; it must be
     * set before any toggle, as the listeners call it directly.
     */
    private StandardSkillGroupDlgFragment.StandardSkillItemInterface collectionInterface;
    /**
     * Group whose items are listed; set by update and read by the loaders on the background
     * thread.
     */
    private StandardSkillGroupItem selectedStandardSkillGroup;

    private StandardSkillListAdapter standardSkillListAdapter;

    private Group mGroup;
    private View mRootView;
    private Context mContext;
    protected StandardDao mStandardDao;
    protected SkillDao mSkillDao;
    protected GroupStandardDao mGroupStandardDao;
    protected GroupSkillDao mGroupSkillDao;

    /**
     * 0 -> skills, 1 -> standards, 2 -> specific skills
     */
    private int type;

    /**
     * Empty constructor so the framework can recreate the fragment; type and group come back
     * through the arguments bundle.
     */
    public StandardSkillGroupPagerStandardSkillsDlgFragment() {
    }

    /**
     * Type and group go into the arguments rather than fields, so they are restored with the
     * fragment; Group must be Serializable for putSerializable. Example: newInstance(1, group)
     * gives a standards page tinted with that group's color.
     */
    public static StandardSkillGroupPagerStandardSkillsDlgFragment newInstance(int type, Group parent) {
        StandardSkillGroupPagerStandardSkillsDlgFragment dialog = new StandardSkillGroupPagerStandardSkillsDlgFragment();
        Bundle args = new Bundle();
        args.putInt(TAG_TYPE, type);
        args.putSerializable("Group", parent);
        dialog.setArguments(args);
        return dialog;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public StandardSkillGroupDlgFragment.StandardSkillItemInterface getCollectionInterface() {
        return collectionInterface;
    }

    public void setCollectionInterface(StandardSkillGroupDlgFragment.StandardSkillItemInterface collectionInterface) {
        this.collectionInterface = collectionInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, type stays 0 (skills) and mGroup stays null, which later leaves the
        // default red tint.
        if (getArguments() != null && getArguments().containsKey(TAG_TYPE)) {
            setType(getArguments().getInt(TAG_TYPE));
        }

        if (getArguments() != null && getArguments().containsKey("Group")) {
            mGroup = (Group) getArguments().getSerializable("Group");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context serves for strings and for reaching AppCommons, the application
        // object holding the DAO session.
        mContext = getActivity().getApplicationContext();

        mRootView = inflater.inflate(R.layout.pager_standardskill_standardskill_items, container, false);
        // Binding must come before initializeViews and setColorToViews, which both use the bound
        // fields.
        ButterKnife.bind(self, mRootView);

        final AppCommons appCommons = (AppCommons) mContext.getApplicationContext();
        DaoSession daoSession = appCommons.getDaoSession();
        mStandardDao = daoSession.getStandardDao();
        mSkillDao = daoSession.getSkillDao();
        mGroupStandardDao = daoSession.getGroupStandardDao();
        mGroupSkillDao = daoSession.getGroupSkillDao();

        // initializeViews creates the adapter, so it has to run before setColorToViews, which
        // colors it.
        initializeViews(savedInstanceState);
        setColorToViews();
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Stores the group, then reloads. Needs onCreateView to have run, because the load's
     * completion notifies the adapter and changes bound views.
     */
    public void update(StandardSkillGroupItem selectedStandardSkillGroup) {
        self.selectedStandardSkillGroup = selectedStandardSkillGroup;
        reload();
    }

    /**
     * Returns a new list on each call, holding the items whose selection is true.
     */
    public List<StandardSkillItem> getStandardSkillItemSelected() {
        return getSelectedItems(items);
    }

    private void reload() {
        // Type 0 loads skills, 1 standards, 2 specific skills; any other value runs no load and
        // leaves the list as it is.
        switch (self.getType()) {
            case 0:
                loadSkillList();
                break;
            case 2:
                loadSpecificSkillList();
                break;
            case 1:
                loadStandardList();
                break;
            default:
                break;
        }
    }

    private void initializeViews(Bundle savedInstanceState) {
        standardSkillListAdapter = new StandardSkillListAdapter(mContext, items, false);
        standardSkillListAdapter.setCheckBoxOnCheckedChangeListener(listCheckBoxesOnCheckedChangeListener);
        standardSkillListAdapter.setViewOnClickListener(lvStandardSkillOnItemClickListener);
        lvStandardSkill.setAdapter(standardSkillListAdapter);
        // Row clicks are handled by the listener given to the adapter for each row view, so the
        // ListView's own item click is cleared.
        lvStandardSkill.setOnItemClickListener(null);
        llSelectAll.setOnClickListener(txtSelectAllListener);

        // The select-all box only displays state; taps reach the llSelectAll row, whose listener
        // flips it.
        mCbSelectAll.setClickable(false);
        mCbSelectAll.setChecked(false);

        // The type only sets texts here; any other value keeps the layout's own texts.
        switch (self.getType()) {
            case 0:
                txtInfoLabel.setText(mContext.getString(R.string.selectModal_selectSkills));
                txtNoItems.setText(getString(R.string.selectModal_selectSkills_emptyMessage_apps));
                break;
            case 2:
                txtInfoLabel.setText(mContext.getString(R.string.selectModal_selectSpecificSkills));
                txtNoItems.setText(getString(R.string.selectModal_selectSpecificSkills_emptyMessage_apps));
                break;
            case 1:
                txtInfoLabel.setText(mContext.getString(R.string.selectModal_selectStandards));
                txtNoItems.setText(getString(R.string.selectModal_selectStandards_emptyMessage_apps));
                break;
            default:
                break;
        }
    }

    private void setColorToViews() {
        // Default tint, used when no Group was passed.
        int color = ContextCompat.getColor(mContext, R.color.additio_red);

        if (mGroup != null) {
            // Color.parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException
            // on a value it cannot parse, which aborts view creation.
            color = Color.parseColor(mGroup.getColorHEX());
        }

        standardSkillListAdapter.setColor(color);
        lvStandardSkill.setDivider(new ColorDrawable(color));
        // Divider height is in pixels, so it stays one pixel at every screen density.
        lvStandardSkill.setDividerHeight(1);

        mTxtSelectAll.setTextColor(color);

        Drawable mTxtSelectAllDrawable = mCbSelectAll.getBackground();
        if (mTxtSelectAllDrawable != null) {
            // mutate gives this background its own state, so the multiply filter does not tint
            // other views sharing the same drawable resource.
            mTxtSelectAllDrawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    private View.OnClickListener txtSelectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new state is the opposite of the box: if it was checked, every item is cleared,
            // otherwise every item is selected.
            final boolean selectAll = !mCbSelectAll.isChecked();
            mCbSelectAll.setChecked(selectAll);

            for (StandardSkillItem item : items) {
                // Only items whose state differs are written.
                if (item.getSelected() != selectAll) {
                    item.setSelected(selectAll);
                }
            }

            final List<StandardSkillItem> itemsSelected = getStandardSkillItemSelected();
            // collectionInterface must be set before any user input reaches these listeners,
            // otherwise this call throws. A page rebuilt before any group was passed to update
            // has no group to report on.
            if (selectedStandardSkillGroup != null) {
                collectionInterface.onStandardSkillItemClickToggle(selectedStandardSkillGroup, itemsSelected);
            }

            // Rows are redrawn after the callback so the shown checkboxes match the items.
            standardSkillListAdapter.notifyDataSetChanged();
        }
    };

    private CompoundButton.OnCheckedChangeListener listCheckBoxesOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // Each row checkbox carries its item id as a Long tag; the item is found by id, not by
            // row position.
            final long itemId = (Long) buttonView.getTag();
            Optional<StandardSkillItem> standardSkillItem = Iterables.tryFind(items, new Predicate<StandardSkillItem>() {
                @Override
                public boolean apply(StandardSkillItem input) {
                    return input.getId() == itemId;
                }
            });

            // An id not present in items is ignored.
            if (standardSkillItem.isPresent()) {
                StandardSkillItem item = standardSkillItem.get();
                // A change to the state the item already has does nothing, so a checkbox set to
                // its stored value while rows are redrawn neither reports again nor renotifies the
                // adapter.
                if (item.getSelected() != isChecked) {
                    item.setSelected(isChecked);

                    final List<StandardSkillItem> itemsSelected = getStandardSkillItemSelected();
                    collectionInterface.onStandardSkillItemClickToggle(selectedStandardSkillGroup, itemsSelected);

                    // Keeps select-all in step: it becomes checked only when every item is now
                    // selected.
                    updateCheckboxSelectAll();

                    standardSkillListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private View.OnClickListener lvStandardSkillOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row view's tag is the adapter's ViewHolder, whose position indexes items.
            StandardSkillListAdapter.ViewHolder holder = (StandardSkillListAdapter.ViewHolder) v.getTag();
            StandardSkillItem item = items.get(holder.position);
            // Flips the item, then reports, updates select-all and redraws in the same order as
            // the checkbox listener.
            item.setSelected(!item.getSelected());

            final List<StandardSkillItem> itemsSelected = getStandardSkillItemSelected();
            collectionInterface.onStandardSkillItemClickToggle(selectedStandardSkillGroup, itemsSelected);

            updateCheckboxSelectAll();

            standardSkillListAdapter.notifyDataSetChanged();
        }
    };

    private ArrayList<StandardSkillItem> getSelectedItems(ArrayList<StandardSkillItem> itemSource) {
        Collection<StandardSkillItem> itemSelected = Collections2.filter(itemSource, new Predicate<StandardSkillItem>() {
            @Override
            public boolean apply(StandardSkillItem input) {
                // A null selection counts as not selected.
                return input.getSelected() != null ? input.getSelected() : false;
            }
        });

        // Collections2.filter returns a live view, so it is copied into a fresh list that later
        // changes to items do not alter.
        return new ArrayList<>(itemSelected);
    }

    private void updateCheckboxSelectAll() {
        final Collection<StandardSkillItem> itemsSelected = Collections2.filter(items, new Predicate<StandardSkillItem>() {
            @Override
            public boolean apply(StandardSkillItem input) {
                return input.getSelected();
            }
        });

        // Example: 3 items with 3 selected checks the box, 2 of 3 unchecks it; an empty list gives
        // 0 == 0 and checks it.
        final boolean isAllSelected = (itemsSelected.size() == items.size());
        mCbSelectAll.setChecked(isAllSelected);
    }

    private void loadStandardList() {
        // Reads the selected group's items on a background thread and shows them, with a progress
        // dialog open in between.
        AdditioAsyncTask loadAdditioTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            private ArrayList<StandardSkillItem> tempListItems = new ArrayList<>();
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                // Clearing first means a failed load leaves the page empty instead of showing the
                // previous group's items.
                items.clear();
                itemsBefore.clear();
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // Any exception here, including one from a missing selected group, is caught
                    // and only marks the load as failed.
                    tempListItems = selectedStandardSkillGroup.getStandardSkillItemList();
                } catch (Exception e) {
                    e.printStackTrace();
                    this.mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                // The dialog is closed whether the load succeeded or not.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On failure nothing more changes: items stay empty from onPreExecute and the
                // empty message keeps its visibility.
                if (this.mSavedWithoutErrors) {
                    if (tempListItems.size() > 0) {
                        items.addAll(tempListItems);
                        // addAll applies the transform at once, giving itemsBefore one duplicate
                        // per loaded item with the loaded id.
                        itemsBefore.addAll(Collections2.transform(tempListItems, new Function<StandardSkillItem, StandardSkillItem>() {
                            @Nullable
                            @Override
                            public StandardSkillItem apply(StandardSkillItem input) {
                                StandardSkillItem newItem = StandardSkillItem.duplicate(input);
                                newItem.setId(input.getId());

                                return newItem;
                            }
                        }));

                        standardSkillListAdapter.notifyDataSetChanged();
                        // Runs after the list is filled so select-all reflects the loaded
                        // selection; a group whose items are all already selected opens with
                        // select-all checked.
                        updateCheckboxSelectAll();
                    } else if (items.size() > 0) {
                        txtNoItems.setVisibility(View.GONE);
                    } else {
                        // An empty result shows the empty-message text chosen in initializeViews.
                        txtNoItems.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        loadAdditioTask.execute();
        if (!loadAdditioTask.isShutdown()) {
            loadAdditioTask.shutdown();
        }
    }

    private void loadSkillList() {
        // Same steps as loadStandardList: clear, show progress, read the group's item list in the
        // background, then fill items and itemsBefore or show the empty message.
        AdditioAsyncTask loadAdditioTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            private ArrayList<StandardSkillItem> tempListItems = new ArrayList<>();
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                items.clear();
                itemsBefore.clear();
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // Reads the same list as the other loaders; what it holds depends on the
                    // selected group.
                    tempListItems = selectedStandardSkillGroup.getStandardSkillItemList();
                } catch (Exception e) {
                    e.printStackTrace();
                    this.mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (this.mSavedWithoutErrors) {
                    if (tempListItems.size() > 0) {
                        items.addAll(tempListItems);
                        itemsBefore.addAll(Collections2.transform(tempListItems, new Function<StandardSkillItem, StandardSkillItem>() {
                            @Nullable
                            @Override
                            public StandardSkillItem apply(StandardSkillItem input) {
                                StandardSkillItem newItem = StandardSkillItem.duplicate(input);
                                newItem.setId(input.getId());

                                return newItem;
                            }
                        }));

                        standardSkillListAdapter.notifyDataSetChanged();
                        updateCheckboxSelectAll();
                    } else if (items.size() > 0) {
                        txtNoItems.setVisibility(View.GONE);
                    } else {
                        txtNoItems.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        loadAdditioTask.execute();
        if (!loadAdditioTask.isShutdown()) {
            loadAdditioTask.shutdown();
        }
    }

    private void loadSpecificSkillList() {
        // Same steps as the other loaders, run for the specific-skills type.
        AdditioAsyncTask loadAdditioTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            private ArrayList<StandardSkillItem> tempListItems = new ArrayList<>();
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                items.clear();
                itemsBefore.clear();
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    tempListItems = selectedStandardSkillGroup.getStandardSkillItemList();

                } catch (Exception e) {
                    e.printStackTrace();
                    this.mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (this.mSavedWithoutErrors) {
                    if (tempListItems.size() > 0) {
                        items.addAll(tempListItems);
                        itemsBefore.addAll(Collections2.transform(tempListItems, new Function<StandardSkillItem, StandardSkillItem>() {
                            @Nullable
                            @Override
                            public StandardSkillItem apply(StandardSkillItem input) {
                                StandardSkillItem newItem = StandardSkillItem.duplicate(input);
                                newItem.setId(input.getId());

                                return newItem;
                            }
                        }));

                        standardSkillListAdapter.notifyDataSetChanged();
                        updateCheckboxSelectAll();
                    } else if (items.size() > 0) {
                        txtNoItems.setVisibility(View.GONE);
                    } else {
                        txtNoItems.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        loadAdditioTask.execute();
        if (!loadAdditioTask.isShutdown()) {
            loadAdditioTask.shutdown();
        }
    }

}
