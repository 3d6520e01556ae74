/*
 * Holds one entity that refers to one RubricRow and one Standard by id and carries a factor and a
 * weight, plus the guid, counter, deleted flag and update time the sync code reads and writes.
 * Once __setDaoSession supplies a session, the relation getters load and cache the linked rows,
 * and update, refresh and the delete family go through this entity's own DAO. Without a session
 * these methods throw DaoException. For synchronization, updateRelationsGuid fills the two GUID
 * fields from the local ids, updateRelationsFromEntity does the reverse for an incoming entity,
 * and updateFieldsFromEntity copies the plain values.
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
 * Entity mapped to table "RUBRIC_ROW_STANDARD".
 */
public class RubricRowStandard extends AdditioSuperClass<RubricRowStandard> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Double factor;
    private String weight;
    private Long rubricRowId;
    private Long standardId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;

    // GUIDs of the related entities, used to resolve relations during synchronization
    private String rubricRowGuid;
    private String standardGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RubricRowStandardDao myDao;

    private RubricRow rubricRow;
    /**
     * Id for which rubricRow was last loaded or set; getRubricRow reloads whenever this differs
     * from rubricRowId, so changing rubricRowId alone is enough to make the next get fetch the new
     * row.
     */
    private Long rubricRow__resolvedKey;

    private Standard standard;
    /**
     * Same role as rubricRow__resolvedKey, for the standard relation and standardId.
     */
    private Long standard__resolvedKey;

    public RubricRowStandard() {
    }

    public RubricRowStandard(Long id) {
        this.id = id;
    }

    public RubricRowStandard(Long id, Double factor, String weight, Long rubricRowId, Long standardId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.factor = factor;
        this.weight = weight;
        this.rubricRowId = rubricRowId;
        this.standardId = standardId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao is cleared too, so update, refresh and the
        // delete methods then throw. Both fields are transient, so a deserialized copy is also
        // detached until this runs again.
        myDao = daoSession != null ? daoSession.getRubricRowStandardDao() : null;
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

    public Long getStandardId() {
        return standardId;
    }

    public void setStandardId(Long standardId) {
        this.standardId = standardId;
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
        Long __key = this.rubricRowId;
        // A null resolved key never counts as a match, so while rubricRowId is null every call
        // goes back to the DAO rather than using the cached value.
        if (rubricRow__resolvedKey == null || !rubricRow__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricRowDao targetDao = daoSession.getRubricRowDao();
            // The DAO load runs outside the lock; only the object and its key are assigned
            // together under it, so another thread never sees a cached row paired with the wrong
            // key.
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
            // The id is taken from the given object and marked as resolved, so the next
            // getRubricRow returns this object without a database load; passing null clears both.
            rubricRowId = rubricRow == null ? null : rubricRow.getId();
            rubricRow__resolvedKey = rubricRowId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Standard getStandard() {
        Long __key = this.standardId;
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
            // Mirrors setRubricRow: standardId follows the object and is marked resolved, so
            // getStandard will not reload it.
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

    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The row is deleted first and the relationship hook runs afterwards; resurrect and
        // hardDelete instead run their hooks before the DAO call. All three hooks are empty for
        // this entity.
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
    public <S extends AdditioBaseDao<RubricRowStandard, Long>> S getEntityDao(DaoSession session) {
        // Unchecked cast: the caller chooses S, and it must be a type the RubricRowStandardDao
        // actually is, or the assignment at the call site fails with ClassCastException.
        return (S) session.getRubricRowStandardDao();
    }

    @Override
    public RubricRowStandardDao getDao(Context context) {
        // Requires the application context to be an AppCommons instance; any other Application
        // type makes this cast fail.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getRubricRowStandardDao();
    }

    @Override
    public List<RubricRowStandard> getSynchronizationList(Synchronization synchronization, String updateDateFrom,
            int counterLastUpdateFrom, String updateDateTo, int counterLastUpdateTo, int limit) {
        return synchronization.getRubricRowStandardList(updateDateFrom, counterLastUpdateFrom, updateDateTo, counterLastUpdateTo, limit);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int userId,
            String updateDateFrom, String updateDateTo, List<RubricRowStandard> list) {
        synchronization.updateRubricRowStandardList(userId, updateDateFrom, updateDateTo, list);
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A non-null id is taken to mean the row already exists locally, so it is updated; a null
        // id means a new row is inserted.
        if (this.id != null) {
            daoSession.getRubricRowStandardDao().update(this);
        } else {
            daoSession.getRubricRowStandardDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(RubricRowStandard entity) {
        this.factor = entity.factor;
        this.weight = entity.weight;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, RubricRowStandard entity) {
        // Each relation is looked up by the incoming entity's GUID and the id of the first
        // matching local row is used. With no GUID, or no match, the current id is kept unchanged.
        if (entity.rubricRowGuid != null) {
            List<RubricRow> rubricRowList = daoSession.getRubricRowDao().syncQueryBuilder()
                    .where(RubricRowDao.Properties.Guid.eq(entity.rubricRowGuid)).list();
            if (rubricRowList.size() > 0) {
                this.rubricRowId = rubricRowList.get(0).getId();
            }
        }
        if (entity.standardGuid != null) {
            List<Standard> standardList = daoSession.getStandardDao().syncQueryBuilder()
                    .where(StandardDao.Properties.Guid.eq(entity.standardGuid)).list();
            if (standardList.size() > 0) {
                this.standardId = standardList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Reads the related rows by the current local ids and copies their GUIDs into
        // rubricRowGuid and standardGuid; when a lookup yields null, the previous GUID value
        // stays.
        RubricRow rubricRowRelation = RubricRow.getEntityById(daoSession, new RubricRow(), this.rubricRowId, true);
        if (rubricRowRelation != null) {
            this.rubricRowGuid = rubricRowRelation.getGuid();
        }
        Standard standardRelation = Standard.getEntityById(daoSession, new Standard(), this.standardId, true);
        if (standardRelation != null) {
            this.standardGuid = standardRelation.getGuid();
        }
    }

    /** Names of the fields that hold relation objects and are left out of serialization. */
    public static List<String> getNotSerializableFields() {
        // A new list is built on each call; the two names match the relation fields rubricRow and
        // standard.
        List<String> result = new ArrayList<String>();
        result.add("rubricRow");
        result.add("standard");
        return result;
    }

}
