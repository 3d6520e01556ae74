/*
 * Stores one link between a work group and a student group, with its position, guid,
 * counterLastupdate, deleted flag and updatedAt. WorkGroupStudentGroupDao calls __setDaoSession
 * when it attaches an entity. Until that happens, the relation getters and update, refresh,
 * delete, resurrect and hardDelete throw DaoException. Each related object is loaded lazily by its
 * id and cached together with the key it was loaded for. For synchronization, relations travel as
 * guids: updateRelationsGuid turns the local ids into guids, and updateRelationsFromEntity turns
 * received guids back into local ids.
 */
package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity mapped to table "WORK_GROUP_STUDENT_GROUP".
 */
public class WorkGroupStudentGroup extends AdditioSuperClass<WorkGroupStudentGroup> implements Serializable {

    /**
     * Java serialization checks this value on deserialization, so changing it stops instances
     * serialized earlier from being read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until the row is inserted, when the DAO's updateKeyAfterInsert sets it; insertOrUpdate
     * uses null here to choose between insert and update.
     */
    private Long id;
    private Integer position;
    private Long workGroupId;
    private Long studentGroupId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String workGroupGuid;
    /**
     * Neither guid field is a table column, so an entity read from the database has both null
     * until updateRelationsGuid fills them.
     */
    private String studentGroupGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient WorkGroupStudentGroupDao myDao;

    private WorkGroup workGroup;
    /**
     * The workGroupId that the cached workGroup was loaded for; getWorkGroup reloads whenever this
     * differs from workGroupId, so setting workGroupId directly is enough to invalidate the cache.
     */
    private Long workGroup__resolvedKey;

    private StudentGroup studentGroup;
    /**
     * Same role as workGroup__resolvedKey, keyed on studentGroupId.
     */
    private Long studentGroup__resolvedKey;

    public WorkGroupStudentGroup() {
    }

    public WorkGroupStudentGroup(Long id) {
        this.id = id;
    }

