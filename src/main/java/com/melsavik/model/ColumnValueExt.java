/*
 * Holds a formula attached to one column value, with the guid, change counter, deleted flag and
 * update time that the synchronization methods work with. Persistence goes through
 * ColumnValueExtDao once __setDaoSession has attached a session. The to-one link to ColumnValue is
 * kept as a local id plus a lazily loaded, cached object. For synchronization the link is also
 * carried as columnValueGuid: updateRelationsGuid fills it from the local id, and
 * updateRelationsFromEntity turns another instance's guid back into a local id.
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
 * Entity mapped to table "COLUMN_VALUE_EXT".
 */
public class ColumnValueExt extends AdditioSuperClass<ColumnValueExt> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String formula;
    private Long columnValueId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String columnValueGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ColumnValueExtDao myDao;

    /**
     * Cached related object; it is valid only while columnValue__resolvedKey equals columnValueId.
     */
    private ColumnValue columnValue;
    /**
     * Id that columnValue was loaded for; null means nothing has been resolved yet.
     */
    private Long columnValue__resolvedKey;

    public ColumnValueExt() {
    }

    public ColumnValueExt(Long id) {
        this.id = id;
    }

    public ColumnValueExt(Long id, String formula, Long columnValueId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.formula = formula;
        this.columnValueId = columnValueId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity: both fields become null, and update, refresh, delete
        // and relation loading then throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getColumnValueExtDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public Long getColumnValueId() {
        return columnValueId;
    }

    public void setColumnValueId(Long columnValueId) {
        this.columnValueId = columnValueId;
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
        // The cache reloads whenever the id differs from the one it was resolved for. With
        // columnValueId 5, the first call loads row 5; after setColumnValueId(7), the resolved key
        // 5 no longer matches, so row 7 is loaded. While the id is null the resolved key stays
        // null, so every call goes to the DAO again.
        Long __key = this.columnValueId;
        if (columnValue__resolvedKey == null || !columnValue__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnValueDao targetDao = daoSession.getColumnValueDao();
            // The load runs outside the lock and only the pair of fields is assigned under it, so
            // a reader never sees an object paired with another row's key.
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
            // Keeps the id and the resolved key in step with the object, so the next
            // getColumnValue returns it without a database read; passing null clears the link.
            columnValueId = columnValue == null ? null : columnValue.getId();
            columnValue__resolvedKey = columnValueId;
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
        // The row is deleted first and the relationship hook runs afterwards, whereas resurrect
        // and hardDelete run their hooks before the DAO call; all three hooks are empty in this
        // class.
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
    public <S extends AdditioBaseDao<ColumnValueExt, Long>> S getEntityDao(DaoSession session) {
        // Unchecked cast: the caller's S must be ColumnValueExtDao or a supertype of it.
        return (S) session.getColumnValueExtDao();
    }

    @Override
    public ColumnValueExtDao getDao(Context context) {
        // Requires the application context to be an AppCommons, which supplies the session.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getColumnValueExtDao();
    }

    @Override
    public List<ColumnValueExt> getSynchronizationList(Synchronization synchronization, String updateDateFrom,
            int counterLastUpdateFrom, String updateDateTo, int counterLastUpdateTo, int limit) {
        return synchronization.getColumnValueExtList(updateDateFrom, counterLastUpdateFrom, updateDateTo, counterLastUpdateTo, limit);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int userId,
            String updateDateFrom, String updateDateTo, List<ColumnValueExt> list) {
        synchronization.updateColumnValueExtList(userId, updateDateFrom, updateDateTo, list);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row is new; insert then writes the generated id back into this
        // object.
        if (this.id != null) {
            daoSession.getColumnValueExtDao().update(this);
        } else {
            daoSession.getColumnValueExtDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(ColumnValueExt entity) {
        // Copies only the formula and the deleted flag; guid, counter, update time and the
        // column-value link keep their current values.
        this.formula = entity.formula;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, ColumnValueExt entity) {
        // Resolves the other instance's guid to a local ColumnValue id. If the guid is null or
        // matches no row, columnValueId keeps its current value; when several rows match, the
        // first returned wins.
        if (entity.columnValueGuid != null) {
            List<ColumnValue> columnValueList = daoSession.getColumnValueDao().syncQueryBuilder()
                    .where(ColumnValueDao.Properties.Guid.eq(entity.columnValueGuid)).list();
            if (columnValueList.size() > 0) {
                this.columnValueId = columnValueList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // The reverse direction: loads the local ColumnValue for columnValueId and records its
        // guid, so the link can be expressed without local ids. If nothing is found, the guid
        // stays as it was.
        ColumnValue columnValueRelation = ColumnValue.getEntityById(daoSession, new ColumnValue(), this.columnValueId, true);
        if (columnValueRelation != null) {
            this.columnValueGuid = columnValueRelation.getGuid();
        }
    }

    /** Names of the fields that hold relation objects and are left out of serialization. */
    public static List<String> getNotSerializableFields() {
        // A new list is built on each call, so callers may change it freely.
        List<String> result = new ArrayList<String>();
        result.add("columnValue");
        return result;
    }

}
