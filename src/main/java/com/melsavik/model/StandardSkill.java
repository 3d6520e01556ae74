/*
 * Holds one row of STANDARD_SKILL, a weighted link from a Standard to a Skill. StandardSkillDao
 * reads it from a cursor and attaches a session via __setDaoSession. From then on, getStandard and
 * getSkill load their targets lazily by id, and update, refresh and the delete family work;
 * without a session they throw DaoException. For synchronization, updateRelationsGuid turns both
 * local ids into GUIDs before sending, and updateRelationsFromEntity maps received GUIDs back onto
 * local ids. The relationship hooks are empty, so deleting a link touches only its own row.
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
 * Entity mapped to table "STANDARD_SKILL".
 */
public class StandardSkill extends AdditioSuperClass<StandardSkill> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Weight of the link; one of the two values updateFieldsFromEntity copies from a received
     * entity.
     */
    private Double weight;
    /**
     * Foreign key into STANDARD; getStandard compares it with standard__resolvedKey before reusing
     * the cached object.
     */
    private Long standardId;
    /**
     * Foreign key into SKILL, checked the same way by getSkill.
     */
    private Long skillId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String standardGuid;
    private String skillGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient StandardSkillDao myDao;

    /**
     * Cached Standard, valid only while standard__resolvedKey equals standardId.
     */
    private Standard standard;
    /**
     * The standardId the cached Standard was loaded for; null means not resolved yet.
     */
    private Long standard__resolvedKey;

    /**
     * Cached Skill, paired with skill__resolvedKey in the same way.
     */
    private Skill skill;
    private Long skill__resolvedKey;

    public StandardSkill() {
    }

    public StandardSkill(Long id) {
        this.id = id;
    }

    public StandardSkill(Long id, Double weight, Long standardId, Long skillId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.weight = weight;
        this.standardId = standardId;
        this.skillId = skillId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Ties myDao to the session, so detaching with null disables the active-entity methods.
        myDao = daoSession != null ? daoSession.getStandardSkillDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Long getStandardId() {
        return standardId;
    }

    public void setStandardId(Long standardId) {
        this.standardId = standardId;
    }

    public Long getSkillId() {
        return skillId;
    }

    public void setSkillId(Long skillId) {
        this.skillId = skillId;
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
    public Standard getStandard() {
        Long __key = this.standardId;
        // Loads when nothing is cached or standardId has changed. For example, after loading for
        // standardId 3, setStandardId(4) makes the next call query again. A null standardId never
        // counts as resolved, so every call goes to the DAO.
        if (standard__resolvedKey == null || !standard__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StandardDao targetDao = daoSession.getStandardDao();
            Standard standardNew = targetDao.load(__key);
            // Object and key are written together under the lock, so no reader sees a new object
            // with the old key.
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
            // Keeps id, object and resolved key in step, so getStandard returns this object
            // without a query; a null standard clears standardId.
            standardId = standard == null ? null : standard.getId();
            standard__resolvedKey = standardId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Skill getSkill() {
        Long __key = this.skillId;
        // Same caching rule as getStandard, keyed by skillId.
        if (skill__resolvedKey == null || !skill__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SkillDao targetDao = daoSession.getSkillDao();
            Skill skillNew = targetDao.load(__key);
            synchronized (this) {
                skill = skillNew;
                skill__resolvedKey = __key;
            }
        }
        return skill;
    }

    public void setSkill(Skill skill) {
        synchronized (this) {
            this.skill = skill;
            // Keeps skillId, the cached Skill and its resolved key in step, as setStandard does
            // for the standard side.
            skillId = skill == null ? null : skill.getId();
            skill__resolvedKey = skillId;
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
        // Because the relationship hooks are empty, delete, resurrect and hardDelete reduce to the
        // DAO call on this row.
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

    /**
     * Left empty, so deleting a link cascades to nothing.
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
    public <S extends AdditioBaseDao<StandardSkill, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getStandardSkillDao();
    }

    @Override
    public StandardSkillDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getStandardSkillDao();
    }

    @Override
    public List<StandardSkill> getSynchronizationList(Synchronization synchronization, String updateDateFrom,
            int counterLastUpdateFrom, String updateDateTo, int counterLastUpdateTo, int limit) {
        return synchronization.getStandardSkillList(updateDateFrom, counterLastUpdateFrom, updateDateTo, counterLastUpdateTo, limit);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int userId,
            String updateDateFrom, String updateDateTo, List<StandardSkill> list) {
        synchronization.updateStandardSkillList(userId, updateDateFrom, updateDateTo, list);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id inserts a new row; otherwise the existing row with this id is updated.
        if (this.id != null) {
            daoSession.getStandardSkillDao().update(this);
        } else {
            daoSession.getStandardSkillDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(StandardSkill entity) {
        // Only weight and deleted are copied; keys, guid, counter and timestamp stay local, and
        // the links change only through updateRelationsFromEntity.
        this.weight = entity.weight;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, StandardSkill entity) {
        // Each GUID is resolved independently against local rows, taking the first match; a
        // missing GUID or no local match leaves that id unchanged.
        if (entity.standardGuid != null) {
            List<Standard> standardList = daoSession.getStandardDao().syncQueryBuilder()
                    .where(StandardDao.Properties.Guid.eq(entity.standardGuid)).list();
            if (standardList.size() > 0) {
                this.standardId = standardList.get(0).getId();
            }
        }
        if (entity.skillGuid != null) {
            List<Skill> skillList = daoSession.getSkillDao().syncQueryBuilder()
                    .where(SkillDao.Properties.Guid.eq(entity.skillGuid)).list();
            if (skillList.size() > 0) {
                this.skillId = skillList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Before sending, each local id is turned into its target's GUID; a target that is not
        // found leaves the previous GUID in place.
        Standard standardRelation = Standard.getEntityById(daoSession, new Standard(), this.standardId, true);
        if (standardRelation != null) {
            this.standardGuid = standardRelation.getGuid();
        }
        Skill skillRelation = Skill.getEntityById(daoSession, new Skill(), this.skillId, true);
        if (skillRelation != null) {
            this.skillGuid = skillRelation.getGuid();
        }
    }

    /** Names of the fields that hold relation objects and are left out of serialization. */
    public static List<String> getNotSerializableFields() {
        // Each string must match the name of a relation-object field; a new list is built on every
        // call.
        List<String> result = new ArrayList<String>();
        result.add("standard");
        result.add("skill");
        return result;
    }

}
