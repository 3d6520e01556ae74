/*
 * Lets the user choose which key skills, specific skills or standards of a tab's group take part
 * in the tab's average, and with what percentage weight each. The type passed to newInstance picks
 * the kind: 0 key skills, 1 standards, 2 specific skills. On each start a background task reads
 * the group's items from the database and marks each one selected, with its stored weight, if the
 * tab configuration has an entry for its guid. It also keeps a baseline in itemsBefore. Checkbox,
 * row and select-all handlers change selection and weights in the shared items list, then refresh
 * the list and the running total label. Pressing back compares items with the baseline, writes a
 * new configuration into the tab only if the selection or a weight changed, and asks the parent
 * fragment to show page 0.
 */
package com.melsavik.dialog.tab;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.StandardSkillWeighingAdapter;
import com.melsavik.adapter.StandardSkillWeighingItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupSkillDao;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.GroupStandardDao;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillDao;
import com.melsavik.model.Standard;
import com.melsavik.model.StandardDao;
import com.melsavik.model.Tab;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Must be created through newInstance and added as a child of a fragment that implements
 * TabStandardSkillCallback, because onAttach casts the parent and onCreate reads the tab's group
 * straight away.
 */
public class TabStandardSkillPagerConfigFragment extends AdditioFragment {
    // TAGs
    private static final String TAG_TYPE = "type";

    // Model
    private Tab tab;
    /**
     * Owner of the skill and standard lists that are loaded, and source of the tint applied to the
     * list and the select-all control.
     */
    private Group group;

    // Adapters
    private StandardSkillWeighingAdapter standardSkillWeighingListAdapter;

    // Daos
    protected StandardDao mStandardDao;
    /**
     * Taken from the application's DaoSession in onCreateView; updateModelFromView uses them to
     * resolve item ids to guids.
     */
    protected SkillDao mSkillDao;
    protected GroupStandardDao mGroupStandardDao;
    protected GroupSkillDao mGroupSkillDao;
    /**
     * Pattern "0.##" keeps at most two decimals, so 33.333… prints as "33.33" and 99.9999… prints
     * as "100". The code compares against "100" to decide whether the weights add up, which lets
     * rounding error from thirds still count as a full total.
     */
    DecimalFormat mDecimalFormat;

    // Constants
    private int type;

    /**
     * Parent fragment resolved in onAttach; done() relies on it being non-null.
     */
    private TabStandardSkillCallback callback;

    /**
     * Configuration parsed from the tab when reload runs; the loaders match items against it, and
     * it decides whether select-all is triggered on first load.
     */
    private TabConfiguration initTabConfig;

    // Views
    @BindView(R.id.txt_no_standard_skill_items)
    TypefaceTextView txtNoItems;
    @BindView(R.id.lv_standard_skill)
    ListView lvStandardSkill;
    @BindView(R.id.ll_back)
    ViewGroup llBack;
    @BindView(R.id.tv_standard_skill_selector_label)
    TypefaceTextView txtInfoLabel;
    @BindView(R.id.txt_title)
    TextView txtTitle;
    @BindView(R.id.ll_select_all)
    ViewGroup llSelectAll;
    @BindView(R.id.txt_select_all)
    TypefaceTextView mTxtSelectAll;
    @BindView(R.id.cb_select_all)
    CheckBox mCbSelectAll;
    @BindView(R.id.txt_weighing_total)
    TypefaceTextView lblTotalPercent;

    // Auxiliary
    private TabStandardSkillPagerConfigFragment self = this;
    /**
     * Backing list shared with the adapter, so it is cleared and filled in place and never
     * replaced; the adapter must be notified after each change.
     */
    private ArrayList<StandardSkillWeighingItem> items = new ArrayList<>();
    /**
     * Snapshot taken from each loaded item through StandardSkillWeighingItem.duplicate; hasChanges
     * compares the current selection against it.
     */
    private ArrayList<StandardSkillWeighingItem> itemsBefore = new ArrayList<>();

    // Session
    private Context context;
    private View rootView;

