package com.melsavik.model;
import android.content.Context;
import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.DataSync;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Object entity for a DataBase table
 *
 */
public class Group extends AdditioSuperClass<Group> implements Serializable {

    // Group table fields
    private Long id;
    private String title;
    private String subtitle;
    private String color;
    private String classroom;
    private Integer status;
    private NonUTCDate startDate;
    private NonUTCDate endDate;
    private Date lastOpened;
    private Integer position;
    private Boolean highlight;
    private Boolean isSample;
    private Double rowHeight;
    private Double rowWidth;
    private Integer role;
    private Integer communicationsStatus;
    private String ownerGuid;
    private Boolean showStudentsPicture;
    private Boolean showStudentsSubgroup;
    private Boolean skillsEnabled;
    private Boolean specificSkillsEnabled;
    private Boolean standardsEnabled;
    private Boolean showInCalendar;
    private String skillsAndStandardsConfig;
    private String communicationsConfig;
    private Boolean treatEmptyAsZero;
    private Boolean migrated_6_0;
    private Integer deleted;
    // folder
    private Long folderId;
    private String folderGuid;
    // markType attendance
    private Long attendanceMarkTypeId;
    private String attendanceMarkTypeGuid;
    private Long groupBaseId;
    private Boolean isShared;
    private Integer communicationsAttendanceMode;
    private Integer communicationsAttendanceVisibility;
    private List<Planning> planningList;
    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;
    /**
     * A null isTemplate is treated as false, so only plannings explicitly flagged as templates
     * pass.
     */
    public static Predicate planningTemplateFilter = new Predicate<Planning>() {

        @Override
        public boolean apply(Planning planning) {
            return planning.getIsTemplate() != null && planning.getIsTemplate();
        }
    };


