/*
 * Holds one link between a column configuration and a standard, with a factor, a weight and fields
 * for soft deletion and synchronization. It runs its own persistence through the
 * ColumnConfigStandardDao that __setDaoSession attaches. The to-one getters load ColumnConfig and
 * Standard lazily by id and cache each one against the id it was loaded for. For sync,
 * updateRelationsGuid fills the related guids from local ids, updateRelationsFromEntity maps
 * another entity's guids back to local ids, and updateFieldsFromEntity copies the value fields.
 * parseForShare builds a reduced map for sharing, and getGroupStandard finds the group standard
 * tied to this row through its column and tab.
 */
package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// KEEP INCLUDES - put your custom includes here

// KEEP INCLUDES END
/**
 * Entity mapped to table "COLUMN_CONFIG_STANDARD".
 */
public class ColumnConfigStandard extends AdditioSuperClass<ColumnConfigStandard> implements Serializable, Shareable<ColumnConfigStandard> {

    private Long id;
    private String guid;
    private Double factor;
    private String weight;
    private Long columnConfigId;
    private Long standardId;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    /** Used for active entity operations. */
    private transient ColumnConfigStandardDao myDao;

    private ColumnConfig columnConfig;
    /**
     * Id that columnConfig was loaded for; getColumnConfig reloads whenever it differs from
     * columnConfigId, so changing columnConfigId alone invalidates the cache.
     */
    private Long columnConfig__resolvedKey;

    private Standard standard;
    /**
     * Plays the same cache-key role for standard against standardId.
     */
    private Long standard__resolvedKey;

    /**
     * Transient like myDao, so a deserialized copy comes back detached: update, refresh and the
     * delete methods throw DaoException, and so do the lazy getters on an unresolved relation,
     * until a session is set again.
     */
    private transient DaoSession daoSession;
    /**
     * Not a table column; updateRelationsGuid sets it, and updateRelationsFromEntity reads it from
     * the incoming entity.
     */
    private String columnConfigGuid;
    private String standardGuid;

    // KEEP FIELDS - put your custom fields here

    // KEEP FIELDS END

    public ColumnConfigStandard() {
    }

    public ColumnConfigStandard(Long id) {
        this.id = id;
    }