    /**
     * Given to the adapter so that editing a weight in a row refreshes the total label without
     * rebuilding the list.
     */
    private Runnable commonTextWatchCallback = new Runnable() {
        @Override
        public void run() {
            updateTotalPercentView();
        }
    };

    /**
     * Toggles the select-all checkbox and forces every item to the new state. Selecting all gives
     * each item an equal share of 100. Unselecting all sets every weight to 0, so the total
     * becomes 0 %.
     */
    private View.OnClickListener txtSelectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Change checkbox state
            boolean allSelected = !mCbSelectAll.isChecked();
            // The checkbox is not clickable itself, so its state changes only here and in
            // updateCheckboxSelectAll.
            mCbSelectAll.setChecked(allSelected);

            //Update the items selection according to checkbox selection
            for (StandardSkillWeighingItem item : items) {
                if (item.getSelected() != allSelected) {
                    //Change item selection following the checkbox selection
                    item.setSelected(allSelected);
                }
                //If unselect I set the weighing to 0
                if (!allSelected) {
                    item.setWeighing(0.0);
                }
            }
            //When the checkbox is pressed I generate the weights
            if (allSelected) {
                // Runs after every item is marked selected, so the share is divided by the full
                // item count. For example, 4 items get 25 each.
                redistributeWeighings();
            }

