package com.melsavik.dialog.standardskill;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.melsavik.adapter.StandardSkillGroupItem;
import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.adapter.StandardSkillListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.helper.SerializableContainer;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Second page of the rubric row selector. It lists the items of the group chosen on the first page
 * and toggles their selection in place, so the first page, which owns the same item objects, reads
 * the final selection. Every toggle is reported to collectionInterface.
 */
public class StandardSkillRubricRowPagerStandardSkillsDlgFragment extends AdditioFragment {

    static final String TAG_TYPE = "tag_type";
    static final String TAG_ITEMS = "tag_items";

    private StandardSkillRubricRowPagerStandardSkillsDlgFragment self = this;

    private ViewGroup llSelectAll;
    private TypefaceTextView txtInfoLabel;
    private TypefaceTextView txtNoItems;
    private ListView lvStandardSkill;
    private CheckBox mCbSelectAll;
    private TypefaceTextView mTxtSelectAll;

    /**
     * Live list shared with the adapter; it is cleared and refilled in place on every update.
     */
    private ArrayList<StandardSkillItem> items = new ArrayList<>();
    /**
     * Items that start selected (for example the standards already linked to the rubric row). An
     * item of a shown group whose selection is still undecided is preselected when its id is here.
     */
    private ArrayList<StandardSkillItem> itemsPreselected = new ArrayList<>();

    private StandardSkillGroupDlgFragment.StandardSkillItemInterface collectionInterface;
    private StandardSkillGroupItem selectedStandardSkillGroup;
    private StandardSkillListAdapter standardSkillListAdapter;
    private Context mContext;

    /**
     * 0 -> key skills, 1 -> standards, 2 -> specific skills
     */
    private int type;

    public StandardSkillRubricRowPagerStandardSkillsDlgFragment() {
    }

