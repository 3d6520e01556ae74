/*
 * Links one group to one standard as a database entity, with an optional column config, and
 * computes how a student scores on that standard within the group. Related group, standard and
 * column config objects are loaded lazily through the DaoSession and cached next to the key they
 * were loaded for. Delete, resurrect and hard delete pass on to the linked column config and
 * column config standards. The weighted score adds up graded column values and rubric marks,
 * either across all tabs or only the trimester tabs taken from the group's standard tab. The
 * DaoSession must be set through __setDaoSession before any relation getter, persistence call or
 * query here is used.
 */
package com.melsavik.model;

import android.content.Context;
import android.text.TextUtils;

import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AssociatedColumnsStandardSkillHelper;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.helper.logs.PersistentLogger;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GroupStandard extends AdditioSuperClass<GroupStandard> implements Serializable {

    /**
     * Orders by the standard's group id, then by the standard's position. For example, group ids 3
     * and 5 give a negative result, and equal group ids with positions 2 and 1 give a positive
     * one. If either side lacks a standard, a group id or a position, the result is 0, so
     * Collections.sort, which is stable, keeps such entries in their incoming order.
     */
    public static Comparator<? super GroupStandard> comparator = new Comparator<GroupStandard>() {
        public int compare(GroupStandard o1, GroupStandard o2) {
            int compareResult = 0;

            if (o1.getStandard() != null && o2.getStandard() != null) {
                if (o1.getStandard().getStandardGroupId() != null && o2.getStandard().getStandardGroupId() != null) {
                    if (o1.getStandard().getPosition() != null && o2.getStandard().getPosition() != null) {
                        Standard standard1 = o1.getStandard();
                        Standard standard2 = o2.getStandard();

                        if (standard1.getStandardGroupId().compareTo(standard2.getStandardGroupId()) != 0) {
                            compareResult = standard1.getStandardGroupId().compareTo(standard2.getStandardGroupId());
                        } else {
                            compareResult = standard1.getPosition().compareTo(standard2.getPosition());
                        }
                    }
                }
            }

            return compareResult;
        }
    };
    private Long id;
    private Long groupId;
    private Long standardId;
    private String guid;
    private Integer counterLastupdate;
    /**
     * Deleted flag; the raw queries in this class keep only rows whose deleted column is 0.
     */
    private Integer deleted;
    private java.util.Date updatedAt;
    /**
     * Optional link to a column config that is deleted, resurrected and hard-deleted together with
     * this entity.
     */
    private Long columnConfigId;
    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;
    /**
     * Used for active entity operations.
     */
    private transient GroupStandardDao myDao;
    /**
     * Each cached relation is paired with the key it was loaded for; a getter reloads when that
     * key no longer matches the current foreign key.
     */
    private Group group;
    private Long group__resolvedKey;
    private Standard standard;
    private Long standard__resolvedKey;
    private ColumnConfig columnConfig;
    private Long columnConfig__resolvedKey;
    /**
     * Guids of the related rows, filled by updateRelationsGuid and read from an incoming entity by
     * updateRelationsFromEntity to map back to local ids.
     */
    private String groupGuid;
    private String standardGuid;
    private String columnConfigGuid;

    public GroupStandard() {
    }

    public GroupStandard(Long id) {
        this.id = id;
    }

    /**
     * Sets only the persisted columns; cached relations and relation guids stay null until
     * resolved or filled.
     */
    public GroupStandard(Long id, Long groupId, Long standardId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt, Long columnConfigId) {
        this.id = id;
        this.groupId = groupId;
        this.standardId = standardId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.columnConfigId = columnConfigId;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        // Every relation getter and query here reads this session, so a detached entity throws or
        // fails on those calls. Passing null clears the DAO as well, which makes update, refresh
        // and delete throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGroupStandardDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getStandardId() {
        return standardId;
    }

    public void setStandardId(Long standardId) {
        this.standardId = standardId;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public Integer getCounterLastupdate() {
        return counterLastupdate;
    }

    @Override
    public void setCounterLastupdate(Integer counterLastupdate) {
        this.counterLastupdate = counterLastupdate;
    }

    @Override
    public Integer getDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    @Override
    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Long getColumnConfigId() {
        return columnConfigId;
    }

    public void setColumnConfigId(Long columnConfigId) {
        this.columnConfigId = columnConfigId;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Group getGroup() {
        // Reloads when nothing is resolved yet or groupId has changed since the last load. For
        // example, if groupId moves from 4 to 7, the resolved key 4 no longer matches and the
        // group is loaded again. A null groupId keeps the resolved key null, so the lookup runs
        // again on every call.
        Long __key = this.groupId;
        if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupDao targetDao = daoSession.getGroupDao();
            Group groupNew = targetDao.load(__key);
            // The load runs outside the lock, and the cached object and its key are then written
            // together so that no thread sees one without the other.
            synchronized (this) {
                group = groupNew;
                group__resolvedKey = __key;
            }
        }
        return group;
    }

    /**
     * Sets the object, the foreign key and the resolved key in one step, so the next getGroup
     * returns this object without a query; null clears the link.
     */
    public void setGroup(Group group) {
        synchronized (this) {
            this.group = group;
            groupId = group == null ? null : group.getId();
            group__resolvedKey = groupId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Standard getStandard() {
        // Same lazy pattern as getGroup, keyed on standardId; getColumnConfigStandardsForStandard
        // and the sorting helpers rely on it.
        Long __key = this.standardId;
        if (standard__resolvedKey == null || !standard__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StandardDao targetDao = daoSession.getStandardDao();
            Standard standardNew = targetDao.load(__key);
            synchronized (this) {
                standard = standardNew;
                standard__resolvedKey = __key;
            }
        }
        return standard;
    }

    public void setStandard(Standard standard) {
        synchronized (this) {
            this.standard = standard;
            standardId = standard == null ? null : standard.getId();
            standard__resolvedKey = standardId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public ColumnConfig getColumnConfig() {
        // Same lazy pattern keyed on columnConfigId; it returns null when no column config is
        // linked and the load finds nothing.
        Long __key = this.columnConfigId;
        if (columnConfig__resolvedKey == null || !columnConfig__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnConfigDao targetDao = daoSession.getColumnConfigDao();
            ColumnConfig columnConfigNew = targetDao.load(__key);
            synchronized (this) {
                columnConfig = columnConfigNew;
                columnConfig__resolvedKey = __key;
            }
        }
        return columnConfig;
    }

    /**
     * Keeps columnConfigId in step with the given object so the cascades below act on the same
     * column config.
     */
    public void setColumnConfig(ColumnConfig columnConfig) {
        synchronized (this) {
            this.columnConfig = columnConfig;
            columnConfigId = columnConfig == null ? null : columnConfig.getId();
            columnConfig__resolvedKey = columnConfigId;
        }
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        // Writes the current field values through the entity's own DAO, which __setDaoSession must
        // have supplied.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public void delete() {
        // The row is deleted first and the linked rows afterwards, so deleteRelationships runs
        // with this entity already passed to the DAO.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        myDao.delete(this);

        deleteRelationships();
    }

    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        // Runs in the opposite order to delete: linked rows are resurrected before this row.
        resurrectRelationships();

        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        // Linked rows are hard-deleted before this row is removed.
        hardDeleteRelationships();

        myDao.hardDelete(this);
    }

    @Override
    public void hardDeleteRelationships() {
        // Finds the column config by id with a sync query instead of the cached getter. A null id,
        // or an id with no matching row, leaves everything unchanged.
        if (columnConfigId != null) {
            ColumnConfig columnConfig = daoSession.getColumnConfigDao().syncQueryBuilder().where(ColumnConfigDao.Properties.Id.eq(columnConfigId)).build().unique();

            if (columnConfig != null) {
                columnConfig.hardDelete();
            }

        }
    }

    @Override
    public void deleteRelationships() {

        // Counts the GroupStandard rows the DAO's query builder still returns for the same group
        // and standard. Only when that count is zero are the standard's column config standards in
        // this group's tabs deleted as well.
        if (getGroupId() != null && getStandardId() != null) {

            List<GroupStandard> groupStandardList = daoSession.getGroupStandardDao().queryBuilder().where(
                    GroupStandardDao.Properties.GroupId.eq(this.getGroupId())
                    , GroupStandardDao.Properties.StandardId.eq(this.getStandardId())
            ).build().list();

            if (groupStandardList.size() == 0) {
                for (ColumnConfigStandard columnConfigStandard : this.getColumnConfigStandards()) {
                    columnConfigStandard.delete();
                }
            }
        }

        // The linked column config is deleted whatever the count above was; getColumnConfig throws
        // if the entity is detached.
        if (this.getColumnConfig() != null) {
            ColumnConfig columnConfig = this.getColumnConfig();
            columnConfig.delete();
        }
    }

    @Override
    public void resurrectRelationships() {

        // Looks up the column config by id, as hardDeleteRelationships does, so it is found even
        // if the cached relation was never resolved.
        if (this.columnConfigId != null) {
            ColumnConfig columnConfig = daoSession.getColumnConfigDao().syncQueryBuilder().where(
                    ColumnConfigDao.Properties.Id.eq(this.columnConfigId)
            ).build().unique();
            if (columnConfig != null) {
                columnConfig.resurrect();
            }
        }
    }

    /**
     * Resurrects the linked standard when its deleted flag is 1. Only the first row that matches
     * standardId is checked, and no match leaves nothing changed.
     */
    public void reviewIntegrity() {
        List<Standard> standardList = daoSession.getStandardDao().syncQueryBuilder().where(
                StandardDao.Properties.Id.eq(standardId)
        ).build().list();

        if (standardList.size() > 0) {
            Standard standard = standardList.get(0);

            if (standard.getDeleted() == 1) {
                standard.resurrect();
            }
        }
    }

    @Override
    public <S extends AdditioBaseDao<GroupStandard, Long>> S getEntityDao(DaoSession daoSession) {
        // Unchecked cast; the caller's type parameter has to match GroupStandardDao.
        return (S) daoSession.getGroupStandardDao();
    }

    @Override
    public GroupStandardDao getDao(Context context) {
        // The application context must be an AppCommons, because the session comes from it rather
        // than from this entity's own daoSession.
        AppCommons app = (AppCommons) context.getApplicationContext();

        return app.getDaoSession().getGroupStandardDao();
    }

    /**
     * Collects the column config standards for this standard from every tab of the group except
     * tabs of type 2, 3 and 4; a tab with a null type is included. Each cached list is reset
     * first, so the walk reads current rows. For example, a type 1 tab with two column configs
     * that each link this standard yields two entries. If there is no group, the list is empty.
     */
    public ArrayList<ColumnConfigStandard> getColumnConfigStandards() {
        ArrayList<ColumnConfigStandard> list = new ArrayList<ColumnConfigStandard>();

        if (this.getGroup() != null) {

            // Clears the group's cached tab list so the loop below reads the tabs again instead of
            // a stale copy.
            this.getGroup().resetTabList();

            for (Tab tab : this.getGroup().getTabList()) {

                // Tabs of type 2, 3 and 4 are skipped
                if (tab.getType() == null || (tab.getType() != 2
                        && tab.getType() != 4
                        && tab.getType() != 3)) {
                    tab.resetColumnConfigList();

                    for (ColumnConfig columnConfig : tab.getAllColumnConfigList()) {
                        columnConfig.resetColumnConfigStandardList();

                        // A column config whose standard list is null adds nothing and does not
                        // stop the walk.
                        if (columnConfig.getColumnConfigStandardList() != null) {
                            for (ColumnConfigStandard columnConfigStandard : columnConfig.getColumnConfigStandardList()) {
                                if (columnConfigStandard.getStandardId() != null && columnConfigStandard.getStandardId().equals(standardId)) {
                                    list.add(columnConfigStandard);
                                }
                            }
                        }

                    }
                }

            }

        }
        return list;
    }

    /**
     * Calculate user value with a column format mark
     *
     * @param studentGroup - StudentGroup user
     * @return - User values
     */
    public Double getStudentGroupValue(StudentGroup studentGroup) {
        Double value = null;

        ColumnValue cv = null;
        if (getColumnConfig() != null) {
            cv = getColumnConfig().getColumnValueByStudentGroup(studentGroup);
        }

        if (cv != null) {
            value = cv.getNumericValue();
        }

        return value;
    }

    /**
     * Calculate user value with a column format mark
     *
     * @param studentGroup     - StudentGroup user
     * @param percentageParam- boolean return 0 instead of null when all values are empty
     * @return - User values
     */
    public Double getStudentGroupValue(StudentGroup studentGroup, boolean percentageParam) {
        Double value = 0.0;

        // Requires a group. A non-empty list of trimester tab items switches both sources below to
        // the tab-filtered queries, matched by tab guid.
        List<Map<String, Object>> trimesterTabItems = TabConfiguration.build(getGroup().getStandardTab()).getTrimesterTabItems();

        List<ColumnConfigStandard> columnConfigStandards = null;
        List<ColumnConfig> columnConfigUsingRubricsWithRubricRowStandards = null;

        if (trimesterTabItems.size() > 0) {
            PersistentLogger.log("getStudentGroupValue", String.format("FILTERED case"));
            columnConfigStandards = getColumnConfigStandardsFilteredByTabs(trimesterTabItems);
            columnConfigUsingRubricsWithRubricRowStandards = getColumnConfigUsingRubricsWithRubricRowStandardsFilteredByTabs(trimesterTabItems);
        } else {
            PersistentLogger.log("getStudentGroupValue", String.format("DEFAULT case"));
            columnConfigStandards = getColumnConfigStandards();
            columnConfigUsingRubricsWithRubricRowStandards = getColumnConfigUsingRubricsWithRubricRowStandards();
        }

        // The two loops below share this accumulator; they add weighted values and weights and
        // clear the all-null flag at the first value that counts.
        GroupStandardSkillConfiguration groupStandardSkillConfiguration = new GroupStandardSkillConfiguration(0.0, 0.0, true);

        // (1) CASE TO COLUMN CONFIGS IN COLUMN CONFIG STANDARDS
        PersistentLogger.log("getStudentGroupValue", String.format("COLUMN CONFIGS FROM COLUMN CONFIG STANDARDS case"));
        for (ColumnConfigStandard columnConfigStandard : columnConfigStandards) {
            addColumnConfigStandardStudentGroupValue(columnConfigStandard, studentGroup, groupStandardSkillConfiguration);
        }

        // (2) CASE TO COLUMN CONFIGS USING RUBRICS WITH RUBRIC ROW STANDARDS
        PersistentLogger.log("getStudentGroupValue", String.format("COLUMN CONFIGS USING RUBRICS WITH RUBRIC ROW STANDARDS"));
        for (ColumnConfig columnConfig : columnConfigUsingRubricsWithRubricRowStandards) {
            addColumnConfigsUsingRubricWithRubricRowStandardsStudentGroupValue(columnConfig, studentGroup, groupStandardSkillConfiguration);
        }

        // When nothing counted, the result is null unless percentageParam is set, in which case
        // the 0.0 starting value is kept.
        if (groupStandardSkillConfiguration.getAllNumericValuesAreNull()) {
            PersistentLogger.log("getStudentGroupValue", String.format("ALL VALUES ARE EMPTY case"));

            if (!percentageParam) {
                value = null;
            }
        } else {
            PersistentLogger.log("getStudentGroupValue", String.format("DEFAULT case"));

            // Gives the weighted mean. For example, 8 with weight 2 plus 6 with weight 1 makes a
            // sum of 22 over a weight of 3, so about 7.33. A sum or total weight of zero or less
            // returns the raw sum, so all-zero marks give 0.0.
            if (groupStandardSkillConfiguration.getValue() > 0 && groupStandardSkillConfiguration.getTotalWeight() > 0) {
                value = groupStandardSkillConfiguration.getValue() / groupStandardSkillConfiguration.getTotalWeight();
            } else {
                value = groupStandardSkillConfiguration.getValue();
            }
        }

        return value;

    }

    /**
     * Keeps the standard's column config standards that point at the given standard id and whose
     * column config sits in a tab of this group. Both getStandard and getGroup must resolve.
     */
    public ArrayList<ColumnConfigStandard> getColumnConfigStandardsForStandard(Long standardId) {
        ArrayList<ColumnConfigStandard> list = new ArrayList<ColumnConfigStandard>();

        for (ColumnConfigStandard columnConfigStandard : this.getStandard().getColumnConfigStandardList()) {
            if (columnConfigStandard.getStandard().getId().equals(standardId)) {

                if (columnConfigStandard.getColumnConfig() != null && columnConfigStandard.getColumnConfig().getTab() != null
                        && columnConfigStandard.getColumnConfig().getTab().getGroup() != null && columnConfigStandard.getColumnConfig().getTab().getGroup().getId().equals(this.getGroup().getId())) {
                    list.add(columnConfigStandard);
                }

            }
        }

        return list;
    }

    /**
     * Sorts by column position. When either column config is missing the result is always 1,
     * whatever the order of the arguments.
     */
    public class ColumnConfigStandardColumnPositionComparator implements Comparator<ColumnConfigStandard> {

        @Override
        public int compare(ColumnConfigStandard arg0, ColumnConfigStandard arg1) {
            if (arg0.getColumnConfig() == null || arg1.getColumnConfig() == null)
                return 1;

            return arg0.getColumnConfig().getPosition() - arg1.getColumnConfig().getPosition();
        }

    }

    /**
     * Sorts by the tab position of each column config, returning 1 when either column config or
     * tab is missing.
     */
    public class ColumnConfigStandardTabPositionComparator implements Comparator<ColumnConfigStandard> {

        @Override
        public int compare(ColumnConfigStandard arg0, ColumnConfigStandard arg1) {
            if (arg0.getColumnConfig() == null || arg0.getColumnConfig().getTab() == null || arg1.getColumnConfig() == null || arg1.getColumnConfig().getTab() == null)
                return 1;

            return arg0.getColumnConfig().getTab().getPosition() - arg1.getColumnConfig().getTab().getPosition();
        }

    }

    /**
     * Keeps the standard's column config standards whose column lies in a tab of this group.
     */
    public ArrayList<ColumnConfigStandard> getColumnConfigStandardsOrderByTab() {
        ArrayList<ColumnConfigStandard> t = new ArrayList<ColumnConfigStandard>();

        for (ColumnConfigStandard columnConfigStandard : this.getStandard().getColumnConfigStandardList()) {

            if (columnConfigStandard.getColumnConfig() != null && columnConfigStandard.getColumnConfig().getTab() != null
                    && columnConfigStandard.getColumnConfig().getTab().getGroup() != null && columnConfigStandard.getColumnConfig().getTab().getGroup().getId().equals(this.getGroup().getId())) {
                t.add(columnConfigStandard);
            }

        }

        // Collections.sort is stable, so sorting by column position first and then by tab position
        // groups the entries by tab while keeping column order within each tab. For example, (tab
        // 2, col 1), (tab 1, col 3), (tab 1, col 1) becomes (tab 1, col 1), (tab 1, col 3), (tab
        // 2, col 1).
        if (t.size() > 0) {
            Collections.sort(t, new ColumnConfigStandardColumnPositionComparator());
            Collections.sort(t, new ColumnConfigStandardTabPositionComparator());
        }

        return t;
    }

    @Override
    public void insertOrUpdate(DaoSession session) {
        // A null id means the row was never stored, so it is inserted; any other id is updated in
        // place.
        if (id != null) {
            session.getGroupStandardDao().update(this);
        } else {
            session.getGroupStandardDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(GroupStandard t) {
        // Only the deleted flag is taken from the incoming entity; relations are copied separately
        // by updateRelationsFromEntity.
        this.deleted = t.deleted;
    }

    @Override
    public List<GroupStandard> getSynchronizationList(
            Synchronization synchronizationDao, String additioToken,
            int counterLastUpdateServer, String nameSpace, int sync_id,
            int postToApi) {

        // Pulls the remote GroupStandard list for this sync step, passing every argument through
        // unchanged.
        return synchronizationDao.getGroupStandardList(additioToken, counterLastUpdateServer, nameSpace, sync_id, postToApi);
    }

    @Override
    public void updateRelationsFromEntity(DaoSession session, GroupStandard t) {

        // Uses the incoming entity's guids to find local rows and copies their ids onto this
        // entity. A null guid is skipped, and a guid with no local match leaves the current id in
        // place. Only the first match is used.
        if (t.groupGuid != null) {
            List<Group> orm_list = session.getGroupDao().syncQueryBuilder().where(GroupDao.Properties.Guid.eq(t.groupGuid)).list();

            if (orm_list.size() > 0) {
                this.groupId = orm_list.get(0).getId();
            }
        }

        if (t.standardGuid != null) {
            List<Standard> orm_list = session.getStandardDao().syncQueryBuilder().where(StandardDao.Properties.Guid.eq(t.standardGuid)).list();

            if (orm_list.size() > 0) {
                this.standardId = orm_list.get(0).getId();
            }
        }

        if (t.columnConfigGuid != null) {
            List<ColumnConfig> orm_list = session.getColumnConfigDao().syncQueryBuilder().where(ColumnConfigDao.Properties.Guid.eq(t.columnConfigGuid)).list();

            if (orm_list.size() > 0) {
                this.columnConfigId = orm_list.get(0).getId();
            }

        }

    }

    @Override
    public void updateSyncronizationList(DaoSession session,
                                          Synchronization synchronizationDao, int syncResult, String domain,
                                          String additioToken, List<GroupStandard> groupStandardList) {
        // Sends the sync result for the given list back through the synchronization layer,
        // unchanged.
        synchronizationDao.updateGroupStandardList(syncResult, domain, additioToken, groupStandardList);
    }

    @Override
    public void updateRelationsGuid(DaoSession session) {

        // Fills each relation guid from the local id so the entity can be sent for sync; a related
        // row that cannot be found leaves its guid unchanged.
        Group group = Group.getEntityById(session, new Group(), this.getGroupId(), true);
        if (group != null)
            this.groupGuid = group.getGuid();

        Standard standard = Standard.getEntityById(session, new Standard(), this.getStandardId(), true);
        if (standard != null)
            this.standardGuid = standard.getGuid();

        ColumnConfig columnConfig = ColumnConfig.getEntityById(session, new ColumnConfig(), this.getColumnConfigId(), true);
        if (columnConfig != null)
            this.columnConfigGuid = columnConfig.getGuid();
    }

    /**
     * Names of the cached relation fields, so that callers can leave them out when this entity is
     * serialized.
     */
    public static List<String> getNotSerializableFields() {
        List<String> notSerializableFields = new ArrayList<String>();

        notSerializableFields.add("group");
        notSerializableFields.add("standard");
        notSerializableFields.add("columnConfig");

        return notSerializableFields;
    }

    protected List<ColumnConfigStandard> getColumnConfigStandardsFilteredByTabs(List<Map<String, Object>> trimesterTabItems) {
        // Turns the tab items into a quoted list; for example, guids a and b become 'a', 'b'. The
        // caller only comes here with a non-empty list, so the IN clause is never empty.
        String trimesterTabGuids = TextUtils.join(", ", Collections2.transform(trimesterTabItems, new Function<Map<String, Object>, String>() {
            @Override
            public String apply(Map<String, Object> tabItem) {
                return "'" + tabItem.get("guid") + "'";
            }
        }));

        // The DAO's raw query appends this to its own select, in which the column config standard
        // table has the alias T. The joins limit the result to this group, the listed tabs and
        // this standard, with column config, tab and link rows all undeleted.
        final String RAW_QUERY = " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = T." + ColumnConfigStandardDao.Properties.ColumnConfigId.columnName +
                " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC." + ColumnConfigDao.Properties.TabId.columnName +
                " WHERE TA." + TabDao.Properties.GroupId.columnName + " = " + getGroupId() +
                " AND TA." + TabDao.Properties.Guid.columnName + " IN (" + trimesterTabGuids + ")" +
                " AND T." + ColumnConfigStandardDao.Properties.StandardId.columnName + " = " + getStandardId() +
                " AND CC." + ColumnConfigDao.Properties.Deleted.columnName + " = 0" +
                " AND TA." + TabDao.Properties.Deleted.columnName + " = 0" +
                " AND T." + ColumnConfigStandardDao.Properties.Deleted.columnName + " = 0";

        return daoSession.getColumnConfigStandardDao().queryRawCreate(RAW_QUERY).list();
    }

    /**
     * Builds one display row per column config standard, titled "tab > column", and one per rubric
     * row standard that matches this standard, titled "tab > column > row". The boolean is true
     * only for the rubric rows. The result is then ordered by the helper's own sort, and the list
     * is empty when no standard resolves.
     */
    public ArrayList<AssociatedColumnsStandardSkillHelper> getAssociatedColumnsItems() {
        ArrayList<ColumnConfigStandard> columnConfigStandards = getColumnConfigStandardsOrderByTab();
        List<ColumnConfig> columnConfigUsingRubricsWithRubricRowStandards = this.getColumnConfigUsingRubricsWithRubricRowStandards();
        ArrayList<AssociatedColumnsStandardSkillHelper> associatedColumnsStandardSkillHelpers = new ArrayList<AssociatedColumnsStandardSkillHelper>();

        if (this.getStandard() != null && (columnConfigStandards != null || columnConfigUsingRubricsWithRubricRowStandards != null)) {
            // Add column config standards
            if (columnConfigStandards != null) {
                for (ColumnConfigStandard columnConfigStandard : columnConfigStandards) {
                    ColumnConfig columnConfig = columnConfigStandard.getColumnConfig();
                    if (columnConfig != null) {
                        // Needs the column config's tab; a column config without a tab would fail
                        // here.
                        String fullAssociatedColumnTitle = String.format("%s > %s", columnConfig.getTab().getTitle(), columnConfig.getTitle());
                        associatedColumnsStandardSkillHelpers.add(new AssociatedColumnsStandardSkillHelper(1, false, fullAssociatedColumnTitle, columnConfigStandard.getWeight(), columnConfigStandard, null, columnConfig));
                    }
                }
            }

            // Add column config using rubrics with rubric row standards
            if (columnConfigUsingRubricsWithRubricRowStandards != null) {
                for (ColumnConfig columnConfig : columnConfigUsingRubricsWithRubricRowStandards) {
                    if (columnConfig != null) {
                        // The column list comes from the rubric query, so every column config here
                        // is expected to have a rubric.
                        for (RubricRow rubricRow : columnConfig.getRubric().getRubricRowList()) {
                            for (RubricRowStandard rubricRowStandard : rubricRow.getRubricRowStandardList()) {
                                if (rubricRowStandard.getStandardId().equals(this.getStandardId())) {
                                    String fullAssociatedColumnTitle = String.format("%s > %s > %s", columnConfig.getTab().getTitle(), columnConfig.getTitle(), rubricRow.getTitle());
                                    AssociatedColumnsStandardSkillHelper associatedColumnsStandardSkillHelper = new AssociatedColumnsStandardSkillHelper(1, true, fullAssociatedColumnTitle, rubricRowStandard.getWeight(), null, rubricRowStandard, columnConfig);

                                    associatedColumnsStandardSkillHelpers.add(associatedColumnsStandardSkillHelper);
                                }
                            }
                        }
                    }
                }
            }
        }

        return AssociatedColumnsStandardSkillHelper.sortAssociatedColumnHelpers(1, associatedColumnsStandardSkillHelpers);
    }

    /**
     * Returns the rows of the column config's rubric that link the given group standard's
     * standard. A row linked to that standard more than once appears once for each link.
     */
    public List<RubricRow> getRubricRowUsingStandardInColumnConfig(ColumnConfig columnConfig, GroupStandard groupStandard) {
        List<RubricRow> rubricRows = new ArrayList<RubricRow>();

        for (RubricRow rubricRow : columnConfig.getRubric().getRubricRowList()) {
            for (RubricRowStandard rubricRowStandard : rubricRow.getRubricRowStandardList()) {

                if (rubricRowStandard.getStandardId().equals(groupStandard.getStandardId())) {
                    rubricRows.add(rubricRow);
                }
            }
        }

        return rubricRows;
    }

    private QueryBuilder<ColumnConfig> getColumnConfigUsingRubricsWithRubricRowStandardsQueryWithClauseWhere(String clauseWhere) {
        // Defaults to DISTINCT in the inner select.
        return getColumnConfigUsingRubricsWithRubricRowStandardsQueryWithClauseWhere(clauseWhere, true);
    }

    private QueryBuilder<ColumnConfig> getColumnConfigUsingRubricsWithRubricRowStandardsQueryWithClauseWhere(String clauseWhere, boolean isUnique) {
        // Finds column configs in this group's tabs whose rubric has a row linked to this
        // standard, with rubric, row, link, tab and column config all undeleted. A non-null
        // clauseWhere goes right after the standard condition, so it must begin with " AND ".
        boolean isWhereClausePresent = clauseWhere != null;
        final String RAW_QUERY = " INNER JOIN RUBRIC R ON R." + RubricDao.Properties.Id.columnName + " = CC." + ColumnConfigDao.Properties.RubricId.columnName +
                " INNER JOIN RUBRIC_ROW RR ON RR." + RubricRowDao.Properties.RubricId.columnName + " = R." + RubricDao.Properties.Id.columnName +
                " INNER JOIN RUBRIC_ROW_STANDARD RRS ON RRS." + RubricRowStandardDao.Properties.RubricRowId.columnName + " = RR." + RubricRowDao.Properties.Id.columnName +
                " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC." + ColumnConfigDao.Properties.TabId.columnName +
                " WHERE TA." + TabDao.Properties.GroupId.columnName + " = " + getGroupId() +
                " AND RRS." + RubricRowStandardDao.Properties.StandardId.columnName + "  = " + getStandardId() +
                (isWhereClausePresent ? clauseWhere : "") +
                " AND R." + RubricDao.Properties.Deleted.columnName + " = 0" +
                " AND RR." + RubricRowDao.Properties.Deleted.columnName + " = 0" +
                " AND RRS." + RubricRowStandardDao.Properties.Deleted.columnName + " = 0" +
                " AND TA." + TabDao.Properties.Deleted.columnName + " = 0" +
                " AND CC." + ColumnConfigDao.Properties.Deleted.columnName + " = 0";

        // Wrapping the join in an IN subquery means the outer query builder returns plain
        // ColumnConfig rows, each only once, and callers can add further conditions or ordering.
        WhereCondition inString = new WhereCondition.StringCondition(ColumnConfigDao.Properties.Id.columnName + " IN " +
                "(SELECT " + (isUnique ? "DISTINCT " : "") + "CC." + ColumnConfigDao.Properties.Id.columnName + " FROM " + "COLUMN_CONFIG" + " CC " + RAW_QUERY + ")");

        return daoSession.getColumnConfigDao().queryBuilder().where(inString);
    }

    public QueryBuilder<ColumnConfig> getColumnConfigUsingRubricsWithRubricRowStandardsQuery(boolean isUnique) {
        return getColumnConfigUsingRubricsWithRubricRowStandardsQueryWithClauseWhere(null, isUnique);
    }

    public List<ColumnConfig> getColumnConfigUsingRubricsWithRubricRowStandards() {
        // Runs the rubric column query over all of the group's tabs with DISTINCT.
        return getColumnConfigUsingRubricsWithRubricRowStandards(true);
    }

    public List<ColumnConfig> getColumnConfigUsingRubricsWithRubricRowStandards(boolean isUnique) {
        return getColumnConfigUsingRubricsWithRubricRowStandardsQuery(isUnique).list();
    }

    public List<ColumnConfig> getColumnConfigUsingRubricsWithRubricRowStandardsFilteredByTabs(List<Map<String, Object>> trimesterTabItems) {
        // Same quoting as in getColumnConfigStandardsFilteredByTabs, here added as the extra tab
        // clause of the shared rubric query.
        String trimesterTabGuids = TextUtils.join(", ", Collections2.transform(trimesterTabItems, new Function<Map<String, Object>, String>() {
            @Override
            public String apply(Map<String, Object> tabItem) {
                return "'" + tabItem.get("guid") + "'";
            }
        }));

        return getColumnConfigUsingRubricsWithRubricRowStandardsQueryWithClauseWhere(" AND TA." + TabDao.Properties.Guid.columnName + " IN (" + trimesterTabGuids + ")").list();
    }

    public void addColumnConfigStandardStudentGroupValue(ColumnConfigStandard columnConfigStandard, StudentGroup studentGroup, GroupStandardSkillConfiguration groupStandardSkillConfiguration) {
        // A times factor of 1.0 leaves the stored weight unchanged.
        addColumnConfigStandardStudentGroupValue(columnConfigStandard, studentGroup, groupStandardSkillConfiguration, 1.0);
    }

    /**
     * Adds one column's value for the student to the accumulator. A missing value or number adds
     * nothing and leaves the all-null flag untouched. Otherwise the value may be changed as below
     * and is then added as value × weight × timesFactor, with weight × timesFactor added to the
     * total weight.
     */
    public void addColumnConfigStandardStudentGroupValue(ColumnConfigStandard columnConfigStandard, StudentGroup studentGroup, GroupStandardSkillConfiguration groupStandardSkillConfiguration, Double timesFactor) {
        ColumnValue cv = studentGroup.getColumnValueByColumnConfig(columnConfigStandard.getColumnConfig());

        if (cv != null && cv.getNumericValue() != null) {
            groupStandardSkillConfiguration.setAllNumericValuesAreNull(false);

            Double newColumnValue = cv.getNumericValue();
            ColumnConfig columnConfig = columnConfigStandard.getColumnConfig();
            // Only calculated columns with non-overwrite values have to do round or range procedures
            if (columnConfig.isCalculated()) {
                // An overwritten value is used exactly as entered.
                if (!cv.isOverwrite()) {
                    // Rounding is applied before the range lookup, so the range is chosen from the
                    // rounded number.
                    if (columnConfig.useRoundedValueInFormula()) {
                        newColumnValue = ColumnConfig.round(columnConfig, newColumnValue);
                    }
                    if (columnConfig.useConditionalValueInFormula()) {
                        // The value is replaced by its range's text read as a number, with a comma
                        // accepted as the decimal mark. For example, 7.25 in a range whose text is
                        // "8,5" becomes 8.5. A missing range, an empty text or a text that is not
                        // a number gives 0.0.
                        ValueRange valueRange = columnConfig.getValueRange(newColumnValue);
                        String valueRangeText = valueRange != null ? valueRange.getText() : null;
                        if (Strings.isNullOrEmpty(valueRangeText)) {
                            newColumnValue = 0.0d;
                        } else {
                            try {
                                newColumnValue = Double.valueOf(valueRangeText.replace(",", "."));
                            } catch (NumberFormatException e) {
                                newColumnValue = 0.0d;
                            }
                        }
                    }
                }
            } else {
                // Non calculated columns use range texts to determine its new value
                if (columnConfig.useConditionalValueInFormula()) {
                    // Same range replacement as above, applied to the raw value because
                    // non-calculated columns are never rounded.
                    ValueRange valueRange = columnConfig.getValueRange(newColumnValue);
                    String valueRangeText = valueRange != null ? valueRange.getText() : null;
                    if (Strings.isNullOrEmpty(valueRangeText)) {
                        newColumnValue = 0.0d;
                    } else {
                        try {
                            newColumnValue = Double.valueOf(valueRangeText.replace(",", "."));
                        } catch (NumberFormatException e) {
                            newColumnValue = 0.0d;
                        }
                    }
                }
            }

            // An empty or null weight counts as 1. A weight that cannot be parsed prints its stack
            // trace and keeps the default 1.0.
            Double weight = 1.0;
            try {
                weight = columnConfigStandard.getWeight() != null && !columnConfigStandard.getWeight().isEmpty() ?
                        Double.parseDouble(columnConfigStandard.getWeight()) : 1;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // For example, a value of 8.5 with weight "2" and timesFactor 1 adds 17 to the value
            // and 2 to the total weight.
            groupStandardSkillConfiguration.setValue(groupStandardSkillConfiguration.getValue() + (newColumnValue * (weight * timesFactor)));
            groupStandardSkillConfiguration.setTotalWeight(groupStandardSkillConfiguration.getTotalWeight() + (weight * timesFactor));
        }
    }

    /**
     * Returns the undeleted rows of the column config's rubric that have an undeleted link to this
     * standard, each row only once because of the IN subquery.
     */
    private List<RubricRow> getRubricRowsFromRubricUsingStandard(ColumnConfig columnConfig) {
        final String RAW_QUERY = " INNER JOIN RUBRIC_ROW_STANDARD RRS ON RRS." + RubricRowStandardDao.Properties.RubricRowId.columnName + " = T." + RubricRowDao.Properties.Id.columnName +
                " WHERE T." + RubricRowDao.Properties.RubricId.columnName + " = " + columnConfig.getRubricId() +
                " AND RRS." + RubricRowStandardDao.Properties.StandardId.columnName + " = " + getStandardId() +
                " AND RRS." + RubricRowStandardDao.Properties.Deleted.columnName + " = 0" +
                " AND T." + RubricRowDao.Properties.Deleted.columnName + " = 0";
        WhereCondition inString = new WhereCondition.StringCondition(RubricRowDao.Properties.Id.columnName + " IN " +
                "(SELECT DISTINCT RR." + RubricRowDao.Properties.Id.columnName + " FROM RUBRIC_ROW RR " + RAW_QUERY + ")");

        return daoSession.getRubricRowDao().queryBuilder().where(inString).list();
    }

    private RubricColumn getRubricColumnFromColumnValue(RubricRow rubricRow, ColumnValue cv) {
        // Finds the rubric column that the student's column value marked for the given row,
        // through undeleted rubric values and rubric marks. Only the first match is used, and null
        // means the row was not marked.
        final String RAW_QUERY = " INNER JOIN RUBRIC_VALUE RV ON RV." + RubricValueDao.Properties.RubricColumnId.columnName + " = T." + RubricColumnDao.Properties.Id.columnName +
                " INNER JOIN RUBRIC_MARK RM ON RM." + RubricMarkDao.Properties.RubricValueId.columnName + " = RV." + RubricValueDao.Properties.Id.columnName +
                " WHERE RV." + RubricValueDao.Properties.RubricRowId.columnName + " = " + rubricRow.getId() +
                " AND RM." + RubricMarkDao.Properties.ColumnValueId.columnName + " = " + cv.getId() +
                " AND RV." + RubricValueDao.Properties.Deleted.columnName + " = 0" +
                " AND RM." + RubricMarkDao.Properties.Deleted.columnName + " = 0" +
                " AND T." + RubricColumnDao.Properties.Deleted.columnName + " = 0";

        List<RubricColumn> rubricColumnList = daoSession.getRubricColumnDao().queryRawCreate(RAW_QUERY).list();

        return rubricColumnList.size() > 0 ? rubricColumnList.get(0) : null;
    }

    public void addColumnConfigsUsingRubricWithRubricRowStandardsStudentGroupValue(ColumnConfig columnConfig, StudentGroup studentGroup, GroupStandardSkillConfiguration groupStandardSkillConfiguration) {
        addColumnConfigsUsingRubricWithRubricRowStandardsStudentGroupValue(columnConfig, studentGroup, groupStandardSkillConfiguration, 1.0);
    }

    /**
     * For each rubric row linked to this standard, the chosen column's number is added with the
     * row link's weight, times timesFactor. For example, weight "3" and a chosen column worth 4
     * add 12 to the value and 3 to the total weight. Rows that are unmarked or have no number add
     * nothing and do not clear the all-null flag.
     */
    public void addColumnConfigsUsingRubricWithRubricRowStandardsStudentGroupValue(ColumnConfig columnConfig, StudentGroup studentGroup, GroupStandardSkillConfiguration groupStandardSkillConfiguration, Double timesFactor) {
        ColumnValue cv = studentGroup.getColumnValueByColumnConfig(columnConfig);
        List<RubricRow> rubricRowList = this.getRubricRowsFromRubricUsingStandard(columnConfig);

        for (RubricRow rubricRow : rubricRowList) {
            RubricRowStandard rubricRowStandard = null;

            // Only the first link between the row and this standard supplies the weight.
            List<RubricRowStandard> rubricRowStandardList = daoSession.getRubricRowStandardDao().queryBuilder().where(RubricRowStandardDao.Properties.RubricRowId.eq(rubricRow.getId()),
                    RubricRowStandardDao.Properties.StandardId.eq(this.getStandardId())).build().list();

            if (rubricRowStandardList.size() > 0) {
                rubricRowStandard = rubricRowStandardList.get(0);
            }

            // Without a column value for the student no mark can exist, so the rubric column query
            // is skipped.
            RubricColumn rubricColumn = cv != null ? this.getRubricColumnFromColumnValue(rubricRow, cv) : null;

            if (rubricRowStandard != null && rubricColumn != null && rubricColumn.getNumericValue() != null) {
                groupStandardSkillConfiguration.setAllNumericValuesAreNull(false);
                Double weight = 1.0;
                try {
                    // Same weight rule as for column config standards: empty or null means 1, and
                    // a value that cannot be parsed keeps 1.0.
                    weight = rubricRowStandard.getWeight() != null && !rubricRowStandard.getWeight().isEmpty() ?
                            Double.parseDouble(rubricRowStandard.getWeight()) : 1;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                groupStandardSkillConfiguration.setValue(groupStandardSkillConfiguration.getValue() + (rubricColumn.getNumericValue() * (weight * timesFactor)));
                groupStandardSkillConfiguration.setTotalWeight(groupStandardSkillConfiguration.getTotalWeight() + (weight * timesFactor));
            }
        }
    }

    /**
     * Returns the column configs in this group's tabs that are linked to this standard through
     * column config standards, with the link and tab undeleted. The plain join gives one row per
     * matching link, so a column config with two such links is listed twice.
     */
    public List<ColumnConfig> getColumnConfigsWithColumnConfigStandards() {

        final String RAW_QUERY =
                " INNER JOIN COLUMN_CONFIG_STANDARD CCS ON CCS." + ColumnConfigStandardDao.Properties.ColumnConfigId.columnName + " = T." + ColumnConfigDao.Properties.Id.columnName +
                        " INNER JOIN TAB TA ON T." + ColumnConfigDao.Properties.TabId.columnName + " = TA." + TabDao.Properties.Id.columnName +
                        " WHERE CCS." + ColumnConfigStandardDao.Properties.StandardId.columnName + " = " + getStandardId() +
                        " AND TA." + TabDao.Properties.GroupId.columnName + " = " + getGroupId() +
                        " AND CCS." + ColumnConfigStandardDao.Properties.Deleted.columnName + " = 0" +
                        " AND TA." + TabDao.Properties.Deleted.columnName + " = 0" +
                        " AND T." + ColumnConfigStandardDao.Properties.Deleted.columnName + " = 0";

        return daoSession.getColumnConfigDao().queryRawCreate(RAW_QUERY).list();
    }

}
