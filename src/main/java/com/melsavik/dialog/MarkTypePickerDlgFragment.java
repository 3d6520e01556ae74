/*
 * Shows a dialog for picking a mark type, a rubric or a calculated mark type, and sends the picked
 * entity back to the target fragment through onActivityResult with RESULT_OK. onCreate reads the
 * arguments bundle that newInstance builds. onCreateView wires the three tabs, the add button and
 * the search box, and onActivityCreated installs the list and loads the tab named by
 * optionSelected. Each tab loader queries the database in a background task, then rebuilds the
 * shared row list, the per-folder child map and a fresh FolderListAdapter. Search text filters
 * those cached lists into a new adapter, and empty text reloads the current tab.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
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

import androidx.fragment.app.DialogFragment;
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
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeDao;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricDao;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Every list shown is a FolderListAdapter over top-level rows plus a map from each folder to its
 * child rows. Row type -1 is a folder, 1 is a mark type and 2 is a rubric. Each load or search
 * replaces the adapter rather than updating it in place.
 */
public class MarkTypePickerDlgFragment extends CustomDialogFragment {
    public static final String KEY_ARG_PARENT_COLUMN = "parentColumnConfig";
    /**
     * Anonymous listeners and tasks pass this reference when they build adapters, because inside
     * them `this` is the anonymous object.
     */
    private MarkTypePickerDlgFragment self = this;
    private Context mContext;
    private RecyclerView folderListView;
    private Group mGroup;
    private ColumnConfig mColumnConfig;
    private PremiumManager premiumManager;
    /**
     * mMarkTypeList is the full loaded mark-type list used to look entities up by id on click and
     * in search. mMarkTypeListWithoutFolder holds only those with no folder and feeds the flat
     * search results. mCalculatedMarkTypeList backs the calculated tab.
     */
    private List<MarkType> mMarkTypeList, mMarkTypeListWithoutFolder, mCalculatedMarkTypeList;
    private List<Rubric> mRubricListWithoutFolder, mRubricList;
    /**
     * Replaced from a background thread by the mark-type and rubric loaders, and cleared by the
     * calculated loader, so it always reflects the last load that finished.
     */
    private ArrayList<Folder> folders;
    /**
     * 0 selects mark types, 1 rubrics and 2 calculated mark types. The click handlers and the
     * search watcher read it at event time, not when they were created.
     */
    private int optionSelected;
    private View lineMarkTypes, lineRubrics, lineCalculatedMarkTypes;
    private EditText edtSearch;
    private TypefaceTextView txtTitle;
    private TypefaceTextView txtSearchCancel;
    private FolderListAdapter folderListAdapter;
    private ImageView imgAdd;
    private boolean useOnlyBasicMarkTypes = false;
    private ColumnConfig parentColumnConfig = null;
    private boolean isFromPlanningSectionActivity = false;
    private boolean hideMarkTypeText = false;

    private LoginAndLicenseManager loginManager;
    /**
     * Top-level rows: folder rows first, then loose items. The items inside a folder live in
     * mapMarkTypesOrRubricsFolded under that folder's key.
     */
    private ArrayList<FolderItem> folderItems;
    /**
     * Keyed by Folder, so grouping items of the same folder depends on Folder's equality.
     */
    private Map<Folder, ArrayList<FolderItem>> mapMarkTypesOrRubricsFolded;
    /**
     * Copied into each adapter when the adapter is built, so a later setter call only affects
     * adapters created afterwards.
     */
    private MarkType selectedMarkType = null;
    private Rubric selectedRubric = null;

    public MarkTypePickerDlgFragment() {
        // Required empty public constructor
    }

    /**
     * Convenience form with no column configs and not opened from a planning section.
     */
    public static MarkTypePickerDlgFragment newInstance(Group mGroup, int optionSelected, boolean useOnlyBasicMarkTypes, Boolean hideMarkTypeText) {
        return newInstance(mGroup, optionSelected, useOnlyBasicMarkTypes, null, null, false, hideMarkTypeText);
    }

    public static MarkTypePickerDlgFragment newInstance(Group mGroup, int optionSelected, boolean useOnlyBasicMarkTypes, boolean isFromPlanningSectionActivity, Boolean hideMarkTypeText) {
        return newInstance(mGroup, optionSelected, useOnlyBasicMarkTypes, null, null, isFromPlanningSectionActivity, hideMarkTypeText);
    }

