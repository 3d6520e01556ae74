/*
 * Loads the user's ordered groups off the UI thread and shows them in a RecyclerView under folder
 * headers, for the copy-structure dialog. Each folder appears once as a header row in
 * listFolderItems, its groups are kept in mapGroupsFolded for FolderListAdapter, and groups with
 * no folder follow the sorted headers. Tapping a group finds it by id in groupList and asks the
 * parent GroupCopyStructureDlgFragment to move the pager to page 1 with that group.
 */
package com.melsavik.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.adapter.GroupListItems;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupCopyStructureDlgPagerGroups extends AdditioFragment {

	/**
	 * Holds this fragment so anonymous classes can hand it to FolderListAdapter.
	 */
	private GroupCopyStructureDlgPagerGroups self;
	private View rootView;
	private Context context;
	private FolderListAdapter folderListAdapter;
	private RecyclerView folderListView;
	private TypefaceTextView txtNoGroups;
	private List<Group> groupList;
	/**
	 * Top-level rows: folder headers first, then groups without a folder. Both collections are
	 * created once in the constructor and cleared in onPreExecute before each load.
	 */
	private ArrayList<FolderItem> listFolderItems;
	private Map<Folder, ArrayList<FolderItem>> mapGroupsFolded;


	public GroupCopyStructureDlgPagerGroups() {
		self = this;
		listFolderItems = new ArrayList<FolderItem>();
		mapGroupsFolded = new HashMap<Folder, ArrayList<FolderItem>>();		
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		rootView = inflater.inflate(R.layout.pager_group_copy_structure_groups, container, false);
		// Now access the elements of the layout.
		folderListView = (RecyclerView) rootView.findViewById(R.id.rv_folder_list_items);
		txtNoGroups = (TypefaceTextView)rootView.findViewById(R.id.txt_no_groups);
		return rootView;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// An adapter over the still-empty collections is attached first, so the RecyclerView has
		// one before loading; loadGroupList replaces it when the data arrives.
		folderListAdapter = new FolderListAdapter(listFolderItems, mapGroupsFolded, self);

		((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);

		folderListView.setLayoutManager(new LinearLayoutManager(context) {
			@Override
			public boolean canScrollVertically() {
				return true;
			}
		});

		folderListView.setAdapter(folderListAdapter);
		folderListView.setHasFixedSize(false);

		loadGroupList();
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * The item is captured in a final local for the Runnable; groupList is read only when the row
	 * is tapped, after the load has filled it.
	 */
	private Runnable clickListener(GroupListItems p) {
		final GroupListItems item = p;
		return new Runnable() {
            @Override
            public void run() {
            	Group group = Group.getEntityFromIterableById(groupList, item.getId());
            	((GroupCopyStructureDlgFragment)getParentFragment()).changePagerPage(1, group, null);
            }
		};  
    }
		
	private void loadGroupList() {
		AdditioAsyncTask loadGroupListAdapterAsyncTask = new AdditioAsyncTask() {
			private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
			Boolean mSavedWithoutErrors = true;
			LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
			@Override
			public void onPreExecute() {
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
				listFolderItems.clear();
				mapGroupsFolded.clear();
			}
			@Override
			public void doInBackground() {
				try {
					groupList = Group.getOrderedGroups(((AppCommons)context).getDaoSession(), null , null, loginManager.userIsStarter());
				} catch (Exception e) {
					// On any failure the lists stay empty and the empty text is shown.
					mSavedWithoutErrors = false;
				}
			}
			@Override
			public void onPostExecute() {
				if (mSavedWithoutErrors){
					if (groupList.size() > 0) {
						txtNoGroups.setVisibility(View.GONE);

						ArrayList<FolderItem> groupsWithNoFolder = new ArrayList<FolderItem>();

						// Each group becomes a type 0 row whose selected state mirrors the group's
						// show-in-calendar flag. A folder header is added only the first time its
						// folder is met, and every group in a folder goes into that folder's list
						// in the map. Example: A in F1, B with no folder, C in F1 and D in F2 give
						// headers [F1, F2], map entries F1 to [A, C] and F2 to [D], with B held
						// aside.
						for (GroupListItems listItem : GroupListItems.convertGroupList(groupList)){
							Group group = Group.getEntityFromIterableById(groupList, listItem.getId());
							Folder folder = group.getFolder();
							listItem.setSelected(group.getShowInCalendar());

							// Type 0: group item
							FolderItem folderItem = new FolderItem(0, listItem);
							folderItem.setOnClickListener(clickListener(listItem));
							if (folder != null) {
								// Type -1: folder header
								final FolderItem folderItemToInsert = new FolderItem(-1, folder);
								if (mapGroupsFolded.containsKey(folder)) {
									mapGroupsFolded.get(folder).add(folderItem);
								}else{
									listFolderItems.add(folderItemToInsert);
									ArrayList<FolderItem> aux = new ArrayList<FolderItem>();
									aux.add(folderItem);
									mapGroupsFolded.put(folder, aux);
								}
							}else{
								groupsWithNoFolder.add(folderItem);
							}
						}

						//Order folders
						Collections.sort(listFolderItems, new Comparator<FolderItem>() {
							@Override
							public int compare(FolderItem lhs, FolderItem rhs) {
								if (lhs.type == -1 && rhs.type == -1) {
									Folder lhsObj = (Folder)lhs.object;
									Folder rhsObj = (Folder)rhs.object;
									if (lhsObj.getPosition() > (rhsObj.getPosition())){
										return 1;
									}else if (lhsObj.getPosition().equals(rhsObj.getPosition())){
										return 0;
									}else{
										return -1;
									}
								}else{
									return 0;
								}
							}
						});

						//Add groups with no folder
						listFolderItems.addAll(groupsWithNoFolder);

						// A new adapter over the filled collections replaces the empty one set in
						// onActivityCreated.
						folderListAdapter = new FolderListAdapter(listFolderItems, mapGroupsFolded, self);
						folderListView.setAdapter(folderListAdapter);
						
					} else {
						txtNoGroups.setVisibility(View.VISIBLE);
					}
				} else {
					txtNoGroups.setVisibility(View.VISIBLE);
				}
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		};
		loadGroupListAdapterAsyncTask.execute();
		if(!loadGroupListAdapterAsyncTask.isShutdown()){
			loadGroupListAdapterAsyncTask.shutdown();
		}
	}
}
