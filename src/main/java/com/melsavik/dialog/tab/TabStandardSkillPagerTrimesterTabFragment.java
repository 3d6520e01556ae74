/*
 * Shows a checklist of the selected group's tabs so the user can pick which tabs feed a trimester
 * configuration, then writes that choice back into the tab's skills-and-standards config. On each
 * start, reload builds a configuration from the tab, and an async task lists the group's eligible
 * tabs, pre-checking those the configuration finds by guid, and keeps a baseline list of
 * duplicated items. Checkbox listeners keep the select-all box and the items in step. The back
 * button's done requires at least one pick, saves only when the selected ids differ from the
 * baseline, then asks the parent to show page 0.
 */
package com.melsavik.dialog.tab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.ColumnConfigListItem;
import com.melsavik.adapter.TabListAdapter;
import com.melsavik.adapter.TabListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class TabStandardSkillPagerTrimesterTabFragment extends AdditioFragment {

	/**
	 * Alias for this, used inside the anonymous listeners and task to call the fragment's own
	 * methods.
	 */
	private TabStandardSkillPagerTrimesterTabFragment fragment = this;

	private static final String TAG_TYPE = "type";

	private int type;

	public int getType() {
		return type;
	}

	@BindView(R.id.lv_tabs)
	ListView mTabListView;

	@BindView(R.id.txt_no_tabs)
	TypefaceTextView mTxtNoTabs;

	@BindView(R.id.ll_select_all)
	ViewGroup llSelectAll;

	@BindView(R.id.txt_select_all)
	TypefaceTextView mTxtSelectAll;

	@BindView(R.id.cb_select_all)
	CheckBox mCbSelectAll;

	@BindView(R.id.ll_back)
	ViewGroup btnBack;

	private Tab tab;
	private Group selectedGroup;
	private ArrayList<TabListItem> tabListItems;

	/**
	 * Baseline filled at load time from TabListItem.duplicate, so hasChanges can compare the
	 * current selection with the starting one.
	 */
	private ArrayList<TabListItem> tabListItemsBefore;

	private TabListAdapter mTabListAdapter;
	private Context mContext;
	private TabStandardSkillCallback callback;

	/**
	 * Rebuilt at each reload; loading marks an item selected when this config has an entry for its
	 * guid, and an empty trimester item list here makes every item start selected.
	 */
	private TabConfiguration initTabConfig;

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The tab is stored as a Serializable under "Tab"; onCreate needs it, since selectedGroup
	 * comes from it and both coloring and loading read that group.
	 */
	public static TabStandardSkillPagerTrimesterTabFragment newInstance(Tab tab, int type) {
		TabStandardSkillPagerTrimesterTabFragment fragment = new TabStandardSkillPagerTrimesterTabFragment();

		// Supply tab and type as arguments.
		Bundle args = new Bundle();
		args.putSerializable("Tab", tab);
		args.putInt(TAG_TYPE, type);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The parent fragment must implement TabStandardSkillCallback or this cast throws
		// ClassCastException; done uses it to switch pages.
		callback = (TabStandardSkillCallback) fragment.getParentFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.getArguments() != null && this.getArguments().containsKey("Tab")) {
			this.tab = (Tab) this.getArguments().getSerializable("Tab");
			this.selectedGroup = tab.getGroup();
		}

		if (this.getArguments() != null && this.getArguments().containsKey(TAG_TYPE)) {
			this.setType(this.getArguments().getInt(TAG_TYPE));
		}

		// Created once here and then cleared and refilled by each load, so the adapter keeps
		// working on the same tabListItems instance.
		this.tabListItems = new ArrayList<>();
		this.tabListItemsBefore = new ArrayList<>();

		if(!Constants.DEVELOPMENT_MODE) FirebaseCrashlytics.getInstance().log("TabStandardSkillPagerTrimesterTabFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		super.onCreateView(inflater, parent, savedInstanceState);

		this.mContext = getContext();

		View rootView = inflater.inflate(R.layout.pager_tab_standardskill_trimester, parent, false);
		// Views must be bound before initializeViews and setColorToViews, which use the bound
		// fields.
		ButterKnife.bind(fragment, rootView);

		// Initialize view
		initializeViews();

		setColorToViews();

		// Update view from model
		updateViewFromModel();

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so unsaved checkbox changes are dropped and both lists are rebuilt.
		reload();
	}

	private void setColorToViews() {
		mTxtSelectAll.setTextColor(selectedGroup.getRGBColor());
		Drawable drawable = mCbSelectAll.getBackground();
		if (drawable != null) {
			// mutate gives this checkbox its own drawable state, so the group-color tint does not
			// spread to other views sharing that drawable.
			drawable.mutate().setColorFilter(selectedGroup.getRGBColor(), PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * Initialize the view components.
	 */
	private void initializeViews() {

		mTabListAdapter = new TabListAdapter(mContext, tabListItems, R.layout.list_item_tab, true, false);
		mTabListAdapter.setCheckBoxOnCheckedChangeListener(listCheckBoxesOnCheckedChangeListener);
		mTabListView.setAdapter(mTabListAdapter);
		mTabListView.setOnItemClickListener(lvTabsOnItemClickListener);
		// The listener is detached while the box is first checked so the select-all loop does not
		// run, then attached again.
		mCbSelectAll.setOnCheckedChangeListener(null);
		mCbSelectAll.setChecked(true);
		mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				done();
			}
		});
	}

	/**
	 * Return List of selected Items by checkbox from parameter filtered Items.
	 */
	private ArrayList<TabListItem> getSelectedItems(ArrayList <TabListItem> items) {
		// Collections2.filter returns a live view, so the result is copied into an ArrayList; a
		// null selection flag counts as unselected.
		Collection<TabListItem> selectedItems = Collections2.filter(items, new Predicate<TabListItem>() {
			@Override
			public boolean apply(TabListItem item) {
				return (item.getSelected() != null && item.getSelected());
			}
		});

		return new ArrayList<>(selectedItems);
	}

	/**
	 * Return List of selected Items by checkbox.
	 */
	private ArrayList<TabListItem> getSelectedTabList() {
		// Get selected tabs
		ArrayList<TabListItem> selectedItems = getSelectedItems(this.tabListItems);

		return new ArrayList<>(selectedItems);
	}

	/**
	 * Check if two sets of selected items differ.
	 */
	private boolean checkChangesOnSelectedItems(List <TabListItem> selectedItems, List <TabListItem> selectedItemsBefore) {
		// Sort lists to compare values
		Collections.sort(selectedItems, new Comparator<TabListItem>() {
			@Override
			public int compare(TabListItem firstItem, TabListItem secondItem) {
				return firstItem.getId().compareTo(secondItem.getId());
			}
		});

		Collections.sort(selectedItemsBefore, new Comparator<TabListItem>() {
			@Override
			public int compare(TabListItem firstItem, TabListItem secondItem) {
				return firstItem.getId().compareTo(secondItem.getId());
			}
		});

		// Both lists are sorted by id in place first, so order does not matter: baseline ids 7,3
		// and current 3,7 both become 3,7 and give no change, while current ids 3 alone differ in
		// size and count as a change.
		return !fragment.compareSelectedItems(selectedItems, selectedItemsBefore);
	}

	/**
	 * Check fragment model has changes
	 */
	private boolean hasChanges() {
		// Get selected tabs
		ArrayList<TabListItem> selectedItems = getSelectedItems(this.tabListItems);
		ArrayList<TabListItem> selectedItemsBefore = getSelectedItems(this.tabListItemsBefore);

		return checkChangesOnSelectedItems(selectedItems, selectedItemsBefore);
	}

	private void updateModelFromView() {
		List<TabListItem> selectedTabList = getSelectedTabList();
		List<Map<String, Object>> trimesterTabItems = new ArrayList<>();

		// With select-all checked the list stays empty, matching the load rule that an empty
		// trimester item list starts with every tab selected.
		if (!mCbSelectAll.isChecked()) {
			for (TabListItem item : selectedTabList) {
				// This local tab shadows the field; the build call after the loop uses the field,
				// the tab being configured.
				final Tab tab = item.getTab();
				Collection<String> columnConfigList = Collections2.transform(tab.getAllColumnConfigList(),
						new Function<ColumnConfig, String>() {
							@Override
							public String apply(ColumnConfig columnConfig) {
								return columnConfig.getGuid();
							}
						});
				tab.resetColumnConfigList();
				// Each entry holds the tab guid under "guid" and the guids of all its column
				// configs under "columnConfigs".
				Map<String, Object> tabItem = new HashMap<>();
				tabItem.put("guid", tab.getGuid());
				tabItem.put("columnConfigs", columnConfigList);
				trimesterTabItems.add(tabItem);
			}
		}

		// The config is rebuilt from the tab, given the new item list, and stored back on the tab
		// as a string.
		TabConfiguration tabConfiguration = TabConfiguration.build(tab);

		tabConfiguration.setTrimesterTabItems(trimesterTabItems);

		tab.setSkillsAndStandardsConfig(tabConfiguration.toString());
	}

	private void updateViewFromModel() {

	}

	public void reload() {
		this.initTabConfig = TabConfiguration.build(tab);

		loadTabList();
	}

	private void done() {
		// With no tab selected a warning is shown and the page stays open.
		if(getSelectedTabList().size() < 1){
			new CustomAlertDialog(fragment, null).showWarningDialog(getString(R.string.alert),
					getString(R.string.skillGroup_configTabModal_configTabs_error));
		}else{
			// The model is written only when the selected ids differ from the baseline; the page
			// switch happens either way.
			if (hasChanges()) {
				// Update model
				updateModelFromView();
			}

			callback.onMoveToPage(0);
		}
    }

	/**
	 * Check if all list items are selected and check checkbox if they are all
	 * selected or uncheck it if one item unselected.
	 */
	private void updateAllTabSelectedCheckBox() {
		Boolean allSelected = true;

		// Detached so setting the box here does not fire the select-all loop and overwrite each
		// item's choice.
		mCbSelectAll.setOnCheckedChangeListener(null);

		for (TabListItem item : this.tabListItems) {
			if (!item.getSelected()) {
				allSelected = false;
				break;
			}
		}

		// Checked only if every item is selected; with no items the loop never runs and the box
		// ends checked.
		mCbSelectAll.setChecked(allSelected);

		mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
	}

	/**
	 * Check if two sorted lists contain items with the same ids.
	 */
	protected boolean compareSelectedItems(List<TabListItem> items, List<TabListItem> itemBefore) {
		Boolean equalsChanges = true;
		// Null on either side counts as not equal, so checkChangesOnSelectedItems reports a
		// change.
		if (!(items != null && itemBefore != null)) {
			equalsChanges = false;
		}

		if (equalsChanges) {
			if (items.size() != itemBefore.size()) {
				equalsChanges = false;
			}

			if (equalsChanges) {
				TabListItem tabItem;
				TabListItem tab;

				// The lists must already be sorted by id; items are compared pairwise, and any id
				// mismatch makes the result false.
				for (int i = 0, size = items.size(); i < size; i++) {
					tabItem = items.get(i);
					tab = itemBefore.get(i);

					if (!tabItem.getId().equals(tab.getId())) {
						equalsChanges = false;
					}
				}
			}
		}

		return equalsChanges;
	}

	private Map<String, Object> belongsTo(Tab tab, TabConfiguration tabConfiguration) {
		// A non-null map means the configuration has a trimester entry for this tab's guid.
		return tabConfiguration.findTrimesterUsableTabByGuid(tab.getGuid());
	}

	/**
	 * Load data to component
	 */
	private void loadTabList() {

		// Clearing runs before the work, items are built into a temporary list in the background,
		// and only onPostExecute fills the shared lists and touches the views.
		AdditioAsyncTask loadContentTask = new AdditioAsyncTask() {

			private ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
			private ArrayList<TabListItem> temptabListItems = new ArrayList<>();
			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
				tabListItems.clear();
				tabListItemsBefore.clear();
			}

			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				try {
					List<Tab> groupTabList = selectedGroup.getTabList();
					TabListItem item;

					for (Tab tab: groupTabList) {
						// Only tabs passing isCopyableTab are listed; each starts selected when
						// belongsTo finds it in initTabConfig.
						if(isCopyableTab(tab)) {
							item = TabListItem.convertTab(tab);

							if (fragment.belongsTo(tab, initTabConfig) != null) {
								item.setSelected(true);
							} else {
								item.setSelected(false);
							}
							temptabListItems.add(item);
						}
					}
				} catch (Exception e) {
					// Any failure leaves both lists empty and skips the view update, though the
					// progress dialog is still dismissed.
					mSavedWithoutErrors = false;
				}
			}

			private boolean isCopyableTab(Tab tab) {
				// Excludes tabs flagged as assistance, and tabs with a type unless they are
				// default tabs; a null flag or null type is allowed.
				final boolean isCopyableClassroomOrBase = tab.getIsAssistance() == null || !tab.getIsAssistance();
				final boolean isCopyableDefaultTab = tab.getType() == null || tab.isDefaultTab();

				return isCopyableClassroomOrBase && isCopyableDefaultTab;
			}

			@Override
			public void onPostExecute() {
				if (mSavedWithoutErrors) {
					if (temptabListItems.size() > 0) {
						mTxtNoTabs.setVisibility(View.GONE);
						tabListItems.addAll(temptabListItems);

						// The baseline is filled from TabListItem.duplicate of each item instead
						// of the shown items themselves.
						Collection<TabListItem> result = Collections2.transform(temptabListItems, new Function<TabListItem, TabListItem>() {
							@Override
							@Nullable
							public TabListItem apply(@Nullable TabListItem elem) {
								return TabListItem.duplicate(elem);
							}
						});
						tabListItemsBefore.addAll(result);
						mTabListAdapter.notifyDataSetChanged();
						mTabListView.setOnItemClickListener(lvTabsOnItemClickListener);
					} else {
						mTxtNoTabs.setVisibility(View.VISIBLE);
					}

					updateAllTabSelectedCheckBox();

					if (initTabConfig.getTrimesterTabItems().size() == 0) {
						// The listener is attached again by now, so this fires cbSelectAllListener
						// and an empty trimester list in the initial config selects every tab and
						// its column configs.
						mCbSelectAll.setChecked(true);
					}
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};

		loadContentTask.execute();

		if (!loadContentTask.isShutdown()) {
			loadContentTask.shutdown();
		}
	}

	private CompoundButton.OnCheckedChangeListener cbSelectAllListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Applies the box state to every tab, and calls setSelected with the DAO session only
			// on column config items whose state differs, passing the whole list along.
			for (TabListItem tabListItem : tabListItems) {
				tabListItem.setSelected(isChecked);
				for (ColumnConfigListItem item : tabListItem.getColumnConfigListItemList()) {
					if (item.getSelected() != isChecked) {
						item.setSelected(((AppCommons) mContext.getApplicationContext()).getDaoSession(),
								isChecked, tabListItems);
					}
				}
			}
			mTabListAdapter.notifyDataSetChanged();
		}
	};

	private AdapterView.OnItemClickListener lvTabsOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			// The row is found by the id in its ViewHolder; clicking a selected tab with column
			// configs resets its column config list without changing any checkbox.
			final TabListAdapter.ViewHolder vh = (TabListAdapter.ViewHolder) v.getTag();
			final TabListItem tabListItem = TabListItem.getTabListItemByIdFromIterable(tabListItems, vh.getId());
			if (tabListItem != null) {
				if (tabListItem.getSelected()) {

					if (tabListItem.getTab() != null && tabListItem.getTab().getColumnConfigList().size() > 0) {
						// Reset column config list of the tab
						tabListItem.getTab().resetColumnConfigList();
					}
				}
			}

		}
	};

	private CompoundButton.OnCheckedChangeListener listCheckBoxesOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Each row checkbox carries its item id as a Long tag; after the item changes, the
			// select-all box is resynced.
			Long itemId = (Long) buttonView.getTag();
			final TabListItem tabListItem = TabListItem.getTabListItemByIdFromIterable(tabListItems, itemId);

			if (tabListItem != null) {
				tabListItem.setSelected(isChecked);
				mTabListAdapter.notifyDataSetChanged();
				updateAllTabSelectedCheckBox();
			}
		}
	};

}
