/*
 * Shows rubrics as a RecyclerView list of folder headers with their rubrics nested beneath,
 * followed by rubrics that sit in no folder, and opens the dialogs that create, open, sort, share
 * and import them. loadList queries the database on a background task and rebuilds the shared row
 * list and folder map, and a new FolderListAdapter is built over them. Each dialog is shown with
 * this fragment as its target and a request code, and onActivityResult reloads the list when one
 * of them reports success. The search box filters rows case-insensitively into temporary lists and
 * leaves the shared ones untouched. Starter users get a flat list, limited sorting and folder
 * actions, and only their first four rubrics stay enabled.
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
import com.melsavik.adapter.RubricListItems;
import com.melsavik.controllers.FloatingAddButtonController;
import com.melsavik.controllers.VideoTutorialController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.CollaborateInfoDlgFragment;
import com.melsavik.dialog.FolderEditorDlgFragment;
import com.melsavik.dialog.RubricDlgFragment;
import com.melsavik.dialog.RubricGridDlgFragment;
import com.melsavik.dialog.SortFolderItemsDlgFragment;
import com.melsavik.dialog.SortFoldersDlgFragment;
import com.melsavik.dialog.share.ImportStructureRubricDlgFragment;
import com.melsavik.dialog.share.ShareRubricStructureDlgFragment;
import com.melsavik.dialog.share.ShareStructureCodeDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.PopUpMenuHelper;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricDao;
import com.melsavik.model.Settings;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RubricsListFragment extends AdditioFragment {

    /**
     * A successful result for this code may carry a "Rubric" extra, which then opens that rubric's
     * grid before the list reloads. A successful result for the grid code only reloads the list.
     */
    private static final int RUBRIC_DLG_REQUEST_CODE = 81;
    private static final int RUBRIC_GRID_REQUEST_CODE = 82;

    @BindView(R.id.rv_folder_list_items)
    RecyclerView folderListView;
    @BindView(R.id.fragment_container)
    RelativeLayout fragmentContainer;

    private Context mContext;
    private DaoSession daoSession;
    /**
     * Toggled from the action menu and passed to every adapter built here, so each rebuild of the
     * list keeps the current mode.
     */
    private boolean editMode;
    /**
     * The last loaded rubric list. For non-starter users it holds only rubrics with no folder; for
     * starter users it holds every role-0 rubric.
     */
    private ArrayList<Rubric> rubrics;
    /**
     * Folders of type 2. They are reloaded only for non-starter users and are handed as they stand
     * to the sort-folders dialog.
     */
    private ArrayList<Folder> folders;
    /**
     * Top-level rows: one header per folder (item type -1), followed by the unfiled rubrics (item
     * type 2).
     */
    private ArrayList<FolderItem> listFolderItems;
    /**
     * Maps each folder that has rubrics to its rubric rows. A folder with no rubrics gets no
     * entry.
     */
    private Map<Folder, ArrayList<FolderItem>> mapRubricsFolded;
    private FolderListAdapter folderListAdapter;

    @BindView(R.id.edt_search)
    EditText edtSearch;

    @BindView(R.id.txt_search_cancel)
    TypefaceTextView txtSearchCancel;

    /**
     * Lets the anonymous listeners and tasks pass this fragment as a dialog target or adapter
     * owner.
     */
    private final RubricsListFragment self = this;

    private RubricDao rubricDao;
    private View rootView;
    private FloatingHelpLayout floatingHelp;

    /**
     * Stays true unless a starter user's last load found four or more rubrics. It gates the
     * add-rubric action and is passed to the grid dialog.
     */
    private boolean canCreateRubric;

    private LoginAndLicenseManager loginManager;

    /**
     * Computed on each view creation from the license state. It decides whether the share action
     * opens the share dialog or the collaborate info dialog, and whether import is shown.
     */
    private boolean showShareOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        rubrics = new ArrayList<>();
        folders = new ArrayList<>();
        listFolderItems = new ArrayList<>();
        mapRubricsFolded = new HashMap<>();
        editMode = false;

        // Retaining the instance keeps these lists and flags across configuration changes, so a
        // recreated view starts from data already loaded.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_rubrics, container, false);
        // The context comes from the container, so the view must be inflated into a non-null
        // parent.
        mContext = container.getContext();

        ButterKnife.bind(this, rootView);

        canCreateRubric = true;
        daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
        rubricDao = daoSession.getRubricDao();
        loginManager = LoginAndLicenseManager.getInstance();
        // The null check covers only this line; later code calls loginManager directly.
        showShareOptions = loginManager!=null && (loginManager.userHasCollaborateLicense() || loginManager.userIsStarter() || loginManager.hasPlusAccess());
        initializeViews();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After an add-rubric dialog succeeds, a rubric passed back is opened at once in its
            // grid. The list then reloads either way.
            case RUBRIC_DLG_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras().containsKey("Rubric")) {
                        Rubric rubric = (Rubric) data.getSerializableExtra("Rubric");
                        openRubricGridDlg(rubric);
                    }
                    refreshList();
                }
                break;

            // Grid edits, folder edits and both sort dialogs need only a reload on success.
            case RUBRIC_GRID_REQUEST_CODE:
            case 223: // folder editor
            case 225: // sort folders
            case 226: // sort folder items
                if (resultCode == Activity.RESULT_OK) {
                    refreshList();
                }
                break;
            // The share dialog returns a code, which is then shown in its own dialog together with
            // the share texts for rubrics.
            case 128: // share rubric structure
                if(!Constants.DEVELOPMENT_MODE)
                    FirebaseCrashlytics.getInstance().log("RUBRIC CODE_SHARE_STRUCTURE");
                if (resultCode == Activity.RESULT_OK) {
                    // getExtras is null-checked here before containsKey, so a result with no
                    // extras shows nothing.
                    if(data != null && data.getExtras() != null && data.getExtras().containsKey(ShareStructureCodeDlgFragment.TAG_CODE)) ShareStructureCodeDlgFragment
                            .newInstance(data.getExtras().getString(ShareStructureCodeDlgFragment.TAG_CODE)
                                    , getString(R.string.share_rubrics), getString(R.string.share_rubrics_code_info), getString(R.string.share_rubrics_code_email_subject), getString(R.string.share_rubrics_code_email_body), null)
                            .show(getFragmentManager(), "ShareStructureCodeDlgFragment");
                }
                break;
            // A successful import result carries the shared structure string, which
            // importStructure writes to the database before reloading.
            case 129: // import rubric structure
                if(!Constants.DEVELOPMENT_MODE)
                    FirebaseCrashlytics.getInstance().log("RUBRIC CODE_IMPORT_STRUCTURE");
                if (resultCode == Activity.RESULT_OK) {
                    if(data != null && data.getExtras() != null && data.getExtras().containsKey("SharedStructure")) importStructure(data.getExtras().getString("SharedStructure"));
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter reads the shared row list and folder map, which loadList clears and refills.
        folderListAdapter = new FolderListAdapter(listFolderItems, mapRubricsFolded, this);

        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);
        // The RecyclerView itself does not scroll vertically; only vertical scrolling is switched
        // off here.
        folderListView.setLayoutManager(new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);

        // Until the background load finishes, the adapter shows the lists as they stand: empty on
        // first creation, or the retained rows afterwards.
        loadList();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.settings_rubrics, menu);

        MenuItem menuEdit = menu.findItem(R.id.action_edit);
        // For starter users the edit item keeps the visibility set in the menu resource.
        if (!loginManager.userIsStarter()){
            menuEdit.setVisible(true);
        }

        MenuItem menuSortFolders = menu.findItem(R.id.action_sort_folders);
        menuSortFolders.setVisible(true);
        // Starter users still see sort folders, but it is marked as limited, and selecting it
        // shows a limitation notice instead of the dialog.
        if (loginManager.userIsStarter()) {
            PopUpMenuHelper.showActionAsLimited(menuSortFolders, mContext);
        }
        menu.findItem(R.id.action_sort_rubrics).setVisible(true);
        // Share is offered to any logged-in user; the choice between the share and collaborate
        // dialogs is made when it is selected.
        menu.findItem(R.id.action_settings_rubrics_share).setVisible(loginManager!=null && loginManager.userIsLogged());
        menu.findItem(R.id.action_settings_rubrics_import).setVisible(showShareOptions);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DialogFragment fragment;
        DialogFragment dialogFragment;

        switch (item.getItemId()) {
            case R.id.action_edit:
                // The title flips between finish-edit and edit to match the new state.
                editMode = !editMode;
                if(editMode) {
                    item.setTitle(getString(R.string.folders_finish_edit));
                } else {
                    item.setTitle(getString(R.string.txtEdit));
                }
                folderListAdapter.setEditMode(editMode);
                // Setting the same adapter again makes the RecyclerView rebind every row, so the
                // rows pick up the new edit mode.
                folderListView.setAdapter(folderListAdapter);

                return true;

            case R.id.action_settings_rubrics_import:
                dialogFragment = ImportStructureRubricDlgFragment.newInstance();
                dialogFragment.setTargetFragment(self, 129);
                dialogFragment.show(getFragmentManager(), "ImportStructureRubricDlgFragment");
                return false;

            case R.id.action_settings_rubrics_share:
                // Users without share options get the collaborate info dialog instead of the share
                // dialog.
                if(showShareOptions) {
                    dialogFragment = ShareRubricStructureDlgFragment.newInstance();
                    dialogFragment.setTargetFragment(self, 128);
                    dialogFragment.show(getFragmentManager(), "ShareStructureDlgFragment");
                } else {
                    dialogFragment = CollaborateInfoDlgFragment.newInstance();
                    dialogFragment.setShowsDialog(true);
                    dialogFragment.setTargetFragment(self, 131);
                    dialogFragment.show(getFragmentManager(), "CollaborateInfoDlgFragment");
                }
                return false;

            case R.id.action_sort_folders:
                // Starter users get limitation notice 6 instead of the sort-folders dialog.
                if (loginManager.userIsStarter()) {
                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, mContext);
                } else {
                    fragment = SortFoldersDlgFragment.newInstance(folders);
                    fragment.setShowsDialog(true);
                    fragment.setTargetFragment(self, 225);
                    fragment.show(getFragmentManager(), "sortFoldersDlgFragment");
                }
                return true;

            case R.id.action_sort_rubrics:
                // When there are neither rubrics nor folders, nothing opens, and false is returned
                // without reaching super.
                if(this.rubrics.size() > 0 || this.folders.size() > 0) {
                    ArrayList<FolderItem> folderItems = new ArrayList<>();
                    // Rows are built from the rubrics field only. For non-starter users that means
                    // the unfiled rubrics; folder contents go to the dialog through the map.
                    for (RubricListItems rubricListItem : RubricListItems.convertRubricList(this.rubrics)) {
                        FolderItem folderItem = new FolderItem(2, rubricListItem);
                        folderItem.setOnClickListener(clickListener(rubricListItem));
                        folderItems.add(folderItem);
                    }

                    // Starter users can only sort their first 4 rubrics
                    if (loginManager.userIsStarter() && folderItems.size() > 4) {
                        ArrayList<FolderItem> newItems = new ArrayList<>();
                        // The first four rows are copied into a new list. For example, with 7
                        // rubrics a starter user can sort only rows 0 to 3.
                        newItems.addAll(folderItems.subList(0, 4));
                        folderItems = newItems;
                    }
                    fragment = SortFolderItemsDlgFragment.newInstance(mapRubricsFolded,
                            folderItems, 2);
                    fragment.setShowsDialog(true);
                    fragment.setTargetFragment(this, 226);
                    fragment.show(getFragmentManager(), "sortFolderItemsDlgFragment");
                    return true;
                }
                return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isTablet = ((AppCommons) mContext.getApplicationContext()).getIsTablet();

        // Only phones are resized here; tablets keep the width set in initializeViews.
        if (!isTablet && rootView != null) {
            RelativeLayout contentContainer = (RelativeLayout) rootView.findViewById(R.id.layout_main);

            if (contentContainer != null) {
                int width = Helper.getSmallestScreenWidth(mContext);

                ViewGroup.LayoutParams paramsContainer = contentContainer.getLayoutParams();

                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape widens the content to 1.2 times the smallest screen width, for
                    // example 360 becomes 432; portrait uses exactly 360.
                    paramsContainer.width = (int) (width * 1.2f);
                } else {
                    paramsContainer.width = width;
                }

                contentContainer.setLayoutParams(paramsContainer);
            }
        }

        // Re-create the floating help once the new layout is in place
        fragmentContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The old help view is removed only if it is still attached. It is then nulled so
                // that addFloatingHelp builds a new one rather than reusing it.
                if(floatingHelp != null && floatingHelp.getParent() != null)
                    fragmentContainer.removeView(floatingHelp);
                floatingHelp = null;
                addFloatingHelp();
            }
        }, 100);
    }

    private void initializeViews() {
        final int deviceWidth;

        deviceWidth = Helper.getSmallestScreenWidth(mContext);

        RelativeLayout contentContainer = (RelativeLayout) rootView.findViewById(R.id.layout_main);
        // The cast requires layout_main to sit directly inside a LinearLayout.
        LinearLayout.LayoutParams paramsContainer = (LinearLayout.LayoutParams) contentContainer.getLayoutParams();

        if (((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
            // Tablets use 95% of the smallest screen width, for example 800 becomes 760, and keep
            // the layout's own padding and margins.
            paramsContainer.width = (int) (deviceWidth * 0.95f);
        } else {
            LinearLayout containerMain = (LinearLayout) rootView.findViewById(R.id.ll_container);
            // On phones, padding and margins are removed so the content can take the exact
            // computed width.
            containerMain.setPadding(0, 0, 0, 0);

            paramsContainer.setMargins(0, 0, 0, 0);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Phone landscape uses 1.2 times the width with a modal background; portrait uses
                // the plain width on white.
                paramsContainer.width = (int) (deviceWidth * 1.2f);
                //noinspection deprecation
                contentContainer.setBackground(getResources().getDrawable(R.drawable.modal_background));
            } else {
                paramsContainer.width = deviceWidth;
                //noinspection deprecation
                contentContainer.setBackgroundColor(getResources().getColor(R.color.background_white));
            }
        }
        contentContainer.setLayoutParams(paramsContainer);

        FloatingAddButtonController floatingAddButton = (FloatingAddButtonController) rootView.findViewById(R.id.floating_add_button);

        //noinspection deprecation
        floatingAddButton.changeBackgroundColor(getResources().getColor(R.color.additio_red));
        floatingAddButton.setFromList(true);

        floatingAddButton.setListClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(mContext, v);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        DialogFragment dialogFragment;

                        switch (item.getItemId()) {
                            case R.id.action_add_element:
                                // canCreateRubric is false only after a starter user's load finds
                                // four or more rubrics; in that case limitation notice 2 is shown
                                // instead of the create dialog.
                                if (loginManager.userIsStarter() && !canCreateRubric) {
                                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 2, mContext);
                                } else {
                                    dialogFragment = RubricDlgFragment.newInstance();
                                    dialogFragment.setTargetFragment(self, RUBRIC_DLG_REQUEST_CODE);
                                    dialogFragment.setShowsDialog(true);
                                    dialogFragment.show(getFragmentManager(), "addRubricDlgFragment");
                                }
                                return true;

                            case R.id.action_add_folder:
                                if (loginManager.userIsStarter()) {
                                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, mContext);
                                } else {
                                    dialogFragment = FolderEditorDlgFragment
                                            .newInstance(listFolderItems.size(), 2);
                                    dialogFragment.setTargetFragment(RubricsListFragment.this, 223);
                                    dialogFragment.show(getFragmentManager(), "FolderEditorDlgFragment");
                                }
                                return true;
                            default:
                                return true;
                        }
                    }
                });
                popupMenu.inflate(R.menu.folder_add_actions);
                MenuItem itemMenuFolder = popupMenu.getMenu().findItem(R.id.action_add_folder);

                // For starter users the add-folder item stays visible but is marked as limited,
                // and choosing it shows limitation notice 6.
                if (loginManager.userIsStarter()) {
                    PopUpMenuHelper.showActionAsLimited(itemMenuFolder, mContext);
                    itemMenuFolder.setVisible(false);
                    itemMenuFolder.setVisible(true);
                }

                popupMenu.show();
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence cs, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence cs, int start, int count, int after) {
                // Each keystroke rebuilds the rows from the loaded data and installs a new
                // adapter; nothing is queried from the database.
                if (cs.length() > 0) {
                    List<RubricListItems> itemRubricsLstSearch = RubricListItems.convertRubricList(rubrics);

                    // Matching is a case-insensitive substring test on each rubric's searchable
                    // text, for example "alg" matches "Algebra".
                    Predicate<RubricListItems> shouldViewItem = new Predicate<RubricListItems>() {
                        public boolean apply(final RubricListItems arg) {
                            return arg.getSearchableText().toLowerCase().contains(cs.toString().toLowerCase());
                        }
                    };
                    // These locals shadow the fields, so search results never overwrite the rows
                    // and map that loadList built.
                    ArrayList<FolderItem> listFolderItems = new ArrayList<>();
                    Map<Folder, ArrayList<FolderItem>> mapRubricsFolded = new HashMap<>();
                    // Starter users search only the flat rubric list; folders are skipped.
                    if (!loginManager.userIsStarter()) {
                        for (Folder folder : folders) {
                            List<Rubric> lstRubrics = folder.getRubricListOrdered();
                            if (lstRubrics.size() > 0) {
                                ArrayList<FolderItem> folderItemsRubricFolded = new ArrayList<>();

                                ArrayList<RubricListItems> fltListTemp = new ArrayList<>(Collections2.filter(
                                        RubricListItems.convertRubricList(lstRubrics), shouldViewItem));

                                for (RubricListItems rubricListItem : fltListTemp) {
                                    FolderItem folderItem = new FolderItem(2, rubricListItem);
                                    folderItem.setOnClickListener(clickListener(rubricListItem));
                                    folderItemsRubricFolded.add(folderItem);
                                }

                                // A folder header is added only when at least one of its rubrics
                                // matches, so folders with no hits disappear from the results.
                                if (folderItemsRubricFolded.size() > 0) {
                                    listFolderItems.add(new FolderItem(-1, folder));
                                    mapRubricsFolded.put(folder, folderItemsRubricFolded);
                                }
                            }
                        }
                    }

                    // Matching unfiled rubrics are appended after all the matching folders, which
                    // keeps the same order as the full list.
                    ArrayList<RubricListItems> fltList = new ArrayList<>(Collections2.filter(itemRubricsLstSearch, shouldViewItem));
                    for (RubricListItems rubricListItem : fltList) {
                        FolderItem folderItem = new FolderItem(2, rubricListItem);
                        folderItem.setOnClickListener(clickListener(rubricListItem));
                        listFolderItems.add(folderItem);
                    }
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapRubricsFolded, self);
                } else {
                    // An empty query restores the full view: a rebuilt flat list for starter
                    // users, or the shared field rows for everyone else.
                    if (loginManager.userIsStarter()) {
                        ArrayList<FolderItem> listRubrics = new ArrayList<>();
                        for (RubricListItems rubricListItem : RubricListItems.convertRubricList(rubrics)) {
                            FolderItem folderItem = new FolderItem(2, rubricListItem);
                            folderItem.setOnClickListener(clickListener(rubricListItem));
                            listRubrics.add(folderItem);
                        }
                        folderListAdapter = new FolderListAdapter(listRubrics, mapRubricsFolded, self);
                    } else {
                        folderListAdapter = new FolderListAdapter(listFolderItems, mapRubricsFolded, self);
                    }
                }

                // Every new adapter is given the current edit mode, so searching does not drop out
                // of editing.
                folderListAdapter.setEditMode(editMode);
                folderListView.setAdapter(folderListAdapter);
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                // Losing focus hides the keyboard and the cancel button and clears the text. The
                // cleared text fires onTextChanged with an empty query, which restores the full
                // list.
                if (!focus) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    txtSearchCancel.setVisibility(View.GONE);
                    edtSearch.setText("");
                } else if (txtSearchCancel.getVisibility() != View.VISIBLE) {
                    txtSearchCancel.setVisibility(View.VISIBLE);
                }
            }
        });

        txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Cancel works only by clearing focus, which runs the focus handler above.
                edtSearch.clearFocus();
            }
        });

        addFloatingHelp();

        VideoTutorialController videoTutorialView = (VideoTutorialController) rootView.findViewById(R.id.video_tutorial_view_rubrics);
        videoTutorialView.setType(4);

        // On first creation rubrics is still empty, because loading starts only in
        // onActivityCreated, so the tutorial shows. A retained instance decides from the rubrics
        // loaded before.
        if (rubrics.size() == 0) {
            videoTutorialView.show();
        } else {
            videoTutorialView.hideVideo();
        }
    }

    /**
     * Refresh the list
     */
    private void refreshList(){
        loadList();
    }

    /**
     * Each row gets a Runnable that captures only the item's id.
     */
    private Runnable clickListener(final RubricListItems rubricListItem){
        Runnable clickListener = new Runnable() {
            @Override
            public void run() {
                // The rubric is fetched again by id at tap time. If it no longer exists, the tap
                // does nothing.
                Rubric rubric = Rubric.getEntityById(daoSession, new Rubric(), rubricListItem.getItemId());
                if (rubric != null) {
                    openRubricGridDlg(rubric);
                }
            }
        };
        return clickListener;
    }

    private void openRubricGridDlg(Rubric rubric){
        if (rubric != null) {
            // The grid dialog gets the current create permission. Its successful result (code 82)
            // triggers a reload.
            DialogFragment dialogFragment = RubricGridDlgFragment.newInstance(rubric, canCreateRubric);
            dialogFragment.setTargetFragment(self, RUBRIC_GRID_REQUEST_CODE);
            dialogFragment.setShowsDialog(true);
            dialogFragment.show(getFragmentManager(), "rubricGridDlgFragment");
        }
    }


    /**
     * Retrieve the rubrics and folders from the database and rebuild the list
     */
    private void loadList() {
        // The query runs in doInBackground; all list and adapter changes happen in onPostExecute.
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            // The progress dialog is built with the fragment's context, shown in onPreExecute and
            // dismissed at the end of onPostExecute, whether or not the load succeeded.
            private final ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;
            ArrayList<Rubric> listRubrics = new ArrayList<>();

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    // Starter users load every role-0 rubric whether or not it is in a folder.
                    // Others load only rubrics with no folder, plus the type-2 folders.
                    if (loginManager.userIsStarter()) {
                        final Query<Rubric> queryRubric = rubricDao.queryBuilder()
                                .where(RubricDao.Properties.Role.eq(0))
                                .orderAsc(RubricDao.Properties.Position)
                                .build();
                        listRubrics = new ArrayList<>(queryRubric.list());
                    } else {
                        final Query<Rubric> queryRubric = rubricDao.queryBuilder()
                                .where(RubricDao.Properties.Role.eq(0), RubricDao.Properties.FolderId.isNull())
                                .orderAsc(RubricDao.Properties.Position)
                                .build();

                        listRubrics = new ArrayList<>(queryRubric.list());

                        // folders is replaced only on this path, so for starter users it keeps
                        // whatever it held before.
                        folders = Folder.getFolderListByType(daoSession, 2);
                    }
                } catch (Exception e) {
                    // Any query exception leaves the flag false. onPostExecute then keeps the
                    // previous rows and adapter and only dismisses the progress dialog.
                    mSavedWithoutErrors = false;
                }

            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    // The shared list and map are cleared and refilled in place, so they are still
                    // the objects the old adapter and the search fallback use.
                    listFolderItems.clear();
                    mapRubricsFolded.clear();

                    // Every folder gets a header row, even when it is empty. Only folders with
                    // rubrics get a map entry holding their rows.
                    for (Folder folder : folders) {
                        FolderItem folderItem = new FolderItem(-1, folder);
                        listFolderItems.add(folderItem);

                        // This local shadows the task's listRubrics inside the loop only; after
                        // the loop the name again refers to the loaded list.
                        List<Rubric> listRubrics = folder.getRubricListOrdered();

                        if (listRubrics.size() > 0) {
                            ArrayList<FolderItem> folderItemsRubricFolded = new ArrayList<>();
                            for (RubricListItems rubricListItem : RubricListItems.convertRubricList(listRubrics)) {
                                FolderItem folderItemRubric = new FolderItem(2, rubricListItem);
                                folderItemRubric.setOnClickListener(clickListener(rubricListItem));
                                folderItemsRubricFolded.add(folderItemRubric);
                            }
                            mapRubricsFolded.put(folder, folderItemsRubricFolded);
                        }
                    }

                    // Unfiled rubrics follow all the folder headers, in ascending Position order
                    // from the query.
                    for (RubricListItems rubricListItem : RubricListItems.convertRubricList(listRubrics)) {
                        FolderItem folderItemRubric = new FolderItem(2, rubricListItem);
                        folderItemRubric.setOnClickListener(clickListener(rubricListItem));
                        listFolderItems.add(folderItemRubric);
                    }

                    // The rubrics field holds the list that search, rubric sorting and the
                    // tutorial check read, and the object that later starter checks count.
                    rubrics = listRubrics;
                    // For example, with 6 rubrics a starter user cannot create more; rubrics 0 to
                    // 3 stay enabled and rubrics 4 and 5 are disabled.
                    if (loginManager.userIsStarter()) {
                        // Starter users may create rubrics only while they have fewer than 4
                        canCreateRubric = rubrics.size() < 4;

                        // Disable rubrics beyond the first 4
                        for (int i = 0; i < rubrics.size(); i++) {
                            rubrics.get(i).setDisabled(i >= 4);
                        }
                    }

                    // Starter users see a flat list built from all their rubrics, which by then
                    // carry the disabled flags. Others see folders followed by unfiled rubrics.
                    if (loginManager.userIsStarter()) {
                        ArrayList<FolderItem> listRubricsTemp = new ArrayList<>();
                        for (RubricListItems rubricListItem : RubricListItems.convertRubricList(rubrics)) {
                            FolderItem folderItemRubric = new FolderItem(2, rubricListItem);
                            folderItemRubric.setOnClickListener(clickListener(rubricListItem));
                            listRubricsTemp.add(folderItemRubric);
                        }
                        folderListAdapter = new FolderListAdapter(listRubricsTemp, mapRubricsFolded, self);
                    } else {
                        folderListAdapter = new FolderListAdapter(listFolderItems, mapRubricsFolded, self);
                    }
                    folderListAdapter.setEditMode(editMode);
                    folderListView.setAdapter(folderListAdapter);
                }

                // The dialog is dismissed only if it is still showing.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

            }
        };
        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) additioAsyncTask.shutdown();
    }

    private void addFloatingHelp(){
        // The help overlay appears only while the stored hide-help setting is the text "false"; an
        // existing instance is reused and attached again.
        if (Settings.getHideHelpMenu(daoSession).getValue().equals("false")) {
            if(floatingHelp == null)
                floatingHelp = new FloatingHelpLayout(mContext, this);
            floatingHelp.addToContainer(fragmentContainer, false);
        }
    }

    private void importStructure(final String structureString) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                // The helper writes the imported rubric structure through the DaoSession on the
                // background thread.
                ShareStructureHelper.importRubricStructure(daoSession, structureString);
            }

            @Override
            public void onPostExecute() {
                // refreshList starts a separate load task, so the list updates when that task
                // finishes, after this dialog has closed.
                refreshList();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        };
        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) additioAsyncTask.shutdown();
    }
}
