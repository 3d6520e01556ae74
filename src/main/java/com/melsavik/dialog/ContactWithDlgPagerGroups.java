/*
 * Lists the user's groups under their folder headers on one pager page, and sends a tapped group
 * to the parent ContactWithDlgFragment. onActivityCreated attaches an adapter over the shared
 * listFolderItems and mapGroupsFolded collections, then calls loadGroupList. loadGroupList clears
 * both collections, fetches the ordered groups off the main thread and rebuilds the rows, with
 * folder headers sorted by position and folderless groups placed after them. It then swaps in a
 * new adapter. The loaded groupList stays in a field so that each click handler can turn an item
 * id back into its Group.
 */
package com.melsavik.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.adapter.GroupListItems;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.File;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactWithDlgPagerGroups extends AdditioFragment {

    private FolderListAdapter folderListAdapter;
    /**
     * Kept so that the anonymous task can pass this fragment to the adapter, since `this` inside
     * the task refers to the task itself.
     */
    private ContactWithDlgPagerGroups self = this;
    /**
     * Top-level rows: folder headers (type -1) first, then group rows (type 0) that have no
     * folder.
     */
    private ArrayList<FolderItem> listFolderItems = new ArrayList<>();
    /**
     * Holds the group rows of each folder, keyed by Folder through its equals and hashCode; the
     * header row itself is only in listFolderItems.
     */
    private Map<Folder, ArrayList<FolderItem>> mapGroupsFolded = new HashMap<>();
    /**
     * Stays null until the background load succeeds; click handlers look groups up in it.
     */
    private List<Group> groupList;
    private TypefaceTextView txtNoGroups;
    private RecyclerView folderListView;
    private Context context;
    private File file;

    /**
     * A null file leaves the bundle without a "File" key, so onCreate leaves the field null.
     */
    public static ContactWithDlgPagerGroups newInstance(File file) {
        ContactWithDlgPagerGroups f = new ContactWithDlgPagerGroups();

        Bundle args = new Bundle();
        if (file != null)
            args.putSerializable("File", file);

        f.setArguments(args);
        return f;
    }

    /**
     * Sets no arguments, so getArguments() is null and onCreate skips reading a file.
     */
    public static ContactWithDlgPagerGroups newInstance() {
        return new ContactWithDlgPagerGroups();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("File")) {
            file = (File) getArguments().getSerializable("File");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The application context is used for the layout manager, and it is also cast to
        // AppCommons later to reach the DAO session.
        context = getActivity().getApplicationContext();
        View view = inflater.inflate(R
                .layout.pager_contact_groups, container, false);

        folderListView = view.findViewById(R.id.rv_folder_list_items);
        txtNoGroups = view.findViewById(R.id.txt_no_groups);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The adapter starts with the collections still empty; loadGroupList replaces it once they
        // are filled.
        folderListAdapter = new FolderListAdapter(listFolderItems,mapGroupsFolded,this);
        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);
        folderListView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        });
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);

        // Called after the adapter and view are set up, because onPostExecute writes to
        // folderListView and folderListAdapter.
        loadGroupList();

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Looks the Group up at click time and hands it and the file to the parent before moving to
     * PAGE_SELECTOR; the parent must be a ContactWithDlgFragment or the cast throws.
     */
    private Runnable clickListener(final GroupListItems groupListItems) {
        return new Runnable() {
            @Override
            public void run() {
                Group group = Group.getEntityFromIterableById(groupList,groupListItems.getId());
                ContactWithDlgFragment parent = (ContactWithDlgFragment)getParentFragment();
                parent.setGroup(group);
                parent.setFile(file);
                parent.changePagerPage(parent.PAGE_SELECTOR);
            }
        };
    }

    private void loadGroupList() {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            // Built from the activity rather than the application context held in `context`.
            private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = Boolean.valueOf(true);

            @Override
            public void onPreExecute() {

                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                // Clearing here keeps a reload from appending duplicate rows to the shared
                // collections.
                listFolderItems.clear();
                mapGroupsFolded.clear();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    groupList = Group.getOrderedGroups(((AppCommons) context).getDaoSession(), null,null, false);
                } catch (Exception e) {
                    // On failure, onPostExecute shows the emptied list with the empty text and
                    // closes the dialog.
                    mSavedWithoutErrors = Boolean.valueOf(false);
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors.booleanValue()) {
                    // groupList is non-null here because the fetch did not throw.
                    if (groupList.size() > 0 ) {
                        txtNoGroups.setVisibility(View.GONE);
                        List<FolderItem> groupItemsNoFolder = new ArrayList<>();

                        List<GroupListItems> groupListItems = GroupListItems.convertGroupList(groupList);

                        for (GroupListItems groupItem : groupListItems) {
                            // The full Group is fetched again only to read its folder.
                            Group group = Group.getEntityFromIterableById(groupList,groupItem.getId());

                            Folder folder = group.getFolder();

                            // Type 0: group item
                            FolderItem headerOrItem = new FolderItem(0,groupItem);
                            headerOrItem.setOnClickListener(clickListener(groupItem));

                            // The first group seen for a folder adds that folder's header to
                            // listFolderItems and starts its list, while later groups only append
                            // to the map. For groups A (folder F), B (no folder) and C (folder F),
                            // the result is list [F header], map {F: [A, C]} and folderless [B],
                            // which gives the final rows [F header, B].
                            if(folder!=null) {
                                // Type -1: folder header
                                FolderItem headerFolder = new FolderItem(-1,folder);

                                if (mapGroupsFolded.containsKey(folder)) {
                                    //El header ha sido añadido necesitamos buscar su array correspondiente
                                    ArrayList<FolderItem> mapGroupsFoldedItems = mapGroupsFolded.get(folder);
                                    mapGroupsFoldedItems.add(headerOrItem);
                                } else {
                                    //El header no ha sido añadido, lo añadimos al mapGroupsFolded con su nuevo list
                                    listFolderItems.add(headerFolder);
                                    ArrayList <FolderItem> groupItemList = new ArrayList<>();
                                    groupItemList.add(headerOrItem);
                                    mapGroupsFolded.put(folder,groupItemList);
                                }
                            } else {
                                groupItemsNoFolder.add(headerOrItem);
                            }
                        }

                        // Compares two headers by ascending folder position and treats any other
                        // pair as equal. At this point the list holds only headers, so this is a
                        // full sort by position.
                        Collections.sort(listFolderItems, new Comparator<FolderItem>() {
                            public int compare(FolderItem f1, FolderItem f2) {
                                if (f1.type == -1 && f2.type == -1) {
                                    Folder d1 = (Folder) f1.object;
                                    Folder d2 = (Folder) f2.object;
                                    if (d1.getPosition() > d2.getPosition()) return 1;
                                    else if (d1.getPosition().equals(d2.getPosition())) return 0;
                                    else return -1;
                                } else {
                                    return 0;
                                }
                            };
                        });

                        //Colocar los grupos sin carpeta al final
                        listFolderItems.addAll(groupItemsNoFolder);
                        //Actualizar el adapter para el cambio en dichas variables
                        folderListAdapter = new FolderListAdapter(listFolderItems, mapGroupsFolded, self);
                        // A new adapter is needed here because onPostExecute replaces the adapter
                        // with one built over the filled collections.
                        folderListView.setAdapter(folderListAdapter);
                    } else {
                        //No hay grupos
                        txtNoGroups.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The collections were cleared in onPreExecute, so this refresh shows an empty
                    // list beside the no-groups text.
                    folderListAdapter.notifyDataSetChanged();
                    txtNoGroups.setVisibility(View.VISIBLE);
                }
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        };
        task.execute();
        if (!(task.isShutdown()))
            task.shutdown();
    }
}
