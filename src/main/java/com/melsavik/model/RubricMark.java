package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The mark of one rubric value (a cell of the rubric grid) for one column value: the rubric
 * result of a student in a column holds one mark per rubric row.
 */
public class RubricMark extends AdditioSuperClass<RubricMark> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long columnValueId;
    private Long rubricValueId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    /** GUID of the related ColumnValue, carried through synchronization instead of the local id. */
    private String columnValueGuid;
    /** GUID of the related RubricValue, carried through synchronization instead of the local id. */
    private String rubricValueGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RubricMarkDao myDao;

    private ColumnValue columnValue;
    private Long columnValue__resolvedKey;

    private RubricValue rubricValue;
    private Long rubricValue__resolvedKey;

    public RubricMark() {
    }

    public RubricMark(Long id) {
        this.id = id;
    }

    public RubricMark(Long id, Long columnValueId, Long rubricValueId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.columnValueId = columnValueId;
        this.rubricValueId = rubricValueId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getRubricMarkDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Long getColumnValueId() {
        return columnValueId;
    }

    public void setColumnValueId(Long columnValueId) {
        this.columnValueId = columnValueId;
    }

    public Long getRubricValueId() {
        return rubricValueId;
    }

    public void setRubricValueId(Long rubricValueId) {
        this.rubricValueId = rubricValueId;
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
    public ColumnValue getColumnValue() {
        Long __key = this.columnValueId;
        if (columnValue__resolvedKey == null || !columnValue__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnValueDao targetDao = daoSession.getColumnValueDao();
            ColumnValue columnValueNew = targetDao.load(__key);
            synchronized (this) {
                columnValue = columnValueNew;
            	columnValue__resolvedKey = __key;
            }
        }
        return columnValue;
    }

    public void setColumnValue(ColumnValue columnValue) {
        synchronized (this) {
            this.columnValue = columnValue;
            columnValueId = columnValue == null ? null : columnValue.getId();
            columnValue__resolvedKey = columnValueId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public RubricValue getRubricValue() {
        Long __key = this.rubricValueId;
        if (rubricValue__resolvedKey == null || !rubricValue__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricValueDao targetDao = daoSession.getRubricValueDao();
            RubricValue rubricValueNew = targetDao.load(__key);
            synchronized (this) {
                rubricValue = rubricValueNew;
            	rubricValue__resolvedKey = __key;
            }
        }
        return rubricValue;
    }

    public void setRubricValue(RubricValue rubricValue) {
        synchronized (this) {
            this.rubricValue = rubricValue;
            rubricValueId = rubricValue == null ? null : rubricValue.getId();
            rubricValue__resolvedKey = rubricValueId;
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
        // No dependent rows.
    }

    @Override
    public void resurrectRelationships() {
        // No dependent rows.
    }

    @Override
    public void hardDeleteRelationships() {
        // No dependent rows.
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S extends AdditioBaseDao<RubricMark, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getRubricMarkDao();
    }

    @Override
    public RubricMarkDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getRubricMarkDao();
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored.
        if (id != null) {
            daoSession.getRubricMarkDao().update(this);
        } else {
            daoSession.getRubricMarkDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(RubricMark entity) {
        // Content fields and the deleted flag; id, guid, counters and relation ids stay local.
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, RubricMark entity) {
        // Incoming relation GUIDs become local ids; a GUID with no local row keeps the current id.
        if (entity.columnValueGuid != null) {
            List<ColumnValue> columnValueList = daoSession.getColumnValueDao().syncQueryBuilder().where(ColumnValueDao.Properties.Guid.eq(entity.columnValueGuid)).list();
            if (columnValueList.size() > 0) {
                this.columnValueId = columnValueList.get(0).getId();
            }
        }
        if (entity.rubricValueGuid != null) {
            List<RubricValue> rubricValueList = daoSession.getRubricValueDao().syncQueryBuilder().where(RubricValueDao.Properties.Guid.eq(entity.rubricValueGuid)).list();
            if (rubricValueList.size() > 0) {
                this.rubricValueId = rubricValueList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Fills the relation GUIDs sent to the server from the local ids.
        ColumnValue columnValueRelation = ColumnValue.getEntityById(daoSession, new ColumnValue(), this.columnValueId, true);
        if (columnValueRelation != null) {
            this.columnValueGuid = columnValueRelation.getGuid();
        }
        RubricValue rubricValueRelation = RubricValue.getEntityById(daoSession, new RubricValue(), this.rubricValueId, true);
        if (rubricValueRelation != null) {
            this.rubricValueGuid = rubricValueRelation.getGuid();
        }
    }

    @Override
    public List<RubricMark> getSynchronizationList(Synchronization synchronization, String serverCounter, int platform, String version, int page, int pageSize) {
        return synchronization.getRubricMarkList(serverCounter, platform, version, page, pageSize);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int platform, String version, String serverCounter, List<RubricMark> list) {
        synchronization.updateRubricMarkList(platform, version, serverCounter, list);
    }

    /** Relation fields that are left out of the JSON sent to and read from the server. */
    public static List<String> getNotSerializableFields() {
        List<String> result = new ArrayList<String>();
        result.add("columnValue");
        result.add("rubricValue");
        return result;
    }

    /**
     * A new mark for the same rubric value, without id, guid or column value. It keeps the DAO
     * session so its rubric value still resolves; insert it to store it.
     */
    @Override
    public RubricMark clone() {
        RubricMark rubricMark = new RubricMark();
        rubricMark.daoSession = this.daoSession;
        rubricMark.rubricValueId = this.rubricValueId;
        return rubricMark;
    }

    /**
     * The same object, or two marks with the same non-null id.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RubricMark)) {
            return false;
        }
        RubricMark other = (RubricMark) obj;
        return id != null && id.equals(other.id);
    }

    /**
     * The calculated skill and standard columns of the mark's group that this mark feeds: those
     * of the group skills of the rubric row's skills and of the skills of its standards, and
     * those of the group standards of the rubric row's standards. Each column appears once.
     */
    public List<ColumnConfig> getRelatedGroupSkillsGroupStandardsColumnConfigs() {
        LinkedHashSet<ColumnConfig> columnConfigs = new LinkedHashSet<ColumnConfig>();

        RubricValue rubricValue = getRubricValue();
        RubricRow rubricRow = rubricValue != null ? rubricValue.getRubricRow() : null;
        if (rubricRow == null) {
            return new ArrayList<ColumnConfig>(columnConfigs);
        }

        Long groupId = null;
        ColumnValue columnValue = getColumnValue();
        if (columnValue != null && columnValue.getStudentGroup() != null) {
            groupId = columnValue.getStudentGroup().getGroupId();
        }

        List<Skill> skills = new ArrayList<Skill>();
        rubricRow.resetRubricRowSkillList();
        for (RubricRowSkill rubricRowSkill : rubricRow.getRubricRowSkillList()) {
            if (rubricRowSkill.getSkill() != null) {
                skills.add(rubricRowSkill.getSkill());
            }
        }

        rubricRow.resetRubricRowStandardList();
        for (RubricRowStandard rubricRowStandard : rubricRow.getRubricRowStandardList()) {
            Standard standard = rubricRowStandard.getStandard();
            if (standard == null) {
                continue;
            }
            for (GroupStandard groupStandard : standard.getGroupStandards()) {
                if ((groupId == null || groupId.equals(groupStandard.getGroupId())) && groupStandard.getColumnConfig() != null) {
                    columnConfigs.add(groupStandard.getColumnConfig());
                }
            }
            for (StandardSkill standardSkill : standard.getStandardSkillList()) {
                if (standardSkill.getSkill() != null) {
                    skills.add(standardSkill.getSkill());
                }
            }
        }

        for (Skill skill : skills) {
            for (GroupSkill groupSkill : skill.getGroupSkills()) {
                if ((groupId == null || groupId.equals(groupSkill.getGroupId())) && groupSkill.getColumnConfig() != null) {
                    columnConfigs.add(groupSkill.getColumnConfig());
                }
            }
        }

        return new ArrayList<ColumnConfig>(columnConfigs);
    }

}
