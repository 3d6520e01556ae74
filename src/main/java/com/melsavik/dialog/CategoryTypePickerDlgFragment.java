/*
 * Presents the six category calculation types built by MarkType factory methods and returns the
 * one tapped to the target fragment. newInstance stores the Group in the arguments and onCreate
 * reads it back. onCreateView builds the list and the back button, and onActivityCreated attaches
 * the adapter, starts loading and sets the tap handler. Loading runs in an AdditioAsyncTask that
 * builds the MarkType objects in doInBackground and then refills the item list the adapter shows.
 * Rows carry an id in their ViewHolder, and a tap looks that id up in mMarkTypeList.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melsavik.adapter.MarkListAdapter;
import com.melsavik.adapter.MarkListItems;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeDao;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class CategoryTypePickerDlgFragment extends CustomDialogFragment {

    private ListView lvMarkType;
    private List<MarkType> mMarkTypeList;
    private ArrayList<MarkListItems> markTypeOrRubricListItems;
    private MarkListAdapter markTypeAdapter;
    private LinearLayout ll_back;
    private Context mContext;
    private Group mGroup;
    private View rootView;
    private TypefaceTextView txtTitle;

    public static CategoryTypePickerDlgFragment newInstance(Group group) {
        CategoryTypePickerDlgFragment tcdf = new CategoryTypePickerDlgFragment();
        Bundle args = new Bundle();
        // The Group is passed as a Serializable argument so it comes back when the fragment is
        // recreated from its arguments.
        args.putSerializable("Group", group);
        tcdf.setArguments(args);
        return tcdf;
    }

    // ================================================================================================================
    //
    // LIFE CYCLE METHODS
    //
    // ================================================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme 0 lets the default theme for STYLE_NORMAL be chosen.
        setStyle(STYLE_NORMAL, 0);

        Bundle args = getArguments();

        // Without a Group argument, mGroup stays null and the list keeps its default divider
        // colour.
        if (args != null && args.containsKey("Group")) {
            mGroup = (Group) args.getSerializable("Group");
        }

        // List of mark types shown by the adapter
        mMarkTypeList = new ArrayList<MarkType>();

        // Create the list items for the adapter
        markTypeOrRubricListItems = new ArrayList<MarkListItems>();

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("CategoryTypePickerDlgFragment");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Only the back button or a tap on a row closes the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        // Set the transparent background to take of the margins
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Remove dialog open and close animations
        getDialog().getWindow().setWindowAnimations(R.style.DialogNoAnimation);

        // Application context. It is later cast to AppCommons for the DAO session and the tablet
        // check, so the application class must be AppCommons.
        mContext = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.dlgfragment_category_type_picker, container, false);
        lvMarkType = (ListView) rootView.findViewById(R.id.lv_mark_types);

        if (mGroup != null && mGroup.getRGBColor() != null) {
            lvMarkType.setDivider(new ColorDrawable(mGroup.getRGBColor()));
        }

        // Divider height is 1 px whether or not the group colour was applied.
        lvMarkType.setDividerHeight(1);

        // Back button
        ll_back = (LinearLayout) rootView.findViewById(R.id.ll_back);
        ll_back.setOnClickListener(new DebouncedOnClickListener(
                Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

            @Override
            public void onDebouncedClick(View v) {
                CategoryTypePickerDlgFragment.this.dismiss();
            }
        });

        txtTitle = (TypefaceTextView) rootView.findViewById(R.id.txt_title);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Phones resize the dialog after a configuration change; tablets keep their size.
        if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
            // Reset the dialog dimensions
            setDialogDimensions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Create the adapter to convert the array to views
        if (markTypeAdapter == null) {
            // The adapter is created only once and bound to markTypeOrRubricListItems. Loads clear
            // and refill that list in place, so the adapter keeps the same reference.
            markTypeAdapter = new MarkListAdapter(mContext, markTypeOrRubricListItems,
                    R.layout.list_item_marktype);
            lvMarkType.setAdapter(markTypeAdapter);
        }

        // Loading is asynchronous, so the list can be empty until onPostExecute fills it.
        loadMarkTypes();

        lvMarkType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // The value to be returned
                Bundle extras = new Bundle();
                Intent intent = new Intent();

                // The ViewHolder id is the MarkType id assigned in loadMarkTypeList, so the lookup
                // finds the generated type behind the tapped row.
                MarkListAdapter.ViewHolder holder = (MarkListAdapter.ViewHolder) view.getTag();
                MarkType markType = MarkType.getEntityFromIterableById(mMarkTypeList, holder.getId());
                // As with save in the audio dialog, the result goes straight to the target
                // fragment's onActivityResult, so a target fragment must have been set.
                extras.putSerializable("MarkType", markType);
                intent.putExtras(extras);

                // Send the selected value to the target fragment
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                CategoryTypePickerDlgFragment.this.dismiss();
            }
        });

        super.onActivityCreated(savedInstanceState);

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 with result code -1, the value of Activity.RESULT_OK, reloads the list.
        // Any other result is ignored.
        if (requestCode == 10) {
            if (resultCode == -1) {
                loadMarkTypeList();
            }
        }
    }

    // ================================================================================================================
    //
    // Custom METHODS
    //
    // ================================================================================================================

    private void loadMarkTypes() {
        txtTitle.setText(getString(R.string.calculation_type));

        this.loadMarkTypeList();
    }

    private void loadMarkTypeList() {
        AdditioAsyncTask loadDataTask = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;
            private MarkTypeDao markTypeDao;
            private List<MarkListItems> tempListItems;

            @Override
            public void onPreExecute() {
                // The DAO is fetched in onPreExecute, before the background work starts.
                markTypeDao = ((AppCommons) mContext).getDaoSession().getMarkTypeDao();

                tempListItems = new ArrayList<MarkListItems>();

            }

            @Override
            public void doInBackground() {
                // The background worker runs at maximum thread priority.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    markTypeDao.queryBuilder().where(
                            MarkTypeDao.Properties.Hidden.eq(false), MarkTypeDao.Properties.IsAttendance.isNotNull(),
                            MarkTypeDao.Properties.IsAttendance.eq(false),
                            MarkTypeDao.Properties.Role.eq(0)).orderAsc(
                            MarkTypeDao.Properties.Position, MarkTypeDao.Properties.Guid);

                    mMarkTypeList = new ArrayList<MarkType>();

                    //Calculate next max Id
                    Long maxId = MarkType.getMaxId(markTypeDao) + 1;

                    // Ids start one above the largest stored MarkType id so they cannot match a
                    // saved one. If getMaxId returns 40, maxId is 41 and the six types get ids 41
                    // to 46, with positions 0 to 5.
                    mMarkTypeList.add(MarkType.createCategoryAverageMarkType(mContext,
                            0, maxId));

                    mMarkTypeList.add(MarkType.createCategoryAverageAvoidWhitesMarkType(mContext,
                            1, maxId + 1));

                    mMarkTypeList.add(MarkType.createCategoryWeightedAverageMarkType(mContext,
                            2, maxId + 2));

                    mMarkTypeList.add(MarkType.createCategorySumMarkType(mContext,
                            3, maxId + 3));

                    mMarkTypeList.add(MarkType.createCategoryAvgDiffBaseMarkType(mContext,
                            4, maxId + 4));

                    mMarkTypeList.add(MarkType.createCategoryNoneMarkType(mContext,
                            5, maxId + 5));

                } catch (Exception e) {
                    // Any failure is reported outside development mode and leaves the displayed
                    // list unchanged, because onPostExecute then skips the refresh.
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    tempListItems = MarkListItems.convertCategoryTypeList(mContext, mMarkTypeList);

                    // Clear the list of items
                    markTypeOrRubricListItems.clear();

                    // An empty conversion leaves the list cleared, so no rows are shown.
                    if (tempListItems.size() > 0) {
                        markTypeOrRubricListItems.addAll(tempListItems);
                    }

                    // Notifying after the in-place refill makes the ListView redraw with the new
                    // rows.
                    markTypeAdapter.notifyDataSetChanged();
                }
            }

        };

        // execute the loadDataTask which implements the doInBackground
        loadDataTask.execute();

        if (!loadDataTask.isShutdown()) {
            loadDataTask.shutdown();
        }

    }

}
