/*
 * Stores one numeric interval: a lower and an upper bound, each flagged as included or excluded,
 * with a text label and a position, linked by local ids to a mark type, a column configuration and
 * a conditional value. Linked objects load lazily through a DaoSession handed in by
 * __setDaoSession, and each getter caches its result against the id it loaded. For
 * synchronization, updateRelationsGuid turns local ids into guids before records go out. For
 * incoming records, updateFieldsFromEntity copies the plain values, updateRelationsFromEntity maps
 * guids back to local ids, and insertOrUpdate then writes the row.
 */
package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ValueRange extends AdditioSuperClass<ValueRange> implements Serializable, Shareable<ValueRange> {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so Java serialization drops it; it stays null until __setDaoSession runs, and the
     * lazy relation getters throw DaoException while it is null.
     */
    private transient DaoSession daoSession;
    private Long id;

    private String guid;
    /**
     * Set to 0 only by the no-argument constructor; the id-only constructor leaves it null.
     */
    private Integer type;

    private Integer counterLastupdate;
    private Integer deleted;
    private Date updatedAt;

    private Double fromValue;
    /**
     * Gson reads and writes this field under the JSON key "from_included"; toIncluded below works
     * the same way with "to_included".
     */
    @SerializedName("from_included")
    private Boolean fromIncluded;
    private Double toValue;
    @SerializedName("to_included")
    private Boolean toIncluded;

    /**
     * These guid strings are set by no constructor and copied by neither the copy constructor nor
     * clone; updateRelationsGuid fills them from the local ids, and updateRelationsFromEntity
     * reads them from an incoming record.
     */
    private String markTypeGuid;
    private String columnConfigGuid;
    private String conditionalValueGuid;

    private String text;

    private Integer position;

    /**
     * Local database keys; the guid fields above carry the same links in a form that matches
     * across devices.
     */
    private Long markTypeId;
    private Long columnConfigId;
    private Long conditionalValueId;

    public ValueRange() {
        type = 0;
    }

    /**
     * Unlike the no-argument constructor, this leaves type null.
     */
    public ValueRange(Long id) {
        this.id = id;
    }

    /**
     * The argument order differs from the field order, with type and conditionalValueId last, so
     * positional calls must match this exact order; the guid link strings are left null.
     */
    public ValueRange(Long id, Double fromValue, Boolean fromIncluded, Double toValue, Boolean toIncluded, String text, Integer position, String guid, Integer counterLastupdate, Integer deleted, Date updatedAt, Long markTypeId, Long columnConfigId,Integer type,Long conditionalValueId) {
        this.id = id;
        this.fromValue = fromValue;
        this.fromIncluded = fromIncluded;
        this.toValue = toValue;
        this.toIncluded = toIncluded;
        this.text = text;
        this.position = position;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.markTypeId = markTypeId;
        this.columnConfigId = columnConfigId;
        this.type = type;
        this.conditionalValueId = conditionalValueId;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, after which delete, resurrect, hardDelete, update and
        // refresh all throw DaoException.
        myDao = daoSession != null ? daoSession.getValueRangeDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Double getFromValue() {
        return fromValue;
    }

    public void setFromValue(Double fromValue) {
        this.fromValue = fromValue;
    }

    public Boolean getFromIncluded() {
        return fromIncluded;
    }

    public void setFromIncluded(Boolean fromIncluded) {
        this.fromIncluded = fromIncluded;
    }

    public Double getToValue() {
        return toValue;
    }

    public void setToValue(Double toValue) {
        this.toValue = toValue;
    }

    public Boolean getToIncluded() {
        return toIncluded;
    }

    public void setToIncluded(Boolean toIncluded) {
        this.toIncluded = toIncluded;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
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
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Long getMarkTypeId() {
        return markTypeId;
    }

    public void setMarkTypeId(Long markTypeId) {
        this.markTypeId = markTypeId;
    }

    public Long getColumnConfigId() {
        return columnConfigId;
    }

    public void setColumnConfigId(Long columnConfigId) {
        this.columnConfigId = columnConfigId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getConditionalValueId() {
        return conditionalValueId;
    }

    public void setConditionalValueId(Long conditionalValueId) {
        this.conditionalValueId = conditionalValueId;
    }

    private transient ValueRangeDao myDao;
    private ColumnConfig columnConfig;
    /**
     * Each __resolvedKey holds the id for which the cached object was loaded; a getter reloads
     * whenever this differs from the current id field.
     */
    private Long columnConfig__resolvedKey;
    private ConditionalValue conditionalValue;
    private Long conditionalValue__resolvedKey;

    /** To-one relationship, resolved on first access. */
    public MarkType getMarkType() {
        Long __key = markTypeId;
        // Example: after a load for markTypeId 5, setMarkTypeId(7) makes the keys differ, so the
        // next call loads id 7. While the resolved key is null, the test is true on every call, so
        // a null markTypeId is looked up again each time.
        if (markType__resolvedKey == null || !markType__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock; only the two assignments are synchronized, so the
            // cached object and its key change together.
            MarkType markTypeNew = daoSession.getMarkTypeDao().load(__key);
            synchronized (this) {
                markType = markTypeNew;
            	markType__resolvedKey = __key;
            }
        }
        return markType;
    }

    public void setMarkType(MarkType markType) {
        synchronized (this) {
            this.markType = markType;
            // The id is taken from the passed object and the resolved key set to match, so the
            // next getMarkType returns this object without a load; null clears the id. No session
            // is needed here.
            markTypeId = markType == null ? null : markType.getId();
            markType__resolvedKey = markTypeId;
        }
    }
    private Long markType__resolvedKey;

    private MarkType markType;


    public ColumnConfig getColumnConfig() {
        Long __key = columnConfigId;
        // Same lazy-load rule as getMarkType, keyed on columnConfigId.
        if (columnConfig__resolvedKey == null || !columnConfig__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnConfig columnConfigNew = daoSession.getColumnConfigDao().load(__key);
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
            columnConfigId = columnConfig == null ? null : columnConfig.getId();
            columnConfig__resolvedKey = columnConfigId;
        }
    }

    public ConditionalValue getConditionalValue() {
        Long __key = conditionalValueId;
        // Same lazy-load rule as getMarkType, keyed on conditionalValueId.
        if (conditionalValue__resolvedKey == null || !conditionalValue__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ConditionalValue conditionalValueNew = daoSession.getConditionalValueDao().load(__key);
            synchronized (this) {
                conditionalValue = conditionalValueNew;
                conditionalValue__resolvedKey = __key;
            }
        }
        return conditionalValue;
    }

    public void setConditionalValue(ConditionalValue conditionalValue) {
        synchronized (this) {
            this.conditionalValue = conditionalValue;
            conditionalValueId = conditionalValue == null ? null : conditionalValue.getId();
            conditionalValue__resolvedKey = conditionalValueId;
        }
    }

    /** Convenient call for {@link ValueRangeDao#delete(Object)}. Entity must be attached to a DAO context. */
    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The row is removed first and the relationship hook runs after; the hook is empty in this
        // class, so only this entity is affected.
        myDao.delete(this);
        deleteRelationships();
    }

    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Here the order is reversed: related data is restored before the entity itself.
        resurrectRelationships();
        myDao.resurrect(this);
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Related data is hard-deleted before the entity row.
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    /** Convenient call for {@link ValueRangeDao#update(Object)}. Entity must be attached to a DAO context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link ValueRangeDao#refresh(Object)}. Entity must be attached to a DAO context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Copies the ids and plain values but not the session, the cached related objects or the guid
     * link strings, so the copy is detached and its relation getters throw until a session is set.
     * updatedAt is assigned by reference, so both objects share one Date.
     */
    public ValueRange(ValueRange vr) {
        this.id = vr.id;
        this.fromValue = vr.fromValue;
        this.fromIncluded = vr.fromIncluded;
        this.toValue = vr.toValue;
        this.toIncluded = vr.toIncluded;
        this.text = vr.text;
        this.position = vr.position;
        this.guid = vr.guid;
        this.counterLastupdate = vr.counterLastupdate;
        this.deleted = vr.deleted;
        this.updatedAt = vr.updatedAt;
        this.markTypeId = vr.markTypeId;
        this.columnConfigId = vr.columnConfigId;
        this.conditionalValueId = vr.conditionalValueId;
        this.type = vr.type;

    }

    /**
     * Returns false if either bound is null; otherwise it compares only the numbers and ignores
     * the inclusion flags. Example: from 5.0 to 5.0 is valid even with both ends excluded, and
     * from 6.0 to 5.0 is not.
     */
    public Boolean isValid() {
        if(fromValue==null || toValue==null ){
            return false;
        }
        if(fromValue<=toValue){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public ValueRange clone() {
        // The clone gets no id, guid, counter, deleted flag, update date or relation ids, so
        // insertOrUpdate on it inserts a new unlinked row; the range data, text, position and type
        // are copied.
        ValueRange groupReference = new ValueRange();
        groupReference.setText(this.getText());
        groupReference.setFromIncluded(this.fromIncluded);
        groupReference.setFromValue(this.fromValue);
        groupReference.setPosition(this.position);
        groupReference.setToIncluded(this.toIncluded);
        groupReference.setToValue(this.toValue);
        groupReference.setType(this.type);
        return groupReference;
    }

    @Override
    public <T extends AdditioBaseDao<ValueRange, Long>> T getEntityDao(DaoSession daoSession) {
        // Unchecked cast: the caller's T must match the DAO type returned here.
        return (T) daoSession.getValueRangeDao();
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and returns false.
        if(!(obj instanceof ValueRange)){
            return false;
        }
        if(obj == this) return true;
        ValueRange valueRangeAux = (ValueRange) obj;
        boolean equalValues = true;
        // Each clause is null-safe: two nulls match, and one null against a value fails. Doubles
        // compare with Double.equals, so 0.0 and -0.0 differ. counterLastupdate, deleted,
        // updatedAt and the guid link strings are not compared.
        equalValues = equalValues && (this.getId() == null ? valueRangeAux.getId() == null : this.getId().equals(valueRangeAux.getId()));
        equalValues = equalValues && (this.getColumnConfigId() == null ? valueRangeAux.getColumnConfigId() == null : this.getColumnConfigId().equals(valueRangeAux.getColumnConfigId()));
        equalValues = equalValues && (this.getConditionalValueId() == null ? valueRangeAux.getConditionalValueId() == null : this.getConditionalValueId().equals(valueRangeAux.getConditionalValueId()));
        equalValues = equalValues && (this.getFromIncluded() == null ? valueRangeAux.getFromIncluded() == null : this.getFromIncluded().equals(valueRangeAux.getFromIncluded()));
        equalValues = equalValues && (this.getFromValue() == null ? valueRangeAux.getFromValue() == null : this.getFromValue().equals(valueRangeAux.getFromValue()));
        equalValues = equalValues && (this.getGuid() == null ? valueRangeAux.getGuid() == null : this.getGuid().equals(valueRangeAux.getGuid()));
        equalValues = equalValues && (this.getMarkTypeId() == null ? valueRangeAux.getMarkTypeId() == null : this.getMarkTypeId().equals(valueRangeAux.getMarkTypeId()));
        equalValues = equalValues && (this.getPosition() == null ? valueRangeAux.getPosition() == null : this.getPosition().equals(valueRangeAux.getPosition()));
        equalValues = equalValues && (this.getText() == null ? valueRangeAux.getText() == null : this.getText().equals(valueRangeAux.getText()));
        equalValues = equalValues && (this.getToIncluded() == null ? valueRangeAux.getToIncluded() == null : this.getToIncluded().equals(valueRangeAux.getToIncluded()));
        equalValues = equalValues && (this.getToValue() == null ? valueRangeAux.getToValue() == null : this.getToValue().equals(valueRangeAux.getToValue()));
        equalValues = equalValues && (this.getType() == null ? valueRangeAux.getType() == null : this.getType().equals(valueRangeAux.getType()));
        return equalValues;
    }

    @Override
    public List<ValueRange> getSynchronizationList(Synchronization synchronization, String token, int numclass, String linkGuid, int first, int max) {
        // Passes the paging window (first, max) and the linking guid straight to the
        // synchronization layer.
        return synchronization.getValueRangeList(token, numclass, linkGuid, first, max);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored; any non-null id is treated as an existing row
        // to update.
        if (id != null) {
            daoSession.getValueRangeDao().update(this);
        } else {
            daoSession.getValueRangeDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(ValueRange vr) {
        // Copies only the data fields and the deleted flag. id, guid, counter, update date and
        // relation ids stay as they are; updateRelationsFromEntity handles the relation ids.
        this.fromValue = vr.fromValue;
        this.fromIncluded = vr.fromIncluded;
        this.toValue = vr.toValue;
        this.toIncluded = vr.toIncluded;
        this.text = vr.text;
        this.type = vr.type;
        this.position = vr.position;
        this.deleted = vr.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, ValueRange vr) {
        // Each incoming guid is looked up locally and the first match's id is used. If no row
        // matches, the current local id is kept, not cleared, and a null guid leaves the id
        // unchanged.
        if (vr.markTypeGuid != null) {
            List<MarkType> mt = daoSession.getMarkTypeDao().syncQueryBuilder().where( com.melsavik.model.MarkTypeDao.Properties.Guid.eq(vr.markTypeGuid) ).list();
            if( mt.size() > 0) this.markTypeId = mt.get(0).getId();
        }

        if (vr.columnConfigGuid != null) {
            List<ColumnConfig> cc = daoSession.getColumnConfigDao().syncQueryBuilder().where( ColumnConfigDao.Properties.Guid.eq(vr.columnConfigGuid) ).list();
            if( cc.size() > 0) this.columnConfigId = cc.get(0).getId();
        }

        if (vr.conditionalValueGuid != null) {
            List<ConditionalValue> cv = daoSession.getConditionalValueDao().syncQueryBuilder().where( ConditionalValueDao.Properties.Guid.eq(vr.conditionalValueGuid) ).list();
            if( cv.size() > 0) this.conditionalValueId = cv.get(0).getId();
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // The reverse of updateRelationsFromEntity: each non-null local id is looked up and its
        // guid stored for sending. An id with no matching row leaves the guid string as it was.
        if (markTypeId != null) {
            List<MarkType> mt = daoSession.getMarkTypeDao().syncQueryBuilder().where( com.melsavik.model.MarkTypeDao.Properties.Id.eq(markTypeId) ).list();
            if( mt.size() > 0) this.markTypeGuid = mt.get(0).getGuid();
        }

        if (columnConfigId != null) {
            List<ColumnConfig> cc = daoSession.getColumnConfigDao().syncQueryBuilder().where( ColumnConfigDao.Properties.Id.eq(columnConfigId) ).list();
            if( cc.size() > 0) this.columnConfigGuid = cc.get(0).getGuid();
        }

        if (conditionalValueId != null) {
            List<ConditionalValue> cv = daoSession.getConditionalValueDao().syncQueryBuilder().where( ConditionalValueDao.Properties.Id.eq(conditionalValueId) ).list();
            if( cv.size() > 0) this.conditionalValueGuid = cv.get(0).getGuid();
        }
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int listNum, String token, String lastAdded, List<ValueRange> elements) {
        // Delegates entirely; the daoSession argument is not used.
        synchronization.updateValueRangeList(listNum, token, lastAdded, elements);
    }

    @Override
    public ValueRangeDao getDao(Context context) {
        // The application context must be an AppCommons, otherwise the cast throws
        // ClassCastException.
        AppCommons app =  (AppCommons) context.getApplicationContext();
        DaoSession daoSession = app.getDaoSession();
        return daoSession.getValueRangeDao();
    }

    /**
     * Order-sensitive element-by-element comparison using equals above: [A, B] against [B, A]
     * gives false. Null lists or null elements in the first list throw NullPointerException. The
     * loop keeps running after a mismatch, but the result stays false.
     */
    public static boolean compareArrays(List<ValueRange> arr1, List<ValueRange> arr2){
        boolean equalsArrays = true;
        // Checking size first avoids indexing past the end of the shorter list in the loop.
        if(arr1.size() != arr2.size()) {
            return false;
        }
        for(int p = 0; p < arr1.size(); p++) {
            ValueRange a1 = arr1.get(p);
            ValueRange a2 = arr2.get(p);
            equalsArrays = equalsArrays && a1.equals(a2);
        }
        return equalsArrays;
    }

    public static List<String> getNotSerializableFields() {
        // A new list is built on each call, so callers may change it. It names the cached relation
        // fields, which hold loaded objects rather than stored columns.
        List<String> notSerializableFields = new ArrayList<String>();
        // Relations
        notSerializableFields.add("markType");
        notSerializableFields.add("columnConfig");
        notSerializableFields.add("conditionalValue");
        return notSerializableFields;
    }

    /**
     * No cascading is done for this entity, so delete, resurrect and hardDelete affect only its
     * own row.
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

    @Override
    public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> fieldsMap) {
        return null;
    }

}
