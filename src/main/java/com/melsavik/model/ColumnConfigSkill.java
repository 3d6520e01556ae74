/*
 * Holds one link between a column config and a skill, with a factor and a weight, as a persisted
 * entity that can load its two related rows and be exchanged during synchronization. Related
 * objects are loaded lazily and cached against the id they were loaded for, so changing an id
 * forces a reload on the next get. The active operations (update, refresh, delete, resurrect,
 * hardDelete) and lazy loading only work after __setDaoSession has attached a session. For
 * synchronization, updateRelationsGuid records the GUIDs of the related rows, and
 * updateRelationsFromEntity turns an incoming entity's GUIDs back into local ids.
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
 * Entity mapped to table "COLUMN_CONFIG_SKILL".
 */
public class ColumnConfigSkill extends AdditioSuperClass<ColumnConfigSkill> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Double factor;
    private String weight;
    private Long columnConfigId;
    private Long skillId;
    private String guid;
    /**
     * Compared against counter ranges when the synchronization layer selects rows to send.
     */
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String columnConfigGuid;
    /**
     * Filled by updateRelationsGuid on the sending side and read from the incoming entity by
     * updateRelationsFromEntity on the receiving side.
     */
    private String skillGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ColumnConfigSkillDao myDao;

    private ColumnConfig columnConfig;
    /**
     * The columnConfigId that columnConfig was loaded for; null means nothing has been resolved
     * yet, and a mismatch with the current id triggers a reload.
     */
    private Long columnConfig__resolvedKey;

    private Skill skill;
    private Long skill__resolvedKey;

    /**
     * Used by clone, which fills in only factor, weight and the relations.
     */
    public ColumnConfigSkill() {
    }

    public ColumnConfigSkill(Long id) {
        this.id = id;
    }

    /**
     * Relation objects, resolved keys and the two GUID fields are left unset; they are filled
     * later by the getters or the sync methods.
     */
    public ColumnConfigSkill(Long id, Double factor, String weight, Long columnConfigId, Long skillId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.factor = factor;
        this.weight = weight;
        this.columnConfigId = columnConfigId;
        this.skillId = skillId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so the active operations below throw DaoException
        // until the entity is attached again.
        myDao = daoSession != null ? daoSession.getColumnConfigSkillDao() : null;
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

    public Long getColumnConfigId() {
        return columnConfigId;
    }

    public void setColumnConfigId(Long columnConfigId) {
        this.columnConfigId = columnConfigId;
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
    public ColumnConfig getColumnConfig() {
        Long __key = this.columnConfigId;
        // Reloads when nothing has been resolved or the id has changed: with a resolved key of 5
        // and columnConfigId now 7, row 7 is loaded. While both are null, each call goes back to
        // the DAO.
        if (columnConfig__resolvedKey == null || !columnConfig__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnConfigDao targetDao = daoSession.getColumnConfigDao();
            // The load runs outside the lock, and only the object and key are swapped together
            // under it, so a reader never sees one without the other.
            ColumnConfig columnConfigNew = targetDao.load(__key);
            synchronized (this) {
                columnConfig = columnConfigNew;
                columnConfig__resolvedKey = __key;
            }
        }
        return columnConfig;
    }

    public void setColumnConfig(ColumnConfig columnConfig) {
        synchronized (this) {
            this.columnConfig = columnConfig;
            // Keeps the id and the resolved key equal to the assigned object, so the next
            // getColumnConfig returns it without a query; passing null clears the id.
            columnConfigId = columnConfig == null ? null : columnConfig.getId();
            columnConfig__resolvedKey = columnConfigId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Skill getSkill() {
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
            // Same bookkeeping as setColumnConfig: id and resolved key follow the skill, or become
            // null with it.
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
        // The row is deleted first and the relationship hook runs afterwards; resurrect and
        // hardDelete run their hooks before the DAO call.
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
     * No dependent entities are cascaded from this entity, so the three relationship hooks do
     * nothing.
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
    public <S extends AdditioBaseDao<ColumnConfigSkill, Long>> S getEntityDao(DaoSession session) {
        // Unchecked cast: the caller's type parameter S decides the static type of the returned
        // DAO.
        return (S) session.getColumnConfigSkillDao();
    }

    @Override
    public ColumnConfigSkillDao getDao(Context context) {
        // Requires the application context to be an AppCommons; any other application class makes
        // the cast fail.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getColumnConfigSkillDao();
    }

    @Override
    public List<ColumnConfigSkill> getSynchronizationList(Synchronization synchronization, String updateDateFrom,
            int counterLastUpdateFrom, String updateDateTo, int counterLastUpdateTo, int limit) {
        return synchronization.getColumnConfigSkillList(updateDateFrom, counterLastUpdateFrom, updateDateTo, counterLastUpdateTo, limit);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int userId,
            String updateDateFrom, String updateDateTo, List<ColumnConfigSkill> list) {
        synchronization.updateColumnConfigSkillList(userId, updateDateFrom, updateDateTo, list);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored, so it is inserted; any id leads to an update
        // of that row.
        if (this.id != null) {
            daoSession.getColumnConfigSkillDao().update(this);
        } else {
            daoSession.getColumnConfigSkillDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(ColumnConfigSkill entity) {
        // Copies only the data fields. Relation ids are set separately by
        // updateRelationsFromEntity, and id, guid, counter and updatedAt are kept as they are.
        this.factor = entity.factor;
        this.weight = entity.weight;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, ColumnConfigSkill entity) {
        // A GUID with no local match leaves the current id unchanged; with several matches, the
        // first one in the list wins.
        if (entity.columnConfigGuid != null) {
            List<ColumnConfig> columnConfigList = daoSession.getColumnConfigDao().syncQueryBuilder()
                    .where(ColumnConfigDao.Properties.Guid.eq(entity.columnConfigGuid)).list();
            if (columnConfigList.size() > 0) {
                this.columnConfigId = columnConfigList.get(0).getId();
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
        // The existing GUID is overwritten only when the related row is found.
        ColumnConfig columnConfigRelation = ColumnConfig.getEntityById(daoSession, new ColumnConfig(), this.columnConfigId, true);
        if (columnConfigRelation != null) {
            this.columnConfigGuid = columnConfigRelation.getGuid();
        }
        Skill skillRelation = Skill.getEntityById(daoSession, new Skill(), this.skillId, true);
        if (skillRelation != null) {
            this.skillGuid = skillRelation.getGuid();
        }
    }

    /** Names of the fields that hold relation objects and are left out of serialization. */
    public static List<String> getNotSerializableFields() {
        // The strings must equal the relation field names above; renaming a field without updating
        // this list breaks the lookup by name.
        List<String> result = new ArrayList<String>();
        result.add("columnConfig");
        result.add("skill");
        return result;
    }

    /**
     * Unlike getColumnConfig(), this queries every time and caches nothing. sync true also finds
     * soft-deleted column configs. A null columnConfigId returns null without querying.
     */
    public ColumnConfig getColumnConfig(boolean sync) {
        List<ColumnConfig> columnConfigList = null;

        // With no id there is nothing to query, so the result is null.
        if (columnConfigId != null) {
            if (sync) {
                columnConfigList = this.daoSession.getColumnConfigDao().syncQueryBuilder()
                        .where(ColumnConfigDao.Properties.Id.eq(columnConfigId)).build().list();
            } else {
                columnConfigList = this.daoSession.getColumnConfigDao().queryBuilder()
                        .where(ColumnConfigDao.Properties.Id.eq(columnConfigId)).build().list();
            }
        }

        if (columnConfigList != null && columnConfigList.size() > 0) {
            return columnConfigList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the group skill of this skill in the group that owns the column, found through the
     * column's tab. getDeleted false leaves out soft-deleted group skills. Of several matches the
     * last one is returned.
     */
    public GroupSkill getGroupSkill(boolean getDeleted) {
        // The fragment is appended to a GroupSkill select that uses T as its alias. It walks group
        // skill to tab in the same group, to that tab's column config, to this row (bound by id),
        // and keeps only group skills for this row's skill.
        String query = " INNER JOIN TAB TA "
                + " ON TA." + TabDao.Properties.GroupId.columnName + "= T." + GroupSkillDao.Properties.GroupId.columnName
                + " INNER JOIN COLUMN_CONFIG CC "
                + " ON CC." + ColumnConfigDao.Properties.TabId.columnName + "= TA." + TabDao.Properties.Id.columnName
                + " INNER JOIN COLUMN_CONFIG_SKILL CCS "
                + " ON CCS." + ColumnConfigSkillDao.Properties.ColumnConfigId.columnName + "= CC." + ColumnConfigDao.Properties.Id.columnName
                + " WHERE CCS." + ColumnConfigSkillDao.Properties.Id.columnName + " = ? "
                + " AND T." + GroupSkillDao.Properties.SkillId.columnName + " = CCS." + ColumnConfigSkillDao.Properties.SkillId.columnName;

        if (!getDeleted) {
            // Appended after the WHERE clause, so this condition is added with AND.
            query += " AND T." + GroupSkillDao.Properties.Deleted.columnName + " = 0";
        }

        // This row's id fills the single placeholder.
        List<GroupSkill> groupSkillList = daoSession.getGroupSkillDao().queryRawCreate(query, this.getId()).list();

        if (groupSkillList != null && groupSkillList.size() > 0) {
            return groupSkillList.get(groupSkillList.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * The copy gets factor, weight and both relations but no id, guid, counter or deleted flag,
     * so insertOrUpdate inserts it as a new row.
     */
    @Override
    public ColumnConfigSkill clone() {
        ColumnConfigSkill columnConfigSkill = new ColumnConfigSkill();
        columnConfigSkill.setFactor(getFactor());
        columnConfigSkill.setWeight(getWeight());
        // getSkill and getColumnConfig load through the session if the relation is not cached yet,
        // so cloning a detached entity can throw DaoException.
        columnConfigSkill.setSkill(getSkill());
        columnConfigSkill.setColumnConfig(getColumnConfig());
        return columnConfigSkill;
    }

}