    public static StandardSkillRubricRowPagerStandardSkillsDlgFragment newInstance(int type, List<StandardSkillItem> items) {
        StandardSkillRubricRowPagerStandardSkillsDlgFragment fragment = new StandardSkillRubricRowPagerStandardSkillsDlgFragment();
        Bundle args = new Bundle();
        args.putInt(TAG_TYPE, type);
        // Wrapped so the list travels as one Serializable bundle value.
        args.putSerializable(TAG_ITEMS, new SerializableContainer<>(items != null ? items : new ArrayList<StandardSkillItem>()));
        fragment.setArguments(args);
        return fragment;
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

        if (getArguments() != null && getArguments().containsKey(TAG_TYPE)) {
            setType(getArguments().getInt(TAG_TYPE));
        }

        if (getArguments() != null && getArguments().containsKey(TAG_ITEMS)) {
            SerializableContainer<StandardSkillItem> container = (SerializableContainer<StandardSkillItem>) getArguments().getSerializable(TAG_ITEMS);
            if (container != null) {
                itemsPreselected.clear();
                itemsPreselected.addAll(container.getItems());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity().getApplicationContext();

        View rootView = inflater.inflate(R.layout.pager_standardskill_standardskill_items, container, false);
        // Same layout as the group selector page; this class has no generated view binding, so the
        // views are looked up directly.
        llSelectAll = (ViewGroup) rootView.findViewById(R.id.ll_select_all);
        txtInfoLabel = (TypefaceTextView) rootView.findViewById(R.id.tv_standard_skill_selector_label);
        txtNoItems = (TypefaceTextView) rootView.findViewById(R.id.txt_no_standard_skill_items);
        lvStandardSkill = (ListView) rootView.findViewById(R.id.lv_standard_skill);
        mCbSelectAll = (CheckBox) rootView.findViewById(R.id.cb_select_all);
        mTxtSelectAll = (TypefaceTextView) rootView.findViewById(R.id.txt_select_all);

        initializeViews();
        setColorToViews();

        // A group chosen before the view existed is shown now.
        if (selectedStandardSkillGroup != null) {
            reload();
        }

        return rootView;
    }

    /**
     * Shows the items of the given group. Called by the parent before it switches to this page.
     */
    public void update(StandardSkillGroupItem selectedStandardSkillGroup) {
        self.selectedStandardSkillGroup = selectedStandardSkillGroup;
        if (lvStandardSkill != null) {
            reload();
        }
    }

    public List<StandardSkillItem> getStandardSkillItemSelected() {
        return getSelectedItems(items);
    }

    private void reload() {
        items.clear();

        if (selectedStandardSkillGroup != null) {
            for (StandardSkillItem item : selectedStandardSkillGroup.getStandardSkillItemList()) {
                if (item.getSelected() == null) {
                    StandardSkillItem preselected = findPreselected(item.getId());
                    item.setSelected(preselected != null);
                    if (preselected != null && preselected.getWeight() != null) {
                        item.setWeight(preselected.getWeight());
                    }
                }
                items.add(item);
            }
        }

        txtNoItems.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
        standardSkillListAdapter.notifyDataSetChanged();
        updateCheckboxSelectAll();
    }

    private StandardSkillItem findPreselected(final Long id) {
        Optional<StandardSkillItem> optional = Iterables.tryFind(itemsPreselected, new Predicate<StandardSkillItem>() {
            @Override
            public boolean apply(StandardSkillItem input) {
                return id != null && input.getId() != null && input.getId().equals(id);
            }
        });
        return optional.isPresent() ? optional.get() : null;
    }

    private void initializeViews() {
        standardSkillListAdapter = new StandardSkillListAdapter(mContext, items, false);
        standardSkillListAdapter.setCheckBoxOnCheckedChangeListener(listCheckBoxesOnCheckedChangeListener);
        standardSkillListAdapter.setViewOnClickListener(lvStandardSkillOnItemClickListener);
        lvStandardSkill.setAdapter(standardSkillListAdapter);
        lvStandardSkill.setOnItemClickListener(null);
        llSelectAll.setOnClickListener(txtSelectAllListener);

        // The checkbox only shows the state; taps on the whole row toggle it.
        mCbSelectAll.setClickable(false);
        mCbSelectAll.setChecked(false);

        switch (self.getType()) {
            case 0:
                txtInfoLabel.setText(mContext.getString(R.string.selectModal_selectSkills));
                txtNoItems.setText(getString(R.string.selectModal_selectSkills_emptyMessage_apps));
                break;
            case 1:
                txtInfoLabel.setText(mContext.getString(R.string.selectModal_selectStandards));
                txtNoItems.setText(getString(R.string.selectModal_selectStandards_emptyMessage_apps));
                break;
            case 2:
                txtInfoLabel.setText(mContext.getString(R.string.selectModal_selectSpecificSkills));
                txtNoItems.setText(getString(R.string.selectModal_selectSpecificSkills_emptyMessage_apps));
                break;
            default:
                break;
        }
    }

    private void setColorToViews() {
        // Rubrics belong to no group, so the default colour is used, as in the parent dialog.
        int color = ContextCompat.getColor(mContext, R.color.additio_red);

        standardSkillListAdapter.setColor(color);
        lvStandardSkill.setDivider(new ColorDrawable(color));
        lvStandardSkill.setDividerHeight(1);
        mTxtSelectAll.setTextColor(color);

        Drawable selectAllDrawable = mCbSelectAll.getBackground();
        if (selectAllDrawable != null) {
            selectAllDrawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void notifySelectionChanged() {
        // A page rebuilt before any group was passed to update has no group to report on.
        if (collectionInterface != null && selectedStandardSkillGroup != null) {
            collectionInterface.onStandardSkillItemClickToggle(selectedStandardSkillGroup, getStandardSkillItemSelected());
        }
        updateCheckboxSelectAll();
        standardSkillListAdapter.notifyDataSetChanged();
    }

    /**
     * Inverts the select-all state and applies it to every item of the shown group.
     */
    private View.OnClickListener txtSelectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean selectAll = !mCbSelectAll.isChecked();
            for (StandardSkillItem item : items) {
                item.setSelected(selectAll);
            }
            notifySelectionChanged();
        }
    };

    /**
     * The checkbox tag holds the item id as a Long.
     */
    private CompoundButton.OnCheckedChangeListener listCheckBoxesOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            final Long itemId = (Long) buttonView.getTag();
            Optional<StandardSkillItem> standardSkillItem = Iterables.tryFind(items, new Predicate<StandardSkillItem>() {
                @Override
                public boolean apply(StandardSkillItem input) {
                    return input.getId() != null && input.getId().equals(itemId);
                }
            });

            if (standardSkillItem.isPresent()) {
                StandardSkillItem item = standardSkillItem.get();
                boolean selected = item.getSelected() != null && item.getSelected();
                if (selected != isChecked) {
                    item.setSelected(isChecked);
                    notifySelectionChanged();
                }
            }
        }
    };

    private View.OnClickListener lvStandardSkillOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StandardSkillListAdapter.ViewHolder holder = (StandardSkillListAdapter.ViewHolder) v.getTag();
            StandardSkillItem item = items.get(holder.position);
            item.setSelected(!(item.getSelected() != null && item.getSelected()));
            notifySelectionChanged();
        }
    };

    private ArrayList<StandardSkillItem> getSelectedItems(ArrayList<StandardSkillItem> itemSource) {
        Collection<StandardSkillItem> itemSelected = Collections2.filter(itemSource, new Predicate<StandardSkillItem>() {
            @Override
            public boolean apply(StandardSkillItem input) {
                return input.getSelected() != null && input.getSelected();
            }
        });
        return new ArrayList<>(itemSelected);
    }

    /**
     * Checked only when the shown group has items and all of them are selected.
     */
    private void updateCheckboxSelectAll() {
        mCbSelectAll.setChecked(items.size() > 0 && getSelectedItems(items).size() == items.size());
    }
}
