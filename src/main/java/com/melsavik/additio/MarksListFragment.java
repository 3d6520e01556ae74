/*
 * Shows the user's mark types as a non-scrolling RecyclerView list, with folder headers, a search
 * box, a floating add button and menu actions for edit mode and sorting. loadList queries mark
 * types and folders, then refills the shared listFolderItems (folder headers followed by marks
 * outside any folder) and mapMarkTypesFolded (each non-empty folder's mark items), and installs a
 * new FolderListAdapter over them. Typing in the search box builds a separate filtered list and
 * map and swaps the adapter, which restores the shared ones once the text is empty. Each dialog
 * opened here gets this fragment as target with a request code, and onActivityResult reloads the
 * list on RESULT_OK for those codes. The editMode flag is copied into every adapter this class
 * creates.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.adapter.MarkListItems;
import com.melsavik.controllers.FloatingAddButtonController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.FolderEditorDlgFragment;
import com.melsavik.dialog.MarkTypeDlgFragment;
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
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeDao;
import com.melsavik.model.Settings;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarksListFragment extends AdditioFragment {

    /**
     * Anonymous listeners below pass this reference to FolderListAdapter, because inside them
     * `this` means the listener, not the fragment.
     */
    private final MarksListFragment self = this;

    private Context context;
    private DaoSession daoSession;
    private LoginAndLicenseManager loginManager;

    /**
     * Holds mark types that have no folder, except for starter users, whose query has no folder
     * filter, so it holds all matching mark types.
     */
    private ArrayList<MarkType> markTypes;
    /**
     * Filled only for non-starter users by loadList; starter users keep whatever this held before,
     * which is the empty list from onCreate on first load.
     */
    private ArrayList<Folder> folders;
    private ArrayList<FolderItem> listFolderItems;
    /**
     * Keyed by folder, with that folder's mark items in order; folders without mark types get no
     * entry.
     */
    private Map<Folder, ArrayList<FolderItem>> mapMarkTypesFolded;
    private FolderListAdapter folderListAdapter;
    /**
     * Toggled by the edit action and passed to each new adapter so the mode survives reloads and
     * searches.
     */
    private boolean editMode;
    private FloatingHelpLayout floatingHelp;

    @BindView(R.id.fragment_container)
    RelativeLayout fragmentContainer;
    @BindView(R.id.edt_search)
    EditText edtSearch;
    @BindView(R.id.txt_search_cancel)
    TypefaceTextView txtSearchCancel;
    @BindView(R.id.rv_folder_list_items)
    RecyclerView folderListView;
    // RootView of the inflater
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here; because the instance is retained, these objects outlive view
        // recreation and onActivityCreated can build an adapter on them straight away.
        this.markTypes = new ArrayList<>();
        this.folders = new ArrayList<>();
        this.listFolderItems = new ArrayList<>();
        this.mapMarkTypesFolded = new HashMap<>();
        this.editMode = false;
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The last two arguments ensure LayoutParams are inflated properly.
        View rootView = inflater.inflate(R.layout.fragment_list_marks, container, false);
        this.rootView = rootView;
        // Taken from the container, so this throws NullPointerException if the fragment is
        // inflated without a parent container.
        this.context = container.getContext();
        ButterKnife.bind(this, rootView);

        this.daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        // greenDAO's DaoSession.clear empties its entity cache, so the queries in loadList read
        // entities fresh from the database rather than reusing cached objects.
        this.daoSession.clear();
        this.loginManager = LoginAndLicenseManager.getInstance();

        int screenWidth = Helper.getSmallestScreenWidth(context);
        RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.layout_main);
        LinearLayout.LayoutParams paramsMain = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
        // Tablets get a fixed width of 95% of the smallest screen width and keep their layout's
        // padding and margins.
        if (((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
            // Set dialog width to 95% the width of the screen
            paramsMain.width = (int) (screenWidth * 0.95f);
        } else {
            // Set paddings to the container to the maximum possible screen size on phones
            LinearLayout container1 = (LinearLayout) rootView.findViewById(R.id.ll_container);
            // On phones the padding and margins are removed so the list can use the full available
            // width.
            container1.setPadding(0, 0, 0, 0);
            paramsMain.setMargins(0, 0, 0, 0);
            // set a different width for fragment according to device orientation
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // Landscape phones get 1.2 times the smallest width; for example, a value of 360
                // gives a width of 432.
                paramsMain.width = (int) (screenWidth * 1.2f);
                mainLayout.setBackground(getResources().getDrawable(R.drawable.modal_background));

            } else {

                paramsMain.width = screenWidth;
                mainLayout.setBackgroundColor(getResources().getColor(R.color.background_white));
            }
        }
        mainLayout.setLayoutParams(paramsMain);

        final FloatingAddButtonController floatingAddButton = (FloatingAddButtonController) rootView
                .findViewById(R.id.floating_add_button);
        floatingAddButton.changeBackgroundColor(getResources().getColor(R.color.additio_red));
        floatingAddButton.setFromList(true);
        // The add button opens a popup offering a new mark type or a new folder.
        floatingAddButton.setListClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context, v);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.action_add_element:

                                DialogFragment newFragment = MarkTypeDlgFragment.newInstance();
                                // Request code 10 makes onActivityResult reload the list when the
                                // dialog returns RESULT_OK.
                                newFragment.setTargetFragment(MarksListFragment.this, 10);
                                newFragment.setShowsDialog(true);
                                newFragment.show(getFragmentManager(), "addMarkDlgFragment");
                                break;
                            case R.id.action_add_folder:
                                // Starter users get the limitation notice instead of the folder
                                // editor.
                                if (loginManager.userIsStarter()) {
                                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
                                } else {
                                    DialogFragment newFragment2 = FolderEditorDlgFragment
                                            .newInstance(listFolderItems.size(), 1);
                                    newFragment2.setTargetFragment(MarksListFragment.this, 223);
                                    newFragment2.show(getFragmentManager(), "FolderEditorDlgFragment");
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });

                popupMenu.inflate(R.menu.folder_add_actions);
                MenuItem addFolderAction = popupMenu.getMenu().findItem(R.id.action_add_folder);
                // Starter users still see the folder action, but it is shown as limited.
                if (loginManager.userIsStarter()) {
                    PopUpMenuHelper.showActionAsLimited(addFolderAction, context);
                    addFolderAction.setVisible(false);
                    addFolderAction.setVisible(true);
                }
                popupMenu.show();
            }

        });

        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence cs, int arg1, int arg2, int arg3) {
                // A non-empty query matches case-insensitive substrings of each item's searchable
                // text; for example, "ex" matches an item whose text is "Exam".
                if (cs.length() > 0) {
                    ArrayList<MarkListItems> listItems = MarkListItems.convertMarkTypeList(markTypes);

                    Predicate<MarkListItems> predicate = new Predicate<MarkListItems>() {

                        @Override
                        public boolean apply(MarkListItems predItem) {
                            return predItem.getSearchableText().toLowerCase().contains(cs.toString().toLowerCase());
                        }
                    };

                    ArrayList<FolderItem> newItems = new ArrayList<>();
                    Map<Folder, ArrayList<FolderItem>> newMap = new HashMap<>();

                    // A folder header is added only if at least one of its marks matches; the
                    // folder's own name is never tested against the query.
                    for (Folder folder : folders) {
                        List<MarkType> folderMarkTypes = folder.getMarkTypeListOrdered();
                        if (folderMarkTypes.size() > 0) {
                            ArrayList<MarkListItems> folderedMarks = MarkListItems.convertMarkTypeList(folderMarkTypes);
                            ArrayList<FolderItem> folderedItems = new ArrayList<>();
                            // The filter result is copied into a new ArrayList so the loop runs
                            // over a plain list of the matches.
                            for (MarkListItems markItems : new ArrayList<>(Collections2.filter(folderedMarks, predicate))) {
                                FolderItem folderItem = new FolderItem(1, markItems);
                                Runnable onClickListener = getClickListener(markItems);
                                folderItem.setOnClickListener(onClickListener);
                                folderedItems.add(folderItem);
                            }
                            if (folderedItems.size() > 0) {
                                // The header comes before the unfoldered marks, keeping the same
                                // order that loadList builds.
                                newItems.add(new FolderItem(-1, folder));
                                newMap.put(folder, folderedItems);
                            }
                        }
                    }

                    // Marks outside folders that match are appended after all folder headers.
                    for (MarkListItems markItems : new ArrayList<>(Collections2.filter(listItems, predicate))) {
                        FolderItem folderItem = new FolderItem(1, markItems);
                        Runnable onClickListener = getClickListener(markItems);
                        folderItem.setOnClickListener(onClickListener);
                        newItems.add(folderItem);
                    }
                    // The new adapter works on fresh lists, so listFolderItems and
                    // mapMarkTypesFolded stay untouched and can be restored when the query is
                    // cleared.
                    folderListAdapter = new FolderListAdapter(newItems, newMap, self);
                } else {
                    // Empty text goes back to the shared full lists.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapMarkTypesFolded, self);
                }
                folderListAdapter.setEditMode(editMode);
                folderListView.setAdapter(folderListAdapter);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard and cancel text and clears the query;
                // setText("") calls onTextChanged with empty text, which restores the full list.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    txtSearchCancel.setVisibility(View.GONE);
                    edtSearch.setText("");
                } else {
                    if (txtSearchCancel.getVisibility() != View.VISIBLE) {
                        txtSearchCancel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Cancel only clears focus; the focus listener above then does the reset. Repeated taps
        // within the configured interval are ignored.
        txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                edtSearch.clearFocus();
            }
        });

        addFloatingHelp();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reload after adding a mark type, managing a folder or sorting folders / mark types
        if (requestCode == 10
                || requestCode == 223
                || requestCode == 225
                || requestCode == 226) {
            if (resultCode == Activity.RESULT_OK) {
                this.loadList();
            }

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter starts on the current lists, which are empty on first creation; loadList
        // later replaces it with a filled one.
        folderListAdapter = new FolderListAdapter(listFolderItems, mapMarkTypesFolded, this);

        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Vertical scrolling is turned off for this RecyclerView's layout manager.
        folderListView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        folderListView.setAdapter(folderListAdapter);
        // Item count changes with every search and reload, so the size is not fixed.
        folderListView.setHasFixedSize(false);

        // Runs after the RecyclerView is set up, because onPostExecute sets a new adapter on
        // folderListView.
        loadList();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only phones react, applying the same widths as onCreateView; margins and background are
        // not changed here.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet() && rootView != null) {

            RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.layout_main);

            if (mainLayout != null) {
                int screenWidth = Helper.getSmallestScreenWidth(context);
                ViewGroup.LayoutParams paramsMain = mainLayout.getLayoutParams();

                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    paramsMain.width = (int) (screenWidth * 1.2f);
                } else {
                    paramsMain.width = screenWidth;
                }

                mainLayout.setLayoutParams(paramsMain);
            }

        }

        // After 100 ms the help view is removed and rebuilt; nulling the field makes
        // addFloatingHelp create a new FloatingHelpLayout instead of reusing the old one.
        fragmentContainer.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (floatingHelp != null && floatingHelp.getParent() != null) {
                    fragmentContainer.removeView(floatingHelp);
                }
                floatingHelp = null;

                addFloatingHelp();
            }
        }, 100L);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Items are found here, not inflated, so the menu must already contain these ids;
        // otherwise findItem returns null and setVisible throws.
        MenuItem editMenuItem = menu.findItem(R.id.action_edit);
        if (!loginManager.userIsStarter())
            editMenuItem.setVisible(true);

        MenuItem sortFolders = menu.findItem(R.id.action_sort_folders);
        sortFolders.setVisible(true);

        if (loginManager.userIsStarter()) {
            PopUpMenuHelper.showActionAsLimited(sortFolders, context);
        }

        MenuItem sortElements = menu.findItem(R.id.action_sort_marktypes);
        sortElements.setVisible(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_edit:

                // The title shows the action that the next tap will perform, and setting the
                // adapter again rebinds its rows in the new mode.
                editMode = !editMode;
                if (editMode) {
                    item.setTitle(getString(R.string.folders_finish_edit));
                } else {
                    item.setTitle(getString(R.string.txtEdit));
                }

                folderListAdapter.setEditMode(editMode);
                folderListView.setAdapter(folderListAdapter);

                return true;
            case R.id.action_sort_folders:

                // Starter users see the limitation notice instead of the sort dialog.
                if (loginManager.userIsStarter()) {
                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
                } else {
                    DialogFragment sortFolders = SortFoldersDlgFragment.newInstance(folders);
                    sortFolders.setShowsDialog(true);
                    sortFolders.setTargetFragment(MarksListFragment.this, 225);
                    sortFolders.show(getFragmentManager(), "sortFoldersDlgFragment");
                }

                return true;
            case R.id.action_sort_marktypes:

                // With no mark types and no folders, false is returned so the menu item is not
                // treated as handled.
                if (markTypes.size() > 0 || folders.size() > 0) {
                    // Top-level mark items are rebuilt from markTypes and passed along with the
                    // folder map, so the sort dialog sees both the loose marks and each folder's
                    // contents.
                    ArrayList<FolderItem> currentItems = new ArrayList<>();
                    for (MarkType markType : this.markTypes) {
                        MarkListItems markItems = MarkListItems.convertMarkType(markType);
                        FolderItem folderItem = new FolderItem(1, markItems);
                        Runnable onClickListener = getClickListener(markItems);
                        folderItem.setOnClickListener(onClickListener);
                        currentItems.add(folderItem);
                    }

                    // Passes type 1, matching the value used for folder queries in this class.
                    DialogFragment sortElements = SortFolderItemsDlgFragment.newInstance(mapMarkTypesFolded,
                            currentItems, 1);
                    sortElements.setShowsDialog(true);
                    sortElements.setTargetFragment(MarksListFragment.this, 226);
                    sortElements.show(getFragmentManager(), "sortFolderItemsDlgFragment");
                    return true;
                }

                return false;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * The mark type is looked up by the item's id only when the row is clicked, so the dialog
     * opens on the current database entity; if no entity is found, nothing happens.
     */
    private Runnable getClickListener(final MarkListItems item) {
        return new Runnable() {

            @Override
            public void run() {
                MarkType markType = MarkType.getEntityById(daoSession, new MarkType(), Long.valueOf(item.getItemId()));
                if (markType != null) {
                    DialogFragment newFragment = MarkTypeDlgFragment.newInstance(markType);
                    newFragment.setShowsDialog(true);
                    newFragment.setTargetFragment(MarksListFragment.this, 10);

                    newFragment.show(getFragmentManager(), "addMarkDlgFragment");
                }

            }
        };
    }

    /**
     * Queries in doInBackground, then rebuilds the list and adapter in onPostExecute; the progress
     * dialog opened in onPreExecute is dismissed whether or not the query failed.
     */
    private void loadList() {

        AdditioAsyncTask task = new AdditioAsyncTask() {

            private MarkTypeDao markTypeDao;
            Boolean mSavedWithoutErrors = true;

            // Built when the task object is created, so context must already be set by
            // onCreateView.
            private final ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialog);

            @Override
            public void onPreExecute() {
                markTypeDao = daoSession.getMarkTypeDao();
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // Both queries keep non-hidden mark types with Role 0 and exclude Types 6 to
                    // 9, ordered by Position with Guid breaking ties; only the non-starter query
                    // keeps unfoldered marks and also loads folders.
                    if (loginManager.userIsStarter()) {
                        Query<MarkType> markTypeQuery = markTypeDao.queryBuilder().where(
                                MarkTypeDao.Properties.Hidden.eq(false),
                                MarkTypeDao.Properties.Type.notEq(6),
                                MarkTypeDao.Properties.Type.notEq(7),
                                MarkTypeDao.Properties.Type.notEq(8),
                                MarkTypeDao.Properties.Type.notEq(9),
                                MarkTypeDao.Properties.Role.eq(0))
                                .orderAsc(MarkTypeDao.Properties.Position, MarkTypeDao.Properties.Guid).build();
                        markTypes = new ArrayList<>(markTypeQuery.list());
                    } else {
                        Query<MarkType> markTypeQuery = markTypeDao.queryBuilder().where(
                                MarkTypeDao.Properties.Hidden.eq(false),
                                MarkTypeDao.Properties.Type.notEq(6),
                                MarkTypeDao.Properties.Type.notEq(7),
                                MarkTypeDao.Properties.Type.notEq(8),
                                MarkTypeDao.Properties.Type.notEq(9),
                                MarkTypeDao.Properties.Role.eq(0),
                                MarkTypeDao.Properties.FolderId.isNull()).orderAsc(MarkTypeDao.Properties.Position,
                                MarkTypeDao.Properties.Guid).build();
                        markTypes = new ArrayList<>(markTypeQuery.list());
                        folders = Folder.getFolderListByType(daoSession, 1);
                    }
                } catch (Exception e) {
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {

                    // Cleared in place rather than replaced, because the search listener's
                    // empty-text branch and the current adapter use these same objects.
                    listFolderItems.clear();
                    mapMarkTypesFolded.clear();

                    // Every folder gets a header, even an empty one, unlike search, which drops
                    // folders with no matches.
                    for (Folder folder : folders) {

                        FolderItem folderItem = new FolderItem(-1, folder);
                        listFolderItems.add(folderItem);

                        List<MarkType> foldedMarkTypes = folder.getMarkTypeListOrdered();

                        // Only non-empty folders get a map entry.
                        if (foldedMarkTypes.size() > 0) {
                            ArrayList<FolderItem> folderedMarks = new ArrayList<>();
                            for (MarkListItems markItem : MarkListItems.convertMarkTypeList(foldedMarkTypes)) {
                                FolderItem folderedItem = new FolderItem(1, markItem);
                                Runnable onClickListener = getClickListener(markItem);
                                folderedItem.setOnClickListener(onClickListener);
                                folderedMarks.add(folderedItem);
                            }
                            mapMarkTypesFolded.put(folder, folderedMarks);
                        }
                    }

                    // Unfoldered marks follow all folder headers; for example, folders A and B
                    // with loose marks x and y give the order A, B, x, y.
                    for (MarkListItems markItems : MarkListItems.convertMarkTypeList(markTypes)) {
                        FolderItem folderItem = new FolderItem(1, markItems);
                        Runnable onClickListener = getClickListener(markItems);
                        folderItem.setOnClickListener(onClickListener);
                        listFolderItems.add(folderItem);
                    }

                    // A new adapter is installed instead of notifying the old one, and editMode is
                    // reapplied so edit state survives the reload.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapMarkTypesFolded, self);
                    folderListAdapter.setEditMode(editMode);
                    folderListView.setAdapter(folderListAdapter);

                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        };
        // Execution is started before shutdown is requested, and shutdown is skipped if the task
        // already reports being shut down.
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Adds the floating help button in case the user didn't disable it.
     */
    private void addFloatingHelp() {
        // Help is added only when the stored setting is exactly the string "false"; any other
        // value leaves it out.
        if (Settings.getHideHelpMenu(daoSession).getValue().equals("false")) {
            if (this.floatingHelp == null) {
                this.floatingHelp = new FloatingHelpLayout(context, this);
            }
            // An existing instance is reused, so onConfigurationChanged nulls the field first to
            // get a fresh view.
            this.floatingHelp.addToContainer(fragmentContainer, false);
        }
    }

}
