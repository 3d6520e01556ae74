/*
 * Shows the column configurations of one tab of a group in a dialog, and hands the one the user
 * picks back to the fragment that opened it. The Group and ColumnConfig come in as serialized
 * arguments. onCreate builds the tab list with the assistance tab last and selects the first tab.
 * onStart, and each pick from the tab spinner (request code 61), reload the rows through
 * loadColumnConfigList; its callback then refreshes visibility, scroll position and the add row. A
 * row click, the cancel button and the back key each report a "refresh" flag to the target
 * fragment with RESULT_OK before dismissing; the flag becomes true once addColumnTask has created
 * a column.
 */
package com.melsavik.dialog.seatingplan;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.ColumnConfigFxListAdapter;
import com.melsavik.adapter.ColumnConfigFxListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.SpinnerDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.PendingEdvoiceNotificationService;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;
import com.google.common.collect.Iterables;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class SeatingPlanColumnSelectorDlgFragment extends CustomDialogFragment {

    /**
     * Lets the anonymous listeners and tasks below reach the fragment itself.
     */
    private final SeatingPlanColumnSelectorDlgFragment self = this;

    @BindView(R.id.lv_columns)
    ListView mColumnConfigListView;
    @BindView(R.id.btn_cancel)
    TypefaceTextView btnCancel;
    @BindView(R.id.txt_no_columns)
    TypefaceTextView txtNoColumns;
    @BindView(R.id.txt_title)
    TypefaceTextView tvTitle;
    @BindView(R.id.edit_tabs)
    EditText etTabs;
    @BindView(R.id.layout_add)
    ViewGroup llAdd;
    @BindView(R.id.iv_add)
    ImageView ivAdd;

    /**
     * Application context, set in onCreateView and used afterwards for the adapter, resources,
     * column creation and the notification service.
     */
    private Context context;
    private ArrayList<ColumnConfigFxListItem> mItems;
    private ColumnConfigFxListAdapter mColumnConfigListAdapter;
    private ColumnConfig mColumnConfig;
    private View rootView;
    private ArrayList<String> mTabStringList;
    private ArrayList<Tab> mTabList;
    private Tab mSelectedTab;
    private Group mGroup;
    private boolean isReadOnly;
    /**
     * Set to true only in addColumnTask after a column is created, and sent as "refresh" on every
     * exit so the target knows whether to reload.
     */
    private boolean hasChanges = false;

    public SeatingPlanColumnSelectorDlgFragment() {
    }

    /**
     * The two argument keys must match the ones read back in onCreate; Group is effectively
     * required, since onCreate uses mGroup without a null check.
     */
    public static SeatingPlanColumnSelectorDlgFragment newInstance(Group group, ColumnConfig columnConfig) {
        SeatingPlanColumnSelectorDlgFragment fragment = new SeatingPlanColumnSelectorDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        args.putSerializable("ColumnConfig", columnConfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("Group")) {
            mGroup = (Group) getArguments().getSerializable("Group");
        }

        if (getArguments() != null && getArguments().containsKey("ColumnConfig")) {
            mColumnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfig");
        }

        mItems = new ArrayList<>();

        // The assistance tab is appended last to both lists so they stay aligned index by index;
        // the spinner returns an index into mTabStringList, which onActivityResult applies to
        // mTabList. Example: tabs "A" and "B" give ["A", "B", assistance], so picking index 2
        // selects the assistance tab.
        mTabList = mGroup.getTabListWithoutAssistance();
        mTabStringList = mGroup.getTabStringListWithoutAssitance();
        mTabList.add(mGroup.getAssistanceTab());
        mTabStringList.add(mGroup.getAssistanceTab().getTitle());

        // The appended assistance tab guarantees at least one entry, so index 0 always exists
        // here.
        mSelectedTab = mTabList.get(0);

        // Readers get a read-only view; updateAddColumnView hides the add row for them.
        isReadOnly = mGroup.getRole() != null && mGroup.isReader();

        if (!Constants.DEVELOPMENT_MODE){
            FirebaseCrashlytics.getInstance().log("SeatingPlanColumnSelectorDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No title bar, a transparent background and no closing on outside taps leave the inflated
        // layout as the only visible chrome, and make cancel() the way out.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        rootView = inflater.inflate(R.layout.dlgfragment_seating_plan_column_selector, container, false);
        context = getActivity().getApplicationContext();

        ButterKnife.bind(this, rootView);

        initializeViews();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Created only once and bound to mItems, which loadColumnConfigList fills in place, so the
        // adapter never has to be swapped.
        if (mColumnConfigListAdapter == null) {
            mColumnConfigListAdapter = new ColumnConfigFxListAdapter(context, mItems, R.layout.list_item_fx_column_config);
        }

        mColumnConfigListView.setAdapter(mColumnConfigListAdapter);

        mColumnConfigListView.setOnItemClickListener(mColumnConfigListOnItemClickListener);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 61 is the request code given to SpinnerDlgFragment in initializeViews; "itemPosition" is
        // an index into mTabStringList, valid for mTabList because the two lists are aligned.
        if (requestCode == 61 && resultCode == Activity.RESULT_OK
                && data != null && data.getExtras() != null && data.getExtras().containsKey("itemPosition")) {
            int itemPosition = data.getExtras().getInt("itemPosition");
            // change selected tab
            mSelectedTab = mTabList.get(itemPosition);
            onTabSelected();
        }
    }

    /**
     * Sends the chosen ColumnConfig and the refresh flag to the target, then self.cancel() sends a
     * second result carrying only "refresh" and dismisses the dialog.
     */
    private final AdapterView.OnItemClickListener mColumnConfigListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            ColumnConfigFxListItem columnConfigFxListItem = mItems.get(position);
            ColumnConfig columnConfig = columnConfigFxListItem.getColumnConfig();

            Intent intent = new Intent();
            Bundle args = new Bundle();
            args.putSerializable("ColumnConfig", columnConfig);
            args.putBoolean("refresh", hasChanges);
            intent.putExtras(args);
            self.getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            self.cancel();
        }
    };

    private void onTabSelected() {
        onTabSelected(null);
    }

    /**
     * Shows the tab title and reloads mItems in the background. updateViews, and then the optional
     * callback, run only if the load finished without an exception.
     */
    private void onTabSelected(final Runnable callback) {
        etTabs.setText(mSelectedTab.getTitle());

        loadColumnConfigList(mSelectedTab, mItems, new Runnable() {
            @Override
            public void run() {
                updateViews();

                if (callback != null) {
                    callback.run();
                }
            }
        });

    }

    private void initializeViews() {

        btnCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                self.cancel();
            }
        });

        // Not focusable, so tapping it never opens the keyboard; the click listener shows a tab
        // spinner instead.
        etTabs.setFocusable(false);
        etTabs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Bundle extras = new Bundle();
                // The spinner width comes from a dimension resource, rounded to whole pixels.
                extras.putInt("width", Math.round(context.getResources().getDimension(R.dimen.spinner_medium_width)));

                DialogFragment picker = SpinnerDlgFragment.newInstance(mTabStringList, Helper.getViewPositionOnScreen(view), extras);
                // The target fragment and request code route the pick back to onActivityResult.
                picker.setTargetFragment(self, 61);
                picker.show(self.getFragmentManager(), "SpinnerDlgFragment");
            }
        });

        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColumnTask();
            }
        });

        // Runs before onStart, using the tab that onCreate selected.
        updateAddColumnView();
    }

    /**
     * The add row is shown only when the group is editable and the tab is either the assistance
     * tab or a quick tab that already has at least one column. Any other tab never shows it.
     */
    private void updateAddColumnView() {
        llAdd.setVisibility(View.GONE);

        if (!isReadOnly) {
            if(mSelectedTab.isAssistance()) {
                llAdd.setVisibility(View.VISIBLE);
            }else if(mSelectedTab.isQuick() && mSelectedTab.getAllColumnConfigListIgnoringChildrenOnFolds(false).size() > 0) {
                llAdd.setVisibility(View.VISIBLE);
            }

            mSelectedTab.resetColumnConfigList();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Back on key-down goes through cancel() so the target still gets the refresh flag.
        // Returning false leaves the key to the dialog's default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    self.cancel();
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads the list each time the dialog starts, which also fills it the first time.
        onTabSelected();
    }

    @Override
    public void onResume() {
        super.onResume();

        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AppCommons appCommons = (AppCommons) context.getApplicationContext();
        // On phones the resize is posted to rootView, so it runs after the next layout pass for
        // the new configuration.
        if(!appCommons.getIsTablet()){
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    setDialogDimensions();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {

        // For a retained instance, clearing the dismiss message stops the view teardown from
        // dismissing the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Reports RESULT_OK even when the user cancels, with "refresh" telling whether anything
     * changed; a target fragment must have been set by the caller, since it is used without a null
     * check.
     */
    private void cancel() {
        Intent intent = new Intent();
        intent.putExtra("refresh", hasChanges);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
    }

    private void updateViews() {
        // The adapter is only invalidated when there are rows; an empty list shows the placeholder
        // text instead.
        if (mItems.size() > 0) {
            txtNoColumns.setVisibility(View.GONE);
            mColumnConfigListView.setVisibility(View.VISIBLE);
            mColumnConfigListAdapter.notifyDataSetInvalidated();
        } else {
            txtNoColumns.setVisibility(View.VISIBLE);
            mColumnConfigListView.setVisibility(View.GONE);
        }

        // Quick and assistance tabs scroll to the last row, other tabs to the first.
        if (mSelectedTab.isQuick() || mSelectedTab.isAssistance()) {
            scrollListViewToBottom();
        } else {
            scrollListViewToTop();
        }

        updateAddColumnView();
    }

    /**
     * Scroll to bottom of the list view
     */
    private void scrollListViewToBottom() {
        mColumnConfigListView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the selection is applied after the list has laid out the newly loaded
                // rows.
                mColumnConfigListView.setSelection(mColumnConfigListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Scroll to top of the list view
     */
    private void scrollListViewToTop() {
        mColumnConfigListView.post(new Runnable() {
            @Override
            public void run() {
                mColumnConfigListView.setSelection(0);
            }
        });
    }

    /**
     * onPreExecute clears the shared list and notifies the adapter, so no stale rows show while
     * loading. The background step converts each ColumnConfig into a temporary list, and
     * onPostExecute copies it into finalItems before running the callback. If any exception is
     * thrown, finalItems stays empty and the callback is skipped.
     */
    private void loadColumnConfigList(final Tab tab, final ArrayList<ColumnConfigFxListItem> finalItems, final Runnable callback) {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private List<ColumnConfigFxListItem> tempColumnConfigFxList = new ArrayList<>();
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                finalItems.clear();
                mColumnConfigListAdapter.notifyDataSetChanged();
                tempColumnConfigFxList.clear();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    List<ColumnConfig> columnConfigList = tab.getAllColumnConfigListIgnoringChildrenOnFolds(false);
                    for (ColumnConfig columnConfig : columnConfigList) {
                        ColumnConfigFxListItem columnConfigFxListItem = ColumnConfigFxListItem.convertColumnConfig(columnConfig);

                        tempColumnConfigFxList.add(columnConfigFxListItem);
                    }
                    tab.resetColumnConfigList();
                } catch (Exception e) {
                    // Any failure only clears this flag; nothing is logged or shown.
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    finalItems.addAll(tempColumnConfigFxList);
                    callback.run();
                }
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Creates one new column for the selected tab. If the tab already has columns, the last one is
     * the template: the assistance tab gets an assistance column and any other tab a quick column.
     * With no columns, only the assistance tab creates one, passing a null template. On success,
     * onPostExecute marks hasChanges and reloads the tab. For quick or assistance tabs it then
     * clicks the last row, which returns the new column to the target and closes the dialog.
     */
    private void addColumnTask() {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            // Built when the task is created using getActivity(), so the fragment must still be
            // attached when the add icon is tapped.
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            private ColumnConfig quickColumnConfig = null;
            boolean mCreatedWithoutErrors = true;
            @Override
            public void onPreExecute() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    ColumnConfig lastColumnConfig = null;
                    // get last column config
                    mSelectedTab.resetColumnConfigList();
                    // The column list is reset before this query and again after it.
                    List<ColumnConfig> allColumnConfigListIgnoringChildrenOnFolds = mSelectedTab.getAllColumnConfigListIgnoringChildrenOnFolds(false);
                    if (allColumnConfigListIgnoringChildrenOnFolds.size() > 0) {
                        lastColumnConfig = Iterables.getLast(allColumnConfigListIgnoringChildrenOnFolds);
                    }
                    mSelectedTab.resetColumnConfigList();

                    if (lastColumnConfig != null) {
                        if (mSelectedTab.isAssistance()) {
                            quickColumnConfig = ColumnConfig.createAssistanceColumnConfig(context, mSelectedTab, lastColumnConfig, mGroup.getAttendanceMarkType());
                        } else {
                            quickColumnConfig = ColumnConfig.createQuickColumnConfig(context, lastColumnConfig);
                        }
                        mSelectedTab.resetColumnConfigList();
                    }else{
                        if (mSelectedTab.isAssistance()) {
                            // lastColumnConfig is null in this branch.
                            quickColumnConfig = ColumnConfig.createAssistanceColumnConfig(context, mSelectedTab, lastColumnConfig, mGroup.getAttendanceMarkType());
                            mSelectedTab.resetColumnConfigList();
                        }
                    }
                } catch (Exception e) {
                    mCreatedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if(mCreatedWithoutErrors) {
                    if (quickColumnConfig != null) {
                        hasChanges = true;

                        // Calculated formula columns get their values recomputed before the save
                        // notification is handled.
                        if (quickColumnConfig.isCalculatedFormulaColumn()) {
                            quickColumnConfig.updateColumnValuesForcingRecalculation();
                        }

                        PendingEdvoiceNotificationService pendingEdvoiceNotificationService = new PendingEdvoiceNotificationService(context);
                        pendingEdvoiceNotificationService.handleSaveColumnConfigNotification(quickColumnConfig);

                        mSelectedTab.resetColumnConfigList();
                    }

                    // The tab is reloaded even when no column was created, as long as no exception
                    // occurred.
                    onTabSelected(new Runnable() {
                        @Override
                        public void run() {
                            if (mSelectedTab.isAssistance() || mSelectedTab.isQuick()) {
                                // The last row is the newly added column. Example: a quick tab
                                // with 3 columns reloads with 4 items, so position 3 is clicked.
                                // The click listener uses only the position, so the ColumnConfig
                                // it sends comes from mItems.
                                int position = mColumnConfigListAdapter.getCount() - 1;

                                // select the last column in the list
                                mColumnConfigListView.performItemClick(mColumnConfigListView.getChildAt(position), position, mItems.get(position).getId());
                            }
                        }
                    });
                }
                // Runs on both success and failure, so the progress dialog never stays on screen.
                ivAdd.setEnabled(true);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }
}
