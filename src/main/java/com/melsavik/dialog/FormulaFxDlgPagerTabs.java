/*
 * Lets the user pick a tab of the group and then pick columns from it to add to the formula being
 * built by the parent FormulaFxDlgFragment. onCreate reads the group, its tabs without assistance,
 * the edited column config and the optional column value from the parent. Tapping the tab field
 * opens a spinner dialog, and its result (request code 61) selects a tab and reloads the column
 * list. load() must run after the views exist, because it writes to etTabs. A single column, or
 * every eligible column via "select all", is handed to the parent, which then switches the pager
 * to page 0.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.adapter.ColumnConfigFxListAdapter;
import com.melsavik.adapter.ColumnConfigFxListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.Tab;

import java.util.ArrayList;
import java.util.List;

public class FormulaFxDlgPagerTabs extends AdditioFragment {
	
	private View mRootView;
	
	private Context mContext;
	
	private EditText etTabs;
	private ListView mColumnConfigFxListView;
	private ColumnConfigFxListAdapter mColumnConfigFxListAdapter;
	/**
	 * Backing list of the adapter; it is cleared and refilled only in onPostExecute on the UI
	 * thread.
	 */
	private ArrayList<ColumnConfigFxListItem> mColumnConfigFxList;
	
	private ColumnConfig mColumnConfig;
	private ColumnValue mColumnValue;
	
	private TypefaceTextView txtSelectAll;
	private TypefaceTextView txtNoColumns;
	
	private Group mGroup;
	
	private Tab mSelectedTab;
	/**
	 * Stays null when there is no group, and then a spinner result is ignored.
	 */
	private ArrayList<Tab> mTabList = null;
	/**
	 * Shown by the spinner; the picked position is used as an index into mTabList, so both lists
	 * must share order.
	 */
	private ArrayList<String> mTabStringList = new ArrayList<String>();
	
	/**
	 * Items already in the formula, set by load(); used to mark rows and to ignore clicks on
	 * duplicates.
	 */
	private ArrayList<ColumnConfigFxListItem> mSelectedColumnConfigFxList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The parent must be a FormulaFxDlgFragment, or this cast throws ClassCastException.
		mGroup = ((FormulaFxDlgFragment)getParentFragment()).getGroup();

		if (mGroup!=null){
			mTabList = mGroup.getTabListWithoutAssistance();
			mTabStringList = mGroup.getTabStringListWithoutAssitance();
		}

		mColumnConfig = ((FormulaFxDlgFragment)getParentFragment()).getColumnConfig();
		mColumnValue = ((FormulaFxDlgFragment)getParentFragment()).getColumnValue();
		mColumnConfigFxList = new ArrayList<ColumnConfigFxListItem>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Application context, used for the adapter and for the AppCommons lookup in
		// checkCircularReferences.
		mContext = getActivity().getApplicationContext();
		
		mRootView = inflater.inflate(R.layout.pager_formula_fx_tabs, container, false);
		
		etTabs = (EditText)mRootView.findViewById(R.id.edit_tabs);
		// Not focusable, so a tap opens the spinner instead of the keyboard.
		etTabs.setFocusable(false);
				
		etTabs.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DialogFragment spinner = SpinnerDlgFragment.newInstance(mTabStringList, Helper.getViewPositionOnScreen(v), new Bundle());
				// Request code 61 is matched in onActivityResult to pick up the chosen position.
				spinner.setTargetFragment(FormulaFxDlgPagerTabs.this, 61);
				spinner.show(getFragmentManager(), "spinnerDlg");	
			}			
		});
		
		txtNoColumns = (TypefaceTextView) mRootView. findViewById(R.id.txt_no_columns);
		mColumnConfigFxListView = (ListView) mRootView.findViewById(R.id.lv_columns);
		txtSelectAll = (TypefaceTextView) mRootView.findViewById(R.id.txt_select_all);
		if (mGroup != null){
			txtSelectAll.setTextColor(mGroup.getRGBColor());
		}
		
		txtSelectAll.setOnClickListener(new DebouncedOnClickListener((long)Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {		
			@Override
			public void onDebouncedClick(View v) {
			
				ArrayList<ColumnConfigFxListItem> tempColumnConfigFxList = new ArrayList<ColumnConfigFxListItem>();
				
				// Keeps a column only if it is not open text and passes checkCircularReferences.
				// Unlike a single click, the circular check runs on every column, calculated or
				// not, and already-selected rows are not filtered out here.
				for (int i = 0; i < mColumnConfigFxList.size(); i++) {
					ColumnConfig columnConfig = mColumnConfigFxList.get(i).getColumnConfig();
					
					Boolean canNotSelectOpenTextColumn = columnConfig.getMarkType()!=null && columnConfig.getMarkType().getType().equals(MarkType.MARK_TYPE_OPEN_TEXT_TYPE);
					Boolean okWitoutCircularReferences  = checkCircularReferences(columnConfig);
					
					if (!canNotSelectOpenTextColumn && okWitoutCircularReferences){
						tempColumnConfigFxList.add(mColumnConfigFxList.get(i));
					}
				}
				
				// If no column qualifies, nothing is sent and the page stays open.
				if (tempColumnConfigFxList.size()>0){
					FormulaFxDlgFragment fragment = ((FormulaFxDlgFragment)getParentFragment());
					fragment.addAllColumnsConfig(tempColumnConfigFxList);
					fragment.changePagerPage(0);
				}
			}
		});
		return mRootView;
	}
	
	/**
	 * Returns true when the column may be referenced. With no column value it checks at config
	 * level against the edited column. Otherwise it takes the column value of the same student
	 * group and checks that value against mColumnValue through the DAO session.
	 */
	private Boolean checkCircularReferences(ColumnConfig columnConfig){
		Boolean stimatedValue = false;
	
		if (mColumnValue == null){
			stimatedValue = columnConfig.checkCircularReferences(mColumnConfig);
		}else{
			AppCommons appCommons = (AppCommons)mContext.getApplicationContext();
			DaoSession daoSession = appCommons.getDaoSession();
			
			ColumnValue referenceColumn = columnConfig.getColumnValueByStudentGroup(mColumnValue.getStudentGroup());		
			stimatedValue = ColumnConfig.checkIfDoesNotHaveCircularReferences(daoSession, referenceColumn, mColumnValue);
		}
		return stimatedValue;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Created only once, so a recreated view reuses the same adapter and its list.
		if (mColumnConfigFxListAdapter == null){
			mColumnConfigFxListAdapter = new ColumnConfigFxListAdapter(mContext, mColumnConfigFxList, R.layout.list_item_fx_column_config);
			mColumnConfigFxListAdapter.setFxMode(((FormulaFxDlgFragment)getParentFragment()).getFxMode());
		}
		
		mColumnConfigFxListView.setAdapter(mColumnConfigFxListAdapter);
		mColumnConfigFxListView.setOnItemClickListener(mColumnConfigFxListOnItemClickListener);
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 61 && resultCode == Activity.RESULT_OK && data != null && data.getExtras()!= null && data.getExtras().containsKey("itemPosition")){
			
			int itemSelected = data.getExtras().getInt("itemPosition");
			
			if (mTabList!=null){
				// An index outside mTabList would throw IndexOutOfBoundsException.
				mSelectedTab = mTabList.get(itemSelected);
				
				etTabs.setText(mSelectedTab.getTitle());
				loadColumnConfigList(mSelectedTab); 
			}
		}
	}
	
	private final AdapterView.OnItemClickListener mColumnConfigFxListOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id){
			// position indexes the adapter's own list, so it matches mColumnConfigFxList.
			ColumnConfig selectedColumnConfig = mColumnConfigFxList.get(position).getColumnConfig();
			
			// A click on a column already in the formula does nothing and shows no message.
			if (!columnIsAlreadySelected(selectedColumnConfig)){			
				if (selectedColumnConfig.getMarkType()!=null && selectedColumnConfig.getMarkType().getType().equals(MarkType.MARK_TYPE_OPEN_TEXT_TYPE)){
					CustomAlertDialog alertDialog = new CustomAlertDialog(FormulaFxDlgPagerTabs.this, null);
					alertDialog.showMessageDialog(getString(R.string.formulaGenerator_canNotSelectOpenTextColumn));
				}else if (selectedColumnConfig.isCalculated() && !checkCircularReferences(selectedColumnConfig)){
					CustomAlertDialog alertDialog = new CustomAlertDialog(FormulaFxDlgPagerTabs.this, null);
					alertDialog.showMessageDialog(getString(R.string.formulaGenerator_circularReferences));
				}else{
					FormulaFxDlgFragment fragment = ((FormulaFxDlgFragment)getParentFragment());
					fragment.addColumnConfig(mColumnConfigFxList.get(position));
					fragment.changePagerPage(0);
				}
			}
		}
	};
	
	/**
	 * Matches by guid; a null or empty selection list gives false.
	 */
	private boolean columnIsAlreadySelected(ColumnConfig columnConfig){
		boolean columnIsAlreadySelected = false;
		
		if (mSelectedColumnConfigFxList != null && mSelectedColumnConfigFxList.size() > 0){
			for (int i = 0; i < mSelectedColumnConfigFxList.size(); i++) {
				if (mSelectedColumnConfigFxList.get(i).getColumnConfig().getGuid().equals(columnConfig.getGuid())){
					columnIsAlreadySelected = true;
					break;
				}
			}
		}
		return columnIsAlreadySelected;
	}
	
	public void load(ArrayList<ColumnConfigFxListItem> selectedColumnConfigFxList) {	
		mSelectedColumnConfigFxList = selectedColumnConfigFxList;
		// The first load defaults to the tab of the column being edited, and later loads keep the
		// tab the user picked. mColumnConfig must be non-null here.
		if (mSelectedTab == null){
			mSelectedTab = mColumnConfig.getTab();
		}
		
		etTabs.setText(mSelectedTab.getTitle());
		loadColumnConfigList(mSelectedTab); 
	}
	
	private void loadColumnConfigList(final Tab selectedTab) {

		AdditioAsyncTask LoadColumnConfigList = new AdditioAsyncTask() {

			private final ProgressDialog progressDialog = new ProgressDialog(
					getActivity(), R.style.ProgressDialog);

			private final List<ColumnConfigFxListItem> tempColumnConfigFxList = new ArrayList<ColumnConfigFxListItem>();
			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				txtSelectAll.setVisibility(View.GONE);
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();

				// Cleared and refilled only in onPostExecute on the UI thread, so the
				// background thread never touches the adapter's list.
				tempColumnConfigFxList.clear();

			}

			@Override
			public void doInBackground() {
				// Raises the priority of the thread running the load.
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				try {
					List<ColumnConfig> ColumnConfigList = selectedTab
							.getAllColumnConfigListIgnoringHiddens();

					for (ColumnConfig columnConfig : ColumnConfigList) {

						// Si la columna es la misma que la actual no se añade
						// dado que no tiene sentido
						if (!columnConfig.getId().equals(mColumnConfig.getId())) {

							ColumnConfigFxListItem columnFxItem = ColumnConfigFxListItem.convertColumnConfig(columnConfig);
							
							//Si la columna ya esta seleccionada la marcamos
							ColumnConfigFxListItem existColumnConfigInFormulaList = ColumnConfigFxListItem.getColumnConfigListItemByIdFromIterable(mSelectedColumnConfigFxList, columnConfig.getId());
							if (existColumnConfigInFormulaList != null){
								columnFxItem.setAlreadySelected(true);
							}
							// Items are only gathered here; the shared list is swapped in
							// onPostExecute.
							tempColumnConfigFxList.add(columnFxItem);
						}
					}

					// libero cache de tab para no consumir memoria ram
					selectedTab.resetColumnConfigList();
				} catch (Exception e) {
					// On failure the list and the views keep their previous state.
					mSavedWithoutErrors = false;
				}

			}

			@Override
			public void onPostExecute() {

				// On success the shared list is replaced and the adapter invalidated, with views
				// toggled between the list and the "no columns" text.
				if (mSavedWithoutErrors) {
					mColumnConfigFxList.clear();
					if (tempColumnConfigFxList.size() > 0) {
						txtNoColumns.setVisibility(View.GONE);
						mColumnConfigFxListView.setVisibility(View.VISIBLE);
						mColumnConfigFxList.addAll(tempColumnConfigFxList);						
						mColumnConfigFxListAdapter.notifyDataSetInvalidated();
						txtSelectAll.setVisibility(View.VISIBLE);
						
					} else {
						mColumnConfigFxListAdapter.notifyDataSetInvalidated();
						txtSelectAll.setVisibility(View.GONE);
						txtNoColumns.setVisibility(View.VISIBLE);
						mColumnConfigFxListView.setVisibility(View.GONE);
					}
				} else if (!mColumnConfigFxList.isEmpty()) {
					txtSelectAll.setVisibility(View.VISIBLE);
				}

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

			}
		};

		LoadColumnConfigList.execute();

		if (!LoadColumnConfigList.isShutdown()) {
			LoadColumnConfigList.shutdown();
		}
	}
	

}
