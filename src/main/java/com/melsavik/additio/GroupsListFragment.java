/*
 * Shows the teacher's groups and folders as one list and routes the user to group details, editors
 * and sort dialogs. onCreateView binds the views and reads preferences and license state.
 * onActivityCreated builds the FolderListAdapter and calls refresh, which needs that adapter to
 * exist. refresh clears the shared collections and starts a background load. The load fills a flat
 * list, with folder headers first and then groups outside any folder, and a map from each folder
 * to its group rows. It then shows an archive banner, an academy dialog or the floating help.
 * Dialogs report back through onActivityResult, which reloads the menu and calls refresh again.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.adapter.GroupListItems;
import com.melsavik.controllers.FloatingAddButtonController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.CollaborateInfoDlgFragment;
import com.melsavik.dialog.FolderEditorDlgFragment;
import com.melsavik.dialog.GroupDlgFragment;
import com.melsavik.dialog.SortFolderItemsDlgFragment;
import com.melsavik.dialog.SortFoldersDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.PopUpMenuHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.Settings;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupsListFragment extends AdditioFragment {

	/**
	 * Preference key for the show-archived toggle; it is read when the view is created and written
	 * whenever the menu item is toggled.
	 */
	public static final transient String SHOW_HIDDEN_GROUPS = "show_hidden_groups";
	/**
	 * Each background load replaces this list with a new one; refresh clears the previous instance
	 * first.
	 */
	private ArrayList<Group> groups;
	/**
	 * Only filled for non-starter users; for starters it stays as the empty list left by refresh.
	 */
	private ArrayList<Folder> folders;
	private View rootView;
	private DaoSession daoSession;
	private Boolean firstBoot;
	private LoginAndLicenseManager loginManager;
	private Boolean userIsStarter;
	/**
	 * Lets anonymous listeners and the async task pass the fragment itself where `this` would mean
	 * the inner class.
	 */
	private final GroupsListFragment self = this;
	private Context context;
	private SharedPreferences mSharedPreferences;
	private Boolean showArchived;
	/**
	 * The flat row list: one type -1 row per folder, followed by type 0 rows for groups outside
	 * any folder. Every adapter gets this same instance, so clearing it also empties the adapter
	 * on screen.
	 */
	private ArrayList<FolderItem> listFolderItems;
	/**
	 * Group rows per folder. A folder with no groups gets no entry at all, so lookups can return
	 * null.
	 */
	private final Map<Folder, ArrayList<FolderItem>> mapGroupsFolded = new HashMap<>();
	/**
	 * Kept across reloads because each new adapter receives it, and read at click time to choose
	 * between the editor and the details screen.
	 */
	private Boolean editMode = false;
	private FolderListAdapter folderListAdapter;
	/**
	 * Created lazily and reused; it is dropped and rebuilt after a configuration change.
	 */
	private FloatingHelpLayout floatingHelp;
	@BindView(R.id.layout_empty)
	RelativeLayout layoutEmpty;
	@BindView(R.id.rv_folder_list_items)
	RecyclerView folderListView;
	@BindView(R.id.fragment_container)
	RelativeLayout fragmentContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		groups = new ArrayList<>();
		folders = new ArrayList<>();
		listFolderItems = new ArrayList<>();
		// Options come from this fragment, and retaining the instance keeps these collections
		// across configuration changes.
		this.setHasOptionsMenu(true);
        this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_list_groups, container,
				false);
		// The context comes from the container, so this assumes the fragment is inflated into a
		// parent view.
		this.context = container.getContext();
		ButterKnife.bind(this,rootView);

		// Checked later so the academy dialog is never offered on the first launch.
		firstBoot = ((AppCommons) context.getApplicationContext()).getFirstTimeAppLaunched();

		loginManager = LoginAndLicenseManager.getInstance();
		// Cached once per view creation; some menu code asks loginManager again instead of using
		// this value.
		userIsStarter = loginManager.userIsStarter();

		daoSession = ((AppCommons) context.getApplicationContext())
				.getDaoSession();

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Restores the archived-visibility choice saved by the action_show menu item.
		showArchived = mSharedPreferences.getBoolean(SHOW_HIDDEN_GROUPS, false);

		int smallestWidth = Helper.getSmallestScreenWidth(context);
		
		final RelativeLayout layout = rootView.findViewById(R.id.layout_main);

        // Assumes the main layout sits in a LinearLayout. Tablets use 95% of the smallest screen
        // width, for example 800 px becomes 760 px.
        android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) layout.getLayoutParams();
        if (((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
            params.width = (int) (smallestWidth * 0.95f);
        }else{
            android.widget.LinearLayout ll = rootView.findViewById(R.id.ll_container);
            ll.setPadding(0,0,0,0);
            params.setMargins(0,0,0,0);

            // On phones in landscape the width is 1.2 times the smallest width (400 px becomes 480
            // px) with a modal background; in portrait it is exactly the smallest width on white.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = (int) (smallestWidth * 1.2f);
                layout.setBackground(getResources().getDrawable(R.drawable.modal_background));
            }else{
                params.width = smallestWidth;
                layout.setBackgroundColor(getResources().getColor(R.color.background_white));
            }
        }
        layout.setLayoutParams(params);

		((MainActivity) getActivity()).changeActionBarColor();

		// The floating help and add button need the bound fragmentContainer and rootView, so they
		// come after binding.
		addFloatingHelp();
		addFloatingAddButton();
		showCollaborateInfoIfNeed();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter must exist before refresh, because refresh notifies it before starting the
		// load.
		folderListAdapter = new FolderListAdapter(listFolderItems,mapGroupsFolded,this);

        // Disable change animation to avoid ViewHolder blinking
        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Vertical scrolling is turned off in the layout manager, so the RecyclerView never
        // scrolls its own rows.
        folderListView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
		folderListView.setAdapter(folderListAdapter);
		folderListView.setHasFixedSize(false);

		// The first load of the list starts here, once the adapter is attached.
		refresh();

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 1 comes from GroupDlgFragment, both when adding and when editing a group.
		// The app only goes to the details screen when CreateMode is true and a Group is present.
		if (requestCode == 1) { // NUEVO GRUPO CREADO; VIENE DESDE EL GROUPSLIST
			if (resultCode == Activity.RESULT_OK) {

				if(data != null && data.getExtras() != null
						&& data.getExtras().containsKey("Group") && data.getExtras().containsKey("CreateMode") &&
						data.getExtras().getBoolean("CreateMode")){

				Group group = (Group) data.getExtras().get("Group");

				GroupDetailsFragment details = new GroupDetailsFragment();

				Bundle args = new Bundle();
				args.putSerializable("Group", group);

				// The three feature flags default to false when the dialog left them out, so the
				// details screen always receives all three.
				boolean standardsEnabled = false;
				if (data.getExtras().containsKey("standardsEnabled"))
					standardsEnabled = data.getExtras().getBoolean(
							"standardsEnabled");
					
				boolean skillsEnabled = false;
				if (data.getExtras().containsKey("skillsEnabled"))
					skillsEnabled = data.getExtras().getBoolean("skillsEnabled");

				boolean specificSkillsEnabled = false;
				if (data.getExtras().containsKey("specificSkillsEnabled"))
					specificSkillsEnabled = data.getExtras().getBoolean(
							"specificSkillsEnabled");

				args.putBoolean("standardsEnabled", standardsEnabled);
				args.putBoolean("skillsEnabled", skillsEnabled);
				args.putBoolean("specificSkillsEnabled", specificSkillsEnabled);

				details.setArguments(args);

				// Navigation needs a non-null group, but the menu reload and refresh below happen
				// on any OK result.
				if (group != null) {
					replaceFragment(details, Constants.TAG_GROUP_DETAILS);
				}
				}
				((MainActivity) getActivity()).loadMenu();
				refresh();
			}
		}
		else if (requestCode == 108 || requestCode == 223 || requestCode == 225
				|| requestCode == 226) {
			// 223: new folder, 225: folders sorted, 226: groups sorted
			if (resultCode == Activity.RESULT_OK) {
				
				((MainActivity) getActivity()).loadMenu();
				
				refresh();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem itemEdit = menu.findItem(R.id.action_edit);
		// The edit action is only made visible for non-starter users; otherwise it keeps its
		// inflated visibility.
		if (!loginManager.userIsStarter()){
			itemEdit.setVisible(true);
		}

		MenuItem itemOrderFolders = menu.findItem(R.id.action_sort_folders);
		itemOrderFolders.setVisible(true);
		// Starter users still see sort-folders and archive, only marked as limited; choosing them
		// shows the limitation dialog.
		if (userIsStarter)
			PopUpMenuHelper.showActionAsLimited(itemOrderFolders, context);

		MenuItem itemOrderGroups = menu.findItem(R.id.action_sort_groups);
		itemOrderGroups.setVisible(true);

		MenuItem itemArchived = menu.findItem(R.id.action_show);
		itemArchived.setVisible(true);
		// A null preference value counts as unchecked.
		itemArchived.setChecked(showArchived != null ? showArchived : false);

		MenuItem menuArchive = menu.findItem(R.id.action_archiver);

		if (userIsStarter)
			PopUpMenuHelper.showActionAsLimited(menuArchive, context);
		
		menuArchive.setVisible(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {

			case R.id.action_edit:
				// A new adapter is built over the same list and map, so switching edit mode needs
				// no reload from the database.
				editMode = !editMode;
				if (editMode)
					item.setTitle(getString(R.string.folders_finish_edit));
				else
					item.setTitle(getString(R.string.txtEdit));
	            folderListAdapter = new FolderListAdapter(listFolderItems,mapGroupsFolded,self);
				folderListAdapter.setEditMode(editMode);
				folderListView.setAdapter(folderListAdapter);
				return true;
			
			case R.id.action_show:
				// Menu items do not toggle themselves, so the check state is flipped here. commit
				// writes it synchronously before refresh reloads with the new filter.
				if (item.isChecked()){
					item.setChecked(false);
					showArchived = false;
					
				}else{
					item.setChecked(true);
					showArchived = true;
				}
				mSharedPreferences.edit()
						.putBoolean(SHOW_HIDDEN_GROUPS, showArchived).commit();
				refresh();
				return false;
	
			case R.id.action_sort_groups:

				// With neither groups nor folders there is nothing to sort, so the dialog is not
				// opened.
				if (groups.size() <= 0 && folders.size() <=0){

					return false;
				}
				ArrayList<FolderItem> groupListItems = new ArrayList<>();

				// Only non-archived groups outside folders are offered, each wrapped as a type 0
				// row with its click action.
				for (Group g : groups){
				    if (!(g.isArchived())) {
                        GroupListItems groupListItem = GroupListItems.convertGroup(g);
                        FolderItem folderItem = new FolderItem(0, groupListItem);
                        folderItem.setOnClickListener(getClickListener(groupListItem));
                        groupListItems.add(folderItem);
                    }
                }

				Map<Folder, ArrayList<FolderItem>> filteredMapGroupsFolded = new HashMap<>();

				// Each folder keeps only its non-archived group rows. For example, a folder with
				// three groups, one archived, gives two rows. Folders left with none are left out,
				// and so are folders without a map entry.
				for (Folder f : folders){
				    if (mapGroupsFolded.get(f) != null) {
                        ArrayList<FolderItem> filteredList = new ArrayList<>(Collections2.filter(mapGroupsFolded.get(f),
                                new Predicate<FolderItem>() {
                                    @Override
                                    public boolean apply(FolderItem input) {
                                        return input.type == 0 && !((GroupListItems) input.object).getArchived();
                                    }
                                }));

                        if (filteredList.size() > 0)
                            filteredMapGroupsFolded.put(f, filteredList);
                    }

                }
				DialogFragment sortFolderItemsDlgFragment = null;

				// Starter users only sort groups outside folders, so the dialog gets an empty
				// folder map.
				if (loginManager.userIsStarter())
					sortFolderItemsDlgFragment = SortFolderItemsDlgFragment.newInstance(new HashMap<Folder, ArrayList<FolderItem>>(), groupListItems, 0);
			    else
					sortFolderItemsDlgFragment = SortFolderItemsDlgFragment.newInstance(filteredMapGroupsFolded, groupListItems, 0);

				sortFolderItemsDlgFragment.setShowsDialog(true);
				// The dialog result comes back with code 226, which triggers a refresh.
				sortFolderItemsDlgFragment.setTargetFragment(this, 226);
				sortFolderItemsDlgFragment.show(getFragmentManager(), "sortFolderItemsDlgFragment");

				return true;
	
			case R.id.action_sort_folders:

				if (userIsStarter)
					StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
				else {
					// The dialog gets the live folders list; a result with code 225 triggers a
					// refresh.
					DialogFragment sortFoldersDlgFragment = SortFoldersDlgFragment.newInstance(folders);

					sortFoldersDlgFragment.setShowsDialog(true);
					sortFoldersDlgFragment.setTargetFragment(this, 225);
					sortFoldersDlgFragment.show(getFragmentManager(), "sortFoldersDlgFragment");
				}
				return true;

			case R.id.action_archiver:

				// This action never archives anything here; it only shows the limitation dialog or
				// one of two warnings, depending on the user's status.
				if (userIsStarter)
					StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 0, context);
				else if (loginManager.userIsLogged()){
					CustomAlertDialog dlg = new CustomAlertDialog(this, null);
					dlg.showWarningDialog(getString(R.string.alert), getString(R.string.archiveToCloud_disabled));
				} else {
					CustomAlertDialog dlg = new CustomAlertDialog(this, null);
					dlg.showWarningDialog(getString(R.string.alert), getString(R.string.feature_not_available));
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){

		super.onConfigurationChanged(newConfig);

		// Only phones resize on rotation, with the same factors as onCreateView; the background
		// chosen at creation is not changed here.
		if (!((AppCommons) context.getApplicationContext()).getIsTablet() && rootView != null){
			RelativeLayout layout = rootView.findViewById(R.id.layout_main);
			if (layout != null) {
				int smallestWidth = Helper.getSmallestScreenWidth(context);
				ViewGroup.LayoutParams params = layout.getLayoutParams();

				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					params.width = (int) (smallestWidth * 1.2f);
				} else {
					params.width = smallestWidth;
				}

				layout.setLayoutParams(params);
			}
		}

        // After a 100 ms delay the floating help is removed if attached and rebuilt from scratch
        // for the new configuration.
        fragmentContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (floatingHelp != null) {
                    if (floatingHelp.getParent() != null) {
                        fragmentContainer.removeView(floatingHelp);
                    }
                }
                floatingHelp = null;
                addFloatingHelp();
            }
        }, 100);
	}

	/**
	 * All four collections are cleared before the background load, and the current adapter is told
	 * so until onPostExecute installs a new one.
	 */
	public void refresh() {
		groups.clear();
		folders.clear();
		listFolderItems.clear();
		mapGroupsFolded.clear();
		folderListAdapter.notifyDataSetChanged();

		loadList();
	}

	private void loadList() {

		AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
			// Each load creates its own progress dialog, which onPostExecute dismisses if it was
			// shown.
			private final ProgressDialog progressDialog = new ProgressDialog(
					context, R.style.ProgressDialog);
			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				progressDialog.setMessage(getString(R.string.loading));
				// The dialog is only shown while the fragment is attached and visible.
				if (!isDetached() && isVisible()) {
					progressDialog.show();
				}
			}

			@Override
			public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				try {

					// Starter users load groups only, so no folder rows ever appear for them. The
					// last argument of getOrderedGroups differs between the two branches.
					if (loginManager.userIsStarter()){
						groups = Group.getOrderedGroups(daoSession, null, null, showArchived, false);
					}else{
						groups = Group.getOrderedGroups(daoSession, null, null, showArchived, true);
						folders = Folder.getFolderListByType(daoSession, 0);
					}

				} catch (Exception e) {
					// On failure the error is logged and the empty view is shown over the cleared
					// lists.
					Log.e("GroupsListFragment", "Error loading groups and folders", e);
					// A failed load takes the same path as an empty result in onPostExecute.
					mSavedWithoutErrors = false;
				}
			}

			@Override
			public void onPostExecute() {

                if (mSavedWithoutErrors) {
                    // Rows are rebuilt and a fresh adapter installed only when something was
                    // loaded, carrying over the current edit mode.
                    if (folders.size() > 0 || groups.size() > 0) {
						layoutEmpty.setVisibility(View.GONE);
						rootView.findViewById(R.id.txt_title).setVisibility(View.VISIBLE);
						getItems();

						folderListAdapter = new FolderListAdapter(listFolderItems,mapGroupsFolded,self);
						folderListAdapter.setEditMode(editMode);
						folderListView.setAdapter(folderListAdapter);
                    }
                    else {
                        // Show empty list
                        rootView.findViewById(R.id.txt_title).setVisibility(View.GONE);
                        layoutEmpty.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    rootView.findViewById(R.id.txt_title).setVisibility(View.GONE);
                    layoutEmpty.setVisibility(View.VISIBLE);
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                
                final FrameLayout flArchiveCloud = rootView.findViewById(R.id.fl_archive_cloud);
                
                // The banner appears when some group has gone unopened for over 60 days and the
                // cooldown has passed. It replaces the floating help while shown.
                if (checkUnusedGroups() && canWeDisplayTheAlert()) {

                	fragmentContainer.removeView(floatingHelp);
                	
        			flArchiveCloud.setVisibility(View.VISIBLE);
        			
        			final View.OnClickListener treatClick = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
				        	// Tapping the banner stores now as the last alert time, which restarts
				        	// the cooldown in canWeDisplayTheAlert. It then warns, hides the
				        	// banner and brings back the help.
				        	Calendar currentMillis = Calendar.getInstance();
					        currentMillis.setTime(new Date());
					        
				        	mSharedPreferences.edit().putLong("days_before_archive_modal_date", currentMillis.getTimeInMillis())
				        							   .commit();

				        	if (loginManager.userIsLogged()){
								CustomAlertDialog dlg = new CustomAlertDialog(self, null);
								dlg.showWarningDialog(getString(R.string.alert), getString(R.string.archiveToCloud_disabled));
							} else {
								CustomAlertDialog dlg = new CustomAlertDialog(self, null);
								dlg.showWarningDialog(getString(R.string.alert), getString(R.string.feature_not_available));
							}
				        	
				        	flArchiveCloud.setVisibility(View.GONE);
							addFloatingHelp();
						}
					};
	        		
					flArchiveCloud.setOnClickListener(treatClick);
					
					((TypefaceTextView) rootView.findViewById(R.id.txt_archive_msg)).setOnClickListener(treatClick);
					((TypefaceTextView) rootView.findViewById(R.id.tv_archive_cloud)).setOnClickListener(treatClick);
					
				}else{

                	// Without the banner, the academy dialog may show; its timestamp is saved
                	// first so the day count starts again even if showing fails.
                	if (displayAcademyAlert()){

            			flArchiveCloud.setVisibility(View.GONE);
            			
                    	Calendar currentMillis = Calendar.getInstance();
        		        currentMillis.setTime(new Date());
        		        
                    	mSharedPreferences.edit().putLong("days_since_last_shown_academy_modal", currentMillis.getTimeInMillis())
                    							   .commit();

						// Any exception while showing the academy dialog is ignored, so a failed
						// dialog never breaks the list.
						try{

				            DialogFragment dialogFrag = AcademyDlgFragment.newInstance();
				            dialogFrag.setTargetFragment(self, 245);
				            dialogFrag.setShowsDialog(true);
				            dialogFrag.show(getActivity().getSupportFragmentManager(), "AcademyDlgFragment");

						} catch (Exception e){
						}
                	}else{

            			// With neither alert shown, the banner is hidden and the floating help
            			// restored.
            			flArchiveCloud.setVisibility(View.GONE);
            			addFloatingHelp();
                	}
				}
			}


			private void getItems(){

				// Each folder adds a header row (type -1) to the flat list, while its group rows
				// go only into the map.
				for (Folder f : folders){

					FolderItem folderItem = new FolderItem(-1,f);
					listFolderItems.add(folderItem);

					// The sort-by-last-opened setting is stored as text and only the exact value
					// "true" turns it on.
					List<Group> groupList = f.getGroupListOrdered("true".equals(Settings.getSortGroupsByLastOpened(daoSession).getValue()));
					if (groupList.size() > 0) {
						ArrayList<FolderItem> groupFoldedItems = new ArrayList<>();
						ArrayList<GroupListItems> items = GroupListItems.convertGroupList(groupList);
						for (GroupListItems item : items) {
							// Archived groups inside folders are dropped unless archived groups
							// are shown. A folder whose groups are all archived still gets a map
							// entry, holding an empty list.
							if (showArchived || (!item.getArchived())) {
								FolderItem groupItem = new FolderItem(0, item);
								groupItem.setOnClickListener(getClickListener(item));
								groupFoldedItems.add(groupItem);
							}
						}
						mapGroupsFolded.put(f, groupFoldedItems);
					}
				}

				// Groups outside folders come after all folder headers and are not filtered again
				// here.
				ArrayList<GroupListItems> items = GroupListItems.convertGroupList(groups);
				for (GroupListItems item : items) {
					FolderItem folderItem = new FolderItem(0, item);
					folderItem.setOnClickListener(getClickListener(item));
					listFolderItems.add(folderItem);
				}
			}
			
			protected Boolean checkUnusedGroups(){
				Calendar todayCal = Calendar.getInstance();
		        todayCal.setTime(new Date());	

		        // This runs its own query with the four-argument overload, separate from the list
		        // that was loaded.
		        List<Group> groups = Group.getOrderedGroups(daoSession, null, null, showArchived);
				
		        Boolean showModal = false;

				for (Group group : groups){

					// Groups never opened are skipped, so they never trigger the banner.
					if (group.getLastOpened() == null)
						continue;
					
					Calendar tempCal =  Calendar.getInstance();
					tempCal.setTime(group.getLastOpened());

					// The difference in milliseconds is divided by 86,400,000 to get days. For
					// example, a group last opened 61 days ago gives 61, which is above 60, while
					// exactly 60 days does not count.
					float diff = todayCal.getTimeInMillis() - tempCal.getTimeInMillis();

					float days = (diff / (1000*60*60*24f));

					// Groups already archived in the cloud are ignored, and the first match ends
					// the scan.
					if ((!group.isCloudArchived()) && days > 60){
						showModal = true;
						break;
					}
				}
				
				return showModal;
			}
			
			protected Boolean canWeDisplayTheAlert(){

		        long millis = mSharedPreferences.getLong("days_before_archive_modal_date", 0);

		        // With no stored alert time the banner may always show.
		        if (millis == 0){
		        	return true;
		        }

		        Calendar lastAlert = Calendar.getInstance();
		        lastAlert.setTimeInMillis(millis);
		        
		        Calendar todayCal = Calendar.getInstance();
		        todayCal.setTime(new Date());	
		        
				float diff = todayCal.getTimeInMillis() - lastAlert.getTimeInMillis();

				float days = (diff / (1000*60*60*24f));
				
				// Users who are not logged in wait 20 days between banners, logged-in users 5. A
				// banner dismissed 10 days ago may show again only for a logged-in user.
				if (!loginManager.userIsLogged()){
					return days >= 20;
				}

				return days >= 5;
				
			}



			private Boolean displayAcademyAlert() {

				if (firstBoot)
					return false;

				String language = Helper.getCurrentLanguage(context.getResources());

				// The academy dialog is only offered for the languages ca, es, gl and eu.
				if (!(language.equals("ca") || language.equals("es") || language.equals("gl") || language.equals("eu")))
					return false;

				// With no stored time, millis is 0, so the day count runs from the epoch and
				// exceeds both thresholds.
				long millis = mSharedPreferences.getLong("days_since_last_shown_academy_modal", 0);

				Calendar lastAlert = Calendar.getInstance();
				lastAlert.setTimeInMillis(millis);

				Calendar todayCal = Calendar.getInstance();
				todayCal.setTime(new Date());

				float diff = todayCal.getTimeInMillis() - lastAlert.getTimeInMillis();

				float days = (diff / (1000*60*60*24f));

				boolean alertShown = mSharedPreferences.getBoolean("academy_alert_shown", false);

				// The first showing needs 7 days since the stored time and sets a flag. After that
				// the gap is 120 days, so a dialog shown 30 days ago does not show again.
				if (!alertShown && days >= 7) {

					mSharedPreferences.edit().putBoolean("academy_alert_shown", true).commit();

					return true;
				}

				return days >= 120;
			}
		};
        // Shutdown is requested right after execute whenever the task reports it is not already
        // shut down.
        additioAsyncTask.execute();

        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
	}

	private Runnable getClickListener(final GroupListItems groupListItem){

		return new Runnable() {
			@Override
			public void run() {
				// The group is fetched again by id at click time, so a group deleted since the
				// load does nothing. Edit mode is also read at click time.
				final Group group = Group.getEntityById(daoSession, new Group(), groupListItem.getId());
				if (group != null) {

					if (editMode) {
						DialogFragment gDlgFragment = GroupDlgFragment.newInstance(group);
						// Edits return through request code 1, where onActivityResult reloads the
						// menu and refreshes.
						gDlgFragment.setTargetFragment(self, 1);
						gDlgFragment.setShowsDialog(true);
						gDlgFragment.show(self.getFragmentManager(), "addGroupDlgFragment");
					} else {

						GroupDetailsFragment details = new GroupDetailsFragment();
						Bundle args = new Bundle();
						args.putSerializable("Group", group);
						details.setArguments(args);
						replaceFragment(details, Constants.TAG_GROUP_DETAILS);
					}
				}
			}
		};
	}
	
	private void replaceFragment(Fragment newFragment, String TAG) {
		
		androidx.fragment.app.FragmentTransaction transaction_a = getActivity().getSupportFragmentManager().beginTransaction();
			// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack so the user can navigate back
		transaction_a.replace(((ViewGroup)getView().getParent()).getId(), newFragment, TAG);
		transaction_a.addToBackStack(TAG);

		transaction_a.commit();
	}

    private void addFloatingHelp() {

		Settings groupHelp = Settings.getHideHelpMenu(((AppCommons) context.getApplicationContext()).getDaoSession());
		
	    // The help is added only when the hide-help setting is the exact text "false", and an
	    // existing instance is reused.
	    if (groupHelp.getValue().equals("false")) {
			if (floatingHelp == null)
				floatingHelp = new FloatingHelpLayout(context,this);
			floatingHelp.addToContainer(fragmentContainer,false);
		}
	}

	private void addFloatingAddButton() {

		FloatingAddButtonController mAddButton = rootView.findViewById(R.id.floating_add_button);
		mAddButton.changeBackgroundColor(getResources().getColor(R.color.additio_red));
		mAddButton.setFromList(true);
		// The list click listener opens a popup that adds either a group or a folder.
		mAddButton.setListClickListener(addClickListener);
	}

	private final View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			PopupMenu popup = new PopupMenu(context, v);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.action_add_element:
							// New groups use request code 1, so a completed create goes straight
							// to the new group's details.
							DialogFragment groupEditorDialog = GroupDlgFragment.newInstance();
							groupEditorDialog.setTargetFragment(GroupsListFragment.this, 1);
							groupEditorDialog.setShowsDialog(true);
							groupEditorDialog.show(getFragmentManager(), "addGroupDlgFragment");

							return true;
						case R.id.action_add_folder:

							if (userIsStarter) StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
							else {
								// The new folder's position is the current number of rows in the
								// flat list, meaning folder headers plus groups outside folders.
								// Its result returns with code 223.
								DialogFragment folderEditorDialog = FolderEditorDlgFragment.newInstance(listFolderItems.size(), 0);
								folderEditorDialog.setTargetFragment(GroupsListFragment.this, 223);
								folderEditorDialog.show(getFragmentManager(), "FolderEditorDlgFragment");
							}
							return true;
						default:
							return true;
					}
				}
			});

			popup.inflate(R.menu.folder_add_actions);
			MenuItem action_add_folder = popup.getMenu().findItem(R.id.action_add_folder);
			// Starter users see add-folder marked as limited, and choosing it shows the limitation
			// dialog instead.
			if (userIsStarter) {
				PopUpMenuHelper.showActionAsLimited(action_add_folder, context);
				action_add_folder.setVisible(true);
			}
			popup.show();
		}
	};

	private void showCollaborateInfoIfNeed() {
		// Checking the tag first keeps a retained or re-created view from stacking a second copy
		// of the dialog.
		CollaborateInfoDlgFragment dlg = (CollaborateInfoDlgFragment) getFragmentManager().findFragmentByTag("CollaborateInfoDlgFragment");
		if (dlg == null) {
			dlg = CollaborateInfoDlgFragment.newInstance();
			if (dlg.canShowCollaborateInfoDialog(getActivity().getApplicationContext())) {
				dlg.setShowRemindMeLater(true);
				dlg.setShowsDialog(true);
				dlg.setTargetFragment(this, 131);

				dlg.show(getFragmentManager(), "CollaborateInfoDlgFragment");
			}
		}
	}
}
