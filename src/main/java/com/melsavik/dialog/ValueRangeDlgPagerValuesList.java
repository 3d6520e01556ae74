/*
 * Shows saved conditional values in a list inside a pager hosted by ValueRangeDlgFragment. Tapping
 * a value copies its value ranges into that parent and moves the pager to its first page.
 * onActivityCreated connects the RecyclerView to an adapter over the shared fields listFolderItems
 * and mapConditionalValuesFolded. loadList then refills those fields from the greenDAO session and
 * swaps in a fresh adapter. Starter users get a flat list of values, while other users get folder
 * rows whose values sit in the folded map. Root-level values come last for both kinds of user, and
 * the DaoSession set in onCreateView must exist before loadList runs.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melsavik.adapter.ConditionalValueListItems;
import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.ConditionalValue;
import com.melsavik.model.ConditionalValueDao;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.melsavik.model.ValueRange;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class ValueRangeDlgPagerValuesList extends AdditioFragment {

    private Context context;
    private FolderListAdapter folderListAdapter;
    private View rootView;
    private DaoSession daoSession;
    private RecyclerView folderListView;

    private ArrayList<Folder> folders = new ArrayList<>();
    /**
     * Rows the adapter displays, in display order. loadList empties this list and rebuilds it on
     * every load.
     */
    private ArrayList<FolderItem> listFolderItems = new ArrayList<>();
    /**
     * Values of each folder for non-starter users, keyed by folder and kept out of the visible
     * rows. A folder with no values gets no entry at all.
     */
    private Map<Folder, ArrayList<FolderItem>> mapConditionalValuesFolded = new HashMap<>();
    /**
     * After a load this holds only the root-level values, meaning those with no folder. For
     * starter users loadList then replaces it with folder values followed by root values.
     */
    private ArrayList<ConditionalValue> conditionalValueList;
    private LoginAndLicenseManager loginManager;
    private Integer color;

    /**
     * Lets the anonymous task in loadList pass the fragment itself, because inside that task
     * "this" is the task.
     */
    private ValueRangeDlgPagerValuesList self = this;

    public ValueRangeDlgPagerValuesList() {
    }

    /**
     * Puts the color in the arguments bundle under "color", which onCreate reads back, so the
     * value survives the fragment being re-created.
     */
    public static ValueRangeDlgPagerValuesList newInstance(Integer color) {

        ValueRangeDlgPagerValuesList fragment = new ValueRangeDlgPagerValuesList();
        Bundle arguments = new Bundle();
        arguments.putInt("color", color);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to the additio_red resource when the fragment has no arguments or no "color"
        // key, for example when built through the empty constructor.
        color = getArguments() != null && getArguments().containsKey("color") ? getArguments().getInt("color") : getResources().getColor(R.color.additio_red);
        conditionalValueList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dlgfragment_value_range_pager_list, container, false);

        loginManager = LoginAndLicenseManager.getInstance();

        context = container.getContext();
        AppCommons app = (AppCommons) context.getApplicationContext();
        daoSession = app.getDaoSession();
        // Clearing the session's cached entities makes the later queries read the current rows
        // instead of objects kept from earlier use of the session.
        daoSession.clear();

        TypefaceTextView emptyTextView = (TypefaceTextView) rootView.findViewById(R.id.txt_settings_info);
        emptyTextView.setTextColor(color);

        folderListView = (RecyclerView) rootView.findViewById(R.id.rv_folder_list_items);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The first adapter wraps the still-empty shared lists. onPostExecute in loadList replaces
        // it once the data has been read.
        folderListAdapter = new FolderListAdapter(listFolderItems, mapConditionalValuesFolded, this);
        folderListAdapter.setColor(color);

        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Anonymous layout manager that always reports vertical scrolling as possible.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        folderListView.setLayoutManager(linearLayoutManager);
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);

        // Called only after the RecyclerView and adapter are set up, because onPostExecute sets a
        // new adapter directly on folderListView.
        loadList();

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds the tap action for one row. It reads the stored ConditionalValue by the row's item
     * id, and if no such row exists the tap does nothing.
     */
    private Runnable clickListener(final ConditionalValueListItems value) {

        Runnable runnable = new Runnable() {
            public void run() {

                ConditionalValue originValue = ConditionalValue.getEntityById(daoSession, new ConditionalValue(), Long.valueOf(value.getItemId()));

                if (originValue != null) {
                    // The cast requires this fragment to be a child of ValueRangeDlgFragment.
                    final ValueRangeDlgFragment pager = (ValueRangeDlgFragment) getParentFragment();

                    // Drops the cached to-many list, so getValueRangeList queries the ranges again
                    // instead of returning a list loaded earlier.
                    originValue.resetValueRangeList();
                    List<ValueRange> valueRangeList = originValue.getValueRangeList();
                    ArrayList<ValueRange> valueRangeList2 = new ArrayList<>();

                    for (ValueRange valueRange : valueRangeList) {
                        // Each copy gets only the range fields and no id, so editing the copies in
                        // the parent leaves the picked value's ranges untouched.
                        ValueRange valueRangeCopy = new ValueRange();

                        valueRangeCopy.setFromIncluded(valueRange.getFromIncluded());
                        valueRangeCopy.setFromValue(valueRange.getFromValue());
                        valueRangeCopy.setText(valueRange.getText());
                        valueRangeCopy.setToIncluded(valueRange.getToIncluded());
                        valueRangeCopy.setToValue(valueRange.getToValue());
                        valueRangeCopy.setType(valueRange.getType());

                        valueRangeList2.add(valueRangeCopy);
                    }

                    pager.addConditionalValueFromList(valueRangeList2);
                    pager.changePagerPage(0);
                }
            }
        };
        return runnable;
    }

    /**
     * Rebuilds the rows and the folded map, then the adapter. onPreExecute empties them first, so
     * a failed load ends with an empty list rather than old rows.
     */
    private void loadList() {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            private ConditionalValueDao conditionalValueDao;
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                folders.clear();
                listFolderItems.clear();
                mapConditionalValuesFolded.clear();
                conditionalValueDao = daoSession.getConditionalValueDao();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    // Reads root-level values only, where FolderId is null. They are ordered by
                    // Position, and Guid breaks ties so equal positions still come out in a fixed
                    // order.
                    Query<ConditionalValue> conditionalValueQuery = conditionalValueDao.queryBuilder()
                            .where(ConditionalValueDao.Properties.FolderId.isNull())
                            .orderAsc(ConditionalValueDao.Properties.Position, ConditionalValueDao.Properties.Guid).build();
                    conditionalValueList = new ArrayList<>(conditionalValueQuery.list());

                    AppCommons app = (AppCommons) context.getApplicationContext();
                    // 7: folder type of conditional values
                    folders = Folder.getFolderListByType(app.getDaoSession(), 7);
                } catch (Exception exception) {
                    // Any failure in either query makes onPostExecute skip the whole rebuild.
                    mSavedWithoutErrors = false;
                }

            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {

                    ArrayList<ConditionalValue> valueList = new ArrayList<>();
                    // Example: folder A holds values a1 and a2, folder B holds none, and r1 is a
                    // root value. A starter user gets rows a1, a2, r1. Any other user gets rows A,
                    // B, r1, with a map holding only A -> [a1, a2].
                    for (Folder folder : folders) {

                        if (!loginManager.userIsStarter()) {
                            FolderItem folderItem = new FolderItem(-1, folder);
                            listFolderItems.add(folderItem);
                        }

                        // This local variable shadows the field, and the field is read again only
                        // after the loop.
                        List<ConditionalValue> conditionalValueList = folder.getConditionalValueList();
                        if (conditionalValueList.size() > 0) {
                            ArrayList<FolderItem> conditionalValueItemList = new ArrayList<>();

                            for (ConditionalValueListItems conditionalValuesItem : ConditionalValueListItems.convertToConditionalValueItemsList(conditionalValueList)) {
                                FolderItem valueItem = new FolderItem(7, conditionalValuesItem);
                                valueItem.setOnClickListener(clickListener(conditionalValuesItem));
                                conditionalValueItemList.add(valueItem);
                            }


                            if (loginManager.userIsStarter()) {
                                listFolderItems.addAll(conditionalValueItemList);
                                valueList.addAll(conditionalValueList);
                            } else {
                                mapConditionalValuesFolded.put(folder, conditionalValueItemList);
                            }

                        }
                    }

                    // Here the field still holds only the root-level values, so for every user
                    // they follow the rows built from the folders.
                    for (ConditionalValueListItems conditionalValuesItem : ConditionalValueListItems.convertToConditionalValueItemsList(conditionalValueList)) {
                        FolderItem folderItem = new FolderItem(7, conditionalValuesItem);
                        folderItem.setOnClickListener(clickListener(conditionalValuesItem));
                        listFolderItems.add(folderItem);
                    }

                    // For starter users the field ends up as folder values and then root values,
                    // the same order as the rows.
                    if (loginManager.userIsStarter()) {
                        valueList.addAll(conditionalValueList);
                        conditionalValueList = valueList;
                    }

                    // Replaces the adapter made in onActivityCreated, so the view binds to the
                    // rebuilt lists.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapConditionalValuesFolded, self);
                    folderListAdapter.setColor(color);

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
