/*
 * Holds one row of the WORK_GROUP table: a titled, positioned work group that belongs to a Group.
 * Once WorkGroupDao attaches it through __setDaoSession, it also offers active-record operations.
 * The Group relation is loaded lazily from groupId and cached against the key it was loaded for.
 * The WorkGroupStudentGroup link rows are queried on demand for listing, deleting and
 * hard-deleting. During synchronization the relation travels as the group's guid:
 * updateRelationsGuid fills groupGuid from groupId, and updateRelationsFromEntity turns a received
 * groupGuid back into a local groupId.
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
 * Entity mapped to table "WORK_GROUP".
 */
public class WorkGroup extends AdditioSuperClass<WorkGroup> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until the row is inserted; insertOrUpdate relies on that null to choose between
     * insert and update.
     */
    private Long id;
    private String title;
    private Integer position;
    private Long groupId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String groupGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient WorkGroupDao myDao;

    /**
     * Cached Group object from the last resolution or setGroup call; the field name is what
     * getNotSerializableFields lists.
     */
    private Group group;
    /**
     * The groupId value that group was resolved for; comparing it to the current groupId tells
     * getGroup whether the cache is stale.
     */
    private Long group__resolvedKey;

    public WorkGroup() {
    }

    public WorkGroup(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the column order of WorkGroupDao.Properties, which is how readEntity calls
     * this constructor.
     */
    public WorkGroup(Long id, String title, Integer position, Long groupId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.title = title;
        this.position = position;
        this.groupId = groupId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity, so update, refresh, delete, resurrect and hardDelete
        // throw DaoException until it is attached again.
        myDao = daoSession != null ? daoSession.getWorkGroupDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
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
    public Group getGroup() {
        Long __key = this.groupId;
        // Reloads only when nothing is cached or groupId has changed since the last load. For
        // example, after a load for groupId 5 and then setGroupId(7), the keys 5 and 7 differ, so
        // the next call loads 7.
        if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupDao targetDao = daoSession.getGroupDao();
            // The load runs outside the lock, and only the swap of the cached pair is
            // synchronized, so the object and its key are always assigned together. A null groupId
            // or a missing row still caches null against that key.
            Group groupNew = targetDao.load(__key);
            synchronized (this) {
                group = groupNew;
                group__resolvedKey = __key;
            }
        }
        return group;
    }

    public void setGroup(Group group) {
        synchronized (this) {
            this.group = group;
            // Writes the foreign key from the object, so a null group clears groupId as well. The
            // resolved key is set to match, so the next getGroup call returns this object without
            // a query.
            groupId = group == null ? null : group.getId();
            group__resolvedKey = groupId;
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
        // The row is deleted first and its WorkGroupStudentGroup links afterwards; hardDelete
        // below uses the reverse order.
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
        // Links are hard-deleted before the work group itself.
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    @Override
    public void deleteRelationships() {
        List<WorkGroupStudentGroup> workGroupStudentGroupList = daoSession.getWorkGroupStudentGroupDao().queryBuilder()
                .where(WorkGroupStudentGroupDao.Properties.WorkGroupId.eq(this.id)).build().list();
        // Each link is deleted through its own delete method, so that link's own relationship
        // handling runs too.
        for (WorkGroupStudentGroup workGroupStudentGroup : workGroupStudentGroupList) {
            workGroupStudentGroup.delete();
        }
    }

    @Override
    public void resurrectRelationships() {
    }

    @Override
    public void hardDeleteRelationships() {
        List<WorkGroupStudentGroup> workGroupStudentGroupList = daoSession.getWorkGroupStudentGroupDao().syncQueryBuilder()
                .where(WorkGroupStudentGroupDao.Properties.WorkGroupId.eq(this.id)).build().list();
        for (WorkGroupStudentGroup workGroupStudentGroup : workGroupStudentGroupList) {
            workGroupStudentGroup.hardDelete();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S extends AdditioBaseDao<WorkGroup, Long>> S getEntityDao(DaoSession session) {
        // Unchecked cast: the caller's S must be WorkGroupDao or one of its supertypes, or the
        // assignment fails at runtime.
        return (S) session.getWorkGroupDao();
    }

    @Override
    public WorkGroupDao getDao(Context context) {
        // The application context must be an AppCommons, otherwise the cast throws
        // ClassCastException.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getWorkGroupDao();
    }

    @Override
    public List<WorkGroup> getSynchronizationList(Synchronization synchronization, String updateDateFrom,
            int counterLastUpdateFrom, String updateDateTo, int counterLastUpdateTo, int limit) {
        return synchronization.getWorkGroupList(updateDateFrom, counterLastUpdateFrom, updateDateTo, counterLastUpdateTo, limit);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int userId,
            String updateDateFrom, String updateDateTo, List<WorkGroup> list) {
        synchronization.updateWorkGroupList(userId, updateDateFrom, updateDateTo, list);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // An id is taken to mean the row already exists; a new entity with null id is inserted,
        // and WorkGroupDao.updateKeyAfterInsert writes the new row id back.
        if (this.id != null) {
            daoSession.getWorkGroupDao().update(this);
        } else {
            daoSession.getWorkGroupDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(WorkGroup entity) {
        // Copies only title, position and deleted; id, guid, groupId, counterLastupdate and
        // updatedAt of this entity stay as they are. groupId is handled separately by
        // updateRelationsFromEntity.
        this.title = entity.title;
        this.position = entity.position;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, WorkGroup entity) {
        // A null groupGuid leaves groupId untouched rather than clearing it.
        if (entity.groupGuid != null) {
            List<Group> groupList = daoSession.getGroupDao().syncQueryBuilder()
                    .where(GroupDao.Properties.Guid.eq(entity.groupGuid)).list();
            // If several groups share the guid, the first one returned wins; if none match,
            // groupId keeps its old value.
            if (groupList.size() > 0) {
                this.groupId = groupList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // The reverse of updateRelationsFromEntity: it fills groupGuid from the local groupId.
        // groupGuid keeps its previous value when no Group is found.
        Group groupRelation = Group.getEntityById(daoSession, new Group(), this.groupId, true);
        if (groupRelation != null) {
            this.groupGuid = groupRelation.getGuid();
        }
    }

    /** Names of the fields that hold relation objects and are left out of serialization. */
    public static List<String> getNotSerializableFields() {
        // The single name matches the lazily cached relation field group.
        List<String> result = new ArrayList<String>();
        result.add("group");
        return result;
    }

    /**
     * Returns the student groups of this work group, in the order of their links. Links that are
     * soft-deleted, and links whose student group is gone, are left out.
     */
    public ArrayList<StudentGroup> getStudentsGroup() {
        // Sorted by the link's Position ascending, so link positions 2, 0, 1 come back in the
        // order 0, 1, 2.
        List<WorkGroupStudentGroup> workGroupStudentGroupList = daoSession.getWorkGroupStudentGroupDao().queryBuilder()
                .where(WorkGroupStudentGroupDao.Properties.WorkGroupId.eq(this.id))
                .orderAsc(WorkGroupStudentGroupDao.Properties.Position).build().list();

        ArrayList<StudentGroup> studentGroupList = new ArrayList<StudentGroup>();
        for (WorkGroupStudentGroup workGroupStudentGroup : workGroupStudentGroupList) {
            StudentGroup studentGroup = workGroupStudentGroup.getStudentGroup();
            // getStudentGroup can yield null, and such links are skipped, so the result can be
            // shorter than the link list.
            if (studentGroup != null) {
                studentGroupList.add(studentGroup);
            }
        }
        return studentGroupList;
    }

    /** Returns the work groups of the given group that are not soft-deleted. */
    public static ArrayList<WorkGroup> getAllWorkGroupsFromGroup(DaoSession daoSession, Group group) {
        // group must not be null, since group.getId() is called on it. The query result is copied
        // into a new ArrayList to match the return type.
        return new ArrayList<WorkGroup>(daoSession.getWorkGroupDao().queryBuilder()
                .where(WorkGroupDao.Properties.GroupId.eq(group.getId())).build().list());
    }

}
