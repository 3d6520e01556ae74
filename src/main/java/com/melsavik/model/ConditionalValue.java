package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A conditional indicator: a named list of value ranges, each turning a numeric value into a
 * text. The ranges belong to the indicator and follow it when it is deleted or resurrected.
 */
public class ConditionalValue extends AdditioSuperClass<ConditionalValue> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private Integer position;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;
    private Long folderId;

    /** GUID of the related Folder, carried through synchronization instead of the local id. */
    private String folderGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ConditionalValueDao myDao;

    private Folder folder;
    private Long folder__resolvedKey;

    private List<ValueRange> valueRangeList;

    public ConditionalValue() {
    }

    public ConditionalValue(Long id) {
        this.id = id;
    }

    public ConditionalValue(Long id, String name, Integer position, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt, Long folderId) {
        this.id = id;
        this.name = name;
        this.position = position;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.folderId = folderId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getConditionalValueDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
    public java.util.Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(java.util.Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    /** To-one relationship, resolved on first access. */
    public Folder getFolder() {
        Long __key = this.folderId;
        if (folder__resolvedKey == null || !folder__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FolderDao targetDao = daoSession.getFolderDao();
            Folder folderNew = targetDao.load(__key);
            synchronized (this) {
                folder = folderNew;
            	folder__resolvedKey = __key;
            }
        }
        return folder;
    }

    public void setFolder(Folder folder) {
        synchronized (this) {
            this.folder = folder;
            folderId = folder == null ? null : folder.getId();
            folder__resolvedKey = folderId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ValueRange> getValueRangeList() {
        if (valueRangeList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ValueRangeDao targetDao = daoSession.getValueRangeDao();
            List<ValueRange> valueRangeListNew = targetDao._queryConditionalValue_ValueRangeList(id);
            synchronized (this) {
                if(valueRangeList == null) {
                    valueRangeList = valueRangeListNew;
                }
            }
        }
        return valueRangeList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetValueRangeList() {
        valueRangeList = null;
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

    @SuppressWarnings("unchecked")
    @Override
    public <S extends AdditioBaseDao<ConditionalValue, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getConditionalValueDao();
    }

    @Override
    public ConditionalValueDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getConditionalValueDao();
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored.
        if (id != null) {
            daoSession.getConditionalValueDao().update(this);
        } else {
            daoSession.getConditionalValueDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(ConditionalValue entity) {
        // Content fields and the deleted flag; id, guid, counters and relation ids stay local.
        this.name = entity.name;
        this.position = entity.position;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, ConditionalValue entity) {
        // Incoming relation GUIDs become local ids; a GUID with no local row keeps the current id.
        if (entity.folderGuid != null) {
            List<Folder> folderList = daoSession.getFolderDao().syncQueryBuilder().where(FolderDao.Properties.Guid.eq(entity.folderGuid)).list();
            if (folderList.size() > 0) {
                this.folderId = folderList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Fills the relation GUIDs sent to the server from the local ids.
        Folder folderRelation = Folder.getEntityById(daoSession, new Folder(), this.folderId, true);
        if (folderRelation != null) {
            this.folderGuid = folderRelation.getGuid();
        }
    }

    @Override
    public List<ConditionalValue> getSynchronizationList(Synchronization synchronization, String serverCounter, int platform, String version, int page, int pageSize) {
        return synchronization.getConditionalValueList(serverCounter, platform, version, page, pageSize);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int platform, String version, String serverCounter, List<ConditionalValue> list) {
        synchronization.updateConditionalValueList(platform, version, serverCounter, list);
    }

    /** Relation fields that are left out of the JSON sent to and read from the server. */
    public static List<String> getNotSerializableFields() {
        List<String> result = new ArrayList<String>();
        result.add("folder");
        result.add("valueRangeList");
        return result;
    }

    /**
     * Stores the ranges as edited: a range with an id overwrites the stored one (bounds, text and
     * type), a range without id is inserted after the last position, and stored ranges missing
     * from the list are deleted.
     */
    public void manageValueRanges(DaoSession daoSession, List<ValueRange> valueRanges) {
        resetValueRangeList();
        List<ValueRange> previousValueRanges = getValueRangeList();

        int maxPosition = -1;
        for (ValueRange valueRange : previousValueRanges) {
            if (valueRange.getPosition() != null && valueRange.getPosition() > maxPosition) {
                maxPosition = valueRange.getPosition();
            }
        }

        int insertedCount = 0;
        for (ValueRange valueRange : valueRanges) {
            if (valueRange.getId() != null) {
                ValueRange storedValueRange = daoSession.getValueRangeDao().load(valueRange.getId());
                storedValueRange.setFromIncluded(valueRange.getFromIncluded());
                storedValueRange.setFromValue(valueRange.getFromValue());
                storedValueRange.setText(valueRange.getText());
                storedValueRange.setToIncluded(valueRange.getToIncluded());
                storedValueRange.setToValue(valueRange.getToValue());
                storedValueRange.setType(valueRange.getType());
                daoSession.getValueRangeDao().update(storedValueRange);
            } else {
                valueRange.setConditionalValue(this);
                valueRange.setPosition(++maxPosition);
                daoSession.getValueRangeDao().insert(valueRange);
                insertedCount++;
            }
        }

        if (previousValueRanges.size() != valueRanges.size() || insertedCount != 0) {
            for (ValueRange previousValueRange : previousValueRanges) {
                boolean keep = false;
                for (ValueRange valueRange : valueRanges) {
                    if (valueRange.getId() != null && valueRange.getId().equals(previousValueRange.getId())) {
                        keep = true;
                        break;
                    }
                }
                if (!keep) {
                    daoSession.getValueRangeDao().delete(previousValueRange);
                }
            }
        }
        resetValueRangeList();
    }

    @Override
    public void deleteRelationships() {
        resetValueRangeList();
        for (ValueRange valueRange : getValueRangeList()) {
            valueRange.delete();
        }
    }

    @Override
    public void resurrectRelationships() {
        List<ValueRange> valueRangeList = daoSession.getValueRangeDao().syncQueryBuilder()
                .where(ValueRangeDao.Properties.ConditionalValueId.eq(id)).build().list();
        for (ValueRange valueRange : valueRangeList) {
            valueRange.resurrect();
        }
    }

    @Override
    public void hardDeleteRelationships() {
        List<ValueRange> valueRangeList = daoSession.getValueRangeDao().syncQueryBuilder()
                .where(ValueRangeDao.Properties.ConditionalValueId.eq(getId())).build().list();
        for (ValueRange valueRange : valueRangeList) {
            valueRange.hardDelete();
        }
    }

}
