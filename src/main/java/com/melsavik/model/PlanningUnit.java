package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Synchronization;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A planning unit of a group: a planning that starts at a date and covers the sessions until the
 * next unit. Its planning (the first of planningList) belongs to it.
 */
public class PlanningUnit extends AdditioSuperClass<PlanningUnit> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private java.util.Date startDate;
    private Long groupId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private java.util.Date updatedAt;
    private Long projectId;

    /** GUID of the related Group, carried through synchronization instead of the local id. */
    private String groupGuid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PlanningUnitDao myDao;

    private Group group;
    private Long group__resolvedKey;

    private List<Planning> planningList;

    public PlanningUnit() {
    }

    public PlanningUnit(Long id) {
        this.id = id;
    }

    public PlanningUnit(Long id, java.util.Date startDate, Long groupId, String guid, Integer counterLastupdate, Integer deleted, java.util.Date updatedAt, Long projectId) {
        this.id = id;
        this.startDate = startDate;
        this.groupId = groupId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.projectId = projectId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPlanningUnitDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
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

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    /** To-one relationship, resolved on first access. */
    public Group getGroup() {
        Long __key = this.groupId;
        if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupDao targetDao = daoSession.getGroupDao();
            Group groupNew = targetDao.load(__key);
            synchronized (this) {
                group = groupNew;
            	group__resolvedKey = __key;
            }
        }
        return group;
    }

    public void setGroup(Group group) {
        synchronized (this) {
            this.group = group;
            groupId = group == null ? null : group.getId();
            group__resolvedKey = groupId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Planning> getPlanningList() {
        if (planningList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlanningDao targetDao = daoSession.getPlanningDao();
            List<Planning> planningListNew = targetDao._queryPlanningUnit_PlanningList(id);
            synchronized (this) {
                if(planningList == null) {
                    planningList = planningListNew;
                }
            }
        }
        return planningList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPlanningList() {
        planningList = null;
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
    public <S extends AdditioBaseDao<PlanningUnit, Long>> S getEntityDao(DaoSession session) {
        return (S) session.getPlanningUnitDao();
    }

    @Override
    public PlanningUnitDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getPlanningUnitDao();
    }

    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        // A null id means the row was never stored.
        if (id != null) {
            daoSession.getPlanningUnitDao().update(this);
        } else {
            daoSession.getPlanningUnitDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(PlanningUnit entity) {
        // Content fields and the deleted flag; id, guid, counters and relation ids stay local.
        this.startDate = entity.startDate;
        this.projectId = entity.projectId;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, PlanningUnit entity) {
        // Incoming relation GUIDs become local ids; a GUID with no local row keeps the current id.
        if (entity.groupGuid != null) {
            List<Group> groupList = daoSession.getGroupDao().syncQueryBuilder().where(GroupDao.Properties.Guid.eq(entity.groupGuid)).list();
            if (groupList.size() > 0) {
                this.groupId = groupList.get(0).getId();
            }
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession daoSession) {
        // Fills the relation GUIDs sent to the server from the local ids.
        Group groupRelation = Group.getEntityById(daoSession, new Group(), this.groupId, true);
        if (groupRelation != null) {
            this.groupGuid = groupRelation.getGuid();
        }
    }

    @Override
    public List<PlanningUnit> getSynchronizationList(Synchronization synchronization, String serverCounter, int platform, String version, int page, int pageSize) {
        return synchronization.getPlanningUnitList(serverCounter, platform, version, page, pageSize);
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int platform, String version, String serverCounter, List<PlanningUnit> list) {
        synchronization.updatePlanningUnitList(platform, version, serverCounter, list);
    }

    /** Relation fields that are left out of the JSON sent to and read from the server. */
    public static List<String> getNotSerializableFields() {
        List<String> result = new ArrayList<String>();
        result.add("group");
        result.add("planningList");
        return result;
    }

    /** By start date, earliest first. Both units need a start date. */
    public static Comparator<PlanningUnit> comparatorDate = new Comparator<PlanningUnit>() {
        @Override
        public int compare(PlanningUnit unit1, PlanningUnit unit2) {
            return unit1.getStartDate().compareTo(unit2.getStartDate());
        }
    };

    /** The unit's planning, or null when it has none. */
    public Planning getPlanning() {
        if (this.getPlanningList().size() > 0) {
            return this.getPlanningList().get(0);
        } else {
            return null;
        }
    }

    /**
     * The unit's planning. Without one, the unit is reloaded and the first planning template of
     * its group is used, which needs a group with at least one template.
     */
    public Planning getPlanningSafe(Context context) {
        Planning planning;
        if (this.getPlanningList().size() > 0) {
            planning = this.getPlanningList().get(0);
        } else {
            this.refresh();
            planning = this.getGroup().getPlanningTemplatesList(context).get(0);
        }
        return planning;
    }

    @Override
    public void deleteRelationships() {
        resetPlanningList();
        for (Planning planning : getPlanningList()) {
            planning.delete();
        }
    }

    @Override
    public void resurrectRelationships() {
        List<Planning> planningList = daoSession.getPlanningDao().syncQueryBuilder()
                .where(PlanningDao.Properties.PlanningUnitId.eq(id)).build().list();
        for (Planning planning : planningList) {
            planning.resurrect();
        }
    }

    @Override
    public void hardDeleteRelationships() {
        List<Planning> planningList = daoSession.getPlanningDao().syncQueryBuilder()
                .where(PlanningDao.Properties.PlanningUnitId.eq(getId())).build().list();
        for (Planning planning : planningList) {
            planning.hardDelete();
        }
    }

}
