/*
 * Shows the user's notes as a list of folders with their note rows, plus notes that sit in no
 * folder, and filters that list as the user types text or picks label chips. The views are bound
 * in onCreateView, the adapter is first attached in onActivityCreated, and loadList then fills the
 * shared collections folders, listFolderItems and mapNotesFolded. A background task reads them
 * from the DAO session, and the adapter is built from them back on the UI thread. The search
 * listener builds a separate filtered list and map, and an empty query swaps back to the
 * unfiltered ones. Dialogs opened from here report back through onActivityResult, which clears the
 * session cache and reloads everything.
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
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.AnnotationListItem;
import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.controllers.FloatingAddButtonController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.AdditioLabelsTextView;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.AnnotationDlgFragment;
import com.melsavik.dialog.FolderEditorDlgFragment;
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
import com.melsavik.model.Label;
import com.melsavik.model.Note;
import com.melsavik.model.NoteDao;
import com.melsavik.model.Settings;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import de.pecheur.chips.BaseChip;
import de.pecheur.chips.ChipEditTextView;
import de.pecheur.chips.SimpleChip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that owns the list state and rebuilds a fresh FolderListAdapter whenever the data, the
 * search text or the edit mode changes, instead of updating the existing adapter in place.
 */
@SuppressWarnings("ResourceType")
public class AnnotationsListFragment extends AdditioFragment {

    // region Attributes

    @BindView(R.id.fragment_annotationslist_container) RelativeLayout fragmentContainer;
    /**
     * Search field that mixes free text with label chips; its plain text and its chip labels are
     * read separately by the search predicate.
     */
    @BindView(R.id.chipView) AdditioLabelsTextView mChipEditTextView;

    /**
     * Shown in place of the list when loading finds neither loose notes nor folders.
     */
    @BindView(R.id.layout_empty) RelativeLayout layoutEmpty;
    /**
     * Search bar, shown only when there is something to search.
     */
    @BindView(R.id.layout_search) LinearLayout layoutSearch;
    /**
     * Cancel action next to the search field, visible only while the field has focus.
     */
    @BindView(R.id.txt_search_cancel) TypefaceTextView txtSearchCancel;

    @BindView(R.id.rv_folder_list_items)
    RecyclerView folderListView;
    /**
     * Replaced by a new instance on every rebuild, so any state kept inside the adapter does not
     * survive a reload or a search.
     */
    private FolderListAdapter folderListAdapter;

    /**
     * Folders of the type passed as 6 to the loader; this list is reassigned from the background
     * thread and stays empty for starter users.
     */
    private ArrayList<Folder> folders = new ArrayList<>();
    /**
     * Top-level rows in display order: one row per folder (type -1) first, then one row per note
     * outside any folder (type 6).
     */
    private final ArrayList<FolderItem>             listFolderItems     = new ArrayList<>();
    /**
     * Note rows for each folder, keyed by the folder object; a folder whose ordered note list is
     * empty gets no entry.
     */
    private final Map<Folder, ArrayList<FolderItem>> mapNotesFolded      = new HashMap<>();

    private Context context;

    /**
     * Outer reference used inside the anonymous listeners, where a bare this would refer to the
     * listener instead of the fragment.
     */
    private final AnnotationsListFragment self = this;
    private FloatingHelpLayout floatingHelp;

    private View rootView;
    /**
     * Notes outside any folder (all default-type notes for starter users); the search listener
     * reads this list, so it is null until the first load finishes.
     */
    private List<Note> notes;

    // Access to the DB
    private DaoSession daoSession;
    private NoteDao noteDao;

    private FragmentActivity mActivity;

    /**
     * Kept across adapter rebuilds and reapplied to each new unfiltered adapter, but not to
     * filtered ones.
     */
    private boolean editMode = false;

    private LoginAndLicenseManager loginManager;

    // endregion