    /**
     * Method used to know if Group or one of the entities related should be loaded.
     *
     * @param context
     * @return Boolean if there are any update
     */
    public Boolean isPendingSyncRelations(Context context) {
        // The entity's own pending state is read first, so each related-table query below runs
        // only while nothing newer than the last sync has been found.
        Boolean update = isPendingSync(context);
        QueryBuilder<?> qb;
        // Every query below goes through daoSession, so a Group that was never loaded or attached
        // through a session fails here instead of with a null pointer further down.
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Rows count as pending when their CounterLastupdate is strictly greater than this
        // counter. A row stamped exactly at the last sync counter is not pending.
        Integer counterLastSync = DataSync.getSyncStatus(context).getCounterLastsync();
        // Each following block runs only while update is still false, so the first table with a
        // newer row ends the search. Changing the order changes only how many queries run, not the
        // result.
        if (!update) {
            qb = daoSession.getTabDao().syncQueryBuilder();
            update = qb.where(TabDao.Properties.GroupId.eq(this.getId()), TabDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            // greenDAO's queryRawCreate prefixes this text with a select from the queried DAO's
            // table under the alias T. Every join and filter here is therefore written against T,
            // and the group id is matched through the TAB join.
            String rawSql = " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = T. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + ColumnConfigDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getColumnConfigDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            // Color ranges reach the group through two joins: column config, then tab.
            String rawSql = " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = T. " + ColorRangeDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + ColorRangeDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getColorRangeDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = T. " + ColumnConfigSkillDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + ColumnConfigSkillDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getColumnConfigSkillDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = T. " + ColumnConfigStandardDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + AdditioSuperClass.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getColumnConfigStandardDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = T. " + PlanningSectionActivityDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + PlanningSectionActivityDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getPlanningSectionActivityDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = T. " + ColumnValueDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + ColumnValueDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getColumnValueDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            // Column value extensions are three joins away from the group: column value, column
            // config, then tab.
            String rawSql = " INNER JOIN COLUMN_VALUE CV ON CV." + ColumnValueDao.Properties.Id.columnName + " = T. " + ColumnValueExtDao.Properties.ColumnValueId.columnName + " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = CV. " + ColumnValueDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + ColumnValueExtDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getColumnValueExtDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            String rawSql = " INNER JOIN COLUMN_VALUE CV ON CV." + ColumnValueDao.Properties.Id.columnName + " = T. " + RubricMarkDao.Properties.ColumnValueId.columnName + " INNER JOIN COLUMN_CONFIG CC ON CC." + ColumnConfigDao.Properties.Id.columnName + " = CV. " + ColumnValueDao.Properties.ColumnConfigId.columnName + " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = CC. " + ColumnConfigDao.Properties.TabId.columnName + " WHERE TA." + TabDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + RubricMarkDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getRubricMarkDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            qb = daoSession.getStudentGroupDao().syncQueryBuilder();
            update = qb.where(StudentGroupDao.Properties.GroupId.eq(this.getId()), StudentGroupDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            // Seats belong to the group only through STUDENT_GROUP, so the group filter is applied
            // on the join alias SG.
            String rawSql = " INNER JOIN STUDENT_GROUP SG ON SG." + StudentGroupDao.Properties.Id.columnName + " = T. " + SeatDao.Properties.StudentGroupId.columnName + " WHERE SG." + StudentGroupDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + SeatDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getSeatDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            qb = daoSession.getEventDao().syncQueryBuilder();
            update = qb.where(EventDao.Properties.GroupId.eq(this.getId()), EventDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getGroupLessonsDao().syncQueryBuilder();
            update = qb.where(GroupLessonsDao.Properties.GroupId.eq(this.getId()), GroupLessonsDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getPlanningDao().syncQueryBuilder();
            update = qb.where(PlanningDao.Properties.GroupId.eq(this.getId()), PlanningDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getPlanningUnitDao().syncQueryBuilder();
            update = qb.where(PlanningUnitDao.Properties.GroupId.eq(this.getId()), PlanningUnitDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            // Planning sections are matched through their PLANNING row's GroupId.
            String rawSql = " INNER JOIN PLANNING PL ON PL." + PlanningDao.Properties.Id.columnName + " = T. " + PlanningSectionDao.Properties.PlanningId.columnName + " WHERE PL." + PlanningDao.Properties.GroupId.columnName + " = '" + this.getId() + "' AND T." + PlanningSectionDao.Properties.CounterLastupdate.columnName + " > " + counterLastSync;
            update = daoSession.getPlanningSectionDao().queryRawCreate(rawSql).list().size() > 0;
        }
        if (!update) {
            qb = daoSession.getNoteDao().syncQueryBuilder();
            update = qb.where(NoteDao.Properties.GroupId.eq(this.getId()), NoteDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getGroupSkillDao().syncQueryBuilder();
            update = qb.where(GroupSkillDao.Properties.GroupId.eq(this.getId()), GroupSkillDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getGroupStandardDao().syncQueryBuilder();
            update = qb.where(GroupStandardDao.Properties.GroupId.eq(this.getId()), GroupStandardDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getSeatingPlanDao().syncQueryBuilder();
            update = qb.where(SeatingPlanDao.Properties.GroupId.eq(this.getId()), SeatingPlanDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        if (!update) {
            qb = daoSession.getWorkGroupDao().syncQueryBuilder();
            update = qb.where(WorkGroupDao.Properties.GroupId.eq(this.getId()), WorkGroupDao.Properties.CounterLastupdate.gt(counterLastSync)).count() > 0;
        }
        return update;
    }

    /**
     * Method used to restore all deleted relations of group
     */
    @Override
    public void resurrectRelationships() {
        // Only GroupExternal rows for this id are resurrected here, in POSITION then GUID order.
        // daoSession must be set, or this line throws.
        QueryBuilder<GroupExternal> builder = daoSession.getGroupExternalDao().syncQueryBuilder().where(GroupExternalDao.Properties.GroupId.eq(id)).orderRaw("POSITION ASC,GUID ASC");
        List<GroupExternal> result = builder.build().list();
        for (final GroupExternal groupExternal : result) {
            groupExternal.resurrect();
        }
    }

    @Override
    public List<Group> getSynchronizationList(Synchronization sync, String uid, int nElements, String cursor, int recirsivity, int touchedRows) {
        return sync.getGroupList(uid, nElements, cursor, recirsivity, touchedRows);
    }

    @Override
    public List<Group> getEntityListByCounterLastupdate(DaoSession daoSession, Group entity, Integer counterLastupdate, int max, int limit, Boolean displayDeleted) {
        // Rows read by counter are given display defaults before they are returned. A missing
        // position becomes the row's index in this list, and a missing highlight becomes false.
        List<Group> groups = super.getEntityListByCounterLastupdate(daoSession, this, counterLastupdate, max, limit, displayDeleted);
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            group.setPosition(group.getPosition() != null ? group.getPosition() : i);
            group.setHighlight(group.getHighlight() != null ? group.getHighlight() : false);
            group.setShowStudentsPicture(group.showStudentsPicture());
            group.setShowStudentsSubgroup(group.showStudentsSubgroup());
        }
        return groups;
    }

    /**
     * Method used to insert or update the entity
     *
     * @param daoSession
     */
    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row has not been stored yet. Any other id is treated as an existing
        // row and updated in place.
        if (id != null) {
            daoSession.getGroupDao().update(this);
        } else {
            daoSession.getGroupDao().insert(this);
        }

    }

    /**
     * Method used to update all fields except Id's
     *
     * @param entity Entity to be used to update
     */
    @Override
    public void updateFieldsFromEntity(Group entity) {
        // Ids, guids and the folder and mark type links are not copied here. They are resolved
        // separately in updateRelationsFromEntity.
        this.classroom = entity.classroom;
        this.color = entity.color;
        this.endDate = entity.endDate;
        this.lastOpened = entity.lastOpened;
        this.position = entity.position;
        this.startDate = entity.startDate;
        // A closed group (status 2) stays closed
        this.status = this.status == 2 && entity.status != 2 ? this.status : entity.status;
        this.subtitle = entity.subtitle;
        this.title = entity.title;
        this.highlight = entity.highlight;
        this.showStudentsPicture = entity.showStudentsPicture;
        this.showStudentsSubgroup = entity.showStudentsSubgroup;
        this.isSample = entity.isSample;
        this.rowHeight = entity.rowHeight;
        this.rowWidth = entity.rowWidth;
        this.deleted = entity.deleted;
        this.showInCalendar = entity.showInCalendar;
        this.role = entity.role;
        this.communicationsStatus = entity.communicationsStatus;
        this.skillsEnabled = entity.skillsEnabled;
        this.specificSkillsEnabled = entity.specificSkillsEnabled;
        this.standardsEnabled = entity.standardsEnabled;
        this.communicationsConfig = entity.communicationsConfig;
        this.ownerGuid = entity.ownerGuid;
        this.treatEmptyAsZero = entity.treatEmptyAsZero;
        this.migrated_6_0 = entity.migrated_6_0;
        this.skillsAndStandardsConfig = entity.skillsAndStandardsConfig;
        this.communicationsAttendanceMode = entity.communicationsAttendanceMode;
        this.communicationsAttendanceVisibility = entity.communicationsAttendanceVisibility;
        this.groupBaseId = entity.groupBaseId;
        this.isShared = entity.isShared;
    }

    /**
     * Method used to update all related Objects
     *
     * @param entity Entity to be used to update
     */
    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, Group entity) {
        // When the incoming mark type guid has no local match, the current attendanceMarkTypeId is
        // kept. Only the first match is used.
        if (entity.attendanceMarkTypeGuid != null) {
            Iterable<MarkType> query = daoSession.getMarkTypeDao().syncQueryBuilder().where(GroupDao.Properties.Guid.eq(entity.attendanceMarkTypeGuid)).list();
            if (Iterables.size(query) > 0) {
                this.attendanceMarkTypeId = query.iterator().next().getId();
            }
        }
        // A null folder guid unlinks the folder. A guid with no local folder leaves folderId as it
        // was.
        if (entity.folderGuid != null) {
            Iterable<Folder> query = daoSession.getFolderDao().syncQueryBuilder().where(FolderDao.Properties.Guid.eq(entity.folderGuid)).list();
            if (Iterables.size(query) > 0) {
                this.folderId = query.iterator().next().getId();
            }
        } else {
            folderId = null;
        }
    }

    /**
     * Method used to update all related Objects guids. This method should be used in offline
     * updates, the server updates automatically all guids.
     *
     * @param daoSession Session to be used during update
     */
    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // This is the reverse of updateRelationsFromEntity: local ids are turned back into guids
        // for the sync payload.
        if (attendanceMarkTypeId != null) {
            Iterable<MarkType> query = daoSession.getMarkTypeDao().syncQueryBuilder().where(MarkTypeDao.Properties.Id.eq(attendanceMarkTypeId)).list();
            if (Iterables.size(query) > 0) {
                this.attendanceMarkTypeGuid = query.iterator().next().getGuid();
            }
        }
        Folder folder = Folder.getEntityById(daoSession, new Folder(), this.getFolderId(), true);
        // If no folder is found, folderGuid keeps its previous value instead of being cleared.
        if (folder != null) {
            this.folderGuid = folder.getGuid();
        }
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization sync, int recirsivity, String uid, String cursor, List<Group> syncEntities) {
        for (Group e : syncEntities) {
            // Missing row sizes get defaults before the list is handed to the sync layer: height
            // 50 and width 240. Values that are present are never overwritten.
            e.setRowHeight(e.getRowHeight() != null ? e.getRowHeight() : 50d);
            e.setRowWidth(e.getRowWidth() != null ? e.getRowWidth() : 240d);
        }
        sync.updateGroupList(recirsivity, uid, cursor, syncEntities);
    }

    /**
     * @return List of not serializable fields of class (complex data types)
     */
    public static List<String> getNotSerializableFields() {
        // These names are the relation properties left out when the entity is serialized. They
        // must match the property names, or a relation would be included.
        List<String> fieldsName = new ArrayList<String>();
        fieldsName.add("markType");
        fieldsName.add("folder");
        fieldsName.add("groupLessonsList");
        fieldsName.add("studentGroupList");
        fieldsName.add("tabList");
        fieldsName.add("eventList");
        fieldsName.add("noteList");
        fieldsName.add("seatingPlanList");
        fieldsName.add("planningUnitList");
        fieldsName.add("planningList");
        fieldsName.add("groupSkillList");
        fieldsName.add("groupStandardList");
        fieldsName.add("workGroupList");
        fieldsName.add("groupExternalList");
        return fieldsName;
    }

    /**
     * @return String to be used in Breadcrumbs bar
     */
    @Override
    public String getBreadcrumbName() {
        // The title must be non-null. For any non-null title the result is the title itself.
        return getTitle().isEmpty() ? "" : getTitle();
    }

    /**
     * @return List<String> with path name of entity
     */
    @Override
    public List<String> getBreadcrumbs() {
        List<String> breadcrumbs = new ArrayList<>();
        breadcrumbs.add(getBreadcrumbName());
        return breadcrumbs;
    }

    /**
     * @return Integer color of item
     */
    @Override
    public Integer getBreadcrumbColor() {
        return getRGBColor();
    }

    /**
     * Both Boolean flags are unboxed, so neither may be null. When sync is true, syncQueryBuilder
     * is used instead of queryBuilder.
     */
    public static int getGroupCount(DaoSession daoSession, Boolean sync, Boolean includeSampleGroup) {
        QueryBuilder<Group> qGrups;
        if (sync) {
            qGrups = new Group().getEntityDao(daoSession).syncQueryBuilder();
        } else {
            qGrups = new Group().getEntityDao(daoSession).queryBuilder();
        }
        if (!includeSampleGroup) {
            // SQL equality never matches NULL, so groups whose IsSample is null are left out as
            // well as sample groups.
            qGrups = qGrups.where(GroupDao.Properties.IsSample.eq(false));
        }
        Query<Group> query = qGrups.build();
        // The count is taken by loading every matching row into memory.
        List<Group> groups = new ArrayList(query.list());
        return groups.size();
    }

    @Override
    public GroupDao getDao(Context context) {
        // The application object must be an AppCommons, or this cast throws ClassCastException.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getGroupDao();
    }

    /**
     * Filters a list of groups returning only that ones not used in last 30 days
     *
     * @param groups List of groups filtered
     * @return List of groups unused in last 30 days
     */
    public static List<Group> filterMoreThan30DaysUnused(final List<Group> groups) {
        // The reference time is captured once, so every group in the list is compared against the
        // same instant.
        final Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        return Lists.newArrayList(Iterables.filter(groups, new Predicate<Group>() {

            @Override
            public boolean apply(final Group group) {
                Calendar lastOpenedCal = Calendar.getInstance();
                // lastOpened must be non-null. Calendar.setTime reads the date and throws on null.
                lastOpenedCal.setTime(group.getLastOpened());
                // Calculate the diference between today and the last opened date
                Long diff = now.getTimeInMillis() - lastOpenedCal.getTimeInMillis();
                // The difference is converted to fractional days, with 86,400,000 ms per day. For
                // example, a difference of 2,678,400,000 ms gives 31.0 days, so the group is kept.
                // Exactly 30.0 days is not more than 30, so that group is dropped.
                float days = diff / (1000 * 60 * 60 * 24f);
                // Cloud-archived groups are never returned, however old they are.
                return !group.isCloudArchived() && days > 30;
            }
        }));
    }

    public String getColorHEX() {
        // The color is stored without the leading "#", so "FF8800" is returned as "#FF8800". A
        // null color stays null.
        return color != null ? "#" + color : null;
    }

    public List<Planning> getPlanningTemplatesList(Context context) {
        List<Planning> planningList = getPlanningList();
        // Plannings whose isTemplate is null count as non-templates, following
        // planningTemplateFilter.
        ArrayList<Planning> rertunList = new ArrayList<>(Collections2.filter(planningList, planningTemplateFilter));
        if (rertunList.size() <= 0) {
            // With no stored templates, one sample template is added, so the returned list is
            // never empty. It is built with the application context rather than the caller's.
            rertunList.add(createSamplePlanningTemplate(context.getApplicationContext(), this));
        }
        return rertunList;
    }

}
