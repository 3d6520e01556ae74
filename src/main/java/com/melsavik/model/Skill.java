/*
 * Holds one skill row and its link to a SkillGroup, and lets the skill act on itself through its
 * DAO once it is attached to a DaoSession. __setDaoSession sets that session, which is used to
 * resolve the group lazily and to reach related StandardSkill and GroupSkill rows; delete,
 * resurrect and hardDelete use it to act on those relations as well. For synchronization the skill
 * group travels as its guid. updateRelationsGuid fills that guid from the local group id, and
 * updateRelationsFromEntity turns a received guid back into a local id. A static comparator orders
 * skills first by their group, then by their own position.
 */
package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Entity mapped to table "SKILL".
 */
public class Skill extends AdditioSuperClass<Skill> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Orders skills by the position of their skill group, then the group guid, then the skill's
     * own position and finally its guid. When a skill or its group lacks any of these values the
     * pair compares as equal.
     */
    public static Comparator<Skill> comparator = new Comparator<Skill>() {
        public int compare(Skill skill1, Skill skill2) {
            int comparisionResult = 0;

            if (skill1 != null && skill2 != null && skill1.getPosition() != null
                    && skill2.getPosition() != null && skill1.getGuid() != null
                    && skill2.getGuid() != null) {

                // getSkillGroup() may run a query, so both skills must be attached.
                if (skill1.getSkillGroup() != null && skill2.getSkillGroup() != null
                        && skill1.getSkillGroup().getPosition() != null
                        && skill2.getSkillGroup().getPosition() != null
                        && skill1.getSkillGroup().getGuid() != null
                        && skill2.getSkillGroup().getGuid() != null) {
                    SkillGroup skillGroup1 = skill1.getSkillGroup();
                    SkillGroup skillGroup2 = skill2.getSkillGroup();

                    // Example: groups at positions 1 and 2 give a negative result whatever the
                    // skills' own positions are. The skills' own position and guid decide only
                    // when both groups share position and guid.
                    if (skillGroup1.getPosition().compareTo(skillGroup2.getPosition()) != 0) {
                        comparisionResult = skillGroup1.getPosition().compareTo(skillGroup2.getPosition());
                    } else if (skillGroup1.getGuid().compareTo(skillGroup2.getGuid()) != 0) {
                        comparisionResult = skillGroup1.getGuid().compareTo(skillGroup2.getGuid());
                    } else if (skill1.getPosition().compareTo(skill2.getPosition()) != 0) {
                        comparisionResult = skill1.getPosition().compareTo(skill2.getPosition());
                    } else {
                        comparisionResult = skill1.getGuid().compareTo(skill2.getGuid());
                    }
                }
            }
            return comparisionResult;
        }
    };

    private Long id;
    private String acronym;
    private String color;
    private String description;
    private String icon;
    private Integer position;
    private Long skillGroupId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String skillGroupGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SkillDao myDao;

    /**
     * The cached group and the skillGroupId it was loaded for; getSkillGroup reloads whenever the
     * two differ.
     */
    private SkillGroup skillGroup;
    private Long skillGroup__resolvedKey;

    public Skill() {
    }

    public Skill(Long id) {
        this.id = id;
    }

    public Skill(Long id, String acronym, String color, String description, String icon, Integer position, Long skillGroupId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.acronym = acronym;
        this.color = color;
        this.description = description;
        this.icon = icon;
        this.position = position;
        this.skillGroupId = skillGroupId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null, and update, refresh, delete,
        // resurrect and hardDelete then throw DaoException.
        myDao = daoSession != null ? daoSession.getSkillDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getAcronym() {
        return acronym;
    }

    public void setAcronym(String acronym) {
        this.acronym = acronym;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Long getSkillGroupId() {
        return skillGroupId;
    }

    public void setSkillGroupId(Long skillGroupId) {
        this.skillGroupId = skillGroupId;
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
    public SkillGroup getSkillGroup() {
        Long __key = this.skillGroupId;
        // Example: after a load for skillGroupId 5, calls return the cached group; once
        // skillGroupId is changed to 7, the next call loads group 7. A null resolved key always
        // triggers a load, even when skillGroupId is null too.
        if (skillGroup__resolvedKey == null || !skillGroup__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SkillGroupDao targetDao = daoSession.getSkillGroupDao();
            // The load runs outside the lock. Only the swap of the cached group and its key is
            // synchronized, so the two always change together.
            SkillGroup skillGroupNew = targetDao.load(__key);
            synchronized (this) {
                skillGroup = skillGroupNew;
                skillGroup__resolvedKey = __key;
            }
        }
        return skillGroup;
    }

    public void setSkillGroup(SkillGroup skillGroup) {
        synchronized (this) {
            this.skillGroup = skillGroup;
            // Setting the resolved key to the new id marks the cache as current, so getSkillGroup
            // returns this object without a query. A null group clears the foreign key too.
            skillGroupId = skillGroup == null ? null : skillGroup.getId();
            skillGroup__resolvedKey = skillGroupId;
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
        // Here the skill is deleted before its standard skills, while resurrect and hardDelete
        // handle the relations first and the skill last.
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
        // Each StandardSkill with this skill's id is deleted one by one through its own delete
        // method.
        List<StandardSkill> standardSkillList = daoSession.getStandardSkillDao().queryBuilder()
                .where(StandardSkillDao.Properties.SkillId.eq(this.id)).build().list();
        for (StandardSkill standardSkill : standardSkillList) {
            standardSkill.delete();
        }
    }

    @Override
    public void resurrectRelationships() {
        // Only the parent group is brought back, and only when its deleted flag is exactly 1; a
        // group whose flag is null or has another value is left as it is.
        SkillGroup skillGroup = SkillGroup.getEntityById(daoSession, new SkillGroup(), this.skillGroupId, true);
        if (skillGroup != null && skillGroup.getDeleted() != null && skillGroup.getDeleted() == 1) {
            skillGroup.resurrect();
        }
    }

    @Override
    public void hardDeleteRelationships() {
        // Unlike deleteRelationships, this uses syncQueryBuilder, and each match is removed with
        // hardDelete.
        List<StandardSkill> standardSkillList = daoSession.getStandardSkillDao().syncQueryBuilder()
                .where(StandardSkillDao.Properties.SkillId.eq(this.id)).build().list();
        for (StandardSkill standardSkill : standardSkillList) {
            standardSkill.hardDelete();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S extends AdditioBaseDao<Skill, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getSkillDao();
    }

    @Override
    public SkillDao getDao(Context context) {
        // Requires the application context to be an AppCommons instance; the cast throws
        // otherwise.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getSkillDao();
    }

    @Override
    public List<Skill> getSynchronizationList(Synchronization synchronization, String updateDateFrom,
            int counterLastUpdateFrom, String updateDateTo, int counterLastUpdateTo, int limit) {
        return synchronization.getSkillList(updateDateFrom, counterLastUpdateFrom, updateDateTo, counterLastUpdateTo, limit);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int userId,
            String updateDateFrom, String updateDateTo, List<Skill> list) {
        synchronization.updateSkillList(userId, updateDateFrom, updateDateTo, list);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never inserted, so it is inserted; otherwise the existing
        // row with this id is updated.
        if (this.id != null) {
            daoSession.getSkillDao().update(this);
        } else {
            daoSession.getSkillDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(Skill entity) {
        // Copies content fields only. id, guid, skillGroupId, counterLastupdate and updatedAt keep
        // this instance's values, and the group link goes through updateRelationsFromEntity.
        this.acronym = entity.acronym;
        this.color = entity.color;
        this.description = entity.description;
        this.icon = entity.icon;
        this.position = entity.position;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, Skill entity) {
        if (entity.skillGroupGuid != null) {
            // The received skill's group guid is matched against local groups and the first
            // match's id is used. With no match, skillGroupId keeps its current value.
            List<SkillGroup> skillGroupList = daoSession.getSkillGroupDao().syncQueryBuilder()
                    .where(SkillGroupDao.Properties.Guid.eq(entity.skillGroupGuid)).list();
            if (skillGroupList.size() > 0) {
                this.skillGroupId = skillGroupList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Reverse of updateRelationsFromEntity: the local group id is turned into that group's
        // guid. When no group is found, skillGroupGuid is left unchanged.
        SkillGroup skillGroupRelation = SkillGroup.getEntityById(daoSession, new SkillGroup(), this.skillGroupId, true);
        if (skillGroupRelation != null) {
            this.skillGroupGuid = skillGroupRelation.getGuid();
        }
    }

    /** Names of the fields that hold relation objects and are left out of serialization. */
    public static List<String> getNotSerializableFields() {
        List<String> result = new ArrayList<String>();
        // The string must match the relation field's name exactly.
        result.add("skillGroup");
        return result;
    }

    /**
     * The acronym as it is shown and compared: trimmed and in upper case, so "cl " and "CL" are
     * the same skill acronym. A null acronym gives null.
     */
    public String getAcronymDisplayable() {
        return acronym != null ? acronym.trim().toUpperCase(Locale.getDefault()) : null;
    }

    /**
     * The color is stored without the leading "#", so "FF8800" is returned as "#FF8800". A null
     * color stays null.
     */
    public String getColorHEX() {
        return color != null ? "#" + color : null;
    }

    /**
     * Returns all the group skills that reference this skill. It queries on every call and needs
     * an attached daoSession.
     */
    public List<GroupSkill> getGroupSkills() {
        return daoSession.getGroupSkillDao().queryBuilder()
                .where(GroupSkillDao.Properties.SkillId.eq(this.id)).build().list();
    }

}
