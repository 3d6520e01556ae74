package com.melsavik.model;

import android.content.Context;

import com.google.common.base.Objects;
import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One of the values a mark type offers: a name, a number and an icon, at a position in the list.
 * Two values are equal when all of these match, so editing a copy shows as a change.
 */
public class MarkTypeValue extends AdditioSuperClass<MarkTypeValue> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String iconImage;
    private String name;
    private Double numericValue;
    private Integer position;
    private Long markTypeId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    /** GUID of the related MarkType, carried through synchronization instead of the local id. */
    private String markTypeGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MarkTypeValueDao myDao;

    private MarkType markType;
    private Long markType__resolvedKey;

    public MarkTypeValue() {
    }

    public MarkTypeValue(Long id) {
        this.id = id;
    }

    public MarkTypeValue(Long id, String iconImage, String name, Double numericValue, Integer position, Long markTypeId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.iconImage = iconImage;
        this.name = name;
        this.numericValue = numericValue;
        this.position = position;
        this.markTypeId = markTypeId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMarkTypeValueDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getIconImage() {
        return iconImage;
    }

    public void setIconImage(String iconImage) {
        this.iconImage = iconImage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getNumericValue() {
        return numericValue;
    }

    public void setNumericValue(Double numericValue) {
        this.numericValue = numericValue;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Long getMarkTypeId() {
        return markTypeId;
    }

    public void setMarkTypeId(Long markTypeId) {
        this.markTypeId = markTypeId;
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
    public MarkType getMarkType() {
        Long __key = this.markTypeId;
        if (markType__resolvedKey == null || !markType__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MarkTypeDao targetDao = daoSession.getMarkTypeDao();
            MarkType markTypeNew = targetDao.load(__key);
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
            markTypeId = markType == null ? null : markType.getId();
            markType__resolvedKey = markTypeId;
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
    public <S extends AdditioBaseDao<MarkTypeValue, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getMarkTypeValueDao();
    }

    @Override
    public MarkTypeValueDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getMarkTypeValueDao();
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored.
        if (id != null) {
            daoSession.getMarkTypeValueDao().update(this);
        } else {
            daoSession.getMarkTypeValueDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(MarkTypeValue entity) {
        // Content fields and the deleted flag; id, guid, counters and relation ids stay local.
        this.iconImage = entity.iconImage;
        this.name = entity.name;
        this.numericValue = entity.numericValue;
        this.position = entity.position;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, MarkTypeValue entity) {
        // Incoming relation GUIDs become local ids; a GUID with no local row keeps the current id.
        if (entity.markTypeGuid != null) {
            List<MarkType> markTypeList = daoSession.getMarkTypeDao().syncQueryBuilder().where(MarkTypeDao.Properties.Guid.eq(entity.markTypeGuid)).list();
            if (markTypeList.size() > 0) {
                this.markTypeId = markTypeList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Fills the relation GUIDs sent to the server from the local ids.
        MarkType markTypeRelation = MarkType.getEntityById(daoSession, new MarkType(), this.markTypeId, true);
        if (markTypeRelation != null) {
            this.markTypeGuid = markTypeRelation.getGuid();
        }
    }

    @Override
    public List<MarkTypeValue> getSynchronizationList(Synchronization synchronization, String serverCounter, int platform, String version, int page, int pageSize) {
        return synchronization.getMarkTypeValueList(serverCounter, platform, version, page, pageSize);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int platform, String version, String serverCounter, List<MarkTypeValue> list) {
        synchronization.updateMarkTypeValueList(platform, version, serverCounter, list);
    }

    /** Relation fields that are left out of the JSON sent to and read from the server. */
    public static List<String> getNotSerializableFields() {
        List<String> result = new ArrayList<String>();
        result.add("markType");
        return result;
    }

    /**
     * Copies every field and the DAO session, so relations of the copy still resolve. The copy
     * is not attached for update, refresh or delete.
     */
    public MarkTypeValue(MarkTypeValue markTypeValue) {
        this.daoSession = markTypeValue.daoSession;
        this.id = markTypeValue.getId();
        this.iconImage = markTypeValue.getIconImage();
        this.name = markTypeValue.getName();
        this.numericValue = markTypeValue.getNumericValue();
        this.position = markTypeValue.getPosition();
        this.markTypeId = markTypeValue.getMarkTypeId();
        this.guid = markTypeValue.getGuid();
        this.counterLastupdate = markTypeValue.getCounterLastupdate();
        this.deleted = markTypeValue.getDeleted();
        this.updatedAt = markTypeValue.getUpdatedAt();
    }

    /**
     * Equal when id, icon, name, number, position and mark type are the same (nulls included).
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MarkTypeValue)) {
            return false;
        }
        MarkTypeValue other = (MarkTypeValue) obj;
        return Objects.equal(id, other.id)
                && Objects.equal(iconImage, other.iconImage)
                && Objects.equal(name, other.name)
                && Objects.equal(numericValue, other.numericValue)
                && Objects.equal(position, other.position)
                && Objects.equal(markTypeId, other.markTypeId);
    }

    /**
     * Returns -1 for an empty list or when no value has a position, so max + 1 gives 0.
     */
    public static int getMaxPosition(List<MarkTypeValue> markTypeValueList) {
        int maxPosition = -1;
        for (MarkTypeValue markTypeValue : markTypeValueList) {
            if (markTypeValue.getPosition() != null && markTypeValue.getPosition() > maxPosition) {
                maxPosition = markTypeValue.getPosition();
            }
        }
        return maxPosition;
    }

    /** The first value with this icon, or null. */
    public static MarkTypeValue getMarkTypeValueByIconImageFromIterable(Iterable<MarkTypeValue> markTypeValues, String iconImage) {
        for (MarkTypeValue markTypeValue : markTypeValues) {
            if (markTypeValue.getIconImage() != null && markTypeValue.getIconImage().equals(iconImage)) {
                return markTypeValue;
            }
        }
        return null;
    }

    /** The first value with this number, or null. */
    public static MarkTypeValue getMarkTypeValueByNumericValueFromIterable(Iterable<MarkTypeValue> markTypeValues, Double numericValue) {
        for (MarkTypeValue markTypeValue : markTypeValues) {
            if (markTypeValue.getNumericValue() != null && markTypeValue.getNumericValue().equals(numericValue)) {
                return markTypeValue;
            }
        }
        return null;
    }

    /** The first value with both this name and this number (nulls match nulls), or null. */
    public static MarkTypeValue getMarkTypeValueFromIterable(Iterable<MarkTypeValue> markTypeValues, String name, Double numericValue) {
        for (MarkTypeValue markTypeValue : markTypeValues) {
            if (Objects.equal(markTypeValue.getName(), name) && Objects.equal(markTypeValue.getNumericValue(), numericValue)) {
                return markTypeValue;
            }
        }
        return null;
    }

}
