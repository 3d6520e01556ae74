/*
 * A dialog that lets the user pick one mark type or one rubric from two tabs and hands the pick to
 * its target fragment through onActivityResult with RESULT_OK before dismissing. A newInstance
 * overload stores the group, the current mark type or rubric, and the tab to open first in the
 * arguments. onCreate reads them, onCreateView binds and wires the views, and onActivityCreated
 * installs the list and starts the first load. Each load runs a DAO query in an AdditioAsyncTask,
 * then in onPostExecute refills the shared lists, the folder list and the folder-to-items map and
 * sets a new FolderListAdapter. Typing in the search box builds a filtered adapter from those
 * loaded lists, while clearing it reloads the active tab; optionSelected decides which tab a load
 * or search works on, and a finished load is dropped if the tab has changed since.
 */
package com.melsavik.dialog.magicbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.adapter.MarkListItems;
import com.melsavik.adapter.RubricListItems;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.PremiumManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeDao;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricDao;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Extends CustomDialogFragment, which provides the inherited setDialogDimensions. Picks are
 * delivered through getTargetFragment, so a caller has to set a target fragment and request code
 * before showing this dialog.
 */
public class MagicBoxMarkTypeAndRubricSelectorDlgFragment extends CustomDialogFragment {

    /**
     * These are the two values of optionSelected. Every search and load branches on them, and each
     * load's onPostExecute compares against them so that it can discard results for a tab that is
     * no longer active.
     */
    private static final int MARKTYPE_LIST = 0;
    private static final int RUBRIC_LIST = 1;
    /**
     * Anonymous listeners and tasks use this field to pass or dismiss the fragment itself, because
     * inside them this refers to the inner object instead.
     */
    private MagicBoxMarkTypeAndRubricSelectorDlgFragment self = this;
    /**
     * Holds the application context, set in onCreateView. It serves resources, the DAO session and
     * the input method service.
     */
    private Context mContext;
    private View rootView;
    private RecyclerView folderListView;
    private LinearLayout llBack;
    private TypefaceTextView btnCancel;
    private ImageView imgAdd;
    private TypefaceTextView txtMarktypes;
    private View lineMarktypes;
    private TypefaceTextView txtRubrics;
    private View lineRubrics;
    private MarkType currentMarkType;
    private Rubric currentRubric;
    /**
     * Holds the top-level rows shown while no search is active: folder headers built with type -1,
     * followed by loose items. The first adapter from onActivityCreated wraps this same list, and
     * each load clears and refills it in place.
     */
    private ArrayList<FolderItem> folderItems;
    private FolderListAdapter folderListAdapter;
    /**
     * Holds the usable rubrics from the last successful load. Click handlers and search predicates
     * look items up here by id, so a rubric missing from this list cannot be picked from a search.
     */
    private List<Rubric> mRubricList;
    /**
     * Holds the loaded rubrics that have no folder. Search draws its loose rubric rows only from
     * this list.
     */
    private List<Rubric> mRubricListWithoutFolder;
    private List<MarkType> mMarkTypeList;
    private List<MarkType> mMarkTypeListWithoutFolder;
    /**
     * Holds the folders seen in the last load, in first-seen order, and search walks them to
     * rebuild folder groups. Loads fill it only for users who are not starter users.
     */
    private ArrayList<Folder> folders;
    /**
     * Maps each folder to its child rows and is handed to the adapter together with folderItems.
     * Lookups depend on Folder equality, so all items of one folder end up in a single list.
     */
    private Map<Folder, ArrayList<FolderItem>> mapMarkTypesOrRubricsFolded;
    private TypefaceTextView txtTitle;
    private LinearLayout layoutMarktypes;
    private LinearLayout layoutCalculatedMarktypes;
    private LinearLayout layoutRubrics;
    /**
     * Marks the active tab and holds either MARKTYPE_LIST or RUBRIC_LIST. loadMarkTypes and
     * loadRubrics set it before their task starts.
     */
    private int optionSelected;
    private Group group;
    private EditText edtSearch;
    private TypefaceTextView txtSearchCancel;
    private LoginAndLicenseManager loginManager;
    /**
     * Chooses the tab that opens first. It is false unless the Rubric overload of newInstance was
     * used.
     */
    private Boolean isRubricSelected;
    private PremiumManager premiumManager;