            updateWeightsView();
            updateTotalPercentView();
            standardSkillWeighingListAdapter.notifyDataSetChanged();
        }

    };

    /**
     * Handles a row checkbox whose tag holds the item id as a Long. Weights are spread evenly
     * again only when the selection was empty or the visible total was exactly "100". This keeps
     * an even split even, but leaves totals the user edited by hand alone.
     */
    private CompoundButton.OnCheckedChangeListener listCheckBoxesOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // The tag must be a Long; any other tag type fails here with a cast error.
            final long itemId = (Long) buttonView.getTag();

            //We search the item using the itemId
            Optional<StandardSkillWeighingItem> itemOptional = Iterables.tryFind(items, new Predicate<StandardSkillWeighingItem>() {
                @Override
                public boolean apply(StandardSkillWeighingItem input) {
                    // Compares primitive long against the item's id; with a boxed id this unboxes,
                    // so the match is numeric.
                    return input.getId() == itemId;
                }
            });

            //If the item is absent, we avoid to make changes
            if (itemOptional.isPresent()) {
                // Both the count and the total are taken before the item changes, so they describe
                // the state before the click.
                StandardSkillWeighingItem item = itemOptional.get();

                //Getting the number of items selected and the weights that are displayed
                int numberOfSelectedItems = getStandardSkillItemSelected().size();
                Double total = getWeighingTotal();
                // Unchecking also redistributes when the total was "100". For example, three items
                // at 33.33 become two items at 50.
                String totalString = mDecimalFormat.format(total);

                //Only act when the item selection differs from the checkbox state
                if (item.getSelected() != isChecked) {
                    //We change the item selection followin the checkbox state
                    item.setSelected(isChecked);
                    //If unselect I set the weighing to 0
                    if (!isChecked) {
                        item.setWeighing(0.0);
                    }
                    //If the total number of selected items is 0 or the total percentage is 100, then
                    //we generate the weighings
                    if (numberOfSelectedItems == 0 || totalString.equals("100")) {
                        redistributeWeighings();
                    }

                    updateViewsAfterChanges();
                    standardSkillWeighingListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Toggles an item by the position stored in the row's ViewHolder tag. Unlike the checkbox
     * listener, it never redistributes; it only zeroes the weight of an item being unselected.
     */
    private View.OnClickListener lvStandardSkillOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            StandardSkillWeighingAdapter.ViewHolder viewHolder = (StandardSkillWeighingAdapter.ViewHolder) view.getTag();
            StandardSkillWeighingItem item = items.get(viewHolder.position);

            //Change item selection when the row is selected
            boolean isSelected = !item.getSelected();
            item.setSelected(isSelected);
            //If unselect I set the weighing to 0
            if (!isSelected) {
                item.setWeighing(0.0);
            }

            updateViewsAfterChanges();
            standardSkillWeighingListAdapter.notifyDataSetChanged();
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The tab goes in as a Serializable argument, so the fragment can be recreated from its
     * arguments; type selects which list is shown.
     */
    public static TabStandardSkillPagerConfigFragment newInstance(Tab tab, int type) {
        TabStandardSkillPagerConfigFragment fragment = new TabStandardSkillPagerConfigFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Tab", tab);
        bundle.putInt(TAG_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the parent fragment. A parent that does not implement TabStandardSkillCallback
        // fails here, and having no parent leaves callback null.
        callback = ((TabStandardSkillCallback) self.getParentFragment());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("Tab")) {
            tab = (Tab) getArguments().getSerializable("Tab");
        }

        if (getArguments() != null && getArguments().containsKey(TAG_TYPE)) {
            setType(getArguments().getInt(TAG_TYPE));
        }

        // Assumes the "Tab" argument was supplied; without it tab stays null and this line throws.
        group = tab.getGroup();

        // Breadcrumb for crash reports, sent only outside development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("TabStandardSkillPagerEditorFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Takes the context from the container, so the view must be inflated into a non-null
        // parent.
        context = container.getContext();

        rootView = inflater.inflate(R.layout.pager_tab_standardskill_config, container, false);

        DaoSession session = ((AppCommons) context.getApplicationContext()).getDaoSession();
        mStandardDao = session.getStandardDao();
        mSkillDao = session.getSkillDao();
        mGroupStandardDao = session.getGroupStandardDao();
        mGroupSkillDao = session.getGroupSkillDao();

        // Must exist before any listener or loader runs, because the total label and the "100"
        // checks format with it.
        mDecimalFormat = new DecimalFormat("0.##");

        // Binding has to happen before initializeViews and setColorToViews, which dereference the
        // bound views.
        ButterKnife.bind(self, rootView);

        initializeViews();

        // Must follow initializeViews, which creates the adapter that this call tints.
        setColorToViews();

        updateViewFromModel();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads on every start. The loaders clear items and the baseline first, so edits that
        // were not saved are replaced by the stored configuration.
        reload();
    }

    /**
     * Sets the title and labels for the chosen type, wires back and select-all, and attaches the
     * adapter to the shared items list. Any type other than 0, 1 or 2 shows the tab's own title
     * and leaves the labels unchanged.
     */
    private void initializeViews() {
        int type = getType();
        switch (type) {
            case 0: {
                txtTitle.setText((getString(R.string.skillGroup_configTabModal_title)));
            }
            break;
            case 1: {
                txtTitle.setText((getString(R.string.standardGroup_configTabModal_title)));
            }
            break;
            case 2: {
                txtTitle.setText(getString(R.string.specificSkillGroup_configTabModal_title));
            }
            break;
            default: {
                txtTitle.setText(tab.getTitle());
            }
            break;
        }

        // The debounced listener ignores clicks that come closer together than the configured
        // interval, so done() is not run twice for a double tap.
        llBack.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard();
                done();
            }
        });

        //Initializing the Standard Skill list

        standardSkillWeighingListAdapter = new StandardSkillWeighingAdapter(context, items);
        // Row checkboxes and weight fields report back through these two hooks; row clicks are not
        // routed through the ListView.
        standardSkillWeighingListAdapter.setCheckBoxOnCheckedChangeListener(listCheckBoxesOnCheckedChangeListener);
        standardSkillWeighingListAdapter.setOnTextChangeCallback(commonTextWatchCallback);
        lvStandardSkill.setAdapter(standardSkillWeighingListAdapter);
        lvStandardSkill.setOnItemClickListener(null);

        //General checkbox listener for the layout
        llSelectAll.setOnClickListener(txtSelectAllListener);
        //We disable the circle checkbox
        mCbSelectAll.setClickable(false);
        //We initial set the value as unselected
        mCbSelectAll.setChecked(false);

        int type1 = self.getType();
        switch (type1) {
            case 0: {
                txtInfoLabel.setText(context.getString(R.string.selectModal_selectSkills));
                txtNoItems.setText(getString(R.string.selectModal_selectSkills_emptyMessage_apps));
            }
            break;
            case 1: {
                txtInfoLabel.setText(context.getString(R.string.selectModal_selectStandards));
                txtNoItems.setText(getString(R.string.selectModal_selectStandards_emptyMessage_apps));
            }
            break;
            case 2: {
                txtInfoLabel.setText(context.getString(R.string.selectModal_selectSpecificSkills));
                txtNoItems.setText(getString(R.string.selectModal_selectSpecificSkills_emptyMessage_apps));
            }
            break;
        }
    }

    private void updateViewFromModel() {
    }

    /**
     * Tints dividers, the select-all text and the checkbox background with the group's colour. The
     * divider is set to 1 pixel because assigning a new divider drawable can change the height.
     */
    private void setColorToViews() {
        int colorInt = group.getRGBColor();

        standardSkillWeighingListAdapter.setColor(colorInt);

        lvStandardSkill.setDivider(new ColorDrawable(colorInt));
        lvStandardSkill.setDividerHeight(1);

        mTxtSelectAll.setTextColor(colorInt);
        Drawable selectRepetitionButton = mCbSelectAll.getBackground();
        if (selectRepetitionButton != null) {
            // mutate() gives this view its own drawable state, so the colour filter does not
            // spread to other views that share the same background resource.
            selectRepetitionButton.mutate().setColorFilter(colorInt, PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the tab configuration only when hasChanges reports a difference, then always returns
     * the parent to page 0. Persisting the tab itself is left to whoever receives it.
     */
    private void done() {
        if (hasChanges()) {
            updateModelFromView();
        }
        callback.onMoveToPage(0);
    }

    /**
     * Builds the list of guid and weight maps from the selected items, then rewrites the tab's
     * configuration string through TabConfiguration. An empty list is stored when every item is
     * selected, the total shows "100" and all weights are equal. The loaders treat an empty list
     * as a first run and press select-all, which rebuilds that same even split.
     */
    private void updateModelFromView() {
        //Obtain selected items
        List<StandardSkillWeighingItem> selectedItems = getStandardSkillItemSelected();

        //Create a map with the weighing if the selectAll button is checked and the total
        List<Map<String, Object>> mEvaluableItems = new ArrayList<>();

        Double total = getWeighingTotal();
        String totalString = mDecimalFormat.format(total);
        //If the items are not equals, then we will add to the mapped values
        if (!(mCbSelectAll.isChecked() && totalString.equals("100") && allWeightsEquals())) {
            for (StandardSkillWeighingItem selectedItem : selectedItems) {
                int type = self.getType();
                switch (type) {
                    case 0:
                    case 2: {
                        // The id comes from the item built from a Skill, so load is expected to
                        // find the row. Types 0 and 2 both store skills.
                        Skill skill = mSkillDao.load(selectedItem.getId());
                        Double weighing = selectedItem.getWeighing();

                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("guid", skill.getGuid());
                        item.put("weight", weighing);

                        mEvaluableItems.add(item);
                    }
                    break;
                    case 1: {
                        Standard standard = mStandardDao.load(selectedItem.getId());
                        Double weighing = selectedItem.getWeighing();

                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("guid", standard.getGuid());
                        item.put("weight", weighing);

                        mEvaluableItems.add(item);
                    }
                    break;
                }
            }
        }
        //We load the tab configuration object
        TabConfiguration tabConfigObject = TabConfiguration.build(tab);
        //Set the mapped items into the tab configuration
        tabConfigObject.setAverageUsableItems(mEvaluableItems, tab);
        //Update the tab configuration in the model
        tab.setSkillsAndStandardsConfig(tabConfigObject.toString());

    }

    /**
     * Checks if all the weighings have the same weighting value
     */
    private boolean allWeightsEquals() {
        // Covers every item, selected or not. With select-all checked every item is selected, so
        // unselected zero weights do not take part when updateModelFromView calls this. Comparison
        // uses exact Double equality, and an empty list counts as equal.
        if (items.size() > 0) {
            //We take the weighing of the first position as reference value
            Double previousWeighing = items.get(0).getWeighing();

            //If some weighing is different then return false
            for (StandardSkillWeighingItem item : items) {
                if (!item.getWeighing().equals(previousWeighing)) {
                    return false;
                }
            }
            //By default return true
            return true;
        } else {
            return true;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Parses the tab's current configuration once into initTabConfig, which the item builders
     * read, then starts the loader that matches the type. Any other type loads nothing.
     */
    public void reload() {
        initTabConfig = TabConfiguration.build(tab);

        int type = self.getType();
        switch (type) {
            case 0: {
                loadSkillList(Constants.TYPE_KEY_SKILL);
            }
            break;
            case 1: {
                loadStandardList();
            }
            break;
            case 2: {
                loadSkillList(Constants.TYPE_SPECIFIC_SKILL);
            }
            break;
        }
    }

    /**
     * Returns the configuration entry whose guid matches the skill; the loaders treat null as not
     * configured.
     */
    private Map<String, Object> belongsTo(Skill skill, TabConfiguration tabConfig, Tab tab) {
        return tabConfig.findAverageUsableItemByGuid(skill.getGuid(), tab);
    }

    private Map<String, Object> belongsTo(Standard standard, TabConfiguration tabConfig, Tab tab) {
        return tabConfig.findAverageUsableItemByGuid(standard.getGuid(), tab);
    }

    private List<StandardSkillWeighingItem> getStandardSkillItemSelected() {
        return getSelectedItems(items);
    }

    /**
     * Reports a change when the selected set, compared by id, or any selected weight differs from
     * the baseline taken at load time. Unselected items do not take part.
     */
    private boolean hasChanges() {
        List<StandardSkillWeighingItem> itemsSelectedCurrentItem = getSelectedItems(
                items);
        List<StandardSkillWeighingItem> itemsSelectedBeforeItem = getSelectedItems(
                itemsBefore);
        return checkChangesOnSelectedItems(itemsSelectedCurrentItem, itemsSelectedBeforeItem);
    }

    /**
     * Gets the current items marked as selected
     */
    private ArrayList<StandardSkillWeighingItem> getSelectedItems(ArrayList<StandardSkillWeighingItem> items) {
        // Collections2.filter returns a live view, so it is copied into a new list. This lets
        // callers sort the result without reordering the shared items list.
        Collection<StandardSkillWeighingItem> itemsFilteredCollection = Collections2.filter(items, new Predicate<StandardSkillWeighingItem>() {
            @Override
            public boolean apply(StandardSkillWeighingItem weighingItem) {
                // A null selection counts as unselected here.
                return weighingItem.getSelected() != null && weighingItem.getSelected();
            }
        });

        return new ArrayList<>(itemsFilteredCollection);
    }

    /**
     * Gets the current total weighing for all the items in the ListView
     */
    private Double getWeighingTotal() {
        //We obtain all the selected weighings
        Collection<Double> weightsCollectionFiltered = Collections2.transform(items, new Function<StandardSkillWeighingItem, Double>() {
            @Nullable
            @Override
            public Double apply(@Nullable StandardSkillWeighingItem weighingItem) {
                // Unselected items add 0, so a stale weight on an unselected row never reaches the
                // total.
                return weighingItem.getSelected() ? weighingItem.getWeighing() : 0.0;
            }
        });

        //We sum all the selected weighings
        Double total = 0.0;
        for (Double weight : weightsCollectionFiltered) {
            total += weight;
        }

        return total;
    }

    /**
     * Update the Select All checkbox state when the items are changed
     */
    private void updateCheckboxSelectAll() {
        //Obtain the items that are still with its checkbox marked
        Collection<StandardSkillWeighingItem> selectedItems = Collections2.filter(items, new Predicate<StandardSkillWeighingItem>() {
            @Override
            public boolean apply(StandardSkillWeighingItem input) {
                return input.getSelected();
            }
        });

        //I check if all the elements are selected, then I mark the selector as checked
        boolean allSelected = selectedItems.size() == items.size();

        // Checked only when every item is selected. With an empty list 0 == 0, so it shows as
        // checked.
        mCbSelectAll.setChecked(allSelected);
    }

    /**
     * Sorts both selections by id so that compareSelectedItems, which matches items by position,
     * pairs the same items. Returns true when they differ, including weight changes.
     */
    private boolean checkChangesOnSelectedItems(List<StandardSkillWeighingItem> iCurrentItemSelected, List<StandardSkillWeighingItem> iBeforeItemSelected) {
        // Sort list
        //Comparator to order StandardSkillWeighingItem
        Comparator<StandardSkillWeighingItem> comparator = new Comparator<StandardSkillWeighingItem>() {
            @Override
            public int compare(StandardSkillWeighingItem o1, StandardSkillWeighingItem o2) {
                return o1.getId().compareTo(o2.getId());
            }
        };

        // Sorting is safe because both lists are fresh copies from getSelectedItems.
        Collections.sort(iCurrentItemSelected, comparator);
        Collections.sort(iBeforeItemSelected, comparator);

        return !self.compareSelectedItems(iCurrentItemSelected, iBeforeItemSelected, true);
    }

    /**
     * Updates all the weighings according to the number of items selected
     */
    private void redistributeWeighings() {
        // Gives every selected item 100 divided by the selected count. Unselected items keep their
        // weight, which is 0 after any unselect path. With no item selected the division yields
        // infinity, but no item is assigned it.
        List<StandardSkillWeighingItem> selectedItems = getStandardSkillItemSelected();
        //If there are 3 selected items, then each item will hold 100 / 3 = 33,33
        //If there are 4 selected items, then each item will hold 100 / 4 = 25,00
        Double skillWeighing = (100.0 / (double) selectedItems.size());

        for (StandardSkillWeighingItem selectItem : items) {
            if (selectItem.getSelected()) {
                selectItem.setWeighing(skillWeighing);
            }
        }
    }

    /**
     * Treats two lists as equal only when both are non-null, the same length, and pairwise equal
     * in id (and in weight when checkWeighing is true). Weights use Double.equals, so 33.33 typed
     * by hand differs from the 33.333… produced by redistribution.
     */
    protected boolean compareSelectedItems(List<StandardSkillWeighingItem> currentItems, List<StandardSkillWeighingItem> initItems, boolean checkWeighing) {
        boolean isEquals = currentItems != null && initItems != null;

        if (isEquals) {
            if (currentItems.size() != initItems.size()) {
                isEquals = false;
            }
        }

        if (isEquals) {
            for (int i = 0, l = currentItems.size(); i < l; i++) {
                StandardSkillWeighingItem currentItem = currentItems.get(i);
                StandardSkillWeighingItem initItem = initItems.get(i);

                if (!currentItem.getId().equals(initItem.getId())) {
                    isEquals = false;
                    break;
                }

                if (checkWeighing) {
                    if (!currentItem.getWeighing().equals(initItem.getWeighing())) {
                        isEquals = false;
                        break;
                    }
                }
            }
        }

        return isEquals;
    }

    /**
     * Loads the valid Standards
     */
    private void loadStandardList() {
        // Loader for standards. Items and the baseline are cleared before the read and filled only
        // after it finishes, so the list is empty while the progress dialog shows.
        AdditioAsyncTask loadStandards = new AdditioAsyncTask() {
            private ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            private ArrayList<StandardSkillWeighingItem> tempListItems = new ArrayList<>();
            // Set to false by any exception during the read. In that case onPostExecute leaves the
            // list empty and changes nothing else.
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                items.clear();
                itemsBefore.clear();
                progressDialog.setMessage(TabStandardSkillPagerConfigFragment.this.getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                // Raises the priority of whatever thread runs the read, so the blocking dialog
                // stays up for less time.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    //Loading and converting the standards into the Standard Skill Weighing items
                    List<Standard> mStandards = self.loadStandards();

                    // Each standard becomes a row titled by its code. The configuration decides
                    // whether it starts selected with its stored weight, or unselected with weight
                    // 0.
                    ArrayList<StandardSkillWeighingItem> listItems = new ArrayList<>(StandardSkillWeighingItem.convertItems(mStandards, false, new StandardSkillWeighingItem.ItemBuilder<Standard>() {
                        @Override
                        public StandardSkillWeighingItem convertItem(Standard standard, boolean onDisplay) {
                            StandardSkillWeighingItem item = new StandardSkillWeighingItem();
                            item.setId(standard.getId());
                            item.setTitle(standard.getCode());
                            item.setDescription(standard.getDescription());
                            item.setColor(null);

                            Map<String, Object> mEvalueItem = self.belongsTo(standard, initTabConfig, tab);
                            if (mEvalueItem != null) {
                                // DEFAULT_WEIGHING is kept when "weight" is missing or is not a
                                // Number. The resulting NullPointerException or ClassCastException
                                // is caught here, so one bad entry does not stop the load.
                                Double weight = StandardSkillWeighingItem.DEFAULT_WEIGHING;
                                try {
                                    weight = ((Number) mEvalueItem.get("weight")).doubleValue();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                item.setWeighing(weight);
                                item.setSelected(true);
                            } else {
                                item.setSelected(false);
                                item.setWeighing(0.0);
                            }

                            return item;
                        }
                    }));

                    tempListItems.addAll(listItems);
                } catch (Exception e) {
                    e.printStackTrace();
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // After a failed read nothing is shown, not even the empty message.
                if (mSavedWithoutErrors) {
                    if (tempListItems.size() > 0) {
                        // The baseline comes from the loaded rows before any automatic select-all,
                        // so the even split applied next counts as a change when back is pressed.
                        items.addAll(tempListItems);

                        //We make a copy of the loaded evaluable items in order to ease the compare with changes
                        itemsBefore.addAll(Collections2.transform(tempListItems, new Function<StandardSkillWeighingItem, StandardSkillWeighingItem>() {
                            @Nullable
                            @Override
                            public StandardSkillWeighingItem apply(@Nullable StandardSkillWeighingItem item) {
                                return StandardSkillWeighingItem.duplicate(item);
                            }
                        }));

                        //Updating all the views
                        standardSkillWeighingListAdapter.notifyDataSetChanged();
                        // Refreshes the select-all checkbox first. The click below toggles that
                        // checkbox, so it can only mean select-all while it is unchecked.
                        updateViewsAfterChanges();
                        //If there is an empty configuration, then we select all the rows, for a first time imput of values
                        if (initTabConfig.getAverageUsableItems(tab).size() == 0) {
                            // An empty stored list is what updateModelFromView writes for an even
                            // split over everything, so clicking select-all here rebuilds that
                            // state, or gives a first even split when nothing is configured.
                            llSelectAll.performClick();
                        }

                    } else {
                        //Visualizing the empty message
                        if (items.size() > 0) {
                            // Items were cleared in onPreExecute and nothing was added in this
                            // branch, so the empty message is what shows.
                            txtNoItems.setVisibility(View.GONE);
                        } else {
                            txtNoItems.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };

        loadStandards.execute();
        if (!loadStandards.isShutdown()) {
            loadStandards.shutdown();
        }
    }

    /**
     * Collects the standard behind each of the group's standard links and sorts them with
     * Standard.comparator. The group list is reset first so that the read reflects current rows
     * rather than an earlier cached list.
     */
    private List<Standard> loadStandards() {
        List<Standard> mStandards = new ArrayList<>();
        group.resetGroupStandardList();
        List<GroupStandard> selectedItems = group.getGroupStandardList();
        for (GroupStandard groupStandard : selectedItems) {
            mStandards.add(groupStandard.getStandard());
        }

        Collections.sort(mStandards, Standard.comparator);

        return mStandards;
    }

    /**
     * Loads the valid Skills
     */
    private List<Skill> loadSkills(int skillType) {
        List<Skill> mSkills = new ArrayList<>();
        List<GroupSkill> skills;
        // Any type value other than the key-skill constant reads the specific-skill list.
        if (skillType == Constants.TYPE_KEY_SKILL) {
            group.resetGroupKeySkillList();
            skills = group.getGroupKeySkillList();
        } else {
            group.resetGroupSpecificSkillList();
            skills = group.getGroupSpecificSkillList();
        }
        for (GroupSkill groupSkill : skills) {
            mSkills.add(groupSkill.getSkill());
        }

        // Sorting happens after collection, so rows appear in comparator order and not in link
        // order.
        Collections.sort(mSkills, Skill.comparator);

        return mSkills;
    }

    /**
     * Loads the list of Key Skills or the list of Specific Skills
     */
    private void loadSkillList(int skillType) {
        // Same flow as loadStandardList, but for key or specific skills chosen by skillType. Rows
        // are titled by acronym and coloured by the skill's colour.
        AdditioAsyncTask loadSkills = new AdditioAsyncTask() {
            private ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            private ArrayList<StandardSkillWeighingItem> tempListItems = new ArrayList<>();
            private ArrayList<StandardSkillWeighingItem> tempListItemsPreview = new ArrayList<>();
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                items.clear();
                itemsBefore.clear();
                progressDialog.setMessage(TabStandardSkillPagerConfigFragment.this.getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    //Loading and converting the skills into the Standard Skill Weighing items
                    List<Skill> mSkills = self.loadSkills(skillType);

                    ArrayList<StandardSkillWeighingItem> listItems = new ArrayList<>(StandardSkillWeighingItem.convertItems(mSkills, false, new StandardSkillWeighingItem.ItemBuilder<Skill>() {
                        @Override
                        public StandardSkillWeighingItem convertItem(Skill skill, boolean onDisplay) {
                            StandardSkillWeighingItem item = new StandardSkillWeighingItem();
                            item.setId(skill.getId());
                            item.setTitle(skill.getAcronym());
                            item.setDescription(skill.getDescription());
                            // Color.parseColor throws on a null or malformed colour string. The
                            // outer catch then marks the whole load as failed, so no skill is
                            // shown.
                            item.setColor(Color.parseColor(skill.getColorHEX()));

                            Map<String, Object> mEvalueItem = self.belongsTo(skill, initTabConfig, tab);
                            if (mEvalueItem != null) {
                                Double weight = StandardSkillWeighingItem.DEFAULT_WEIGHING;
                                try {
                                    weight = ((Number) mEvalueItem.get("weight")).doubleValue();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                item.setWeighing(weight);
                                item.setSelected(true);
                            } else {
                                item.setSelected(false);
                                item.setWeighing(0.0);
                            }

                            return item;
                        }
                    }));

                    tempListItems.addAll(listItems);
                } catch (Exception e) {
                    e.printStackTrace();
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (mSavedWithoutErrors) {
                    if (tempListItems.size() > 0) {
                        items.addAll(tempListItems);

                        //We make a copy of the loaded evaluable items in order to ease the compare with changes
                        itemsBefore.addAll(Collections2.transform(tempListItems, new Function<StandardSkillWeighingItem, StandardSkillWeighingItem>() {
                            @Nullable
                            @Override
                            public StandardSkillWeighingItem apply(@Nullable StandardSkillWeighingItem item) {
                                return StandardSkillWeighingItem.duplicate(item);
                            }
                        }));

                        //Updating all the views
                        standardSkillWeighingListAdapter.notifyDataSetChanged();
                        updateViewsAfterChanges();
                        //If there is an empty configuration, then we select all the rows, for a first time imput of values
                        if (initTabConfig.getAverageUsableItems(tab).size() == 0) {
                            llSelectAll.performClick();
                        }

                    } else {
                        //Visualizing the empty message
                        if (items.size() > 0) {
                            txtNoItems.setVisibility(View.GONE);
                        } else {
                            txtNoItems.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };

        loadSkills.execute();
        if (!loadSkills.isShutdown()) {
            loadSkills.shutdown();
        }
    }

    /**
     * Runs whenever selection changes: syncs the select-all checkbox with the items, then
     * refreshes the weight views and the total.
     */
    private void updateViewsAfterChanges() {
        updateCheckboxSelectAll();
        updateWeightsView();
        updateTotalPercentView();
    }

    private void updateWeightsView() {

    }

    private void updateTotalPercentView() {
        Double total = getWeighingTotal();
        // The label uses the same two-decimal format as the "100" checks, so the user sees "100 %"
        // exactly when redistribution is allowed.
        String totalString = mDecimalFormat.format(total) + " %";
        lblTotalPercent.setText(totalString);
    }

}
