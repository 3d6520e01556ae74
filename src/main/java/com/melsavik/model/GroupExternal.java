/*
 * Holds one GROUP_EXTERNAL row that ties a group to an external id and link, plus the sync fields
 * guid, updatedAt, deleted and counterLastupdate that the base class contract reads and writes.
 * The entity stays detached until GroupExternalDao attaches it through __setDaoSession, which
 * fills daoSession and myDao. getGroup, update, refresh and the delete methods need that
 * attachment. During synchronization, updateRelationsGuid turns groupId into groupGuid for
 * sending. updateRelationsFromEntity maps a received groupGuid back to a local groupId, and
 * updateFieldsFromEntity copies the plain data fields.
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
 * Entity mapped to table "GROUP_EXTERNAL".
 */
public class GroupExternal extends AdditioSuperClass<GroupExternal> implements Serializable {

    /**
     * Used by Java serialization; daoSession and myDao are transient, so a deserialized entity is
     * detached until __setDaoSession is called again.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer type;
    private String externalId;
    private String externalLink;
    private Long groupId;
    private java.util.Date updatedAt;
    private String guid;
    private Integer deleted;
    private Integer counterLastupdate;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String groupGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GroupExternalDao myDao;

    /**
     * Cached result of getGroup, valid only while group__resolvedKey equals groupId.
     */
    private Group group;
    /**
     * The groupId value the cached group was loaded for; while it differs from groupId, or is
     * null, getGroup reads the database again.
     */
    private Long group__resolvedKey;

    public GroupExternal() {
    }

    public GroupExternal(Long id) {
        this.id = id;
    }

    /**
     * Takes the table columns in column order and is used by GroupExternalDao.readEntity;
     * groupGuid is not a parameter, so it stays null for rows read from the table.
     */
    public GroupExternal(Long id, Integer type, String externalId, String externalLink, Long groupId, java.util.Date updatedAt, String guid, Integer deleted, Integer counterLastupdate) {
        this.id = id;
        this.type = type;
        this.externalId = externalId;
        this.externalLink = externalLink;
        this.groupId = groupId;
        this.updatedAt = updatedAt;
        this.guid = guid;
        this.deleted = deleted;
        this.counterLastupdate = counterLastupdate;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, after which update, refresh and the delete methods
        // throw DaoException.
        myDao = daoSession != null ? daoSession.getGroupExternalDao() : null;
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

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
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
    public Group getGroup() {
        Long __key = this.groupId;
        // Reloads whenever groupId has changed since the last load: after a load for 5 followed by
        // setGroupId(7), the keys differ and Group 7 is fetched. With groupId null, the resolved
        // key stays null, so the load repeats on every call.
        if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                // Raised for entities created with new or read without a session, since there is
                // nothing to load the Group from.
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupDao targetDao = daoSession.getGroupDao();
            Group groupNew = targetDao.load(__key);
            // The load runs outside the lock; only the two cache fields are written under it, so
            // they change together.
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
            // A Group without an id gives groupId null. Setting the resolved key to the same value
            // lets getGroup return this object without a database read.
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
        // The row goes through the DAO before the relationship hook. resurrect and hardDelete run
        // their hook before the DAO call instead. All three hooks are empty for this entity.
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
    public <S extends AdditioBaseDao<GroupExternal, Long>> S getEntityDao(DaoSession session) {
        // The cast is unchecked. It holds because GroupExternalDao extends
        // AdditioBaseDao<GroupExternal, Long>, but a caller that infers a narrower S gets
        // ClassCastException where the result is assigned.
        return (S) session.getGroupExternalDao();
    }

    @Override
    public GroupExternalDao getDao(Context context) {
        // Requires the application object to be an AppCommons; any other application class makes
        // this cast throw ClassCastException.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getGroupExternalDao();
    }

    @Override
    public List<GroupExternal> getSynchronizationList(Synchronization synchronization, String updateDateFrom,
            int counterLastUpdateFrom, String updateDateTo, int counterLastUpdateTo, int limit) {
        // Only forwards the date and counter bounds and the limit; the filtering itself happens
        // inside Synchronization.
        return synchronization.getGroupExternalList(updateDateFrom, counterLastUpdateFrom, updateDateTo, counterLastUpdateTo, limit);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int userId,
            String updateDateFrom, String updateDateTo, List<GroupExternal> list) {
        // daoSession is not used here; userId and the date window go to Synchronization along with
        // the list.
        synchronization.updateGroupExternalList(userId, updateDateFrom, updateDateTo, list);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A non-null id is taken to mean the row already exists, so update runs. With a null id,
        // insert runs and the DAO writes the new row id back into id.
        if (this.id != null) {
            daoSession.getGroupExternalDao().update(this);
        } else {
            daoSession.getGroupExternalDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(GroupExternal entity) {
        // Copies only these four fields. id, guid, groupId, updatedAt and counterLastupdate keep
        // their local values, and groupId is set separately by updateRelationsFromEntity.
        this.type = entity.type;
        this.externalId = entity.externalId;
        this.externalLink = entity.externalLink;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, GroupExternal entity) {
        // groupId stays as it was if the received entity has no groupGuid or no local Group
        // carries that guid. If several groups match, the first one in query order wins.
        if (entity.groupGuid != null) {
            List<Group> groupList = daoSession.getGroupDao().syncQueryBuilder()
                    .where(GroupDao.Properties.Guid.eq(entity.groupGuid)).list();
            if (groupList.size() > 0) {
                this.groupId = groupList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Turns the local groupId into that group's guid so the relation can travel without local
        // ids; when no Group comes back, groupGuid keeps its previous value.
        Group groupRelation = Group.getEntityById(daoSession, new Group(), this.groupId, true);
        if (groupRelation != null) {
            this.groupGuid = groupRelation.getGuid();
        }
    }

    /** Names of the fields that hold relation objects and are left out of serialization. */
    public static List<String> getNotSerializableFields() {
        // A new list is built on each call, so a caller may change it freely.
        List<String> result = new ArrayList<String>();
        result.add("group");
        return result;
    }

}
