/*
 * Stores one section of a planning (title, content, type, position and a show-in-next flag) as a
 * database row, linked to its Planning by local id and by guid and owning an ordered list of
 * PlanningSectionActivity rows. Data access goes through a DaoSession injected by __setDaoSession;
 * the planning and activity getters load lazily through it and cache the result. delete, resurrect
 * and hardDelete cascade to the activities, and delete also to file relations. For
 * synchronization, updateRelationsGuid and updateRelationsFromEntity translate between the local
 * planningId and the remote planningGuid, and parseForShare builds a reduced map for sharing.
 */
package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Implements FilesRelated so attached files are looked up by this section's guid, and Shareable so
 * it can be exported through parseForShare and exchanged through Synchronization.
 */
public class PlanningSection extends AdditioSuperClass<PlanningSection> implements Serializable, FilesRelated,
        Shareable<PlanningSection> {

    /**
     * Values kept in type; isDefault, isFollowUp and isActivity compare against them, and a null
     * type matches none of the three.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_FOLLOW_UP = 1;
    public static final int TYPE_ACTIVITY = 2;


    /**
     * Local primary key, null until the row is inserted; insertOrUpdate relies on that null to
     * choose between insert and update.
     */
    private Long id;
    private String content;
    private Integer type;
    private Integer position;
    /**
     * Both showInNext and position may arrive null from synchronization; updateSyncronizationList
     * replaces null with 0 before the list is stored.
     */
    private Integer showInNext;
    private String title;
    /**
     * Local foreign key to Planning; getPlanning and setPlanning keep it consistent with the
     * cached planning object.
     */
    private Long planningId;

    /**
     * Remote identifier of the owning Planning; the full constructor never sets it,
     * updateRelationsGuid fills it from planningId and updateRelationsFromEntity reads it from
     * incoming entities.
     */
    private String planningGuid;
    private String guid;
    /**
     * guid, counterLastupdate and updatedAt are not copied by updateFieldsFromEntity, duplicate or
     * clone.
     */
    private Integer counterLastupdate;
    private Integer deleted;
    private Date updatedAt;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient PlanningSectionDao myDao;

    private Planning planning;
    /**
     * planningId value for which planning was last loaded or set; a mismatch with the current
     * planningId makes getPlanning query again.
     */
    private Long planning__resolvedKey;

    /**
     * Null means not yet loaded; transient so the cached rows are not serialized with the entity.
     */
    private transient List<PlanningSectionActivity> planningSectionActivityList;

    public PlanningSection() {
    }

    public PlanningSection(Long id) {
        this.id = id;
    }

    public PlanningSection(Long id, String content, Integer type, Integer position, Integer showInNext, String title, Long planningId, String guid, Integer counterLastupdate, Integer deleted, Date updatedAt) {
        this.id = id;
        this.content = content;
        this.type = type;
        this.position = position;
        this.showInNext = showInNext;
        this.title = title;
        this.planningId = planningId;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null too, so update, refresh, delete,
        // resurrect and hardDelete then throw DaoException.
        myDao = daoSession != null ? daoSession.getPlanningSectionDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getShowInNext() {
        return showInNext;
    }

    public void setShowInNext(Integer showInNext) {
        this.showInNext = showInNext;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getPlanningId() {
        return planningId;
    }

    public void setPlanningId(Long planningId) {
        this.planningId = planningId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Integer getCounterLastupdate() {
        return counterLastupdate;
    }

    public void setCounterLastupdate(Integer counterLastupdate) {
        this.counterLastupdate = counterLastupdate;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Planning getPlanning() {
        Long __key = this.planningId;
        // Reloads whenever planningId changed since the last load; for example after setPlanningId
        // changes it from 5 to 7 the cached key 5 no longer equals 7, so Planning 7 is loaded.
        if (planning__resolvedKey == null || !planning__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlanningDao targetDao = daoSession.getPlanningDao();
            Planning planningNew = targetDao.load(__key);
            // The load runs outside the lock, but planning and its resolved key are always written
            // together so readers never see one without the other.
            synchronized (this) {
                planning = planningNew;
                planning__resolvedKey = __key;
            }
        }
        return planning;
    }

    public void setPlanning(Planning planning) {
        synchronized (this) {
            this.planning = planning;
            // Keeps the id and the resolved key in step with the object, so the next getPlanning
            // returns this instance without a query; passing null clears all three.
            planningId = planning == null ? null : planning.getId();
            planning__resolvedKey = planningId;
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations are
     * not persisted, make changes to the target entity.
     */
    public List<PlanningSectionActivity> getPlanningSectionActivityList() {
        // Query runs outside the lock; the second null check inside it keeps whichever list
        // another thread stored first.
        if (planningSectionActivityList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<PlanningSectionActivity> planningSectionActivityListNew = daoSession.getPlanningSectionActivityDao()._queryPlanningSection_PlanningSectionActivityList(id);
            synchronized (this) {
                if (planningSectionActivityList == null) {
                    planningSectionActivityList = planningSectionActivityListNew;
                    // Sorts the loaded list in place with PlanningSectionActivity.comparator, so
                    // every caller sees the activities in that order.
                    Collections.sort(planningSectionActivityList, PlanningSectionActivity.comparator);
                }
            }
        }
        return planningSectionActivityList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetPlanningSectionActivityList() {
        // Only drops the cache; the next getPlanningSectionActivityList call queries again.
        planningSectionActivityList = null;
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here

    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Removes this row first, then cascades to file relations and activities through
        // deleteRelationships, which uses the same session.
        myDao.delete(this);
        deleteRelationships();
    }


    @Override
    public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        // Children are restored before this row; their list is queried afresh by planning section
        // id rather than taken from the cached list.
        resurrectRelationships();

        this.myDao.resurrect(this);
    }

    @Override
    public void resurrectRelationships() {
        // Processing planningSectionActivityList

        List<PlanningSectionActivity> planningSectionActivityList = daoSession.getPlanningSectionActivityDao().syncQueryBuilder().where(PlanningSectionActivityDao.Properties.PlanningSectionId.eq(this.getId())).build().list();
        for (PlanningSectionActivity item : planningSectionActivityList) {
            item.resurrect();
        }
    }

    @Override
    public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Children are hard-deleted before this row, the reverse of the order used by delete.
        hardDeleteRelationships();
        myDao.hardDelete(this);
    }

    @Override
    public void hardDeleteRelationships() {
        // Resetting first makes the loop run over a fresh query instead of a possibly stale cached
        // list.
        resetPlanningSectionActivityList();
        for (PlanningSectionActivity planningSectionActivity : getPlanningSectionActivityList()) {
            planningSectionActivity.hardDelete();
        }
    }

    @Override
    public <S extends AdditioBaseDao<PlanningSection, Long>> S getEntityDao(DaoSession session) {
        // Unchecked cast; the caller's S must be a type that PlanningSectionDao can be assigned
        // to, or the call site fails with ClassCastException.
        return (S) session.getPlanningSectionDao();
    }

    public PlanningSectionDao getDao(Context context) {
        // Takes the session from the application object, which must be an AppCommons, so it works
        // even when this entity is detached.
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getPlanningSectionDao();
    }

    @Override
    public void deleteRelationships() {
        //Files
        for (com.melsavik.model.FileRelation fileRelation : daoSession.getFileRelationDao().queryBuilder().where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_PLANNING_SECTION), FileRelationDao.Properties.RelatedObjectGuid.eq(this.getGuid())).build().list()) {
            fileRelation.delete();
        }

        // Reset so that activities added since the last load are deleted too.
        resetPlanningSectionActivityList();
        for (PlanningSectionActivity planningSectionActivity : getPlanningSectionActivityList()) {
            planningSectionActivity.delete();
        }
    }

    @Override
    public List<FileRelation> getFileRelations(Context context, String type) {
        return FileRelation.getFileRelationsForRelatedObjectGuid(context, guid, type);
    }

    @Override
    public int getFilesCount(Context context) {
        // Passes null as the type and counts the returned relations, giving 0 when the helper
        // returns null.
        List<FileRelation> fileRelations = FileRelation.getFileRelationsForRelatedObjectGuid(context, this.getGuid(), null);
        if (fileRelations != null) {
            return fileRelations.size();
        }
        return 0;
    }

    @Override
    public List<File> getFiles(Context context, String type) {
        return FileRelation.getFilesFromFileRelations(FileRelation.getFileRelationsForRelatedObjectGuid(context, guid, type));
    }

    @Override
    public List<PlanningSection> getSynchronizationList(Synchronization synchronization, String guid, int counterLastupdate, String groupGuid, int limit, int offset) {
        // Delegates directly, passing the paging and filter arguments through unchanged.
        return synchronization.getPlanningSectionList(guid, counterLastupdate, groupGuid, limit, offset);
    }

    @Override
    public void insertOrUpdate(DaoSession session) {
        // A non-null id means the row already exists locally, so it is updated; otherwise it is
        // inserted and receives a new id.
        if (this.getId() != null) {
            session.getPlanningSectionDao().update(this);
        } else {
            session.getPlanningSectionDao().insert(this);
        }
    }

    @Override
    public void updateFieldsFromEntity(PlanningSection entity) {
        // Copies only the editable content fields and the deleted flag; local id, guid, planning
        // link and counters stay as they are, and the planning link is handled separately by
        // updateRelationsFromEntity.
        this.content = entity.content;
        this.type = entity.type;
        this.position = entity.position;
        this.showInNext = entity.showInNext;
        this.title = entity.title;
        this.deleted = entity.deleted;
    }

    @Override
    public void updateRelationsFromEntity(DaoSession session, PlanningSection entity) {
        // A non-null incoming guid is resolved to the local Planning; if no Planning is found the
        // current link is kept, while a null guid clears the link.
        if (entity.planningGuid != null) {
            Planning planning = Planning.getEntityByGuid(session, new Planning(), entity.planningGuid, true);
            if (planning != null)
                this.setPlanning(planning);
        } else {
            this.setPlanning(null);
        }
    }

    @Override
    public void updateRelationsGuid(DaoSession session) {
        // Inverse of updateRelationsFromEntity: fills planningGuid from the local planningId, and
        // leaves it unchanged when the id is null or no Planning is found.
        if (this.getPlanningId() != null) {
            Planning planning = Planning.getEntityById(session, new Planning(), this.getPlanningId(), true);
            if (planning != null)
                this.planningGuid = planning.getGuid();
        }
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int maxCounterLastupdate, String lastGuid, String mainObjectGuid, List<PlanningSection> list) {

        //We have to pre-procced the objects we recive before save then into the memory to avoid to do it into greendao parser sentence

        for (PlanningSection eachCurrent : list) {
            //We apply the logic to show = NULL  to show = 0
            eachCurrent.setShowInNext(eachCurrent.getShowInNext() != null ? eachCurrent.getShowInNext() : 0);
            //We apply the logic to position = NULL  to position = 0
            eachCurrent.setPosition(eachCurrent.getPosition() != null ? eachCurrent.getPosition() : 0);
        }
        // The list is handed over only after every element has had its null showInNext and
        // position replaced by 0.
        synchronization.updatePlanningSectionList(maxCounterLastupdate, lastGuid, mainObjectGuid, list);

    }


    /**
     * Names of relation fields that must be left out when the entity is serialized.
     */
    public static List<String> getNotSerializableFields() {
        List<String> result = new ArrayList<>();
        result.add("planning");
        result.add("planningSectionActivityList");
        return result;
    }

    @Override
    public String getBreadcrumbName() {
        // Goes through getPlanning, so a detached entity throws DaoException here.
        return getPlanning().getEvent().getBreadcrumbName();
    }

    @Override
    public Integer getBreadcrumbColor() {
        Group group = getPlanning().getGroup();
        // Falls back to colour 0 when the planning has no group.
        return group != null ? group.getRGBColor() : Integer.valueOf(0);
    }

	@Override
	public List<String> getBreadcrumbs() {
		List<String> result = new ArrayList<>();
		// Starts with this section's breadcrumb name and then appends the group's breadcrumbs when
		// a group exists.
		result.add(getBreadcrumbName());

        Group group = getPlanning().getGroup();
        if(group != null)
            result.addAll(group.getBreadcrumbs());
		
		return result;
	}

    public static PlanningSection duplicate(PlanningSection planningSection) {
        // Copies only the content fields, leaving id, guid and planningId unset; createFrom then
        // sets the planning and inserts the copy as a new row.
        PlanningSection result = new PlanningSection();
        result.setPosition(planningSection.getPosition());
        result.setTitle(planningSection.getTitle());
        result.setContent(planningSection.getContent());
        result.setType(planningSection.getType());
        result.setShowInNext(planningSection.getShowInNext());
        return result;
    }

    /**
     * Checks if the PlanningSection type is default
     *
     * @return Boolean true if the PlanningSection type is default
     */
    public Boolean isDefault() {
       // The null check comes first, so the Integer is unboxed only when present and compared by
       // value.
       return (this.getType() != null && this.getType() == TYPE_DEFAULT);
    }

    /**
     * Checks if the PlanningSection type is follow-up 
     *
     * @return Boolean true if the PlanningSection type is follow-up 
     */
    public Boolean isFollowUp() {
        return (this.getType() != null && this.getType() == TYPE_FOLLOW_UP);
    }

    /**
     * Checks if the PlanningSection type is activity
     *
     * @return Boolean true if the PlanningSection type is activity
     */
    public Boolean isActivity() {
        return (this.getType() != null && this.getType() == TYPE_ACTIVITY);
    }


    @Override
    public PlanningSection clone() {
        // Unlike duplicate, this copy keeps planningId; id and guid are left unset.
        PlanningSection result = new PlanningSection();
        result.setContent(this.getContent());
        result.setType(this.getType());
        result.setPosition(this.getPosition());
        result.setShowInNext(this.getShowInNext());
        result.setTitle(this.getTitle());
        result.setPlanningId(this.getPlanningId());
        result.setTitle(this.getTitle());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null before any field is read.
        if (!(obj instanceof PlanningSection)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        PlanningSection o = (PlanningSection) obj;

        // Null and empty content count as equal, and so do null and empty title; type, position,
        // showInNext and planningId use null-safe equals, while id, guid and deleted are ignored.
        Boolean sameContent = Strings.isNullOrEmpty(this.getContent()) ? Strings.isNullOrEmpty(o.getContent()) : this.getContent().equals(o.getContent());
        Boolean sameType = (this.getType() == null) ? o.getType() == null : this.getType().equals(o.getType());
        Boolean samePosition = (this.getPosition() == null) ? o.getPosition() == null : this.getPosition().equals(o.getPosition());
        Boolean sameShowInNext = (this.getShowInNext() == null) ? o.getShowInNext() == null : this.getShowInNext().equals(o.getShowInNext());
        Boolean samePlanningId = (this.getPlanningId() == null) ? o.getPlanningId() == null : this.getPlanningId().equals(o.getPlanningId());
        Boolean sameTitle = Strings.isNullOrEmpty(this.getTitle()) ? Strings.isNullOrEmpty(o.getTitle()) : this.getTitle().equals(o.getTitle());

        return (
                sameContent
                        && sameType
                        && samePosition
                        && sameShowInNext
                        && samePlanningId
                        && sameTitle);
    }

    public static Comparator<PlanningSection> comparatorByPosition = new Comparator<PlanningSection>() {
        public int compare(PlanningSection p1, PlanningSection p2) {
            // Subtracts the unboxed positions, so positions 3 and 1 give 2 and p1 sorts after p2;
            // on equal positions the guids decide, but only when both are set.
            int compare = p1.getPosition() - p2.getPosition();

            if (compare == 0 && p1.getGuid() != null && p2.getGuid() != null) {
                compare = p1.getGuid().compareTo(p2.getGuid());
            }
            return compare;
        }
    };

    @Override
    public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> filesRelations) {

        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> mObjectShare = gson.fromJson(gson.toJson(this), type);
        // Only these keys survive; the key for showInNext matches only if the supplied Gson writes
        // field names in that underscore form.
        List<String> includeList = Arrays.asList("title", "content", "position", "type", "show_in_next");

        // Iterates over a copy of the key set, so removing entries from the map does not disturb
        // the iteration.
        for (String item : new HashSet<String>(mObjectShare.keySet())) {
            if (!includeList.contains(item)) {
                mObjectShare.remove(item);
            }
        }

        List<Map<String, Object>> planningSectionActivitiesList = new ArrayList<>();
        // Each activity is serialized with the same Gson and filesRelations map, and the resulting
        // maps are stored under planningSectionActivities; the first getter call loads and caches
        // the list.
        for (int i = 0; i < this.getPlanningSectionActivityList().size(); i++) {
            PlanningSectionActivity planningSectionActivity = this.getPlanningSectionActivityList().get(i);
            planningSectionActivitiesList.add(planningSectionActivity.parseForShare(gson, filesRelations));
        }

        mObjectShare.put("planningSectionActivities", planningSectionActivitiesList);

        return mObjectShare;
    }

    public List<PlanningSectionActivity> getPlanningSectionActivityEvaluativeList() {
        List<PlanningSectionActivity> original = this.getPlanningSectionActivityList();
        // Collections2.filter returns a live view of the list; copying it into a new ArrayList
        // gives the caller an independent snapshot.
        Collection<PlanningSectionActivity> filtered = Collections2.filter(original, new Predicate<PlanningSectionActivity>() {
            public boolean apply(PlanningSectionActivity planningSectionActivity) {
                return planningSectionActivity.isEvaluative();
            }
        });
        return new ArrayList<>(filtered);
    }

    public List<PlanningSectionActivity> getPlanningSectionActivityNotEvaluativeList() {
        List<PlanningSectionActivity> original = this.getPlanningSectionActivityList();
        Collection<PlanningSectionActivity> filtered = Collections2.filter(original, new Predicate<PlanningSectionActivity>() {
            public boolean apply(PlanningSectionActivity planningSectionActivity) {
                return planningSectionActivity.isNotEvaluative();
            }
        });
        return new ArrayList<>(filtered);
    }

    public void importPlanningSectionActivitiesFrom(Context context, List<PlanningSectionActivity> planningSectionActivities) {
        for (PlanningSectionActivity other : planningSectionActivities) {
            // Each source activity is duplicated, attached to this section and inserted;
            // createFrom inserts the section before calling this.
            PlanningSectionActivity planningSectionActivity = other.duplicate();
            planningSectionActivity.setPlanningSection(this);
            planningSectionActivity.getDao(context).insert(planningSectionActivity);

            // Evaluative activities also get their column configuration copied from the source
            // activity.
            if (other.isEvaluative()) {
                planningSectionActivity.importColumnConfig(context, other.getColumnConfig());
            }
        }
        // Reset so that the next getter call includes the rows just inserted.
        resetPlanningSectionActivityList();
    }

    public static PlanningSection createFrom(final Context context, Planning planning,
                                             PlanningSection other, boolean withPlanningSectionActivities) {
        // The copy gets the target planning's id and is inserted before any activities are
        // imported.
        PlanningSection planningSection = PlanningSection.duplicate(other);
        planningSection.setPlanningId(planning.getId());
        planningSection.getDao(context).insert(planningSection);

        if (withPlanningSectionActivities) {
            planningSection.importPlanningSectionActivitiesFrom(context, other.getPlanningSectionActivityList());
        }

        return planningSection;
    }

    public static Comparator<PlanningSection> comparator = new Comparator<PlanningSection>() {
        public int compare(PlanningSection p1, PlanningSection p2) {
            // Returns 0 when either section, or any of the positions or guids, is null; otherwise
            // orders by position, then by guid, so positions 2 and 2 with guids "a" and "b" give a
            // negative result.
            if (p1 != null && p2 != null && p1.getPosition() != null
                    && p2.getPosition() != null && p1.getGuid() != null
                    && p2.getGuid() != null) {

                if (p1.getPosition().compareTo(p2.getPosition()) != 0) {
                    return p1.getPosition().compareTo(p2.getPosition());
                } else if (p1.getGuid().compareTo(p2.getGuid()) != 0) {
                    return p1.getGuid().compareTo(p2.getGuid());
                } else if (p1.getPosition().compareTo(p2.getPosition()) != 0) {
                    return p1.getPosition().compareTo(p2.getPosition());
                } else {
                    return p1.getGuid().compareTo(p2.getGuid());
                }
            }
            return 0;
        }
    };

    // KEEP METHODS END

}