    /**
     * guid comes after standardId here rather than in field order, so positional callers have to
     * follow this argument order.
     */
    public ColumnConfigStandard(Long id, Double factor, String weight, Long columnConfigId, Long standardId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.factor = factor;
        this.weight = weight;
        this.columnConfigId = columnConfigId;
        this.standardId = standardId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    // KEEP CONSTRUCTORS - put your custom constructors here

    // KEEP CONSTRUCTORS END

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session leaves myDao null, which makes update, refresh, delete, resurrect and
        // hardDelete throw.
        myDao = daoSession != null ? daoSession.getColumnConfigStandardDao() : null;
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

    public Long getStandardId() {
        return standardId;
    }

    public void setStandardId(Long standardId) {
        this.standardId = standardId;
    }

    /**
     * Guid is used to sync data between server and client
     */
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

    /**
     * Date of last update of the object
     */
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
        // Reloads when nothing has been resolved yet or when columnConfigId changed since the last
        // load; for example, after setColumnConfigId(7) on an entity cached for 5, the next call
        // loads row 7.
        if (columnConfig__resolvedKey == null || !columnConfig__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnConfigDao targetDao = daoSession.getColumnConfigDao();
            // The load runs outside the lock; only the two field writes are synchronized, so the
            // cached object and its key change together.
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
            // Keeps the foreign key and the cache key equal to the new object's id, so the getter
            // will not reload it; a null object clears both.
            columnConfigId = columnConfig == null ? null : columnConfig.getId();
            columnConfig__resolvedKey = columnConfigId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Standard getStandard() {
        Long __key = this.standardId;
        // Same reload rule as getColumnConfig, driven by standardId.
        if (standard__resolvedKey == null || !standard__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StandardDao targetDao = daoSession.getStandardDao();
            Standard standardNew = targetDao.load(__key);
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
            standardId = standard == null ? null : standard.getId();
            standard__resolvedKey = standardId;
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
    
    /** 
     * This method sets deleted flag in a soft way. Removes relations and updates DB 
     */
    @Override
    public void delete() {
    	if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The DAO call runs first and deleteRelationships after it.
        myDao.delete(this);
        deleteRelationships();
	}
    
    /** 
     * Resurrect an soft deleted entity. Resurrect relations first and then entity itself
     */
    @Override
    public void resurrect() {
    	if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    	// reviewIntegrity runs before any relation or the row itself is touched.
    	reviewIntegrity();
        resurrectRelationships();
        myDao.resurrect(this);
	}
    
    /** 
     * Hard deletes an entity. Performs cascade deletes and deletes entity itself
     */
    @Override
    public void hardDelete() {
    	if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Relations go first, so the row is removed only after its cascade.
        hardDeleteRelationships();
        myDao.hardDelete(this);
	}

    // KEEP METHODS - put your custom methods here
    public ColumnConfig getColumnConfig(boolean sync) {

        // Unlike getColumnConfig(), this version queries on every call and leaves the cached
        // relation untouched.
        ArrayList<ColumnConfig> arrayColumns = null;

        // A null columnConfigId skips the query and returns null.
        if (columnConfigId != null) {
            if (sync) {
                // sync selects syncQueryBuilder instead of queryBuilder; both filter on the same
                // id.
                arrayColumns = (ArrayList<ColumnConfig>) this.daoSession
                        .getColumnConfigDao().syncQueryBuilder()
                        .where(ColumnConfigDao.Properties.Id
                                .eq(columnConfigId))
                        .build().list();
            } else {
                arrayColumns = (ArrayList<ColumnConfig>) this.daoSession
                        .getColumnConfigDao().queryBuilder()
                        .where(ColumnConfigDao.Properties.Id
                                .eq(columnConfigId))
                        .build().list();
            }
        }

        if (arrayColumns != null && arrayColumns.size() > 0) {
            // Returns the first match; filtering on the primary key yields at most one row.
            return arrayColumns.get(0);
        } else {
            return null;
        }

    }

    /**
     * These hooks do nothing here, so delete, resurrect and hardDelete act on this row alone.
     */
    @Override
    public void hardDeleteRelationships() {

    }

    @Override
    public void resurrectRelationships() {

    }

    @Override
    public void deleteRelationships() {

    }

    public void reviewIntegrity() {

    }

    @Override
    public void updateFieldsFromEntity(ColumnConfigStandard value) {
        // Only factor, weight and deleted are copied; ids, guid, relations and timestamps keep
        // this entity's values.
        this.factor = value.factor;
        this.weight = value.weight;
        this.deleted = value.deleted;
    }

    @Override
    public <S extends AdditioBaseDao<ColumnConfigStandard, Long>> S getEntityDao(
            DaoSession session) {
        return (S) session.getColumnConfigStandardDao();
    }

    @Override
    public ColumnConfigStandardDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getColumnConfigStandardDao();
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession,
                                          ColumnConfigStandard value) {

        // Maps the incoming guid to a local id; with no local match, columnConfigId stays
        // unchanged. For example, guid "a" found at local row 12 sets columnConfigId to 12.
        if (value.columnConfigGuid != null) {
            List<ColumnConfig> columnConfigList = daoSession.getColumnConfigDao().syncQueryBuilder()
                    .where(ColumnConfigDao.Properties.Guid.eq(value.columnConfigGuid))
                    .list();
            if (columnConfigList.size() > 0)
                this.columnConfigId = columnConfigList.get(0).getId();
        }

        if (value.standardGuid != null) {
            // Same guid-to-id lookup for the standard.
            List<Standard> standardList = daoSession.getStandardDao().syncQueryBuilder()
                    .where(StandardDao.Properties.Guid.eq(value.standardGuid))
                    .list();
            if (standardList.size() > 0)
                this.standardId = standardList.get(0).getId();
        }

    }

    @Override
    public List<ColumnConfigStandard> getSynchronizationList(
            Synchronization synchronization, String selectedClass,
            int intermediateState, String lastUpdate, int counterLastUpdate,
            int counterRepeatedList) {
        return synchronization.getColumnConfigStandardList(selectedClass,
                intermediateState, lastUpdate, counterLastUpdate,
                counterRepeatedList);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession,
                                         Synchronization synchronization, int intermediateState, String queryLastEntity,
                                         String dateSynchronization,
                                         List<ColumnConfigStandard> entitiesQuery) {

        synchronization.updateColumnConfigStandardList(intermediateState,
                queryLastEntity, dateSynchronization, entitiesQuery);

    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {

        // Fills the guids that updateRelationsFromEntity resolves on the other side; a relation
        // that is not found leaves its guid as it was.
        ColumnConfig columnConfig = ColumnConfig.getEntityById(daoSession, new ColumnConfig(), columnConfigId, true);

        if(columnConfig!=null){
            columnConfigGuid = columnConfig.getGuid();
        }

        Standard standard = Standard.getEntityById(daoSession, new Standard(), standardId, true);

        if(standard != null){
            standardGuid = standard.getGuid();
        }
    }

    /**
     * Lists the two relation object fields, as opposed to their ids, for callers that exclude them
     * from serialization.
     */
    public static List<String> getNotSerializableFields() {
        List<String> fields = new ArrayList<String>();
        fields.add("columnConfig");
        fields.add("standard");
        return fields;
    }

    @Override
    public ColumnConfigStandard clone() {
        // The copy gets no id or guid, so insertOrUpdate on it inserts a new row; getStandard and
        // getColumnConfig may hit the database, which needs this entity attached.
        ColumnConfigStandard columnConfigStandard = new ColumnConfigStandard();
        columnConfigStandard.setFactor(getFactor());
        columnConfigStandard.setWeight(getWeight());
        columnConfigStandard.setStandard(getStandard());
        columnConfigStandard.setColumnConfig(getColumnConfig());
        return columnConfigStandard;
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A set id means the row exists and is updated; a null id inserts.
        if (this.id != null)
            daoSession.getColumnConfigStandardDao().update(this);
        else
            daoSession.getColumnConfigStandardDao().insert(this);
    }

    // Keeps only factor and weight, plus the shared form of the standard
    @Override
    public Map<String, Object> parseForShare(Gson gson,
                                             Map<String, Boolean> serverStatus) {
        Type collectionType = new TypeToken<Map<String, Object>>() {
        }.getType();
        // Round-tripping through Gson turns each serialized field into a map entry, so the
        // filtering below can work by name.
        Map<String, Object> values = gson
                .fromJson(gson.toJson(this), collectionType);
        List<String> allowedFields = Arrays.asList("factor", "weight");
        // Iterates over a copy of the keys, because removing from values while iterating its own
        // key set would throw ConcurrentModificationException; keys {id, guid, factor, weight,
        // deleted} end up as {factor, weight}.
        Set<String> allFields = new HashSet<String>(values.keySet());
        for (String field : allFields) {
            if (!allowedFields.contains(field)) {
                values.remove(field);
            }
        }
        // standard is added after filtering so it survives; getStandard needs the entity attached
        // unless the standard is already cached.
        values.put("standard", this.getStandard().parseForShare(gson, serverStatus));
        return values;
    }

    public GroupStandard getGroupStandard(boolean getDeleted) {

        ArrayList<GroupStandard> arrayResult = null;
        // The raw clause follows the GroupStandard DAO's own SELECT, in which T is GROUP_STANDARD.
        // It walks from the group to TAB, from TAB to COLUMN_CONFIG, and from COLUMN_CONFIG to
        // this COLUMN_CONFIG_STANDARD row, keeping only group standards for this row's standard.
        String query = " INNER JOIN TAB TA "
                + " ON TA."
                + TabDao.Properties.GroupId.columnName + "= T."
                + GroupStandardDao.Properties.GroupId.columnName
                + " INNER JOIN COLUMN_CONFIG CC "
                + " ON CC."
                + ColumnConfigDao.Properties.TabId.columnName
                + "= TA."
                + TabDao.Properties.Id.columnName
                + " INNER JOIN COLUMN_CONFIG_STANDARD CCS "
                + " ON CCS."
                + ColumnConfigStandardDao.Properties.ColumnConfigId.columnName
                + "= CC." + ColumnConfigDao.Properties.Id.columnName
                + " WHERE CCS."
                + ColumnConfigStandardDao.Properties.Id.columnName + " = ? "
                + " AND T." + GroupStandardDao.Properties.StandardId.columnName
                + " = CCS." + ColumnConfigStandardDao.Properties.StandardId.columnName;

        String queryAux = query;

        // With getDeleted false, only group standards with DELETED = 0 count; true also returns
        // soft-deleted ones.
        if (!getDeleted) {
            queryAux += " AND T." + GroupStandardDao.Properties.Deleted.columnName + " = 0";
        }

        // This entity's id is bound to the single ? placeholder.
        de.greenrobot.dao.query.Query q = daoSession.getGroupStandardDao().queryRawCreate(queryAux, this.getId());

        arrayResult = (ArrayList<GroupStandard>) q.list();

        if (arrayResult != null && arrayResult.size() > 0) {
            // When several rows match, the last one in result order is returned.
            return arrayResult.get(arrayResult.size() - 1);
        } else {
            return null;
        }
    }
    // KEEP METHODS END

}
