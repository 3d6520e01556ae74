/*
 * Selector page that lists every group and passes the chosen one to psm.OnItemSelected in a Bundle
 * under "Group". onCreateView inflates the shared selector layout, hides add, search and quick
 * scroll, shows the "nothing" row and wires the left and right areas to psm callbacks.
 * onActivityCreated creates the adapter over listItems once, attaches the click listener and calls
 * refresh. refresh clears both lists and runs an AdditioAsyncTask that loads groups in the
 * background and fills listItems afterwards. The click handler resolves rows against the same
 * groups list the loader fills.
 */
package com.melsavik.additio;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsavik.adapter.GroupListAdapter;
import com.melsavik.adapter.GroupListItems;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;

import java.util.ArrayList;

public class AnnotationsPagerGroupFragment extends AnnotationSelectorFragment {

	private Context context;
	private DaoSession daoSession;
	/**
	 * Created once and backed by listItems, so each change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	GroupListAdapter listAdapter;

	/**
	 * Replaced by the loader's result; item clicks look up ids in whatever list this field holds
	 * at that moment.
	 */
	private ArrayList<Group> groups = new ArrayList<>();
	/**
	 * Final so the adapter keeps the same list instance; it is only cleared and refilled in place.
	 */
	private final ArrayList<GroupListItems> listItems = new ArrayList<>();

	public AnnotationsPagerGroupFragment() {
	}

	public static AnnotationsPagerGroupFragment newInstance() {
		AnnotationsPagerGroupFragment myFragment = new AnnotationsPagerGroupFragment();

		final Bundle args = new Bundle();

		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = container.getContext();
		View v = inflater.inflate(R.layout.pager_annotation_selector, container, false);

		// Kept for the background query in loadList.
		daoSession = ((AppCommons)context.getApplicationContext()).getDaoSession();

		ImageView ivAddResource = (ImageView) v.findViewById(R.id.iv_add_resource);
		ivAddResource.setColorFilter(context.getResources().getColor(R.color.additio_new_black), PorterDuff.Mode.MULTIPLY);

		LinearLayout layoutRight = (LinearLayout) v.findViewById(R.id.layout_right);
		layoutRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				psm.OnClickNothing();
			}
		});
		LinearLayout layoutLeft = (LinearLayout) v.findViewById(R.id.layout_left);
		layoutLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				psm.OnClickEditAnnotations();
			}

		});
		TypefaceTextView txtTitle = (TypefaceTextView) v.findViewById(R.id.txt_title);
		txtTitle.setText(context.getResources().getString(R.string.annotation_selectGroup));
		
		// The title shows only on tablets.
		if(!((AppCommons)context.getApplicationContext()).getIsTablet())
			txtTitle.setVisibility(View.GONE);
		
		v.findViewById(R.id.txt_nothing).setVisibility(View.VISIBLE);
		
		ivAddResource.setVisibility(View.GONE);
		v.findViewById(R.id.layout_search).setVisibility(View.GONE);
		v.findViewById(R.id.quickscroll).setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The adapter field persists across view recreation for the same fragment instance, so it
		// is created once.
		if (listAdapter == null) {
			listAdapter = new GroupListAdapter(context, listItems,
					R.layout.list_item_group);
			setListAdapter(listAdapter);
		}

		// The listener is attached whenever the current list view does not have one yet, which
		// includes a view recreated after the first load filled the list.
		if (getListView().getOnItemClickListener() == null) {
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Rows are matched by the holder's id, not by position; a row with no holder
					// or id, or an id absent from groups, is ignored.
					GroupListAdapter.ViewHolder holder = (GroupListAdapter.ViewHolder) view.getTag();
					if (holder != null && holder.getId() != null) {
						Group selectedGroup = null;
						selectedGroup = Group.getEntityFromIterableById(groups, holder.getId());
						if (selectedGroup != null) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("Group", selectedGroup);
							psm.OnItemSelected(view, bundle);
						}
					}
				}
			});
		}
		
		refresh();
		super.onActivityCreated(savedInstanceState);
	}

	
	private void loadList() {
		AdditioAsyncTask loadTask = new AdditioAsyncTask() {			

			private final ProgressDialog progressDialog = new ProgressDialog(
					context, R.style.ProgressDialog);
			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				// The progress dialog appears only when the list is empty, and only if the
				// fragment is attached and visible.
				if (listItems.size() < 1) {
					progressDialog.setMessage(getString(R.string.loading));
					if (!isDetached() && isVisible())
						progressDialog.show();
				}
			}

			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				try{
					// Get all groups in order
					groups = Group.getOrderedGroups(daoSession, null, null, false);	
				}
				catch(Exception ex){
					mSavedWithoutErrors = false;
				}
				
			}

			@Override
			public void onPostExecute() {

				// A failed or empty load leaves listItems empty, and the dialog is dismissed in
				// every case.
				if (mSavedWithoutErrors && groups.size() > 0) {
					listItems.addAll(GroupListItems.convertGroupList(groups));
					listAdapter.notifyDataSetChanged();
				}
				
				if(progressDialog.isShowing()) progressDialog.dismiss();
			}
		};
		loadTask.execute();
		if (!loadTask.isShutdown()) loadTask.shutdown();
	}

	
	private void refresh() {
		// Both lists are cleared before loading because onPostExecute appends with addAll; without
		// this a second refresh would duplicate every row.
		groups.clear();
		listItems.clear();
		loadList();
	}

}