    /**
     * Column configs go into the bundle only when non-null, and onCreate tests for the keys before
     * reading them. A null therefore leaves the matching field null rather than storing an entry.
     */
    public static MarkTypePickerDlgFragment newInstance(Group mGroup, int optionSelected, boolean useOnlyBasicMarkTypes, ColumnConfig columnConfig, ColumnConfig parentColumnConfig, Boolean isFromPlanningSectionActivity, Boolean hideMarkTypeText) {
        MarkTypePickerDlgFragment fragment = new MarkTypePickerDlgFragment();
        Bundle bundle = new Bundle();

        if (columnConfig != null)
            bundle.putSerializable("ColumnConfig", columnConfig);
        if (parentColumnConfig != null)
            bundle.putSerializable(KEY_ARG_PARENT_COLUMN, parentColumnConfig);
        bundle.putSerializable("Group", mGroup);
        bundle.putInt("optionSelected", optionSelected);
        bundle.putBoolean("useOnlyBasicMarkTypes", useOnlyBasicMarkTypes);
        bundle.putBoolean("hideMarkTypeText", hideMarkTypeText);
        bundle.putBoolean("isFromPlanningSectionActivity", isFromPlanningSectionActivity);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Takes effect on the next adapter built, which includes the first one in onActivityCreated
     * when called before the dialog is shown.
     */
    public void setSelectedMarkType(MarkType selectedMarkType) {
        this.selectedMarkType = selectedMarkType;
    }

    public void setSelectedRubric(Rubric selectedRubric) {
        this.selectedRubric = selectedRubric;
    }

    /**
     * Reads each argument only when its key is present, so a missing option falls back to 0 (mark
     * types) and missing flags keep their field defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NORMAL, 0);
        if (getArguments() != null && getArguments().containsKey("Group"))
            mGroup = (Group) getArguments().getSerializable("Group");
        if (getArguments() != null && getArguments().containsKey("ColumnConfig"))
            mColumnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfig");
        if (getArguments() != null && getArguments().containsKey("optionSelected"))
            optionSelected = getArguments().getInt("optionSelected");
        else
            optionSelected = 0;
        if (getArguments() != null && getArguments().containsKey("useOnlyBasicMarkTypes"))
            useOnlyBasicMarkTypes = getArguments().getBoolean("useOnlyBasicMarkTypes");
        if (getArguments() != null && getArguments().containsKey("isFromPlanningSectionActivity"))
            isFromPlanningSectionActivity = getArguments().getBoolean("isFromPlanningSectionActivity");
        if (getArguments() != null && getArguments().containsKey(KEY_ARG_PARENT_COLUMN))
            parentColumnConfig = (ColumnConfig) getArguments().getSerializable(KEY_ARG_PARENT_COLUMN);
        if (getArguments() != null && getArguments().containsKey("hideMarkTypeText"))
            hideMarkTypeText = getArguments().getBoolean("hideMarkTypeText");

        // The collections are created empty here so that the search watcher and the loaders can
        // iterate or clear them before any load has finished.
        mMarkTypeList = new ArrayList<MarkType>();
        mMarkTypeListWithoutFolder = new ArrayList<MarkType>();
        mRubricListWithoutFolder = new ArrayList<Rubric>();
        mRubricList = new ArrayList<Rubric>();
        mCalculatedMarkTypeList = new ArrayList<MarkType>();
        folders = new ArrayList<Folder>();
        folderItems = new ArrayList<FolderItem>();
        mapMarkTypesOrRubricsFolded = new HashMap<Folder, ArrayList<FolderItem>>();

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("MarkTypePickerDlgFragment");
        }
    }

    /**
     * Sets up the dialog window, then inflates the picker and attaches its listeners. The list's
     * adapter and first load are left to onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is added, which DialogFragment
        // does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setWindowAnimations(R.style.DialogNoAnimation);

        // The application context is kept because the loaders cast it to AppCommons to reach the
        // DAO session and the tablet flag.
        mContext = getActivity().getApplicationContext();

        loginManager = LoginAndLicenseManager.getInstance();
        // May yield null. The rubric-tab check below treats a null manager as having no access.
        premiumManager = ((AppCommons) mContext.getApplicationContext()).getPremiumManager();

        View mView = inflater.inflate(R.layout.dlgfragment_mark_type_picker, container, false);

        folderListView = (RecyclerView) mView.findViewById(R.id.rv_folder_list_items);

        LinearLayout lnrBack = (LinearLayout) mView.findViewById(R.id.ll_back);
        lnrBack.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });
        imgAdd = (ImageView) mView.findViewById(R.id.img_add);
        // Opens the mark-type editor with this fragment as target and request code 10.
        // onActivityResult matches that code and reloads the mark-type list when it returns
        // RESULT_OK.
        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = MarkTypeDlgFragment.newInstance();
                newFragment.setTargetFragment(MarkTypePickerDlgFragment.this, 10);
                newFragment.setShowsDialog(true);
                newFragment.show(getFragmentManager(), "addMarkDlgFragment");
            }
        });
        TypefaceTextView txtMarkTypes = (TypefaceTextView) mView.findViewById(R.id.txt_marktypes);
        // The group's color tints every tab label, tab underline and adapter. A Group argument is
        // therefore required, since it is read here without a check.
        txtMarkTypes.setTextColor(mGroup.getRGBColor());
        lineMarkTypes = mView.findViewById(R.id.line_marktypes);
        lineMarkTypes.setBackgroundColor(mGroup.getRGBColor());
        TypefaceTextView txtRubrics = (TypefaceTextView) mView.findViewById(R.id.txt_rubrics);
        txtRubrics.setTextColor(mGroup.getRGBColor());
        lineRubrics = mView.findViewById(R.id.line_rubrics);
        lineRubrics.setBackgroundColor(mGroup.getRGBColor());
        TypefaceTextView txtCalculatedMarkTypes = (TypefaceTextView) mView.findViewById(R.id.txt_calculated_marktypes);
        txtCalculatedMarkTypes.setTextColor(mGroup.getRGBColor());
        lineCalculatedMarkTypes = mView.findViewById(R.id.line_calculated_marktypes);
        lineCalculatedMarkTypes.setBackgroundColor(mGroup.getRGBColor());
        txtTitle = (TypefaceTextView) mView.findViewById(R.id.txt_title);

        LinearLayout layoutMarkTypes = mView.findViewById(R.id.layout_marktypes);
        // optionSelected is set before the text is cleared. Clearing goes through the search
        // watcher, which reloads whatever tab optionSelected names when the text is empty.
        layoutMarkTypes.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                optionSelected = 0;
                edtSearch.setText("");
                loadMarkTypes();
            }
        });

        LinearLayout layoutRubrics = mView.findViewById(R.id.layout_rubrics);
        layoutRubrics.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                optionSelected = 1;
                edtSearch.setText("");
                loadRubrics();
            }
        });

        LinearLayout layoutCalculatedMarkTypes = mView.findViewById(R.id.layout_calculated_marktypes);
        layoutCalculatedMarkTypes.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                optionSelected = 2;
                edtSearch.setText("");
                loadCalculatedMarkTypes();
            }
        });

        // The calculated tab is dropped when the picker serves a planning section.
        if (isFromPlanningSectionActivity) {
            layoutCalculatedMarkTypes.setVisibility(View.GONE);
        }

        // The rubrics tab is hidden when there is no premium manager, or when the plan is not Plus
        // and the user is not a starter. A starter on any plan keeps the tab.
        if (premiumManager == null || !premiumManager.isCurrentSubscriptionPlanPlus() && !loginManager.userIsStarter()) {
            layoutRubrics.setVisibility(View.GONE);
        }


        edtSearch = (EditText) mView.findViewById(R.id.edt_search);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(final CharSequence cs, int start, int before, int count) {
                if (cs.length() > 0) {
                    if (optionSelected == 1) {
                        // Loose rubrics, the ones without a folder, are the source for the flat
                        // results appended after any folder groups.
                        ArrayList<RubricListItems> allRubricItems = RubricListItems.convertRubricList(mRubricListWithoutFolder);
                        Predicate<RubricListItems> foundRubric = new Predicate<RubricListItems>() {
                            @Override
                            public boolean apply(RubricListItems rubric) {
                                // Case-insensitive substring match. For example, "ESS" matches an
                                // item whose searchable text is "Essay rubric".
                                return rubric.getSearchableText().toLowerCase().contains(cs.toString().toLowerCase());
                            }
                        };
                        ArrayList<FolderItem> searchedFolderItems = new ArrayList<FolderItem>();
                        Map<Folder, ArrayList<FolderItem>> searchedMapMarkTypesOrRubricsFolded = new HashMap<Folder, ArrayList<FolderItem>>();
                        // Each folder's own ordered rubrics are filtered. A folder row and its map
                        // entry are added only when at least one of its rubrics matches, so
                        // folders without hits vanish from the results.
                        for (Folder folder : folders) {
                            List<Rubric> folderRubrics = folder.getRubricListOrdered();
                            if (folderRubrics.size() > 0) {
                                ArrayList<FolderItem> searchedFolderRubrics = new ArrayList<FolderItem>();
                                ArrayList<RubricListItems> foundRubrics = new ArrayList<RubricListItems>(Collections2.filter(RubricListItems.convertRubricList(folderRubrics), foundRubric));
                                for (RubricListItems rubricListItem : foundRubrics) {
                                    FolderItem folderItem = new FolderItem(2, rubricListItem);
                                    folderItem.setOnClickListener(clickListener(rubricListItem));
                                    searchedFolderRubrics.add(folderItem);
                                }
                                if (searchedFolderRubrics.size() > 0) {
                                    searchedFolderItems.add(new FolderItem(-1, folder));
                                    searchedMapMarkTypesOrRubricsFolded.put(folder, searchedFolderRubrics);
                                }
                            }
                        }
                        ArrayList<RubricListItems> foundRubrics = new ArrayList<RubricListItems>(Collections2.filter(allRubricItems, foundRubric));
                        for (RubricListItems rubricListItem : foundRubrics) {
                            FolderItem folderItem = new FolderItem(2, rubricListItem);
                            folderItem.setOnClickListener(clickListener(rubricListItem));
                            searchedFolderItems.add(folderItem);
                        }
                        // A new adapter is built over the search results. The shared folderItems
                        // and map stay untouched, so the full list can be rebuilt when the text is
                        // cleared.
                        folderListAdapter = new FolderListAdapter(searchedFolderItems, searchedMapMarkTypesOrRubricsFolded, self);
                        folderListAdapter.setColor(mGroup.getRGBColor());
                        folderListAdapter.setSelectedMarkType(selectedMarkType);
                        folderListAdapter.setSelectedRubric(selectedRubric);
                        folderListView.setAdapter(folderListAdapter);
                    } else {
                        // Option 0 searches loose mark types. Any other value searches the
                        // calculated list, which has no folder grouping.
                        ArrayList<MarkListItems> allMarkTypeItems = MarkListItems.convertMarkTypeList(optionSelected == 0 ? mMarkTypeListWithoutFolder : mCalculatedMarkTypeList);
                        Predicate<MarkListItems> foundMarkType = new Predicate<MarkListItems>() {
                            @Override
                            public boolean apply(MarkListItems markType) {
                                // On the mark-type tab an item also has to exist in mMarkTypeList.
                                // Folder contents come straight from the folder, and this drops
                                // entries that the loader filtered out, such as hidden or excluded
                                // types.
                                if (optionSelected == 0) {
                                    MarkType markTypedb = MarkType.getEntityFromIterableById(mMarkTypeList, markType.getItemId());
                                    return markTypedb != null ? markType.getSearchableText().toLowerCase().contains(cs.toString().toLowerCase()) : false;
                                } else {
                                    return markType.getSearchableText().toLowerCase().contains(cs.toString().toLowerCase());
                                }
                            }
                        };
                        ArrayList<FolderItem> searchedFolderItems = new ArrayList<FolderItem>();
                        Map<Folder, ArrayList<FolderItem>> searchedMapMarkTypesOrRubricsFolded = new HashMap<Folder, ArrayList<FolderItem>>();
                        // After a calculated load, folders has been cleared, so on that tab this
                        // loop adds nothing and only flat matches appear.
                        for (Folder folder : folders) {
                            List<MarkType> folderMarkTypes = folder.getMarkTypeListOrdered();
                            if (folderMarkTypes.size() > 0) {
                                ArrayList<FolderItem> searchedFolderMarkTypes = new ArrayList<FolderItem>();
                                ArrayList<MarkListItems> foundMarkTypes = new ArrayList<MarkListItems>(Collections2.filter(MarkListItems.convertMarkTypeList(folderMarkTypes), foundMarkType));
                                for (MarkListItems markTypeListItem : foundMarkTypes) {
                                    FolderItem folderItem = new FolderItem(1, markTypeListItem);
                                    folderItem.setOnClickListener(clickListener(markTypeListItem));
                                    searchedFolderMarkTypes.add(folderItem);
                                }
                                if (searchedFolderMarkTypes.size() > 0) {
                                    searchedFolderItems.add(new FolderItem(-1, folder));
                                    searchedMapMarkTypesOrRubricsFolded.put(folder, searchedFolderMarkTypes);
                                }
                            }
                        }
                        ArrayList<MarkListItems> foundMarkTypes = new ArrayList<MarkListItems>(Collections2.filter(allMarkTypeItems, foundMarkType));
                        for (MarkListItems markTypeListItem : foundMarkTypes) {
                            FolderItem folderItem = new FolderItem(1, markTypeListItem);
                            folderItem.setOnClickListener(clickListener(markTypeListItem));
                            searchedFolderItems.add(folderItem);
                        }
                        folderListAdapter = new FolderListAdapter(searchedFolderItems, searchedMapMarkTypesOrRubricsFolded, self);
                        folderListAdapter.setColor(mGroup.getRGBColor());
                        folderListAdapter.setSelectedMarkType(selectedMarkType);
                        folderListAdapter.setSelectedRubric(selectedRubric);
                        folderListView.setAdapter(folderListAdapter);
                    }
                } else {
                    // An empty box re-queries the database for the current tab rather than reusing
                    // the cached rows.
                    if (optionSelected == 1)
                        loadRubrics();
                    else if (optionSelected == 0)
                        loadMarkTypes();
                    else if (optionSelected == 2)
                        loadCalculatedMarkTypes();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // Losing focus hides the keyboard and the cancel label and clears the text.
                // Through the watcher, that reloads the full list.
                if (!hasFocus) {
                    InputMethodManager imnSearch = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imnSearch.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    txtSearchCancel.setVisibility(View.GONE);

                    edtSearch.setText("");
                } else {
                    if (txtSearchCancel.getVisibility() != View.VISIBLE)
                        txtSearchCancel.setVisibility(View.VISIBLE);
                }
            }
        });

        txtSearchCancel = (TypefaceTextView) mView.findViewById(R.id.txt_search_cancel);
        // Cancelling works only by dropping focus, which lets the focus listener do the hide,
        // clear and reload.
        txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                edtSearch.clearFocus();
            }
        });


        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // SIZE
        setDialogDimensions();

    }

    /**
     * Switches the header, underline and add button to the mark-type tab, then starts the async
     * load. Only this tab shows the add button, since new mark types come back through request
     * code 10.
     */
    private void loadMarkTypes() {
        txtTitle.setText(getString(R.string.markTypesList_title));
        lineMarkTypes.setVisibility(View.VISIBLE);
        lineRubrics.setVisibility(View.INVISIBLE);
        lineCalculatedMarkTypes.setVisibility(View.INVISIBLE);
        imgAdd.setVisibility(View.VISIBLE);
        optionSelected = 0;
        loadMarkTypeList();
    }

    private void loadRubrics() {
        txtTitle.setText(getString(R.string.rubricsList_title));
        lineMarkTypes.setVisibility(View.INVISIBLE);
        lineRubrics.setVisibility(View.VISIBLE);
        lineCalculatedMarkTypes.setVisibility(View.INVISIBLE);
        imgAdd.setVisibility(View.INVISIBLE);
        // Set again here so callers such as onActivityCreated stay consistent even without the tab
        // click handler.
        optionSelected = 1;
        loadRubricList();
    }

    private void loadCalculatedMarkTypes() {
        txtTitle.setText(getString(R.string.markTypes_title_calculation_list));
        lineMarkTypes.setVisibility(View.INVISIBLE);
        lineRubrics.setVisibility(View.INVISIBLE);
        lineCalculatedMarkTypes.setVisibility(View.VISIBLE);
        imgAdd.setVisibility(View.INVISIBLE);
        optionSelected = 2;
        loadCalculatedMarkTypeList();
    }

    /**
     * Phones re-apply the dialog size on rotation, while tablets keep the size set in onResume.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isTablet = ((AppCommons) mContext.getApplicationContext()).getIsTablet();

        if (!isTablet) {
            setDialogDimensions();
        }
    }

    /**
     * The view exists by now, so the list can be installed. The initial adapter uses the empty
     * shared collections until the first load replaces it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //Setting list adapter before loading it
        folderListAdapter = new FolderListAdapter(folderItems, mapMarkTypesOrRubricsFolded, this);
        folderListAdapter.setColor(mGroup.getRGBColor());
        folderListAdapter.setSelectedMarkType(selectedMarkType);
        folderListAdapter.setSelectedRubric(selectedRubric);

        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);
        folderListView.setLayoutManager(new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                // Vertical scrolling is always allowed, whatever the layout manager would decide
                // on its own.
                return true;
            }
        });
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);

        // Any option other than 1 or 2 opens the mark-type tab.
        if (optionSelected == 1)
            loadRubrics();
        else if (optionSelected == 2)
            loadCalculatedMarkTypes();
        else
            loadMarkTypes();

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The MarkType is looked up again by id at click time, in the list of the current tab, and
     * sent as "MarkType" in the intent extras. The rubric option 1 and unknown values do nothing
     * here. The dialog is dismissed only after the target has received the result.
     */
    private Runnable clickListener(final MarkListItems markTypeListItem) {
        return new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                Bundle arguments = new Bundle();
                switch (optionSelected) {
                    case 0:
                        arguments.putSerializable("MarkType", MarkType.getEntityFromIterableById(mMarkTypeList, markTypeListItem.getItemId()));
                        intent.putExtras(arguments);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        dismiss();
                        break;
                    case 2:
                        arguments.putSerializable("MarkType", MarkType.getEntityFromIterableById(mCalculatedMarkTypeList, markTypeListItem.getItemId()));
                        intent.putExtras(arguments);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Starters who tap a disabled rubric get the starter-limitation dialog (code 2), and the
     * picker stays open. Otherwise the rubric is looked up by id in mRubricList, sent as "Rubric"
     * with RESULT_OK, and the dialog closes.
     */
    private Runnable clickListener(final RubricListItems rubricListItem) {
        return new Runnable() {
            @Override
            public void run() {
                //Starter users can't pick disabled rubrics
                if (loginManager.userIsStarter() && rubricListItem.getDisabled()) {
                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 2, mContext);
                } else {
                    Intent intent = new Intent();
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("Rubric", Rubric.getEntityFromIterableById(mRubricList, rubricListItem.getItemId()));
                    intent.putExtras(arguments);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    dismiss();
                }
            }
        };
    }

    /**
     * Only a successful return from the add-mark-type dialog (request 10) triggers a reload. Other
     * results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            loadMarkTypeList();
        }

    }

    /**
     * Load MarkType List (Asincron)
     */
    private void loadMarkTypeList() {
        // The DAO is fetched in onPreExecute, the query and filtering run in doInBackground, and
        // only onPostExecute touches the shared fields and the RecyclerView.
        AdditioAsyncTask loadListTask = new AdditioAsyncTask() {
            private List<MarkType> loadedMarkTypeList;

            private MarkTypeDao markTypeDao;
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                markTypeDao = ((AppCommons) mContext).getDaoSession().getMarkTypeDao();

            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // This local list shadows the field, so the field keeps its old contents until
                    // onPostExecute swaps in the result.
                    List<MarkType> mMarkTypeList = new ArrayList<MarkType>();
                    // Keeps visible non-attendance rows with role 0 whose attendance flag is set,
                    // ordered by position and then guid so the order is stable.
                    QueryBuilder<MarkType> queryBuilder = markTypeDao.queryBuilder().where(MarkTypeDao.Properties.Hidden.eq(false), MarkTypeDao.Properties.IsAttendance.isNotNull(), MarkTypeDao.Properties.IsAttendance.eq(false), MarkTypeDao.Properties.Role.eq(0)).orderAsc(MarkTypeDao.Properties.Position, MarkTypeDao.Properties.Guid);
                    // Basic mode restricts types to 1 through 6 and, below, leaves out the group's
                    // own mark types.
                    if (useOnlyBasicMarkTypes) {
                        List<Integer> markTypeTypeList = Arrays.asList(new Integer[]{1, 2, 3, 4, 5, 6});
                        queryBuilder.where(MarkTypeDao.Properties.Type.in(markTypeTypeList));
                    }
                    Query query = queryBuilder.build();
                    mMarkTypeList.addAll(query.list());
                    if (!useOnlyBasicMarkTypes) {
                        // The group's mark types are appended after the database rows. Any that
                        // also came from the query are removed as duplicates further down.
                        mMarkTypeList.addAll(mGroup.getMarkTypeList());
                    }


                    ArrayList<MarkType> tempMarkList = new ArrayList<MarkType>();
                    for (MarkType markType : mMarkTypeList) {
                        // The three calculated attendance types are left to the calculated tab.
                        if (markType.getType() != MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE && markType.getType() != MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE &&
                                markType.getType() != MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE) { // Types 7, 8 and 9 belong to the calculated list
                            // Under a parent column, open-text types pass only when the parent's
                            // virtual type is the none category, whatever hideMarkTypeText says.
                            // For example, with parentColumnConfig null and hideMarkTypeText true,
                            // an open-text type is skipped, and with a parent of category none it
                            // is kept.
                            if (parentColumnConfig != null && markType.getType() == MarkType.MARK_TYPE_OPEN_TEXT_TYPE) {
                                if (parentColumnConfig.getVirtualMarkTypeType() == ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_CATEGORY_NONE) {
                                    tempMarkList.add(markType);
                                }
                            } else if (hideMarkTypeText) {
                                if (!hideMarkTypeText || markType.getType() == MarkType.MARK_TYPE_OPEN_TEXT_TYPE) {
                                    continue;
                                }
                                tempMarkList.add(markType);
                            } else {
                                tempMarkList.add(markType);
                            }
                        }
                    }
                    // LinkedHashSet drops entries that are equal while keeping the first
                    // occurrence, so database order wins over the appended group list.
                    loadedMarkTypeList = new ArrayList<MarkType>(new LinkedHashSet<MarkType>(tempMarkList));
                    // Folders of type 1 are loaded with the mark-type list. Their own contents are
                    // used for the empty-folder rows and for search.
                    folders = Folder.getFolderListByType(((AppCommons) mContext).getDaoSession(), 1);
                } catch (Exception error) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(error);
                    }
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    mMarkTypeList = loadedMarkTypeList;
                    // All shared row collections are cleared first, so the rebuilt adapter never
                    // mixes rows from an earlier tab or load.
                    folderItems.clear();
                    mMarkTypeListWithoutFolder.clear();
                    mRubricListWithoutFolder.clear();
                    mapMarkTypesOrRubricsFolded.clear();
                    ArrayList<FolderItem> folderItemsWithoutFolder = new ArrayList<FolderItem>();
                    ArrayList<FolderItem> folderItemsToSetWithStarter = new ArrayList<FolderItem>();
                    List<MarkType> markTypeListToSetWithStarter = new ArrayList<MarkType>();
                    ArrayList<MarkListItems> markListItems = new ArrayList<MarkListItems>();
                    for (MarkType markType : mMarkTypeList) {
                        Folder folder = markType.getFolder();
                        MarkListItems markListItem = MarkListItems.convertMarkType(markType);
                        FolderItem folderItem = new FolderItem(1, markListItem);
                        folderItem.setOnClickListener(clickListener(markListItem));
                        // Non-starters get a folder row the first time a folder is met, and later
                        // mark types of the same folder are appended to its child list, keeping
                        // query order. Starters get these items as loose rows instead.
                        if (folder != null) {
                            //Starter users get the items without folders
                            if (!loginManager.userIsStarter()) {
                                FolderItem folderM = new FolderItem(-1, folder);
                                if (!mapMarkTypesOrRubricsFolded.containsKey(folder)) {
                                    folderItems.add(folderM);
                                    ArrayList<FolderItem> markListItemsInFolder = new ArrayList<FolderItem>();
                                    markListItemsInFolder.add(folderItem);
                                    mapMarkTypesOrRubricsFolded.put(folder, markListItemsInFolder);
                                } else {
                                    mapMarkTypesOrRubricsFolded.get(folder).add(folderItem);
                                }
                            } else {
                                folderItemsToSetWithStarter.add(folderItem);
                                markTypeListToSetWithStarter.add(markType);
                            }
                        } else {
                            folderItemsWithoutFolder.add(folderItem);
                            mMarkTypeListWithoutFolder.add(markType);
                        }
                    }
                    // Folders whose own mark-type list is empty still get a row, so they show
                    // without children. A folder whose mark types were all filtered out gets no
                    // row.
                    for (Folder folder : folders) {
                        if (folder.getMarkTypeList().size() == 0) {
                            FolderItem fItem = new FolderItem(-1, folder);
                            folderItems.add(fItem);
                        }
                    }

                    //Order Folders
                    Collections.sort(folderItems, new Comparator<FolderItem>() {
                        @Override
                        public int compare(FolderItem lhs, FolderItem rhs) {
                            if (lhs.type == -1 && rhs.type == -1) {
                                Folder leftFolder = (Folder) lhs.object;
                                Folder rightFolder = (Folder) rhs.object;
                                if (leftFolder.getPosition() > rightFolder.getPosition())
                                    return 1;
                                else if (leftFolder.getPosition().equals(rightFolder.getPosition()))
                                    return 0;
                                else
                                    return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    // Final order for starters: folder rows, then items that sat in folders, then
                    // loose items. Non-starters see folder rows followed by loose items.
                    if (loginManager.userIsStarter()) {
                        folderItemsToSetWithStarter.addAll(folderItemsWithoutFolder);
                        folderItems.addAll(folderItemsToSetWithStarter);
                        markTypeListToSetWithStarter.addAll(mMarkTypeListWithoutFolder);
                    } else {
                        folderItems.addAll(folderItemsWithoutFolder);
                    }

                    // The adapter shares folderItems and the map with this fragment, so both must
                    // not be changed again until the next load rebuilds them.
                    folderListAdapter = new FolderListAdapter(folderItems, mapMarkTypesOrRubricsFolded, self);

                    folderListAdapter.setColor(mGroup.getRGBColor());
                    folderListAdapter.setSelectedMarkType(selectedMarkType);
                    folderListAdapter.setSelectedRubric(selectedRubric);
                    folderListView.setAdapter(folderListAdapter);
                }
            }

        };

        // Each load creates its own task, so overlapping loads each run to completion, and the
        // last one to finish sets the list.
        loadListTask.execute();
        if (!loadListTask.isShutdown())
            loadListTask.shutdown();
    }

    /**
     * Load Rubric List (Asincron)
     */
    private void loadRubricList() {
        AdditioAsyncTask loadListTask = new AdditioAsyncTask() {
            private List<Rubric> loadedRubricList;


            private RubricDao rubricDao;
            Boolean mSavedWithoutErrors = true;
            private ArrayList<MarkListItems> tempListItems;

            @Override
            public void onPreExecute() {
                tempListItems = new ArrayList<MarkListItems>();
                rubricDao = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getRubricDao();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // Role-0 rubrics ordered by position and guid, followed by the group's own
                    // rubrics, with duplicates removed by a LinkedHashSet that keeps the first
                    // occurrence.
                    Query query = rubricDao.queryBuilder().where(RubricDao.Properties.Role.eq(0)).orderAsc(RubricDao.Properties.Position, RubricDao.Properties.Guid).build();
                    List<Rubric> mRubricList = new ArrayList<Rubric>(query.list());
                    List<Rubric> list = mGroup.getRubricList();
                    mRubricList.addAll(list);
                    loadedRubricList = new ArrayList<Rubric>(new LinkedHashSet<Rubric>(mRubricList));
                    // Folders of type 2 are loaded alongside rubrics.
                    folders = Folder.getFolderListByType(((AppCommons) mContext).getDaoSession(), 2);
                } catch (Exception error) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(error);
                    }
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                // A failed query sets mSavedWithoutErrors to false, so the rows are not rebuilt
                // from whatever mRubricList and folders hold.
                if (mSavedWithoutErrors) {
                    mRubricList = loadedRubricList;
                    folderItems.clear();
                    mMarkTypeListWithoutFolder.clear();
                    mRubricListWithoutFolder.clear();
                    mapMarkTypesOrRubricsFolded.clear();

                    ArrayList<FolderItem> folderItemsWithoutFolder = new ArrayList<FolderItem>();
                    ArrayList<FolderItem> folderItemsToSetWithStarter = new ArrayList<FolderItem>();
                    List<Rubric> rubricListToSetWithStarter = new ArrayList<Rubric>();
                    for (Rubric rubric : mRubricList) {
                        Folder folder = rubric.getFolder();
                        RubricListItems rubricListItem = RubricListItems.convertRubric(rubric);
                        FolderItem rubricItem = new FolderItem(2, rubricListItem);
                        rubricItem.setOnClickListener(clickListener(rubricListItem));
                        // Grouping works as in the mark-type loader: non-starters get one folder
                        // row per folder, with rubrics collected under it in query order. Starters
                        // get rubrics as loose rows.
                        if (folder != null) {
                            if (!loginManager.userIsStarter()) {
                                FolderItem folderItem = new FolderItem(-1, folder);
                                if (!mapMarkTypesOrRubricsFolded.containsKey(folder)) {
                                    folderItems.add(folderItem);
                                    ArrayList<FolderItem> markListItemsInFolder = new ArrayList<FolderItem>();
                                    markListItemsInFolder.add(rubricItem);
                                    mapMarkTypesOrRubricsFolded.put(folder, markListItemsInFolder);
                                } else {
                                    mapMarkTypesOrRubricsFolded.get(folder).add(rubricItem);
                                }
                            } else {
                                folderItemsToSetWithStarter.add(rubricItem);
                                rubricListToSetWithStarter.add(rubric);
                            }
                        } else {
                            folderItemsWithoutFolder.add(rubricItem);
                            mRubricListWithoutFolder.add(rubric);
                        }
                    }

                    // Folders whose own rubric list is empty still get a row.
                    for (Folder folder : folders) {
                        if (folder.getRubricList().size() == 0) {
                            FolderItem fItem = new FolderItem(-1, folder);
                            folderItems.add(fItem);
                        }
                    }

                    //Order Folders
                    Collections.sort(folderItems, new Comparator<FolderItem>() {
                        @Override
                        public int compare(FolderItem lhs, FolderItem rhs) {
                            if (lhs.type == -1 && rhs.type == -1) {
                                Folder leftFolder = (Folder) lhs.object;
                                Folder rightFolder = (Folder) rhs.object;
                                if (leftFolder.getPosition() > rightFolder.getPosition())
                                    return 1;
                                else if (leftFolder.getPosition().equals(rightFolder.getPosition()))
                                    return 0;
                                else
                                    return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    // A starter's candidate rubrics are those in folders followed by loose ones,
                    // capped at the first 4. With 3 in folders and 2 loose, the fifth is dropped.
                    if (loginManager.userIsStarter()) {
                        folderItemsToSetWithStarter.addAll(folderItemsWithoutFolder);
                        folderItems.addAll(folderItemsToSetWithStarter);
                        rubricListToSetWithStarter.addAll(mRubricListWithoutFolder);
                        if (rubricListToSetWithStarter.size() > 4)
                            rubricListToSetWithStarter = rubricListToSetWithStarter.subList(0, 4);
                    } else {
                        folderItems.addAll(folderItemsWithoutFolder);
                    }

                    // Starters see only the capped rubric rows, without any folder rows.
                    // Non-starters get the full folderItems list.
                    if (loginManager.userIsStarter()) {
                        ArrayList<FolderItem> rubricItems = new ArrayList<FolderItem>();
                        ArrayList<RubricListItems> rubricListItems = RubricListItems.convertRubricList(rubricListToSetWithStarter);
                        for (RubricListItems rubricListItem : rubricListItems) {
                            FolderItem rubricItem = new FolderItem(2, rubricListItem);
                            rubricItem.setOnClickListener(clickListener(rubricListItem));
                            rubricItems.add(rubricItem);
                        }
                        folderListAdapter = new FolderListAdapter(rubricItems, mapMarkTypesOrRubricsFolded, self);
                    } else {
                        folderListAdapter = new FolderListAdapter(folderItems, mapMarkTypesOrRubricsFolded, self);
                    }

                    folderListAdapter.setColor(mGroup.getRGBColor());
                    folderListAdapter.setSelectedMarkType(selectedMarkType);
                    folderListAdapter.setSelectedRubric(selectedRubric);
                    folderListView.setAdapter(folderListAdapter);
                }
            }


        };

        loadListTask.execute();
        if (!loadListTask.isShutdown())
            loadListTask.shutdown();
    }

    /**
     * Load calculated MarkType List (Asincron)
     */
    private void loadCalculatedMarkTypeList() {
        // Unlike the other loaders, the calculated list is built mostly from mark types generated
        // in memory, followed by any queried attendance calculation types.
        AdditioAsyncTask loadListTask = new AdditioAsyncTask() {
            private List<MarkType> loadedCalculatedMarkTypeList;

            private MarkTypeDao markTypeDao;
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                markTypeDao = ((AppCommons) mContext).getDaoSession().getMarkTypeDao();

            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    QueryBuilder<MarkType> qb = markTypeDao.queryBuilder().where(MarkTypeDao.Properties.Hidden.eq(false),MarkTypeDao.Properties.IsAttendance.isNotNull(),MarkTypeDao.Properties.IsAttendance.eq(false),MarkTypeDao.Properties.Role.eq(0))
                            .orderAsc(MarkTypeDao.Properties.Position, MarkTypeDao.Properties.Guid);
                    List<Integer> list = new ArrayList<Integer>();
                    // Types 9, 8 and 7 are queried only when the group has no student group base
                    // id. Otherwise the type list stays empty.
                    if(!mGroup.hasAnyStudentGroupBaseId()){
                        list.add(9);
                        list.add(8);
                        list.add(7);
                    }
                    qb.where(MarkTypeDao.Properties.Type.in(list));
                    Query query = qb.build();

                    List<MarkType> tempMarkTypeList = new ArrayList<MarkType>(query.list());

                    List<MarkType> mCalculatedMarkTypeList = new ArrayList<MarkType>();

                    // Each generated mark type keeps a fixed id offset from the current max id
                    Long idKey = MarkType.getMaxId(markTypeDao);
                    idKey = idKey + 1;
                    // Position is the list size at insertion time, so positions run 0, 1, 2 and
                    // shift down by one after the calculated entry when it is left out.
                    mCalculatedMarkTypeList.add(MarkType.createCategoryAverageMarkType(mContext, mCalculatedMarkTypeList.size(), idKey));

                    mCalculatedMarkTypeList.add(MarkType.createAverageMarkType(mContext, mCalculatedMarkTypeList.size(), idKey + 1));

                    mCalculatedMarkTypeList.add(MarkType.createWeightedAverageMarkType(mContext, mCalculatedMarkTypeList.size(), idKey + 2));

                    // The calculated average is offered when there is no column config, or the
                    // config is not attached to the DAO, or it is attached but has no planning
                    // section activity.
                    boolean insertarPromedioCalculado = (mColumnConfig == null)
                            ? true
                            : (mColumnConfig.isAttachedInDAO()) ? mColumnConfig.getPlanningSectionActivity() == null : true;

                    if (insertarPromedioCalculado) {
                        mCalculatedMarkTypeList.add(MarkType.createCalculatedMarkType(mContext, mCalculatedMarkTypeList.size(), idKey + 3));
                    }

                    mCalculatedMarkTypeList.add(MarkType.createSumMarkType(mContext, mCalculatedMarkTypeList.size(), idKey + 4));

                    mCalculatedMarkTypeList.add(MarkType.createMaxMarkType(mContext, mCalculatedMarkTypeList.size(), idKey + 5));

                    mCalculatedMarkTypeList.add(MarkType.createMinMarkType(mContext, mCalculatedMarkTypeList.size(), idKey + 6));

                    // Queried attendance calculation types follow the generated entries. The
                    // LinkedHashSet below removes equal duplicates in that order.
                    mCalculatedMarkTypeList.addAll(tempMarkTypeList);
                    loadedCalculatedMarkTypeList = new ArrayList<MarkType>(new LinkedHashSet<MarkType>(mCalculatedMarkTypeList));
                } catch (Exception error) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(error);
                    }
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    mCalculatedMarkTypeList = loadedCalculatedMarkTypeList;
                    // Folders are cleared because this tab has no folders. That also makes the
                    // search loop skip folder grouping.
                    folders.clear();
                    folderItems.clear();
                    mMarkTypeListWithoutFolder.clear();
                    mRubricListWithoutFolder.clear();
                    mapMarkTypesOrRubricsFolded.clear();
                    ArrayList<MarkListItems> markListItems = new ArrayList<MarkListItems>();
                    markListItems = MarkListItems.convertMarkTypeList(mCalculatedMarkTypeList);
                    ArrayList<FolderItem> markListItemsWithoutFolder = new ArrayList<FolderItem>();
                    for (MarkListItems markTypeListItem : markListItems) {
                        FolderItem folderItem = new FolderItem(1, markTypeListItem);
                        folderItem.setOnClickListener(clickListener(markTypeListItem));
                        markListItemsWithoutFolder.add(folderItem);
                    }
                    // Every calculated row is a top-level mark-type row, and the folder map stays
                    // empty.
                    folderListAdapter = new FolderListAdapter(markListItemsWithoutFolder, mapMarkTypesOrRubricsFolded, self);

                    folderListAdapter.setColor(mGroup.getRGBColor());
                    folderListAdapter.setSelectedMarkType(selectedMarkType);
                    folderListAdapter.setSelectedRubric(selectedRubric);
                    folderListView.setAdapter(folderListAdapter);
                }
            }

        };

        loadListTask.execute();
        if (!loadListTask.isShutdown())
            loadListTask.shutdown();
    }
}
