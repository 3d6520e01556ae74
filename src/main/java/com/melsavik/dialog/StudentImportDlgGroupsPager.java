/*
 * Lists the groups available as an import source, as folder header rows and ungrouped group rows,
 * for the groups page of StudentImportDlgFragment. onActivityCreated sets up the RecyclerView with
 * an adapter over the shared list and map, then starts loadGroupList. That method queries the
 * groups in the background and rebuilds the rows on completion: each folder header appears once
 * with its groups kept in mapGroupsFolded, and unfoldered groups follow the headers. Tapping a
 * group looks it up by id and asks the parent dialog to show page 2 for it, so this fragment must
 * be hosted by StudentImportDlgFragment.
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
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudentImportDlgGroupsPager extends AdditioFragment {

	/**
	 * Used inside the anonymous task, where this refers to the task rather than the fragment.
	 */
	private StudentImportDlgGroupsPager self = this;

	private Context context;
	private View rootView;

	private FolderListAdapter folderListAdapter;
	private Group group;
	private List<Group> groupList;

	/**
	 * Top-level rows: folder headers (type -1), followed by groups without a folder (type 0).
	 */
	private ArrayList<FolderItem> listFolderItems = new ArrayList<FolderItem>();
	/**
	 * Group rows per folder, kept out of the top-level list and grouped by whichever Folder keys
	 * compare equal in the map.
	 */
	private Map<Folder, ArrayList<FolderItem>> mapGroupsFolded = new HashMap<Folder, ArrayList<FolderItem>>();
    private RecyclerView folderListView;
	private TypefaceTextView txtNoGroups;

	public static StudentImportDlgGroupsPager newInstance(Group group) {
		StudentImportDlgGroupsPager pagerFragment = new StudentImportDlgGroupsPager();
		Bundle bundle = new Bundle();

		if (group != null) {
			bundle.putSerializable("Group", group);
		}

		pagerFragment.setArguments(bundle);
		return pagerFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialization
		if (getArguments() != null) {
			if (getArguments().containsKey("Group")) {
				this.group = (Group) getArguments().getSerializable("Group");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = getActivity().getApplicationContext();
		rootView = inflater.inflate(R.layout.pager_student_import_groups, container, false);
		folderListView = rootView.findViewById(R.id.rv_folder_list_items);
		txtNoGroups = rootView.findViewById(R.id.txt_no_groups);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		folderListAdapter = new FolderListAdapter(listFolderItems, mapGroupsFolded, self);
		// Requires a destination group in the arguments, since its colour is read here and its id
		// is read in the load.
		folderListAdapter.setColor(group.getRGBColor());
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) folderListView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        // Vertical scrolling is reported as always allowed.
        folderListView.setLayoutManager(new LinearLayoutManager(context){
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

	private Runnable clickListener(final GroupListItems itemGroup) {
		return new Runnable() {

			@Override
			public void run() {
				// The group is resolved by id from groupList at click time, so it reflects the
				// last completed load.
				Group selectedGroup = Group.getEntityFromIterableById(groupList, itemGroup.getId());
				((StudentImportDlgFragment) getParentFragment()).changePagerPage(2, selectedGroup);
			}
		};
	}

	private void loadGroupList() {
		AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

			private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
				// Both collections are cleared before loading so that a reload does not duplicate
				// rows.
				listFolderItems.clear();
				mapGroupsFolded.clear();
			}

			@Override
			public void doInBackground() {

				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				try {
					groupList = Group.getOrderedGroups(((AppCommons) context).getDaoSession(), null, group.getId(),
							false);
				} catch (Exception e) {
					// On failure, onPostExecute builds nothing and only closes the progress
					// dialog.
					mSavedWithoutErrors = false;
				}

			}

			@Override
			public void onPostExecute() {

				if (mSavedWithoutErrors) {
					// An empty result shows the no-groups text and leaves the existing adapter in
					// place.
					if (groupList.size() > 0) {

						txtNoGroups.setVisibility(View.GONE);

						ArrayList<FolderItem> constGroupsItems = new ArrayList<FolderItem>();

						List<GroupListItems> items = GroupListItems.convertGroupList(groupList);
						for (GroupListItems itemGroup : items) {
							Folder folder = Group.getEntityFromIterableById(groupList, itemGroup.getId())
									.getFolder();
							FolderItem groupItem = new FolderItem(0, itemGroup);

							groupItem.setOnClickListener(clickListener(itemGroup));

							if (folder != null) {
								// The first group of a folder adds its header and a new list;
								// later groups are appended to that list. Example: A in folder F,
								// B without a folder and C in F give top rows [F, B] and the map
								// entry F→[A, C].
								FolderItem folderItem = new FolderItem(-1, folder);

								if (mapGroupsFolded.containsKey(folder)) {
									mapGroupsFolded.get(folder).add(groupItem);
								} else {
									listFolderItems.add(folderItem);
									ArrayList<FolderItem> folderItems = new ArrayList<FolderItem>();
									folderItems.add(groupItem);
									mapGroupsFolded.put(folder, folderItems);
								}
							} else {
								constGroupsItems.add(groupItem);
							}
						}

						// At this point the list holds only folder headers, so every comparison
						// orders by folder position and the sort keeps equal positions in their
						// order.
						Collections.sort(listFolderItems, new Comparator<FolderItem>() {
							@Override
							public int compare(FolderItem item1, FolderItem item2) {

								// Si los 2 son carpetas, entonces compara
								// posiciones
								if (item1.type == -1 && item2.type == -1) {

									Folder folder1 = (Folder) item1.object;
									Folder folder2 = (Folder) item2.object;

									if (folder1.getPosition() > folder2.getPosition())
										return 1;
									else if (folder1.getPosition().equals(folder2.getPosition()))
										return 0;
									else
										return -1;
								}

								return 0;
							}
						});

						// Ungrouped groups are appended after the sorted folder headers.
						listFolderItems.addAll(constGroupsItems);
						// A fresh adapter is set rather than notifying the old one.
						folderListAdapter = new FolderListAdapter(listFolderItems, mapGroupsFolded, self);
						folderListAdapter.setColor(group.getRGBColor());
						folderListView.setAdapter(folderListAdapter);
					} else {
						txtNoGroups.setVisibility(View.VISIBLE);
					}

				}

				// The progress dialog is closed on every outcome, including failure.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};
		additioAsyncTask.execute();

		if (!additioAsyncTask.isShutdown())
			additioAsyncTask.shutdown();
	}

}
