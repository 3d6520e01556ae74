/*
 * Shows a dialog that lists the work groups of one Group and opens an edit dialog for a tapped
 * entry. newInstance serializes the Group into the arguments, and onCreate reads it back.
 * onCreateView inflates and binds the views, and onActivityCreated then loads the list. Loading
 * reads the work groups from the DAO session, and an AdditioAsyncTask sorts them by position and
 * either fills the ListView or shows the empty message. When an edit dialog returns RESULT_OK with
 * request code 151, the list is reloaded and resetFilter is set, so closing passes the same code
 * and result on to this dialog's own target fragment.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.WorkGroupListAdapter;
import com.melsavik.adapter.WorkGroupListItems;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;
import com.melsavik.model.WorkGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShowWorkGroupsDlgFragment extends CustomDialogFragment {

    @BindView(R.id.txt_title)
    TypefaceTextView txtTitle;

    @BindView(R.id.txt_close)
    TypefaceTextView btnCancel;

    @BindView(R.id.lv_work_groups)
    ListView lvWorkGroups;

    @BindView(R.id.txt_no_work_groups)
    TypefaceTextView txtNoWorkGroups;


    /**
     * Adapter installed on the first load. resetWorkGroupList clears it so the next load installs
     * a fresh one, and the async task later replaces it on the ListView with its own adapter.
     */
    private WorkGroupListAdapter listAdapter;
    private Context context;
    private View rootView;
    /**
     * Backing list for listAdapter. Nothing in this class adds to it, so the size check in
     * loadWorkGroupsList passes on every call and the async load always runs.
     */
    private ArrayList<WorkGroupListItems> listItems;
    /**
     * Stays null when newInstance was given no group, because no "Group" key is stored then.
     */
    private Group group;
    /**
     * Set once an edit dialog reports a change; close() then passes request 151 with RESULT_OK on
     * to the target fragment.
     */
    private Boolean resetFilter = false;


    /**
     * Lets the anonymous click listener name this fragment as the edit dialog's target, since
     * inside the listener this would mean the listener.
     */
    private ShowWorkGroupsDlgFragment self = this;


    public ShowWorkGroupsDlgFragment() {

    }

    /**
     * resetTabList runs on the caller's Group before it is serialized, so the stored copy holds
     * the reset state.
     */
    public static ShowWorkGroupsDlgFragment newInstance(Group group) {
        ShowWorkGroupsDlgFragment fragment = new ShowWorkGroupsDlgFragment();
        Bundle arguments = new Bundle();
        if (group != null) {
            group.resetTabList();
            arguments.putSerializable("Group", group);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("WorkGroupDlgFragment");
        }
        listItems = new ArrayList<>();

        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title feature has to be requested before the dialog's content is set, which is why
        // it comes before the layout is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflate the layout for this fragment
        context = getContext();

        rootView = inflater.inflate(R.layout.dlgfragment_show_work_groups, container, false);

        ButterKnife.bind(this, rootView);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });


        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        setDialogDimensions();

    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        // Runs after onCreateView has bound the views, so lvWorkGroups and txtNoWorkGroups are
        // already set when the load uses them.
        loadWorkGroupsList();
        super.onActivityCreated(arg0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only phones recompute the dialog size on a configuration change; on tablets the size set
        // in onResume stays.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }


    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is destroyed on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 151 is the request code the item click listener gives the edit dialog. Other codes and
        // canceled results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 151) {
            resetFilter = true;
            resetWorkGroupList();
        }
    }


    private void loadWorkGroupsList() {
        if (listAdapter == null) {
            listAdapter = new WorkGroupListAdapter(context, listItems, R.layout.list_item_work_group);
            lvWorkGroups.setAdapter(listAdapter);
        }

        // This list is passed to the async task, which sorts it in place. The click listener also
        // keeps it to look up work groups by id.
        final ArrayList<WorkGroup> workGroups = WorkGroup.getAllWorkGroupsFromGroup(((AppCommons) context.getApplicationContext()).getDaoSession(), group);

        if (listItems.size() < 1) {
            loadWorkGroups(context, workGroups, lvWorkGroups, txtNoWorkGroups);
        }


        // A new listener is set on every load and replaces the old one, so lookups use the list
        // from the latest load.
        lvWorkGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final WorkGroupListAdapter.ViewHolder holder = (WorkGroupListAdapter.ViewHolder) view.getTag();

                // Rows with no holder or no id do nothing when tapped.
                if (holder != null && holder.getId() != null) {

                    WorkGroup workGroup = Group.getEntityFromIterableById(workGroups, holder.getId());

                    if (workGroup != null) {
                        // Show edit work group dialog
                        DialogFragment dlgEditTaskFragment = WorkGroupDlgFragment.newInstance(workGroup.getStudentsGroup(), group, workGroup, false);

                        dlgEditTaskFragment.setShowsDialog(true);
                        // Targeting this fragment with 151 sends the edit dialog's result to
                        // onActivityResult, which reloads the list.
                        dlgEditTaskFragment.setTargetFragment(self, 151);
                        dlgEditTaskFragment.show(getFragmentManager(), "EditWorkGroupDlgFragment");

                    }
                }

            }
        });
    }

    private void resetWorkGroupList() {
        // With the adapter dropped, loadWorkGroupsList installs a new empty one before the async
        // task reloads the rows.
        listAdapter = null;
        loadWorkGroupsList();
    }


    private void close() {
        // The target fragment is told only when some edit reported success; otherwise the dialog
        // just closes.
        if (resetFilter)
            getTargetFragment().onActivityResult(151, Activity.RESULT_OK, null);
        dismiss();
    }


    private void loadWorkGroups(Context context, final ArrayList<WorkGroup> workGroups, final ListView lvWorkGroups, final TypefaceTextView txtNoWorkGroups) {


        // onPreExecute and onPostExecute handle the progress dialog and the views, while
        // doInBackground only sorts and converts the list.
        AdditioAsyncTask loadWorkGroupsTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialog);

            // True means the list is not empty. It becomes false when no work groups were found,
            // and that makes onPostExecute show the empty message.
            Boolean mSavedWithoutErrors = true;

            private ArrayList<WorkGroupListItems> workGroupsListItems;

            @Override
            public void onPreExecute() {
                // Show Progress Dialog
                progressDialog.setMessage(context.getString(R.string.loading));
                progressDialog.show();
                workGroupsListItems = new ArrayList<>();
            }

            @Override
            public void doInBackground() {


                if (workGroups.size() > 0) {

                    // Sorts in place on the shared list, ascending by position. For example,
                    // positions 3, 1, 2 become 1, 2, 3, and entries with equal positions keep
                    // their loaded order because Collections.sort is stable.
                    Collections.sort(workGroups, new Comparator<WorkGroup>() {
                        public int compare(WorkGroup o1, WorkGroup o2) {
                            //return list elements in ascending order
                            if (o1.getPosition() < o2.getPosition())
                                return -1;
                            else if (o1.getPosition() > o2.getPosition())
                                return 1;
                            else
                                return 0;
                        }
                    });


                    workGroupsListItems.addAll(WorkGroupListItems.convertWorkGroupList(workGroups));

                } else {

                    mSavedWithoutErrors = false;


                }

            }

            @Override
            public void onPostExecute() {

                // The views are only touched here, on the main thread.
                txtNoWorkGroups.setVisibility(mSavedWithoutErrors ? View.GONE : View.VISIBLE);
                // With no work groups, the empty text is shown and the list is hidden. With some,
                // the text is hidden and the list's visibility is left as it was.
                if (!mSavedWithoutErrors) {
                    lvWorkGroups.setVisibility(View.GONE);
                }

                // If work groups were found, show them in the list
                if (mSavedWithoutErrors) {

                    // A new adapter over the converted items replaces whatever adapter the list
                    // had, including listAdapter.
                    WorkGroupListAdapter adapter = new WorkGroupListAdapter(context, workGroupsListItems, R.layout.list_item_work_group);
                    lvWorkGroups.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                }

                // Dismissed only if it is still showing, after the views have been updated.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        };

        loadWorkGroupsTask.execute();

        if (!loadWorkGroupsTask.isShutdown())
            loadWorkGroupsTask.shutdown();
    }


}
