/*
 * Shows a dialog where the user drags mark types into a new order. Each MarkType from the
 * arguments becomes a SortListItem, and one listItems list is shared by the adapter, the
 * SortListView and the Save handler. Save treats the order of listItems as final and stores each
 * index as the matching mark type's position before reporting RESULT_OK to the target fragment;
 * Cancel just closes.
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
import android.widget.AbsListView;

import com.melsavik.adapter.SortListAdapter;
import com.melsavik.adapter.SortListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.SortListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.DaoSession;
import com.melsavik.model.MarkType;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * Dialog fragment to manage sort mark types.
 *
 */
public class SortMarktypesDlgFragment extends CustomDialogFragment {

    private Context context;
    private DaoSession daoSession;

    private SortListView<SortListItem> listView;
    /**
     * Mark types from the arguments, or an empty list when the key is absent; the Save loop looks
     * them up by id.
     */
    private ArrayList<MarkType> mMarkTypes;
    /**
     * The list whose order at save time becomes the stored positions.
     */
    private ArrayList<SortListItem> listItems;

    public SortMarktypesDlgFragment() {
    }

    /**
     * Create a new instance of SortMarktypesDlgFragment.
     *
     * @param mMarkTypes, ArrayList of mark types.
     * @return SortMarktypesDlgFragment, new instance.
     */
    public static SortMarktypesDlgFragment newInstance(ArrayList<MarkType> mMarkTypes) {

        SortMarktypesDlgFragment sortMarktypesDlgFragment = new SortMarktypesDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("MarkTypes", mMarkTypes);

        sortMarktypesDlgFragment.setArguments(args);

        return sortMarktypesDlgFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme 0 keeps the default dialog theme for STYLE_NORMAL.
        setStyle(STYLE_NORMAL, 0);

        // Starting with an empty list lets onCreateView build an empty dialog when no argument was
        // supplied.
        mMarkTypes = new ArrayList<>();
        if (getArguments() != null && getArguments().containsKey("MarkTypes")) {
            mMarkTypes = (ArrayList<MarkType>) getArguments().getSerializable("MarkTypes");
        }

        if(!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("SortMarktypesDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Android only accepts a window feature request before content is set, so this runs before
        // the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        context = getActivity().getApplicationContext();

        daoSession = ((AppCommons) context).getDaoSession();

        View view = inflater.inflate(R.layout.dlgfragment_sort_marktypes, container, false);

        // Lista
        listView = (SortListView) view.findViewById(R.id.listview);

        listItems = new ArrayList<>();
        for (MarkType mMarkType : mMarkTypes) {
            listItems.add(SortListItem.convertMarkType(mMarkType));
        }

        // The adapter gets the same listItems instance that the Save loop reads.
        SortListAdapter adapter = new SortListAdapter(getActivity().getApplicationContext(), listItems, R.layout.list_item_sort);
        listView.setAdapter(adapter);
        // Lets at most one row be selected at a time.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setListItems(listItems);

        // Guardar.
        TypefaceTextView txtSave = (TypefaceTextView) view.findViewById(R.id.txt_save);
        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                // Index i becomes the position: a mark type with stored position 4 listed first is
                // set to 0, and one with no position at index 2 is set to 2.
                for (int i = 0; i < listItems.size(); i++) {

                    // Items whose id matches no mark type in mMarkTypes are skipped.
                    MarkType markType = MarkType.getEntityFromIterableById(mMarkTypes, listItems.get(i).getId());

                    if (markType != null) {
                        // Unlike the folder dialog, a mark type with a null position is also
                        // written; only one whose position already equals i is left alone.
                        if (markType.getPosition() == null || (markType.getPosition() != null && !markType.getPosition().equals(i))) {
                            markType.setPosition(i);
                            daoSession.getMarkTypeDao().update(markType);
                        }
                    }
                }

                // The caller is told through onActivityResult with RESULT_OK and an empty Intent,
                // then the dialog closes.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                dismiss();
            }
        });

        // Cancelar.
        TypefaceTextView txtCancel = (TypefaceTextView) view.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Cancel writes nothing and sends no result to the target fragment.
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sizes the dialog window each time it comes back to the foreground.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Solo se recalculan las dimensiones fuera de tablet.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

}