    /**
     * Opens the dialog on the mark type tab and later passes currentMarkType to the adapter so
     * that row can show as selected. The Rubric key is never written, so currentRubric stays null.
     */
    public static MagicBoxMarkTypeAndRubricSelectorDlgFragment newInstance(Group group,
                                                                           MarkType currentMarkType) {
        MagicBoxMarkTypeAndRubricSelectorDlgFragment dialogFragment = new MagicBoxMarkTypeAndRubricSelectorDlgFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Group", group);
        bundle.putSerializable("MarkType", currentMarkType);
        bundle.putBoolean("isRubricSelected", false);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Works like the mark type overload but opens on the rubric tab. The MarkType key is never
     * written, so currentMarkType stays null.
     */
    public static MagicBoxMarkTypeAndRubricSelectorDlgFragment newInstance(Group group,
                                                                           Rubric currentRubric) {
        MagicBoxMarkTypeAndRubricSelectorDlgFragment dialogFragment = new MagicBoxMarkTypeAndRubricSelectorDlgFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Group", group);
        bundle.putSerializable("Rubric", currentRubric);
        bundle.putBoolean("isRubricSelected", true);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }

        if (getArguments() != null && getArguments().containsKey("MarkType")) {
            this.currentMarkType = (MarkType) getArguments().getSerializable("MarkType");
        }

        if (getArguments() != null && getArguments().containsKey("Rubric")) {
            this.currentRubric = (Rubric) getArguments().getSerializable("Rubric");
        }

        if (getArguments() != null && getArguments().containsKey("isRubricSelected")) {
            this.isRubricSelected = getArguments().getBoolean("isRubricSelected");
        } else {
            isRubricSelected = false;
        }

        mMarkTypeList = new ArrayList<>();
        mRubricList = new ArrayList<>();
        folders = new ArrayList<>();
        folderItems = new ArrayList<>();
        mMarkTypeListWithoutFolder = new ArrayList<>();
        mRubricListWithoutFolder = new ArrayList<>();
        mapMarkTypesOrRubricsFolded = new HashMap<>();

        // Outside development builds, this leaves a breadcrumb in the Crashlytics log so that
        // crash reports show the dialog was opened.
        if (!Constants.DEVELOPMENT_MODE)
            FirebaseCrashlytics.getInstance().log("MagicBoxMarkTypeAndRubricSelectorDlgFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Android requires requestFeature to be called before the window content is added, which
        // is why the dialog window is configured here, before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it, so it ends through the close button or a
        // pick.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().setWindowAnimations(R.style.DialogNoAnimation);
        // Sets the default tab until onActivityCreated chooses the first load.
        optionSelected = MARKTYPE_LIST;
        mContext = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.dlgfragment_mark_type_picker, container, false);

        this.loginManager = LoginAndLicenseManager.getInstance();
        this.premiumManager = ((AppCommons) mContext.getApplicationContext()).getPremiumManager();

        // The order matters here: views must be bound before initializeViews wires listeners to
        // them and setColorToViews tints them.
        bindViews();
        initializeViews();
        setColorToViews();
        return rootView;
    }

    private void setColorToViews() {

        // The app's red is used when no group was passed; otherwise the group's color tints both
        // tab labels and underlines.
        int color = ContextCompat.getColor(mContext, R.color.additio_red);

        if (group != null) {
            color = group.getRGBColor();
        }

        txtMarktypes.setTextColor(color);
        lineMarktypes.setBackgroundColor(color);

        txtRubrics.setTextColor(color);
        lineRubrics.setBackgroundColor(color);
    }

