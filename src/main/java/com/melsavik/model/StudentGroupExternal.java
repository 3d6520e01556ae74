/*
 * Holds one external record tied to a StudentGroup row: a type, an external id and link, plus the
 * guid, deleted value, update time and counter used by synchronization. Once the DAO attaches it
 * and sets its session, the to-one studentGroup relation loads lazily through StudentGroupDao. The
 * update, refresh, delete, resurrect and hardDelete methods then go through
 * StudentGroupExternalDao, and a detached instance throws DaoException instead. For
 * synchronization the relation travels as studentGroupGuid: updateRelationsGuid turns the local
 * studentGroupId into that guid, and updateRelationsFromEntity turns a received guid back into a
 * local id.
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
 * Entity mapped to table "STUDENT_GROUP_EXTERNAL".
 */
public class StudentGroupExternal extends AdditioSuperClass<StudentGroupExternal> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer type;
    private String externalId;
    private String externalLink;
    private Long studentGroupId;
    private java.util.Date updatedAt;
    private String guid;
    private Integer deleted;
    private Integer counterLastupdate;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String studentGroupGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient StudentGroupExternalDao myDao;

    private StudentGroup studentGroup;
    /**
     * Id of the StudentGroup currently held in studentGroup; getStudentGroup reloads whenever it
     * differs from studentGroupId.
     */
    private Long studentGroup__resolvedKey;

    public StudentGroupExternal() {
    }

    public StudentGroupExternal(Long id) {
        this.id = id;
    }

    /**
     * Takes every persisted field; studentGroupGuid is not among them and starts as null.
     */
    public StudentGroupExternal(Long id, Integer type, String externalId, String externalLink, Long studentGroupId, java.util.Date updatedAt, String guid, Integer deleted, Integer counterLastupdate) {
        this.id = id;
        this.type = type;
        this.externalId = externalId;
        this.externalLink = externalLink;
        this.studentGroupId = studentGroupId;
        this.updatedAt = updatedAt;
        this.guid = guid;
        this.deleted = deleted;
        this.counterLastupdate = counterLastupdate;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so the active-entity methods throw again afterwards.
        myDao = daoSession != null ? daoSession.getStudentGroupExternalDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }

    public Long getStudentGroupId() {
        return studentGroupId;
    }

    public void setStudentGroupId(Long studentGroupId) {
        this.studentGroupId = studentGroupId;
    }

    @Override
    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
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
    public Integer getDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    @Override
    public Integer getCounterLastupdate() {
        return counterLastupdate;
    }

    @Override
    public void setCounterLastupdate(Integer counterLastupdate) {
        this.counterLastupdate = counterLastupdate;
    }

    /** To-one relationship, resolved on first access. */
    public StudentGroup getStudentGroup() {
        Long __key = this.studentGroupId;
        // Example: after a load for id 5, changing studentGroupId to 7 makes the keys differ, so
        // the next call loads group 7. While the keys match, the cached object is returned without
        // a query.
        if (studentGroup__resolvedKey == null || !studentGroup__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StudentGroupDao targetDao = daoSession.getStudentGroupDao();
            // The load runs outside the lock; only the two assignments are synchronized, so the
            // object and its key change together.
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
            // Setting a group also sets studentGroupId from its id and marks it resolved, so the
            // next get returns this object without loading; null clears both.
            studentGroupId = studentGroup == null ? null : studentGroup.getId();
            studentGroup__resolvedKey = studentGroupId;
        }
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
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
        // The row goes through the DAO first and the relationships after, though they are empty
        // for this entity; resurrect and hardDelete handle relationships before the row.
        myDao.delete(this);
        deleteRelationships();
    }

    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        resurrectRelationships();
        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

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
    public <S extends AdditioBaseDao<StudentGroupExternal, Long>> S getEntityDao(DaoSession session) {
        // Unchecked cast to the caller's type S; it holds only when S is StudentGroupExternalDao
        // or one of its supertypes.
        return (S) session.getStudentGroupExternalDao();
    }

    @Override
    public StudentGroupExternalDao getDao(Context context) {
        // Requires the application context to be an AppCommons; otherwise the cast throws
        // ClassCastException.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getStudentGroupExternalDao();
    }

    @Override
    public List<StudentGroupExternal> getSynchronizationList(Synchronization synchronization, String updateDateFrom,
            int counterLastUpdateFrom, String updateDateTo, int counterLastUpdateTo, int limit) {
        return synchronization.getStudentGroupExternalList(updateDateFrom, counterLastUpdateFrom, updateDateTo, counterLastUpdateTo, limit);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int userId,
            String updateDateFrom, String updateDateTo, List<StudentGroupExternal> list) {
        synchronization.updateStudentGroupExternalList(userId, updateDateFrom, updateDateTo, list);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A non-null id means the row already exists locally and is updated; otherwise it is
        // inserted.
        if (this.id != null) {
            daoSession.getStudentGroupExternalDao().update(this);
        } else {
            daoSession.getStudentGroupExternalDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(StudentGroupExternal entity) {
        // Only type, externalId, externalLink and deleted are copied. The guid, updatedAt and
        // counter are not touched here, and the relation is set by updateRelationsFromEntity.
        this.type = entity.type;
        this.externalId = entity.externalId;
        this.externalLink = entity.externalLink;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, StudentGroupExternal entity) {
        // Without a guid, studentGroupId stays as it is. Otherwise the first StudentGroup with
        // that guid supplies the id, and no match also leaves it unchanged.
        if (entity.studentGroupGuid != null) {
            List<StudentGroup> studentGroupList = daoSession.getStudentGroupDao().syncQueryBuilder()
                    .where(StudentGroupDao.Properties.Guid.eq(entity.studentGroupGuid)).list();
            if (studentGroupList.size() > 0) {
                this.studentGroupId = studentGroupList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // When a related row is found, its guid is copied into studentGroupGuid; otherwise the
        // previous value stays.
        StudentGroup studentGroupRelation = StudentGroup.getEntityById(daoSession, new StudentGroup(), this.studentGroupId, true);
        if (studentGroupRelation != null) {
            this.studentGroupGuid = studentGroupRelation.getGuid();
        }
    }

    /** Names of the fields that hold relation objects and are left out of serialization. */
    public static List<String> getNotSerializableFields() {
        // A new list is built on each call, so callers may change it freely.
        List<String> result = new ArrayList<String>();
        result.add("studentGroup");
        return result;
    }

}
