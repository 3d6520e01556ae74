/*
 * Models one student's membership in one group as a greenDAO entity that holds a required group id
 * and a required student id. It loads related rows lazily through an attached DaoSession: the
 * group and student, plus cached lists of column values, events, notes, seats, work-group links
 * and external links. Soft delete, hard delete and resurrection are cascaded to those dependent
 * rows and to file relations matched by guid. For synchronization, groupGuid and studentGuid carry
 * the relations between devices and are mapped to and from local ids. Most methods throw
 * DaoException unless __setDaoSession has attached a session first.
 */
package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The base class is parameterized on StudentGroup itself, so its sync hooks
 * (updateFieldsFromEntity, getSynchronizationList and the others overridden below) take and return
 * this type. Relation fields are listed by name in getNotSerializableFields.
 */
public class StudentGroup extends AdditioSuperClass<StudentGroup> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * Primitive long, so it can never be null; for that reason setGroup and setStudent reject a
     * null argument.
     */
    private long groupId;
    private long studentId;
    private Integer position;
    private String iconName;
    private String guid;
    /**
     * Sync counter; resurrectV2 uses it as the threshold when no lastUpdate is passed.
     */
    private Integer counterLastupdate;
    /**
     * Deletion flag; the queries in this class treat 1 as deleted and 0 as live.
     */
    private Integer deleted;
    private Date updatedAt;
    private String subgroup;

    /**
     * updateFieldsFromEntity copies studentGroupBaseId from an incoming entity, but never
     * groupBaseId.
     */
    private Long studentGroupBaseId;
    private Long groupBaseId;

    /**
     * Not set by any constructor. updateRelationsGuid fills it from groupId, and
     * updateRelationsFromEntity reads it on an incoming entity to find the local group id.
     */
    private String groupGuid;

    /**
     * Counterpart of groupGuid for the student: filled from studentId and resolved back to a local
     * id the same way.
     */
    private String studentGuid;

    /**
     * Cached group, valid only while group__resolvedKey equals groupId.
     */
    private Group group;

    private Student student;

    /**
     * Each to-many list below is null until its getter first queries it, and reset sets it back to
     * null.
     */
    private List<ColumnValue> columnValueList;

    private List<Event> eventList;

    private List<Note> noteList;

    private List<Seat> seatList;

    private List<WorkGroupStudentGroup> workGroupStudentGroupList;

    private List<StudentGroupExternal> studentGroupExternalList;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient StudentGroupDao myDao;

    /**
     * Null until first load. When it no longer equals groupId, the next getGroup reloads; for
     * example, resolved at 7 and then setGroupId(9) means 7 != 9, so a fresh load happens.
     */
    private Long group__resolvedKey;

    private Long student__resolvedKey;

    public StudentGroup() {
    }

    public StudentGroup(Long id) {
        this.id = id;
    }

    /**
     * Sets only persisted columns; guids, cached relations and the session stay unset until
     * attached or filled.
     */
    public StudentGroup(Long id, long groupId, long studentId, Integer position, String iconName, String guid, Integer counterLastupdate, Integer deleted, Date updatedAt, String subgroup, Long studentGroupBaseId, Long groupBaseId) {
        this.id = id;
        this.groupId = groupId;
        this.studentId = studentId;
        this.position = position;
        this.iconName = iconName;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.subgroup = subgroup;
        this.studentGroupBaseId = studentGroupBaseId;
        this.groupBaseId = groupBaseId;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // myDao follows the session, so passing null detaches the entity, and update, refresh,
        // delete, hardDelete and resurrect then throw.
        myDao = daoSession != null ? daoSession.getStudentGroupDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getStudentId() {
        return studentId;
    }

    public void setStudentId(long studentId) {
        this.studentId = studentId;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Integer getCounterLastupdate() {
        return counterLastupdate;
    }

    public void setCounterLastupdate(Integer counterLastupdate) {
        this.counterLastupdate = counterLastupdate;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getSubgroup() {
        return subgroup;
    }

    public void setSubgroup(String subgroup) {
        this.subgroup = subgroup;
    }

    public Long getStudentGroupBaseId() {
        return studentGroupBaseId;
    }

    public void setStudentGroupBaseId(Long studentGroupBaseId) {
        this.studentGroupBaseId = studentGroupBaseId;
    }

    public Long getGroupBaseId() {
        return groupBaseId;
    }

    public void setGroupBaseId(Long groupBaseId) {
        this.groupBaseId = groupBaseId;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Group getGroup() {
        long __key = this.groupId;
        // Reloads on first access or after groupId changed. The load runs outside the lock and
        // only the two assignments are synchronized; greenDAO's load yields null when no row has
        // that id.
        if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupDao targetDao = daoSession.getGroupDao();
            Group groupNew = targetDao.load(__key);
            synchronized (this) {
                group = groupNew;
                group__resolvedKey = __key;
            }
        }
        return group;
    }

    public void setGroup(Group group) {
        if (group == null) {
            throw new DaoException(
                    "To-one property 'groupId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.group = group;
            // Keeps groupId, the cached object and the resolved key in step, so the next getGroup
            // returns this object without a query.
            groupId = group.getId();
            group__resolvedKey = groupId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Student getStudent() {
        long __key = this.studentId;
        // Same lazy pattern as getGroup, keyed on studentId.
        if (student__resolvedKey == null || !student__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StudentDao targetDao = daoSession.getStudentDao();
            Student studentNew = targetDao.load(__key);
            synchronized (this) {
                student = studentNew;
                student__resolvedKey = __key;
            }
        }
        return student;
    }

    public void setStudent(Student student) {
        if (student == null) {
            throw new DaoException(
                    "To-one property 'studentId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.student = student;
            // The id is written together with the resolved key, so getStudent will not reload a
            // row for the object just set.
            studentId = student.getId();
            student__resolvedKey = studentId;
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<ColumnValue> getColumnValueList() {
        // Queries by this entity's id outside the lock, then checks again inside it. If another
        // thread stored a list first, that list is kept and this result is dropped. The list is
        // cached until resetColumnValueList is called.
        if (columnValueList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnValueDao targetDao = daoSession.getColumnValueDao();
            List<ColumnValue> columnValueListNew = targetDao
                    ._queryStudentGroup_ColumnValueList(id);
            synchronized (this) {
                if (columnValueList == null) {
                    columnValueList = columnValueListNew;
                }
            }
        }
        return columnValueList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetColumnValueList() {
        columnValueList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Event> getEventList() {
        // Same cached, double-checked loading as getColumnValueList, for events.
        if (eventList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EventDao targetDao = daoSession.getEventDao();
            List<Event> eventListNew = targetDao._queryStudentGroup_EventList(id);
            synchronized (this) {
                if (eventList == null) {
                    eventList = eventListNew;
                }
            }
        }
        return eventList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetEventList() {
        eventList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Note> getNoteList() {
        // Same cached, double-checked loading, for notes.
        if (noteList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NoteDao targetDao = daoSession.getNoteDao();
            List<Note> noteListNew = targetDao._queryStudentGroup_NoteList(id);
            synchronized (this) {
                if (noteList == null) {
                    noteList = noteListNew;
                }
            }
        }
        return noteList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetNoteList() {
        noteList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Seat> getSeatList() {
        // Same cached, double-checked loading, for seats; getSeatForSeatingPlan reads this cache.
        if (seatList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SeatDao targetDao = daoSession.getSeatDao();
            List<Seat> seatListNew = targetDao._queryStudentGroup_SeatList(id);
            synchronized (this) {
                if (seatList == null) {
                    seatList = seatListNew;
                }
            }
        }
        return seatList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetSeatList() {
        seatList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<WorkGroupStudentGroup> getWorkGroupStudentGroupList() {
        // Same cached, double-checked loading, for work-group links; getWorkGroups reads this
        // cache.
        if (workGroupStudentGroupList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            WorkGroupStudentGroupDao targetDao = daoSession.getWorkGroupStudentGroupDao();
            List<WorkGroupStudentGroup> workGroupStudentGroupListNew = targetDao
                    ._queryStudentGroup_WorkGroupStudentGroupList(id);
            synchronized (this) {
                if (workGroupStudentGroupList == null) {
                    workGroupStudentGroupList = workGroupStudentGroupListNew;
                }
            }
        }
        return workGroupStudentGroupList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetWorkGroupStudentGroupList() {
        workGroupStudentGroupList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<StudentGroupExternal> getStudentGroupExternalList() {
        // Same cached, double-checked loading, for external links; hasExternalType resets it
        // before every read.
        if (studentGroupExternalList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StudentGroupExternalDao targetDao = daoSession.getStudentGroupExternalDao();
            List<StudentGroupExternal> studentGroupExternalListNew = targetDao
                    ._queryStudentGroup_StudentGroupExternalList(id);
            synchronized (this) {
                if (studentGroupExternalList == null) {
                    studentGroupExternalList = studentGroupExternalListNew;
                }
            }
        }
        return studentGroupExternalList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetStudentGroupExternalList() {
        studentGroupExternalList = null;
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /* Personalizado */

    public void createRelatedColumnValues() {
        // Ensures the student has a column value for every column config from the two group
        // lookups, and recalculates most of them. Values that already exist are reused, not
        // recreated.
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        // getGroup also throws if detached, but the session is checked first because it is used
        // directly for the insert below.
        Group group = getGroup();
        group.resetTabList();
        // Processed in list order: every config from the first lookup, then those from the second.
        List<ColumnConfig> columnConfigList = new ArrayList<>();
        columnConfigList.addAll(group.getColumnConfigListWithoutDependencies());
        columnConfigList.addAll(group.getColumnConfigListWithSmartSort());

        for (ColumnConfig columnConfig : columnConfigList) {
            ColumnValue columnValue = columnConfig.getColumnValueByStudentGroup(this);
            // Only a missing value is generated and inserted; an existing value is kept as is.
            if (columnValue == null) {
                columnValue = ColumnValue.generateDefault(daoSession, columnConfig, this, true);
                daoSession.getColumnValueDao().insert(columnValue);
            }
            // Values for calculated group skill or standard columns are created when missing but
            // never force-recalculated here.
            if (!columnConfig.isCalculatedGroupSkillColumn() &&
                    !columnConfig.isCalculatedGroupStandardColumn()) {
                columnValue.updateForcingRecalculation();
            }
        }
    }

    @Override
    public void delete() {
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

        // Dependents are resurrected before the row itself, the opposite order from delete.
        resurrectRelationships();

        myDao.resurrect(this);
    }

    public void deleteRelationships() {

        // The student's cached list is reset so the count comes from the database after this row's
        // own delete. The student is deleted as well only when that fresh list is empty.
        Student student = getStudent();
        if (student != null) {
            student.resetStudentGroupList();

            if (student.getStudentGroupList().size() == 0) {
                student.delete();
            }
        }

        // Each list is reset before it is iterated so a stale cache cannot skip rows added since
        // it was loaded.
        resetColumnValueList();
        for (ColumnValue columnValue : getColumnValueList()) {
            columnValue.delete();
        }

        resetEventList();
        for (Event event : getEventList()) {
            event.delete();
        }

        resetNoteList();
        for (Note note : getNoteList()) {
            note.delete();
        }

        // File relations are linked by type plus this entity's guid rather than by id, so they are
        // looked up with a query.
        FileRelationDao fileRelationDao = daoSession.getFileRelationDao();
        List<FileRelation> fileRelationList = fileRelationDao.queryBuilder()
                .where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_STUDENT_GROUP),
                        FileRelationDao.Properties.RelatedObjectGuid.eq(getGuid()))
                .build().list();
        for (FileRelation fileRelation : fileRelationList) {
            fileRelation.delete();
        }

        resetSeatList();
        for (Seat seat : getSeatList()) {
            seat.delete();
        }

        resetWorkGroupStudentGroupList();
        for (WorkGroupStudentGroup workGroupStudentGroup : getWorkGroupStudentGroupList()) {
            workGroupStudentGroup.delete();
        }

        resetStudentGroupExternalList();
        for (StudentGroupExternal studentGroupExternal : getStudentGroupExternalList()) {
            studentGroupExternal.delete();
        }
    }

    public void resurrectRelationships() {
        // Only external links are brought back here, in position order and then by guid; other
        // dependents stay deleted. resurrectV2 handles them with a time threshold.
        List<StudentGroupExternal> studentGroupExternalList = daoSession
                .getStudentGroupExternalDao().syncQueryBuilder()
                .where(StudentGroupExternalDao.Properties.StudentGroupId.eq(id))
                .orderRaw("POSITION ASC,GUID ASC")
                .build().list();
        for (StudentGroupExternal studentGroupExternal : studentGroupExternalList) {
            studentGroupExternal.resurrect();
        }
    }

    public ColumnValue getColumnValueByColumnConfig(ColumnConfig columnConfig) {

        // Queries the table directly instead of using the cached columnValueList, so the answer
        // reflects the database now. It returns the first match or null.
        QueryBuilder<ColumnValue> columnValueBuilder = daoSession.getColumnValueDao()
                .queryBuilder();
        columnValueBuilder
                .where(ColumnValueDao.Properties.StudentGroupId
                                .eq(getId()),
                        ColumnValueDao.Properties.ColumnConfigId
                                .eq(columnConfig.getId())
                );
        Query<ColumnValue> columnValueQuery = columnValueBuilder.build();

        List<ColumnValue> columnValueList = columnValueQuery.list();
        return columnValueList.size() > 0 ? columnValueList.get(0) : null;
    }

    /**
     * Starts at -1, so the result is -1 for an empty list or one where every position is null.
     * Example: positions [2, null, 5] give 5, and max + 1 yields 0 for an empty list.
     */
    public static Integer getMaxPosition(List<StudentGroup> studentGroupList) {
        Integer result = -1;
        for (StudentGroup studentGroup : studentGroupList) {
            if (studentGroup.getPosition() != null && studentGroup.getPosition() > result) {
                result = studentGroup.getPosition();
            }
        }
        return result;
    }

    public Seat getSeatForSeatingPlan(SeatingPlan seatingPlan) {
        // Uses the cached seat list and returns the first seat whose plan equals the argument, or
        // null.
        for (Seat seat : getSeatList()) {
            if (seat.getSeatingPlan() != null && seat.getSeatingPlan().equals(seatingPlan)) {
                return seat;
            }
        }
        return null;
    }

    public ArrayList<WorkGroup> getWorkGroups() {
        ArrayList<WorkGroup> result = new ArrayList<>();

        // One entry per work-group link, in the cached list's order.
        for (WorkGroupStudentGroup workGroupStudentGroup : getWorkGroupStudentGroupList()) {
            result.add(workGroupStudentGroup.getWorkGroup());
        }

        return result;
    }

    @Override
    public <S extends AdditioBaseDao<StudentGroup, Long>> S getEntityDao(DaoSession daoSession) {
        // Unchecked cast; if the caller's S is not compatible with StudentGroupDao, a
        // ClassCastException is raised where the result is used.
        return (S) daoSession.getStudentGroupDao();
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        // Dependents are removed before the row. Unlike deleteRelationships, the student is left
        // untouched here.
        hardDeleteRelationships();

        myDao.hardDelete(this);
    }

    public void hardDeleteRelationships() {
        // Each dependent table is queried directly, not through the cached lists, so every
        // matching row is removed whatever the cache holds.
        List<ColumnValue> columnValueList = daoSession.getColumnValueDao().syncQueryBuilder()
                .where(ColumnValueDao.Properties.StudentGroupId.eq(getId())).build().list();
        for (ColumnValue columnValue : columnValueList) {
            columnValue.hardDelete();
        }

        List<Event> eventList = daoSession.getEventDao().syncQueryBuilder()
                .where(EventDao.Properties.StudentGroupId.eq(getId())).build().list();
        for (Event event : eventList) {
            event.hardDelete();
        }

        List<Note> noteList = daoSession.getNoteDao().syncQueryBuilder()
                .where(NoteDao.Properties.StudentGroupId.eq(getId()))
                .build().list();
        for (Note note : noteList) {
            note.hardDelete();
        }

        // Matched by type and guid, as in deleteRelationships.
        List<FileRelation> fileRelationList = daoSession.getFileRelationDao().syncQueryBuilder()
                .where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_STUDENT_GROUP),
                        FileRelationDao.Properties.RelatedObjectGuid.eq(getGuid()))
                .build().list();
        for (FileRelation fileRelation : fileRelationList) {
            fileRelation.hardDelete();
        }

        List<Seat> seatList = daoSession.getSeatDao().syncQueryBuilder()
                .where(SeatDao.Properties.StudentGroupId.eq(getId())).build().list();
        for (Seat seat : seatList) {
            seat.hardDelete();
        }

        List<WorkGroupStudentGroup> workGroupStudentGroupList = daoSession
                .getWorkGroupStudentGroupDao().syncQueryBuilder()
                .where(WorkGroupStudentGroupDao.Properties.StudentGroupId.eq(getId())).build()
                .list();
        for (WorkGroupStudentGroup workGroupStudentGroup : workGroupStudentGroupList) {
            workGroupStudentGroup.hardDelete();
        }

        List<StudentGroupExternal> studentGroupExternalList = daoSession
                .getStudentGroupExternalDao().syncQueryBuilder()
                .where(StudentGroupExternalDao.Properties.StudentGroupId.eq(getId())).build().list();
        for (StudentGroupExternal studentGroupExternal : studentGroupExternalList) {
            studentGroupExternal.hardDelete();
        }

    }

    @Override
    public List<StudentGroup> getSynchronizationList(Synchronization synchronization, String table,
                                                     int api, String type, int limit, int offset) {
        // Delegates paging (limit, offset) and filtering to the Synchronization object.
        return synchronization.getStudentGroupList(table, api, type, limit, offset);
    }

    public static List<StudentGroup> getEntityListByStudentAndGroupNotDeleted(DaoSession daoSession,
                                                                              Long studentId, Long groupId) {
        // Filters on student id and group id only; rows are returned whatever their deleted value.
        return daoSession.getStudentGroupDao().queryBuilder()
                .where(StudentGroupDao.Properties.StudentId.eq(studentId),
                        StudentGroupDao.Properties.GroupId.eq(groupId)).list();
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored, so it is inserted; otherwise the existing row
        // is updated.
        if (id != null) {
            daoSession.getStudentGroupDao().update(this);
        } else {
            daoSession.getStudentGroupDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(StudentGroup updaterEntity) {
        // Only these five fields are copied. The id, guid, counter, updatedAt and relation ids are
        // kept; relation ids are handled by updateRelationsFromEntity.
        position = updaterEntity.position;
        iconName = updaterEntity.iconName;
        deleted = updaterEntity.deleted;
        subgroup = updaterEntity.subgroup;
        studentGroupBaseId = updaterEntity.studentGroupBaseId;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, StudentGroup entity) {
        // Maps the incoming group guid to this device's group id using the first match. When the
        // guid is null or unknown, groupId keeps its current value.
        if (entity.groupGuid != null) {
            List<Group> ed = daoSession.getGroupDao().syncQueryBuilder().where(
                    GroupDao.Properties.Guid.eq(entity.groupGuid)).list();

            if (ed.size() > 0) {
                groupId = ed.get(0).getId();
            }
        }
        // Same guid-to-id mapping for the student.
        if (entity.studentGuid != null) {
            List<Student> sd = daoSession.getStudentDao().syncQueryBuilder().where(
                    StudentDao.Properties.Guid.eq(entity.studentGuid)).list();
            if (sd.size() > 0) {
                studentId = sd.get(0).getId();
            }
        }
    }

    public void updateRelationsGuid(DaoSession daoSession) {
        // Reverse of updateRelationsFromEntity: fills the guids from the local ids. A guid is left
        // unchanged when no row has that id.
        List<Group> ed = daoSession.getGroupDao().syncQueryBuilder().where(
                GroupDao.Properties.Id.eq(groupId)).list();

        if (ed.size() > 0) {
            groupGuid = ed.get(0).getGuid();
        }

        List<Student> sd = daoSession.getStudentDao().syncQueryBuilder().where(
                StudentDao.Properties.Id.eq(studentId)).list();
        if (sd.size() > 0) {
            studentGuid = sd.get(0).getGuid();
        }
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession,
                                         Synchronization synchronization, int api, String action,
                                         String table, List<StudentGroup> entities) {
        // Delegates sending the batch to the Synchronization object along with the api, action and
        // table.
        synchronization.updateStudentGroupList(api, action, table, entities);
    }

    public void reviewIntegrity() {
        // Looks up the linked student by getStudentId() and resurrects it when its deleted flag
        // equals 1. Nothing happens when no row matches.
        List<Student> studentList = daoSession.getStudentDao().syncQueryBuilder()
                .where(StudentGroupDao.Properties.Id.eq(getStudentId())).build().list();
        if (studentList.size() > 0) {
            Student student = studentList.get(0);
            if (student.getDeleted().equals(1)) {
                student.resurrect();
            }
        }
    }

    public static List<String> getNotSerializableFields() {
        // Field names of the lazily loaded relations, as opposed to the persisted columns.
        List<String> result = new ArrayList<>();
        result.add("group");
        result.add("student");
        result.add("columnValueList");
        result.add("eventList");
        result.add("noteList");
        result.add("seatList");
        result.add("workGroupStudentGroupList");
        result.add("studentGroupExternalList");
        return result;
    }

    @Override
    public String getBreadcrumbName() {
        // Goes through getStudent, so it throws when detached.
        return getStudent().getFullName(daoSession);
    }

    @Override
    public List<String> getBreadcrumbs() {
        // This entry's own name comes first, followed by the group's breadcrumbs, so the list runs
        // from this entry up to its group.
        List<String> result = new ArrayList<>();
        result.add(getBreadcrumbName());
        Group group = getGroup();
        if (group != null) {
            result.addAll(getGroup().getBreadcrumbs());
        }
        return result;
    }

    @Override
    public Integer getBreadcrumbColor() {
        Group group = getGroup();
        if (group != null) {
            return group.getBreadcrumbColor();
        }
        // Falls back to 0 when the group row could not be loaded.
        return 0;
    }

    @Override
    public StudentGroupDao getDao(Context context) {
        // Uses the application-wide session rather than this entity's attached one. The
        // application context must be an AppCommons, or the cast throws ClassCastException.
        return ((AppCommons)(context.getApplicationContext())).getDaoSession().getStudentGroupDao();
    }

    /**
     * Resets the cached external list on every call, so each check queries the database. It stops
     * at the first element whose type equals the argument.
     */
    private Boolean hasExternalType(Integer externalType) {
        Boolean found = false;
        resetStudentGroupExternalList();
        List<StudentGroupExternal> studentGroupExternalList = getStudentGroupExternalList();
        if (studentGroupExternalList != null) {
            for (StudentGroupExternal externalElement : studentGroupExternalList) {
                if (externalElement.getType().equals(externalType)) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public Boolean isAttachedInDAO(){
        // The is* type checks use this to return false rather than let the lazy getter throw.
        return (daoSession != null);
    }

    public void resurrect(Boolean skipRelationships){
        // skipRelationships is unboxed, so a null argument throws NullPointerException.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        if (!skipRelationships) {
            resurrectRelationships();
        }

        myDao.resurrect(this);
    }

    /**
     * Resurrects this row and then the dependents that are marked deleted with a counter at or
     * above lastUpdate. For example, with lastUpdate 120, an event with counter 125 is resurrected
     * and one with counter 118 stays deleted. Work-group links are not touched here.
     */
    public void resurrectV2(Integer lastUpdate){

        // no device last update
        if (lastUpdate == null) {
            // With no threshold given, this row's own counter is used as the threshold.
            lastUpdate = getCounterLastupdate();
        }

        // perform the StudentGroup resurrection
        this.resurrect(true);

        // getStudent yields null when loading the student row finds nothing. A fallback query on
        // the same id then resurrects any student it finds and re-links it through setStudent,
        // which also updates the cached key. A student that getStudent did return is not
        // resurrected.
        if (getStudent() == null) {
            WhereCondition studentId = StudentDao.Properties.Id.eq(getStudentId());
            List<Student> studentList = daoSession.getStudentDao()
                    .syncQueryBuilder().where(studentId).build().list();
            if (studentList.size() > 0) {
                Student student = studentList.get(0);
                student.resurrect();
                setStudent(student);
            }
        }

        // Resurrect the related ColumnValue
        String whereQuery = " INNER JOIN COLUMN_CONFIG C ON " + "T." + ColumnValueDao.Properties.ColumnConfigId.columnName + " = C." + ColumnConfigDao.Properties.Id.columnName + " WHERE C." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND T." + ColumnValueDao.Properties.Deleted.columnName + " = 1 AND T." + ColumnValueDao.Properties.StudentGroupId.columnName + " = " + this.getId() + " AND T." + ColumnValueDao.Properties.CounterLastupdate.columnName + " >= " + lastUpdate;
        // Raw SQL where "T" is greenDAO's alias for the column value table. The join keeps only
        // values whose column config has deleted = 0, so values of deleted columns stay deleted.
        // The id and threshold are concatenated into the SQL text.
        Query<ColumnValue> query = daoSession.getColumnValueDao().queryRawCreate(whereQuery);
        List<ColumnValue> listColumnValue = query.list();
        for (ColumnValue columnValue : listColumnValue) {
            columnValue.resurrect();
        }

        // Resurrect the related Event
        WhereCondition whereStudentGroup = EventDao.Properties.StudentGroupId.eq(this.getId());
        WhereCondition whereDeleted = EventDao.Properties.Deleted.eq(1);
        WhereCondition whereLastUpdate = EventDao.Properties.CounterLastupdate.ge(lastUpdate);
        // Events, notes, seats and external links below use the same three conditions: this id,
        // deleted = 1, and counter at or above the threshold.
        List<Event> listEvent = daoSession.getEventDao()
                .syncQueryBuilder().where(whereStudentGroup, whereDeleted, whereLastUpdate).build().list();
        for (Event event : listEvent) {
            event.resurrect();
        }

        // Resurrect the related Note
        whereStudentGroup = NoteDao.Properties.StudentGroupId.eq(this.getId());
        whereDeleted = NoteDao.Properties.Deleted.eq(1);
        whereLastUpdate = NoteDao.Properties.CounterLastupdate.ge(lastUpdate);
        List<Note> listNote = daoSession.getNoteDao()
                .syncQueryBuilder().where(whereStudentGroup, whereDeleted, whereLastUpdate).build().list();
        for (Note note : listNote) {
            note.resurrect();
        }

        // Resurrect the related FileRelation
        WhereCondition whereType = FileRelationDao.Properties.Type.eq(FileRelation.TYPE_STUDENT_GROUP);
        // File relations are matched by type and this entity's guid instead of by id, plus the
        // same deleted and counter conditions.
        WhereCondition whereRelateObjectGuid = FileRelationDao.Properties.RelatedObjectGuid.eq(this.getGuid());
        whereDeleted = FileRelationDao.Properties.Deleted.eq(1);
        whereLastUpdate = FileRelationDao.Properties.CounterLastupdate.ge(lastUpdate);
        List<FileRelation> listFileRelation = daoSession.getFileRelationDao()
                .syncQueryBuilder().where(whereType, whereRelateObjectGuid, whereDeleted, whereLastUpdate).build().list();
        for (FileRelation fileRelation : listFileRelation) {
            fileRelation.resurrect();
        }

        // Resurrect the related Seat
        whereStudentGroup = SeatDao.Properties.StudentGroupId.eq(this.getId());
        whereDeleted = SeatDao.Properties.Deleted.eq(1);
        whereLastUpdate = SeatDao.Properties.CounterLastupdate.ge(lastUpdate);
        List<Seat> listSeat = daoSession.getSeatDao()
                .syncQueryBuilder().where(whereStudentGroup, whereDeleted, whereLastUpdate).build().list();
        for (Seat seat : listSeat) {
            seat.resurrect();
        }

        // Resurrect the related StudentGroupExternal
        WhereCondition whereStudentGroupId = StudentGroupExternalDao.Properties.StudentGroupId.eq(id);
        whereDeleted = StudentGroupExternalDao.Properties.Deleted.eq(1);
        whereLastUpdate = StudentGroupExternalDao.Properties.CounterLastupdate.ge(lastUpdate);

        List<StudentGroupExternal> listStudentGroupExternal = daoSession.getStudentGroupExternalDao()
                .syncQueryBuilder().where(whereStudentGroupId, whereDeleted, whereLastUpdate).build().list();
        for (StudentGroupExternal studentGroupExternal : listStudentGroupExternal) {
            studentGroupExternal.resurrect();
        }
    }

    // External type 4
    public Boolean isEducamos() {
        // Returns false when detached instead of throwing. When attached, every call re-queries
        // the external links.
        return isAttachedInDAO()? hasExternalType(4) : false;
    }

    // External type 6
    public Boolean isPolp() {
        // Same pattern for external type 6.
        return isAttachedInDAO()? hasExternalType(6) : false;
    }

    // External type 5
    public Boolean isMoodle(){
        // Same pattern for external type 5.
        return isAttachedInDAO()? hasExternalType(5) : false;
    }
}
