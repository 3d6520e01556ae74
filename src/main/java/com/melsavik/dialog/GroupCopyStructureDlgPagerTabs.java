/*
 * Lists the tabs of a chosen group as a checkable list inside a pager dialog, so the user can pick
 * which tabs and column configurations to copy. update() stores the group, resets and tints the
 * select-all box and starts loadTabList(), which fills the shared tabListItems list in the
 * background and refreshes the adapter. The select-all box and each row checkbox push their state
 * down to columns through the DAO session, and updateAllSelectedView() keeps select-all in step
 * with the rows. update() relies on onCreateView and onActivityCreated having run, since it uses
 * the checkbox, text views and adapter they set up.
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

import com.melsavik.adapter.ColumnConfigListItem;
import com.melsavik.adapter.TabListAdapter;
import com.melsavik.adapter.TabListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupCopyStructureDlgPagerTabs extends AdditioFragment
{

	private Context mContext;

    private ListView mTabListView;
    private ArrayList<TabListItem> tabListItems;
    private TabListAdapter mTabListAdapter;
	private View mRootView;
	private CheckBox mCbSelectAll;
	private AdapterView.OnItemClickListener lvTabsOnItemClickListener;
	private TypefaceTextView mTxtNoTabs;
	private TypefaceTextView mTxtSelectAll;
	private Group selectedGroup;



	public GroupCopyStructureDlgPagerTabs(){
        // Built in the constructor so it exists before onActivityCreated and loadTabList attach
        // it. The tab is found by the id kept on the row's ViewHolder rather than by position.
        // Only a selected tab with at least one column config opens pager page 2, and any other
        // tap does nothing.
        lvTabsOnItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TabListAdapter.ViewHolder vh = (TabListAdapter.ViewHolder) view.getTag();
				TabListItem clickedTab = TabListItem.getTabListItemByIdFromIterable(tabListItems, vh.getId());
				if (clickedTab!=null){
					if (clickedTab.getSelected()){
						if (clickedTab.getTab()!=null && clickedTab.getTab().getColumnConfigList().size()>0){
							// The cast holds only while this fragment is hosted by a
							// GroupCopyStructureDlgFragment; any other parent throws
							// ClassCastException.
							GroupCopyStructureDlgFragment gcsdf = (GroupCopyStructureDlgFragment) getParentFragment();
							gcsdf.changePagerPage(2, null, clickedTab);
						}
					}
				}
			}
		};

	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// This one list object is shared with the adapter and the load task, which clear and
		// refill it in place, so the adapter keeps reading the same list.
		tabListItems = new ArrayList<TabListItem>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // The application context is kept because the checkbox listeners cast it to AppCommons to
        // reach the DAO session.
        this.mContext = getActivity().getApplicationContext();

		mRootView = inflater.inflate(R.layout.pager_group_copy_structure_tabs,
				container, false);

		mTabListView = (ListView)  mRootView.findViewById(R.id.lv_tabs);
		mCbSelectAll = (CheckBox) mRootView.findViewById(R.id.cb_select_all);
        mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
		mTxtNoTabs = (TypefaceTextView) mRootView.findViewById(R.id.txt_no_tabs);
		mTxtSelectAll = (TypefaceTextView) mRootView.findViewById(R.id.txt_select_all);

		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
        // The adapter is created only on the first call, so a recreated view reuses it and its
        // items. Checking select-all here fires cbSelectAllListener, which at this point loops
        // over a still-empty list and just redraws.
        if (mTabListAdapter == null)
        {
            mTabListAdapter = new TabListAdapter(mContext, tabListItems,
                    R.layout.list_item_tab, true);
			mCbSelectAll.setChecked(true);
        }

		mTabListAdapter.setCheckBoxOnCheckedChangeListener(listCheckBoxesOnCheckedChangeListener);


		mTabListView.setAdapter(mTabListAdapter);
		mTabListView.setOnItemClickListener(lvTabsOnItemClickListener);
		
		super.onActivityCreated(savedInstanceState);
	}

    /**
     * Marks every tab, and touches only columns whose state differs from the new one, handing the
     * DAO session and the full list to setSelected. The list is redrawn once at the end.
     */
    private CompoundButton.OnCheckedChangeListener cbSelectAllListener = new CompoundButton.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            for (TabListItem tab: tabListItems){
                tab.setSelected(isChecked);
                for(ColumnConfigListItem column: tab.getColumnConfigListItemList()){
                    if (column.getSelected() != isChecked){
                        column.setSelected(((AppCommons)mContext).getDaoSession(),isChecked,tabListItems);
					}
                }
            }
            mTabListAdapter.notifyDataSetChanged();
        }
    };

    private CompoundButton.OnCheckedChangeListener listCheckBoxesOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The row checkbox carries its tab id as a Long in its tag; a tab not found in the
            // list is ignored.
            TabListItem tabListItem = TabListItem.getTabListItemByIdFromIterable(tabListItems,(Long) buttonView.getTag());
            if (tabListItem!=null){
                tabListItem.setSelected(isChecked);
                //Seleccionamos o deseleccionamos todas las columnas junto con la pestaña.
				if (isChecked) {
					tabListItem.selectAllColumnConfigListItems(((AppCommons) mContext).getDaoSession(),tabListItems);
				}else{
					tabListItem.deselectAllColumnConfigListItems(((AppCommons) mContext).getDaoSession(),tabListItems);
				}

				mTabListAdapter.notifyDataSetChanged();
                updateAllSelectedView(tabListItem);

            }
        }
    };

    /**
     * The select-all listener is detached while its state changes; otherwise setChecked would run
     * cbSelectAllListener and cascade to every tab. Checking a tab ticks select-all only when
     * every tab is now selected, for example 3 of 3; with 2 of 3 it is left as is. Unchecking any
     * tab always clears it.
     */
    private void updateAllSelectedView(TabListItem tabListItem){
        mCbSelectAll.setOnCheckedChangeListener(null);
        if (tabListItem.getSelected()){
            Boolean allSelected = true;
            for(TabListItem tab: tabListItems){
                if (!tab.getSelected()){
                    allSelected = false;
                    break;
                }
            }
            if (allSelected){
                mCbSelectAll.setChecked(true);
            }
        }else{
            mCbSelectAll.setChecked(false);
        }

        mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
    }

	/**
	 * Does nothing until onActivityCreated has created the adapter.
	 */
	public void refresh(){
		if (mTabListAdapter!=null)
			mTabListAdapter.notifyDataSetChanged();
	}

	/**
	 * A null group is stored but leaves the list and views untouched. Otherwise select-all is
	 * reset to checked without cascading, since a fresh list is about to be loaded.
	 */
	public void update(Group selectedGroup) {
		this.selectedGroup = selectedGroup;
		if (this.selectedGroup!=null){
			mCbSelectAll.setOnCheckedChangeListener(null);
			mCbSelectAll.setChecked(true);
			mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);

			//colors
			mTxtSelectAll.setTextColor(this.selectedGroup.getRGBColor());
			Drawable wrappedDrawable = mCbSelectAll.getBackground();
			if (wrappedDrawable != null) {
				// mutate() gives this background its own state, so the MULTIPLY tint in the group
				// colour does not spread to other views sharing the same drawable.
				Drawable drawableToMutate = wrappedDrawable.mutate();
				drawableToMutate.setColorFilter(selectedGroup.getRGBColor(), PorterDuff.Mode.MULTIPLY);
			}

			loadTabList();
		}

	}

	public ArrayList<TabListItem> getTabListItem(){return tabListItems;}

	private void loadTabList(){
		/*
		 * Cargamos en segundo plano las pestañas copiables del grupo
		 * seleccionado
		 */
		AdditioAsyncTask aat = new AdditioAsyncTask() {

			private ProgressDialog progressDialog = new ProgressDialog(
					getActivity(), R.style.ProgressDialog);
			private ArrayList<TabListItem> temptabListItems = new ArrayList<TabListItem>();

			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
				// Clearing on the UI thread before the background work removes the previous
				// group's tabs at once, while the dialog shows.
				tabListItems.clear();
				refresh();
			}

			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(
						Thread.MAX_PRIORITY);

				// Items go into a private temporary list and join the shared list only in
				// onPostExecute, so the adapter's list is not changed off the UI thread. Any
				// exception sets mSavedWithoutErrors to false, and then nothing is added.
				try {
					List<com.melsavik.model.Tab> tabListSelectedGroup = selectedGroup.getTabList();

					for (com.melsavik.model.Tab tab : tabListSelectedGroup) {
                        if(isCopyableTab(tab)) {
                            TabListItem item = TabListItem.convertTab(tab);
                            temptabListItems.add(item);
                        }

					}

				} catch (Exception e) {
					mSavedWithoutErrors = false;
				}
			}


            /***
             * Excluye las pestañas de asistencia y las pestañas con tipo
             * que no son la pestaña por defecto
             */
            private boolean isCopyableTab(com.melsavik.model.Tab tab){
                // A tab is copyable when it is not an assistance tab (null counts as not) and
                // either has no type or is the default tab.
                return (tab.getIsAssistance() == null || !tab.getIsAssistance())
                        && (tab.getType() == null || tab.isDefaultTab());
            }

			@Override
			public void onPostExecute() {

				// After an error the list stays empty and mTxtNoTabs keeps its previous
				// visibility; the progress dialog is dismissed in every case.
				if (mSavedWithoutErrors) {
					if (temptabListItems.size() > 0) {

						mTxtNoTabs.setVisibility(View.GONE);
						tabListItems.addAll(temptabListItems);
						mTabListAdapter.notifyDataSetChanged();

						mTabListView.setOnItemClickListener(lvTabsOnItemClickListener);

					} else {
						mTxtNoTabs.setVisibility(View.VISIBLE);
					}
				}

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

			}

		};
		aat.execute();

		if (!aat.isShutdown()) {
			aat.shutdown();
		}
	}
}
