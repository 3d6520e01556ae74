/*
 * Shows the column configurations of one chosen tab as a checkable list with a select-all box, for
 * the copy-structure dialog. Calling update with a tab list item tints the select-all controls
 * with the group's colour, binds a new adapter over that item's column config list and syncs the
 * select-all box. Ticking a row or the select-all box writes the selection through
 * ColumnConfigListItem.setSelected, using the DAO session and the parent fragment's tab list
 * items, then refreshes the adapter.
 */
package com.melsavik.dialog;

import android.app.ProgressDialog;
import android.content.Context;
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

import com.melsavik.adapter.ColumnConfigListAdapter;
import com.melsavik.adapter.ColumnConfigListItem;
import com.melsavik.adapter.TabListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;

public class GroupCopyStructureDlgPagerColumnConfigs extends AdditioFragment {
	private View mRootView;

	private Context mContext;
	
	/**
	 * Set by update and null until then; the select-all listener does nothing while it is null,
	 * and row checkboxes exist only once update has bound an adapter over this item's list.
	 */
	private TabListItem selectedTabListItem;

	private ColumnConfigListAdapter mColumnConfigListAdapter;

	private ListView mColumnConfigListView;
	private TypefaceTextView mTxtNoColumnConfigs;
	private CheckBox mCbSelectAll;
	private TypefaceTextView mTxtSelectAll;
	
	public GroupCopyStructureDlgPagerColumnConfigs() {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The application context is kept because the listeners cast it to AppCommons to get the
		// DAO session.
		mContext = getActivity().getApplicationContext();
		mRootView = inflater.inflate(R.layout.pager_group_copy_structure_columns, container, false);
		// Now access the elements of the layout.
		mColumnConfigListView = (ListView) mRootView.findViewById(R.id.lv_tabs);

		mCbSelectAll = (CheckBox)mRootView.findViewById(R.id.cb_select_all);
		mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
		
		mTxtNoColumnConfigs = (TypefaceTextView)mRootView.findViewById(R.id.txt_no_tabs);
		mTxtSelectAll = (TypefaceTextView)mRootView.findViewById(R.id.txt_select_all);
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void update(TabListItem selectedTabListItem){
		this.selectedTabListItem = selectedTabListItem;
		if (selectedTabListItem != null) {
			// Label and checkbox background take the group's colour; mutate gives the background
			// its own drawable state, so the multiply filter does not tint other views sharing
			// that drawable.
			mTxtSelectAll.setTextColor(selectedTabListItem.getTab().getGroup().getRGBColor());
			final Drawable checkBoxDrawable = mCbSelectAll.getBackground();
			if (checkBoxDrawable != null) {
			  checkBoxDrawable.mutate().setColorFilter(this.selectedTabListItem.getTab().getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
			}
			// A new adapter is built on every call over the tab item's own list, so changes made
			// through setSelected show after notifyDataSetChanged.
			mColumnConfigListAdapter = new ColumnConfigListAdapter(mContext, this.selectedTabListItem.getColumnConfigListItemList(), R.layout.list_item_column_config, true);
			mColumnConfigListAdapter.setCheckBoxOnCheckedChangeListener(listCheckBoxesOnCheckedChangeListener);
	        mColumnConfigListView.setAdapter(mColumnConfigListAdapter);
	        
			mColumnConfigListView.setOnItemClickListener(lvColumnConfigsOnItemClickListener);
			
			// The listener is detached while the box is set from code, since setChecked would
			// otherwise run cbSelectAllListener and rewrite every item. The box is checked only
			// when all items are selected: 4 of 4 checks it, 3 of 4 leaves it unchecked, and an
			// empty list gives 0 == 0, so it is checked.
			mCbSelectAll.setOnCheckedChangeListener(null);
			int selectedCount = ColumnConfigListItem.getSelectedCount(this.selectedTabListItem.getColumnConfigListItemList()); 
	        mCbSelectAll.setChecked(selectedCount == this.selectedTabListItem.getColumnConfigListItemList().size());
	        mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
				
			loadColumnConfigList();
		}
	}
	
	/**
	 * Sets every column config to the box's state, calling setSelected only on items whose state
	 * differs; the adapter is refreshed once after the loop.
	 */
	private CompoundButton.OnCheckedChangeListener cbSelectAllListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (selectedTabListItem != null) {
				for (ColumnConfigListItem columnConfigListItem : selectedTabListItem.getColumnConfigListItemList()) {
					GroupCopyStructureDlgFragment parentFragment = (GroupCopyStructureDlgFragment)getParentFragment();
		            if (columnConfigListItem.getSelected().booleanValue() != isChecked) {
		            	columnConfigListItem.setSelected(((AppCommons)mContext).getDaoSession(), isChecked, parentFragment.getTabListItems());
		            }
				}
				mColumnConfigListAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private AdapterView.OnItemClickListener lvColumnConfigsOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		}
	};
	
	private CompoundButton.OnCheckedChangeListener listCheckBoxesOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Each row checkbox carries its column config id as a Long tag, used to find the
			// matching item in the selected tab's list.
			Long columnConfigId = (Long)buttonView.getTag();
			ColumnConfigListItem columnConfigListItem = ColumnConfigListItem.getColumnConfigListItemByIdFromIterable(selectedTabListItem.getColumnConfigListItemList(), columnConfigId);
            if (columnConfigListItem != null) {
				GroupCopyStructureDlgFragment parentFragment = (GroupCopyStructureDlgFragment)getParentFragment();
            	columnConfigListItem.setSelected(((AppCommons)mContext).getDaoSession(), isChecked, parentFragment.getTabListItems());
            	mColumnConfigListAdapter.notifyDataSetChanged();
        	}
			updateSelectAllView(columnConfigListItem);
		}
	};

	/**
	 * After one row changes, unticking that row always unticks the select-all box, while ticking
	 * it ticks the box only when every item is now selected; otherwise the box keeps its state.
	 */
	private void updateSelectAllView(ColumnConfigListItem columnConfigListItem) {
		// Descativamos el listener para que no se dispare el evento
        mCbSelectAll.setOnCheckedChangeListener(null);
		if (columnConfigListItem.getSelected()) {
			Boolean selectAll = true;
			for (ColumnConfigListItem columnConfigListItemAux : this.selectedTabListItem.getColumnConfigListItemList()) {
				if (!columnConfigListItemAux.getSelected()) {
					selectAll = false;
					break;
				}
			}

			if (selectAll) {
				this.mCbSelectAll.setChecked(true);
			}
		} else {
			this.mCbSelectAll.setChecked(false);
		}
		// Reactivamos el listener
		mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
	}
	
	/**
	 * The post-execute step shows the empty-state text when the selected tab item has no column
	 * configs, and otherwise hides it and refreshes the adapter; it reads selectedTabListItem, so
	 * update must have set it first.
	 */
	private void loadColumnConfigList() {
		AdditioAsyncTask loadColumnConfigListAsyncTask = new AdditioAsyncTask() {
			private ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
			Boolean mSavedWithoutErrors = true;
			@Override
			public void onPreExecute() {
				progressDialog.setMessage(getString(R.string.loading));
			}
			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			}
			@Override
			public void onPostExecute() {
				if (mSavedWithoutErrors){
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
		loadColumnConfigListAsyncTask.execute();
		if(!loadColumnConfigListAsyncTask.isShutdown()){
			loadColumnConfigListAsyncTask.shutdown();
		}
	}
}
