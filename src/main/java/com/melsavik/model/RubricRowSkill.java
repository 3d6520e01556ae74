/*
 * Entity for one RUBRIC_ROW_SKILL row, which links a rubric row to a skill with a factor and a
 * weight and also carries the guid, counter, deleted flag and update time used in synchronization.
 * The two foreign keys are plain ids. getRubricRow and getSkill load the related objects through
 * the attached DaoSession on first use and cache them until the id changes. Synchronization copies
 * data between instances by guid: updateRelationsGuid turns local ids into guids, and
 * updateRelationsFromEntity turns received guids back into local ids. Active operations such as
 * update and delete go through the DAO set by __setDaoSession and throw when the entity is
 * detached.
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
 * Entity mapped to table "RUBRIC_ROW_SKILL".
 */
public class RubricRowSkill extends AdditioSuperClass<RubricRowSkill> implements Serializable {

    /**
     * A fixed version number keeps serialized instances readable as long as the class keeps a
     * compatible shape.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private Double factor;
    private String weight;
    private Long rubricRowId;
    private Long skillId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String rubricRowGuid;
    /**
     * RubricRowSkillDao neither binds nor reads these two fields, so they live only in memory and
     * in serialized copies.
     */
    private String skillGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RubricRowSkillDao myDao;

    /**
     * Cached relation object; rubricRow__resolvedKey records which rubricRowId it was loaded for.
     */
    private RubricRow rubricRow;
    private Long rubricRow__resolvedKey;

    private Skill skill;
    private Long skill__resolvedKey;

    public RubricRowSkill() {
    }

    public RubricRowSkill(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the column order that RubricRowSkillDao.readEntity passes in.
     */
    public RubricRowSkill(Long id, Double factor, String weight, Long rubricRowId, Long skillId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.factor = factor;
        this.weight = weight;
        this.rubricRowId = rubricRowId;
        this.skillId = skillId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // The session and the DAO are transient, so a deserialized instance stays detached until
        // this is called again; a null session detaches the entity.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getRubricRowSkillDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Double getFactor() {
        return factor;
    }

    public void setFactor(Double factor) {
        this.factor = factor;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public Long getRubricRowId() {
        return rubricRowId;
    }

    public void setRubricRowId(Long rubricRowId) {
        this.rubricRowId = rubricRowId;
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
    public RubricRow getRubricRow() {
        // The cached object is reused only while the resolved key equals the current rubricRowId.
        // A null resolved key, or an id changed through setRubricRowId, forces a fresh load; for
        // example, after a load for id 5 and then setRubricRowId(7), the next call loads row 7.
        Long __key = this.rubricRowId;
        if (rubricRow__resolvedKey == null || !rubricRow__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricRowDao targetDao = daoSession.getRubricRowDao();
            // The load runs outside the lock; only the two cache fields are swapped together under
            // it, so a cached object is never paired with a different key.
            RubricRow rubricRowNew = targetDao.load(__key);
            synchronized (this) {
                rubricRow = rubricRowNew;
                rubricRow__resolvedKey = __key;
            }
        }
        return rubricRow;
    }

    public void setRubricRow(RubricRow rubricRow) {
        synchronized (this) {
            this.rubricRow = rubricRow;
            // Setting the object also rewrites the foreign key and marks it resolved, so a
            // following getRubricRow returns it without a query; passing null clears the id.
            rubricRowId = rubricRow == null ? null : rubricRow.getId();
            rubricRow__resolvedKey = rubricRowId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Skill getSkill() {
        // Same caching rule as getRubricRow, keyed on skillId.
        Long __key = this.skillId;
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
            // As in setRubricRow, the id follows the object and the cache is marked resolved.
            skillId = skill == null ? null : skill.getId();
            skill__resolvedKey = skillId;
        }
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // myDao stays null until the entity is attached by its DAO or through __setDaoSession.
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
        // The row itself is handled first and the relationship hook runs after; the hooks are
        // empty for this entity.
        myDao.delete(this);
        deleteRelationships();
    }

    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Unlike delete, related data is restored before the entity itself.
        resurrectRelationships();
        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Related data is removed before the entity itself.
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
    public <S extends AdditioBaseDao<RubricRowSkill, Long>> S getEntityDao(DaoSession session) {
        // Unchecked cast: S is inferred at the call site, while the value returned is a
        // RubricRowSkillDao.
        return (S) session.getRubricRowSkillDao();
    }

    @Override
    public RubricRowSkillDao getDao(Context context) {
        // Reaches the DAO through the application object, so the application must be an AppCommons
        // or a ClassCastException follows.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getRubricRowSkillDao();
    }

    @Override
    public List<RubricRowSkill> getSynchronizationList(Synchronization synchronization, String updateDateFrom,
            int counterLastUpdateFrom, String updateDateTo, int counterLastUpdateTo, int limit) {
        // Both synchronization methods only delegate to the matching Synchronization calls for
        // this entity type.
        return synchronization.getRubricRowSkillList(updateDateFrom, counterLastUpdateFrom, updateDateTo, counterLastUpdateTo, limit);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int userId,
            String updateDateFrom, String updateDateTo, List<RubricRowSkill> list) {
        synchronization.updateRubricRowSkillList(userId, updateDateFrom, updateDateTo, list);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A set id is taken to mean the row already exists; otherwise insert lets the DAO write
        // the new row id back into id.
        if (this.id != null) {
            daoSession.getRubricRowSkillDao().update(this);
        } else {
            daoSession.getRubricRowSkillDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(RubricRowSkill entity) {
        // Only the two value fields and the deleted flag are copied; id, guid, counter and update
        // time stay local, and the foreign keys are handled by updateRelationsFromEntity.
        this.factor = entity.factor;
        this.weight = entity.weight;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, RubricRowSkill entity) {
        // Each guid found locally replaces the foreign key with the first matching row's id; a
        // null guid or no match leaves the current id unchanged.
        if (entity.rubricRowGuid != null) {
            List<RubricRow> rubricRowList = daoSession.getRubricRowDao().syncQueryBuilder()
                    .where(RubricRowDao.Properties.Guid.eq(entity.rubricRowGuid)).list();
            if (rubricRowList.size() > 0) {
                this.rubricRowId = rubricRowList.get(0).getId();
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
        // Works the opposite way to updateRelationsFromEntity: local ids become guids so the
        // receiving side can resolve them, and a relation that is not found leaves its guid as it
        // was.
        RubricRow rubricRowRelation = RubricRow.getEntityById(daoSession, new RubricRow(), this.rubricRowId, true);
        if (rubricRowRelation != null) {
            this.rubricRowGuid = rubricRowRelation.getGuid();
        }
        Skill skillRelation = Skill.getEntityById(daoSession, new Skill(), this.skillId, true);
        if (skillRelation != null) {
            this.skillGuid = skillRelation.getGuid();
        }
    }

    /** Names of the fields that hold relation objects and are left out of serialization. */
    public static List<String> getNotSerializableFields() {
        // These names must match the relation fields above exactly.
        List<String> result = new ArrayList<String>();
        result.add("rubricRow");
        result.add("skill");
        return result;
    }

}
