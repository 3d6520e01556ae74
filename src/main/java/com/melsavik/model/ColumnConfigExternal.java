/*
 * Holds one row of COLUMN_CONFIG_EXTERNAL: the link from a column configuration to an external
 * item, described by type, external id, auxiliary id, link and source, plus the guid, deleted
 * marker, update counter and date used by synchronization. The owning ColumnConfig is kept as an
 * id and loaded lazily through the attached session, with a resolved-key field showing when the
 * cached object is stale. For synchronization, updateRelationsGuid records the owner's guid, and
 * on the receiving side updateFieldsFromEntity copies the plain values while
 * updateRelationsFromEntity turns that guid back into a local id. Active operations such as
 * update, refresh and delete need __setDaoSession to have been called, which the DAO does when it
 * attaches the entity.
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
 * Entity mapped to table "COLUMN_CONFIG_EXTERNAL".
 */
public class ColumnConfigExternal extends AdditioSuperClass<ColumnConfigExternal> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer type;
    private String externalId;
    private String externalLink;
    private Long columnConfigId;
    private java.util.Date updatedAt;
    private String guid;
    private Integer deleted;
    private Integer counterLastupdate;
    private String externalAuxId;
    private Integer source;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String columnConfigGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ColumnConfigExternalDao myDao;

    /**
     * Cached owner object; it is current only while columnConfig__resolvedKey equals
     * columnConfigId.
     */
    private ColumnConfig columnConfig;
    /**
     * The id the cached columnConfig was loaded for; null means nothing has been resolved yet, so
     * the first getColumnConfig call goes to the database.
     */
    private Long columnConfig__resolvedKey;

    public ColumnConfigExternal() {
    }

    public ColumnConfigExternal(Long id) {
        this.id = id;
    }

    /**
     * Parameters follow the table's column order as read by ColumnConfigExternalDao.readEntity;
     * columnConfigGuid is not a column and stays null here.
     */
    public ColumnConfigExternal(Long id, Integer type, String externalId, String externalLink, Long columnConfigId, java.util.Date updatedAt, String guid, Integer deleted, Integer counterLastupdate, String externalAuxId, Integer source) {
        this.id = id;
        this.type = type;
        this.externalId = externalId;
        this.externalLink = externalLink;
        this.columnConfigId = columnConfigId;
        this.updatedAt = updatedAt;
        this.guid = guid;
        this.deleted = deleted;
        this.counterLastupdate = counterLastupdate;
        this.externalAuxId = externalAuxId;
        this.source = source;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the entity so update, refresh, delete,
        // resurrect and hardDelete throw.
        myDao = daoSession != null ? daoSession.getColumnConfigExternalDao() : null;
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

    public Long getColumnConfigId() {
        return columnConfigId;
    }

    public void setColumnConfigId(Long columnConfigId) {
        this.columnConfigId = columnConfigId;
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

    public String getExternalAuxId() {
        return externalAuxId;
    }

    public void setExternalAuxId(String externalAuxId) {
        this.externalAuxId = externalAuxId;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    /** To-one relationship, resolved on first access. */
    public ColumnConfig getColumnConfig() {
        Long __key = this.columnConfigId;
        // Reloads whenever columnConfigId changed since the last resolve: after resolving id 5 and
        // then calling setColumnConfigId(7), the next call loads 7 instead of returning the object
        // for 5.
        if (columnConfig__resolvedKey == null || !columnConfig__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnConfigDao targetDao = daoSession.getColumnConfigDao();
            // The load runs outside the lock so the database read does not hold it; only the two
            // field writes are made together.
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
            // The id and the resolved key are set together, so the next getColumnConfig returns
            // this object without a database read; passing null clears the id.
            columnConfigId = columnConfig == null ? null : columnConfig.getId();
            columnConfig__resolvedKey = columnConfigId;
        }
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // myDao is only set through __setDaoSession; a deserialized entity has lost both transient
        // fields and must be attached again before this works.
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
        // The entity's own delete runs before the relationship hook, whereas resurrect and
        // hardDelete run the hook first.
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
    public <S extends AdditioBaseDao<ColumnConfigExternal, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getColumnConfigExternalDao();
    }

    @Override
    public ColumnConfigExternalDao getDao(Context context) {
        // The application context must be an AppCommons, otherwise the cast throws
        // ClassCastException.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getColumnConfigExternalDao();
    }

    @Override
    public List<ColumnConfigExternal> getSynchronizationList(Synchronization synchronization, String updateDateFrom,
            int counterLastUpdateFrom, String updateDateTo, int counterLastUpdateTo, int limit) {
        return synchronization.getColumnConfigExternalList(updateDateFrom, counterLastUpdateFrom, updateDateTo, counterLastUpdateTo, limit);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int userId,
            String updateDateFrom, String updateDateTo, List<ColumnConfigExternal> list) {
        synchronization.updateColumnConfigExternalList(userId, updateDateFrom, updateDateTo, list);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A non-null id is taken to mean the row already exists, so it is updated; otherwise it is
        // inserted and the DAO sets the id from the new row.
        if (this.id != null) {
            daoSession.getColumnConfigExternalDao().update(this);
        } else {
            daoSession.getColumnConfigExternalDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(ColumnConfigExternal entity) {
        // Copies only the plain values; id, guid, updatedAt, counterLastupdate and columnConfigId
        // stay as they are, the last being set by updateRelationsFromEntity from the owner's guid.
        this.type = entity.type;
        this.externalId = entity.externalId;
        this.externalLink = entity.externalLink;
        this.externalAuxId = entity.externalAuxId;
        this.source = entity.source;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, ColumnConfigExternal entity) {
        // The incoming entity's owner guid is matched against local ColumnConfig guids; with no
        // match columnConfigId keeps its previous value, and with several matches the first one
        // returned is used.
        if (entity.columnConfigGuid != null) {
            List<ColumnConfig> columnConfigList = daoSession.getColumnConfigDao().syncQueryBuilder()
                    .where(ColumnConfigDao.Properties.Guid.eq(entity.columnConfigGuid)).list();
            if (columnConfigList.size() > 0) {
                this.columnConfigId = columnConfigList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // The reverse step: the local owner id becomes the owner's guid, so the receiving side can
        // find the owner by guid as updateRelationsFromEntity does; if no owner is found the guid
        // keeps its old value.
        ColumnConfig columnConfigRelation = ColumnConfig.getEntityById(daoSession, new ColumnConfig(), this.columnConfigId, true);
        if (columnConfigRelation != null) {
            this.columnConfigGuid = columnConfigRelation.getGuid();
        }
    }

    /** Names of the fields that hold relation objects and are left out of serialization. */
    public static List<String> getNotSerializableFields() {
        List<String> result = new ArrayList<String>();
        // Must equal the field name columnConfig; the id and guid fields that describe the same
        // link are not listed.
        result.add("columnConfig");
        return result;
    }

}
