/*
 * Shows conditional values as a list of folders and loose values, loads them from the greenDAO
 * session in a background task, and opens dialogs to add, edit and sort them. Each load clears the
 * shared lists folders, listFolderItems and mapConditionalValuesFolded, queries the database, then
 * fills them again and hands them to a new FolderListAdapter that also carries the current edit
 * mode. Dialogs are started with this fragment as target and request code 73, 223, 225 or 226, and
 * onActivityResult reloads the list when any of them returns RESULT_OK. Starter users see every
 * value without folders and get limitation notices instead of folder actions.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.ConditionalValueListItems;
import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.controllers.FloatingAddButtonController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.FolderItem;
import com.melsavik.dialog.ConditionalValueDlgFragment;
import com.melsavik.dialog.FolderEditorDlgFragment;
import com.melsavik.dialog.SortFolderItemsDlgFragment;
import com.melsavik.dialog.SortFoldersDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.PopUpMenuHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.ConditionalValue;
import com.melsavik.model.ConditionalValueDao;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.melsavik.model.Settings;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConditionalValueListFragment extends AdditioFragment {

    @BindView(R.id.fragment_container)
    RelativeLayout fragmentContainer;
    /**
     * Holds the values outside any folder for non-starter users, or every value for starter users;
     * each load replaces it, and the value sort dialog reads it.
     */
    private ArrayList<ConditionalValue> conditionalValueList = new ArrayList<ConditionalValue>();
    private DaoSession daoSession;
    private RecyclerView folderListView;
    /**
     * Toggled from the edit menu item and passed to each new adapter, so a reload keeps the
     * current mode.
     */
    private boolean editMode = false;
    private FolderListAdapter folderListAdapter;
    /**
     * Folders shown at the top of the list, left empty for starter users; the folder sort dialog
     * receives this list.
     */
    private ArrayList<Folder> folders = new ArrayList<Folder>();
    /**
     * Top-level rows shown by the adapter, folder rows first and loose values after them; the
     * adapter is built over this same list object, so it is only cleared and refilled, never
     * replaced.
     */
    private final ArrayList<FolderItem> listFolderItems = new ArrayList<FolderItem>();
    /**
     * Rows for the values inside each folder, with an entry only for folders that hold at least
     * one value.
     */
    private final Map<Folder, ArrayList<FolderItem>> mapConditionalValuesFolded = new HashMap<>();
    private LoginAndLicenseManager loginManager;
    private Context context;
    /**
     * Lets anonymous listeners pass the fragment itself where this would refer to the listener.
     */
    private final ConditionalValueListFragment self = this;
    private FloatingHelpLayout floatingHelp;
    private View rootView;

    public ConditionalValueListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the instance across configuration changes, so the lists, edit mode and session
        // fields survive a rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_conditional_values, container, false);
        context = container.getContext();
        daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        // Clears the session's cached entities so the queries in loadList read current rows from
        // the database.
        daoSession.clear();
        ButterKnife.bind(this, rootView);
        loginManager = LoginAndLicenseManager.getInstance();

        // On a tablet the panel takes 95% of the smallest screen width; on a phone padding and
        // margins are removed and the width is 120% of it in landscape with a modal background, or
        // exactly it in portrait. For a smallest width of 400 that gives 380, 480 or 400.
        int smallestScreenWidth = Helper.getSmallestScreenWidth(context);
        RelativeLayout relativeLayoutMain = (RelativeLayout) rootView.findViewById(R.id.layout_main);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayoutMain.getLayoutParams();

        if (((AppCommons) (getActivity().getApplicationContext())).getIsTablet()) {
            params.width = (int) ((float) smallestScreenWidth * 0.95f);
        } else {
            LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_container);
            linearLayout.setPadding(0, 0, 0, 0);
            params.setMargins(0, 0, 0, 0);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = (int) ((float) smallestScreenWidth * 1.2f);
                relativeLayoutMain.setBackground(getResources().getDrawable(R.drawable.modal_background));
            } else {
                params.width = smallestScreenWidth;
                relativeLayoutMain.setBackgroundColor(getResources().getColor(R.color.background_white));
            }
        }
        relativeLayoutMain.setLayoutParams(params);

        folderListView = (RecyclerView) rootView.findViewById(R.id.expandable_list);

        addFloatingHelp();
        addFloatingAddButton();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 73 comes from the value dialog, 223 from the folder editor, 225 from folder sorting and
        // 226 from value sorting; a canceled dialog leaves the list as it is.
        if (((requestCode == 73) || (requestCode == 223) || (requestCode == 225) || (requestCode == 226)) && resultCode == Activity.RESULT_OK) {
            loadList();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        folderListAdapter = new FolderListAdapter(listFolderItems, mapConditionalValuesFolded, this);
        // Points folderListView at the RecyclerView that shows the rows, replacing the view found
        // in onCreateView.
        folderListView = (RecyclerView) rootView.findViewById(R.id.rv_folder_list_items);
        SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) folderListView.getItemAnimator();
        simpleItemAnimator.setSupportsChangeAnimations(false);
        // Vertical scrolling is turned off on the layout manager, so this RecyclerView never
        // scrolls vertically on its own.
        folderListView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);
        // The adapter must be attached before loading, because the load's onPreExecute notifies
        // it.
        loadList();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem editItem = menu.findItem(R.id.action_edit);
        // The edit item is made visible only for non-starter users; for starters it keeps the
        // visibility the menu resource gives it.
        if (!loginManager.userIsStarter()) {
            editItem.setVisible(true);
        }
        MenuItem menuSortFolders = menu.findItem(R.id.action_sort_folders);
        menuSortFolders.setVisible(true);
        // Starters still see folder sorting, marked as limited, and choosing it shows a limitation
        // notice instead of the dialog.
        if (loginManager.userIsStarter()) {
            PopUpMenuHelper.showActionAsLimited(menuSortFolders, context);
        }
        MenuItem menuSortElements = menu.findItem(R.id.action_sort_conditional_values);
        menuSortElements.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DialogFragment fragment;
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Edit mode is applied by setting a new adapter over the same lists rather than
                // changing the current one.
                editMode = !editMode;
                if (editMode) {
                    item.setTitle(getString(R.string.folders_finish_edit));
                } else {
                    item.setTitle(getString(R.string.txtEdit));
                }
                folderListAdapter = new FolderListAdapter(listFolderItems, mapConditionalValuesFolded, self);
                folderListAdapter.setEditMode(editMode);
                folderListView.setAdapter(folderListAdapter);
                return true;
            case R.id.action_sort_folders:
                if (loginManager.userIsStarter()) {
                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
                } else {
                    fragment = SortFoldersDlgFragment.newInstance(folders);
                    fragment.setShowsDialog(true);
                    fragment.setTargetFragment(this, 225);
                    fragment.show(getFragmentManager(), "sortFoldersDlgFragment");
                }
                return true;
            case R.id.action_sort_conditional_values:
                // Sorting is offered only when there is at least one loose value or one folder;
                // otherwise the method returns false and the selection is not consumed.
                if (conditionalValueList.size() > 0 || folders.size() > 0) {
                    // Only loose values become top-level items here; the folder contents go to the
                    // dialog through mapConditionalValuesFolded.
                    ArrayList<FolderItem> listItems = new ArrayList<>();
                    for (ConditionalValueListItems it: ConditionalValueListItems.convertToConditionalValueItemsList(conditionalValueList)) {
                        FolderItem folderItem = new FolderItem(7, it);
                        Runnable onClickListener = getClickListener(it);
                        folderItem.setOnClickListener(onClickListener);
                        listItems.add(folderItem);
                    }
                    fragment = SortFolderItemsDlgFragment.newInstance(mapConditionalValuesFolded, listItems, 7);
                    fragment.setShowsDialog(true);
                    fragment.setTargetFragment(this, 226);
                    fragment.show(getFragmentManager(), "sortFolderItemsDlgFragment");
                    return true;
                }
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int smallestScreenWidth = 0;
        // Tablets keep the width set in onCreateView; on phones it is recomputed with the same 1.2
        // and 1.0 factors, leaving padding and background as they were.
        if (!((AppCommons) (context.getApplicationContext())).getIsTablet() && rootView != null) {
            RelativeLayout relativeLayoutMain = (RelativeLayout) rootView.findViewById(R.id.layout_main);
            if (relativeLayoutMain != null) {
                smallestScreenWidth = Helper.getSmallestScreenWidth(context);
                ViewGroup.LayoutParams layoutParams = relativeLayoutMain.getLayoutParams();
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutParams.width = (int) ((float) smallestScreenWidth * 1.2f);
                } else {
                    layoutParams.width = smallestScreenWidth;
                }
                relativeLayoutMain.setLayoutParams(layoutParams);
            }
        }

        // After 100 ms the help layout is removed from its container if attached and set to null,
        // so addFloatingHelp creates a new one instead of reusing the old instance.
        fragmentContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (floatingHelp != null && floatingHelp.getParent() != null) {
                    fragmentContainer.removeView(floatingHelp);
                }
                floatingHelp = null;
                addFloatingHelp();
            }
        }, 100);
    }

    /**
     * Runs the reload in an AdditioAsyncTask: onPreExecute empties the shared lists and shows a
     * progress dialog, doInBackground runs the queries, and onPostExecute builds the rows and a
     * new adapter. If a query throws, the lists stay empty and only the progress dialog is
     * dismissed.
     */
    private void loadList() {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialog);
            private ConditionalValueDao conditionalValueDao;
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                folders.clear();
                listFolderItems.clear();
                mapConditionalValuesFolded.clear();
                // Notifying right after clearing stops the adapter from showing rows that are no
                // longer in its lists while the query runs.
                folderListAdapter.notifyDataSetChanged();
                conditionalValueDao = daoSession.getConditionalValueDao();
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // Starters get every value regardless of folder, ordered by position, and no
                    // folders, because folders was cleared and is not reloaded for them.
                    if (loginManager.userIsStarter()) {
                        QueryBuilder<ConditionalValue> queryBuilder = conditionalValueDao.queryBuilder();
                        queryBuilder.orderAsc(ConditionalValueDao.Properties.Position);
                        Query<ConditionalValue> querySubjects = queryBuilder.build();
                        conditionalValueList = new ArrayList<ConditionalValue>(querySubjects.list());
                    } else {
                        // Other users get only values with no folder, ordered by position, plus
                        // the folders returned for type 7, the same value given to every value
                        // row.
                        QueryBuilder<ConditionalValue> queryBuilder = conditionalValueDao.queryBuilder().where(ConditionalValueDao.Properties.FolderId.isNull());
                        queryBuilder.orderAsc(ConditionalValueDao.Properties.Position);
                        Query<ConditionalValue> querySubjects = queryBuilder.build();
                        conditionalValueList = new ArrayList<ConditionalValue>(querySubjects.list());
                        folders = Folder.getFolderListByType(daoSession, 7);
                    }
                } catch (Exception e) {
                    // A failure is only recorded here; onPostExecute then skips building rows and
                    // the adapter.
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    ArrayList<FolderItem> listValuesFolded;
                    FolderItem folderItem;
                    Runnable onClickListener;
                    // Each folder adds one row of type -1; its ordered values become rows of type
                    // 7 stored under that folder in the map, and a folder with no values gets no
                    // map entry.
                    for (Folder fold : folders) {
                        folderItem = new FolderItem(-1, fold);
                        listFolderItems.add(folderItem);
                        List<ConditionalValue> foldLst = fold.getConditionalValueListOrdered();
                        if (foldLst.size() > 0) {
                            listValuesFolded = new ArrayList<>();
                            for (ConditionalValueListItems it: ConditionalValueListItems.convertToConditionalValueItemsList(foldLst)) {
                                FolderItem folderItemFolded = new FolderItem(7, it);
                                onClickListener = getClickListener(it);
                                folderItemFolded.setOnClickListener(onClickListener);
                                listValuesFolded.add(folderItemFolded);
                            }
                            mapConditionalValuesFolded.put(fold, listValuesFolded);
                        }
                    }
                    // Loose values are appended after all folder rows, so folders always come
                    // first in the list.
                    for (ConditionalValueListItems it: ConditionalValueListItems.convertToConditionalValueItemsList(conditionalValueList)) {
                        folderItem = new FolderItem(7, it);
                        onClickListener = getClickListener(it);
                        folderItem.setOnClickListener(onClickListener);
                        listFolderItems.add(folderItem);
                    }
                    // A new adapter is set instead of notifying the old one, and it takes the
                    // current edit mode.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapConditionalValuesFolded, self);
                    folderListAdapter.setEditMode(editMode);
                    folderListView.setAdapter(folderListAdapter);
                }
                // The progress dialog is dismissed whether or not the load succeeded.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Looks the value up by id when the row is clicked, not when it is built, so the dialog edits
     * the stored row as it is now; if that row no longer exists, the click does nothing.
     */
    private Runnable getClickListener(final ConditionalValueListItems cvListItem) {
        return new Runnable() {
            @Override
            public void run() {
                ConditionalValue conditionalValue = ConditionalValue.getEntityById(daoSession, new ConditionalValue(), cvListItem.getItemId());
                if (conditionalValue != null) {
                    DialogFragment fragment = ConditionalValueDlgFragment.newInstance(conditionalValue);
                    fragment.setShowsDialog(true);
                    fragment.setTargetFragment(ConditionalValueListFragment.this, 73);
                    fragment.show(getFragmentManager(), "ConditionalValue");
                }
            }
        };
    }

    private void addFloatingHelp() {
        // Help is added only when the hide-help setting holds the string false, and an existing
        // instance is reused rather than created again.
        if (Settings.getHideHelpMenu(daoSession).getValue().equals("false")) {
            if (floatingHelp == null) {
                floatingHelp = new FloatingHelpLayout(context, this);
            }
            floatingHelp.addToContainer(fragmentContainer, false);
        }
    }

    private void addFloatingAddButton() {
        FloatingAddButtonController floatingAddButton = (FloatingAddButtonController) rootView.findViewById(R.id.floating_add_button);
        floatingAddButton.changeBackgroundColor(getResources().getColor(R.color.additio_red));
        floatingAddButton.setFromList(true);

        // The add button opens a popup with two actions, a new folder (refused for starters) or a
        // new value, and both dialogs report back through onActivityResult.
        floatingAddButton.setListClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        DialogFragment fragment;
                        switch (item.getItemId()) {
                            case R.id.action_add_folder:
                                if (loginManager.userIsStarter()) {
                                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
                                } else {
                                    // The folder editor receives the current number of top-level
                                    // rows, folders plus loose values, together with 7.
                                    fragment = FolderEditorDlgFragment.newInstance(listFolderItems.size(), 7);
                                    fragment.setTargetFragment(self, 223);
                                    fragment.show(getFragmentManager(), "FolderEditorDlgFragment");
                                }
                                return true;
                            case R.id.action_add_element:
                                fragment = ConditionalValueDlgFragment.newInstance();
                                fragment.setShowsDialog(true);
                                fragment.setTargetFragment(ConditionalValueListFragment.this, 73);
                                fragment.show(getFragmentManager(), "ConditionalValue");
                                return true;
                            default:
                                return true;
                        }
                    }
                });
                popup.inflate(R.menu.folder_add_actions);
                MenuItem menuItem = popup.getMenu().findItem(R.id.action_add_folder);
                // For starters the folder action stays in the popup but is marked as limited
                // before the hide and show pair runs on it.
                if (loginManager.userIsStarter()) {
                    PopUpMenuHelper.showActionAsLimited(menuItem, context);
                    menuItem.setVisible(false);
                    menuItem.setVisible(true);
                }
                popup.show();
            }
        });
    }
}
