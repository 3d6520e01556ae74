/*
 * Lists, on one pager page, the skill groups or standard groups a user can pick from for a class
 * group, arranged under folders, and marks which entries are already linked to that group. The
 * type passed to newInstance chooses key skills, standards or specific skills. onStart calls
 * reload, which starts a task that loads the groups and builds a converter; onPostExecute then
 * converts each group, builds folder header rows plus a folder-to-children map, and installs a new
 * FolderListAdapter. A copy of each entry selected at load time is kept for comparison with the
 * current selection. Tapping a group row forwards it to collectionInterface.
 */
package com.melsavik.dialog.standardskill;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.adapter.StandardSkillGroupItem;
import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkillDao;
import com.melsavik.model.GroupStandardDao;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillGroup;
import com.melsavik.model.SkillGroupDao;
import com.melsavik.model.Standard;
import com.melsavik.model.StandardGroup;
import com.melsavik.model.StandardGroupDao;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class StandardSkillGroupPagerStandardSkillGroupsDlgFragment extends AdditioFragment {
    /**
     * Argument key for the list kind; the group itself is stored under the literal key "Group".
     */
    static final String TAG_TYPE = "type";

    //region Views
    @BindView(R.id.rv_folder_list_items)
    RecyclerView folderListView;
    /**
     * Shown only when a load finds no groups; its text depends on the type.
     */
    @BindView(R.id.txt_no_standard_skill_items)
    TypefaceTextView txtNoItems;
    /**
     * Header prompt, set per type in initializeViews.
     */
    @BindView(R.id.tv_standard_skill_selector_label)
    TypefaceTextView txtInfoLabel;
    //endregion

    //region Private properties
    private StandardSkillGroupPagerStandardSkillGroupsDlgFragment self = this;
    /**
     * Class group whose links decide which entries start selected; belongsTo and both load methods
     * dereference it, so the "Group" argument must be supplied before onStart runs.
     */
    private Group mGroup;
    /**
     * One entry per loaded group, in the order the rows were built; clickListener and
     * getStandardSkillItemSelected read it, and both load tasks clear it before rebuilding.
     */
    private ArrayList<StandardSkillGroupItem> items = new ArrayList<>();
    /**
     * Copies of the entries that were linked to the group when the list was built; copies are
     * stored so later selection changes on the shown items leave this snapshot unchanged.
     */
    private ArrayList<StandardSkillItem> allSubitemsBefore = new ArrayList<>();
    private Context mContext;
    private FolderListAdapter folderListAdapter;
    /**
     * Top-level rows: folder headers (type -1) sorted by folder position, followed by groups that
     * have no folder.
     */
    private ArrayList<FolderItem> folderItems = new ArrayList<>();
    /**
     * 0 loads key skills, 1 standards, 2 specific skills; any other value loads nothing and leaves
     * the label texts unset.
     */
    private int type;
    private LoginAndLicenseManager loginManager;
    /**
     * Receives taps on group rows; it must be set before the user can tap a row, since
     * clickListener calls it without a null check.
     */
    private StandardSkillGroupDlgFragment.StandardSkillGroupItemInterface collectionInterface;

    //Daos
    private StandardGroupDao mStandardGroupDao;
    private SkillGroupDao mSkillGroupDao;
    private GroupStandardDao mGroupStandardDao;
    private GroupSkillDao mGroupSkillDao;

    /**
     * Child rows of each folder header; keyed by Folder, so groups whose folders compare equal
     * share one header row.
     */
    private Map<Folder, ArrayList<FolderItem>> mapStandardSkillGroupFolded = new HashMap<>();
    //endregion

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public StandardSkillGroupDlgFragment.StandardSkillGroupItemInterface getCollectionInterface() {
        return collectionInterface;
    }

    public void setCollectionInterface(StandardSkillGroupDlgFragment.StandardSkillGroupItemInterface collectionInterface) {
        this.collectionInterface = collectionInterface;
    }

    /**
     * Packs type and group into the arguments so onCreate can restore them, including when the
     * system recreates the fragment.
     */
    public static StandardSkillGroupPagerStandardSkillGroupsDlgFragment newInstance(int type, Group group) {
        StandardSkillGroupPagerStandardSkillGroupsDlgFragment fragment = new StandardSkillGroupPagerStandardSkillGroupsDlgFragment();
        Bundle args = new Bundle();
        args.putInt(TAG_TYPE, type);
        args.putSerializable("Group", group);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A missing argument leaves the field at its default; type then stays 0, which means key
     * skills.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(TAG_TYPE)) {
                this.setType(getArguments().getInt(TAG_TYPE));
            }

            if (getArguments().containsKey("Group")) {
                mGroup = (Group) getArguments().getSerializable("Group");
            }
        }
    }

    /**
     * Views must be bound before initializeViews, and initializeViews creates the adapter that
     * setColorToViews recolors, so this order must hold. The application object must be an
     * AppCommons to supply the DAO session.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The application context is used for strings and the layout manager, so these do not hold
        // on to the activity.
        mContext = getActivity().getApplicationContext();

        View rootView = inflater
                .inflate(R.layout.pager_standardskill_standardskill_group_list, container, false);
        ButterKnife.bind(self, rootView);


        loginManager = LoginAndLicenseManager.getInstance();

        DaoSession mDaoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();

        mStandardGroupDao = mDaoSession.getStandardGroupDao();
        mSkillGroupDao = mDaoSession.getSkillGroupDao();

        mGroupStandardDao = mDaoSession.getGroupStandardDao();
        mGroupSkillDao = mDaoSession.getGroupSkillDao();

        initializeViews();
        setColorToViews();

        return rootView;
    }

    /**
     * Reloads each time the fragment starts, so returning to the page re-reads links from the
     * database and resets the selection snapshot.
     */
    @Override
    public void onStart() {
        super.onStart();
        reload();
    }

    /**
     * Rebuilds the adapter over the current folderItems and folder map without querying the
     * database again.
     */
    public void refresh(){
        folderListAdapter = new FolderListAdapter(folderItems, mapStandardSkillGroupFolded, this);
        if (mGroup != null) {
            folderListAdapter.setColor(mGroup.getRGBColor());
        }
        folderListView.setAdapter(folderListAdapter);
    }

    /**
     * Gathers, across all groups, the entries whose selected flag is true; a null flag counts as
     * not selected. The filtered views are copied into a new list, so the result does not follow
     * later changes.
     */
    public List<StandardSkillItem> getStandardSkillItemSelected() {

        List<StandardSkillItem> standardSkillItems = new ArrayList<>();

        for (StandardSkillGroupItem standardSkillGroupItem : items) {

            standardSkillItems
                    .addAll(Collections2.filter(standardSkillGroupItem.getStandardSkillItemList(),
                            new Predicate<StandardSkillItem>() {
                                @Override
                                public boolean apply(StandardSkillItem standardSkillItem) {

                                    return standardSkillItem.getSelected() != null
                                            && standardSkillItem.getSelected();
                                }
                            }));
        }

        return standardSkillItems;
    }

    /**
     * Returns the snapshot list itself, not a copy; a later reload clears and refills it.
     */
    public List<StandardSkillItem> getStandardSkillItemSelectedBefore() {

        return self.allSubitemsBefore;
    }

    /**
     * 0 and 2 share the skill loader with different skill-type constants, 1 uses the standard
     * loader; other values do nothing.
     */
    private void reload() {
        switch (self.getType()) {
            case 0:
                loadSkillGroupList(Constants.TYPE_KEY_SKILL);
                break;
            case 1:
                loadStandardGroupList();
                break;
            case 2:
                loadSkillGroupList(Constants.TYPE_SPECIFIC_SKILL);
                break;
        }
    }

    /**
     * True when at least one GroupSkill row links mGroup to this skill; both ids must match in the
     * same row.
     */
    private boolean belongsTo(Skill skill) {

        WhereCondition condition1 =
                GroupSkillDao.Properties.GroupId.eq(mGroup.getId());

        WhereCondition condition2 =
                GroupSkillDao.Properties.SkillId.eq(skill.getId());

        return mGroupSkillDao.queryBuilder()
                             .where(condition1, condition2)
                             .build()
                             .list()
                             .size() > 0;
    }

    /**
     * Same test as the skill version, run against the GroupStandard join table.
     */
    private boolean belongsTo(Standard standard) {

        WhereCondition condition1 =
                GroupStandardDao.Properties.GroupId.eq(mGroup.getId());

        WhereCondition condition2 =
                GroupStandardDao.Properties.StandardId.eq(standard.getId());

        return mGroupStandardDao.queryBuilder()
                                .where(condition1, condition2)
                                .build()
                                .list()
                                .size() > 0;
    }

    /**
     * Creates a first adapter over the still empty lists so the RecyclerView has one before the
     * first load finishes.
     */
    private void initializeViews() {
        folderListAdapter = new FolderListAdapter(folderItems, mapStandardSkillGroupFolded, this);
        if (mGroup != null) {
            folderListAdapter.setColor(mGroup.getRGBColor());
        }

        // Change animations are turned off so rows updated in place redraw directly instead of
        // cross-fading; the cast relies on the view's default animator being a SimpleItemAnimator.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) folderListView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        folderListView.setLayoutManager(new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {return true;}
        });
        folderListView.setAdapter(folderListAdapter);
        // The row count differs from load to load, so the fixed-size optimization stays off.
        folderListView.setHasFixedSize(false);

        switch (self.getType()) {
            case 0:
                txtInfoLabel.setText(mContext.getString(R.string.selectModal_selectSkills));
                txtNoItems.setText(getString(R.string.selectModal_selectSkills_emptyMessage_apps));
                break;
            case 1:
                txtInfoLabel.setText(mContext.getString(R.string.selectModal_selectStandards));
                txtNoItems.setText(getString(R.string.selectModal_selectStandards_emptyMessage_apps));
                break;
            case 2:
                txtInfoLabel.setText(mContext.getString(R.string.selectModal_selectSpecificSkills));
                txtNoItems.setText(getString(R.string.selectModal_selectSpecificSkills_emptyMessage_apps));
                break;
            default:
                break;
        }
    }

    /**
     * Looks the group up by id in the current items list at tap time instead of using the captured
     * object, so a tap after a reload acts on the rebuilt entry; a group that is gone or has no
     * entries is ignored.
     */
    private Runnable clickListener(final StandardSkillGroupItem item) {
        return new Runnable() {
            @Override
            public void run() {
                StandardSkillGroupItem standardSkillGroupItemSelected =
                        StandardSkillGroupItem.getById(items, item.getId());
                if (standardSkillGroupItemSelected != null) {
                    if (standardSkillGroupItemSelected.getStandardSkillItemList()
                                                      .size() > 0) {
                        collectionInterface.onStandardSkillGroupItemClick(
                                standardSkillGroupItemSelected);
                    }
                }
            }
        };
    }

    /**
     * Falls back to the app red when there is no group; otherwise parses the group's hex color,
     * which must be a valid color string or parseColor throws.
     */
    private void setColorToViews(){
        int color = ContextCompat.getColor(mContext, R.color.additio_red);
        if (mGroup != null) {
            color = Color.parseColor(mGroup.getColorHEX());
        }

        folderListAdapter.setColor(color);
    }

    /**
     * Returns every role-0 standard group ordered by position, then guid, followed by the group's
     * own standard groups. Passing through a LinkedHashSet drops any later entry equal to an
     * earlier one and keeps first-seen order, e.g. [A, B] plus [B, C] gives [A, B, C].
     */
    private List<StandardGroup> loadStandardGroupsByType(){

        WhereCondition groupRoleCondition =
                StandardGroupDao.Properties.Role.eq(0);

        Query query = mStandardGroupDao.queryBuilder()
                                       .where(groupRoleCondition)
                                       .orderAsc(StandardGroupDao.Properties.Position,
                                               StandardGroupDao.Properties.Guid)
                                       .build();

        List<StandardGroup> standardGroupList = new ArrayList<>(query.list());
        standardGroupList.addAll(mGroup.getStandardGroupList());

        return new ArrayList<>(new LinkedHashSet<>(standardGroupList));
    }

    /**
     * Works like loadStandardGroupsByType but keeps only the given skill type from both sources;
     * the group's own skill groups are filtered in memory, and each must have a non-null type for
     * intValue.
     */
    private List<SkillGroup> loadSkillGroupsByType(int type){

        WhereCondition groupRoleCondition = SkillGroupDao.Properties.Role.eq(0);
        WhereCondition groupTypeCondition = SkillGroupDao.Properties.Type.eq(type);

        Query query = mSkillGroupDao.queryBuilder()
                                    .where(groupRoleCondition)
                                    .where(groupTypeCondition)
                                    .orderAsc(SkillGroupDao.Properties.Position,
                                            SkillGroupDao.Properties.Guid)
                                    .build();

        List<SkillGroup> skillGroupList = new ArrayList<>(query.list());

        for (SkillGroup skillGroup : mGroup.getSkillGroupList()){
            if(skillGroup.getType().intValue() == type){
                skillGroupList.add(skillGroup);
            }
        }

        return new ArrayList<>(new LinkedHashSet<>(skillGroupList));
    }

    /**
     * The progress dialog is created in create() before execute because onPreExecute shows it at
     * once. doInBackground only loads the group list and builds the converter; the converter is
     * then passed, with each group, to StandardSkillGroupItem.convertItem in onPostExecute, and
     * each standard it converts costs one belongsTo query.
     */
    private void loadStandardGroupList() {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private ProgressDialog progressDialog;
            private StandardSkillGroupItem.ItemBuilder<StandardGroup> converter;
            private List<StandardGroup> standardGroupList;
            Boolean mSavedWithoutErrors = true;

            public AdditioAsyncTask create() {
                progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
                return this;
            }

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                // Empties the selection state before loading, so the getters return nothing while
                // the task runs; folderItems and the adapter are left as they are until
                // onPostExecute.
                self.items.clear();
                allSubitemsBefore.clear();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread()
                      .setPriority(Thread.MAX_PRIORITY);
                try {
                    // Any exception here clears the flag so onPostExecute skips rebuilding and
                    // only dismisses the dialog, leaving the earlier rows on screen.
                    standardGroupList = self.loadStandardGroupsByType();
                    converter = new StandardSkillGroupItem.ItemBuilder<StandardGroup>() {

                        @Override
                        public StandardSkillGroupItem convertItem(StandardGroup standardGroup) {
                            StandardSkillGroupItem standardSkillGroupItem =
                                    new StandardSkillGroupItem();
                            standardSkillGroupItem.setId(standardGroup.getId());
                            standardSkillGroupItem.setTitle(standardGroup.getName());
                            standardSkillGroupItem.setDescription(standardGroup.getDescription());

                            List<Standard> standardList = standardGroup.getStandardList();
                            // Sorts the group's standard list in place by ascending position, e.g.
                            // positions 3, 1, 2 become 1, 2, 3.
                            Collections.sort(standardList, new Comparator<Standard>() {
                                @Override
                                public int compare(Standard o1, Standard o2) {
                                    return o1.getPosition()
                                             .intValue() - o2.getPosition()
                                                             .intValue();
                                }
                            });
                            standardSkillGroupItem.setModel(new ArrayList<>(
                                    StandardSkillItem.convertItems(standardList,
                                            false,
                                            new StandardSkillItem.ItemBuilder<Standard>() {
                                                @Override
                                                public StandardSkillItem convertItem(
                                                        Standard standard, boolean selected) {

                                                    StandardSkillItem standardSkillItem =
                                                            new StandardSkillItem();
                                                    standardSkillItem.setId(standard.getId());
                                                    standardSkillItem.setTitle(standard.getCode());
                                                    standardSkillItem.setDescription(
                                                            standard.getDescription());
                                                    standardSkillItem.setColor(null);
                                                    // Selection comes from the join table; the selected
                                                    // argument passed to convertItem is not used.
                                                    standardSkillItem.setSelected(self.belongsTo(
                                                            standard));

                                                    // A duplicate goes into the snapshot so that
                                                    // toggling the returned item later does not alter
                                                    // it.
                                                    StandardSkillItem standardSkillItemClone =
                                                            StandardSkillItem.duplicate(
                                                                    standardSkillItem);
                                                    if (standardSkillItemClone.getSelected()) {
                                                        allSubitemsBefore.add(standardSkillItemClone);
                                                    }

                                                    return standardSkillItem;
                                                }
                                            })));

                            return standardSkillGroupItem;
                        }
                    };
                } catch (Exception e) {
                    e.printStackTrace();
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    if (standardGroupList.size() > 0) {
                        txtNoItems.setVisibility(View.GONE);
                        // Cleared again right before conversion refills them, so the snapshot and
                        // items hold only entries built in this pass.
                        self.items.clear();
                        allSubitemsBefore.clear();
                        folderItems.clear();
                        mapStandardSkillGroupFolded.clear();

                        List<FolderItem> folderItemsWithoutFolder = new ArrayList<>();

                        // Each group yields one entry in items and one row, in the order
                        // loadStandardGroupsByType returned them.
                        for (StandardGroup standardGroup : standardGroupList) {
                            Folder folder = standardGroup.getFolder();
                            StandardSkillGroupItem standardSkillGroupItem =
                                    StandardSkillGroupItem.convertItem(standardGroup, converter);
                            items.add(standardSkillGroupItem);
                            // Type 4 marks a standard group row; the skill loader uses 3.
                            FolderItem item = new FolderItem(4, standardSkillGroupItem);
                            item.setOnClickListener(clickListener(standardSkillGroupItem));

                            if (folder != null) {
                                FolderItem folderItem = new FolderItem(-1, folder);
                                // The first group seen in a folder adds one header row and starts
                                // its child list; later groups in the same folder only append to
                                // that list.
                                if (mapStandardSkillGroupFolded.containsKey(folder)) {
                                    mapStandardSkillGroupFolded.get(folder)
                                                               .add(item);
                                } else {
                                    folderItems.add(folderItem);
                                    ArrayList<FolderItem> list = new ArrayList<>();
                                    list.add(item);
                                    mapStandardSkillGroupFolded.put(folder, list);
                                }
                            } else {
                                folderItemsWithoutFolder.add(item);
                            }
                        }

                        // Folders are ordered by position; other items keep their order
                        Collections.sort(folderItems, new Comparator<FolderItem>() {
                            @Override
                            public int compare(FolderItem lhs, FolderItem rhs) {
                                // At this point folderItems holds only headers, so every
                                // comparison is between folders: positions 2, 0, 1 sort to 0, 1,
                                // 2, and since Collections.sort is stable, equal positions keep
                                // their first-seen order.
                                if (lhs.type == -1 && rhs.type == -1) {
                                    Folder folderLhs = ((Folder) lhs.object);
                                    Folder folderRhs = ((Folder) rhs.object);

                                    if (folderLhs.getPosition()
                                                 .intValue() >
                                            folderRhs.getPosition()
                                                     .intValue()) {
                                        return 1;
                                    } else if (folderLhs.getPosition()
                                                        .equals(folderRhs.getPosition())) {
                                        return 0;
                                    } else {
                                        return -1;
                                    }
                                } else {
                                    return 0;
                                }
                            }
                        });

                        // Groups without a folder go after all folder headers, in the order the
                        // queries produced them.
                        folderItems.addAll(folderItemsWithoutFolder);

                        // A new adapter replaces the one from initializeViews; its color comes
                        // from getRGBColor rather than from the parsed hex used in
                        // setColorToViews.
                        folderListAdapter = new FolderListAdapter(folderItems,
                                mapStandardSkillGroupFolded, self);
                        if (mGroup != null) {
                            folderListAdapter.setColor(mGroup.getRGBColor());
                        }

                        folderListView.setAdapter(folderListAdapter);
                    } else {
                        // With no groups only the empty message becomes visible; the existing rows
                        // and adapter are not cleared.
                        txtNoItems.setVisibility(View.VISIBLE);
                    }
                }
                // Runs whether or not loading failed, so the dialog does not stay up once the task
                // finishes.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }.create();
        task.execute();
        if (!task.isShutdown()) task.shutdown();
    }

    /**
     * Mirrors loadStandardGroupList for skill groups of the given type; the differences are the
     * query, row type 3, a color per skill, and a flat layout for starter users.
     */
    private void loadSkillGroupList(final int type) {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private ProgressDialog progressDialog;
            private StandardSkillGroupItem.ItemBuilder<SkillGroup> converter;
            private List<SkillGroup> skillGroupList = new ArrayList<>();
            Boolean mSavedWithoutErrors = true;

            public AdditioAsyncTask create() {
                progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
                return this;
            }

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                self.items.clear();
                allSubitemsBefore.clear();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread()
                      .setPriority(Thread.MAX_PRIORITY);
                try {
                    // Failures here clear the flag, and onPostExecute then only dismisses the
                    // dialog.
                    skillGroupList = self.loadSkillGroupsByType(type);
                    converter = new StandardSkillGroupItem.ItemBuilder<SkillGroup>() {

                        @Override
                        public StandardSkillGroupItem convertItem(SkillGroup skillGroup) {
                            StandardSkillGroupItem standardSkillGroupItem =
                                    new StandardSkillGroupItem();
                            standardSkillGroupItem.setId(skillGroup.getId());
                            standardSkillGroupItem.setTitle(skillGroup.getName());
                            standardSkillGroupItem.setDescription(skillGroup.getDescription());

                            List<Skill> skillsList = skillGroup.getSkillList();
                            // Sorts the skills in place by ascending position, the same way
                            // standards are sorted.
                            Collections.sort(skillsList, new Comparator<Skill>() {
                                @Override
                                public int compare(Skill o1, Skill o2) {
                                    return o1.getPosition()
                                             .intValue() - o2.getPosition()
                                                             .intValue();
                                }
                            });
                            standardSkillGroupItem.setModel(new ArrayList<>(
                                    StandardSkillItem.convertItems(skillsList,
                                            false,
                                            new StandardSkillItem.ItemBuilder<Skill>() {
                                                @Override
                                                public StandardSkillItem convertItem(Skill skill, boolean selected) {

                                                    StandardSkillItem standardSkillItem =
                                                            new StandardSkillItem();
                                                    standardSkillItem.setId(skill.getId());
                                                    standardSkillItem.setTitle(skill.getAcronym());
                                                    standardSkillItem.setDescription(
                                                            skill.getDescription());
                                                    // Each skill needs a parseable hex color; a bad
                                                    // value throws during conversion.
                                                    standardSkillItem.setColor(Color.parseColor(
                                                            skill.getColorHEX()));
                                                    standardSkillItem.setSelected(self.belongsTo(
                                                            skill));

                                                    StandardSkillItem standardSkillItemClone =
                                                            StandardSkillItem.duplicate(
                                                                    standardSkillItem);
                                                    // Only skills linked to the group at load time enter
                                                    // the snapshot, as duplicates independent of the
                                                    // shown items.
                                                    if (standardSkillItemClone.getSelected()) {
                                                        allSubitemsBefore.add(standardSkillItemClone);
                                                    }

                                                    return standardSkillItem;
                                                }
                                            })));

                            return standardSkillGroupItem;
                        }
                    };
                } catch (Exception e) {
                    e.printStackTrace();
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    if (skillGroupList.size() > 0) {
                        txtNoItems.setVisibility(View.GONE);
                        items.clear();
                        // Cleared right before the loop so entries added by the converter during
                        // this pass are the only ones kept.
                        allSubitemsBefore.clear();
                        folderItems.clear();
                        mapStandardSkillGroupFolded.clear();

                        List<FolderItem> folderItemsWithoutFolder = new ArrayList<>();

                        for (SkillGroup skillGroup : skillGroupList) {
                            Folder folder = skillGroup.getFolder();
                            StandardSkillGroupItem standardSkillGroupItem =
                                    StandardSkillGroupItem.convertItem(skillGroup, converter);
                            items.add(standardSkillGroupItem);
                            // Type 3 marks a skill group row; folder headers use -1.
                            FolderItem item = new FolderItem(3, standardSkillGroupItem);
                            item.setOnClickListener(clickListener(standardSkillGroupItem));

                            if (folder != null) {
                                // Starter users see skill groups without folders
                                if (loginManager.userIsStarter()) {
                                    folderItemsWithoutFolder.add(item);
                                } else {
                                    // Same folder grouping as the standard loader: the first group
                                    // of a folder adds the header, later ones extend its child
                                    // list.
                                    FolderItem folderItem = new FolderItem(-1, folder);
                                    if (mapStandardSkillGroupFolded.containsKey(folder)) {
                                        mapStandardSkillGroupFolded.get(folder)
                                                                   .add(item);
                                    } else {
                                        folderItems.add(folderItem);
                                        ArrayList<FolderItem> list = new ArrayList<>();
                                        list.add(item);
                                        mapStandardSkillGroupFolded.put(folder, list);
                                    }
                                }
                            } else {
                                folderItemsWithoutFolder.add(item);
                            }
                        }

                        // Folders are ordered by position; other items keep their order
                        Collections.sort(folderItems, new Comparator<FolderItem>() {
                            @Override
                            public int compare(FolderItem lhs, FolderItem rhs) {
                                // Same ordering rule as the standard loader: only headers are
                                // present, sorted by ascending position, with ties kept in
                                // first-seen order.
                                if (lhs.type == -1 && rhs.type == -1) {
                                    Folder folderLhs = ((Folder) lhs.object);
                                    Folder folderRhs = ((Folder) rhs.object);

                                    if (folderLhs.getPosition()
                                                 .intValue() >
                                            folderRhs.getPosition()
                                                     .intValue()) {
                                        return 1;
                                    } else if (folderLhs.getPosition()
                                                        .equals(folderRhs.getPosition())) {
                                        return 0;
                                    } else {
                                        return -1;
                                    }
                                } else {
                                    return 0;
                                }
                            }
                        });

                        // Groups without a folder, and for starter users every group, follow the
                        // headers in query order.
                        folderItems.addAll(folderItemsWithoutFolder);

                        // Replaces the adapter so the view shows the rebuilt rows, colored with
                        // the group's RGB color when a group is set.
                        folderListAdapter = new FolderListAdapter(folderItems, mapStandardSkillGroupFolded, self);
                        if (mGroup != null) {
                            folderListAdapter.setColor(mGroup.getRGBColor());
                        }

                        folderListView.setAdapter(folderListAdapter);
                    } else {
                        // An empty result only reveals the message; earlier rows stay in
                        // folderItems.
                        txtNoItems.setVisibility(View.VISIBLE);
                    }
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }.create();
        task.execute();
        if (!task.isShutdown()) task.shutdown();
    }
}
