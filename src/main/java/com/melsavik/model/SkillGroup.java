/*
 * Holds one SKILL_GROUP row as a greenDAO entity, with lazily loaded links to its Folder and to
 * its Skill list, and active methods that act through the DAO session. A DAO hands over the
 * session through __setDaoSession when it attaches the entity. Until then, the relation getters
 * and update, refresh, delete, resurrect and hardDelete throw DaoException. Soft and hard deletion
 * carry on to the group's skills. For synchronization the entity copies plain fields from an
 * incoming copy and converts its folder link between the local folderId and the folder's GUID in
 * both directions.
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
 * Entity mapped to table "SKILL_GROUP".
 */
public class SkillGroup extends AdditioSuperClass<SkillGroup> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String description;
    private Integer position;
    private Integer role;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;
    /**
     * Local id of the linked Folder; getFolder and setFolder keep the cached folder in step with
     * it.
     */
    private Long folderId;
    private Integer type;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String folderGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SkillGroupDao myDao;

    private Folder folder;
    /**
     * The folderId value the cached folder was loaded for; when folderId no longer equals it,
     * getFolder loads again.
     */
    private Long folder__resolvedKey;

    /**
     * Cached until resetSkillList; null means not loaded yet.
     */
    private List<Skill> skillList;

    public SkillGroup() {
    }

    public SkillGroup(Long id) {
        this.id = id;
    }

    public SkillGroup(Long id, String name, String description, Integer position, Integer role, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt, Long folderId, Integer type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.position = position;
        this.role = role;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.folderId = folderId;
        this.type = type;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Both fields are set together, so a non-null myDao implies a non-null daoSession; the
        // delete paths use daoSession after checking only myDao.
        myDao = daoSession != null ? daoSession.getSkillGroupDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getRole() {
        return role;
    }

    public void setRole(Integer role) {
        this.role = role;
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

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /** To-one relationship, resolved on first access. */
    public Folder getFolder() {
        Long __key = this.folderId;
        // Reloads when nothing was resolved yet or folderId changed since: resolved for 3, then
        // setFolderId(5), the next call loads folder 5. A null folderId leaves the resolved key
        // null, so every call goes back to the DAO.
        if (folder__resolvedKey == null || !folder__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FolderDao targetDao = daoSession.getFolderDao();
            // The load runs outside the lock; only the two cache fields are updated together
            // inside it.
            Folder folderNew = targetDao.load(__key);
            synchronized (this) {
                folder = folderNew;
                folder__resolvedKey = __key;
            }
        }
        return folder;
    }

    public void setFolder(Folder folder) {
        synchronized (this) {
            this.folder = folder;
            // folderId and the resolved key both take the given folder's id, so getFolder returns
            // this object without loading; passing null clears the link.
            folderId = folder == null ? null : folder.getId();
            folder__resolvedKey = folderId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Skill> getSkillList() {
        if (skillList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SkillDao targetDao = daoSession.getSkillDao();
            // Queries by this group's id, which is null for a group that was never inserted.
            List<Skill> skillListNew = targetDao._querySkillGroup_SkillList(id);
            synchronized (this) {
                // Checked again under the lock so that when two threads load at once only the
                // first result is kept and both get the same list.
                if(skillList == null) {
                    skillList = skillListNew;
                }
            }
        }
        return skillList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSkillList() {
        skillList = null;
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
        // The group's own row is handled first, then each linked skill through its own delete.
        myDao.delete(this);
        deleteRelationships();
    }

    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The order is the reverse of delete, relationships before the group;
        // resurrectRelationships is empty, so only the group itself is resurrected.
        resurrectRelationships();
        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The skills are hard-deleted before the group row.
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    @Override
    public void deleteRelationships() {
        // Reads SKILL by SKILL_GROUP_ID directly rather than using the cached skillList, so skills
        // linked after getSkillList was last called are included.
        List<Skill> skillList = daoSession.getSkillDao().queryBuilder()
                .where(SkillDao.Properties.SkillGroupId.eq(this.id)).build().list();
        for (Skill skill : skillList) {
            skill.delete();
        }
    }

    @Override
    public void resurrectRelationships() {
    }

    @Override
    public void hardDeleteRelationships() {
        // Same filter as deleteRelationships but through syncQueryBuilder; each found skill then
        // runs its own hardDelete.
        List<Skill> skillList = daoSession.getSkillDao().syncQueryBuilder()
                .where(SkillDao.Properties.SkillGroupId.eq(this.id)).build().list();
        for (Skill skill : skillList) {
            skill.hardDelete();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S extends AdditioBaseDao<SkillGroup, Long>> S getEntityDao(DaoSession session) {
        // Unchecked cast: the caller's S must be a type SkillGroupDao can be assigned to, or a
        // ClassCastException arises where the result is used.
        return (S) session.getSkillGroupDao();
    }

    @Override
    public SkillGroupDao getDao(Context context) {
        // The application context must be an AppCommons, otherwise the cast throws
        // ClassCastException.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getSkillGroupDao();
    }

    @Override
    public List<SkillGroup> getSynchronizationList(Synchronization synchronization, String updateDateFrom,
            int counterLastUpdateFrom, String updateDateTo, int counterLastUpdateTo, int limit) {
        // Passes every argument unchanged to the SkillGroup-specific fetch of Synchronization.
        return synchronization.getSkillGroupList(updateDateFrom, counterLastUpdateFrom, updateDateTo, counterLastUpdateTo, limit);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int userId,
            String updateDateFrom, String updateDateTo, List<SkillGroup> list) {
        // Delegates to the SkillGroup-specific update of Synchronization; the daoSession argument
        // is not passed on.
        synchronization.updateSkillGroupList(userId, updateDateFrom, updateDateTo, list);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the group was never stored, so insert runs and assigns the new id;
        // otherwise the row with this id is updated.
        if (this.id != null) {
            daoSession.getSkillGroupDao().update(this);
        } else {
            daoSession.getSkillGroupDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(SkillGroup entity) {
        // Copies only name, description, position, role, type and deleted; id, guid,
        // counterLastupdate, updatedAt and folderId stay as they are, and the folder link goes
        // through updateRelationsFromEntity.
        this.name = entity.name;
        this.description = entity.description;
        this.position = entity.position;
        this.role = entity.role;
        this.type = entity.type;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, SkillGroup entity) {
        // Turns the incoming folder GUID into a local folder id; with no GUID or no matching
        // folder, folderId keeps its value, and with several matches the first one returned wins.
        if (entity.folderGuid != null) {
            List<Folder> folderList = daoSession.getFolderDao().syncQueryBuilder()
                    .where(FolderDao.Properties.Guid.eq(entity.folderGuid)).list();
            if (folderList.size() > 0) {
                this.folderId = folderList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // The reverse of updateRelationsFromEntity: turns the local folderId into the folder's
        // GUID for sending, leaving folderGuid unchanged when no folder is found.
        Folder folderRelation = Folder.getEntityById(daoSession, new Folder(), this.folderId, true);
        if (folderRelation != null) {
            this.folderGuid = folderRelation.getGuid();
        }
    }

    /** Names of the fields that hold relation objects and are left out of serialization. */
    public static List<String> getNotSerializableFields() {
        List<String> result = new ArrayList<String>();
        result.add("folder");
        result.add("skillList");
        return result;
    }

}