    /**
     * Method that bind views
     */
    private void bindViews() {
        folderListView = (RecyclerView) rootView.findViewById(R.id.rv_folder_list_items);
        llBack = (LinearLayout) rootView.findViewById(R.id.ll_back);
        btnCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_close);
        imgAdd = (ImageView) rootView.findViewById(R.id.img_add);
        txtMarktypes = (TypefaceTextView) rootView.findViewById(R.id.txt_marktypes);
        lineMarktypes = rootView.findViewById(R.id.line_marktypes);
        txtRubrics = (TypefaceTextView) rootView.findViewById(R.id.txt_rubrics);
        lineRubrics = rootView.findViewById(R.id.line_rubrics);
        txtTitle = (TypefaceTextView) rootView.findViewById(R.id.txt_title);
        layoutMarktypes = (LinearLayout) rootView.findViewById(R.id.layout_marktypes);
        layoutCalculatedMarktypes = (LinearLayout) rootView.findViewById(R.id.layout_calculated_marktypes);
        layoutRubrics = (LinearLayout) rootView.findViewById(R.id.layout_rubrics);
        edtSearch = (EditText) rootView.findViewById(R.id.edt_search);
        txtSearchCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_search_cancel);
    }

    /**
     * Method that initialize views.
     */
    private void initializeViews() {

        // Whenever the text is non-empty, each change builds a new adapter from the already loaded
        // lists without querying again. When the text becomes empty, the active tab is reloaded
        // from the database instead.
        final TextWatcher textWatcher = new TextWatcher() {

            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (optionSelected == RUBRIC_LIST) {

                        // These are the loose rubrics as list items. They are filtered after the
                        // folder groups so that they appear below them.
                        ArrayList<RubricListItems> lisItems = RubricListItems.convertRubricList(mRubricListWithoutFolder);
                        Predicate<RubricListItems> filteredList = new Predicate<RubricListItems>() {
                            public boolean apply(RubricListItems itemList) {
                                // Matching is a case-insensitive substring test on the searchable
                                // text. Example: typing "mat" matches "Maths Test". A rubric must
                                // also be in mRubricList.
                                Rubric rubric = Rubric.getEntityFromIterableById(mRubricList, Long.valueOf(itemList.getItemId()));
                                return rubric != null && itemList.getSearchableText().toLowerCase().contains(s.toString().toLowerCase());
                            }
                        };
                        ArrayList<FolderItem> foldersFiltered = new ArrayList<>();
                        // This local map shadows the field, so filtering never touches the
                        // unfiltered folder map that the full list uses.
                        Map<Folder, ArrayList<FolderItem>> mapMarkTypesOrRubricsFolded = new HashMap<>();

                        // A folder header is added only when at least one of its rubrics passes
                        // the filter. For example, folder F holding "Essay" and "Oral" with the
                        // query "ess" gives header F with the single child "Essay", while the
                        // query "xyz" drops F entirely.
                        for (Folder folder : folders) {
                            List<Rubric> rubrics = folder.getRubricListOrdered();

                            if (rubrics.size() > 0) {
                                ArrayList<FolderItem> rubricsItemFiltered = new ArrayList<>();
                                ArrayList<RubricListItems> rubricsFiltered = new ArrayList<>(Collections2.filter(RubricListItems.convertRubricList(rubrics), filteredList));

                                for (final RubricListItems rubricItem : rubricsFiltered) {
                                    FolderItem folderItem = new FolderItem(2, rubricItem);
                                    folderItem.setOnClickListener(clickListener(rubricItem));
                                    rubricsItemFiltered.add(folderItem);
                                }

                                if (rubricsItemFiltered.size() > 0) {
                                    foldersFiltered.add(new FolderItem(-1, folder));
                                    mapMarkTypesOrRubricsFolded.put(folder, rubricsItemFiltered);
                                }
                            }
                        }

                        ArrayList<RubricListItems> listWithoutFolder = new ArrayList<>(Collections2.filter(lisItems, filteredList));
                        for (final RubricListItems rubricItem : listWithoutFolder) {
                            FolderItem folderItem = new FolderItem(2, rubricItem);
                            folderItem.setOnClickListener(clickListener(rubricItem));
                            foldersFiltered.add(folderItem);
                        }

                        // A fresh adapter is created on every change, so the group color and both
                        // preselected entries have to be set on it again.
                        folderListAdapter = new FolderListAdapter(foldersFiltered, mapMarkTypesOrRubricsFolded, self);
                        folderListAdapter.setColor(group.getRGBColor());
                        folderListAdapter.setSelectedMarkType(currentMarkType);
                        folderListAdapter.setSelectedRubric(currentRubric);
                        folderListView.setAdapter(folderListAdapter);
                    } else {
                        ArrayList<MarkListItems> localList = MarkListItems.convertMarkTypeList(mMarkTypeListWithoutFolder);
                        // This mirrors the rubric predicate, but the lookup is done in
                        // mMarkTypeList.
                        Predicate<MarkListItems> filteredList = itemList -> {
                            MarkType mark = MarkType.getEntityFromIterableById(mMarkTypeList, Long.valueOf(itemList.getItemId()));
                            return mark != null && itemList.getSearchableText().toLowerCase().contains(s.toString().toLowerCase());
                        };
                        ArrayList<FolderItem> foldersFiltered = new ArrayList<>();
                        Map<Folder, ArrayList<FolderItem>> mapMarkTypesOrRubricsFolded = new HashMap<>();

                        // Folders are grouped the same way as in the rubric branch, with
                        // folder.getMarkTypeListOrdered giving the order within each folder.
                        for (Folder folder : folders) {
                            List<MarkType> marks = folder.getMarkTypeListOrdered();

                            if (marks.size() > 0) {
                                ArrayList<FolderItem> marksItemFiltered = new ArrayList<>();
                                ArrayList<MarkListItems> marksFiltered = new ArrayList<>(Collections2.filter(MarkListItems.convertMarkTypeList(marks), filteredList));

                                for (final MarkListItems markItem : marksFiltered) {
                                    FolderItem folderItem = new FolderItem(1, markItem);
                                    folderItem.setOnClickListener(clickListener(markItem));
                                    marksItemFiltered.add(folderItem);
                                }

                                if (marksItemFiltered.size() > 0) {
                                    foldersFiltered.add(new FolderItem(-1, folder));
                                    mapMarkTypesOrRubricsFolded.put(folder, marksItemFiltered);
                                }
                            }
                        }

                        ArrayList<MarkListItems> listWithoutFolder = new ArrayList<>(Collections2.filter(localList, filteredList));
                        for (final MarkListItems markItem : listWithoutFolder) {
                            FolderItem folderItem = new FolderItem(1, markItem);
                            folderItem.setOnClickListener(clickListener(markItem));
                            foldersFiltered.add(folderItem);
                        }

                        folderListAdapter = new FolderListAdapter(foldersFiltered, mapMarkTypesOrRubricsFolded, self);
                        folderListAdapter.setColor(group.getRGBColor());
                        folderListAdapter.setSelectedMarkType(currentMarkType);
                        folderListAdapter.setSelectedRubric(currentRubric);
                        folderListView.setAdapter(folderListAdapter);
                    }
                } else {
                    // Empty text restores the full list by reloading the active tab from the
                    // database.
                    if (optionSelected == RUBRIC_LIST) {
                        loadRubrics();
                    } else if (optionSelected == MARKTYPE_LIST) {
                        loadMarkTypes();
                    }
                }
            }
        };

        // The back area is hidden with INVISIBLE, so it still keeps its space in the header
        // layout.
        llBack.setVisibility(View.INVISIBLE);

        btnCancel.setVisibility(View.VISIBLE);
        // The shared debounce interval stops a double tap from calling dismiss twice.
        btnCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });

        layoutMarktypes.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The watcher is detached while the text is cleared. Otherwise clearing would
                // reload the tab that is still active, and the explicit load below would then run
                // a second query.
                edtSearch.removeTextChangedListener(textWatcher);
                edtSearch.setText("");
                edtSearch.addTextChangedListener(textWatcher);
                loadMarkTypes();
            }
        });
        layoutRubrics.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                edtSearch.removeTextChangedListener(textWatcher);
                edtSearch.setText("");
                edtSearch.addTextChangedListener(textWatcher);
                loadRubrics();
            }
        });

        // Calculated mark types are never offered. The two tab buttons are hidden unless a premium
        // manager exists and the plan is Plus or the user is a starter user; when hidden, only the
        // tab chosen at creation is shown.
        layoutCalculatedMarktypes.setVisibility(View.GONE);
        if (premiumManager == null || (!premiumManager.isCurrentSubscriptionPlanPlus() && !loginManager.userIsStarter())) {
            layoutMarktypes.setVisibility(View.GONE);
            layoutRubrics.setVisibility(View.GONE);
        }

        edtSearch.addTextChangedListener(textWatcher);
        // Losing focus hides the keyboard and the cancel label and clears the text. Through the
        // watcher, clearing the text reloads the full list.
        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                    txtSearchCancel.setVisibility(View.GONE);
                    edtSearch.setText("");
                } else {
                    if (txtSearchCancel.getVisibility() != View.VISIBLE)
                        txtSearchCancel.setVisibility(View.VISIBLE);
                }
            }
        });
        txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Clearing focus goes through the focus listener above, which does the actual
                // reset.
                edtSearch.clearFocus();
            }
        });

    }

    /**
     * The keyboard is hidden through the window token of the given view, so any view attached to
     * the dialog window works; the pick handlers pass rootView.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The inherited dialog sizing is applied again each time the dialog resumes.
        setDialogDimensions();
    }

    /**
     * optionSelected is set before the task starts, so that its onPostExecute accepts the result
     * for this tab. The title and the underline then reflect the mark type tab.
     */
    private void loadMarkTypes() {
        txtTitle.setText(getString(R.string.markTypesList_title));
        lineMarktypes.setVisibility(View.VISIBLE);
        lineRubrics.setVisibility(View.INVISIBLE);
        imgAdd.setVisibility(View.INVISIBLE);
        optionSelected = MARKTYPE_LIST;
        loadMarkTypeList(mContext, group, mMarkTypeList);
    }

    /**
     * This is the rubric counterpart of loadMarkTypes. It switches the title, the underline and
     * optionSelected before loading into mRubricList.
     */
    private void loadRubrics() {
        txtTitle.setText(getString(R.string.rubricsList_title));
        lineMarktypes.setVisibility(View.INVISIBLE);
        lineRubrics.setVisibility(View.VISIBLE);
        imgAdd.setVisibility(View.INVISIBLE);
        optionSelected = RUBRIC_LIST;
        loadRubricList(mContext, group, mRubricList);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets keep their size across configuration changes; only phones are resized again.
        if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The first adapter wraps the still empty folderItems and map, so the list has an adapter
        // before any data arrives. The load below replaces it with a new adapter.
        folderListAdapter = new FolderListAdapter(folderItems, mapMarkTypesOrRubricsFolded, this);
        folderListAdapter.setColor(group.getRGBColor());

        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);
        // This LinearLayoutManager subclass only forces vertical scrolling to stay enabled.
        folderListView.setLayoutManager(new LinearLayoutManager(mContext) {
            public boolean canScrollVertically() {
                return true;
            }

        });

        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);

        // The first tab to load depends on which newInstance overload created the dialog.
        if (isRubricSelected) {
            loadRubrics();
        } else {
            loadMarkTypes();
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds the action run when a mark type row is tapped. The MarkType sent back is looked up by
     * id in mMarkTypeList, so the caller receives the loaded entity rather than the list item, and
     * if nothing matches, null is sent under the key.
     */
    private Runnable clickListener(final MarkListItems markTypeItem) {
        return new Runnable() {
            @Override
            public void run() {
                hideKeyboard(rootView);
                Intent intent = new Intent();
                Bundle args = new Bundle();
                MarkType mtSelected = MarkType.getEntityFromIterableById(mMarkTypeList, Long.valueOf(markTypeItem.getItemId()));
                args.putSerializable("MarkType", mtSelected);
                intent.putExtras(args);
                // The result goes directly to the target fragment with the request code given at
                // setTargetFragment, and then the dialog closes.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                self.dismiss();
            }
        };
    }

    private Runnable clickListener(final RubricListItems rubricItem) {
        return new Runnable() {
            @Override
            public void run() {
                // A starter user who taps a rubric marked disabled gets the starter limitation
                // dialog, and the picker stays open. Every other tap returns the rubric under the
                // key Rubric, the same way as the mark type listener.
                if (loginManager.userIsStarter() && rubricItem.getDisabled()) {
                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 2, mContext);
                } else {
                    hideKeyboard(rootView);
                    Intent intent = new Intent();
                    Bundle args = new Bundle();
                    Rubric rbSelected = Rubric.getEntityFromIterableById(mRubricList, Long.valueOf(rubricItem.getItemId()));
                    args.putSerializable("Rubric", rbSelected);
                    intent.putExtras(args);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    self.dismiss();
                }
            }
        };
    }


    /**
     * Collects the mark types that can be picked. From the database it takes visible,
     * non-attendance entries with role 0, ordered by Position and then Guid, and it appends the
     * group's own mark types when a group is given. Only numeric, open number, open text, picker
     * and icon types pass the filter. The group's types are checked only by type and not against
     * the query conditions.
     */
    public static ArrayList<MarkType> getAllUsableMarkTypes(Context mContext, Group group) {

        QueryBuilder<MarkType> qb = ((AppCommons) mContext.getApplicationContext())
                .getDaoSession().getMarkTypeDao().queryBuilder();
        List<MarkType> auxMarkTypeList = qb.where(MarkTypeDao.Properties.Hidden.eq(false), MarkTypeDao.Properties.IsAttendance.isNotNull(), MarkTypeDao.Properties.IsAttendance.eq(false), MarkTypeDao.Properties.Role.eq(0)).orderAsc(MarkTypeDao.Properties.Position, MarkTypeDao.Properties.Guid).build().list();

        if (group != null)
            auxMarkTypeList.addAll(getMarkTypeList(group));

        // Collections2.filter returns a live view over auxMarkTypeList. Copying it into the set
        // below takes a fixed snapshot.
        Collection<MarkType> filteredList = Collections2.filter(auxMarkTypeList, new Predicate<MarkType>() {
            public boolean apply(MarkType mark) {
                return (mark.getType().intValue() == MarkType.MARK_TYPE_NUMERIC_TYPE ||
                        mark.getType().intValue() == MarkType.MARK_TYPE_OPEN_NUMBER_TYPE ||
                        mark.getType().intValue() == MarkType.MARK_TYPE_OPEN_TEXT_TYPE ||
                        mark.getType().intValue() == MarkType.MARK_TYPE_PICKER_TYPE ||
                        mark.getType().intValue() == MarkType.MARK_TYPE_ICON_TYPE);
            }

        });

        // The set drops repeated entries, as judged by MarkType's equals and hashCode, and keeps
        // first-seen order. A group type that the query also returned therefore stays where the
        // query placed it.
        LinkedHashSet<MarkType> auxList = new LinkedHashSet<>(filteredList);

        return new ArrayList<>(auxList);

    }

    private static Collection<? extends MarkType> getMarkTypeList(Group group) {
        return group.getMarkTypeList();
    }

    /**
     * Merges rubrics the same way, but with only the Role 0 condition and no type filter. The
     * group is dereferenced here without a null check, so callers must pass one.
     */
    public static ArrayList<Rubric> getAllUsableRubrics(Context mContext, Group group) {
        List<Rubric> auxRubricList = ((AppCommons) mContext.getApplicationContext())
                .getDaoSession().getRubricDao().queryBuilder().where(RubricDao.Properties.Role.eq(0)).orderAsc(RubricDao.Properties.Position, RubricDao.Properties.Guid).build().list();
        auxRubricList.addAll(getRubricList(group));
        // Duplicates between the query and the group list collapse to their first position, as
        // judged by Rubric's equals and hashCode.
        LinkedHashSet<Rubric> auxList = new LinkedHashSet<>(auxRubricList);
        return new ArrayList<>(auxList);
    }

    private static List<Rubric> getRubricList(Group group) {
        return group.getRubricList();
    }

    /**
     * The query runs in doInBackground and the results are applied in onPostExecute, which reads
     * the shared fields. Each call creates its own task, which is shut down right after execute
     * unless it already is.
     */
    private void loadMarkTypeList(final Context mContext, final Group group, final List<MarkType> mMarkTypeList) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;
            List<MarkType> loadedMarkTypes = new ArrayList<>();

            @Override
            public void onPreExecute() {
                // The shared list is emptied before the background fill, and the background step
                // fills its own list.
                mMarkTypeList.clear();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    loadedMarkTypes.addAll(getAllUsableMarkTypes(mContext, group));
                } catch (Exception e) {
                    if (!Constants.DEVELOPMENT_MODE)
                        FirebaseCrashlytics.getInstance().recordException(e);
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                // On failure the adapter and views stay as they were, while mMarkTypeList was
                // already cleared.
                if (mSavedWithoutErrors && optionSelected == MARKTYPE_LIST) {
                    // Clearing the list again keeps it from holding entries twice if two mark type
                    // loads overlapped.
                    mMarkTypeList.clear();
                    mMarkTypeList.addAll(loadedMarkTypes);
                    // All shared structures are reset together, because the adapter and the search
                    // read folders, folderItems and the map as one set.
                    folders.clear();
                    folderItems.clear();
                    mMarkTypeListWithoutFolder.clear();
                    mapMarkTypesOrRubricsFolded.clear();
                    ArrayList<FolderItem> allMarkTypes = new ArrayList<>();
                    ArrayList<FolderItem> markTypes = new ArrayList<>();
                    List<MarkType> auxMarkType = new ArrayList<>();
                    List<MarkType> calculatedMarktypesWithFolder = new ArrayList<>();
                    // For users who are not starter users, each folder adds one header row the
                    // first time it is seen, and its items collect in the map; starter users get a
                    // flat list with foldered items first. For example, A in F1, B loose, C in F1
                    // and D in F2 give headers F1 and F2 followed by B, with F1 holding A and C,
                    // while a starter user sees A, C, D, B.
                    for (MarkType markType : mMarkTypeList) {
                        Folder folder = markType.getFolder();
                        final MarkListItems markTypeItem = MarkListItems.convertMarkType(markType);
                        FolderItem folderItem = new FolderItem(1, markTypeItem);
                        folderItem.setOnClickListener(clickListener(markTypeItem));
                        if (folder != null) {
                            if (loginManager.userIsStarter()) {
                                markTypes.add(folderItem);
                                auxMarkType.add(markType);
                            } else {
                                FolderItem folderItem1 = new FolderItem(-1, folder);
                                if (mapMarkTypesOrRubricsFolded.containsKey(folder)) {
                                    mapMarkTypesOrRubricsFolded.get(folder).add(folderItem);
                                } else {
                                    folders.add(folder);
                                    folderItems.add(folderItem1);
                                    // This local list shadows the folderItems field. It becomes
                                    // the map entry for the new folder, while the folder's header
                                    // row went into the field.
                                    ArrayList<FolderItem> folderItems = new ArrayList<>();
                                    folderItems.add(folderItem);
                                    mapMarkTypesOrRubricsFolded.put(folder, folderItems);
                                }
                            }
                        } else {
                            allMarkTypes.add(folderItem);
                            mMarkTypeListWithoutFolder.add(markType);
                        }
                    }

                    // At this point folderItems holds only folder headers, so every comparison is
                    // between folders, ordering them by ascending Position. Collections.sort is
                    // stable, so folders with equal positions keep first-seen order. Loose items
                    // are appended only after the sort.
                    Collections.sort(folderItems, new Comparator<FolderItem>() {
                        public int compare(FolderItem folderItem, FolderItem otherFolderItem) {
                            if (folderItem.type == -1 && otherFolderItem.type == -1) {
                                Folder f1 = (Folder) folderItem.object;
                                Folder f2 = (Folder) otherFolderItem.object;
                                if (f1.getPosition() > f2.getPosition())
                                    return 1;

                                if (f1.getPosition().equals(f2.getPosition())) {
                                    return 0;
                                } else {
                                    return -1;
                                }

                            } else {
                                return 0;
                            }
                        }
                    });

                    // Starter users see foldered items followed by loose ones in a single flat
                    // list without headers.
                    if (loginManager.userIsStarter()) {
                        markTypes.addAll(allMarkTypes);
                        folderItems.addAll(markTypes);
                        auxMarkType.addAll(mMarkTypeListWithoutFolder);
                    } else {
                        folderItems.addAll(allMarkTypes);
                    }

                    // A new adapter replaces the old one instead of being notified, so the
                    // selection and the color are set on it again.
                    folderListAdapter = new FolderListAdapter(folderItems, mapMarkTypesOrRubricsFolded, self);
                    folderListAdapter.setSelectedMarkType(currentMarkType);
                    folderListAdapter.setSelectedRubric(currentRubric);
                    folderListAdapter.setColor(group.getRGBColor());
                    folderListView.setAdapter(folderListAdapter);
                }
            }
        };

        additioAsyncTask.execute();

        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * This is the rubric counterpart of loadMarkTypeList, with the same task flow, reset and
     * folder grouping, except that starter users see at most four rubrics.
     */
    private void loadRubricList(final Context mContext, final Group group, final List<Rubric> mRubricList) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;
            List<Rubric> loadedRubrics = new ArrayList<>();

            @Override
            public void onPreExecute() {
                mRubricList.clear();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    loadedRubrics.addAll(getAllUsableRubrics(mContext, group));
                } catch (Exception e) {
                    if (!Constants.DEVELOPMENT_MODE)
                        FirebaseCrashlytics.getInstance().recordException(e);
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                // On failure the previous adapter stays, while mRubricList was already cleared.
                if (mSavedWithoutErrors && optionSelected == RUBRIC_LIST) {
                    mRubricList.clear();
                    mRubricList.addAll(loadedRubrics);
                    folders.clear();
                    folderItems.clear();
                    mRubricListWithoutFolder.clear();
                    mapMarkTypesOrRubricsFolded.clear();
                    ArrayList<FolderItem> allRubrics = new ArrayList<>();
                    ArrayList<FolderItem> rubrics = new ArrayList<>();
                    List<Rubric> auxRubrics = new ArrayList<>();
                    for (Rubric rubric : mRubricList) {
                        Folder folder = rubric.getFolder();
                        final RubricListItems rubricItem = RubricListItems.convertRubric(rubric);
                        FolderItem folderItem = new FolderItem(2, rubricItem);
                        folderItem.setOnClickListener(clickListener(rubricItem));
                        if (folder != null) {
                            if (loginManager.userIsStarter()) {
                                rubrics.add(folderItem);
                                auxRubrics.add(rubric);
                            } else {
                                FolderItem folderItem1 = new FolderItem(-1, folder);
                                if (mapMarkTypesOrRubricsFolded.containsKey(folder)) {
                                    mapMarkTypesOrRubricsFolded.get(folder).add(folderItem);
                                } else {
                                    folders.add(folder);
                                    folderItems.add(folderItem1);
                                    ArrayList<FolderItem> folderItems = new ArrayList<>();
                                    folderItems.add(folderItem);
                                    mapMarkTypesOrRubricsFolded.put(folder, folderItems);
                                }
                            }
                        } else {
                            allRubrics.add(folderItem);
                            mRubricListWithoutFolder.add(rubric);
                        }
                    }

                    // This sort is stable like the mark type sort. Only headers are present at
                    // this point, so they are ordered by Position, and equal positions keep load
                    // order.
                    Collections.sort(folderItems, new Comparator<FolderItem>() {
                        public int compare(FolderItem folderItem, FolderItem otherFolderItem) {
                            if (folderItem.type == -1 && otherFolderItem.type == -1) {
                                Folder f1 = (Folder) folderItem.object;
                                Folder f2 = (Folder) otherFolderItem.object;
                                if (f1.getPosition() > f2.getPosition())
                                    return 1;

                                if (f1.getPosition().equals(f2.getPosition())) {
                                    return 0;
                                } else {
                                    return -1;
                                }

                            } else {
                                return 0;
                            }
                        }
                    });

                    // auxRubrics holds foldered rubrics first and loose ones after them, so the
                    // cap below keeps the first four in that order. For example, three foldered
                    // and three loose rubrics show the three foldered ones plus the first loose
                    // one.
                    if (loginManager.userIsStarter()) {
                        rubrics.addAll(allRubrics);
                        folderItems.addAll(rubrics);
                        auxRubrics.addAll(mRubricListWithoutFolder);
                        // Starter users only get the first four rubrics
                        if (auxRubrics.size() > 4) {
                            // subList returns a view of the first four entries, which
                            // convertRubricList reads right below.
                            auxRubrics = auxRubrics.subList(0, 4);
                        }
                    } else {
                        folderItems.addAll(allRubrics);
                    }

                    if (loginManager.userIsStarter()) {
                        // Starter users get an adapter built from the capped auxRubrics, with
                        // fresh rows and click listeners. Everyone else gets folderItems together
                        // with the folder map.
                        ArrayList<RubricListItems> rubricListItems = RubricListItems.convertRubricList(auxRubrics);
                        ArrayList<FolderItem> folderList = new ArrayList<>();
                        for (final RubricListItems rubricItem : rubricListItems) {
                            FolderItem folderItem = new FolderItem(2, rubricItem);
                            folderItem.setOnClickListener(clickListener(rubricItem));
                            folderList.add(folderItem);
                        }
                        folderListAdapter = new FolderListAdapter(folderList, mapMarkTypesOrRubricsFolded, self);
                    } else {
                        folderListAdapter = new FolderListAdapter(folderItems, mapMarkTypesOrRubricsFolded, self);
                    }

                    folderListAdapter.setSelectedMarkType(currentMarkType);
                    folderListAdapter.setSelectedRubric(currentRubric);
                    folderListAdapter.setColor(group.getRGBColor());
                    folderListView.setAdapter(folderListAdapter);
                }
            }
        };

        additioAsyncTask.execute();

        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }
}
