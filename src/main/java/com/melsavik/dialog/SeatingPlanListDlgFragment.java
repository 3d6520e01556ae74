/*
 * Shows a group's seating plans as a swipeable list and reports the outcome to the target fragment
 * through onActivityResult, with each outcome told apart by its extras. The add icon sends an
 * intent with no extras, a tapped plan arrives under seatingPlan, and a deletion sends the
 * remaining list under oldSeatingPlanList. loadSeatingPlanList rebuilds two parallel lists, the
 * SeatingPlan objects and the adapter's SeatingPlanListItems, in the same order. editMode, toggled
 * by the Edit text, decides whether a row tap selects a plan or opens the rename dialog, and
 * whether a delete goes through.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.adapter.SeatingPlanListAdapter;
import com.melsavik.adapter.SeatingPlanListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.BaseSwipeListViewListener;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.SwipeListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;
import com.melsavik.model.SeatingPlan;
import com.melsavik.model.SeatingPlanDao;

import java.util.ArrayList;

public class SeatingPlanListDlgFragment extends CustomDialogFragment {
    private static final int DIALOG_OFFSET = 30;

    private Context context;

    private View.OnLayoutChangeListener onLayoutChangeListener;
    private int[] locations;
    private SeatingPlanDao seatingPlanDao;
    private SeatingPlanListAdapter seatingPlanListAdapter;
    private ArrayList<SeatingPlan> seatingPlanList;
    private ArrayList<SeatingPlanListItem> SeatingPlanListItems;
    private Boolean editMode = false;
    private Group group;
    private SwipeListView lvSeatingPlanListView;

    private boolean isReadOnly;

    public static SeatingPlanListDlgFragment newInstance(Group group, int[] locations) {
        SeatingPlanListDlgFragment fragment = new SeatingPlanListDlgFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Group", group);
        bundle.putIntArray("locations", locations);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("locations")) {
            this.locations = getArguments().getIntArray("locations");
        }

        if (getArguments() != null && getArguments().containsKey("Group")) {
            this.group = (Group) getArguments().getSerializable("Group");
        }

        // A Group argument is required, since its role is read here unconditionally; a role of 3
        // makes the list read-only and hides the Edit and add controls.
        isReadOnly = group.getRole() != null && group.getRole() == 3;

        // Both lists start empty, so onActivityCreated finds no items and triggers the first load.
        SeatingPlanListItems = new ArrayList<>();
        seatingPlanList = new ArrayList<>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Elimina el titulo por defecto del DialogFragment
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        context = getActivity().getApplicationContext();

        // The DAO persists renamed plans and the selection corrections made while loading.
        seatingPlanDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getSeatingPlanDao();

        // Define el layout que va a mostrar el dialog
        View rootView = inflater.inflate(R.layout.dlgfragment_seating_plan_list, container, false);

        // Obtiene los componentes de la vista
        lvSeatingPlanListView = rootView.findViewById(R.id.lv_seating_plan);

        TypefaceTextView tvEdit = rootView.findViewById(R.id.txt_edit);
        tvEdit.setTextColor(group.getRGBColor());
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips editMode, then swipes every row of the list together.
                editMode = !editMode;
                lvSeatingPlanListView.swipeAllItems();
            }
        });

        ImageView ivAdd = rootView.findViewById(R.id.iv_add);
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An intent with no extras is how the target tells the add action apart from a
                // selection or a deletion.
                Intent intent = new Intent();
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                dismiss();
            }
        });

        if (isReadOnly) {
            tvEdit.setVisibility(View.GONE);
            ivAdd.setVisibility(View.GONE);
        }


        // Reacts to the first two layout passes only: it skips the first and unregisters itself on
        // the second. The listener is kept in a field so the callback can remove itself.
        rootView.addOnLayoutChangeListener(onLayoutChangeListener = new View.OnLayoutChangeListener() {
            Boolean firstTime = true, secondTime = true;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (firstTime) {
                    firstTime = false;
                } else if (secondTime) {
                    secondTime = false;
                    rootView.removeOnLayoutChangeListener(onLayoutChangeListener);
                }

            }
        });


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The adapter is built only on the first call, with the group colour for its rows; later
        // calls keep it and its item list.
        if (seatingPlanListAdapter == null) {
            seatingPlanListAdapter = new SeatingPlanListAdapter(context, SeatingPlanListItems, R.layout.list_item_seating_plan, group.getRGBColor(), new SeatingPlanListAdapter.ISwipeActions() {
                @Override
                public void onEditedItem(Long itemId) {
                    // Looks the plan up by id in seatingPlanList. In edit mode the rename dialog
                    // opens with request code 98, and its target is this dialog's own target
                    // rather than this list. Otherwise the plan is returned as the selection.
                    SeatingPlan seatingPlan = SeatingPlan.getSeatingPlanByIdFromIterable(seatingPlanList, itemId);

                    if (editMode) {
                        DialogFragment dialog = SeatingPlanEditDlgFragment.newInstance(seatingPlan);
                        dialog.setShowsDialog(true);
                        dialog.setTargetFragment(getTargetFragment(), 98);
                        dialog.show(getFragmentManager(), "SeatingPlanEditDlgFragment");
                    } else {
                        selectSeatingPlan(seatingPlan);
                    }
                }

                @Override
                public void onDeletedItem(int positionItemId) {
                    // Deletes only in edit mode with a non-empty list. The same index is removed
                    // from both parallel lists, so position 2 drops the third plan and its row
                    // together. The remaining list then goes to the target before the dialog
                    // closes.
                    if (editMode && seatingPlanList.size() > 0) {
                        seatingPlanList.remove(positionItemId);
                        SeatingPlanListItems.remove(positionItemId);
                        lvSeatingPlanListView.closeAllItems();
                        editMode = false;
                        seatingPlanListAdapter.notifyDataSetChanged();
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("oldSeatingPlanList", seatingPlanList);
                        intent.putExtras(bundle);

                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                        dismiss();
                    }
                }
            });

            lvSeatingPlanListView.setAdapter(seatingPlanListAdapter);
        }

        lvSeatingPlanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Row taps do nothing in edit mode; the plan id comes from the ViewHolder stored
                // as the row's tag, and a row without a holder or id is ignored.
                if (!editMode) {

                    SeatingPlanListAdapter.ViewHolder holder = (SeatingPlanListAdapter.ViewHolder) view.getTag();

                    if (seatingPlanList != null && holder != null && holder.getId() != null) {
                        SeatingPlan seatingPlan = SeatingPlan.getSeatingPlanByIdFromIterable(seatingPlanList, holder.getId());
                        selectSeatingPlan(seatingPlan);
                    }

                }
            }
        });

        // These swipe callbacks only log under the swipe tag and change no state.
        lvSeatingPlanListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                Log.d("swipe", String.format("onClickFrontView %d", position));
            }

            @Override
            public void onClickBackView(int position) {
                Log.d("swipe", String.format("onClickBackView %d", position));
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                Log.d("swipe", String.format("onStartOpen %d - action %d", position, action));
            }

            @Override
            public void onStartClose(int position, boolean right) {
                Log.d("swipe", String.format("onStartClose %d", position));
            }
        });


        // Loads only when no items are held, so a repeated onActivityCreated with the lists
        // already filled keeps them.
        if (SeatingPlanListItems.size() < 1) {
            loadSeatingPlanList();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        SeatingPlan seatingPlan;

        // Request code 98 is the one the rename dialog is launched with in onEditedItem; an OK
        // result carrying a SeatingPlan is saved through the DAO, and the list is reloaded to show
        // the new name.
        if (requestCode == 98) {  // Request code del SeatingPlanEditDlgFragment
            if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("SeatingPlan")) {

                seatingPlan = (SeatingPlan) data.getExtras().get("SeatingPlan");
                if (seatingPlan != null) {
                    seatingPlanDao.update(seatingPlan);
                    loadSeatingPlanList();
                }
            }

        }
    }

    /**
     * Sends the chosen plan to the target under the lowercase key seatingPlan and closes the
     * dialog.
     */
    private void selectSeatingPlan(SeatingPlan seatingPlan) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("seatingPlan", seatingPlan);
        intent.putExtras(bundle);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Al mostrar el dialogFragment, establecemos el tamaño
        setSmallDialogDimensions();
    }


    /**
     * Unlike the rename dialog, this one reapplies its small size after every configuration
     * change, on tablets too.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSmallDialogDimensions();
    }


    /**
     * Rebuilds both lists from the group. onPreExecute empties them, doInBackground builds the
     * items into a temporary list, and onPostExecute copies that list into SeatingPlanListItems.
     * It then refreshes the adapter, leaves edit mode and swipes all rows.
     */
    private void loadSeatingPlanList() {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            private ArrayList<SeatingPlanListItem> tempListItems;
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                tempListItems = new ArrayList<>();
                SeatingPlanListItems.clear();
                seatingPlanList.clear();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                Boolean selected = false;
                // seatingPlanList is replaced by the group's ordered list, so the plans and the
                // new items share one order, index for index.
                try {
                    //Cargo los SeatingPlan ordenados y dejo marcado solo el primero que esté seleccionado
                    seatingPlanList = group.getOrderedSeatingPlanList();

                    for (SeatingPlan seatingPlan : seatingPlanList) {
                        SeatingPlanListItem seatingPlanListItem = new SeatingPlanListItem();

                        seatingPlanListItem.setId(seatingPlan.getId());
                        seatingPlanListItem.setGuid(seatingPlan.getGuid());
                        seatingPlanListItem.setName(seatingPlan.getName());

                        // For example, if plans A and B are both flagged selected and C is not, A
                        // is checked while B and C are unchecked.
                        if (!selected && seatingPlan.getIsSelected() != null && seatingPlan.getIsSelected()) {
                            selected = true;
                            seatingPlanListItem.setChecked(true);
                        } else {
                            seatingPlanListItem.setChecked(false);
                        }

                        tempListItems.add(seatingPlanListItem);

                        // A plan whose stored flag disagrees with its item is corrected and saved,
                        // so in that example B is written back as not selected.
                        if (seatingPlanListItem.getChecked() != seatingPlan.getIsSelected()) {
                            seatingPlan.setIsSelected(seatingPlanListItem.getChecked());
                            seatingPlanDao.update(seatingPlan);

                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading or saving leaves the lists as cleared in
                    // onPreExecute, and onPostExecute then skips the refresh.
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    if (tempListItems.size() > 0)
                        SeatingPlanListItems.addAll(tempListItems);

                    // The adapter also receives the temporary list, and editMode is reset, so a
                    // reload after a rename ends outside edit mode.
                    seatingPlanListAdapter.notifyDataSetChanged(tempListItems);
                    editMode = false;
                    lvSeatingPlanListView.swipeAllItems();
                }
            }

        };
        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown())
            additioAsyncTask.shutdown();
    }


}
