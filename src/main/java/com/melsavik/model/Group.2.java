package com.melsavik.model;

import android.content.Context;
import android.graphics.Color;

import com.melsavik.adapter.ColumnConfigListItem;
import com.melsavik.adapter.TabListItem;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.ShareStructureHelper;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Group extends AdditioSuperClass<Group> implements Serializable {

    private Long id;
    private String color;
    private NonUTCDate startDate;
    private NonUTCDate endDate;
    private Long attendanceMarkTypeId;
    private Integer status;
    private Boolean showStudentsSubgroup;
    private Boolean showStudentsPicture;
    private Boolean skillsEnabled;
    private Boolean standardsEnabled;
    private Boolean isShared;
    private Integer communicationsStatus;

    private List<GroupExternal> groupExternalList;
    private List<GroupSkill> groupSkillList;
    private List<GroupSkill> groupKeySkillList;
    private List<GroupSkill> groupSpecificSkillList;
    private List<GroupStandard> groupStandardList;
    private List<WorkGroup> workGroupList;

    private MarkType markType;
    private Long markType__resolvedKey;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient GroupDao myDao;

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<GroupSkill> getGroupSkillList() {
        // The query runs outside the lock. If two threads race, both query but only the first
        // result is kept. A detached entity throws instead of returning an empty list.
        if (groupSkillList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupSkillDao targetDao = daoSession.getGroupSkillDao();
            List<GroupSkill> groupSkillListNew = targetDao._queryGroup_GroupSkillList(id);
            synchronized (this) {
                if (groupSkillList == null) {
                    groupSkillList = groupSkillListNew;
                }
            }
        }
        return groupSkillList;
    }

    public List<GroupSkill> getGroupKeySkillList() {
        List<GroupSkill> list= new ArrayList<>();
        for (GroupSkill gs: getGroupSkillList()){
            if (gs.getSkill().getSkillGroup().getType().intValue()==Constants.TYPE_KEY_SKILL)
                list.add(gs);
        }
        // The list is rebuilt from the cached skill list on every call. The field holds only the
        // last result.
        groupKeySkillList = list;
        return groupKeySkillList;
    }

    public List<GroupSkill> getGroupSpecificSkillList() {
        List<GroupSkill> list= new ArrayList<>();
        for (GroupSkill gs: getGroupSkillList()){
            if (gs.getSkill().getSkillGroup().getType().intValue()==Constants.TYPE_SPECIFIC_SKILL)
                list.add(gs);
        }
        groupSpecificSkillList = list;
        return groupSpecificSkillList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetGroupSkillList() {
        groupSkillList = null;
    }
    public synchronized void resetGroupKeySkillList() {
        // The source list is cleared too, so the next call queries again.
        resetGroupSkillList();
        groupKeySkillList = null;
    }
    public synchronized void resetGroupSpecificSkillList() {
        resetGroupSkillList();
        groupSpecificSkillList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<GroupStandard> getGroupStandardList() {
        if (groupStandardList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupStandardDao targetDao = daoSession.getGroupStandardDao();
            List<GroupStandard> groupStandardListNew = targetDao._queryGroup_GroupStandardList(id);
            synchronized (this) {
                if (groupStandardList == null) {
                    groupStandardList = groupStandardListNew;
                }
            }
        }
        return groupStandardList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetGroupStandardList() {
        groupStandardList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<WorkGroup> getWorkGroupList() {
        if (workGroupList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            WorkGroupDao targetDao = daoSession.getWorkGroupDao();
            List<WorkGroup> workGroupListNew = targetDao._queryGroup_WorkGroupList(id);
            synchronized (this) {
                if (workGroupList == null) {
                    workGroupList = workGroupListNew;
                }
            }
        }
        return workGroupList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetWorkGroupList() {
        workGroupList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<GroupExternal> getGroupExternalList() {
        if (groupExternalList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupExternalDao targetDao = daoSession.getGroupExternalDao();
            List<GroupExternal> groupExternalListNew = targetDao._queryGroup_GroupExternalList(id);
            synchronized (this) {
                if (groupExternalList == null) {
                    groupExternalList = groupExternalListNew;
                }
            }
        }
        return groupExternalList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetGroupExternalList() {
        groupExternalList = null;
    }

    /**
     * Updates this entity through its DAO; the entity must be attached to a DAO context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Reloads this entity through its DAO; the entity must be attached to a DAO context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Relationship cleanup runs after the row is deleted here, but before it in resurrect and
        // hardDelete.
        myDao.delete(this);
        this.deleteRelationships();
    }

    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        this.resurrectRelationships();
        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        this.hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    public String getExternalLink(Integer type) {
        // This reads the field, not the lazy getter, so getGroupExternalList must have run first.
        // It returns the first link of the given type, or null if none matches.
        for (GroupExternal groupExternal : groupExternalList) {
            if (groupExternal.getType().equals(type)) {
                return groupExternal.getExternalLink();
            }
        }
        return null;
    }

    /** Convert Date to NonUTCDate */
    public void setStartDate(Date startDate) {
        this.startDate = (startDate == null) ? null : new NonUTCDate(startDate);
    }


    /** Convert Date to NonUTCDate */
    public void setEndDate(Date endDate) {
        this.endDate = (endDate == null) ? null : new NonUTCDate(endDate);
    }


    /** To-one relationship, resolved on first access. */
    public MarkType getAttendanceMarkType() {
        Long __key = this.attendanceMarkTypeId;
        // The cached mark type is reloaded whenever attendanceMarkTypeId differs from the key it
        // was resolved with. A directly set id is therefore picked up on the next call.
        if (markType__resolvedKey == null || !markType__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MarkTypeDao targetDao = daoSession.getMarkTypeDao();
            MarkType markTypeNew = targetDao.load(__key);
            synchronized (this) {
                markType = markTypeNew;
                markType__resolvedKey = __key;
            }
        }
        return markType;
    }

    /** Sets the attendance mark type together with its foreign key. */
    public void setAttendanceMarkType(MarkType markType) {
        synchronized (this) {
            this.markType = markType;
            attendanceMarkTypeId = markType == null ? null : markType.getId();
            // The resolved key is set to the new id, so the next get does not reload.
            markType__resolvedKey = attendanceMarkTypeId;
        }
    }

    public Boolean isAttachedInDAO() {
        return daoSession != null;
    }

    public Boolean showStudentsPicture() {
        // A null flag counts as false.
        return this.showStudentsPicture != null ? this.showStudentsPicture : false;
    }

    public Boolean showStudentsSubgroup() {
        return this.showStudentsSubgroup != null ? this.showStudentsSubgroup : false;
    }

    public Boolean isEnabled() {
        // status is unboxed here and must be non-null. The values are 0 enabled, 1 archived and 2
        // cloud archived.
        return status == 0;
    }

    public Boolean isArchived() {
        return status == 1;
    }
    public Boolean isCloudArchived() {
        return status == 2;
    }

    public Boolean isShared() {
        return (getIsShared() != null && getIsShared());
    }

    public Boolean isCommunicationsEnabled(){
        // Only status values 1, 4 and 5 count as enabled. Null counts as disabled.
        return (communicationsStatus != null && (
                communicationsStatus == 1
                || communicationsStatus == 4
                || communicationsStatus == 5));
    }

    public Boolean hasSkillsEnabled() {
        // This returns the raw Boolean, which may be null.
        return skillsEnabled;
    }

    public Boolean hasStandardsEnabled() {
        return standardsEnabled;
    }



    /**
     * color is six hex digits without '#'. For example, "FF8000" gives rgb(255, 128, 0).
     */
    public Integer getRGBColor(){
        if (color==null) return null;
        //Parse strings to RGB number
        String red=null,green=null, blue=null;
        try {
            red = color.substring(0,2);
            green = color.substring(2,4);
            blue = color.substring(4,6);
        } catch (Exception e){
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().log("Bad color:" + color);
            }
            // A string shorter than six characters falls back to standard color 5 with its first
            // character removed. The field is overwritten, so later calls use the fallback.
            color = Constants.COLORS_STANDARD[5].substring(1);
            red = color.substring(0,2);
            green = color.substring(2,4);
            blue = color.substring(4,6);
        }
        //Parse to integer
        try {
            return Color.rgb(Integer.valueOf(red,16), Integer.valueOf(green,16), Integer.valueOf(blue,16));
        } catch (Exception e) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().log("Bad color:" + color);
            }
            // Non-hex digits get the same fallback as a short string.
            color = Constants.COLORS_STANDARD[5].substring(1);
            red = color.substring(0,2);
            green = color.substring(2,4);
            blue = color.substring(4,6);
            return Color.rgb(Integer.valueOf(red,16), Integer.valueOf(green,16), Integer.valueOf(blue,16));
        }

    }

    public static ArrayList<Group> getRecentGroups(DaoSession daoSession) {
        if (daoSession != null) {

            QueryBuilder qb = daoSession.getGroupDao().queryBuilder();
            // Only groups with status 0 are listed, most recently opened first, capped at
            // MENU_RECENT_GROUPS_NUMBER.
            qb.where(GroupDao.Properties.Status.eq(0));
            qb.orderDesc(GroupDao.Properties.LastOpened);
            qb.limit(Constants.MENU_RECENT_GROUPS_NUMBER);
            List<Group> groups = qb.list();
            return new ArrayList<>(groups);
        } else {
            throw new DaoException("Entity is detached from DAO context");
        }
    }


    public static ArrayList<Group> getCloudArchivedGroupList(DaoSession mDaoSession) {
        if (mDaoSession == null) throw new DaoException("DaoSession is required");
        QueryBuilder qb = mDaoSession.getGroupDao().syncQueryBuilder();
        // Groups with status 3 are listed together with status 2.
        WhereCondition cond1 = GroupDao.Properties.Status.eq(2);
        WhereCondition cond2 = GroupDao.Properties.Status.eq(3);
        qb.whereOr(cond1, cond2);
        List<Group> groups = qb.list();
        return new ArrayList<>(groups);

    }

    public static int getGroupsCount(DaoSession daoSession) {
        if (daoSession != null) {
            QueryBuilder qb =  daoSession.getGroupDao().queryBuilder();
            // Every group is loaded just to count them.
            List<Group> groups = qb.list();
            return new ArrayList<>(groups).size();
        } else {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    public ArrayList<Student> getStudents(){
        ArrayList<Student> students =  new ArrayList<>();
        for (StudentGroup sg : getStudentGroupList()) {
            students.add(sg.getStudent());
        }
        return students;
    }

    public DaoSession getDaoSession(){
        return daoSession;
    }


    public Tab getAssistanceTab() {
        Tab assistanceTab =null;
        // The reset makes tabs added since the last load visible. Errors loading tabs are treated
        // as no tabs.
        this.resetTabList();

        ArrayList<Tab> tabList;
        try {
            tabList = new ArrayList<>(this.getTabList());
        } catch (Exception e) {
            tabList = new ArrayList<>();
        }
        for (Tab tab : tabList){
            if (tab.isAssistance()) {
                assistanceTab = tab;
                break;
            }
        }
        if (assistanceTab == null) {
            // With no attendance tab, an unsaved Tab linked to this group is returned.
            assistanceTab = new Tab();
            assistanceTab.setGroup(this);
        }
        return assistanceTab;
    }

    public Tab getSkillTab() {
        // This returns the first matching tab, or null if none matches.
        Optional<Tab> skillTabOptional = Iterables.tryFind(getTabList(), new Predicate<Tab>() {
            @Override
            public boolean apply(Tab t) {
                return t.isSkillsTab();
            }
        });

        Tab skillTab = null;

        if (skillTabOptional.isPresent()) {
            skillTab = skillTabOptional.get();
        }

        return  skillTab;
    }

    public Tab getSpecificSkillTab() {
        Optional<Tab> specificSkillTabOptional = Iterables.tryFind(getTabList(), new Predicate<Tab>() {
            @Override
            public boolean apply(Tab t) {
                return t.isSpecificSkillsTab();
            }
        });

        Tab specificSkillTab = null;

        if (specificSkillTabOptional.isPresent()) {
            specificSkillTab = specificSkillTabOptional.get();
        }

        return  specificSkillTab;
    }

    public Tab getStandardTab() {
        Optional<Tab> standardTabOptional = Iterables.tryFind(getTabList(), new Predicate<Tab>() {
            @Override
            public boolean apply(Tab t) {
                return t.isStandardsTab();
            }
        });

        Tab standardTab = null;

        if (standardTabOptional.isPresent()) {
            standardTab = standardTabOptional.get();
        }

        return  standardTab;
    }

    public void copyStructureFromGroup(Context context, Group mGroup, ArrayList<TabListItem> tabListItemList) {
        DaoSession mDaoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();

        HashBiMap<String, ColumnConfig> columConfigMap = HashBiMap.create();

        TabDao tabDao = mDaoSession.getTabDao();
        ColumnConfigDao columnConfigDao = mDaoSession.getColumnConfigDao();
        ColorRangeDao colorRangeDao = mDaoSession.getColorRangeDao();
        ValueRangeDao valueRangeDao = mDaoSession.getValueRangeDao();
        MarkTypeDao markTypeDao = mDaoSession.getMarkTypeDao();


        //If the group owner is not the same user that is importing the structure
        boolean sharedStructureNotOwned = !(mGroup.getRole() != null && mGroup.getRole() == 0);

        resetTabList();
        // Copied tabs are appended after every existing tab. This boundary is reused by the
        // formula pass below to tell copied tabs from ones that were already there. For example,
        // if the highest existing position is 4, the copies get 5, 6 and so on.
        int firstCopiedTabPosition = Tab.getMaxPosition(getTabList()) + 1;
        int positionCount = firstCopiedTabPosition;
        Map<String, MarkType> importedMarkType = new LinkedHashMap<>();
        Map<String, Rubric> importedRubric = new LinkedHashMap<>();



        for (TabListItem tabListItem : tabListItemList) {

            // Import only selected tabs
            if (tabListItem.getSelected() != null && tabListItem.getSelected()) {
                Tab originalTab = tabListItem.getTab();
                // The tab is inserted before its columns so the column copies can point to it.
                Tab copiedTab = originalTab.clone();
                copiedTab.setGroup(this);
                copiedTab.setPosition(positionCount++);

                tabDao.insert(copiedTab);

                // The list is reset so the next position is computed from stored columns. For
                // example, a stored maximum of 3 makes the copies start at 4.
                originalTab.resetColumnConfigList();
                int columnConfigPosition = ColumnConfig.getMaxPosition(originalTab.getColumnConfigList()) + 1;

                // Import only selected column configs
                for (ColumnConfigListItem columnConfigListItem : tabListItem.getSelectedColumnConfigListItemList()) {

                    ColumnConfig originalColumnConfig = columnConfigListItem.getColumnConfig();
                    ColumnConfig copiedColumnConfig = originalColumnConfig.clone();

                    copiedColumnConfig.setTab(copiedTab);
                    //If the group owner is not the same user that is importing the structure
                    if (sharedStructureNotOwned) {
                        //Write a marktype copy.
                        final Gson gson = ShareStructureHelper.gson;

                        MarkType mt = originalColumnConfig.getMarkType();


                        // Only mark types with a non-null, non-zero role are remapped. Others keep
                        // whatever reference the clone carried.
                        if (mt != null && mt.getRole()!=null && mt.getRole()!=0){
                            MarkType newmt;
                            // A defaultTypeIdentifier of 0 means the type is matched by similarity
                            // or imported, reusing earlier results from this call.
                            if (mt.getDefaultTypeIdentifier() == 0) {
                                if (importedRubric.containsKey(mt.getGuid())) newmt = importedMarkType.get(mt.getGuid());
                                else {
                                    newmt = MarkType.getMarkTypeLike(mDaoSession, mt);
                                    if (newmt != null) {
                                        importedMarkType.put(mt.getGuid(), newmt);
                                    }else {
                                        // No similar mark type exists, import a copy
                                        Map<String, Object> map = mt.parseForShare(gson, null);
                                        newmt = ShareStructureHelper.importMarkTypeStructure(mDaoSession, new HashMap<>(), map);
                                        // The imported mark type is placed one past the highest
                                        // position among all stored mark types.
                                        newmt.setPosition( MarkType.getMaxPosition(new ArrayList<>(markTypeDao.queryBuilder().build().list()))+ 1);
                                        markTypeDao.update(newmt);
                                    }
                                }
                            }else {
                                // Default mark types are replaced by the local mark type of type 5
                                newmt = MarkType.getMarkTypeByType(mDaoSession, 5);
                                importedMarkType.put(mt.getGuid(),newmt);
                            }
                            // Id and entity are set together so the foreign key and the cached
                            // relation agree.
                            copiedColumnConfig.setMarkTypeId(newmt.getId());
                            copiedColumnConfig.setMarkType(newmt);
                        }

                        Rubric rb = originalColumnConfig.getRubric();
                        if (rb != null &&  rb.getRole()!=null && rb.getRole()!=0){

                            Rubric newrb ;
                            // Rubrics are cached by guid for this call. A source rubric shared by
                            // several columns therefore maps to one local rubric and is imported
                            // at most once.
                            if (importedRubric.containsKey(rb.getGuid())) newrb = importedRubric.get(rb.getGuid());
                            else {
                                newrb = Rubric.getRubricLike(mDaoSession, rb);
                                if (newrb != null) {
                                    importedRubric.put(rb.getGuid(), newrb);
                                }else {
                                    Map<String, Object> map = rb.parseForShare(gson, null);
                                        // importRubricStructure takes a JSON array, so the single
                                        // rubric is wrapped in a one-element list.
                                        List<Map<String,Object>> l = new ArrayList<>();
                                        l.add(map);
                                    newrb = ShareStructureHelper.importRubricStructure(mDaoSession, gson.toJson(l) );
                                    importedRubric.put(rb.getGuid(), newrb);
                                    }
                            }
                            copiedColumnConfig.setRubricId(newrb.getId());
                            copiedColumnConfig.setRubric(newrb);
                        }
                    }

                    // Forcing null at guidQuiz
                    // Can't reassign the guidQuizEd to another asignment
                    if (sharedStructureNotOwned && copiedColumnConfig.isEdQuizz() && copiedColumnConfig.haveQuizGuid()) {
                        copiedColumnConfig.setQuizGuid(null);
                    }
                    // Link the copied column to the copy of its original parent column
                    if (originalColumnConfig.getParentColumnConfig() != null)
                        copiedColumnConfig.setParentColumnConfig(
                                columConfigMap.get(originalColumnConfig.getParentColumnConfig().getGuid()));

                    copiedColumnConfig.setPosition(columnConfigPosition++);

                    columnConfigDao.insert(copiedColumnConfig);
                    // The map is keyed by the original column's guid and holds its copy. It is
                    // filled only after insertion, so a child finds its parent's copy only if the
                    // parent was processed earlier in this call. Otherwise the lookup above yields
                    // null. HashBiMap also rejects a second key bound to the same copy.
                    columConfigMap.put(originalColumnConfig.getGuid(), copiedColumnConfig);

                    originalColumnConfig.resetColorRangeList();
                    for (ColorRange originalColorRange : originalColumnConfig.getColorRangeList()) {

                        ColorRange copiedColorRange = originalColorRange.clone();
                        copiedColorRange.setColumnConfig(copiedColumnConfig);

                        colorRangeDao.insert(copiedColorRange);
                    }

                    LoginAndLicenseManager licenseManager = LoginAndLicenseManager.getInstance();

                    originalColumnConfig.resetValueRangeList();
                    List<ValueRange> valueRangeList = originalColumnConfig.getValueRangeList();
                    for (int i = 0; i < valueRangeList.size(); i++){
                        // Starter users only get the first three value ranges
                        if (!licenseManager.userIsStarter() || (licenseManager.userIsStarter() && i < 3)) {
                            ValueRange originalValueRange = valueRangeList.get(i);
                            ValueRange copiedValueRange = originalValueRange.clone();
                            copiedValueRange.setColumnConfig(copiedColumnConfig);
                            valueRangeDao.insert(copiedValueRange);
                        }
                    }

                    // This runs after the column and its ranges are inserted.
                    copiedColumnConfig.createRelatedColumnValues(mDaoSession);
                }
            }
        }

        // Update category column's formula
        resetTabList();
        for (Tab t : getTabList()) {
            // Only tabs created by this call sit at or after firstCopiedTabPosition. That holds
            // because positions were handed out from one past the old maximum.
            if (t.getPosition() >= firstCopiedTabPosition) { // Tab position when copy the tab

                t.resetColumnConfigList();
                for (ColumnConfig mColumnConfig : t.getAllColumnConfigList()) {
                    if (mColumnConfig.isCategoryColumn()) {
                        List<ColumnConfig> columnConfigList = mColumnConfig.getColumnConfigList();
                        String newFormula = mColumnConfig.getFormula();

                        // Find for old guids and replace them by the new one in the formula
                        for (int i = 0; i < columnConfigList.size(); i++) {
                            ColumnConfig mChildColumnConfig = columnConfigList.get(i);
                            // The inverse view maps a copy back to its original guid. It finds a
                            // match only when the child loaded here equals the instance stored in
                            // the map.
                            String oldGuid = columConfigMap.inverse().get((mChildColumnConfig));

                            if (newFormula != null)
                                newFormula = newFormula.replace(oldGuid, mChildColumnConfig.getGuid());
                        }

                        mColumnConfig.setFormula(newFormula);
                        // The rewritten formula is stored before updateCategoryColumnFormula runs.
                        columnConfigDao.update(mColumnConfig);

                        mColumnConfig.updateCategoryColumnFormula();
                    }

                    else if (mColumnConfig.isCalculated() && mColumnConfig.getFormula() != null
                            && !mColumnConfig.getFormula().isEmpty()){

                        String newFormula = mColumnConfig.getFormula();
                        // Calculated formulas refer to columns as [C-guid]. For example,
                        // "[C-a]+[C-b]" where only a was copied to x becomes "[C-x]+[C-b]".
                        Pattern p = Pattern.compile("\\[C-(.*?)\\]");
                        Matcher matcher = p.matcher(mColumnConfig.getFormula());
                        while (matcher.find()) {
                            try {
                                String group = matcher.group(1);
                                ColumnConfig importedColumnConfig = columConfigMap.get(group);
                                // String.replace rewrites every occurrence at once, so a column
                                // referenced twice is fully rewritten on its first match.
                                newFormula = newFormula.replace("[C-" + group + "]", "[C-"+importedColumnConfig.getGuid()+"]");
                            } catch (Exception e){
                                // References to columns that were not copied are left unchanged
                            }
                        }

                        mColumnConfig.setFormula(newFormula);
                        columnConfigDao.update(mColumnConfig);

                        mColumnConfig.updateColumnValuesForcingRecalculation();
                    }
                }
                t.resetColumnConfigList();
            }
        }

        // Calculate Calculated and Category columns at edit view
        for(ColumnConfig ccalc : getColumnConfigListWithSmartSort()){
                ccalc.updateColumnValuesForcingRecalculation();
        }
    }

}
