/*
 * Shows a dialog listing the folders of one type, loaded from the DAO session, with a leading "no
 * folder" row, and returns the pick to the target fragment through onActivityResult. newInstance
 * packs the arguments and onCreate reads them back. onCreateView wires the back, OK and add
 * buttons, and onActivityCreated binds an empty adapter and starts loadFolders. loadFolders
 * queries on a background task, then rebuilds listFolderItems and a fresh adapter. A successful
 * result from the folder editor (request 223) calls refresh, which clears both lists and loads
 * again.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;

public class FolderSelectorDlgFragment extends CustomDialogFragment {

    private DaoSession daoSession;

    private RecyclerView folderListView;
    /**
     * Rows shown in the list and shared by every adapter built here; getItems appends to it, so it
     * must be cleared before each reload.
     */
    private ArrayList<FolderItem> listFolderItems;

    /**
     * Folder sent back on OK; null means the "no folder" row is chosen.
     */
    private Folder currentFolder;
    /**
     * Lets the anonymous listener and task classes pass the fragment itself to the adapter.
     */
    private FolderSelectorDlgFragment self = this;
    /**
     * Remembered so the next click can unselect it before selecting another row.
     */
    private FolderItem selectedFolderItem;

    /**
     * Assigned on the background thread by loadFolders and stays null until the first query
     * returns.
     */
    private ArrayList<Folder> folders;

    private Context mContext;

    private FolderListAdapter folderListAdapter;
    /**
     * Optional extra set through setItem and added to the OK result only when non-null.
     */
    private FolderItem item;
    /**
     * Folder type used for the query and passed to the editor; 5 also makes the back button report
     * a result.
     */
    private int type;
    /**
     * Integer so a missing argument stays null and can be replaced by the default red in
     * onCreateView.
     */
    private Integer color;

    public static FolderSelectorDlgFragment newInstance(Folder folder, int type, Integer color) {
        FolderSelectorDlgFragment f = new FolderSelectorDlgFragment();

        Bundle args = new Bundle();

        args.putSerializable("CurrentFolder", folder);
        args.putInt("Type", type);
        // Color is only stored when given, so onCreate leaves the field null and the default
        // applies.
        if (color != null) {
            args.putInt("Color", color);
        }
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each key is checked separately; a missing one keeps the field's default (null or 0).
        if (getArguments() != null && getArguments().containsKey("CurrentFolder")) {
            currentFolder = (Folder) getArguments().getSerializable("CurrentFolder");
        }
        if (getArguments() != null && getArguments().containsKey("Type")) {
            type = getArguments().getInt("Type");
        }
        if (getArguments() != null && getArguments().containsKey("Color")) {
            color = getArguments().getInt("Color");
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("FolderSelectorDlgFragment");
        }
        // Created here so the adapter built in onActivityCreated already holds the same list that
        // getItems fills later.
        listFolderItems = new ArrayList<FolderItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The dialog window is set up before the layout is inflated, because requestFeature must
        // run before any content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Tapping outside does not close it; only the back and OK buttons dismiss it.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setWindowAnimations(R.style.DialogNoAnimation);

        mContext = getContext();

        View viewRoot = inflater.inflate(R.layout.dlgfragment_folder_selector, container, false);
        daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();

        folderListView = viewRoot.findViewById(R.id.rv_folder_list_items);

        LinearLayout llBack = viewRoot.findViewById(R.id.ll_back);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // For type 5, back still reports RESULT_OK but with null data, so the target must
                // accept a null Intent.
                if (type == 5) getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                dismiss();
            }
        });

        if (color == null) {
            color = getContext().getResources().getColor(R.color.additio_red);
        }
        TypefaceTextView txtOk = viewRoot.findViewById(R.id.txt_ok);
        txtOk.setTextColor(color);
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent i = new Intent();

                // currentFolder may be null here when the "no folder" row is selected.
                i.putExtra("Folder", currentFolder);
                if (item != null) {
                    i.putExtra("FolderItem", item);
                }
                // The caller must have set a target fragment and request code before showing this
                // dialog.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                dismiss();
            }
        });

        ImageView ivAddFolder = viewRoot.findViewById(R.id.iv_add_folder);
        ivAddFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // new folder goes after the last listed one
                int position = 0;
                // Example: if the last row holds a folder at position 4, the new one gets 5. If
                // the list is empty or holds only the "no folder" row, whose object is null, it
                // gets 0.
                if (listFolderItems.size() > 0) {
                    Folder folder = (listFolderItems.get(listFolderItems.size() - 1).object == null ? null : (Folder) listFolderItems.get(listFolderItems.size() - 1).object);
                    if (folder != null) {
                        position = folder.getPosition() + 1;
                    }
                }

                DialogFragment fragment = FolderEditorDlgFragment.newInstance(position, type);
                // Request code 223 routes the editor's result to onActivityResult below.
                fragment.setTargetFragment(FolderSelectorDlgFragment.this, 223);
                fragment.show(getFragmentManager(), "FolderEditorDlgFragment");
            }
        });


        return viewRoot;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful editor result reloads the list; cancels change nothing.
        if (requestCode == 223 && resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }

    @Override
    public void onResume () {
        super.onResume();
        // Dimensions are reapplied on every resume, including the first show.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablets the size is left as set in onResume; only phones resize on a configuration
        // change.
        if (!(((AppCommons) (mContext.getApplicationContext()))).getIsTablet()) {
            setDialogDimensions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The sub-folder map is empty here and in every rebuild below.
        HashMap<Folder, ArrayList<FolderItem>> subFolderMap = new HashMap<Folder, ArrayList<FolderItem>>();

        folderListAdapter = new FolderListAdapter(listFolderItems, subFolderMap, this);
        folderListAdapter.setColor(color);
        folderListAdapter.setSelectFolderMode(true);

        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);

        folderListView.setLayoutManager(new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        });
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);

        // The list is empty until the background load finishes and onPostExecute swaps in a new
        // adapter.
        loadFolders();

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Each row gets its own Runnable holding that row. Running it moves the highlight from the
     * previous row, makes the row's folder the current one, then binds a new adapter over the same
     * list so every row redraws with its new state.
     */
    private Runnable clickListener(final FolderItem folderItem) {
        return new Runnable() {
            @Override
            public void run() {
                // if a item is selected, deselect it
                if (selectedFolderItem != null) {
                    selectedFolderItem.unselectItem();
                }

                // select the new item
                selectedFolderItem = folderItem;
                selectedFolderItem.selectItem();

                // update current folder
                currentFolder = (Folder) folderItem.object;

                // updating list
                HashMap<Folder, ArrayList<FolderItem>> folderMap = new HashMap<Folder, ArrayList<FolderItem>>();

                folderListAdapter = new FolderListAdapter(listFolderItems, folderMap, self);
                folderListAdapter.setSelectFolderMode(true);
                folderListAdapter.setColor(color);
                folderListView.setAdapter(folderListAdapter);
            }
        };
    }

    /**
     * Requires a load to have already assigned folders. listFolderItems is cleared too, otherwise
     * getItems would append a second copy of every row.
     */
    public void refresh() {
        folders.clear();
        listFolderItems.clear();
        loadFolders();
    }

    public void setItem(FolderItem item) {
        this.item = item;
    }

    private void loadFolders() {
        final AdditioAsyncTask task  = new AdditioAsyncTask() {
            // The progress dialog is built with the task and closed in onPostExecute if it was
            // shown.
            private ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {

                progressDialog.setMessage(getString(R.string.loading));
                // The spinner is only shown while the fragment is attached and visible; otherwise
                // loading proceeds without it.
                if (!isDetached() && isVisible()) {
                    progressDialog.show();
                }
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    // Any failure is logged and recorded; the flag stops onPostExecute from
                    // rebuilding the list.
                    folders = Folder.getFolderListByType(daoSession, type);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log("FolderSelectorDlgFragment");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {

                // The && order means that when the query threw, folders.size() is never reached,
                // and folders may still be null. A failed or empty load leaves the current adapter
                // and list in place.
                if (mSavedWithoutErrors && folders.size() > 0) {
                    getItems();

                    HashMap<Folder, ArrayList<FolderItem>> folderMap = new HashMap<Folder, ArrayList<FolderItem>>();

                    folderListAdapter = new FolderListAdapter(listFolderItems, folderMap, self);
                    folderListAdapter.setSelectFolderMode(true);
                    folderListAdapter.setColor(color);
                    folderListView.setAdapter(folderListAdapter);
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Builds the "no folder" row first, then one row per folder in query order. Example:
            // with currentFolder null and two folders, three rows are added and the first is
            // selected.
            private void getItems() {

                // first entry stands for "no folder"
                FolderItem folderItem = new FolderItem(-1, null);
                folderItem.setOnClickListener(clickListener(folderItem));
                if (currentFolder == null) {
                    folderItem.selectItem();
                    selectedFolderItem = folderItem;
                }
                listFolderItems.add(folderItem);

                for (Folder folder : folders) {
                    folderItem = new FolderItem(-1, folder);
                    folderItem.setOnClickListener(clickListener(folderItem));
                    // Matching relies on Folder.equals; if no folder equals currentFolder and it
                    // is not null, no row starts selected and selectedFolderItem keeps its old
                    // value.
                    if (folderItem.object != null &&folderItem.object.equals(currentFolder)) {
                        folderItem.selectItem();
                        selectedFolderItem = folderItem;
                    }
                    listFolderItems.add(folderItem);
                }
            }
        };
        task.execute();
        if (! task.isShutdown()) {
            task.shutdown();
        }
    }
}
