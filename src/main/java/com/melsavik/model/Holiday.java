package com.melsavik.model;

import android.content.Context;

import com.google.common.base.Predicate;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A holiday period. The start date is stored at 00:00:00 of its first day and the end date at
 * 23:59:59 of its last day, so the range covers both days in full.
 */
public class Holiday extends AdditioSuperClass<Holiday> implements Serializable, Shareable<Holiday> {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private java.util.Date startDate;
    private java.util.Date endDate;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;


    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient HolidayDao myDao;

    public Holiday() {
    }

    public Holiday(Long id) {
        this.id = id;
    }

    public Holiday(Long id, String name, java.util.Date startDate, java.util.Date endDate, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt) {
        this.id = id;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getHolidayDao() : null;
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

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public java.util.Date getEndDate() {
        return endDate;
    }

    public void setEndDate(java.util.Date endDate) {
        this.endDate = endDate;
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
    public <S extends AdditioBaseDao<Holiday, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getHolidayDao();
    }

    @Override
    public HolidayDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getHolidayDao();
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored.
        if (id != null) {
            daoSession.getHolidayDao().update(this);
        } else {
            daoSession.getHolidayDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(Holiday entity) {
        // Content fields and the deleted flag; id, guid, counters and relation ids stay local.
        this.name = entity.name;
        this.startDate = entity.startDate;
        this.endDate = entity.endDate;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, Holiday entity) {
        // Incoming relation GUIDs become local ids; a GUID with no local row keeps the current id.
        // No relations to map.
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Fills the relation GUIDs sent to the server from the local ids.
        // No relations to map.
    }

    @Override
    public List<Holiday> getSynchronizationList(Synchronization synchronization, String serverCounter, int platform, String version, int page, int pageSize) {
        return synchronization.getHolidayList(serverCounter, platform, version, page, pageSize);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int platform, String version, String serverCounter, List<Holiday> list) {
        synchronization.updateHolidayList(platform, version, serverCounter, list);
    }

    /**
     * Keeps the holidays that have not ended yet: the end date is now or later. A holiday without
     * an end date is kept.
     */
    public static Predicate<Holiday> holidaysNotPassedFilter = new Predicate<Holiday>() {
        @Override
        public boolean apply(Holiday holiday) {
            return holiday.getEndDate() == null || !holiday.getEndDate().before(new Date());
        }
    };

    /**
     * The shared form of the holiday: its name and dates only.
     */
    @Override
    public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> includedFields) {
        java.lang.reflect.Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> result = gson.fromJson(gson.toJson(this), type);

        // The keys are the ones the shared-structure Gson writes (snake case).
        List<String> sharedKeys = Arrays.asList("name", "start_date", "end_date");
        for (String key : new HashSet<String>(result.keySet())) {
            if (!sharedKeys.contains(key)) {
                result.remove(key);
            }
        }
        return result;
    }

}