    /**
     * The arguments follow the table's column order, which is the order
     * WorkGroupStudentGroupDao.readEntity passes them in.
     */
    public WorkGroupStudentGroup(Long id, Integer position, Long workGroupId, Long studentGroupId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.position = position;
        this.workGroupId = workGroupId;
        this.studentGroupId = studentGroupId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the entity for every DAO-backed method
        // here.
        myDao = daoSession != null ? daoSession.getWorkGroupStudentGroupDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Long getWorkGroupId() {
        return workGroupId;
    }

    public void setWorkGroupId(Long workGroupId) {
        this.workGroupId = workGroupId;
    }

    public Long getStudentGroupId() {
        return studentGroupId;
    }

    public void setStudentGroupId(Long studentGroupId) {
        this.studentGroupId = studentGroupId;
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

    /** To-one relationship, resolved on first access. */
    public WorkGroup getWorkGroup() {
        Long __key = this.workGroupId;
        // For example, if the cache was loaded for key 5 and workGroupId is now 7, the keys differ
        // and the object is loaded again. With a null workGroupId the resolved key is also null,
        // so the lookup repeats on every call.
        if (workGroup__resolvedKey == null || !workGroup__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            WorkGroupDao targetDao = daoSession.getWorkGroupDao();
            // The load runs outside the lock; only the paired assignment below is synchronized, so
            // the cached object and its key always change together.
            WorkGroup workGroupNew = targetDao.load(__key);
            synchronized (this) {
                workGroup = workGroupNew;
                workGroup__resolvedKey = __key;
            }
        }
        return workGroup;
    }

    public void setWorkGroup(WorkGroup workGroup) {
        synchronized (this) {
            this.workGroup = workGroup;
            // Taking the id from the object keeps workGroupId and the cache consistent; passing
            // null clears the id as well, so getWorkGroup will look it up again.
            workGroupId = workGroup == null ? null : workGroup.getId();
            workGroup__resolvedKey = workGroupId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public StudentGroup getStudentGroup() {
        Long __key = this.studentGroupId;
        if (studentGroup__resolvedKey == null || !studentGroup__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StudentGroupDao targetDao = daoSession.getStudentGroupDao();
            StudentGroup studentGroupNew = targetDao.load(__key);
            synchronized (this) {
                studentGroup = studentGroupNew;
                studentGroup__resolvedKey = __key;
            }
        }
        return studentGroup;
    }

    public void setStudentGroup(StudentGroup studentGroup) {
        synchronized (this) {
            this.studentGroup = studentGroup;
            // As in setWorkGroup, the id and resolved key follow the object passed in, and null
            // clears both.
            studentGroupId = studentGroup == null ? null : studentGroup.getId();
            studentGroup__resolvedKey = studentGroupId;
        }
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes every column, including the guid-free relation ids, back to the row with this
        // entity's id.
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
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
        // The row is deleted before the relationship hook runs; here the hook does nothing.
        myDao.delete(this);
        deleteRelationships();
    }

    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Resurrect runs in the reverse order of delete: relationships first, then the entity
        // itself.
        resurrectRelationships();
        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Relationships are removed before the entity itself.
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    /**
     * This entity has no dependent relations, so all three relationship hooks are empty.
     */
    @Override
    public void deleteRelationships() {
    }

    @Override
    public void resurrectRelationships() {
    }

    @Override
    public void hardDeleteRelationships() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S extends AdditioBaseDao<WorkGroupStudentGroup, Long>> S getEntityDao(DaoSession session) {
        // The cast is unchecked; a caller that asks for a type other than WorkGroupStudentGroupDao
        // gets a ClassCastException where the result is used.
        return (S) session.getWorkGroupStudentGroupDao();
    }

    @Override
    public WorkGroupStudentGroupDao getDao(Context context) {
        // Assumes the application context is an AppCommons; any other application class makes the
        // cast throw ClassCastException.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getWorkGroupStudentGroupDao();
    }

    @Override
    public List<WorkGroupStudentGroup> getSynchronizationList(Synchronization synchronization, String updateDateFrom,
            int counterLastUpdateFrom, String updateDateTo, int counterLastUpdateTo, int limit) {
        return synchronization.getWorkGroupStudentGroupList(updateDateFrom, counterLastUpdateFrom, updateDateTo, counterLastUpdateTo, limit);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int userId,
            String updateDateFrom, String updateDateTo, List<WorkGroupStudentGroup> list) {
        synchronization.updateWorkGroupStudentGroupList(userId, updateDateFrom, updateDateTo, list);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        if (this.id != null) {
            // A set id is taken to mean the row already exists, so an entity received with an id
            // goes to update and never to insert.
            daoSession.getWorkGroupStudentGroupDao().update(this);
        } else {
            daoSession.getWorkGroupStudentGroupDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(WorkGroupStudentGroup entity) {
        // Only position and deleted are copied; the id, guid, counters, date and relation ids of
        // this entity stay as they are.
        this.position = entity.position;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, WorkGroupStudentGroup entity) {
        // The first local WorkGroup whose guid matches gives the id. If no row matches,
        // workGroupId keeps its previous value rather than being cleared.
        if (entity.workGroupGuid != null) {
            List<WorkGroup> workGroupList = daoSession.getWorkGroupDao().syncQueryBuilder()
                    .where(WorkGroupDao.Properties.Guid.eq(entity.workGroupGuid)).list();
            if (workGroupList.size() > 0) {
                this.workGroupId = workGroupList.get(0).getId();
            }
        }
        if (entity.studentGroupGuid != null) {
            // Same lookup for the student group: the first guid match wins, and no match leaves
            // studentGroupId unchanged.
            List<StudentGroup> studentGroupList = daoSession.getStudentGroupDao().syncQueryBuilder()
                    .where(StudentGroupDao.Properties.Guid.eq(entity.studentGroupGuid)).list();
            if (studentGroupList.size() > 0) {
                this.studentGroupId = studentGroupList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // When the related row is not found, workGroupGuid keeps whatever value it already had.
        WorkGroup workGroupRelation = WorkGroup.getEntityById(daoSession, new WorkGroup(), this.workGroupId, true);
        if (workGroupRelation != null) {
            this.workGroupGuid = workGroupRelation.getGuid();
        }
        StudentGroup studentGroupRelation = StudentGroup.getEntityById(daoSession, new StudentGroup(), this.studentGroupId, true);
        if (studentGroupRelation != null) {
            this.studentGroupGuid = studentGroupRelation.getGuid();
        }
    }

    /** Names of the fields that hold relation objects and are left out of serialization. */
    public static List<String> getNotSerializableFields() {
        // The strings must match the field names of the two cached relation objects exactly.
        List<String> result = new ArrayList<String>();
        result.add("workGroup");
        result.add("studentGroup");
        return result;
    }

}
