/*
 * Shows the user's groups, arranged under folders, and lets each group be toggled for showing in
 * the calendar. onActivityCreated sets up the list and starts a background load of ordered groups.
 * That load builds folder header rows (type -1) and group rows (type 0), and seeds selectedGroups
 * from each group's current showInCalendar flag. A tap on a group row toggles it in selectedGroups
 * and sets hasChanges. Save writes the flag of each loaded group and closes, while Cancel asks for
 * confirmation only when hasChanges is set.
 */
package com.melsavik.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.adapter.GroupListItems;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.GroupDao;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class GroupCalendarVisibilityDlgFragment extends CustomDialogFragment {

	private Context context;
	private DaoSession daoSession;

	/**
	 * Lets inner listeners and the async task refer to the fragment itself.
	 */
	GroupCalendarVisibilityDlgFragment self = this;

	@BindView(R.id.txt_cancel)
	TypefaceTextView txtCancel;
	@BindView(R.id.txt_save)
	TypefaceTextView txtSave;
	@BindView(R.id.txt_title)
	TypefaceTextView txtTitle;

	/**
	 * Set by any toggle, even one that is later undone.
	 */
	private Boolean hasChanges = false;

	@BindView(R.id.rv_folder_list_items)
	RecyclerView folderListView;
	private ArrayList<FolderItem> listFolderItems = new ArrayList<>();
	/**
	 * Maps each folder to its group rows; listFolderItems holds the folder headers first and then
	 * the groups with no folder.
	 */
	private Map<Folder, ArrayList<FolderItem>> mapGroupsFolded = new HashMap<>();

	private FolderListAdapter folderListAdapter;

	private ArrayList<Group> groups;

	/**
	 * Membership decides the flag that Save writes; contains and remove rely on Group equality.
	 */
	private ArrayList<Group> selectedGroups = new ArrayList<>();

	public static GroupCalendarVisibilityDlgFragment newInstance() {
		return new GroupCalendarVisibilityDlgFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Style 0 is STYLE_NORMAL, and theme 0 keeps the default theme.
		this.setStyle(0, 0);

		if (!Constants.DEVELOPMENT_MODE) {
			// Creamos entrada de log para registro en el log
			FirebaseCrashlytics.getInstance().log("GroupCalendarVisibilityDlgFragment");
		}

		groups = new ArrayList<>();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// requestFeature must run before the dialog's content is set, which happens after
		// onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		// Creamos un drawable transparente para eliminar el background gris por
		// defecto del Dialogfragment
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		View view = inflater.inflate(R.layout.dlgfragment_group_calendar_visibility, container,
				false);

		context = getActivity();
		AppCommons appCommons = (AppCommons) getActivity().getApplicationContext();
		daoSession = appCommons.getDaoSession();

		// Views must be bound before initializeViews attaches listeners to them.
		ButterKnife.bind(self, view);
		initializeViews();
		return view;
	}

	private void initializeViews(){

		txtCancel.setOnClickListener(new DebouncedOnClickListener((long) Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				if (hasChanges){
					final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE){
								dismiss();
							}
						}
					};
					new CustomAlertDialog(self, positiveListener)
							.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
				}else{
					dismiss();
				}
			}
		});

		txtSave.setOnClickListener(new DebouncedOnClickListener((long) Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				// Every loaded group is written, so an unselected group has its flag cleared; this
				// means one update per group, on the UI thread.
				for (Group group : groups) {
					if (selectedGroups.contains(group)){
						group.setShowInCalendar(true);
					}else{
						group.setShowInCalendar(false);
					}
					group.getDao(context).update(group);
				}
				dismiss();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Starts on the empty lists; loadList later replaces this adapter with a filled one.
		folderListAdapter = new FolderListAdapter(listFolderItems, mapGroupsFolded, this, true);
		folderListAdapter.setSelectFolderMode(true);
		((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);
		folderListView.setLayoutManager(new LinearLayoutManager(context) {
			@Override
			public boolean canScrollVertically() {
				return true;
			}
		});
		folderListView.setAdapter(folderListAdapter);
		folderListView.setHasFixedSize(false);

		loadList();
		super.onActivityCreated(savedInstanceState);
	}

	private Runnable clickListener(final GroupListItems groupListItem, final FolderItem folderItem) {
		return new Runnable() {
			@Override
			public void run() {

				AppCommons appCommons = (AppCommons) context.getApplicationContext();
				DaoSession daoSession = appCommons.getDaoSession();

				GroupDao groupDao = daoSession.getGroupDao();
				// The group is loaded again and refreshed, so it reflects the stored row before
				// being compared with selectedGroups.
				Group group = groupDao.load(groupListItem.getId());
				groupDao.refresh(group);

				GroupListItems groupItems = (GroupListItems) folderItem.object;
				if (selectedGroups.contains(group)){
					selectedGroups.remove(group);
					groupItems.setSelected(false);
				}else{
					selectedGroups.add(group);
					groupItems.setSelected(true);
				}
				hasChanges = true;

				// A new adapter is set instead of notifying the old one, which redraws the whole
				// list to show the toggled state.
				folderListAdapter = new FolderListAdapter(listFolderItems, mapGroupsFolded, self, true);
				folderListView.setAdapter(folderListAdapter);
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();

		setSyncDialogDimensions();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setSyncDialogDimensions();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadList(){
		AdditioAsyncTask LoadV2GroupList = new AdditioAsyncTask() {
			private ProgressDialog progressDialog = new ProgressDialog(context,
					R.style.ProgressDialog);

			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				listFolderItems.clear();
				mapGroupsFolded.clear();
				progressDialog.setMessage(getString(R.string.loading));
				// The progress dialog is shown only while the fragment is attached and visible.
				if (!self.isDetached() && self.isVisible()) {
					progressDialog.show();
				}
			}

			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				try {
					// If this throws, groups keeps its previous value (empty on first load), so
					// onPostExecute adds no rows.
					groups = Group.getOrderedGroups(daoSession, null,
							null, false);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPostExecute() {

				if (mSavedWithoutErrors && groups.size() > 0){
					ArrayList<FolderItem> folderItemListWithoutFolder = new ArrayList<>();
					for (GroupListItems groupItem: GroupListItems.convertGroupList(groups)) {
						// Each list item is matched back to its Group by id, to read the folder
						// and calendar flag.
						Group group = Group.getEntityFromIterableById(groups, groupItem.getId());
						Folder folder = group.getFolder();


						groupItem.setSelected(group.getShowInCalendar());
						if (group.getShowInCalendar()){
							selectedGroups.add(group);
						}

						FolderItem groupFolderItem = new FolderItem(0, groupItem);
						groupFolderItem.setOnClickListener(clickListener(groupItem, groupFolderItem));
						if (folder != null) {
							FolderItem folderItem = new FolderItem(-1, folder);
							// The first group of a folder adds one header row and a new map entry,
							// and later groups of that folder only join the mapped list.
							if (mapGroupsFolded.containsKey(folder)) {
								mapGroupsFolded.get(folder).add(groupFolderItem);
							}else{
								listFolderItems.add(folderItem);
								ArrayList<FolderItem> groups = new ArrayList<FolderItem>();
								groups.add(groupFolderItem);
								mapGroupsFolded.put(folder, groups);
							}

						} else {
							folderItemListWithoutFolder.add(groupFolderItem);
						}

					}

					// At this point the list holds only folder headers, which are ordered by
					// folder position; for example, positions 3, 1, 2 become 1, 2, 3.
					Collections.sort(listFolderItems, new Comparator<FolderItem>() {
						public int compare(FolderItem la1, FolderItem la2) {
							Integer result = 0;
							if (la1.type == -1 && la2.type == -1) {
								Folder as1 = (Folder) la1.object;
								Folder as2 = (Folder) la2.object;
								if (as1.getPosition() > as2.getPosition()) {
									result = 1;
								} else if (as1.getPosition().equals(as2.getPosition())) {
									result = 0;
								} else {
									result = -1;
								}
							}
							return result;
						};
					});

					// Groups without a folder go after all headers, in the order the query
					// returned them.
					listFolderItems.addAll(folderItemListWithoutFolder);

					folderListAdapter = new FolderListAdapter(listFolderItems, mapGroupsFolded, self, true);
					folderListView.setAdapter(folderListAdapter);
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};

		LoadV2GroupList.execute();

		if (!LoadV2GroupList.isShutdown()) {
			LoadV2GroupList.shutdown();
		}
	}
}
