/*
 * Shows the child column configs of one ColumnConfig in a reorderable list and stores the new
 * order as positions. newInstance puts the parent config into the arguments, and onCreate reads it
 * back. onCreateView binds the views and wires the buttons, and onStart fills the list. Save reads
 * the order from the SortListView, writes each changed child position through the DAO in an
 * AdditioAsyncTask, and reports to the target fragment with a "ColumnsSorted" flag before
 * dismissing. Cancel runs an optional caller-supplied Runnable and dismisses without reporting.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.SortListAdapter;
import com.melsavik.adapter.SortListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.SortListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigDao;
import com.melsavik.model.DaoSession;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class SortCategoryColumnDlgFragment extends CustomDialogFragment {


    @BindView(R.id.txt_save)
    TypefaceTextView txtSave;

    @BindView(R.id.txt_cancel)
    TypefaceTextView txtCancel;

    @BindView(R.id.title_column_config)
    TypefaceTextView txtTitleColumnConfig;

    @BindView(R.id.listview)
    SortListView<SortListItem> listView;

    private DaoSession daoSession;
    private ColumnConfigDao columnConfigDao;
    private Context context;
    private SortListAdapter adapter;
    private ArrayList<SortListItem> listItems;

    /**
     * The parent config. It has to be present, because initializeViews reads its title and loading
     * reads its sorted children.
     */
    private ColumnConfig columnConfig;

    /**
     * Set by the caller through setDeselectCellsRunnableOnDismiss. Only the cancel button runs it;
     * saving does not.
     */
    private Runnable deselectCells;
    private FloatingHelpLayout floatingHelp;
    private RelativeLayout fragmentContainer;
    /**
     * The last order read from the list when saving, with each entry reloaded from the DAO. While
     * it holds entries, they take precedence over the stored child order when the list is filled.
     */
    private ArrayList<ColumnConfig> columnsListItems;
    private SortCategoryColumnDlgFragment self = this;


    public static SortCategoryColumnDlgFragment newInstance(ColumnConfig columnConfig) {
        SortCategoryColumnDlgFragment fragment = new SortCategoryColumnDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("ColumnConfig", columnConfig);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A theme of 0 makes the dialog use the default theme for STYLE_NORMAL.
        setStyle(STYLE_NORMAL, 0);
        if (getArguments() != null && getArguments()
                .containsKey("ColumnConfig")) {

            columnConfig = (ColumnConfig) getArguments().getSerializable(
                    "ColumnConfig");
        }

        listItems = new ArrayList<>();

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("SortCategoryColumnDlgFragment");
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // The application context is cast to AppCommons to reach the DAO session, and it is also
        // used later for colors and the adapter.
        context = getActivity().getApplicationContext();
        daoSession = ((AppCommons) context).getDaoSession();
        columnConfigDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getColumnConfigDao();


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.dlgfragment_sort_category_column, container, false);

        fragmentContainer = rootView.findViewById(R.id.fragment_container);

        columnsListItems = new ArrayList<>();

        ButterKnife.bind(self, rootView);

        initializeViews();

        updateViewsColor();

        return rootView;
    }


    /**
     * Defaults to the app red. When a config is present, it uses the RGB color of the group that
     * owns the config's tab.
     */
    private int getGroupColor() {
        int groupColor = ContextCompat.getColor(context, R.color.additio_red);
        if (this.columnConfig != null)
            groupColor = columnConfig.getTab().getGroup().getRGBColor();

        return groupColor;
    }

    private void updateViewsColor() {
        int groupColor = getGroupColor();

        txtSave.setTextColor(groupColor);
    }


    private void initializeViews() {

        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                updateSortedData();
            }
        });


        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                if (deselectCells != null)
                    deselectCells.run();
                dismiss();
            }
        });

        txtTitleColumnConfig.setText(columnConfig.getTitle());

    }

    /**
     * Rebuilds listItems in place from the parent's sorted children, using the saved entry
     * columnsListItems[i] for each index i that has one. For example, children A, B, C with a
     * saved order of C, A, B give the rows C, A, B; with nothing saved, the rows are A, B, C.
     */
    private void loadColumnConfigItems() {

        final List<ColumnConfig> listColumnConfig = new ArrayList<>();

        listColumnConfig.addAll(columnConfig.getSortedColumnConfigChildren());

        listItems.clear();

        int i = 0;
        // The loop variable shadows the columnConfig field inside this loop.
        for (ColumnConfig columnConfig : listColumnConfig) {
            if (columnsListItems.size() > 0 && columnsListItems.size() > i) {
                listItems.add(SortListItem.convertColumnConfig(columnsListItems.get(i)));
            } else
                listItems.add(SortListItem.convertColumnConfig(columnConfig));

            i++;
        }

        updateList();
    }

    private void updateList() {

        // A new adapter is created on every call, but the adapter and the list view both work on
        // the same listItems instance.
        adapter = new SortListAdapter(getActivity().getApplicationContext(), listItems,
                R.layout.list_item_sort);

        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setListItems(listItems);
    }


    private void updateListItems() {

        // If the list reports no rows, the previously saved order is left untouched.
        if (listView.getSortedListItems().size() > 0) {
            columnsListItems.clear();
            final ArrayList<ColumnConfig> listColumnConfig = new ArrayList<>();

            for (SortListItem item : listView.getSortedListItems()) {
                // Each row is reloaded from the DAO by its id, in the order the list view reports.
                listColumnConfig.add(columnConfigDao.load(item.getId()));
            }

            columnsListItems.addAll(listColumnConfig);
        }

    }


    @Override
    public void onStart() {
        super.onStart();

        // Because filling happens in onStart, the list is rebuilt each time the dialog starts
        // again, using any saved order.
        loadColumnConfigItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
        // Posted to the container so the removal runs later on the main thread, after the
        // configuration change has been handled. The reference is dropped whether or not the view
        // was attached.
        fragmentContainer.post(new Runnable() {

            @Override
            public void run() {
                if (floatingHelp != null && floatingHelp.getParent() != null) {
                    fragmentContainer.removeView(floatingHelp);
                }
                floatingHelp = null;
            }
        });
    }

    public void setDeselectCellsRunnableOnDismiss(Runnable runnable) {
        deselectCells = runnable;
    }


    /**
     * Runs the save on the async task. The result reaches the target fragment only from
     * onPostExecute, after every update is done.
     */
    private void updateSortedData() {

        AdditioAsyncTask importGroupTaskCSV = new AdditioAsyncTask() {

            private Boolean columnsSorted;

            @Override
            public void onPreExecute() {
                columnsSorted = false;
            }

            @Override
            public void doInBackground() {

                updateListItems();

                if (columnsListItems != null) {
                    // Inside the inner loop, columnConfig is the child being compared, not the
                    // parent field.
                    List<ColumnConfig> columnConfigs = columnConfig.getSortedColumnConfigChildren();
                    // Example: stored positions A=0, B=1, C=2 and a new order of C, A, B give C 0,
                    // A 1 and B 2. That is three DAO updates, and columnsSorted becomes true. An
                    // unchanged order writes nothing and leaves the flag false.
                    for (int i = 0; i < columnConfigs.size(); i++) {
                        if (i < columnsListItems.size()) {
                            for (ColumnConfig columnConfig : columnConfigs) {
                                if (columnConfig.getId()
                                        .equals(columnsListItems.get(i)
                                                .getId())) {
                                    if (columnConfig.getPosition() != i) {
                                        columnsSorted = true;
                                        columnConfig.setPosition(i);

                                        daoSession.getColumnConfigDao()
                                                .update(columnConfig);

                                    }

                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onPostExecute() {

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("ColumnsSorted", columnsSorted);
                intent.putExtras(bundle);
                // The target receives its own request code with RESULT_OK. The flag in the extras
                // tells it whether any position was written.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                dismiss();
            }
        };

        importGroupTaskCSV.execute();

        if (!importGroupTaskCSV.isShutdown())
            importGroupTaskCSV.shutdown();

    }

}
