/*
 * Shows a dialog where the user drags folders into a new order in a single list. Each Folder from
 * the arguments becomes a SortListItem, and the same listItems list is given to the adapter and to
 * the SortListView. Save walks listItems in order, finds the matching folder by id and stores the
 * index as its position, then reports RESULT_OK to the target fragment; Cancel just closes.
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
import com.melsavik.model.Folder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * Dialog fragment to manage sort folders.
 *
 */
public class SortFoldersDlgFragment extends CustomDialogFragment {

    private Context context;
    private DaoSession daoSession;

    private SortListView<SortListItem> listView;
    /**
     * Folders passed in through the arguments; the Save handler looks them up by id to write new
     * positions.
     */
    private ArrayList<Folder> folders;
    /**
     * The single list shared by the adapter, the list view and the Save loop, whose order at save
     * time is taken as the final order.
     */
    private ArrayList<SortListItem> listItems;

    public SortFoldersDlgFragment() {
    }

    /**
     * Create a new instance of SortFoldersDlgFragment.
     *
     * @param folders, ArrayList of folders.
     * @return SortFoldersDlgFragment, new instance.
     */
    public static SortFoldersDlgFragment newInstance(ArrayList<Folder> folders) {

        SortFoldersDlgFragment sortFoldersDlgFragment = new SortFoldersDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Folders", folders);

        sortFoldersDlgFragment.setArguments(args);

        return sortFoldersDlgFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme 0 keeps the default dialog theme for STYLE_NORMAL.
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("Folders")) {
            // If the key is missing, folders stays null, but onCreateView iterates it, so the
            // fragment has to be built through newInstance.
            folders = (ArrayList<Folder>) getArguments().getSerializable("Folders");
        }

        if(!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("SortGroupsDlgFragment");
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

        View view = inflater.inflate(R.layout.dlgfragment_sort_folders, container, false);

        // Texto de lista vacía.
        TypefaceTextView txtEmptyList = view.findViewById(R.id.txt_empty_list);
        // With no folders the empty message shows and the list stays blank.
        if(folders.size() == 0){
            txtEmptyList.setVisibility(View.VISIBLE);
        }else{
            txtEmptyList.setVisibility(View.GONE);
        }

        // Lista
        listView = view.findViewById(R.id.listview);

        listItems = new ArrayList<>();
        for (Folder folder : folders) {
            listItems.add(SortListItem.convertFolder(folder));
        }

        // The adapter is given the same listItems instance that the Save loop reads.
        SortListAdapter adapter = new SortListAdapter(getActivity().getApplicationContext(), listItems, R.layout.list_item_sort);
        listView.setAdapter(adapter);
        // Lets at most one row be selected at a time.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setListItems(listItems);

        // Guardar.
        TypefaceTextView txtSave = view.findViewById(R.id.txt_save);
        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                // Index i becomes the position: a folder listed first with stored position 3 is
                // set to 0 and updated, while one at index 1 that already has position 1 is not
                // written.
                for (int i = 0; i < listItems.size(); i++) {

                    // Items whose id matches no folder in folders are skipped.
                    Folder folder = Folder.getEntityFromIterableById(folders, listItems.get(i).getId());

                    if (folder != null) {
                        // Only folders with a non-null position that differs from i are written,
                        // so unchanged rows cause no database update.
                        if (folder.getPosition() != null && !folder.getPosition().equals(i)) {
                            folder.setPosition(i);
                            daoSession.getFolderDao().update(folder);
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
        TypefaceTextView txtCancel = view.findViewById(R.id.txt_cancel);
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