    // region Android methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for the edit and sort
        // actions.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates and binds the views, then sizes the main panel. On tablets it takes 95% of the
     * smallest screen width, e.g. 600 gives 570. On phones it takes 120% in landscape (600 gives
     * 720) with a modal background, or the full width in portrait with a white background. Finally
     * it installs the search, focus and cancel listeners, the chip adapter, the floating help and
     * the add button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_annotations, container, false);

        // onAttach normally sets this already; the fallback covers the case where it did not.
        if (mActivity == null) {
            mActivity = getActivity();
        }

        ButterKnife.bind(this, rootView);

        // Takes the context from the container, so this assumes a non-null parent view.
        context = container.getContext();
        loginManager = LoginAndLicenseManager.getInstance();

        daoSession = ((AppCommons)context.getApplicationContext()).getDaoSession();
        noteDao = daoSession.getNoteDao();

        int width = com.melsavik.helper.Helper.getSmallestScreenWidth(context);

        RelativeLayout layoutMain = (RelativeLayout) rootView.findViewById(R.id.layout_main);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layoutMain.getLayoutParams();

        if (((AppCommons)mActivity.getApplicationContext()).getIsTablet()) {
            params.width = (int) (width * 0.95f);
        } else {
            LinearLayout outterContainer = (LinearLayout) rootView.findViewById(R.id.ll_container);

            outterContainer.setPadding(0,0,0,0);
            params.setMargins(0, 0, 0, 0);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = (int) (width * 1.2f);
                layoutMain.setBackground(getResources().getDrawable(R.drawable.modal_background));

            } else {
                params.width = width;
                layoutMain.setBackgroundColor(getResources().getColor(R.color.background_white));

            }
        }

        layoutMain.setLayoutParams(params);

        // Every text change rebuilds the adapter from scratch instead of filtering the current
        // one.
        mChipEditTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Filters when the text is non-empty, otherwise restores the unfiltered rows. Matching
            // folders appear as header rows with only their matching notes, followed by matching
            // loose notes; a folder with no match is left out entirely.
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Filter the list with the text introduced
                if (s.length()>0) {

                    // Data listed
                    ArrayList<AnnotationListItem> fileList = AnnotationListItem.convertNoteToAnnotationItemList(context, notes);

                    // Predicates: Filters
                    com.google.common.base.Predicate<AnnotationListItem> predicate = new com.google.common.base.Predicate<AnnotationListItem>() {
                        // Below three characters the whole raw text is matched as a substring of
                        // the item's searchable text. From three characters on, if the item
                        // carries every selected label, only the plain typed text is matched.
                        // Example: with the chip for a label "math" selected and the plain text
                        // "eq", a note tagged math whose text holds "Equation" matches. A note
                        // without that label falls back to matching the whole raw text instead.
                        @Override
                        public boolean apply(AnnotationListItem annotationListItem) {
                            Boolean containslabel = null;

                            if (s.length() > 2) {
                                String text = mChipEditTextView.getPlainText();

                                // Skips the label path when there is neither plain text nor any
                                // chip, leaving the raw-text fallback.
                                if (text.length() > 0 || mChipEditTextView.getLabels().size() > 0) {
                                    if (annotationListItem.getItemLabels().containsAll(mChipEditTextView.getLabels())) {
                                        containslabel = annotationListItem.getSearchableText().toLowerCase().contains(text.toLowerCase());
                                    }
                                }
                            }

                            // A null result means the label path did not decide, so the raw input
                            // is used; an explicit false from the label path is returned as is.
                            return containslabel == null ? annotationListItem.getSearchableText().toLowerCase().contains(s.toString().toLowerCase()) : containslabel;

                        }
                    };

                    ArrayList<FolderItem>               listFiltered        = new ArrayList<>();
                    Map<Folder, ArrayList<FolderItem>> mapNotesFoldedFiltered  = new HashMap<>();

                    // Folder loop
                    if(!loginManager.userIsStarter()) {
                        for (Folder folder : folders) {
                            // Same rule as the unfiltered load: templates and notes that have a
                            // group id are never listed.
                            List<Note> notes = new ArrayList<>(Collections2.filter(folder.getNoteListOrdered(), new Predicate<Note>() {
                                @Override
                                public boolean apply(Note note) {
                                    return (note.getIsTemplate() == null || !note.getIsTemplate()) &&
                                            note.getGroupId() == null;
                                }
                            }));

                            if (notes.size() > 0) {

                                ArrayList<FolderItem> matchingNotesFolded = new ArrayList<>();

                                for (final AnnotationListItem annotationListItem : new ArrayList<>(Collections2.filter(AnnotationListItem.convertNoteToAnnotationItemList(context, notes), predicate))) {

                                    // Note rows found in folders reload the note by id on click,
                                    // so the editor gets the entity from the DAO rather than the
                                    // converted list item.
                                    FolderItem folderItem = new FolderItem(6, annotationListItem);
                                    folderItem.setOnClickListener(new Runnable() {
                                        @Override
                                        public void run() {
                                            Note note = noteDao.load(annotationListItem.getItemId());
                                            showEditorDialog(note);
                                        }
                                    });

                                    matchingNotesFolded.add(folderItem);
                                }

                                // A folder header is added only when at least one of its notes
                                // matched, keeping empty folders out of search results.
                                if (matchingNotesFolded.size() > 0) {
                                    listFiltered.add(new FolderItem(-1, folder));
                                    mapNotesFoldedFiltered.put(folder, matchingNotesFolded);
                                }
                            }
                        }
                    }

                    // Loop adding filtered items
                    for (final AnnotationListItem fileListItem : new ArrayList<>(Collections2.filter(fileList, predicate))) {
                        FolderItem folderItem = new FolderItem(6, fileListItem);
                        folderItem.setOnClickListener(new Runnable() {
                            @Override
                            public void run() {
                                Note note = noteDao.load(fileListItem.getItemId());
                                showEditorDialog(note);
                            }
                        });
                        listFiltered.add(folderItem);
                    }

                    // The filtered adapter does not receive editMode, so search results are shown
                    // outside edit mode.
                    folderListAdapter = new FolderListAdapter(listFiltered, mapNotesFoldedFiltered, self);
                } else {
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapNotesFolded, self);
                    folderListAdapter.setEditMode(editMode);
                }

                folderListView.setAdapter(folderListAdapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Losing focus hides the keyboard and clears the text; clearing it fires onTextChanged
        // with an empty string, which puts the unfiltered adapter back.
        mChipEditTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    txtSearchCancel.setVisibility(View.GONE);
                    mChipEditTextView.setText("");
                }
                else {
                    // Show cancel button
                    if(txtSearchCancel.getVisibility() != View.VISIBLE) txtSearchCancel.setVisibility(View.VISIBLE);
                }
            }
        });

        // Debounced so repeated taps inside the configured interval trigger only one reload.
        txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Clearing focus first runs the focus-loss path (keyboard hidden, text cleared)
                // before the list is reloaded from the database.
                mChipEditTextView.clearFocus();
                loadList();
            }
        });

        setChipEditTextViewAdapter();

        addFloatingHelp();

        addFloatingAddButton();

        return rootView;
    }


    /**
     * Keeps the hosting activity as soon as the fragment is attached, so onCreateView can use it
     * for the tablet check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            mActivity = (FragmentActivity) context;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads after the note editor (37), the folder editor (223), the folder sorter (225) or
        // request code 226 report RESULT_OK or result code 23; any other result leaves the list
        // untouched.
        if ((requestCode == 37 || requestCode == 223 || requestCode == 225 || requestCode == 226) &&
                (resultCode == Activity.RESULT_OK || resultCode == 23)) {
            refresh();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with an adapter over the still-empty shared collections; loadList replaces it
        // once the data is read.
        folderListAdapter = new FolderListAdapter(listFolderItems, mapNotesFolded, this);

        folderListView = (RecyclerView) rootView.findViewById(R.id.rv_folder_list_items);
        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Vertical scrolling is turned off on the layout manager, so the list does not scroll on
        // its own.
        folderListView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);

        loadList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // The edit action only becomes visible for non-starter users; for starter users its
        // visibility is left as the menu defines it.
        MenuItem editFolders = menu.findItem(R.id.action_edit);
        if(!loginManager.userIsStarter()) {
            editFolders.setVisible(true);
        }

        // Sorting is always shown, but for starter users it is marked as limited and tapping it
        // opens the limitation notice instead of the sorter.
        MenuItem sortFolders = menu.findItem(R.id.action_sort_folders);
        sortFolders.setVisible(true);

        if(loginManager.userIsStarter()) {
            PopUpMenuHelper.showActionAsLimited(sortFolders, context);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
        switch (option.getItemId()) {
            // Toggles edit mode, updates the title to match and rebuilds from the unfiltered
            // lists, so any active search result is replaced.
            case R.id.action_edit:
                editMode = !editMode;
                if (editMode) {
                    option.setTitle(getString(R.string.folders_finish_edit));
                }else {
                    option.setTitle(getString(R.string.txtEdit));
                }

                folderListAdapter = new FolderListAdapter(listFolderItems, mapNotesFolded, self);
                folderListAdapter.setEditMode(editMode);
                folderListView.setAdapter(folderListAdapter);

                return true;
            case R.id.action_sort_folders:
                if(loginManager.userIsStarter()) {
                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
                }else {
                    // The sort dialog gets the current folder list and reports back with request
                    // code 225, which onActivityResult turns into a refresh.
                    DialogFragment dialogSort = SortFoldersDlgFragment.newInstance(folders);
                    dialogSort.setShowsDialog(true);
                    dialogSort.setTargetFragment(this, 225);
                    dialogSort.show(getFragmentManager(), "sortFoldersDlgFragment");
                }
                return true;
            default:
                return super.onOptionsItemSelected(option);
        }
    }


    /**
     * Only phones get their panel width recomputed here, with the same 120%/100% rule as
     * onCreateView; the background set there is not changed. The floating help is then rebuilt
     * after a 100 ms delay so it is laid out against the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Layout
        if (!((AppCommons)context.getApplicationContext()).getIsTablet()) {
            if (rootView != null) {
                RelativeLayout layoutMain = (RelativeLayout) rootView
                        .findViewById(R.id.layout_main);

                if (layoutMain != null) {
                    int width = com.melsavik.helper.Helper.getSmallestScreenWidth(context);

                    ViewGroup.LayoutParams params = layoutMain.getLayoutParams();

                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        params.width = (int) (width * 1.2f);
                    } else {
                        params.width = width;
                    }
                    layoutMain.setLayoutParams(params);
                }
            }
        }

        fragmentContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (floatingHelp != null && floatingHelp.getParent() != null) {
                    fragmentContainer.removeView(floatingHelp);
                }

                // Dropping the reference forces addFloatingHelp to construct a new help layout
                // instead of re-adding the old one.
                floatingHelp = null;
                addFloatingHelp();
            }
        }, 100);
    }

    // endregion

    /**
     * Chip autocomplete tag adapter
     */
    private void setChipEditTextViewAdapter () {
        // Feeds the chip autocomplete with the names of labels found on notes; it is rerun on
        // every refresh so new labels show up.
        List<Label> labelsFromNotes = Label.getAllFromNotes(context);

        // List all tags
        List<String> listString = new ArrayList<>(Collections2.transform(labelsFromNotes, new Function<Label, String>() {
            @Override
            public String apply(Label input) {
                return input.getName();
            }
        }));

        ArrayAdapter<String> chipAdapter = new ArrayAdapter<>(context, R.layout.chips_dropdown_item_1, listString);
        chipAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mChipEditTextView.setAdapter(chipAdapter);

        // Create a custom chip creator
        mChipEditTextView.setCreator(new ExistingChipCreator(listString, mChipEditTextView));

        // Prevent the autocomplete from losing the chips
        mChipEditTextView.setOnFocusShrinkChips(false);
    }

    /**
     * Load all necesities to fill out the annotation list in an async task
     */
    private void loadList() {
        // onPreExecute clears the shared collections on the UI thread, doInBackground reads the
        // notes and folders, and onPostExecute rebuilds the rows and the adapter. A failure in the
        // background read leaves the collections empty and skips the rebuild, but still dismisses
        // the progress dialog.
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialog);
            // Set to false only when the database read throws; onPostExecute checks it before
            // touching the views.
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                // Cleared before the read so a reload never appends to rows from the previous
                // load.
                folders.clear();
                listFolderItems.clear();
                mapNotesFolded.clear();

                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                // Set priority to the current thread
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    // Starter users get every default-type note as a flat list and no folders;
                    // other users get only notes outside folders plus the folders themselves.
                    if(loginManager.userIsStarter()) {
                        notes = Note.getDefaultTypeNotesList(daoSession);
                    } else {
                        notes = Note.getDefaultTypeNotesListWithoutFolders(daoSession);
                        folders = Folder.getFolderListByType(daoSession, 6);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mSavedWithoutErrors = false;
                }

            }

            @Override
            public void onPostExecute() {
                // Only fill the list when loading succeeded
                if (mSavedWithoutErrors) {
                    // The empty view is shown only when both the loose notes and the folders are
                    // missing or empty.
                    if ((notes != null && notes.size() > 0) || (folders != null && folders.size() > 0)) {

                        layoutEmpty.setVisibility(View.GONE);
                        layoutSearch.setVisibility(View.VISIBLE);

                        for (Folder folder : folders) {
                            FolderItem folderItem = new FolderItem(-1, folder);
                            listFolderItems.add(folderItem);

                            List<Note> notes = folder.getNoteListOrdered();

                            if (notes.size() > 0) {
                                ArrayList<FolderItem> noteList = new ArrayList<>();

                                // The index i passed to the converter is the note's position in
                                // the folder's full ordered list, counting templates and grouped
                                // notes that are skipped.
                                for (int i = 0; i < notes.size(); i++) {
                                    final Note note = notes.get(i);
                                    if ((note.getIsTemplate() == null || !note.getIsTemplate()) &&
                                            note.getGroupId() == null) {

                                        AnnotationListItem itemNote = AnnotationListItem.convertNoteToAnnotationItem(context, note, i);
                                        FolderItem noteListItem = new FolderItem(6, itemNote);
                                        noteListItem.setOnClickListener(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Folder rows open the already loaded note object,
                                                // while loose-note rows below reload it by id.
                                                showEditorDialog(note);
                                            }
                                        });
                                        noteList.add(noteListItem);
                                    }
                                }

                                // Put even when every note was filtered out, so such a folder maps
                                // to an empty row list.
                                mapNotesFolded.put(folder, noteList);
                            }
                        }

                        for (final AnnotationListItem itemNote : AnnotationListItem.convertNoteToAnnotationItemList(context, notes)) {
                            final FolderItem listItem = new FolderItem(6, itemNote);
                            listItem.setOnClickListener(new Runnable() {
                                @Override
                                public void run() {
                                    Note note = noteDao.load(itemNote.getItemId());
                                    showEditorDialog(note);
                                }
                            });
                            listFolderItems.add(listItem);
                        }

                        folderListAdapter = new FolderListAdapter(listFolderItems, mapNotesFolded, self);
                        folderListAdapter.setEditMode(editMode);
                        folderListView.setAdapter(folderListAdapter);

                        if (floatingHelp != null) {
                            floatingHelp.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (floatingHelp != null) {
                            floatingHelp.setVisibility(View.GONE);
                        }

                        // show empty view
                        layoutEmpty.setVisibility(View.VISIBLE);
                        layoutSearch.setVisibility(View.GONE);

                        // The title is hidden only in the empty case and is not shown again here
                        // when data later appears.
                        View titleView = rootView.findViewById(R.id.txt_title);
                        titleView.setVisibility(View.GONE);
                    }
                }

                // Close dialog when loading ends
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        };

        task.execute();
        // The task is shut down right after execute is called, unless it already reports itself as
        // shut down.
        if (!task.isShutdown())
            task.shutdown();
    }

    /**
     * Opens the note editor for an existing or new note with request code 37, which makes
     * onActivityResult reload the list when it closes with a matching result.
     */
    private void showEditorDialog(Note note) {
        DialogFragment annotationDialog = AnnotationDlgFragment.newInstance(note, false, false);
        annotationDialog.setTargetFragment(self, 37);
        annotationDialog.setRetainInstance(true);
        annotationDialog.setShowsDialog(true);
        annotationDialog.show(getFragmentManager(), "annotationsDlgFragment");
    }


    /**
     * Clearing the session drops cached entities so the reload reads the current database rows,
     * then the DAO, the chip suggestions and the list are fetched again in that order.
     */
    private void refresh() {
        daoSession.clear();

        noteDao = daoSession.getNoteDao();
        setChipEditTextViewAdapter();
        loadList();
    }


    private void addFloatingHelp(){
        // The help menu is only added when it is not hidden in the settings
        if(Settings.getHideHelpMenu(daoSession).getValue().equals("false")) {

            // Create the doted button
            if (floatingHelp == null) {
                floatingHelp = new FloatingHelpLayout(context, this);
            }

            // Reuses the existing help layout when there is one, so calling this twice adds the
            // same view again unless the caller nulled it first.
            floatingHelp.addToContainer(fragmentContainer, false);
        }
    }


    private void addFloatingAddButton() {
        // Marks the shared floating button as used from a list and routes its taps to the add menu
        // below.
        FloatingAddButtonController floatingAddButtonController = (FloatingAddButtonController) rootView.findViewById(R.id.floating_add_button);
        floatingAddButtonController.changeBackgroundColor(getResources().getColor(R.color.additio_red));
        floatingAddButtonController.setFromList(true);
        floatingAddButtonController.setListClickListener(addClickListener);
    }


    /**
     * Created with the fragment, before any view exists, and attached to the button by
     * addFloatingAddButton.
     */
    private final View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PopupMenu popup = new PopupMenu(context, v);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_add_element:
                            // A new, unsaved note goes through the same editor as existing ones,
                            // so saving it triggers the same refresh.
                            showEditorDialog(new Note());

                            return true;
                        case R.id.action_add_folder:
                            if(loginManager.userIsStarter()) {
                                StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
                            }else {
                                // Passes the current count of top-level rows (folder headers plus
                                // loose notes) together with the folder type used by this list,
                                // and listens on request code 223.
                                DialogFragment folderEditorDlgFragment = FolderEditorDlgFragment.newInstance(listFolderItems.size(), 6);
                                folderEditorDlgFragment.setTargetFragment(self, 223);
                                folderEditorDlgFragment.show(getFragmentManager(), "FolderEditorDlgFragment");
                            }

                            return true;
                    }
                    return true;
                }
            });
            popup.inflate(R.menu.folder_add_actions);

            MenuItem menuItem = popup.getMenu().findItem(R.id.action_add_folder);

            // For starter users the folder entry stays visible but is marked limited, and tapping
            // it shows the limitation notice.
            if(loginManager.userIsStarter()) {
                PopUpMenuHelper.showActionAsLimited(menuItem, context);
                menuItem.setVisible(true);
            }

            popup.show();
        }
    };

    // region Inner Classes
    private static class ExistingChipCreator implements ChipEditTextView.ChipCreator {
        /**
         * Label names that may become chips; this is the same list the autocomplete adapter was
         * built from.
         */
        List<String> mChips;
        AdditioLabelsTextView mChipEditTextView;

        public ExistingChipCreator(List<String> labelList, AdditioLabelsTextView chipFreeTextView) {
            mChips = labelList;
            mChipEditTextView = chipFreeTextView;
        }

        /**
         * Returns a chip only when the text equals a known label name ignoring case and is not
         * already one of the comma-separated entries in the field. Example: with labels ["Math",
         * "Art"], typing "math" yields a chip. Typing "Bio" or a repeat of an entry already in the
         * field returns null, and no chip is created.
         */
        @Override
        public BaseChip createChip(final CharSequence text) {

            // Validate text
            boolean validateText = false;
            for (String label : mChips) {
                if (label.equalsIgnoreCase(text.toString())) {
                    validateText = true;
                    break;
                }
            }

            // List the current tags
            List<String> currentLabels = Arrays.asList(mChipEditTextView.getText().toString().split(","));

            return (validateText && !currentLabels.contains(text)) ? new SimpleChip(text, false) : null;
        }
    }
    // endregion
}
