/*
 * Shows the tabs of one group in a list and returns the tab the user picks to the fragment that
 * opened the dialog. onCreate reads the optional group argument and creates the lists.
 * onActivityCreated attaches an adapter over the shared items list and starts an async load. That
 * load fills mTabList from the group and rebuilds the rows from it. A row tap looks its tab up in
 * mTabList by the row's id, sends it back through the target fragment's onActivityResult, and
 * closes the dialog.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melsavik.adapter.GenericListAdapter;
import com.melsavik.adapter.GenericListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;
import com.melsavik.model.TabDao;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class TabPickerDlgFragment extends CustomDialogFragment {

	private ListView lvTabs;
	private TypefaceTextView txtTitle;
	
	private GenericListAdapter tabListAdapter;
	/**
	 * Backing list of tabListAdapter; each load clears and refills it in place, so the adapter
	 * keeps seeing the same list object.
	 */
	private ArrayList<GenericListItem> items;
	/**
	 * Refilled together with items on each successful load, so it holds the same rows.
	 */
	private ArrayList<GenericListItem> itemsInitial;
	
	/**
	 * Tab entities behind the rows; the click handler finds the chosen tab here by row id, so this
	 * list and items must come from the same load.
	 */
	private List<Tab> mTabList;
	private Group mGroup;

	private Context mContext;
	
	private View rootView;
	
	public static TabPickerDlgFragment newInstance() {
		return new TabPickerDlgFragment();
	}
	
	/**
	 * The group travels as a Serializable under the key "Group", which onCreate reads back.
	 */
	public static TabPickerDlgFragment newInstance(Group pGroup) {
		TabPickerDlgFragment f = new TabPickerDlgFragment();
		
		Bundle args = new Bundle();
		
		args.putSerializable("Group", pGroup);
		f.setArguments(args);
		
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// Style 0 is DialogFragment.STYLE_NORMAL, and theme 0 lets that style use its default
		// theme.
		setStyle(0, 0);

		// Coger el grupo seleccionado
		if (getArguments() != null && getArguments().containsKey("Group")) {
			mGroup = (Group) getArguments().getSerializable("Group");
		}
		
		// Created once here so the adapter built in onActivityCreated and the async load share the
		// same list instances.
		mTabList = new ArrayList<Tab>();
		items = new ArrayList<>();
		itemsInitial = new ArrayList<>();
		
		if (!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("TabPickerDlgFragment");
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Hide the application's titlebar
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// El diálogo no se cerrará si clickamos fuera de él.
		getDialog().setCanceledOnTouchOutside(false);

		// Hacemos el dialog completamente transparente
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// Hacemos el dialog sin animación
		getDialog().getWindow().setWindowAnimations(R.style.DialogNoAnimation);
		
		mContext = getActivity();
			
		View v = inflater.inflate(R.layout.dlgfragment_tab_picker, container, false);
		rootView = v;
		
		lvTabs = (ListView)v.findViewById(R.id.lv_tabs);	
		txtTitle =  (TypefaceTextView) v.findViewById(R.id.txt_title);

		// Volver
		LinearLayout llBack = (LinearLayout) v.findViewById(R.id.ll_back);
		llBack.setOnClickListener(new DebouncedOnClickListener (Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View pV) {
				dismiss();
			}
		});
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The size is re-applied on every resume, when the dialog window exists.
		setDialogDimensions();
	}

	private void loadTabs() {
        txtTitle.setText(getString(R.string.report_reportWidgets_selectTab));
		loadTabList();		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only phones get the size re-applied after a configuration change; on tablets the size
		// set in onResume is kept.
		if (! ((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
			setDialogDimensions();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter is built only once, over items, so later calls reuse it and the list it
		// watches.
		if (tabListAdapter == null) {
			tabListAdapter = new GenericListAdapter(mContext, items);
			lvTabs.setAdapter(tabListAdapter);
		}
	
		// Sets the title and starts the async load; rows appear only when onPostExecute notifies
		// the adapter.
		loadTabs();	

		lvTabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				Intent i = new Intent();
				Bundle extras = new Bundle();

				// Each row's view holder carries the tab id that convertItem stored, which links
				// the row back to mTabList.
				GenericListAdapter.ViewHolder vh = (GenericListAdapter.ViewHolder) view.getTag();

				// Search tab
				Tab tab = Tab.getEntityFromIterableById(mTabList, vh.getId());
				
				extras.putSerializable("Tab", tab);
				i.putExtras(extras);

				// The tab goes back under the extra "Tab" with RESULT_OK, so a target fragment
				// must have been set before the dialog was shown.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
				dismiss();
			}
		});
				
		super.onActivityCreated(savedInstanceState);
	}
	
	private void loadTabList() {
		AdditioAsyncTask asyncTask = new AdditioAsyncTask() {
			Boolean mSavedWithoutErrors = true;
			private TabDao tabDao;
			List<GenericListItem> tempListItems;

			@Override
			public void onPreExecute() {
				DaoSession daoSession = ((AppCommons)mContext.getApplicationContext()).getDaoSession();
				tabDao = daoSession.getTabDao();
				tempListItems = new ArrayList<>();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				try {
					// mTabList is emptied and refilled in place on the worker thread, so the click
					// handler's reference stays valid.
					mTabList.clear();
					mTabList.addAll(mGroup.getTabListWithoutAssistance());
					
				} catch (Exception e) {
					if (!Constants.DEVELOPMENT_MODE) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
					// With the flag false, onPostExecute leaves the list and adapter as they were.
					mSavedWithoutErrors = false;
				}
			}

			@Override
			public void onPostExecute() {
				if (mSavedWithoutErrors) {
					
					// Each Tab becomes a row coloured with the group's colour and carrying the tab
					// id and title; false is passed as the checked flag.
					tempListItems = GenericListItem.convertItems(mTabList, false, new GenericListItem.ItemBuilder<Tab>() {
						@Override
						public GenericListItem convertItem(Tab item, boolean pIsChecked) {
							GenericListItem g = new GenericListItem();
							g.setColor(mGroup.getRGBColor());
							g.setId(item.getId());
							g.setTitle(item.getTitle());
							return g;
						}
					});
						
					items.clear();
					itemsInitial.clear();
						
					if (tempListItems.size() > 0) {
						items.addAll(tempListItems);
						itemsInitial.addAll(tempListItems);
					}
					
					// Runs even when the load returned no tabs, so a reload that finds nothing
					// clears the shown rows.
					tabListAdapter.notifyDataSetChanged();
				}
			}
		};

		asyncTask.execute();
		
		if (!asyncTask.isShutdown()) {
			asyncTask.shutdown();
		}
	}
	
}
